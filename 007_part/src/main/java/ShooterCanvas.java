/*
 * Runs a small scrolling shooter on a 96×64 back buffer that is copied to the phone screen. A game
 * thread calls updateState in a loop, and key callbacks on the platform thread either set flags or
 * change gameState through setState, holding the same lock. During play, even passes advance the
 * game and odd passes draw it. Updates spawn sprites from Midlet's level tables, ease them along
 * paths, run their attacks and move and fire the crosshair. All game objects live in shared static
 * arrays: fixed short records per sprite type and slot, two four-entry rings for effects and
 * particles, and a stats array for the player. Images are marked as needed and rebuilt in batches
 * from a packed resource stream, and saveGame and loadGame keep progress and settings in a small
 * file.
 */
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShooterCanvas extends Canvas implements Runnable {
    /**
     * Each row is one tune built by initGame: the first byte, shifted left by two, is the tempo,
     * and the remaining bytes are consumed as note and length pairs, so each row after its first
     * byte must have an even length. Tunes are played by index: 0 at start-up, 1 on each shot, 2
     * and 6 on kills, 6 also when health rises, 3 when health is lost, 4 on results and at the
     * end, 5 when health runs out.
     */
    public static final byte[][] melodyData = new byte[][]{{27, 10, 3, 58, 4, 12, 4, 58, 3, 16, 4, 12, 4, 16, 4, 14, 3}, {125, 12, 5, 11, 5, 10, 5, 12, 5, 11, 5, 10, 5, 9, 5, 8, 5, 7, 5, 6, 5, 5, 5, 4, 5, 3, 5, 2, 5, 1, 5, 0, 5}, {125, 12, 5, 11, 5, 10, 5, 12, 5, 11, 5, 10, 5, 9, 5, 8, 5, 7, 5, 6, 5, 5, 5, 4, 5, 3, 5, 2, 5, 1, 5, 0, 5, 58, 3, 12, 3, 19, 3, 24, 3, 31, 3}, {45, 8, 5, 5, 5, 4, 5, 0, 5}, {27, 5, 4, 0, 4, 5, 4, 12, 3, 58, 4, 7, 4, 7, 4, 7, 3}, {25, 7, 4, 58, 4, 7, 4, 12, 2, 12, 3, 12, 4, 12, 5, 58, 4, 7, 4, 58, 4, 12, 4, 16, 2, 16, 3, 16, 4, 16, 5}, {55, 37, 6, 39, 6, 41, 6, 43, 6, 45, 6, 47, 6, 37, 6, 39, 6, 41, 6, 45, 6, 47, 6, 49, 6, 37, 6, 39, 6, 41, 6, 43, 6, 45, 6, 47, 6, 49, 6, 39, 6, 53, 6, 55, 6, 57, 6}};
    /**
     * Start values copied into stats for a new game. By their use in this class: 0 is the updates
     * between shots, 1 the reload time, 2 the recoil step, 3 the crosshair ease speed, 4 the
     * health maximum, 5 current health, 6 the magazine size, 7 rounds left, 8 the low-ammo blink
     * limit and 9 the damage a body hit deals.
     */
    public static final byte[] defaultStats = new byte[]{3, 10, 1, 6, 5, 3, 8, 8, 3, 3};
    /**
     * Indexed by menuIndex; drawMenu prints the entry as the heading of the open menu.
     */
    public static final String[] menuTitles = new String[]{"Main Menu", "Game Paused"};
    /**
     * One row per menu, listing MenuString and menuFlags indices in display order; row 0 opens in
     * state 3 and row 1 in state 4. handleMenuKey returns the chosen entry's value, which
     * keyPressed switches on. openMenu puts the cursor on position 1, so row 0 first highlights
     * item 5 with item 0 above it and item 3 below.
     */
    public static final byte[][] menuLayouts = new byte[][]{{0, 5, 3, 4, 7, 1, 2}, {6, 0, 3, 4, 1, 2}};
    /**
     * Forty-eight values rising from 0 to 255, used as the ease curve for the level scroll, sprite
     * moves and the crosshair. Callers keep progress in 8.8 fixed point, look up entry progress >>
     * 8, and compute start + (end - start) * value >> 8; progress at or past 48 << 8 ends the move
     * exactly on the target.
     */
    public static final short[] easeTable = new short[]{0, 1, 2, 3, 4, 6, 8, 11, 14, 18, 22, 27, 32, 38, 44, 51, 58, 66, 74, 83, 92, 102, 112, 123, 134, 144, 154, 163, 172, 180, 188, 195, 202, 208, 214, 219, 224, 229, 232, 238, 241, 244, 246, 248, 250, 252, 254, 255};
    /**
     * Indexed [set][axis][tickCount & 15]: set 1 is used while shootingNow is true, axis 0 is
     * added to crosshairX and axis 1 to crosshairY, so the drawn crosshair follows a 16-update
     * offset cycle, a different one on shot updates.
     */
    public static final byte[][][] jitterOffsets = new byte[][][]{{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -1, -1, -2, -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 1, 1}}, {{0, -4, 7, 9, -4, -7, 9, 4, -7, 4, 0, -7, -4, -9, 7, 4}, {0, -7, 4, -9, 7, -4, 4, 9, 0, -7, 9, 7, -9, 7, -4, 7}}};
    public static ShooterCanvas instance;
    /**
     * Runs run(); started at the very end of initGame, after every array and buffer exists.
     */
    static Thread gameThread;
    /**
     * Most drawing goes into this image; updateState copies it to the screen at x 2 whenever a
     * pass sets redraw.
     */
    static Image backBuffer;
    static Graphics bufferGraphics;
    /**
     * Set only in paint and then used outside paint for direct screen drawing by updateState,
     * setState, the loading bar and the results and wipe animations.
     */
    static Graphics screenGraphics;
    /**
     * Codes used here: 0 idle, 1 splash, 2 title, 3 main menu, 4 pause menu, 5 play, 6 frozen
     * during an image flush, 7 to 12 and 16 full-screen pages drawn once by setState, 13 and 14
     * the end-of-world results and debrief, 15 a notice page, 17 exit.
     */
    static int gameState = 0;
    /**
     * State before the last change; state 16 returns to it on any key and resumeGame restores it
     * after a flush.
     */
    static int previousState = -1;
    /**
     * Number of play updates, -1 until a game starts. It drives the blink and animation phases, is
     * saved in three bytes, and a value above 0 is what enables Continue on the main menu.
     */
    static int tickCount = -1;
    /**
     * Counts passes in the current state; setState never resets it, so it keeps counting across
     * states. In state 5 its parity splits update passes from draw passes.
     */
    static int stateTimer;
    /**
     * True while bufferGraphics clips to the full 96×64 buffer; drawClipped clears it so that the
     * next drawSprite restores the clip once instead of on every call.
     */
    static boolean clipDefault = true;
    static Melody[] music;
    static Font smallFont;
    static Font boldFont;
    /**
     * Set while the menu frame, heading and prompt still need drawing; it is set again on each
     * slide-in pass so the frame is redrawn under the wider clip.
     */
    static boolean menuOpening;
    /**
     * Set when the item rows must be redrawn; drawMenu clears it only after drawing a pass with
     * menuScrollOffset at 0.
     */
    static boolean menuRedraw;
    /**
     * Vertical shift of the rows in pixels; a cursor move sets plus or minus 12 and each drawMenu
     * pass moves it 4 toward 0.
     */
    static int menuScrollOffset;
    /**
     * Remaining slide-in passes, 4 on open; while non-zero the clip limits drawing to a centred
     * strip that widens each pass.
     */
    static int menuSlideSteps;
    /**
     * Row of menuLayouts that is open, or -1 when no menu is open, in which case handleMenuKey
     * ignores every key.
     */
    static int menuIndex;
    /**
     * Highlighted position in the open layout; handleMenuKey wraps it at both ends.
     */
    static int menuCursor;
    /**
     * Labels indexed by item value; toggleMode replaces entry 7 to show the current mode.
     */
    static String[] MenuString = new String[]{"Continue Game        ", "Sound                ", "Vibration            ", "Help                 ", "Exit                 ", "New Game             ", "Main Menu            ", "Mode : Recruit"};
    /**
     * Per-item bits: 1 greys the row and makes selecting it do nothing, 2 and 4 pick one of two
     * toggle icons, and 8 records that the mode item shows its second label. Sound and vibration
     * swap between 2 and 4 through 6 - value, and start at 2 while the setting is on.
     */
    static byte[] menuFlags = new byte[]{0, 2, 2, 0, 0, 0, 0, 0};
    /**
     * Read once from the start of the resource stream: three bytes per image, 70 images, each a
     * little-endian start offset.
     */
    static byte[] resourceIndex;
    /**
     * Per-image marks set by cacheImage mode 0 and cleared by mode 1; a mode 2 flush drops every
     * loaded image whose mark is clear.
     */
    static boolean[] needed;
    /**
     * Marked images not yet loaded, counted once each; it is also the total for the loading bar
     * and is reset to 0 after every flush.
     */
    static int pendingImages;
    /**
     * Created with 70 entries on the first cacheImage call; drawing code indexes it directly, so
     * an image must have been flushed in before it is drawn.
     */
    static Image[] images;
    /**
     * Exists only during a flush and holds one rebuilt image; it and resourceData are set to null
     * afterwards so the memory can be reclaimed.
     */
    static byte[] pngBuffer;
    /**
     * Holds one raw resource entry during a flush; readInt reads from it.
     */
    static byte[] resourceData;
    /**
     * Write cursor into pngBuffer for writeInt and the single-byte writes; readPos is the matching
     * read cursor into resourceData. Both return to 0 for every image.
     */
    static int writePos;
    static int readPos;
    /**
     * Save record: bytes 0-2 tickCount in little-endian order, 3 the level slot to resume, 4
     * hardMode, 5 sound in bit 0 and vibration in bit 1, then one byte per stats entry from index
     * 6.
     */
    static byte[] saveBuffer;
    static File saveFile;
    /**
     * Indexed [type][slot][field]; types 0-6 follow Midlet.enemyTypes and type 7 is scenery.
     * Fields: 0 flags (1 may attack, 2 active, 4 dying, 8 never attacks), 1 attached scenery slot
     * or 15 for none, 2-3 move start, 4-5 position (x in world pixels, y on screen), 6-7 move
     * target, 8 move progress and 9 its speed, 10 frame and 11 target frame in 8.8, 12 frame
     * speed, 13 life countdown, 14 attack timer and 15 its rate, 16 health, 17 first image, 18
     * clip rect or 63, 19 draw layer.
     */
    static short[][][] sprites;
    /**
     * Four-entry ring written at effectIndex: [0] is the state (0 empty, 1-23 a warning flash,
     * 64-69 a growing ring), [1] and [2] its screen position. Each new effect takes the next entry
     * in turn, whether or not that entry is still running.
     */
    static byte[][] effects;
    static int effectIndex;
    /**
     * Holds one command event from the level list until the next even pass acts on it; while
     * non-zero, later commands in the list wait.
     */
    static int queuedCommand;
    /**
     * Four-entry ring like effects: [0] counts down from 4 and picks the image, [1] and [2] hold
     * screen coordinates.
     */
    static byte[][] particles;
    static int particleIndex;
    /**
     * Horizontal scroll in pixels, always scrollPos * 96 >> 8; subtracted from sprite x for
     * drawing, hit tests and effect positions.
     */
    static int cameraX;
    /**
     * Scroll in 1/256 of a screen width; scrollStart and scrollTarget bound the current eased
     * scroll. A target of 512 gives cameraX 512 * 96 >> 8 = 192.
     */
    static int scrollPos;
    static int scrollStart;
    static int scrollTarget;
    /**
     * Level to resume from the save file, or -1; startLevel uses it at most once and then clears
     * it.
     */
    static int pendingSlot = -1;
    /**
     * 8.8 progress of the level scroll through easeTable, 0 when the view is still; loadLevel sets
     * 1 to start a scroll.
     */
    int scrollStep;
    /**
     * Next entry of Midlet.levelEvents for the current level; it moves on only when an event is
     * consumed.
     */
    static int eventIndex;
    /**
     * Current level, or -1 before the first load; worldIndex holds levelFlags & 7 of the loaded
     * level, and loadWorld reloads images only when that value changes.
     */
    static int levelIndex = -1;
    static int worldIndex = -1;
    /**
     * 0 or 1, flipped by the mode item: 1 raises the enemy attack rate in spawnEvent and stops the
     * automatic reload on an empty magazine.
     */
    static int hardMode = 0;
    /**
     * Counts only kills of types whose enemyTypes[type][16] is 0; spawnCount counts spawns of the
     * same types, and the level ends once kills catch up and the events are used.
     */
    int killCount;
    int spawnCount;
    /**
     * Updates left for the blinking marker at markerX, markerY, set to 28 by a hit in the first
     * box that restores health.
     */
    int hitFlash;
    /**
     * Updates the health icon keeps blinking after any setHealth call.
     */
    int heartTimer;
    /**
     * Updates left of the sliding icon after an animated health change; completion waits for it to
     * reach 0.
     */
    int pulseTimer;
    /**
     * 1 when the animated change did not raise health, 0 when it did; picks image 32 or 31 and the
     * slide direction.
     */
    int bonusDir;
    /**
     * State to enter at the start of the next even play pass; while non-zero the event list does
     * not advance.
     */
    int pendingState;
    /**
     * Update passes to wait before the next spawn attempt; set to 5 by loadLevel.
     */
    int spawnDelay;
    /**
     * Height of the black bars of the level title card; spawning waits while it is above 0.
     */
    static int barHeight = 0;
    /**
     * Remaining passes of the hurt sequence in updateState, counting down from 6; 0 when idle.
     */
    int damageStep;
    /**
     * Set by a fire key and cleared on release; updateGame keeps firing while it stays set.
     */
    boolean fireHeld;
    /**
     * True only for the update in which a shot fired, so updateCrosshair and the next draw react
     * to that one shot.
     */
    boolean shootingNow;
    boolean reloading;
    /**
     * Updates before the next shot may fire: stats[0] after a shot, stats[1] after a reload.
     */
    int reloadTimer;
    /**
     * 0 when idle; after a shot it grows by stats[2] each update until it passes 5.
     */
    int recoilTimer;
    /**
     * Keypad direction 1-9 as laid out on the digit keys, 5 unused; cleared after one update
     * unless dirHeld is still set.
     */
    int dirCommand;
    boolean dirHeld;
    /**
     * True while a new level scrolls in; it holds the title bars at height 9.
     */
    boolean levelScrolling;
    /**
     * Set by updateGame when the level is done, or by key -1 in play; the next even pass calls
     * advanceLevel.
     */
    boolean levelComplete;
    /**
     * Top-left of the hit marker image, placed by hitTest and drawn while hitFlash blinks.
     */
    int markerX;
    int markerY;
    /**
     * Makes the first play pass after start-up queue the help page, state 16, once.
     */
    static boolean firstRun = true;
    /**
     * Sound and vibration settings; saved in saveBuffer[5] and mirrored by the icon bits of
     * menuFlags[1] and menuFlags[2].
     */
    boolean SoundOn;
    boolean VibOn;
    /**
     * Player numbers, indexed as described for defaultStats; saved after the six header bytes.
     */
    static byte[] stats;
    /**
     * The counters from here to hostageCount feed the results page; they are cleared when a world
     * starts and when health runs out.
     */
    int shotCount;
    int hitCount;
    int headshotHeals;
    int hostagesShot;
    int hostageCount;
    /**
     * Clock time the counted stretch began; showResults turns the difference into minutes and
     * seconds.
     */
    long startTime;
    /**
     * Top-left of the crosshair image; the aim point used for hits and auto-aim is 12 right and 12
     * down of it.
     */
    static int crosshairX;
    static int crosshairY;
    /**
     * 8.8 progress of the crosshair ease, 0 when not easing; crosshairSpeed is added each update.
     */
    static int crosshairStep;
    static int crosshairSpeed;
    /**
     * Start and end of the current crosshair ease; the end y is the instance field crosshairToY.
     */
    static int crosshairFromX;
    static int crosshairFromY;
    static int crosshairToX;
    int crosshairToY;
    /**
     * True while the crosshair is parked below the play area; aiming and firing are blocked.
     */
    boolean crosshairLowered;

    /**
     * Builds a number from the decimal digits in text and skips every other character, so "a1b2"
     * gives 12, and null or empty text gives 0; more than 18 digits can overflow the long.
     */
    long parseDigits(String text) {
        long value = 0L;
        if (text == null) {
            return 0L;
        } else {
            for(int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    value = value * 10L + (ch - 48);
                }
            }

            return value;
        }
    }

    /**
     * Must run before the game thread starts: it creates the back buffer, loads images 0 and 1,
     * builds the tunes, sizes the sprite arrays, reads the save and enters state 1. Its flush
     * draws a loading bar on screenGraphics, so paint must already have supplied it.
     */
    public void initGame() {
        ShooterCanvas.backBuffer = Image.createImage(96, 64);
        ShooterCanvas.bufferGraphics = ShooterCanvas.backBuffer.getGraphics();
        // Mode 0 only marks images; the mode 2 call below loads both in a single pass.
        this.cacheImage(0, 0);
        this.cacheImage(1, 0);
        this.cacheImage(0, 2);
        MelodyComposer composer = new MelodyComposer();
        ShooterCanvas.music = new Melody[ShooterCanvas.melodyData.length];
        try {
            // An exception ends this loop early and leaves the tunes not yet built as null.
            for(int melody = 0; melody < ShooterCanvas.melodyData.length; ++melody) {
                composer.setBPM(ShooterCanvas.melodyData[melody][0] << 2);
                for(int note = 1; note < ShooterCanvas.melodyData[melody].length; note += 2) {
                    composer.appendNote(ShooterCanvas.melodyData[melody][note], ShooterCanvas.melodyData[melody][note + 1]);
                }
                ShooterCanvas.music[melody] = composer.getMelody();
                composer.resetMelody();
            }
        } catch (Exception e) {
        }
        // The slot count per type limits how many of that type can be live at once: two for types
        // 2 and 3, one for type 6, three for types 0, 1, 4 and 5, and four scenery slots.
        ShooterCanvas.sprites = new short[8][][];
        ShooterCanvas.sprites[2] = new short[2][20];
        ShooterCanvas.sprites[3] = new short[2][20];
        ShooterCanvas.sprites[4] = new short[3][20];
        ShooterCanvas.sprites[5] = new short[3][20];
        ShooterCanvas.sprites[0] = new short[3][20];
        ShooterCanvas.sprites[1] = new short[3][20];
        ShooterCanvas.sprites[6] = new short[1][20];
        ShooterCanvas.sprites[7] = new short[4][20];
        this.SoundOn = true;
        this.VibOn = true;
        ShooterCanvas.stats = new byte[ShooterCanvas.defaultStats.length];
        ShooterCanvas.effects = new byte[4][3];
        ShooterCanvas.particles = new byte[4][3];
        // Six header bytes plus one per stats entry, the layout loadGame and saveGame both use.
        ShooterCanvas.saveBuffer = new byte[6 + ShooterCanvas.stats.length];
        ShooterCanvas.saveFile = new File();
        this.initMenu();
        this.openMenu(0);
        // loadGame may change SoundOn, VibOn and hardMode, and calls the matching toggles so
        // menuFlags and MenuString follow the loaded values.
        this.loadGame();
        // Tune 0 starts here; startLevel releases it on the first game.
        if (this.SoundOn) {
            ShooterCanvas.music[0].play();
        }
        // The state is set before the thread exists, so run's first pass already draws the splash.
        this.setState(1);
        ShooterCanvas.gameThread = new Thread(this);
        ShooterCanvas.gameThread.start();
    }

    /**
     * Sleeps the calling thread; an interrupt only ends the pause early.
     */
    public void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    /**
     * Each pass pauses 30 ms, so an update and its drawing take about 60 ms, some 16 updates a
     * second. State 6 freezes updates but not input.
     */
    public void run() {
        while(ShooterCanvas.gameState != 17) {
            if (ShooterCanvas.gameState != 6) {
                this.updateState();
            }
            this.pause(30);
        }
        // Only state 17 ends the loop, and the app is then destroyed from this thread.
        Midlet.instance.destroyApp(true);
    }

    /**
     * Draws a whole image at x, y with anchor 20, top and left, into the back buffer, restoring
     * the full clip first if drawClipped left a narrower one.
     */
    public void drawSprite(int image, int x, int y) {
        if (!ShooterCanvas.clipDefault) {
            ShooterCanvas.bufferGraphics.setClip(0, 0, 96, 64);
            ShooterCanvas.clipDefault = true;
        }
        ShooterCanvas.bufferGraphics.drawImage(ShooterCanvas.images[image], x, y, 20);
    }

    /**
     * Leaves the clip narrowed and clears clipDefault, so the next drawSprite or title-card
     * drawing puts the full clip back.
     */
    public void drawClipped(int image, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        ShooterCanvas.bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        ShooterCanvas.clipDefault = false;
        ShooterCanvas.bufferGraphics.drawImage(ShooterCanvas.images[image], x, y, 20);
    }

    /**
     * Copies one width×height cell of an image grid to x, y. The cell's top-left in the image is
     * srcX + width * column, srcY + height * row, so the whole image is drawn shifted by that
     * amount under a clip cut to the target rectangle. The old clip is restored afterwards, which
     * keeps clipDefault valid. drawDigit(x, y, 3) reads a 4×5 cell at source x 12.
     */
    public void drawTile(int srcX, int srcY, int image, int column, int row, int x, int y, int width, int height) {
        int clipX = ShooterCanvas.bufferGraphics.getClipX();
        int clipY = ShooterCanvas.bufferGraphics.getClipY();
        int clipWidth = ShooterCanvas.bufferGraphics.getClipWidth();
        int clipHeight = ShooterCanvas.bufferGraphics.getClipHeight();
        ShooterCanvas.bufferGraphics.clipRect(x, y, width, height);
        ShooterCanvas.bufferGraphics.drawImage(ShooterCanvas.images[image], x - (srcX + width * column), y - (srcY + height * row), 20);
        ShooterCanvas.bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The world background image 33 + worldIndex holds three 96×64 panels stacked vertically; each
     * branch draws one panel beside the previous, shifted left by cameraX and up by 64 per panel
     * so only that band shows, and skips panels that are off screen. With cameraX 40, panel 0
     * lands at x -40 and panel 1 at x 56. The offsets shift the whole view for the hurt shake.
     */
    public void drawScrolledBg(int offsetX, int offsetY) {
        if (ShooterCanvas.cameraX < 96) {
            this.drawSprite(33 + ShooterCanvas.worldIndex, -ShooterCanvas.cameraX + offsetX, offsetY);
        }
        if (ShooterCanvas.cameraX > 0 && ShooterCanvas.cameraX < 192) {
            this.drawSprite(33 + ShooterCanvas.worldIndex, -ShooterCanvas.cameraX + offsetX + 96, offsetY - 64);
        }
        if (ShooterCanvas.cameraX > 96) {
            this.drawSprite(33 + ShooterCanvas.worldIndex, -ShooterCanvas.cameraX + offsetX + 192, offsetY - 128);
        }
    }

    /**
     * Digits are 4×5 cells along the top row of image 7; digit must be 0-9 to hit a real cell.
     */
    public void drawDigit(int x, int y, int digit) {
        this.drawTile(0, 0, 7, digit, 0, x, y, 4, 5);
    }

    /**
     * Called on every pass by the game thread; state 0 and the states with no case draw nothing.
     * When a branch sets redraw, the back buffer is copied to the screen at x 2 after the switch.
     */
    public synchronized void updateState() {
        boolean redraw = false;
        if (ShooterCanvas.gameState == 0) {
            return;
        }
        switch(ShooterCanvas.gameState) {
            case 1:
                ++ShooterCanvas.stateTimer;
                // Passes 1 and 2 clear the screen and buffer and draw the top band of image 1;
                // passes 3 and 5 hold the screen for two seconds each, blocking this thread; pass
                // 4 draws the other two bands; pass 6 unmarks image 1 and moves to the title.
                if (ShooterCanvas.stateTimer <= 2) {
                    ShooterCanvas.screenGraphics.setColor(0);
                    ShooterCanvas.screenGraphics.setClip(0, 0, 100, 64);
                    ShooterCanvas.screenGraphics.fillRect(0, 0, 100, 64);
                    ShooterCanvas.bufferGraphics.setColor(0);
                    ShooterCanvas.bufferGraphics.fillRect(0, 0, 96, 64);
                    this.drawTile(0, 0, 1, 0, 0, 0, 7, 96, 49);
                    redraw = true;
                }

                if (ShooterCanvas.stateTimer == 3 || ShooterCanvas.stateTimer == 5) {
                    this.pause(2000);
                }

                if (ShooterCanvas.stateTimer == 4) {
                    ShooterCanvas.bufferGraphics.setColor(0);
                    ShooterCanvas.bufferGraphics.fillRect(0, 0, 96, 64);
                    this.drawTile(0, 49, 1, 0, 0, 0, 4, 96, 28);
                    this.drawTile(0, 77, 1, 0, 0, 0, 38, 96, 19);
                    redraw = true;
                }

                if (ShooterCanvas.stateTimer == 6) {
                    // Mode 1 only clears the mark; image 1 is dropped at the next flush.
                    this.cacheImage(1, 1);
                    this.setState(2);
                }
                break;
            case 2:
                ++ShooterCanvas.stateTimer;
                this.drawSprite(0, 0, 0);
                // The prompt shows on 12 of every 16 passes, and the arrow tile bobs over an
                // 8-pass cycle with y 57, 58, 59, 60, then 61, 60, 59, 58.
                if ((ShooterCanvas.stateTimer & 15) >= 4) {
                    this.drawTile(0, 141, 0, 0, 0, 67, 57, 22, 7);
                }

                this.drawTile(54, 141, 0, 0, 0, 89, ((ShooterCanvas.stateTimer & 4) != 0 ? 57 + (4 - (ShooterCanvas.stateTimer & 3)) : 57 + (ShooterCanvas.stateTimer & 3)), 7, 5);
                redraw = true;
                break;
            case 3:
                this.drawMenu();
                redraw = true;
                break;
            case 4:
                this.drawMenu();
                redraw = true;
                break;
            case 5:
                // Even frames update the game, odd frames draw it; the early breaks skip the frame counter
                if ((ShooterCanvas.stateTimer & 1) == 0) {
                    // A queued state is entered at the start of an even pass and nothing else runs
                    // in that pass.
                    if (this.pendingState != 0) {
                        this.setState(this.pendingState);
                        this.pendingState = 0;
                        break;
                    }
                    // The first play pass after start-up queues the help page, which returns to
                    // play on any key.
                    if (ShooterCanvas.firstRun) {
                        ShooterCanvas.firstRun = false;
                        this.pendingState = 16;
                        break;
                    }
                    // Each hurt step takes a whole even pass with no draw pass between: 6 vibrates
                    // and plays tune 3 over the last frame, 5 to 2 redraw the background shifted 2
                    // pixels left, up, right and down, and 1 redraws it unshifted and removes one
                    // health. Image 2 is drawn over every step.
                    if (this.damageStep > 0) {
                        switch(this.damageStep) {
                            case 1:
                                this.drawScrolledBg(0, 0);
                                this.setHealth(ShooterCanvas.stats[5] - 1, false);
                                break;
                            case 2:
                                this.drawScrolledBg(0, 2);
                                break;
                            case 3:
                                this.drawScrolledBg(2, 0);
                                break;
                            case 4:
                                this.drawScrolledBg(0, -2);
                                break;
                            case 5:
                                this.drawScrolledBg(-2, 0);
                                break;
                            case 6:
                                if (this.VibOn) {
                                    Vibrator.triggerVibrator(250);
                                }

                                if (this.SoundOn) {
                                    ShooterCanvas.music[3].play();
                                }
                                break;
                            default:
                                break;
                        }

                        this.drawSprite(2, 24, 9);
                        redraw = true;
                        --this.damageStep;
                        break;
                    }
                    // Completion is handled on the next even pass and uses that whole pass, so the
                    // next level's first update starts clean.
                    if (this.levelComplete) {
                        this.advanceLevel(false);
                        this.levelComplete = false;
                        break;
                    }
                    // Commands from the event list: 256 slides scenery slot 0 out to x -100, 512
                    // places it at x 300 and slides it back to its home x, and 768 sets spawnDelay
                    // from the [1] value of the command event just consumed, which is why
                    // eventIndex - 1 is read. Home x and y come from the world's first sceneryData
                    // entry.
                    switch(ShooterCanvas.queuedCommand & 3840) {
                        case 256:
                            ShooterCanvas.setSpriteMove(7, 0, -100, Midlet.sceneryData[ShooterCanvas.worldIndex][0][2], 512);
                            ShooterCanvas.queuedCommand = 0;
                            break;
                        case 512:
                            this.setSpritePos(7, 0, 300, Midlet.sceneryData[ShooterCanvas.worldIndex][0][2]);
                            ShooterCanvas.setSpriteMove(7, 0, Midlet.sceneryData[ShooterCanvas.worldIndex][0][1], Midlet.sceneryData[ShooterCanvas.worldIndex][0][2], 512);
                            ShooterCanvas.queuedCommand = 0;
                            break;
                        case 768:
                            this.spawnDelay = Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex - 1][1];
                            ShooterCanvas.queuedCommand = 0;
                            break;
                        default:
                            break;
                    }

                    // tickCount counts only update passes, so every phase based on it runs at the
                    // update rate.
                    this.updateGame();
                    ++ShooterCanvas.tickCount;
                } else {
                    this.drawGame();
                    redraw = true;
                }

                ++ShooterCanvas.stateTimer;
                break;
            case 15:
                // Draws its text once, straight to the screen, when stateTimer is 0; later passes
                // only count.
                if (ShooterCanvas.stateTimer == 0) {
                    ShooterCanvas.screenGraphics.setClip(0, 0, 101, 64);
                    ShooterCanvas.screenGraphics.fillRect(0, 0, 101, 64);
                    ShooterCanvas.screenGraphics.setColor(0);
                    ShooterCanvas.screenGraphics.setFont(Font.getFont(64, 0, 8));
                    ShooterCanvas.screenGraphics.drawString("This game is not\nregistered for your\nphone. Please visit\nwww.vendor.example\nto buy your own\ncopy.", 0, 0, 20);
                }

                ++ShooterCanvas.stateTimer;
                break;
            default:
                break;
        }

        if (redraw) {
            ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.backBuffer, 2, 0, 20);
        }

    }

    /**
     * Only keeps the screen Graphics for later use; the game draws from updateState and setState
     * instead of repainting here.
     */
    public void paint(Graphics graphics) {
        ShooterCanvas.screenGraphics = graphics;
    }

    /**
     * Does nothing when the state is unchanged, so re-entering a state never repeats its entry
     * work. Otherwise the old state goes to previousState and the entry work runs; pages 7-12 and
     * 16 are drawn straight to the screen and stay there because updateState has no case for them.
     * States 11 and 12 also block the calling thread for two seconds.
     */
    public void setState(int state) {
        if (ShooterCanvas.gameState == state) {
            return;
        }

        ShooterCanvas.previousState = ShooterCanvas.gameState;
        ShooterCanvas.gameState = state;
        switch(ShooterCanvas.gameState) {
            // Continue is greyed with flag 1 while tickCount is 0 or less, that is, before any
            // play update or after the last level.
            case 3:
                this.drawSprite(0, 0, 0);
                this.openMenu(0);
                if (ShooterCanvas.tickCount > 0) {
                    ShooterCanvas.menuFlags[0] = 0;
                } else {
                    ShooterCanvas.menuFlags[0] = 1;
                }
                break;
            case 4:
                this.openMenu(1);
                ShooterCanvas.menuFlags[0] = 0;
                break;
            case 5:
                // menuIndex -1 makes handleMenuKey ignore keys during play.
                this.openMenu(-1);
                ShooterCanvas.bufferGraphics.setColor(0);
                break;
            case 7:
                // Image 41 holds three 64-pixel bands; states 7, 8 and 9 show them in turn on key
                // presses, and the next key resumes play.
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[41], 2, 0, 20);
                break;
            case 8:
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[41], 2, -64, 20);
                break;
            case 9:
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[41], 2, -128, 20);
                break;
            case 10:
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[42], 2, 0, 20);
                break;
            case 11:
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[30], 2, -64, 20);
                this.pause(2000);
                break;
            case 12:
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[43], 2, 0, 20);
                this.pause(2000);
                break;
            case 16:
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[0], 2, -64, 20);
                break;
            default:
                break;
        }

    }

    /**
     * Runs on the platform's event thread, not the game thread. During play it only sets flags
     * that updateGame reads. It shares updateState's lock, so a key never changes the state while
     * an update draws it.
     */
    protected synchronized void keyPressed(int keyCode) {
        // Key -12 ends the game from any state; run sees state 17 on its next check and stops.
        if (keyCode == -12) {
            this.setState(17);
        } else {
            switch(ShooterCanvas.gameState) {
                case 0:
                    break;
                case 2:
                    if (keyCode == -4) {
                        this.setState(3);
                    }
                    break;
                case 3:
                case 4:
                    // handleMenuKey returns the chosen item's MenuString index, or -1 for a cursor
                    // move, a greyed item or any other key.
                    switch(this.handleMenuKey(keyCode)) {
                        case 0:
                            // On the main menu this loads the saved slot when one is pending; in
                            // the pause menu pendingSlot is -1, so play simply resumes.
                            if (ShooterCanvas.pendingSlot >= 0) {
                                this.startLevel(false);
                            }

                            this.setState(5);
                            break;
                        case 1:
                            // handleMenuKey already swapped the item's icon, so flipping SoundOn
                            // here keeps both in step, and the save records the new setting.
                            this.SoundOn = !this.SoundOn;
                            this.saveGame();
                            break;
                        case 2:
                            this.VibOn = !this.VibOn;
                            this.saveGame();
                            break;
                        case 3:
                            this.setState(16);
                            break;
                        case 4:
                            this.setState(17);
                            break;
                        case 5:
                            this.startLevel(true);
                            this.setState(5);
                            break;
                        // Item 6 goes to the title, state 2, not straight to the main menu.
                        case 6:
                            this.setState(2);
                            break;
                        case 7:
                            ShooterCanvas.hardMode = 1 - ShooterCanvas.hardMode;
                            this.saveGame();
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // Keys 49-57 are the digits 1 to 9, and each key's keypad position gives its
                    // aim direction; 48, 53 and -11 fire, 35 and 42 reload, and -4 pauses.
                    switch(keyCode) {
                        case -11:
                            this.fireHeld = true;
                            break;
                        case -4:
                            this.setState(4);
                            break;
                        case -1:
                            this.levelComplete = true;
                            break;
                        case 35:
                            this.reload();
                            break;
                        case 42:
                            this.reload();
                            break;
                        case 48:
                            this.fireHeld = true;
                            break;
                        case 49:
                            this.dirCommand = 1;
                            this.dirHeld = true;
                            break;
                        case 50:
                            this.dirCommand = 2;
                            this.dirHeld = true;
                            break;
                        case 51:
                            this.dirCommand = 3;
                            this.dirHeld = true;
                            break;
                        case 52:
                            this.dirCommand = 4;
                            this.dirHeld = true;
                            break;
                        case 53:
                            this.fireHeld = true;
                            break;
                        case 54:
                            this.dirCommand = 6;
                            this.dirHeld = true;
                            break;
                        case 55:
                            this.dirCommand = 7;
                            this.dirHeld = true;
                            break;
                        case 56:
                            this.dirCommand = 8;
                            this.dirHeld = true;
                            break;
                        case 57:
                            this.dirCommand = 9;
                            this.dirHeld = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    this.setState(8);
                    break;
                case 8:
                    this.setState(9);
                    break;
                case 9:
                    this.setState(5);
                    break;
                case 10:
                    this.setState(5);
                    break;
                // Clearing pendingState keeps a queued state from replacing play once the game
                // resumes from the pause menu.
                case 11:
                    this.pendingState = 0;
                    this.setState(4);
                    this.pendingState = 0;
                    break;
                case 12:
                    this.setState(3);
                    break;
                // From the results page a key shows the debrief with a wipe, and the next key
                // loads the following level.
                case 13:
                    this.drawDebrief();
                    this.setState(14);
                    break;
                case 14:
                    this.advanceLevel(true);
                    this.setState(5);
                    break;
                case 15:
                    this.setState(17);
                    break;
                case 16:
                    // Help returns to whichever state opened it: play after the first run, or the
                    // menu it was chosen from.
                    this.setState(ShooterCanvas.previousState);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Only play listens; releasing a fire key stops auto-fire, and releasing a direction key lets
     * updateGame clear the direction after its next move. It only writes boolean flags.
     */
    protected void keyReleased(int keyCode) {
        if (ShooterCanvas.gameState == 5) {
            switch(keyCode) {
                case -11:
                    this.fireHeld = false;
                    break;
                case 48:
                    this.fireHeld = false;
                    break;
                case 49:
                case 50:
                case 51:
                case 52:
                case 54:
                case 55:
                case 56:
                case 57:
                    this.dirHeld = false;
                    break;
                case 53:
                    this.fireHeld = false;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Sets the fonts and leaves no menu open; openMenu must run before drawMenu or handleMenuKey
     * do anything.
     */
    public void initMenu() {
        ShooterCanvas.smallFont = Font.getFont(64, 0, 0);
        ShooterCanvas.boldFont = Font.getFont(64, 1, 0);
        ShooterCanvas.menuIndex = -1;
        ShooterCanvas.menuCursor = -1;
        ShooterCanvas.menuScrollOffset = 0;
        ShooterCanvas.menuSlideSteps = 0;
        ShooterCanvas.menuOpening = false;
        ShooterCanvas.menuRedraw = false;
    }

    /**
     * A valid index opens that layout with the cursor on position 1, the rows still and four
     * slide-in passes; any other value, such as -1 from setState(5), closes the menu.
     */
    public void openMenu(int menu) {
        if (menu >= 0 && menu < ShooterCanvas.menuLayouts.length) {
            ShooterCanvas.menuIndex = menu;
            ShooterCanvas.menuCursor = 1;
            ShooterCanvas.menuScrollOffset = 0;
            ShooterCanvas.menuSlideSteps = 4;
            ShooterCanvas.menuOpening = true;
        } else {
            ShooterCanvas.menuIndex = -1;
        }
    }

    /**
     * Draws the entry row places away from the cursor, wrapping around the layout, at y 31 + 13 *
     * row + menuScrollOffset in the current font and colour. Layout 0 has 7 entries, so with the
     * cursor at 0, row -1 wraps to position 6, item 2. Flag bits then add the grey overlay, two
     * 44-pixel tiles, and the toggle icon at x 75.
     */
    private void drawMenuItem(int row) {
        int item = ShooterCanvas.menuCursor + row;
        if (item < 0) {
            item += ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex].length;
        } else if (item >= ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex].length) {
            item -= ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex].length;
        }

        ShooterCanvas.bufferGraphics.drawString(ShooterCanvas.MenuString[ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex][item]], 5, 31 + 13 * row + ShooterCanvas.menuScrollOffset, 20);
        byte flags = ShooterCanvas.menuFlags[ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex][item]];
        if ((flags & 1) > 0) {
            this.drawTile(0, 128, 0, 0, 0, 4, 30 + 13 * row + ShooterCanvas.menuScrollOffset, 44, 13);
            this.drawTile(0, 128, 0, 0, 0, 48, 30 + 13 * row + ShooterCanvas.menuScrollOffset, 44, 13);
        }

        if ((flags & 6) > 0) {
            if ((flags & 2) > 0) {
                this.drawTile(55, 128, 0, 0, 0, 75, 31 + 13 * row + ShooterCanvas.menuScrollOffset, 12, 10);
            } else {
                this.drawTile(44, 128, 0, 0, 0, 75, 31 + 13 * row + ShooterCanvas.menuScrollOffset, 11, 11);
            }
        }

    }

    /**
     * Draws only what changed: the frame while menuOpening is set, the rows while menuRedraw is
     * set, and nothing otherwise. During slide-in the clip starts at x 4 + 11 * steps with width
     * 92 - 22 * steps, so steps 4 to 1 give widths 4, 26, 48 and 70, and the next pass draws the
     * full frame.
     */
    public void drawMenu() {
        if ((ShooterCanvas.menuOpening || ShooterCanvas.menuRedraw) && ShooterCanvas.menuIndex >= 0) {
            if (ShooterCanvas.menuOpening) {
                this.drawTile(22, 141, 0, 0, 0, 57, 57, 32, 7);
                this.drawTile(54, 141, 0, 0, 0, 89, 58, 7, 5);
            }

            if (ShooterCanvas.menuSlideSteps != 0) {
                ShooterCanvas.bufferGraphics.setClip(4 + 11 * ShooterCanvas.menuSlideSteps, 0, 92 - 22 * ShooterCanvas.menuSlideSteps, 64);
            }

            if (ShooterCanvas.menuOpening) {
                ShooterCanvas.bufferGraphics.setColor(16777215);
                ShooterCanvas.bufferGraphics.fillRect(5, 3, 88, 53);
                ShooterCanvas.bufferGraphics.setColor(0);
                ShooterCanvas.bufferGraphics.drawRect(4, 2, 89, 54);
                ShooterCanvas.bufferGraphics.drawRect(4, 2, 90, 55);
                ShooterCanvas.bufferGraphics.setColor(0);
                ShooterCanvas.bufferGraphics.drawString(ShooterCanvas.menuTitles[ShooterCanvas.menuIndex], 5, 4, 20);
                ShooterCanvas.bufferGraphics.setColor(0);
                ShooterCanvas.bufferGraphics.drawLine(5, 16, 92, 16);
                ShooterCanvas.menuRedraw = true;
            }

            if (ShooterCanvas.menuRedraw) {
                // Rows are clipped to the list area under the heading line, so scrolled rows
                // cannot cover the frame.
                ShooterCanvas.bufferGraphics.clipRect(5, 17, 88, 39);
                // Outside an opening pass the list area is cleared with the colour the previous
                // pass left set, white from drawing the highlighted row.
                if (!ShooterCanvas.menuOpening) {
                    ShooterCanvas.bufferGraphics.fillRect(0, 0, 96, 64);
                }

                ShooterCanvas.menuOpening = false;
                ShooterCanvas.bufferGraphics.setColor(0);
                // The black highlight bar moves with the rows by menuScrollOffset.
                ShooterCanvas.bufferGraphics.fillRect(5, 30 + ShooterCanvas.menuScrollOffset, 88, 13);
                ShooterCanvas.bufferGraphics.setColor(0);
                ShooterCanvas.bufferGraphics.setFont(ShooterCanvas.smallFont);
                this.drawMenuItem(-1);
                this.drawMenuItem(1);
                // While the rows are shifted down the row above -1 comes into view, and while
                // shifted up the row below 1, so no gap opens during the scroll.
                if (ShooterCanvas.menuScrollOffset > 0) {
                    this.drawMenuItem(-2);
                }

                if (ShooterCanvas.menuScrollOffset < 0) {
                    this.drawMenuItem(2);
                }

                ShooterCanvas.bufferGraphics.setFont(ShooterCanvas.boldFont);
                ShooterCanvas.bufferGraphics.setColor(16777215);
                this.drawMenuItem(0);
                // After a cursor move the rows are drawn at offsets 12, 8, 4 and 0, and redrawing
                // stops after the pass at 0.
                if (ShooterCanvas.menuScrollOffset != 0) {
                    if (ShooterCanvas.menuScrollOffset > 0) {
                        ShooterCanvas.menuScrollOffset -= 4;
                    } else {
                        ShooterCanvas.menuScrollOffset += 4;
                    }
                } else {
                    ShooterCanvas.menuRedraw = false;
                }
            }

            // Setting menuOpening again makes the next slide step redraw the frame under the wider
            // clip.
            if (ShooterCanvas.menuSlideSteps != 0) {
                ShooterCanvas.menuOpening = true;
                --ShooterCanvas.menuSlideSteps;
            }

            ShooterCanvas.bufferGraphics.setClip(0, 0, 96, 64);
        }
    }

    /**
     * 6 - flag swaps icon bits 2 and 4; only the menu state changes here, and the caller flips
     * SoundOn. The same holds for toggleVibration below.
     */
    public void toggleSound() {
        ShooterCanvas.menuFlags[1] = (byte)(6 - ShooterCanvas.menuFlags[1]);
        ShooterCanvas.menuRedraw = true;
    }

    public void toggleVibration() {
        ShooterCanvas.menuFlags[2] = (byte)(6 - ShooterCanvas.menuFlags[2]);
        ShooterCanvas.menuRedraw = true;
    }

    /**
     * Swaps the label and sets or clears bit 8; hardMode is flipped separately by keyPressed, or
     * was already set by loadGame.
     */
    public void toggleMode() {
        if ((ShooterCanvas.menuFlags[7] & 8) == 0) {
            ShooterCanvas.MenuString[7] = "Mode : Elite";
            ShooterCanvas.menuFlags[7] = 8;
        } else {
            ShooterCanvas.MenuString[7] = "Mode : Recruit";
            ShooterCanvas.menuFlags[7] = 0;
        }

        ShooterCanvas.menuRedraw = true;
    }

    /**
     * -60 moves to the next entry and -59 to the previous, wrapping, and start a 12-pixel scroll;
     * -4 selects. Selecting a greyed item returns -1 with no effect, and the toggle items update
     * their own menu state here before the item value is returned.
     */
    protected int handleMenuKey(int keyCode) {
        if (ShooterCanvas.menuIndex < 0) {
            return -1;
        } else {
            switch(keyCode) {
                case -60:
                    ++ShooterCanvas.menuCursor;
                    if (ShooterCanvas.menuCursor >= ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex].length) {
                        ShooterCanvas.menuCursor = 0;
                    }

                    ShooterCanvas.menuRedraw = true;
                    ShooterCanvas.menuScrollOffset = 12;
                    break;
                case -59:
                    --ShooterCanvas.menuCursor;
                    if (ShooterCanvas.menuCursor < 0) {
                        ShooterCanvas.menuCursor = ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex].length - 1;
                    }

                    ShooterCanvas.menuRedraw = true;
                    ShooterCanvas.menuScrollOffset = -12;
                    break;
                case -4:
                    byte item = ShooterCanvas.menuLayouts[ShooterCanvas.menuIndex][ShooterCanvas.menuCursor];
                    if ((ShooterCanvas.menuFlags[item] & 1) > 0) {
                        return -1;
                    }

                    switch(item) {
                        case 1:
                            this.toggleSound();
                            break;
                        case 2:
                            this.toggleVibration();
                            break;
                        case 7:
                            this.toggleMode();
                            break;
                        default:
                            break;
                    }

                    return item;
                default:
                    break;
            }

            return -1;
        }
    }

    /**
     * Three outcomes: with a saved slot and not a new game it resumes that level with the saved
     * stats; with no game yet, or a new game, it restores defaults, clears the counters and loads
     * level 0; otherwise, a game paused in this session, it changes nothing. pendingSlot is
     * cleared in every case.
     */
    public void startLevel(boolean newGame) {
        // The first game marks the play images 2-32; they load at the flush inside loadWorld. The
        // start-up tune is released at the same time.
        if (ShooterCanvas.images[2] == null) {
            for(int image = 2; image < 33; ++image) {
                this.cacheImage(image, 0);
            }

            ShooterCanvas.music[0] = null;
        }

        if (ShooterCanvas.pendingSlot >= 0 && !newGame) {
            this.resetLevel(false);
            this.startTime = System.currentTimeMillis();
            this.loadLevel(ShooterCanvas.pendingSlot);
        } else if (ShooterCanvas.tickCount < 0 || newGame) {
            // Zeroing tickCount and the scroll fields gives a fresh start; loadLevel(0) then
            // reloads images only if its world differs from the one in memory.
            System.arraycopy(ShooterCanvas.defaultStats, 0, ShooterCanvas.stats, 0, ShooterCanvas.defaultStats.length);
            this.resetLevel(true);
            ShooterCanvas.tickCount = 0;
            ShooterCanvas.cameraX = 0;
            ShooterCanvas.scrollPos = 0;
            ShooterCanvas.scrollStart = 0;
            ShooterCanvas.scrollTarget = 0;
            this.shotCount = 0;
            this.hitCount = 0;
            this.headshotHeals = 0;
            this.hostagesShot = 0;
            this.hostageCount = 0;
            this.startTime = System.currentTimeMillis();
            this.loadLevel(0);
        }

        ShooterCanvas.pendingSlot = -1;
    }

    /**
     * Clears firing and hurt state and sets health: from the defaults with a full magazine when
     * fromDefaults is true, otherwise from the health already in stats.
     */
    public void resetLevel(boolean fromDefaults) {
        this.damageStep = 0;
        this.reloadTimer = 0;
        this.recoilTimer = 0;
        this.fireHeld = false;
        this.shootingNow = false;
        this.reloading = false;
        if (fromDefaults) {
            this.setHealth(ShooterCanvas.defaultStats[5], false);
            ShooterCanvas.stats[7] = ShooterCanvas.defaultStats[7];
        } else {
            this.setHealth(ShooterCanvas.stats[5], false);
        }

        // The crosshair starts below the screen with crosshairLowered set, so raiseCrosshair can slide
        // it up into view.
        ShooterCanvas.crosshairX = 36;
        ShooterCanvas.crosshairY = 85;
        this.crosshairLowered = true;
        // The ease starts at once from y 85 toward 39; a loadLevel right after lowers the
        // crosshair again until its scroll ends.
        this.raiseCrosshair();
    }

    /**
     * Does nothing when the world is unchanged. Otherwise it resets the scroll, starts the title
     * card at bar height 32 and rebuilds the image set: it unmarks images 33-69, marks again the
     * enemy frames, scenery, background and page images this world uses, then flushes. Images
     * marked again stay loaded, and only unmarked ones are dropped.
     */
    public void loadWorld(int world) {
        if (ShooterCanvas.worldIndex != world) {
            this.scrollStep = 0;
            ShooterCanvas.cameraX = 0;
            ShooterCanvas.scrollPos = 0;
            ShooterCanvas.scrollStart = 0;
            ShooterCanvas.scrollTarget = 0;
            ShooterCanvas.worldIndex = world;
            ShooterCanvas.barHeight = 32;

            for(int image = 33; image < 70; ++image) {
                this.cacheImage(image, 1);
            }

            // Only enemy types that appear in this world's levels keep their images
            for(int type = 0; type < Midlet.enemyTypes.length; ++type) {
                boolean used = false;

                // Scans forward from the current level while levels belong to this world, so
                // earlier levels of the world are not checked, and stops once the type is found.
                for(int level = ShooterCanvas.levelIndex; level < Midlet.levelFlags.length && (Midlet.levelFlags[level] & 7) == ShooterCanvas.worldIndex && !used; ++level) {
                    for(int event = 0; event < Midlet.levelEvents[level].length; ++event) {
                        if ((Midlet.levelEvents[level][event][0] & 31) == type) {
                            used = true;
                        }
                    }
                }

                if (used) {
                    for(int frame = 0; frame < Midlet.enemyTypes[type][4]; ++frame) {
                        this.cacheImage(Midlet.enemyTypes[type][0] + frame, 0);
                    }

                    for(int slot = 0; slot < ShooterCanvas.sprites[type].length; ++slot) {
                        this.initSprite(type, slot);
                    }
                } else {
                    // Unused types get flags 0, which also clears the attack bit, so their slots
                    // stay inactive.
                    for(int slot = 0; slot < ShooterCanvas.sprites[type].length; ++slot) {
                        ShooterCanvas.sprites[type][slot][0] = 0;
                    }
                }
            }

            // Every scenery slot is cleared first because the world may use fewer entries than
            // there are slots.
            for(int slot = 0; slot < ShooterCanvas.sprites[7].length; ++slot) {
                ShooterCanvas.sprites[7][slot][0] = 0;
            }

            for(int index = 0; index < Midlet.sceneryData[ShooterCanvas.worldIndex].length; ++index) {
                this.spawnScenery(index);
            }

            this.cacheImage(33 + ShooterCanvas.worldIndex, 0);
            switch(world) {
                case 0:
                    this.cacheImage(41, 0);
                    break;
                case 4:
                    this.cacheImage(42, 0);
                    break;
                case 7:
                    this.cacheImage(43, 0);
                    break;
                default:
                    break;
            }

            // The flush enters state 6 and returns to the caller's state when done.
            this.cacheImage(0, 2);
        }
    }

    /**
     * Sets up a level from Midlet.levelFlags: bits 0-2 are its world, bits 3-4 the scroll target
     * in whole screens (value << 8), and bits 5-6 the live-enemy limit used by updateGame. It
     * scrolls from the current position, lowers the crosshair until the scroll ends, hides every
     * enemy, clears effects and particles, and saves. Bits 3-4 equal to 2 give scrollTarget 512
     * and cameraX 192.
     */
    void loadLevel(int level) {
        int previousWorld = ShooterCanvas.worldIndex;
        int previousLevel = ShooterCanvas.levelIndex;
        ShooterCanvas.levelIndex = level;
        this.loadWorld(Midlet.levelFlags[ShooterCanvas.levelIndex] & 7);
        if (ShooterCanvas.levelIndex != previousLevel) {
            this.levelScrolling = true;
        }

        ShooterCanvas.eventIndex = 0;
        ShooterCanvas.scrollStart = ShooterCanvas.scrollPos;
        ShooterCanvas.scrollTarget = (Midlet.levelFlags[ShooterCanvas.levelIndex] & 24) >> 3 << 8;
        this.fireHeld = false;
        this.dirHeld = false;
        this.dirCommand = 0;
        this.lowerCrosshair();
        this.scrollStep = 1;
        this.killCount = 0;
        this.spawnCount = 0;
        this.spawnDelay = 5;

        // sprites.length - 1 leaves out scenery, type 7, which keeps its state across levels of
        // one world.
        for(int type = 0; type < ShooterCanvas.sprites.length - 1; ++type) {
            for(int slot = 0; slot < ShooterCanvas.sprites[type].length; ++slot) {
                this.removeSprite(type, slot, true);
            }
        }

        for(int i = 0; i < ShooterCanvas.effects.length; ++i) {
            ShooterCanvas.effects[i][0] = 0;
        }

        for(int i = 0; i < ShooterCanvas.particles.length; ++i) {
            ShooterCanvas.particles[i][0] = 0;
        }

        // Saving at each level start records the world's first slot, worldIndex * 3, so a resumed
        // game restarts the world.
        this.saveGame();
        // Level 0 queues the three intro pages and level 12 the page of state 10; each appears at
        // the level's first even pass.
        switch(ShooterCanvas.levelIndex) {
            case 0:
                this.pendingState = 7;
                break;
            case 12:
                this.pendingState = 10;
                break;
            default:
                break;
        }

    }

    /**
     * Copies one 7×13 icon, 2 wide for icon 7, from the strip at y 190 of image 30, icons 8 pixels
     * apart, straight to the screen; the screen clip is left narrowed.
     */
    public void drawStageIcon(int icon, int x, int y) {
        ShooterCanvas.screenGraphics.setClip(x, y, icon == 7 ? 2 : 7, 13);
        ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[30], x - icon * 8, y - 190, 20);
    }

    /**
     * Reveals the back buffer on screen one row at a time in four interlaced passes of 16 rows:
     * rows 0, 4, ..., 60, then 2, 6, ..., then 1, 5, ..., then 3, 7, ..., 63, pausing 1 ms per
     * row. Step 47 belongs to both the third and fourth pass. Both clips are reset at the end
     * because the callers leave them narrowed.
     */
    public void playWipe() {
        int delay = 0;

        for(int step = 0; step <= 62; ++step) {
            if (step <= 15) {
                ShooterCanvas.screenGraphics.setClip(2, step << 2, 96, 1);
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.backBuffer, 2, 0, 20);
                delay = 1;
            }

            if (step >= 16 && step <= 31) {
                ShooterCanvas.screenGraphics.setClip(2, (step - 16 << 2) + 2, 96, 1);
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.backBuffer, 2, 0, 20);
                delay = 1;
            }

            if (step >= 32 && step <= 47) {
                ShooterCanvas.screenGraphics.setClip(2, (step - 32 << 2) + 1, 96, 1);
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.backBuffer, 2, 0, 20);
                delay = 1;
            }

            if (step >= 47) {
                ShooterCanvas.screenGraphics.setClip(2, (step - 47 << 2) + 3, 96, 1);
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.backBuffer, 2, 0, 20);
                delay = 1;
            }

            this.pause(delay);
        }

        ShooterCanvas.bufferGraphics.setClip(0, 0, 96, 64);
        ShooterCanvas.screenGraphics.setClip(2, 0, 96, 64);
    }

    /**
     * Runs its whole animation on the calling thread with sleeps, under updateState's lock, so
     * keys wait until it ends. State 6 is entered first, and the method ends in state 13, which
     * waits for a key.
     */
    public void showResults() {
        int delay = 0;
        this.pauseGame();
        this.drawSprite(30, 0, 0);
        int accuracy;
        // Accuracy is hits * 100 / shots, and 100 when no shot missed, including when none was
        // fired; 12 shots and 9 hits give 75.
        if (this.shotCount > this.hitCount) {
            if (this.shotCount <= 0) {
                accuracy = 0;
            } else {
                accuracy = this.hitCount * 100 / this.shotCount;
            }
        } else {
            accuracy = 100;
        }

        // Elapsed time is shown as mm:ss with the tens of minutes taken mod 6: 754000 ms gives the
        // digits 1, 2, 3, 4, that is 12:34.
        long elapsed = System.currentTimeMillis() - this.startTime;
        this.drawDigit(64, 29, (int)(elapsed / 600000L) % 6);
        this.drawDigit(69, 29, (int)(elapsed / 60000L) % 10);
        this.drawDigit(76, 29, (int)(elapsed / 10000L) % 6);
        this.drawDigit(81, 29, (int)(elapsed / 1000L) % 10);
        this.drawDigit(64, 35, this.shotCount / 100 % 10);
        this.drawDigit(69, 35, this.shotCount / 10 % 10);
        this.drawDigit(74, 35, this.shotCount % 10);
        this.drawDigit(64, 41, this.hitCount / 10);
        this.drawDigit(69, 41, this.hitCount % 10);
        this.drawDigit(64, 47, accuracy / 100);
        this.drawDigit(69, 47, accuracy / 10 % 10);
        this.drawDigit(74, 47, accuracy % 10);
        // Shows hostageCount - hostagesShot and then hostageCount.
        this.drawDigit(64, 53, this.hostageCount - this.hostagesShot);
        this.drawDigit(75, 53, this.hostageCount);
        this.drawDigit(64, 59, this.headshotHeals / 10);
        this.drawDigit(69, 59, this.headshotHeals % 10);
        if (this.SoundOn) {
            ShooterCanvas.music[4].play();
        }

        ShooterCanvas.screenGraphics.setColor(0);

        // Black bars close from top and bottom for 17 steps, 2 pixels each, then the band of image
        // 30 starting at y 128 scrolls up 2 pixels per step for 32 steps, then twelve icons appear
        // 100 ms apart with a final one-second hold.
        for(int step = 0; step <= 60; ++step) {
            if (step <= 16) {
                ShooterCanvas.screenGraphics.fillRect(2, 0, 96, step << 1);
                ShooterCanvas.screenGraphics.fillRect(2, 64 - (step << 1), 96, step << 1);
                delay = 15;
            }

            if (step >= 17 && step <= 48) {
                ShooterCanvas.screenGraphics.setClip(3, 64 - (step - 17 << 1), 96, 62);
                ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[30], 1, 64 - (step - 17 << 1) - 128, 20);
                delay = 15;
            }

            if (step >= 49) {
                delay = 100;
                switch(step - 49) {
                    case 0:
                        this.drawStageIcon(0, 63, 31);
                        break;
                    case 1:
                        this.drawStageIcon(1, 71, 31);
                        break;
                    case 2:
                        this.drawStageIcon(2, 79, 31);
                        break;
                    case 3:
                        this.drawStageIcon(0, 87, 31);
                        break;
                    case 4:
                        this.drawStageIcon(3, 35, 50);
                        break;
                    case 5:
                        this.drawStageIcon(2, 43, 50);
                        break;
                    case 6:
                        this.drawStageIcon(4, 51, 50);
                        break;
                    case 7:
                        this.drawStageIcon(5, 59, 50);
                        break;
                    case 8:
                        this.drawStageIcon(1, 67, 50);
                        break;
                    case 9:
                        this.drawStageIcon(2, 75, 50);
                        break;
                    case 10:
                        this.drawStageIcon(6, 83, 50);
                        break;
                    case 11:
                        this.drawStageIcon(7, 92, 50);
                        delay = 1000;
                        break;
                    default:
                        break;
                }
            }

            this.pause(delay);
        }

        this.playWipe();
        this.setState(13);
    }

    /**
     * Copies the 5-pixel-high row at srcY of image 7 to row y of the buffer, full width; the
     * narrowed clip is left for playWipe to reset.
     */
    public void drawTextLine(int srcY, int y) {
        ShooterCanvas.bufferGraphics.setClip(0, y, 96, 5);
        ShooterCanvas.bufferGraphics.drawImage(ShooterCanvas.images[7], 0, y - srcY, 20);
    }

    /**
     * Builds the debrief page in the buffer from the top 28 rows of image 30 and the text rows for
     * the finished world, then wipes it onto the screen. A worldIndex outside 0-7 gets no text.
     */
    public void drawDebrief() {
        ShooterCanvas.bufferGraphics.fillRect(0, 0, 96, 64);
        ShooterCanvas.bufferGraphics.setClip(0, 0, 96, 28);
        ShooterCanvas.bufferGraphics.drawImage(ShooterCanvas.images[30], 0, 0, 20);
        switch(ShooterCanvas.worldIndex) {
            case 0:
                this.drawTextLine(6, 31);
                this.drawTextLine(11, 38);
                this.drawTextLine(16, 48);
                this.drawTextLine(21, 55);
                break;
            case 1:
                this.drawTextLine(27, 31);
                this.drawTextLine(32, 38);
                this.drawTextLine(37, 48);
                this.drawTextLine(42, 55);
                break;
            case 2:
                this.drawTextLine(48, 34);
                this.drawTextLine(53, 42);
                this.drawTextLine(58, 53);
                break;
            case 3:
                this.drawTextLine(64, 31);
                this.drawTextLine(69, 40);
                this.drawTextLine(74, 47);
                this.drawTextLine(79, 54);
                break;
            case 4:
                this.drawTextLine(85, 31);
                this.drawTextLine(90, 38);
                this.drawTextLine(95, 48);
                this.drawTextLine(100, 55);
                break;
            case 5:
                this.drawTextLine(106, 36);
                this.drawTextLine(111, 48);
                break;
            case 6:
                this.drawTextLine(117, 29);
                this.drawTextLine(122, 35);
                this.drawTextLine(127, 41);
                this.drawTextLine(132, 47);
                this.drawTextLine(137, 53);
                this.drawTextLine(142, 59);
                break;
            case 7:
                this.drawTextLine(148, 30);
                this.drawTextLine(153, 38);
                this.drawTextLine(158, 44);
                this.drawTextLine(163, 52);
                this.drawTextLine(168, 58);
                break;
            default:
                break;
        }

        this.playWipe();
    }

    /**
     * When this is the last level, or the next level belongs to another world, a call with
     * skipResults false shows the results and returns; keyPressed later calls again with true,
     * which clears the counters and moves on. After the last level it plays tune 4, zeroes
     * tickCount and queues state 12; otherwise it loads the next level.
     */
    public void advanceLevel(boolean skipResults) {
        if (ShooterCanvas.levelIndex == Midlet.levelFlags.length - 1 || (Midlet.levelFlags[ShooterCanvas.levelIndex + 1] & 7) != ShooterCanvas.worldIndex) {
            if (!skipResults) {
                this.showResults();
                return;
            }

            this.shotCount = 0;
            this.hitCount = 0;
            this.headshotHeals = 0;
            this.hostagesShot = 0;
            this.hostageCount = 0;
            this.startTime = System.currentTimeMillis();
        }

        if (ShooterCanvas.levelIndex == Midlet.levelFlags.length - 1) {
            if (this.SoundOn) {
                ShooterCanvas.music[4].play();
            }

            ShooterCanvas.tickCount = 0;
            this.pendingState = 12;
        } else {
            this.loadLevel(ShooterCanvas.levelIndex + 1);
        }

    }

    /**
     * Activates the chosen slot from the current event: bits 0-4 of the event word are the type,
     * bits 5-10 the clip rect, bits 11-14 the attached scenery slot. The sprite appears at the
     * event's x, y and eases to its target over 12 updates. The attack rate grows with the level
     * up to level 3 and then holds: 550 + 125 * level capped at 925, or in hard mode 700 + 175 *
     * level capped at 1225.
     */
    public void spawnEvent(int slot) {
        short event = Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex][0];
        int type = event & 31;
        // removeSprite clears only bits 2 and 4, so flag 8 stays on the slot; only this type ever
        // uses these slots.
        if (Midlet.enemyTypes[type][16] != 0) {
            ShooterCanvas.sprites[type][slot][0] = (short)(ShooterCanvas.sprites[type][slot][0] | 8);
        }

        ShooterCanvas.sprites[type][slot][16] = (short)Midlet.enemyTypes[type][17];
        this.activateSprite(type, slot, Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex][1], Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex][2], ShooterCanvas.hardMode != 0 ? (ShooterCanvas.levelIndex > 3 ? 1225 : 700 + ShooterCanvas.levelIndex * 175) : (ShooterCanvas.levelIndex > 3 ? 925 : 550 + ShooterCanvas.levelIndex * 125), (event & 30720) >> 11, (event & 2016) >> 5);
        ShooterCanvas.setSpriteMove(type, slot, Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex][3], Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex][4], 1024);
        // Types with enemyTypes[type][16] non-zero are left out of completion; apart from type 6
        // they count toward hostageCount for the results page.
        if (Midlet.enemyTypes[type][16] == 0) {
            ++this.spawnCount;
        } else if (type != 6) {
            ++this.hostageCount;
        }

    }

    /**
     * Tests every enemy slot at the aim point. hitTest returns non-zero only when the hit takes
     * health to 0 or below, so hitCount, the hit tunes and the enemyTypes[type][20] reactions
     * happen once per kill: kind 0 restores one health up to stats[4], and kind 1 costs one health
     * and counts in hostagesShot.
     */
    public void checkHits(int x, int y) {
        for(int type = 0; type < ShooterCanvas.sprites.length - 1; ++type) {
            for(int slot = 0; slot < ShooterCanvas.sprites[type].length; ++slot) {
                int result = this.hitTest(type, slot, x, y, ShooterCanvas.stats[9]);
                if (result != 0) {
                    if (Midlet.enemyTypes[type][16] == 0) {
                        ++this.hitCount;
                        if (this.SoundOn) {
                            if (result == 1) {
                                ShooterCanvas.music[6].play();
                            } else {
                                ShooterCanvas.music[2].play();
                            }
                        }
                    }

                    switch(Midlet.enemyTypes[type][20]) {
                        case 0:
                            if (ShooterCanvas.stats[5] < ShooterCanvas.stats[4]) {
                                this.setHealth(ShooterCanvas.stats[5] + 1, true);
                                if (this.SoundOn) {
                                    ShooterCanvas.music[6].play();
                                }
                            }
                            break;
                        case 1:
                            this.setHealth(ShooterCanvas.stats[5] - 1, true);
                            ++this.hostagesShot;
                            if (this.SoundOn) {
                                ShooterCanvas.music[3].play();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Stores health without range checks; the healing callers stop at stats[4], and 0 or less ends
     * the life in updateGame. Every call blinks the health icon for 24 updates; animate also
     * slides the bonus icon for 36 updates, downward when health fell or stayed, upward when it
     * rose.
     */
    public void setHealth(int health, boolean animate) {
        byte previous = ShooterCanvas.stats[5];
        ShooterCanvas.stats[5] = (byte)health;
        this.heartTimer = 24;
        if (animate) {
            this.pulseTimer = 36;
            this.bonusDir = health <= previous ? 1 : 0;
        }

    }

    /**
     * Refills rounds to stats[6] and starts the stats[1] reload. reloading slides the ammo sprite
     * four times as far and buzzes when the reload ends.
     */
    public void reload() {
        this.reloading = true;
        ShooterCanvas.stats[7] = ShooterCanvas.stats[6];
        this.reloadTimer = ShooterCanvas.stats[1];
    }

    /**
     * One play update, in this order: aim from the held direction, the level scroll, firing and
     * reload timers, at most one event from the list, every sprite, the timers, auto-aim every
     * fourth update, the crosshair ease and hit test, the title bars, the effect ring, then the
     * checks for running out of health and for completion.
     */
    public void updateGame() {
        if (this.dirCommand != 0 && !this.crosshairLowered) {
            ShooterCanvas.crosshairStep = 0;
            switch(this.dirCommand) {
                case 1:
                    this.moveCrosshair(-1, -1);
                    break;
                case 2:
                    this.moveCrosshair(0, -1);
                    break;
                case 3:
                    this.moveCrosshair(1, -1);
                    break;
                case 4:
                    this.moveCrosshair(-1, 0);
                    break;
                case 6:
                    this.moveCrosshair(1, 0);
                    break;
                case 7:
                    this.moveCrosshair(-1, 1);
                    break;
                case 8:
                    this.moveCrosshair(0, 1);
                    break;
                case 9:
                    this.moveCrosshair(1, 1);
                    break;
                default:
                    break;
            }
        }

        // A tapped direction moves once: the command survives into the next update only while the
        // key is still held.
        if (!this.dirHeld) {
            this.dirCommand = 0;
        }

        // The scroll adds 512 per update, two table entries, so it takes 24 updates; a level whose
        // target equals the previous one finishes at once and raises the crosshair.
        if (this.scrollStep > 0) {
            ShooterCanvas.scrollPos = ShooterCanvas.scrollStart + ((ShooterCanvas.scrollTarget - ShooterCanvas.scrollStart) * easeTable[this.scrollStep >> 8] >> 8);
            ShooterCanvas.cameraX = ShooterCanvas.scrollPos * 96 >> 8;
            this.scrollStep += 512;
            if (this.scrollStep >> 8 >= easeTable.length || ShooterCanvas.scrollTarget == ShooterCanvas.scrollStart) {
                ShooterCanvas.scrollPos = ShooterCanvas.scrollTarget;
                ShooterCanvas.cameraX = ShooterCanvas.scrollPos * 96 >> 8;
                this.scrollStep = 0;
                this.raiseCrosshair();
                this.levelScrolling = false;
            }
        }

        this.shootingNow = false;
        if (this.reloadTimer <= 0) {
            // crosshairY < 52 blocks shooting while the crosshair is lowered: the lowered target is
            // 73, while normal control keeps crosshairY at 46 or less.
            if (this.fireHeld && ShooterCanvas.stats[7] > 0 && ShooterCanvas.crosshairY < 52 && !this.crosshairLowered) {
                if (this.SoundOn) {
                    ShooterCanvas.music[1].play();
                }

                this.shootingNow = true;
                // stats[0] spaces the shots: with 3, a held fire key shoots every fourth update,
                // since the timer counts 3, 2, 1, 0 before the next shot.
                this.reloadTimer = ShooterCanvas.stats[0];
                this.recoilTimer = 1;
                ++this.shotCount;
                --ShooterCanvas.stats[7];
                // Only normal mode reloads by itself; in hard mode an empty magazine stays empty
                // until a reload key is pressed.
                if (ShooterCanvas.stats[7] <= 0 && ShooterCanvas.hardMode == 0) {
                    this.reload();
                }

                if (this.VibOn) {
                    Vibrator.triggerVibrator(50);
                }
            }
        } else {
            --this.reloadTimer;
            // The end of a reload buzzes for 100 ms; the end of a plain shot gap does not.
            if (this.reloading && this.reloadTimer == 0) {
                this.reloading = false;
                if (this.VibOn) {
                    Vibrator.triggerVibrator(100);
                }
            }
        }

        // Events are consumed strictly in order and the list halts while a pendingState waits.
        // One blocked spawn therefore delays every later event.
        if (ShooterCanvas.eventIndex < Midlet.levelEvents[ShooterCanvas.levelIndex].length && this.pendingState == 0) {
            short event = Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex][0];
            // An event whose low byte is all ones is a command; it is queued only when none is
            // waiting, otherwise the list waits on it.
            if ((event & 255) == 255) {
                if (ShooterCanvas.queuedCommand == 0) {
                    ShooterCanvas.queuedCommand = event;
                    ++ShooterCanvas.eventIndex;
                }
            } else {
                int type = event & 31;
                // Spawning waits for the title card to close (barHeight 0) and keeps live
                // enemies below levelFlags bits 5-6, a limit of 0-3.
                if (ShooterCanvas.barHeight == 0 && this.spawnCount - this.killCount < (Midlet.levelFlags[ShooterCanvas.levelIndex] & 96) >> 5) {
                    // spawnDelay counts down only while the spawn conditions hold, so the delay
                    // does not run out behind the title card.
                    if (this.spawnDelay > 0) {
                        --this.spawnDelay;
                    } else {
                        // 127 and 100 both exceed every slot count, so either one means there is
                        // no usable slot.
                        int freeSlot = 127;
                        // Types whose [20] is not -1 may be followed at once; others wait four
                        // passes per allowed live enemy, for example 8 with a limit of 2.
                        if (Midlet.enemyTypes[type][20] != -1) {
                            this.spawnDelay = 0;
                        } else {
                            this.spawnDelay = ((Midlet.levelFlags[ShooterCanvas.levelIndex] & 96) >> 5) << 2;
                        }

                        // Pick a free slot, unless a sprite already stands at the event's target
                        for(int slot = 0; slot < ShooterCanvas.sprites[type].length; ++slot) {
                            if ((ShooterCanvas.sprites[type][slot][0] & 2) == 0) {
                                freeSlot = slot;
                            } else if (Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex][3] == ShooterCanvas.sprites[type][slot][4] && Midlet.levelEvents[ShooterCanvas.levelIndex][ShooterCanvas.eventIndex][4] == ShooterCanvas.sprites[type][slot][5]) {
                                freeSlot = 100;
                                slot = 100;
                            }
                        }

                        // A match at the target or a lack of free slots leaves the event
                        // unconsumed for a later pass. A type 6 event is consumed without a spawn
                        // while health is full.
                        if (freeSlot < ShooterCanvas.sprites[type].length) {
                            if (type != 6 || ShooterCanvas.stats[5] < ShooterCanvas.stats[4]) {
                                this.spawnEvent(freeSlot);
                            }

                            ++ShooterCanvas.eventIndex;
                        }
                    }
                }
            }
        }

        // Scenery is updated here too, so its slides from the command events run in this loop.
        for(int type = 0; type < ShooterCanvas.sprites.length; ++type) {
            for(int slot = 0; slot < ShooterCanvas.sprites[type].length; ++slot) {
                this.updateSprite(type, slot);
            }
        }

        if (this.hitFlash > 0) {
            --this.hitFlash;
        }

        if (this.pulseTimer > 0) {
            --this.pulseTimer;
        }

        // Auto-aim runs every fourth update here, and also after each tapped direction move
        // through moveCrosshair.
        if ((ShooterCanvas.tickCount & 3) == 0) {
            this.moveCrosshair(0, 0);
        }

        this.updateCrosshair();
        // From the 32 set by loadWorld the bars shrink 3 a pass while the level scrolls, 29, 26,
        // ..., 8, then sit at 9 until the scroll ends, then close 1 a pass to 0.
        if (this.levelScrolling && ShooterCanvas.barHeight < 9) {
            ++ShooterCanvas.barHeight;
        }

        if (ShooterCanvas.barHeight > 0) {
            if (!this.levelScrolling) {
                --ShooterCanvas.barHeight;
            }

            if (ShooterCanvas.barHeight > 9) {
                ShooterCanvas.barHeight -= 3;
            }
        }

        // With stats[2] of 1, a shot's timer is drawn at 2, 3, 4 and 5 and then cleared.
        if (this.recoilTimer > 0) {
            this.recoilTimer += ShooterCanvas.stats[2];
            if (this.recoilTimer > 5) {
                this.recoilTimer = 0;
            }
        }

        if (this.heartTimer > 0) {
            --this.heartTimer;
        }

        for(int i = 0; i < ShooterCanvas.effects.length; ++i) {
            // Values 64-68 are the growing ring. On reaching 69 it queues damageStep 6, which
            // starts the damage sequence in updateState.
            if (ShooterCanvas.effects[i][0] >= 64) {
                if (ShooterCanvas.effects[i][0] - 64 > 4) {
                    this.damageStep = 6;
                    ShooterCanvas.effects[i][0] = 0;
                } else {
                    ++ShooterCanvas.effects[i][0];
                }
            } else if (ShooterCanvas.effects[i][0] > 0) {
                ++ShooterCanvas.effects[i][0];
                if (ShooterCanvas.effects[i][0] >= 24) {
                    ShooterCanvas.effects[i][0] = 0;
                }
            }
        }

        for(int i = 0; i < ShooterCanvas.particles.length; ++i) {
            if (ShooterCanvas.particles[i][0] > 0) {
                --ShooterCanvas.particles[i][0];
            }
        }

        // Running out of health restarts the world: defaults are restored, the level index walks
        // back while the previous level shares this world, and that first level is loaded with
        // state 11 queued.
        if (ShooterCanvas.stats[5] <= 0) {
            if (this.SoundOn) {
                ShooterCanvas.music[5].play();
            }

            this.resetLevel(true);

            int level;
            for(level = ShooterCanvas.levelIndex; level > 0 && (Midlet.levelFlags[level - 1] & 7) == ShooterCanvas.worldIndex; --level) {
            }

            this.loadLevel(level);
            this.levelScrolling = true;
            this.pulseTimer = 0;
            this.shotCount = 0;
            this.hitCount = 0;
            this.headshotHeals = 0;
            this.hostagesShot = 0;
            this.hostageCount = 0;
            this.pendingState = 11;
        }

        // Completion needs every counted spawn killed, every event consumed and the health slide
        // finished.
        if (this.killCount >= this.spawnCount && ShooterCanvas.eventIndex >= Midlet.levelEvents[ShooterCanvas.levelIndex].length && this.pulseTimer <= 0) {
            this.levelComplete = true;
        }

    }

    /**
     * Draws the frame back to front: background (raised 1 pixel on a shot update), scenery in
     * layer 1, enemies in layer 0 with their attached scenery, scenery in layer 2, then the
     * marker, bonus icon, title card, ammo, recoil, health, crosshair, effects and particles.
     */
    public void drawGame() {
        this.drawScrolledBg(0, this.shootingNow ? -1 : 0);

        int index;
        for(index = 0; index < ShooterCanvas.sprites[7].length; ++index) {
            this.drawSpritePass(7, index, 1);
        }

        for(index = 0; index < 7; ++index) {
            for(int slot = 0; slot < ShooterCanvas.sprites[index].length; ++slot) {
                this.drawSpritePass(index, slot, 0);
            }
        }

        for(index = 0; index < ShooterCanvas.sprites[7].length; ++index) {
            this.drawSpritePass(7, index, 2);
        }

        if (this.hitFlash > 0 && (this.hitFlash & 4) != 0) {
            this.drawSprite(15, this.markerX, this.markerY);
        }

        if (this.pulseTimer > 0) {
            // Falling health slides image 32 down from y -6 to 62, rising health slides image 31
            // up from 52 to -16, 2 pixels per update.
            this.drawSprite(31 + this.bonusDir, 34, this.bonusDir != 0 ? 32 - this.pulseTimer << 1 : this.pulseTimer - 9 << 1);
        }

        if (ShooterCanvas.barHeight > 0) {
            if (!ShooterCanvas.clipDefault) {
                ShooterCanvas.bufferGraphics.setClip(0, 0, 96, 64);
                ShooterCanvas.clipDefault = true;
            }

            ShooterCanvas.bufferGraphics.setColor(0);
            ShooterCanvas.bufferGraphics.fillRect(28, 29, 39, 11);
            ShooterCanvas.bufferGraphics.setColor(16777215);
            ShooterCanvas.bufferGraphics.drawRect(28, 29, 39, 11);
            // The card label tile, then the world and stage digits; the stage digit is levelIndex
            // % 3 + 1, the same three levels per world as the worldIndex * 3 slot in saveGame.
            this.drawTile(44, 0, 7, 0, 0, 31, 32, 28, 5);
            this.drawDigit(53, 32, ShooterCanvas.worldIndex + 1);
            this.drawDigit(60, 32, ShooterCanvas.levelIndex % 3 + 1);
            ShooterCanvas.bufferGraphics.setColor(0);
            ShooterCanvas.bufferGraphics.fillRect(0, 0, 96, ShooterCanvas.barHeight);
            ShooterCanvas.bufferGraphics.fillRect(0, 64 - ShooterCanvas.barHeight, 96, ShooterCanvas.barHeight);
        }

        // Image 16 + rounds - 1 shows the rounds left and blinks at or below stats[8]; it is
        // pushed right by reloadTimer and slides back as the timer runs out. With no rounds, image
        // 29 blinks instead.
        if (ShooterCanvas.stats[7] > 0) {
            if (ShooterCanvas.stats[7] > ShooterCanvas.stats[8] || (ShooterCanvas.tickCount & 2) == 0) {
                this.drawSprite(16 + ShooterCanvas.stats[7] - 1, 18 + (this.reloading ? this.reloadTimer << 2 : this.reloadTimer), 55);
            }
        } else if ((ShooterCanvas.tickCount & 2) == 0) {
            this.drawSprite(29, 18, 55);
        }

        if (this.recoilTimer > 0) {
            this.drawSprite(16, 18 - (this.recoilTimer >> 1), 55 - (this.recoilTimer << 1));
        }

        // The health icon is image 24 + health - 1.
        if (this.heartTimer == 0 || (ShooterCanvas.tickCount & 2) == 0) {
            this.drawSprite(24 + ShooterCanvas.stats[5] - 1, 0, 55);
        }

        // Hidden once lowered below y 64; the image cycles 3, 4, 5, 6, 6, 5, 4, 3 over eight
        // updates.
        if (ShooterCanvas.crosshairY < 64) {
            int jitter = this.shootingNow ? 1 : 0;
            switch(ShooterCanvas.tickCount & 7) {
                case 0:
                    index = 3;
                    break;
                case 1:
                    index = 4;
                    break;
                case 2:
                    index = 5;
                    break;
                case 3:
                    index = 6;
                    break;
                case 4:
                    index = 6;
                    break;
                case 5:
                    index = 5;
                    break;
                case 6:
                    index = 4;
                    break;
                case 7:
                    index = 3;
                    break;
                default:
                    break;
            }

            this.drawSprite(index, ShooterCanvas.crosshairX + ShooterCanvas.jitterOffsets[jitter][0][ShooterCanvas.tickCount & 15], ShooterCanvas.crosshairY + ShooterCanvas.jitterOffsets[jitter][1][ShooterCanvas.tickCount & 15]);
        }

        for(int i = 0; i < 4; ++i) {
            if (ShooterCanvas.effects[i][0] > 0) {
                if (ShooterCanvas.effects[i][0] >= 64) {
                    int radius = ShooterCanvas.effects[i][0] - 64;
                    // A circle of radius 8 times the ring step, centred on the stored point; step
                    // 4 gives a 64-pixel-wide ring.
                    ShooterCanvas.bufferGraphics.drawArc(ShooterCanvas.effects[i][1] - (radius << 3), ShooterCanvas.effects[i][2] - (radius << 3), radius << 4, radius << 4, 0, 360);
                } else {
                    // Flash values 1-23 map to images 11-14, six values per image.
                    this.drawSprite(11 + ShooterCanvas.effects[i][0] / 6, ShooterCanvas.effects[i][1], ShooterCanvas.effects[i][2]);
                }
            }
        }

        for(int i = 0; i < 4; ++i) {
            if (ShooterCanvas.particles[i][0] > 0) {
                // Particle values 4 down to 1 show images 11 down to 8.
                this.drawSprite(7 + ShooterCanvas.particles[i][0], ShooterCanvas.particles[i][1], ShooterCanvas.particles[i][2]);
            }
        }

    }

    /**
     * Fills scenery slot index from the world's sceneryData row: [0] the image, [1] and [2] the
     * home position, [3] the draw layer. Flag 8 keeps it from attacking, clip 63 means unclipped
     * and 15 means nothing attached; the image is only marked here and is loaded by loadWorld's
     * flush.
     */
    public void spawnScenery(int index) {
        ShooterCanvas.sprites[7][index][0] = 8;
        ShooterCanvas.sprites[7][index][17] = Midlet.sceneryData[ShooterCanvas.worldIndex][index][0];
        ShooterCanvas.sprites[7][index][18] = 63;
        ShooterCanvas.sprites[7][index][19] = Midlet.sceneryData[ShooterCanvas.worldIndex][index][3];
        this.cacheImage(ShooterCanvas.sprites[7][index][17], 0);
        this.placeScenery(index, Midlet.sceneryData[ShooterCanvas.worldIndex][index][1], Midlet.sceneryData[ShooterCanvas.worldIndex][index][2]);
        ShooterCanvas.sprites[7][index][8] = 0;
        ShooterCanvas.sprites[7][index][14] = 0;
        ShooterCanvas.sprites[7][index][1] = 15;
    }

    /**
     * removeSprite in loadLevel hides these again; here the slot only gets its image and
     * neutral motion and frame values.
     */
    public void initSprite(int type, int slot) {
        ShooterCanvas.sprites[type][slot][0] = 1;
        ShooterCanvas.sprites[type][slot][17] = (short) Midlet.enemyTypes[type][0];
        ShooterCanvas.sprites[type][slot][19] = 0;
        this.activateSprite(type, slot, 0, 0, 1, 15, 63);
        ShooterCanvas.setSpriteMove(type, slot, 0, 0, 32767);
        ShooterCanvas.setSpriteFrame(type, slot, 0);
        ShooterCanvas.setSpriteFade(type, slot, 0, 32767);
        ShooterCanvas.sprites[type][slot][8] = 0;
        ShooterCanvas.sprites[type][slot][14] = 0;
        ShooterCanvas.sprites[type][slot][1] = 15;
    }

    /**
     * Activates the slot at x, y with no pending move or frame change; the move call starts
     * nothing because the position already equals the target.
     */
    public void placeScenery(int index, int x, int y) {
        ShooterCanvas.sprites[7][index][0] = (short)(ShooterCanvas.sprites[7][index][0] | 2);
        ShooterCanvas.sprites[7][index][0] = (short)(ShooterCanvas.sprites[7][index][0] & 65531);
        this.setSpritePos(7, index, x, y);
        ShooterCanvas.setSpriteMove(7, index, x, y, 32767);
        ShooterCanvas.setSpriteFrame(7, index, 0);
        ShooterCanvas.setSpriteFade(7, index, 0, 32767);
    }

    /**
     * Makes the slot active and not dying at x, y on frame 0, sets its life countdown from
     * enemyTypes[18] and fades toward the resting frame [3] at speed [5]. Only slots without flag
     * 8 get an attack timer, starting at 1 with rate difficulty * enemyTypes[19] >> 10; rate 64 at
     * difficulty 550 gives 34 per update.
     */
    public void activateSprite(int type, int slot, int x, int y, int difficulty, int attached, int clip) {
        ShooterCanvas.sprites[type][slot][0] = (short)(ShooterCanvas.sprites[type][slot][0] | 2);
        ShooterCanvas.sprites[type][slot][0] = (short)(ShooterCanvas.sprites[type][slot][0] & 65531);
        this.setSpritePos(type, slot, x, y);
        ShooterCanvas.setSpriteFrame(type, slot, 0);
        ShooterCanvas.sprites[type][slot][1] = (short)attached;
        ShooterCanvas.sprites[type][slot][13] = (short) Midlet.enemyTypes[type][18];
        ShooterCanvas.sprites[type][slot][18] = (short)clip;
        if ((ShooterCanvas.sprites[type][slot][0] & 8) == 0) {
            ShooterCanvas.sprites[type][slot][14] = 1;
            ShooterCanvas.sprites[type][slot][15] = (short)(difficulty * Midlet.enemyTypes[type][19] >> 10);
        }

        ShooterCanvas.setSpriteFade(type, slot, Midlet.enemyTypes[type][3], Midlet.enemyTypes[type][5]);
    }

    /**
     * Starts an eased move from the current position; speed is added to the 8.8 progress each
     * update, so 512 takes 24 updates and 1024 takes 12. A target equal to the current position
     * starts nothing.
     */
    public static void setSpriteMove(int type, int slot, int targetX, int targetY, int speed) {
        if (ShooterCanvas.sprites[type][slot][4] != targetX || ShooterCanvas.sprites[type][slot][5] != targetY) {
            ShooterCanvas.sprites[type][slot][8] = 1;
            ShooterCanvas.sprites[type][slot][2] = ShooterCanvas.sprites[type][slot][4];
            ShooterCanvas.sprites[type][slot][3] = ShooterCanvas.sprites[type][slot][5];
            ShooterCanvas.sprites[type][slot][6] = (short)targetX;
            ShooterCanvas.sprites[type][slot][7] = (short)targetY;
            ShooterCanvas.sprites[type][slot][9] = (short)speed;
        }
    }

    /**
     * Jumps to x, y and cancels any move in progress.
     */
    public void setSpritePos(int type, int slot, int x, int y) {
        ShooterCanvas.sprites[type][slot][8] = 0;
        ShooterCanvas.sprites[type][slot][4] = (short)x;
        ShooterCanvas.sprites[type][slot][5] = (short)y;
    }

    /**
     * Keeps the frame in 8.8 fixed point so frame speeds can be fractional.
     */
    public static void setSpriteFrame(int type, int slot, int frame) {
        ShooterCanvas.sprites[type][slot][10] = (short)(frame << 8);
    }

    /**
     * updateSprite steps the frame by speed each update until the whole frame numbers match.
     */
    public static void setSpriteFade(int type, int slot, int targetFrame, int speed) {
        ShooterCanvas.sprites[type][slot][11] = (short)(targetFrame << 8);
        ShooterCanvas.sprites[type][slot][12] = (short)speed;
    }

    /**
     * With now true it clears bits 2 and 4, so the sprite is hidden, no longer
     * updated and no longer hittable. false only sets bit 4, which blocks hits and attacks while a
     * fade finishes.
     */
    public void removeSprite(int type, int slot, boolean now) {
        if (now) {
            ShooterCanvas.sprites[type][slot][0] = (short)(ShooterCanvas.sprites[type][slot][0] & 65529);
        } else {
            ShooterCanvas.sprites[type][slot][0] = (short)(ShooterCanvas.sprites[type][slot][0] | 4);
        }

    }

    /**
     * Checks the aim point against two boxes from enemyTypes, offset from the sprite's screen
     * position: a hit in [6]-[9] takes 100 health, one in [10]-[13] takes the damage argument, and
     * one shot can hit both. Any hit restarts the attack timer at 1. At 0 health or below the
     * sprite shows a death frame, fades to its last frame, is marked dying, may count as a kill
     * and the result is returned; otherwise it shows a hurt frame, fades back to rest and 0 is
     * returned.
     */
    public int hitTest(int type, int slot, int x, int y, int damage) {
        boolean hit = false;
        int result = 0;
        // Inactive and dying sprites cannot be hit, so each kill is counted once.
        if ((ShooterCanvas.sprites[type][slot][0] & 2) != 0 && (ShooterCanvas.sprites[type][slot][0] & 4) <= 0) {
            if (x >= ShooterCanvas.sprites[type][slot][4] - ShooterCanvas.cameraX + Midlet.enemyTypes[type][6] && y >= ShooterCanvas.sprites[type][slot][5] + Midlet.enemyTypes[type][7] && x <= ShooterCanvas.sprites[type][slot][4] - ShooterCanvas.cameraX + Midlet.enemyTypes[type][8] && y <= ShooterCanvas.sprites[type][slot][5] + Midlet.enemyTypes[type][9]) {
                // Only sprites that fire set the marker position and can raise stats[5]. Sprites
                // that never fire always report 2.
                if ((ShooterCanvas.sprites[type][slot][0] & 8) == 0) {
                    this.markerX = x - 12;
                    this.markerY = y - 7;
                    // The marker image is drawn 12 left and 7 up from the hit point, clamped so it
                    // never starts off the top-left edge.
                    if (this.markerX < 0) {
                        this.markerX = 0;
                    }

                    if (this.markerY < 0) {
                        this.markerY = 0;
                    }

                    if (ShooterCanvas.stats[5] < ShooterCanvas.stats[4]) {
                        this.hitFlash = 28;
                        ++this.headshotHeals;
                        this.setHealth(ShooterCanvas.stats[5] + 1, true);
                        result = 1;
                    } else {
                        result = 2;
                    }
                } else {
                    result = 2;
                }

                hit = true;
                ShooterCanvas.sprites[type][slot][16] = (short)(ShooterCanvas.sprites[type][slot][16] - 100);
            }

            if (x >= ShooterCanvas.sprites[type][slot][4] - ShooterCanvas.cameraX + Midlet.enemyTypes[type][10] && y >= ShooterCanvas.sprites[type][slot][5] + Midlet.enemyTypes[type][11] && x <= ShooterCanvas.sprites[type][slot][4] - ShooterCanvas.cameraX + Midlet.enemyTypes[type][12] && y <= ShooterCanvas.sprites[type][slot][5] + Midlet.enemyTypes[type][13]) {
                hit = true;
                result = 2;
                ShooterCanvas.sprites[type][slot][16] = (short)(ShooterCanvas.sprites[type][slot][16] - damage);
            }

            if (hit) {
                ShooterCanvas.sprites[type][slot][14] = 1;
                if (ShooterCanvas.sprites[type][slot][16] <= 0) {
                    if (Midlet.enemyTypes[type][3] < Midlet.enemyTypes[type][4] - 1) {
                        ShooterCanvas.setSpriteFrame(type, slot, Midlet.enemyTypes[type][3] + 1);
                    }

                    ShooterCanvas.setSpriteFade(type, slot, Midlet.enemyTypes[type][4] - 1, Midlet.enemyTypes[type][5]);
                    this.removeSprite(type, slot, false);
                    // Only types with enemyTypes[type][16] == 0 count as kills. This matches the
                    // spawnCount rule in spawnEvent, so level completion compares like with like.
                    if (Midlet.enemyTypes[type][16] == 0) {
                        ++this.killCount;
                    }

                    return result;
                }

                // The hurt frame, resting frame + 2, is used only when it lies before the last two
                // frames; the fade then returns the sprite to rest.
                if (Midlet.enemyTypes[type][3] < Midlet.enemyTypes[type][4] - 2) {
                    ShooterCanvas.setSpriteFrame(type, slot, Midlet.enemyTypes[type][3] + 2);
                }

                ShooterCanvas.setSpriteFade(type, slot, Midlet.enemyTypes[type][3], Midlet.enemyTypes[type][5]);
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * One update for an active slot: eases its position, runs the attack timer for armed live
     * sprites, steps the frame and removes a dying sprite once its fade ends, counts down its
     * life, and for rate-64 types emits a particle at the aim point every eighth update while at
     * rest.
     */
    public void updateSprite(int type, int slot) {
        if ((ShooterCanvas.sprites[type][slot][0] & 2) == 0) {
            return;
        }

        if (ShooterCanvas.sprites[type][slot][8] > 0) {
            ShooterCanvas.sprites[type][slot][4] = (short)(ShooterCanvas.sprites[type][slot][2] + ((ShooterCanvas.sprites[type][slot][6] - ShooterCanvas.sprites[type][slot][2]) * easeTable[ShooterCanvas.sprites[type][slot][8] >> 8] >> 8));
            ShooterCanvas.sprites[type][slot][5] = (short)(ShooterCanvas.sprites[type][slot][3] + ((ShooterCanvas.sprites[type][slot][7] - ShooterCanvas.sprites[type][slot][3]) * easeTable[ShooterCanvas.sprites[type][slot][8] >> 8] >> 8));
            ShooterCanvas.sprites[type][slot][8] = (short)(ShooterCanvas.sprites[type][slot][8] + ShooterCanvas.sprites[type][slot][9]);
            if (ShooterCanvas.sprites[type][slot][8] >> 8 >= easeTable.length) {
                ShooterCanvas.sprites[type][slot][4] = ShooterCanvas.sprites[type][slot][6];
                ShooterCanvas.sprites[type][slot][5] = ShooterCanvas.sprites[type][slot][7];
                ShooterCanvas.sprites[type][slot][8] = 0;
            }
        }

        // Attack timer: crossing the thresholds spawns a warning flash or the shot itself
        if ((ShooterCanvas.sprites[type][slot][0] & 1) > 0 && (ShooterCanvas.sprites[type][slot][0] & 8) == 0 && (ShooterCanvas.sprites[type][slot][0] & 4) == 0 && ShooterCanvas.sprites[type][slot][14] > 0) {
            // The timer is read in units of 16: crossing 80, or 160 for rate-64 types, starts a
            // warning flash, crossing 250 starts the shot ring, and reaching 256 sets it back to 1
            // for the next cycle. At 34 per update the ring starts about 118 updates after the
            // timer starts.
            int before = ShooterCanvas.sprites[type][slot][14] >> 4;
            ShooterCanvas.sprites[type][slot][14] = (short)(ShooterCanvas.sprites[type][slot][14] + ShooterCanvas.sprites[type][slot][15]);
            int after = ShooterCanvas.sprites[type][slot][14] >> 4;
            if (after >= 256) {
                ShooterCanvas.sprites[type][slot][14] = 1;
            }

            boolean warn;
            if (Midlet.enemyTypes[type][19] != 64) {
                warn = before < 80 && after >= 80;
            } else {
                warn = before < 160 && after >= 160;
            }

            if (warn) {
                ShooterCanvas.effects[ShooterCanvas.effectIndex][0] = 1;
                // A sprite with y 11 or less gets its flash at y 0 and shifted right, since
                // placing it above would go past the top edge.
                if (ShooterCanvas.sprites[type][slot][5] > 11) {
                    ShooterCanvas.effects[ShooterCanvas.effectIndex][1] = (byte)(ShooterCanvas.sprites[type][slot][4] + (Midlet.enemyTypes[type][1] - 12 >> 1) - ShooterCanvas.cameraX);
                    ShooterCanvas.effects[ShooterCanvas.effectIndex][2] = (byte)(ShooterCanvas.sprites[type][slot][5] - 16 + 2);
                } else {
                    ShooterCanvas.effects[ShooterCanvas.effectIndex][1] = (byte)(ShooterCanvas.sprites[type][slot][4] + Midlet.enemyTypes[type][1] - 10 - ShooterCanvas.cameraX);
                    ShooterCanvas.effects[ShooterCanvas.effectIndex][2] = 0;
                }

                ShooterCanvas.effectIndex = ShooterCanvas.effectIndex + 1 & 3;
            } else if (before < 250 && after >= 250) {
                ShooterCanvas.effects[ShooterCanvas.effectIndex][0] = 64;
                ShooterCanvas.effects[ShooterCanvas.effectIndex][1] = (byte)(ShooterCanvas.sprites[type][slot][4] + Midlet.enemyTypes[type][14] - ShooterCanvas.cameraX);
                ShooterCanvas.effects[ShooterCanvas.effectIndex][2] = (byte)(ShooterCanvas.sprites[type][slot][5] + Midlet.enemyTypes[type][15]);
                ShooterCanvas.effectIndex = ShooterCanvas.effectIndex + 1 & 3;
            }
        }

        if (ShooterCanvas.sprites[type][slot][10] >> 8 != ShooterCanvas.sprites[type][slot][11] >> 8) {
            if (ShooterCanvas.sprites[type][slot][10] <= ShooterCanvas.sprites[type][slot][11]) {
                ShooterCanvas.sprites[type][slot][10] = (short)(ShooterCanvas.sprites[type][slot][10] + ShooterCanvas.sprites[type][slot][12]);
            } else {
                ShooterCanvas.sprites[type][slot][10] = (short)(ShooterCanvas.sprites[type][slot][10] - ShooterCanvas.sprites[type][slot][12]);
            }
        } else if ((ShooterCanvas.sprites[type][slot][0] & 4) > 0) {
            this.removeSprite(type, slot, true);
        }

        // A life of 0 never expires; a positive life removes the sprite when it reaches 0.
        if (ShooterCanvas.sprites[type][slot][13] > 0) {
            --ShooterCanvas.sprites[type][slot][13];
            if (ShooterCanvas.sprites[type][slot][13] == 0) {
                this.removeSprite(type, slot, true);
            }
        }

        // Adding type and slot spreads the particle updates so sprites do not all emit on the same
        // update.
        int phase = ShooterCanvas.tickCount + type + slot;
        if ((ShooterCanvas.sprites[type][slot][0] & 9) == 1 && (phase & 7) == 0 && ShooterCanvas.sprites[type][slot][8] == 0 && Midlet.enemyTypes[type][19] == 64 && ShooterCanvas.sprites[type][slot][10] >> 8 == Midlet.enemyTypes[type][3]) {
            ShooterCanvas.particles[ShooterCanvas.particleIndex][0] = 4;
            ShooterCanvas.particles[ShooterCanvas.particleIndex][1] = (byte)(ShooterCanvas.sprites[type][slot][4] + Midlet.enemyTypes[type][14] - 6 - ShooterCanvas.cameraX);
            ShooterCanvas.particles[ShooterCanvas.particleIndex][2] = (byte)(ShooterCanvas.sprites[type][slot][5] + Midlet.enemyTypes[type][15] - 6);
            ShooterCanvas.particleIndex = ShooterCanvas.particleIndex + 1 & 3;
        }

    }

    /**
     * Draws one slot if it belongs to the requested layer. Attached scenery is drawn just before
     * the sprite when it is in layer 3 and just after when in layer 4, so it can sit behind or in
     * front of its sprite. Type 6 shows only on updates where tickCount has bit 2 set, so it
     * blinks.
     */
    public void drawSpritePass(int type, int slot, int layer) {
        if (ShooterCanvas.sprites[type][slot][19] != layer) {
            return;
        }

        if ((ShooterCanvas.sprites[type][slot][0] & 2) == 0) {
            return;
        }

        if (type == 6 && (ShooterCanvas.tickCount & 4) == 0) {
            return;
        }

        if (ShooterCanvas.sprites[type][slot][1] != 15) {
            this.drawSpritePass(7, ShooterCanvas.sprites[type][slot][1], 3);
        }

        short clip = ShooterCanvas.sprites[type][slot][18];
        // Clip index 63 means unclipped; other indices pick a world-space rectangle from
        // Midlet.clipRects, shifted by cameraX like the sprite.
        if (clip != 63) {
            this.drawClipped(ShooterCanvas.sprites[type][slot][17] + (ShooterCanvas.sprites[type][slot][10] >> 8), ShooterCanvas.sprites[type][slot][4] - ShooterCanvas.cameraX, ShooterCanvas.sprites[type][slot][5], Midlet.clipRects[clip][0] - ShooterCanvas.cameraX, Midlet.clipRects[clip][1], Midlet.clipRects[clip][2], Midlet.clipRects[clip][3]);
        } else {
            this.drawSprite(ShooterCanvas.sprites[type][slot][17] + (ShooterCanvas.sprites[type][slot][10] >> 8), ShooterCanvas.sprites[type][slot][4] - ShooterCanvas.cameraX, ShooterCanvas.sprites[type][slot][5]);
        }

        if (ShooterCanvas.sprites[type][slot][1] != 15) {
            this.drawSpritePass(7, ShooterCanvas.sprites[type][slot][1], 4);
        }

    }

    /**
     * Lowers the crosshair to y 73, out of shooting range. The crosshairLowered guard makes this and
     * raiseCrosshair alternate, so a repeated call is ignored.
     */
    public void lowerCrosshair() {
        if (!this.crosshairLowered) {
            ShooterCanvas.crosshairStep = 1;
            ShooterCanvas.crosshairSpeed = ShooterCanvas.stats[3] << 8;
            ShooterCanvas.crosshairFromX = ShooterCanvas.crosshairX;
            ShooterCanvas.crosshairFromY = ShooterCanvas.crosshairY;
            ShooterCanvas.crosshairToX = 36;
            this.crosshairToY = 73;
            this.crosshairLowered = true;
        }

    }

    /**
     * Eases to x 36, y 39, taking 8 updates with stats[3] of 6, and re-enables aiming at once; a
     * direction key stops the ease.
     */
    public void raiseCrosshair() {
        if (this.crosshairLowered) {
            ShooterCanvas.crosshairStep = 1;
            ShooterCanvas.crosshairSpeed = ShooterCanvas.stats[3] << 8;
            ShooterCanvas.crosshairFromX = ShooterCanvas.crosshairX;
            ShooterCanvas.crosshairFromY = ShooterCanvas.crosshairY;
            ShooterCanvas.crosshairToX = 36;
            this.crosshairToY = 39;
            this.crosshairLowered = false;
        }

    }

    /**
     * Moves 6 pixels per step within x -6 to 78 and y -6 to 46 unless lowered. Then, with no
     * direction held, it looks for a sprite whose aim point, [14] and [15] from its position, is
     * within 8 pixels of the crosshair centre on both axes and eases onto it at twice the normal
     * speed. Kind 1 types and scenery are never chosen, and the first match wins.
     */
    public void moveCrosshair(int dx, int dy) {
        if (!this.crosshairLowered) {
            ShooterCanvas.crosshairX += dx * 6;
            ShooterCanvas.crosshairY += dy * 6;
            if (ShooterCanvas.crosshairX < -6) {
                ShooterCanvas.crosshairX = -6;
            }

            if (ShooterCanvas.crosshairX >= 78) {
                ShooterCanvas.crosshairX = 78;
            }

            if (ShooterCanvas.crosshairY < -6) {
                ShooterCanvas.crosshairY = -6;
            }

            if (ShooterCanvas.crosshairY >= 46) {
                ShooterCanvas.crosshairY = 46;
            }
        }

        // Snap towards a nearby target while no direction key is held
        if (!this.dirHeld) {
            for(int type = 0; type < ShooterCanvas.sprites.length - 1; ++type) {
                for(int slot = 0; slot < ShooterCanvas.sprites[type].length; ++slot) {
                    if ((ShooterCanvas.sprites[type][slot][0] & 2) > 0 && Midlet.enemyTypes[type][20] != 1) {
                        int distX = Midlet.enemyTypes[type][14] + ShooterCanvas.sprites[type][slot][4] - ShooterCanvas.cameraX - (ShooterCanvas.crosshairX + 12);
                        int distY = Midlet.enemyTypes[type][15] + ShooterCanvas.sprites[type][slot][5] - (ShooterCanvas.crosshairY + 12);
                        if (Math.abs(distX) <= 8 && Math.abs(distY) <= 8) {
                            ShooterCanvas.crosshairStep = 1;
                            ShooterCanvas.crosshairFromX = ShooterCanvas.crosshairX;
                            ShooterCanvas.crosshairFromY = ShooterCanvas.crosshairY;
                            ShooterCanvas.crosshairToX = ShooterCanvas.sprites[type][slot][4] + Midlet.enemyTypes[type][14] - 12 - ShooterCanvas.cameraX;
                            this.crosshairToY = ShooterCanvas.sprites[type][slot][5] + Midlet.enemyTypes[type][15] - 12;
                            ShooterCanvas.crosshairSpeed = ShooterCanvas.stats[3] << 9;
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * The hit test runs after the ease step, so a shot lands where the crosshair ends this update.
     */
    public void updateCrosshair() {
        if (ShooterCanvas.crosshairStep > 0) {
            ShooterCanvas.crosshairX = ShooterCanvas.crosshairFromX + ((ShooterCanvas.crosshairToX - ShooterCanvas.crosshairFromX) * easeTable[ShooterCanvas.crosshairStep >> 8] >> 8);
            ShooterCanvas.crosshairY = ShooterCanvas.crosshairFromY + ((this.crosshairToY - ShooterCanvas.crosshairFromY) * easeTable[ShooterCanvas.crosshairStep >> 8] >> 8);
            ShooterCanvas.crosshairStep += ShooterCanvas.crosshairSpeed;
            if (ShooterCanvas.crosshairStep >> 8 >= easeTable.length) {
                ShooterCanvas.crosshairX = ShooterCanvas.crosshairToX;
                ShooterCanvas.crosshairY = this.crosshairToY;
                ShooterCanvas.crosshairStep = 0;
            }
        }

        if (this.shootingNow) {
            this.checkHits(ShooterCanvas.crosshairX + 12, ShooterCanvas.crosshairY + 12);
        }

    }

    /**
     * In state 6 run makes no updates; previousState keeps the state to return to.
     */
    public void pauseGame() {
        ShooterCanvas.previousState = ShooterCanvas.gameState;
        this.setState(6);
    }

    /**
     * After a flush started from play this returns to 5; showResults does not call it and moves on
     * to 13.
     */
    public void resumeGame() {
        this.setState(ShooterCanvas.previousState);
    }

    /**
     * Draws straight to the screen. The bar fills 80 * done / total pixels, and the label is drawn
     * twice, black over the empty part and white over the filled part, so it reads on both. One
     * image of four fills 20 pixels. done 0 also redraws image 0 behind the box, and total must
     * not be 0.
     */
    public void drawLoading(int done, int total) {
        int progress = 80 * done / total;
        if (done == 0 && ShooterCanvas.images[0] != null) {
            ShooterCanvas.screenGraphics.setClip(2, 0, 96, 64);
            ShooterCanvas.screenGraphics.drawImage(ShooterCanvas.images[0], 2, 0, 20);
        }

        ShooterCanvas.screenGraphics.setColor(0);
        ShooterCanvas.screenGraphics.fillRect(10, 20, 84, 24);
        ShooterCanvas.screenGraphics.setColor(16777215);
        ShooterCanvas.screenGraphics.setClip(11 + progress, 21, 80 - progress, 20);
        ShooterCanvas.screenGraphics.fillRect(11, 21, 80, 20);
        ShooterCanvas.screenGraphics.setColor(0);
        ShooterCanvas.screenGraphics.drawString("Loading...", 28, 26, 20);
        ShooterCanvas.screenGraphics.setColor(0);
        ShooterCanvas.screenGraphics.setClip(11, 21, progress, 20);
        ShooterCanvas.screenGraphics.fillRect(11, 21, 80, 20);
        ShooterCanvas.screenGraphics.setColor(16777215);
        ShooterCanvas.screenGraphics.drawRect(11, 21, 80, 20);
        ShooterCanvas.screenGraphics.setColor(16777215);
        ShooterCanvas.screenGraphics.drawString("Loading...", 28, 26, 20);
        ShooterCanvas.screenGraphics.setClip(2, 0, 96, 64);
        Thread.yield();
    }

    /**
     * Writes value high byte first at writePos.
     */
    public static void writeInt(int value) {
        ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = (byte)(value >> 24);
        ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = (byte)(value >> 16);
        ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = (byte)(value >> 8);
        ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = (byte)value;
    }

    /**
     * Reads four bytes high byte first, masking each to 0-255 so sign extension does not spread
     * into the other bytes.
     */
    public static int readInt() {
        return (ShooterCanvas.resourceData[ShooterCanvas.readPos++] & 255) << 24 | (ShooterCanvas.resourceData[ShooterCanvas.readPos++] & 255) << 16 | (ShooterCanvas.resourceData[ShooterCanvas.readPos++] & 255) << 8 | ShooterCanvas.resourceData[ShooterCanvas.readPos++] & 255;
    }

    /**
     * Mode 0 marks an image as needed and mode 1 unmarks it; neither loads anything. Mode 2
     * flushes: it enters state 6, drops loaded images that are not marked, loads every marked
     * image that is missing, then returns to the previous state.
     */
    public void cacheImage(int image, int mode) {
        int offset = 0;
        int loadedCount = 0;
        if (ShooterCanvas.images == null) {
            ShooterCanvas.images = new Image[70];
            ShooterCanvas.needed = new boolean[70];
        }

        switch(mode) {
            case 0:
                // pendingImages counts an image once, when it is first marked while not loaded.
                if (!ShooterCanvas.needed[image]) {
                    ShooterCanvas.needed[image] = true;
                    if (ShooterCanvas.images[image] == null) {
                        ++ShooterCanvas.pendingImages;
                    }
                }
                break;
            case 1:
                if (!ShooterCanvas.needed[image]) {
                    break;
                }
                ShooterCanvas.needed[image] = false;
                // Unmarking an image still waiting to load takes it back out of the count; a
                // loaded one stays until the next flush.
                if (ShooterCanvas.images[image] == null) {
                    --ShooterCanvas.pendingImages;
                }
                break;
            case 2:
                this.pauseGame();

                for(int index = 0; index < 70; ++index) {
                    if (!ShooterCanvas.needed[index] && ShooterCanvas.images[index] != null) {
                        ShooterCanvas.images[index] = null;
                    }
                }

                if (ShooterCanvas.pendingImages <= 0) {
                    break;
                }

                this.drawLoading(0, 1);

                try {
                    System.gc();
                    // The resource stream is opened fresh on each flush and read forward only;
                    // offset mirrors how far it has been read.
                    InputStream stream = this.getClass().getResourceAsStream("Resource.A5U95.bin");
                    // The index is read only on the first flush; later flushes start with offset
                    // 0, so the first skip also passes over the index bytes.
                    if (ShooterCanvas.resourceIndex == null) {
                        ShooterCanvas.resourceIndex = new byte[210];
                        stream.read(ShooterCanvas.resourceIndex);
                        offset = 210;
                    }
                    System.gc();

                    // Both buffers are sized once for the largest entry. resourceData must hold a
                    // whole entry, and pngBuffer must also hold the framing added around it.
                    ShooterCanvas.resourceData = new byte[1661];
                    System.gc();

                    ShooterCanvas.pngBuffer = new byte[1714];
                    System.gc();

                    for(int index = 0; index < 70; ++index) {
                        if (ShooterCanvas.needed[index] && ShooterCanvas.images[index] == null) {
                            System.gc();
                            int pos = index * 3;
                            // Each index entry is a 24-bit little-endian offset; an image runs to
                            // the next entry's start, and the last image to a fixed end value.
                            int start = (ShooterCanvas.resourceIndex[pos++] & 255) + ((ShooterCanvas.resourceIndex[pos++] & 255) << 8) + ((ShooterCanvas.resourceIndex[pos++] & 255) << 16);
                            int length;
                            if (index < 69) {
                                length = (ShooterCanvas.resourceIndex[pos++] & 255) + ((ShooterCanvas.resourceIndex[pos++] & 255) << 8) + ((ShooterCanvas.resourceIndex[pos++] & 255) << 16) - start;
                            } else {
                                length = 25173 - start;
                            }

                            // Images load in index order, so start offsets rise and only forward
                            // skips are needed.
                            if (start > offset) {
                                stream.skip(start - offset);
                                offset = start;
                            }

                            stream.read(ShooterCanvas.resourceData, 0, length);
                            ShooterCanvas.writePos = 0;
                            ShooterCanvas.readPos = 0;
                            // Rebuild a PNG file around the stored header word and image data
                            writeInt(-1991225785);
                            writeInt(218765834);
                            writeInt(13);
                            writeInt(1229472850);
                            // The stored header word packs the image's size and format: bits 0-9
                            // the width, 10-19 the height, 20-21 the bit depth as a power of two,
                            // 22-23 a colour mode, and bit 24 asks for an extra one-byte block. A
                            // 96×64 image writes 96 and 64 here.
                            int header = readInt();
                            writeInt(header & 1023);
                            writeInt(header >> 10 & 1023);
                            ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = (byte)(1 << (header >> 20 & 3));
                            int colorMode = header >> 22 & 3;
                            // A non-zero colour mode writes colour type 3, zero writes 0; mode 1
                            // also adds a fixed 9-byte block.
                            ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = (byte)(colorMode != 0 ? 3 : 0);
                            ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = 0;
                            ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = 0;
                            ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = 0;
                            writeInt(0);
                            if (colorMode == 1) {
                                writeInt(9);
                                writeInt(1347179589);
                                writeInt(0);
                                writeInt(65535);
                                ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = -1;
                                writeInt(0);
                            }
                            if ((header & 16777216) > 0) {
                                writeInt(1);
                                writeInt(1951551059);
                                ShooterCanvas.pngBuffer[ShooterCanvas.writePos++] = 0;
                                writeInt(0);
                            }

                            // Everything after the header word in the entry is copied unchanged as
                            // the image data.
                            int dataLength = length - ShooterCanvas.readPos;
                            writeInt(dataLength);
                            writeInt(1229209940);
                            System.gc();
                            System.arraycopy(ShooterCanvas.resourceData, ShooterCanvas.readPos, ShooterCanvas.pngBuffer, ShooterCanvas.writePos, dataLength);
                            ShooterCanvas.writePos += dataLength;
                            writeInt(0);
                            writeInt(0);
                            writeInt(1229278788);
                            writeInt(0);
                            // createImage decodes the rebuilt bytes, and the loading bar advances
                            // by one image.
                            ShooterCanvas.images[index] = Image.createImage(ShooterCanvas.pngBuffer, 0, ShooterCanvas.writePos);
                            offset += length;
                            ++loadedCount;
                            this.drawLoading(loadedCount, ShooterCanvas.pendingImages);
                        }
                    }

                    stream.close();
                } catch (Exception e) {
                }
                // Runs after success and after a caught failure alike, so the work buffers are
                // always released and the count reset; after a failure the remaining images stay
                // unloaded.
                ShooterCanvas.resourceData = null;
                ShooterCanvas.pngBuffer = null;
                ShooterCanvas.pendingImages = 0;
                this.resumeGame();
                break;
            default:
                break;
        }

    }

    /**
     * Applies the record only when the full length is read back: stats, the resume slot, mode,
     * settings and tickCount. For any setting that differs from the current one it calls the menu
     * toggle, so icons and labels match. A negative handle or a short read leaves the defaults.
     */
    public void loadGame() {
        int pos = 6;

        try {
            int handle = ShooterCanvas.saveFile.open("Rainbow6UC.sav");
            if (handle >= 0) {
                if (ShooterCanvas.saveFile.length(handle) != ShooterCanvas.saveBuffer.length) {
                }

                if (ShooterCanvas.saveFile.read(handle, ShooterCanvas.saveBuffer, 0, ShooterCanvas.saveBuffer.length) == ShooterCanvas.saveBuffer.length) {
                    for(int i = 0; i < ShooterCanvas.stats.length; ++i) {
                        ShooterCanvas.stats[i] = ShooterCanvas.saveBuffer[pos];
                        pos++;
                    }

                    int oldMode = ShooterCanvas.hardMode;
                    boolean oldSound = this.SoundOn;
                    boolean oldVib = this.VibOn;
                    ShooterCanvas.pendingSlot = ShooterCanvas.saveBuffer[3];
                    ShooterCanvas.hardMode = ShooterCanvas.saveBuffer[4];
                    this.SoundOn = (ShooterCanvas.saveBuffer[5] & 1) > 0;
                    this.VibOn = (ShooterCanvas.saveBuffer[5] & 2) > 0;
                    // Rebuilds tickCount from 24 little-endian bits, sign-extended from the top byte.
                    // The slot and mode bytes are signed too, so -1 reads back as -1 in all three.
                    ShooterCanvas.tickCount = (ShooterCanvas.saveBuffer[0] & 255) + ((ShooterCanvas.saveBuffer[1] & 255) << 8) + (ShooterCanvas.saveBuffer[2] << 16);
                    if (oldMode != ShooterCanvas.hardMode) {
                        this.toggleMode();
                    }

                    if (oldSound != this.SoundOn) {
                        this.toggleSound();
                    }

                    if (oldVib != this.VibOn) {
                        this.toggleVibration();
                    }
                }

                ShooterCanvas.saveFile.close(handle);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Writes the record laid out in saveBuffer; failures are ignored.
     */
    public void saveGame() {
        int pos = 6;
        ShooterCanvas.saveBuffer[0] = (byte)(ShooterCanvas.tickCount & 255);
        ShooterCanvas.saveBuffer[1] = (byte)(ShooterCanvas.tickCount >> 8 & 255);
        ShooterCanvas.saveBuffer[2] = (byte)(ShooterCanvas.tickCount >> 16 & 255);
        // The slot is the current world's first level, or pendingSlot before any world has loaded;
        // world 2 saves slot 6, so a resumed game restarts that world at level 6.
        ShooterCanvas.saveBuffer[3] = ShooterCanvas.worldIndex < 0 ? (byte)ShooterCanvas.pendingSlot : (byte)(ShooterCanvas.worldIndex * 3);
        ShooterCanvas.saveBuffer[4] = (byte)ShooterCanvas.hardMode;
        ShooterCanvas.saveBuffer[5] = (byte)((this.SoundOn ? 1 : 0) | (this.VibOn ? 2 : 0));
        for(int i = 0; i < ShooterCanvas.stats.length; ++i) {
            ShooterCanvas.saveBuffer[pos] = ShooterCanvas.stats[i];
            pos++;
        }

        try {
            int handle = ShooterCanvas.saveFile.open("Rainbow6UC.sav");
            if (handle >= 0) {
                ShooterCanvas.saveFile.write(handle, ShooterCanvas.saveBuffer, 0, ShooterCanvas.saveBuffer.length);
                ShooterCanvas.saveFile.close(handle);
            }
        } catch (Exception e) {
        }

    }
}
