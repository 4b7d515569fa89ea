package unnamed;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class LevelScene extends Scene {
    private static int frameCounter;

    public static final Transform identityTransform = new Transform();
    private final int barWidth = (canvas.getWidth() >> 1) - (canvas.getWidth() >> 2);
    private boolean active = true;
    private Car target;
    private World world;
    private Group[] groups;
    private Transform cameraTransform3;
    private Node rootNode;
    private Image2D[] images;
    private int clearColor;
    private byte pendingAction;
    private byte lastAction;
    private byte nextAction;
    public static int mode2;
    public static int frameCounter2 = 0;
    private byte carCount;
    private int alertIndex;
    private Hud effects;
    private boolean braking;
    private int[] history;
    private int[] layerIndices;
    public static int[] frameTable;
    private int currentIndex;
    private int idleTime = 0;
    private Group brakeLights;
    private Group reverseLights;
    private Animator lowerFrame;
    public Animator controller;
    private Node[] rightNodes = new Node[2];
    private Animator[] rightSlots = new Animator[2];
    private Node gaugeNodeA;
    private Node gaugeNodeB;
    private Animator gaugeSlotA;
    private Node lightNodeB;
    private Animator lightSlotA;
    private Animator lightSlotB;
    private Footprint collisionA = new Footprint();
    private Footprint collisionB = new Footprint();
    private Car player;
    private Car[] cars;
    private Car[] finishOrder;
    private int boostLevel;
    private boolean pitting;
    private int cooldown;
    private int idleTime2;
    private boolean boosting;
    private int boostLevel2;
    public static int cameraMode;
    private static int autoSteer;
    public static int lastCommand;
    public static int bonus;
    public static int lastEvent;
    public static boolean paused;
    private int chaseCount;
    private int focusTimer;
    private Car focusCar;
    private PathSpline terrain;
    public int anchorX;
    public int anchorY;
    private int playerOffset;
    private int offset;
    private int gridWidth;
    public int anchorZ;
    private int brakeRate;
    private int lastOdometer;
    private int driftOffset;
    private Car pivotCar;
    private int stateTimer;
    private int stateElapsed;
    private int stateId;
    public static boolean boostEnabled;
    public int opponentCount;
    private Car[] opponents = new Car[8];
    private int introFlag;
    private boolean dashing;
    private static int lockTimer = 0;
    private boolean wasFast;
    private boolean slipping = false;
    private int lastSteerSign = 0;
    private static int driftAccum = 0;
    private static int driftMax = 0;
    private boolean bonusSpawned;
    private static final int[] dampingTable;
    private int collisionCooldown;
    public int padding;
    private int kickback;
    private static boolean animating;
    public boolean mirrored;
    public static int gameMode;
    public static int finishIndex;

    private void advance(int elapsedMs, boolean updatePlayer) {
        if (!isQuitRequested()) {
            if (updatePlayer) {
                Car playerCar = this.player;

                // Lateral steering: the angle and its target follow the steering input
                int step = elapsedMs;
                if (animating) {
                    step = elapsedMs << 2;
                }
                if (!hasFlag(1) && !hasFlag(2)) {
                    driftAccum = 0;
                } else {
                    int rate = FixedMath.mul(FixedMath.mul(131072, gridWidth), step << 6);
                    driftAccum += rate;
                    driftMax = (gridWidth >> 1) + driftAccum;
                    if (driftMax > gridWidth << 1) {
                        driftMax = gridWidth << 1;
                    }
                }
                int scaledStep = step << 6;
                int throttle = this.player.getThrottle();
                int steerRate = driftMax;
                int returnRate = brakeRate;
                int angle = anchorX;
                int target = anchorY;
                int throttleFactor = FixedMath.mul(52428, throttle);
                int steerInput = this.player.getSteerInput();
                int centre;
                if (steerInput == 0) {
                    centre = 0;
                } else {
                    int damping = dampingTable[Math.abs(steerInput)];
                    centre = steerInput > 0 ? -damping : damping;
                }
                int range = anchorZ;
                int grip = FixedMath.mul(65536 - throttleFactor, canvas.getDifficulty());
                int maxAngle = Math.max(Math.min(FixedMath.mul(anchorZ, grip), range) << 4, 16384);
                int limit = maxAngle << 1;
                if (limit > range << 3) {
                    limit = range << 3;
                }
                mirrored = false;
                if (dashing) {
                    if (angle != 0) {
                        if (angle > 0) {
                            angle -= FixedMath.mul(returnRate, scaledStep) << 2;
                            if (angle < centre) {
                                angle = 0;
                            }
                        } else {
                            angle += FixedMath.mul(returnRate, scaledStep) << 2;
                            if (angle > 0) {
                                angle = 0;
                            }
                        }
                    }
                    anchorX = angle;
                    playerOffset = -(angle >> 3);
                    anchorY = angle;
                } else {
                    int distDelta = this.player.getOdometer() - lastOdometer;
                    lastOdometer = this.player.getOdometer();
                    if (distDelta > 0) {
                        int bend = FixedMath.mul(centre, FixedMath.div(distDelta, 87381));
                        if (lockTimer > 0) {
                            bend = FixedMath.mul(bend, FixedMath.div(3000 - lockTimer, 3000));
                        }
                        if (hasFlag(1) || hasFlag(2)) {
                            bend >>= 1;
                        }
                        angle += bend;
                        target += bend;
                        if (angle < -limit + centre) {
                            angle = -limit + centre;
                        }
                        if (angle > limit + centre) {
                            angle = limit + centre;
                        }
                    }
                    if (!this.player.hasInput(1024L) || this.player.getSpeed() > 0) {
                        if (hasFlag(1)) {
                            angle -= FixedMath.mul(steerRate, scaledStep);
                            if (angle < -limit + centre) {
                                angle = -limit + centre;
                            }
                        } else if (hasFlag(2)) {
                            angle += FixedMath.mul(steerRate, scaledStep);
                            if (angle > limit + centre) {
                                angle = limit + centre;
                            }
                        } else if (angle != centre) {
                            if (angle > centre) {
                                angle -= FixedMath.mul(returnRate, scaledStep);
                                if (angle < centre) {
                                    angle = centre;
                                }
                            } else {
                                angle += FixedMath.mul(returnRate, scaledStep);
                                if (angle > centre) {
                                    angle = centre;
                                }
                            }
                        }
                        if (offset > 0 && lastSteerSign < 0 || offset < 0 && lastSteerSign > 0 || offset == 0) {
                            slipping = false;
                        }
                        lastSteerSign = offset;
                    }
                    int skid = Math.abs(FixedMath.mul(anchorX, grip));
                    if (this.player.hasInput(1024L) && skid > 13107) {
                        if (anchorY > anchorX) {
                            angle -= FixedMath.mul(steerRate, scaledStep);
                            if (angle < -limit + centre) {
                                angle = -limit + centre;
                            }
                        } else if (anchorY < anchorX) {
                            angle += FixedMath.mul(steerRate, scaledStep);
                            if (angle > limit + centre) {
                                angle = limit + centre;
                            }
                        }
                    }
                    Car steered = this.player;
                    int face = steered.getHeading();
                    if (face >= lastCommand || face <= -lastCommand) {
                        // Hitting the heading limit bounces the car back and costs speed
                        int kick = FixedMath.mul(98304, throttleFactor);
                        if (face >= lastCommand) {
                            if (throttleFactor > 16384) {
                                spawnSparks(steered.getSpeed(), steered.getOdometer(), lastCommand + 16384);
                            }
                            kickback = -kick;
                        } else {
                            if (throttleFactor > 16384) {
                                spawnSparks(steered.getSpeed(), steered.getOdometer(), -(lastCommand + 16384));
                            }
                            kickback = kick;
                        }
                        angle += FixedMath.mul(-angle, grip);
                        int slowed = FixedMath.mul(steered.getSpeed(), 64225);
                        if (122880 < slowed) {
                            steered.setSpeed(slowed);
                        }
                    }
                    anchorX = angle;
                    playerOffset = -(angle >> 3);
                    if (angle >= -maxAngle + centre && angle <= maxAngle + centre) {
                        int pull = FixedMath.mul(FixedMath.mul(steerRate, scaledStep), 65536 - throttleFactor) << 1;
                        if (anchorY > anchorX) {
                            target -= pull;
                            if (target < -maxAngle + centre) {
                                target = -maxAngle + centre;
                            }
                        } else if (anchorY < anchorX) {
                            target += pull;
                            if (target > maxAngle + centre) {
                                target = maxAngle + centre;
                            }
                        }
                    } else {
                        int pull = FixedMath.mul(FixedMath.mul(steerRate, scaledStep), throttleFactor) << 3;
                        if (!slipping && this.player.getSpeed() > 327680) {
                            canvas.playEffect(4);
                        }
                        slipping = true;
                        mirrored = true;
                        if (anchorY < (-maxAngle >> 1) + centre) {
                            target += pull;
                            if (target > (-maxAngle >> 1) + centre) {
                                target = (-maxAngle >> 1) + centre;
                            }
                        } else if (anchorY > (maxAngle >> 1) + centre) {
                            target -= pull;
                            if (target < (maxAngle >> 1) + centre) {
                                target = (maxAngle >> 1) + centre;
                            }
                        } else {
                            int softPull = FixedMath.mul(FixedMath.mul(steerRate, scaledStep), 65536 - throttleFactor);
                            if (anchorY > anchorX) {
                                target -= softPull;
                                if (target < (-maxAngle >> 1) + centre) {
                                    target = (-maxAngle >> 1) + centre;
                                }
                            } else if (anchorY < anchorX) {
                                target += softPull;
                                if (target > (maxAngle >> 1) + centre) {
                                    target = (maxAngle >> 1) + centre;
                                }
                            }
                        }
                    }
                    anchorY = target;
                }
                this.player.tick();

                // Heading follows the steering target
                Car car = this.player;
                int frameStep = elapsedMs << 6;
                int carThrottle = car.getThrottle();
                int ratio = FixedMath.div(anchorY, anchorZ);
                int turn;
                if (animating) {
                    turn = FixedMath.mul(ratio, carThrottle << 2);
                } else {
                    turn = FixedMath.mul(ratio, carThrottle);
                }
                int turnDelta = FixedMath.mul(FixedMath.mul(turn, 131072), frameStep);
                int oldHeading = car.getHeading();
                int heading;
                if (car.isDrifting()) {
                    heading = oldHeading + (turnDelta >> 1);
                } else {
                    heading = oldHeading + turnDelta;
                }
                heading += FixedMath.mul(car.getYawRate(), frameStep);
                if (kickback != 0) {
                    heading += FixedMath.mul(kickback, frameStep);
                    if (kickback > 0) {
                        kickback -= FixedMath.mul(19660, frameStep);
                        if (kickback < 0) {
                            kickback = 0;
                        }
                    } else {
                        kickback += FixedMath.mul(19660, frameStep);
                        if (kickback > 0) {
                            kickback = 0;
                        }
                    }
                }
                int maxTurn = lastCommand;
                if (heading < -maxTurn) {
                    heading = -maxTurn;
                } else if (heading > maxTurn) {
                    heading = maxTurn;
                }
                car.setYawRate(FixedMath.div(heading - oldHeading, frameStep));
                car.setHeading(heading);
                boolean overRotated = (heading < -cameraMode || heading > cameraMode) && autoSteer != 0;
                if (overRotated) {
                    car.setInputFlag(2048L);
                    if (opponentCount > 0 && !bonusSpawned) {
                        for (int i = 0; i < 8; i++) {
                            Car opponent = opponents[i];
                            if (opponent != null && opponent.getPosX() > -3276) {
                                opponent.bump();
                                bonusSpawned = true;
                                break;
                            }
                        }
                    }
                } else {
                    car.clearInputFlag(2048L);
                }

                stateUpdate:
                if (stateTimer > 0) {
                    stateElapsed += elapsedMs;
                    stateTimer -= elapsedMs;
                    if (stateId == 1) {
                        int posX = pivotCar.getPosX();
                        int along = Math.abs(pivotCar.getLongitudinal());
                        if (posX < 0 || posX > 393216 || along > 26214) {
                            detachActor();
                            break stateUpdate;
                        }
                    }
                    if (stateTimer <= 0) {
                        switch (stateId) {
                            case 1:
                                stateId = 2;
                                stateTimer = 3000;
                                lightNodeB.setRenderingEnable(true);
                                lightSlotB.play(14, true, false);
                                break;
                            case 2:
                                detachActor();
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (stateId) {
                            case 1:
                                lightSlotA.advance(elapsedMs);
                                break;
                            case 2:
                                lightSlotA.advance(elapsedMs);
                                lightSlotB.advance(elapsedMs);
                                if (!lightSlotB.isRunning()) {
                                    lightNodeB.setRenderingEnable(false);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Boost energy and the boost/brake effects
                int boostStep = elapsedMs << 6;
                if (cooldown > 0) {
                    cooldown -= elapsedMs;
                    if (cooldown < 0) {
                        cooldown = 0;
                    }
                }
                lowerFrame.advance(elapsedMs);
                controller.advance(elapsedMs);
                if (this.player.isBoosting() && !pitting && introFlag > 0) {
                    pitting = true;
                    startTimer(5177344, 1000);
                } else if (!this.player.isBoosting()) {
                    if (pitting) {
                        pitting = false;
                        startTimer(4915200, 3000);
                    }
                    int level = boostLevel;
                    if (level < 6553600) {
                        if (mirrored) {
                            level += FixedMath.mul(586547, boostStep);
                        } else if (this.player.getThrottle() > 52428) {
                            idleTime2 += elapsedMs;
                            if (idleTime2 > 3000) {
                                level += 655360;
                                idleTime2 = 0;
                            }
                        } else {
                            idleTime2 = 0;
                        }
                        if (level > 6553600) {
                            level = 6553600;
                        }
                        boostLevel = level;
                    }
                } else {
                    boostLevel -= FixedMath.mul(canvas.getBoostDrain(), boostStep);
                    idleTime2 = 0;
                    if (boostLevel < 0) {
                        boostLevel = 0;
                        this.player.setEngineOn(false);
                    }
                }
                int currentThrottle = this.player.getThrottle();
                boolean brakeOn = this.player.isBraking() || controller.isRunning();
                boolean boostOn = this.player.isBoosting();
                boolean flameOn = boostOn && (!boosting || boostLevel2 != 4915200) && currentThrottle > 39321;
                boolean flameFull = flameOn && currentThrottle > 58982;
                if (boostOn && !brakeLights.isRenderingEnabled()) {
                    brakeLights.setRenderingEnable(true);
                } else if (!boostOn && brakeLights.isRenderingEnabled()) {
                    brakeLights.setRenderingEnable(false);
                }
                if (brakeOn && !reverseLights.isRenderingEnabled()) {
                    reverseLights.setRenderingEnable(true);
                } else if (!brakeOn && reverseLights.isRenderingEnabled()) {
                    reverseLights.setRenderingEnable(false);
                }
                if (flameOn && !gaugeNodeA.isRenderingEnabled()) {
                    gaugeNodeA.setRenderingEnable(true);
                    gaugeSlotA.play(11, true, true);
                } else if (!flameOn && gaugeNodeA.isRenderingEnabled()) {
                    gaugeNodeA.setRenderingEnable(false);
                    gaugeSlotA.stop();
                } else if (flameOn) {
                    gaugeSlotA.advance(elapsedMs);
                }
                gaugeNodeB.setRenderingEnable(flameFull);
                if (brakeOn && controller.isRunning()) {
                    int frame = controller.getFrame();
                    Node[] parts = this.player.getParts();
                    parts[17].animate(frame);
                    parts[18].animate(frame);
                }
                if (lowerFrame.isRunning()) {
                    int frame = lowerFrame.getFrame();
                    Node[] parts = this.player.getParts();
                    parts[14].animate(frame);
                    parts[15].animate(frame);
                }
                if (gaugeSlotA.isRunning()) {
                    int frame = gaugeSlotA.getFrame();
                    gaugeNodeA.animate(frame);
                    gaugeNodeB.animate(frame);
                }

                // Direction indicators when the car is turned too far
                Car indicated = this.player;
                indicated.getSteerInput();
                int indicatedHeading = indicated.getHeading();
                boolean leftOn = false;
                boolean rightOn = false;
                if (!indicated.isAirborne() && !indicated.isCrashed()
                        && (indicatedHeading < -cameraMode || indicatedHeading > cameraMode)
                        && indicated.getSpeed() > 122880) {
                    if (indicatedHeading < -cameraMode) {
                        int excess = -cameraMode - indicatedHeading;
                        leftOn = true;
                        if (excess > 19660) {
                            rightOn = true;
                        }
                    } else {
                        int excess = indicatedHeading - cameraMode;
                        rightOn = true;
                        if (excess > 19660) {
                            leftOn = true;
                        }
                    }
                }
                Node[] nodes = rightNodes;
                Animator[] slots = rightSlots;
                for (int i = 0; i < 2; i++) {
                    boolean on;
                    Animator slot;
                    Node node;
                    if (i == 1) {
                        on = rightOn;
                        slot = slots[1];
                        node = nodes[1];
                    } else {
                        on = leftOn;
                        slot = slots[0];
                        node = nodes[0];
                    }
                    int state = slot.animationId;
                    boolean running = slot.isRunning();
                    if (on) {
                        if (!running) {
                            if (state == 5) {
                                slot.play(4, true, true);
                            } else {
                                slot.play(5, true, false);
                            }
                        }
                    } else if (running && state != 6) {
                        slot.play(6, true, false);
                    }
                    node.setRenderingEnable(slot.isRunning());
                    slot.advance(elapsedMs);
                }

                int drift = driftOffset;
                int newDrift;
                if (hasFlag(1)) {
                    if (drift > 0) {
                        drift = 0;
                    }
                    newDrift = drift - FixedMath.mul(65536, boostStep);
                } else if (hasFlag(2)) {
                    if (drift < 0) {
                        drift = 0;
                    }
                    newDrift = drift + FixedMath.mul(65536, boostStep);
                } else {
                    newDrift = 0;
                }
                driftOffset = newDrift;

                int currentSpeed = playerCar.getSpeed();
                if (currentSpeed > playerCar.getBestSpeed()) {
                    playerCar.setBestSpeed(currentSpeed);
                }
                if (raceState.getPhase() == 32 && currentSpeed == 0 && !playerCar.hasInput(1024L)) {
                    canvas.changeState(4, true);
                }
                if (currentSpeed > 589824 && !wasFast && !pitting) {
                    wasFast = true;
                } else if (wasFast && currentSpeed < 65536) {
                    wasFast = false;
                }
            }
            if (lockTimer > 0) {
                lockTimer -= elapsedMs;
                if (hasFlag(1) || hasFlag(2)) {
                    lockTimer = 0;
                }
            }
        }
        if (padding > 0) {
            padding -= elapsedMs;
        }
        updateCamera(elapsedMs);
        updateProgress();
        if (finishOrder != null && !this.player.isFinished()) {
            updateFinishOrder();
        }

        // Collisions between each car and the next ones in the list
        GameCanvas gameCanvas = canvas;
        Car[] allCars = this.cars;
        int count = allCars.length;
        for (int index = 0; index < count; index++) {
            Car car = allCars[index];
            if (car.isActive()) {
                if (!car.hasInput(16L) && car.hasInput(34359738368L) && !car.hasInput(536870912L)) {
                    int distance = 0;
                    int checked = 0;
                    while (checked < 3) {
                        int otherIndex = index + distance + 1;
                        if (otherIndex >= count) {
                            otherIndex -= count;
                        }
                        if (otherIndex == index) {
                            break;
                        }
                        Car other = allCars[otherIndex];
                        if (other.isActive() && other.hasInput(34359738368L) && !other.hasInput(536870912L)) {
                            boolean notify = true;
                            checked++;
                            boolean touching;
                            if (car.isCollidable() && other.isCollidable()) {
                                if (car.getElevation() <= 196608 && other.getElevation() <= 196608) {
                                    int gap = car.gapTo(other);
                                    if (gap <= 157286 && gap >= 0) {
                                        if (Math.abs(car.lateralOffsetTo(other)) > 58982) {
                                            touching = false;
                                        } else {
                                            computeFootprint(car, collisionA);
                                            computeFootprint(other, collisionB);
                                            touching = Footprint.overlaps(collisionA, collisionB);
                                        }
                                    } else {
                                        touching = false;
                                    }
                                } else {
                                    touching = false;
                                }
                            } else {
                                touching = false;
                            }
                            if (touching) {
                                if (car.isPlayer() || other.isPlayer()) {
                                    if (car.isHeavy() || other.isHeavy() || other.hasInput(2199023255552L)
                                            || car.hasInput(2199023255552L)) {
                                        gameCanvas.playEffect(6);
                                    }
                                    if (car.isHeavy() || other.isHeavy() || other.hasInput(2199023255552L)
                                            || car.hasInput(2199023255552L)) {
                                        gameCanvas.vibrate();
                                    }
                                    collisionCooldown = 500;
                                }
                                if (other.hasInput(16L)) {
                                    int model = other.getModelId();
                                    notify = car.isPlayer()
                                            || car.hasInput(1L) && !car.isPlayer() && model != 31 && model != 30;
                                    if (notify) {
                                        car.setCollided(true);
                                        other.setCollided(true);
                                        int damage = canvas.getDamageFactor(other.getModelId());
                                        int keep = 65536 - damage;
                                        int transfer = damage > 0 ? 72089 : 0;
                                        Car scenePlayer = this.player;
                                        if (car == scenePlayer) {
                                            applyImpact(damage);
                                        }
                                        int speed = car.getSpeed();
                                        int newSpeed = car == scenePlayer && other.hasStateFlag(2147483648L) ? speed
                                                : Math.max(0, FixedMath.mul(speed, keep));
                                        int otherSpeed = Math.max(0, FixedMath.mul(newSpeed, transfer));
                                        car.setSpeed(newSpeed);
                                        other.setSpeed(otherSpeed);
                                        if (damage > 32768) {
                                            car.react(6, 1);
                                        }
                                        if (damage > 0) {
                                            car.startEffect(8);
                                            other.breakDown();
                                        }
                                        int midHeading = car.getHeading() + other.getHeading() >> 1;
                                        spawnSparks(car.getSpeed(), car.getOdometer() + other.getOdometer() >> 1, midHeading);
                                    }
                                } else {
                                    Car scenePlayer = this.player;
                                    boolean heavy = car.isHeavy() || other.isHeavy();
                                    int width = car.getWidth();
                                    int length = car.getLength();
                                    int carHeading = car.getHeading();
                                    int otherWidth = other.getWidth();
                                    int otherLength = other.getLength();
                                    int otherHeading = other.getHeading();
                                    int trackLength = terrain.getLength();
                                    int lateralGap = other.getLateralPosition() - car.getLateralPosition();
                                    int trackGap = other.getTrackPosition() - car.getTrackPosition();
                                    int side = otherHeading > carHeading ? 1 : 0;
                                    boolean rival = car.isRival() || other.isRival();
                                    // Wrap the gap around the closed track
                                    if (Math.abs(trackGap) > trackLength >> 1) {
                                        if (trackGap > 0) {
                                            trackGap -= trackLength;
                                        } else {
                                            trackGap += trackLength;
                                        }
                                    }
                                    boolean involvesPlayer = car == scenePlayer || other == scenePlayer;
                                    car.setCollided(true);
                                    other.setCollided(true);
                                    Car victim;
                                    if (car.isPlayer()) {
                                        victim = other;
                                    } else {
                                        victim = car;
                                    }
                                    int severity;
                                    if (Math.abs(lateralGap) < width + otherWidth >> 1
                                            && Math.abs(trackGap) > length + otherLength >> 1) {
                                        // Front or rear impact
                                        int headingA = car.getHeading();
                                        int headingB = other.getHeading();
                                        int carReaction;
                                        int otherReaction;
                                        int carSide;
                                        int otherSide;
                                        if (Car.isOncoming(car, other)) {
                                            carReaction = 6;
                                            if (canvas.getProgress() < 40) {
                                                otherReaction = 5;
                                            } else {
                                                otherReaction = 6;
                                            }
                                            carSide = headingB > headingA ? 1 : 0;
                                            if (other.getModelId() == 11) {
                                                if (other.getLane() == 2) {
                                                    otherSide = 0;
                                                } else {
                                                    otherSide = 1;
                                                }
                                            } else {
                                                otherSide = carSide;
                                            }
                                            if (car.hasInput(2L) && other.getSpeed() > other.getTopSpeed() >> 2) {
                                                carReaction = 18;
                                            }
                                            if (other.hasInput(2L) && car.getSpeed() > car.getTopSpeed() >> 2) {
                                                otherReaction = 18;
                                            }
                                            if (car.type != 32 && car.hasInput(4L)) {
                                                if (other.getCategory() != 9 && other.getCategory() != 10
                                                        && other.getLane() == 1 && car.getSpeed() > 491520) {
                                                    carReaction = 11;
                                                }
                                            }
                                        } else {
                                            carReaction = 6;
                                            otherReaction = 7;
                                            carSide = headingB < headingA ? 1 : 0;
                                            otherSide = carSide == 0 ? 1 : 0;
                                            if (car.hasInput(4L) && car.behavior != 5) {
                                                carReaction = 17;
                                            }
                                        }
                                        if (car.hasInput(2199023255552L) || other.hasInput(2199023255552L)) {
                                            carReaction = 7;
                                            otherReaction = 7;
                                            carSide = headingB < headingA ? 1 : 0;
                                            otherSide = carSide == 0 ? 1 : 0;
                                        }
                                        if (car.hasInput(8388608L) || other.hasInput(8388608L)) {
                                            if (car.hasInput(8388608L)) {
                                                resolveSpecialHit(car, other);
                                                carReaction = -1;
                                            }
                                            if (other.hasInput(8388608L)) {
                                                resolveSpecialHit(other, car);
                                                otherReaction = -1;
                                            }
                                        }
                                        if (carReaction != -1) {
                                            car.react(carReaction, carSide);
                                        }
                                        if (otherReaction != -1) {
                                            other.react(otherReaction, otherSide);
                                        }
                                        severity = car == this.player ? carReaction : otherReaction;

                                        int speed = car.getSpeed();
                                        int otherSpeed = other.getSpeed();
                                        Car impactPlayer = this.player;
                                        if (car == impactPlayer) {
                                            int impact;
                                            if (Car.isOncoming(car, other)) {
                                                impact = speed + otherSpeed;
                                            } else {
                                                impact = speed - otherSpeed;
                                            }
                                            applyImpact(Math.min(65536, FixedMath.mul(impact, 8738)));
                                        }
                                        int newSpeed;
                                        int newOtherSpeed;
                                        if (!car.hasInput(2199023255552L) && !other.hasInput(2199023255552L)) {
                                            if (!car.hasInput(8388608L) && !other.hasInput(8388608L)) {
                                                if (Car.isOncoming(car, other)) {
                                                    newSpeed = FixedMath.mul(speed, 6553);
                                                    newOtherSpeed = -FixedMath.mul(speed, 65536);
                                                } else {
                                                    if (car == impactPlayer) {
                                                        applyImpact(Math.min(65536, FixedMath.mul(speed - otherSpeed, 8738)));
                                                    }
                                                    newSpeed = Math.max(0, FixedMath.mul(otherSpeed, 58982));
                                                    newOtherSpeed = otherSpeed + Math.max(0, FixedMath.mul(speed, 3276));
                                                    if (other != impactPlayer) {
                                                        int h1 = car.getHeading();
                                                        int h2 = other.getHeading();
                                                        int push = Math.min(FixedMath.div(Math.abs(h1 - h2), 19660), 65536);
                                                        if (h1 > h2) {
                                                            other.setSideForce(-FixedMath.mul(216268, push));
                                                        } else {
                                                            other.setSideForce(FixedMath.mul(216268, push));
                                                        }
                                                    }
                                                }
                                            } else {
                                                Car special;
                                                Car hit;
                                                int hitSpeed;
                                                if (car.hasInput(8388608L)) {
                                                    special = car;
                                                    hit = other;
                                                    hitSpeed = otherSpeed;
                                                } else {
                                                    special = other;
                                                    hit = car;
                                                    hitSpeed = speed;
                                                }
                                                int bounce = FixedMath.mul(hitSpeed, 52428);
                                                int hitResult = FixedMath.mul(hitSpeed, 36044);
                                                int specialResult;
                                                if (Car.isOncoming(special, hit)) {
                                                    specialResult = -bounce;
                                                } else {
                                                    specialResult = bounce + FixedMath.mul(hitResult, 19660);
                                                }
                                                int h1 = special.getHeading();
                                                int h2 = hit.getHeading();
                                                int force = FixedMath.mul(144179, FixedMath.mul(hitSpeed, 10485));
                                                if (h1 > h2) {
                                                    special.setSideForce(force);
                                                } else {
                                                    special.setSideForce(-force);
                                                }
                                                if (car == special) {
                                                    newSpeed = specialResult;
                                                    newOtherSpeed = hitResult;
                                                } else {
                                                    newSpeed = hitResult;
                                                    newOtherSpeed = specialResult;
                                                }
                                            }
                                        } else {
                                            Car heavyCar;
                                            Car lightCar;
                                            int lightSpeed;
                                            int heavySpeed;
                                            if (car.hasInput(2199023255552L)) {
                                                heavyCar = car;
                                                lightCar = other;
                                                lightSpeed = otherSpeed;
                                                heavySpeed = speed;
                                            } else {
                                                heavyCar = other;
                                                lightCar = car;
                                                lightSpeed = speed;
                                                heavySpeed = otherSpeed;
                                            }
                                            int loss = FixedMath.mul(lightSpeed, 3276);
                                            int lightResult = FixedMath.mul(lightSpeed, -9830);
                                            System.out.println(new StringBuffer().append("postOtherSpeed ").append(lightResult)
                                                    .toString());
                                            int heavyResult;
                                            if (Car.isOncoming(heavyCar, lightCar)) {
                                                heavyResult = heavySpeed - loss;
                                            } else {
                                                heavyResult = heavySpeed + loss;
                                            }
                                            int h1 = heavyCar.getHeading();
                                            int h2 = lightCar.getHeading();
                                            int force = FixedMath.clamp(26214, 144179, FixedMath.mul(lightSpeed, 10485));
                                            if (h1 < h2) {
                                                lightCar.setSideForce(lightCar.getYawRate() + force);
                                            } else {
                                                lightCar.setSideForce(lightCar.getYawRate() - force);
                                            }
                                            System.out.println(new StringBuffer().append("forceF ").append(force)
                                                    .toString());
                                            if (car == heavyCar) {
                                                newSpeed = heavyResult;
                                                newOtherSpeed = lightResult;
                                            } else {
                                                newSpeed = lightResult;
                                                newOtherSpeed = heavyResult;
                                            }
                                        }
                                        car.setSpeed(newSpeed);
                                        other.setSpeed(newOtherSpeed);
                                        if (!Car.isOncoming(car, other)) {
                                            if (car.getOdometer() < other.getOdometer()) {
                                                other.setOdometer(car.getOdometer() + (car.getBumperOffset() + 6553));
                                                other.snapToTrack();
                                            } else {
                                                car.setOdometer(other.getOdometer() + (other.getBumperOffset() + 6553));
                                                car.snapToTrack();
                                            }
                                        }
                                    } else {
                                        // Side impact
                                        int steerInput = car.getSteerInput();
                                        int headingA = car.getHeading();
                                        int headingB = other.getHeading();
                                        int lateralSpeed = car.getLateralSpeed();
                                        int otherLateralSpeed = other.getLateralSpeed();
                                        int absLateral = Math.abs(lateralSpeed);
                                        int absOtherLateral = Math.abs(otherLateralSpeed);
                                        int lateralDiff = Math.abs(lateralSpeed - otherLateralSpeed);
                                        Car lowerCar;
                                        Car upperCar;
                                        if (headingA > headingB) {
                                            lowerCar = other;
                                            upperCar = car;
                                        } else {
                                            lowerCar = car;
                                            upperCar = other;
                                        }
                                        Car steeredInto = null;
                                        if (steerInput < 0) {
                                            steeredInto = lowerCar;
                                        } else if (steerInput > 0) {
                                            steeredInto = upperCar;
                                        }
                                        int level;
                                        if (lateralDiff < 65536) {
                                            level = 0;
                                        } else if (lateralDiff < 131072) {
                                            level = 1;
                                        } else {
                                            level = 2;
                                        }
                                        int carLevel = level;
                                        int otherLevel = level;
                                        if (absLateral > absOtherLateral) {
                                            carLevel--;
                                        } else if (absOtherLateral > absLateral) {
                                            otherLevel--;
                                        }
                                        if (steeredInto != null && canvas.getProgress() < 40
                                                && steeredInto.getSpeed() > 327680 && level < 2) {
                                            if (car == steeredInto) {
                                                carLevel = 2;
                                            } else {
                                                otherLevel = 2;
                                            }
                                        }
                                        if (car.hasInput(8388608L)) {
                                            resolveSpecialHit(car, other);
                                        } else if (other.hasInput(8388608L)) {
                                            resolveSpecialHit(other, car);
                                        } else {
                                            int carSide;
                                            int otherSide;
                                            if (car == lowerCar) {
                                                carSide = 1;
                                                otherSide = 0;
                                            } else {
                                                carSide = 0;
                                                otherSide = 1;
                                            }
                                            if (carLevel != -1) {
                                                car.react(carLevel, carSide);
                                            }
                                            if (otherLevel != -1) {
                                                other.react(otherLevel, otherSide);
                                            }
                                        }
                                        severity = level;

                                        int h1 = car.getHeading();
                                        int h2 = other.getHeading();
                                        Car pushPlayer = this.player;
                                        Car opponent = car == this.player ? other : car;
                                        boolean withPlayer = car == this.player || other == this.player;
                                        boolean withRival = car.isRival() || other.isRival();
                                        boolean armored = opponent.isRival() && opponent.hasInput(16777216L);
                                        if (withPlayer && withRival) {
                                            int playerSpeed = pushPlayer.getSpeed();
                                            int kick = 45875;
                                            if (armored) {
                                                kick = 58982;
                                            }
                                            int ownHeading = car == pushPlayer ? h1 : h2;
                                            int theirHeading = car == pushPlayer ? h2 : h1;
                                            if (playerSpeed > 122880) {
                                                if (ownHeading > theirHeading) {
                                                    kickback = kick;
                                                } else {
                                                    kickback = -kick;
                                                }
                                            }
                                        }
                                        int halfWidth = width >> 1;
                                        int otherHalfWidth = otherWidth >> 1;
                                        if (h1 < h2) {
                                            if (car == pushPlayer) {
                                                if (!armored && other.hasInput(2199023255552L)) {
                                                    separateCars(car, h1, halfWidth, other, otherHalfWidth, true);
                                                } else {
                                                    separateCars(other, h2, otherHalfWidth, car, halfWidth, false);
                                                }
                                            } else if (other == pushPlayer) {
                                                if (!armored && car.hasInput(2199023255552L)) {
                                                    separateCars(other, h2, otherHalfWidth, car, halfWidth, false);
                                                } else {
                                                    separateCars(car, h1, halfWidth, other, otherHalfWidth, true);
                                                }
                                            } else {
                                                int playerHeading = pushPlayer.getHeading();
                                                if (Math.abs(playerHeading - h1) < Math.abs(playerHeading - h2)) {
                                                    separateCars(car, h1, halfWidth, other, otherHalfWidth, true);
                                                } else {
                                                    separateCars(other, h2, otherHalfWidth, car, halfWidth, false);
                                                }
                                            }
                                        } else if (car == pushPlayer) {
                                            if (!armored && other.hasInput(2199023255552L)) {
                                                separateCars(car, h1, halfWidth, other, otherHalfWidth, false);
                                            } else {
                                                separateCars(other, h2, otherHalfWidth, car, halfWidth, true);
                                            }
                                        } else if (other == pushPlayer) {
                                            if (armored || !car.hasInput(2199023255552L)) {
                                                separateCars(car, h1, halfWidth, other, otherHalfWidth, false);
                                            } else {
                                                separateCars(other, h2, otherHalfWidth, car, halfWidth, true);
                                            }
                                        } else {
                                            int playerHeading = pushPlayer.getHeading();
                                            if (Math.abs(playerHeading - h1) < Math.abs(playerHeading - h2)) {
                                                separateCars(car, h1, halfWidth, other, otherHalfWidth, false);
                                            } else {
                                                separateCars(other, h2, otherHalfWidth, car, halfWidth, true);
                                            }
                                        }
                                        car.setYawRate(0);
                                        other.setYawRate(0);
                                        if (involvesPlayer) {
                                            if (!rival && !heavy) {
                                                if (victim.getSpeed() > this.player.getTopSpeed() * 9 / 10) {
                                                    victim.react(16, 1);
                                                    victim.setInputFlag(137438953472L);
                                                    padding = 4500;
                                                    registerCrash(victim, 7);
                                                } else {
                                                    victim.react(15, side);
                                                    if (victim.getSpeed() > (this.player.getTopSpeed() << 3) / 10) {
                                                        padding = 2500;
                                                        victim.setInputFlag(274877906944L);
                                                    }
                                                }
                                            }
                                            if (victim.hasInput(16777216L) && !rival && !heavy) {
                                                if (victim.getSpeed() > this.player.getTopSpeed() * 9 / 10
                                                        && !victim.hasInput(262144L)) {
                                                    victim.react(canvas.getProgress() < 50 ? 3 : 4, side);
                                                    padding = 4500;
                                                    victim.setInputFlag(137438953472L);
                                                    setActionState(victim, 3);
                                                } else if (victim.getSpeed() > this.player.getTopSpeed() * 7 / 10
                                                        && victim.getHealth() >= victim.getMaxHealth() * 10 / 100
                                                        && !victim.hasInput(262144L)) {
                                                    victim.react(15, side);
                                                    padding = 2500;
                                                    victim.setInputFlag(274877906944L);
                                                    setActionState(victim, 3);
                                                } else {
                                                    padding = 2500;
                                                    victim.setInputFlag(274877906944L);
                                                    victim.react(2, side);
                                                }
                                            }
                                        }
                                    }
                                    if (!heavy) {
                                        if (Car.isOncoming(car, other)) {
                                            other.applyDamage(severity, false);
                                            car.applyDamage(severity, false);
                                        } else {
                                            boolean rearHit;
                                            if (other.getOdometer() < car.getOdometer()) {
                                                rearHit = other.hasInput(32L);
                                                if (car == this.player) {
                                                    if (other.hasInput(16777216L)) {
                                                        car.applyDamage(severity, rearHit);
                                                    }
                                                } else if (!car.hasInput(16777216L)) {
                                                    car.applyDamage(severity, rearHit);
                                                } else {
                                                    other.applyDamage(severity, rearHit);
                                                }
                                            } else {
                                                rearHit = car.hasInput(32L);
                                                if (other == this.player) {
                                                    if (car.hasInput(16777216L)) {
                                                        other.applyDamage(severity, rearHit);
                                                    }
                                                } else if (other.hasInput(16777216L)) {
                                                    car.applyDamage(severity, rearHit);
                                                } else {
                                                    other.applyDamage(severity, rearHit);
                                                }
                                            }
                                        }
                                    }
                                    if (involvesPlayer) {
                                        spawnSparks(car.getSpeed(), car.getOdometer() + other.getOdometer() >> 1,
                                                carHeading + otherHeading >> 1);
                                    }
                                    Car hitCar = car == scenePlayer ? other : car;
                                    if (hitCar != focusCar) {
                                        if (focusCar != null && chaseCount < 5) {
                                            chaseCount += 2;
                                        } else if (chaseCount == 5) {
                                            chaseCount = 1;
                                        }
                                        focusTimer = 5000;
                                        focusCar = hitCar;
                                    }
                                    if (!hitCar.isWrecked()) {
                                        if (hitCar.isHeavy()) {
                                            shakeCamera(4);
                                        } else {
                                            shakeCamera(6);
                                        }
                                    }
                                }
                                if (notify) {
                                    car.onCollision(other);
                                    other.onCollision(car);
                                }
                            } else if (collisionCooldown <= 0) {
                                // Near miss: the player passes close and fast without touching
                                boolean nearMiss;
                                if (car.isPlayer()) {
                                    if (other.hasStateFlag(1L) || other.isWrecked()) {
                                        nearMiss = false;
                                    } else if (car.getSpeed() >= 393216) {
                                        boolean alongside;
                                        if (car.isCollidable() && other.isCollidable()) {
                                            if (Math.abs(car.gapTo(other)) > 19660) {
                                                alongside = false;
                                            } else {
                                                alongside = Math.abs(car.lateralOffsetTo(other)) <= 45875;
                                            }
                                        } else {
                                            alongside = false;
                                        }
                                        if (alongside) {
                                            int closing;
                                            if (Car.isOncoming(car, other)) {
                                                closing = car.getSpeed() + other.getSpeed();
                                            } else {
                                                closing = Math.abs(car.getSpeed() - other.getSpeed());
                                            }
                                            nearMiss = closing > 393216;
                                        } else {
                                            nearMiss = false;
                                        }
                                    } else {
                                        nearMiss = false;
                                    }
                                } else {
                                    nearMiss = false;
                                }
                                if (nearMiss) {
                                    awardNearMiss(1);
                                    collisionCooldown = 500;
                                }
                            }
                        }
                        distance++;
                    }

                    // Pick the cars to follow or overtake
                    int bestFollow = 0;
                    int bestOvertake = 0;
                    if (car.hasInput(1L) && car.getElevation() < 196608
                            && (car.getFollowTarget() == null || car.getOvertakeTarget() == null) && car.hasInput(14L)) {
                        if (car.getLane() == 0) {
                            int ahead = 0;
                            while (true) {
                                if (car.hasInput(2L) && car.getFollowTarget() != null) {
                                    break;
                                }
                                int otherIndex = index + ahead + 1;
                                if (otherIndex >= count) {
                                    otherIndex -= count;
                                }
                                if (otherIndex == index) {
                                    break;
                                }
                                Car other = allCars[otherIndex];
                                if (other.hasInput(1L)) {
                                    int gap = car.gapTo(other);
                                    int lateral = Math.abs(other.lateralOffsetTo(car));
                                    if (gap > -58982 && gap < 419430 && lateral < 52428) {
                                        if (car.hasInput(12L)) {
                                            if (!other.hasInput(12L) && !other.isPlayer()) {
                                                if (other.hasInput(2L)) {
                                                    int ownLateral = Math.abs(car.lateralOffsetTo(other));
                                                    if (car.getOvertakeTarget() == null) {
                                                        car.setOvertakeTarget(other);
                                                        bestOvertake = ownLateral;
                                                    } else if (ownLateral < bestOvertake) {
                                                        car.setOvertakeTarget(other);
                                                        bestOvertake = ownLateral;
                                                    }
                                                }
                                            } else if (car.getFollowTarget() == null) {
                                                car.setFollowTarget(other);
                                                bestFollow = lateral;
                                            } else if (lateral < bestFollow) {
                                                car.setFollowTarget(other);
                                                bestFollow = lateral;
                                            }
                                        } else if (car.hasInput(2L)) {
                                            car.setFollowTarget(other);
                                        }
                                    }
                                }
                                ahead++;
                            }
                        } else {
                            int found = 0;
                            int behind = 0;
                            while (found < 3) {
                                int otherIndex = index - (behind + 1);
                                if (otherIndex < 0) {
                                    otherIndex += count;
                                }
                                if (otherIndex == index) {
                                    break;
                                }
                                Car other = allCars[otherIndex];
                                if (other.hasInput(1L)) {
                                    found++;
                                    int gap = other.gapTo(car);
                                    int lateral = Math.abs(other.lateralOffsetTo(car));
                                    if (gap > 0 && gap < 419430 && lateral < 52428) {
                                        car.setFollowTarget(other);
                                        break;
                                    }
                                }
                                behind++;
                            }
                        }
                    }
                    if (!car.isPlayer()) {
                        car.updateAi();
                    }
                } else {
                    car.updateAi();
                }
                car.applyMovement();
            }
        }
    }
}
