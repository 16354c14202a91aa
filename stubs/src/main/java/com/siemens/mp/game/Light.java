/* Stand-in for the Siemens phone: its backlight. Keeps the state only. */
package com.siemens.mp.game;

public class Light {
    public static boolean on = true;

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
