/*
 * Runs a rally. One stage is driven first and its stage and total standings are checked. A retry
 * then clears the totals, and all ten stages are driven in a row. The player's total must equal
 * the sum of finish times, with first placement and the way back to the menu.
 */
package com.sellaza.games.XRally;

import static org.junit.Assert.*;

import org.junit.Test;

import emulator.Phone;

/** Job 3: a rally of ten stages against the drivers, with stage and total standings, a retried stage and placement. */
public class RallyJobTest {

    @Test
    public void tenStagesRetryAndPlacement() throws Exception {
        RallyCanvas game = Play.start();
        Play.keys('5', Phone.RIGHT, '5', '5');
        RaceCanvas race = Play.drive(true, 1000);
        assertEquals(1, race.mode);
        assertEquals(4, race.checkpointIndex);
        Play.until(game.trackResultsScreen);
        Play.keys('5');
        Play.until(game.totalResultsScreen);
        assertEquals(race.finishElapsed, game.totalTime);
        // With five entries per driver row, 5 * 5 + 4 is driver 5's last entry, which after this
        // first stage must equal that driver's total.
        assertEquals(game.raceTimes[5 * 5 + 4], game.totalTimes[5]);

        for (int i = 0; i < 20; i++) Play.keys('8');
        Play.keys(Phone.RIGHT, '5'); // retry the stage
        assertEquals(0, game.totalTime);
        assertEquals(0, game.totalTimes[5]);
        long total = 0;
        // race is the same canvas object across stages, so its level and finish time can be read
        // after each drive; after the tenth stage play goes straight to placement.
        for (int stage = 0; stage < 10; stage++) {
            Play.drive(true, 1000);
            assertEquals(stage, race.level);
            total += race.finishElapsed;
            if (stage == 9) break;
            Play.until(game.trackResultsScreen);
            Play.keys('5');
            Play.until(game.totalResultsScreen);
            Play.keys('5'); // next stage
        }
        Play.until(game.placementScreen);
        assertEquals(total, game.totalTime);
        assertEquals(0, game.placementIndex);
        Play.keys('5');
        Play.until(game.trackResultsScreen);
        Play.keys('5');
        Play.until(game.totalResultsScreen);
        assertEquals(total, game.totalTime);
        Play.keys('5');
        Play.until(game.menuScreen);
    }
}
