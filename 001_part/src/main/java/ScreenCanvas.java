/*
 * Paints a one-pass splash screen. It fills the canvas white, then slides a large bold title from
 * the left edge toward the centre while an image slides in from the right edge. After that it
 * shows short small-font lines at the bottom, one after another. Pauses come from killTime, a busy
 * loop that blocks the painting thread, and clearBottom wipes the bottom row between lines. At the
 * end the locals are dropped and a garbage collection is requested.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ScreenCanvas extends Canvas {
    public void paint(Graphics g) {
        Runtime r = Runtime.getRuntime();

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        Font f = Font.getFont(Font.FACE_SYSTEM,
                              Font.STYLE_BOLD,
                              Font.SIZE_LARGE);
        g.setFont(f);
        g.setColor(0, 0, 0);

        String title = new String("Convert");
        // Starts as a blank mutable image the size of the screen. If loading the resource throws,
        // the exception is ignored and this blank image is drawn instead.
        Image image = Image.createImage(getWidth(), getHeight());
        try {
            image = image.createImage("this.png");
        } catch (Exception e) {}

        // Runs getWidth()/2 frames of more than 30 ms each. With a 176-pixel width that is 88
        // frames: the title is centred at x = i and the image at x = width - i, so both finish
        // beside the middle.
        for (int i = 0; i < (getWidth() / 2); i++) {
            killTime(30);
            g.setColor(255, 255, 255);
            // Each frame repaints the whole background first; otherwise earlier positions of the
            // title and image would leave trails.
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setColor(0, 0, 0);
            g.setFont(f); 
            g.drawString(title, i, 0, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(image, getWidth() - i, getHeight() / 4,
                    Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0, 0, 0);
        killTime(400);

        Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                               Font.STYLE_BOLD,
                               Font.SIZE_SMALL);
        g.setFont(smallFont);


        String version = new String("Version 2.01b"); 
        int lineHeight = smallFont.getHeight();
        // Raised one font height so the version stays visible. Later strings share the bottom row,
        // each cleared before the next is drawn.
        g.drawString(version, getWidth() / 2, getHeight() - lineHeight,
                Graphics.BOTTOM | Graphics.HCENTER);
        killTime(1000);
        g.drawString(new String("contact@mail.example"), getWidth() / 2, getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);
        killTime(1000);
        // Clears only the bottom row, which holds the contact line. The version line sits one font
        // height higher, outside the cleared band, so it stays on screen.
        clearBottom(g, lineHeight);
        g.drawString(new String("(c) Alex Example"), getWidth() / 2, getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);
        killTime(1000);
        clearBottom(g, lineHeight);
        g.drawString(new String("Loading, please wait"), getWidth() / 2, getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);


        image = null;
        title = null;
        version = null;
        f = null;
        g = null;
        r.gc();
    }

    // whites out the bottom row of height lineHeight and leaves the colour black
    private void clearBottom(Graphics g, int lineHeight) {
        g.setColor(255, 255, 255);
        g.fillRect(0, getHeight() - lineHeight, getWidth(), lineHeight);
        g.setColor(0, 0, 0);
    }

    // this is busy wait method, yes i know it is bad
    private void killTime(int msec) {
        boolean stop = false;
        long t = System.currentTimeMillis();
        while (!stop) {
            // The strict greater-than means killTime(30) returns only after more than 30 ms have
            // passed on the system clock.
            if ((System.currentTimeMillis() - t) > msec)
                stop = true;
        }
    }
}
