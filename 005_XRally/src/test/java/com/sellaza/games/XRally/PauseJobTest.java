/*
 * Starts a race from the menu and holds a key so the car drives, then pauses with 0. It checks
 * that held keys are released, the race clock stands still, and sound and vibration can be toggled
 * off. Resume must continue the race, and the fourth pause entry must lead to the race type
 * screen.
 */
package com.sellaza.games.XRally;

import static org.junit.Assert.*;

import org.junit.Test;

import emulator.Phone;

/** Job 4: key 0 pauses a race; Resume, Sound, Vibra and End Rally. */
public class PauseJobTest {

    @Test
    public void pauseResumeAndEnd() throws Exception {
        RallyCanvas game = Play.start();
        Play.keys('5', '5', '5', '5');
        RaceCanvas race = Play.drive(false, 30);
        assertTrue("countdown over", race.inputEnabled);
        // The key goes straight to the display with no release, so the car keeps accelerating
        // until the pause clears keysDown.
        Phone.display().keyPressed('2');
        Thread.sleep(500);
        Play.keys('0');
        Play.until(game.pauseScreen);
        assertFalse(race.keysDown[0]);
        long paused = race.totalTime;
        int y = race.carY;
        assertTrue("drove on the held key", y < race.mapHeight * 32 - 20);
        Play.keys('8', Phone.LEFT, '8', Phone.RIGHT);
        assertFalse(game.soundOn);
        assertFalse(game.vibrationOn);
        Thread.sleep(300);
        assertEquals("the race clock stands still", paused, race.totalTime);

        Play.keys(Phone.UP, Phone.UP, '5');
        for (int i = 0; i < 100 && (race.totalTime == paused || Phone.current() != race); i++) Thread.sleep(20);
        assertSame(race, Phone.current());
        assertTrue("the race goes on", race.totalTime > paused);
        Play.keys('0');
        Play.until(game.pauseScreen);
        assertEquals(0, game.pauseSelection);
        Play.keys('8', '8', '8', '5');
        Play.until(game.raceTypeScreen);
    }
}
