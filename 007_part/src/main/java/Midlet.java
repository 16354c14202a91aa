import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts ShooterCanvas and holds the level data it reads: 8 worlds of 3 levels, the world of level l being
 * l / 3.
 */
public class Midlet extends MIDlet {
    public static Midlet instance;
    /**
     * Columns: 0 first image, 1 width, 2 height, 3 idle frame, 4 frames, 5 frame step, 6-9 head
     * box, 10-13 body box, 14-15 aim point, 16 passive, 17 hit points, 18 lifetime (0 = none), 19
     * attack rate, 20 kind (-1 enemy, 0 medkit, 1 hostage, 2 enemy without spawn pause). Type 6
     * is the medkit.
     */
    public static final int[][] enemyTypes = new int[][]{{44, 16, 24, 1, 4, 64, 4, 0, 11, 5, 0, 6, 15, 23, 8, 12, 0, 3, 0, 64, -1}, {48, 16, 24, 0, 1, 64, 4, 0, 11, 5, 0, 6, 15, 23, 8, 12, 1, 1, 150, 0, 1}, {49, 16, 24, 0, 1, 64, 4, 0, 11, 5, 0, 6, 15, 23, 8, 12, 0, 6, 0, 48, -1}, {50, 16, 24, 0, 1, 64, 4, 0, 11, 5, 0, 6, 15, 23, 8, 12, 0, 3, 0, 80, 2}, {51, 16, 24, 0, 1, 64, 4, 0, 11, 5, 0, 6, 15, 23, 8, 12, 0, 3, 0, 64, -1}, {52, 16, 24, 0, 1, 64, 4, 0, 11, 5, 0, 6, 15, 23, 8, 12, 0, 3, 0, 64, -1}, {53, 12, 12, 0, 1, 64, 0, 0, 11, 11, 0, 0, 11, 11, 6, 6, 1, 1, 150, 0, 0}};
    /**
     * Bits 0-2 world, 3-4 screen the camera scrolls to, 5-6 live enemy limit.
     */
    public static final byte[] levelFlags = new byte[24];
    /**
     * Rows {word, x, y, target x, target y}. A word with low byte 255 is a command: 0x1FF moves
     * scenery 0 away, 0x2FF brings it back and 0x3FF sets the spawn pause to x.
     */
    public static final short[][][] levelEvents = new short[24][][];
    /**
     * Per world up to 4 scenery entries {image, x, y, layer}.
     */
    public static final short[][][] sceneryData = new short[8][][];
    public static final short[][] clipRects = new short[][]{{30, 20, 36, 30}};
    private ShooterCanvas game;
    private boolean destroyed;

    static {
        for(int level = 0; level < 24; ++level) {
            int x = 96 * (level % 3);
            // Level 0 starts with an enemy clipped to clipRects[0] behind scenery 1. The first
            // level of each world sends scenery 0 away and back around its first enemy.
            int[][] rows = new int[][]{{511}, {level == 0 ? 2048 : 32736, x + 40, 64, x + 40, 30}, {767}, {32737, x + 8, 64, x + 8, 30}, {32738 + level % 4, x + 60, 64, x + 60, 30}, {1023, 10}, {32742, x + 76, 0, x + 76, 20}, {32736, x + 40, -30, x + 40, 30}};
            Midlet.levelFlags[level] = (byte)(level / 3 | level % 3 << 3 | 2 << 5);
            Midlet.levelEvents[level] = new short[level % 3 == 0 ? 8 : 6][5];
            int event = 0;
            for(int row = 0; row < rows.length; ++row) {
                if (level % 3 == 0 || (row != 0 && row != 2)) {
                    for(int k = 0; k < rows[row].length; ++k) {
                        Midlet.levelEvents[level][event][k] = (short)rows[row][k];
                    }
                    ++event;
                }
            }
        }

        for(int world = 0; world < 8; ++world) {
            Midlet.sceneryData[world] = new short[][]{{54, (short)(70 - 8 * world), 40, 1}};
        }
        Midlet.sceneryData[0] = new short[][]{{54, 70, 40, 1}, {55, 36, 24, 3}};
    }

    public Midlet() {
        Midlet.instance = this;
    }

    protected void startApp() {
        if (this.game != null) {
            Display.getDisplay(this).setCurrent(this.game);
            return;
        }
        this.game = new ShooterCanvas();
        ShooterCanvas.instance = this.game;
        Display.getDisplay(this).setCurrent(this.game);
        // initGame draws on the Graphics that paint hands over, so it waits for the first paint
        // and runs off the UI thread.
        new Thread() {
            public void run() {
                while(ShooterCanvas.screenGraphics == null) {
                    Midlet.this.game.repaint();
                    Midlet.this.game.pause(50);
                }
                Midlet.this.game.initGame();
            }
        }.start();
    }

    protected void pauseApp() {
    }

    /**
     * Called by the platform and again by ShooterCanvas's game thread once gameState is 17.
     */
    public void destroyApp(boolean unconditional) {
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        ShooterCanvas.gameState = 17;
        this.notifyDestroyed();
    }
}
