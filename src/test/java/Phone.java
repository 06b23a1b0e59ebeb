import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * The emulator's phone, set up headless once for all tests, with a device that counts its
 * vibrations, and the few steps the tests share.
 */
public final class Phone {

    public static int vibrations = 0;

    /** The emulator's own device, counting vibrate calls. */
    public static final class CountingDevice extends J2SEDevice {
        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    static {
        final EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return HSpeed.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        final ArrayList params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params, new DeviceEntry("Default device", null,
                DeviceImpl.DEFAULT_LOCATION, true, false), CountingDevice.class);
    }

    /** A new MIDlet, started as the emulator starts it, once its main menu shows. */
    static HSpeed start() throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        final HSpeed midlet = new HSpeed();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(() -> current(midlet) instanceof SplashCanvas
                && get(current(midlet), "screen") != null);
        return midlet;
    }

    /**
     * A new MIDlet's race, built as the loading thread builds it, with the track markers and
     * tethers where debugging is asked for, and frames of 80 ms.
     */
    static TrackCanvas race(boolean debugging) throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        final TrackCanvas race = new TrackCanvas(new HSpeed());
        race.showTrack = debugging;
        race.debuggingEnabled = debugging;
        call(race, "initialize");
        race.frameDelta = 1.0f;
        return race;
    }

    /** Runs the race's physics step, as its loop does once a frame. */
    static void step(TrackCanvas race, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            call(race, "updatePhysics");
        }
    }

    static Object current(HSpeed midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key of the phone, as the emulator sends it. */
    static void press(HSpeed midlet, int key) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // A canvas keeps one pending menu action, so the loop gets a moment to take it.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String name) throws Exception {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Calls a method of the target's own class, private ones too, by name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
