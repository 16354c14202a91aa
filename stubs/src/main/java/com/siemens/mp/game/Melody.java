/* Stand-in for the Siemens phone: a melody for its speaker. Plays nothing and never blocks. */
package com.siemens.mp.game;

public class Melody {
    public void play() {
    }
}
