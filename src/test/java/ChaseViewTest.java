import javax.microedition.m3g.Transform;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ChaseViewTest {

    /** The camera's place: the translation of the view's transform, less the preset's lift. */
    private static float[] camera(ChaseView view) {
        final Transform transform = new Transform();
        view.cameraGroup.getCompositeTransform(transform);
        final float[] m = new float[16];
        transform.get(m);
        return new float[] { m[3], m[7] - 1.7f, m[11] };
    }

    @Test
    public void followTargetPullsTheCameraToThePresetDistanceOnly() {
        final ChaseView view = new ChaseView(176, 208, null);

        // From the origin, the first preset puts the camera 12 from 3 above the target.
        view.followTarget(new float[] { 0, 0, -50 });
        final float[] first = camera(view);
        assertEquals(0, first[0], 1e-4f);
        assertEquals(12, Math.hypot(first[1] - 3, first[2] + 50), 1e-4);

        // A target that comes nearer than 12 leaves the camera where it is.
        view.followTarget(new float[] { 0, 0, -45 });
        final float[] second = camera(view);
        assertEquals(first[1], second[1], 1e-4f);
        assertEquals(first[2], second[2], 1e-4f);
    }
}
