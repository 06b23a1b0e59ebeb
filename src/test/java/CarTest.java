/*
 * Checks the player car's update step through its public fields: each test sets inputs or state,
 * calls update and reads the result back. A fresh race from Phone.race gives frames of 1.0 and a
 * new six-entry input array, so no key starts held.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The driving rules of a car's step, on the player's car of a new race. */
public class CarTest {

    private TrackCanvas race;
    private Car car;

    @Before
    public void buildRace() throws Exception {
        race = Phone.race(false);
        car = race.player;
        // As used here, input 0 is throttle, 1 brake, 2 steering toward negative angles and 5 a
        // downshift.
        car.input = new boolean[6];
    }

    @Test
    public void throttleIdlesAtATenthAndBrakeOverridesIt() {
        // A step of 0.15 moves throttle and brake by 0.075.
        car.throttle = 0.5f;
        car.input[0] = true;
        car.input[1] = true;
        car.update();
        assertEquals(0.425f, car.throttle, 1e-6f);
        assertEquals(0.075f, car.brake, 1e-6f);

        car.input[1] = false;
        car.update();
        assertEquals(0.5f, car.throttle, 1e-6f);

        car.input[0] = false;
        for (int i = 0; i < 10; i++) {
            car.update();
        }
        // Released, both settle exactly at 0.10 and 0 within ten steps, so the update stops at
        // those values.
        assertEquals(0.10f, car.throttle, 0);
        assertEquals(0, car.brake, 0);
    }

    @Test
    public void steeringTurnsFasterAgainstItselfAndEasesBackToZero() {
        car.steerAngle = 0.06f;
        car.update();
        assertEquals(0.045f, car.steerAngle, 1e-6f);

        // Unheld, 0.06 eased by 0.015; held against the angle, it now moves by 0.03, down to
        // 0.015.
        car.input[2] = true;
        car.update();
        assertEquals(0.015f, car.steerAngle, 1e-6f);
        for (int i = 0; i < 10; i++) {
            car.update();
        }
        assertEquals(-car.maxSteer, car.steerAngle, 0);

        car.input[2] = false;
        car.steerAngle = 0.004f;
        car.update();
        // 0.004 is below the 0.015 easing step, yet the angle must land on zero, not past it.
        assertEquals(0, car.steerAngle, 0);
    }

    private int shift(int gear, float rpm, int key) {
        car.gear = gear;
        car.rpm = rpm;
        if (key >= 0) {
            car.input[key] = true;
        }
        car.update();
        return car.gear;
    }

    @Test
    public void gearsShiftByRpmAndKeysWithinTheirRange() {
        // Above 6000 rpm gear 2 goes up, at 4000 it holds, below 2000 it drops; gear 1 stays at
        // 1000 rpm, and key 5 lowers 1 to 0 but does not move -1.
        assertEquals(3, shift(2, 6001, -1));
        assertEquals(car.maxGear, shift(car.maxGear, 7000, 4));
        assertEquals(2, shift(2, 4000, -1));
        assertEquals(1, shift(2, 1999, -1));
        assertEquals(1, shift(1, 1000, -1));
        assertEquals(0, shift(1, 4000, 5));
        assertEquals(-1, shift(-1, 4000, 5));
        assertFalse(car.input[5]);
    }

    @Test
    public void timeStepHasAFloorAndACap() {
        race.frameDelta = 0;
        car.update();
        assertEquals(0.000000001f, car.timeStep, 0);

        race.frameDelta = 4;
        car.update();
        // Frames of 1.0 give 0.15, so 4 would give 0.6; the cap holds it at 0.4.
        assertEquals(0.4f, car.timeStep, 0);

        // A slow frame of 0.3 still blends rpm between its old value and its target.
        race.frameDelta = 2;
        car.input[0] = true;
        for (int i = 0; i < 10; i++) {
            car.update();
            assertTrue(car.rpm >= 0 && car.rpm <= 1.2f * car.rpmGain);
        }
    }

    @Test
    public void projectionFindsTheNearestPointOfAnSBend() {
        // A point 7 units beside an S-bend; its nearest point is found by sampling the curve.
        final float[][] segment = { { 0, 0, 0 }, { 50, 0, 30 }, { -50, 0, 70 }, { 0, 0, 100 } };
        float nearest = 0;
        float best = Float.MAX_VALUE;
        // 10001 samples place the reference within 0.0001, well inside the 0.002 tolerance.
        for (int i = 0; i <= 10000; i++) {
            final float[] point = GeometryMath.bezierPoint(i / 10000f, segment);
            final float distance = (float) Math.hypot(point[0] - 20, point[2] - 30);
            if (distance < best) {
                best = distance;
                nearest = i / 10000f;
            }
        }
        assertEquals(nearest, car.projectOnSpline(0.1f, 20, 30, segment), 0.002f);
    }
}
