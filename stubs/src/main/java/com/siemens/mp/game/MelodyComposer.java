/* Stand-in for the Siemens phone: builds melodies for its speaker; keeps no notes, as nothing is played. */
package com.siemens.mp.game;

public class MelodyComposer {
    public MelodyComposer() {
    }

    public void setBPM(int bpm) throws Exception {
    }

    public void appendNote(int note, int length) throws Exception {
    }

    public Melody getMelody() {
        return new Melody();
    }

    public void resetMelody() {
    }
}
