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
        FileOutputStream out = new FileOutputStream(com.siemens.mp.io.File.toFile("Rainbow6UC.sav"));
        out.write(new byte[]{-12, 1, 0, 21, 0, 3, 3, 10, 1, 6, 5, 4, 8, 6, 3, 3});
        out.close();
        Play.start();
        assertEquals(500, mya.tickCount);
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(0, mya.menuFlags[0]);
        Play.select(0);
        Play.state(16, 10000);
        assertEquals(21, mya.levelIndex);
        assertEquals(7, mya.worldIndex);
        assertEquals(4, mya.stats[5]);
        assertEquals(6, mya.stats[7]);
        assertTrue(System.currentTimeMillis() - Play.game.startTime < 20000);
        Play.key('1');
        for (int level = 22; level <= 23; level++) {
            Play.key(Phone.LEFT_SOFT);
            int next = level;
            Play.until("level " + level, 5000, () -> mya.levelIndex == next);
        }
        Play.key(Phone.LEFT_SOFT);
        Play.state(13, 15000);
        Play.key('1');
        assertEquals(14, mya.gameState);
        Play.key('1');
        Play.state(12, 5000);
        assertNotNull(mya.images[43]);
        assertEquals(0, mya.tickCount);
        Play.key('1');
        assertEquals(3, mya.gameState);
        assertEquals(1, mya.menuFlags[0]);
        Play.key(Phone.RED);
        Play.until("destroyed", 3000, Phone::destroyed);
    }
}
