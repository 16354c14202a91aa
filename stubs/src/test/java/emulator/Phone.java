package emulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

import siemens.PhoneSetup;

/**
 * Test helper: starts a MIDlet in the emulator in this JVM (headless, Siemens device, device set-up) on a fresh
 * phone folder (the system property phone.folder, filled from the module's phone/ folder), and drives it as the
 * emulator does. One start a JVM: the build runs each test class in a JVM of its own.
 */
public class Phone {

    public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
            GREEN = -11, RED = -12, STAR = '*', POUND = '#';

    /** The phone folder, emptied and filled with the module's phone/ files. */
    public static File folder() throws IOException {
        File folder = new File(System.getProperty("phone.folder", "target/phone"));
        delete(folder);
        folder.mkdirs();
        copy(new File("phone"), folder);
        return folder;
    }

    /** Starts the MIDlet on the phone folder as it is, and waits until it shows a screen. */
    public static void start(final String midlet, String... extra) throws Exception {
        final String[] args = new String[extra.length + 7];
        String[] fixed = {"--device", "siemens/device.xml", "--impl", PhoneSetup.class.getName(), "--appclassloader",
                "system"};
        System.arraycopy(fixed, 0, args, 0, fixed.length);
        System.arraycopy(extra, 0, args, fixed.length, extra.length);
        args[args.length - 1] = midlet;
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200 && current() == null; i++) Thread.sleep(50);
        if (current() == null) throw new IllegalStateException(midlet + " showed no screen");
    }

    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Waits up to ms until the current screen is of the type, and returns it. */
    public static Displayable waitFor(Class type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + type.getName() + " but the screen is " + current());
            }
            Thread.sleep(20);
        }
        return current();
    }

    /** Presses and releases a key, and waits until the MIDlet has handled both. */
    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        sync();
    }

    /** Waits until the events queued so far have been handled. */
    public static void sync() {
        final Object done = new Object();
        final boolean[] ran = {false};
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            try {
                if (!ran[0]) done.wait(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) key(digits.charAt(i));
    }

    /** Presses the command of the current screen with that label. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    public static void command(Command c) {
        display().commandAction(c, current());
        sync();
    }

    /** The phone's screen as the window shows it. */
    public static Image screen() {
        return DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
    }

    public static boolean destroyed() {
        return PhoneSetup.destroyed;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File target = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                target.mkdirs();
                copy(files[i], target);
                continue;
            }
            InputStream in = new FileInputStream(files[i]);
            OutputStream out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            in.close();
            out.close();
        }
    }
}
