/*
 * Starts the game once and calls its rule methods directly: best-time insertion, the stored round
 * trip, a seeded rival field with totals and ranks, checkpoints and finish on each track, wall
 * collision and time formatting. The static game and race are shared, so best times and the loaded
 * level carry over between tests.
 */
package com.sellaza.games.XRally;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the started game's own canvases. */
public class RulesTest {

    static RallyCanvas game;
    static RaceCanvas race;

    @BeforeClass
    public static void start() throws Exception {
        game = Play.start();
        race = game.race;
    }

    @Test
    public void recordTimeTakesTheFirstSlotItBeats() {
        int[] best = RallyCanvas.bestTimes;
        // Track 5 holds flag and time pairs at 5 * 6 + 0..5. A time just above the third slot's
        // time is not placed: the result is 3 and that flag stays 0. A time equal to the second
        // slot's time takes that slot and sets its flag, and 60000 takes the first.
        assertEquals(3, game.recordTime(best[5 * 6 + 5] + 1, 5));
        assertEquals(0, best[5 * 6 + 4]);
        assertEquals(1, game.recordTime(best[5 * 6 + 3], 5));
        assertEquals(1, best[5 * 6 + 2]);
        assertEquals(0, game.recordTime(60000, 5));
        assertEquals(60000, best[5 * 6 + 1]);
        assertEquals(1, best[5 * 6]);
    }

    @Test
    public void bestTimesAndUnlocksRoundTripInHundredths() {
        // Times are stored in hundredths, so 65437 comes back as 65430, while the flag and the
        // unlock count come back as they were.
        RallyCanvas.bestTimes[9 * 6 + 4] = 1;
        RallyCanvas.bestTimes[9 * 6 + 5] = 65437;
        game.unlockedTracks = 4;
        game.saveSettings();
        game.saveBestTimes();
        RallyCanvas.bestTimes[9 * 6 + 4] = 0;
        RallyCanvas.bestTimes[9 * 6 + 5] = 1;
        game.unlockedTracks = 0;
        game.loadBestTimes();
        assertEquals(1, RallyCanvas.bestTimes[9 * 6 + 4]);
        assertEquals(65430, RallyCanvas.bestTimes[9 * 6 + 5]);
        assertEquals(4, game.unlockedTracks);
    }

    @Test
    public void fieldTotalsAndRank() {
        game.random = new Random(7);
        game.resetTotals();
        game.generateField(8);
        int n = RallyCanvas.stageTimes[8].length;
        for (int d = 0; d < 12; d++) {
            // Each rival's offset over the base stage times: drivers 0 to 4 each fall in their own
            // one-second band (driver 3 between 3000 and 3999), the rest between 5000 and 9999.
            // The final time carries the same offset, and driverOrder sorts by first time.
            long base = game.raceTimes[d * n] - RallyCanvas.stageTimes[8][0];
            assertTrue(d < 5 ? base >= d * 1000 && base < d * 1000 + 1000 : base >= 5000 && base < 10000);
            assertEquals(RallyCanvas.stageTimes[8][n - 1] + base, game.raceTimes[d * n + n - 1]);
            if (d > 0) assertTrue(game.raceTimes[game.driverOrder[d - 1] * n] <= game.raceTimes[game.driverOrder[d] * n]);
        }
        // With true the player's 100000 is added and the totals are sorted. A player time equal to
        // the fourth total ranks 3, ahead of that driver, and Long.MAX_VALUE ranks 12. With false
        // everything is cleared.
        game.applyTotals(100000, 8, true);
        assertEquals(100000, game.totalTime);
        assertEquals(game.raceTimes[3 * n + n - 1], game.totalTimes[3]);
        for (int d = 1; d < 12; d++) assertTrue(game.totalTimes[game.totalOrder[d - 1]] <= game.totalTimes[game.totalOrder[d]]);
        assertEquals(0, game.rankForTime(100000));
        assertEquals("a tie goes to the player", 3, game.rankForTime(game.totalTimes[game.totalOrder[3]]));
        assertEquals(12, game.rankForTime(Long.MAX_VALUE));
        game.applyTotals(100000, 8, false);
        assertEquals(0, game.totalTime);
        for (int d = 0; d < 12; d++) assertEquals(0, game.totalTimes[d]);
    }

    @Test
    public void checkpointsAndFinishOnEveryTrack() throws Exception {
        for (int track = 0; track < 10; track++) {
            race.setMode(0);
            race.loadLevel(track);
            race.stopLoop = true;
            for (int i = 0; i < 100 && race.running; i++) Thread.sleep(20);
            assertEquals(RallyCanvas.stageTimes[track].length - 1, race.checkpoints.length / 3);
            race.introPlaying = false;
            race.raceStart = 4000;
            // Checkpoints are triples of tile x, tile y and a passed flag. Placing the car inside
            // each 32-pixel tile, last to first, sets that flag and restarts the section clock at
            // that frame's time.
            for (int cp = race.checkpoints.length / 3 - 1; cp >= 0; cp--) {
                race.setCarPosition(race.checkpoints[cp * 3] * 32 + 8, race.checkpoints[cp * 3 + 1] * 32 + 4);
                race.updateFrame(5000 + cp);
                assertEquals(1, race.checkpoints[cp * 3 + 2]);
                assertEquals(5000 + cp, race.sectionStart);
            }
            int[] times = RallyCanvas.stageTimes[track];
            assertEquals(times[times.length - 1] - times[times.length - 2] + 3000, race.timeLimit);
            // Tile row 2 is not yet the finish, but near row 0 at x 72 it is, and with raceStart
            // 4000 a finish at 7000 gives 3000.
            race.setCarPosition(72, 2 * 32 + 4);
            race.updateFrame(6000);
            assertFalse(race.finishing);
            race.setCarPosition(72, 4);
            race.updateFrame(7000);
            assertTrue(race.finishing);
            assertEquals(3000, race.finishElapsed);
        }
    }

    @Test
    public void wallsHoldTheCarInTheRoad() throws Exception {
        race.loadMap(0);
        race.updateTileBounds(2, 5);
        assertEquals(64, race.leftBound);
        assertEquals(96, race.rightBound);
        assertEquals(0, race.topBound);
        assertEquals(race.mapHeight * 32, race.bottomBound);
        race.resetCar();
        race.setCarPosition(60, 200);
        race.accelerate(-60);
        race.updatePhysics();
        assertEquals(64, race.carX);
        // The expected -546 is -600 less 6 for drag and 48 for the wall; x 60, left of bound 64,
        // is pushed back to 64.
        assertEquals("drag and the wall take speed", -600 + 6 + 48, race.speed);
        race.setCarPosition(84, 200);
        race.updatePhysics();
        // From 84 the car is set to 80, 16 short of right bound 96, and the remaining negative
        // speed still moves it up.
        assertEquals(80, race.carX);
        assertTrue(race.carY < 200);
    }

    @Test
    public void timesShowMinutesSecondsHundredths() {
        // 65437 ms shows as 01:05:43, with hundredths cut rather than rounded; minutes are not
        // capped, so 6000500 gives 100.
        assertEquals("01:05:43", game.formatTime(65437));
        assertEquals("00:00:00", game.formatTime(0));
        assertEquals("100:00:50", game.formatTime(6000500));
    }
}
