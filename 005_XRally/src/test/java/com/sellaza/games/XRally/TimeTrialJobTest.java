/*
 * Plays time trials from the menu. Only the first track is open at the start. A finish records the
 * time and opens the next track, a timeout records nothing, and a retry does record. After Quit,
 * initResources must read the times and the unlock count back from the store, cut to whole
 * hundredths.
 */
package com.sellaza.games.XRally;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import emulator.Phone;

/** Job 2 and 5: time trials from the menu, records and unlocks, and their store in xrally through Quit. */
public class TimeTrialJobTest {

    /**
     * Reads one pixel's RGB without alpha; canvas y is taken 22 pixels lower in the captured
     * screen image.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Image screen = Phone.screen();
        screen.getRGB(rgb, 0, 1, x, y + 22, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void timeTrialRecordsUnlocksAndStores() throws Exception {
        RallyCanvas game = Play.start();
        Play.keys('5');
        Play.until(game.raceTypeScreen);
        Play.keys('5', '5');
        Play.until(game.bestTimeScreen);
        Play.keys(Phone.RIGHT);
        assertEquals("only the first track is open", 0, game.trackIndex);
        Play.keys('5');
        // Zero frames only waits until the race canvas runs, so its first drawing can be checked:
        // black wall at x 10, white road at x 37.
        RaceCanvas race = Play.drive(false, 0);
        assertEquals(0, race.mode);
        assertEquals(0, race.level);
        assertEquals("wall drawn", 0, pixel(10, 40));
        assertEquals("road drawn", 0xffffff, pixel(37, 40));

        Play.drive(true, 1000);
        Play.until(game.finishScreen);
        assertEquals(4, race.checkpointIndex);
        assertEquals("last section's time", 181980 - 148000 + 3000, race.timeLimit);
        for (int i = 0; i < 100 && !game.timeRecorded; i++) Thread.sleep(20);
        long first = race.finishElapsed;
        // A record fills track 0's slot 1 with the time and sets flag slot 0, and unlockedTracks
        // rises to 1.
        assertTrue(first > 4000 && first < 39000);
        assertEquals(0, game.lastRank);
        assertEquals(1, RallyCanvas.bestTimes[0]);
        assertEquals(first, RallyCanvas.bestTimes[1]);
        assertEquals(1, game.unlockedTracks);
        assertTrue(game.raceComplete);

        Play.keys('5'); // Next Track
        Play.drive(false, 1000);
        Play.until(game.finishScreen);
        assertEquals(1, race.level);
        assertFalse("timed out", game.raceComplete);
        assertEquals(0, game.finishState);
        // Track 1's record pairs start at slot 6, so a 0 flag there means the timed-out run stored
        // nothing.
        assertEquals(0, RallyCanvas.bestTimes[6]);
        assertEquals(1, game.unlockedTracks);

        Play.keys('5'); // Try again
        Play.drive(true, 1000);
        Play.until(game.finishScreen);
        for (int i = 0; i < 100 && !game.timeRecorded; i++) Thread.sleep(20);
        assertEquals(1, race.level);
        assertEquals(2, game.unlockedTracks);
        long second = race.finishElapsed;
        assertEquals(second, RallyCanvas.bestTimes[7]);

        Play.keys('8', '5'); // Menu
        Play.until(game.raceTypeScreen);
        Play.keys('5', '5');
        Play.until(game.bestTimeScreen);
        // trackIndex never goes above unlockedTracks: with 2 the screen opens on index 2 and Right
        // keeps it there, as Right kept index 0 at the start.
        assertEquals(2, game.trackIndex);
        Play.keys(Phone.RIGHT);
        assertEquals(2, game.trackIndex);
        Play.keys(Phone.LEFT);
        assertEquals(1, game.trackIndex);
        Play.keys('8', '5', Phone.LEFT, '5', Phone.LEFT, '5');
        Play.until(game.menuScreen);
        Play.keys('8', '8', '8', '5'); // Quit
        assertTrue(Phone.destroyed());

        RallyCanvas.bestTimes[1] = RallyCanvas.bestTimes[7] = 0;
        game.unlockedTracks = 0;
        game.initResources();
        // Stored times drop everything below ten milliseconds, so first / 10 * 10 is what loading
        // gives back.
        assertEquals(first / 10 * 10, RallyCanvas.bestTimes[1]);
        assertEquals(second / 10 * 10, RallyCanvas.bestTimes[7]);
        assertEquals(2, game.unlockedTracks);
    }
}
