import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

    /*
     * This class handles key input, animates the
     * canvas, helps to show background images and
     * it manages the main loop.
     */

    private HSpeed midlet;
    public float frameDelta = 0.0f;
    private int state = 0; // 0: loading, 1: menu

    private boolean frameReady = false;
    /*
     * [false by default] need to notify main loop
     * after finish animating a drawn frame
     */

    private boolean[] keys = new boolean[6];
    /*
     * [all false by default]
     * Used to determine the current state of the keys
     * 0: up          1: down
     * 2: left        3: right
     * 4: key 1       5: key 7
     */

    public int canvasWidth = 176; // by default
    public int canvasHeight = 208;//by default

    private long lastTime = System.currentTimeMillis(); // used by the main loop to calculate frame rates

    private int elapsed = 0; // elapsed time from the last time

    private int pendingAction = 0;

    // 1 = up key
    // 2 = down key
    // 3 = select key

    private MenuScreen screen = null;
    private Image splashImage = null;

    public SplashCanvas(HSpeed midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    } // end constructor

    public final synchronized void keyPressed(int key) {
        // Codes -5, -6 and -7 and the star, pound, 1 and 7 keys are matched by their raw code.
        // Every other key goes through getGameAction, and a key with no game action becomes 0,
        // which matches no case.
        if (key != Canvas.KEY_STAR && key != Canvas.KEY_POUND && key != -6 && key != -7 && key != -5 && key != Canvas.KEY_NUM1
                && key != Canvas.KEY_NUM7) {
            key = getGameAction(key);
        }

        switch (key) {
        case Canvas.RIGHT:
        case-7:
            if (state != 2) { return; }
            keys[3] = true;
        break;
        case Canvas.LEFT:
        case-6:
            if (state != 2) { return; }
            keys[2] = true;
        break;
        case-5:
            // In the menu, select, up and down only set pendingAction for the main loop and leave
            // the held-key flags alone.
            if (state == 1) { pendingAction = 3; return; }
        break;
        case Canvas.UP:
            if (state == 1) { pendingAction = 1; return; }
            keys[0] = true;
        break;
        case Canvas.DOWN:
            if (state == 1) { pendingAction = 2; return; }
            keys[1] = true;
        break;
        case Canvas.KEY_STAR:
        break;
        case Canvas.KEY_POUND:
            if (state == 1) { pendingAction = 3; return; }
            if (state != 2) { return; }
            keys[0] = false;
            keys[1] = false;
            keys[2] = false;
            keys[3] = false;
        break;
        case Canvas.KEY_NUM1:
            if (state != 2) { return; }
            keys[4] = true;
        break;
        case Canvas.KEY_NUM7:
            if (state != 2) { return; }
            keys[5] = true;
        break;
        }

    } // end keyPressed

    public final void keyReleased(int key) {

        if (key != Canvas.KEY_STAR && key != Canvas.KEY_POUND && key != -6 && key != -7 && key != -5 && key != Canvas.KEY_NUM1
                && key != Canvas.KEY_NUM7) {
            key = getGameAction(key);
        }

        switch (key) {
        case Canvas.RIGHT:
        case-7:
            keys[3] = false;
        break;
        case Canvas.LEFT:
        case-6:
            keys[2] = false;
        break;
        case Canvas.UP:
            keys[0] = false;
        break;
        case Canvas.DOWN:
            keys[1] = false;
        break;
        }

    } // end keyReleased

    private void advanceState() {

        if (state == 0) {
            screen = new MenuScreen("/main.txt", 2, canvasWidth, canvasHeight);
            state = 1;
        } else if (state == 1) {
            screen = null;
            System.gc();
            state = 0;
        }
    }

    public final synchronized void paint(Graphics g) {

        // The first paint clears the screen, builds the menu and starts the main loop thread.
        // State is already 1 on return, so the thread starts only once.
        if (state == 0) {
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();
            g.setColor(0x0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            advanceState();
            state = 1;
            (new Thread(this)).start();
        } else if (state == 1) {
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();

            g.setColor(0x444444);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // The splash image is loaded on first use and then kept. A failed load leaves it null,
            // so the frame goes without it and the load is tried again on the next frame.
            if (splashImage == null) {
                try {
                    splashImage = Image.createImage("/audi.png");
                } catch (Exception exception) {
                    System.out.println("Mshad: " + exception);
                }
            }
            if (splashImage != null) {
                g.drawImage(splashImage, canvasWidth / 2, canvasHeight / 3,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
             screen.draw(g, frameDelta);
        }

        // Clearing frameReady under this monitor and notifying releases the main loop waiting in
        // run(), so the loop makes one pass per painted frame.
        frameReady = false;
        this.notifyAll();
    }

    public final void run() {

        while (true) {
            elapsed = (int) (System.currentTimeMillis() - lastTime);
            lastTime = System.currentTimeMillis();
            // An elapsed time of 80 ms gives 1.0 on this scale, and 40 ms gives 0.5.
            frameDelta = elapsed * 0.0125f;

            if (state == 1) {

                // Handled and cleared under the monitor that keyPressed takes, so no key is lost.
                synchronized (this) {
                    if (pendingAction != 0) {
                        screen.handleAction(pendingAction);
                        pendingAction = 0;
                    }
                }

                if (screen.ready) {
                    if (screen.state == 1) {
                        midlet.startRace();
                    } else if (screen.state == 0) {
                        midlet.showMenu();
                    }
                }
            }

            // frameReady is set under the same monitor that paint() clears it under, so the notify
            // cannot be missed. wait() releases the monitor so the synchronized paint can run, and
            // the wait repeats until paint has really cleared the flag.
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
    } // end run

} // end class
