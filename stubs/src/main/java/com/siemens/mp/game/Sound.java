/* Stand-in for the Siemens phone: its speaker. Plays nothing. */
package com.siemens.mp.game;

public class Sound {
    public static void playTone(int freq, int time) {
    }
}
