/* Stand-in for the Siemens phone: its vibrator, handed on to the emulator's device. */
package com.siemens.mp.game;

import org.microemu.device.DeviceFactory;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        DeviceFactory.getDevice().vibrate(duration);
    }
}
