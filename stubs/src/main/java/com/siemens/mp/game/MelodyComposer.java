/* Stand-in for the Siemens phone: builds melodies for its speaker; counts the notes and keeps nothing else. */
package com.siemens.mp.game;

public class MelodyComposer {
    private int notes;

    public MelodyComposer() {
    }

    public void setBPM(int bpm) throws Exception {
    }

    public void appendNote(int note, int length) throws Exception {
        notes++;
    }

    public Melody getMelody() {
        return new Melody(notes);
    }

    public void resetMelody() {
        notes = 0;
    }
}
