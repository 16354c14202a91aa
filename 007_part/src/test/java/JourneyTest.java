/*
 * Drives one fresh install of the game through keys on the emulated phone, from the intro to exit.
 * The tests share one running game and its save file. NAME_ASCENDING runs them in the order of
 * their letter prefixes, so each test starts in the state the one before it left. Waits poll
 * ShooterCanvas's static fields through Play instead of sleeping a fixed time.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emulator.Phone;

/**
 * One run of the game from a fresh install, as a user plays it: each test is a job and goes on
 * from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JourneyTest {

    @BeforeClass
    public static void install() throws Exception {
        Phone.folder();
        Phone.start("Midlet");
        Play.game = (ShooterCanvas) Phone.waitFor(ShooterCanvas.class, 5000);
    }

    @Test
    public void a_introThenTitle() throws Exception {
        Play.state(1, 5000);
        assertNotNull(ShooterCanvas.images[0]);
        assertNotNull(ShooterCanvas.images[1]);
        // 300 ms after state 2 is reached, stateTimer must be past 1, so the title keeps being
        // updated.
        Play.state(2, 10000);
        Thread.sleep(300);
        assertTrue(ShooterCanvas.stateTimer > 1);
    }

    @Test
    public void b_mainMenuOpensOnNewGameWithContinueGreyed() throws Exception {
        // From state 2, RIGHT_SOFT opens state 3 with the cursor on item 5. menuFlags[0] is 1
        // while there is no save, and moving up and selecting must not leave state 3.
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(3, ShooterCanvas.gameState);
        assertEquals(5, Play.item());
        assertEquals(1, ShooterCanvas.menuFlags[0]);
        Play.key(Phone.UP);
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(3, ShooterCanvas.gameState);
    }

    @Test
    public void c_helpAndBack() throws Exception {
        // Play.select only presses DOWN, so item 3 has to be reachable downwards. '7' leaves state
        // 16 with the cursor still on item 5.
        Play.select(3);
        assertEquals(16, ShooterCanvas.gameState);
        Play.key('7');
        assertEquals(3, ShooterCanvas.gameState);
        assertEquals(5, Play.item());
    }

    @Test
    public void d_soundVibrationModeTogglesAreSaved() throws Exception {
        // Each toggle is written to the save at once. Item 7 sets byte 4. Items 1 and 2 clear the
        // values 1 and 2 of byte 5, so it reads 2, then 0, and 3 once both are back on.
        Play.select(7);
        assertEquals(1, ShooterCanvas.hardMode);
        assertEquals("Mode : Elite", ShooterCanvas.MenuString[7]);
        assertEquals(1, Play.save()[4]);
        Play.select(1);
        assertEquals(4, ShooterCanvas.menuFlags[1]);
        assertEquals(2, Play.save()[5]);
        Play.select(2);
        assertEquals(0, Play.save()[5]);
        Play.select(1);
        Play.select(2);
        Play.select(7);
        byte[] save = Play.save();
        assertEquals(16, save.length);
        assertEquals(0, save[4]);
        assertEquals(3, save[5]);
        assertTrue(Play.game.SoundOn && Play.game.VibOn);
    }

    @Test
    public void e_newGameShowsTheBriefingThenHelpThenPlay() throws Exception {
        // Item 5 starts level 0 of world 0 with health 3. Each '1' passes one screen, going from 7
        // to 8, 9 and 16, then into play in state 5.
        Play.select(5);
        Play.state(7, 5000);
        assertEquals(0, ShooterCanvas.levelIndex);
        assertEquals(0, ShooterCanvas.worldIndex);
        assertEquals(3, ShooterCanvas.stats[5]);
        assertNotNull(ShooterCanvas.images[41]);
        Play.key('1');
        assertEquals(8, ShooterCanvas.gameState);
        Play.key('1');
        assertEquals(9, ShooterCanvas.gameState);
        Play.key('1');
        Play.state(16, 2000);
        Play.key('1');
        assertEquals(5, ShooterCanvas.gameState);
        byte[] save = Play.save();
        assertEquals(0, save[3]);
        assertArrayEquals(ShooterCanvas.defaultStats, java.util.Arrays.copyOfRange(save, 6, 16));
    }

    @Test
    public void f_playRunsAtAboutSixteenUpdatesASecond() throws Exception {
        // Halves the ticks counted over 2 s: 32 ticks give 16 a second, inside the accepted 10 to
        // 20.
        int ticks = ShooterCanvas.tickCount;
        Thread.sleep(2000);
        int rate = (ShooterCanvas.tickCount - ticks) / 2;
        assertTrue("updates a second: " + rate, rate >= 10 && rate <= 20);
    }

    @Test
    public void g_aimShootAndReload() throws Exception {
        // Up to 20 presses of '7' drive the crosshair to (-6, 46), where '7' no longer moves it.
        Play.until("crosshair up", 5000, () -> !Play.game.crosshairLowered && ShooterCanvas.crosshairStep == 0);
        for (int i = 0; i < 20 && (ShooterCanvas.crosshairX != -6 || ShooterCanvas.crosshairY != 46); i++) {
            Play.key('7');
        }
        String keys = "739261487";
        int[] xy = {-6, 46, 0, 40, 6, 46, 6, 40, 12, 40, 6, 34, 0, 34, 0, 40, -6, 46};
        // Each key moves the crosshair 6 pixels per axis in its direction. From (-6, 46), '3'
        // gives (0, 40) and '9' gives (6, 46), and the path closes back at (-6, 46).
        for (int i = 0; i < keys.length(); i++) {
            Play.key(keys.charAt(i));
            int x = xy[2 * i], y = xy[2 * i + 1];
            Play.until("crosshair at " + x + "," + y, 2000, () -> ShooterCanvas.crosshairX == x && ShooterCanvas.crosshairY == y);
        }
        // Each key is held until stats[7] shows the expected rounds. '5', '0' and GREEN fire one
        // round each (7, 6, 5), while '*' and '#' reload to 8, so shotCount ends at 4.
        int[] fire = {'5', '0', Phone.GREEN, '*', '5', '#'};
        int[] rounds = {7, 6, 5, 8, 7, 8};
        for (int i = 0; i < fire.length; i++) {
            int expected = rounds[i];
            Phone.display().keyPressed(fire[i]);
            Play.until(expected + " rounds", 2000, () -> ShooterCanvas.stats[7] == expected);
            Phone.display().keyReleased(fire[i]);
        }
        assertEquals(4, Play.game.shotCount);
        assertTrue(Play.game.reloadTimer > 0);
    }

    @Test
    public void h_hostageMedkitAndEnemyFireChangeHealth() throws Exception {
        // aim returns true, so until shoots again at each poll and stops only on the counter. A
        // shot hostage costs health and sets bonusDir to 1.
        int health = ShooterCanvas.stats[5];
        Play.until("hostage shot", 20000, () -> aim(1) && Play.game.hostagesShot == 1);
        assertTrue(ShooterCanvas.stats[5] < health);
        assertEquals(1, Play.game.bonusDir);
        assertEquals(1, Play.game.hostageCount);
        // hostageCount is still 1 after the medkit, because only hostages are counted.
        Play.until("medkit shot", 30000, () -> aim(6, 0) && Play.game.pulseTimer > 0 && Play.game.bonusDir == 0);
        assertEquals(1, Play.game.hostageCount);
        int now = ShooterCanvas.stats[5];
        Play.until("enemy fire", 30000, () -> ShooterCanvas.stats[5] < now);
    }

    /** Shoots at the first of the types that has a standing sprite, if any; true either way. */
    static boolean aim(int... types) {
        for (int i = 0; i < types.length; i++) {
            int slot = Play.standing(types[i]);
            // A BooleanSupplier cannot throw InterruptedException, so it is caught here and the
            // loop goes on to the next type.
            try {
                if (slot >= 0) {
                    Play.shoot(types[i], slot);
                    break;
                }
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    @Test
    public void i_losingShowsMissionFailedAndRestartsTheWorld() throws Exception {
        // Left to itself, the game reaches state 11 within 60 s. The world restarts at level 0
        // with health 3 and hostagesShot cleared.
        Play.state(11, 60000);
        assertEquals(0, ShooterCanvas.levelIndex);
        assertEquals(3, ShooterCanvas.stats[5]);
        assertEquals(0, Play.game.hostagesShot);
        Play.key('1');
        assertEquals(4, ShooterCanvas.gameState);
        assertEquals(0, Play.item());
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(5, ShooterCanvas.gameState);
    }

    @Test
    public void j_finishLevelAndWorldShowsResultsAndDebrief() throws Exception {
        // Waiting for barHeight 0 lets level 1 start before LEFT_SOFT skips it and then level 2,
        // which ends the world in state 6.
        Play.playLevel(90000);
        assertEquals(1, ShooterCanvas.levelIndex);
        Play.until("level 1 playing", 5000, () -> ShooterCanvas.barHeight == 0);
        Play.key(Phone.LEFT_SOFT);
        Play.until("level 2", 5000, () -> ShooterCanvas.levelIndex == 2);
        Play.key(Phone.LEFT_SOFT);
        Play.state(6, 5000);
        assertTrue(Play.game.hitCount >= 3);
        // Two '1' presses from state 13 lead into world 1 at level 3, with hitCount cleared, image
        // 34 cached and save byte 3 at 3.
        Play.state(13, 10000);
        Play.key('1');
        assertEquals(14, ShooterCanvas.gameState);
        Play.key('1');
        Play.state(5, 10000);
        assertEquals(3, ShooterCanvas.levelIndex);
        assertEquals(1, ShooterCanvas.worldIndex);
        assertEquals(0, Play.game.hitCount);
        assertNotNull(ShooterCanvas.images[34]);
        assertEquals(3, Play.save()[3]);
    }

    @Test
    public void k_pauseMenuContinueAndMainMenu() throws Exception {
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(4, ShooterCanvas.gameState);
        assertEquals(0, Play.item());
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(5, ShooterCanvas.gameState);
        assertEquals(3, ShooterCanvas.levelIndex);
        // UP from item 0 reaches item 6, which goes to state 2. The main menu now has menuFlags[0]
        // at 0, and item 0 resumes level 3.
        Play.key(Phone.RIGHT_SOFT);
        Play.key(Phone.UP);
        assertEquals(6, Play.item());
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(2, ShooterCanvas.gameState);
        Play.key(Phone.RIGHT_SOFT);
        assertEquals(0, ShooterCanvas.menuFlags[0]);
        Play.select(0);
        assertEquals(5, ShooterCanvas.gameState);
        assertEquals(3, ShooterCanvas.levelIndex);
    }

    @Test
    public void l_exitFromTheMenu() throws Exception {
        // Item 4 of the menu opened from play ends the MIDlet.
        Play.key(Phone.RIGHT_SOFT);
        Play.select(4);
        Play.until("destroyed", 3000, Phone::destroyed);
    }
}
