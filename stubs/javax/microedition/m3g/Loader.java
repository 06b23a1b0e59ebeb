/*
 * A plain stand-in for the phone's M3G renderer (JSR-184): it keeps what the game reads back and
 * draws nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Loader {

    /** Only PNG images are read: one Image2D made from the image of that name. */
    public static Object3D[] load(String name) throws IOException {
        return new Object3D[] { new Image2D(Image2D.RGB, Image.createImage(name)) };
    }
}
