/* Stand-in for the Siemens phone: a melody for its speaker. Plays nothing and never blocks. */
package com.siemens.mp.game;

public class Melody {
    int notes;

    Melody(int notes) {
        this.notes = notes;
    }

    public void play() {
    }
}
