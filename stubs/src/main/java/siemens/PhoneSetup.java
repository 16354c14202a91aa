/*
 * Stand-in for the Siemens phone: what the phone did by itself, set up when the emulator starts (--impl).
 * The phones ignored PNG chunk CRCs, so the emulator's PNG decoder stops checking them; and the phone's screen
 * shows what is drawn on it without a repaint request, so the window is refreshed from the display image
 * a few times a second, also while a paint runs, and a screen (not a canvas) is redrawn when its title changes.
 */
package siemens;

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
        }, 200, 200);
    }

    public void notifyMIDletStart() {
        destroyed = false;
    }

    public void notifyMIDletDestroyed() {
        destroyed = true;
    }
}
