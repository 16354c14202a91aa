package com.sellaza.games.XRally;

import javax.microedition.lcdui.Display;

import emulator.Phone;

/** Test helper: starts the game to its menu and drives it on the emulator's event thread. */
class Play {

    static RallyCanvas game;

    static RallyCanvas start() throws Exception {
        Phone.folder();
        Phone.start("com.sellaza.games.XRally.XRallyMain");
        game = (RallyCanvas) Phone.current();
        until(game.menuScreen);
        return game;
    }

    /** Runs r on the event thread after the keys and frames queued so far, and waits for it. */
    static void serially(final Runnable r) throws InterruptedException {
        final Object[] done = {null};
        Display.getDisplay(game.midlet).callSerially(new Runnable() {
            public void run() {
                r.run();
                synchronized (done) {
                    done[0] = done;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            for (int i = 0; i < 100 && done[0] == null; i++) done.wait(100);
        }
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) Phone.key(codes[i]);
    }

    /** Waits until the menu canvas is up and shows the screen. */
    static void until(int state) throws InterruptedException {
        for (int i = 0; i < 500 && (game.screenState != state || Phone.current() != game); i++) Thread.sleep(20);
        if (game.screenState != state || Phone.current() != game) {
            throw new AssertionError("screen " + game.screenState + " on " + Phone.current() + ", not " + state);
        }
    }

    /**
     * Waits until the race canvas is up and its loop runs on the event thread, then plays up to frames passes of 140 ms
     * game time with the race's own updates, accelerating when gas is set, until the race ends.
     */
    static RaceCanvas drive(final boolean gas, final int frames) throws InterruptedException {
        final RaceCanvas race = game.race;
        for (int i = 0; i < 500 && (race.totalTime == 0 || Phone.current() != race); i++) Thread.sleep(20);
        serially(new Runnable() {
            public void run() {
                for (int i = 0; i < frames && !race.stopLoop; i++) {
                    if (gas && race.inputEnabled) race.accelerate(-20);
                    race.updatePhysics();
                    race.updateFrame(race.totalTime += 140);
                }
            }
        });
        return race;
    }
}
