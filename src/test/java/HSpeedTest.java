/*
 * Runs the real MIDlet inside the emulator set up by Phone, pressing keys and polling the display
 * and the race's private mode until each expected screen appears. Mode 2 is the running race and
 * mode 4 the pause menu, as these tests reach them.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The menus as a player goes through them, with the MIDlet started in the emulator. */
public class HSpeedTest {

    private HSpeed midlet;

    @After
    public void stop() throws Exception {
        // Ends the MIDlet's display, so its loops wait for paints that no longer come.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            // The exit test has already ended the MIDlet, leaving no context, hence the check.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    private TrackCanvas startRace() throws Exception {
        // Key -5 acts on the highlighted line, and a menu opens with its first line highlighted.
        Phone.press(midlet, -5);
        Phone.waitFor(() -> Phone.current(midlet) instanceof TrackCanvas);
        final TrackCanvas race = (TrackCanvas) Phone.current(midlet);
        // Showing the race canvas is not enough; the helper also waits until its mode reaches 2.
        waitForMode(race, 2);
        return race;
    }

    private static void waitForMode(TrackCanvas race, int mode) throws Exception {
        Phone.waitFor(() -> Phone.get(race, "mode").equals(mode));
    }

    @Test
    public void startRaceOnTheMainMenuStartsTheRace() throws Exception {
        midlet = Phone.start();
        // The menu is laid out for the canvas's own size.
        final Canvas menu = (Canvas) Phone.current(midlet);
        assertEquals(menu.getHeight(), Phone.get(Phone.get(menu, "screen"), "canvasHeight"));
        startRace();
    }

    @Test
    public void exitOnTheMainMenuEndsTheMidlet() throws Exception {
        midlet = Phone.start();
        Phone.press(midlet, ((Canvas) Phone.current(midlet)).getKeyCode(Canvas.DOWN));
        Phone.press(midlet, -5);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void pauseMenuContinuesTheRaceOrGoesBackToTheMainMenu() throws Exception {
        midlet = Phone.start();
        final TrackCanvas race = startRace();
        final ReflectionNode player = race.player;

        Phone.press(midlet, Canvas.KEY_POUND);
        waitForMode(race, 4);
        final float z = player.position[2];
        Phone.press(midlet, -5);
        waitForMode(race, 2);
        // A change of z shows the race runs again after resuming, and assertSame that it kept the
        // same player rather than starting over.
        Phone.waitFor(() -> player.position[2] != z);
        assertSame(player, race.player);

        Phone.press(midlet, -7);
        waitForMode(race, 4);
        // Down then -5 chooses the pause menu's last line, which leads back to the main menu.
        Phone.press(midlet, race.getKeyCode(Canvas.DOWN));
        Phone.press(midlet, -5);
        Phone.waitFor(() -> Phone.current(midlet) instanceof SplashCanvas
                && Phone.get(Phone.current(midlet), "screen") != null);
        startRace();
    }
}
