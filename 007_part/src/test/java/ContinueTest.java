/*
 * Checks a restart from a save file written before the MIDlet starts: Continue is offered, the
 * saved level resumes, and keys play on through the last levels and the closing screens until the
 * red key ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.FileOutputStream;

import org.junit.Test;

import emulator.Phone;

/**
 * A restart with a game saved in the last world: Continue, play to the end of the game, the
 * final picture, then the red key.
 */
public class ContinueTest {

    @Test
    public void continueTheSavedLastWorldAndWinTheGame() throws Exception {
        Phone.folder();
        // The save is written before Play.start so the game finds it while starting; it is 16
        // bytes long, the length saveGame writes in RulesTest.
        FileOutputStream out = new FileOutputStream(com.siemens.mp.io.File.toFile("Rainbow6UC.sav"));
        out.write(new byte[]{-12, 1, 0, 21, 0, 3, 3, 10, 1, 6, 5, 4, 8, 6, 3, 3});
        out.close();
        Play.start();
        assertEquals(500, ShooterCanvas.tickCount);
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(0, ShooterCanvas.menuFlags[0]);
        Play.select(0);
        Play.state(16, 10000);
        assertEquals(21, ShooterCanvas.levelIndex);
        assertEquals(7, ShooterCanvas.worldIndex);
        assertEquals(4, ShooterCanvas.stats[5]);
        assertEquals(6, ShooterCanvas.stats[7]);
        assertTrue(System.currentTimeMillis() - Play.game.startTime < 20000);
        Play.key('1');
        // Each LEFT_SOFT moves play on one level, 21 to 22 and then 22 to 23; the LEFT_SOFT after
        // the loop leads to state 13.
        for (int level = 22; level <= 23; level++) {
            Play.key(Phone.LEFT_SOFT);
            int next = level;
            Play.until("level " + level, 5000, () -> ShooterCanvas.levelIndex == next);
        }
        Play.key(Phone.LEFT_SOFT);
        Play.state(13, 15000);
        Play.key('1');
        assertEquals(14, ShooterCanvas.gameState);
        Play.key('1');
        Play.state(12, 5000);
        // After the win, image 43 is cached and tickCount is back at 0.
        assertNotNull(ShooterCanvas.images[43]);
        assertEquals(0, ShooterCanvas.tickCount);
        Play.key('1');
        assertEquals(3, ShooterCanvas.gameState);
        assertEquals(1, ShooterCanvas.menuFlags[0]);
        Play.key(Phone.RED);
        Play.until("destroyed", 3000, Phone::destroyed);
    }
}
