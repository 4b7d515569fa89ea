package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class LevelScene extends Scene {

	// Scratch vectors (x, y, z, w)
	private static final int[] scratchA = new int[4];                                // Camera eye offset
	private static final int[] scratchB = new int[4];                                // Camera look-at offset
	private static final int[] posScratchA = new int[4];
	private static final int[] posScratchB = new int[4];
	public static final Transform identityTransform = new Transform();
	private static int frameCounter;
	private static int baseY;                                     // Aspect value passed to the perspective setup
	private Actor mainActor;
	private Camera camera;
	private Transform cameraTransform;
	private Node rootNode;
	private Image2D backgroundImage;
	private int stageId;
	public static int currentLevel;
	public static int frameCounter2 = 0;
	private int elapsedTime;
	public static int[] stageValues;
	private int counter = 0;

	/** Smoothed heading */
	private int headingTarget;
	/** Heading the camera turns toward */
	private int headingCurrent;
	/** Heading toward the focus point */
	private int headingAngle;

	public Animator controller;
	private boolean shakeEnabled = false;
	/** Screen shake offsets [X, Y, Z] */
	private int[] shakeOffsets = new int[]{0, 0, 0};
	/** Actor the camera rail follows */
	private Actor cameraTarget;
	private Actor focusPoint;                                    // Point the camera looks at
	private Actor player;
	private boolean boosting;                                    // Field-of-view transition active
	private int boostLevel2;                                     // Target field of view
	private int fadeDuration;                                    // Transition duration
	private int fadeElapsed;                                     // Transition elapsed time
	private int fadeAlpha = 4915200;                             // Current field of view
	private int fadeBase;                                        // Field of view at transition start
	public static int cameraMode;
	public static int lastCommand;
	public static boolean paused;
	private TerrainPath terrain;
	public int anchorY;
	public static boolean boostEnabled;
	private int yawLag;                                          // Speed-dependent pull-back
	private int tiltOffset;                                      // Extra pull-back during shake
	private int chaseOffsetX;                                    // Track offset behind the target
	private int chaseOffsetY;                                    // Lateral offset from the target
	private int chaseHeight;                                     // Chase cam height
	/** 1=free-look, 0=chase */
	private int controlMode;
	private Actor currentTarget;                                 // Actor the intro camera pans to
	private boolean dashing;                                     // Intro pan active
	private int introPhase;                                      // Intro pan phase (0-4)
	private int introHold;                                       // Time left in the current phase
	private boolean slowMotion;
	private static boolean slowMotionMode;
	private int introLift = 9830;                                // Look-at height above the intro actor
	private int introHoldTime;                                   // Hold time of phase 2
	private int easeValue = 806092;                              // Field of view used during the intro
	private int fadeLevel;
	private int fadeTime;
	private boolean playSounds;                                  // Intro changes the field of view
	private boolean cutsceneActive;                              // Cutscene mode (camera override active)
	private boolean cutsceneSkip;
	private int actionTimer2;                                    // Cutscene camera transition progress
	private boolean queued;
	private int blendEnd;                                        // Cutscene camera total transition time
	private Node dataWorld;                                      // Reference node for the cutscene markers
	private Node markerNodeA;                                    // Look-at marker
	private Node forwardNode;                                    // Eye marker
	private Animator actionState;                                // Cutscene animation
	private int rotationTarget;                                  // Fixed rail position (or -1)
	private int rotationSpeed;                                   // Lateral offset at the fixed rail position
	private int turnAccum;
	private int moveX;                                           // Camera move target X
	private int moveY;                                           // Camera move target Y
	private int moveZ;                                           // Camera move target Z
	private int moveTime;                                        // Camera move time left
	/** 1=snap heading */
	private int headingSnap;
	/** 1=instant move */
	private int moveFlag;
	private int shakeTime;                                       // Camera shake timer
	private int shakeAmount;                                     // Camera shake magnitude
	private int shakeLimit;                                      // Constant shake magnitude
	private static boolean debugMode = false;
	private static int lockTimer = 0;

	// ======== Per-frame update ========

	private void updateCamera(int dt) {
		int dtSec60 = dt << 6;

		// Handle camera move target interpolation
		if (moveTime > 0) {                                                  // Moving
			if (moveFlag == 1) {                                            // Instant
				rotationTarget = moveX;
				rotationSpeed = moveY;
				chaseHeight = moveZ;
				moveTime = 0;
			} else {
				int dx = moveX - rotationTarget;
				int dd = moveY - rotationSpeed;
				int dy = moveZ - chaseHeight;
				dx = (dx * dt) / moveTime;
				dd = (dd * dt) / moveTime;
				dy = (dy * dt) / moveTime;
				rotationTarget += dx;
				rotationSpeed += dd;
				chaseHeight += dy;
			}
		}
		if (moveFlag == 1) moveFlag = 0;
		moveTime -= dt;

		// Heading toward the focus point
		int targetParam = FixedMath.atan2(cameraTarget.getDirX(), cameraTarget.getDirZ());
		int[] pathPos = posScratchA;
		int[] pathDir = posScratchB;
		if (controlMode == 1) {
			headingAngle = FixedMath.wrapAngle(targetParam);
			int camX, camZ;
			int d2;
			if (rotationTarget != -1) {
				terrain.evaluate(rotationTarget, pathPos, pathDir, null);
				pathDir[1] = pathDir[2];
				FixedMath.normalize(pathDir);
				d2 = rotationSpeed;
			} else {
				terrain.evaluate(cameraTarget.getTrackPos() + chaseOffsetX - yawLag, pathPos, pathDir, null);
				pathDir[1] = pathDir[2];
				FixedMath.normalize(pathDir);
				d2 = cameraTarget.getLateral() + chaseOffsetY;
			}
			camX = pathPos[0] + FixedMath.mul(-pathDir[1], d2);
			camZ = pathPos[2] + FixedMath.mul(pathDir[0], d2);
			int dx = focusPoint.getX() - camX;
			int dz = focusPoint.getZ() - camZ;
			targetParam = FixedMath.atan2(dx, dz);
		} else if (Math.abs(cameraTarget.getLateral()) > 131072) {
			// Far off the rail: aim from the clamped lateral offset
			terrain.evaluate(cameraTarget.getTrackPos() + tiltOffset + chaseOffsetX - yawLag, pathPos, pathDir, null);
			pathDir[1] = pathDir[2];
			FixedMath.normalize(pathDir);
			int d2;
			if (cameraTarget.getLateral() > 0) d2 = 131072; else d2 = -131072;
			int camX = pathPos[0] + FixedMath.mul(-pathDir[1], d2);
			int camZ = pathPos[2] + FixedMath.mul(pathDir[0], d2);
			int dx = focusPoint.getX() - camX;
			int dz = focusPoint.getZ() - camZ;
			targetParam = FixedMath.atan2(dx, dz);
		}

		headingAngle = FixedMath.wrapAngle(targetParam);

		if (fadeLevel > 0) {
			fadeLevel -= dt;
			fadeTime -= dt;
			if (fadeTime < 0) fadeTime = 1000;
		}

		// Camera shake
		int shakeMagnitude;
		if (shakeTime > 0) {
			shakeTime -= dtSec60;
			shakeTime = Math.max(0, shakeTime);
			int t = FixedMath.div(32768 - shakeTime, 32768);
			tiltOffset = FixedMath.mul(16409, t);
			int af = FixedMath.inverseLerp(0, 32768, shakeTime);
			shakeMagnitude = FixedMath.mul(af, shakeAmount);
			for (int si = 0; si < 3; si++) {
				shakeOffsets[si] = effects.randomRange(-shakeMagnitude, shakeMagnitude);
			}
		} else if (tiltOffset > 0) {
			tiltOffset -= FixedMath.mul(4102, dtSec60);
		} else {
			tiltOffset = 0;
		}
		if (shakeEnabled) {
			shakeMagnitude = shakeLimit;
			for (int si = 0; si < 3; si++) {
				shakeOffsets[si] = effects.randomRange(-shakeMagnitude, shakeMagnitude);
			}
		}

		int targetX = focusPoint.getX();
		int targetY = focusPoint.getY();
		int targetZ = focusPoint.getZ();
		headingCurrent = headingAngle;
		int heading;

		// Turn the smoothed heading toward the target heading
		if (headingSnap == 1) {
			headingTarget = headingCurrent;
			headingSnap = 0;
		} else {
			int angleDiff = FixedMath.angleDiff(headingTarget, headingCurrent);
			int absDiff = Math.abs(angleDiff);
			int rate = 45875;
			rate = FixedMath.mul(rate, FixedMath.mul(absDiff, 333772));
			heading = FixedMath.mul(rate, dtSec60);
			if (headingCurrent < -102944 && headingTarget > 102944) {
				headingTarget = FixedMath.wrapAngle(headingTarget + heading);
			} else if (headingCurrent > 102944 && headingTarget < -102944) {
				headingTarget = FixedMath.wrapAngle(headingTarget - heading);
			} else if (angleDiff > 0) {
				headingTarget = FixedMath.wrapAngle(headingTarget + heading);
			} else if (angleDiff < 0) {
				headingTarget = FixedMath.wrapAngle(headingTarget - heading);
			}
			// Overshoot: snap to the target
			int newDiff = FixedMath.angleDiff(headingTarget, headingCurrent);
			int sign1 = FixedMath.sign(angleDiff), sign2 = FixedMath.sign(newDiff);
			if (sign1 != sign2) headingTarget = headingCurrent;
		}

		heading = headingTarget;
		int d2 = 0;
		int magnitude = cameraTarget.getSpeed();
		if (magnitude > 163840) {
			int speedDiff = Math.min(magnitude, 491520) - 163840;
			speedDiff = FixedMath.mul(speedDiff, 11468);
			d2 = FixedMath.div(speedDiff, 327680);
		}
		int turnRate = yawLag - d2;
		int deviation = FixedMath.mul(19660, dtSec60);
		if (turnRate > 0) {
			if (deviation < turnRate) d2 = yawLag - deviation;
		} else if (turnRate < 0) {
			if (-deviation > turnRate) d2 = yawLag + deviation;
		}
		yawLag = d2;

		int cos = FixedMath.cos(heading);
		int sin = FixedMath.sin(heading);
		int[] camOffset = scratchA;
		camOffset[0] = -FixedMath.mul(cos, Math.abs(tiltOffset + chaseOffsetX - yawLag));
		camOffset[1] = chaseHeight;
		camOffset[2] = -FixedMath.mul(sin, Math.abs(tiltOffset + chaseOffsetX - yawLag));
		int[] target = scratchB;
		target[0] = FixedMath.mul(cos, 65536);
		target[1] = 0;
		target[2] = FixedMath.mul(sin, 65536);

		if (!cutsceneActive && !cutsceneSkip) {
			if (dashing) {
				introHold -= dt;
				if (currentTarget == null) introPhase = 3;
				introLift = 9830 + currentTarget.getHeight();
				switch (introPhase) {
					case 0:
						if (introHold <= 0) {
							if (playSounds) startTimer(easeValue, 800);
							introPhase = 1; introHold = 800;
						}
						break;
					case 1:
						if (introHold <= 0) { introPhase = 2; introHold = introHoldTime; }
						break;
					case 2:
						if (introHold <= 0) {
							if (playSounds) startTimer(4915200, 400);
							introPhase = 3; introHold = 400;
						}
						break;
					case 3:
						if (introHold <= 0) { introPhase = 4; introHold = 200; }
						break;
					case 4:
						if (introHold <= 0) { dashing = false; slowMotion = false; }
						break;
					default:
						break;
				}
			}

			if (dashing) {
				// Blend the look-at point toward the intro actor
				int wx, wy, wz;
				Actor subject = currentTarget;
				if (rotationTarget != -1) {
					int[] railPos = posScratchA;
					int[] railDir = posScratchB;
					terrain.evaluate(rotationTarget, railPos, railDir, null);
					railDir[1] = railDir[2];
					FixedMath.normalize(railDir);
					int dd = rotationSpeed;
					wx = railPos[0] + FixedMath.mul(-railDir[1], dd);
					wy = railPos[1];
					wz = railPos[2] + FixedMath.mul(railDir[0], dd);
					wx = subject.getX() - wx;
					wy = subject.getY() - wy + introLift;
					wz = subject.getZ() - wz;
				} else {
					Actor focus = cameraTarget;
					wx = subject.getX() - focus.getX();
					wy = subject.getY() - focus.getY() + introLift;
					wz = subject.getZ() - focus.getZ();
				}
				int a1, a2;
				if (introPhase == 1) {
					int t = FixedMath.div(800 - introHold, 800);
					a1 = 65536 - t;
					a2 = t;
				} else if (introPhase == 3) {
					int t = FixedMath.div(400 - introHold, 400);
					a1 = t;
					a2 = 65536 - t;
				} else if (introPhase == 2) {
					a1 = 0;
					a2 = 65536;
				} else {
					a1 = 65536;
					a2 = 0;
				}
				target[0] = FixedMath.mul(a1, target[0]) + FixedMath.mul(a2, wx);
				target[1] = FixedMath.mul(a1, target[1]) + FixedMath.mul(a2, wy);
				target[2] = FixedMath.mul(a1, target[2]) + FixedMath.mul(a2, wz);
			}
		} else {
			// Cutscene camera override
			int[] eyePos = posScratchA;
			int[] aimPos = posScratchB;
			GameCanvas.fill(eyePos, 0);
			eyePos[3] = 65536;
			GameCanvas.transformPoint(forwardNode, dataWorld, eyePos);
			GameCanvas.fill(aimPos, 0);
			aimPos[3] = 65536;
			GameCanvas.transformPoint(markerNodeA, dataWorld, aimPos);
			for (int i = 0; i < 3; i++) {
				eyePos[i] = FixedMath.mul(eyePos[i], 838);
				aimPos[i] = FixedMath.mul(aimPos[i], 838);
			}
			int cy = FixedMath.cos(headingAngle);
			int sy = FixedMath.sin(headingAngle);
			int dx1 = FixedMath.mul(sy, eyePos[0]) + FixedMath.mul(cy, eyePos[2]);
			int dy1 = eyePos[1];
			int dz1 = -FixedMath.mul(cy, eyePos[0]) + FixedMath.mul(sy, eyePos[2]);
			int dx2 = FixedMath.mul(sy, aimPos[0]) + FixedMath.mul(cy, aimPos[2]);
			int dy2 = aimPos[1];
			int dz2 = -FixedMath.mul(cy, aimPos[0]) + FixedMath.mul(sy, aimPos[2]);
			if (!actionState.isRunning() && !cutsceneSkip) {
				int t = FixedMath.div(actionTimer2, blendEnd);
				int inv = 65536 - t;
				camOffset[0] = FixedMath.mul(dx1, t) + FixedMath.mul(camOffset[0], inv);
				camOffset[1] = FixedMath.mul(dy1, t) + FixedMath.mul(camOffset[1], inv);
				camOffset[2] = FixedMath.mul(dz1, t) + FixedMath.mul(camOffset[2], inv);
				target[0] = FixedMath.mul(dx2, t) + FixedMath.mul(target[0], inv);
				target[1] = FixedMath.mul(dy2, t) + FixedMath.mul(target[1], inv);
				target[2] = FixedMath.mul(dz2, t) + FixedMath.mul(target[2], inv);
			} else {
				camOffset[0] = dx1;                      // Instant
				camOffset[1] = dy1;
				camOffset[2] = dz1;
				target[0] = dx2;
				target[1] = dy2;
				target[2] = dz2;
			}
		}

		// Fixed rail position: offsets are relative to that point
		if (rotationTarget != -1) {
			int[] railPos = posScratchA;
			int[] railDir = posScratchB;
			terrain.evaluate(rotationTarget, railPos, railDir, null);
			railDir[1] = railDir[2];
			FixedMath.normalize(railDir);
			int dd = rotationSpeed;
			int wx = railPos[0] + FixedMath.mul(-railDir[1], dd);
			int wy = railPos[1];
			int wz = railPos[2] + FixedMath.mul(railDir[0], dd);
			camOffset[0] += wx;
			camOffset[1] += wy;
			camOffset[2] += wz;
			target[0] += focusPoint.getX();
			target[1] += focusPoint.getY();
			target[2] += focusPoint.getZ();
		}

		int ox = camOffset[0];
		int oy = camOffset[1];
		int oz = camOffset[2];
		int tx = target[0];
		int ty = target[1];
		int tz = target[2];
		if (rotationTarget == -1) {
			ox += targetX;
			oy += targetY;
			oz += targetZ;
			tx += targetX;
			ty += targetY;
			tz += targetZ;
		}
		Transform cameraTransform = this.cameraTransform;
		GameCanvas.lookAt(cameraTransform, ox + shakeOffsets[0], oy + shakeOffsets[1], oz + shakeOffsets[2], tx, ty, tz);
		GameCanvas.setTranslation(rootNode, ox, oy, oz);

		// Field-of-view transition
		if (boosting) {
			fadeElapsed += dt;
			int bt = FixedMath.inverseLerp(0, fadeDuration, fadeElapsed);
			fadeAlpha = fadeBase + FixedMath.mul(boostLevel2 - fadeBase, bt);
			GameCanvas.setPerspective(camera, fadeAlpha, baseY, 6553, 4915200);
			if (fadeElapsed >= fadeDuration) boosting = false;
		}
	}

	// Starts a shake of the given strength unless one is running
	private void startShake(int strength) {
		if (shakeTime > 0) {
			return;
		}
		int min = Math.min(65536, Math.max(0, strength));
		shakeTime = 32768;
		shakeAmount = FixedMath.mul(9830, min);
	}

	// ======== Command handler ========

	public final void handleCommand(int command, ScriptRunner script) {
		switch (command) {
			case 0x08: {
				if (ScriptRunner.readU8() == 1) {
					debugMode = true;
					controlMode = 1;
				} else {
					debugMode = false;
					lockTimer = 3000;
					if (this.screen.state == 33) this.screen.setState(32);
				}
				break;
			}

			case 0x09:
				ScriptRunner.readU32();
				break;

			case 0x0A:
				if (ScriptRunner.readU8() == 1) slowMotionMode = true;
				else slowMotionMode = false;
				break;

			case 0x0B:
				if (ScriptRunner.readU8() == 1) paused = true;
				else paused = false;
				break;

			case 0x0C: {  // 12 -- cutscene camera start
				int i = ScriptRunner.readU16();
				cutsceneActive = true;
				cutsceneSkip = false;
				queued = false;
				actionState.speed = 77;
				actionState.play(i, true, false);
				rotationTarget = -1;
				turnAccum = -1;
				break;
			}

			case 0x0D: {
				int action = ScriptRunner.readU8();
				Actor target = findByType(ScriptRunner.readU32());
				if (target != null) {
					setActionState(target, action);
				} else {
					setActionState(cameraTarget, action);
				}
				break;
			}

			case 0x0E: {
				int targetWaypoint = ScriptRunner.readU32();
				int scaler = ScriptRunner.readU32();
				if (targetWaypoint >= 0) {
					setRotationTarget(targetWaypoint, scaler);
				} else if (cameraTarget != null) {
					setRotationTarget(cameraTarget.getTrackPos(), scaler);
				} else {
					setRotationTarget(0, scaler);
				}
				break;
			}

			case 0x0F: {
				Actor target = findByType(ScriptRunner.readU32());
				if (target != null) setFocus(target);
				break;
			}

			case 0x10:
				headingTarget = ScriptRunner.readU32();
				break;

			case 0x11: {
				int actorType = ScriptRunner.readU32();
				int frameIndex = ScriptRunner.readU32();
				int fracX = ScriptRunner.readU32();
				int fracZ = ScriptRunner.readU32();
				Actor target = findByType(actorType);
				if (target != null) {
					placeActor(target, frameIndex, fracX, fracZ);
					headingTarget = 0;
				}
				break;
			}

			case 0x12: {
				int i = ScriptRunner.readU32() << 16;
				if (i == 0) {
					shakeEnabled = false;
				} else {
					shakeEnabled = true;
				}
				shakeLimit = FixedMath.mul(3276, Math.min(65536, Math.max(0, i)));
				break;
			}
			case 0x13: {
				int i = ScriptRunner.readU32();
				int i2 = ScriptRunner.readU32();
				int i3 = ScriptRunner.readU32();
				int i4 = ScriptRunner.readU32();
				if (rotationTarget == -1 && cameraTarget != null) {
					rotationTarget = cameraTarget.getTrackPos() + chaseOffsetX;
					rotationSpeed = cameraTarget.getLateral() + chaseOffsetY;
				}
				moveX = i;
				moveY = i2;
				moveZ = i3;
				moveTime = i4;
				break;
			}
			case 0x14:
				ScriptRunner.readU32();
				ScriptRunner.readU32();
				ScriptRunner.readU32();
				ScriptRunner.readU32();
				break;

			case 0x15: {  // 21 -- camera instant mode
				int i = ScriptRunner.readU8();
				headingSnap = i;
				moveFlag = i;
				break;
			}

			case 0x16:
				controlMode = 0;
				headingSnap = 1;
				moveFlag = 1;
				placeActor(player, -47185, 0, 26214);
				setFocus(player);
				break;

			case 0x17: {
				int i = ScriptRunner.readU8();
				if (i != 0 && i != 1) {
					setCooldown(1000);
				}
				break;
			}
			case 0x18: {
				int i = ScriptRunner.readU16();
				int i6 = ScriptRunner.readU8();
				int i7 = ScriptRunner.readU8();
				int i8 = ScriptRunner.readU8();
				int i9 = ScriptRunner.readU8();
				int i10 = ScriptRunner.readU32();
				switch (i9) {
					case 0:
						effects.flashColor(i, i6, i7, i8, 135200, false);
						break;

					case 1:
						effects.flashColor(i, i6, i7, i8, 135200, true);
						break;

					case 0x02:
						effects.fadeColor(i, i6, i7, i8, i10, false);
						break;

					case 3:
						effects.fadeColor(i, i6, i7, i8, i10, true);
						break;

					case 4:
						effects.pulseColor(i, i6, i7, i8, 135200);
						break;

					default:
						break;
				}
				break;
			}
			case 0x19: {
				int i = ScriptRunner.readU8();
				effects.startEffect(i, 5);
				break;
			}

			case 0x1A: {
				int i = ScriptRunner.readU16();
				int i11 = ScriptRunner.readU32();
				acquireSprite(i, ScriptRunner.readU16(), 0, 0).setLifetime(i11);
				break;
			}

			case 0x1B:
				findByType(ScriptRunner.readU32()).activate();
				break;

			case 0x1C:
			case 0x1D: {
				int i = ScriptRunner.readU32();
				int i6 = ScriptRunner.readU8();
				int i11 = ScriptRunner.readU32();

				Actor actor3 = findByType(i);
				if (actor3 != null) {
					switch (i6) {
						case 0:
							actor3.setMode(i11);
							break;

						case 0x01:
							actor3.setVariant(i11);
							break;

						case 0x02:
							actor3.setGroup(i11);
							break;

						case 0x03:
							actor3.setTargetSpeed(i11);
							break;

						case 0x04:
							actor3.setTimer(i11);
							break;

						case 0x05:
							if (i11 == 1) actor3.setVisible(true);
							else actor3.setVisible(false);
							break;

						default:
							break;
					}
				}
				break;
			}

			case 0x1E: {
				int i = ScriptRunner.readU32();
				int i6 = ScriptRunner.readU8();
				Actor actor4 = findByType(i);
				if (actor4 != null) {
					actor4.setMode(i6);
				}
				break;
			}

			case 0x1F: {
				int i = ScriptRunner.readU32();
				int i12 = ScriptRunner.readU32();
				Actor actor5 = findByType(i);
				if (actor5 != null) {
					actor5.setAction(0x01, 0xFFFFFFFF);
					actor5.reset();
					actor5.setTargetSpeed(i12);
					actor5.targetSpeed = i12 << 12;
				}
				break;
			}

			case 0x20:
				ScriptRunner.readU32();
				ScriptRunner.readU8();
				break;

			case 0x21: {
				Actor actor6 = findByType(ScriptRunner.readU32());
				if (actor6 != null) {
					actor6.setAction(0x0B, 0xFFFFFFFF);
				}
				break;
			}

			case 0x22: {
				int i = ScriptRunner.readU32();
				int i11 = ScriptRunner.readU16();
				Actor actor7 = findByType(i);
				if (actor7 != null) {
					actor7.attachEffect(i11, 0x80);
				}
				break;
			}

			case 0x23:
				ScriptRunner.readU32();
				ScriptRunner.readU16();
				break;

			case 0x24:
				ScriptRunner.readU32();
				ScriptRunner.readU16();
				break;

			case 0x25: {
				int i = ScriptRunner.readU32();
				int i2 = ScriptRunner.readU32();
				int i6 = ScriptRunner.readU8();
				ScriptRunner.readU32();
				Actor actor9 = findByType(i);
				if (actor9 != null) {
					actor9.setAction(i6, i2);
				}
				break;
			}

			case 0x26:
				ScriptRunner.readU32();
				ScriptRunner.readU16();
				ScriptRunner.readU16();
				break;

			case 0x27: {  // 39 -- read an actor property into a register
				int i = ScriptRunner.readU32();
				int i6 = ScriptRunner.readU8();
				int i12 = ScriptRunner.readU8();
				int i10 = 0xFFFFFFFF;
				Actor actor10 = findByType(i);
				if (actor10 != null) {
					switch (i6) {
						case 0:
							i10 = actor10.getStateId();
							break;

						case 0x01:
							i10 = actor10.getTrackPos() >> 16;
							break;

						case 0x02:
							i10 = actor10.getLateral();
							break;

						case 0x03:
							i10 = actor10.getSpeed();
							break;

						case 0x04:
							i10 = actor10.getCounter();
							break;

						case 0x05:
							if (actor10.isActive()) i10 = 1;
							else i10 = 0;
							break;

						default:
							break;
					}
				}
				ScriptRunner.setRegister(i12, i10);
				break;
			}

			case 0x28:
				ScriptRunner.readU8();
				ScriptRunner.setRegister(ScriptRunner.readU8(), 0);
				break;

			case 0x29: {  // 41 -- distance between two actors into a register
				int i = ScriptRunner.readU32();
				int i2 = ScriptRunner.readU32();
				ScriptRunner.setRegister(ScriptRunner.readU8(), findByType(i).distanceTo(findByType(i2)));
				break;
			}

			default:
				break;
		}
	}
}
