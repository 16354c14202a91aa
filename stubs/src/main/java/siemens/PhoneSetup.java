/*
 * Stand-in for the Siemens phone: what the phone did by itself, set up when the emulator starts (--impl).
 * The phones ignored PNG chunk CRCs, so the emulator's PNG decoder stops checking them; and the phone's screen
 * shows what is drawn on it without a repaint request, so the window is refreshed from the display image
 * ten times a second, also while a paint runs, and a screen (not a canvas) is redrawn when its title changes.
 * The keys * and # are one press and one release each: the release of the PC key that gave * or # (Shift+8,
 * Shift+3) is released as that phone key; the emulator took it for another key (3 once Shift is up) and kept
 * * or # held, so that later presses reached the MIDlet as repeats.
 */
package siemens;

import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.microedition.ImplementationInitialization;

public class PhoneSetup implements ImplementationInitialization {

    /** Set when the running MIDlet has ended. */
    public static volatile boolean destroyed;

    public void registerImplementation(Map parameters) {
        try {
            Class.forName("sun.awt.image.PNGImageDecoder").getMethod("setCheckCRC", new Class[] {boolean.class})
                    .invoke(null, new Object[] {Boolean.FALSE});
        } catch (Exception e) {
            System.err.println("PNG CRC check stays on: " + e);
        }
        if (!GraphicsEnvironment.isHeadless()) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                private final Map held = new HashMap();

                public boolean dispatchKeyEvent(KeyEvent e) {
                    Integer key = new Integer(e.getKeyCode());
                    if (e.getID() == KeyEvent.KEY_PRESSED && (e.getKeyChar() == '*' || e.getKeyChar() == '#')) {
                        held.put(key, new Character(e.getKeyChar()));
                    } else if (e.getID() == KeyEvent.KEY_RELEASED && held.containsKey(key)) {
                        e.setKeyChar(((Character) held.remove(key)).charValue());
                    }
                    return false;
                }
            });
        }
        new Timer(true).schedule(new TimerTask() {
            private String title;

            public void run() {
                DisplayComponent component = DeviceImpl.getEmulatorContext() == null ? null
                        : DeviceImpl.getEmulatorContext().getDisplayComponent();
                MutableImage image = component == null ? null : component.getDisplayImage();
                if (component instanceof java.awt.Component && image instanceof J2SEMutableImage) {
                    // Drawn here, not through repaint(): the window's own painting waits while a paint runs.
                    java.awt.Graphics g = ((java.awt.Component) component).getGraphics();
                    if (g != null) {
                        g.drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
                        g.dispose();
                    }
                }
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                DisplayAccess display = access == null ? null : access.getDisplayAccess();
                Displayable current = display == null ? null : display.getCurrent();
                if (current != null && !(current instanceof Canvas) && current.getTitle() != null
                        && !current.getTitle().equals(title)) {
                    display.repaint();
                }
                title = current == null ? null : current.getTitle();
            }
        }, 100, 100);
    }

    public void notifyMIDletStart() {
        destroyed = false;
    }

    public void notifyMIDletDestroyed() {
        destroyed = true;
    }
}
