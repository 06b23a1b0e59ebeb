/*
 * Builds races with Phone.race and steps them by calling the private updatePhysics directly, so
 * each test runs the loop's work frame by frame without a display. Private fields and methods are
 * reached by reflection, and vibrations are counted through Phone's shared counter, so each test
 * compares it with a value read first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The race: its scene, the cars' steps and the keys, run as the race's loop runs them. */
public class TrackCanvasTest {

    /**
     * Distance in the ground plane: x and z only, height ignored.
     */
    private static float apart(Car car0, Car car1) {
        return (float) Math.hypot(car0.position[0] - car1.position[0],
                car0.position[2] - car1.position[2]);
    }

    @Test
    public void sceneIsBuiltFromTheResources() throws Exception {
        final TrackCanvas race = Phone.race(false);
        final Car opponent = (Car) Phone.get(race, "opponent");
        final World world = race.world;
        final Texture2D[] textures = race.meshLoader.textures;

        // Meshes by the texture they use: vil on the road, three mountains, three houses, a tree.
        final int[] uses = new int[textures.length];
        int suns = 0;
        int cars = 0;
        // Only direct children of the world are walked, so meshes held inside the car groups are
        // not counted by texture.
        for (int i = 0; i < world.getChildCount(); i++) {
            final Node node = world.getChild(i);
            for (int k = 0; k < textures.length; k++) {
                if (node instanceof Mesh && textures[k] != null
                        && ((Mesh) node).getAppearance(0).getTexture(0) == textures[k]) {
                    uses[k]++;
                }
            }
            suns += node instanceof Sprite3D ? 1 : 0;
            cars += node == race.player.carGroup || node == opponent.carGroup ? 1 : 0;
        }
        assertArrayEquals(new int[] { 0, 0, 1, 1, 3, 3 }, uses);
        assertEquals(1, suns);
        assertEquals(2, cars);
    }

    @Test
    public void debuggingRaceBuildsTheMarkersAndTethersAndRuns() throws Exception {
        final TrackCanvas race = Phone.race(true);
        // 16 nodes as above, 10 markers for each of the 4 segments, and one tether a car.
        assertEquals(16 + 40 + 2, race.world.getChildCount());
        Phone.step(race, 5);
    }

    @Test
    public void playerDrivesWithTheKeys() throws Exception {
        final TrackCanvas race = Phone.race(false);
        final ReflectionNode player = race.player;

        Phone.step(race, 30);
        // Thirty frames from a standing start, with no key pressed by the test, must reach speed
        // above 10 and at least second gear.
        assertTrue(player.speed > 10);
        assertTrue(player.gear >= 2);
        // The car's model is placed where its physics put it.
        final Transform placed = new Transform();
        player.carGroup.getCompositeTransform(placed);
        final float[] m = new float[16];
        placed.get(m);
        // The composite transform is row-major, so m[3], m[7] and m[11] are its translation.
        assertArrayEquals(player.position, new float[] { m[3], m[7], m[11] }, 1e-4f);

        final int gear = player.gear;
        race.keyPressed(Canvas.KEY_NUM7);
        race.keyPressed(race.getKeyCode(Canvas.LEFT));
        // Both keys are pressed before a single step, so one frame must apply the downshift and
        // the steering together.
        Phone.step(race, 1);
        assertEquals(gear - 1, player.gear);
        assertTrue(player.steerAngle < 0);

        final float speed = player.speed;
        race.keyPressed(race.getKeyCode(Canvas.DOWN));
        Phone.step(race, 12);
        assertTrue(player.speed < speed - 3);
    }

    @Test
    public void opponentDrivesRoundTheTrack() throws Exception {
        final TrackCanvas race = Phone.race(false);
        final Car opponent = (Car) Phone.get(race, "opponent");

        // Four laps are sixteen segments in order, turning left all the way round: the heading
        // never turns back by half a radian, as it would in a spin.
        int segments = 0;
        float least = opponent.heading;
        for (int frame = 0; frame < 600 && segments < 16; frame++) {
            final int segment = opponent.segmentIndex;
            Phone.step(race, 1);
            least = Math.min(least, opponent.heading);
            assertTrue(opponent.heading - least < 0.5f);
            if (opponent.segmentIndex != segment) {
                // Segments run 0 to 3 and wrap, so leaving 3 must land on 0; a skipped segment
                // fails here.
                assertEquals((segment + 1) % 4, opponent.segmentIndex);
                segments++;
            }
        }
        assertEquals(16, segments);
    }

    @Test
    public void touchingCarsArePushedApartWithContactFeedback() throws Exception {
        final TrackCanvas race = Phone.race(false);
        final Car opponent = (Car) Phone.get(race, "opponent");
        final float[] position = race.player.position;
        // The opponent goes 2 units toward -x of the player at the same height and z, closer than
        // their two bounding values add up to.
        opponent.setPosition(position[0] - 2, position[1], position[2]);
        final int vibrations = Phone.vibrations;

        Phone.step(race, 1);
        assertEquals(race.player.bounding + opponent.bounding, apart(race.player, opponent), 1e-3f);
        assertEquals(vibrations + 1, Phone.vibrations);
    }

    @Test
    public void carFarOffTheTrackIsPulledBackAndSignalsOnce() throws Exception {
        final TrackCanvas race = Phone.race(false);
        final ReflectionNode player = race.player;
        // splinePoints holds x values in row 0, so this puts the player 30 units to +x of the
        // first control point.
        final float x = race.splinePoints[0][0] + 30;
        player.setPosition(x, player.position[1], player.position[2]);
        final int vibrations = Phone.vibrations;

        Phone.step(race, 2);
        assertTrue(player.clamped);
        assertTrue(player.position[0] < x - 10);
        // Two steps must pull the car back more than 10 units and give exactly one vibration
        // between them.
        assertEquals(vibrations + 1, Phone.vibrations);

        // Off the edge again, the signal is re-armed.
        Phone.waitFor(() -> {
            Phone.step(race, 1);
            return !player.clamped;
        });
        assertTrue(race.contactArmed);
    }

    @Test
    public void starKeyCyclesTheCameraPresets() throws Exception {
        final TrackCanvas race = Phone.race(false);
        final float[] distances = new float[4];
        for (int i = 0; i < distances.length; i++) {
            // followDistance is read before each star press, so four reads show three presets and
            // the wrap back to the first.
            distances[i] = (Float) Phone.get(race.scene, "followDistance");
            race.keyPressed(Canvas.KEY_STAR);
        }
        assertArrayEquals(new float[] { 12, 14, 1, 12 }, distances, 0);
    }

    @Test
    public void splineIsReadWithXAndZStretched() throws Exception {
        final float[][] spline = new TrackCanvas(new HSpeed()).splinePoints;
        assertEquals(12, spline[0].length);
        // Stored as 71430, 500 and -39451 thousandths.
        assertEquals(100.002f, spline[0][0], 1e-3f);
        assertEquals(0.5f, spline[1][0], 1e-6f);
        assertEquals(-55.231f, spline[2][1], 1e-3f);
    }

    @Test
    public void clampedCarIsNotMovedByContact() throws Exception {
        final TrackCanvas race = Phone.race(false);
        final Car car0 = race.player;
        final Car car1 = (Car) Phone.get(race, "opponent");

        for (int clampedCar = 0; clampedCar < 2; clampedCar++) {
            car0.setPosition(0, 0, 0);
            car1.setPosition(-2, 0, 0);
            car0.velX = 0;
            car1.velX = 0;
            car0.clamped = clampedCar == 0;
            car1.clamped = clampedCar == 1;
            // The cars start 2 apart with 1.6 overlap, so their bounding values sum to 3.6; each
            // pass clamps a different car.
            Phone.call(race, "resolveCollision", car0, car1, false);

            // The other car takes half the 1.6 overlap in place and all of it in velocity.
            assertEquals(clampedCar == 0 ? 0 : 0.8f, car0.position[0], 1e-5f);
            assertEquals(clampedCar == 1 ? -2 : -2.8f, car1.position[0], 1e-5f);
            assertEquals(clampedCar == 0 ? 0 : 1.6f, car0.velX, 1e-5f);
            assertEquals(clampedCar == 1 ? 0 : -1.6f, car1.velX, 1e-5f);
        }
    }

    /** The first and past-the-last x of the loading bar's white pixels. */
    private static int[] loadingBar(int position) throws Exception {
        // Draws the loading screen into an offscreen image the canvas's size and scans the row one
        // pixel above three quarters of the height, masking colours to RGB so alpha is ignored;
        // both ends stay -1 if no white pixel is found.
        final TrackCanvas race = new TrackCanvas(new HSpeed());
        Phone.set(race, "loadBarPosition", position);
        final Image screen = Image.createImage(race.canvasWidth, race.canvasHeight);
        Phone.call(race, "drawLoading", screen.getGraphics());

        final int[] row = new int[race.canvasWidth];
        screen.getRGB(row, 0, row.length, 0, race.canvasHeight * 3 / 4 - 1, row.length, 1);
        final int[] bar = { -1, -1 };
        for (int x = 0; x < row.length; x++) {
            if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
                bar[0] = bar[0] < 0 ? x : bar[0];
                bar[1] = x + 1;
            }
        }
        return bar;
    }

    @Test
    public void loadingBarIsClippedAtBothEndsOfItsTrack() throws Exception {
        // The track runs from x 48 to 128 on the 176-pixel screen.
        assertArrayEquals(new int[] { 48, 63 }, loadingBar(-5));
        assertArrayEquals(new int[] { 118, 128 }, loadingBar(70));
    }
}
