import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import emulator.Phone;

/** Test support for 002_part: starts SMSextension on a fresh phone folder and reaches its screens. */
class Sms {

    static File dir;
    /** What the MIDlet printed on standard output (the SMS and Call stand-ins) since start. */
    static ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Writes the files (name, content, ...) into the phone folder, starts the MIDlet, returns the editor. */
    static TextBox start(String... files) throws Exception {
        dir = Phone.folder();
        for (int i = 0; i < files.length; i += 2) write(files[i], files[i + 1]);
        final PrintStream console = System.out;
        System.setOut(new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        Phone.start("SMSextension");
        // startApp shows the editor first and builds the other screens after it
        final Field last = SMSextension.class.getDeclaredField("_emoticonList");
        last.setAccessible(true);
        await(() -> last.get(SMSextension.instance) != null);
        return (TextBox) Phone.waitFor(TextBox.class, 5000);
    }

    /** Picks the item of the Messages menu. */
    static void menu(int item) throws Exception {
        Phone.waitFor(TextBox.class, 2000);
        Phone.command("Messages...");
        List menu = (List) Phone.waitFor(List.class, 2000);
        menu.setSelectedIndex(item, true);
        Phone.display().commandAction(List.SELECT_COMMAND, menu);
        Phone.sync();
    }

    /** Presses the keys one by one, each handled before the next. */
    static void key(int... codes) {
        for (int i = 0; i < codes.length; i++) Phone.key(codes[i]);
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes("ISO-8859-1"));
    }

    /** The file's text, "" when it is missing. */
    static String read(String name) throws Exception {
        File f = new File(dir, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
    }

    /** Whether paint draws a pixel of the colour rgb inside the rectangle x, y, w, h of the 101x80 screen. */
    static boolean draws(Consumer<Graphics> paint, int rgb, int x, int y, int w, int h) {
        Image image = Image.createImage(101, 80);
        paint.accept(image.getGraphics());
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        for (int i = 0; i < pixels.length; i++) if ((pixels[i] & 0xffffff) == rgb) return true;
        return false;
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) Thread.sleep(20);
        if (!done.call()) throw new AssertionError("timed out");
    }
}
