/*
 * Keeps a chase camera behind a moving target and draws a two-layer scrolling backdrop that
 * follows the view's heading and pitch. followTarget moves the stored camera position and aims it
 * through GeometryMath.lookAtMatrix. It writes the resulting matrix to cameraGroup and turns that
 * matrix's yaw and pitch into the scrollX/scrollY offsets. drawParallax reads those offsets, so
 * calling it after followTarget in a frame draws the backdrop for the current view. The Background
 * has colour clearing disabled, so rendering with it does not clear the colour buffer that
 * drawParallax paints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public final class ChaseView {

    
    /**
     * distances, heights and lifts are parallel tables indexed by presetIndex. nextPreset bounds
     * the index by heights.length only, so all three must stay the same length.
     */
    private final float[] distances = { 12.0f, 14.0f, 1.0f };

    
    private final float[] heights  = { 3.0f, 7.0f, 50.0f };

    
    private final float[] lifts = { 1.7f, 1.2f, 0.0f };

    private float followDistance;
    private float followHeight;
    private float followLift;

    /**
     * Camera world position, kept between followTarget calls so each call starts from where the
     * last one left it.
     */
    private float camX = 0.0f;
    private float camY = 0.0f;
    private float camZ = 0.0f;

    private int screenWidth;
    private int screenHeight;
    private int imageWidth = 0;
    
    /**
     * Starts at the last preset so the constructor's nextPreset call wraps to 0, which gives
     * distance 12, height 3 and lift 1.7.
     */
    private int presetIndex = 2;
    
    /**
     * Backdrop offsets in pixels, written by followTarget and read by drawParallax.
     */
    private int scrollX = 0;
    private int scrollY = 0;

    public Group cameraGroup;
    public Camera camera;
    public Background background;

    private Image nearImage = null;
    private Image farImage  = null;

    public ChaseView(int w, int h, TrackCanvas canvas) {
        cameraGroup = new Group();
        camera = new Camera();
        screenWidth = w;
        screenHeight = h;
        // 60 degree vertical field of view, with the near and far clip planes 3 and 180 units out.
        camera.setPerspective(60.0f, (float)w / h, 3.0f, 180.0f);
        camera.setTranslation(0.0f, 0.0f, 0.0f);
        // The camera sits at cameraGroup's origin, so the transform that followTarget sets on the
        // group places it.
        cameraGroup.addChild(camera);
        nextPreset();
        initResources();
    }

    // Cycles through the camera distance/height presets.
    public final void nextPreset() {
        presetIndex++;
        if(presetIndex >= heights.length) {
            presetIndex = 0;
        }
        followDistance = distances[presetIndex];
        followHeight = heights[presetIndex];
        followLift = lifts[presetIndex];
    }

    private void initResources() {
        background = new Background();
        background.setColor(0xFF3D6410);
        background.setColorClearEnable(false);
        try {
            nearImage = Image.createImage("/rna.png");
            farImage = Image.createImage("/bg2.png");
            imageWidth = nearImage.getWidth();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    // Draws two horizontally wrapping background layers.
    public final void drawParallax(Graphics g) {
        
        final int BG_COLOR = 0xFF3E6311;

        g.setColor(BG_COLOR);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // imageWidth stays 0 unless both layers loaded, and the wrap loops below need it, so
        // without them only the fill is drawn.
        if (imageWidth == 0) {
            return;
        }
        // The near layer scrolls at two thirds of the offset and sits 20 pixels higher, and the
        // loops bring w into the range from -imageWidth to screenWidth. For example, with
        // imageWidth 240, screenWidth 176 and scrollX -600, w is -400, and adding 240 gives -160.
        int w = (scrollX * 2) / 3;
        int v = (scrollY * 2) / 3 - 20;
        while(w <= -imageWidth) {
            w += imageWidth;
        }
        while(w >= screenWidth) {
            w -= imageWidth;
        }

        g.drawImage(nearImage, w, v, Graphics.TOP | Graphics.LEFT);
        
        // A second copy one image width to the side fills the gap the first copy leaves: to its
        // left when w is positive, to its right otherwise. With w = -160 it lands at 80.
        g.drawImage(nearImage,
                    w + (w > 0 ? -imageWidth : imageWidth),
                    v,
                    Graphics.TOP | Graphics.LEFT);
        // The far layer scrolls at the full offset and sits 70 pixels below scrollY.
        w = scrollX;
        v = scrollY + 70;
        while(w <= -imageWidth) {
            w += imageWidth;
        }
        while(w >= screenWidth) {
            w -= imageWidth;
        }

        g.drawImage(farImage, w, v, Graphics.TOP | Graphics.LEFT);
        g.drawImage(farImage,
                    w + (w > 0 ? -imageWidth : imageWidth),
                    v,
                    Graphics.TOP | Graphics.LEFT);

    }

    // Pulls the camera toward the target when it is farther than the preset distance.
    public final void followTarget(float[] target) {
        try {
            float dx = target[0] - camX;
            float dy = target[1] + followHeight - camY;
            float dz = target[2] - camZ;
            float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The camera moves only when the target is beyond followDistance, and then it jumps
            // straight onto the point followDistance away along the line toward target plus
            // followHeight. For example, a distance of 20 with preset 12 puts it 12 away; inside
            // that range it stays put.
            if(distance > followDistance) {
                camX += (target[0] - dx * followDistance / distance - camX);
                camY += (target[1] + followHeight - dy * followDistance / distance - camY);
                camZ += (target[2] - dz * followDistance / distance - camZ);
            }

            // Aims one unit above the target, with world +Y as up and no scaling.
            float[] result =
                GeometryMath.lookAtMatrix(camX, camY, camZ,
                                          target[0], target[1] + 1.0f, target[2],
                                          0.0f, 1.0f, 0.0f,
                                          1.0f, 1.0f, 1.0f);

            // Index 7 is the Y translation, so this raises the camera after the aim is fixed,
            // without re-aiming it.
            result[7] += followLift;

            Transform chaseMatrix = new Transform();
            chaseMatrix.set(result);
            cameraGroup.setTransform(chaseMatrix);

            // result[0] and result[8] are the X and Z of the right axis, so X maps the heading in
            // (-pi, pi] to plus or minus 3.5 image widths. result[6] is minus the look Y; for
            // example, a look Y of -0.5 gives atan 0.464, Y about 59 and scrollY -59.
            float X = (float)(GeometryMath.atan2(result[8], result[0]) * imageWidth * 3.5 / Math.PI);
            float Y = (float)(GeometryMath.atan2(result[6], 1.0f) * 400.0 / Math.PI);
            scrollX = (int)-X;
            scrollY = (int)-Y;

        } catch (Exception e) {
            System.out.println("MobCam error: " + e);
        }
    }

}
