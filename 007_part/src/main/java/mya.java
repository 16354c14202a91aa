import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class mya extends Canvas implements Runnable {
    /**
     * Rows used: 0 at start-up, 1 per shot, 2 and 6 on hits, 3 on damage, 4 on results and at the
     * end, 5 when stats[5] runs out.
     */
    public static final byte[][] melodyData = new byte[][]{{27, 10, 3, 58, 4, 12, 4, 58, 3, 16, 4, 12, 4, 16, 4, 14, 3}, {125, 12, 5, 11, 5, 10, 5, 12, 5, 11, 5, 10, 5, 9, 5, 8, 5, 7, 5, 6, 5, 5, 5, 4, 5, 3, 5, 2, 5, 1, 5, 0, 5}, {125, 12, 5, 11, 5, 10, 5, 12, 5, 11, 5, 10, 5, 9, 5, 8, 5, 7, 5, 6, 5, 5, 5, 4, 5, 3, 5, 2, 5, 1, 5, 0, 5, 58, 3, 12, 3, 19, 3, 24, 3, 31, 3}, {45, 8, 5, 5, 5, 4, 5, 0, 5}, {27, 5, 4, 0, 4, 5, 4, 12, 3, 58, 4, 7, 4, 7, 4, 7, 3}, {25, 7, 4, 58, 4, 7, 4, 12, 2, 12, 3, 12, 4, 12, 5, 58, 4, 7, 4, 58, 4, 12, 4, 16, 2, 16, 3, 16, 4, 16, 5}, {55, 37, 6, 39, 6, 41, 6, 43, 6, 45, 6, 47, 6, 37, 6, 39, 6, 41, 6, 45, 6, 47, 6, 49, 6, 37, 6, 39, 6, 41, 6, 43, 6, 45, 6, 47, 6, 49, 6, 39, 6, 53, 6, 55, 6, 57, 6}};
    /**
     * Stats used: 0 shot delay, 1 reload time, 2 recoil step, 3 crosshair speed, 4 cap on 5, 5
     * shown by the heart sprite, 6 magazine size, 7 rounds left, 8 low-ammo blink level, 9 shot
     * damage.
     */
    public static final byte[] defaultStats = new byte[]{3, 10, 1, 6, 5, 3, 8, 8, 3, 3};
    public static final String[] menuTitles = new String[]{"Main Menu", "Game Paused"};
    /**
     * Entries index MenuString and menuFlags. Row 0 is the main menu and row 1 the pause menu,
     * matching menuTitles.
     */
    public static final byte[][] menuLayouts = new byte[][]{{0, 5, 3, 4, 7, 1, 2}, {6, 0, 3, 4, 1, 2}};
    /**
     * 48 eased steps from 0 to 255, read as a fraction of 256. Counters index it with their value
     * >> 8, so 12288 marks the end.
     */
    public static final short[] easeTable = new short[]{0, 1, 2, 3, 4, 6, 8, 11, 14, 18, 22, 27, 32, 38, 44, 51, 58, 66, 74, 83, 92, 102, 112, 123, 134, 144, 154, 163, 172, 180, 188, 195, 202, 208, 214, 219, 224, 229, 232, 238, 241, 244, 246, 248, 250, 252, 254, 255};
    /**
     * Indexed [jitter][x or y][tick & 15]. Set 0 is a gentle sway and set 1 a wider shake while
     * shooting.
     */
    public static final byte[][][] jitterOffsets = new byte[][][]{{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -1, -1, -2, -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 1, 1}}, {{0, -4, 7, 9, -4, -7, 9, 4, -7, 4, 0, -7, -4, -9, 7, 4}, {0, -7, 4, -9, 7, -4, 4, 9, 0, -7, 9, 7, -9, 7, -4, 7}}};
    public static mya instance;
    static Thread gameThread;
    static Image backBuffer;
    static Graphics bufferGraphics;
    static Graphics screenGraphics;
    static int gameState = 0;
    static int previousState = -1;
    static int tickCount = -1;
    static int stateTimer;
    static boolean clipDefault = true;
    static Melody[] music;
    static Font smallFont;
    static Font boldFont;
    static boolean menuOpening;
    static boolean menuRedraw;
    static int menuScrollOffset;
    static int menuSlideSteps;
    static int menuIndex;
    static int menuCursor;
    static String[] MenuString = new String[]{"Continue Game        ", "Sound                ", "Vibration            ", "Help                 ", "Exit                 ", "New Game             ", "Main Menu            ", "Mode : Recruit"};
    /**
     * Bit 1 greys an item out and blocks selecting it. Values 2 and 4 show the two icon states and
     * swap by 6 - value. Bit 8 marks elite mode on item 7.
     */
    static byte[] menuFlags = new byte[]{0, 2, 2, 0, 0, 0, 0, 0};
    static byte[] resourceIndex;
    static boolean[] loaded;
    static int pendingImages;
    static Image[] images;
    static byte[] decodeBuffer;
    static byte[] resourceData;
    static int writePos;
    static int readPos;
    static byte[] saveBuffer;
    static File saveFile;
    /**
     * Sprite table indexed [type][slot][field], 20 shorts per slot. Types 0-6 take their settings
     * from Midlet.enemyTypes; type 7 holds scenery from Midlet.sceneryData.
     */
    static short[][][] sprites;
    static byte[][] effects;
    static int effectIndex;
    static int queuedCommand;
    static byte[][] particles;
    static int particleIndex;
    static int cameraX;
    static int scrollPos;
    static int scrollStart;
    static int scrollTarget;
    /**
     * -1 means no saved level to resume.
     */
    static int pendingSlot = -1;
    int scrollStep;
    static int eventIndex;
    static int levelIndex = -1;
    static int worldIndex = -1;
    static int hardMode = 0;
    int killCount;
    int spawnCount;
    int hitFlash;
    int heartTimer;
    int pulseTimer;
    int bonusDir;
    int pendingAction;
    int spawnDelay;
    static int shakeAmount = 0;
    int pendingEffect;
    boolean fireHeld;
    boolean shootingNow;
    boolean charged;
    int reloadTimer;
    int recoilTimer;
    int dirCommand;
    boolean dirHeld;
    boolean pendingRecenter;
    boolean levelComplete;
    int hintX;
    int hintY;
    static boolean firstRun = true;
    boolean SoundOn;
    boolean VibOn;
    static byte[] stats;
    int shotCount;
    int hitCount;
    int damageCount;
    int missCount;
    int totalStat;
    long startTime;
    /**
     * Top-left of the 24-pixel aiming sprite; its centre, at +12, is where shots land.
     */
    static int shakeX;
    static int shakeY;
    static int shakeStep;
    static int shakeSpeed;
    static int shakeFromX;
    static int shakeFromY;
    static int shakeToX;
    int shakeToY;
    boolean transitioning;

    /**
     * Non-digit characters are skipped, so "a1b2" gives 12. Null gives 0. Very long input wraps
     * silently in long arithmetic.
     */
    long parseDigits(String text) {
        long value = 0L;
        if (text == null) {
            return 0L;
        } else {
            for(int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    value = value * 10L + (long)((byte)(ch - 48));
                }
            }

            return value;
        }
    }

    public void initGame() {
        // Marks images 0 and 1 and then loads them. The loader needs the back buffer for nothing,
        // but the splash screens draw from these images.
        mya.backBuffer = Image.createImage(96, 64);
        mya.bufferGraphics = mya.backBuffer.getGraphics();
        this.drawSprite(0, 0);
        this.drawSprite(1, 0);
        this.drawSprite(0, 2);
        MelodyComposer composer = new MelodyComposer();
        mya.music = new Melody[mya.melodyData.length];
        // Any exception ends the loop, so the melodies after the failing one stay null.
        try {
            for(int melody = 0; melody < mya.melodyData.length; ++melody) {
                // Tempo is the first byte times 4, for example 27 gives 108.
                composer.setBPM(mya.melodyData[melody][0] << 2);
                // The rest is (note, length) pairs from index 1, so every row must have odd
                // length.
                for(int note = 1; note < mya.melodyData[melody].length; note += 2) {
                    composer.appendNote(mya.melodyData[melody][note], mya.melodyData[melody][note + 1]);
                }
                mya.music[melody] = composer.getMelody();
                composer.resetMelody();
            }
        } catch (Exception e) {
        }
        mya.sprites = new short[8][][];
        mya.sprites[2] = (new short[2][20]);
        mya.sprites[3] = (new short[2][20]);
        mya.sprites[4] = (new short[3][20]);
        mya.sprites[5] = (new short[3][20]);
        mya.sprites[0] = (new short[3][20]);
        mya.sprites[1] = (new short[3][20]);
        mya.sprites[6] = (new short[1][20]);
        mya.sprites[7] = (new short[4][20]);
        this.SoundOn = true;
        this.VibOn = true;
        mya.stats = new byte[mya.defaultStats.length];
        mya.effects = new byte[4][3];
        mya.particles = new byte[4][3];
        // Save layout: bytes 0-2 tickCount, 3 resume slot, 4 hardMode, 5 sound bit 1 and vibration
        // bit 2, then stats from byte 6.
        mya.saveBuffer = new byte[6 + mya.stats.length];
        mya.saveFile = new File();
        // The menu must exist before loadGame, whose toggles update menu flags.
        this.initMenu();
        this.openMenu(0);
        this.loadGame();
        if (this.SoundOn) {
            mya.music[0].play();
        }
        this.setState(1);
        // The thread starts last so run() never sees a half-built game.
        mya.gameThread = new Thread(this);
        mya.gameThread.start();
    }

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
        while(mya.gameState != 17) {
            if (mya.gameState != 6) {
                this.updateState();
            }
            this.pause(30);
        }
        Midlet.instance.destroyApp(true);
    }

    /**
     * Anchor 20 is TOP | LEFT. The full clip is restored only after drawClipped has narrowed it,
     * as tracked by clipDefault.
     */
    public void drawSprite(int image, int x, int y) {
        if (!mya.clipDefault) {
            mya.bufferGraphics.setClip(0, 0, 96, 64);
            mya.clipDefault = true;
        }
        mya.bufferGraphics.drawImage(mya.images[image], x, y, 20);
    }

    /**
     * Leaves the clip narrowed; the next drawSprite restores it.
     */
    public void drawClipped(int image, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        mya.bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        mya.clipDefault = false;
        mya.bufferGraphics.drawImage(mya.images[image], x, y, 20);
    }

    /**
     * Draws cell (column, row) of a width-by-height grid that starts at (srcX, srcY) in the image,
     * then restores the caller's clip.
     */
    public void drawTile(int srcX, int srcY, int image, int column, int row, int x, int y, int width, int height) {
        int clipX = mya.bufferGraphics.getClipX();
        int clipY = mya.bufferGraphics.getClipY();
        int clipWidth = mya.bufferGraphics.getClipWidth();
        int clipHeight = mya.bufferGraphics.getClipHeight();
        mya.bufferGraphics.clipRect(x, y, width, height);
        mya.bufferGraphics.drawImage(mya.images[image], x - (srcX + width * column), y - (srcY + height * row), 20);
        mya.bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The background image holds three 96-wide screens stacked vertically. Screen k is drawn at x
     * = 96k - cameraX from source y 64k, so cameraX stays within 0..192.
     */
    public void drawScrolledBg(int offsetX, int offsetY) {
        if (mya.cameraX < 96) {
            this.drawSprite(33 + mya.worldIndex, -mya.cameraX + offsetX, offsetY);
        }
        if (mya.cameraX > 0 && mya.cameraX < 192) {
            this.drawSprite(33 + mya.worldIndex, -mya.cameraX + offsetX + 96, offsetY - 64);
        }
        if (mya.cameraX > 96) {
            this.drawSprite(33 + mya.worldIndex, -mya.cameraX + offsetX + 192, offsetY - 128);
        }
    }

    /**
     * Digits are 4-by-5 cells in image 7, so digit 3 comes from source x 12.
     */
    public void drawDigit(int x, int y, int digit) {
        this.drawTile(0, 0, 7, digit, 0, x, y, 4, 5);
    }

    public synchronized void updateState() {
        boolean redraw = false;
        if (mya.gameState == 0) {
            return;
        }
        switch(mya.gameState) {
            case 1:
                ++mya.stateTimer;
                // The intro runs on stateTimer: 1-2 show the first splash, 3 waits 2 s, 4 shows
                // the second, 5 waits, and 6 releases image 1 and opens the title.
                if (mya.stateTimer <= 2) {
                    mya.screenGraphics.setColor(0);
                    mya.screenGraphics.setClip(0, 0, 100, 64);
                    mya.screenGraphics.fillRect(0, 0, 100, 64);
                    mya.bufferGraphics.setColor(0);
                    mya.bufferGraphics.fillRect(0, 0, 96, 64);
                    this.drawTile(0, 0, 1, 0, 0, 0, 7, 96, 49);
                    redraw = true;
                }

                if (mya.stateTimer == 3 || mya.stateTimer == 5) {
                    this.pause(2000);
                }

                if (mya.stateTimer == 4) {
                    mya.bufferGraphics.setColor(0);
                    mya.bufferGraphics.fillRect(0, 0, 96, 64);
                    this.drawTile(0, 49, 1, 0, 0, 0, 4, 96, 28);
                    this.drawTile(0, 77, 1, 0, 0, 0, 38, 96, 19);
                    redraw = true;
                }

                if (mya.stateTimer == 6) {
                    this.drawSprite(1, 1);
                    this.setState(2);
                }
                break;
            case 2:
                ++mya.stateTimer;
                this.drawSprite(0, 0, 0);
                // The prompt shows on 12 of every 16 frames, and the arrow bobs between y 57 and
                // 61.
                if ((mya.stateTimer & 15) >= 4) {
                    this.drawTile(0, 141, 0, 0, 0, 67, 57, 22, 7);
                }

                this.drawTile(54, 141, 0, 0, 0, 89, ((mya.stateTimer & 4) != 0 ? 57 + (4 - (mya.stateTimer & 3)) : 57 + (mya.stateTimer & 3)), 7, 5);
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
                if ((mya.stateTimer & 1) == 0) {
                    // A queued state is applied one update after it was set, so the frame that
                    // queued it still draws.
                    if (this.pendingAction != 0) {
                        this.setState(this.pendingAction);
                        this.pendingAction = 0;
                        break;
                    }
                    if (mya.firstRun) {
                        mya.firstRun = false;
                        this.pendingAction = 16;
                        break;
                    }
                    // The damage sequence counts down from 6: 6 buzzes and plays the sound, 5-2
                    // shake the background 2 pixels in four directions, and 1 redraws and lowers
                    // stats[5]. Each step replaces a whole game update.
                    if (this.pendingEffect > 0) {
                        switch(this.pendingEffect) {
                            case 1:
                                this.drawScrolledBg(0, 0);
                                this.setHealth(mya.stats[5] - 1, false);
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
                                    mya.music[3].play();
                                }
                                break;
                            default:
                                break;
                        }

                        this.drawSprite(2, 24, 9);
                        redraw = true;
                        --this.pendingEffect;
                        break;
                    }
                    if (this.levelComplete) {
                        this.advanceLevel(false);
                        this.levelComplete = false;
                        break;
                    }
                    // 3840 keeps bits 8-11. 256 moves scenery 0 off to x -100, 512 brings it back
                    // from 300, and 768 sets the spawn pause from the command just consumed, which
                    // is eventIndex - 1.
                    switch(mya.queuedCommand & 3840) {
                        case 256:
                            mya.setSpriteMove(7, 0, -100, Midlet.sceneryData[mya.worldIndex][0][2], 512);
                            mya.queuedCommand = 0;
                            break;
                        case 512:
                            this.setSpritePos(7, 0, 300, Midlet.sceneryData[mya.worldIndex][0][2]);
                            mya.setSpriteMove(7, 0, Midlet.sceneryData[mya.worldIndex][0][1], Midlet.sceneryData[mya.worldIndex][0][2], 512);
                            mya.queuedCommand = 0;
                            break;
                        case 768:
                            this.spawnDelay = Midlet.levelEvents[mya.levelIndex][mya.eventIndex - 1][1];
                            mya.queuedCommand = 0;
                            break;
                        default:
                            break;
                    }

                    this.updateGame();
                    ++mya.tickCount;
                } else {
                    this.drawGame();
                    redraw = true;
                }

                ++mya.stateTimer;
                break;
            case 15:
                if (mya.stateTimer == 0) {
                    mya.screenGraphics.setClip(0, 0, 101, 64);
                    mya.screenGraphics.fillRect(0, 0, 101, 64);
                    mya.screenGraphics.setColor(0);
                    mya.screenGraphics.setFont(Font.getFont(64, 0, 8));
                    mya.screenGraphics.drawString("This game is not\nregistered for your\nphone. Please visit\nwww.vendor.example\nto buy your own\ncopy.", 0, 0, 20);
                }

                ++mya.stateTimer;
                break;
            default:
                break;
        }

        if (redraw) {
            // The screen is slightly wider than the 96-pixel buffer, so the buffer is drawn 2
            // pixels in.
            mya.screenGraphics.drawImage(mya.backBuffer, 2, 0, 20);
        }

    }

    public void paint(Graphics graphics) {
        mya.screenGraphics = graphics;
    }

    /**
     * Setting the current state again is ignored, so previousState is not lost.
     */
    public void setState(int state) {
        if (mya.gameState == state) {
            return;
        }

        mya.previousState = mya.gameState;
        mya.gameState = state;
        switch(mya.gameState) {
            case 3:
                this.drawSprite(0, 0, 0);
                this.openMenu(0);
                // Continue is greyed out when no game has progressed (tickCount 0 or below); the
                // pause menu always allows it.
                if (mya.tickCount > 0) {
                    mya.menuFlags[0] = 0;
                } else {
                    mya.menuFlags[0] = 1;
                }
                break;
            case 4:
                this.openMenu(1);
                mya.menuFlags[0] = 0;
                break;
            case 5:
                // -1 clears the menu so handleMenuKey returns -1 during play.
                this.openMenu(-1);
                mya.bufferGraphics.setColor(0);
                break;
            // States 7-9 show successive 64-pixel bands of image 41, and each key press moves on
            // to the next.
            case 7:
                mya.screenGraphics.drawImage(mya.images[41], 2, 0, 20);
                break;
            case 8:
                mya.screenGraphics.drawImage(mya.images[41], 2, -64, 20);
                break;
            case 9:
                mya.screenGraphics.drawImage(mya.images[41], 2, -128, 20);
                break;
            case 10:
                mya.screenGraphics.drawImage(mya.images[42], 2, 0, 20);
                break;
            case 11:
                mya.screenGraphics.drawImage(mya.images[30], 2, -64, 20);
                // This pause blocks whichever thread called setState for 2 s.
                this.pause(2000);
                break;
            case 12:
                mya.screenGraphics.drawImage(mya.images[43], 2, 0, 20);
                this.pause(2000);
                break;
            case 16:
                mya.screenGraphics.drawImage(mya.images[0], 2, -64, 20);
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
        if (keyCode == -12) {
            this.setState(17);
        } else {
            switch(mya.gameState) {
                case 0:
                    break;
                case 2:
                    if (keyCode == -4) {
                        this.setState(3);
                    }
                    break;
                case 3:
                case 4:
                    // The result is an item id from MenuString, not a cursor position.
                    switch(this.handleMenuKey(keyCode)) {
                        case 0:
                            if (mya.pendingSlot >= 0) {
                                this.startLevel(false);
                            }

                            this.setState(5);
                            break;
                        case 1:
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
                        case 6:
                            this.setState(2);
                            break;
                        case 7:
                            mya.hardMode = 1 - mya.hardMode;
                            this.saveGame();
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // Keys '1'-'9' except '5' pick a direction, '5', '0' and -11 fire, and '#' and
                    // '*' reload.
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
                            this.onPlayerHit();
                            break;
                        case 42:
                            this.onPlayerHit();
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
                case 11:
                    this.pendingAction = 0;
                    this.setState(4);
                    this.pendingAction = 0;
                    break;
                case 12:
                    this.setState(3);
                    break;
                case 13:
                    this.drawWorldMap();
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
                    this.setState(mya.previousState);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * dirCommand is left set on release, so a quick tap still moves the crosshair once before
     * updateGame clears it.
     */
    protected void keyReleased(int keyCode) {
        if (mya.gameState == 5) {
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

    public void initMenu() {
        mya.smallFont = Font.getFont(64, 0, 0);
        mya.boldFont = Font.getFont(64, 1, 0);
        mya.menuIndex = -1;
        mya.menuCursor = -1;
        mya.menuScrollOffset = 0;
        mya.menuSlideSteps = 0;
        mya.menuOpening = false;
        mya.menuRedraw = false;
    }

    public void openMenu(int menu) {
        if (menu >= 0 && menu < mya.menuLayouts.length) {
            mya.menuIndex = menu;
            mya.menuCursor = 1;
            mya.menuScrollOffset = 0;
            mya.menuSlideSteps = 4;
            mya.menuOpening = true;
        } else {
            mya.menuIndex = -1;
        }
    }

    /**
     * row is relative to the cursor (-2..2) and wraps around the layout once.
     */
    private void drawMenuItem(int row) {
        int item = mya.menuCursor + row;
        if (item < 0) {
            item += mya.menuLayouts[mya.menuIndex].length;
        } else if (item >= mya.menuLayouts[mya.menuIndex].length) {
            item -= mya.menuLayouts[mya.menuIndex].length;
        }

        mya.bufferGraphics.drawString(mya.MenuString[mya.menuLayouts[mya.menuIndex][item]], 5, 31 + 13 * row + mya.menuScrollOffset, 20);
        byte flags = mya.menuFlags[mya.menuLayouts[mya.menuIndex][item]];
        // Bit 1 greys the whole row with two 44-pixel tiles.
        if ((flags & 1) > 0) {
            this.drawTile(0, 128, 0, 0, 0, 4, 30 + 13 * row + mya.menuScrollOffset, 44, 13);
            this.drawTile(0, 128, 0, 0, 0, 48, 30 + 13 * row + mya.menuScrollOffset, 44, 13);
        }

        if ((flags & 6) > 0) {
            if ((flags & 2) > 0) {
                this.drawTile(55, 128, 0, 0, 0, 75, 31 + 13 * row + mya.menuScrollOffset, 12, 10);
            } else {
                this.drawTile(44, 128, 0, 0, 0, 75, 31 + 13 * row + mya.menuScrollOffset, 11, 11);
            }
        }

    }

    public void drawMenu() {
        if ((mya.menuOpening || mya.menuRedraw) && mya.menuIndex >= 0) {
            if (mya.menuOpening) {
                this.drawTile(22, 141, 0, 0, 0, 57, 57, 32, 7);
                this.drawTile(54, 141, 0, 0, 0, 89, 58, 7, 5);
            }

            if (mya.menuSlideSteps != 0) {
                // The opening slide narrows the clip around the centre. For example, 4 steps gives
                // x 48, width 4, and 0 steps the full panel.
                mya.bufferGraphics.setClip(4 + 11 * mya.menuSlideSteps, 0, 92 - 22 * mya.menuSlideSteps, 64);
            }

            if (mya.menuOpening) {
                mya.bufferGraphics.setColor(16777215);
                mya.bufferGraphics.fillRect(5, 3, 88, 53);
                mya.bufferGraphics.setColor(0);
                mya.bufferGraphics.drawRect(4, 2, 89, 54);
                mya.bufferGraphics.drawRect(4, 2, 90, 55);
                mya.bufferGraphics.setColor(0);
                mya.bufferGraphics.drawString(mya.menuTitles[mya.menuIndex], 5, 4, 20);
                mya.bufferGraphics.setColor(0);
                mya.bufferGraphics.drawLine(5, 16, 92, 16);
                mya.menuRedraw = true;
            }

            if (mya.menuRedraw) {
                mya.bufferGraphics.clipRect(5, 17, 88, 39);
                if (!mya.menuOpening) {
                    // Fills with the colour the previous redraw left, which is white from the
                    // highlighted item.
                    mya.bufferGraphics.fillRect(0, 0, 96, 64);
                }

                mya.menuOpening = false;
                mya.bufferGraphics.setColor(0);
                mya.bufferGraphics.fillRect(5, 30 + mya.menuScrollOffset, 88, 13);
                mya.bufferGraphics.setColor(0);
                mya.bufferGraphics.setFont(mya.smallFont);
                this.drawMenuItem(-1);
                this.drawMenuItem(1);
                if (mya.menuScrollOffset > 0) {
                    this.drawMenuItem(-2);
                }

                if (mya.menuScrollOffset < 0) {
                    this.drawMenuItem(2);
                }

                mya.bufferGraphics.setFont(mya.boldFont);
                mya.bufferGraphics.setColor(16777215);
                this.drawMenuItem(0);
                // After a move, the list slides 4 pixels per frame from ±12 back to 0, so redraws
                // continue for three more frames.
                if (mya.menuScrollOffset != 0) {
                    if (mya.menuScrollOffset > 0) {
                        mya.menuScrollOffset -= 4;
                    } else {
                        mya.menuScrollOffset += 4;
                    }
                } else {
                    mya.menuRedraw = false;
                }
            }

            if (mya.menuSlideSteps != 0) {
                // Keeps repainting the whole panel until the slide has finished.
                mya.menuOpening = true;
                --mya.menuSlideSteps;
            }

            mya.bufferGraphics.setClip(0, 0, 96, 64);
        }
    }

    public void toggleSound() {
        // 6 - value swaps 2 and 4, the two icon states.
        mya.menuFlags[1] = (byte)(6 - mya.menuFlags[1]);
        mya.menuRedraw = true;
    }

    public void toggleVibration() {
        mya.menuFlags[2] = (byte)(6 - mya.menuFlags[2]);
        mya.menuRedraw = true;
    }

    public void toggleMode() {
        if ((mya.menuFlags[7] & 8) == 0) {
            mya.MenuString[7] = "Mode : Elite";
            mya.menuFlags[7] = 8;
        } else {
            mya.MenuString[7] = "Mode : Recruit";
            mya.menuFlags[7] = 0;
        }

        mya.menuRedraw = true;
    }

    protected int handleMenuKey(int keyCode) {
        if (mya.menuIndex < 0) {
            return -1;
        } else {
            switch(keyCode) {
                case -60:
                    ++mya.menuCursor;
                    if (mya.menuCursor >= mya.menuLayouts[mya.menuIndex].length) {
                        mya.menuCursor = 0;
                    }

                    mya.menuRedraw = true;
                    // The offset starts the scroll from the old row position so the list slides
                    // into place.
                    mya.menuScrollOffset = 12;
                    break;
                case -59:
                    --mya.menuCursor;
                    if (mya.menuCursor < 0) {
                        mya.menuCursor = mya.menuLayouts[mya.menuIndex].length - 1;
                    }

                    mya.menuRedraw = true;
                    mya.menuScrollOffset = -12;
                    break;
                case -4:
                    byte item = mya.menuLayouts[mya.menuIndex][mya.menuCursor];
                    // Greyed-out items do nothing and report -1.
                    if ((mya.menuFlags[item] & 1) > 0) {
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

    public void startLevel(boolean newGame) {
        // A null image 2 means the gameplay images were never loaded. They are only marked here
        // and are read by the load pass that ends loadWorld.
        if (mya.images[2] == null) {
            for(int image = 2; image < 33; ++image) {
                this.drawSprite(image, 0);
            }

            // Melody 0 is played only in initGame, so it is dropped once play begins.
            mya.music[0] = null;
        }

        // A saved slot resumes with the saved stats. A new game, or the first start, restores the
        // defaults and resets the results counters.
        if (mya.pendingSlot >= 0 && !newGame) {
            this.resetLevel(false);
            this.startTime = System.currentTimeMillis();
            this.loadLevel(mya.pendingSlot);
        } else if (mya.tickCount < 0 || newGame) {
            System.arraycopy(mya.defaultStats, 0, mya.stats, 0, mya.defaultStats.length);
            this.resetLevel(true);
            mya.tickCount = 0;
            mya.cameraX = 0;
            mya.scrollPos = 0;
            mya.scrollStart = 0;
            mya.scrollTarget = 0;
            this.shotCount = 0;
            this.hitCount = 0;
            this.damageCount = 0;
            this.missCount = 0;
            this.totalStat = 0;
            this.startTime = System.currentTimeMillis();
            this.loadLevel(0);
        }

        mya.pendingSlot = -1;
    }

    public void resetLevel(boolean fromDefaults) {
        this.pendingEffect = 0;
        this.reloadTimer = 0;
        this.recoilTimer = 0;
        this.fireHeld = false;
        this.shootingNow = false;
        this.charged = false;
        if (fromDefaults) {
            this.setHealth(mya.defaultStats[5], false);
            mya.stats[7] = mya.defaultStats[7];
        } else {
            this.setHealth(mya.stats[5], false);
        }

        // The crosshair starts below the screen with transitioning set, so startShakeUp can slide
        // it up into view.
        mya.shakeX = 36;
        mya.shakeY = 85;
        this.transitioning = true;
        this.startShakeUp();
    }

    /**
     * Runs only when the world changes, so levels within one world keep their images and scenery.
     */
    public void loadWorld(int world) {
        if (mya.worldIndex != world) {
            this.scrollStep = 0;
            mya.cameraX = 0;
            mya.scrollPos = 0;
            mya.scrollStart = 0;
            mya.scrollTarget = 0;
            mya.worldIndex = world;
            // 32 is the starting height of the black bars around the world and level card drawn in
            // drawGame.
            mya.shakeAmount = 32;

            // Images 33-69 are marked unneeded first; the wanted ones are marked again below
            // before the single load pass.
            for(int image = 33; image < 70; ++image) {
                this.drawSprite(image, 1);
            }

            // Only enemy types that appear in this world's levels keep their images
            for(int type = 0; type < Midlet.enemyTypes.length; ++type) {
                boolean used = false;

                // Scans the current level and the following levels while they stay in this world,
                // stopping early once the type is found.
                for(int level = mya.levelIndex; level < Midlet.levelFlags.length && (Midlet.levelFlags[level] & 7) == mya.worldIndex && !used; ++level) {
                    for(int event = 0; event < Midlet.levelEvents[level].length; ++event) {
                        if ((Midlet.levelEvents[level][event][0] & 31) == type) {
                            used = true;
                        }
                    }
                }

                if (used) {
                    for(int frame = 0; frame < Midlet.enemyTypes[type][4]; ++frame) {
                        this.drawSprite(Midlet.enemyTypes[type][0] + frame, 0);
                    }

                    for(int slot = 0; slot < mya.sprites[type].length; ++slot) {
                        this.initSprite(type, slot);
                    }
                } else {
                    // Flags 0 mean slots of unused types are never updated, drawn or hit-tested.
                    for(int slot = 0; slot < mya.sprites[type].length; ++slot) {
                        mya.sprites[type][slot][0] = 0;
                    }
                }
            }

            for(int slot = 0; slot < mya.sprites[7].length; ++slot) {
                mya.sprites[7][slot][0] = 0;
            }

            for(int index = 0; index < Midlet.sceneryData[mya.worldIndex].length; ++index) {
                this.spawnSprite(index);
            }

            this.drawSprite(33 + mya.worldIndex, 0);
            // Image 41 is marked only in world 0, 42 only in world 4 and 43 only in world 7. They
            // back the picture states 7-9, 10 and 12.
            switch(world) {
                case 0:
                    this.drawSprite(41, 0);
                    break;
                case 4:
                    this.drawSprite(42, 0);
                    break;
                case 7:
                    this.drawSprite(43, 0);
                    break;
                default:
                    break;
            }

            this.drawSprite(0, 2);
        }
    }

    /**
     * Order matters: levelIndex must be set before loadWorld, whose enemy scan starts from it.
     */
    void loadLevel(int level) {
        int previousWorld = mya.worldIndex;
        int previousLevel = mya.levelIndex;
        mya.levelIndex = level;
        this.loadWorld(Midlet.levelFlags[mya.levelIndex] & 7);
        if (mya.levelIndex != previousLevel) {
            this.pendingRecenter = true;
        }

        mya.eventIndex = 0;
        mya.scrollStart = mya.scrollPos;
        // Level bits 3-4 give the scroll target in screens. For example, 2 gives 512, which puts
        // cameraX at 512 * 96 >> 8 = 192.
        mya.scrollTarget = (Midlet.levelFlags[mya.levelIndex] & 24) >> 3 << 8;
        this.fireHeld = false;
        this.dirHeld = false;
        this.dirCommand = 0;
        // Lowers the crosshair while the camera scrolls. updateGame raises it again when the
        // scroll ends.
        this.startShakeDown();
        this.scrollStep = 1;
        this.killCount = 0;
        this.spawnCount = 0;
        this.spawnDelay = 5;

        // length - 1 leaves scenery (type 7) alone. For enemies, this clears bits 2 and 4, so
        // every enemy starts hidden.
        for(int type = 0; type < mya.sprites.length - 1; ++type) {
            for(int slot = 0; slot < mya.sprites[type].length; ++slot) {
                this.setSpriteActive(type, slot, true);
            }
        }

        for(int i = 0; i < mya.effects.length; ++i) {
            mya.effects[i][0] = 0;
        }

        for(int i = 0; i < mya.particles.length; ++i) {
            mya.particles[i][0] = 0;
        }

        // Saving at each level start makes a crash or exit resume from the current world.
        this.saveGame();
        switch(mya.levelIndex) {
            case 0:
                this.pendingAction = 7;
                break;
            case 12:
                this.pendingAction = 10;
                break;
            default:
                break;
        }

    }

    public void drawStageIcon(int icon, int x, int y) {
        // Icons are 8-pixel cells along y 190 of image 30. Icon 7 is cut to 2 pixels wide.
        mya.screenGraphics.setClip(x, y, icon == 7 ? 2 : 7, 13);
        mya.screenGraphics.drawImage(mya.images[30], x - (0 + icon * 8), y - 190, 20);
    }

    public void playWipe() {
        int delay = 0;

        // Interlaced reveal: every fourth row in four passes, starting at rows 0, 2, 1 and 3. Step
        // 47 belongs to two passes and draws two rows.
        for(int step = 0; step <= 62; ++step) {
            if (step <= 15) {
                mya.screenGraphics.setClip(2, step << 2, 96, 1);
                mya.screenGraphics.drawImage(mya.backBuffer, 2, 0, 20);
                delay = 1;
            }

            if (step >= 16 && step <= 31) {
                mya.screenGraphics.setClip(2, (step - 16 << 2) + 2, 96, 1);
                mya.screenGraphics.drawImage(mya.backBuffer, 2, 0, 20);
                delay = 1;
            }

            if (step >= 32 && step <= 47) {
                mya.screenGraphics.setClip(2, (step - 32 << 2) + 1, 96, 1);
                mya.screenGraphics.drawImage(mya.backBuffer, 2, 0, 20);
                delay = 1;
            }

            if (step >= 47) {
                mya.screenGraphics.setClip(2, (step - 47 << 2) + 3, 96, 1);
                mya.screenGraphics.drawImage(mya.backBuffer, 2, 0, 20);
                delay = 1;
            }

            this.pause(delay);
        }

        mya.bufferGraphics.setClip(0, 0, 96, 64);
        mya.screenGraphics.setClip(2, 0, 96, 64);
    }

    public void showResults() {
        int delay = 0;
        // Runs entirely on the game thread; the state stays 6 until state 13 is set at the end, so
        // key presses are ignored meanwhile.
        this.pauseGame();
        this.drawSprite(30, 0, 0);
        int accuracy;
        // More shots than hits gives a whole-number percentage, for example 7 hits of 9 shots
        // gives 77. Otherwise, including zero shots, it shows 100.
        if (this.shotCount > this.hitCount) {
            if (this.shotCount <= 0) {
                accuracy = 0;
            } else {
                accuracy = this.hitCount * 100 / this.shotCount;
            }
        } else {
            accuracy = 100;
        }

        long elapsed = System.currentTimeMillis() - this.startTime;
        // Elapsed time as mm:ss that wraps every hour. For example, 754000 ms gives the digits 1,
        // 2, 3, 4, shown as 12:34.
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
        this.drawDigit(64, 53, this.totalStat - this.missCount);
        this.drawDigit(75, 53, this.totalStat);
        this.drawDigit(64, 59, this.damageCount / 10);
        this.drawDigit(69, 59, this.damageCount % 10);
        if (this.SoundOn) {
            mya.music[4].play();
        }

        mya.screenGraphics.setColor(0);

        // Steps 0-16 close black bars from top and bottom, 2 pixels each per step. Steps 17-48
        // scroll the results picture up 2 pixels per step. Steps 49-60 add one icon every 100 ms,
        // and the last one holds for 1 s.
        for(int step = 0; step <= 60; ++step) {
            if (step <= 16) {
                mya.screenGraphics.fillRect(2, 0, 96, step << 1);
                mya.screenGraphics.fillRect(2, 64 - (step << 1), 96, step << 1);
                delay = 15;
            }

            if (step >= 17 && step <= 48) {
                mya.screenGraphics.setClip(3, 64 - (step - 17 << 1), 96, 62);
                mya.screenGraphics.drawImage(mya.images[30], 1, 64 - (step - 17 << 1) - 128, 20);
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

    public void drawBar(int srcY, int y) {
        mya.bufferGraphics.setClip(0, y, 96, 5);
        mya.bufferGraphics.drawImage(mya.images[7], 0, y - srcY, 20);
    }

    public void drawWorldMap() {
        mya.bufferGraphics.fillRect(0, 0, 96, 64);
        mya.bufferGraphics.setClip(0, 0, 96, 28);
        mya.bufferGraphics.drawImage(mya.images[30], 0, 0, 20);
        switch(mya.worldIndex) {
            case 0:
                this.drawBar(6, 31);
                this.drawBar(11, 38);
                this.drawBar(16, 48);
                this.drawBar(21, 55);
                break;
            case 1:
                this.drawBar(27, 31);
                this.drawBar(32, 38);
                this.drawBar(37, 48);
                this.drawBar(42, 55);
                break;
            case 2:
                this.drawBar(48, 34);
                this.drawBar(53, 42);
                this.drawBar(58, 53);
                break;
            case 3:
                this.drawBar(64, 31);
                this.drawBar(69, 40);
                this.drawBar(74, 47);
                this.drawBar(79, 54);
                break;
            case 4:
                this.drawBar(85, 31);
                this.drawBar(90, 38);
                this.drawBar(95, 48);
                this.drawBar(100, 55);
                break;
            case 5:
                this.drawBar(106, 36);
                this.drawBar(111, 48);
                break;
            case 6:
                this.drawBar(117, 29);
                this.drawBar(122, 35);
                this.drawBar(127, 41);
                this.drawBar(132, 47);
                this.drawBar(137, 53);
                this.drawBar(142, 59);
                break;
            case 7:
                this.drawBar(148, 30);
                this.drawBar(153, 38);
                this.drawBar(158, 44);
                this.drawBar(163, 52);
                this.drawBar(168, 58);
                break;
            default:
                break;
        }

        this.playWipe();
    }

    /**
     * The last level of a world (the final level, or one whose successor has other world bits)
     * first shows results. Key presses then lead through states 13 and 14 back here with
     * skipResults true, which clears the counters.
     */
    public void advanceLevel(boolean skipResults) {
        if (mya.levelIndex == Midlet.levelFlags.length - 1 || (Midlet.levelFlags[mya.levelIndex + 1] & 7) != mya.worldIndex) {
            if (!skipResults) {
                this.showResults();
                return;
            }

            this.shotCount = 0;
            this.hitCount = 0;
            this.damageCount = 0;
            this.missCount = 0;
            this.totalStat = 0;
            this.startTime = System.currentTimeMillis();
        }

        // After the final level, tickCount 0 greys out Continue, and state 12 is queued.
        if (mya.levelIndex == Midlet.levelFlags.length - 1) {
            if (this.SoundOn) {
                mya.music[4].play();
            }

            mya.tickCount = 0;
            this.pendingAction = 12;
        } else {
            this.loadLevel(mya.levelIndex + 1);
        }

    }

    public void fireShot(int slot) {
        // Event word layout: bits 0-4 type, bits 5-10 clip index (63 = none), bits 11-14 attached
        // scenery slot (15 = none). A low byte of 255 marks a command instead.
        short event = Midlet.levelEvents[mya.levelIndex][mya.eventIndex][0];
        int type = event & 31;
        if (Midlet.enemyTypes[type][16] != 0) {
            // Types with enemyTypes[type][16] != 0 get flag 8, so they never run the attack timer.
            mya.sprites[type][slot][0] = (short)(mya.sprites[type][slot][0] | 8);
        }

        mya.sprites[type][slot][16] = (short)Midlet.enemyTypes[type][17];
        // Difficulty value grows per level up to level 3 and is fixed after it. Normal: 550 + 125
        // * level, capped at 925. Hard: 700 + 175 * level, capped at 1225. For example, normal
        // level 2 gives 800.
        this.activateSprite(type, slot, Midlet.levelEvents[mya.levelIndex][mya.eventIndex][1], Midlet.levelEvents[mya.levelIndex][mya.eventIndex][2], mya.hardMode != 0 ? (mya.levelIndex > 3 ? 1225 : 700 + mya.levelIndex * 175) : (mya.levelIndex > 3 ? 925 : 550 + mya.levelIndex * 125), (event & 30720) >> 11, (event & 2016) >> 5);
        mya.setSpriteMove(type, slot, Midlet.levelEvents[mya.levelIndex][mya.eventIndex][3], Midlet.levelEvents[mya.levelIndex][mya.eventIndex][4], 1024);
        // Only types with enemyTypes[type][16] == 0 raise spawnCount, which limits how many
        // enemies are alive at once and decides when a level ends.
        if (Midlet.enemyTypes[type][16] == 0) {
            ++this.spawnCount;
        } else if (type != 6) {
            ++this.totalStat;
        }

    }

    public void checkHits(int x, int y) {
        for(int type = 0; type < mya.sprites.length - 1; ++type) {
            for(int slot = 0; slot < mya.sprites[type].length; ++slot) {
                int result = this.hitTest(type, slot, x, y, mya.stats[9]);
                if (result != 0) {
                    if (Midlet.enemyTypes[type][16] == 0) {
                        ++this.hitCount;
                        if (this.SoundOn) {
                            if (result == 1) {
                                mya.music[6].play();
                            } else {
                                mya.music[2].play();
                            }
                        }
                    }

                    switch(Midlet.enemyTypes[type][20]) {
                        case 0:
                            if (mya.stats[5] < mya.stats[4]) {
                                this.setHealth(mya.stats[5] + 1, true);
                                if (this.SoundOn) {
                                    mya.music[6].play();
                                }
                            }
                            break;
                        case 1:
                            this.setHealth(mya.stats[5] - 1, true);
                            ++this.missCount;
                            if (this.SoundOn) {
                                mya.music[3].play();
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
     * Heart blinks for 24 updates. With animate, bonusDir 1 (value not raised) moves image 32 down
     * from y -8 to 62, while 0 moves image 31 up from 54 to -16.
     */
    public void setHealth(int health, boolean animate) {
        byte previous = mya.stats[5];
        mya.stats[5] = (byte)health;
        this.heartTimer = 24;
        if (animate) {
            this.pulseTimer = 36;
            this.bonusDir = health <= previous ? 1 : 0;
        }

    }

    /**
     * Refills rounds to stats[6] and starts the stats[1] reload. charged slides the ammo sprite
     * four times as far and buzzes when the reload ends.
     */
    public void onPlayerHit() {
        this.charged = true;
        mya.stats[7] = mya.stats[6];
        this.reloadTimer = mya.stats[1];
    }

    public void updateGame() {
        // A direction key cancels any snap in progress; moves are ignored while the crosshair is
        // lowered.
        if (this.dirCommand != 0 && !this.transitioning) {
            mya.shakeStep = 0;
            switch(this.dirCommand) {
                case 1:
                    this.shakeCamera(-1, -1);
                    break;
                case 2:
                    this.shakeCamera(0, -1);
                    break;
                case 3:
                    this.shakeCamera(1, -1);
                    break;
                case 4:
                    this.shakeCamera(-1, 0);
                    break;
                case 6:
                    this.shakeCamera(1, 0);
                    break;
                case 7:
                    this.shakeCamera(-1, 1);
                    break;
                case 8:
                    this.shakeCamera(0, 1);
                    break;
                case 9:
                    this.shakeCamera(1, 1);
                    break;
                default:
                    break;
            }
        }

        if (!this.dirHeld) {
            this.dirCommand = 0;
        }

        if (this.scrollStep > 0) {
            // Camera scroll in 1/256 units of one 96-pixel screen. For example, going from 0 to
            // 256 at entry 24 (134) gives scrollPos 134 and cameraX 50.
            mya.scrollPos = mya.scrollStart + ((mya.scrollTarget - mya.scrollStart) * easeTable[this.scrollStep >> 8] >> 8);
            mya.cameraX = mya.scrollPos * 96 >> 8;
            // +512 advances two table entries per update, so every scroll takes 24 updates
            // whatever its distance.
            this.scrollStep += 512;
            // A scroll to the same position ends at once. Either way, the crosshair rises only
            // once the camera has stopped.
            if (this.scrollStep >> 8 >= easeTable.length || mya.scrollTarget == mya.scrollStart) {
                mya.scrollPos = mya.scrollTarget;
                mya.cameraX = mya.scrollPos * 96 >> 8;
                this.scrollStep = 0;
                this.startShakeUp();
                this.pendingRecenter = false;
            }
        }

        this.shootingNow = false;
        if (this.reloadTimer <= 0) {
            // shakeY < 52 blocks shooting while the crosshair is lowered: the lowered target is
            // 73, while normal control keeps shakeY at 46 or less.
            if (this.fireHeld && mya.stats[7] > 0 && mya.shakeY < 52 && !this.transitioning) {
                if (this.SoundOn) {
                    mya.music[1].play();
                }

                this.shootingNow = true;
                this.reloadTimer = mya.stats[0];
                this.recoilTimer = 1;
                ++this.shotCount;
                --mya.stats[7];
                // With an empty magazine, normal mode reloads by itself; hard mode waits for a
                // reload key.
                if (mya.stats[7] <= 0 && mya.hardMode == 0) {
                    this.onPlayerHit();
                }

                if (this.VibOn) {
                    Vibrator.triggerVibrator(50);
                }
            }
        } else {
            --this.reloadTimer;
            if (this.charged && this.reloadTimer == 0) {
                this.charged = false;
                if (this.VibOn) {
                    Vibrator.triggerVibrator(100);
                }
            }
        }

        // Events are consumed strictly in order and the list halts while a pendingAction waits.
        // One blocked spawn therefore delays every later event.
        if (mya.eventIndex < Midlet.levelEvents[mya.levelIndex].length && this.pendingAction == 0) {
            short event = Midlet.levelEvents[mya.levelIndex][mya.eventIndex][0];
            if ((event & 255) == 255) {
                // A command waits until the previous one has been executed and cleared by
                // updateState.
                if (mya.queuedCommand == 0) {
                    mya.queuedCommand = event;
                    ++mya.eventIndex;
                }
            } else {
                int type = event & 31;
                // Spawning waits for the title card to close (shakeAmount 0) and keeps live
                // enemies below levelFlags bits 5-6, a limit of 0-3.
                if (mya.shakeAmount == 0 && this.spawnCount - this.killCount < (Midlet.levelFlags[mya.levelIndex] & 96) >> 5) {
                    if (this.spawnDelay > 0) {
                        --this.spawnDelay;
                    } else {
                        int freeSlot = 127;
                        if (Midlet.enemyTypes[type][20] != -1) {
                            this.spawnDelay = 0;
                        } else {
                            // Types with enemyTypes[type][20] == -1 add a pause of 4 updates per
                            // allowed enemy before the next spawn; other types add none.
                            this.spawnDelay = ((Midlet.levelFlags[mya.levelIndex] & 96) >> 5) << 2;
                        }

                        // Pick a free slot, unless a sprite already stands at the event's target
                        for(int slot = 0; slot < mya.sprites[type].length; ++slot) {
                            if ((mya.sprites[type][slot][0] & 2) == 0) {
                                freeSlot = slot;
                            } else if (Midlet.levelEvents[mya.levelIndex][mya.eventIndex][3] == mya.sprites[type][slot][4] && Midlet.levelEvents[mya.levelIndex][mya.eventIndex][4] == mya.sprites[type][slot][5]) {
                                // 100 is never a valid slot, so the event is held rather than
                                // stacking two sprites on one target.
                                freeSlot = 100;
                                slot = 100;
                            }
                        }

                        // 127 also means no free slot, so the event stays until one frees up.
                        if (freeSlot < mya.sprites[type].length) {
                            // Type 6 is skipped while stats[5] is at stats[4], but the event is
                            // still consumed.
                            if (type != 6 || mya.stats[5] < mya.stats[4]) {
                                this.fireShot(freeSlot);
                            }

                            ++mya.eventIndex;
                        }
                    }
                }
            }
        }

        for(int type = 0; type < mya.sprites.length; ++type) {
            for(int slot = 0; slot < mya.sprites[type].length; ++slot) {
                this.updateSprite(type, slot);
            }
        }

        if (this.hitFlash > 0) {
            --this.hitFlash;
        }

        if (this.pulseTimer > 0) {
            --this.pulseTimer;
        }

        // Every fourth tick a zero move reruns the snap search, so the crosshair can settle on a
        // target without any key.
        if ((mya.tickCount & 3) == 0) {
            this.shakeCamera(0, 0);
        }

        this.updateShake();
        // While a new level is scrolling in, the bars shrink to 9 pixels and hold there.
        // Afterwards they shrink by 1 per update. Above 9 they close 3 faster, so 32 falls to 8 or
        // 9 within eight updates.
        if (this.pendingRecenter && mya.shakeAmount < 9) {
            ++mya.shakeAmount;
        }

        if (mya.shakeAmount > 0) {
            if (!this.pendingRecenter) {
                --mya.shakeAmount;
            }

            if (mya.shakeAmount > 9) {
                mya.shakeAmount -= 3;
            }
        }

        if (this.recoilTimer > 0) {
            this.recoilTimer += mya.stats[2];
            if (this.recoilTimer > 5) {
                this.recoilTimer = 0;
            }
        }

        if (this.heartTimer > 0) {
            --this.heartTimer;
        }

        for(int i = 0; i < mya.effects.length; ++i) {
            // Values 64-68 are the growing ring. On reaching 69 it queues pendingEffect 6, which
            // starts the damage sequence in updateState.
            if (mya.effects[i][0] >= 64) {
                if (mya.effects[i][0] - 64 > 4) {
                    this.pendingEffect = 6;
                    mya.effects[i][0] = 0;
                } else {
                    ++mya.effects[i][0];
                }
            } else if (mya.effects[i][0] > 0) {
                ++mya.effects[i][0];
                // Values 1-23 are the warning flash, drawn as images 11-14 (value / 6).
                if (mya.effects[i][0] >= 24) {
                    mya.effects[i][0] = 0;
                }
            }
        }

        for(int i = 0; i < mya.particles.length; ++i) {
            if (mya.particles[i][0] > 0) {
                --mya.particles[i][0];
            }
        }

        // Losing: counters are reset and play restarts at the first level of the current world,
        // found by walking back while the previous level has the same world bits.
        if (mya.stats[5] <= 0) {
            if (this.SoundOn) {
                mya.music[5].play();
            }

            this.resetLevel(true);

            int level;
            for(level = mya.levelIndex; level > 0 && (Midlet.levelFlags[level - 1] & 7) == mya.worldIndex; --level) {
            }

            this.loadLevel(level);
            this.pendingRecenter = true;
            this.pulseTimer = 0;
            this.shotCount = 0;
            this.hitCount = 0;
            this.damageCount = 0;
            this.missCount = 0;
            this.totalStat = 0;
            this.pendingAction = 11;
        }

        // pulseTimer must run out first so the last pickup animation finishes before the level
        // ends.
        if (this.killCount >= this.spawnCount && mya.eventIndex >= Midlet.levelEvents[mya.levelIndex].length && this.pulseTimer <= 0) {
            this.levelComplete = true;
        }

    }

    public void drawGame() {
        this.drawScrolledBg(0, this.shootingNow ? -1 : 0);

        int index;
        for(index = 0; index < mya.sprites[7].length; ++index) {
            this.drawSpritePass(7, index, 1);
        }

        for(index = 0; index < 7; ++index) {
            for(int slot = 0; slot < mya.sprites[index].length; ++slot) {
                this.drawSpritePass(index, slot, 0);
            }
        }

        for(index = 0; index < mya.sprites[7].length; ++index) {
            this.drawSpritePass(7, index, 2);
        }

        if (this.hitFlash > 0 && (this.hitFlash & 4) != 0) {
            this.drawSprite(15, this.hintX, this.hintY);
        }

        if (this.pulseTimer > 0) {
            this.drawSprite(31 + this.bonusDir, 34, this.bonusDir != 0 ? 32 - this.pulseTimer << 1 : this.pulseTimer - 9 << 1);
        }

        if (mya.shakeAmount > 0) {
            if (!mya.clipDefault) {
                mya.bufferGraphics.setClip(0, 0, 96, 64);
                mya.clipDefault = true;
            }

            mya.bufferGraphics.setColor(0);
            mya.bufferGraphics.fillRect(28, 29, 39, 11);
            mya.bufferGraphics.setColor(16777215);
            mya.bufferGraphics.drawRect(28, 29, 39, 11);
            this.drawTile(44, 0, 7, 0, 0, 31, 32, 28, 5);
            this.drawDigit(53, 32, mya.worldIndex + 1);
            // Levels are numbered 1-3 within each world.
            this.drawDigit(60, 32, mya.levelIndex % 3 + 1);
            mya.bufferGraphics.setColor(0);
            mya.bufferGraphics.fillRect(0, 0, 96, mya.shakeAmount);
            mya.bufferGraphics.fillRect(0, 64 - mya.shakeAmount, 96, mya.shakeAmount);
        }

        // Rounds at or below stats[8] blink, and an empty magazine shows image 29 blinking.
        if (mya.stats[7] > 0) {
            if (mya.stats[7] > mya.stats[8] || (mya.tickCount & 2) == 0) {
                this.drawSprite(16 + mya.stats[7] - 1, 18 + (this.charged ? this.reloadTimer << 2 : this.reloadTimer), 55);
            }
        } else if ((mya.tickCount & 2) == 0) {
            this.drawSprite(29, 18, 55);
        }

        if (this.recoilTimer > 0) {
            this.drawSprite(16, 18 - (this.recoilTimer >> 1), 55 - (this.recoilTimer << 1));
        }

        if (this.heartTimer == 0 || (mya.tickCount & 2) == 0) {
            this.drawSprite(24 + mya.stats[5] - 1, 0, 55);
        }

        if (mya.shakeY < 64) {
            int jitter = this.shootingNow ? 1 : 0;
            // Crosshair frames pulse 3, 4, 5, 6, 6, 5, 4, 3 over 8 ticks. It is hidden once
            // lowered past y 64.
            switch(mya.tickCount & 7) {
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

            this.drawSprite(index, mya.shakeX + mya.jitterOffsets[jitter][0][mya.tickCount & 15], mya.shakeY + mya.jitterOffsets[jitter][1][mya.tickCount & 15]);
        }

        for(int i = 0; i < 4; ++i) {
            if (mya.effects[i][0] > 0) {
                if (mya.effects[i][0] >= 64) {
                    int radius = mya.effects[i][0] - 64;
                    // The ring is centred on the effect point with a radius of 8 pixels per step.
                    mya.bufferGraphics.drawArc(mya.effects[i][1] - (radius << 3), mya.effects[i][2] - (radius << 3), radius << 4, radius << 4, 0, 360);
                } else {
                    this.drawSprite(11 + mya.effects[i][0] / 6, mya.effects[i][1], mya.effects[i][2]);
                }
            }
        }

        for(int i = 0; i < 4; ++i) {
            if (mya.particles[i][0] > 0) {
                // Particles count down from 4, drawing images 11 to 8.
                this.drawSprite(7 + mya.particles[i][0], mya.particles[i][1], mya.particles[i][2]);
            }
        }

    }

    /**
     * Scenery uses flag 8 so it never runs the attack timer. Its image, position and draw layer
     * come from sceneryData fields 0-3.
     */
    public void spawnSprite(int index) {
        mya.sprites[7][index][0] = 8;
        mya.sprites[7][index][17] = Midlet.sceneryData[mya.worldIndex][index][0];
        mya.sprites[7][index][18] = 63;
        mya.sprites[7][index][19] = Midlet.sceneryData[mya.worldIndex][index][3];
        this.drawSprite(mya.sprites[7][index][17], 0);
        this.placeScenery(index, Midlet.sceneryData[mya.worldIndex][index][1], Midlet.sceneryData[mya.worldIndex][index][2]);
        mya.sprites[7][index][8] = 0;
        mya.sprites[7][index][14] = 0;
        mya.sprites[7][index][1] = 15;
    }

    /**
     * setSpriteActive in loadLevel hides these again; here the slot only gets its image and
     * neutral motion and frame values.
     */
    public void initSprite(int type, int slot) {
        mya.sprites[type][slot][0] = 1;
        mya.sprites[type][slot][17] = (short) Midlet.enemyTypes[type][0];
        mya.sprites[type][slot][19] = 0;
        this.activateSprite(type, slot, 0, 0, 1, 15, 63);
        mya.setSpriteMove(type, slot, 0, 0, 32767);
        mya.setSpriteFrame(type, slot, 0);
        mya.setSpriteFade(type, slot, 0, 32767);
        mya.sprites[type][slot][8] = 0;
        mya.sprites[type][slot][14] = 0;
        mya.sprites[type][slot][1] = 15;
    }

    public void placeScenery(int index, int x, int y) {
        mya.sprites[7][index][0] = (short)(mya.sprites[7][index][0] | 2);
        mya.sprites[7][index][0] = (short)(mya.sprites[7][index][0] & 65531);
        this.setSpritePos(7, index, x, y);
        mya.setSpriteMove(7, index, x, y, 32767);
        mya.setSpriteFrame(7, index, 0);
        mya.setSpriteFade(7, index, 0, 32767);
    }

    /**
     * Field map, as used below:
     */
    public void activateSprite(int type, int slot, int x, int y, int speed, int attached, int clip) {
        mya.sprites[type][slot][0] = (short)(mya.sprites[type][slot][0] | 2);
        // 65531 is every bit except 4, so re-activating also cancels a pending removal.
        mya.sprites[type][slot][0] = (short)(mya.sprites[type][slot][0] & 65531);
        this.setSpritePos(type, slot, x, y);
        mya.setSpriteFrame(type, slot, 0);
        mya.sprites[type][slot][1] = (short)attached;
        mya.sprites[type][slot][13] = (short) Midlet.enemyTypes[type][18];
        mya.sprites[type][slot][18] = (short)clip;
        if ((mya.sprites[type][slot][0] & 8) == 0) {
            mya.sprites[type][slot][14] = 1;
            // Attack step scales the difficulty value by the type's rate in 1/1024 units. For
            // example, 800 * 64 >> 10 = 50.
            mya.sprites[type][slot][15] = (short)(speed * Midlet.enemyTypes[type][19] >> 10);
        }

        mya.setSpriteFade(type, slot, Midlet.enemyTypes[type][3], Midlet.enemyTypes[type][5]);
    }

    public static void setSpriteMove(int type, int slot, int targetX, int targetY, int speed) {
        // The move is a no-op when the target already equals the position, leaving any running
        // move untouched.
        if (mya.sprites[type][slot][4] != targetX || mya.sprites[type][slot][5] != targetY) {
            // Progress starts at 1, not 0, because 0 means "not moving" in updateSprite and
            // setSpritePos.
            mya.sprites[type][slot][8] = 1;
            mya.sprites[type][slot][2] = mya.sprites[type][slot][4];
            mya.sprites[type][slot][3] = mya.sprites[type][slot][5];
            mya.sprites[type][slot][6] = (short)targetX;
            mya.sprites[type][slot][7] = (short)targetY;
            mya.sprites[type][slot][9] = (short)speed;
        }
    }

    public void setSpritePos(int type, int slot, int x, int y) {
        mya.sprites[type][slot][8] = 0;
        mya.sprites[type][slot][4] = (short)x;
        mya.sprites[type][slot][5] = (short)y;
    }

    public static void setSpriteFrame(int type, int slot, int frame) {
        mya.sprites[type][slot][10] = (short)(frame << 8);
    }

    public static void setSpriteFade(int type, int slot, int targetFrame, int speed) {
        mya.sprites[type][slot][11] = (short)(targetFrame << 8);
        mya.sprites[type][slot][12] = (short)speed;
    }

    /**
     * Despite the parameter name, true clears bits 2 and 4, so the sprite is hidden, no longer
     * updated and no longer hittable. false only sets bit 4, which blocks hits and attacks while a
     * fade finishes.
     */
    public void setSpriteActive(int type, int slot, boolean active) {
        if (active) {
            // 65529 is every bit except 2 and 4.
            mya.sprites[type][slot][0] = (short)(mya.sprites[type][slot][0] & 65529);
        } else {
            mya.sprites[type][slot][0] = (short)(mya.sprites[type][slot][0] | 4);
        }

    }

    /**
     * Returns non-zero only when the hit brings hit points to 0 or below. A non-lethal hit only
     * plays the hit frames and resets the attack timer, then returns 0.
     */
    public int hitTest(int type, int slot, int x, int y, int damage) {
        boolean hit = false;
        int result = 0;
        if ((mya.sprites[type][slot][0] & 2) != 0 && (mya.sprites[type][slot][0] & 4) <= 0) {
            // First box, enemyTypes[6..9], is relative to the sprite's screen position. It costs
            // 100 hit points, so any sprite with 100 or fewer falls to one hit there.
            if (x >= mya.sprites[type][slot][4] - mya.cameraX + Midlet.enemyTypes[type][6] && y >= mya.sprites[type][slot][5] + Midlet.enemyTypes[type][7] && x <= mya.sprites[type][slot][4] - mya.cameraX + Midlet.enemyTypes[type][8] && y <= mya.sprites[type][slot][5] + Midlet.enemyTypes[type][9]) {
                // Only sprites that fire set the hint position and can raise stats[5]. Sprites
                // that never fire always report 2.
                if ((mya.sprites[type][slot][0] & 8) == 0) {
                    this.hintX = x - 12;
                    this.hintY = y - 7;
                    // The hint image is drawn 12 left and 7 up from the hit point, clamped so it
                    // never starts off the top-left edge.
                    if (this.hintX < 0) {
                        this.hintX = 0;
                    }

                    if (this.hintY < 0) {
                        this.hintY = 0;
                    }

                    if (mya.stats[5] < mya.stats[4]) {
                        this.hitFlash = 28;
                        ++this.damageCount;
                        this.setHealth(mya.stats[5] + 1, true);
                        result = 1;
                    } else {
                        result = 2;
                    }
                } else {
                    result = 2;
                }

                hit = true;
                mya.sprites[type][slot][16] = (short)(mya.sprites[type][slot][16] - 100);
            }

            // Second box, enemyTypes[10..13], subtracts the shot damage. It can add to the first
            // box's 100 in the same call.
            if (x >= mya.sprites[type][slot][4] - mya.cameraX + Midlet.enemyTypes[type][10] && y >= mya.sprites[type][slot][5] + Midlet.enemyTypes[type][11] && x <= mya.sprites[type][slot][4] - mya.cameraX + Midlet.enemyTypes[type][12] && y <= mya.sprites[type][slot][5] + Midlet.enemyTypes[type][13]) {
                hit = true;
                result = 2;
                mya.sprites[type][slot][16] = (short)(mya.sprites[type][slot][16] - damage);
            }

            if (hit) {
                // Any hit restarts the attack cycle, so being shot delays the sprite's own shot.
                mya.sprites[type][slot][14] = 1;
                if (mya.sprites[type][slot][16] <= 0) {
                    // Lethal hit: jump one frame past the base frame when the type has enough
                    // frames, then fade to its last frame. Bit 4 makes updateSprite remove the
                    // sprite once the fade ends.
                    if (Midlet.enemyTypes[type][3] < Midlet.enemyTypes[type][4] - 1) {
                        mya.setSpriteFrame(type, slot, Midlet.enemyTypes[type][3] + 1);
                    }

                    mya.setSpriteFade(type, slot, Midlet.enemyTypes[type][4] - 1, Midlet.enemyTypes[type][5]);
                    this.setSpriteActive(type, slot, false);
                    // Only types with enemyTypes[type][16] == 0 count as kills. This matches the
                    // spawnCount rule in fireShot, so level completion compares like with like.
                    if (Midlet.enemyTypes[type][16] == 0) {
                        ++this.killCount;
                    }

                    return result;
                }

                // A non-lethal hit shows the frame two past the base and fades back to the base
                // frame.
                if (Midlet.enemyTypes[type][3] < Midlet.enemyTypes[type][4] - 2) {
                    mya.setSpriteFrame(type, slot, Midlet.enemyTypes[type][3] + 2);
                }

                mya.setSpriteFade(type, slot, Midlet.enemyTypes[type][3], Midlet.enemyTypes[type][5]);
            }

            return 0;
        } else {
            return 0;
        }
    }

    public void updateSprite(int type, int slot) {
        if ((mya.sprites[type][slot][0] & 2) == 0) {
            return;
        }

        if (mya.sprites[type][slot][8] > 0) {
            // Eased move: position = start + (target - start) * easeTable[progress >> 8] / 256.
            // Moves end after 48 table entries, so a step of 1024 takes 12 updates and 512 takes
            // 24.
            mya.sprites[type][slot][4] = (short)(mya.sprites[type][slot][2] + ((mya.sprites[type][slot][6] - mya.sprites[type][slot][2]) * easeTable[mya.sprites[type][slot][8] >> 8] >> 8));
            mya.sprites[type][slot][5] = (short)(mya.sprites[type][slot][3] + ((mya.sprites[type][slot][7] - mya.sprites[type][slot][3]) * easeTable[mya.sprites[type][slot][8] >> 8] >> 8));
            mya.sprites[type][slot][8] = (short)(mya.sprites[type][slot][8] + mya.sprites[type][slot][9]);
            // After the last entry, the sprite snaps exactly onto the target so rounding cannot
            // leave it short.
            if (mya.sprites[type][slot][8] >> 8 >= easeTable.length) {
                mya.sprites[type][slot][4] = mya.sprites[type][slot][6];
                mya.sprites[type][slot][5] = mya.sprites[type][slot][7];
                mya.sprites[type][slot][8] = 0;
            }
        }

        // Attack timer: crossing the thresholds spawns a warning flash or the shot itself
        if ((mya.sprites[type][slot][0] & 1) > 0 && (mya.sprites[type][slot][0] & 8) == 0 && (mya.sprites[type][slot][0] & 4) == 0 && mya.sprites[type][slot][14] > 0) {
            // The timer is 12.4 fixed point, so before and after are whole ticks out of 256. With
            // a step of 50 a cycle lasts about 4096 / 50 = 82 updates. The warning comes near
            // update 26 and the shot near update 80.
            int before = mya.sprites[type][slot][14] >> 4;
            mya.sprites[type][slot][14] = (short)(mya.sprites[type][slot][14] + mya.sprites[type][slot][15]);
            int after = mya.sprites[type][slot][14] >> 4;
            // Wrapping happens after before and after were taken, so the threshold crossing at 250
            // is still seen in this update.
            if (after >= 256) {
                mya.sprites[type][slot][14] = 1;
            }

            boolean warn;
            if (Midlet.enemyTypes[type][19] != 64) {
                // Types whose rate is exactly 64 warn later in the cycle, at 160 instead of 80.
                warn = before < 80 && after >= 80;
            } else {
                warn = before < 160 && after >= 160;
            }

            if (warn) {
                // Effect slots form a ring of four. A fifth warning overwrites the oldest one.
                mya.effects[mya.effectIndex][0] = 1;
                // Warnings for sprites near the top edge are placed at y 0 beside the sprite
                // rather than above it.
                if (mya.sprites[type][slot][5] > 11) {
                    mya.effects[mya.effectIndex][1] = (byte)(mya.sprites[type][slot][4] + (Midlet.enemyTypes[type][1] - 12 >> 1) - mya.cameraX);
                    mya.effects[mya.effectIndex][2] = (byte)(mya.sprites[type][slot][5] - 16 + 2);
                } else {
                    mya.effects[mya.effectIndex][1] = (byte)(mya.sprites[type][slot][4] + Midlet.enemyTypes[type][1] - 10 - mya.cameraX);
                    mya.effects[mya.effectIndex][2] = 0;
                }

                mya.effectIndex = mya.effectIndex + 1 & 3;
            } else if (before < 250 && after >= 250) {
                mya.effects[mya.effectIndex][0] = 64;
                mya.effects[mya.effectIndex][1] = (byte)(mya.sprites[type][slot][4] + Midlet.enemyTypes[type][14] - mya.cameraX);
                mya.effects[mya.effectIndex][2] = (byte)(mya.sprites[type][slot][5] + Midlet.enemyTypes[type][15]);
                mya.effectIndex = mya.effectIndex + 1 & 3;
            }
        }

        // The frame moves toward the target frame by the step until their whole parts match. Only
        // then is a sprite that is fading out with bit 4 set removed.
        if (mya.sprites[type][slot][10] >> 8 != mya.sprites[type][slot][11] >> 8) {
            if (mya.sprites[type][slot][10] <= mya.sprites[type][slot][11]) {
                mya.sprites[type][slot][10] = (short)(mya.sprites[type][slot][10] + mya.sprites[type][slot][12]);
            } else {
                mya.sprites[type][slot][10] = (short)(mya.sprites[type][slot][10] - mya.sprites[type][slot][12]);
            }
        } else if ((mya.sprites[type][slot][0] & 4) > 0) {
            this.setSpriteActive(type, slot, true);
        }

        // A non-zero lifetime from enemyTypes[type][18] removes the sprite when it counts down to
        // 0. Zero means no limit.
        if (mya.sprites[type][slot][13] > 0) {
            --mya.sprites[type][slot][13];
            if (mya.sprites[type][slot][13] == 0) {
                this.setSpriteActive(type, slot, true);
            }
        }

        // Adding type and slot to the tick staggers the puffs so sprites do not all emit on the
        // same frame.
        int phase = mya.tickCount + type + slot;
        // (flags & 9) == 1 means an enemy that fires. A puff is only emitted while it stands still
        // on its base frame, and only for types with rate 64.
        if ((mya.sprites[type][slot][0] & 9) == 1 && (phase & 7) == 0 && mya.sprites[type][slot][8] == 0 && Midlet.enemyTypes[type][19] == 64 && mya.sprites[type][slot][10] >> 8 == Midlet.enemyTypes[type][3]) {
            mya.particles[mya.particleIndex][0] = 4;
            mya.particles[mya.particleIndex][1] = (byte)(mya.sprites[type][slot][4] + Midlet.enemyTypes[type][14] - 6 - mya.cameraX);
            mya.particles[mya.particleIndex][2] = (byte)(mya.sprites[type][slot][5] + Midlet.enemyTypes[type][15] - 6);
            mya.particleIndex = mya.particleIndex + 1 & 3;
        }

    }

    /**
     * Layers: scenery with layer 1 is drawn first, then enemies on layer 0, then scenery with
     * layer 2. Attached scenery is drawn with layer 3 behind and layer 4 in front of its enemy.
     */
    public void drawSpritePass(int type, int slot, int layer) {
        if (mya.sprites[type][slot][19] != layer) {
            return;
        }

        if ((mya.sprites[type][slot][0] & 2) == 0) {
            return;
        }

        // Type 6 blinks: it is hidden on 4 of every 8 ticks.
        if (type == 6 && (mya.tickCount & 4) == 0) {
            return;
        }

        if (mya.sprites[type][slot][1] != 15) {
            // Scenery slots keep field 1 at 15, so this recursion goes only one level deep.
            this.drawSpritePass(7, mya.sprites[type][slot][1], 3);
        }

        short clip = mya.sprites[type][slot][18];
        // Clip rectangles from Midlet.clipRects are in world coordinates, so they scroll with the
        // camera like the sprite.
        if (clip != 63) {
            this.drawClipped(mya.sprites[type][slot][17] + (mya.sprites[type][slot][10] >> 8), mya.sprites[type][slot][4] - mya.cameraX, mya.sprites[type][slot][5], Midlet.clipRects[clip][0] - mya.cameraX, Midlet.clipRects[clip][1], Midlet.clipRects[clip][2], Midlet.clipRects[clip][3]);
        } else {
            this.drawSprite(mya.sprites[type][slot][17] + (mya.sprites[type][slot][10] >> 8), mya.sprites[type][slot][4] - mya.cameraX, mya.sprites[type][slot][5]);
        }

        if (mya.sprites[type][slot][1] != 15) {
            this.drawSpritePass(7, mya.sprites[type][slot][1], 4);
        }

    }

    /**
     * Lowers the crosshair to y 73, out of shooting range. The transitioning guard makes this and
     * startShakeUp alternate, so a repeated call is ignored.
     */
    public void startShakeDown() {
        if (!this.transitioning) {
            mya.shakeStep = 1;
            // Speed stats[3] << 8 advances stats[3] table entries per update. For example, 5
            // reaches the end of the 48 entries in 10 updates.
            mya.shakeSpeed = mya.stats[3] << 8;
            mya.shakeFromX = mya.shakeX;
            mya.shakeFromY = mya.shakeY;
            mya.shakeToX = 36;
            this.shakeToY = 73;
            this.transitioning = true;
        }

    }

    public void startShakeUp() {
        if (this.transitioning) {
            mya.shakeStep = 1;
            mya.shakeSpeed = mya.stats[3] << 8;
            mya.shakeFromX = mya.shakeX;
            mya.shakeFromY = mya.shakeY;
            mya.shakeToX = 36;
            this.shakeToY = 39;
            this.transitioning = false;
        }

    }

    /**
     * Direction moves are 6 pixels per call. The aim sprite's top-left is clamped to -6..78 by
     * -6..46, with its centre at +12.
     */
    public void shakeCamera(int dx, int dy) {
        if (!this.transitioning) {
            mya.shakeX += dx * 6;
            mya.shakeY += dy * 6;
            if (mya.shakeX < -6) {
                mya.shakeX = -6;
            }

            if (mya.shakeX >= 78) {
                mya.shakeX = 78;
            }

            if (mya.shakeY < -6) {
                mya.shakeY = -6;
            }

            if (mya.shakeY >= 46) {
                mya.shakeY = 46;
            }
        }

        // Snap towards a nearby target while no direction key is held
        if (!this.dirHeld) {
            for(int type = 0; type < mya.sprites.length - 1; ++type) {
                for(int slot = 0; slot < mya.sprites[type].length; ++slot) {
                    // Types with enemyTypes[type][20] == 1 are never snapped to; those are the
                    // ones that lower stats[5] when shot.
                    if ((mya.sprites[type][slot][0] & 2) > 0 && Midlet.enemyTypes[type][20] != 1) {
                        int distX = Midlet.enemyTypes[type][14] + mya.sprites[type][slot][4] - mya.cameraX - (mya.shakeX + 12);
                        int distY = Midlet.enemyTypes[type][15] + mya.sprites[type][slot][5] - (mya.shakeY + 12);
                        // The first sprite found within 8 pixels of the crosshair centre on both
                        // axes wins. The crosshair then eases onto that sprite's aim point at
                        // twice the normal speed.
                        if (Math.abs(distX) <= 8 && Math.abs(distY) <= 8) {
                            mya.shakeStep = 1;
                            mya.shakeFromX = mya.shakeX;
                            mya.shakeFromY = mya.shakeY;
                            mya.shakeToX = mya.sprites[type][slot][4] + Midlet.enemyTypes[type][14] - 12 - mya.cameraX;
                            this.shakeToY = mya.sprites[type][slot][5] + Midlet.enemyTypes[type][15] - 12;
                            mya.shakeSpeed = mya.stats[3] << 9;
                            return;
                        }
                    }
                }
            }
        }

    }

    public void updateShake() {
        if (mya.shakeStep > 0) {
            mya.shakeX = mya.shakeFromX + ((mya.shakeToX - mya.shakeFromX) * easeTable[mya.shakeStep >> 8] >> 8);
            mya.shakeY = mya.shakeFromY + ((this.shakeToY - mya.shakeFromY) * easeTable[mya.shakeStep >> 8] >> 8);
            mya.shakeStep += mya.shakeSpeed;
            if (mya.shakeStep >> 8 >= easeTable.length) {
                mya.shakeX = mya.shakeToX;
                mya.shakeY = this.shakeToY;
                mya.shakeStep = 0;
            }
        }

        // Hits are tested after the crosshair moved this update, so a shot uses the eased
        // position.
        if (this.shootingNow) {
            this.checkHits(mya.shakeX + 12, mya.shakeY + 12);
        }

    }

    public void pauseGame() {
        mya.previousState = mya.gameState;
        this.setState(6);
    }

    public void resumeGame() {
        this.setState(mya.previousState);
    }

    /**
     * progress is 0-80 pixels, for example 3 of 4 images gives 60. total must be greater than 0.
     */
    public void drawLoading(int done, int total) {
        int progress = 80 * done / total;
        if (done == 0 && mya.images[0] != null) {
            mya.screenGraphics.setClip(2, 0, 96, 64);
            mya.screenGraphics.drawImage(mya.images[0], 2, 0, 20);
        }

        mya.screenGraphics.setColor(0);
        mya.screenGraphics.fillRect(10, 20, 84, 24);
        mya.screenGraphics.setColor(16777215);
        // Drawn twice with opposite colours under complementary clips, so the text stays readable
        // where the bar has filled.
        mya.screenGraphics.setClip(11 + progress, 21, 80 - progress, 20);
        mya.screenGraphics.fillRect(11, 21, 80, 20);
        mya.screenGraphics.setColor(0);
        mya.screenGraphics.drawString("Loading...", 28, 26, 20);
        mya.screenGraphics.setColor(0);
        mya.screenGraphics.setClip(11, 21, progress, 20);
        mya.screenGraphics.fillRect(11, 21, 80, 20);
        mya.screenGraphics.setColor(16777215);
        mya.screenGraphics.drawRect(11, 21, 80, 20);
        mya.screenGraphics.setColor(16777215);
        mya.screenGraphics.drawString("Loading...", 28, 26, 20);
        mya.screenGraphics.setClip(2, 0, 96, 64);
        Thread.yield();
    }

    public static void writeInt(int value) {
        mya.decodeBuffer[mya.writePos++] = (byte)(value >> 24);
        mya.decodeBuffer[mya.writePos++] = (byte)(value >> 16);
        mya.decodeBuffer[mya.writePos++] = (byte)(value >> 8);
        mya.decodeBuffer[mya.writePos++] = (byte)value;
    }

    public static int readInt() {
        return (mya.resourceData[mya.readPos++] & 255) << 24 | (mya.resourceData[mya.readPos++] & 255) << 16 | (mya.resourceData[mya.readPos++] & 255) << 8 | mya.resourceData[mya.readPos++] & 255;
    }

    /**
     * Image cache with three modes. 0 marks an image as needed and 1 marks it unneeded; neither
     * does any I/O. 2 frees every unneeded image and loads every needed one that is missing.
     * pendingImages counts images that are marked but not yet loaded, so modes 0 and 1 adjust it
     * only when the image is still null.
     */
    public void drawSprite(int image, int mode) {
        int offset = 0;
        int loadedCount = 0;
        if (mya.images == null) {
            mya.images = new Image[70];
            mya.loaded = new boolean[70];
        }

        switch(mode) {
            case 0:
                if (!mya.loaded[image]) {
                    mya.loaded[image] = true;
                    if (mya.images[image] == null) {
                        ++mya.pendingImages;
                    }
                }
                break;
            case 1:
                if (!mya.loaded[image]) {
                    break;
                }
                mya.loaded[image] = false;
                if (mya.images[image] == null) {
                    --mya.pendingImages;
                }
                break;
            case 2:
                this.pauseGame();

                // Images are freed before loading so their memory can be reclaimed for the decode
                // buffers. The loop runs even when nothing is pending.
                for(int index = 0; index < 70; ++index) {
                    if (!mya.loaded[index] && mya.images[index] != null) {
                        mya.images[index] = null;
                    }
                }

                if (mya.pendingImages <= 0) {
                    break;
                }

                this.drawLoading(0, 1);

                try {
                    System.gc();
                    InputStream stream = this.getClass().getResourceAsStream("Resource.A5U95.bin");
                    // The index is read only on the first load. It is 210 bytes: 70 entries of 3
                    // bytes each. Later calls open a fresh stream at position 0, so offset starts
                    // at 0 and the first skip also covers the index bytes.
                    if (mya.resourceIndex == null) {
                        mya.resourceIndex = new byte[210];
                        stream.read(mya.resourceIndex);
                        offset = 210;
                    }
                    System.gc();

                    // Both buffers are sized once for the largest entry. resourceData must hold a
                    // whole entry, and decodeBuffer must also hold the framing added around it.
                    mya.resourceData = new byte[1661];
                    System.gc();

                    mya.decodeBuffer = new byte[1714];
                    System.gc();

                    // The stream can only move forward, so images are read in index order in a
                    // single pass. offset tracks the stream position after each read.
                    for(int index = 0; index < 70; ++index) {
                        if (mya.loaded[index] && mya.images[index] == null) {
                            System.gc();
                            int pos = index * 3;
                            // Each entry is a 24-bit little-endian start offset within the whole
                            // file. For example, bytes 10, 1, 0 give 10 + 256 = 266.
                            int start = (mya.resourceIndex[pos++] & 255) + ((mya.resourceIndex[pos++] & 255) << 8) + ((mya.resourceIndex[pos++] & 255) << 16);
                            int length;
                            // An entry's length is the next entry's start minus its own. The last
                            // entry has no successor, so it runs to the fixed total 25173.
                            if (index < 69) {
                                length = (mya.resourceIndex[pos++] & 255) + ((mya.resourceIndex[pos++] & 255) << 8) + ((mya.resourceIndex[pos++] & 255) << 16) - start;
                            } else {
                                length = 25173 - start;
                            }

                            if (start > offset) {
                                stream.skip((long)(start - offset));
                                offset = start;
                            }

                            stream.read(mya.resourceData, 0, length);
                            mya.writePos = 0;
                            mya.readPos = 0;
                            // Rebuild a PNG file around the stored header word and image data
                            writeInt(-1991225785);
                            writeInt(218765834);
                            writeInt(13);
                            writeInt(1229472850);
                            // Header word layout: bits 0-9 and 10-19 are written out as two 4-byte
                            // values. Bits 20-21 are an exponent for a byte of 1, 2, 4 or 8. Bits
                            // 22-23 select the mode, and bit 24 adds an extra block. For example,
                            // 0x110060 writes 96, then 64, then byte 2.
                            int header = readInt();
                            writeInt(header & 1023);
                            writeInt(header >> 10 & 1023);
                            mya.decodeBuffer[mya.writePos++] = (byte)(1 << (header >> 20 & 3));
                            int colorMode = header >> 22 & 3;
                            mya.decodeBuffer[mya.writePos++] = (byte)(colorMode != 0 ? 3 : 0);
                            mya.decodeBuffer[mya.writePos++] = 0;
                            mya.decodeBuffer[mya.writePos++] = 0;
                            mya.decodeBuffer[mya.writePos++] = 0;
                            writeInt(0);
                            // Only mode 1 inserts this fixed block. Any non-zero mode writes 3 in
                            // the preceding byte.
                            if (colorMode != 0 && colorMode == 1) {
                                writeInt(9);
                                writeInt(1347179589);
                                writeInt(0);
                                writeInt(65535);
                                mya.decodeBuffer[mya.writePos++] = -1;
                                writeInt(0);
                            }
                            if ((header & 16777216) > 0) {
                                writeInt(1);
                                writeInt(1951551059);
                                mya.decodeBuffer[mya.writePos++] = 0;
                                writeInt(0);
                            }

                            // Everything after the 4-byte header word is copied unchanged, so
                            // dataLength is the entry length minus 4.
                            int dataLength = length - mya.readPos - 0;
                            writeInt(dataLength);
                            writeInt(1229209940);
                            System.gc();
                            System.arraycopy(mya.resourceData, mya.readPos, mya.decodeBuffer, mya.writePos, dataLength);
                            mya.writePos += dataLength;
                            writeInt(0);
                            writeInt(0);
                            writeInt(1229278788);
                            writeInt(0);
                            // The image is built from the first writePos bytes only; the rest of
                            // the buffer is stale.
                            mya.images[index] = Image.createImage(mya.decodeBuffer, 0, mya.writePos);
                            offset += length;
                            ++loadedCount;
                            // drawLoading divides by total, and pendingImages is at least 1 here
                            // because the load returns early when it is zero.
                            this.drawLoading(loadedCount, mya.pendingImages);
                        }
                    }

                    stream.close();
                } catch (Exception e) {
                }
                mya.resourceData = null;
                mya.decodeBuffer = null;
                // pendingImages is reset even after a failure, so a later mode 2 call retries only
                // images that are marked again.
                mya.pendingImages = 0;
                this.resumeGame();
                break;
            default:
                break;
        }

    }

    /**
     * The file layout matches saveGame. A short or failed read keeps every default.
     */
    public void loadGame() {
        int pos = 6;

        try {
            int handle = mya.saveFile.open("Rainbow6UC.sav");
            if (handle >= 0) {
                if (mya.saveFile.length(handle) != mya.saveBuffer.length) {
                }

                if (mya.saveFile.read(handle, mya.saveBuffer, 0, mya.saveBuffer.length) == mya.saveBuffer.length) {
                    for(int i = 0; i < mya.stats.length; ++i) {
                        mya.stats[i] = mya.saveBuffer[pos];
                        pos++;
                    }

                    int oldMode = mya.hardMode;
                    boolean oldSound = this.SoundOn;
                    boolean oldVib = this.VibOn;
                    mya.pendingSlot = mya.saveBuffer[3];
                    mya.hardMode = mya.saveBuffer[4];
                    this.SoundOn = (mya.saveBuffer[5] & 1) > 0;
                    this.VibOn = (mya.saveBuffer[5] & 2) > 0;
                    // Rebuilds tickCount from 24 little-endian bits, sign-extended from the top byte.
                    // The slot and mode bytes are signed too, so -1 reads back as -1 in all three.
                    mya.tickCount = (mya.saveBuffer[0] & 255) + ((mya.saveBuffer[1] & 255) << 8) + (mya.saveBuffer[2] << 16);
                    // The toggles keep the menu flags in step with the loaded values. They assume
                    // the defaults (mode 0, sound and vibration on) are still in place.
                    if (oldMode != mya.hardMode) {
                        this.toggleMode();
                    }

                    if (oldSound != this.SoundOn) {
                        this.toggleSound();
                    }

                    if (oldVib != this.VibOn) {
                        this.toggleVibration();
                    }
                }

                mya.saveFile.close(handle);
            }
        } catch (Exception e) {
        }

    }

    public void saveGame() {
        int pos = 6;
        // Only the low 24 bits of tickCount are kept.
        mya.saveBuffer[0] = (byte)(mya.tickCount & 255);
        mya.saveBuffer[1] = (byte)(mya.tickCount >> 8 & 255);
        mya.saveBuffer[2] = (byte)(mya.tickCount >> 16 & 255);
        // The resume slot is the first level of the current world (worldIndex * 3, for example
        // world 2 gives 6). Before any world has loaded, the stored slot is kept.
        mya.saveBuffer[3] = mya.worldIndex < 0 ? (byte)mya.pendingSlot : (byte)(mya.worldIndex * 3);
        mya.saveBuffer[4] = (byte)mya.hardMode;
        mya.saveBuffer[5] = (byte)((this.SoundOn ? 1 : 0) | (this.VibOn ? 2 : 0));
        for(int i = 0; i < mya.stats.length; ++i) {
            mya.saveBuffer[pos] = mya.stats[i];
            pos++;
        }

        try {
            int handle = mya.saveFile.open("Rainbow6UC.sav");
            if (handle >= 0) {
                mya.saveFile.write(handle, mya.saveBuffer, 0, mya.saveBuffer.length);
                mya.saveFile.close(handle);
            }
        } catch (Exception e) {
        }

    }
}
