/*
 * Draws one frame of a pseudo-3D racing view on a 208×208 full-screen canvas. The road is drawn
 * one scanline at a time from the horizon down, and each line places the skyline, hills, tunnels,
 * roadside sprites, the player's car and its shadow in depth order. Particles, start lights,
 * messages, the HUD, an unlock popup and the pause or help menus are then drawn on top. The method
 * reads race state that other code keeps up to date (trackPosition, cameraX, speed, temperature,
 * the timers). It writes back the player's screen position and caches of the last drawn HUD
 * values, so unchanged HUD parts are not redrawn. All arithmetic is fixed point, and every setClip
 * call is copied into the clip fields.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas object holds all race, HUD and menu state. Drawing code reaches shared sprite tables
 * and palettes through the static instance field, so that field must be set before painting.
 */
final class GameScreen extends FullCanvas {
    int state;
    int nextState;
    Engine engine = new Engine();
    /**
     * Quarter-wave table on a 1024-step circle. A lookup reads index a&0x1ff when that is below
     * 256, otherwise 512 minus it, and negates for a ≥ 512. This means entries 0 to 256 inclusive
     * are read.
     */
    int[] sineTable;
    short tick = 0;
    int[][] levelTable = (int[][]) null;
    int delay;
    int index;
    /**
     * Per-sprite metrics indexed [metric][table][part]. The announcement centring uses metric 0 as
     * a width and metric 2 as an offset, and the unlock popup uses metric 1 as the icon height.
     */
    short[][][] frameMetrics;
    short[][][] palettes;
    /**
     * For each table, the first frame number of each animation. The difference between two
     * consecutive entries is that animation's frame count, which limits the car's frame offset.
     */
    short[][] frameStarts;
    short[][] frameData;
    short[][] frameParts;
    int step;
    Image tunnelImage;
    int speed;
    int drift;
    int driftOffset;
    int shakeTimer;
    boolean airborne;
    int skidTimer;
    int skidFrame;
    int crashTimer;
    int blinkTimer;
    /**
     * Shadow width factors in 8.8 fixed point, indexed by how many segments (0 to 8) a shadow row
     * lies short of segment+17. For example, a row 13 segments ahead gives index 4 and the full
     * factor 256, while the ends shrink to 224.
     */
    short[] shadowScales = {224, 240, 256, 256, 256, 256, 256, 240, 224};
    int temperature;
    int drawnTemperature;
    int warningTimer;
    int bonusTimer;
    int itemTimer;
    byte itemType;
    byte itemCount;
    int startLight;
    /**
     * Groups of four ints, one group per startLight value: animation in table 9, frame offset
     * within it, screen x, and the transform flag passed to drawSprite.
     */
    int[] startLightFrames = {15, 0, 124, 0, 15, 1, 145, 0, 15, 2, 166, 0, 15, 3, 104, 0, 15, 0, 84, 262144, 15, 1, 63,
            262144, 15, 2, 42, 262144};
    int particleHead;
    /**
     * Ring of 50 particle records of six shorts. The fields are: type (-1 marks an empty slot), x,
     * height, x offset, y offset and animation frame.
     */
    short[] particles;
    int playerRow;
    int playerY;
    int playerX;
    /**
     * Triples per particle type: placement (0 projects onto the road, 1 uses screen coordinates),
     * animation in table 9, and palette index in palettes[6].
     */
    int[] particleTypes = {0, 26, 7, 0, 25, 7, 1, 10, 1, 1, 13, 1, 1, 9, 1, 1, 20, 1, 1, 8, 1, 1, 14, 4, 1, 6, 5};
    int objectHead;
    int objectCount;
    /**
     * Ring of six-int records for roadside objects. The fields are: frame reference (top bit
     * masked off, -1 when empty), unused slot, lateral position, height, track segment and a
     * packed palette reference (table<<16 | index).
     */
    int[] roadObjects;
    /**
     * Descending depth thresholds. As rows come nearer, the fog level rises by one each time a
     * row's depth drops below the next threshold. Objects use frame + (8 − fogLevel), so the
     * farthest ones take the frame eight steps after the base.
     */
    final short[] fogDepths = {243, 178, 130, 95, 68, 49, 35, 26, 18};
    Image roadImage;
    Image skylineImage;
    int skylineWidth;
    int skylineHeight;
    int roadBottom;
    int groundColor;
    int skyColor;
    int rowStep;
    int[] stripeOffsets;
    int stripePhase;
    int playerLane;
    int cameraHeight;
    int cameraX;
    int horizonY;
    int playerHeight;
    int playerSlope;
    int trackPosition;
    int trackAngle;
    int skylineY;
    int skylineScroll;
    int progress;
    /**
     * Ring of 256 track segments. [0] is the heading angle, whose top 10 bits give a 1024-step
     * angle, and [1] is the height. In [3], the low byte is a tunnel id (0 means open road), bits
     * 8 to 15 adjust the stripe texture row, and bit 16 requests the white cross line.
     */
    int[][] segments;
    /**
     * Per road row, column 0 holds the horizontal curve offset gathered from all rows up to and
     * including that row.
     */
    int[][] rowOffsets;
    /**
     * Last drawn HUD values, used to skip redraws: [0] is a request flag for the HUD backgrounds,
     * [1] the progress width, [2] the boost cover, [3] the speed bar and [4] the time or coin
     * value.
     */
    int[] drawnValues;
    boolean hudDirty;
    int[][] coolColors;
    int[][] hotColors;
    short[] gaugePalette;
    int progressWidth;
    int speedBarWidth;
    int drawnSpeedBar;
    int boostWidth;
    int blinkPeriod;
    int blinkOffFrame;
    int blinkFrame;
    int progressScale;
    String drawnTime;
    String drawnCoins;
    boolean raceVisible;
    int frameCount;
    int announceStage;
    int announceTimer;
    boolean menuOpen;
    /**
     * For each menu, the first entry is the title text id and the rest are item text ids.
     * menuItemCounts below must equal each row's length minus one.
     */
    int[][] menuTexts = {{66, 70, 71, 72, 73}, {67, 74}, {68}, {69, 77, 76}};
    byte[] menuItemCounts = {4, 1, 1, 2};
    int menuSelection;
    int menuId;
    String[] helpLines;
    int helpScroll;
    boolean messageShown;
    int messageType;
    int raceTicks;
    int bestTicks;
    boolean messageAlternate;
    boolean noticeShown;
    boolean unlockShown;
    int unlockIndex;
    /**
     * Triples per unlock: animation in table 9, a second value, and the transform flag used when
     * drawing the icon. Its 12 entries pair with unlockPalettes by index.
     */
    int[] unlockIcons = {18, 116, 262144, 16, 117, 0, 17, 118, 0, 19, 119, 0, 10, 120, 0, 13, 121, 0, 9, 122, 0, 20,
            123, 0, 8, 124, 0, 24, 125, 0, 6, 126, 0, 11, 127, 0};
    int[] unlockPalettes = {9, 9, 9, 9, 1, 1, 1, 1, 1, 4, 5, 7};
    String[] unlockLines;
    public static GameScreen instance = null;
    /**
     * When set, the road and every HUD part are redrawn even with a menu open or with an unchanged
     * value.
     */
    volatile boolean fullRepaint;
    /**
     * clipLeft to clipBottom mirror the last rectangle given to setClip, stored as edges rather
     * than width and height.
     */
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;
    /**
     * Persistent bytes. Index 66 selects the car's palette in palettes[4], and index 69 is the
     * coin count shown on the HUD.
     */
    byte[] saveData = new byte[72];

    /**
     * Paints the whole race screen. The 3D scene and HUD are drawn only while the race is visible,
     * and the menu overlay is drawn last.
     */
    private void paintRace(Graphics graphics) {
        if (!raceVisible) {
            return;
        }
        drawTinted(graphics, 64, 0, -2147483631, 0, 13421772);
        graphics.setClip(0, 0, 208, 208);
        clipLeft = 0;
        clipTop = 0;
        clipRight = 208;
        clipBottom = 208;
        // With a menu open the scene is repainted only on a full repaint. Otherwise the menu is
        // drawn over whatever the canvas last showed.
        if (fullRepaint || !menuOpen) {
            int inTunnel = 0;
            int playerDrawn = 0;
            // The road covers depth rows 0 to 78. The drawing loop goes from row 78, the farthest,
            // down to row 1, so nearer rows and sprites overdraw farther ones.
            int row = 78;
            int yFraction = 0;
            int scaleRow = 0;
            int lastFillY = -1;
            int lastRoadY = -1;
            int scaleAccum = 0;
            // trackPosition carries 8 fractional bits. For example, 0x1234 gives segment 0x12 =
            // 18.
            int segment = trackPosition >> 8;
            int fogLevel = 0;
            int rowIndex = 0;
            int curveSum = 0;
            int farSegment;
            // One subtraction of 256 wraps the ring only while segment plus a row depth stays
            // below 512.
            if ((farSegment = segment + rowDepths[78]) >= 256) {
                farSegment -= 256;
            }
            int nearSegment;
            if ((nearSegment = segment + rowDepths[0]) >= 256) {
                nearSegment -= 256;
            }
            horizonY = segments[nearSegment][1] << 8;
            // The top scanline of the road is the bottom line minus the 79 road rows minus the
            // height rise between the near and far segments. The last bracket is zero because
            // horizonY was just taken from the near segment. For example, roadBottom 190, far
            // height 10 and near height 4 give y = 190 − (6 + 79) = 105.
            int y = roadBottom - (segments[farSegment][1] - segments[nearSegment][1] + 79 - 0)
                    + ((horizonY >> 8) - segments[nearSegment][1]);
            // Road drawing is clipped to the band between the top and bottom HUD bars, y 38 to
            // 190.
            graphics.setClip(0, 38, 208, 152);
            clipLeft = 0;
            clipTop = 38;
            clipRight = 208;
            clipBottom = 190;
            // horizontal skyline scroll follows the track heading
            int skyX;
            // Pattern used throughout: x < 0 ? -((-x + r) >> s) : (x + r) >> s rounds both signs
            // the same way, away from zero, which a plain shift would not do for negatives. Here
            // the heading is rounded to 10 bits, scaled by skylineScroll, and reduced by 14 bits.
            // The skyline is then shifted one tile to the left, and a product of zero or less
            // starts it at x 0.
            if ((skyX = ((trackAngle + 2097152 >> 22 & 0x3ff) * skylineScroll < 0
                    ? -(-((trackAngle + 2097152 >> 22 & 0x3ff) * skylineScroll) + 8192 >> 14)
                    : (trackAngle + 2097152 >> 22 & 0x3ff) * skylineScroll + 8192 >> 14) - skylineWidth) <= -skylineWidth) {
                skyX = 0;
            }
            // The skyline moves by half of the road's rise (×128 >> 8). With the example above,
            // (190 − 79 − 105) = 6 gives 3, so skylineY = 190 − 79 − 96 − 3 = 12.
            skylineY = roadBottom - 79 - 96
                    - ((roadBottom - 79 - y) * 128 < 0 ? -(-((roadBottom - 79 - y) * 128) >> 8) : (roadBottom - 79 - y) * 128 >> 8);
            if (skylineY > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0, 0, 208, skylineY);
            }
            // do/while draws at least one skyline tile, then repeats tiles to the right until the
            // 208-pixel width is covered.
            do {
                graphics.drawImage(skylineImage, skyX, skylineY, 0);
            } while ((skyX += skylineWidth) < 208);
            graphics.setColor(groundColor);
            if (y > skylineY + skylineHeight) {
                graphics.fillRect(0, skylineY + skylineHeight, 208, y - (skylineY + skylineHeight));
            }
            graphics.setColor(groundColor);
            graphics.fillRect(0, y, 208, roadBottom - y);
            // Every row's curve is measured relative to the heading of the segment under the
            // camera.
            int baseHeading = segments[segment][0];
            // accumulate the horizontal curve offset of every road row
            for (; rowIndex <= 78; rowIndex++) {
                int seg;
                if ((seg = segment + rowDepths[rowIndex]) >= 256) {
                    seg -= 256;
                }
                int angle;
                // Adding 1073741824 adds 256 steps, a quarter turn, to the relative heading. Each
                // nested conditional is one quarter-wave table lookup, rounded by 8 bits. The
                // cosine term reads the table at angle+256, and the inverse term divides 2^24 by
                // the rounded value at angle.
                int cosine = ((angle = segments[seg][0] - baseHeading + 1073741824 + 2097152 >> 22 & 0x3ff) + 256 >= 512
                        ? -((angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff])
                        : (angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff]) < 0
                        ? -(-(angle + 256 >= 512
                        ? -((angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff])
                        : (angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff]) + 128
                        >> 8)
                        : (angle + 256 >= 512
                        ? -((angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff])
                        : (angle + 256 & 0x1ff) >= 256 ? sineTable[512 - (angle + 256 & 0x1ff)] : sineTable[angle + 256 & 0x1ff]) + 128
                        >> 8;
                int inverse = 16777216 / ((angle >= 512
                        ? -((angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff])
                        : (angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff]) < 0
                        ? -(-(angle >= 512 ? -((angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff])
                        : (angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff]) + 128 >> 8)
                        : (angle >= 512 ? -((angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff])
                        : (angle & 0x1ff) >= 256 ? sineTable[512 - (angle & 0x1ff)] : sineTable[angle & 0x1ff]) + 128 >> 8);
                // Each row adds its rounded product to curveSum, so a row's offset includes the
                // bend of every nearer row.
                curveSum += cosine * (inverse < 0 ? -(-inverse + 128 >> 8) : inverse + 128 >> 8) < 0
                        ? -(-(cosine * (inverse < 0 ? -(-inverse + 128 >> 8) : inverse + 128 >> 8)) + 128 >> 8)
                        : cosine * (inverse < 0 ? -(-inverse + 128 >> 8) : inverse + 128 >> 8) + 128 >> 8;
                // Scales the running curve by 240/32768 with rounding, which gives the pixel
                // offset for the row.
                rowOffsets[rowIndex][0] = curveSum * 240 < 0 ? -(-(curveSum * 240) + 16384 >> 15) : curveSum * 240 + 16384 >> 15;
            }
            // Object records are walked backwards from the newest. The inner loop below stops at
            // the first object nearer than the current row and resumes there on the next row. This
            // relies on records getting nearer as the index goes down.
            int objectIndex = objectHead - 6;
            int objectsLeft = this.objectCount;
            // draw the road from the far end towards the player
            for (; row > 0; row--) {
                int seg;
                // rawSeg keeps the unwrapped value, because the shadow window compares it against
                // segment+8 and segment+17 without wrapping.
                int rawSeg = seg = segment + rowDepths[row];
                if (seg >= 256) {
                    seg -= 256;
                }
                int prevSeg;
                if ((prevSeg = segment + rowDepths[row - 1]) >= 256) {
                    prevSeg -= 256;
                }
                // The road strip is 294 pixels wide with its centre at 147, so an offset of −43
                // puts the centre on screen column 104. The camera then shifts the strip by
                // cameraX·188/256, scaled by this row's rowScales value in 16.16.
                int roadX = rowOffsets[row][0] - 43 + (-(cameraX * 188 + 128 >> 8) * rowScales[scaleRow] < 0
                        ? -(-(-(cameraX * 188 + 128 >> 8) * rowScales[scaleRow]) + 32768 >> 16)
                        : -(cameraX * 188 + 128 >> 8) * rowScales[scaleRow] + 32768 >> 16);
                // The height change between neighbouring segments is kept in 16.16. Each whole
                // unit either moves the line up while drawing ground lines (a crest hides road) or
                // repeats the road line downwards (a slope stretches it).
                yFraction += segments[seg][1] - segments[prevSeg][1] << 16;
                // Picks the road texture row. With flag byte 0 the shift is scaleRow+5, so every
                // row reads stripeOffsets[stripePhase]−5. With byte 255 the shift is about 0, so
                // the texture row follows scaleRow.
                int stripeShift = (scaleRow + 5) * (256 - ((segments[seg][3] & 0xff00) >> 8)) + 128 >> 8;
                for (; yFraction < 0; yFraction += 65536) {
                    // lastFillY and lastRoadY keep one screen line from being drawn twice when
                    // several steps land on the same y.
                    if (lastFillY != y) {
                        graphics.fillRect(0, y, 208, 1);
                        lastFillY = y;
                    }
                    y--;
                }
                for (; yFraction >= 65536; yFraction -= 65536) {
                    if (lastRoadY != y) {
                        graphics.drawRegion(roadImage, 0, stripeOffsets[stripePhase] + scaleRow - stripeShift, 294, 1, 0, roadX, y, 0);
                        // The cross line and shadow are drawn in these repeated lines only on open
                        // road, not in a tunnel.
                        if ((segments[seg][3] & 0xff) == 0) {
                            if ((segments[seg][3] & 0x10000) != 0) {
                                // The line's half-width is 144 scaled by the row (8.8), centred on
                                // the road centre 147+roadX.
                                int lineHalf = 144 * rowScales[scaleRow] >> 8;
                                graphics.setColor(16777215);
                                graphics.fillRect(147 + roadX - lineHalf, y, lineHalf * 2, 1);
                                graphics.setColor(groundColor);
                            }
                            // The shadow covers rows whose segment is 9 to 17 ahead. It is hidden
                            // on odd blinkTimer values, during a crash, and when playerHeight is
                            // negative.
                            if (segment + 17 >= rawSeg && segment + 8 < rawSeg && (blinkTimer <= 0 || (blinkTimer & 1) == 0)
                                    && crashTimer <= 0 && playerHeight >= 0) {
                                // player's shadow
                                graphics.setColor(11046239);
                                // The shadow x uses the car's lateral projection plus a skew of (4
                                // − d)·6·drift, where d is 0 to 8. For example, d = 4 gives no
                                // skew, and the two ends lean opposite ways in proportion to
                                // drift.
                                int shadowX = 104 + (((playerLane - cameraX) * 188 + 128 >> 8) * rowScales[scaleRow] >> 16)
                                        + (((-(segment + 17 - rawSeg) + 4) * 6 * drift < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * drift) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * drift >> 16) * 188 < 0
                                        ? -(-(((-(segment + 17 - rawSeg) + 4) * 6 * drift < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * drift) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * drift >> 16) * 188) + 128 >> 8)
                                        : ((-(segment + 17 - rawSeg) + 4) * 6 * drift < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * drift) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * drift >> 16) * 188 + 128 >> 8);
                                int shadowScale = shadowScales[segment + 17 - rawSeg] * 188 + 128 >> 8;
                                // The shadow reaches 36 scaled units left of shadowX and 30 right
                                // of it, so it is not symmetric.
                                int shadowLeft = 36 * shadowScale * rowScales[scaleRow] >> 16;
                                graphics.fillRect(shadowX - shadowLeft, y,
                                        shadowLeft + (30 * shadowScale * rowScales[scaleRow] >> 16), 1);
                                graphics.setColor(groundColor);
                            }
                        }
                        lastRoadY = y;
                    }
                    y++;
                }
                // A row's own line is drawn only while it is still above the bottom HUD bar.
                if (y < roadBottom) {
                    if ((segments[seg][3] & 0xff) != 0) {
                        // A tunnel is drawn once, at its first row. inTunnel suppresses the rest
                        // of its rows until open road returns.
                        if (inTunnel == 0) {
                            int tunnelId;
                            // Ids below 25 draw the full 30-pixel entrance followed by five
                            // repeats of the 8-pixel band at image rows 22 to 29.
                            if ((tunnelId = segments[seg][3] & 0xff) < 25) {
                                graphics.drawRegion(tunnelImage, 0, 0, 208, 30, 0, 0, y, 0);
                                for (int k = 0; k < 5; k++) {
                                    graphics.drawRegion(tunnelImage, 0, 22, 208, 8, 0, 0, y + 30 + k * 8, 0);
                                }
                            } else {
                                // For larger ids, the code counts how many far rows still lie
                                // deeper than the farthest depth minus the id, up to 30. It then
                                // crops that many rows off the top of the entrance. For example,
                                // skip 10 draws image rows 10 to 29 and then one band.
                                int tunnelDepth = rowDepths[78] - tunnelId;
                                int skip;
                                for (skip = 0; rowDepths[78 - skip] > tunnelDepth && skip <= 30; skip++) {}
                                if (skip < 30) {
                                    graphics.drawRegion(tunnelImage, 0, skip, 208, 30 - skip, 0, 0, y, 0);
                                    graphics.drawRegion(tunnelImage, 0, 22, 208, 8, 0, 0, y + (30 - skip), 0);
                                } else {
                                    for (int k = 0; k < 5; k++) {
                                        graphics.drawRegion(tunnelImage, 0, 22, 208, 8, 0, 0, y + 30 + k * 8, 0);
                                    }
                                }
                            }
                            inTunnel = 1;
                        }
                    } else {
                        // On leaving a tunnel, the rest of the area is filled with ground and the
                        // 4-pixel edge at image rows 30 to 33 is drawn just above y.
                        if (inTunnel != 0) {
                            if (y < roadBottom) {
                                graphics.fillRect(0, y, 208, roadBottom - y);
                                graphics.drawRegion(tunnelImage, 0, 30, 208, 4, 0, 0, y - 4, 0);
                            }
                            inTunnel = 0;
                        }
                        if (lastRoadY != y) {
                            graphics.drawRegion(roadImage, 0, stripeOffsets[stripePhase] + scaleRow - stripeShift, 294, 1, 0, roadX, y, 0);
                            if ((segments[seg][3] & 0x10000) != 0) {
                                int lineHalf = 144 * rowScales[scaleRow] >> 8;
                                graphics.setColor(16777215);
                                graphics.fillRect(147 + roadX - lineHalf, y, lineHalf * 2, 1);
                                graphics.setColor(groundColor);
                            }
                            if (segment + 17 >= rawSeg && segment + 8 < rawSeg && (blinkTimer <= 0 || (blinkTimer & 1) == 0)
                                    && crashTimer <= 0 && playerHeight >= 0) {
                                graphics.setColor(11046239);
                                int shadowX = 104 + (((playerLane - cameraX) * 188 + 128 >> 8) * rowScales[scaleRow] >> 16)
                                        + (((-(segment + 17 - rawSeg) + 4) * 6 * drift < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * drift) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * drift >> 16) * 188 < 0
                                        ? -(-(((-(segment + 17 - rawSeg) + 4) * 6 * drift < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * drift) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * drift >> 16) * 188) + 128 >> 8)
                                        : ((-(segment + 17 - rawSeg) + 4) * 6 * drift < 0
                                        ? -(-((-(segment + 17 - rawSeg) + 4) * 6 * drift) >> 16)
                                        : (-(segment + 17 - rawSeg) + 4) * 6 * drift >> 16) * 188 + 128 >> 8);
                                int shadowScale = shadowScales[segment + 17 - rawSeg] * 188 + 128 >> 8;
                                int shadowLeft = 36 * shadowScale * rowScales[scaleRow] >> 16;
                                graphics.fillRect(shadowX - shadowLeft, y,
                                        shadowLeft + (30 * shadowScale * rowScales[scaleRow] >> 16), 1);
                                graphics.setColor(groundColor);
                            }
                            lastRoadY = y;
                        }
                    }
                }
                // The fog level rises at most one step per row and never past 8.
                if (fogLevel < 8 && rowDepths[row] < fogDepths[fogLevel]) {
                    fogLevel++;
                }
                // roadside objects that lie at this depth
                for (; objectsLeft > 0; objectsLeft--) {
                    if (objectIndex < 0) {
                        // Index 3066 is 511·6, so the object ring is walked as 512 records of six
                        // ints.
                        objectIndex = 3066;
                    }
                    int frame;
                    // An empty record is stepped over and still uses up one count.
                    if ((frame = roadObjects[objectIndex + 0]) != -1) {
                        int depth;
                        if ((depth = roadObjects[objectIndex + 4] - segment) < 0) {
                            depth += 256;
                        }
                        if (depth < rowDepths[row]) {
                            break;
                        }
                        int scaleDiff;
                        int lift;
                        // Lift is zero at the far row (scaleRow 0) and grows with how much larger
                        // this row's scale is than row 0's. Height is first scaled by 189/256.
                        if ((scaleDiff = rowScales[scaleRow] - rowScales[0]) <= 0) {
                            lift = 0;
                        } else {
                            lift = (roadObjects[objectIndex + 3] * 189 + 128 >> 8) * scaleDiff + 128 >> 8;
                        }
                        int paletteRef = roadObjects[objectIndex + 5];
                        // Objects are centred on the road centre 147+roadX plus their lateral
                        // position scaled to the row. The top bit of the frame value is masked off
                        // before the fog step is added.
                        drawSprite(graphics, 147 + roadX + ((roadObjects[objectIndex + 2] * 188 + 128 >> 8) * rowScales[scaleRow] + 128 >> 8),
                                y - lift, (frame & 0x7fffffff) + (8 - fogLevel), 0,
                                instance.palettes[paletteRef >> 16][paletteRef & 0xffff]);
                    }
                    objectIndex -= 6;
                }
                // the player's vehicle
                if (playerDrawn == 0 && 8 >= rowDepths[row] && crashTimer <= 0 && playerHeight > -60) {
                    playerDrawn = 1;
                    int scaleDiff;
                    int lift;
                    if ((scaleDiff = rowScales[scaleRow] - rowScales[0]) <= 0) {
                        lift = 0;
                    } else {
                        lift = (playerHeight * 189 + 128 >> 8) * scaleDiff + 128 >> 8;
                    }
                    // Pairs of frames per lean step 0 to 6: the first for a non-negative turn, the
                    // second for a negative one. The pair at 14 and 15 is used for skidding.
                    int[] leanFrames = {3, 3, 4, 4, 5, 5, 7, 7, 2, 2, 1, 1, 0, 0, 6, 6};
                    int leanIndex;
                    // Lean step 3 means level. The step is 3 plus playerSlope·192/65536, rounded
                    // and clamped to 0..6. For example, playerSlope 341 gives 98240 >> 16 = 1, so
                    // step 4.
                    if ((leanIndex = 3 + (playerSlope * 192 < 0 ? -(-(playerSlope * 192) + 32768 >> 16)
                            : playerSlope * 192 + 32768 >> 16)) < 0) {
                        leanIndex = 0;
                    }
                    if (leanIndex > 6) {
                        leanIndex = 6;
                    }
                    // turn starts as drift/16. On the ground it also subtracts the car's lateral
                    // offset from the camera (·14/256) and driftOffset.
                    int turn = drift * 16 < 0 ? -(-(drift * 16) >> 8) : drift * 16 >> 8;
                    if (!airborne) {
                        turn = turn - ((playerLane - cameraX) * 14 < 0 ? -(-((playerLane - cameraX) * 14) >> 8)
                                : (playerLane - cameraX) * 14 >> 8) - driftOffset;
                    }
                    int frameIndex = leanFrames[(leanIndex << 1) + (turn < 0 ? 1 : 0)];
                    // The size of the turn, rounded by 8 bits, picks the frame within the
                    // animation. It is clamped to the frame count minus one, and on the ground
                    // minus one more, which leaves the last frame for airborne.
                    int frameOffset = abs(turn) + 128 >> 8;
                    int maxOffset = instance.frameStarts[7][frameIndex + 1] - instance.frameStarts[7][frameIndex] - 1;
                    if (!airborne) {
                        maxOffset--;
                    }
                    if (frameOffset > maxOffset) {
                        frameOffset = maxOffset;
                    }
                    if (frameOffset < 0) {
                        frameOffset = 0;
                    }
                    // Skidding above speed 179 overrides the lean. The frame comes from skidFrame,
                    // which has 8 fractional bits.
                    if (skidTimer > 0 && speed > 179) {
                        frameIndex = leanFrames[14 + (drift < 0 ? 1 : 0)];
                        frameOffset = skidFrame + 128 >> 8;
                    } else if (frameOffset == 0) {
                        turn = abs(turn);
                    }
                    // The row, y and x of the car are saved for the road particles drawn below.
                    playerRow = scaleRow;
                    playerY = y;
                    playerX = 104 + (((playerLane - cameraX) * 188 + 128 >> 8) * rowScales[scaleRow] >> 16);
                    if (blinkTimer <= 0 || (blinkTimer & 1) == 0) {
                        // While shakeTimer runs, the car moves up one pixel on every other frame.
                        // Its palette comes from saveData[66].
                        drawSprite(graphics, playerX, playerY - lift - (shakeTimer > 0 ? frameCount & 1 : 0),
                                (0x70000 | instance.frameStarts[7][frameIndex]) + frameOffset, turn < 0 ? 262144 : 0,
                                instance.palettes[4][0 + instance.saveData[66]]);
                    }
                }
                y++;
                // scaleAccum grows by rowStep per row, and scaleRow is its value rounded by 8
                // bits. For example, rowStep 384 gives 768 after two rows, so scaleRow 3.
                scaleRow = (scaleAccum += rowStep * 1) + 128 >> 8;
            }
            // particles: type 0 lives on the road, type 1 on the screen
            int particle = this.particleHead;
            // All 50 particle slots are walked backwards from particleHead, and 294 (49·6) wraps
            // to the last record.
            for (int n = 0; n < 50; n++) {
                if (particle < 0) {
                    particle = 294;
                }
                if (particles[particle + 0] != -1) {
                    // Types other than 0 and 1 keep this far off-screen position, so the clip
                    // removes them.
                    int px = 524287;
                    int py = 524287;
                    if (particleTypes[particles[particle + 0] * 3 + 0] == 0) {
                        // Road particles are projected like the car, using its row scale and
                        // screen y as their baseline. Their height is measured against
                        // cameraHeight.
                        px = (particles[particle + 3] * 188 + 128 >> 8) + 147 - 43
                                + ((((particles[particle + 1] << 8) - cameraX) * 188 + 128 >> 8) * rowScales[playerRow] >> 16);
                        py = playerY + ((particles[particle + 4] + ((cameraHeight - (particles[particle + 2] << 8)) * 160 >> 16))
                                * 189 + 128 >> 8);
                    }
                    if (particleTypes[particles[particle + 0] * 3 + 0] == 1) {
                        // Screen particles add their offsets, which carry 4 fractional bits and
                        // are rounded, to fixed screen coordinates.
                        px = particles[particle + 1] + ((particles[particle + 3] + 8 >> 4) * 188 + 128 >> 8);
                        py = particles[particle + 2] + ((particles[particle + 4] + 8 >> 4) * 189 + 128 >> 8);
                    }
                    drawSprite(graphics, px, py,
                            (0x90000 | instance.frameStarts[9][particleTypes[particles[particle + 0] * 3 + 1]]) + particles[particle + 5],
                            0, instance.palettes[6][particleTypes[particles[particle + 0] * 3 + 2]]);
                }
                particle -= 6;
            }
            graphics.setClip(0, 0, 208, 208);
            clipLeft = 0;
            clipTop = 0;
            clipRight = 208;
            clipBottom = 208;
            // startLight −1 hides the lights, and the unlock popup also hides them.
            if (startLight != -1 && !unlockShown) {
                drawSprite(graphics, startLightFrames[startLight * 4 + 2], 83,
                        (0x90000 | instance.frameStarts[9][startLightFrames[startLight * 4 + 0]]) + startLightFrames[startLight * 4 + 1],
                        startLightFrames[startLight * 4 + 3], instance.palettes[6][9]);
            }
            if (messageShown) {
                if (messageType == 0) {
                    String text = getText(80);
                    if (messageAlternate) {
                        text = getText(79);
                    }
                    drawBox(graphics, 6, 208 - (instance.getFontHeight() * 320 >> 8) * 11 / 10 >> 1, 195,
                            (instance.getFontHeight() * 320 >> 8) * 11 / 10, 0, 16777215, 2,
                            (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                    drawText(graphics, text, 104, 104, 3);
                }
                if (messageType == 1) {}
            } else if (noticeShown) {
                drawBox(graphics, 6, 208 - (instance.getFontHeight() * 320 >> 8) * 11 / 10 >> 1, 195,
                        (instance.getFontHeight() * 320 >> 8) * 11 / 10, 0, 16777215, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                drawText(graphics, getText(106), 104, 104, 3);
            }
            int showAnnounce = 0;
            int announceFrame = 2;
            // Stages 2 to 4 show frame 0 while announceTimer is below 12. Stages 0 and 1 keep
            // frame 2, which is never drawn. Stage 5 shows frame 1 while the timer is below 15.
            if (announceStage < 5 && announceTimer < 12) {
                if (announceStage > 1) {
                    if (announceStage < 5) {
                        announceFrame = 0;
                    }
                } else {
                    announceFrame = 2;
                }
                showAnnounce = 1;
            }
            if (announceStage == 5 && announceTimer < 15) {
                announceFrame = 1;
                showAnnounce = 1;
            }
            if (showAnnounce != 0 && announceFrame != 2) {
                drawFrame(graphics, (208 - instance.frameMetrics[0][9][90] >> 1) - instance.frameMetrics[2][9][90], 39,
                        0x90000 | 90 + announceFrame, 0, instance.palettes[6][3]);
            }
            graphics.setClip(0, 0, 208, 208);
            clipLeft = 0;
            clipTop = 0;
            clipRight = 208;
            clipBottom = 208;
            // HUD: each element is redrawn only when its value changed
            int redrawFrame = 0;
            // drawnValues[0] acts as a one-shot request. Redrawing both bar backgrounds resets it
            // and marks redrawFrame, so the gauge is refreshed as well.
            if (drawnValues[0] != 0 || hudDirty || fullRepaint) {
                graphics.drawImage((Image) resources[8][2], 0, 0, 0);
                graphics.drawImage((Image) resources[6][2], 0, 190, 0);
                redrawFrame = 1;
                drawnValues[0] = 0;
            }
            // Progress, offset by −239 and scaled by progressScale in 16.16, is mapped onto a bar
            // of at most 157 pixels.
            progressWidth = ((progress - 256 + 17) * progressScale >> 16) * 157 + 128 >> 8;
            if (progressWidth > 157) {
                progressWidth = 157;
            }
            if (drawnValues[1] != progressWidth || hudDirty || fullRepaint) {
                graphics.setColor(15155209);
                graphics.fillRect(26, 6, progressWidth, 3);
                drawnValues[1] = progressWidth;
            }
            int speedValue = 0;
            if (speed > 0) {
                // Speed is scaled by 292/4096 and then onto a 150/256 bar. For example, speed 180
                // gives 54608 >> 12 = 13 and a width of 2078 >> 8 = 8.
                speedValue = speed * 292 + 2048 >> 12;
            }
            speedBarWidth = speedValue * 150 + 128 >> 8;
            if (drawnValues[3] != speedBarWidth || hudDirty || fullRepaint) {
                drawSpeedBar(graphics, speedBarWidth, drawnSpeedBar, 26, 16, 3, 0);
                drawnSpeedBar = speedBarWidth;
                drawnValues[3] = speedBarWidth;
            }
            // A cover 43 pixels wide shrinks as speedValue grows and is gone once speedValue
            // reaches 256.
            boostWidth = 43 - (speedValue * 43 + 128 >> 8);
            if (boostWidth < 0) {
                boostWidth = 0;
            }
            if (drawnValues[2] != boostWidth || hudDirty || fullRepaint) {
                drawFrame(graphics, 51, 15, 524326, 0, instance.palettes[5][1]);
                graphics.setColor(1188142);
                if (boostWidth > 0) {
                    graphics.fillRect(51 + (43 - boostWidth), 15, boostWidth - 0, 15);
                    graphics.fillRect(94, 15, 0, 15);
                } else {
                    graphics.fillRect(94 + (0 - boostWidth), 15, boostWidth, 15);
                }
                drawnValues[2] = boostWidth;
            }
            // blend the gauge palette between the cool and hot colours
            if (drawnTemperature != temperature || redrawFrame != 0) {
                for (int k = 0; k < 4; k++) {
                    int coolRed = coolColors[k][0];
                    int coolGreen = coolColors[k][1];
                    int coolBlue = coolColors[k][2];
                    int hotRed = hotColors[k][0];
                    int hotGreen = hotColors[k][1];
                    int hotBlue = hotColors[k][2];
                    int red;
                    int green;
                    if (temperature <= 325) {
                        red = ((325 - temperature) * coolRed + temperature * hotRed) * 201 >> 16;
                        green = coolGreen;
                    } else {
                        red = hotRed;
                        green = ((650 - temperature) * coolGreen + (temperature - 325) * hotGreen) * 201 >> 16;
                    }
                    int blue = ((650 - temperature) * coolBlue + temperature * hotBlue) * 100 >> 16;
                    gaugePalette[k + 1] = (short) (0xf000 | red << 8 & 0xf00 | green << 4 & 0xf0 | blue << 0 & 0xf);
                }
                drawnTemperature = temperature;
            }
            if (temperature >= 433) {
                // Above 433 the blink period shortens with heat. At 433 it is (16275·2419 >> 20) +
                // 5 = 42 frames, and at 650 it is 5 frames. On the last frame of each period the
                // gauge is covered.
                blinkPeriod = ((650 - temperature) * 15 * 5 * 2419 >> 20) + 5;
                blinkOffFrame = blinkPeriod - 1;
            }
            if (blinkFrame == 0 || redrawFrame != 0) {
                drawFrame(graphics, 100, 16, 524325, 0, gaugePalette);
            }
            graphics.setColor(1188142);
            if (temperature >= 433 && blinkFrame == blinkOffFrame) {
                graphics.fillRect(100, 16, 23, 13);
            }
            if (temperature >= 433) {
                blinkFrame++;
                if (blinkFrame >= blinkPeriod) {
                    blinkFrame = 0;
                }
            } else {
                blinkFrame = 0;
            }
            // The item icon blinks (3 of every 4 ticks) while itemTimer runs and stays lit while
            // itemCount is positive. The icon frame is 14 + (itemType − 12).
            if (itemTimer > 0 && (itemTimer & 3) != 0 || itemCount > 0) {
                drawFrame(graphics, 171, 16, 0x80000 | 14 + (itemType - 12), 0, instance.palettes[5][2]);
                if (itemCount > 0) {
                    String text = formatNumber(itemCount, false, false, false, 1);
                    drawChangedText(graphics, text, text, 164, 19, 0, true);
                }
            }
            if (itemTimer > 0 && (itemTimer & 3) == 0 || itemTimer == 0 && itemCount == 0) {
                graphics.fillRect(164, 16, 22, 11);
                // Setting the count to −1, and the timer to −1 just below, clears the slot exactly
                // once when both reach zero. The warning and bonus timers do the same with −2.
                if (itemTimer == 0 && itemCount == 0) {
                    itemCount = -1;
                }
            }
            if (itemTimer == 0) {
                itemTimer = -1;
            }
            if (warningTimer > 0 && (warningTimer & 3) != 0) {
                drawFrame(graphics, 130, 16, 524301, 0, instance.palettes[5][2]);
            }
            if (warningTimer > 0 && (warningTimer & 3) == 0 || warningTimer == 0) {
                graphics.fillRect(130, 16, 13, 11);
            }
            if (warningTimer == 0) {
                warningTimer = -2;
            }
            if (bonusTimer > 0 && (bonusTimer & 3) != 0) {
                drawFrame(graphics, 148, 16, 524327, 0, instance.palettes[5][1]);
            }
            if (bonusTimer > 0 && (bonusTimer & 3) == 0 || bonusTimer == 0) {
                graphics.fillRect(148, 16, 13, 11);
            }
            if (bonusTimer == 0) {
                bonusTimer = -2;
            }
            if (drawnValues[4] != raceTicks || hudDirty || fullRepaint) {
                // Ticks are scaled by 69905/2^20 (about 1/15) with rounding. For example, 150
                // ticks gives 11010038 >> 20 = 10.
                String text = formatNumber(69905 * raceTicks + 524288 >> 20, false, false, true, 3);
                drawChangedText(graphics, text, drawnTime, 101, 199, 0, true);
                drawnTime = text;
                drawnValues[4] = raceTicks;
            }
            if (hudDirty || fullRepaint) {
                // The best time is redrawn only when the whole HUD is, using "999999" as the
                // previous text.
                drawChangedText(graphics, formatNumber(bestTicks, false, false, true, 3), "999999", 47, 199, 0, true);
            }
            if (drawnValues[4] != instance.saveData[69] || hudDirty || fullRepaint) {
                String text = formatNumber(instance.saveData[69], true, false, false, 3);
                drawChangedText(graphics, text, drawnCoins, 160, 199, 0, true);
                drawnCoins = text;
                drawnValues[4] = instance.saveData[69];
            }
            hudDirty = false;
            // The popup height is 16 + icon height + one line (fontHeight·240/256) per text line +
            // 21, centred vertically. The icon height is read by following frameData (low 12 bits)
            // into frameParts, part +2, and then frameMetrics[1].
            if (unlockShown) {
                graphics.setClip(0, 0, 208, 208);
                clipLeft = 0;
                clipTop = 0;
                clipRight = 208;
                clipBottom = 208;
                drawTinted(graphics, 64, 0, -2147483631, 0, 13421772);
                setTextColors(16777215, 16777215);
                drawBox(graphics, 6,
                        (208 - (16 + instance.frameMetrics[1][9][instance.frameParts[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.frameData[(0x90000
                        | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff) + 2]]
                        + (getFontHeight() * 240 >> 8) * unlockLines.length + 5 + 16) >> 1) + 0, 195,
                        16 + instance.frameMetrics[1][9][instance.frameParts[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.frameData[(0x90000
                        | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff) + 2]]
                        + (getFontHeight() * 240 >> 8) * unlockLines.length + 5 + 16, 0, 6388154, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                drawSprite(graphics, 104,
                        4 + ((208 - (16 + instance.frameMetrics[1][9][instance.frameParts[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.frameData[(0x90000
                        | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff) + 2]]
                        + (getFontHeight() * 240 >> 8) * unlockLines.length + 5 + 16) >> 1) + 0 + 3 + 2
                        + instance.frameMetrics[1][9][instance.frameParts[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.frameData[(0x90000
                        | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff) + 2]]),
                        0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]], unlockIcons[unlockIndex * 3 + 2],
                        instance.palettes[6][unlockPalettes[unlockIndex]]);
                graphics.setClip(0, 0, 208, 208);
                for (int line = 0; line < unlockLines.length; line++) {
                    drawText(graphics, unlockLines[line], 104,
                            4 + ((208 - (16 + instance.frameMetrics[1][9][instance.frameParts[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.frameData[(0x90000
                            | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff)
                            + 2]] + (getFontHeight() * 240 >> 8) * unlockLines.length + 5 + 16) >> 1) + 0 + 3 + 2
                            + instance.frameMetrics[1][9][instance.frameParts[(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(instance.frameData[(0x90000
                            | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) >> 16][(0x90000 | instance.frameStarts[9][unlockIcons[unlockIndex * 3]]) & 0xffff] & 0xfff)
                            + 2]]) + (getFontHeight() >> 1) + 8 + line * (getFontHeight() * 240 >> 8), 3);
                }
            }
        }
        if (menuOpen) {
            graphics.setClip(0, 0, 208, 208);
            clipLeft = 0;
            clipTop = 0;
            clipRight = 208;
            clipBottom = 208;
            drawTinted(graphics, 64, 0, -2147483631, 0, 13421772);
            // Help page: a title box and a body box. The number of lines shown is the body's
            // usable height divided by fontHeight. For example, font 16 gives (189 − 44)/16 = 9
            // lines, starting at helpScroll.
            if (menuId == 2) {
                // scrolling text page
                drawTinted(graphics, 64, 0, -2147483640, 0, 13421772);
                drawBox(graphics, 6, 4, 195, (instance.getFontHeight() * 320 >> 8) * 11 / 10, 0, 8942898, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                setTextColors(16777215, 16777215);
                drawText(graphics, getText(menuTexts[menuId][0]), 104, 4 + ((instance.getFontHeight() * 320 >> 8) * 11 / 10 >> 1), 3);
                drawBox(graphics, 6, 4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4, 195,
                        208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4, 0, 11512417, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                setTextColors(0, 0);
                for (int line = 0; line < (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                        + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1)
                        - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4 + 14)) / getFontHeight(); line++) {
                    if (line + helpScroll < helpLines.length) {
                        drawText(graphics, helpLines[line + helpScroll], 13,
                                4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4 + 14 + (getFontHeight() >> 1)
                                + line * getFontHeight() - 3, 6);
                    }
                }
                // Arrows appear when lines remain below the visible ones (first frame) or above
                // them (second frame).
                if (helpScroll + (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                        + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1)
                        - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4 + 14)) / getFontHeight() < helpLines.length) {
                    drawFrame(graphics, 104,
                            4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                            + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1) - 4,
                            524291, 0, instance.palettes[5][0]);
                }
                if (helpScroll > 0) {
                    drawFrame(graphics, 93,
                            4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                            + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1) - 4,
                            524292, 0, instance.palettes[5][0]);
                    return;
                }
            } else {
                // The list block is centred vertically. It is made of the title box, a 4-pixel gap
                // and the items box, which is (line − 2)·count plus the line height rounded down
                // to even. For example, font 16 with four items gives 22 + 4 + 92 = 118 pixels, so
                // the block starts at y 45.
                drawBox(graphics, 6,
                        208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuId] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                        + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1, 195,
                        (instance.getFontHeight() * 320 >> 8) * 11 / 10, 0, 8942898, 2,
                        (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                setTextColors(16777215, 16777215);
                drawText(graphics, getText(menuTexts[menuId][0]), 104,
                        (208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuId] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                        + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1) + ((instance.getFontHeight() * 320 >> 8) * 11 / 10 >> 1), 3);
                drawBox(graphics, 6,
                        (208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuId] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                        + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1) + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4, 195,
                        ((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuId] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1),
                        0, 11512417, 2, (instance.getFontHeight() * 320 >> 8) - 2, instance.getFontHeight() * 320 >> 8);
                for (int item = 0; item < menuItemCounts[menuId]; item++) {
                    setTextColors(0, 0);
                    // Only the selected item gets a 165-pixel highlight box and white text, and
                    // the next item resets the colours.
                    if (menuSelection == item) {
                        // highlight the selected entry
                        drawBox(graphics, 21,
                                (208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuId] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                                + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1) + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                                + (instance.getFontHeight() * 320 >> 8 >> 1) + item * ((instance.getFontHeight() * 320 >> 8) - 2), 165,
                                instance.getFontHeight() * 320 >> 8, 0, 8942898, 2, (instance.getFontHeight() * 320 >> 8) - 2,
                                instance.getFontHeight() * 320 >> 8);
                        setTextColors(16777215, 16777215);
                    }
                    drawText(graphics, getText(menuTexts[menuId][item + 1]), 104,
                            (208 - (((instance.getFontHeight() * 320 >> 8) - 2) * menuItemCounts[menuId] + (instance.getFontHeight() * 320 >> 8 >> 1 << 1)
                            + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) >> 1) + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                            + (instance.getFontHeight() * 320 >> 8 >> 1) + item * ((instance.getFontHeight() * 320 >> 8) - 2)
                            + (instance.getFontHeight() * 320 >> 8 >> 1), 3);
                }
            }
        }
    }
}
