import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts on the main menu and switches between the menu and the race.
 */
public final class HSpeed extends MIDlet {

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new SplashCanvas(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void startRace() {
        Display.getDisplay(this).setCurrent(new TrackCanvas(this));
    }

    /**
     * Goes back to the main menu. Asked while the main menu itself shows, by its "Exit" line, it
     * ends the MIDlet.
     */
    public void showMenu() {
        final Display display = Display.getDisplay(this);
        if (display.getCurrent() instanceof SplashCanvas) {
            notifyDestroyed();
        } else {
            display.setCurrent(new SplashCanvas(this));
        }
    }

    /* the contact feedback: a short vibration */
    public void onFirstContact() {
        Display.getDisplay(this).vibrate(100);
    }
}
