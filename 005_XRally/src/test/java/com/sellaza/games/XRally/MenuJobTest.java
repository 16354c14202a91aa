/*
 * Starts the game to its menu, turns sound and vibration off in Options, and scrolls the help text
 * to its end and one step back. It then quits and checks that reloading resources restores the off
 * settings that were set in fields just before.
 */
package com.sellaza.games.XRally;

import static org.junit.Assert.*;

import org.junit.Test;

import emulator.Phone;

/** Job 1: the menu after the loading screen, options kept through Quit and the next start, help scrolling. */
public class MenuJobTest {

    @Test
    public void menuOptionsHelpQuit() throws Exception {
        RallyCanvas game = Play.start();
        assertEquals(0, game.menuSelection);
        Play.keys(Phone.DOWN, '5');
        Play.until(game.optionsScreen);
        Play.keys(Phone.LEFT, '8', '6');
        assertFalse(game.soundOn);
        assertFalse(game.vibrationOn);
        Play.keys('8', '5');
        Play.until(game.menuScreen);
        assertEquals(1, game.menuSelection);

        Play.keys('8', '5');
        Play.until(game.helpScreen);
        for (int i = 0; i < 30; i++) Play.keys('8');
        // The deepest scroll is the negated number of help lines beyond those that fit in the
        // screen height at the large font's line height; e.g. 40 lines with 10 fitting give -30.
        int last = -(RallyCanvas.helpLines.length - game.getHeight() / game.largeFont.getHeight());
        assertEquals(last, game.helpScroll);
        Play.keys(Phone.UP);
        assertEquals(last + 1, game.helpScroll);
        Play.keys('5');
        Play.until(game.menuScreen);

        Play.keys('8', '5');
        assertTrue(Phone.destroyed());
        game.soundOn = game.vibrationOn = true;
        game.initResources();
        assertFalse(game.soundOn);
        assertFalse(game.vibrationOn);
    }
}
