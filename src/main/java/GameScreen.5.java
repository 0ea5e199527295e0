/*
 * Advances one frame of a scrolling race: key bits become speed, steering and jumps, and the
 * player moves along a 256-row ring of track rows that holds curve, height, slope and width. Rows
 * are filled on demand from segment triples in trackData as the player's fixed-point ring position
 * crosses them. A second reader over the same array places objects into a 512-slot ring in
 * actorState. Object hits, edge contact and landings feed a damage meter, boosts and pickups, and
 * race timing decides when the run ends. While paused or showing a hint, the same method drives a
 * small paged menu or a dialog instead.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * forceRedraw and acceptPlayerInput are the only volatile fields; updateGame clears
 * acceptPlayerInput after consuming it and sets forceRedraw whenever the menu or hint view
 * changes.
 */
final class GameScreen extends FullCanvas {
    int canvasWidth;
    int canvasHeight;
    SoundPlayer controller = new SoundPlayer();
    /**
     * The height blend reads this table with an index mirrored into 0..256, so it needs at least
     * 257 entries.
     */
    int[] sineTable;
    short soundState = 0;
    int[][] layoutTable = null;
    int currentState;
    int pointerY;
    /**
     * Indexed as tileMap[a][b], with a and b taken from a sequenceData type record when an object
     * is placed; row 7, columns 6 and 7, also define the spin period used while animStep runs.
     */
    short[][] tileMap;
    int screenMode;
    int menuOffset = 0;
    /**
     * Passed in pairs to setMenuRows; this method reads entries 0, 1, 2 and 8.
     */
    int[] cursorMoves = {-1, 0, 1, 2, 3, 4, 0, 6, 7};
    int scroll;
    /**
     * Used as the forward speed in 8.8 fixed point. It moves drawY and laneCount and, through the
     * grip factor 292*fps+2048>>12, scales jumps and steering. The cruise target is 3584 and the
     * boost target is 5376.
     */
    int fps;
    int frameCount;
    /**
     * Holds the previous frame's look-ahead slope so the crest check can compare it with the new
     * one.
     */
    int lastFrameTime;
    /**
     * Steering value, clamped to -16384..16384 and damped toward zero when no steer bit is held.
     */
    int elapsed;
    /**
     * Sideways knock velocity set by off-centre hits; 85/256 of it is added to playerPos each
     * frame before it decays.
     */
    int counterC;
    int blinkTimer;
    int blinkPhase;
    boolean airborne;
    boolean autoSteer;
    int animStep;
    int animDelay;
    int animFrame;
    int animStep2;
    boolean crashed;
    boolean crashSoundPlayed;
    /**
     * Damage meter, raised by hits, wall impacts and crash recoveries and capped at 650; in some
     * saveData modes reaching 650 ends the race as a knockout.
     */
    int clockTick;
    int dirX;
    /**
     * Boost countdown in frames; while it is positive the target speed is 5376 and the
     * acceleration rate is 9.
     */
    int dirY;
    int offsetIndex;
    /**
     * Frame countdown for the repeated-hop pickup; a small jump starts on every 15th frame of it.
     */
    int scoreFlashB;
    int flashTicks;
    /**
     * 12 or 13 for the kind of stored pickup; ammo2 counts how many remain, stacking to 3 when the
     * same kind is collected again.
     */
    byte medalTier;
    byte ammo2;
    boolean specialPickup;
    int signIndex;
    int signTimer;
    int effectIndex;
    /**
     * Entries of six shorts, walked backward from effectIndex in steps of six and wrapping to 294;
     * field 0 is the effect id, or -1 when the entry is free.
     */
    short[] effects;
    /**
     * Three ints per effect id, looked up as effectTypes[id*3]; the first value picks the
     * per-frame behaviour (0 is a short timer, 1 is a fall).
     */
    int[] effectTypes = {0, 26, 7, 0, 25, 7, 1, 10, 1, 1, 13, 1, 1, 9, 1, 1, 20, 1, 1, 8, 1, 1, 14, 4, 1, 6, 5};
    /**
     * Groups of four ints, where [0] is the object type and [1] the lateral factor (negated for
     * the left side). The index wraps only when it equals the length exactly, so the length must
     * be a multiple of 4.
     */
    int[] leftSpawnTable;
    int leftSpawnTimer;
    int leftSpawnIndex;
    int[] rightSpawnTable;
    int rightSpawnTimer;
    int rightSpawnIndex;
    /**
     * Write position in actorState, a multiple of 6 from 0 to 3066; readers walk backward from
     * objectWriteIndex-6 and wrap to 3066, which gives 512 slots.
     */
    int objectWriteIndex;
    int activeObjects;
    /**
     * Six ints per object: 0 packed sprite data (-1 when free, sign bit once hit), 1 type, 2
     * lateral x, 3 height, 4 ring row, 5 packed values from the type record.
     */
    int[] actorState;
    int markerCountdown;
    int laneIndex;
    int laneCount;
    /**
     * Lateral position in 8.8; object x values are compared against playerPos>>8.
     */
    int playerPos;
    /**
     * Vertical position in 8.8; grid heights are shifted left by 8 before they are compared with
     * it.
     */
    int altitude;
    /**
     * Distance travelled, always advanced in whole multiples of 256; its change since
     * previousDrawY is what moves alpha.
     */
    int drawY;
    int previousDrawY;
    /**
     * Vertical velocity: it is clamped to ±38400, added to altitude, then reduced by 1536 each
     * frame as gravity.
     */
    int drawH;
    /**
     * Launch gate, set to the launch velocity on take-off and reset to 0 on the ground; a new
     * launch applies only when its strength is at least this value.
     */
    int peakSpeed;
    int cameraX;
    int heightAboveGround;
    int cameraY;
    /**
     * Ring row under the player, advanced by the whole rows drawY moves and wrapped at 256.
     */
    int layoutMode;
    /**
     * Player position in the row ring in 8.8; the whole rows it crosses each frame are the rows
     * that track generation fills.
     */
    int alpha;
    int targetCurve;
    int curveOffset;
    boolean holdTrack;
    boolean segmentLoaded;
    boolean segmentRunning;
    boolean heightBlending;
    int stepsToGenerate;
    int segmentOverflow;
    int generateIndex;
    int trackReadPos;
    int eventReadPos;
    int eventBase;
    int eventSpan;
    int generatedTotal;
    int checksum;
    int curveAccum;
    int curveRate;
    int segmentRemaining;
    int heightBlend;
    int heightFrom;
    int heightTo;
    int heightBlendStep;
    int widthStep;
    /**
     * Rows still to be flagged with bit 0x10000 in grid[..][3]; loading a segment with lineWidth 2
     * sets it to 7.
     */
    int startMarkerCount;
    // Track ring of 256 rows: [0] curve, [1] height, [2] slope, [3] width and markers
    int[][] grid;
    int segmentCurve;
    int segmentLength;
    int lineWidth;
    int segmentHeight;
    int segmentWidth;
    int slopeStep;
    int currentWidth;
    /**
     * Track stream of short triples, with segment records read from trackReadPos and event records
     * from eventReadPos; a first short whose top two bits are 0xc000 rewinds that reader to 0.
     */
    short[] trackData;
    boolean hudDirty;
    boolean initialized3;
    int blinkPhase2;
    int introStage;
    int introTimer;
    boolean isBossFight;
    boolean inMenu;
    boolean exitRequested;
    /**
     * Label ids per menu page; groupIds[1][1] switches between 74 and 75 to show the option held
     * in saveData[0].
     */
    int[][] groupIds = {{66, 70, 71, 72, 73}, {67, 74}, {68}, {69, 77, 76}};
    /**
     * Item count per menu page, used to wrap groupIndex; page 0 has four items.
     */
    byte[] groupSizes = {4, 1, 1, 2};
    int groupIndex;
    int groupCount;
    int groupSpan;
    String[] helpTexts;
    int helpIndex;
    boolean finishing;
    int resultState;
    int raceTime;
    int finishDelay;
    int targetTime;
    boolean lost;
    boolean knockedOut;
    boolean finished;
    boolean aiActive;
    int dialogIndex;
    /**
     * Three ints per hint; the second is the string id wrapped into dialogLines, and dialogIndex
     * picks the triple.
     */
    int[] dialogTable = {18, 116, 262144, 16, 117, 0, 17, 118, 0, 19, 119, 0, 10, 120, 0, 13, 121, 0, 9, 122, 0, 20, 123, 0, 8,
            124, 0, 24, 125, 0, 6, 126, 0, 11, 127, 0};
    /**
     * Seen flags per hint, indexed by dialogIndex; once a flag is set, that hint never opens
     * again.
     */
    boolean[] boolFlags;
    String[] dialogLines;
    public static GameScreen instance = null;
    volatile boolean forceRedraw;
    volatile boolean acceptPlayerInput;
    Random random;
    /**
     * Persistent bytes read here: bit 0 of index 0 is the option toggled on menu page 1, 60 and 65
     * gate timing, knockouts and hints, 67 selects which byte from 35 is tested, and 69 counts one
     * pickup type.
     */
    byte[] saveData = new byte[72];
    /**
     * Bits of the keys currently held: 0x1000 and 0x2000 are rewritten, 4 and 8 steer, and holding
     * 0x20 or 2 for three frames makes the speed decay.
     */
    int heldKeys;
    /**
     * Bits of key events this method reads: 0x10 fires a stored pickup, 1 and 2 move menu
     * selections, 0x10000000 pauses, 0x20000000 goes back, and any bit of 0x50000010 confirms.
     */
    int initialized;

    /**
     * Runs one frame. While inMenu or aiActive is set the whole race simulation is skipped, so
     * pausing or showing a hint freezes all race state.
     */
    private void updateGame() {
        if (!inMenu && !aiActive) {
            // Counts every simulated frame and is never reset here.
            blinkPhase2++;
            // Start countdown before the race begins
            if (introStage < 5) {
                // Stage 0 is entered once. introTimer starts at -7, so the first stage lasts 22
                // frames and stages 1 to 4 last 15 each; reaching stage 5 starts the race by
                // setting isBossFight and calling setMode(6).
                if (introStage == 0) {
                    setMode(4);
                    introStage++;
                    introTimer = -7;
                }
                introTimer++;
                if (introTimer == 15) {
                    introTimer = 0;
                    introStage++;
                    if (introStage == 5) {
                        isBossFight = true;
                        setMode(6);
                    } else {
                        setMode(5);
                    }
                }
            } else if (introTimer < 15) {
                introTimer++;
            }
            // dustType picks the sprite passed to queueSprite for dust; several states below
            // switch it to 1.
            int dustType = 0;
            int unusedFlag = 0;
            // previousDrawY is saved before drawY advances, so the track generator can measure
            // this frame's movement.
            previousDrawY = drawY;
            int keys;
            // Diagonal keys become a steering direction plus throttle
            if (((keys = heldKeys) & 0x1000) != 0) {
                keys = keys & ~0x1000 | 4 | 0x20;
            }
            if ((keys & 0x2000) != 0) {
                keys = keys & ~0x2000 | 8 | 0x20;
            }
            // A stored pickup can be fired only while racing, not stunned (animStep), not
            // recovering (animFrame) and not crashed. In every other case the else branch replaces
            // the low six key bits with 0x20.
            if (isBossFight && animStep <= 0 && animFrame <= 0 && !crashed) {
                if ((initialized & 0x10) != 0 && ammo2 > 0) {
                    ammo2--;
                    // Kind 12 starts 30 boost frames. Kind 13 launches a jump of 9216 unless a
                    // stronger launch is already active (peakSpeed above 256).
                    if (medalTier == 12) {
                        dirY = 30;
                        flashTicks = dirY;
                        setMode(16);
                    }
                    if (medalTier == 13) {
                        flashTicks = 22;
                        if (256 >= peakSpeed && !crashed) {
                            drawH = 9216;
                            peakSpeed = 9216;
                            airborne = true;
                            cameraY = drawH >> 1;
                        }
                        setMode(15);
                    }
                }
            } else {
                // With 0x20 forced, frameCount passes 3 and the speed decays. Before the start and
                // after a finish or loss the player therefore coasts to 0, while during a race the
                // isBossFight floor below holds the speed at 358.
                keys = 0x20 | keys & ~0x3f;
            }
            // While stunned, spin is half the speed (fps*128>>8) capped at 256, and it accumulates
            // in animDelay, wrapping at the period taken from tileMap row 7; at fps 3584 spin is
            // 1792, so 256 is used.
            if (animStep > 0) {
                int spin;
                if ((spin = fps * 128 >> 8) > 256) {
                    spin = 256;
                }
                animDelay += spin;
                int spinPeriod = instance.tileMap[7][7] - instance.tileMap[7][6] << 8;
                if (animDelay >= spinPeriod) {
                    animDelay -= spinPeriod;
                }
                dustType = 1;
                animStep--;
                // When the stun ends, animStep2 gives 22 frames during which obstacle hits do no
                // damage.
                if (animStep == 0) {
                    animStep2 = 22;
                }
                // setMode(4) is called on every stunned frame whose speed is between 1 and 178.
                if (fps > 0 && fps < 179) {
                    setMode(4);
                }
            }
            // animStep2 counts down only while offsetIndex is not running, because offsetIndex
            // rewrites animStep2 itself every frame.
            if (animStep2 > 0 && offsetIndex <= 0) {
                animStep2--;
            }
            // After a crash landing, animFrame holds the speed at 537 for 30 frames, then sets it
            // to 0 with 22 frames of hit immunity; setMode(4) fires when 3 frames remain.
            if (animFrame > 0) {
                fps = 537;
                animFrame--;
                if (animFrame == 0) {
                    animStep2 = 22;
                    fps = 0;
                }
                if (animFrame == 3) {
                    setMode(4);
                }
            }
            // These are the default handling values. autoSteer raises the lateral scale and the
            // damping, and airborne lowers the lateral scale; airborne wins when both apply
            // because it is assigned last.
            int lateralScale = 17408;
            int steerStep = 2730;
            int steerDamping = 192;
            if (autoSteer) {
                lateralScale = 25600;
                steerStep = 2184;
                steerDamping = 224;
            }
            if (airborne) {
                lateralScale = 12288;
                steerStep = 2184;
                steerDamping = 192;
            }
            // targetCurve is the curve of the row at alpha. curveOffset closes (diff>>8)*85 of the
            // gap each frame, about a third, and the shift rounds toward zero for either sign
            // because negative values are negated before shifting.
            targetCurve = grid[alpha >> 8][0];
            curveOffset += (targetCurve - curveOffset < 0 ? -(-(targetCurve - curveOffset) >> 8) : targetCurve - curveOffset >> 8) * 85;
            // Steering works only on the ground or low in the air, and only at speed 358 or more.
            if ((!airborne || heightAboveGround < 1298) && fps >= 358) {
                if ((keys & 0xc) == 0) {
                    // With no steer bit, elapsed is multiplied by 192/256 (224/256 under
                    // autoSteer), so 16384 falls to 12288 in one frame.
                    elapsed = elapsed * steerDamping < 0 ? -(-(elapsed * steerDamping) >> 8) : elapsed * steerDamping >> 8;
                } else {
                    if ((keys & 4) != 0) {
                        // Steering against the current direction subtracts an extra 512/256 of the
                        // step, so a reversal with step 2730 moves elapsed by 8190 in one frame;
                        // autoSteer does not get this extra.
                        elapsed -= steerStep;
                        if (!autoSteer && elapsed > 0) {
                            elapsed -= steerStep * 512 >> 8;
                        }
                        if (elapsed < -16384) {
                            elapsed = -16384;
                        }
                    }
                    if ((keys & 8) != 0) {
                        elapsed += steerStep;
                        if (!autoSteer && elapsed < 0) {
                            elapsed += steerStep * 512 >> 8;
                        }
                        if (elapsed > 16384) {
                            elapsed = 16384;
                        }
                    }
                }
                // autoSteer stays on only while steering stays beyond 4915 and the speed is at
                // least 2365; while on, it keeps dust and blinkTimer running.
                if (autoSteer) {
                    if (abs(elapsed) < 4915) {
                        autoSteer = false;
                    }
                    if (fps < 2365) {
                        autoSteer = false;
                    }
                    dustType = 1;
                    blinkTimer = 7;
                }
            }
            // The speed targets are 3584 normally and 5376 with boost; each frame the speed
            // approaches its target by accelRate/256 of the gap.
            int targetSpeed = 3584;
            int accelRate = 6;
            if (dirY > 0) {
                targetSpeed = 5376;
                accelRate = 9;
                dustType = 1;
            }
            // High in the air, no key input applies and the speed only decays by 248/256 per
            // frame.
            if (airborne && heightAboveGround >= 1298) {
                targetSpeed = 0;
                fps = fps * 248 + 128 >> 8;
            } else {
                // frameCount counts consecutive frames with bit 0x20 or 2 held. On the first two
                // the speed chases targetSpeed, and from the third on it brakes.
                if ((keys & 0x22) != 0) {
                    frameCount++;
                } else {
                    frameCount = 0;
                }
                if (frameCount < 3) {
                    if (fps < targetSpeed) {
                        int gain;
                        // The gain is capped at 119 per frame unless boosting; from speed 0 toward
                        // 3584 the first gain is 3584*6>>8 = 84.
                        if ((gain = (targetSpeed - fps) * accelRate >> 8) > 119 && dirY <= 0) {
                            gain = 119;
                        }
                        fps += gain;
                    } else {
                        if (accelRate > 128) {
                            accelRate = 128;
                        }
                        // Above the target the speed falls by twice the rate, so a boosted 5376
                        // loses 12/256 of its excess per frame on its way back to 3584.
                        fps -= (fps - targetSpeed) * (accelRate << 1) >> 8;
                    }
                } else {
                    targetSpeed = 0;
                    int braking;
                    // Braking removes fps*8/256 rounded, but never less than 179; at 3584 that
                    // gives 112, so 179 applies, and the speed stops at 0.
                    if ((braking = fps * 8 + 128 >> 8) < 179) {
                        braking = 179;
                    }
                    fps -= braking;
                    if (fps < 0) {
                        fps = 0;
                    }
                }
            }
            // Within 128 of the target the speed snaps to it, which ends the slow tail of the
            // proportional approach. While braking the target is 0, so small speeds snap to
            // exactly 0, which the finish check relies on.
            if (abs(fps - targetSpeed) < 128) {
                fps = targetSpeed;
            }
            // During the race the speed never falls below 358, the lowest speed at which steering
            // applies.
            if (isBossFight && fps < 358) {
                fps = 358;
            }
            // Holding 0x20 or 2 at steering beyond ±14745, above speed 2688 and on the ground,
            // engages autoSteer; setMode(11) fires only when it switches on.
            if ((keys & 0x22) != 0 && fps > 2688 && !airborne && (elapsed < -14745 || elapsed > 14745)) {
                if (!autoSteer) {
                    setMode(11);
                }
                autoSteer = true;
            }
            int curveGrip;
            // Grip scales with speed: 292*fps+2048>>12 is exactly 256 at fps 3584, and the result
            // is clamped to 192..320.
            if ((curveGrip = 292 * fps + 2048 >> 12) < 192) {
                curveGrip = 192;
            }
            if (curveGrip > 320) {
                curveGrip = 320;
            }
            // curvePull is the remaining curve gap reduced twice, as (diff>>8)*1088>>16, rounding
            // toward zero; multiplied by grip, it moves playerPos in the direction of that gap.
            int curvePull = (targetCurve - curveOffset < 0 ? -(-(targetCurve - curveOffset) >> 8) : targetCurve - curveOffset >> 8) * 1088 < 0
                    ? -(-((targetCurve - curveOffset < 0 ? -(-(targetCurve - curveOffset) >> 8) : targetCurve - curveOffset >> 8) * 1088) >> 16)
                    : (targetCurve - curveOffset < 0 ? -(-(targetCurve - curveOffset) >> 8) : targetCurve - curveOffset >> 8) * 1088 >> 16;
            playerPos += curveGrip * curvePull + 128 >> 8;
            // Steering moves playerPos by elapsed*lateralScale>>16, which is 4352 per frame at
            // full lock with the default scale. It applies in full above speed 1182, at 160/256
            // from 359 to 1182, and not at all below that.
            int steerShift = elapsed * lateralScale < 0 ? -(-(elapsed * lateralScale) >> 16) : elapsed * lateralScale >> 16;
            if (fps > 1182) {
                playerPos += steerShift;
            } else if (fps > 358) {
                playerPos += steerShift * 160 < 0 ? -(-(steerShift * 160) >> 8) : steerShift * 160 >> 8;
            }
            // Knock is applied at 85/256, then decays to 160/256 per frame (192/256 while stunned)
            // and is cleared once it is below 128.
            int knock = counterC * 85 < 0 ? -(-(counterC * 85) >> 8) : counterC * 85 >> 8;
            playerPos += knock;
            int knockDecay = 160;
            if (animStep > 0) {
                knockDecay = 192;
            }
            counterC = counterC * knockDecay < 0 ? -(-(counterC * knockDecay) >> 8) : counterC * knockDecay >> 8;
            if (abs(counterC) < 128) {
                counterC = 0;
            }
            // A crashed player scrolls at no less than 896, so the fall keeps moving forward even
            // when the speed is low.
            int scrollSpeed = fps;
            if (crashed && fps < 896) {
                scrollSpeed = 896;
            }
            // scrollSpeed*256>>8 is the speed itself; masking with ~0xff keeps whole rows only, so
            // at 3700 the advance is 3584, or 14 rows.
            int advance = scrollSpeed * 256 >> 8 & ~0xff;
            drawY += advance;
            // laneIndex flips each time the accumulated speed reaches 3404, and laneCount then
            // restarts from 0.
            laneCount += fps;
            if (laneCount >= 3404) {
                laneCount = 0;
                laneIndex ^= 1;
            }
            layoutMode += advance >> 8;
            if (layoutMode >= 256) {
                layoutMode -= 256;
            }
            int aheadRow;
            // aheadRow looks further ahead as speed rises (292*fps*21>>20 is 20 rows at fps 3584),
            // and behindRow is 9 rows back; both wrap within the 256-row ring.
            if ((aheadRow = layoutMode + (292 * fps * 21 >> 20)) >= 256) {
                aheadRow -= 256;
            }
            int behindRow;
            if ((behindRow = layoutMode - 9) < 0) {
                behindRow += 256;
            }
            // drawH is clamped before integration, so altitude never moves more than 38400 in one
            // frame.
            if (drawH > 38400) {
                drawH = 38400;
            }
            if (drawH < -38400) {
                drawH = -38400;
            }
            altitude += drawH;
            drawH -= 1536;
            int groundLevel = grid[layoutMode][1] << 8;
            // A row with a gap: the player falls through and crashes
            if ((grid[layoutMode][3] & 0xff) != 0) {
                // A player at or below ground level over a gap row stops counting as airborne,
                // which makes the crash branch just below run on the same frame.
                if (altitude <= groundLevel && !crashed) {
                    airborne = false;
                }
                // MIN_VALUE makes every later ground comparison fail, so the player keeps falling
                // over a gap.
                groundLevel = Integer.MIN_VALUE;
                if (!airborne && !crashed) {
                    peakSpeed = drawH;
                    airborne = true;
                    crashed = true;
                    crashSoundPlayed = false;
                    dirY = 0;
                    offsetIndex = 0;
                    scoreFlashB = 0;
                }
                // setMode(10) fires once, when heightAboveGround drops below -60.
                if (crashed && !crashSoundPlayed && heightAboveGround < -60) {
                    setMode(10);
                    crashSoundPlayed = true;
                }
            } else if (crashed) {
                // Landing on a normal row after a crash starts the recovery timer, snaps to the
                // ground and adds 500 damage capped at 650; dirX keeps the damage value from
                // before.
                animFrame = 30;
                altitude = groundLevel;
                drawH = 0;
                cameraY = 0;
                animStep = 0;
                crashed = false;
                airborne = false;
                dirX = clockTick;
                clockTick += 500;
                if (clockTick > 650) {
                    clockTick = 650;
                }
                if (!crashSoundPlayed) {
                    setMode(10);
                }
            }
            // oldSlope holds last frame's look-ahead slope, and the new one is read before the
            // crest test compares the two.
            int oldSlope = lastFrameTime;
            lastFrameTime = grid[aheadRow][2];
            // pitch is the height difference between the current row and the row 9 behind, in 8.8,
            // raised by 1152 while boosting; the camera eases toward it.
            int pitch = grid[layoutMode][1] - grid[behindRow][1] << 8;
            if (dirY > 0) {
                pitch += 1152;
            }
            // Touching ground clears the launch gate. Landing faster than 9216 downward calls
            // setMode(7), and faster than 4608 calls setMode(8).
            if (!airborne || altitude <= groundLevel) {
                altitude = groundLevel;
                peakSpeed = 0;
                if (drawH < -9216) {
                    setMode(7);
                } else if (drawH < -4608) {
                    setMode(8);
                }
                // Hard landing bounces the player back up
                if (drawH < -6144) {
                    if (!crashed) {
                        // The bounce returns a quarter of the impact, so a drawH of -8000 becomes
                        // 2000.
                        drawH = -drawH * 64 >> 8;
                        peakSpeed = -drawH * 64 >> 8;
                        airborne = true;
                        cameraY = drawH >> 1;
                    }
                    dustType = 1;
                } else {
                    // A softer landing simply stops vertical motion.
                    drawH = 0;
                    airborne = false;
                }
            }
            // A sharp drop in slope launches the player off a crest
            if (lastFrameTime - oldSlope < -6553) {
                // jump is -delta*640>>16 capped at 160, so a slope drop of 13107 gives 127. The
                // launch velocity is grip*(9216*jump+128>>8)>>8, so 127 at grip 256 gives 4572.
                int jump;
                if ((jump = -(lastFrameTime - oldSlope) * 640 >> 16) > 160) {
                    jump = 160;
                }
                if (jump >= peakSpeed && !crashed) {
                    drawH = (292 * fps + 2048 >> 12) * (9216 * jump + 128 >> 8) >> 8;
                    peakSpeed = (292 * fps + 2048 >> 12) * (9216 * jump + 128 >> 8) >> 8;
                    airborne = true;
                    cameraY = drawH >> 1;
                }
            }
            // In the air, the camera pitch follows half the vertical velocity instead of the
            // terrain.
            if (airborne) {
                pitch = drawH * 128 < 0 ? -(-(drawH * 128) >> 8) : drawH * 128 >> 8;
            }
            // Height above the current row in whole units, rounded from the 8.8 altitude.
            heightAboveGround = (altitude + 128 >> 8) - grid[layoutMode][1];
            // blinkPhase steps 2, 1, 3, 2, 1 while blinkTimer counts down its frames.
            if (blinkTimer > 0) {
                blinkPhase--;
                if (blinkPhase <= 0) {
                    blinkPhase = 3;
                }
                blinkTimer--;
            }
            // Both camera axes close 85/256 of their gap each frame, rounded to nearest for either
            // sign.
            cameraY += (pitch - cameraY) * 85 < 0 ? -(-((pitch - cameraY) * 85) + 128 >> 8) : (pitch - cameraY) * 85 + 128 >> 8;
            cameraX += (playerPos - cameraX) * 85 < 0 ? -(-((playerPos - cameraX) * 85) + 128 >> 8) : (playerPos - cameraX) * 85 + 128 >> 8;
            // Dust appears only within 10 units above ground, when not crashed, and above speed
            // 896 (or above 179 while stunned). random.nextInt()%3-1 lies in -3..1, so the two
            // sprites land at -17..-13 and 14..18.
            if (heightAboveGround <= 10 && heightAboveGround >= 0 && !crashed && (fps > 896 || animStep > 0 && fps > 179)) {
                queueSprite(dustType, random.nextInt() % 3 - 1 - 14, 0, random.nextInt() & 1);
                queueSprite(dustType, random.nextInt() % 3 - 1 + 17, 0, random.nextInt() & 1);
            }
            // In a lineWidth 2 segment, the race finishes once drawY reaches (checksum-20)<<8;
            // clearing isBossFight then lets the speed coast to 0.
            if (lineWidth == 2 && drawY >= checksum - 20 << 8 && !finished) {
                isBossFight = false;
                finished = true;
                setMode(6);
            }
            // Collisions with the track objects near the player
            if (isBossFight && !crashed) {
                // The scan walks the object ring backward from the newest slot over activeObjects
                // entries, and stops early as soon as a hit stuns the player or a recovery is
                // running.
                int slot = objectWriteIndex - 6;
                int remaining = activeObjects;
                // Only objects in a speed-dependent row window are tested; at fps 3584 that is 9
                // to 31 rows ahead of alpha's row.
                int maxAhead = (292 * fps * 15 >> 20) + 17;
                int minAhead = -(292 * fps * 9 >> 20) + 17;
                for (; remaining > 0 && animStep <= 0 && animFrame <= 0; remaining--) {
                    if (slot < 0) {
                        slot = 3066;
                    }
                    int objectFlags;
                    // Objects with the sign bit set are skipped; this covers both objects already
                    // hit and free slots at -1.
                    if (((objectFlags = actorState[slot + 0]) & 0x80000000) == 0) {
                        int rowOffset;
                        // The row distance is taken modulo 256, so objects past the ring wrap are
                        // measured correctly.
                        if ((rowOffset = actorState[slot + 4] - (alpha >> 8)) < 0) {
                            rowOffset += 256;
                        }
                        int objectType;
                        // Type records are nine entries long; entries 4 to 8 are damage, slowdown,
                        // launch, half width and height.
                        int typeBase = (objectType = actorState[slot + 1]) * 9;
                        if (rowOffset <= maxAhead && rowOffset >= minAhead) {
                            // Width and height are scaled by 408/256. A hit needs the object's x
                            // within halfWidth of playerPos>>8, and the player's height between 63
                            // below the object's base and objectHeight above it.
                            int halfWidth = (sequenceData[typeBase + 7] + 20) * 408 >> 8;
                            int objectHeight = sequenceData[typeBase + 8] * 408 >> 8;
                            if (abs(actorState[slot + 2] - (playerPos >> 8)) <= halfWidth && heightAboveGround <= actorState[slot + 3] + objectHeight
                                    && heightAboveGround + 63 >= actorState[slot + 3]) {
                                // Setting the sign bit means each object is hit at most once.
                                actorState[slot + 0] |= 0x80000000;
                                // Types below 11 are obstacles: they apply an optional launch,
                                // then damage unless animStep2 immunity is running.
                                if (objectType < 11) {
                                    int damage = sequenceData[typeBase + 4] & 0xff;
                                    int slowdown = sequenceData[typeBase + 5] & 0xff;
                                    int launch;
                                    if ((launch = sequenceData[typeBase + 6] & 0xff) != 0 && launch >= peakSpeed && !crashed) {
                                        drawH = (292 * fps + 2048 >> 12) * (9216 * launch + 128 >> 8) >> 8;
                                        peakSpeed = (292 * fps + 2048 >> 12) * (9216 * launch + 128 >> 8) >> 8;
                                        airborne = true;
                                        cameraY = drawH >> 1;
                                    }
                                    if (animStep2 <= 0) {
                                        // hit is speed-scaled damage, so at fps 3584 with damage
                                        // 128 it is 127. A hit of 128 or more stuns with a small
                                        // hop; a smaller one slows the speed by slowdown/256 and,
                                        // when slowdown is above 120, also cancels the boost and
                                        // hop timers.
                                        int hit = 292 * fps * damage >> 20;
                                        dirX = clockTick;
                                        clockTick += hit;
                                        if (clockTick > 650) {
                                            clockTick = 650;
                                        }
                                        if (hit >= 128) {
                                            if (animStep <= 0 && !crashed) {
                                                animStep = 30;
                                                animDelay = 0;
                                                autoSteer = false;
                                                dirY = 0;
                                                scoreFlashB = 0;
                                                if (204 >= peakSpeed && !crashed) {
                                                    drawH = (292 * fps + 2048 >> 12) * 7344 >> 8;
                                                    peakSpeed = (292 * fps + 2048 >> 12) * 7344 >> 8;
                                                    airborne = true;
                                                    cameraY = drawH >> 1;
                                                }
                                            }
                                        } else {
                                            fps = fps * (256 - slowdown) + 128 >> 8;
                                            if (slowdown >= 121) {
                                                dirY = 0;
                                                scoreFlashB = 0;
                                            }
                                        }
                                        // A glancing hit, outside 55/256 of the half width, sets a
                                        // knock proportional to speed and slowdown, pushing away
                                        // from the side the object is on.
                                        if (abs(actorState[slot + 2] - (playerPos >> 8)) > halfWidth * 55 >> 8) {
                                            counterC = fps * slowdown * 12 >> 8;
                                            if (playerPos >> 8 < actorState[slot + 2]) {
                                                counterC = -counterC;
                                            }
                                        }
                                        // The value passed to setMode is chosen by type 9 or 10,
                                        // and otherwise by whether hit reaches 115.
                                        if (objectType == 9) {
                                            setMode(15);
                                        } else if (objectType == 10) {
                                            setMode(17);
                                        } else if (hit >= 115) {
                                            setMode(10);
                                        } else {
                                            setMode(9);
                                        }
                                    }
                                } else if (objectType < 17) {
                                    // Types 11 to 16 are pickups and their slot is set to -1 once
                                    // applied; type 11 clears the damage meter.
                                    if (objectType == 11) {
                                        clockTick = 0;
                                        queueSprite(2, 0, 0, 0);
                                        setMode(14);
                                    }
                                    if (objectType == 12) {
                                        // Collecting the same kind as the one stored adds one, up
                                        // to 3; a different kind replaces it with one. flashTicks
                                        // -1 keeps the flash on without counting down.
                                        if (medalTier == 12 && ammo2 >= 1) {
                                            if (ammo2 < 3) {
                                                ammo2++;
                                            }
                                        } else {
                                            ammo2 = 1;
                                        }
                                        medalTier = 12;
                                        flashTicks = -1;
                                        queueSprite(3, 0, 0, 0);
                                        setMode(14);
                                    }
                                    if (objectType == 13) {
                                        if (medalTier == 13 && ammo2 >= 1) {
                                            if (ammo2 < 3) {
                                                ammo2++;
                                            }
                                        } else {
                                            ammo2 = 1;
                                        }
                                        medalTier = 13;
                                        flashTicks = -1;
                                        queueSprite(4, 0, 0, 0);
                                        setMode(14);
                                    }
                                    if (objectType == 14) {
                                        // offsetIndex 45 rewrites animStep2 every frame, so
                                        // obstacle hits do no damage for 45 frames.
                                        offsetIndex = 45;
                                        animStep2 = offsetIndex;
                                        queueSprite(5, 0, 0, 0);
                                        setMode(14);
                                    }
                                    if (objectType == 15) {
                                        scoreFlashB = 60;
                                        queueSprite(6, 0, 0, 0);
                                        setMode(14);
                                    }
                                    if (objectType == 16) {
                                        instance.saveData[69]++;
                                        queueSprite(7, 0, 0, 0);
                                        setMode(13);
                                    }
                                    actorState[slot + 0] = -1;
                                } else {
                                    // Types 17 and above set specialPickup and free their slot.
                                    specialPickup = true;
                                    setMode(12);
                                    actorState[slot + 0] = -1;
                                    queueSprite(8, 0, 0, 0);
                                }
                            }
                        }
                    }
                    slot -= 6;
                }
                // These pickup timers tick only while racing and not crashed.
                if (dirY > 0) {
                    dirY--;
                }
                if (offsetIndex > 0) {
                    offsetIndex--;
                    animStep2 = offsetIndex;
                }
                if (flashTicks > 0) {
                    flashTicks--;
                }
                if (scoreFlashB > 0) {
                    // On frames 60, 45, 30 and 15 of scoreFlashB, a hop of 4608 starts if no
                    // stronger launch is active.
                    if (scoreFlashB % 15 == 0 && 128 >= peakSpeed && !crashed) {
                        drawH = 4608;
                        peakSpeed = 4608;
                        airborne = true;
                        cameraY = drawH >> 1;
                    }
                    scoreFlashB--;
                }
            }
            // Track edges slow the player down and bounce him back
            if (isBossFight) {
                // Half width in playerPos units is 392*(width+1)+256>>9, so a width byte of 255
                // gives 196. Beyond 288 times this, ground speed falls by 240/256 each frame;
                // beyond 341 times, the player is clamped and the knock reversed.
                int trackHalfWidth = 392 * (((grid[layoutMode][3] & 0xff00) >> 8) + 1) + 256 >> 9;
                if (playerPos > trackHalfWidth * 288) {
                    if (!airborne) {
                        fps = fps * 240 + 128 >> 8;
                        blinkTimer = 7;
                    }
                    if (playerPos > trackHalfWidth * 341) {
                        playerPos = trackHalfWidth * 341;
                        counterC = -counterC;
                        // Hitting the wall above speed 2688 adds 204 damage and stuns, the same
                        // way a strong obstacle hit does.
                        if (fps > 2688 && animStep <= 0) {
                            dirX = clockTick;
                            clockTick += 204;
                            if (clockTick > 650) {
                                clockTick = 650;
                            }
                            if (animStep <= 0 && !crashed) {
                                animStep = 30;
                                animDelay = 0;
                                autoSteer = false;
                                dirY = 0;
                                scoreFlashB = 0;
                                if (204 >= peakSpeed && !crashed) {
                                    drawH = (292 * fps + 2048 >> 12) * 7344 >> 8;
                                    peakSpeed = (292 * fps + 2048 >> 12) * 7344 >> 8;
                                    airborne = true;
                                    cameraY = drawH >> 1;
                                }
                            }
                            setMode(10);
                        }
                    }
                }
                // Mirror of the right-edge check for the left edge.
                if (playerPos < -(trackHalfWidth * 288)) {
                    if (!airborne) {
                        fps = fps * 240 + 128 >> 8;
                        blinkTimer = 7;
                    }
                    if (playerPos < -(trackHalfWidth * 341)) {
                        playerPos = -(trackHalfWidth * 341);
                        counterC = -counterC;
                        if (fps > 2688 && animStep <= 0) {
                            dirX = clockTick;
                            clockTick += 204;
                            if (clockTick > 650) {
                                clockTick = 650;
                            }
                            if (animStep <= 0 && !crashed) {
                                animStep = 30;
                                animDelay = 0;
                                autoSteer = false;
                                dirY = 0;
                                scoreFlashB = 0;
                                if (204 >= peakSpeed && !crashed) {
                                    drawH = (292 * fps + 2048 >> 12) * 7344 >> 8;
                                    peakSpeed = (292 * fps + 2048 >> 12) * 7344 >> 8;
                                    airborne = true;
                                    cameraY = drawH >> 1;
                                }
                            }
                            setMode(10);
                        }
                    }
                }
            }
            // Read the next track segment description
            if (!segmentLoaded) {
                // segmentRunning clears once the rows are generated and heightBlending once the
                // blend completes; both must clear before another segment loads.
                segmentLoaded = true;
                segmentRunning = true;
                heightBlending = true;
                int previousHeight = segmentHeight;
                // Records with nonzero top two bits are skipped; 0xc000 first rewinds the reader
                // to 0, so the track loops.
                do {
                    segmentLength = trackData[trackReadPos++];
                    segmentCurve = trackData[trackReadPos++];
                    segmentHeight = trackData[trackReadPos++];
                    if ((segmentLength & 0xc000) == 49152) {
                        trackReadPos = 0;
                    }
                } while ((segmentLength & 0xc000) != 0);
                // The low 14 bits are the length in rows. The curve's low 4 bits are lineWidth and
                // the rest is the curve. The height's low 6 bits n give width 4*(n+1)-1 (0 gives
                // 3, 63 gives 255), and the rest is the height.
                segmentLength &= 0x3fff;
                segmentLength = segmentLength * 256 + 128 >> 8;
                lineWidth = segmentCurve & 0xf;
                segmentCurve >>= 4;
                segmentWidth = ((segmentHeight & 0x3f) + 1 << 2) - 1;
                // A negative currentWidth takes the new width at once; otherwise widthStep ramps
                // from the current width to the new one over the segment, in 8.8.
                if (currentWidth < 0) {
                    currentWidth = segmentWidth << 8;
                }
                widthStep = ((segmentWidth << 8) - currentWidth) / segmentLength;
                segmentHeight >>= 6;
                // slopeStep is the height change per row in 16.16, and it is stored into every
                // blended row as that row's slope.
                slopeStep = (segmentHeight - previousHeight << 16) / segmentLength;
                if (lineWidth == 2) {
                    startMarkerCount = 7;
                }
                // lineWidth 1 selects sign 3. Otherwise curve magnitudes 129 or 157, 186 or 215,
                // and 243 select signs 0, 1 and 2, plus 4 for positive curves; any other magnitude
                // leaves signIndex unchanged.
                if (lineWidth == 1) {
                    signIndex = 3;
                    signTimer = 22;
                    dialogIndex = 3;
                } else {
                    int curveStrength = segmentCurve;
                    int signOffset = 4;
                    if (segmentCurve < 0) {
                        curveStrength = -curveStrength;
                        signOffset = 0;
                    }
                    if (curveStrength != 129 && curveStrength != 157) {
                        if (curveStrength != 186 && curveStrength != 215) {
                            if (curveStrength == 243) {
                                signIndex = 2 + signOffset;
                                signTimer = 22;
                                dialogIndex = 2;
                            }
                        } else {
                            signIndex = 1 + signOffset;
                            signTimer = 22;
                            dialogIndex = 1;
                        }
                    } else {
                        signIndex = 0 + signOffset;
                        signTimer = 22;
                        dialogIndex = 0;
                    }
                }
                // Rows the previous segment overran are subtracted from this one, so the segments
                // keep their combined length.
                segmentRemaining = segmentLength - segmentOverflow;
                markerCountdown = segmentRemaining + 1;
                curveRate = segmentCurve;
                heightBlend = 0;
                heightFrom = heightTo;
                // heightTo is the segment height scaled by 189/256. heightBlendStep spreads
                // 2097152, which is 512 phase steps with a 12-bit fraction, across the segment's
                // rows.
                heightTo = segmentHeight * 189 + 128 >> 8;
                heightBlendStep = 2097152 / segmentRemaining;
            }
            // While holdTrack is set, alpha stays put until the pending rows are generated; it is
            // released here once none remain.
            if (holdTrack && stepsToGenerate == 0) {
                holdTrack = false;
            }
            if (!holdTrack) {
                // stepsToGenerate is the number of whole rows alpha crossed this frame, and
                // generateIndex is the first of them. alpha wraps at 65536 only after the count is
                // taken, so the subtraction never sees the wrap.
                generateIndex = alpha;
                alpha += drawY - previousDrawY;
                stepsToGenerate = alpha - generateIndex >> 8;
                generateIndex >>= 8;
                if (alpha >= 65536) {
                    alpha -= 65536;
                }
            }
            int heightRow = generateIndex;
            int heightSteps = stepsToGenerate;
            int newRows = stepsToGenerate;
            generatedTotal += stepsToGenerate;
            if (segmentLoaded) {
                // Fill the rows that came into view with curve and width
                while (stepsToGenerate > 0) {
                    // curveAccum adds curveRate<<14 per row, so the stored curve is a running sum
                    // rather than the segment's raw value.
                    curveAccum += curveRate << 14;
                    grid[generateIndex][0] = curveAccum;
                    grid[generateIndex][3] = 0;
                    currentWidth += widthStep;
                    // Width is clamped to 256..65280, so the stored byte (rounded >>8) is always
                    // 1..255.
                    if (currentWidth > 65280) {
                        currentWidth = 65280;
                    }
                    if (currentWidth < 256) {
                        currentWidth = 256;
                    }
                    grid[generateIndex][3] |= currentWidth + 128 >> 8 << 8;
                    // On lineWidth 1 segments the low byte counts down from segmentRemaining+1,
                    // marking the rows the player falls through.
                    if (lineWidth == 1 && markerCountdown > 0) {
                        grid[generateIndex][3] |= markerCountdown--;
                    }
                    if (startMarkerCount > 0) {
                        grid[generateIndex][3] |= 0x10000;
                        startMarkerCount--;
                    }
                    generateIndex++;
                    if (generateIndex >= 256) {
                        generateIndex -= 256;
                    }
                    stepsToGenerate--;
                    segmentRemaining--;
                    // Filling continues past the segment end while rows remain, and the overrun
                    // goes into segmentOverflow for the next segment. With holdTrack set it stops
                    // right at the end instead.
                    if (holdTrack && segmentRemaining <= 0 || stepsToGenerate == 0 && segmentRemaining <= 0) {
                        segmentRunning = false;
                        segmentOverflow = -segmentRemaining;
                        break;
                    }
                }
                // Blend the height toward the segment's target along a cosine curve
                while (heightSteps > 0) {
                    // phase is the blend position rounded to 0..512. blend is (65536 - s)>>1,
                    // where s is read from sineTable at phase+256, mirrored about 256 and negated
                    // past 512.
                    int phase = heightBlend + 2048 >> 12;
                    int blend = 65536 - (phase + 256 >= 512
                            ? -((phase + 256 & 0x1ff) >= 256 ? sineTable[512 - (phase + 256 & 0x1ff)] : sineTable[phase + 256 & 0x1ff])
                            : (phase + 256 & 0x1ff) >= 256 ? sineTable[512 - (phase + 256 & 0x1ff)] : sineTable[phase + 256 & 0x1ff]) >> 1;
                    // The row height is heightFrom*(65536-blend)+heightTo*blend in 16.16, rounded
                    // to nearest for either sign.
                    grid[heightRow][1] = heightFrom * (65536 - blend) + heightTo * blend < 0 ? -(-(heightFrom * (65536 - blend) + heightTo * blend) + 32768 >> 16)
                            : heightFrom * (65536 - blend) + heightTo * blend + 32768 >> 16;
                    grid[heightRow][2] = slopeStep;
                    heightBlend += heightBlendStep;
                    // Clamping just below the end keeps phase at 512, so the last rows hold
                    // heightTo.
                    if (heightBlend >= 2097152) {
                        heightBlend = 2097151;
                        heightBlending = false;
                    }
                    heightSteps--;
                    if (++heightRow >= 256) {
                        heightRow -= 256;
                    }
                }
                // Drop objects that have fallen behind the player
                if (newRows > 0) {
                    // An object is freed when its row is fewer than newRows behind alpha's row,
                    // that is, when it was passed during this frame's advance.
                    int slot = objectWriteIndex - 6;
                    int count = activeObjects;
                    for (int n = 0; n < count; n++) {
                        if (slot < 0) {
                            slot = 3066;
                        }
                        if (actorState[slot + 0] != -1) {
                            int rowsBehind;
                            if ((rowsBehind = (alpha >> 8) - actorState[slot + 4]) < 0) {
                                rowsBehind += 256;
                            }
                            if (rowsBehind < newRows) {
                                actorState[slot + 0] = -1;
                                activeObjects--;
                            }
                        }
                        slot -= 6;
                    }
                }
                // Place the track events that have been reached
                int readPos = eventReadPos;
                // Records are consumed in order. eventReadPos moves only past records whose row
                // has been generated, so the scan stops at the first future record and resumes
                // there next frame.
                int scanning = 1;
                while (scanning != 0) {
                    short command = trackData[readPos++];
                    short param = trackData[readPos++];
                    short offset = trackData[readPos++];
                    switch (command & 0xc000) {
                        // Top bits 0 start a new block: once generation passes the old span,
                        // eventBase advances by it and the low 14 bits become the next span.
                        case 0:
                            if (generatedTotal > eventBase + eventSpan) {
                                eventReadPos = readPos;
                                int span = (command & 0x3fff) * 256 >> 8;
                                eventBase += eventSpan;
                                eventSpan = span & 0x3fff;
                                continue;
                            }
                            scanning = 0;
                            continue;
                        case 16384:
                            {
                                // Spawn rows are relative to eventBase. The param's low 4 bits are
                                // the height (multiplied by 16), and the rest is a signed lateral
                                // factor scaled by the row width and then by 196/256.
                                int row = (offset * 256 >> 8) + eventBase;
                                if (generatedTotal > row) {
                                    eventReadPos = readPos;
                                    // A type-17 record is consumed without placing an object when
                                    // bit 0 of saveData[35 + saveData[67]] is set.
                                    if ((command & 0x3fff) == 17 && (saveData[35 + instance.saveData[67]] & 1) != 0) {
                                        continue;
                                    }
                                    int height = param & 0xf;
                                    int lateral = param >> 4;
                                    int type = command & 0x3fff;
                                    int targetRow = row % 256;
                                    int x = lateral * (((grid[targetRow][3] & 0xff00) >> 8) + 1) < 0
                                            ? -(-(lateral * (((grid[targetRow][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                            : lateral * (((grid[targetRow][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                                    int base = type * 9;
                                    actorState[objectWriteIndex + 0] = sequenceData[base + 0] << 16 | instance.tileMap[sequenceData[base + 0]][sequenceData[base + 1]];
                                    actorState[objectWriteIndex + 1] = type;
                                    actorState[objectWriteIndex + 2] = x * 196 < 0 ? -(-(x * 196) + 128 >> 8) : x * 196 + 128 >> 8;
                                    actorState[objectWriteIndex + 3] = height * 4096 >> 8;
                                    actorState[objectWriteIndex + 4] = targetRow;
                                    actorState[objectWriteIndex + 5] = sequenceData[base + 2] << 16 | sequenceData[base + 3];
                                    // Under the same saveData conditions that enable hints,
                                    // placing one of these types queues its hint through
                                    // dialogIndex; the hint opens only if its flag is still unset.
                                    if (instance.saveData[60] == 0 || instance.saveData[65] == 3) {
                                        if (type == 11) {
                                            dialogIndex = 4;
                                        }
                                        if (type == 12) {
                                            dialogIndex = 5;
                                        }
                                        if (type == 13) {
                                            dialogIndex = 6;
                                        }
                                        if (type == 14) {
                                            dialogIndex = 7;
                                        }
                                        if (type == 15) {
                                            dialogIndex = 8;
                                        }
                                        if (type == 16) {
                                            dialogIndex = 9;
                                        }
                                        if (type == 17) {
                                            dialogIndex = 10;
                                        }
                                        if (type == 9) {
                                            dialogIndex = 11;
                                        }
                                    }
                                    // The ring holds 512 slots, and the write index returns to 0
                                    // at 3072.
                                    activeObjects++;
                                    objectWriteIndex += 6;
                                    if (objectWriteIndex >= 3072) {
                                        objectWriteIndex = 0;
                                    }
                                    continue;
                                }
                                scanning = 0;
                                continue;
                            }
                        case 32768:
                            {
                                // Records with top bits 0x8000 are skipped once their row has been
                                // generated.
                                int row = (offset * 256 >> 8) + eventBase;
                                if (generatedTotal > row) {
                                    eventReadPos = readPos;
                                    continue;
                                }
                                scanning = 0;
                                continue;
                            }
                        case 49152:
                            readPos = 0;
                            continue;
                        default:
                            continue;
                    }
                }
                // Roadside scenery on the left
                if (leftSpawnTimer <= 0) {
                    // Scenery is placed once every 50 generated rows, on the newest generated row,
                    // only when that row has no gap, and always at height 0.
                    leftSpawnTimer = 50;
                    int spawnRow = (generatedTotal - 1) % 256;
                    if ((grid[spawnRow][3] & 0xff) == 0) {
                        int spawnType = leftSpawnTable[leftSpawnIndex + 0];
                        int spawnX = -leftSpawnTable[leftSpawnIndex + 1] * (((grid[spawnRow][3] & 0xff00) >> 8) + 1) < 0
                                ? -(-(-leftSpawnTable[leftSpawnIndex + 1] * (((grid[spawnRow][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                : -leftSpawnTable[leftSpawnIndex + 1] * (((grid[spawnRow][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                        int spawnBase = spawnType * 9;
                        actorState[objectWriteIndex + 0] = sequenceData[spawnBase + 0] << 16 | instance.tileMap[sequenceData[spawnBase + 0]][sequenceData[spawnBase + 1]];
                        actorState[objectWriteIndex + 1] = spawnType;
                        actorState[objectWriteIndex + 2] = spawnX * 196 < 0 ? -(-(spawnX * 196) + 128 >> 8) : spawnX * 196 + 128 >> 8;
                        actorState[objectWriteIndex + 3] = 0;
                        actorState[objectWriteIndex + 4] = spawnRow;
                        actorState[objectWriteIndex + 5] = sequenceData[spawnBase + 2] << 16 | sequenceData[spawnBase + 3];
                        activeObjects++;
                        objectWriteIndex += 6;
                        if (objectWriteIndex >= 3072) {
                            objectWriteIndex = 0;
                        }
                    }
                    leftSpawnIndex += 4;
                    if (leftSpawnIndex == leftSpawnTable.length) {
                        leftSpawnIndex = 0;
                    }
                }
                // The timer counts generated rows, not frames.
                leftSpawnTimer -= newRows;
                // Roadside scenery on the right
                if (rightSpawnTimer <= 0) {
                    rightSpawnTimer = 50;
                    int spawnRow = (generatedTotal - 1) % 256;
                    if ((grid[spawnRow][3] & 0xff) == 0) {
                        int spawnType = rightSpawnTable[rightSpawnIndex + 0];
                        int spawnX = rightSpawnTable[rightSpawnIndex + 1] * (((grid[spawnRow][3] & 0xff00) >> 8) + 1) < 0
                                ? -(-(rightSpawnTable[rightSpawnIndex + 1] * (((grid[spawnRow][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                : rightSpawnTable[rightSpawnIndex + 1] * (((grid[spawnRow][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                        int spawnBase = spawnType * 9;
                        actorState[objectWriteIndex + 0] = sequenceData[spawnBase + 0] << 16 | instance.tileMap[sequenceData[spawnBase + 0]][sequenceData[spawnBase + 1]];
                        actorState[objectWriteIndex + 1] = spawnType;
                        actorState[objectWriteIndex + 2] = spawnX * 196 < 0 ? -(-(spawnX * 196) + 128 >> 8) : spawnX * 196 + 128 >> 8;
                        actorState[objectWriteIndex + 3] = 0;
                        actorState[objectWriteIndex + 4] = spawnRow;
                        actorState[objectWriteIndex + 5] = sequenceData[spawnBase + 2] << 16 | sequenceData[spawnBase + 3];
                        activeObjects++;
                        objectWriteIndex += 6;
                        if (objectWriteIndex >= 3072) {
                            objectWriteIndex = 0;
                        }
                    }
                    rightSpawnIndex += 4;
                    if (rightSpawnIndex == rightSpawnTable.length) {
                        rightSpawnIndex = 0;
                    }
                }
                rightSpawnTimer -= newRows;
            }
            // Both the row fill and the height blend must finish before the next segment record is
            // read.
            if (!segmentRunning && !heightBlending) {
                segmentLoaded = false;
            }
            int effect = effectIndex;
            // All 50 entries are visited every frame, walking backward from effectIndex.
            for (int n = 0; n < 50; n++) {
                if (effect < 0) {
                    effect = 294;
                }
                if (effects[effect + 0] != -1) {
                    // Behaviour 0 removes the effect once field 5 passes 4, which is five frames
                    // when it starts at 0.
                    if (effectTypes[effects[effect + 0] * 3 + 0] == 0) {
                        effects[effect + 5]++;
                        if (effects[effect + 5] > 4) {
                            effects[effect + 0] = -1;
                        }
                    } else if (effectTypes[effects[effect + 0] * 3 + 0] == 1) {
                        // Behaviour 1 lowers field 4 by 256 per frame and removes the effect once
                        // field 4 >> 4 is below -80; starting from 0 that takes six frames.
                        effects[effect + 4] -= 256;
                        if (effects[effect + 2] + (effects[effect + 4] >> 4) < effects[effect + 2] - 80) {
                            effects[effect + 0] = -1;
                        }
                    }
                }
                effect -= 6;
            }
            // A sign stays up for 22 frames, and hudDirty is set on each of them.
            if (signTimer > 0) {
                signTimer--;
                if (signTimer == 0) {
                    signIndex = -1;
                }
                hudDirty = true;
            }
            if (finishing) {
                // Once the end is decided, finishDelay waits 30 frames and sets resultState (1 for
                // a knockout, 2 otherwise); the next frame then calls changeState(3) and returns.
                if (resultState != 0) {
                    changeState(3);
                    return;
                }
                finishDelay--;
                if (finishDelay == 0) {
                    resultState = 2;
                    if (knockedOut) {
                        resultState = 1;
                    }
                }
            } else {
                // The race clock runs only after the countdown and before the finish: it counts
                // down to 0 when saveData[65] is 2, and otherwise up to 9000.
                if (introStage == 5 && !finished) {
                    if (instance.saveData[65] == 2) {
                        if (raceTime != 0) {
                            raceTime--;
                        }
                    } else if (raceTime < 9000) {
                        raceTime++;
                    }
                }
                // With saveData[65] at 2, the clock reaching 0 is a knockout; 650 damage before
                // the finish is one in any mode. Neither applies when saveData[60] is 0 or
                // saveData[65] is 3.
                if (instance.saveData[65] == 2 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && raceTime == 0) {
                    isBossFight = false;
                    lost = true;
                    knockedOut = true;
                }
                if (clockTick >= 650 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && !finished) {
                    isBossFight = false;
                    lost = true;
                    knockedOut = true;
                }
                // The end sequence starts only when the speed is exactly 0; in count-up modes, a
                // time above targetTime then marks the race lost.
                if (fps == 0 && (finished || lost)) {
                    if (instance.saveData[65] != 2 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && raceTime > targetTime) {
                        lost = true;
                    }
                    finishing = true;
                    resultState = 0;
                    finishDelay = 30;
                }
            }
            // Open the pause menu
            if ((initialized & 0x10000000) != 0 || acceptPlayerInput) {
                // Pausing opens page 0 with item 2 selected, and clears the pause bit so it is not
                // handled again.
                inMenu = true;
                groupIndex = 2;
                groupCount = 0;
                groupSpan = groupCount;
                setMenuRows(cursorMoves[1], cursorMoves[2]);
                applyFont(null, 64, 0, -2147483631, 0, 13421772);
                initialized &= 0xefffffff;
            }
        }
        if (inMenu) {
            // groupCount is the page (2 scrolls helpTexts), groupIndex the selected item, and
            // groupSpan the main-page item to restore on return.
            int menuAction = 0;
            int nextGroup = groupCount;
            int refreshLabels = 0;
            if (groupCount == 2) {
                // Scrolling help text
                if ((initialized & 1) != 0 && --helpIndex < 0) {
                    helpIndex++;
                }
                // Scrolling down stops once the last line is visible. The bound is
                // helpTexts.length minus the number of font-height lines that fit in what remains
                // of 208 after the header and footer terms.
                if ((initialized & 2) != 0 && helpIndex + (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4
                        + (208 - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4) - 4) - (14 + getFontHeight() >> 1)
                        - (4 + (instance.getFontHeight() * 320 >> 8) * 11 / 10 + 4 + 14)) / getFontHeight() < helpTexts.length) {
                    helpIndex++;
                }
                // Going back from help restores the remembered main-page item.
                if ((initialized & 0x20000000) != 0) {
                    groupCount = 0;
                    groupIndex = groupSpan;
                    forceRedraw = true;
                    menuOffset = -18;
                    setMenuRows(cursorMoves[1], cursorMoves[2]);
                }
            } else {
                if ((initialized & 0x50000010) != 0) {
                    if (groupCount == 0) {
                        if (groupIndex == 0) {
                            menuAction = 1;
                            nextGroup = 2;
                            refreshLabels = 1;
                            menuOffset = 0;
                            setMenuRows(cursorMoves[0], cursorMoves[2]);
                            applyFont(null, 64, 0, -2147483640, 0, 13421772);
                            helpTexts = wrapText(new StringBuffer().append(getString(35)).append(getString(36)).append(getString(37)).toString(),
                                    181, 4);
                            applyFont(null, 64, 0, -2147483631, 0, 13421772);
                            helpIndex = 0;
                        } else if (groupIndex == 2) {
                            inMenu = false;
                            forceRedraw = true;
                        } else if (groupIndex == 1) {
                            menuAction = 1;
                            nextGroup = 1;
                            setMenuRows(cursorMoves[1], cursorMoves[2]);
                            refreshLabels = 1;
                        } else {
                            menuAction = 1;
                            nextGroup = 3;
                        }
                    } else if (groupCount == 1) {
                        if (groupIndex == 0) {
                            // Toggles bit 0 of saveData[0], and the refresh below relabels the
                            // item.
                            instance.saveData[0] ^= 1;
                            setMode(4);
                        }
                        refreshLabels = 1;
                    } else if (groupCount != 2) {
                        // On page 3, item 1 exits the race; confirming any other item returns to
                        // the main page.
                        if (groupIndex == 1) {
                            exitRequested = true;
                            changeState(3);
                            return;
                        }
                        menuAction = 2;
                    }
                }
                // Up and down wrap around the current page's item count.
                if ((initialized & 1) != 0 && --groupIndex < 0) {
                    groupIndex = groupSizes[groupCount] - 1;
                }
                if ((initialized & 2) != 0 && ++groupIndex == groupSizes[groupCount]) {
                    groupIndex = 0;
                }
                // Back on the main page resumes the race; on any other page it returns to the main
                // page.
                if ((initialized & 0x20000000) != 0) {
                    if (groupCount == 0) {
                        inMenu = false;
                        forceRedraw = true;
                    } else {
                        menuAction = 2;
                    }
                }
                // Leaving the menu drops the help lines and restores the race menu rows.
                if (!inMenu) {
                    helpTexts = null;
                    setMenuRows(cursorMoves[8], cursorMoves[0]);
                }
                // Enter a submenu
                if (menuAction == 1) {
                    groupSpan = groupIndex;
                    groupIndex = 0;
                    groupCount = nextGroup;
                    forceRedraw = true;
                }
                // Back to the main menu
                if (menuAction == 2) {
                    groupCount = 0;
                    groupIndex = groupSpan;
                    forceRedraw = true;
                }
                // Label 74 shows when saveData[0] is nonzero, and 75 otherwise.
                if (refreshLabels != 0) {
                    if (instance.saveData[0] != 0) {
                        groupIds[1][1] = 74;
                    } else {
                        groupIds[1][1] = 75;
                    }
                }
            }
            // Cleared on every menu frame, so a pause request made while already paused is
            // dropped.
            acceptPlayerInput = false;
        }
        // One-time hints shown when a new kind of object first appears
        if (!inMenu && (instance.saveData[60] == 0 || instance.saveData[65] == 3)) {
            // While a hint is shown, confirming marks it seen, closes it and restores the menu
            // rows; pause requests are dropped.
            if (aiActive) {
                if ((initialized & 0x50000010) != 0) {
                    boolFlags[dialogIndex] = true;
                    aiActive = false;
                    dialogIndex = -1;
                    forceRedraw = true;
                    setMenuRows(cursorMoves[8], cursorMoves[0]);
                }
                if (acceptPlayerInput) {
                    acceptPlayerInput = false;
                }
            } else if (dialogIndex != -1) {
                // A queued hint opens only if it has not been seen yet; otherwise the queue is
                // cleared.
                if (!boolFlags[dialogIndex]) {
                    setMenuRows(cursorMoves[1], cursorMoves[0]);
                    applyFont(null, 64, 0, -2147483631, 0, 13421772);
                    aiActive = true;
                    dialogLines = wrapText(getString(dialogTable[dialogIndex * 3 + 1]), 181, 4);
                } else {
                    dialogIndex = -1;
                }
            }
        }
        // Set on every call, whichever branches ran.
        initialized3 = true;
    }
}
