/*
 * Stand-in for the Siemens phone: its bitmap decoder. Bitmaps are rows padded to whole bytes; plain ones have
 * 1 bit a pixel (set = black), transparent ones 2 bits a pixel (first bit: black, second bit: transparent).
 */
package com.siemens.mp.ui;

public class Image {

    public static javax.microedition.lcdui.Image createImageFromBitmap(byte[] bytes, int width, int height) {
        return decode(bytes, width, height, 1);
    }

    public static javax.microedition.lcdui.Image createTransparentImageFromBitmap(byte[] bytes, int width, int height) {
        return decode(bytes, width, height, 2);
    }

    private static javax.microedition.lcdui.Image decode(byte[] bytes, int width, int height, int bits) {
        int rowBytes = (width * bits + 7) / 8;
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int bit = x * bits;
                int v = bytes[y * rowBytes + bit / 8] >> (8 - bits - bit % 8) & (bits == 1 ? 1 : 3);
                boolean black = bits == 1 ? v == 1 : (v & 2) != 0;
                boolean clear = bits == 2 && (v & 1) != 0;
                rgb[y * width + x] = clear ? 0 : black ? 0xff000000 : 0xffffffff;
            }
        }
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(width, height);
        image.getGraphics().drawRGB(rgb, 0, width, 0, 0, width, height, bits == 2);
        return image;
    }
}
