/*
 * Stand-in for the Siemens phone: 1-bit pixel access over a mutable Image (8 pixels a byte, set bit = black,
 * x and widths multiples of 8), and blitToScreen, which draws the image straight onto the phone's screen: the
 * emulator's display image, at the canvas origin, with the window refreshed and no paint called.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ExtendedImage {

    private Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    /** Fills the whole image with the 8-pixel pattern of color (0 white, -1 black). */
    public void clear(byte color) {
        int w = image.getWidth() & ~7, h = image.getHeight();
        byte[] row = new byte[w / 8 * h];
        for (int i = 0; i < row.length; i++) row[i] = color;
        setPixels(row, 0, 0, w, h);
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            int bit = pixels[i / 8] >> (7 - i % 8) & 1;
            rgb[i] = bit == 1 ? 0xff000000 : 0xffffffff;
        }
        image.getGraphics().drawRGB(rgb, 0, width, x, y, width, height, false);
    }

    public void getPixelBytes(byte[] pixels, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            int light = ((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff);
            if (i % 8 == 0) pixels[i / 8] = 0;
            if (light < 3 * 128) pixels[i / 8] |= (byte) (0x80 >> (i % 8));
        }
    }

    public void blitToScreen(int x, int y) {
        DisplayComponent component = DeviceImpl.getEmulatorContext().getDisplayComponent();
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        if (component.getDisplayImage() == null) {
            component.repaintRequest(0, 0, display.getFullWidth(), display.getFullHeight());
        }
        Image screen = component.getDisplayImage();
        if (screen == null) return;
        Graphics g = screen.getGraphics();
        if (!display.isFullScreenMode() && display instanceof J2SEDeviceDisplay) {
            g.translate(((J2SEDeviceDisplay) display).getDisplayPaintable().x,
                    ((J2SEDeviceDisplay) display).getDisplayPaintable().y);
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        if (component instanceof java.awt.Component) {
            ((java.awt.Component) component).repaint();
        }
    }
}
