/*
 * Stand-in for the Siemens phone: what the phone did by itself, set up when the emulator starts (--impl).
 * The phones ignored PNG chunk CRCs, so the emulator's PNG decoder stops checking them; and the phone's screen
 * shows what is drawn on it without a repaint request, so the window is refreshed from the display image
 * a few times a second.
 */
package siemens;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.microemu.device.impl.DeviceImpl;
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
            public void run() {
                Object component = DeviceImpl.getEmulatorContext() == null ? null
                        : DeviceImpl.getEmulatorContext().getDisplayComponent();
                if (component instanceof java.awt.Component) {
                    ((java.awt.Component) component).repaint();
                }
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
