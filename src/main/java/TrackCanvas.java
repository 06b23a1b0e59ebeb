/*
 * Runs a 3D race on an M3G world: a spline read from a resource sets the cars' start point and
 * optional marker groups, terrain, a tree and a sun sprite fill the world, and a loop thread steps
 * both cars, moves the chase camera and repaints. The mode field drives the flow: -1 starts the
 * threads on the first paint, 0 shows a moving loading bar while a second thread builds the scene,
 * 2 is the race, 3 renders one frame into an offscreen image behind the menu, and 4 shows that
 * still frame with the menu. The loop and paint hand off through this object's monitor: the loop
 * sets frameReady, asks for a repaint and waits, and paint clears the flag and notifies. Key
 * handlers only set flags and pending actions, which the loop reads on its next pass.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class TrackCanvas extends Canvas implements Runnable {
    /**
     * Sun billboard built in buildTrack; the race loop keeps it at a fixed offset from the player
     * so it travels with the car.
     */
    private Sprite3D sunSprite;
    /**
     * Left edge of the 20-pixel loading bar inside its 80-pixel track; it runs from -20 to 80 and
     * then wraps, so the bar slides in on the left and out on the right.
     */
    private int loadBarPosition = -20;

    public SceneAssets meshLoader;
    public boolean showTrack = false;
    public boolean debuggingEnabled = false;

    /**
     * Cleared by signalContact when it reports a contact; nothing in this class sets it back to
     * true.
     */
    public boolean contactArmed = true;

    /**
     * Tells apart the two threads that enter run: the first sees false, sets it and becomes the
     * frame loop, the second sees true and builds the scene.
     */
    private boolean initialized = false;

    public Graphics3D renderer;

    /**
     * Set by the loop before each repaint and cleared at the end of paint, so the loop never runs
     * ahead of painting.
     */
    private boolean frameReady = false;

    /**
     * Flags passed to the player each race step: 0 up, 1 down, 2 left, 3 right, 4 key 1, 5 key 7.
     */
    private boolean[] keys = new boolean[6];
    private long lastTime = System.currentTimeMillis();
    private int elapsed = 0;

    /**
     * Pending menu input for the loop: 1 up, 2 down, 3 choose; 0 means none.
     */
    private int menuAction = 0;

    /**
     * Elapsed milliseconds times 0.0125, so an 80 ms frame gives 1.0.
     */
    public float frameDelta = 1.0f; // by default

    /**
     * -1 before the first paint, 0 while loading, 2 racing, 3 capturing the menu backdrop, 4 menu.
     */
    private int mode = -1;
    private HSpeed midlet;

    private Image numbersImage = null;
    private Image panelImage = null;

    private Image offscreenImage = null;
    private Image shadowImage = null;

    public boolean modeChangeRequested = false;
    private MenuScreen screen = null;

    public int canvasWidth = 176; // by default
    public int canvasHeight = 208; // by default

    /**
     * The 3D viewport; loading frames set it to the full canvas.
     */
    public int viewportWidth = 176; // by default
    public int viewportY = 0; // by default
    public int viewportHeight = 208; // by default

    public World world = new World();
    public ChaseView scene;

    /**
     * Indexed [axis][node], axis 0 x, 1 y, 2 z; node 0 is where both cars start.
     */
    public float[][] splinePoints;

    /**
     * Needle value, eased toward the player's rpm in paint.
     */
    private float displayedRpm = 0.0f;
    public ReflectionNode player;
    private AiCar opponent;

    public TrackCanvas(HSpeed midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Read before any thread starts, because placeCars and buildSplineGroups index
        // splinePoints.
        loadSpline();
    } // end constructor

    private void initialize() {

        initialized = false;
        renderer = Graphics3D.getInstance();
        renderer.resetLights();

        meshLoader = new SceneAssets();

        // createScene must precede placeCars, which calls scene.followTarget.
        createScene();
        buildTrack();

        placeCars();

        try {
            numbersImage = Image.createImage("/nums.png");
            panelImage = Image.createImage("/panel.png");
        } catch (Exception exception) {
            System.out.println("Images1: " + exception);
        }

        System.gc();

        // Set last, so paint and the loop stay off the race state until every part above exists.
        mode = 2;

    }

    private void placeCars() {

        player = new ReflectionNode(this, 0);
        player.setPosition(splinePoints[0][0], splinePoints[1][0],
                splinePoints[2][0]);

        opponent = new AiCar(this, 1);
        // Both cars start on node 0, the opponent 4 units lower in x.
        opponent.setPosition(splinePoints[0][0] - 4.0f, splinePoints[1][0],
                splinePoints[2][0]);

        // One physics step settles both cars before the first race frame, and the camera then
        // starts on the player.
        updatePhysics();
        scene.followTarget(player.position);

    }

    private void loadSpline() {

        final InputStream inputStream = getClass().getResourceAsStream("/asd.txt");
        DataInputStream dis = new DataInputStream(inputStream);

        try {
            // Resource layout: a short node count, then every x, every y and every z as ints in
            // thousandths.
            short nodes = dis.readShort();
            splinePoints = new float[3][nodes];

            for (int coord = 0; coord < 3; coord++) {
                for (int i = 0; i < nodes; i++) {
                    splinePoints[coord][i] = dis.readInt() / 1000.0f;
                    // x and z are scaled by 1.4 while y keeps its height: a stored 2500 becomes
                    // 3.5 on x or z and 2.5 on y.
                    if (coord != 1) {
                        splinePoints[coord][i] *= 1.4f;
                    }
                }
            }

            dis.close();

        } catch (Exception exception) {
            // Failure is only printed: if the count could not be read splinePoints stays null,
            // otherwise entries not yet read remain 0.
            System.out.println("LoadSpline: " + exception);
        }
    }

    private void buildTrack() {

        int i;

        String[] landNames = {"/vil.my3", "/m1.my3", "/m2.my3", "/m3.my3",
                "/h1.my3", "/h2.my3", "/h3.my3" };
        Mesh terrain;

        // Every terrain piece, and the tree below, is lowered 1.7 units on y.
        for (i = 0; i < landNames.length; i++) {
            terrain = meshLoader.loadModel(landNames[i]);
            terrain.translate(0.0f, -1.7f, 0.0f);
            world.addChild(terrain);
        }

        final Mesh tree = meshLoader.loadModel("/tree.my3");
        // Texels with alpha below 0.5 are discarded, cutting out the leaves without blending.
        tree.getAppearance(0).getCompositingMode().setAlphaThreshold(0.5f);
        tree.translate(0.0f, -1.7f, 0.0f);

        world.addChild(tree);

        Image2D sunImage = null;
        try {
            sunImage = new Image2D(Image2D.RGBA, Image.createImage("/sun.png"));
        } catch (Exception exception) {
            System.out.println("Sun: " + exception);
        }

        final Appearance sunAppearance = new Appearance();

        final CompositingMode compMode = new CompositingMode();
        // Additive blending with depth test and depth writes off, on layer 50, puts the sun over
        // what lower layers drew, adding its color to theirs.
        compMode.setBlending(CompositingMode.ALPHA_ADD);
        compMode.setDepthWriteEnable(false);
        compMode.setDepthTestEnable(false);
        sunAppearance.setCompositingMode(compMode);
        sunAppearance.setLayer(50);

        // false makes the sprite unscaled, drawn at its image's own pixel size.
        sunSprite = new Sprite3D(false, sunImage, sunAppearance);

        world.addChild(sunSprite);

        if (showTrack) {
            buildSplineGroups(true);
        }

    }

    /**
     * Treats splinePoints as a closed chain of cubic Bezier segments: segment i uses nodes 3i,
     * 3i+1, 3i+2 and ends on node 3i+3, wrapping to node 0 past the end. Each segment is cut into
     * ten slices, slice k owning group i*10+k-1. With 10 nodes there are 3 segments and 30 groups
     * and segment 2 ends on node 9; with 9 nodes it ends on node 0.
     */
    private void buildSplineGroups(boolean addMarkers) {

        /* one marker group per spline subdivision */
        final Group[] nodesGroup = new Group[((splinePoints[0].length) / 3) * 10];

        if (addMarkers) {
            // Slot 0 holds a template until the first slice replaces it with a copy of itself;
            // each later slice copies slot 0 and then sets its own transform.
            nodesGroup[0] = GeometryMath.createMarkerGroup();
            nodesGroup[0].setTranslation(0.0f, 0.0f, 0.0f);
        }

        for (int i = 0; i < splinePoints[0].length / 3; i++) {

            final float x0 = splinePoints[0][i * 3], y0 = splinePoints[1][i * 3],
                    z0 = splinePoints[2][i * 3];

            final float x1 = splinePoints[0][i * 3 + 1], y1 = splinePoints[1][i * 3 + 1],
                    z1 = splinePoints[2][i * 3 + 1];

            final float x2 = splinePoints[0][i * 3 + 2], y2 = splinePoints[1][i * 3 + 2],
                    z2 = splinePoints[2][i * 3 + 2];

            int index = i * 3 + 3;

            final float x3, y3, z3;

            if (index >= splinePoints[0].length) {
                index = 0;
            }

            x3 = splinePoints[0][index];
            y3 = splinePoints[1][index];
            z3 = splinePoints[2][index];

            /* Previous segment position */
            float currentX = x0, currentY = y0, currentZ = z0;

            int subdivisions = 10;

            for (int k = 1; k <= subdivisions; k++) {
                final int groupIndex = (i * subdivisions) + k - 1;
                final float t = k / (float) subdivisions;

                float[] slicePosition = new float[3];

                // The last slice takes the end node directly, so neighbouring segments meet
                // exactly.
                if (k == subdivisions) {
                    slicePosition[0] = x3;
                    slicePosition[1] = y3;
                    slicePosition[2] = z3;
                } else {
                    slicePosition = GeometryMath.bezierPointCurve(t, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3,
                            z3);
                }

                if (addMarkers) {
                    nodesGroup[groupIndex] = (Group) nodesGroup[0].duplicate();
                    world.addChild(nodesGroup[groupIndex]);
                }

                // The slice length becomes the z scale of the frame below, stretching the marker
                // from the previous point to this one.
                final float distance = (float) Math.sqrt(
                        ((slicePosition[0] - currentX) * (slicePosition[0] - currentX))
                                + ((slicePosition[1] - currentY) * (slicePosition[1] - currentY))
                                + ((slicePosition[2] - currentZ) * (slicePosition[2] - currentZ)));

                final float[] meshMatrix = GeometryMath.orientedFrameMatrix(
                        new float[]{currentX, currentY, currentZ},
                        new float[]{slicePosition[0], slicePosition[1], slicePosition[2]},
                        new float[]{1.0f, 0.0f, 0.0f}, new float[]{1.0f, 1.0f, distance});

                final Transform trans = new Transform();
                trans.set(meshMatrix);
                nodesGroup[groupIndex].setTransform(trans);

                // This slice's end is the next slice's start.
                currentX = slicePosition[0];
                currentY = slicePosition[1];
                currentZ = slicePosition[2];

            } // end for

        }

    }

    private void createScene() {

        // The chase view gets the viewport size current when the scene is built.
        scene = new ChaseView(viewportWidth, viewportHeight, this);
        world.addChild(scene.cameraGroup);
        world.setActiveCamera(scene.camera);

        world.setBackground(scene.background);
    }

    public final synchronized void keyPressed(int key) {

        // Only -5, -6, -7, star, pound, 1 and 7 keep their raw codes; every other key becomes its
        // game action so the switch can test UP, DOWN, LEFT and RIGHT.
        if (key != Canvas.KEY_STAR && key != Canvas.KEY_POUND && key != -6 && key != -7 && key != -5 && key != Canvas.KEY_NUM1
                && key != Canvas.KEY_NUM7) {
            key = getGameAction(key);
        }

        switch (key) {
        // UP and DOWN set menu actions in mode 4 and key flags in every other mode, while LEFT and
        // RIGHT are taken only in mode 2.
        case Canvas.UP:
            if (mode == 4) {
                menuAction = 1;
            } else {
                keys[0] = true;
            }
        break;
        case Canvas.DOWN:
            if (mode == 4) {
                menuAction = 2;
            } else {
                keys[1] = true;
            }
        break;
        case Canvas.LEFT:
            if (mode == 2) {
                keys[2] = true;
            }
        break;
        case Canvas.RIGHT:
            if (mode == 2) {
                keys[3] = true;
            }
        break;
        // In the race this asks the loop for the menu and drops the four direction flags, so no
        // held direction reaches setFlags after the switch.
        case-7:
            if (mode == 2) {
                modeChangeRequested = true;
                keys[0] = false;
                keys[1] = false;
                keys[2] = false;
                keys[3] = false;
            } else if (mode == 4) {
                menuAction = 3;
            }
        break;
        case-5:
            if (mode == 4) {
                menuAction = 3;
            }
        break;
        case Canvas.KEY_STAR:
            if (mode == 2) {
                scene.nextPreset();
            }
        break;
        case Canvas.KEY_POUND:
            if (mode == 2) {
                modeChangeRequested = true;
                keys[0] = false;
                keys[1] = false;
                keys[2] = false;
                keys[3] = false;
            } else if (mode == 4) {
                menuAction = 3;
            }
        break;
        case Canvas.KEY_NUM1:
            if (mode != 2) { return; }
            keys[4] = true;
        break;
        case Canvas.KEY_NUM7:
            if (mode != 2) { return; }
            keys[5] = true;
        break;
        default:
        break;
        }

    }

    public final void keyReleased(int key) {

        // Not synchronized; it only clears flags, in any mode, with -6 and -7 clearing left and
        // right.
        if (key != Canvas.KEY_STAR && key != Canvas.KEY_POUND && key != -6 && key != -7 && key != -5 && key != Canvas.KEY_NUM1
                && key != Canvas.KEY_NUM7) {
            key = getGameAction(key);
        }

        switch (key) {
        case Canvas.UP:
            keys[0] = false;
        break;
        case Canvas.DOWN:
            keys[1] = false;
        break;
        case Canvas.LEFT:
        case-6:
            keys[2] = false;
        break;
        case Canvas.RIGHT:
        case-7:
            keys[3] = false;
        break;
        default:
        break;
        }

    }

    /**
     * Race to menu allocates a canvas-sized offscreen image, loads the overlay if absent and
     * builds the menu, leaving mode 3 to fill the image on the next paint. Menu to race drops the
     * image and screen before System.gc so their memory can be reclaimed.
     */
    private void changeMode() {

        if (mode == 2) {
            offscreenImage = Image.createImage(canvasWidth, canvasHeight);
            if (shadowImage == null) {
                try {
                    shadowImage = Image.createImage("/mshad.png");
                } catch (Exception exception) {
                    System.out.println("Mshad: " + exception);
                }
            }
            screen = new MenuScreen("/rus.txt", 5, canvasWidth, canvasHeight);
            mode = 3;
        } else if (mode == 3 || mode == 4) {
            offscreenImage = null;
            screen = null;
            System.gc();
            mode = 2;
        }
    }

    public final synchronized void paint(Graphics g) {

        // The first paint only clears the screen and starts the loop thread, which in turn starts
        // the loading thread.
        if (mode == -1) {
            g.setColor(0x0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            mode++;
            (new Thread(this)).start();
        } else if (mode == 0 || mode == 1) {
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();

            viewportWidth = canvasWidth;
            viewportY = 0;
            viewportHeight = canvasHeight;

            drawLoading(g);
        } else {
            if (mode == 2) {

                // The overlay kept from loading is dropped here; changeMode loads it again for the
                // menu.
                if (shadowImage != null) {
                    shadowImage = null;
                }

                // The parallax backdrop goes first and the 3D world is rendered over it.
                scene.drawParallax(g);

                try {
                    renderer.bindTarget(g);
                    renderer.setViewport(0, viewportY, viewportWidth,
                            viewportHeight);

                    renderer.render(world);

                } catch (Exception exception) {
                    System.out.println("Paint error: " + exception);
                } finally {
                    // In finally, so the Graphics is unbound even when rendering throws.
                    renderer.releaseTarget();
                }

                g.drawImage(panelImage, 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);

                g.setColor(0xFFFFFF);

                // numbersImage is a column of 15x9 glyphs, glyph n at y = n*9; a negative gear
                // shows glyph 0.
                int gear = player.gear;

                if (gear < 0) {
                    gear = 0;
                }

                g.drawRegion(numbersImage, 0, gear * 9, 15, 9, Sprite.TRANS_NONE, canvasWidth - 5,
                        canvasHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);

                // Eases by a tenth of the gap: heading from 0 toward 1000 the needle reads 100,
                // then 190, then 271.
                displayedRpm += (player.rpm - displayedRpm) * 0.10f;
                // At rpm 0 the angle is 180 degrees and the offsets are (0, 25), pointing down; at
                // a quarter of rpmGain it is 90 degrees, (-25, 0), pointing left; at half it
                // points up. A full turn takes rpmGain.
                final double angle = Math
                        .toRadians(-(displayedRpm * 360.0f / player.rpmGain) + 180.0f);

                final int r = 25;
                final int rpmXOffset = -(int) (Math.sin(angle) * r);
                final int rpmYOffset = -(int) (Math.cos(angle) * r);

                final int centerX = 27;
                final int centerY = canvasHeight - r - 2;

                // The black line sits one pixel right of and below the white one, giving the
                // needle a shadow.
                g.setColor(0x0);
                g.drawLine(centerX, centerY + 1, centerX + rpmXOffset, centerY + rpmYOffset + 1);

                g.setColor(0xFFFFFF);
                g.drawLine(centerX - 1, centerY, centerX + rpmXOffset - 1, centerY + rpmYOffset);

                // The shown number is speed times 3. For speed 41.5 that is 124.5: hundreds 1,
                // tens 12 - 10 = 2, units (int)(124.5 - 120) = 4, so "124"; for speed 3 only the
                // units glyph 9 appears.
                final int hundreds = (int) (player.speed * 3.0f / 100.0f);

                if (hundreds > 0) {
                    g.drawRegion(numbersImage, 0, hundreds * 9, 15, 9, Sprite.TRANS_NONE, 20,
                            canvasHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
                }

                int digit = (int) (player.speed * 3.0f / 10.0f)
                        - (hundreds * 10);
                // Tens are drawn when nonzero or when a hundreds digit precedes them, so leading
                // zeros are left out.
                if (digit > 0 || hundreds > 0) {
                    g.drawRegion(numbersImage, 0, digit * 9, 15, 9, Sprite.TRANS_NONE, 32,
                            canvasHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
                }
                digit = (int) (player.speed * 3.0f - (int) (player.speed * 3.0f / 10.0f) * 10);

                g.drawRegion(numbersImage, 0, digit * 9, 15, 9, Sprite.TRANS_NONE, 44,
                        canvasHeight - 5, Graphics.LEFT | Graphics.BOTTOM);

            } else if (mode == 3) {
                // Renders the world once into the offscreen image rather than the screen.
                final Graphics tempGraphics = offscreenImage.getGraphics();
                scene.drawParallax(tempGraphics);

                try {
                    renderer.bindTarget(tempGraphics);
                    renderer.setViewport(0, viewportY, viewportWidth,
                            viewportHeight);

                    renderer.render(world);

                } catch (Exception exception) {
                    System.out.println("Paint error: " + exception);
                } finally {
                    renderer.releaseTarget();
                }

                // Tiles the overlay down the full height, one copy per image height.
                int d = shadowImage.getHeight();
                for (int i = 0; i < canvasHeight;) {
                    tempGraphics.drawImage(shadowImage, 0, i,
                            Graphics.LEFT | Graphics.TOP);
                    i += d;
                }

                // Needed only for this capture; mode 4 redraws the finished image under the menu,
                // so the world is not rendered again while the menu shows.
                shadowImage = null;

                mode = 4;
            } else if (mode == 4) {
                g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                screen.draw(g, frameDelta);
            }
        }

        frameReady = false;
        this.notifyAll();
    }

    /**
     * The first call, while shadowImage is null, paints the whole loading screen: background,
     * splash image, tiled overlay, shadowed text and the bar frame. Loading the overlay there
     * makes every later call redraw only the bar track and bar.
     */
    private void drawLoading(Graphics g) {
        final int centerX = canvasWidth / 2;
        final int y = (canvasHeight * 3) / 4;

        if (shadowImage == null) {
            g.setColor(0x444444);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            Image splashImage = null;
            try {
                shadowImage = Image.createImage("/mshad.png");
                splashImage = Image.createImage("/audi.png");
            } catch (Exception exception) {
                System.out.println("Mshad: " + exception);
            }
            if (splashImage != null) {
                g.drawImage(splashImage, canvasWidth / 2, canvasHeight / 3,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            final int d = shadowImage.getHeight();

            for (int i = 0; i < canvasHeight;) {
                g.drawImage(shadowImage, 0, i, Graphics.LEFT | Graphics.TOP);
                i += d;
            }

            g.setColor(0x0);
            g.drawString("Loading", centerX + 1, y - 2 - 5 + 1,
                    Graphics.HCENTER | Graphics.BOTTOM);

            g.setColor(0xFF7722);
            g.drawString("Loading", centerX, y - 2 - 5, Graphics.HCENTER | Graphics.BOTTOM);

            g.setColor(0x0);
            g.drawRect(centerX - 40 - 1 - 2, y - 1 - 1 - 2, 85, 7);
            g.setColor(0x777777);
            g.drawRect(centerX - 40 - 1 - 1, y - 1 - 1 - 1, 83, 5);
        }
        g.setColor(0x111111);
        g.fillRect(centerX - 40 - 1, y - 1 - 1, 82, 4);

        g.setColor(0xFFFFFF);

        // The 20-pixel bar is clipped to the 80-pixel track: at -5 it starts at 0 with length 15,
        // at 70 it keeps length 10 and ends at 80.
        int barX = loadBarPosition;
        int barLength = 20;
        if (loadBarPosition < 0) {
            barX = 0;
            barLength = barLength + loadBarPosition;
        } else if (loadBarPosition > 60) {
            barLength = barLength - (loadBarPosition - 60);
        }
        g.fillRect(centerX - 40 + barX, y - 1, barLength, 2);

        loadBarPosition++;
        if (loadBarPosition > 80) {
            loadBarPosition = -20;
        }

    }

    /* advances both cars by one step */
    private void updatePhysics() {
        // The car-to-car push is applied after both physics steps and before the visual steps.
        player.setFlags(keys);

        // The opponent steps before the collision test and the player after it, so the player's
        // step starts from any push applied there.
        opponent.updatePhysics();

        /* check car to car collisions */

        resolveCollision(player, opponent, true);

        /* place the cars after collisions */

        player.updatePhysics();
        opponent.updateSteering();
    }

    /**
     * Pushes overlapping cars apart in the x-z plane. overlapX and overlapZ are the direction from
     * car1 to car0 scaled to the overlap: car0 at x 1, car1 at x 0, bounding 1 each gives overlap
     * 1 and overlapX 1. Each moving car gains the full overlap in velocity and half of it in
     * position, so unclamped cars end at 1.5 and -0.5.
     */
    private void resolveCollision(Car car0, Car car1, boolean withFeedback) {
        final float[] v0 = car0.position;
        final float[] v1 = car1.position;

        final float distance = (float) Math.sqrt(
                ((v0[0] - v1[0]) * (v0[0] - v1[0])) + ((v0[2] - v1[2]) * (v0[2] - v1[2])));

        if (distance < car0.bounding + car1.bounding) {
            final float overlap = car0.bounding + car1.bounding - distance;
            final float overlapX = (v0[0] - v1[0]) * overlap / distance;
            final float overlapZ = (v0[2] - v1[2]) * overlap / distance;

            // A clamped car is not moved; the other one alone takes the push, still moving by half
            // the overlap.
            if (car0.clamped) {
                car1.velX -= overlapX;
                car1.velZ += overlapZ;
                car1.posX -= overlapX / 2.0f;
                car1.posZ += overlapZ / 2.0f;
            } else if (car1.clamped) {
                car0.velX += overlapX;
                car0.velZ -= overlapZ;
                car0.posX += overlapX / 2.0f;
                car0.posZ -= overlapZ / 2.0f;
            } else {
                car0.velX += overlapX;
                car0.velZ -= overlapZ;
                car1.velX -= overlapX;
                car1.velZ += overlapZ;
                car0.posX += overlapX / 2.0f;
                car0.posZ -= overlapZ / 2.0f;
                car1.posX -= overlapX / 2.0f;
                car1.posZ += overlapZ / 2.0f;
            }

            // posZ is the negated z of position, which is why every z push above has the opposite
            // sign to the x push.
            car0.position[0] = car0.posX;
            car0.position[2] = -car0.posZ;
            car1.position[0] = car1.posX;
            car1.position[2] = -car1.posZ;

            if (withFeedback) {
                signalContact();
            }

        }
    }

    /**
     * onFirstContact fires on a contact while contactArmed is true, then not again until the
     * player's step re-arms contactArmed off the track's edge.
     */
    public final void signalContact() {
        if (contactArmed) {
            // Cleared before calling out, so a contact reported during the callback does not fire
            // it again.
            contactArmed = false;
            midlet.onFirstContact();
        }
    }

    public final void run() {

        // Both threads run this method: the first flips the flag and loops forever, the second
        // skips to initialize below.
        if (!initialized) {
            initialized = true;
            (new Thread(this)).start(); // the second thread loads the scene

            while (true) {
                elapsed = (int) (System.currentTimeMillis() - lastTime);
                lastTime = System.currentTimeMillis();
                frameDelta = elapsed * 0.0125f;

                // Mode change requests are acted on only in modes 2 and 4. One arriving in mode 3
                // waits until the menu frame has been rendered.
                if ((mode == 2 || mode == 4) && modeChangeRequested) {
                    modeChangeRequested = false;
                    changeMode();
                }

                if (mode == 2) { // Race

                    updatePhysics();
                    scene.followTarget(player.position);
                    final float[] position = player.position;
                    // The sun sits 150 units lower in x and 30 higher in y than the player.
                    sunSprite.setTranslation(position[0] - 150.0f, position[1] + 30.0f, position[2]);

                } else if (mode == 4) { // Menu
                    // Handled and cleared under the monitor that keyPressed takes, so no key is
                    // lost.
                    synchronized (this) {
                        if (menuAction != 0) {
                            screen.handleAction(menuAction);
                            menuAction = 0;
                        }
                    }

                    // Choice 1 returns to the race on the next pass through the mode change check
                    // above; choice 0 hands control to the midlet.
                    if (screen.ready) {
                        if (screen.state == 1) {
                            modeChangeRequested = true;
                        } else if (screen.state == 0) {
                            midlet.showMenu();
                        }
                    }
                }

                // wait releases the monitor, letting the synchronized paint run, clear frameReady
                // and notify.
                synchronized (this) {
                    frameReady = true; // needs to be synchronized
                    this.repaint(); // request a repaint

                    while (frameReady) {
                        try {
                            this.wait(); // wait for frame to finish painting
                        } catch (Exception e) {
                            System.out.println("MainLoop: " + e);
                        }
                    } // end while
                } // synchronized

            } // end while
        }

        // Only the second thread gets here; initialize ends with mode 2, which the loop picks up
        // on its next pass.
        initialize();

    } // end run

} // end class
