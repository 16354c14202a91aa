package com.sellaza.games.XRally;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.ui.Image;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * RaceCanvas - Top-Down Rally Racing Engine
 * 
 * This canvas handles everything during gameplay:
 * - Drawing the top-down view with scrolling
 * - Car movement using a 16-entry sine table
 * - Map rendering (32x32 pixel tiles)
 * - Collision detection with the tile-based map
 * - Countdown, section timers and checkpoint splits
 * 
 * Positions are kept in fixed-point (13 fraction bits), and the game loop
 * reschedules itself with Display.callSerially.
 */
public class RaceCanvas extends Canvas implements Runnable {
    Thread          gameThread;
    Display         display;
    int[]           checkpoints;    // Checkpoint positions
    byte[]          tiles;          // Map data (each byte = one 32x32 tile)
    int             mapWidth;
    boolean         running = false;
    RallyCanvas     game;
    int             mapHeight;
    int             level;
    int             screenWidth;
    int             screenHeight;
    
    // Camera/scrolling
    int             scrollX;
    int             scrollY;
    boolean         finishReached = false;
    long            sectionStart;
    long            raceStart;
    boolean         introPlaying = false;
    long            introStart;
    boolean         inputEnabled = true;
    long            startTime;
    boolean         raceActive = true;
    long            finishElapsed;
    long            totalTime;
    boolean         checkpointFlashing = false;
    long            checkpointFlashStart;
    long            finishStart;
    boolean         finishing = false;
    boolean         timeUpPending = false;
    long            timeOutStart;
    boolean         outOfTime = false;
    int             checkpointIndex;
    long            checkpointDelta;
    boolean         showingCheckpoint = false;
    boolean         aheadOfTarget = false;

    /**
     * Static, so all instances share it; loadLevel clears it.
     */
    static boolean[] introBeepPlayed = {false, false, false, false};
    long            checkpointTarget = 0;

    final int       imageSlot0 = 0;
    final int       imageSlot1 = 1;
    
    int             mode;           // 0=section time limits, 1=splits against stored times
    long            timeLimit;      // Time allowed for current section
    int             topTimerX;      // Timer position for top row
    int             bottomTimerX;   // Timer position for bottom row
    
    // Held controls: up, down, left, right, key 1, key 3
    boolean[] keysDown = {false, false, false, false, false, false};

    
    boolean pausedByKey = false;
    boolean stopLoop = false;
    long pausedAt;

    /**
     * Sine lookup table with 16 angles (0-15).
     * Values are pre-multiplied by 10000 so we can use integer math.
     * 
     * The car has 16 possible facings (22.5 degrees apart).
     */
    static int[] sinTable = {
        0,
        3826,
        7071,
        9238,
        10000,
        9238,
        7071,
        3826,
        0,
        -3826,
        -7071,
        -9238,
        -10000,
        -9238,
        -7071,
        -3826,
        
    };

    
    int             speed;          // current forward/backward velocity
    int             coarseSpeed;    // velocity / 10; zero means the car has stopped
    int             carXFixed;      // world position in fixed-point (13 fraction bits)
    int             carYFixed;
    
    int carX;
    int             carY;

    int             driveDirection;
    int             startDirection;
    /**
     * 8192 is 1.0 with 13 fraction bits, so one speed unit moves one pixel along X until the first
     * recompute. Table entries reach 10000, about 1.22 pixels.
     */
    int             velocityX = 8192;
    int             velocityY = 0;
    int             friction = 3;
    int             worldWidthFixed;
    int             worldHeightFixed;

    int             angleIndex;     // current direction used for movement vector
    int             heading;        // sprite orientation

    int             rightBound;     // collision bounds in pixels
    int             bottomBound;
    int             leftBound;
    int             topBound;
    
    final int       carImageBase        = 0;    // car images (16 rotations)
    final int       imageSlot110        = 1;
    final int       imageSlot2          = 2;
    final int       imageSlot3          = 3;
    final int       imageSlot4          = 4;
    final int       imageSlot5          = 5;
    final int       imageSlot6          = 6;
    final int       imageSlot7          = 7;
    final int       imageSlot8          = 8;
    final int       imageSlot9          = 9;
    final int       imageSlot10         = 10;
    final int       imageSlot11         = 11;
    final int       imageSlot12         = 12;
    final int       imageSlot13         = 13;
    final int       imageSlot14         = 14;
    final int       imageSlot15         = 15;
    final int       tileImageBase       = 16;   // map tiles start here
    final int       imageSlot17         = 17;
    final int       imageSlot18         = 18;
    final int       imageSlot19         = 19;
    final int       imageSlot20         = 20;
    final int       imageSlot21         = 21;
    final int       imageSlot22         = 22;
    final int       imageSlot23         = 23;
    final int       imageSlot24         = 24;
    final int       imageSlot25         = 25;
    final int       imageSlot26         = 26;
    final int       imageSlot27         = 27;
    final int       imageSlot28         = 28;
    final int       imageSlot29         = 29;
    final int       imageSlot30         = 30;
    final int       imageSlot31         = 31;
    final int       imageSlot32         = 32;
    final int       imageSlot33         = 33;
    final int       imageSlot34         = 34;
    final int       imageSlot35         = 35;
    final int       imageSlot36         = 36;
    final int       imageSlot37         = 37;
    final int       imageSlot38         = 38;
    final int       imageSlot39         = 39;
    final int       imageSlot40         = 40;
    final int       imageSlot41         = 41;
    final int       imageSlot42         = 42;
    final int       imageSlot43         = 43;
    final int       imageSlot44         = 44;
    final int       checkpointImage     = 45;  // shown after passing a checkpoint
    final int       finishImage         = 46;  // shown after crossing the finish line
    final int       timeoutImage        = 47;  // shown when the section time runs out
    
    final int       loadingImage        = 48;
    final int       menuHeaderImage     = 49;
    final int       carSelectHeaderImage = 50;
    final int       raceTypeHeaderImage = 51;
    final int       bestTimeHeaderImage = 52;
    final int       backdropImage       = 53;
    final int       imageSlot54         = 54;
    final int       imageSlot55         = 55;
    final int       imageSlot56         = 56;
    final int       imageSlot57         = 57;
    final int       imageSlot58         = 58;
    final int       imageSlot59         = 59;
    final int       imageSlot60         = 60;
    final int       totalsNextImage     = 61;
    final int       totalsRetryImage    = 62;
    final int       totalsMenuImage     = 63;
    final int       carBackImage        = 64;
    
    final int       imageSlot65         = 65;
    final int       imageSlot66         = 66;
    final int       imageSlot67         = 67;
    final int       imageSlot68         = 68;
    final int       imageSlot69         = 69;
    final int       imageSlot70         = 70;
    final int       thirdPlaceImage     = 71;
    final int       secondPlaceImage    = 72;
    final int       firstPlaceImage     = 73;
    final int       winnerImage         = 74;
    
    final int       thirdCountdownImage = 75;   // third countdown step
    final int       secondCountdownImage = 76;   // second countdown step
    final int       firstCountdownImage = 77;   // first countdown step
    final int       startSignalImage    = 78;   // start signal
    final int       digit0Image         = 79;  // base for timer digits
    final int       digit1Image         = 80;
    final int       digit2Image         = 81;
    final int       digit3Image         = 82;
    final int       digit4Image         = 83;
    final int       digit5Image         = 84;
    final int       digit6Image         = 85;
    final int       digit7Image         = 86;
    final int       digit8Image         = 87;
    final int       digit9Image         = 88;
    final int       colonImage          = 89;
    final int       aheadImage          = 90;
    final int       behindImage         = 91;
    final int       levelNumberBase     = 92;
    
    final int       imageSlot93         = 93;
    final int       imageSlot94         = 94;
    final int       imageSlot95         = 95;
    final int       imageSlot96         = 96;
    final int       imageSlot97         = 97;
    final int       imageSlot98         = 98;
    final int       imageSlot99         = 99;
    final int       imageSlot100        = 100;
    final int       imageSlot101        = 101;
    final int       preloaderImage      = 102;
    final int       preloaderBlinkImage = 103;

    /**
     * 104 slots, 0-103: car images 0-15, map tile id t at 16 + t, overlays, countdown, digits
     * 79-88, colon 89, markers 90-91 and stage banners from 92.
     */
    protected int imageCount = (92 + 10) + 2;
    protected String  imagePath = "/images.xmi";
    protected ExtendedImage[] images = new ExtendedImage[imageCount];   // lazily loaded image cache

    RaceCanvas(RallyCanvas game) {
        this.game = game;
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Load a fresh stage.
     * - Loads the map data
     * - Finds the player start position
     * - Places checkpoint markers
     * - Resets the timers
     */
    void loadLevel(int levelNum) {
        // Load map data from .map file
        if (!loadMap(levelNum)) {
            // Map file is truncated; the result is ignored
        }

        running = true;

        // Find start position (marked with STARTLINE tile)
        int startX = 0;
        int startY = 0;
        // Scan the map grid for special tiles
        int checkpointCount = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Tile ids: 18 is start, 19 finish, 20 checkpoint, and ids above 20 are walls in
                // updateTileBounds. With several start tiles, the last one in row-major order
                // wins.
                if (tiles[y * mapWidth + x] == 1 + 17) {  // Found the start line!
                    startX = x * 32;  // Convert tile coords to pixel coords
                    startY = y * 32;
                }
                if (tiles[y * mapWidth + x] == 3 + 17) {  // Found a checkpoint pickup!
                    ++checkpointCount;
                }
            }
        }
        // Create checkpoint array (x, y, collected flag for each)
        checkpoints = new int[checkpointCount * 3];
        // Checkpoints are stored in row-major scan order, and the third value of each triple
        // becomes 1 once the car drives over it.
        int index = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                if (tiles[y * mapWidth + x] == 3 + 17) {
                    checkpoints[index * 3] = x;
                    checkpoints[index * 3 + 1] = y;
                    checkpoints[index * 3 + 2] = 0;  // 0 = not collected yet
                    ++index;
                }
            }
        }

        timeLimit = RallyCanvas.stageTimes[levelNum][0] + 3000;

        resetCar();

        setWorldSize(mapWidth * 32 - 16, mapHeight * 32);  // Shrink by car size (16px)
        // Offsets 8 and 12 place the 16-pixel car inside the 32-pixel start tile.
        setCarPosition(startX + 8, startY + 12);  // Place car on start tile

        centerCamera();
        stopLoop = false;
        finishReached = false;
        introPlaying = true;     // Show countdown
        inputEnabled = false;    // Can't steer during countdown

        finishing = false;
        raceActive = true;
        timeUpPending = false;
        outOfTime = false;
        showingCheckpoint = false;
        checkpointFlashing = false;

        checkpointIndex = 0;
        sectionStart = 0;
        raceStart = sectionStart;
        startTime = System.currentTimeMillis();
        introStart = 0;
        totalTime = sectionStart;

        // Cleared before the thread starts so no held key or beep flag carries over from the last
        // stage.
        for (int key = 0; key < keysDown.length; ++key) {
            keysDown[key] = false;
        }

        for (int idx = 0; idx < introBeepPlayed.length; ++idx) {
            introBeepPlayed[idx] = false;
        }

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Load map data from a .map file.
     * Map files are simple binary format:
     * - First byte: map width
     * - Second byte: map height  
     * - Rest: tile IDs (one byte per tile, 32x32 pixels each)
     * 
     * Returns false if the file is truncated.
     */
    boolean loadMap(int levelNum) {
        level = levelNum;

        InputStream input;
        try {
            System.gc();  // Free up memory before loading
            input = getClass().getResourceAsStream("/map" + (levelNum + 1) + ".map");
            
            // Read map dimensions from first 2 bytes
            byte w = (byte) input.read();
            // Dimensions are kept as signed bytes, so values from 128 to 255 become negative, and
            // 255 looks the same as end of stream. Usable sizes are 1-127 tiles.
            if (w == -1) {
                return false;
            }

            byte h = (byte) input.read();
            if (h == -1) {
                return false;
            }

            tiles = null;
            tiles = new byte[w * h];  // Allocate exactly what we need
            mapWidth = w;
            mapHeight = h;

            // A single read call; if it returns fewer bytes, the map counts as truncated.
            int bytesRead = input.read(tiles, 0, (w * h));

            if (bytesRead != (w * h)) {
                return false;  // Corrupt map file
            }

            input.close();
            input = null;
        } catch (IOException err) {
        }

        return true;
    }

    protected void paint(Graphics g) {
    }

    /**
     * Main game loop. Each pass is padded to at least 140 ms and then
     * schedules the next one with callSerially.
     * 
     * Each frame:
     * 1. Check input
     * 2. Update car physics
     * 3. Draw background tiles (only those near the car)
     * 4. Draw car
     * 5. Update HUD and check for game events
     */
    public void run() {

        // Game loop runs until stopLoop becomes true
        long frameStartTime = System.currentTimeMillis();
        // UP drives speed negative and DOWN positive.
        if (keysDown[0]) {  // UP
            accelerate(-20);
        }


        if (keysDown[1]) {  // DOWN
            accelerate(20);
        }

        if (keysDown[2]) {  // LEFT = turn the wheel
            turn(-1);
        }


        if (keysDown[3]) {  // RIGHT = turn the wheel
            turn(1);
        }

        if (keysDown[4]) {  // Key 1: turn left while accelerating
            turn(-1);
            accelerate(-10);
        }

        if (keysDown[5]) {  // Key 3: turn right while accelerating
            turn(1);
            accelerate(-10);
        }


        // Step 2: Update physics (move the car, check collisions, etc.)

        updatePhysics();

        // Step 3: Draw background tiles around the car
        int tx = carX >> 5;   // Tile X of car
        int ty = carY >> 5;   // Tile Y of car
        int tileScreenX = 0;  // Temp variables for drawing
        int tileScreenY = 0;
        
        // Draw only a 7x5 area around the car (not whole map!)
        for (int y = ty - 2; y <= ty + 2; ++y) {
            // A 7 x 5 tile block, 224 x 160 pixels, around the car's tile; tiles outside the map
            // are skipped.
            if (y < 0 || y >= mapHeight) {
                continue;  // Skip tiles outside map
            }
            for (int x = tx - 3; x <= tx + 3; ++x) {
                if (x < 0 || x >= mapWidth) {
                    continue;
                }

                byte tileIndex = tiles[y * mapWidth + x];

                tileScreenX = (x << 5) - scrollX;  // Screen position
                tileScreenY = (y << 5) - scrollY;
                
                // Visibility test
                if ((tileScreenX < -31) && (tileScreenX >= screenWidth) || (tileScreenY < -31) && (tileScreenY >= screenHeight)) {
                    continue;  // Tile is off-screen, skip it
                }

                // Round down to an even coordinate
                tileScreenX = tileScreenX >> 1;

                // Shifting right then left clears the low bit, rounding down: 13 becomes 12 and
                // -13 becomes -14.
                tileScreenX = tileScreenX << 1;

                tileScreenY = tileScreenY >> 1;

                tileScreenY = tileScreenY << 1;

                // Map tile id t is drawn with image 16 + t.
                ExtendedImage tile = getImage(tileImageBase + tileIndex);
                tile.blitToScreen(tileScreenX, tileScreenY);
            }

        }

        // Step 4: Draw the car
        drawCar(-scrollX, -scrollY);

        // Step 5: Update HUD (timers, check for race end)
        updateFrame(totalTime);

        // Step 6: Timing and rescheduling
        if (!stopLoop) {
            long frameEndTime = System.currentTimeMillis();
            long elapsed = frameEndTime - frameStartTime;  // actual time used for this pass
            int extraDelay = 0;  // pads the frame to a fixed length

            // Each pass sleeps at least 10 ms and is padded to about 140 ms when the work took
            // under 130 ms. A 200 ms pass still sleeps 10.
            if (elapsed < 130) {
                extraDelay = (int) (130 - elapsed);
            }

            try {
                Thread.sleep(10 + extraDelay);
            } catch (Exception err) {
            }

            frameEndTime = System.currentTimeMillis();
            elapsed = frameEndTime - frameStartTime;  // actual time used for this pass
            // totalTime is the game clock, the sum of measured pass lengths. It stands still while
            // the loop is stopped, so a pause uses no race or section time.
            totalTime += elapsed;

            // After the first pass on gameThread, each pass queues the next with callSerially.
            // Setting stopLoop makes the next pass take the else branch instead.
            display.callSerially(this);
        } else {
            // Loop stopped: race over or paused
            gameThread = null;

            // Only a finish picks a result screen here. A timeout already set screenState in
            // updateFrame, and a pause set it in keyPressed or hideNotify.
            if (finishing) {
                if (mode == game.modeTimeTrial) {
                    game.screenState = game.finishScreen;
                    game.resultChoice = 0;
                } else if (mode == game.modeRally) {
                    // Level index 9 is the last stage in mode 1; only there are totals applied and
                    // a placement found.
                    if (level == 10 - 1) {
                        game.applyTotals(finishElapsed, level, true);
                        game.placementIndex = game.rankForTime(game.totalTime);
                        game.screenState = game.placementScreen;
                    } else {
                        game.screenState = game.trackResultsScreen;
                    }

                    game.raceIndex = 0;
                }
            }

            running = false;
            // Return to the menu canvas
            Display.getDisplay(game.midlet).setCurrent(game);
        }

    }

    /**
     * Update the HUD (heads-up display) - timers, countdown animation, checkpoint splits.
     * Called every frame with the accumulated game time.
     */
    void updateFrame(long nowMillis) {
        // raceStart marks the start signal and sectionStart the start of the current section. Before
        // the start signal, raceStart is 0.
        long elapsed = nowMillis - raceStart;
        // === COUNTDOWN ANIMATION ===
        if (introPlaying) {
            // Centres a 16-pixel graphic; the start signal is drawn 8 pixels further left.
            int graphicX = (screenWidth - 16) >> 1;
            int graphicY = (screenHeight - 16) >> 1;
            
            // introStart is 0 and totalTime starts at 0, so the countdown runs on game time: three
            // one-second steps, then the start signal, with control given at 4000 ms.
            if (nowMillis - introStart < 1000) {
                getImage(firstCountdownImage).blitToScreen(graphicX, graphicY);
                // introBeepPlayed is static and cleared in loadLevel, so each beep sounds once per
                // stage even though the image is redrawn every pass.
                if (!introBeepPlayed[0]) {
                    introBeepPlayed[0] = true;
                    if (game.soundOn) {
                        Sound.playTone(330, 250);
                    }
                }
            }
            else if (nowMillis - introStart < 2000) {
                getImage(secondCountdownImage).blitToScreen(graphicX, graphicY);
                if (!introBeepPlayed[1]) {
                    introBeepPlayed[1] = true;
                    if (game.soundOn) {
                        Sound.playTone(330, 250);
                    }
                }
            }
            else if (nowMillis - introStart < 3000) {
                getImage(thirdCountdownImage).blitToScreen(graphicX, graphicY);
                if (!introBeepPlayed[2]) {
                    introBeepPlayed[2] = true;
                    if (game.soundOn) {
                        Sound.playTone(330, 250);
                    }
                }
            }
            else if (nowMillis - introStart < 4000) {
                getImage(startSignalImage).blitToScreen(graphicX - 8, graphicY);
                if (!introBeepPlayed[3]) {
                    introBeepPlayed[3] = true;
                    if (game.soundOn) {
                        Sound.playTone(523, 500);  
                    }
                }
            }
            else {
                inputEnabled = true;
                // From here, nowMillis - raceStart is the race time and nowMillis - sectionStart is
                // the time in the first section.
                raceStart = nowMillis;

                sectionStart = nowMillis;
                introPlaying = false;
            }
            
            // Stage number banner during the countdown
            getImage(levelNumberBase + level).blitToScreen((screenWidth - 48) >> 1, 9);
        }
        // === CHECKPOINT COLLECTION DETECTION ===
        // Check if we've grabbed any checkpoints
        int carTileX = carX >> 5;  // Convert car position to tile coords
        // Checkpoints test the tile under the car's top-left pixel, not its centre.
        int carTileY = carY >> 5;

        int checkpointCount = checkpoints.length / 3;  // Each checkpoint is x, y, collected
        for (int cp = 0; cp < checkpointCount; ++cp) {
            int index = cp * 3;  // Array index for this checkpoint
            if (checkpoints[index + 2] == 0) {  // Not yet collected?
                // Did the car drive onto this checkpoint tile?
                if ((carTileX == checkpoints[index]) && (carTileY == checkpoints[index + 1])) {
                    // YES! Collected!
                    checkpoints[index + 2] = 1;  // Mark as collected (visited)
                    checkpointFlashing = true;  // Show checkpoint graphic
                    checkpointFlashStart = nowMillis;
                    // Setting cp past the end stops the loop, so at most one checkpoint is taken
                    // per pass.
                    cp = checkpoints.length;  // break

                    // Give player the next section's time
                    timeLimit = RallyCanvas.stageTimes[level][checkpointIndex + 1] - RallyCanvas.stageTimes[level][checkpointIndex] + 3000;
                    sectionStart = nowMillis;
                    // Reaching a checkpoint while coasting after the time ran out cancels the
                    // timeout.
                    outOfTime = false;
                    timeUpPending = false;

                    if (mode == game.modeRally) {
                        // Compare against the stored split for this section
                        loadCheckpointTarget(checkpointIndex++);
                        // checkpointIndex++ reads the target for the section just finished. A
                        // positive delta means under the stored time. Example: target 30000 with
                        // 31250 ms raced gives -1250, drawn as 00:01:25 with the behind marker.
                        checkpointDelta = checkpointTarget - (nowMillis - raceStart);
                        if (checkpointDelta < 0) {
                            aheadOfTarget = false;  // BEHIND schedule
                            checkpointDelta = -checkpointDelta;  // Make positive for display
                        } else {
                            aheadOfTarget = true;  // AHEAD of schedule
                        }
                        showingCheckpoint = true;  // Show the time difference
                    } else {
                        ++checkpointIndex;  // Just move to next checkpoint
                    }
                }
            }
        }
        // === CHECKPOINT FLASH GRAPHIC ===
        // Show checkpoint graphic for 1 second after collecting a checkpoint
        if (checkpointFlashing) {
            if (nowMillis - checkpointFlashStart < 1000) {

                getImage(checkpointImage).blitToScreen((screenWidth - 64) >> 1, ((screenHeight - 9) >> 1) - 10);
            } else {
                checkpointFlashing = false;
            }
        }


        if (showingCheckpoint) {
            // Shares checkpointFlashStart with the 1-second graphic; the split stays up for 3
            // seconds.
            if (nowMillis - checkpointFlashStart < 3000) {
                drawTimer(checkpointDelta, false, false);
            } else {
                showingCheckpoint = false;
            }
        }

        // === FINISH LINE DETECTION ===
        int finishTileX = carTileX;

        // The finish is tested one tile row below the car's top-left tile, clamped to the last
        // row.
        int finishTileY = carY + 32 >> 5;

        if (finishTileY >= mapHeight) {
            finishTileY = mapHeight - 1;
        }


        // raceActive makes this fire only once; finishElapsed holds the race time shown from now
        // on.
        if ((tiles[(finishTileY * mapWidth + finishTileX)] == 2 + 17) && raceActive) {
            raceActive = false;
            finishing = true;
            finishStart = nowMillis;
            finishElapsed = elapsed;
            finishReached = true;
            inputEnabled = false;
            timeUpPending = false;
        }

        if (finishing) {
            if (nowMillis - finishStart < 3000) {

                getImage(finishImage).blitToScreen((screenWidth - 40) >> 1, ((screenHeight - 9) >> 1) - 10);
            } else {
                stopLoop = true;
            }
        }

        // The camera stops following once the finish line is crossed.
        if (!finishReached) {
            centerCamera();
        }
        // === HUD TIMER DISPLAY ===
        if (!raceActive) {
            drawTimer(finishElapsed, true, false);
        }
        else if (introPlaying) {
            if (mode == game.modeTimeTrial) {
                drawTimer(timeLimit, false, false);
            }
            drawTimer(0, true, false);
        } else {
            if (mode == game.modeTimeTrial) {
                // When the time hits zero, keys are cleared on every pass but the car coasts on;
                // keyPressed ignores driving keys while outOfTime is set.
                if (!timeUpPending) {
                    long remaining = timeLimit - (nowMillis - sectionStart);
                    if (remaining < 0) {
                        remaining = 0;
                        outOfTime = true;
                        for (int key = 0; key < keysDown.length; ++key) {
                            keysDown[key] = false;
                        }
                    }
                    drawTimer(remaining, false, false);
                    drawTimer(nowMillis - raceStart, true, false);
                } else {
                    if (nowMillis - timeOutStart < 3000) {
                        getImage(timeoutImage).blitToScreen((screenWidth - 48) >> 1, ((screenHeight - 8) >> 1) - 10);
                    } else {
                        stopLoop = true;
                        game.screenState = game.finishScreen;
                        game.resultChoice = 0;
                    }
                }
            } else {
                drawTimer(nowMillis - raceStart, true, false);
            }
        }

        if (outOfTime) {
            // The timeout is confirmed only once the car has stopped (coarseSpeed 0). Then the timeout
            // image shows for 3 seconds before stopLoop.
            if (coarseSpeed == 0) {
                if (!timeUpPending) {
                    game.finishState = 0;
                    game.resultChoice = 0;
                    timeOutStart = nowMillis;
                    finishElapsed = elapsed;
                    drawTimer(finishElapsed, true, false);
                }
                timeUpPending = true;
            }
        }
    }

    /**
     * Load the stored target time for the given checkpoint section.
     */
    void loadCheckpointTarget(int section) {
        // raceTimes holds one block per driver, each as long as the stage's stageTimes row;
        // driverOrder[0] picks the block.
        int stageCount = RallyCanvas.stageTimes[level].length;  // Time slots per driver
        checkpointTarget = game.raceTimes[game.driverOrder[0] * stageCount + section];
    }

    /**
     * Set gameplay mode: 0=section time limits, 1=splits against stored times
     * Also calculates HUD positions based on mode.
     */
    void setMode(int gameMode) {
        mode = gameMode;

        // Centres the 56-pixel timer field. For a width of 101, (101 - 56) >> 1 is 22, giving x 71
        // for the last digit. In mode 1 the bottom row is worked out from 7 pixels less, which
        // moves it right by 3 or 4 pixels.
        topTimerX = getWidth() - ((getWidth() - 56 + 0) >> 1) - 8;

        bottomTimerX = getWidth() - ((getWidth() - 56 + ((mode == game.modeRally) ? -7 : 0)) >> 1) - 8;
    }

    /**
     * Draw a timer on screen as minutes, seconds and hundredths.
     * - atTop true: drawn on the top row (elapsed time)
     * - atTop false: drawn on the bottom row (remaining section time or split),
     *   with an ahead/behind marker in mode 1
     */
    void drawTimer(long milliseconds, boolean atTop, boolean largeSize) {
        // setMode must run before this, because x comes from topTimerX or bottomTimerX.
        int y = atTop ? 0 : screenHeight - 7;

        long totalSeconds = milliseconds / 1000;
        int minutes = (int) (totalSeconds / 60);

        int seconds = (int) (totalSeconds % 60);

        // Example: 83456 ms is 1 minute and 23 seconds with 456 ms left, which is 45 hundredths,
        // drawn as 01:23:45.
        milliseconds -= (minutes * 60 + seconds) * 1000;

        int centiseconds = (int) milliseconds / 10;

        int x = atTop ? topTimerX : bottomTimerX;

        centiseconds = centiseconds % 100;

        int onesDigit = centiseconds % 10;

        getImage(digit0Image + onesDigit).blitToScreen(x, y);

        int tensDigit = (centiseconds - onesDigit) / 10;
        // Each glyph steps 8 pixels left, but each blit adds one more pixel, so characters sit 7
        // pixels apart, drawn right to left from x.
        x -= 8;
        getImage(digit0Image + tensDigit).blitToScreen(x + 1, y);

        x -= 8;

        getImage(colonImage).blitToScreen(x + 2, y);

        onesDigit = seconds % 10;

        x -= 8;
        getImage(digit0Image + onesDigit).blitToScreen(x + 3, y);

        tensDigit = (seconds - onesDigit) / 10;
        x -= 8;
        getImage(digit0Image + tensDigit).blitToScreen(x + 4, y);

        x -= 8;

        getImage(colonImage).blitToScreen(x + 5, y);

        onesDigit = minutes % 10;

        x -= 8;
        getImage(digit0Image + onesDigit).blitToScreen(x + 6, y);

        // The tens digit stays inside the digit images only for times under 100 minutes.
        tensDigit = (minutes - onesDigit) / 10;
        x -= 8;
        getImage(digit0Image + tensDigit).blitToScreen(x + 7, y);

        x -= 8;

        // The ahead/behind marker is drawn only on the bottom row in mode 1, 56 pixels left of the
        // first x.
        if (!(atTop || (mode != game.modeRally))) {
            if (aheadOfTarget) {
                getImage(aheadImage).blitToScreen(x + 8, y);
            } else {
                getImage(behindImage).blitToScreen(x + 8, y);
            }
        }

    }

    /**
     * Handle key press - convert keys to driving controls.
     */
    public void keyPressed(int key) {
        // Every press first clears all held controls, so only the latest key drives; holding two
        // keys does not combine them.
        for (int control = 0; control < keysDown.length; ++control) {
            keysDown[control] = false;
        }

        if (!inputEnabled) {
            return;
        }


        if (!outOfTime) {
            switch (key) {
                // 0 pauses, 2 and 8 act as UP and DOWN, 4 and 6 turn, and 1 and 3 turn and accelerate.
                case KEY_NUM0:
                    pausedByKey = true;
                    pauseGame();
                    game.screenState = game.pauseScreen;
                    game.pauseSelection = 0;
                    break;
                case KEY_NUM2:
                    keysDown[0] = true;
                    break;
                case KEY_NUM8:
                    keysDown[1] = true;
                    break;
                case KEY_NUM4:
                    keysDown[2] = true;
                    break;
                case KEY_NUM6:
                    keysDown[3] = true;
                    break;
                case KEY_NUM1:
                    keysDown[4] = true;
                    break;
                case KEY_NUM3:
                    keysDown[5] = true;
                    break;
            }

            // The direction keys reach the same controls.
            switch (getGameAction(key)) {
                case UP:
                    keysDown[0] = true;
                    break;
                case DOWN:
                    keysDown[1] = true;
                    break;
                case LEFT:
                    keysDown[2] = true;
                    break;
                case RIGHT:
                    keysDown[3] = true;
                    break;
            }

        }

        centerCamera();
    }

    public void keyReleased(int key) {
        // Releases are not gated by inputEnabled or outOfTime.
        switch (key) {
            case KEY_NUM2:
                keysDown[0] = false;
                break;
            case KEY_NUM8:
                keysDown[1] = false;
                break;
            case KEY_NUM4:
                keysDown[2] = false;
                break;
            case KEY_NUM6:
                keysDown[3] = false;
                break;
            case KEY_NUM1:
                keysDown[4] = false;
                break;
            case KEY_NUM3:
                keysDown[5] = false;
                break;
        }

        switch (getGameAction(key)) {
            case UP:
                keysDown[0] = false;
                break;
            case DOWN:
                keysDown[1] = false;
                break;
            case LEFT:
                keysDown[2] = false;
                break;
            case RIGHT:
                keysDown[3] = false;
                break;
        }

    }


    /**
     * Auto-pause when the canvas is hidden (incoming call, etc.)
     */
    protected void hideNotify() {
        // Runs only while a stage is running and not after a pause from key 0, which sets
        // pausedByKey. Setting stopLoop makes the next pass return to the menu in the pause
        // state.
        if (!(!running || pausedByKey)) {
            pausedAt = System.currentTimeMillis();

            game.screenState = game.pauseScreen;
            game.pauseSelection = 0;
            pauseGame();
            stopLoop = true;
            running = false;
            gameThread = null;
        }
    }

    protected void showNotify() {
        // The loop is not restarted here; resumeGame starts a new thread.
        if (!running) {
            running = true;
        }

    }


    /**
     * Stop the game loop and clear held keys.
     */
    void pauseGame() {
        stopLoop = true;
        for (int i = 0; i < keysDown.length; ++i) {
            keysDown[i] = false;
        }        
    }

    /**
     * Resume from pause - restart thread, reset keys, switch display back to game canvas
     */
    void resumeGame() {
        // Clearing pausedByKey turns the auto-pause in hideNotify back on. totalTime and the
        // stage timers carry on from where they stopped.
        pausedByKey = false;
        stopLoop = false;
        Display.getDisplay(game.midlet).setCurrent(this);
        for (int key = 0; key < keysDown.length; ++key) {
            keysDown[key] = false;
        }
        gameThread = new Thread(this);
        gameThread.start();
    }


    void centerCamera() {
        // When the map is larger than the screen, the scroll is clamped to 0..world-view on each
        // axis. Example: car at x 300 on a 640-pixel map with a 101-pixel screen gives 308 - 50 =
        // 258.
        int focusX = carX + 8;  // Center on car middle, not top-left
        int focusY = carY + 8;
        int worldWidth = mapWidth << 5;  // Convert tiles to pixels
        int worldHeight = mapHeight << 5;
        int viewWidth = screenWidth;
        int viewHeight = screenHeight;

        int idealX = focusX - (viewWidth >> 1);
        int idealY = focusY - (viewHeight >> 1);

        if (viewWidth < worldWidth) {
            int dx = worldWidth - viewWidth;
            if (idealX < 0) {
                idealX = 0;    // Clamp to the left edge of the map
            }
            if (idealX > 0) {
                if (idealX > dx) {
                    idealX = dx;    // Clamp to the right edge of the map
                }
            }
        } else {
            idealX = -((worldWidth - viewWidth) >> 1);
        }
        // Same clamping for Y-axis (top/bottom)
        if (viewHeight < worldHeight) {
            int dy = worldHeight - viewHeight;
            if (idealY < 0) {
                idealY = 0;
            }
            if (idealY > 0) {
                if (idealY > dy) {
                    idealY = dy;
                }
            }
        } else {
            idealY = -((worldHeight - viewHeight) >> 1);
        }

        scrollX = idealX;
        scrollY = idealY;
    }

    /**
     * Reset car physics to initial state at the start of a stage.
     */
    void resetCar() {
        driveDirection = 0;       // No direction chosen yet
        startDirection = 0;
        velocityX = 8192;
        velocityY = 0;
        coarseSpeed = 0;
        speed = 0;           // Car starts stationary
        angleIndex = 4;
        heading = 4;
    }

    void setWorldSize(int widthPixels, int heightPixels) {
        worldWidthFixed = widthPixels << 13;
        worldHeightFixed = (heightPixels - 16) << 13;
    }

    void setCarPosition(int xPixels, int yPixels) {
        carX = xPixels;
        carY = yPixels;
        carXFixed = xPixels << 13;
        carYFixed = yPixels << 13;
    }

    /**
     * Draw the car at its current rotation angle.
     * The sprite is pre-rendered at 16 different angles (images 0-15).
     */
    void drawCar(int dx, int dy) {
        // Picks one of the car images 0-15: heading 4 gives 4, heading 0 gives 8, heading 12 gives
        // 12.
        int spriteIndex = (sinTable.length - heading + 8) % sinTable.length;

        getImage(spriteIndex).blitToScreen(carX + dx, carY + dy);
    }

    /**
     * Update car physics: movement, friction, collisions.
     */
    void updatePhysics() {

        // carX and carY still hold last frame's pixels here, so the bounds come from the tile
        // under the car's centre before this frame's move.
        int tileX = carX + 8 >> 5;  // Convert position to tile coords
        int tileY = carY + 8 >> 5;

        updateTileBounds(tileX, tileY);

        // === MOVEMENT ===
        // Update car position based on velocity (if moving)
        int steps = 0;
        // Only the size of speed moves the car; the direction comes from velocityX and
        // velocityY. For example, speed -600 gives steps 6, and with velocityX 10000 that adds
        // 60000 to carXFixed, about 7.3 pixels.
        if (speed != 0) {
            steps = Math.abs(speed / 100);  // Scale down velocity
            carXFixed += velocityX * steps;  // Move in X direction
            carYFixed += velocityY * steps;  // Move in Y direction
        }

        // === FRICTION === pulls the speed toward zero; less when driveDirection is 1
        int drag = driveDirection == 1 ? friction : friction << 1;
        // Drag is 3 per frame when driveDirection is 1, otherwise 6, and a wall hit costs 24 or 48.
        // Drag also runs at zero speed, where the clamp keeps the speed at 0.
        int wallDrag = driveDirection == 1 ? friction << 3 : friction << 4;
        if (speed > 0) {
            speed -= drag;
            if (speed < 0) {
                speed = 0;
            }
        } else {
            speed += drag;
            if (speed > 0) {
                speed = 0;
            }
        }

        // === COLLISIONS ===
        int hitWall = 0;  // 1 if we hit a wall, 0 otherwise

        int bounceAmount = 0;  // How far the car went into a wall
        int left = carXFixed >> 13;  // LEFT edge of car (convert fixed to pixels)
        bounceAmount = 0;
        // The car is 16 pixels square and carXFixed is its left edge; pushing out puts that edge
        // exactly on the bound.
        if (left < leftBound) {
            bounceAmount = leftBound - left;  // How far we penetrated
            carXFixed = leftBound << 13;  // PUSH car out of wall
            hitWall = 1;  // Mark collision
        }
        int right = (carXFixed >> 13) + 16;  // RIGHT edge of car
        if (right > rightBound) {
            // bounceAmount keeps the deepest penetration over all four edges.
            if (right - rightBound > bounceAmount) {
                bounceAmount = right - rightBound;
            }
            // Subtraction binds tighter than the shift, so this is (rightBound - 16) << 13: the
            // right edge lands on the bound.
            carXFixed = rightBound - 16 << 13;  // PUSH car out of wall
            hitWall = 1;
        }
        // Hitting a wall costs speed

        if (hitWall != 0) {
            // Wall drag is taken once per axis, so touching walls on both axes in one pass costs
            // it twice.
            if (speed > 0) {
                speed -= wallDrag;
                if (speed < 0) {
                    speed = 0;    // Don't go backwards
                }
            } else {
                speed += wallDrag;
                if (speed > 0) {
                    speed = 0;
                }
            }
            hitWall = 0;  // Reset flag
        }
        // Check TOP edge collision (similar to left edge)

        int top = carYFixed >> 13;  // TOP edge of car

        if (top < topBound) {
            if (topBound - top > bounceAmount) {
                bounceAmount = topBound - top;
            }
            carYFixed = topBound << 13;  // PUSH car out of wall
            hitWall = 1;
        }
        int bottom = (carYFixed >> 13) + 16;  // BOTTOM edge of car

        if (bottom > bottomBound) {
            if (bottom - bottomBound > bounceAmount) {
                bounceAmount = bottom - bottomBound;
            }
            carYFixed = bottomBound - 16 << 13;  // PUSH car out of wall
            hitWall = 1;
        }

        if (hitWall != 0) {
            if (speed > 0) {
                speed -= wallDrag;
                if (speed < 0) {
                    speed = 0;
                }
            }
            else {
                speed += wallDrag;
                if (speed > 0) {
                    speed = 0;
                }
            }
        }

        // Trigger vibration if we hit hard
        bounceAmount -= 4;  // Only vibrate if bounce was significant
        // Vibrates only when the deepest penetration this pass was more than 4 pixels.
        if ((bounceAmount > 0) && game.vibrationOn) {
            Vibrator.triggerVibrator(300);
        }

        // Convert fixed-point back to pixel coords for rendering

        carX = carXFixed >> 13;
        carY = carYFixed >> 13;
        // coarseSpeed becomes 0 once |speed| is below 10; the timeout waits for this to treat the car
        // as stopped.
        coarseSpeed = speed / 10;  // Scaled-down speed
    }


    /**
     * Turn the wheel! (left=-1, right=+1)
     * Changes which direction the car is facing/moving.
     */
    void turn(int amount) {

        if (speed == 0) {
            return;  // Can't turn while stationary
        }
        // heading turns the sprite and angleIndex the movement. They move together here, but only
        // angleIndex is flipped on reversing. Steps are ±1, so one wrap by 16 keeps both in 0..15.
        heading += amount;
        angleIndex += amount;
        if (angleIndex >= sinTable.length) {
            angleIndex -= sinTable.length;
        }
        if (angleIndex < 0) {
            angleIndex += sinTable.length;
        }
        if (heading >= sinTable.length) {
            heading -= sinTable.length;
        }
        if (heading < 0) {
            heading += sinTable.length;
        }
        // Reading the table a quarter turn ahead gives the cosine. angleIndex 0 gives (10000, 0)
        // and angleIndex 4 gives (0, 10000), which points down the screen.
        velocityX = sinTable[(angleIndex + 4) % sinTable.length];

        velocityY = sinTable[angleIndex];
    }

    /**
     * Change speed by amount * 10. When the speed changes sign the
     * movement direction is flipped by half a turn; speed is then clamped.
     */
    void accelerate(int amount) {
        speed += amount * 10;  // Change velocity
        // The first acceleration of a stage sets driveDirection. A negative amount (UP, keys 1 and
        // 3) sets -1 and flips the movement direction; a positive one (DOWN) sets 1.
        if (driveDirection == 0) {
            if (amount < 0) {
                // Movement uses only the absolute speed, so reversing turns the movement direction
                // half a turn (8 of 16 steps). Heading, and so the sprite, stays where it is.
                angleIndex = (angleIndex + 8) % sinTable.length;

                driveDirection = -1;

                startDirection = -1;
            }
            else {
                driveDirection = 1;

                startDirection = 1;
            }
        }
        else if ((speed > 0) && (driveDirection < 0)) {
            // When speed's sign goes against driveDirection, the direction flips again so
            // travel follows the new sign.
            driveDirection = 1;

            angleIndex = (angleIndex + 8) % sinTable.length;
        }
        else if ((speed < 0) && (driveDirection > 0)) {
            driveDirection = -1;

            angleIndex = (angleIndex + 8) % sinTable.length;
        }
        // Recomputes velocityX and velocityY from angleIndex after a possible flip, without moving
        // heading. turn does nothing while speed is zero.
        turn(0);
        // The limit depends on driveDirection: ±600 for -1, ±200 for 1. Each UP frame adds -200, so
        // three frames reach -600.
        if (driveDirection == -1) {
            if (speed > 600) {
                speed = 600;
            }
            if (speed < -600) {
                speed = -600;
            }
        } else if (driveDirection == 1) {
            if (speed > 200) {
                speed = 200;
            }
            if (speed < -200) {
                speed = -200;
            }
        }
    }

    /**
     * Collision detection:
     * Check which walls are next to the car's tile and set boundaries.
     * This is called every frame to know where collisions can occur.
     */
    void updateTileBounds(int carTileX, int carTileY) {

        // Bounds are in pixels. Only the four neighbouring tiles are checked. A neighbour with id
        // above 20 is a wall and pins that edge to the car's tile border; otherwise the edge is
        // the map border. Tile bytes are signed, so ids above 127 read as negative and never count
        // as walls.
        if (carTileX >= mapWidth) {
            carTileX = mapWidth - 1;
        }
        if (carTileY >= mapHeight) {
            carTileY = mapHeight - 1;
        }

        leftBound = 0;
        if (carTileX - 1 >= 0) {
            int index = carTileY * mapWidth + (carTileX - 1);
            if (tiles[index] > 3 + 17) {
                leftBound = carTileX << 5;
            }
        }

        rightBound = mapWidth << 5;
        if (carTileX + 1 < mapWidth) {
            int index = carTileY * mapWidth + (carTileX + 1);
            if (tiles[index] > 3 + 17) {
                rightBound = carTileX + 1 << 5;
            }
        }

        topBound = 0;
        if (carTileY - 1 >= 0) {
            int index = (carTileY - 1) * mapWidth + carTileX;
            if (tiles[index] > 3 + 17) {
                topBound = carTileY << 5;
            }
        }

        bottomBound = mapHeight << 5;
        if (carTileY + 1 < mapHeight) {
            int index = (carTileY + 1) * mapWidth + carTileX;
            if (tiles[index] > 3 + 17) {
                bottomBound = carTileY + 1 << 5;
            }
        }
    }


    /**
     * Images are cached in images[]; a miss loads just that slot and reads the cache again.
     */
    public ExtendedImage getImage(int imageNumber) {
        ExtendedImage image = images[imageNumber];
        if (image != null) {
            return image;
        }
        // load the image
        loadImages(imageNumber, imageNumber);
        return getImage(imageNumber); // recursive call
    }


    /**
     * The file is read from the start on every call, so loading slot n parses every earlier entry.
     * Slots before from are skipped, but their headers are still read because width and height
     * carry over between entries.
     */
    public final void loadImages(int from, int to) {
        try {
            InputStream stream = getClass().getResourceAsStream(imagePath);
            int byteCount, offset, read;
            int width = -1, height = -1, flags;
            // One shared buffer, grown only when an image needs more than 1536 bytes.
            byte[] bytes = new byte[1536];
            for (int index = 0; index <= to; index++) {
                // Flag bit 8 means a width byte follows and bit 4 a height byte; otherwise the
                // previous size is reused.
                flags = stream.read();
                if ((flags & 8) != 0) { // 8 - flag to indicate new width
                    width = stream.read();
                }
                if ((flags & 4) != 0) { // 4 - flag to indicate new height
                    height = stream.read();
                }
                if ((flags & 1) == 0) { // 1 - flag to indicate an image with transparency
                    // One bit per pixel with rows padded to whole bytes: a 16x16 image takes 2 x
                    // 16 = 32 bytes.
                    byteCount = (width + 7 >> 3) * height;
                    if (index < from) {
                        while (byteCount > 0) byteCount -= stream.skip(byteCount);
                        continue;
                    }
                    // read the bytes
                    if (byteCount > bytes.length) {
                        bytes = new byte[byteCount];
                    }
                    offset = 0;
                    // read may return fewer bytes than asked, so the loop goes on until the whole
                    // bitmap is in.
                    while (byteCount > 0) {
                        read = stream.read(bytes, offset, byteCount);
                        byteCount -= read;
                        offset += read;
                    }
                    images[index] = new ExtendedImage(Image.createImageFromBitmap(bytes, width, height));
                } else {
                    // Two bits per pixel for transparent images: a 16x16 image takes 4 x 16 = 64
                    // bytes.
                    byteCount = (width + 3 >> 2) * height;
                    if (index < from) {
                        while (byteCount > 0) byteCount -= stream.skip(byteCount);
                        continue;
                    }
                    // read the bytes
                    if (byteCount > bytes.length) {
                        bytes = new byte[byteCount];
                    }
                    offset = 0;
                    while (byteCount > 0) {
                        read = stream.read(bytes, offset, byteCount);
                        byteCount -= read;
                        offset += read;
                    }
                    images[index] = new ExtendedImage(Image.createTransparentImageFromBitmap(bytes, width, height));
                }
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
    }

    public void releaseImage(int imageNumber) {
        images[imageNumber] = null;
    }
}
