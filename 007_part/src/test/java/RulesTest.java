/*
 * Checks the game's rules by calling ShooterCanvas's methods directly after its own thread has
 * stopped, so no tick or key changes anything between calls. The tests share one game, and the
 * static fields carry over from test to test, so each test first sets the level, event, camera or
 * health it depends on. The checks cover the resource pack, per-world image loading, spawning and
 * level end, hit boxes and health, scenery commands and the save file.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import emulator.Phone;

/**
 * The rules the jobs rest on, called straight on the game once its own thread has ended (so
 * nothing else moves it): the pack, the level data, spawning, hits, health and the save file.
 */
public class RulesTest {
    static ShooterCanvas game;

    /**
     * Setting state 17 makes the game thread finish, which Phone.destroyed confirms.
     * startLevel(true) then readies a game for the direct calls.
     */
    @BeforeClass
    public static void newGameWithoutItsThread() throws Exception {
        Phone.folder();
        Play.start();
        ShooterCanvas.gameState = 17;
        Play.until("game thread ended", 3000, Phone::destroyed);
        game = Play.game;
        game.startLevel(true);
    }

    /** Spawns the event's sprite into the slot and puts it on its target at once. */
    static int spawn(int level, int event, int slot) {
        // spawnEvent reads the row at levelIndex and eventIndex, so both are set first. The low 5
        // bits of the row's first value give the sprite type, and values 3 and 4 give the spot it
        // is moved to; spawn(0, 4, 0), for example, gives type 2.
        ShooterCanvas.levelIndex = level;
        ShooterCanvas.eventIndex = event;
        game.spawnEvent(slot);
        short[] row = Midlet.levelEvents[level][event];
        game.setSpritePos(row[0] & 31, slot, row[3], row[4]);
        return row[0] & 31;
    }

    @Test
    public void packIndexEntriesAndEveryPngRebuilt() throws Exception {
        // One read must return all 25173 bytes, since the buffer is larger. The index is 70
        // three-byte little-endian offsets, 210 bytes in all, so entry 0 starts at 210. Each entry
        // ends where the next one starts, and the last one ends at the end of the file.
        byte[] pack = new byte[25200];
        DataInputStream in = new DataInputStream(ShooterCanvas.class.getResourceAsStream("Resource.A5U95.bin"));
        assertEquals(25173, in.read(pack));
        int start = 210;
        for (int i = 0; i < 70; i++) {
            assertEquals(start, (pack[3 * i] & 255) | (pack[3 * i + 1] & 255) << 8 | (pack[3 * i + 2] & 255) << 16);
            int end = i < 69 ? (pack[3 * i + 3] & 255) | (pack[3 * i + 4] & 255) << 8 | (pack[3 * i + 5] & 255) << 16 : 25173;
            // The top two bits of an entry's second byte give its mode, which must be 0 or 1 and
            // sets the largest size allowed.
            int mode = pack[start + 1] >> 6 & 3;
            assertTrue("entry " + i, mode < 2 && end - start <= (mode == 0 ? 1661 : (pack[start] & 1) == 0 ? 1640 : 1627));
            start = end;
        }
        // Clearing images makes cacheImage rebuild every image from the pack. The table lists
        // index, width and height, so image 0 is 96 × 148.
        ShooterCanvas.images = null;
        for (int i = 0; i < 70; i++) {
            game.cacheImage(i, 0);
        }
        game.cacheImage(0, 2);
        int[] sizes = {0, 96, 148, 3, 24, 24, 7, 96, 173, 24, 6, 9, 28, 18, 9, 30, 98, 203, 33, 96, 192, 43, 96, 64, 48, 16, 24, 53, 12, 12};
        for (int i = 0; i < sizes.length; i += 3) {
            assertEquals(sizes[i + 1], ShooterCanvas.images[sizes[i]].getWidth());
            assertEquals(sizes[i + 2], ShooterCanvas.images[sizes[i]].getHeight());
        }
        for (int i = 0; i < 70; i++) {
            assertNotNull("image " + i, ShooterCanvas.images[i]);
        }
    }

    @Test
    public void everyWorldChangeLoadsTheImagesItMarks() {
        for (int world = 0; world < 8; world++) {
            // Each world's first level must leave loaded exactly the images marked in needed, both
            // ways.
            game.loadLevel(3 * world);
            for (int i = 0; i < 70; i++) {
                assertEquals("world " + world + " image " + i, ShooterCanvas.needed[i], ShooterCanvas.images[i] != null);
            }
        }
    }

    @Test
    public void spawnsKeepTheLiveLimitAndTheLevelEndsWhenEveryHostileIsDead() {
        ShooterCanvas.stats[5] = ShooterCanvas.stats[4];
        ShooterCanvas.queuedCommand = 0;
        game.loadLevel(1);
        game.pendingState = 0;
        // After event 4 and 60 more updates, the index is still 4 with 2 spawns: the next spawn
        // waits while hostiles stand.
        for (int i = 0; i < 300 && ShooterCanvas.eventIndex < 4; i++) {
            game.updateGame();
        }
        for (int i = 0; i < 60; i++) {
            game.updateGame();
        }
        assertEquals(4, ShooterCanvas.eventIndex);
        assertEquals(2, game.spawnCount);
        assertFalse(game.levelComplete);
        for (int type = 0; type < 6; type++) {
            for (int slot = 0; slot < ShooterCanvas.sprites[type].length; slot++) {
                // Each hostile (enemyTypes[type][16] == 0) is hit 8 and 12 pixels off its position
                // until s[0] & 6 is no longer 2.
                while (Midlet.enemyTypes[type][16] == 0 && (ShooterCanvas.sprites[type][slot][0] & 6) == 2) {
                    game.hitTest(type, slot, ShooterCanvas.sprites[type][slot][4] - ShooterCanvas.cameraX + 8, ShooterCanvas.sprites[type][slot][5] + 12, 3);
                }
            }
        }
        // The freed slots let the spawns go on to event 6. The level stays open until sprite 2 of
        // type 0 is hit, and only then does levelComplete follow.
        for (int i = 0; i < 300 && game.spawnCount < 3; i++) {
            game.updateGame();
        }
        assertEquals(0, ShooterCanvas.sprites[6][0][0] & 2);
        assertEquals(6, ShooterCanvas.eventIndex);
        for (int i = 0; i < 60; i++) {
            game.updateGame();
        }
        assertFalse(game.levelComplete);
        game.hitTest(0, 2, 48, 42, 3);
        for (int i = 0; i < 60 && !game.levelComplete; i++) {
            game.updateGame();
        }
        assertTrue(game.levelComplete);
    }

    @Test
    public void headAndBodyBoxesDamageAndTheHealthCap() {
        ShooterCanvas.cameraX = 0;
        ShooterCanvas.stats[5] = 3;
        game.headshotHeals = 0;
        assertEquals(2, spawn(0, 4, 0));
        // Hits at (59, 42) and (60, 53) return 0 and take sprites[2][0][16] from 6 to 3. The hit
        // at (75, 36) returns 2 and sets bit 4 of value 0, and a later hit returns 0.
        assertEquals(0, game.hitTest(2, 0, 59, 42, 3));
        assertEquals(6, ShooterCanvas.sprites[2][0][16]);
        assertEquals(0, game.hitTest(2, 0, 60, 53, 3));
        assertEquals(3, ShooterCanvas.sprites[2][0][16]);
        assertEquals(2, game.hitTest(2, 0, 75, 36, 3));
        assertEquals(4, ShooterCanvas.sprites[2][0][0] & 4);
        assertEquals(0, game.hitTest(2, 0, 68, 42, 3));
        assertEquals(0, spawn(0, 1, 0));
        // A type 0 hit returning 1 heals health from 3 to 4 and counts in headshotHeals. At health
        // 5, a hit returning 2 changes neither.
        assertEquals(1, game.hitTest(0, 0, 48, 32, 3));
        assertEquals(4, ShooterCanvas.stats[5]);
        assertEquals(1, game.headshotHeals);
        spawn(0, 1, 1);
        ShooterCanvas.sprites[0][1][4] = 60;
        ShooterCanvas.stats[5] = 5;
        assertEquals(2, game.hitTest(0, 1, 71, 30, 3));
        assertEquals(5, ShooterCanvas.stats[5]);
        assertEquals(1, game.headshotHeals);
    }

    @Test
    public void hostagesCostHealthMedkitsGiveItUpToTheCapAndOnlyHostagesAreCounted() {
        ShooterCanvas.cameraX = 0;
        ShooterCanvas.stats[5] = 4;
        game.hostageCount = 0;
        game.hostagesShot = 0;
        // The hostage event raises hostageCount, and hitting it at (16, 42) takes health from 4 to
        // 3.
        spawn(0, 3, 0);
        assertEquals(1, game.hostageCount);
        game.checkHits(16, 42);
        assertEquals(3, ShooterCanvas.stats[5]);
        assertEquals(1, game.hostagesShot);
        // Each medkit hit adds one, 3 to 4 and then 4 to 5, and health stays at 5 after that.
        // Spawning medkits leaves hostageCount at 1.
        for (int health = 4; health <= 5; health++) {
            ShooterCanvas.stats[5] = (byte) (health - 1);
            spawn(0, 6, 0);
            game.checkHits(82, 26);
            assertEquals(health, ShooterCanvas.stats[5]);
        }
        spawn(0, 6, 0);
        game.checkHits(82, 26);
        assertEquals(5, ShooterCanvas.stats[5]);
        assertEquals(1, game.hostageCount);
    }

    @Test
    public void sceneryCommandsMoveTheCurrentWorldsScenery() {
        game.loadLevel(3);
        ShooterCanvas.gameState = 5;
        ShooterCanvas.firstRun = false;
        short[] home = Midlet.sceneryData[1][0];
        // Level 3 is in world 1, whose first scenery row is home. Command 512 puts scenery sprite
        // 0 at home[1] and 256 puts it at -100, while value 7 stays at home[2].
        for (int command = 512; command >= 256; command -= 256) {
            ShooterCanvas.stateTimer = 0;
            game.pendingState = 0;
            game.damageStep = 0;
            game.levelComplete = false;
            ShooterCanvas.queuedCommand = command | 255;
            game.updateState();
            assertEquals(command == 512 ? home[1] : -100, ShooterCanvas.sprites[7][0][6]);
            assertEquals(home[2], ShooterCanvas.sprites[7][0][7]);
        }
    }

    @Test
    public void saveAndLoadRoundTripIncludingTheNoGameCount() throws Exception {
        // tickCount 1234567 needs more than two bytes and still round-trips through the 16-byte
        // file. Loading gives pendingSlot 15 for world 5.
        ShooterCanvas.tickCount = 1234567;
        ShooterCanvas.worldIndex = 5;
        ShooterCanvas.hardMode = 1;
        game.SoundOn = false;
        ShooterCanvas.stats[5] = 2;
        game.saveGame();
        assertEquals(16, Play.save().length);
        ShooterCanvas.tickCount = 0;
        ShooterCanvas.hardMode = 0;
        game.SoundOn = true;
        ShooterCanvas.stats[5] = 5;
        game.loadGame();
        assertEquals(1234567, ShooterCanvas.tickCount);
        assertEquals(15, ShooterCanvas.pendingSlot);
        assertEquals(1, ShooterCanvas.hardMode);
        assertFalse(game.SoundOn);
        assertTrue(game.VibOn);
        assertEquals(2, ShooterCanvas.stats[5]);
        // With worldIndex -1, pendingSlot loads as -1, and tickCount -1 round-trips as well.
        ShooterCanvas.tickCount = -1;
        ShooterCanvas.worldIndex = -1;
        ShooterCanvas.pendingSlot = -1;
        game.saveGame();
        game.loadGame();
        assertEquals(-1, ShooterCanvas.tickCount);
        assertEquals(-1, ShooterCanvas.pendingSlot);
    }
}
