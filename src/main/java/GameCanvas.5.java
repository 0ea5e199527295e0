/*
 * Runs one frame of a pseudo-3D riding game on a MIDP Canvas, mostly in 8.8 fixed point with
 * hand-written rounding toward zero. updateGame reads the held-key mask keyState and the
 * pressed-key mask keyEvents. It then updates speed, steering and vertical motion against a
 * 256-entry ring of track segments and tests collisions against a ring of six-int object records.
 * Next it streams course pieces and events from course into the segments it has just reached, ages
 * particles and checks whether the race is over. When the pause menu or a tip dialog is open, only
 * that code runs. All state lives in fields kept between ticks, and saveData and frameStarts are
 * reached through the static instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Keeps every piece of race, track, menu and save state as package fields so each updateGame call
 * carries on from the previous one.
 */
final class GameCanvas extends Canvas {
    int screenWidth;
    int screenHeight;
    Loader loader = new Loader();
    int[] sineTable;
    /**
     * Starts out null. Nothing in updateGame reads it.
     */
    int[][] layers = null;
    Font font;
    int gameState;
    int tick;
    /**
     * Indexed as [sheet][frame]. Differences between entries give frame counts, and entries are
     * packed into object records as frame starts.
     */
    short[][] frameStarts;
    int selection;
    int soundId = -1;
    int musicId = -1;
    int menuScroll = 0;
    /**
     * A lookup table of soft-key ids. Slots are chosen by index and passed in pairs to
     * setSoftKeys.
     */
    int[] softKeys = {-1, 0, 1, 2, 3, 4, 0, 6, 7};
    int stage;
    int subStage;
    /**
     * Serves as forward speed, 8.8 fixed point. While the race is under control it never drops
     * below 358, and the whole-segment part of it is added to travelDistance every tick.
     */
    int speed;
    int brakeFrames;
    int slope;
    /**
     * Sideways steering velocity, clamped to ±16384. It is scaled by TURN_RATE >> 16 to move
     * lateralPos.
     */
    int lateralVelocity;
    /**
     * Sideways push from hitting an obstacle or a wall. Each tick it decays to 160/256 of itself
     * (192/256 during a knock-back) and becomes 0 once its magnitude is under 128.
     */
    int bounceVelocity;
    int rumbleTicks;
    int rumbleDelay;
    boolean airborne;
    boolean autoSteer;
    /**
     * Frames left in a knock-back, started at 30. While above 0 it blocks control and collision
     * tests and drives knockbackAnim.
     */
    int knockbackTicks;
    int knockbackAnim;
    /**
     * Frames left of recovery after landing from a gap. It is set to 30, and while it runs the
     * speed is held at 537.
     */
    int recoveryTicks;
    /**
     * While above 0, obstacle hits cost no damage. It is set to 22 after knock-back or recovery
     * ends, and it mirrors brakeTicks while that counts down.
     */
    int blinkTimer;
    boolean crashed;
    boolean crashVibrated;
    /**
     * Damage, capped at 650. Reaching 650 fails the race in the modes checked near the end of
     * updateGame. prevDamage keeps the value from before the latest increase.
     */
    int damage;
    int prevDamage;
    /**
     * Frames of boost. While above 0 the target speed rises from 3584 to 5376, accel from 6 to 9,
     * the 119 cap on acceleration is lifted, and pitch gains 1152.
     */
    int boostTicks;
    int brakeTicks;
    int hopTicks;
    int itemTicks;
    byte itemType;
    /**
     * Carried item count, 1 to 3. Picking up the same itemType again adds one; picking up another
     * type replaces the item with a count of 1.
     */
    byte itemCount;
    boolean bonusFlag;
    int signIndex;
    int signTicks;
    /**
     * Points into particles, which holds 50 slots of six shorts. The aging loop walks backwards
     * from here and wraps to slot 294, the last one.
     */
    int particleHead;
    short[] particles;
    /**
     * Three ints per particle type. The first value picks the aging rule: 0 expires after five
     * ticks, 1 falls until out of range.
     */
    int[] particleTypes = {0, 26, 7, 0, 25, 7, 1, 10, 1, 1, 13, 1, 1, 9, 1, 1, 20, 1, 1, 8, 1, 1, 14, 4, 1, 6, 5};
    /**
     * Four ints per entry. Entry 0 is the object kind and entry 1 is a lateral offset scaled by
     * road width. The table is walked cyclically, one entry per spawn.
     */
    int[] leftSpawns;
    int leftSpawnDelay;
    int leftSpawnIndex;
    int[] rightSpawns;
    int rightSpawnDelay;
    int rightSpawnIndex;
    int objectHead;
    int objectCount;
    /**
     * A ring of 3072 ints, that is 512 records of six. Slot 0 holds the sheet and frame, with the
     * sign bit meaning already hit and -1 meaning free. Slot 1 is the kind, 2 the lateral
     * position, 3 the height, 4 the track segment and 5 packed definition data. objectHead is the
     * next write slot.
     */
    int[] objects;
    int rampCounter;
    int animFrame;
    /**
     * Accumulates speed. Every 3404 it resets and flips animFrame between 0 and 1, so faster riding
     * animates faster.
     */
    int animDistance;
    int lateralPos;
    /**
     * Rider height in 8.8. It is compared with the track height << 8, and whole units go into
     * heightAboveGround.
     */
    int height;
    /**
     * Total distance travelled, always a multiple of 256. The difference from prevTravelDistance is
     * this tick's progress, which drives trackPos and course generation.
     */
    int travelDistance;
    int prevTravelDistance;
    /**
     * Used as vertical velocity. It is clamped to ±38400, added to height, and reduced by 1536 of
     * gravity every tick.
     */
    int verticalVelocity;
    /**
     * Strength of the current launch. A new launch replaces it only when its requested lift is at
     * least this large, so weaker bumps cannot cut a jump short. It is reset to 0 on the ground.
     */
    int jumpPower;
    int lateralSmooth;
    int heightAboveGround;
    /**
     * Smoothed pitch that eases 85/256 of the way toward the pitch computed each tick. Launches
     * seed it with half the vertical velocity.
     */
    int smoothedPitch;
    int segment;
    /**
     * Rider position in the 256-segment ring in 8.8 fixed point, wrapping at 65536. Its whole part
     * indexes track and is compared with the segment stored in each object record.
     */
    int trackPos;
    int targetCurve;
    int curveSmooth;
    boolean holdTrack;
    /**
     * True while a course piece is still being laid down. It clears only once both generatingCurve
     * and generatingHills have finished, and then the next tick reads a new piece.
     */
    boolean generating;
    boolean generatingCurve;
    boolean generatingHills;
    int segmentsAdvanced;
    /**
     * Segments already written past the end of the previous piece. They are subtracted from the
     * next piece's length so pieces stay aligned with distance.
     */
    int segmentOverflow;
    int segmentStart;
    int courseIndex;
    /**
     * Index in course of the next unprocessed event triple. eventBase and eventSpan mark the
     * window of segmentsTotal that the current block of events covers.
     */
    int eventIndex;
    int eventBase;
    int eventSpan;
    int segmentsTotal;
    int courseLength;
    int curveAccum;
    int curveRate;
    int segmentsLeft;
    int hillPhase;
    int hillFrom;
    int hillTo;
    int hillStep;
    int widthStep;
    int stripeTicks;
    /**
     * 256 rows indexed by segment. Column 0 is the accumulated curve, 1 the height, 2 the slope,
     * and 3 flags: the low byte is a ramp or gap counter, bits 8–15 the road width and bit 16 a
     * stripe.
     */
    int[][] track;
    int pieceCurve;
    int pieceLength;
    int pieceType;
    int pieceHeight;
    int pieceWidth;
    int pieceSlope;
    int roadWidth;
    /**
     * Shorts read in triples. Course pieces are (length with type bits, curve with piece type in
     * the low 4 bits, height with width in the low 6 bits). Events are (command, arg, offset). Top
     * bits 0xc000 mark a wrap back to index 0.
     */
    short[] course;
    boolean signDirty;
    boolean updated;
    int blinkCounter;
    int introStage;
    int introTicks;
    boolean hasControl;
    boolean inMenu;
    boolean quitRequested;
    /**
     * Text ids for each pause-menu page, with the page title first. menuSizes gives how many
     * entries on each page the cursor can select.
     */
    int[][] menuItems = {{67, 71, 72, 73, 74}, {68, 77}, {69}, {70, 80, 79}};
    byte[] menuSizes = {4, 1, 1, 2};
    int menuCursor;
    int menuPage;
    int savedCursor;
    String[] helpLines;
    int helpScroll;
    boolean finished;
    int result;
    int timer;
    int finishDelay;
    int targetTime;
    boolean failed;
    boolean lost;
    boolean crossedLine;
    boolean tipShowing;
    int tipIndex;
    /**
     * Three ints per tip. The second is the text id passed to getText when the tip dialog opens.
     */
    int[] tips = {18, 119, 262144, 16, 120, 0, 17, 121, 0, 19, 122, 0, 10, 123, 0, 13, 124, 0, 9, 125, 0, 20, 126, 0, 8,
            127, 0, 24, 128, 0, 6, 129, 0, 11, 130, 0};
    boolean[] tipsShown;
    String[] tipLines;
    public static GameCanvas instance = null;
    /**
     * Volatile, so a write made outside the tick thread is seen by the next updateGame.
     */
    volatile boolean repaintNeeded;
    volatile boolean pauseRequested;
    Random random;
    /**
     * Saved settings and progress. updateGame toggles entry 1 from the menu, counts pickups of
     * kind 16 in entry 69, and reads entries 60, 65 and 67 to choose the race mode and rules.
     */
    byte[] saveData = new byte[72];
    /**
     * keyState holds the keys currently down and is read as a bitmask. keyEvents holds presses
     * since the last tick and is used for menu and item actions.
     */
    int keyState;
    int keyEvents;

    // Per-frame tick: riding physics, course generation, pause menu and tip dialogs.
    private void updateGame() {
        if (!inMenu && !tipShowing) {
            blinkCounter++;
            // The intro runs through stages 1 to 4 of 15 ticks each. The first stage begins at -7,
            // so it lasts 22 ticks. Reaching stage 5 gives the player control through hasControl.
            // After that introTicks only climbs to 15 and stops.
            if (introStage < 5) {
                if (introStage == 0) {
                    introStage++;
                    introTicks = -7;
                }
                if (++introTicks == 15) {
                    introTicks = 0;
                    if (++introStage == 5) {
                        hasControl = true;
                        setVibration(1500);
                    }
                }
            } else if (introTicks < 15) {
                introTicks++;
            }

            int started = 0;
            int fire = 0;
            // Taken before travelDistance grows, so later this tick trackPos advances by exactly
            // this frame's progress.
            prevTravelDistance = travelDistance;

            int keys = keyState;
            // Shortcut keys also set the direction bit and the accelerate bit.
            if ((keys & 4096) != 0) keys = (keys & ~4096) | 4 | 32;
            if ((keys & 8192) != 0) keys = (keys & ~8192) | 8 | 32;

            // Player input, items and steering only count while the race is under control and no
            // knock-back, recovery or crash is running.
            if (hasControl && knockbackTicks <= 0 && recoveryTicks <= 0 && !crashed) {
                // Use the carried item.
                if ((keyEvents & 16) != 0 && itemCount > 0) {
                    itemCount--;
                    // Item 12 gives 30 ticks of boost. Item 13 launches with vertical velocity
                    // 9216, but only if the current launch is no stronger than 256.
                    if (itemType == 12) {
                        boostTicks = 30;
                        itemTicks = boostTicks;
                    }
                    if (itemType == 13) {
                        itemTicks = 22;
                        if (256 >= jumpPower && !crashed) {
                            verticalVelocity = 9216;
                            jumpPower = 9216;
                            airborne = true;
                            smoothedPitch = verticalVelocity >> 1;
                        }
                    }
                }
            } else {
                // No control: drop the direction bits and keep only the brake bit.
                keys = (keys & ~63) | 32;
            }

            // During a knock-back, knockbackAnim advances by half the speed, capped at 256. For
            // speed 1024, (1024*128)>>8 = 512, which is capped to 256. It wraps at 256 times the
            // frame span of sheet 4 between frames 6 and 7.
            if (knockbackTicks > 0) {
                int s = (speed * 128) >> 8;
                if (s > 256) s = 256;
                knockbackAnim += s;
                int limit = (instance.frameStarts[4][7] - instance.frameStarts[4][6]) << 8;
                if (knockbackAnim >= limit) knockbackAnim -= limit;
                started = 1;
                if (--knockbackTicks == 0) blinkTimer = 22;
            }
            // brakeTicks rewrites blinkTimer every tick, so it is not counted down here while
            // brakeTicks is running.
            if (blinkTimer > 0 && brakeTicks <= 0) blinkTimer--;

            if (recoveryTicks > 0) {
                speed = 537;
                if (--recoveryTicks == 0) {
                    blinkTimer = 22;
                    speed = 0;
                }
            }

            // Steering rates depend on state. Being airborne overrides autoSteer, so in the air
            // the lowest turn rate always applies.
            int TURN_RATE = 17408;
            int STEER_ACCEL = 2730;
            int AUTO_SMOOTH = 192;
            if (autoSteer) {
                TURN_RATE = 25600;
                STEER_ACCEL = 2184;
                AUTO_SMOOTH = 224;
            }
            if (airborne) {
                TURN_RATE = 12288;
                STEER_ACCEL = 2184;
                AUTO_SMOOTH = 192;
            }

            // Smooth the road curve under the rider.
            targetCurve = track[trackPos >> 8][0];
            // Moves curveSmooth 85/256 of the way toward the track curve, shifting the magnitude
            // so positive and negative differences round the same way. A difference of 3000 gives
            // (3000>>8)*85 = 935.
            curveSmooth += (targetCurve - curveSmooth < 0 ? -(-(targetCurve - curveSmooth) >> 8) : targetCurve - curveSmooth >> 8) * 85;

            // Steering works on the ground or in low flight, and only at speeds of at least 358.
            if ((!airborne || heightAboveGround < 1298) && speed >= 358) {
                if ((keys & 0xc) == 0) {
                    // With no direction held, the velocity decays to AUTO_SMOOTH/256 of itself,
                    // which is 75% per tick for 192.
                    lateralVelocity = lateralVelocity * AUTO_SMOOTH < 0 ? -(-(lateralVelocity * AUTO_SMOOTH) >> 8)
                            : lateralVelocity * AUTO_SMOOTH >> 8;
                } else {
                    if ((keys & 4) != 0) {
                        lateralVelocity -= STEER_ACCEL;
                        if (!autoSteer && lateralVelocity > 0) {
                            // Steering against the current motion adds twice the rate again. With
                            // STEER_ACCEL 2730 the velocity changes by 2730 + 5460 = 8190 in one
                            // tick.
                            lateralVelocity -= STEER_ACCEL * 512 >> 8;
                        }
                        if (lateralVelocity < -16384) {
                            lateralVelocity = -16384;
                        }
                    }
                    if ((keys & 8) != 0) {
                        lateralVelocity += STEER_ACCEL;
                        if (!autoSteer && lateralVelocity < 0) {
                            lateralVelocity += STEER_ACCEL * 512 >> 8;
                        }
                        if (lateralVelocity > 16384) {
                            lateralVelocity = 16384;
                        }
                    }
                }
                // autoSteer ends once the steering velocity falls below 4915 or the speed below
                // 2365. While it lasts it keeps rumble running and marks effects as started.
                if (autoSteer) {
                    if (abs(lateralVelocity) < 4915) {
                        autoSteer = false;
                    }
                    if (speed < 2365) {
                        autoSteer = false;
                    }
                    started = 1;
                    rumbleTicks = 7;
                }
            }

            int targetSpeed = 3584;
            int accel = 6;
            if (boostTicks > 0) {
                targetSpeed = 5376;
                accel = 9;
                started = 1;
            }
            // High in the air there is no throttle and the speed bleeds to 248/256 per tick.
            if (airborne && heightAboveGround >= 1298) {
                targetSpeed = 0;
                speed = speed * 248 + 128 >> 8;
            } else {
                // Bits 0x22 held for three or more consecutive ticks switch from accelerating to
                // braking.
                if ((keys & 0x22) != 0) {
                    brakeFrames++;
                } else {
                    brakeFrames = 0;
                }
                if (brakeFrames < 3) {
                    if (speed < targetSpeed) {
                        int delta;
                        // Acceleration covers accel/256 of the gap to the target, capped at 119
                        // unless boosting. From speed 1000 toward 3584 with accel 6: 2584*6>>8 =
                        // 60.
                        if ((delta = (targetSpeed - speed) * accel >> 8) > 119 && boostTicks <= 0) {
                            delta = 119;
                        }
                        speed += delta;
                    } else {
                        if (accel > 128) {
                            accel = 128;
                        }
                        // Above the target, speed falls by 2*accel/256 of the excess, so a boost
                        // wears off gradually.
                        speed -= (speed - targetSpeed) * (accel << 1) >> 8;
                    }
                } else {
                    targetSpeed = 0;
                    int decel;
                    // Braking removes 1/32 of the speed, at least 179 per tick. At speed 3584 that
                    // is (28672+128)>>8 = 112, raised to 179.
                    if ((decel = speed * 8 + 128 >> 8) < 179) {
                        decel = 179;
                    }
                    speed -= decel;
                    if (speed < 0) {
                        speed = 0;
                    }
                }
            }
            if (abs(speed - targetSpeed) < 128) {
                speed = targetSpeed;
            }
            if (hasControl && speed < 358) {
                speed = 358;
            }
            // Holding bits 0x22 while fast, grounded and steering close to the ±16384 limit
            // switches into autoSteer.
            if ((keys & 0x22) != 0 && speed > 2688 && !airborne && (lateralVelocity < -14745 || lateralVelocity > 14745)) {
                autoSteer = true;
            }
            int speedFactor;
            // speedFactor is speed*292/4096, rounded and clamped to 192..320. At speed 3584:
            // (1046528+2048)>>12 = 256.
            if ((speedFactor = 292 * speed + 2048 >> 12) < 192) {
                speedFactor = 192;
            }
            if (speedFactor > 320) {
                speedFactor = 320;
            }
            // The curve pushes the rider outwards.
            int curveDelta = (targetCurve - curveSmooth < 0 ? -(-(targetCurve - curveSmooth) >> 8) : targetCurve - curveSmooth >> 8) * 1088 < 0
                    ? -(-((targetCurve - curveSmooth < 0 ? -(-(targetCurve - curveSmooth) >> 8) : targetCurve - curveSmooth >> 8) * 1088) >> 16)
                    : (targetCurve - curveSmooth < 0 ? -(-(targetCurve - curveSmooth) >> 8) : targetCurve - curveSmooth >> 8) * 1088 >> 16;
            lateralPos += speedFactor * curveDelta + 128 >> 8;
            // Steering moves lateralPos fully above speed 1182, at 160/256 between 358 and 1182,
            // and not at all below that.
            int drift = lateralVelocity * TURN_RATE < 0 ? -(-(lateralVelocity * TURN_RATE) >> 16) : lateralVelocity * TURN_RATE >> 16;
            if (speed > 1182) {
                lateralPos += drift;
            } else if (speed > 358) {
                lateralPos += drift * 160 < 0 ? -(-(drift * 160) >> 8) : drift * 160 >> 8;
            }
            int bounce = bounceVelocity * 85 < 0 ? -(-(bounceVelocity * 85) >> 8) : bounceVelocity * 85 >> 8;
            lateralPos += bounce;
            int bounceDamp = 160;
            if (knockbackTicks > 0) {
                bounceDamp = 192;
            }
            bounceVelocity = bounceVelocity * bounceDamp < 0 ? -(-(bounceVelocity * bounceDamp) >> 8) : bounceVelocity * bounceDamp >> 8;
            if (abs(bounceVelocity) < 128) {
                bounceVelocity = 0;
            }
            // While crashed, the track keeps scrolling at 896 or more so the rider leaves the gap.
            int effectiveSpeed = speed;
            if (crashed && speed < 896) {
                effectiveSpeed = 896;
            }
            // Only whole segments count: the low byte is cleared, so travelDistance, segment and
            // trackPos move in steps of 256.
            int advance = effectiveSpeed * 256 >> 8 & ~0xff;
            travelDistance += advance;
            animDistance += speed;
            if (animDistance >= 3404) {
                animDistance = 0;
                animFrame ^= 1;
            }
            segment += advance >> 8;
            if (segment >= 256) {
                segment -= 256;
            }
            int aheadSegment;
            // Looks ahead by speed*292*21 >> 20 segments to read the slope. At speed 3584 this is
            // 21977088>>20 = 20 segments.
            if ((aheadSegment = segment + (292 * speed * 21 >> 20)) >= 256) {
                aheadSegment -= 256;
            }
            int behindSegment;
            // Nine segments back supplies the second height for the pitch estimate.
            if ((behindSegment = segment - 9) < 0) {
                behindSegment += 256;
            }

            // Vertical motion and gravity.
            if (verticalVelocity > 38400) {
                verticalVelocity = 38400;
            }
            if (verticalVelocity < -38400) {
                verticalVelocity = -38400;
            }
            height += verticalVelocity;
            verticalVelocity -= 1536;
            int groundHeight = track[segment][1] << 8;
            // A segment with a nonzero low flag byte has no ground. groundHeight becomes
            // Integer.MIN_VALUE so the landing code never catches the rider, and a grounded rider
            // is turned into a falling crash.
            if ((track[segment][3] & 0xff) != 0) {
                // Gap in the road.
                if (height <= groundHeight && !crashed) {
                    airborne = false;
                }
                groundHeight = Integer.MIN_VALUE;
                if (!airborne && !crashed) {
                    jumpPower = verticalVelocity;
                    airborne = true;
                    crashed = true;
                    crashVibrated = false;
                    boostTicks = 0;
                    brakeTicks = 0;
                    hopTicks = 0;
                }
                // The crash vibrates only once, as soon as the rider is more than 60 below the
                // track.
                if (crashed && !crashVibrated && heightAboveGround < -60) {
                    setVibration(1000);
                    crashVibrated = true;
                }
            } else if (crashed) {
                recoveryTicks = 30;
                height = groundHeight;
                verticalVelocity = 0;
                smoothedPitch = 0;
                knockbackTicks = 0;
                crashed = false;
                airborne = false;
                prevDamage = damage;
                damage += 500;
                if (damage > 650) {
                    damage = 650;
                }
                if (!crashVibrated) {
                    setVibration(1000);
                }
            }
            int prevSlope = slope;
            slope = track[aheadSegment][2];
            // Ground pitch is the height difference across nine segments, in 8.8.
            int pitch = track[segment][1] - track[behindSegment][1] << 8;
            if (boostTicks > 0) {
                pitch += 1152;
            }
            // On landing, hard impacts vibrate more strongly. Falling faster than 6144 bounces the
            // rider back up at a quarter of the speed: -8000 becomes (8000*64)>>8 = 2000.
            if (!airborne || height <= groundHeight) {
                height = groundHeight;
                jumpPower = 0;
                if (verticalVelocity < -9216) {
                    setVibration(250);
                } else if (verticalVelocity < -4608) {
                    setVibration(75);
                }
                if (verticalVelocity < -6144) {
                    if (!crashed) {
                        verticalVelocity = -verticalVelocity * 64 >> 8;
                        jumpPower = verticalVelocity;
                        airborne = true;
                        smoothedPitch = verticalVelocity >> 1;
                    }
                    started = 1;
                } else {
                    verticalVelocity = 0;
                    airborne = false;
                }
            }
            // A sharp drop in slope launches the rider.
            if (slope - prevSlope < -6553) {
                int lift;
                if ((lift = -(slope - prevSlope) * 640 >> 16) > 160) {
                    lift = 160;
                }
                if (lift >= jumpPower && !crashed) {
                    verticalVelocity = (292 * speed + 2048 >> 12) * (9216 * lift + 128 >> 8) >> 8;
                    jumpPower = (292 * speed + 2048 >> 12) * (9216 * lift + 128 >> 8) >> 8;
                    airborne = true;
                    smoothedPitch = verticalVelocity >> 1;
                }
            }
            if (airborne) {
                // In the air, pitch follows the vertical velocity at half scale instead of the
                // ground shape.
                pitch = verticalVelocity * 128 < 0 ? -(-(verticalVelocity * 128) >> 8) : verticalVelocity * 128 >> 8;
            }
            heightAboveGround = (height + 128 >> 8) - track[segment][1];
            if (rumbleTicks > 0) {
                rumbleDelay--;
                if (rumbleDelay <= 0) {
                    setVibration(75);
                    rumbleDelay = 3;
                }
                rumbleTicks--;
            }
            // Both smoothers move 85/256 of the remaining distance each tick, rounding half away
            // from zero.
            smoothedPitch += (pitch - smoothedPitch) * 85 < 0 ? -(-((pitch - smoothedPitch) * 85) + 128 >> 8) : (pitch - smoothedPitch) * 85 + 128 >> 8;
            lateralSmooth += (lateralPos - lateralSmooth) * 85 < 0 ? -(-((lateralPos - lateralSmooth) * 85) + 128 >> 8)
                    : (lateralPos - lateralSmooth) * 85 + 128 >> 8;
            // Dust trails both skis when near the ground and moving. random.nextInt()%3 can be
            // negative in Java, so the offsets range from -2 to 2 before the -1 shift.
            if (heightAboveGround <= 10 && heightAboveGround >= 0 && !crashed && (speed > 896 || knockbackTicks > 0 && speed > 179)) {
                spawnEffect(started, random.nextInt() % 3 - 1 - 14, 0, random.nextInt() & 1);
                spawnEffect(started, random.nextInt() % 3 - 1 + 17, 0, random.nextInt() & 1);
            }
            // In the final piece, passing 20 segments short of courseLength takes away control.
            // From then on the forced brake slows the rider to a stop.
            if (pieceType == 2 && travelDistance >= courseLength - 20 << 8 && !crossedLine) {
                hasControl = false;
                crossedLine = true;
            }

            // Collisions with obstacles and pickups in reach.
            if (hasControl && !crashed) {
                // Collision reach depends on speed. At speed 3584 it runs from 17 - 8 = 9 to 17 +
                // 14 = 31 segments ahead. The walk starts at the newest record and stops once a
                // knock-back or recovery begins.
                int index = objectHead - 6;
                int remaining = objectCount;
                int reachFar = (292 * speed * 15 >> 20) + 17;
                int reachNear = -(292 * speed * 9 >> 20) + 17;
                for (; remaining > 0 && knockbackTicks <= 0 && recoveryTicks <= 0; remaining--) {
                    if (index < 0) {
                        index = 3066;
                    }
                    int flags;
                    // The sign bit skips records already hit. Free records hold -1, so they are
                    // skipped as well.
                    if (((flags = objects[index + 0]) & 0x80000000) == 0) {
                        int distance;
                        if ((distance = objects[index + 4] - (trackPos >> 8)) < 0) {
                            distance += 256;
                        }
                        int kind;
                        int defIndex = (kind = objects[index + 1]) * 9;
                        if (distance <= reachFar && distance >= reachNear) {
                            // objectDefs holds nine ints per kind. Width and height come from
                            // entries 7 and 8, and the half-width gets a margin of 20 before
                            // scaling by 408/256.
                            int halfWidth = (objectDefs[defIndex + 7] + 20) * 408 >> 8;
                            int objHeight = objectDefs[defIndex + 8] * 408 >> 8;
                            // The rider counts as 63 units tall. A hit needs lateral overlap
                            // within halfWidth and vertical overlap with the object's span above
                            // its row height.
                            if (abs(objects[index + 2] - (lateralPos >> 8)) <= halfWidth && heightAboveGround <= objects[index + 3] + objHeight
                                    && heightAboveGround + 63 >= objects[index + 3]) {
                                objects[index + 0] |= 0x80000000;
                                // Kinds below 11 are obstacles, 11–16 are pickups that free their
                                // record, and any higher kind is the bonus item.
                                if (kind < 11) {
                                    int impact = objectDefs[defIndex + 4] & 0xff;
                                    int slowdown = objectDefs[defIndex + 5] & 0xff;
                                    int jump;
                                    if ((jump = objectDefs[defIndex + 6] & 0xff) != 0 && jump >= jumpPower && !crashed) {
                                        verticalVelocity = (292 * speed + 2048 >> 12) * (9216 * jump + 128 >> 8) >> 8;
                                        jumpPower = (292 * speed + 2048 >> 12) * (9216 * jump + 128 >> 8) >> 8;
                                        airborne = true;
                                        smoothedPitch = verticalVelocity >> 1;
                                    }
                                    if (blinkTimer <= 0) {
                                        // Impact scales with speed: hit = speed*292*impact >> 20.
                                        // At speed 3584 with impact 100 that is 99, below 128, so
                                        // the rider only slows by the slowdown fraction. At 128 or
                                        // more a knock-back starts.
                                        int hit = 292 * speed * impact >> 20;
                                        prevDamage = damage;
                                        damage += hit;
                                        if (damage > 650) {
                                            damage = 650;
                                        }
                                        if (hit >= 128) {
                                            if (knockbackTicks <= 0 && !crashed) {
                                                knockbackTicks = 30;
                                                knockbackAnim = 0;
                                                autoSteer = false;
                                                boostTicks = 0;
                                                hopTicks = 0;
                                                if (204 >= jumpPower && !crashed) {
                                                    verticalVelocity = (292 * speed + 2048 >> 12) * 7344 >> 8;
                                                    jumpPower = (292 * speed + 2048 >> 12) * 7344 >> 8;
                                                    airborne = true;
                                                    smoothedPitch = verticalVelocity >> 1;
                                                }
                                                setVibration(1000);
                                            }
                                        } else {
                                            speed = speed * (256 - slowdown) + 128 >> 8;
                                            if (slowdown >= 121) {
                                                boostTicks = 0;
                                                hopTicks = 0;
                                            }
                                            if (hit > 0) {
                                                setVibration((hit * 925 >> 8) + 75);
                                            }
                                        }
                                        // Glancing contacts, outside 55/256 of the half-width,
                                        // push the rider sideways away from the object's centre.
                                        if (abs(objects[index + 2] - (lateralPos >> 8)) > halfWidth * 55 >> 8) {
                                            bounceVelocity = speed * slowdown * 12 >> 8;
                                            if (lateralPos >> 8 < objects[index + 2]) {
                                                bounceVelocity = -bounceVelocity;
                                            }
                                        }
                                    }
                                } else if (kind < 17) {
                                    if (kind == 11) {
                                        damage = 0;
                                        spawnEffect(2, 0, 0, 0);
                                    }
                                    if (kind == 12) {
                                        // A matching item stacks up to 3. A different item
                                        // replaces the current one with a count of 1.
                                        if (itemType == 12 && itemCount >= 1) {
                                            if (itemCount < 3) {
                                                itemCount++;
                                            }
                                        } else {
                                            itemCount = 1;
                                        }
                                        itemType = 12;
                                        itemTicks = -1;
                                        spawnEffect(3, 0, 0, 0);
                                    }
                                    if (kind == 13) {
                                        if (itemType == 13 && itemCount >= 1) {
                                            if (itemCount < 3) {
                                                itemCount++;
                                            }
                                        } else {
                                            itemCount = 1;
                                        }
                                        itemType = 13;
                                        itemTicks = -1;
                                        spawnEffect(4, 0, 0, 0);
                                    }
                                    if (kind == 14) {
                                        brakeTicks = 45;
                                        blinkTimer = brakeTicks;
                                        spawnEffect(5, 0, 0, 0);
                                    }
                                    if (kind == 15) {
                                        hopTicks = 60;
                                        spawnEffect(6, 0, 0, 0);
                                    }
                                    if (kind == 16) {
                                        instance.saveData[69]++;
                                        spawnEffect(7, 0, 0, 0);
                                    }
                                    objects[index + 0] = -1;
                                } else {
                                    bonusFlag = true;
                                    objects[index + 0] = -1;
                                    spawnEffect(8, 0, 0, 0);
                                }
                            }
                        }
                    }
                    index -= 6;
                }
                // These timers run down only while the race is under control, so they pause during
                // the intro and after the finish.
                if (boostTicks > 0) {
                    boostTicks--;
                }
                if (brakeTicks > 0) {
                    brakeTicks--;
                    blinkTimer = brakeTicks;
                }
                if (itemTicks > 0) {
                    itemTicks--;
                }
                if (hopTicks > 0) {
                    // A hop fires every 15 ticks of hopTicks, but only when the current launch is
                    // no stronger than 128.
                    if (hopTicks % 15 == 0 && 128 >= jumpPower && !crashed) {
                        verticalVelocity = 4608;
                        jumpPower = 4608;
                        airborne = true;
                        smoothedPitch = verticalVelocity >> 1;
                    }
                    hopTicks--;
                }
            }

            // Road edges slow the rider down and bounce him back.
            if (hasControl) {
                // The edge distance comes from the width byte. For width 63: (392*64+256)>>9 = 49,
                // giving a rumble zone beyond 49*288 = 14112 and a hard wall at 49*341 = 16709.
                int edge = 392 * (((track[segment][3] & 0xff00) >> 8) + 1) + 256 >> 9;
                if (lateralPos > edge * 288) {
                    if (!airborne) {
                        speed = speed * 240 + 128 >> 8;
                        rumbleTicks = 7;
                    }
                    if (lateralPos > edge * 341) {
                        lateralPos = edge * 341;
                        bounceVelocity = -bounceVelocity;
                        // Striking the wall above speed 2688 adds 204 damage and starts a
                        // knock-back.
                        if (speed > 2688 && knockbackTicks <= 0) {
                            prevDamage = damage;
                            damage += 204;
                            if (damage > 650) {
                                damage = 650;
                            }
                            if (knockbackTicks <= 0 && !crashed) {
                                knockbackTicks = 30;
                                knockbackAnim = 0;
                                autoSteer = false;
                                boostTicks = 0;
                                hopTicks = 0;
                                if (204 >= jumpPower && !crashed) {
                                    verticalVelocity = (292 * speed + 2048 >> 12) * 7344 >> 8;
                                    jumpPower = (292 * speed + 2048 >> 12) * 7344 >> 8;
                                    airborne = true;
                                    smoothedPitch = verticalVelocity >> 1;
                                }
                                setVibration(1000);
                            }
                        }
                    }
                }
                if (lateralPos < -(edge * 288)) {
                    if (!airborne) {
                        speed = speed * 240 + 128 >> 8;
                        rumbleTicks = 7;
                    }
                    if (lateralPos < -(edge * 341)) {
                        lateralPos = -(edge * 341);
                        bounceVelocity = -bounceVelocity;
                        if (speed > 2688 && knockbackTicks <= 0) {
                            prevDamage = damage;
                            damage += 204;
                            if (damage > 650) {
                                damage = 650;
                            }
                            if (knockbackTicks <= 0 && !crashed) {
                                knockbackTicks = 30;
                                knockbackAnim = 0;
                                autoSteer = false;
                                boostTicks = 0;
                                hopTicks = 0;
                                if (204 >= jumpPower && !crashed) {
                                    verticalVelocity = (292 * speed + 2048 >> 12) * 7344 >> 8;
                                    jumpPower = (292 * speed + 2048 >> 12) * 7344 >> 8;
                                    airborne = true;
                                    smoothedPitch = verticalVelocity >> 1;
                                }
                                setVibration(1000);
                            }
                        }
                    }
                }
            }

            // Read the next course piece.
            if (!generating) {
                generating = true;
                generatingCurve = true;
                generatingHills = true;
                int prevHeight = pieceHeight;
                do {
                    pieceLength = course[courseIndex++];
                    pieceCurve = course[courseIndex++];
                    pieceHeight = course[courseIndex++];
                    if ((pieceLength & 0xc000) == 49152) {
                        courseIndex = 0;
                    }
                } while ((pieceLength & 0xc000) != 0);
                pieceLength &= 0x3fff;
                pieceLength = pieceLength * 256 + 128 >> 8;
                pieceType = pieceCurve & 0xf;
                pieceCurve >>= 4;
                // Six width bits expand as (w+1)*4-1, so 15 becomes 63.
                pieceWidth = ((pieceHeight & 0x3f) + 1 << 2) - 1;
                // A negative roadWidth means no piece has been read yet, so the width starts at
                // the target with no ramp.
                if (roadWidth < 0) {
                    roadWidth = pieceWidth << 8;
                }
                widthStep = ((pieceWidth << 8) - roadWidth) / pieceLength;
                pieceHeight >>= 6;
                pieceSlope = (pieceHeight - prevHeight << 16) / pieceLength;
                if (pieceType == 2) {
                    stripeTicks = 7;
                }
                // Ramp pieces always show sign 3. Otherwise the listed curve magnitudes pick signs
                // 0–2, shifted by 4 for positive curves, and the matching tip.
                if (pieceType == 1) {
                    signIndex = 3;
                    signTicks = 22;
                    tipIndex = 3;
                } else {
                    int curve = pieceCurve;
                    int offset = 4;
                    if (pieceCurve < 0) {
                        curve = -curve;
                        offset = 0;
                    }
                    if (curve != 129 && curve != 157) {
                        if (curve != 186 && curve != 215) {
                            if (curve == 243) {
                                signIndex = 2 + offset;
                                signTicks = 22;
                                tipIndex = 2;
                            }
                        } else {
                            signIndex = 1 + offset;
                            signTicks = 22;
                            tipIndex = 1;
                        }
                    } else {
                        signIndex = 0 + offset;
                        signTicks = 22;
                        tipIndex = 0;
                    }
                }
                // The piece's remaining segments are shortened by the overshoot of the previous
                // one. rampCounter starts one higher so ramp segments count down to 1.
                segmentsLeft = pieceLength - segmentOverflow;
                rampCounter = segmentsLeft + 1;
                curveRate = pieceCurve;
                hillPhase = 0;
                hillFrom = hillTo;
                // hillStep spreads a phase of 2097152 over the piece, and hillTo scales the height
                // by 189/256 with rounding.
                hillTo = pieceHeight * 189 + 128 >> 8;
                hillStep = 2097152 / segmentsLeft;
            }
            if (holdTrack && segmentsAdvanced == 0) {
                holdTrack = false;
            }
            if (!holdTrack) {
                // trackPos advances by this tick's distance. segmentsAdvanced counts whole
                // segments crossed, and segmentStart becomes the first of them.
                segmentStart = trackPos;
                trackPos += travelDistance - prevTravelDistance;
                segmentsAdvanced = trackPos - segmentStart >> 8;
                segmentStart >>= 8;
                if (trackPos >= 65536) {
                    trackPos -= 65536;
                }
            }
            int hillSegment = segmentStart;
            int hillCount = segmentsAdvanced;
            int advanced = segmentsAdvanced;
            segmentsTotal += segmentsAdvanced;
            if (generating) {
                // Fill the newly reached track segments with curve and width.
                while (segmentsAdvanced > 0) {
                    curveAccum += curveRate << 14;
                    track[segmentStart][0] = curveAccum;
                    track[segmentStart][3] = 0;
                    roadWidth += widthStep;
                    if (roadWidth > 65280) {
                        roadWidth = 65280;
                    }
                    if (roadWidth < 256) {
                        roadWidth = 256;
                    }
                    track[segmentStart][3] |= roadWidth + 128 >> 8 << 8;
                    if (pieceType == 1 && rampCounter > 0) {
                        track[segmentStart][3] |= rampCounter--;
                    }
                    if (stripeTicks > 0) {
                        track[segmentStart][3] |= 0x10000;
                        stripeTicks--;
                    }
                    segmentStart++;
                    if (segmentStart >= 256) {
                        segmentStart -= 256;
                    }
                    segmentsAdvanced--;
                    segmentsLeft--;
                    // The curve loop ends when the piece runs out. The overshoot is kept for the
                    // next piece.
                    if (holdTrack && segmentsLeft <= 0 || segmentsAdvanced == 0 && segmentsLeft <= 0) {
                        generatingCurve = false;
                        segmentOverflow = -segmentsLeft;
                        break;
                    }
                }
                // Cosine-blend the hill height between pieces.
                while (hillCount > 0) {
                    int phase = hillPhase + 2048 >> 12;
                    int blend = 65536 - (phase + 256 >= 512
                            ? -((phase + 256 & 0x1ff) >= 256 ? sineTable[512 - (phase + 256 & 0x1ff)] : sineTable[phase + 256 & 0x1ff])
                            : (phase + 256 & 0x1ff) >= 256 ? sineTable[512 - (phase + 256 & 0x1ff)] : sineTable[phase + 256 & 0x1ff]) >> 1;
                    track[hillSegment][1] = hillFrom * (65536 - blend) + hillTo * blend < 0
                            ? -(-(hillFrom * (65536 - blend) + hillTo * blend) + 32768 >> 16)
                            : hillFrom * (65536 - blend) + hillTo * blend + 32768 >> 16;
                    track[hillSegment][2] = pieceSlope;
                    hillPhase += hillStep;
                    // The phase stops just short of a full half turn and marks the hill blend as
                    // done.
                    if (hillPhase >= 2097152) {
                        hillPhase = 2097151;
                        generatingHills = false;
                    }
                    hillCount--;
                    if (++hillSegment >= 256) {
                        hillSegment -= 256;
                    }
                }
                // Drop objects that are now behind the rider.
                if (advanced > 0) {
                    // Objects whose segment lies fewer than `advanced` segments behind trackPos
                    // are freed, and objectCount drops by one for each.
                    int index = objectHead - 6;
                    int remaining = objectCount;
                    for (int n = 0; n < remaining; n++) {
                        if (index < 0) {
                            index = 3066;
                        }
                        if (objects[index + 0] != -1) {
                            int behind;
                            if ((behind = (trackPos >> 8) - objects[index + 4]) < 0) {
                                behind += 256;
                            }
                            if (behind < advanced) {
                                objects[index + 0] = -1;
                                objectCount--;
                            }
                        }
                        index -= 6;
                    }
                }
                // Run the course events that are now due.
                int cursor = eventIndex;
                int more = 1;
                while (more != 0) {
                    short command = course[cursor++];
                    short arg = course[cursor++];
                    short offset = course[cursor++];
                    switch (command & 0xc000) {
                        case 0:
                            if (segmentsTotal > eventBase + eventSpan) {
                                eventIndex = cursor;
                                int span = (command & 0x3fff) * 256 >> 8;
                                eventBase += eventSpan;
                                eventSpan = span & 0x3fff;
                                continue;
                            }
                            more = 0;
                            continue;
                        case 16384:
                            {
                                int position = (offset * 256 >> 8) + eventBase;
                                if (segmentsTotal > position) {
                                    eventIndex = cursor;
                                    // Kind 17 is not spawned when bit 0 of saveData[35 +
                                    // saveData[67]] is set.
                                    if ((command & 0x3fff) == 17 && (saveData[35 + instance.saveData[67]] & 1) != 0) {
                                        continue;
                                    }
                                    // The low 4 bits of arg give the row height, which is scaled
                                    // by 16. The remaining bits give the lane, scaled by the road
                                    // width at that segment and then by 196/256.
                                    int row = arg & 0xf;
                                    int lane = arg >> 4;
                                    int kind = command & 0x3fff;
                                    int seg = position % 256;
                                    int x = lane * (((track[seg][3] & 0xff00) >> 8) + 1) < 0
                                            ? -(-(lane * (((track[seg][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                            : lane * (((track[seg][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                                    int defIndex = kind * 9;
                                    objects[objectHead + 0] = objectDefs[defIndex + 0] << 16 | instance.frameStarts[objectDefs[defIndex + 0]][objectDefs[defIndex + 1]];
                                    objects[objectHead + 1] = kind;
                                    objects[objectHead + 2] = x * 196 < 0 ? -(-(x * 196) + 128 >> 8) : x * 196 + 128 >> 8;
                                    objects[objectHead + 3] = row * 4096 >> 8;
                                    objects[objectHead + 4] = seg;
                                    objects[objectHead + 5] = objectDefs[defIndex + 2] << 16 | objectDefs[defIndex + 3];
                                    // The first sight of these kinds queues a tip, under the same
                                    // mode condition that allows tip dialogs.
                                    if (instance.saveData[60] == 0 || instance.saveData[65] == 3) {
                                        if (kind == 11) {
                                            tipIndex = 4;
                                        }
                                        if (kind == 12) {
                                            tipIndex = 5;
                                        }
                                        if (kind == 13) {
                                            tipIndex = 6;
                                        }
                                        if (kind == 14) {
                                            tipIndex = 7;
                                        }
                                        if (kind == 15) {
                                            tipIndex = 8;
                                        }
                                        if (kind == 16) {
                                            tipIndex = 9;
                                        }
                                        if (kind == 17) {
                                            tipIndex = 10;
                                        }
                                        if (kind == 9) {
                                            tipIndex = 11;
                                        }
                                    }
                                    objectCount++;
                                    objectHead += 6;
                                    if (objectHead >= 3072) {
                                        objectHead = 0;
                                    }
                                    continue;
                                }
                                more = 0;
                                continue;
                            }
                        case 32768:
                            {
                                int position = (offset * 256 >> 8) + eventBase;
                                if (segmentsTotal > position) {
                                    eventIndex = cursor;
                                    continue;
                                }
                                more = 0;
                                continue;
                            }
                        case 49152:
                            cursor = 0;
                            continue;
                        default:
                            continue;
                    }
                }
                // Roadside scenery on the left.
                if (leftSpawnDelay <= 0) {
                    leftSpawnDelay = 50;
                    int seg = (segmentsTotal - 1) % 256;
                    if ((track[seg][3] & 0xff) == 0) {
                        int kind = leftSpawns[leftSpawnIndex + 0];
                        int x = -leftSpawns[leftSpawnIndex + 1] * (((track[seg][3] & 0xff00) >> 8) + 1) < 0
                                ? -(-(-leftSpawns[leftSpawnIndex + 1] * (((track[seg][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                : -leftSpawns[leftSpawnIndex + 1] * (((track[seg][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                        int defIndex = kind * 9;
                        objects[objectHead + 0] = objectDefs[defIndex + 0] << 16 | instance.frameStarts[objectDefs[defIndex + 0]][objectDefs[defIndex + 1]];
                        objects[objectHead + 1] = kind;
                        objects[objectHead + 2] = x * 196 < 0 ? -(-(x * 196) + 128 >> 8) : x * 196 + 128 >> 8;
                        objects[objectHead + 3] = 0;
                        objects[objectHead + 4] = seg;
                        objects[objectHead + 5] = objectDefs[defIndex + 2] << 16 | objectDefs[defIndex + 3];
                        objectCount++;
                        objectHead += 6;
                        if (objectHead >= 3072) {
                            objectHead = 0;
                        }
                    }
                    leftSpawnIndex += 4;
                    if (leftSpawnIndex == leftSpawns.length) {
                        leftSpawnIndex = 0;
                    }
                }
                leftSpawnDelay -= advanced;
                // Roadside scenery on the right.
                if (rightSpawnDelay <= 0) {
                    rightSpawnDelay = 50;
                    int seg = (segmentsTotal - 1) % 256;
                    if ((track[seg][3] & 0xff) == 0) {
                        int kind = rightSpawns[rightSpawnIndex + 0];
                        int x = rightSpawns[rightSpawnIndex + 1] * (((track[seg][3] & 0xff00) >> 8) + 1) < 0
                                ? -(-(rightSpawns[rightSpawnIndex + 1] * (((track[seg][3] & 0xff00) >> 8) + 1)) + 128 >> 8)
                                : rightSpawns[rightSpawnIndex + 1] * (((track[seg][3] & 0xff00) >> 8) + 1) + 128 >> 8;
                        int defIndex = kind * 9;
                        objects[objectHead + 0] = objectDefs[defIndex + 0] << 16 | instance.frameStarts[objectDefs[defIndex + 0]][objectDefs[defIndex + 1]];
                        objects[objectHead + 1] = kind;
                        objects[objectHead + 2] = x * 196 < 0 ? -(-(x * 196) + 128 >> 8) : x * 196 + 128 >> 8;
                        objects[objectHead + 3] = 0;
                        objects[objectHead + 4] = seg;
                        objects[objectHead + 5] = objectDefs[defIndex + 2] << 16 | objectDefs[defIndex + 3];
                        objectCount++;
                        objectHead += 6;
                        if (objectHead >= 3072) {
                            objectHead = 0;
                        }
                    }
                    rightSpawnIndex += 4;
                    if (rightSpawnIndex == rightSpawns.length) {
                        rightSpawnIndex = 0;
                    }
                }
                rightSpawnDelay -= advanced;
            }
            // Both loops must finish before a new piece is read, so a hill that is slower than its
            // curve still completes.
            if (!generatingCurve && !generatingHills) {
                generating = false;
            }

            // Age the particles.
            int slot = particleHead;
            for (int n = 0; n < 50; n++) {
                if (slot < 0) {
                    slot = 294;
                }
                if (particles[slot + 0] != -1) {
                    if (particleTypes[particles[slot + 0] * 3 + 0] == 0) {
                        particles[slot + 5]++;
                        if (particles[slot + 5] > 4) {
                            particles[slot + 0] = -1;
                        }
                    } else if (particleTypes[particles[slot + 0] * 3 + 0] == 1) {
                        particles[slot + 4] -= 256;
                        if (particles[slot + 2] + (particles[slot + 4] >> 4) < particles[slot + 2] - 80) {
                            particles[slot + 0] = -1;
                        }
                    }
                }
                slot -= 6;
            }
            if (signTicks > 0) {
                signTicks--;
                if (signTicks == 0) {
                    signIndex = -1;
                }
                signDirty = true;
            }

            // End of race.
            if (finished) {
                if (result != 0) {
                    setState(3);
                    return;
                }
                finishDelay--;
                if (finishDelay == 0) {
                    result = 2;
                    if (lost) {
                        result = 1;
                    }
                }
            } else {
                // With saveData[65] equal to 2 the timer counts down to 0; otherwise it counts up,
                // capped at 9000. It only runs between the intro and the finish line.
                if (introStage == 5 && !crossedLine) {
                    if (instance.saveData[65] == 2) {
                        if (timer != 0) {
                            timer--;
                        }
                    } else if (timer < 9000) {
                        timer++;
                    }
                }
                // In the checked modes, running out of time or reaching 650 damage takes away
                // control and marks the race lost.
                if (instance.saveData[65] == 2 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && timer == 0) {
                    hasControl = false;
                    failed = true;
                    lost = true;
                }
                if (damage >= 650 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && !crossedLine) {
                    hasControl = false;
                    failed = true;
                    lost = true;
                }
                // The end only triggers once the forced brake has brought the speed to 0. A time
                // above targetTime fails the race, except in the listed modes.
                if (speed == 0 && (crossedLine || failed)) {
                    if (instance.saveData[65] != 2 && instance.saveData[60] != 0 && instance.saveData[65] != 3 && timer > targetTime) {
                        failed = true;
                    }
                    finished = true;
                    result = 0;
                    finishDelay = 30;
                }
            }

            // Open the pause menu.
            if ((keyEvents & 0x10000000) != 0 || pauseRequested) {
                inMenu = true;
                menuCursor = 2;
                menuPage = 0;
                savedCursor = menuPage;
                setSoftKeys(softKeys[1], softKeys[2]);
                setupPanel(null, 64, 0, -2147483631, 0, 13421772);
                keyEvents &= 0xefffffff;
                stopSounds();
            }
        }
        if (inMenu) {
            int action = 0;
            int nextPage = menuPage;
            int refreshItems = 0;
            if (menuPage == 2) {
                // Scrolling help text.
                if ((keyEvents & 1) != 0 && --helpScroll < 0) {
                    helpScroll++;
                }
                // Scrolling down is allowed only while lines remain beyond the visible area. The
                // number of visible lines is worked out from the panel layout and the font height.
                if ((keyEvents & 2) != 0 && helpScroll + (4 + (instance.fontHeight() * 288 >> 8) * 11 / 10 + 4
                        + (204 - (4 + (instance.fontHeight() * 288 >> 8) * 11 / 10 + 4) - 4) - (14 + fontHeight() >> 1)
                        - (4 + (instance.fontHeight() * 288 >> 8) * 11 / 10 + 4 + 14)) / fontHeight() < helpLines.length) {
                    helpScroll++;
                }
                if ((keyEvents & 0x20000000) != 0) {
                    menuPage = 0;
                    menuCursor = savedCursor;
                    repaintNeeded = true;
                    menuScroll = -18;
                    setSoftKeys(softKeys[1], softKeys[2]);
                }
            } else {
                // On page 0, cursor 0 opens help, 1 the options page, 2 resumes and 3 the quit
                // page. Toggling option 0 also vibrates. On page 3, cursor 1 quits.
                if ((keyEvents & 0x50000010) != 0) {
                    if (menuPage == 0) {
                        if (menuCursor == 0) {
                            action = 1;
                            nextPage = 2;
                            refreshItems = 1;
                            menuScroll = 0;
                            setSoftKeys(softKeys[0], softKeys[2]);
                            setupPanel(null, 64, 0, -2147483640, 0, 13421772);
                            helpLines = wrapText(new StringBuffer().append(getText(36)).append(getText(37)).append(getText(38)).toString(),
                                    153, 4);
                            setupPanel(null, 64, 0, -2147483631, 0, 13421772);
                            helpScroll = 0;
                        } else if (menuCursor == 2) {
                            inMenu = false;
                            repaintNeeded = true;
                        } else if (menuCursor == 1) {
                            action = 1;
                            nextPage = 1;
                            setSoftKeys(softKeys[1], softKeys[2]);
                            refreshItems = 1;
                        } else {
                            action = 1;
                            nextPage = 3;
                        }
                    } else if (menuPage == 1) {
                        if (menuCursor == 0) {
                            instance.saveData[1] ^= 1;
                            setVibration(500);
                        }
                        refreshItems = 1;
                    } else if (menuPage != 2) {
                        if (menuCursor == 1) {
                            quitRequested = true;
                            setState(3);
                            return;
                        }
                        action = 2;
                    }
                }
                // The cursor wraps within the current page's size from menuSizes.
                if ((keyEvents & 1) != 0 && --menuCursor < 0) {
                    menuCursor = menuSizes[menuPage] - 1;
                }
                if ((keyEvents & 2) != 0 && ++menuCursor == menuSizes[menuPage]) {
                    menuCursor = 0;
                }
                if ((keyEvents & 0x20000000) != 0) {
                    if (menuPage == 0) {
                        inMenu = false;
                        repaintNeeded = true;
                    } else {
                        action = 2;
                    }
                }
                if (!inMenu) {
                    helpLines = null;
                    setSoftKeys(softKeys[8], softKeys[0]);
                }
                // Action 1 enters a page and remembers the cursor; action 2 goes back to page 0
                // and restores it.
                if (action == 1) {
                    savedCursor = menuCursor;
                    menuCursor = 0;
                    menuPage = nextPage;
                    repaintNeeded = true;
                }
                if (action == 2) {
                    menuPage = 0;
                    menuCursor = savedCursor;
                    repaintNeeded = true;
                }
                // The second option label shows text 77 or 78 depending on saveData[1].
                if (refreshItems != 0) {
                    if (instance.saveData[1] != 0) {
                        menuItems[1][1] = 77;
                    } else {
                        menuItems[1][1] = 78;
                    }
                }
            }
            // Cleared so a pause request made while the menu was open does not reopen it.
            pauseRequested = false;
        }
        // Tip dialogs shown the first time something is met.
        if (!inMenu && (instance.saveData[60] == 0 || instance.saveData[65] == 3)) {
            if (tipShowing) {
                if ((keyEvents & 0x50000010) != 0) {
                    tipsShown[tipIndex] = true;
                    tipShowing = false;
                    tipIndex = -1;
                    repaintNeeded = true;
                    setSoftKeys(softKeys[8], softKeys[0]);
                }
                if (pauseRequested) {
                    pauseRequested = false;
                }
            } else if (tipIndex != -1) {
                if (!tipsShown[tipIndex]) {
                    setSoftKeys(softKeys[1], softKeys[0]);
                    setupPanel(null, 64, 0, -2147483631, 0, 13421772);
                    tipShowing = true;
                    // The text id is the second of the tip's three ints.
                    tipLines = wrapText(getText(tips[tipIndex * 3 + 1]), 153, 2);
                } else {
                    tipIndex = -1;
                }
            }
        }
        // Set at the end of every tick that does not return early through setState.
        updated = true;
    }

}
