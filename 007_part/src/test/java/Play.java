import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import emulator.Phone;

/**
 * Test helper for 007: starts Midlet in the emulator, waits on ShooterCanvas's state and plays it with keys.
 */
class Play {
    static ShooterCanvas game;

    /** Starts Midlet on the phone folder as it is and waits for the title screen. */
    static void start() throws Exception {
        Phone.start("Midlet");
        game = (ShooterCanvas) Phone.waitFor(ShooterCanvas.class, 5000);
        state(2, 10000);
    }

    static void until(String what, long ms, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what + ", state " + ShooterCanvas.gameState, System.currentTimeMillis() < end);
        }
    }

    static void state(int state, long ms) throws InterruptedException {
        until("state " + state, ms, () -> ShooterCanvas.gameState == state);
    }

    /** Presses and releases the key, waits until the key thread has handled it, then two updates. */
    static void key(int code) throws InterruptedException {
        Phone.key(code);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(Midlet.instance).callSerially(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        Thread.sleep(130);
    }

    static void hold(int code, long ms) throws InterruptedException {
        Phone.display().keyPressed(code);
        Thread.sleep(ms);
        Phone.display().keyReleased(code);
    }

    /** The menu item under the cursor. */
    static int item() {
        return ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex][ShooterCanvas.menuCursor];
    }

    /** Moves the menu cursor to the item and selects it. */
    static void select(int item) throws InterruptedException {
        while (item() != item) key(Phone.DOWN);
        key(Phone.RIGHT_SOFT);
    }

    static byte[] save() throws Exception {
        return Files.readAllBytes(com.siemens.mp.io.File.toFile("Rainbow6UC.sav").toPath());
    }

    /** A live, standing, hittable sprite of the type, or -1. */
    static int standing(int type) {
        for (int slot = 0; slot < ShooterCanvas.sprites[type].length; slot++) {
            short[] s = ShooterCanvas.sprites[type][slot];
            if ((s[0] & 6) == 2 && s[8] == 0) return slot;
        }
        return -1;
    }

    /** Steers the crosshair onto the sprite's aim point with the keypad and fires once it is there. */
    static void shoot(int type, int slot) throws InterruptedException {
        short[] s = ShooterCanvas.sprites[type][slot];
        int dx = s[4] + Midlet.enemyTypes[type][14] - ShooterCanvas.cameraX - 12 - ShooterCanvas.crosshairX;
        int dy = s[5] + Midlet.enemyTypes[type][15] - 12 - ShooterCanvas.crosshairY;
        if (Math.abs(dx) > 4 || Math.abs(dy) > 4) {
            key("123456789".charAt((Integer.signum(dy) + 1) * 3 + Integer.signum(dx) + 1));
        } else {
            hold('5', 300);
        }
    }

    /** Plays the level through, shooting every hostile, until the next level or world comes. */
    static void playLevel(long ms) throws InterruptedException {
        int level = ShooterCanvas.levelIndex;
        for (long end = System.currentTimeMillis() + ms; ShooterCanvas.levelIndex == level && ShooterCanvas.gameState == 5;) {
            assertTrue("level " + level + " not finished", System.currentTimeMillis() < end);
            int type = 0, slot = -1;
            for (; type < 6 && slot < 0; type++) {
                slot = Midlet.enemyTypes[type][16] == 0 ? standing(type) : -1;
            }
            if (slot < 0) {
                Thread.sleep(60);
            } else {
                shoot(type - 1, slot);
            }
        }
    }
}
