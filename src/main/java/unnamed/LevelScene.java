package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Race scene. It loads the track and car models in steps, runs the race states of the ActionTree
 * (steering, collisions, laps, traffic, camera and cutscenes), executes script commands, and draws
 * the 3D view and the HUD. Lengths, speeds and factors are 16.16 fixed point, where 65536 is 1.0.
 */
final class LevelScene extends Scene {
	/**
	 * Shared scratch vectors. updateCamera uses scratchA, scratchB, posScratchA and posScratchB,
	 * and projectToScreen and buildMiniMap use scratchA and scratchB. A caller must be finished
	 * with one of them before calling another method that writes it.
	 */
	private static final int[] scratchA = new int[4];
	private static final int[] scratchB = new int[4];
	private static final int[] posScratchA = new int[4];
	private static final int[] posScratchB = new int[4];
	private static final int[] scratchC = new int[2];
	public static final Transform scratchTransform = new Transform();
	private static int baseTick = 0;
	private static int medalBefore;
	private int baseCooldown = 0;
	/**
	 * A quarter of the screen width, taken as a half minus a quarter: 240 px gives 120 - 60 = 60.
	 */
	private final int barWidth = (canvas.screenWidth() >> 1) - (canvas.screenWidth() >> 2);
	private boolean active = true;
	private static int viewWidth;
	private static int viewHeight;
	private static int viewBaseX;
	private static int baseY;
	private Car target;

	private World world;
	private Camera camera;
	private Transform cameraTransform;
	private Transform viewProjectionTransform;
	private Group rootGroup;
	private Group[] groups;
	private Transform startRotation;
	private Node rootNode;
	private Image2D overlayImage;
	private Image2D[] textures;
	private int[] textureIds;
	private int clearColor;
	private byte introCutsceneId;
	private byte finishCutsceneId;
	private byte failCutsceneId;
	private int levelIndex;
	public static int mode;
	private int elapsed = 0;
	public static int frameCounter2 = 0;
	private byte sectionCount;
	private byte flags;
	private int startPosition;
	private int startSection;
	private int finishPosition;
	private int finishSection;
	private Hud miniMap;
	private AffineMatrix miniMapTransform;
	private boolean braking;
	private int[] timeGates;
	private int[] speedTraps;
	private static int[][] trapPoints;
	public static int[] racerScores;
	private int currentIndex;
	private int idleTime = 0;
	private int[] gateBonuses;
	private int[] gateBase;
	private boolean[] extraFlags;
	private int timeLeftMs;
	private int headingTarget;
	private int headingCurrent;
	private int wheelSteer;
	private int playerYaw;
	private int bodyYaw;
	private int headingAngle;

	private Node frontNode;
	private Node backNode;
	private Group boostLights;
	private Group brakeLights;
	private Animator lowerFrame;
	public Animator controller;
	private Group[] pairGroups = new Group[2];
	private Node[] leftNodes = new Node[2];
	private Node[] indicatorNodes = new Node[2];
	private Animator[] leftSlots = new Animator[2];
	private Animator[] indicatorSlots = new Animator[2];
	private Node flameNodeA;
	private Node flameNodeB;
	private Animator flameSlot;
	private Node lightNodeA;
	private Node lightNodeB;
	private Animator lightSlotA;
	private Animator lightSlotB;
	private Node[] bodyNodes;
	private Node[] markerNodes;
	private Node[] arrowNodes;
	private Animator[] bodySlots;
	private Animator[] markerAnimators;
	private Animator[] arrowAnimators;
	private int blinkTimer;
	private boolean showEffects = true;
	private Footprint collisionA = new Footprint();
	private Footprint collisionB = new Footprint();
	private boolean shakeEnabled = false;
	private int[] shakeOffsets = new int[]{0, 0, 0};
	private Car cameraTarget;
	private Car focusPoint;
	private Car player;
	private Car[] actors;
	private Car[] cars;
	private Car[] finishOrder;
	private Car nearestAhead;
	private Car nearestBehind;
	private Car farthestAhead;
	private Car farthestBehind;
	private int racerBehindGap;
	/**
	 * Nitro meter, from 0 to 6553600 (100.0). Boosting can only start above 655360 (10.0).
	 */
	private int boostLevel;
	private boolean boostFovWidened;
	private int cooldown;
	private int fullThrottleTime;
	private int dropTimer;
	private boolean fovChanging;
	private int targetFov;
	private int fovDuration;
	private int fovElapsed;
	/**
	 * Field of view in 16.16. 4915200 is 75.0, the value every shot and boost returns to.
	 */
	private int fov = 4915200;
	private int fovStart;
	private int bestLapTime;
	private byte lapsToFinish;
	private int cooldown2;
	private int flashTimer;
	private static int phase = 0;
	public static int boundsLimit;
	public static int rangeLimit;
	private static int autoSteer;
	private static int boostBonus;
	public static int maxLateral;
	public static int cruiseSpeedInverse;
	public static int maxSpeed;
	public static int aiSkill;
	public static boolean levelActive;
	private int chaseCount;
	private int focusTimer;
	private Car focusCar;
	private PathSpline terrain;
	private Zone[] bounds;
	private int[] timeGatePositions;
	private int[] markerLaterals;
	private int[] markerPositions;
	private short[] markerAngles;
	private short[] markerSections;
	private byte[] markerTypes;
	private boolean[] markerUsed;
	public int steerAngle;
	public int steerTarget;
	private int playerOffset;
	private int offset;
	private int gridWidth;
	public int steerRange;
	private int returnRate;
	private int lastOdometer;
	private int driftOffset;
	private int progressTimer;
	private int[] actorOffsets;
	private Car pivotCar;
	private int stateTimer;
	private int stateElapsed;
	private int stateId;
	public static boolean turbo;
	private int pendingFlags;
	private short cursorIndex;
	private int yawLag;
	private int tiltOffset;
	private int chaseOffsetX;
	private int chaseOffsetY;
	private int chaseHeight;
	/**
	 * Shared four-corner buffer, {x, y, z, w} per corner. loadLevel and computeHitbox both
	 * overwrite it.
	 */
	private static int[][] cornerMatrix = new int[4][4];
	public int opponentCount;
	private boolean interactive = true;
	private int counter;
	private int actionTimer;
	private int elapsedTicks;
	private int penaltyCountdown;
	/**
	 * Pursuit meter, clamped to ±10485760 (±160.0). Reaching +160 fails the chase and reaching
	 * -160 escapes it; see updateActors.
	 */
	private int panOffset = 0;
	/**
	 * Blink clock. update keeps it cycling through roughly -300..300 ms, and the HUD draws the
	 * highlighted frame while it is positive.
	 */
	private int bonusFlag = 0;
	private int resetTimer = 0;
	private TextBuffer loader;
	private int hitCount;
	private Car[] opponents = new Car[8];
	private int cachedSlot = -1;
	private long imageGroupMask;
	private int timeoutMs;
	private int scanCursor;
	private int loadPhase;
	private int loadProgress;
	private static boolean timeWarning = false;
	private static boolean muteGates = false;
	private int introFlag;
	private static byte iconIndex = 1;
	private int animFrame = 0;
	private Node[][] gridNodes;
	private Node headNode;
	private Node model1032;
	private Node baseNode;
	private Node roofNode;
	private Node frameNode;

	private Node mainNode;
	private Node trimNode;
	private boolean busy;
	private boolean leftHeld;
	private boolean modeFlagB;
	private Emitter hud;
	private Emitter overlay;

	/**
	 * Hitbox extents {minX, minZ, maxX, maxZ} for cars without a flag-1 bounds entry.
	 * computeHitbox takes corners in that order.
	 */
	private static final int[] sideTable = new int[] {
		-29491, -22937, 29491, 42598
	};
	private static final int[] diagTable = new int[] {
		-36044, -95682, 36044, 95682
	};
	private static final int[] flatTable = new int[] {
		-22937, -16384, 22937, 16384
	};
	private ScriptRunner input = new ScriptRunner(this, null);
	private int controlMode;
	private Car currentTarget;
	private boolean actionShotActive;
	private int introPhase;
	private int holdTime;
	private boolean forced;
	private boolean dashing;
	private static boolean slowMotionMode;
	private int introLift = 9830;
	private int introHold;
	private int shotFov = 806092;
	private int fadeLevel;
	private int fadeTime;
	private boolean shotZooms;
	private boolean cutsceneActive;
	private boolean cutsceneSkip;
	private int blendRemaining;
	private boolean queued;
	private int blendEnd;
	private Node overlayWorld;
	private Node markerNodeA;
	private Node forwardNode;
	private Animator actionState;
	private int railPosition;
	private int railLateral;
	private int turnAccum;
	private int moveX;
	private int moveY;
	private int moveZ;
	private int moveTime;
	private int headingSnap;
	private int moveFlag;
	private int shakeTime;
	private int shakeAmount;
	private int shakeLimit;
	private static boolean cutsceneOn = false;
	private static int lockTimer = 0;
	private boolean wasFast;
	private boolean slipping = false;
	private int lastSteerSign = 0;
	private static int driftAccum = 0;
	private static int steerRate = 0;
	private boolean bonusSpawned;
	/**
	 * Steering-centre offset per |roadBend| from 0 to 3. The sign is applied in advance, opposite
	 * to the bend.
	 */
	private static final int[] dampingTable = new int[] {
		0, -16357, -32820, -65640
	};
	private Node[] spriteNodes;
	private Node[][] typedPool;
	private boolean[] typedPoolInUse;
	private int[] typedPoolKinds;
	private Node[][] basePool;
	private boolean[] basePoolInUse;
	private Node[][] overlayPool;
	private boolean[] overlayPoolInUse;
	private int minInterval = 1200;
	private int maxInterval = 1600;

	// beside the track, past the bounds limit that race setup assigns
	private static int leftAnimId;
	private static int rightAnimId;
	private int trafficCount;
	private int hazardEnabled;
	private int baseLevel;
	private int defaultFlags;
	private int activeFlags;
	private int hazardTimerA;
	private int hazardTimerB;
	private int hazardDistA;
	private int hazardDistB;
	private boolean leftBlocked;
	private boolean nearGoalBehind;
	private int sideTimerA;
	private int sideDistA;

	private int sideTimerB;
	private int sideDistB;

	private int flatTimerA;
	private int flatDistA;

	private int flatTimerB;
	private int flatDistB;

	private int ahead;
	private int spawned;
	private int diagTimerA;
	private int diagDistA;

	private int diagTimerB;
	private int diagDistB;

	private int pickupTarget;
	private int pickupTimerA;
	private static int lastThreat = 0;
	private static boolean[] laneBlocked = new boolean[]{false, false, false};
	private final int screenW = canvas.screenWidth();
	private final int screenH = canvas.screenHeight();
	private static int angleDeg = 60;
	private short needleLength = 20;
	private int pointerX = -1;
	private int pointerY = -1;
	private int pendingState = -1;
	private int pendingCommand = -1;
	private int actionFlags = 0;
	private boolean consumeKeys = true;
	private int collisionCooldown;
	public int padding;
	private int kickback;
	private int[] viewport = new int[4];
	private int cooldownTimer = 4000;
	private int dirtyFlags;
	private int lastFlags;
	private static boolean firstRewardBlinks;
	private static boolean secondRewardBlinks;
	private static int rewardBlinkTime;
	private boolean pendingExit;
	private boolean dirty = false;
	private final TextBuffer timedMessageText = new TextBuffer(32);
	private int flashA;
	private final TextBuffer softKeyRight = new TextBuffer(32);
	private int flashB;
	private final TextBuffer messageText = new TextBuffer(32);
	private int flashC;
	private static boolean slowMotion;
	private int countdown = -1;
	/**
	 * Slow-motion meter, from 0 to 6553600 (100.0). It starts full.
	 */
	private int slowMotionLevel = 6553600;
	private int blinkState;
	private int blinkCount;
	public boolean sliding;
	private boolean airborne = false;
	private static final TextBuffer emptyCommand = new TextBuffer("XXX");
	private int delayTimer;
	private boolean delayed;
	private int blinkPhase = 0;

	private int lastHighlight = -1;
	public static int rewardCount;
	public static int firstReward;
	private static int previousMedal;
    private int totalItems;
    /**
     * Per-frame race logic for tree states 32, 33 and 41. It covers mode rules, traffic spawning,
     * actor and player updates, the slow-motion meter and the camera.
     */
    private void tickLogic(int deltaMs)
    {
        int origDelta = deltaMs;
        if( (actionShotActive && forced) || slowMotion || slowMotionMode )
        {
            // Slow motion runs the world at a quarter of real time. The minimum of 1 ms keeps
            // timers moving: 15 ms becomes 3 ms, and 2 ms becomes 1 rather than 0. The HUD
            // emitters, the slow-motion meter and the camera below still use origDelta.
            deltaMs = Math.max( deltaMs >> 2, 1 );
        }
        elapsedTicks -= deltaMs;
        if( this.hud.isActive() )
        {
            this.hud.update( origDelta );
        }
        if( this.overlay.isActive() )
        {
            this.overlay.update( origDelta );
        }
        if( blinkTimer > 0 )
        {
            blinkTimer -= deltaMs;
        }
        boolean playerActive = this.player.isVisible();
        this.frontNode.setRenderingEnable( playerActive );
        this.backNode.setRenderingEnable( playerActive );
        if( collisionCooldown > 0 )
        {
            collisionCooldown -= deltaMs;
        }
        // Counts up while the player's input state is 0, down otherwise
        if( this.player.getRoadBend() == 0 )
        {
            if( flashTimer < 0 )
            {
                flashTimer = 0;
            }
            flashTimer += deltaMs;
        }
        else
        {
            if( flashTimer > 0 )
            {
                flashTimer = 0;
            }
            flashTimer -= deltaMs;
        }
        // Mode 1: while any lane is blocked, take 5 off the frame table each time the respawn delay changes
        if( mode == 1 )
        {
            boolean anyActive = false;
            for( int li = 0; li < laneBlocked.length; li++ )
            {
                if( laneBlocked[li] )
                {
                    anyActive = true;
                    break;
                }
            }
            if( anyActive && getRespawnDelay() != lastThreat )
            {
                lastThreat = getRespawnDelay();
                int[] scores = racerScores;
                scores[0] -= 5;
                for( int ti = 1; ti < scores.length; ti++ )
                {
                    if( !laneBlocked[ti - 1] )
                    {
                        scores[ti] -= 5;
                    }
                }
            }
        }
        // Only the running states go on from here
        if( tree.cursor != 32 && tree.cursor != 41 && tree.cursor != 33 )
        {
            return;
        }
        if( tree.cursor != 41 )
        {
            if( mode == 3 )
            {
                // After the goal count is reached, actionTimer (set to 3500 ms by
                // resetCameraPosition) runs out before the result move is scheduled.
                if( counter >= this.canvas.currentGoalLimit() )
                {
                    if( actionTimer <= 0 )
                    {
                        if( counter >= this.canvas.currentGoalLimit() )
                        {
                            this.tree.scheduleMove( 34 );
                            clearEnemies();
                            showDialog( 219, true, false );
                        }
                        else
                        {
                            this.tree.scheduleMove( 35 );
                            showDialog( 220, true, false );
                        }
                    }
                    actionTimer -= deltaMs;
                }
                else
                {
                    updateTrafficSpawning( deltaMs );
                }
            }
            else if( mode == 6 )
            {
                updateTrafficSpawning( deltaMs );
                if( counter >= this.canvas.currentGoalLimit() && elapsed == 0 )
                {
                    setPhase( 1 );
                }
            }
            else if( mode == 7 )
            {
                if( counter <= this.canvas.currentGoalLimit() )
                {
                    updateTrafficSpawning( deltaMs );
                    if( levelActive )
                    {
                        // Smoke drops about 0.23 behind the player with up to ±0.2 of random
                        // spread in each axis, at most once per 400 ms and only below speed 40960
                        // (0.625).
                        int x = player.getTrackPosition() - 15073 + GameCanvas.getInstance().randomBetween( -13127, 13127 );
                        int y = player.getLateralPosition() + GameCanvas.getInstance().randomBetween( -13127, 13127 );
                        dropTimer -= deltaMs;
                        if( player.getSpeed() < 40960 && dropTimer < 0 )
                        {
                            spawnSmoke( 0, x, y, 8519 );
                            player.setState( 15 );
                            dropTimer = 400;
                            canvas.playEffect( 8 );
                        }
                    }
                }
            }
            else if( mode == 2 )
            {
                timeLeftMs -= deltaMs;
            }
        }
        // The labelled block lets the ahead-spawns stop as soon as the base node pool runs dry.
        // Flag-1 cars take their nodes from that pool in spawnCar.
        hazards:
        if( !cutsceneOn && this.hazardEnabled != 0 )
        {
            if( countFreeBase() > 0 )
            {
                // Milliseconds shifted left by 6 give seconds in 16.16, to within about 2%: 1000
                // ms gives 64000, about 0.98.
                int dtFP = deltaMs << 6;
                boolean leftOnly = ( activeFlags & 1 ) != 0;
                boolean rightOnly = ( activeFlags & 2 ) != 0;
                int playerPos = player.getTrackPosition();
                int speed = player.getSpeed();
                int dist = FixedMath.mul( speed, dtFP );
                PathSpline spline = player.getSpline();
                // The spawn points are 19.0 ahead, 1.0 behind and 6.0 ahead of the player, wrapped
                // around the closed spline. updateActors sets leftBlocked and nearGoalBehind when
                // a flag-1 car sits within 1.0 of the first two.
                int hzAhead = spline.wrapOffset( playerPos + 1245184 );
                int hzBehind = spline.wrapOffset( playerPos - 65536 );
                int hzSide = spline.wrapOffset( playerPos + 393216 );
                int wallBit = spline.getFlagB( spline.findSegment( hzAhead ) );
                // Bit 2 in the segment's B flags blocks spawning at that point.
                boolean leftSafe = !leftBlocked && ( wallBit & 2 ) == 0;
                wallBit = spline.getFlagB( spline.findSegment( hzBehind ) );
                boolean rightSafe = !nearGoalBehind && ( wallBit & 2 ) == 0;
                wallBit = spline.getFlagB( spline.findSegment( hzSide ) );
                boolean alertSide = alertCooldown <= 0 && ( wallBit & 2 ) != 0;
                // Sprites 8 and 7 ahead of the player
                if( !leftOnly && leftSafe )
                {
                    // Below speed 11.25 the spawn clock runs on time; above it, on distance
                    // driven. Whichever reaches 0 first triggers the spawn, and both are then
                    // re-rolled.
                    if( speed < 737280 )
                    {
                        hazardTimerA -= deltaMs;
                    }
                    else
                    {
                        hazardDistA -= dist;
                    }
                    if( hazardTimerA <= 0 || hazardDistA <= 0 )
                    {
                        // Type 8 spawns on the left edge and type 7 on the right, each pushed up
                        // to rangeLimit inward from ±boundsLimit.
                        spawnCar( 8, -1, hzAhead, -boundsLimit + canvas.randomBetween( 0, rangeLimit ) );
                        // Intervals are divided by the traffic count through baseLevel. With 2
                        // traffic cars, 1600..1800 ms becomes 800..900 ms.
                        hazardTimerA = scaledPower( minInterval, maxInterval );
                        hazardDistA = scaledSpeed( 786432, 5324800 );
                    }
                    if( countFreeBase() <= 0 )
                    {
                        break hazards;
                    }
                    if( speed > 323584 )
                    {
                        if( speed < 737280 )
                        {
                            hazardTimerB -= deltaMs;
                        }
                        else
                        {
                            hazardDistB -= dist;
                        }
                        if( hazardTimerB <= 0 || hazardDistB <= 0 )
                        {
                            spawnCar( 7, -1, hzAhead, boundsLimit - canvas.randomBetween( 0, rangeLimit ) );
                            hazardTimerB = scaledPower( minInterval, maxInterval );
                            hazardDistB = scaledSpeed( 786432, 5324800 );
                        }
                    }
                    // A fresh spawn is out of order in cars, and the collision scan relies on that
                    // list being sorted.
                    sortByPosition();
                }
                if( countFreeBase() > 0 )
                {
                    // Sprite 7 behind the player at low speed
                    if( !leftOnly && rightSafe && speed < 323584 )
                    {
                        if( speed < 737280 )
                        {
                            sideTimerA -= deltaMs;
                        }
                        else
                        {
                            sideDistA -= dist;
                        }
                        if( sideTimerA <= 0 || sideDistA <= 0 )
                        {
                            spawnCar( 7, -1, hzBehind, boundsLimit - canvas.randomBetween( 0, rangeLimit ) );
                            sideTimerA = scaledPower( minInterval, maxInterval );
                            sideDistA = scaledSpeed( 786432, 5324800 );
                        }
                    }
                    // alertSide stays false while alertCooldown is above 0.
                    if( alertSide )
                    {
                        // The pickup target is a section id (flag C) taken from the segment 6.0
                        // ahead. Reaching that segment clears it again.
                        int sideLane = terrain.findSegment( hzSide );
                        pickupTarget = terrain.getFlagC( sideLane );
                        pickupTimerA -= deltaMs;
                        pickupTimerB -= deltaMs;
                    }
                    if( player.getSegment() == pickupTarget )
                    {
                        pickupTarget = -1;
                    }
                    // Sprite 11 on both sides of the picked segment
                    if( !rightOnly && pickupTarget >= 0 )
                    {
                        int laneBase = terrain.getDistanceByFlagC( pickupTarget );
                        if( pickupTimerA <= 0 )
                        {
                            // The pickups appear 5.5 and 7.0 past the start of the section, at
                            // leftAnimId and rightAnimId, which race setup places just outside
                            // ±boundsLimit.
                            Car pickup = spawnCar( 11, -1, laneBase + 360448, leftAnimId );
                            if( pickup != null )
                            {
                                pickup.setLane( 3 );
                            }
                            pickupTimerA = scaledPower( 4000, 15000 );
                        }
                        if( pickupTimerB <= 0 )
                        {
                            Car pickup = spawnCar( 11, -1, laneBase + 458752, rightAnimId );
                            if( pickup != null )
                            {
                                pickup.setLane( 2 );
                            }
                            pickupTimerB = scaledPower( 4000, 15000 );
                        }
                    }
                }
            }
        }
        if( tree.cursor != 33 )
        {
            updateActors( deltaMs );
        }
        // The player and collisions still advance in state 33, where the actor updates above are
        // skipped.
        advance( deltaMs, true );
        if( slowMotion )
        {
            // Drains at 1179 per real millisecond: a full meter of 6553600 lasts about 5.6 s.
            slowMotionLevel -= FixedMath.mul( 1179, origDelta << 16 );
            if( slowMotionLevel <= 0 )
            {
                slowMotionLevel = 0;
                // Empty meter: resetCountdown ends slow motion and starts the 1000 ms pause before
                // refilling.
                resetCountdown();
            }
        }
        else if( this.countdown >= 0 )
        {
            // Refill stays paused for 1000 ms after slow motion ends.
            this.countdown += origDelta;
            if( this.countdown >= 1000 )
            {
                this.countdown = -1;
            }
        }
        else
        {
            // Refills at 655 per ms: empty to full takes about 10 s.
            slowMotionLevel += FixedMath.mul( 655, origDelta << 16 );
            if( slowMotionLevel >= 6553600 )
            {
                slowMotionLevel = 6553600;
            }
        }
        if( cutsceneActive )
        {
            updateCutscene( deltaMs );
        }
        // The camera is placed before initTrack, because the visible window follows the camera's
        // rail position when there is one.
        updateCamera( origDelta );
        initTrack();
        // Clear the focus car once its timer runs out
        if( focusTimer > 0 )
        {
            focusTimer -= deltaMs;
            // When the focus timer runs out, the focus car is dropped and chaseCount starts again
            // at 1.
            if( focusTimer < 0 )
            {
                focusCar = null;
                focusTimer = 0;
                chaseCount = 1;
            }
        }
    }
    // Sets the per-mode flag for mode 4 or mode 5
    private void setModeFlag(boolean value)
    {
        switch (mode)
        {
            case 4:
            {
                this.leftHeld = value;
                return;
            }
            case 5:
            {
                this.modeFlagB = value;
                break;
            }
            default:
                break;
        }
    }
    private int pickupTimerB;
    private int alertCooldown;
	// Scratch vectors (x, y, z, w)
	/** Smoothed heading */
	/** Heading the camera turns toward */
	/** Heading toward the focus point */
	/** Screen shake offsets [X, Y, Z] */
	/** Actor the camera rail follows */
	/** 1=free-look, 0=chase */
	/** 1=snap heading */
	/** 1=instant move */
	private boolean b_ObstacleMinSpeed;
   private int spawnCountdown;
   private int spawnIntervalMin;
   private int spawnIntervalMax;
   private int spawnedCount;
   private int spawnTotal;
   private int liveTrafficCount;
   private int obstacleCount;
   private int racerCount;
   private int overrideCount;
   private int finishGap;
	private TextBuffer pendingProgress;
	private Animator activeEffect;
	private int nextSection;
	private int sectionMin;
	private int sectionMax;
	private int enemyCount;
	private int convoyCount;
	private int trafficTimer;
    // -1 ignores touches, 0 idle, 2 while a touch command is held, 1 once it is released
    /** Small temporary scratch arrays used for math helpers */
    /** Track position the progress bar counts from */
    /** Width of the progress bar */
    /** Current viewport dimensions used for the 3D render pass */
    /** Group that gets mirrored on mirrored tracks */
    /** State flags bitmask */
    /** Player-controlled kart */

	static {
		int[] table = {0, -32768, -57671, -69468};
		new TextBuffer(" ");
		new TextBuffer("/");
	}

	public static void initStatics() {
		frameCounter2 = 40000;
		ScriptRunner.selectBlock(28);
	}

	/**
	 * Records the mode phase in elapsed. Only mode 6 reacts: phase 1 runs script block 30, sets
	 * every type-4 actor to state 11 and every type-32 actor to animation mode 1; phase 2 runs
	 * block 31.
	 */
	private void setPhase(int newPhase) {

		switch (mode) {
		case 6: {
			switch (newPhase) {
			case 1:
				ScriptRunner.selectBlock(30);
				// The fixed 30 matches the size of the actor array built in the constructor.
				for (int i = 0; i < 30; i++) {
					if (actors[i].type == 4) {
						actors[i].setState((short) 11);
					}
					if (actors[i].type == 32) {
						actors[i].setAnimMode(1);
					}

				}
				elapsed = newPhase;
				break;
			case 2:
				ScriptRunner.selectBlock(31);
				elapsed = newPhase;
				break;
			default:
				elapsed = newPhase;
				break;
			}
			break;
		}
		default:
			elapsed = newPhase;
			break;
		}
	}

	public static int getLevelId() {
		return mode;
	}

	public final byte getDifficulty() {
		return flags;
	}

	public final int getScore() {
		return playerOffset;
	}

	public final void attachActor(Car car) {
		pivotCar = car;
		stateId = 1;
		stateTimer = 2000;
		stateElapsed = 0;
		lightNodeA.setRenderingEnable(true);
		lightSlotA.play(13, true, true);
	}

	public final void detachActor() {
		pivotCar = null;
		stateId = 0;
		stateTimer = 0;
		stateElapsed = 0;
		lightNodeA.setRenderingEnable(false);
		lightNodeB.setRenderingEnable(false);
		lightSlotA.stop();
		lightSlotB.stop();
	}

	public final boolean isActorAttached() {
		return stateId != 0;
	}

	public final boolean isActorActive() {
		return (stateId == 2);
	}

	/**
	 * True only when exactly one of bits 1 and 2 is pending. Holding both directions counts as
	 * neither.
	 */
	public final boolean hasFlag(int flag) {
		int other = (flag == 1 ? 2 : 1);
		return (((pendingFlags & flag) != 0) && ((pendingFlags & other) == 0));
	}

	private void addProgress(int delta) {
		panOffset += delta;
		clampOffset(panOffset);
	}

	/**
	 * Puts the car into the first free of the 8 opponent slots and does nothing if all are full.
	 * The first car to arrive starts the chase: an action shot, vibration, dialog 257 and a mode
	 * script.
	 */
	public final void addSlot(Car car) {
		int added = 0;
		levelActive = true;
		if (interactive) {
			interactive = true;
		}
		if (opponentCount < 8) {
			for (int j = 0; j < 8; j++) {
				if (opponents[j] == null) {
					opponents[j] = car;
					opponentCount++;
					added = 1;
					break;
				}
			}
		}

		if (added == 0) {
			return;
		}
		if (opponentCount == 1) {
			if (canvas.currentEventType() == 4 && counter <= 0) {
				ScriptRunner.selectBlock(22);
			}

			if (!cutsceneOn && interactive) {
				interactive = false;
				// A car slower than 2.0 gets shot type 3, otherwise type 0, which zooms in.
				if (Math.abs(car.getSpeed()) < (1 << 17)) {
					startAction(car, 3);
				} else {
					startAction(car, 0);
				}

				canvas.vibrate();
				showDialog(257, true, false);
				if (mode == 3 && canvas.getEventIndex() != 2) {
					ScriptRunner.selectBlock(23);
				} else if (mode == 7) {
					ScriptRunner.selectBlock(24);
				} else if (mode == 6) {
					ScriptRunner.selectBlock(25);
				}

			}
		}
		// A meter below zero, or the start of a new chase, sets the pursuit meter back to 0.
		if (panOffset < 0 || opponentCount == 1) {
			clampOffset(0);
			bonusFlag = 0;
		}
	}

	/**
	 * Frees only the first slot holding this car. A car that is not in a slot leaves the count
	 * unchanged.
	 */
	public final void removeSlot(Car car) {
		for (int i = 0; i < 8; i++) {
			if (opponents[i] == car) {
				opponents[i] = null;
				opponentCount--;
				return;
			}
		}
	}

	/**
	 * Deactivates every slot car and restores the default spawn flags that beginOverride may have
	 * changed.
	 */
	private void clearSlots() {
		for (int i = 0; i < 8; i++) {
			if (opponents[i] != null) {
				opponents[i].deactivate();
				opponents[i] = null;
			}
		}

		levelActive = false;
		opponentCount = 0;
		spawned = 0;
		activeFlags = defaultFlags;
		showDialog(258, true, false);
	}

	public final Car[] getSlots() {
		return opponents;
	}

	public final int getSlotCount() {
		return opponentCount;
	}



	public LevelScene(GameCanvas canvas, Listener listener, ActionTree tree, Spawn layouts) {
		super(canvas, listener, tree, layouts);

		canvas.screenHeight();
		canvas.screenHeight();
		new TextBuffer(32);
		mode = canvas.currentEventType();
		levelIndex = canvas.getEventIndex();
		setPhase(0);
		lapsToFinish = 1;
		clearColor = canvas.getTrackLength();
		flags = canvas.getEventFlags(canvas.getEventIndex());
		terrain = new PathSpline();
		// The 30 actor cars are created once per scene and reused by every race; spawnCar only
		// picks an inactive one.
		if (actors == null) {
			Car[] fresh = new Car[30];
			for (int i = 0; i < 30; i++)
				fresh[i] = new Car(this);
			actors = fresh;
			cars = new Car[30];
		}
		clampOffset(0);

		viewWidth = screenW;
		viewHeight = screenH;
		// Aspect ratio in 16.16 for the camera: 240x320 gives 49152 (0.75).
		baseY = FixedMath.div(viewWidth, viewHeight);
		viewBaseX = 0 + (viewWidth >> 1);
		initLighting();
	}


	public final void start() {
		angleDeg = 60;
		cursorIndex = GameCanvas.typeName(mode);
		ScriptRunner.selectBlock(28);


	}

	private final int resolveSlot() {
		if (cachedSlot != -1) {
			return cachedSlot;
		}
		GameCanvas.engineScaleOf(0, 1);
		cachedSlot = 0;
		return cachedSlot;
	}


	/**
	 * Requests a collection and then pauses 100 ms. An interrupt only ends the pause early.
	 */
	private static void collectGarbageAndWait() {
		System.gc(); // Request garbage collection
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
    }

	private final void updateVisibleCars() {
		for (int i = 0; i < actors.length; i++) {
			Car car = actors[i];
			if (!car.isVisible() || car.isDone()) {
				continue;
			} else {
				car.tickPhysics();
				car.applyMovement();
			}
		}
	}

	/**
	 * Loads at most one matching image per call, then waits 64 ms of frame time before scanning
	 * again. Progress runs from 40 to 50, and the method returns true once every entry has been
	 * scanned: 5 of 10 entries gives 45.
	 */
	private boolean loadStep(int delta) {
		ModelSource models = canvas.getLoader();
		int pendingGroups;
		if (timeoutMs <= 0) {
			pendingGroups = 0;
			while (pendingGroups <= 0 && scanCursor < canvas.preloadCount) {
				// each load entry is an (image index, mask) pair
				int cursor = scanCursor << 1;
				int imageIndex = (int) GameCanvas.imageGroups[cursor];
				long mask = GameCanvas.imageGroups[cursor + 1];
				int retry = 0;
				// Only entries whose group mask overlaps imageGroupMask are loaded. A failed load
				// keeps scanCursor where it is, so the same entry is tried again.
				if ((mask & imageGroupMask) != 0) {

					if (SpriteDraw.loadImage(models, imageIndex)) {
						pendingGroups++;
					} else {
						retry = 1;
					}
				}
				if (retry == 0) {
					scanCursor++;
				}
				loadProgress = 40 + 10 * scanCursor / canvas.preloadCount;
			}

			timeoutMs = 64;
		} else {
			timeoutMs -= delta;
		}
		return loadProgress == 50;

	}

	/**
	 * Puts the player and its effect nodes back to rest. It needs the player car and all effect
	 * nodes to exist already.
	 */
	private void resetState() {
		slowMotion = false;
		countdown = -1;
		GameCanvas.clearInts(shakeOffsets, 0);
		shakeTime = 0;
		playerOffset = 0;
		offset = 0;
		bodyYaw = playerYaw;
		wheelSteer = 0;
		pendingFlags = 0;
		updateCutscene(0);
		player.resetPhysics();
		GameCanvas.engineScaleOf(0, player.racerIndex());
		frontNode.setRenderingEnable(false);
		backNode.setRenderingEnable(false);
		if (boostLights != null) {
			boostLights.setRenderingEnable(false);
		}
		if (brakeLights != null) {
			brakeLights.setRenderingEnable(false);
		}
		leftSlots[1].stop();
		leftSlots[0].stop();
		leftNodes[1].setRenderingEnable(false);
		leftNodes[0].setRenderingEnable(false);
		indicatorSlots[1].stop();
		indicatorSlots[0].stop();
		indicatorNodes[1].setRenderingEnable(false);
		indicatorNodes[0].setRenderingEnable(false);

		flameNodeA.setRenderingEnable(false);
		flameNodeB.setRenderingEnable(false);
		lightNodeA.setRenderingEnable(false);
		lightNodeB.setRenderingEnable(false);
	}


    /**
     * Level file layout: a byte texture count with one short per texture; a byte section count;
     * per section int x, int z, short angle in degrees, byte flags, short type index, byte piece
     * count and one short per piece; then a short marker count with int x, int z, short angle and
     * short type index per marker.
     */
    private void loadLevel(short levelId) throws IOException {
        ModelSource models = canvas.getLoader();
        terrain.reset();
        InputStream input = models.open(levelId);
        DataInputStream data = new DataInputStream(input);
        byte textureCount = data.readByte();
        Image2D texture = null;
        for (byte t = 0; t < textureCount; t++) {
            byte slot = canvas.textureSlot(canvas.getEventIndex());
            // The short is read only to skip it. The image comes from the event's texture slot,
            // and the last one loaded textures every piece.
            data.readShort();
            texture = models.loadImage(LevelData.textureIds[slot]);
        }
        collectGarbageAndWait();
        int[] point = scratchA;
        int[][] box = cornerMatrix;
        sectionCount = data.readByte();
        rootGroup = new Group();
        groups = new Group[sectionCount];
        world.addChild(rootGroup);
        collectGarbageAndWait();
        boolean reversed = canvas.reverseFlag(canvas.getEventIndex()) == 1;
        boolean mirrored = canvas.mirrorFlag(canvas.getEventIndex()) == 1;
        bounds = new Zone[sectionCount];
        Transform zoneTransform = scratchTransform;
        for (int zone = 0; zone < sectionCount; zone++) {
            int x = data.readInt();
            int z = data.readInt();
            short angle = data.readShort();
            byte zoneFlags = data.readByte();
            // Flag bit 0 mirrors the section along its local x.
            boolean flipped = (zoneFlags & 1) != 0;
            short zoneType = TypeTable.types[data.readShort()];
            zoneTransform.setIdentity();
            GameCanvas.postTranslate(zoneTransform, x, 0, z);
            if (flipped) {
                GameCanvas.postScale(zoneTransform, -65536, 65536, 65536);
            }
            // Section angles are whole degrees; the shift turns them into 16.16 for the rotation.
            GameCanvas.postRotate(zoneTransform, -(angle << 16), 0, 65536, 0);
            Group group = new Group();
            group.setTransform(zoneTransform);
            group.setRenderingEnable(false);
            byte pieceCount = data.readByte();
            while (pieceCount-- > 0) {
                Node piece = models.loadNode(TypeTable.types[data.readShort()]);
                piece.setScale(0.1F, 0.1F, 0.1F);
                int appearanceFlags = 2;
                if (flipped) {
                    appearanceFlags = 6;
                }
                if (mirrored) {
                    appearanceFlags |= 0x10;
                }
                GameCanvas.setupAppearance(piece, appearanceFlags);
                GameCanvas.setTexture(piece, texture);
                group.addChild(piece);
            }
            rootGroup.addChild(group);
            groups[zone] = group;
            int[][] edges = canvas.getRouteNodes(zoneType);
            for (int edge = 0; edge < edges.length; edge++) {
                // Route nodes are {x, y, z, width}; w = 1.0 makes the transform apply the
                // translation.
                System.arraycopy(edges[edge], 0, point, 0, 3);
                point[3] = 65536;
                GameCanvas.transformPoint(zoneTransform, point);
                int width = edges[edge][3];
                // Each of flipped, mirrored and reversed inverts the width sign, so two of them
                // cancel: a flipped section on a mirrored track keeps its original sign.
                if (flipped) {
                    width = -width;
                }
                // A mirrored track keeps its section geometry unmirrored and negates only the path
                // data in x. drawOverlay then renders rootGroup with an x scale of -1, which puts
                // the two back into agreement.
                if (mirrored) {
                    point[0] = -point[0];
                    width = -width;
                }
                if (reversed) {
                    width = -width;
                }
                terrain.addPoint(point[0], point[1], point[2], width, zoneFlags, zone);
            }
            // corners of the zone's bounding rectangle in world space
            int[] bounds = canvas.getRouteBounds(zoneType);
            box[0][0] = bounds[0];
            box[0][1] = 0;
            box[0][2] = bounds[1];
            box[0][3] = 65536;
            box[1][0] = bounds[0];
            box[1][1] = 0;
            box[1][2] = bounds[3];
            box[1][3] = 65536;
            box[2][0] = bounds[2];
            box[2][1] = 0;
            box[2][2] = bounds[1];
            box[2][3] = 65536;
            box[3][0] = bounds[2];
            box[3][1] = 0;
            box[3][2] = bounds[3];
            box[3][3] = 65536;
            GameCanvas.transformPoint(zoneTransform, box[0]);
            GameCanvas.transformPoint(zoneTransform, box[1]);
            GameCanvas.transformPoint(zoneTransform, box[2]);
            GameCanvas.transformPoint(zoneTransform, box[3]);
            if (mirrored) {
                box[0][0] = -box[0][0];
                box[1][0] = -box[1][0];
                box[2][0] = -box[2][0];
                box[3][0] = -box[3][0];
            }
            this.bounds[zone] = new Zone();
            int minX = Math.min(Math.min(box[0][0], box[1][0]), Math.min(box[2][0], box[3][0]));
            int minZ = Math.min(Math.min(box[0][2], box[1][2]), Math.min(box[2][2], box[3][2]));
            int maxX = Math.max(Math.max(box[0][0], box[1][0]), Math.max(box[2][0], box[3][0]));
            int maxZ = Math.max(Math.max(box[0][2], box[1][2]), Math.max(box[2][2], box[3][2]));
            Zone bounded = this.bounds[zone];
            bounded.minX = minX;
            bounded.minZ = minZ;
            bounded.maxX = maxX;
            bounded.maxZ = maxZ;
        }
        collectGarbageAndWait();
        // Flags bit 2 marks a point-to-point course, so a closed loop is only built when it is
        // clear.
        terrain.computeTangents((flags & 2) == 0, reversed);
        short markerCount = data.readShort();
        int[] projected = scratchA;
        int[] xs = new int[markerCount];
        int[] zs = new int[markerCount];
        byte[] types = new byte[markerCount];
        byte[] gateTypes = new byte[markerCount];
        int[] gateX = new int[markerCount];
        int[] gateZ = new int[markerCount];
        int gateCount = 0;
        short[] angles = new short[markerCount];
        short[] zoneIds = new short[markerCount];
        boolean[] used = new boolean[markerCount];
        for (int marker = 0; marker < markerCount; marker++) {
            int x = data.readInt();
            int z = data.readInt();
            angles[marker] = data.readShort();
            types[marker] = (byte) TypeTable.types[data.readShort()];
            if (mirrored) {
                x = -x;
                // left and right variants swap when mirrored
                if (types[marker] == 12) {
                    types[marker] = 13;
                } else if (types[marker] == 13) {
                    types[marker] = 12;
                }
                if (types[marker] == 14) {
                    types[marker] = 15;
                } else if (types[marker] == 15) {
                    types[marker] = 14;
                }
            }
            if (reversed) {
                // Running the track backwards turns types 12 and 13 by 180 degrees and swaps 14
                // with 15.
                if (types[marker] == 12 || types[marker] == 13) {
                    angles[marker] = (short) ((angles[marker] + 180) % 360);
                }
                if (types[marker] == 14) {
                    types[marker] = 15;
                } else if (types[marker] == 15) {
                    types[marker] = 14;
                }
            }
            byte zoneIndex;
            // A marker outside every section box keeps lateral 0, position 0 and section 0.
            if ((zoneIndex = findZone(x, z, -1)) != -1) {
                zoneIds[marker] = (short) zoneIndex;
                // findSectionPoint returns {lateral, track position}, which is why xs are stored
                // as laterals and zs as positions.
                terrain.findSectionPoint(projected, x, z, zoneIndex, reversed);
                if (mirrored && (types[marker] == 12 || types[marker] == 13)) {
                    projected[0] = -projected[0];
                }
                xs[marker] = projected[0];
                zs[marker] = projected[1];
                used[marker] = false;
                // Type 18 markers are gates, collected in file order and sorted by track position
                // below.
                if (types[marker] == 18) {
                    gateTypes[gateCount] = types[marker];
                    gateX[gateCount] = xs[marker];
                    gateZ[gateCount] = zs[marker];
                    gateCount++;
                }
            }
        }
        data.close();
        int gates = gateCount;
        // sort gates by their position along the path
        for (int first = 0; first < gates; first++) {
            for (int second = first + 1; second < gates; second++) {
                if (first < markerCount && second < markerCount && gateZ[second] <= gateZ[first]) {
                    int swapZ = gateZ[second];
                    gateZ[second] = gateZ[first];
                    gateZ[first] = swapZ;
                    int swapX = gateX[second];
                    gateX[second] = gateX[first];
                    gateX[first] = swapX;
                }
            }
        }
        timeGatePositions = gateZ;
        markerLaterals = xs;
        markerPositions = zs;
        markerAngles = angles;
        markerSections = zoneIds;
        markerTypes = types;
        markerUsed = used;
        int start = 0;
        int finish = terrain.getTotalLength();
        // A point-to-point course takes its start and finish from the type 23 and 24 markers. A
        // loop runs from 0 to the full spline length.
        if ((flags & 2) != 0) {
            int startIndex = GameCanvas.indexOfByte(23, markerTypes);
            start = markerPositions[startIndex];
            int finishIndex = GameCanvas.indexOfByte(24, markerTypes);
            finish = markerPositions[finishIndex];
            lapsToFinish = 1;
        }
        startPosition = start;
        finishPosition = finish;
        if (mode == 1) {
            int players;
            // Row 0 of trapPoints and racerScores belongs to the player; opponents follow from row
            // 1, as numbered by assignRacerIndices.
            trapPoints = new int[players = canvas.currentGridOpponents().length + 1][];
            racerScores = new int[players];
            int trapCount;
            if ((trapCount = GameCanvas.countByte(17, markerTypes)) > 0) {
                speedTraps = new int[trapCount];
                int index = -1;
                for (int i = 0; i < trapCount; i++) {
                    // speedTraps holds marker indices of the type 17 markers, in file order.
                    index = GameCanvas.indexOfByteFrom(17, markerTypes, index + 1);
                    speedTraps[i] = index;
                }
                for (int i = 0; i < trapPoints.length; i++) {
                    trapPoints[i] = new int[trapCount];
                }
            }
        }
        int gateMarkers;
        if (mode == 2 && (gateMarkers = GameCanvas.countByte(18, markerTypes)) > 0) {
            timeGates = new int[gateMarkers];
            for (int i = 0; i < gateMarkers; i++) {
                timeGates[i] = i;
            }
            gateBase = canvas.currentSplits();
            gateBonuses = new int[gateBase.length];
            for (int i = 0; i < gateBase.length; i++) {
                // Every gate allowance is the event's split plus 5000 ms.
                gateBonuses[i] = gateBase[i] + 5000;
            }
            extraFlags = new boolean[gateMarkers];
        }
        GameCanvas.setupAppearance(rootGroup, 8);
        // Counts the cars that use overlay pool nodes: type 4 and 6 markers, trailers, 3 mission
        // cars in modes 3, 6 and 7, and extra cars of types 7 and 8. buildNodePools sizes that
        // pool from this count.
        totalItems = 0;
        for (int i = 0; i < markerTypes.length; i++) {
            if (markerTypes[i] == 4 || markerTypes[i] == 6) {
                totalItems++;
            }
        }
        totalItems += canvas.currentTrailerCount();
        if (mode == 3 || mode == 7 || mode == 6) {
            totalItems += 3;
        }
        byte[] objectTypes = canvas.currentExtraCars();
        byte[] objectCounts = canvas.currentExtraCarCounts();
        for (int i = 0; i < objectTypes.length; i++) {
            if (objectTypes[i] == 7 || objectTypes[i] == 8) {
                totalItems += objectCounts[i];
            }
        }
        // face the start along the first path segment
        int[] firstPoint = {0, 0, 0};
        int[] secondPoint = {0, 0, 0};
        terrain.getPoint(0, firstPoint);
        terrain.getPoint(1, secondPoint);
        int dx = secondPoint[0] - firstPoint[0];
        int dz = secondPoint[2] - firstPoint[2];
        int heading = 0;
        // The start rotation snaps to the axis that dominates the first segment: dx -5 with dz 2
        // gives -90 degrees.
        if (Math.abs(dx) > Math.abs(dz)) {
            if (dx < 0) {
                heading = -90;
            } else {
                heading = 90;
            }
        } else if (dz < 0) {
            heading = 180;
        }
        startRotation = new Transform();
        startRotation.postRotate(heading, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Loads the car textures into a four-entry cache whose slot 0 always holds the player's
     * texture. Each new id goes into the first empty slot from 1 up. Once all four are used, later
     * ids get no texture, and the cars using them get no grid nodes.
     */
    private final void loadTextures() {
        ModelSource models = canvas.getLoader();
        int[] ids = new int[4];
        textureIds = ids;
        Image2D[] images = new Image2D[4];
        textures = images;
        short playerTexture = canvas.getCarTexture(canvas.getCar());
        Image2D playerImage = models.loadImage(playerTexture);
        Image2D shared = models.loadImage(77);
        ids[0] = playerTexture;
        images[0] = playerImage;
        overlayImage = shared;
        Image2D altShared = models.loadImage(78);
        int[] opponents;
        int opponentCount = (opponents = canvas.currentGridOpponents()).length;
        for (int i = 0; i < opponentCount; i++) {
            short textureId = canvas.getCarTexture(opponents[i]);
            int found;
            // found equals the table length only when the id is not cached yet.
            for (found = 0; found < textureIds.length && textureIds[found] != textureId; found++) {}
            if (found == textures.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < textures.length && textures[slot] != null);
                if (slot < textures.length && textures[slot] == null) {
                    textures[slot] = models.loadImage(textureId);
                    textureIds[slot] = textureId;
                }
            }
        }
        int[] rivals;
        int rivalCount = (rivals = canvas.currentHazardCars()).length;
        for (int i = 0; i < rivalCount; i++) {
            short textureId = canvas.getCarTexture(rivals[i]);
            int found;
            for (found = 0; found < textureIds.length && textureIds[found] != textureId; found++) {}
            if (found == textures.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < textures.length && textures[slot] != null);
                if (slot < textures.length && textures[slot] == null) {
                    textures[slot] = models.loadImage(textureId);
                    textureIds[slot] = textureId;
                }
            }
        }
        byte[] objectTypes;
        int objectCount = (objectTypes = canvas.currentExtraCars()).length;
        for (int i = 0; i < objectCount; i++) {
            short textureId = canvas.getCarTexture(objectTypes[i]);
            int found;
            for (found = 0; found < textureIds.length && textureIds[found] != textureId; found++) {}
            if (found == textures.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < textures.length && textures[slot] != null);
                if (slot < textures.length && textures[slot] == null) {
                    textures[slot] = models.loadImage(textureId);
                    textureIds[slot] = textureId;
                }
            }
        }
        if (canvas.currentTrailerCount() > 0) {
            short textureId = canvas.getCarTexture(8);
            int found;
            for (found = 0; found < textureIds.length && textureIds[found] != textureId; found++) {}
            if (found == textures.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < textures.length && textures[slot] != null);
                if (slot < textures.length && textures[slot] == null) {
                    textures[slot] = models.loadImage(textureId);
                    textureIds[slot] = textureId;
                }
            }
        }
        frameNode = models.loadNode(1044);
        GameCanvas.setTexture(frameNode, shared);
        Node variant;
        // The body model variant follows counter; any value other than 2, 3 or 4 gets model 1039.
        switch (counter) {
            case 2:
                variant = models.loadNode(1040);
                break;
            case 3:
                variant = models.loadNode(1041);
                break;
            case 4:
                variant = models.loadNode(1042);
                break;
            default:
                variant = models.loadNode(1039);
                break;
        }
        GameCanvas.setTexture(variant, shared);
        mainNode = variant;
        Node trim;
        GameCanvas.setTexture(trim = models.loadNode(1035), shared);
        trimNode = trim;
        headNode = models.loadNode(1031);
        GameCanvas.setTexture(headNode, shared);
        model1032 = models.loadNode(1032);
        GameCanvas.setTexture(model1032, shared);
        baseNode = models.loadNode(1024);
        GameCanvas.setTexture(baseNode, shared);
        roofNode = models.loadNode(1036);
        GameCanvas.setTexture(roofNode, shared);
        int actorCount = canvas.getCarCount();
        gridNodes = new Node[actorCount][3];
        // gridNodes[i] holds {body, wheels, low body} for car index i. Ids 77 and 78 use the
        // shared images, and a row stays null when no image was found.
        for (int i = 0; i < actorCount; i++) {
            short textureId = canvas.getCarTexture(i);
            Image2D image = null;
            if (textureId == 78) {
                image = altShared;
            } else if (textureId != 77) {
                int slot = 0;
                while (true) {
                    if (slot >= textureIds.length) {
                        break;
                    }
                    if (textureIds[slot] == textureId) {
                        image = textures[slot];
                        break;
                    }
                    slot++;
                }
            } else {
                image = shared;
            }
            if (image != null) {
                ModelSource source = canvas.getLoader();
                Node first;
                ModelSource.prepare(first = source.loadNode(canvas.getCarModel(i)));
                GameCanvas.setTexture(first, image);
                Node second;
                GameCanvas.setTexture(second = source.loadNode(canvas.getCarWheelModel(i)), image);
                Node third;
                ModelSource.prepare(third = source.loadNode(canvas.getCarLowBodyModel(i)));
                GameCanvas.setTexture(third, image);
                Node[] row = gridNodes[i];
                row[0] = first;
                row[1] = second;
                row[2] = third;
            }
        }
    }

    /**
     * Steering constants for the race come from the current car stats: gridWidth sets how fast
     * steering builds, steerRange how far it goes, and returnRate how fast it recentres.
     */
    private final void initActorValues() {
        gridWidth = canvas.getCurDownforce();
        steerRange = canvas.getCurSteering();
        returnRate = canvas.getCurHandling();
        int[] offsets;
        (offsets = new int[canvas.currentGearCount()])[0] = 0;
        offsets[1] = 0;
        for (int i = 2; i < offsets.length; i++) {
            offsets[i] = cameraTarget.offset(i - 2);
        }
        actorOffsets = offsets;
        int[] scales = new int[canvas.currentGearCount()];
        for (int i = 0; i < scales.length; i++) {
            scales[i] = FixedMath.div(65536, cameraTarget.offset(i) - actorOffsets[i]);
        }
    }

    /**
     * busy blocks a second pause until update sees the race resume. From the listed states the
     * tree moves to 43, where isLevelComplete stops the music and sets pendingExit.
     */
    public final void pause() {
        if (busy) {
            return;
        }
        canvas.endMusic(true);
        switch (tree.cursor) {
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 41:
                busy = true;
                tree.scheduleMove(43);
                break;
            default:
                break;
        }
    }

    public final void resume() {}

    public final void dispose() {
        canvas.getSound().stopAll();
        canvas.getLoader().release(5);
        ScriptRunner.reset();
        GameCanvas.hideMessages();
        GameCanvas.releaseImages(-4L, 0);
        canvas.unloadSound(canvas.getTrackMusicId());
        canvas.unloadSound(4);
        canvas.scheduleGc(false);
    }

    public final void update(int delta) {
        // Scripted sequences run four times as fast while turbo is held; handleEvent sets turbo.
        if (cutsceneOn && LevelScene.turbo) {
            delta <<= 2;
        }
        tree.tick(delta);
        if (delayTimer > 0) {
            delayTimer -= delta;
            if (delayTimer <= 0 && delayed) {
                tree.clearState();
                delayed = false;
            }
        }
        // Back in a race state after the pause: restart the track music and allow pausing again.
        if (pendingExit) {
            switch (tree.cursor) {
                case 30:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    canvas.playMusic(canvas.getTrackMusicId());
                    pendingExit = false;
                    busy = false;
                    break;
                default:
                    break;
            }
        }
        switch (tree.cursor) {
            case 28:
                // Loading advances one phase per frame until stage reaches 100.
                if (loadProgress < 100) {
                    if (!tree.isBusy()) {
                        ModelSource models = canvas.getLoader();
                        NodeFactory factory = canvas.getNodeFactory();
                        collectGarbageAndWait();
                        switch (loadPhase) {
                            case 0:
                                loader = listener.newBuffer();
                                cutsceneOn = false;
                                loadProgress = 3;
                                angleDeg = 2 * loadProgress + 60;
                                loadPhase++;
                                break;
                            case 1:
                                {
                                    camera = new Camera();
                                    GameCanvas.setPerspective(camera, 4915200, baseY, 6553, 4915200);
                                    cameraTransform = new Transform();
                                    viewProjectionTransform = new Transform();
                                    world = new World();
                                    world.addChild(camera);
                                    world.setActiveCamera(camera);
                                    Background background;
                                    (background = new Background()).setColor(clearColor);
                                    background.setColorClearEnable(true);
                                    background.setDepthClearEnable(true);
                                    world.setBackground(background);
                                    Node node = models.loadNode(2);
                                    overlayWorld = new World();
                                    ((World) overlayWorld).addChild(node);
                                    actionState = factory.createAnimator();
                                    actionState.node = overlayWorld;
                                    markerNodeA = (Node) overlayWorld.find(10);
                                    forwardNode = (Node) overlayWorld.find(11);
                                    loadProgress = 10;
                                    angleDeg = 2 * loadProgress + 60;
                                    loadPhase++;
                                    break;
                                }
                            case 2:
                                {
                                    try {
                                        loadLevel((short) canvas.getTrackLevelId());
                                    } catch (IOException ex) {
                                        // an end of file leaves the level as far as it was read
                                    }
                                    imageGroupMask = 4L;
                                    canvas.applyCarStats();
                                    loadProgress = 35;
                                    angleDeg = 2 * loadProgress + 60;
                                    loadPhase++;
                                    break;
                                }
                            case 3:
                                models.loadModel(4);
                                models.loadModel(3);
                                collectGarbageAndWait();
                                loadProgress = 40;
                                angleDeg = 2 * loadProgress + 60;
                                loadPhase++;
                                break;
                            case 4:
                                // Stays in this phase until every preload entry has been scanned.
                                if (loadStep(delta)) {
                                    timeoutMs = Integer.MAX_VALUE;
                                    loadPhase++;
                                }
                                angleDeg = 2 * loadProgress + 60;
                                break;
                            // No break: phase 5 falls through into phase 6 in the same frame.
                            case 5:
                                canvas.loadAnimations(4);
                                loadProgress = 60;
                                angleDeg = 2 * loadProgress + 60;
                                loadPhase++;
                            case 6:
                                introFlag = 1;
                                loadTextures();
                                loadProgress = 75;
                                angleDeg = 2 * loadProgress + 60;
                                loadPhase++;
                                break;
                            case 7:
                                {
                                    Node nodeA;
                                    GameCanvas.setTexture(nodeA = models.loadNode(1043), overlayImage);
                                    flameSlot = factory.createAnimator();
                                    nodeA.setRenderingEnable(false);
                                    flameNodeA = nodeA;
                                    Node nodeB;
                                    GameCanvas.setTexture(nodeB = models.loadNode(1038), overlayImage);
                                    nodeB.setRenderingEnable(false);
                                    flameNodeB = nodeB;
                                    nodeA.setScale(0.1F, 0.1F, 0.1F);
                                    nodeB.setScale(0.1F, 0.1F, 0.1F);
                                    Node nodeC;
                                    GameCanvas.setTexture(nodeC = models.loadNode(1045), overlayImage);
                                    lightSlotA = factory.createAnimator();
                                    lightSlotA.node = nodeC;
                                    nodeC.setRenderingEnable(false);
                                    lightNodeA = nodeC;
                                    Node nodeD;
                                    GameCanvas.setTexture(nodeD = models.loadNode(1046), overlayImage);
                                    lightSlotB = factory.createAnimator();
                                    lightSlotB.node = nodeD;
                                    nodeD.setRenderingEnable(false);
                                    lightNodeB = nodeD;
                                    nodeC.setScale(0.1F, 0.1F, 0.1F);
                                    nodeD.setScale(0.1F, 0.1F, 0.1F);
                                    Object3D prototypeA = models.loadNode(1037);
                                    bodyNodes = new Node[5];
                                    bodySlots = new Animator[5];
                                    // Five effect copies each for the body and marker pools, and
                                    // two arrows, each with its own animator. spawnMissile,
                                    // spawnSmoke, spawnSpark and spawnBurst hand these out.
                                    for (int index = 0; index < 5; index++) {
                                        Node copy;
                                        GameCanvas.setTexture(copy = (Node) prototypeA.duplicate(), overlayImage);
                                        Animator anim;
                                        (anim = factory.createAnimator()).node = copy;
                                        bodySlots[index] = anim;
                                        bodyNodes[index] = copy;
                                    }
                                    Object3D prototypeB = models.loadNode(1025);
                                    markerNodes = new Node[5];
                                    markerAnimators = new Animator[5];
                                    for (int index = 0; index < 5; index++) {
                                        Node copy;
                                        GameCanvas.setTexture(copy = (Node) prototypeB.duplicate(), overlayImage);
                                        Animator anim;
                                        (anim = factory.createAnimator()).node = copy;
                                        markerAnimators[index] = anim;
                                        markerNodes[index] = copy;
                                    }
                                    Object3D prototypeC = models.loadNode(1026);
                                    arrowNodes = new Node[2];
                                    arrowAnimators = new Animator[2];
                                    for (int index = 0; index < 2; index++) {
                                        Node copy;
                                        GameCanvas.setTexture(copy = (Node) prototypeC.duplicate(), overlayImage);
                                        Animator anim;
                                        (anim = factory.createAnimator()).node = copy;
                                        arrowAnimators[index] = anim;
                                        arrowNodes[index] = copy;
                                    }
                                    flameNodeA.setScale(0.1F, 0.1F, 0.1F);
                                    flameNodeB.setScale(0.1F, 0.1F, 0.1F);
                                    for (int index = 0; index < bodyNodes.length; index++) {
                                        bodyNodes[index].setScale(0.01F, 0.01F, 0.01F);
                                    }
                                    for (int index = 0; index < 5; index++) {
                                        markerNodes[index].setScale(0.01F, 0.01F, 0.01F);
                                    }
                                    for (int index = 0; index < 2; index++) {
                                        arrowNodes[index].setScale(0.01F, 0.01F, 0.01F);
                                    }
                                    loadProgress = 80;
                                    angleDeg = 2 * loadProgress + 60;
                                    loadPhase++;
                                    break;
                                }
                            case 8:
                                {
                                    int index = canvas.getCar();
                                    // The two indicator groups sit at the rear wheels, mirrored in
                                    // x, at the car's height.
                                    int wheelX = canvas.getRearWheelX(index);
                                    int oppositeX = -canvas.getRearWheelX(index);
                                    int zOffset = canvas.getRearWheelZ(index);
                                    for (int side = 0; side < 2; side++) {
                                        int xOffset = side == 0 ? wheelX : oppositeX;
                                        Node nodeA;
                                        GameCanvas.setTexture(nodeA = models.loadNode(1047), overlayImage);
                                        Node nodeB;
                                        GameCanvas.setTexture(nodeB = models.loadNode(1048), overlayImage);
                                        leftNodes[side] = nodeA;
                                        nodeA.setRenderingEnable(false);
                                        indicatorNodes[side] = nodeB;
                                        nodeB.setRenderingEnable(false);
                                        leftSlots[side] = factory.createAnimator();
                                        leftSlots[side].node = nodeA;
                                        indicatorSlots[side] = factory.createAnimator();
                                        indicatorSlots[side].node = nodeB;
                                        GameCanvas.setupAppearance(nodeA, 8);
                                        GameCanvas.setupAppearance(nodeB, 8);
                                        nodeA.setScale(0.1F, 0.1F, 0.1F);
                                        nodeB.setScale(0.1F, 0.1F, 0.1F);
                                        int yOffset = -canvas.getCarHeight(index);
                                        Group group;
                                        (group = new Group()).addChild(nodeA);
                                        group.addChild(nodeB);
                                        GameCanvas.setTranslation(group, xOffset, yOffset, zOffset);
                                        pairGroups[side] = group;
                                    }
                                    loadProgress = 85;
                                    angleDeg = 2 * loadProgress + 60;
                                    loadPhase++;
                                    break;
                                }
                            case 9:
                                {
                                    Node node = models.loadNode(canvas.getTrackSkydomeId());
                                    GameCanvas.setTexture(node, models.loadImage(canvas.getSkyTexture()));
                                    GameCanvas.setScale(node, 45875);
                                    node.setScale(0.2F, 0.2F, 0.2F);
                                    GameCanvas.setupAppearance(node, 1);
                                    world.addChild(node);
                                    rootNode = node;
                                    loadProgress = 88;
                                    angleDeg = 2 * loadProgress + 60;
                                    loadPhase++;
                                    break;
                                }
                            case 10:
                                buildNodePools();
                                new Emitter();
                                hud = new Emitter();
                                overlay = new Emitter();
                                buildMiniMap();
                                // The event type picks the difficulty row that race setup reads
                                // from ConstantTables.difficultyTable.
                                switch (canvas.getEventType(canvas.getEventIndex())) {
                                    case 0:
                                    case 2:
                                    case 5:
                                    case 6:
                                        phase = 2;
                                        break;
                                    case 1:
                                    case 3:
                                        phase = 0;
                                        break;
                                    case 4:
                                        phase = 1;
                                        break;
                                    default:
                                        break;
                                }
                                loadProgress = 90;
                                angleDeg = 2 * loadProgress + 60;
                                loadPhase++;
                                break;
                            case 11:
                                {
                                    canvas.loadSound(canvas.getTrackMusicId());
                                    canvas.loadSound(4);
                                    loadProgress = 93;
                                    angleDeg = 2 * loadProgress + 60;
                                    loadPhase++;
                                    break;
                                }
                            case 12:
                                loadProgress = 99;
                                angleDeg = 2 * loadProgress + 60;
                                loadPhase++;
                                break;
                            // Progress stays at 100 from here; the outer check stops further
                            // phases.
                            case 13:
                                loadProgress = 100;
                                angleDeg = 2 * loadProgress + 60;
                                break;
                            // loadPhase -1, set when node 28 is entered, lands here and restarts
                            // loading from phase 0.
                            default:
                                loadPhase = 0;
                                loadProgress = 0;
                                break;
                        }
                    }
                }
                layouts.updateAnimations(delta);
                break;
            case 29:
                // A career tier event with a stage script plays it in state 33; every other event
                // goes straight to 30.
                if (!canvas.isCareerMode() || !canvas.isTierEvent() || ConstantTables.stageScripts[canvas.getEventIndex() << 1] == -1 || mode == 5) {
                    this.tree.scheduleMove(30);
                } else {
                    this.tree.scheduleMove(33);
                    ScriptRunner.selectBlock(ConstantTables.stageScripts[canvas.getEventIndex() << 1]);
                    this.input.execute(delta, this);
                }
                break;
            case 30:
                if (this.cutsceneActive) {
                    updateCutscene(delta);
                }
                if (this.queued) {
                    advance(delta, false);
                }
                updateCamera(delta);
                initTrack();
                this.input.execute(delta, this);
                break;
            case 32:
            case 33:
            case 41:
                // The script runs at double speed during the race states.
                this.input.execute(delta << 1, this);
                tickLogic(delta);
                break;
            case 34:
            case 35:
            case 36:
                this.input.execute(delta, this);
                if (this.cutsceneActive) {
                    updateCutscene(delta);
                }
                updateBackgroundActors(delta);
                updateCamera(delta);
                updateVisibleCars();
                break;
            // Result tally, one step per 500 ms. Type 1 leads to 2, 2 adds a bonus star and leads
            // to 3, and 3 adds a penalty and goes back to 1 until bonusStars reaches resultValue,
            // then stops at 0.
            case 40:
                if (canvas.resultType != 0) {
                    canvas.resultLimit -= delta;
                    if (canvas.resultType == 3) {
                        canvas.resultFlag = !canvas.resultFlag;
                    }
                    if (canvas.resultLimit <= 0) {
                        canvas.resultLimit = 500;
                        switch (canvas.resultType) {
                            case 1:
                                canvas.resultType = 2;
                                canvas.menuIndex = 0;
                                break;
                            case 2:
                                canvas.resultType = 3;
                                canvas.bonusStars++;
                                break;
                            case 3:
                                canvas.penalty++;
                                canvas.resultFlag = false;
                                if (canvas.resultValue - canvas.bonusStars > 0) {
                                    canvas.resultType = 1;
                                    break;
                                } else {
                                    canvas.resultType = 0;
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
                break;
            case 42:
                canvas.clearFirstRun();
                this.tree.scheduleScreen(0, 6);
                break;
            default:
                break;
        }
        updateGameState(delta);
        if (!isLevelComplete()) {
            if (this.dirty) {
                clearInput();
                this.dirty = false;
            }
            if (flashC > 0) {
                flashC -= delta;
                if (flashC < 0) {
                    flashC = 0;
                }
            }
            if (flashA > 0) {
                flashA -= delta;
                if (flashA < 0) {
                    flashA = 0;
                }
            }
            if (flashB > 0) {
                flashB -= delta;
                if (flashB < 0) {
                    flashB = 0;
                }
            }
            if (cooldown2 > 0) {
                cooldown2 -= delta;
            }
            // Once past 300, dropping by 600 lands near -300, so the value swings on a cycle of
            // about 600 ms and is positive for about half of it.
            if (bonusFlag > 300) {
                bonusFlag -= 600;
            } else {
                bonusFlag += delta;
            }
            if (resetTimer > 0) {
                resetTimer -= delta;
            }
            return;
        }
        // After a complete state, clearInput runs once on the next frame that is not complete.
        if (!this.dirty) {
            this.dirty = true;
        }
    }

    /**
     * Clamps to ±160.0 and restarts the 3000 ms timer that keeps the pursuit bar on screen.
     */
    private void clampOffset(int value) {
        panOffset = Math.min(value, 10485760);
        panOffset = Math.max(panOffset, -10485760);
        resetTimer = 3000;
    }

    private int getRespawnDelay() {
        // Whole seconds; tickLogic compares this value with lastThreat to detect a change.
        return this.player.getRespawnMs() / 1000;
    }


    public final int getLives()
    {
        return this.lowerFrame.counter;
    }

    // Builds the car's rotated bounding box and stores its four corners in the footprint
    private void computeHitbox(Car car, Footprint hitbox)
    {
        // Heading comes from the direction vector. The yaw offset is applied separately in the
        // first pass below.
        int heading = FixedMath.atan2(car.getDirX(), car.getDirZ());
        int[] extents;
        if (car.hasFlag(1L))
        {
            extents = this.canvas.getCarBounds(car.getSlotIndex());
        }
        else
        {
            int carType = car.type;
            int[] bounds = new int[4];
            switch (carType)
            {
                case 19:
                {
                    bounds[0] = diagTable[0];
                    bounds[1] = diagTable[1];
                    bounds[2] = diagTable[2];
                    bounds[3] = diagTable[3];
                    break;
                }
                case 30:
                case 31:
                {
                    bounds[0] = sideTable[0];
                    bounds[1] = sideTable[1];
                    bounds[2] = sideTable[2];
                    bounds[3] = sideTable[3];
                    break;
                }
                default:
                {
                    bounds[0] = flatTable[0];
                    bounds[1] = flatTable[1];
                    bounds[2] = flatTable[2];
                    bounds[3] = flatTable[3];
                    break;
                }
            }
            extents = bounds;
        }

        int[][] corners = cornerMatrix;
        corners[0][0] = extents[0];
        corners[0][1] = 0;
        corners[0][2] = extents[3];
        corners[0][3] = 65536;
        corners[1][0] = extents[2];
        corners[1][1] = 0;
        corners[1][2] = extents[3];
        corners[1][3] = 65536;
        corners[2][0] = extents[2];
        corners[2][1] = 0;
        corners[2][2] = extents[1];
        corners[2][3] = 65536;
        corners[3][0] = extents[0];
        corners[3][1] = 0;
        corners[3][2] = extents[1];
        corners[3][3] = 65536;
        int angle;
        // The player's body yaw is playerOffset from the steering code rather than the car's own
        // yaw.
        if (car == this.player)
        {
            angle = this.playerOffset + car.getYawOffset();
        }
        else
        {
            angle = car.getYaw() + car.getYawOffset();
            if (car.hasFlag(16L))
            {
                angle -= FixedMath.toAngle(car.getDrift());
            }
        }

        int scaleX = 65536;
        // A body turned more than 6553 (0.1) is narrowed to 0.85 of its width before the box is
        // rotated.
        if (Math.abs(angle) > 6553)
        {
            scaleX = 65536 - 9831;
        }

        Transform transform = scratchTransform;
        transform.setIdentity();
        GameCanvas.postScale(transform, scaleX, 65536, 65536);
        GameCanvas.postRotate(transform, FixedMath.toDegrees(angle), 0, 65536, 0);

        // The first pass keeps the axis-aligned bounds of the yawed box. The second pass turns
        // those bounds by the heading and moves them to the car's position.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < 4; ++i)
        {
            GameCanvas.transformPoint(transform, corners[i]);
            if (corners[i][0] < minX)
            {
                minX = corners[i][0];
            }
            if (corners[i][0] > maxX)
            {
                maxX = corners[i][0];
            }
            if (corners[i][2] < minZ)
            {
                minZ = corners[i][2];
            }
            if (corners[i][2] > maxZ)
            {
                maxZ = corners[i][2];
            }
        }

        corners[0][0] = minX;
        corners[0][1] = 0;
        corners[0][2] = maxZ;
        corners[0][3] = 65536;
        corners[1][0] = maxX;
        corners[1][1] = 0;
        corners[1][2] = maxZ;
        corners[1][3] = 65536;
        corners[2][0] = maxX;
        corners[2][1] = 0;
        corners[2][2] = minZ;
        corners[2][3] = 65536;
        corners[3][0] = minX;
        corners[3][1] = 0;
        corners[3][2] = minZ;
        corners[3][3] = 65536;

        transform.setIdentity();
        GameCanvas.postTranslate(transform, car.getX(), 0, car.getZ());
        GameCanvas.postRotate(transform, FixedMath.toDegrees(heading), 0, 65536, 0);

        for (int i = 0; i < 4; ++i)
        {
            GameCanvas.transformPoint(transform, corners[i]);
            hitbox.setVertex(i, corners[i]);
        }
    }

    private final void setFadeLevel(int level)
    {
        this.fadeLevel = level;
        this.fadeTime = 1000;
    }

    public final boolean isActive()
    {
        return this.actionShotActive;
    }
    public final boolean isCurrentTarget(Car car)
    {
        return this.currentTarget == car;
    }

    public final void startAction(Car car, int type)
    {
        this.forced = true;
        this.setActionState(car, type);
    }

    /**
     * Starts an action shot on the car. In updateCamera the shot waits holdTime, blends to the
     * subject over 800 ms, holds introHold, blends back over 400 ms and ends 200 ms later: type 3
     * lasts 300 + 800 + 2500 + 400 + 200 = 4200 ms. The parameter mode hides the static field.
     */
    public final void setActionState(Car car, int mode)
    {
        this.shotFov = 806092;
        boolean zooms = false;

        switch (mode)
        {
            case 0:
            case 6:
            {
                this.holdTime = 1000;
                this.introHold = 1200;
                zooms = true;
                break;
            }
            case 1:
            {
                this.holdTime = 0;
                this.introHold = 3000;
                break;
            }
            case 2:
            {
                this.holdTime = 0;
                this.introHold = 1000;
                break;
            }
            case 3:
            {
                this.holdTime = 300;
                this.introHold = 2500;
                break;
            }
            case 4:
            {
                this.holdTime = 0;
                this.introHold = 0;
                break;
            }
            case 5:
            {
                // Type 5 clears forced, so this shot does not slow the world down in tickLogic.
                this.forced = false;
                this.holdTime = 0;
                this.introHold = 500;
                break;
            }
            case 7:
            {
                this.holdTime = 400;
                this.introHold = 3000;
                this.dashing = true;
                break;
            }
            case 8:
            {
                this.holdTime = 400;
                this.introHold = 1000;
                this.dashing = true;
                break;
            }
            default:
                break;
        }

        // When a new non-zooming shot replaces a zoomed one, the fov is brought back to 75.0 over
        // 400 ms.
        if (this.shotZooms && !zooms && this.actionShotActive)
        {
            this.startFovChange(4915200, 400);
        }

        this.shotZooms = zooms;
        this.currentTarget = car;
        this.introPhase = 0;
        this.actionShotActive = true;
    }

    private void setRailPoint(int position, int lateral)
    {
        this.railPosition = position;
        this.railLateral = lateral;
    }

    private void setChaseCamera(Car car, int x, int y, int height)
    {
        // -1 detaches the camera from the rail, so it follows the car at the given offsets.
        this.railPosition = -1;
        this.chaseOffsetX = x;
        this.chaseOffsetY = y;
        this.chaseHeight = height;

        this.setCamera(car);
    }

    /**
     * Starts the cutscene clip with this id on actionState and plays the matching animation on the
     * camera target. Clip -1 starts nothing.
     */
    private void playCutscene(int mode)
    {
        int targetType = -1;
        int offset = 0;
        int animSpeed = 128;
        boolean isSpin = false;

        switch (mode)
        {
            case 18:
            {
                targetType = 19;
                break;
            }
            case 27:
            {
                targetType = 26;
                offset = 1;
                break;
            }
            case 29:
            {
                targetType = 28;
                offset = 1;
                break;
            }
            case 35:
            {
                targetType = 34;
                offset = 1;
                animSpeed = 77;
                break;
            }
            case 37:
            {
                targetType = 36;
                offset = 1;
                animSpeed = 77;
                break;
            }
            case 31:
            {
                targetType = 32;
                animSpeed = 80;
                isSpin = true;
                break;
            }
            default:
                break;
        }

        // Clips 27, 29, 35 and 37 first clear the road: every other active flag-1 car is removed.
        if (offset != 0)
        {
            for (int i = 0; i < actors.length; ++i)
            {
                Car car;
                if ((car = actors[i]) != player && car.isActive() && car.hasFlag(1L))
                {
                    actors[i].deactivate();
                }
            }
        }

        switch (mode)
        {
            case 35:
            {
                player.setSpeed(0);
                int x = player.getTrackPosition();
                // Clip 35 stops the player and places two type-4 cars about 5.0 to 5.2 ahead, on
                // either side and turned inward.
                int leftPos = terrain.wrapOffset(x + 340786);
                int rightPos = terrain.wrapOffset(x + 327679);

                Car leftCar;
                (leftCar = spawnCar( 4, -1, leftPos, -22937 )).setLane( 4 );
                leftCar.setYawOffset( -51472 );
                leftCar.resetMotion();
                leftCar.updateTransform();
                leftCar.setScripted( true );

                Car rightCar;
                (rightCar = spawnCar( 4, -1, rightPos, 22937 )).setLane( 4 );
                rightCar.setYawOffset( 51472 * 2 );
                rightCar.resetMotion();
                rightCar.updateTransform();
                rightCar.setScripted( true );
                break;
            }
            default:
                break;
        }

        if (targetType != -1)
        {
            cameraTarget.playAnimation(targetType, animSpeed);
        }
        if (mode != -1)
        {
            cutsceneActive = true;
            cutsceneSkip = false;
            // Only clip 31 sets queued, which lets state 30 keep the world advancing during the
            // clip.
            queued = isSpin;
            actionState.speed = animSpeed;
            actionState.play(mode, true, false);
            railPosition = -1;
            turnAccum = -1;
        }
    }

    /**
     * Advances the running clip and moves the rail camera from the clip's frame flags. A finished
     * clip either starts a blend back to the chase view or ends the cutscene at once.
     */
    private void updateCutscene(int deltaMs)
    {
        Animator animator;
        if (!this.player.isPassive())
        {
            this.player.update(deltaMs);
            this.posePlayerCar(deltaMs);
            this.initTrack();
        }
        if ((animator = this.actionState).isRunning())
        {
            animator.advance(deltaMs);
            if (!animator.isRunning())
            {
                switch (animator.animationId)
                {
                    case 33:
                    case 31:
                    case 30:
                    case 18:
                    {
                        // These clips blend back over 250 ms; clip 21 takes 750 ms. blendEnd keeps
                        // the full length for the ratio in updateCamera.
                        this.blendRemaining = 250;
                        break;
                    }
                    case 21:
                    {
                        this.blendRemaining = 750;
                        break;
                    }
                    case 27:
                    case 29:
                    {
                        // These clips end at once and hold their last view through cutsceneSkip.
                        this.cutsceneSkip = true;
                        this.endCutscene();
                        break;
                    }
                    case 35:
                    {
                        this.cutsceneSkip = true;
                        this.endCutscene();
                        break;
                    }
                    default:
                    {
                        this.endCutscene();
                        break;
                    }
                }

                this.blendEnd = this.blendRemaining;
            }
            else
            {
                int tickBits;
                // Frame flag 4 moves the rail at a fixed 2.5 per second (40 << 12). Flag 8 starts
                // it at the target's speed and slows it by 1.0 per second to a stop. With neither
                // flag the rail is released.
                if (((tickBits = animator.getFrameFlags()) & 4) != 0)
                {
                    if (this.railPosition == -1)
                    {
                        this.railPosition = this.cameraTarget.getTrackPosition();
                    }
                    else
                    {
                        int moveDistance = FixedMath.mul(deltaMs << 6, 40 << 12);

                        this.railPosition = this.terrain.wrapOffset(this.railPosition + moveDistance);
                    }
                }
                else if ((tickBits & 8) != 0)
                {
                    if (this.railPosition == -1)
                    {
                        this.railPosition = this.cameraTarget.getTrackPosition();
                    }
                    else
                    {
                        int dtFP = deltaMs << 6;

                        if (this.turnAccum == -1)
                        {
                            this.turnAccum = this.cameraTarget.getSpeed();
                        }
                        else if (this.turnAccum > 0)
                        {
                            this.turnAccum -= FixedMath.mul(dtFP, 1 << 16);

                            if (this.turnAccum < 0)
                            {
                                this.turnAccum = 0;
                            }
                        }

                        int moveDistance = FixedMath.mul(dtFP, this.turnAccum);

                        this.railPosition = this.terrain.wrapOffset(this.railPosition + moveDistance);
                    }
                }
                else
                {
                    this.railPosition = -1;
                }
            }
        }
        else
        {
            this.blendRemaining -= deltaMs;
            if (this.blendRemaining <= 0)
            {
                this.blendRemaining = -1;
                this.endCutscene();
            }
        }
    }

    /**
     * Ending a cutscene advances the tree through handleKeyEvent, except after clip 21, whose
     * blend ends without moving on.
     */
    private void endCutscene()
    {
        this.cutsceneActive = false;
        this.queued = false;
        if (this.actionState.animationId != 21)
        {
            this.handleKeyEvent();
        }
    }
    private void setCamera(Car car)
    {
        if (car != null)
        {
            this.cameraTarget = car;
        }
        else
        {
            this.cameraTarget = this.player;
        }
    }

    public final int getCameraTrackPosition()
    {
        int pos;
        // -1 means no rail; the camera target's position is used instead.
        if (this.railPosition != -1)
        {
            pos = this.railPosition;
        }
        else
        {
            pos = this.cameraTarget.getTrackPosition();
        }
        return pos;
    }
    public final Car getCameraTarget()
    {
        return this.cameraTarget;
    }
    private void setFocus(Car car)
    {
        if (car != null)
        {
            this.focusPoint = car;
        }
        else
        {
            this.focusPoint = this.player;
        }
    }

	// ======== Per-frame update ========

	private void updateCamera(int dt) {
		// Milliseconds shifted left by 6 give seconds in 16.16; see tickLogic.
		int dtSec60 = dt << 6;

		// Handle camera move target interpolation
		if (moveTime > 0) {                                                  // Moving
			if (moveFlag == 1) {                                            // Instant
				railPosition = moveX;
				railLateral = moveY;
				chaseHeight = moveZ;
				moveTime = 0;
			} else {
				int dx = moveX - railPosition;
				int dLateral = moveY - railLateral;
				int dy = moveZ - chaseHeight;
				// Linear step that arrives when moveTime reaches 0: 100 left with 200 ms to go
				// moves 10 in a 20 ms frame. moveTime keeps counting below 0, which simply stops
				// the moves.
				dx = (dx * dt) / moveTime;
				dLateral = (dLateral * dt) / moveTime;
				dy = (dy * dt) / moveTime;
				railPosition += dx;
				railLateral += dLateral;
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
			int lateral;
			if (railPosition != -1) {
				terrain.evaluate(railPosition, pathPos, pathDir, null);
				// The direction's z is copied into slot 1, so the vector is normalized as a 2D (x,
				// z) pair. (-dir[1], dir[0]) is then its normal, along which lateral offsets are
				// applied.
				pathDir[1] = pathDir[2];
				FixedMath.normalize(pathDir);
				lateral = railLateral;
			} else {
				terrain.evaluate(cameraTarget.getTrackPosition() + chaseOffsetX - yawLag, pathPos, pathDir, null);
				pathDir[1] = pathDir[2];
				FixedMath.normalize(pathDir);
				lateral = cameraTarget.getLateralPosition() + chaseOffsetY;
			}
			camX = pathPos[0] + FixedMath.mul(-pathDir[1], lateral);
			camZ = pathPos[2] + FixedMath.mul(pathDir[0], lateral);
			int dx = focusPoint.getX() - camX;
			int dz = focusPoint.getZ() - camZ;
			targetParam = FixedMath.atan2(dx, dz);
		} else if (Math.abs(cameraTarget.getLateralPosition()) > 131072) {
			// Far off the rail: aim from the clamped lateral offset
			terrain.evaluate(cameraTarget.getTrackPosition() + tiltOffset + chaseOffsetX - yawLag, pathPos, pathDir, null);
			pathDir[1] = pathDir[2];
			FixedMath.normalize(pathDir);
			int lateral;
			if (cameraTarget.getLateralPosition() > 0) lateral = 131072; else lateral = -131072;
			int camX = pathPos[0] + FixedMath.mul(-pathDir[1], lateral);
			int camZ = pathPos[2] + FixedMath.mul(pathDir[0], lateral);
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
			// shakeTime starts at 32768 (0.5) and runs for about 512 ms. tiltOffset grows toward
			// 16409 as the shake plays out while the amplitude fades linearly to 0.
			int t = FixedMath.div(32768 - shakeTime, 32768);
			tiltOffset = FixedMath.mul(16409, t);
			int falloff = FixedMath.inverseLerp(0, 32768, shakeTime);
			shakeMagnitude = FixedMath.mul(falloff, shakeAmount);
			for (int si = 0; si < 3; si++) {
				shakeOffsets[si] = canvas.randomBetween(-shakeMagnitude, shakeMagnitude);
			}
		} else if (tiltOffset > 0) {
			// After the shake the tilt decays at 4102 (about 0.06) per second.
			tiltOffset -= FixedMath.mul(4102, dtSec60);
		} else {
			tiltOffset = 0;
		}
		// A scripted shake (command 0x12) replaces the offsets every frame at its fixed limit.
		if (shakeEnabled) {
			shakeMagnitude = shakeLimit;
			for (int si = 0; si < 3; si++) {
				shakeOffsets[si] = canvas.randomBetween(-shakeMagnitude, shakeMagnitude);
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
			// The turn rate is proportional to the remaining gap: 0.7 × 5.09 × gap per second, so
			// a gap of 0.5 turns at about 1.78 per second.
			rate = FixedMath.mul(rate, FixedMath.mul(absDiff, 333772));
			heading = FixedMath.mul(rate, dtSec60);
			// 102944 is 1.5708 (π/2) in 16.16. These two branches catch headings on opposite sides
			// of the ±π seam and turn across it rather than the long way round.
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
		int lagTarget = 0;
		int magnitude = cameraTarget.getSpeed();
		// The camera drops back with speed: from 0 at 2.5 up to 11468 (0.175) at 7.5 and above.
		// Speed 5.0 gives 2.5 × 0.175 / 5.0, which is about 5734.
		if (magnitude > 163840) {
			int speedDiff = Math.min(magnitude, 491520) - 163840;
			speedDiff = FixedMath.mul(speedDiff, 11468);
			lagTarget = FixedMath.div(speedDiff, 327680);
		}
		int turnRate = yawLag - lagTarget;
		// The lag changes by at most 19660 (0.3) per second.
		int deviation = FixedMath.mul(19660, dtSec60);
		if (turnRate > 0) {
			if (deviation < turnRate) lagTarget = yawLag - deviation;
		} else if (turnRate < 0) {
			if (-deviation > turnRate) lagTarget = yawLag + deviation;
		}
		yawLag = lagTarget;

		int cos = FixedMath.cos(heading);
		int sin = FixedMath.sin(heading);
		int[] camOffset = scratchA;
		// The eye sits behind the focus along the heading, chaseOffsetX (default -0.72) plus tilt
		// minus lag, and chaseHeight above it. The aim point is 1.0 ahead.
		camOffset[0] = -FixedMath.mul(cos, Math.abs(tiltOffset + chaseOffsetX - yawLag));
		camOffset[1] = chaseHeight;
		camOffset[2] = -FixedMath.mul(sin, Math.abs(tiltOffset + chaseOffsetX - yawLag));
		int[] target = scratchB;
		target[0] = FixedMath.mul(cos, 65536);
		target[1] = 0;
		target[2] = FixedMath.mul(sin, 65536);

		if (!cutsceneActive && !cutsceneSkip) {
			if (actionShotActive) {
				holdTime -= dt;
				if (currentTarget == null) introPhase = 3;
				// Aim 9830 (0.15) above the subject's height.
				introLift = 9830 + currentTarget.getHeight();
				switch (introPhase) {
					case 0:
						if (holdTime <= 0) {
							if (shotZooms) startFovChange(shotFov, 800);
							introPhase = 1; holdTime = 800;
						}
						break;
					case 1:
						if (holdTime <= 0) { introPhase = 2; holdTime = introHold; }
						break;
					case 2:
						if (holdTime <= 0) {
							if (shotZooms) startFovChange(4915200, 400);
							introPhase = 3; holdTime = 400;
						}
						break;
					case 3:
						if (holdTime <= 0) { introPhase = 4; holdTime = 200; }
						break;
					case 4:
						if (holdTime <= 0) { actionShotActive = false; forced = false; }
						break;
					default:
						break;
				}
			}

			if (actionShotActive) {
				// Blend the look-at point toward the intro actor
				int wx, wy, wz;
				Car subject = currentTarget;
				if (railPosition != -1) {
					int[] railPos = posScratchA;
					int[] railDir = posScratchB;
					terrain.evaluate(railPosition, railPos, railDir, null);
					railDir[1] = railDir[2];
					FixedMath.normalize(railDir);
					int lateral = railLateral;
					wx = railPos[0] + FixedMath.mul(-railDir[1], lateral);
					wy = railPos[1];
					wz = railPos[2] + FixedMath.mul(railDir[0], lateral);
					wx = subject.getX() - wx;
					wy = subject.getY() - wy + introLift;
					wz = subject.getZ() - wz;
				} else {
					Car focus = cameraTarget;
					wx = subject.getX() - focus.getX();
					wy = subject.getY() - focus.getY() + introLift;
					wz = subject.getZ() - focus.getZ();
				}
				int aimWeight, subjectWeight;
				// Phase 1 moves the aim from straight ahead to the subject over 800 ms. Phase 3
				// moves it back over 400 ms. Phase 2 stays fully on the subject.
				if (introPhase == 1) {
					int t = FixedMath.div(800 - holdTime, 800);
					aimWeight = 65536 - t;
					subjectWeight = t;
				} else if (introPhase == 3) {
					int t = FixedMath.div(400 - holdTime, 400);
					aimWeight = t;
					subjectWeight = 65536 - t;
				} else if (introPhase == 2) {
					aimWeight = 0;
					subjectWeight = 65536;
				} else {
					aimWeight = 65536;
					subjectWeight = 0;
				}
				target[0] = FixedMath.mul(aimWeight, target[0]) + FixedMath.mul(subjectWeight, wx);
				target[1] = FixedMath.mul(aimWeight, target[1]) + FixedMath.mul(subjectWeight, wy);
				target[2] = FixedMath.mul(aimWeight, target[2]) + FixedMath.mul(subjectWeight, wz);
			}
		} else {
			// Cutscene camera override
			int[] eyePos = posScratchA;
			int[] aimPos = posScratchB;
			GameCanvas.clearInts(eyePos, 0);
			eyePos[3] = 65536;
			GameCanvas.transformTo(forwardNode, overlayWorld, eyePos);
			GameCanvas.clearInts(aimPos, 0);
			aimPos[3] = 65536;
			GameCanvas.transformTo(markerNodeA, overlayWorld, aimPos);
			for (int i = 0; i < 3; i++) {
				// The clip's node positions are scaled by 838 (about 0.0128) into track units and
				// turned into the current heading.
				eyePos[i] = FixedMath.mul(eyePos[i], 838);
				aimPos[i] = FixedMath.mul(aimPos[i], 838);
			}
			int cy = FixedMath.cos(headingAngle);
			int sy = FixedMath.sin(headingAngle);
			int eyeX = FixedMath.mul(sy, eyePos[0]) + FixedMath.mul(cy, eyePos[2]);
			int eyeY = eyePos[1];
			int eyeZ = -FixedMath.mul(cy, eyePos[0]) + FixedMath.mul(sy, eyePos[2]);
			int aimX = FixedMath.mul(sy, aimPos[0]) + FixedMath.mul(cy, aimPos[2]);
			int aimY = aimPos[1];
			int aimZ = -FixedMath.mul(cy, aimPos[0]) + FixedMath.mul(sy, aimPos[2]);
			// Once a clip ends, the eye blends from the clip's last pose back to the chase pose,
			// with t = blendRemaining / blendEnd running from 1 to 0. cutsceneSkip skips the blend
			// and holds the clip's final view until a new clip or shot clears it.
			if (!actionState.isRunning() && !cutsceneSkip) {
				int t = FixedMath.div(blendRemaining, blendEnd);
				int inv = 65536 - t;
				camOffset[0] = FixedMath.mul(eyeX, t) + FixedMath.mul(camOffset[0], inv);
				camOffset[1] = FixedMath.mul(eyeY, t) + FixedMath.mul(camOffset[1], inv);
				camOffset[2] = FixedMath.mul(eyeZ, t) + FixedMath.mul(camOffset[2], inv);
				target[0] = FixedMath.mul(aimX, t) + FixedMath.mul(target[0], inv);
				target[1] = FixedMath.mul(aimY, t) + FixedMath.mul(target[1], inv);
				target[2] = FixedMath.mul(aimZ, t) + FixedMath.mul(target[2], inv);
			} else {
				camOffset[0] = eyeX;                      // Instant
				camOffset[1] = eyeY;
				camOffset[2] = eyeZ;
				target[0] = aimX;
				target[1] = aimY;
				target[2] = aimZ;
			}
		}

		// Fixed rail position: offsets are relative to that point
		if (railPosition != -1) {
			int[] railPos = posScratchA;
			int[] railDir = posScratchB;
			terrain.evaluate(railPosition, railPos, railDir, null);
			railDir[1] = railDir[2];
			FixedMath.normalize(railDir);
			int lateral = railLateral;
			int wx = railPos[0] + FixedMath.mul(-railDir[1], lateral);
			int wy = railPos[1];
			int wz = railPos[2] + FixedMath.mul(railDir[0], lateral);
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
		if (railPosition == -1) {
			ox += targetX;
			oy += targetY;
			oz += targetZ;
			tx += targetX;
			ty += targetY;
			tz += targetZ;
		}
		GameCanvas.lookAt(cameraTransform, ox + shakeOffsets[0], oy + shakeOffsets[1], oz + shakeOffsets[2], tx, ty, tz);
		// The sky dome follows the unshaken eye, so it stays centred on the camera.
		GameCanvas.setTranslation(rootNode, ox, oy, oz);

		// Field-of-view transition
		if (fovChanging) {
			// Linear change from fovStart to targetFov over fovDuration ms.
			fovElapsed += dt;
			int blend = FixedMath.inverseLerp(0, fovDuration, fovElapsed);
			fov = fovStart + FixedMath.mul(targetFov - fovStart, blend);
			GameCanvas.setPerspective(camera, fov, baseY, 6553, 4915200);
			if (fovElapsed >= fovDuration) fovChanging = false;
		}
	}

	// Starts a shake of the given strength unless one is running
	private void startShake(int strength) {
		// A shake already running is left as it is. Strength is clamped to 0..1.0 and gives an
		// amplitude of up to 9830 (0.15).
		if (shakeTime > 0) {
			return;
		}
		int min = Math.min(65536, Math.max(0, strength));
		shakeTime = 32768;
		shakeAmount = FixedMath.mul(9830, min);
	}

	// ======== Command handler ========

	public final void handleCommand(int command, ScriptRunner script) {
		// Every case reads all of its operands from the script, even when it then ignores them, so
		// that the script cursor lands on the next command. Adding, dropping or reordering a read
		// shifts every command after it.
		switch (command) {
			case 0x08: {
				if (ScriptRunner.readU8() == 1) {
					cutsceneOn = true;
					controlMode = 1;
				} else {
					// Ending a script's control restores steering. lockTimer fades the road-bend
					// pull back in over 3000 ms in advance.
					cutsceneOn = false;
					lockTimer = 3000;
					if (this.tree.cursor == 33) this.tree.scheduleMove(32);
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
				if (ScriptRunner.readU8() == 1) levelActive = true;
				else levelActive = false;
				break;

			case 0x0C: {  // 12 -- cutscene camera start
				int clip = ScriptRunner.readU16();
				cutsceneActive = true;
				cutsceneSkip = false;
				queued = false;
				actionState.speed = 77;
				actionState.play(clip, true, false);
				railPosition = -1;
				turnAccum = -1;
				break;
			}

			case 0x0D: {
				int action = ScriptRunner.readU8();
				Car target = findActorByCharacter(ScriptRunner.readU32());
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
				// A negative waypoint pins the rail at the camera target's current position.
				if (targetWaypoint >= 0) {
					setRailPoint(targetWaypoint, scaler);
				} else if (cameraTarget != null) {
					setRailPoint(cameraTarget.getTrackPosition(), scaler);
				} else {
					setRailPoint(0, scaler);
				}
				break;
			}

			case 0x0F: {
				Car target = findActorByCharacter(ScriptRunner.readU32());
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
				Car target = findActorByCharacter(actorType);
				if (target != null) {
					setChaseCamera(target, frameIndex, fracX, fracZ);
					headingTarget = 0;
				}
				break;
			}

			case 0x12: {
				// Whole units: strength 1 becomes 1.0, which gives a shake limit of 3276 (0.05).
				int strength = ScriptRunner.readU32() << 16;
				if (strength == 0) {
					shakeEnabled = false;
				} else {
					shakeEnabled = true;
				}
				shakeLimit = FixedMath.mul(3276, Math.min(65536, Math.max(0, strength)));
				break;
			}
			case 0x13: {
				int position = ScriptRunner.readU32();
				int lateral = ScriptRunner.readU32();
				int height = ScriptRunner.readU32();
				int duration = ScriptRunner.readU32();
				// A move that starts from the chase view first seeds the rail from the current
				// chase point, so the interpolation has somewhere to start.
				if (railPosition == -1 && cameraTarget != null) {
					railPosition = cameraTarget.getTrackPosition() + chaseOffsetX;
					railLateral = cameraTarget.getLateralPosition() + chaseOffsetY;
				}
				moveX = position;
				moveY = lateral;
				moveZ = height;
				moveTime = duration;
				break;
			}
			case 0x14:
				ScriptRunner.readU32();
				ScriptRunner.readU32();
				ScriptRunner.readU32();
				ScriptRunner.readU32();
				break;

			case 0x15: {  // 21 -- camera instant mode
				int instant = ScriptRunner.readU8();
				// One flag drives both: the next camera update snaps the heading and jumps
				// straight to the move target.
				headingSnap = instant;
				moveFlag = instant;
				break;
			}

			case 0x16:
				controlMode = 0;
				headingSnap = 1;
				moveFlag = 1;
				// The default chase camera, with the same offsets race setup uses.
				setChaseCamera(player, -47185, 0, 26214);
				setFocus(player);
				break;

			case 0x17: {
				int i = ScriptRunner.readU8();
				if (i != 0 && i != 1) {
					canvas.vibrate();
				}
				break;
			}
			case 0x18: {
				int text = ScriptRunner.readU16();
				int icon = ScriptRunner.readU8();
				int slot = ScriptRunner.readU8();
				int side = ScriptRunner.readU8();
				int kind = ScriptRunner.readU8();
				int duration = ScriptRunner.readU32();
				switch (kind) {
					case 0:
						canvas.showKeyMessage(text, icon, slot, side, 135200, false);
						break;

					case 1:
						canvas.showKeyMessage(text, icon, slot, side, 135200, true);
						break;

					case 0x02:
						canvas.showTimedMessage(text, icon, slot, side, duration, false);
						break;

					case 3:
						canvas.showTimedMessage(text, icon, slot, side, duration, true);
						break;

					case 4:
						canvas.showPromptMessage(text, icon, slot, side, 135200);
						break;

					default:
						break;
				}
				break;
			}
			case 0x19: {
				int slot = ScriptRunner.readU8();
				canvas.setMessageState(slot, 5);
				break;
			}

			case 0x1A: {
				int spriteCode = ScriptRunner.readU16();
				int lifetime = ScriptRunner.readU32();
				// Operand order is sprite code, lifetime, then slot id. The third read sits in the
				// argument list, and Java evaluates it after lifetime.
				spawnCar(spriteCode, ScriptRunner.readU16(), 0, 0).setLifetime(lifetime);
				break;
			}

			case 0x1B:
				findActorByCharacter(ScriptRunner.readU32()).activate();
				break;

			case 0x1C:
			case 0x1D: {
				int actorType = ScriptRunner.readU32();
				int property = ScriptRunner.readU8();
				int value = ScriptRunner.readU32();

				Car actor = findActorByCharacter(actorType);
				if (actor != null) {
					switch (property) {
						case 0:
							actor.setLane(value);
							break;

						case 0x01:
							actor.setVariant(value);
							break;

						case 0x02:
							actor.setGroup(value);
							break;

						case 0x03:
							actor.setTargetSpeed(value);
							break;

						case 0x04:
							actor.setTimer(value);
							break;

						case 0x05:
							if (value == 1) actor.setVisible(true);
							else actor.setVisible(false);
							break;

						default:
							break;
					}
				}
				break;
			}

			case 0x1E: {
				int actorType = ScriptRunner.readU32();
				int lane = ScriptRunner.readU8();
				Car actor = findActorByCharacter(actorType);
				if (actor != null) {
					actor.setLane(lane);
				}
				break;
			}

			case 0x1F: {
				int actorType = ScriptRunner.readU32();
				int speed = ScriptRunner.readU32();
				Car actor = findActorByCharacter(actorType);
				if (actor != null) {
					actor.setAction(0x01, 0xFFFFFFFF);
					actor.resetMotion();
					// Script speeds are in 1/16 units: 16 becomes 1.0.
					actor.setTargetSpeed(speed << 12);
				}
				break;
			}

			case 0x20:
				ScriptRunner.readU32();
				ScriptRunner.readU8();
				break;

			case 0x21: {
				Car actor = findActorByCharacter(ScriptRunner.readU32());
				if (actor != null) {
					actor.setAction(0x0B, 0xFFFFFFFF);
				}
				break;
			}

			case 0x22: {
				int actorType = ScriptRunner.readU32();
				int clip = ScriptRunner.readU16();
				Car actor = findActorByCharacter(actorType);
				if (actor != null) {
					actor.playAnimation(clip, 0x80);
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
				int actorType = ScriptRunner.readU32();
				int duration = ScriptRunner.readU32();
				int state = ScriptRunner.readU8();
				ScriptRunner.readU32();
				Car actor = findActorByCharacter(actorType);
				if (actor != null) {
					actor.setAction(state, duration);
				}
				break;
			}

			case 0x26:
				ScriptRunner.readU32();
				ScriptRunner.readU16();
				ScriptRunner.readU16();
				break;

			case 0x27: {  // 39 -- read an actor property into a register
				int actorType = ScriptRunner.readU32();
				int property = ScriptRunner.readU8();
				int register = ScriptRunner.readU8();
				// -1 is returned when the actor is missing or the property is unknown.
				int value = 0xFFFFFFFF;
				Car actor = findActorByCharacter(actorType);
				if (actor != null) {
					switch (property) {
						case 0:
							value = actor.getStateId();
							break;

						case 0x01:
							// Integer part of the track position.
							value = actor.getTrackPosition() >> 16;
							break;

						case 0x02:
							value = actor.getLateralPosition();
							break;

						case 0x03:
							value = actor.getSpeed();
							break;

						case 0x04:
							value = actor.getCounter();
							break;

						case 0x05:
							if (actor.isActive()) value = 1;
							else value = 0;
							break;

						default:
							break;
					}
				}
				ScriptRunner.setRegister(register, value);
				break;
			}

			case 0x28:
				ScriptRunner.readU8();
				ScriptRunner.setRegister(ScriptRunner.readU8(), 0);
				break;

			case 0x29: {  // 41 -- distance between two actors into a register
				int actorType = ScriptRunner.readU32();
				int otherType = ScriptRunner.readU32();
				ScriptRunner.setRegister(ScriptRunner.readU8(), findActorByCharacter(actorType).distanceTo(findActorByCharacter(otherType)));
				break;
			}

			default:
				break;
		}
	}

    /**
     * Per-frame simulation. The player's steering, lateral motion, boost and effects run only
     * outside scripted fast-forward. The camera update, sorting and car-to-car collisions always
     * run.
     */
    private void advance(int elapsedMs, boolean updatePlayer) {
        if (!isFastForward()) {
            if (updatePlayer) {

                // Lateral steering: the angle and its target follow the steering input
                int step = elapsedMs;
                // tickLogic has already quartered elapsedMs in slow motion. Scaling the step back
                // up by 4 keeps the steering at real-time speed while the world runs slow.
                if (slowMotion) {
                    step = elapsedMs << 2;
                }
                // Holding a direction builds steerRate from gridWidth / 2 up to 2 × gridWidth at 2
                // × gridWidth per second, so it peaks after 0.75 s. Once released, steerRate keeps
                // its last value for the pulls below.
                if (!hasFlag(1) && !hasFlag(2)) {
                    driftAccum = 0;
                } else {
                    int rate = FixedMath.mul(FixedMath.mul(131072, gridWidth), step << 6);
                    driftAccum += rate;
                    steerRate = (gridWidth >> 1) + driftAccum;
                    if (steerRate > gridWidth << 1) {
                        steerRate = gridWidth << 1;
                    }
                }
                int scaledStep = step << 6;
                int throttle = this.player.getThrottle();
                int angle = steerAngle;
                int target = steerTarget;
                // throttleFactor is 0.8 × throttle. Grip falls as the throttle rises, which
                // narrows the steering window: maxAngle is at least 16384, and limit is twice
                // that, capped at steerRange << 3.
                int throttleFactor = FixedMath.mul(52428, throttle);
                int roadBend = this.player.getRoadBend();
                int centre;
                if (roadBend == 0) {
                    centre = 0;
                } else {
                    int damping = dampingTable[Math.abs(roadBend)];
                    centre = roadBend > 0 ? -damping : damping;
                }
                int grip = FixedMath.mul(65536 - throttleFactor, canvas.getCurGrip());
                int maxAngle = Math.max(Math.min(FixedMath.mul(steerRange, grip), steerRange) << 4, 16384);
                int limit = maxAngle << 1;
                if (limit > steerRange << 3) {
                    limit = steerRange << 3;
                }
                sliding = false;
                // During a dash the steering returns to straight at four times the normal rate,
                // and the target follows the angle exactly.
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
                    steerAngle = angle;
                    // playerOffset is the body yaw that posePlayerCar eases toward and that
                    // computeHitbox uses.
                    playerOffset = -(angle >> 3);
                    steerTarget = angle;
                } else {
                    int distDelta = this.player.getTrackPosition() - lastOdometer;
                    lastOdometer = this.player.getTrackPosition();
                    // The road pushes the wheel in proportion to the distance driven, 1.333 units
                    // per full centre step. A negative distance, as at a lap wrap, adds nothing.
                    if (distDelta > 0) {
                        int bend = FixedMath.mul(centre, FixedMath.div(distDelta, 87381));
                        if (lockTimer > 0) {
                            // After a script hands control back, the bend pull grows from 0 to
                            // full over lockTimer's 3000 ms.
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
                    // A car with flag 1024 does not steer while stopped.
                    if (!this.player.hasFlag(1024L) || this.player.getSpeed() > 0) {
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
                        // slipping resets when the posed offset changes sign or reaches zero.
                        if (offset > 0 && lastSteerSign < 0 || offset < 0 && lastSteerSign > 0 || offset == 0) {
                            slipping = false;
                        }
                        lastSteerSign = offset;
                    }
                    int skid = Math.abs(FixedMath.mul(steerAngle, grip));
                    // With flag 1024 and a skid above 13107 (0.2), the angle is steered back
                    // toward the target.
                    if (this.player.hasFlag(1024L) && skid > 13107) {
                        if (steerTarget > steerAngle) {
                            angle -= FixedMath.mul(steerRate, scaledStep);
                            if (angle < -limit + centre) {
                                angle = -limit + centre;
                            }
                        } else if (steerTarget < steerAngle) {
                            angle += FixedMath.mul(steerRate, scaledStep);
                            if (angle > limit + centre) {
                                angle = limit + centre;
                            }
                        }
                    }
                    int lateral = player.getLateralPosition();
                    if (lateral >= maxLateral || lateral <= -maxLateral) {
                        // Hitting the lateral limit bounces the car back and costs speed
                        int kick = FixedMath.mul(98304, throttleFactor);
                        if (lateral >= maxLateral) {
                            if (throttleFactor > 16384) {
                                spawnMissile(player.getSpeed(), player.getTrackPosition(), maxLateral + 16384);
                            }
                            kickback = -kick;
                        } else {
                            if (throttleFactor > 16384) {
                                spawnMissile(player.getSpeed(), player.getTrackPosition(), -(maxLateral + 16384));
                            }
                            kickback = kick;
                        }
                        angle += FixedMath.mul(-angle, grip);
                        int slowed = FixedMath.mul(player.getSpeed(), 64225);
                        if (122880 < slowed) {
                            player.setSpeed(slowed);
                        }
                    }
                    steerAngle = angle;
                    playerOffset = -(angle >> 3);
                    // Inside the grip window the target eases toward the angle. Outside it the car
                    // slides, and the target is pulled into the band of half the window.
                    if (angle >= -maxAngle + centre && angle <= maxAngle + centre) {
                        int pull = FixedMath.mul(FixedMath.mul(steerRate, scaledStep), 65536 - throttleFactor) << 1;
                        if (steerTarget > steerAngle) {
                            target -= pull;
                            if (target < -maxAngle + centre) {
                                target = -maxAngle + centre;
                            }
                        } else if (steerTarget < steerAngle) {
                            target += pull;
                            if (target > maxAngle + centre) {
                                target = maxAngle + centre;
                            }
                        }
                    } else {
                        int pull = FixedMath.mul(FixedMath.mul(steerRate, scaledStep), throttleFactor) << 3;
                        // The slide sound plays once per slide, and only above speed 5.0.
                        if (!slipping && this.player.getSpeed() > 327680) {
                            canvas.playEffect(4);
                        }
                        slipping = true;
                        sliding = true;
                        if (steerTarget < (-maxAngle >> 1) + centre) {
                            target += pull;
                            if (target > (-maxAngle >> 1) + centre) {
                                target = (-maxAngle >> 1) + centre;
                            }
                        } else if (steerTarget > (maxAngle >> 1) + centre) {
                            target -= pull;
                            if (target < (maxAngle >> 1) + centre) {
                                target = (maxAngle >> 1) + centre;
                            }
                        } else {
                            int softPull = FixedMath.mul(FixedMath.mul(steerRate, scaledStep), 65536 - throttleFactor);
                            if (steerTarget > steerAngle) {
                                target -= softPull;
                                if (target < (-maxAngle >> 1) + centre) {
                                    target = (-maxAngle >> 1) + centre;
                                }
                            } else if (steerTarget < steerAngle) {
                                target += softPull;
                                if (target > (maxAngle >> 1) + centre) {
                                    target = (maxAngle >> 1) + centre;
                                }
                            }
                        }
                    }
                    steerTarget = target;
                }
                this.player.tick();

                // The lateral offset follows the steering target
                int frameStep = elapsedMs << 6;
                int carThrottle = player.getThrottle();
                int ratio = FixedMath.div(steerTarget, steerRange);
                int turn;
                // The quartered slow-motion delta is offset here by four times the throttle, so
                // the lateral response matches normal play.
                if (slowMotion) {
                    turn = FixedMath.mul(ratio, carThrottle << 2);
                } else {
                    turn = FixedMath.mul(ratio, carThrottle);
                }
                // Full steering at full throttle moves 2.0 across per second, half that while
                // drifting. Lateral speed and any kickback are added on top.
                int turnDelta = FixedMath.mul(FixedMath.mul(turn, 131072), frameStep);
                int oldLateral = player.getLateralPosition();
                int lateral;
                if (player.isDrifting()) {
                    lateral = oldLateral + (turnDelta >> 1);
                } else {
                    lateral = oldLateral + turnDelta;
                }
                lateral += FixedMath.mul(player.getLateralSpeed(), frameStep);
                if (kickback != 0) {
                    lateral += FixedMath.mul(kickback, frameStep);
                    if (kickback > 0) {
                        // Kickback decays by 0.3 per second toward 0.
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
                if (lateral < -maxLateral) {
                    lateral = -maxLateral;
                } else if (lateral > maxLateral) {
                    lateral = maxLateral;
                }
                // Lateral speed is recomputed from the clamped move, so pressing against the edge
                // leaves it at 0.
                player.setLateralSpeed(FixedMath.div(lateral - oldLateral, frameStep));
                player.setLateralPosition(lateral);
                // Running off the road (beyond ±boundsLimit, with autoSteer set) bumps the first
                // slot car that is no more than 3276 behind. This happens once per race; race
                // setup clears bonusSpawned.
                boolean offRoad = (lateral < -boundsLimit || lateral > boundsLimit) && autoSteer != 0;
                if (offRoad) {
                    player.setInputFlag(2048L);
                    if (opponentCount > 0 && !bonusSpawned) {
                        for (int i = 0; i < 8; i++) {
                            Car opponent = opponents[i];
                            if (opponent != null && opponent.getRelativeDistance() > -3276) {
                                opponent.bump();
                                bonusSpawned = true;
                                break;
                            }
                        }
                    }
                } else {
                    player.clearInputFlag(2048L);
                }

                // Attached-car state: in stage 1 the car must stay 0..6.0 ahead and within 0.4
                // along, or it is dropped. After 2000 ms it moves to stage 2 for 3000 ms, then
                // detaches.
                stateUpdate:
                if (stateTimer > 0) {
                    stateElapsed += elapsedMs;
                    stateTimer -= elapsedMs;
                    if (stateId == 1) {
                        int posX = pivotCar.getRelativeDistance();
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
                // Boost widens the fov to 79.0 over 1 s, once the intro flag is set, and restores
                // 75.0 over 3 s when it ends.
                if (this.player.isBoosting() && !boostFovWidened && introFlag > 0) {
                    boostFovWidened = true;
                    startFovChange(5177344, 1000);
                } else if (!this.player.isBoosting()) {
                    if (boostFovWidened) {
                        boostFovWidened = false;
                        startFovChange(4915200, 3000);
                    }
                    int level = boostLevel;
                    if (level < 6553600) {
                        // Charging only happens while not boosting. Sliding adds about 8.95 per
                        // second, and 3 s of throttle above 0.8 adds 10.0; the meter is capped at
                        // 100.0.
                        if (sliding) {
                            level += FixedMath.mul(586547, boostStep);
                        } else if (this.player.getThrottle() > 52428) {
                            fullThrottleTime += elapsedMs;
                            if (fullThrottleTime > 3000) {
                                level += 655360;
                                fullThrottleTime = 0;
                            }
                        } else {
                            fullThrottleTime = 0;
                        }
                        if (level > 6553600) {
                            level = 6553600;
                        }
                        boostLevel = level;
                    }
                } else {
                    // Boosting drains at the car's nitro stat per second and switches off at 0.
                    boostLevel -= FixedMath.mul(canvas.getCurNitro(), boostStep);
                    fullThrottleTime = 0;
                    if (boostLevel < 0) {
                        boostLevel = 0;
                        this.player.setBoosting(false);
                    }
                }
                int currentThrottle = this.player.getThrottle();
                boolean brakeOn = this.player.isBraking() || controller.isRunning();
                boolean boostOn = this.player.isBoosting();
                // The flame shows while boosting above 0.6 throttle, except while the fov is
                // returning to 75.0. The second flame needs more than 0.9.
                boolean flameOn = boostOn && (!fovChanging || targetFov != 4915200) && currentThrottle > 39321;
                boolean flameFull = flameOn && currentThrottle > 58982;
                if (boostOn && !boostLights.isRenderingEnabled()) {
                    boostLights.setRenderingEnable(true);
                } else if (!boostOn && boostLights.isRenderingEnabled()) {
                    boostLights.setRenderingEnable(false);
                }
                if (brakeOn && !brakeLights.isRenderingEnabled()) {
                    brakeLights.setRenderingEnable(true);
                } else if (!brakeOn && brakeLights.isRenderingEnabled()) {
                    brakeLights.setRenderingEnable(false);
                }
                if (flameOn && !flameNodeA.isRenderingEnabled()) {
                    flameNodeA.setRenderingEnable(true);
                    flameSlot.play(11, true, true);
                } else if (!flameOn && flameNodeA.isRenderingEnabled()) {
                    flameNodeA.setRenderingEnable(false);
                    flameSlot.stop();
                } else if (flameOn) {
                    flameSlot.advance(elapsedMs);
                }
                flameNodeB.setRenderingEnable(flameFull);
                if (brakeOn && controller.isRunning()) {
                    int frame = controller.getFrame();
                    Node[] parts = this.player.getNodes();
                    parts[17].animate(frame);
                    parts[18].animate(frame);
                }
                if (lowerFrame.isRunning()) {
                    int frame = lowerFrame.getFrame();
                    Node[] parts = this.player.getNodes();
                    parts[14].animate(frame);
                    parts[15].animate(frame);
                }
                if (flameSlot.isRunning()) {
                    int frame = flameSlot.getFrame();
                    flameNodeA.animate(frame);
                    flameNodeB.animate(frame);
                }

                // Direction indicators when the car is turned too far
                player.getRoadBend();
                int playerLateral = player.getLateralPosition();
                boolean leftOn = false;
                boolean rightOn = false;
                // Beyond the road edge above speed 1.875 the indicator on that side lights, and
                // both light past 19660 (0.3) over the edge.
                if (!player.isAirborne() && !player.crashed
                        && (playerLateral < -boundsLimit || playerLateral > boundsLimit)
                        && player.getSpeed() > 122880) {
                    if (playerLateral < -boundsLimit) {
                        int excess = -boundsLimit - playerLateral;
                        leftOn = true;
                        if (excess > 19660) {
                            rightOn = true;
                        }
                    } else {
                        int excess = playerLateral - boundsLimit;
                        rightOn = true;
                        if (excess > 19660) {
                            leftOn = true;
                        }
                    }
                }
                for (int i = 0; i < 2; i++) {
                    boolean on;
                    Animator slot;
                    Node node;
                    if (i == 1) {
                        on = rightOn;
                        slot = indicatorSlots[1];
                        node = indicatorNodes[1];
                    } else {
                        on = leftOn;
                        slot = indicatorSlots[0];
                        node = indicatorNodes[0];
                    }
                    int state = slot.animationId;
                    boolean running = slot.isRunning();
                    if (on) {
                        if (!running) {
                            // Indicator animation 5 starts, 4 loops and 6 ends. An ending
                            // animation is not restarted.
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
                // A direction change first zeroes the drift, which then grows 1.0 per second.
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

                int currentSpeed = player.getSpeed();
                if (currentSpeed > player.getBestSpeed()) {
                    player.setBestSpeed(currentSpeed);
                }
                if (tree.getCurrent() == 32 && currentSpeed == 0 && !player.hasFlag(1024L)) {
                    canvas.playSound(4, true);
                }
                // wasFast sets above 9.0 and clears below 1.0, so it does not flicker at a single
                // threshold.
                if (currentSpeed > 589824 && !wasFast && !boostFovWidened) {
                    wasFast = true;
                } else if (wasFast && currentSpeed < 65536) {
                    wasFast = false;
                }
            }
            if (lockTimer > 0) {
                lockTimer -= elapsedMs;
                // Any steering input ends the bend lock at once.
                if (hasFlag(1) || hasFlag(2)) {
                    lockTimer = 0;
                }
            }
        }
        if (padding > 0) {
            padding -= elapsedMs;
        }
        updateCamera(elapsedMs);
        sortByPosition();
        if (finishOrder != null && !this.player.hasFinished()) {
            sortRanking();
        }

        // Collisions between each car and the next ones in the list
        int count = cars.length;
        for (int index = 0; index < count; index++) {
            Car car = cars[index];
            if (car.isActive()) {
                if (!car.hasFlag(16L) && car.hasFlag(34359738368L) && !car.hasFlag(536870912L)) {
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
                        Car other = cars[otherIndex];
                        if (other.isActive() && other.hasFlag(34359738368L) && !other.hasFlag(536870912L)) {
                            boolean notify = true;
                            checked++;
                            boolean touching;
                            if (car.isCollidable() && other.isCollidable()) {
                                // Cheap checks come before the hitboxes are built: both cars at
                                // most 3.0 high, the other 0..2.4 ahead, and within 0.9 across.
                                if (car.getElevation() <= 196608 && other.getElevation() <= 196608) {
                                    int gap = car.forwardGap(other);
                                    if (gap <= 157286 && gap >= 0) {
                                        if (Math.abs(car.lateralOffsetTo(other)) > 58982) {
                                            touching = false;
                                        } else {
                                            computeHitbox(car, collisionA);
                                            computeHitbox(other, collisionB);
                                            touching = Footprint.intersects(collisionA, collisionB);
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
                                    if (car.isHeavy() || other.isHeavy() || other.hasFlag(2199023255552L)
                                            || car.hasFlag(2199023255552L)) {
                                        canvas.playEffect(6);
                                    }
                                    if (car.isHeavy() || other.isHeavy() || other.hasFlag(2199023255552L)
                                            || car.hasFlag(2199023255552L)) {
                                        canvas.vibrate();
                                    }
                                    collisionCooldown = 500;
                                }
                                // Contact with a flag-16 car: the car keeps (1 - damage) of its
                                // speed, and the other gets 1.1 times that new speed when damage
                                // is above 0. The player keeps full speed against a
                                // flag-2147483648 car.
                                if (other.hasFlag(16L)) {
                                    int model = other.type;
                                    notify = car.isPlayer()
                                            || car.hasFlag(1L) && !car.isPlayer() && model != 31 && model != 30;
                                    if (notify) {
                                        car.setCollided(true);
                                        other.setCollided(true);
                                        int damage = canvas.getOpponentSpeed(other.type);
                                        int keep = 65536 - damage;
                                        int transfer = damage > 0 ? 72089 : 0;
                                        if (car == player) {
                                            startShake(damage);
                                        }
                                        int speed = car.getSpeed();
                                        int newSpeed = car == player && other.hasFlag(2147483648L) ? speed
                                                : Math.max(0, FixedMath.mul(speed, keep));
                                        int otherSpeed = Math.max(0, FixedMath.mul(newSpeed, transfer));
                                        car.setSpeed(newSpeed);
                                        other.setSpeed(otherSpeed);
                                        if (damage > 32768) {
                                            car.react(6, 1);
                                        }
                                        if (damage > 0) {
                                            car.playAnimation(8, 128);
                                            other.breakDown();
                                        }
                                        int midLateral = car.getLateralPosition() + other.getLateralPosition() >> 1;
                                        spawnMissile(car.getSpeed(), car.getTrackPosition() + other.getTrackPosition() >> 1, midLateral);
                                    }
                                } else {
                                    boolean heavy = car.isHeavy() || other.isHeavy();
                                    int width = car.getWidth();
                                    int length = car.getLength();
                                    int carLateral = car.getLateralPosition();
                                    int otherWidth = other.getWidth();
                                    int otherLength = other.getLength();
                                    int otherLateral = other.getLateralPosition();
                                    int trackLength = terrain.getTotalLength();
                                    int lateralGap = other.getLateralPosition() - car.getLateralPosition();
                                    int trackGap = other.getTrackPosition() - car.getTrackPosition();
                                    int side = otherLateral > carLateral ? 1 : 0;
                                    boolean rival = car.isOpponent() || other.isOpponent();
                                    // Wrap the gap around the closed track
                                    if (Math.abs(trackGap) > trackLength >> 1) {
                                        if (trackGap > 0) {
                                            trackGap -= trackLength;
                                        } else {
                                            trackGap += trackLength;
                                        }
                                    }
                                    boolean involvesPlayer = car == player || other == player;
                                    car.setCollided(true);
                                    other.setCollided(true);
                                    Car victim;
                                    if (car.isPlayer()) {
                                        victim = other;
                                    } else {
                                        victim = car;
                                    }
                                    int severity;
                                    // Overlapping across but separated along the track counts as a
                                    // front or rear impact; anything else is a side impact.
                                    if (Math.abs(lateralGap) < width + otherWidth >> 1
                                            && Math.abs(trackGap) > length + otherLength >> 1) {
                                        // Front or rear impact
                                        int lateralA = car.getLateralPosition();
                                        int lateralB = other.getLateralPosition();
                                        int carReaction;
                                        int otherReaction;
                                        int carSide;
                                        int otherSide;
                                        if (Car.isOncoming(car, other)) {
                                            carReaction = 6;
                                            if (canvas.randomPercent() < 40) {
                                                otherReaction = 5;
                                            } else {
                                                otherReaction = 6;
                                            }
                                            carSide = lateralB > lateralA ? 1 : 0;
                                            if (other.type == 11) {
                                                if (other.getLane() == 2) {
                                                    otherSide = 0;
                                                } else {
                                                    otherSide = 1;
                                                }
                                            } else {
                                                otherSide = carSide;
                                            }
                                            if (car.hasFlag(2L) && other.getSpeed() > other.getTopSpeed() >> 2) {
                                                carReaction = 18;
                                            }
                                            if (other.hasFlag(2L) && car.getSpeed() > car.getTopSpeed() >> 2) {
                                                otherReaction = 18;
                                            }
                                            if (car.type != 32 && car.hasFlag(4L)) {
                                                if (other.type != 9 && other.type != 10
                                                        && other.getLane() == 1 && car.getSpeed() > 491520) {
                                                    carReaction = 11;
                                                }
                                            }
                                        } else {
                                            carReaction = 6;
                                            otherReaction = 7;
                                            carSide = lateralB < lateralA ? 1 : 0;
                                            otherSide = carSide == 0 ? 1 : 0;
                                            if (car.hasFlag(4L) && car.behavior != 5) {
                                                carReaction = 17;
                                            }
                                        }
                                        if (car.hasFlag(2199023255552L) || other.hasFlag(2199023255552L)) {
                                            carReaction = 7;
                                            otherReaction = 7;
                                            carSide = lateralB < lateralA ? 1 : 0;
                                            otherSide = carSide == 0 ? 1 : 0;
                                        }
                                        if (car.hasFlag(8388608L) || other.hasFlag(8388608L)) {
                                            if (car.hasFlag(8388608L)) {
                                                matchSpeed(car, other);
                                                carReaction = -1;
                                            }
                                            if (other.hasFlag(8388608L)) {
                                                matchSpeed(other, car);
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
                                        if (car == player) {
                                            int impact;
                                            if (Car.isOncoming(car, other)) {
                                                impact = speed + otherSpeed;
                                            } else {
                                                impact = speed - otherSpeed;
                                            }
                                            startShake(Math.min(65536, FixedMath.mul(impact, 8738)));
                                        }
                                        int newSpeed;
                                        int newOtherSpeed;
                                        if (!car.hasFlag(2199023255552L) && !other.hasFlag(2199023255552L)) {
                                            if (!car.hasFlag(8388608L) && !other.hasFlag(8388608L)) {
                                                // Head-on, the car drops to 0.1 of its speed and the
                                                // other is thrown back at the car's former speed.
                                                // From behind, the rear car drops to 0.9 of the
                                                // front car's speed, the front car gains 0.05 of the
                                                // rear's, and an AI car is pushed aside by up to
                                                // 3.3.
                                                if (Car.isOncoming(car, other)) {
                                                    newSpeed = FixedMath.mul(speed, 6553);
                                                    newOtherSpeed = -FixedMath.mul(speed, 65536);
                                                } else {
                                                    if (car == player) {
                                                        startShake(Math.min(65536, FixedMath.mul(speed - otherSpeed, 8738)));
                                                    }
                                                    newSpeed = Math.max(0, FixedMath.mul(otherSpeed, 58982));
                                                    newOtherSpeed = otherSpeed + Math.max(0, FixedMath.mul(speed, 3276));
                                                    if (other != player) {
                                                        int h1 = car.getLateralPosition();
                                                        int h2 = other.getLateralPosition();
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
                                                if (car.hasFlag(8388608L)) {
                                                    special = car;
                                                    hit = other;
                                                    hitSpeed = otherSpeed;
                                                } else {
                                                    special = other;
                                                    hit = car;
                                                    hitSpeed = speed;
                                                }
                                                // A flag-8388608 car bounces at 0.8 of the hit
                                                // speed, and the car it hit keeps 0.55 of its own.
                                                int bounce = FixedMath.mul(hitSpeed, 52428);
                                                int hitResult = FixedMath.mul(hitSpeed, 36044);
                                                int specialResult;
                                                if (Car.isOncoming(special, hit)) {
                                                    specialResult = -bounce;
                                                } else {
                                                    specialResult = bounce + FixedMath.mul(hitResult, 19660);
                                                }
                                                int h1 = special.getLateralPosition();
                                                int h2 = hit.getLateralPosition();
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
                                            if (car.hasFlag(2199023255552L)) {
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
                                            // Against a flag-2199023255552 car the lighter car
                                            // bounces back at -0.15 of its speed, and the heavier
                                            // one changes by 0.05 of it.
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
                                            int h1 = heavyCar.getLateralPosition();
                                            int h2 = lightCar.getLateralPosition();
                                            int force = FixedMath.clamp(26214, 144179, FixedMath.mul(lightSpeed, 10485));
                                            if (h1 < h2) {
                                                lightCar.setSideForce(lightCar.getLateralSpeed() + force);
                                            } else {
                                                lightCar.setSideForce(lightCar.getLateralSpeed() - force);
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
                                        // Same-direction impacts place the car ahead just clear of
                                        // the other's bumper, so the pair cannot stay overlapped
                                        // on the next frame.
                                        if (!Car.isOncoming(car, other)) {
                                            if (car.getTrackPosition() < other.getTrackPosition()) {
                                                other.setTrackPosition(car.getTrackPosition() + (car.getBumperOffset() + 6553));
                                                other.snapToTrack();
                                            } else {
                                                car.setTrackPosition(other.getTrackPosition() + (other.getBumperOffset() + 6553));
                                                car.snapToTrack();
                                            }
                                        }
                                    } else {
                                        // Side impact
                                        int roadBend = car.getRoadBend();
                                        int lateralA = car.getLateralPosition();
                                        int lateralB = other.getLateralPosition();
                                        int lateralSpeed = car.getLateralSpeed();
                                        int otherLateralSpeed = other.getLateralSpeed();
                                        int absLateral = Math.abs(lateralSpeed);
                                        int absOtherLateral = Math.abs(otherLateralSpeed);
                                        int lateralDiff = Math.abs(lateralSpeed - otherLateralSpeed);
                                        Car lowerCar;
                                        Car upperCar;
                                        if (lateralA > lateralB) {
                                            lowerCar = other;
                                            upperCar = car;
                                        } else {
                                            lowerCar = car;
                                            upperCar = other;
                                        }
                                        Car steeredInto = null;
                                        if (roadBend < 0) {
                                            steeredInto = lowerCar;
                                        } else if (roadBend > 0) {
                                            steeredInto = upperCar;
                                        }
                                        int level;
                                        // Impact level 0, 1 or 2 by the difference in lateral
                                        // speed: below 1.0, below 2.0, or more. The faster-moving
                                        // car gets one level less, and -1 means no reaction.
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
                                        // A 40% chance that the car being steered into, if faster
                                        // than 5.0, takes the hardest reaction.
                                        if (steeredInto != null && canvas.randomPercent() < 40
                                                && steeredInto.getSpeed() > 327680 && level < 2) {
                                            if (car == steeredInto) {
                                                carLevel = 2;
                                            } else {
                                                otherLevel = 2;
                                            }
                                        }
                                        if (car.hasFlag(8388608L)) {
                                            matchSpeed(car, other);
                                        } else if (other.hasFlag(8388608L)) {
                                            matchSpeed(other, car);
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

                                        int h1 = car.getLateralPosition();
                                        int h2 = other.getLateralPosition();
                                        Car opponent = car == this.player ? other : car;
                                        boolean withPlayer = car == this.player || other == this.player;
                                        boolean withRival = car.isOpponent() || other.isOpponent();
                                        boolean armored = opponent.isOpponent() && opponent.hasFlag(16777216L);
                                        // In a side contact between the player and a rival above
                                        // 1.875, the player is kicked away by 0.7, or 0.9 against
                                        // an armored rival.
                                        if (withPlayer && withRival) {
                                            int playerSpeed = player.getSpeed();
                                            int kick = 45875;
                                            if (armored) {
                                                kick = 58982;
                                            }
                                            int ownLateral = car == player ? h1 : h2;
                                            int theirLateral = car == player ? h2 : h1;
                                            if (playerSpeed > 122880) {
                                                if (ownLateral > theirLateral) {
                                                    kickback = kick;
                                                } else {
                                                    kickback = -kick;
                                                }
                                            }
                                        }
                                        int halfWidth = width >> 1;
                                        int otherHalfWidth = otherWidth >> 1;
                                        // The player stays where it is and the other car is moved
                                        // aside, unless the other is heavy and not armored.
                                        // Between two AI cars, the one nearer the player stays.
                                        if (h1 < h2) {
                                            if (car == player) {
                                                if (!armored && other.hasFlag(2199023255552L)) {
                                                    applySpacing(car, h1, halfWidth, other, otherHalfWidth, true);
                                                } else {
                                                    applySpacing(other, h2, otherHalfWidth, car, halfWidth, false);
                                                }
                                            } else if (other == player) {
                                                if (!armored && car.hasFlag(2199023255552L)) {
                                                    applySpacing(other, h2, otherHalfWidth, car, halfWidth, false);
                                                } else {
                                                    applySpacing(car, h1, halfWidth, other, otherHalfWidth, true);
                                                }
                                            } else {
                                                int playerLateral = player.getLateralPosition();
                                                if (Math.abs(playerLateral - h1) < Math.abs(playerLateral - h2)) {
                                                    applySpacing(car, h1, halfWidth, other, otherHalfWidth, true);
                                                } else {
                                                    applySpacing(other, h2, otherHalfWidth, car, halfWidth, false);
                                                }
                                            }
                                        } else if (car == player) {
                                            if (!armored && other.hasFlag(2199023255552L)) {
                                                applySpacing(car, h1, halfWidth, other, otherHalfWidth, false);
                                            } else {
                                                applySpacing(other, h2, otherHalfWidth, car, halfWidth, true);
                                            }
                                        } else if (other == player) {
                                            if (armored || !car.hasFlag(2199023255552L)) {
                                                applySpacing(car, h1, halfWidth, other, otherHalfWidth, false);
                                            } else {
                                                applySpacing(other, h2, otherHalfWidth, car, halfWidth, true);
                                            }
                                        } else {
                                            int playerLateral = player.getLateralPosition();
                                            if (Math.abs(playerLateral - h1) < Math.abs(playerLateral - h2)) {
                                                applySpacing(car, h1, halfWidth, other, otherHalfWidth, false);
                                            } else {
                                                applySpacing(other, h2, otherHalfWidth, car, halfWidth, true);
                                            }
                                        }
                                        car.setLateralSpeed(0);
                                        other.setLateralSpeed(0);
                                        if (involvesPlayer) {
                                            if (!rival && !heavy) {
                                                if (victim.getSpeed() > this.player.getTopSpeed() * 9 / 10) {
                                                    victim.react(16, 1);
                                                    victim.setInputFlag(137438953472L);
                                                    padding = 4500;
                                                    startAction(victim, 7);
                                                } else {
                                                    victim.react(15, side);
                                                    if (victim.getSpeed() > (this.player.getTopSpeed() << 3) / 10) {
                                                        padding = 2500;
                                                        victim.setInputFlag(274877906944L);
                                                    }
                                                }
                                            }
                                            if (victim.hasFlag(16777216L) && !rival && !heavy) {
                                                if (victim.getSpeed() > this.player.getTopSpeed() * 9 / 10
                                                        && !victim.hasFlag(262144L)) {
                                                    victim.react(canvas.randomPercent() < 50 ? 3 : 4, side);
                                                    padding = 4500;
                                                    victim.setInputFlag(137438953472L);
                                                    setActionState(victim, 3);
                                                } else if (victim.getSpeed() > this.player.getTopSpeed() * 7 / 10
                                                        && victim.getHealth() >= victim.getMaxHealth() * 10 / 100
                                                        && !victim.hasFlag(262144L)) {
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
                                            if (other.getTrackPosition() < car.getTrackPosition()) {
                                                rearHit = other.hasFlag(32L);
                                                if (car == this.player) {
                                                    if (other.hasFlag(16777216L)) {
                                                        car.applyDamage(severity, rearHit);
                                                    }
                                                } else if (!car.hasFlag(16777216L)) {
                                                    car.applyDamage(severity, rearHit);
                                                } else {
                                                    other.applyDamage(severity, rearHit);
                                                }
                                            } else {
                                                rearHit = car.hasFlag(32L);
                                                if (other == this.player) {
                                                    if (car.hasFlag(16777216L)) {
                                                        other.applyDamage(severity, rearHit);
                                                    }
                                                } else if (other.hasFlag(16777216L)) {
                                                    car.applyDamage(severity, rearHit);
                                                } else {
                                                    other.applyDamage(severity, rearHit);
                                                }
                                            }
                                        }
                                    }
                                    if (involvesPlayer) {
                                        spawnMissile(car.getSpeed(), car.getTrackPosition() + other.getTrackPosition() >> 1,
                                                carLateral + otherLateral >> 1);
                                    }
                                    Car hitCar = car == player ? other : car;
                                    if (hitCar != focusCar) {
                                        // A new collision partner becomes the focus car for 5000
                                        // ms. chaseCount steps 1, 3, 5 and then wraps to 1.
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
                                            startShake(4);
                                        } else {
                                            startShake(6);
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
                                // Near miss: the player at 6.0 or more, alongside within 0.3 and
                                // 0.7 of a car that is not flag-1 and not wrecked, with a closing
                                // speed above 6.0. It awards boost and shares the 500 ms collision
                                // cooldown.
                                if (car.isPlayer()) {
                                    if (other.hasFlag(1L) || other.isWrecked()) {
                                        nearMiss = false;
                                    } else if (car.getSpeed() >= 393216) {
                                        boolean alongside;
                                        if (car.isCollidable() && other.isCollidable()) {
                                            if (Math.abs(car.forwardGap(other)) > 19660) {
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
                                    addEnergy(1);
                                    collisionCooldown = 500;
                                }
                            }
                        }
                        distance++;
                    }

                    // Pick the cars to follow or overtake
                    int bestFollow = 0;
                    int bestOvertake = 0;
                    if (car.hasFlag(1L) && car.getElevation() < 196608
                            && (car.getFollowTarget() == null || car.getOvertakeTarget() == null) && car.hasFlag(14L)) {
                        // A lane-0 car scans forward through the whole list for cars from -0.9 to
                        // 6.4 ahead within 0.8 across. Other lanes look back at up to three flag-1
                        // cars.
                        if (car.getLane() == 0) {
                            int ahead = 0;
                            while (true) {
                                if (car.hasFlag(2L) && car.getFollowTarget() != null) {
                                    break;
                                }
                                int otherIndex = index + ahead + 1;
                                if (otherIndex >= count) {
                                    otherIndex -= count;
                                }
                                if (otherIndex == index) {
                                    break;
                                }
                                Car other = cars[otherIndex];
                                if (other.hasFlag(1L)) {
                                    int gap = car.forwardGap(other);
                                    int lateral = Math.abs(other.lateralOffsetTo(car));
                                    if (gap > -58982 && gap < 419430 && lateral < 52428) {
                                        if (car.hasFlag(12L)) {
                                            if (!other.hasFlag(12L) && !other.isPlayer()) {
                                                if (other.hasFlag(2L)) {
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
                                        } else if (car.hasFlag(2L)) {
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
                                Car other = cars[otherIndex];
                                if (other.hasFlag(1L)) {
                                    found++;
                                    int gap = other.forwardGap(car);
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

	/**
	 * Poses the player car: eases the body yaw toward playerOffset, adds sway, pitch and roll, and
	 * steers the wheels.
	 */
	private void posePlayerCar(int deltaTime) {
		// Same compensation as in advance: slow motion hands in a quartered delta, so the body
		// pose and wheel steer are scaled back to real time.
		if (slowMotion) {
			deltaTime <<= 2;
		}
		int scaledDelta = deltaTime << 6;
		playerYaw = FixedMath
				.normalize(FixedMath.atan2(player.getDirX(), player.getDirZ()));
		int offsetGap = (playerOffset - offset);
		// Eases 200 per ms from straight and 80 per ms otherwise, never past the target: a 16 ms
		// frame moves at most 3200 or 1280.
		int targetError = (offset == 0) ? 200 : 80;
		if (offsetGap < 0)
			targetError = -targetError;
		int correction = FixedMath.mul(targetError, deltaTime << 16);
		if ((targetError > 0 && correction > offsetGap)
				|| (targetError < 0 && correction < offsetGap))
			correction = offsetGap;
		offset += correction;
		int yaw = offset + player.getYawOffset();
		bodyYaw = FixedMath.normalize(playerYaw + yaw);
		Node[] children = player.getNodes();
		scratchTransform.setIdentity();
		GameCanvas.setOrientation(children[1], FixedMath.sin(bodyYaw), 0, 65536);
		progressTimer += FixedMath.mul(deltaTime, player.getSpeedScale()) << 9;
		// body sway from three cosine harmonics
		int sway = FixedMath.cos(progressTimer);
		sway = FixedMath.mul(sway, FixedMath.cos(progressTimer * 3));
		sway = FixedMath.mul(sway, FixedMath.cos(progressTimer / 5)) >> 8;
		int swayHeight;
		if (player.hasFlag(2048L)) {
			swayHeight = FixedMath.mul(sway, 131072);
		} else {
			swayHeight = FixedMath.mul(sway, 65536 - player.getPaintLevel());
		}
		GameCanvas.setTranslation(children[0], player.getX(), 0,
				player.getZ());
		GameCanvas.postTranslate(scratchTransform, 0,
				(player.getElevation() + swayHeight), 0);
		GameCanvas.postRotate(scratchTransform,
				FixedMath.sin(player.getPitchAngle()), 65536, 0, 0);
		if (!player.isPassive()) {
			int roll = player.getSwayOffset() + player.getBodyHeight();
			GameCanvas.postRotate(scratchTransform, FixedMath.sin(roll),
					0, 0, 65536);
			((Group) children[4]).setTransform(scratchTransform);
		}
		int steer = wheelSteer;
		int maxSteer;
		// While sliding the wheels countersteer against the slip, clamped to ±50.0. Otherwise they
		// turn at 100.0 per second up to 30.0, or 15.0 while spinning. Their sign runs opposite to
		// steerAngle.
		if (sliding) {
			int slip = (steerAngle - steerTarget) >> 2;
			int counterSteer = FixedMath.mul(slip, 0x140000);
			int offsetSine = FixedMath.sin(offset);
			steer = counterSteer - (offsetSine >> 1);
			steer = Math.max(-3276800, Math.min(3276800, steer));
		} else {
			maxSteer = (player.getSpinState() == 0) ? 0x1E0000 : 0x0F0000;
			if (hasFlag(1)) {
				steer = steer + FixedMath.mul(0x640000, scaledDelta);
				if (steer > maxSteer)
					steer = maxSteer;
			} else if (hasFlag(2)) {
				steer = steer - FixedMath.mul(0x640000, scaledDelta);
				if (steer < -maxSteer)
					steer = -maxSteer;
			} else {
				if (steer > 0) {
					steer = steer - FixedMath.mul(0x640000, scaledDelta);
					if (steer < 0)
						steer = 0;
				} else {
					steer = steer + FixedMath.mul(0x640000, scaledDelta);
					if (steer > 0)
						steer = 0;
				}
			}
		}
		GameCanvas.steerWheels(steer, children);
		wheelSteer = steer;
		int tilt = FixedMath.div(player.getPaintLevel(), 0x3333);
		if (tilt > 65536)
			tilt = 65536;
		tilt = -FixedMath.mul(0, tilt);
		int pitchValue = -FixedMath.sin(yaw);
		scratchTransform.setIdentity();
		GameCanvas.postRotate(scratchTransform, pitchValue, 0, 65536, 0);
		GameCanvas.postRotate(scratchTransform, tilt, 65536, 0, 0);
		pairGroups[0].setTransform(scratchTransform);
		pairGroups[1].setTransform(scratchTransform);
	}
	public final void stop() {
		b_ObstacleMinSpeed = false;
	}
	/**
	 * Takes the first inactive actor. It returns null when none is free or that actor refuses the
	 * sprite code, so callers must check for null. The car's nodes are added to the world here and
	 * removed in releaseCar.
	 */
	private Car spawnCar(int spriteCode, int slotId, int trackPosition, int lateral) {
		Car car = null;
		int freeIndex = -1;
		for (int idx = 0; idx < actors.length; idx++) {
			if (!actors[idx].isActive()) {
				freeIndex = idx;
				break;
			}
		}
		if (freeIndex == -1 || !actors[freeIndex].canAccept(spriteCode))
			return null;

		car = actors[freeIndex];

		if (slotId != -1) {
			car.setSlotIndex(slotId);
		}

		if (car.isPlayer()) {
			ModelSource models = canvas.getLoader();
			car.setBodyType(canvas.getCurNitro());
			car.setTrimType(canvas.getCurBrake());
			car.setRoofType(canvas.getCurAccel());
			car.setWheelType(canvas.getCurMass());
			car.setSpoilerType(canvas.getCurDrag());
			car.setExhaustType(canvas.getCurSteering());
			NodeFactory nodeFactory = canvas.getNodeFactory();
			car.setPaintHue(canvas.getCurHandling());
			car.setPaintSat(canvas.getCurTopSpeed());
			car.setPaintLum(canvas.getCurGrip());
			Node[] carNodes;
			// The player's node set is built once and reused for every race. The effect nodes are
			// detached and reparented onto it on each spawn.
			if (spriteNodes != null) {
				// the player's car nodes are built once and reused
				carNodes = spriteNodes;
				GameCanvas.setDetailLevel(0, carNodes);
			} else {
				int slotIndex = car.getSlotIndex();
				Node car1 = gridNodes[slotIndex][0];
				Node car2 = gridNodes[slotIndex][1];
				short nodeIndex = canvas.getCarOverlayModel(slotIndex);
				Node wheels = canvas.getLoader().loadNode(nodeIndex);
				GameCanvas.setTexture(wheels, models.loadImage(80));
				carNodes = canvas.buildCar(slotIndex, car1, car2, wheels, null,
						baseNode, null, mainNode, trimNode,
						frameNode, null, null, true);
				spriteNodes = carNodes;
			}
			if (carNodes[28] != null) {
				Animator animator;
				if ((animator = car.getAnimator()) == null) {
					animator = nodeFactory.createAnimator();
					car.attachAnimator(animator);
				}
				animator.node = carNodes[28];
				carNodes[28].setRenderingEnable(false);
				animator.reset();
				animator.play();
			}
			frontNode = carNodes[19];
			backNode = carNodes[20];
			Group g = null;
			if (carNodes[13] != null) {
				g = (Group) carNodes[13];
				g.setRenderingEnable(false);
			}
			boostLights = g;

			Group g2 = null;
			if (carNodes[16] != null) {
				g2 = (Group) carNodes[16];
				g2.setRenderingEnable(false);
			}
			brakeLights = g2;
			lowerFrame = nodeFactory.createAnimator();
			lowerFrame.play(7, true, true);
			controller = nodeFactory.createAnimator();
			controller.play(7, true, false);
			g = (Group) carNodes[4];
			g.addChild(GameCanvas.detach(flameNodeA));
			g.addChild(GameCanvas.detach(flameNodeB));
			g.addChild(GameCanvas.detach(lightNodeB));
			g.addChild(GameCanvas.detach(lightNodeA));
			g2 = (Group) carNodes[7];
			g2.addChild(GameCanvas.detach(pairGroups[0]));
			g2.addChild(GameCanvas.detach(pairGroups[1]));

			car.setNodes(carNodes);
		} else if (car.type == 5) {
			car.setBodyType(canvas.getCurNitro());
			car.setTrimType(canvas.getCurBrake());
			car.setRoofType(canvas.getCurAccel());
			car.setWheelType(canvas.getCurMass());
			car.setSpoilerType(canvas.getCurDrag());
			car.setExhaustType(canvas.getCurDownforce());

			Node[] carNodes = new Node[9];

			Node bodyNode = canvas.getLoader().loadNode(773);
			Image2D bodyTex = canvas.getLoader().loadImage(78);
			GameCanvas.setTexture(bodyNode, bodyTex);

			Node partA = canvas.getLoader().loadNode(1027);
			GameCanvas.setTexture(partA, bodyTex);
			Node partB = canvas.getLoader().loadNode(1028);
			GameCanvas.setTexture(partB, bodyTex);

			Image2D partTex = canvas.getLoader().loadImage(77);
			Node partC = canvas.getLoader().loadNode(1031);
			GameCanvas.setTexture(partC, partTex);

			Node partD = canvas.getLoader().loadNode(1050);
			GameCanvas.setTexture(partD, partTex);

			Group rootGroup = new Group();
			Group scaleGroup = new Group();
			Group bodyGroup = new Group();
			Group attachGroup = new Group();

			bodyGroup.addChild(bodyNode);
			scaleGroup.addChild(bodyGroup);
			rootGroup.addChild(scaleGroup);
			attachGroup.addChild(partD);

			carNodes[0] = rootGroup;
			carNodes[1] = scaleGroup;
			carNodes[2] = bodyGroup;
			carNodes[3] = bodyNode;
			carNodes[4] = partA;
			carNodes[5] = partB;
			carNodes[6] = partC;
			carNodes[8] = partD;
			carNodes[7] = attachGroup;
			GameCanvas.setTranslation(carNodes[4], 0, 393216, 0);
			GameCanvas.setTranslation(carNodes[5], -13107, 334233, -1058406);
			bodyGroup.addChild(partA);
			bodyGroup.addChild(partB);
			if (car.getVariant() == 1) {
				bodyGroup.addChild(partC);
			}
			bodyGroup.addChild(attachGroup);

			NodeFactory nodeFactory = canvas.getNodeFactory();
			if (carNodes[7] != null) {
				Animator animator;
				if ((animator = car.getAnimator()) == null) {
					animator = nodeFactory.createAnimator();
					car.attachAnimator(animator);
				}
				animator.node = carNodes[7];
				carNodes[7].setRenderingEnable(false);
				animator.reset();
				animator.play();
			}
			GameCanvas.setScaleF(carNodes[1], 0.128f);

			GameCanvas.setDefaultScale(carNodes[3]);
			GameCanvas.setDefaultScale(carNodes[4]);
			GameCanvas.setDefaultScale(carNodes[5]);
			GameCanvas.setDefaultScale(carNodes[6]);
			GameCanvas.setDefaultScale(carNodes[8]);
			car.setNodes(carNodes);
		} else if (car.hasFlag(1L)) {
			car.setBodyType(canvas.getCurNitro());
			car.setTrimType(canvas.getCurBrake());
			car.setRoofType(canvas.getCurAccel());
			car.setWheelType(canvas.getCurMass());
			car.setSpoilerType(canvas.getCurDrag());
			car.setExhaustType(canvas.getCurDownforce());
			NodeFactory nodeFactory = canvas.getNodeFactory();
			car.setPaintHue(canvas.getCurHandling());
			car.setPaintSat(canvas.getCurTopSpeed());
			car.setPaintLum(canvas.getCurGrip());

			int slotIndex = car.getSlotIndex();
			Node[] carNodes = null;
			// Flag-1 cars borrow pooled node sets: flag 4 takes from the overlay pool, other free
			// cars from the base pool, and fixed cars or type 32 from the pool of their kind.
			if (!car.isFixed() && car.type != 0x20) {
				if (car.hasFlag(4L)) {
					carNodes = takeOverlayNodes();
				} else {
					carNodes = takeBaseNodes();

					boolean lightsOn = car.getLightState() != 0;
					carNodes[21].setRenderingEnable(lightsOn);
					carNodes[22].setRenderingEnable(lightsOn);

					lightsOn = car.getLightState() != 1;
					carNodes[19].setRenderingEnable(lightsOn);
					carNodes[20].setRenderingEnable(lightsOn);
				}
			} else {
				carNodes = takeFromPool(slotIndex);
			}
			if (carNodes[13] != null) {
				carNodes[13].setRenderingEnable(false);
			}
			if (carNodes[16] != null) {
				carNodes[16].setRenderingEnable(false);
			}
			if (carNodes[28] != null) {
				Animator animator;
				if ((animator = car.getAnimator()) == null) {
					animator = nodeFactory.createAnimator();
					car.attachAnimator(animator);
				}
				animator.node = carNodes[28];
				carNodes[28].setRenderingEnable(false);
				animator.reset();
				animator.play();
			}
			car.setNodes(carNodes);
		} else if (car.hasFlag(4194304L)) {
			Node[] carNodes = new Node[2];
			Group carGroup = new Group();
			Group bodyGroup = new Group();
			carGroup.addChild(bodyGroup);
			carNodes[0] = carGroup;
			carNodes[1] = bodyGroup;
			car.setNodes(carNodes);
		} else if (car.hasFlag(68719476736L)) {
			Node[] carNodes = new Node[4];
			Node backPart = canvas.getLoader().loadNode(1034);
			Image2D tex = canvas.getLoader().loadImage(77);
			GameCanvas.setTexture(backPart, tex);
			carNodes[3] = backPart;
			Node frontPart = canvas.getLoader().loadNode(1033);
			GameCanvas.setTexture(frontPart, tex);
			carNodes[2] = frontPart;
			Group carGroup = new Group();
			Group bodyGroup = new Group();
			carGroup.addChild(bodyGroup);
			bodyGroup.addChild(carNodes[3]);
			bodyGroup.addChild(carNodes[2]);
			carNodes[0] = carGroup;
			carNodes[1] = bodyGroup;
			GameCanvas.resetBodyScale(carNodes);
			car.setNodes(carNodes);
			LevelScene.showFront(carNodes);
		} else {
			Node[] carNodes = new Node[2];
			int modelId = car.getSlotIndex();
			modelId = canvas.getOpponentCar(modelId);
			Node bodyNode = canvas.getLoader().loadNode(modelId);
			Group carGroup = new Group();
			Group bodyGroup = new Group();
			bodyGroup.addChild(bodyNode);
			carGroup.addChild(bodyGroup);
			GameCanvas.setTexture(bodyNode, overlayImage);
			carNodes[0] = carGroup;

			carNodes[1] = bodyGroup;
			bodyNode.setScale(0.1f, 0.1f, 0.1f);
			car.setNodes(carNodes);
		}

		Node[] nodes = null;
		if ((nodes = car.getNodes()) != null && nodes[0] != null) {
			GameCanvas.setupAppearance(nodes[0], 8);
			world.addChild(nodes[0]);
		}
		car.setPosition(trackPosition, lateral);

		{
			switch (spriteCode) {
			case 6:
				car.setShape((short) 1);
				break;
			default:
				break;
			}
		}
		// Fixed cars become active as soon as they are placed with a lateral of 0 or more.
		if (car.isFixed() && lateral >= 0)
			car.activate();
		return car;
	}
	/**
	 * Removes the car's nodes from the world. An AI flag-1 car also gives its node set back to
	 * whichever pool owns that exact array.
	 */
	public final void releaseCar(Car car) {
		Node[] nodes = null;
		if ((nodes = car.getNodes()) != null && nodes[0] != null) {
			world.removeChild(nodes[0]);
			if (car.hasFlag(1L) && car != player) {
				// give the nodes back to whichever pool they came from
				int poolIndex = -1;
				for (int idx = 0; idx < basePool.length; idx++) {
					if (nodes == basePool[idx]) {
						poolIndex = idx;
						break;
					}
				}
				if (poolIndex != -1) {
					basePoolInUse[poolIndex] = false;
					return;
				}
				for (int idx = 0; idx < typedPool.length; idx++) {
					if (nodes == typedPool[idx]) {
						poolIndex = idx;
						break;
					}
				}
				if (poolIndex != -1) {
					typedPoolInUse[poolIndex] = false;
					return;
				}
				for (int idx = 0; idx < overlayPool.length; idx++) {
					if (nodes == overlayPool[idx]) {
						poolIndex = idx;
						break;
					}
				}
				if (poolIndex != -1) {
					overlayPoolInUse[poolIndex] = false;
				}
				return;
			}
		}
	}
	/**
	 * Builds every pooled node set up front. Typed sets come first, in the order hazards, grid
	 * opponents, then extra cars other than 7 and 8, with typedPoolKinds recording each kind. Next
	 * come at least 2 overlay sets when any are needed, then base sets: opponent count + type 9
	 * markers + type 10 markers + 1 spare, each of a kind from Car.pickKind.
	 */
	private void buildNodePools() {
		int poolSize = 0, next;
		int rivalCount = 0;
		byte[] shapes = canvas.currentExtraCars();
		byte[] counts = canvas.currentExtraCarCounts();
		for (int idx = 0; idx < shapes.length; idx++) {
			if (shapes[idx] == 7
					|| shapes[idx] == 8)
				continue;
			rivalCount += counts[idx];
		}
		int[] opponents = canvas.currentGridOpponents();
		poolSize = rivalCount + opponents.length;
		int[] hazards = canvas.currentHazardCars();
		poolSize += hazards.length;
		Node[][] frontPool = new Node[poolSize][];
		typedPool = frontPool;
		typedPoolInUse = new boolean[poolSize];
		typedPoolKinds = new int[poolSize];
		for (int c = 0; c < hazards.length; c++) {
			int kind = hazards[c];
			typedPoolKinds[c] = kind;
			Node car1 = gridNodes[kind][0];
			Node car2 = gridNodes[kind][1];
			Node wheels = gridNodes[kind][2];
			Node spoiler = baseNode;
			short nodeIndex = canvas.getCarOverlayModel(kind);
			Node body = canvas.getLoader().loadNode(nodeIndex);
			GameCanvas.setTexture(body, overlayImage);
			frontPool[c] = canvas.buildCar(kind, car1, car2, body, wheels, spoiler, null, mainNode, this.trimNode, frameNode, null, null, true);
			typedPoolInUse[c] = false;
		}
		next = hazards.length;
		for (int c = 0; c < opponents.length; c++) {
			int kind = opponents[c];
			typedPoolKinds[next] = kind;
			Node car1 = gridNodes[kind][0];
			Node car2 = gridNodes[kind][1];
			Node wheels = gridNodes[kind][2];
			Node spoiler = baseNode;
			short nodeIndex = canvas.getCarOverlayModel(kind);
			Node body = canvas.getLoader().loadNode(nodeIndex);
			GameCanvas.setTexture(body, overlayImage);
			frontPool[next] = canvas.buildCar(kind, car1, car2, body, wheels, spoiler, null, mainNode, this.trimNode, frameNode, null, null, true);
			typedPoolInUse[next] = false;
			next++;
		}
		for (int idx = 0; idx < shapes.length; idx++) {
			if (shapes[idx] == 7
					|| shapes[idx] == 8)
				continue;
			for (int c = 0; c < counts[idx]; c++) {
				byte kind = shapes[idx];
				typedPoolKinds[next] = kind;
				Node car1 = gridNodes[kind][0];
				Node car2 = gridNodes[kind][1];
				Node wheels = gridNodes[kind][2];
				Node spoiler = baseNode;
				short nodeIndex = canvas.getCarOverlayModel(kind);
				Node body = canvas.getLoader().loadNode(nodeIndex);
				GameCanvas.setTexture(body, overlayImage);
				frontPool[next] = canvas.buildCar(kind, car1, car2, body, wheels, spoiler, null, mainNode, this.trimNode, frameNode, null, null, true);
				typedPoolInUse[next] = false;
				next++;
			}
		}

		int overlayCount = totalItems;

		if (overlayCount > 0) {
			overlayCount = Math.max(2, overlayCount);
		}
		Node[][] overlays = new Node[overlayCount][];
		overlayPool = overlays;
		overlayPoolInUse = new boolean[overlays.length];
		int overlayKind = 7;

		if (canvas.currentTrailerCount() > 0) {
			overlayKind = 8;
		}

		Node car1 = gridNodes[overlayKind][0];
		Node car2 = gridNodes[overlayKind][1];
		Node wheels = gridNodes[overlayKind][2];
		for (int c = 0; c < overlays.length; c++) {
			overlays[c] = canvas.buildCar(overlayKind, car1, car2, null, wheels,
					this.baseNode, null, mainNode, this.trimNode, frameNode, null,
					overlayKind != 8 ? headNode : null,
					true);
			overlayPoolInUse[c] = false;
		}

		poolSize = canvas.currentOpponentCount() + GameCanvas.countByte(9, markerTypes) + (GameCanvas.countByte(10, markerTypes) + 1);
		Node[][] bases = new Node[poolSize][];
		basePool = bases;
		basePoolInUse = new boolean[bases.length];
		for (int j = 0; j < bases.length; j++) {
			int kind = Car.pickKind();
			car1 = gridNodes[kind][0];
			car2 = gridNodes[kind][1];
			wheels = gridNodes[kind][2];
			Node spoiler = roofNode;
			bases[j] = canvas.buildCar(kind, car1, car2,
					null, wheels, this.baseNode,
					spoiler, mainNode, this.trimNode, frameNode, null, null, false);
			basePoolInUse[j] = false;
		}
	}
	private Node[] takeFromPool(int kind) {
		for (int idx = 0; idx < typedPool.length; idx++) {
			if (typedPoolKinds[idx] == kind && !typedPoolInUse[idx]) {
				typedPoolInUse[idx] = true;
				GameCanvas.setDetailLevel(0, typedPool[idx]);
				return typedPool[idx];
			}
		}
		return null;
	}
	private Node[] takeOverlayNodes() {
		for (int c = 0; c < overlayPool.length; c++) {
			if (!overlayPoolInUse[c]) {
				overlayPoolInUse[c] = true;
				GameCanvas.setDetailLevel(0, overlayPool[c]);
				return overlayPool[c];
			}
		}
		return null;
	}
	private Node[] takeBaseNodes() {
		for (int c = 0; c < basePool.length; c++) {
			if (!basePoolInUse[c]) {
				basePoolInUse[c] = true;
				GameCanvas.setDetailLevel(0, basePool[c]);
				return basePool[c];
			}
		}
		return null;
	}
	/**
	 * Number of free base sets; tickLogic stops spawning traffic when it reaches 0.
	 */
	private int countFreeBase() {
		int free = 0;
		for (int idx = 0; idx < basePool.length; idx++) {
			free += (basePoolInUse[idx]) ? 0 : 1;
		}
		return free;
	}
	public static void showFront(Node[] nodes) {
		nodes[2].setRenderingEnable(true);
		nodes[3].setRenderingEnable(false);
	}
	public static void showBack(Node[] nodes) {
		nodes[2].setRenderingEnable(false);
		nodes[3].setRenderingEnable(true);
	}

	/**
	 * A random value in [low, high] divided by the traffic count through baseLevel. scaledSpeed
	 * does the same for distances.
	 */
	private final int scaledPower(int low, int high) {
		return FixedMath.mul(canvas.randomBetween(low, high), baseLevel);
	}

	private final int scaledSpeed(int low, int high) {
		return FixedMath.mul(canvas.randomBetween(low, high), baseLevel);
	}

	private int rawPower(int low, int high) {
		return canvas.randomBetween(low, high);
	}

   /**
    * Updates every active actor. It also counts laps and finishes, checks speed traps and time
    * gates, finds the nearest cars around the player, and runs the pursuit meter.
    */
   private final void updateActors(int dt) {
      Car nearestAhead = null;
      Car nearestBehind = null;
      Car racerAhead = null;
      Car racerBehind = null;
      int aheadDistance = Integer.MAX_VALUE;
      int behindDistance = Integer.MIN_VALUE;
      int racerAheadDistance = Integer.MAX_VALUE;
      int racerBehindDistance = Integer.MIN_VALUE;
      leftBlocked = false;
      nearGoalBehind = false;
      for (int i = 0; i < actors.length; i++) {
         Car actor;
         if ((actor = actors[i]).isActive()) {
            int previous = actor.previousPosition();
            actor.update(dt);
            if (actor.isActive()) {
               if (actor.isOpponent()) {
                  if (actor.lapsCompleted() >= 2 && (flags & 2) != 0) {
                     if (actor.finishTimer < 1500) {
                        actor.finishTimer += dt;
                     }
                  } else if (actor.lapsCompleted() > 0 && (flags & 2) == 0 && actor.finishTimer < 1500) {
                     actor.finishTimer += dt;
                  }
               }
               if (actor.finishTimer >= 1500) {
                  actor.setThrottle(0);
               }
               int position = actor.getTrackPosition();
               // Lap and finish checks pause during scripted sequences.
               if (!cutsceneOn) {
                  // a lap is counted when the position wraps past the line, or when the finish distance is reached
                  if (lapsToFinish > 0 && actor.isRacer() && !actor.hasFinished()
                        && ((flags & 1) != 0 && actor.isLapArmed() && previous > position + 1310720
                        || (flags & 2) != 0 && position >= finishPosition)) {
                     actor.countLap();
                     actor.setLapArmed(false);
                     int mode = LevelScene.mode;
                     int laps = actor.lapsCompleted();
                     boolean isPlayer = actor == player;
                     if (mode == 1 && actor.isOpponent() && player.isRacing()) {
                        switch (actor.getCharacterId()) {
                           case 10:
                              laneBlocked[0] = true;
                              break;
                           case 11:
                              laneBlocked[1] = true;
                              break;
                           case 12:
                              laneBlocked[2] = true;
                              break;
                           default:
                              break;
                        }
                     }
                     int lapTime = actor.lapTime();
                     if (laps > 0) {
                        actor.setTotalTime(actor.totalTime() + lapTime);
                        actor.resetLapTime();
                     }
                     if ((mode != 3 || mode != 7 || mode != 6) && laps >= lapsToFinish) {
                        actor.markFinished();
                     }
                     if (isPlayer && laps != 0 && (mode != 3 || mode != 7 || mode != 6)) {
                        if (bestLapTime <= 0 || lapTime < bestLapTime) {
                           bestLapTime = lapTime;
                        }
                        if (actor.hasFinished()) {
                           if (finishOrder != null) {
                              sortRanking();
                           }
                           finishGap = finishOrder != null && finishOrder[racerCount - 1] == player && racerBehindGap != -2147483647
                                 ? -racerBehindGap >> 14 : 0;
                           switch (mode) {
                              case 3:
                              case 6:
                              case 7:
                                 break;
                              case 4:
                              case 5:
                                 if (tree.cursor == 32) {
                                    setModeFlag(finishGap > 0);
                                    TextBuffer message = listener.newBuffer();
                                    listener.append(listener.getText(198));
                                    cooldownTimer = 0;
                                    showMessage(message);
                                    tree.scheduleMove(34);
                                 }
                                 break;
                              default:
                                 clearObstacles();
                                 break;
                           }
                        }
                        if (mode == 1) {
                           if (computeMedal() == -1) {
                              tree.scheduleMove(35);
                           } else {
                              tree.scheduleMove(34);
                           }
                        } else if (mode == 2) {
                           if (computeMedal() == -1) {
                              tree.scheduleMove(35);
                           } else {
                              tree.scheduleMove(34);
                           }
                        }
                     } else if (!isPlayer && actor.hasFinished() && tree.cursor == 32) {
                        switch (mode) {
                           case 4:
                           case 5:
                              {
                                 setModeFlag(false);
                                 TextBuffer message = listener.newBuffer();
                                 listener.append(listener.getText(197));
                                 cooldownTimer = 0;
                                 showMessage(message);
                                 tree.scheduleMove(35);
                                 break;
                              }
                           default:
                              break;
                        }
                     }
                  }
                  if (previous > position << 1 || (flags & 2) != 0) {
                     actor.commitPosition();
                  }
                  if (!actor.isLapArmed() && actor.isRacing() && actor.getSegment() > 2) {
                     actor.setLapArmed(true);
                  }
               }
               if (speedTraps == null && timeGates == null) {
                  if (speedTraps == null && timeGates == null && actor.isPlayer()) {
                     posePlayerCar(dt);
                  }
               } else {
                  // gates are crossed between the previous and the current position
                  if (actor.isPlayer() && mode == 1) {
                     idleTime += dt;
                     idleTime = idleTime > 200 ? -200 : idleTime;
                     int[] states = trapPoints[0];
                     for (int g = 0; g < speedTraps.length; g++) {
                        if (states[g] <= 0) {
                           // Speed traps warn 25.0 before the marker and score at 2.0 before it,
                           // once per trap while its entry is still 0 or less.
                           int warnAt = markerPositions[speedTraps[g]] - 1638400;
                           if (previous < warnAt && position >= warnAt) {
                              showDialog(265, true, false);
                           }
                           int passAt = markerPositions[speedTraps[g]] - 131072;
                           if (previous < passAt && position >= passAt) {
                              awardPoints(g, actor.getSpeed(), actor);
                           }
                        }
                     }
                     posePlayerCar(dt);
                  } else if (actor.isPlayer() && mode == 2) {
                     idleTime += dt;
                     idleTime = idleTime > 200 ? -200 : idleTime;
                     boolean[] passed = extraFlags;
                     for (int g = 0; g < extraFlags.length; g++) {
                        boolean done = passed[g];
                        timeWarning = false;
                        if (!done) {
                           if (timeLeftMs / 1000 <= 0) {
                              clearObstacles();
                           }
                           if (timeLeftMs / 1000 <= 10) {
                              timeWarning = true;
                              TextBuffer message = listener.newBuffer();
                              listener.appendNumber(timeLeftMs / 1000);
                              listener.append(listener.getText(54));
                              showMessageTimed(message, false);
                           }
                           int warnAt = timeGatePositions[timeGates[g]] - 1638400;
                           if (previous < warnAt && position >= warnAt && !timeWarning && !muteGates) {
                              showDialog(267, true, false);
                           }
                           int passAt = timeGatePositions[timeGates[g]] - 131072;
                           if (previous < passAt && position >= passAt) {
                              // Passing a gate adds the remaining time to the next allowance: 3000
                              // ms left with a next allowance of 15000 ms gives 18000 ms.
                              if (g + 1 < gateBonuses.length) {
                                 gateBonuses[g + 1] = gateBonuses[g + 1] + timeLeftMs;
                                 timeLeftMs = gateBonuses[g + 1];
                              }
                              extraFlags[g] = true;
                              timeWarning = false;
                              canvas.vibrate();
                              currentIndex++;
                              if (!muteGates) {
                                 TextBuffer message = listener.newBuffer();
                                 listener.appendNumber(timeLeftMs / 1000);
                                 listener.append(new TextBuffer(" "));
                                 listener.append(listener.getText(53));
                                 cooldownTimer = 0;
                                 showMessage(message);
                              }
                           }
                        }
                     }
                     posePlayerCar(dt);
                  }
                  if (actor.isOpponent() && mode == 1) {
                     int[] states = trapPoints[actor.racerIndex()];
                     for (int g = 0; g < speedTraps.length; g++) {
                        if (states[g] <= 0) {
                           int passAt = markerPositions[speedTraps[g]] - 131072;
                           if (previous < passAt && position >= passAt) {
                              awardPoints(g, actor.getSpeed(), actor);
                           }
                        }
                     }
                  }
                  actor.commitPosition();
               }
               if (!actor.isPlayer()) {
                  int relative = actor.getRelativeDistance();
                  int lateral = Math.abs(actor.getLateralPosition());
                  if (!actor.isRangeLocked()) {
                     // Cars within 16.0 of the centre line are in range; scripted sequences keep
                     // all of them in range.
                     actor.setInRange(lateral < 1048576 || cutsceneOn);
                  }
                  if (actor.hasFlag(4L)) {
                     if (relative >= 0 && (relative < aheadDistance || nearestAhead == null)) {
                        nearestAhead = actor;
                        aheadDistance = relative;
                     } else if (relative < 0 && (relative > behindDistance || nearestBehind == null)) {
                        nearestBehind = actor;
                        behindDistance = relative;
                     }
                  }
                  if (actor.isRacer()) {
                     if (relative >= 0 && (relative < racerAheadDistance || racerAhead == null)) {
                        racerAhead = actor;
                        racerAheadDistance = relative;
                     } else if (relative < 0 && (relative > racerBehindDistance || racerBehind == null)) {
                        racerBehind = actor;
                        racerBehindDistance = relative;
                     }
                     // While slot cars chase the player in mode 3, racers far off the road are
                     // removed and the rest are frozen in state 11.
                     if (mode == 3 && opponentCount > 0) {
                        if (lateral > 1048576) {
                           actor.setInRange(false);
                           actor.deactivate();
                        } else {
                           actor.setCollidable(false);
                           actor.setState((short) 11);
                           actor.setInputFlag(128L);
                        }
                     }
                  }
                  if (canvas.currentGoalLimit() > 0 && counter >= canvas.currentGoalLimit() && actor.type == 4) {
                     if (lateral > 1048576) {
                        actor.setInRange(false);
                        actor.deactivate();
                        if (mode == 7) {
                           if (counter + 1 >= canvas.currentGoalLimit()) {
                              tree.scheduleMove(34);
                              resetCameraPosition();
                              showDialog(195, true, false);
                           } else {
                              tree.scheduleMove(35);
                              showDialog(196, true, false);
                           }
                        }
                     } else {
                        actor.setCollidable(false);
                        actor.setState((short) 11);
                        actor.setInputFlag(128L);
                     }
                  }
                  // These flags keep tickLogic from spawning on top of a flag-1 car within 1.0 of
                  // the 19.0-ahead or 1.0-behind spawn points.
                  if (actor.hasFlag(1L)) {
                     if (relative > 0) {
                        if (Math.abs(relative - 1245184) < 65536) {
                           leftBlocked = true;
                        }
                     } else if (Math.abs(relative + 65536) < 65536) {
                        nearGoalBehind = true;
                     }
                  }
                  // Flag-2147483648 cars more than 38.0 behind are removed.
                  if (actor.hasFlag(2147483648L) && relative < -2490368) {
                     if (target == actor) {
                        target = null;
                     }
                     actor.deactivate();
                  }
                  if (!this.player.crashed && actor.hasFlag(2147483648L) && relative < 0 && actor.hasFlag(536870912L)) {
                     actor.clearInputFlag(536870912L);
                  }
               }
               actor.setUpdated(false);
            }
         }
      }
      if (canvas.currentCopLevel() == 0) {
         if (opponentCount <= 0) {
            if (braking) {
               braking = false;
            }
         } else {
            int factor;
            // The meter rises at the pursuit rate per second while the player is under 3/4 of top
            // speed, and falls at rate / 0.6 per second above it. With the default rate of 2.0, a
            // 16 ms frame adds about 2097.
            int rate = (factor = canvas.getPursuitRate(canvas.getEventIndex())) != 0 ? factor : 131072;
            Car target;
            if (nearestBehind != null && nearestAhead != null) {
               target = Math.abs(nearestBehind.getRelativeDistance()) < Math.abs(nearestAhead.getRelativeDistance()) ? nearestBehind : nearestAhead;
            } else if (nearestBehind != null) {
               target = nearestBehind;
            } else {
               target = nearestAhead;
            }
            if (target != null) {
               if (player.getSpeed() < player.getTopSpeed() * 3 / 4) {
                  addProgress(dt * rate / 1000);
               } else {
                  addProgress(-(dt * rate / 600));
               }
               // Cars within 3.0 across and 2.0 along turn on the close-pursuit alert drawn on the
               // minimap.
               boolean close = player != null && target != null
                     ? !player.isPlayer() && !target.isPlayer() ? false
                     : Math.abs(player.lateralOffsetTo(target)) > 196608 ? false : Math.abs(player.forwardGap(target)) <= 131072 : false;
               if (braking != close) {
                  braking = close;
               }
               if (player.getSpeed() < 163840 && Math.abs(target.getRelativeDistance()) < 196608) {
                  addProgress(dt * rate / 300);
               }
               if (panOffset >= 10485760) {
                  tree.scheduleMove(36);
               } else if (panOffset <= -10485760) {
                  setAirborne(true);
               }
               if (opponentCount >= 2) {
                  for (int i = 0; i < actors.length; i++) {
                     Car other;
                     // With two or more chasers, flag-4 cars more than 10.0 behind are dropped.
                     // The nearest one behind is kept only while no chaser is ahead. Mode 3 keeps
                     // them all.
                     if ((other = actors[i]).isActive() && other.hasFlag(4L) && other.getRelativeDistance() < -655360
                           && (other != nearestBehind || nearestAhead != null) && mode != 3) {
                        removeSlot(other);
                        other.deactivate();
                     }
                  }
               }
            }
         }
      }
      this.nearestAhead = nearestAhead;
      this.nearestBehind = nearestBehind;
      farthestAhead = racerAhead;
      farthestBehind = racerBehind;
      racerBehindGap = racerBehindDistance;
   }

   private void updateBackgroundActors(int dt) {
      for (int i = 0; i < actors.length; i++) {
         Car actor;
         if ((actor = actors[i]).isActive() && actor.hasFlag(4194304L)) {
            actor.update(dt);
         }
      }
   }

   public final void spawnBonus(int segment, int offset, int value) {
      if (target == null) {
         showDialog(264, true, true);
         target = spawnCar(31, -1, segment, offset);
         target.setVariant(value);
         setActionState(target, 6);
         sortByPosition();
      }
   }

   public final void addTraffic() {
      liveTrafficCount++;
   }

   public final void removeTraffic() {
      liveTrafficCount--;
   }

   public final void addObstacle() {
      obstacleCount++;
   }

   public final void removeObstacle() {
      obstacleCount--;
   }

   public final void addRacer() {
      racerCount++;
   }

   public final void removeRacer() {
      racerCount--;
   }

   public final void beginOverride() {
      overrideCount++;
      activeFlags |= 1;
   }

   public final void endOverride() {
      overrideCount--;
      if (overrideCount <= 0) {
         activeFlags = defaultFlags;
      }
   }

   /**
    * Spawns type-4 mission cars 19.0 ahead as distance is driven, above speed 3.75 and when the
    * spot is clear. At most goal + 2 are ever spawned, and never more than 2 ahead of the count
    * achieved.
    */
   private void updateTrafficSpawning(int dt) {
      int scaledDt = dt << 6;
      int position = player.getTrackPosition();
      int speed;
      int travelled = FixedMath.mul(speed = player.getSpeed(), scaledDt);
      PathSpline track;
      int segment = (track = player.getSpline()).wrapOffset(position + 1245184);
      int flags = track.getFlagB(track.findSegment(segment));
      boolean clear = !leftBlocked && (flags & 2) == 0;
      spawnCountdown -= travelled;
      if (clear && speed > 245760) {
         int target = canvas.currentGoalLimit();
         if (spawnCountdown <= 0) {
            if (actionTimer >= 0) {
               actionTimer -= dt;
            }
            if (spawnTotal <= target + 2 && spawnTotal - counter <= 2) {
               GameCanvas.collectGarbage();
               int offset = canvas.randomBetween(0, rangeLimit);
               spawnedCount++;
               spawnCar(4, -1, segment, offset).setState((short) 3);
               spawnedCount++;
               spawnTotal++;
               // Re-rolling hazard A keeps the side traffic from spawning in the same place right
               // after.
               hazardTimerA = scaledPower(minInterval, maxInterval);
               hazardDistA = scaledSpeed(786432, 5324800);
               spawnCountdown = rawPower(spawnIntervalMin, spawnIntervalMax);
               sortByPosition();
            }
         }
      }
   }

   /**
    * Opponents are numbered from 1 in actor order; 0 stays the player's row in trapPoints and
    * racerScores.
    */
   private void assignRacerIndices() {
      short index = 1;
      for (int i = 0; i < actors.length; i++) {
         if (actors[i] != null && actors[i].isOpponent()) {
            System.out.println("index " + index);
            actors[i].setIndex(index++);
         }
      }
   }

   /**
    * Returns the first actor with that character id, active or not, or null.
    */
   public final Car findActorByCharacter(int type) {
      for (int i = 0; i < 30; i++) {
         if (actors[i].getCharacterId() == type) {
            return actors[i];
         }
      }
      return null;
   }

   private void buildSortedLists() {
      int racers = 0;
      for (int i = 0; i < actors.length; i++) {
         Car actor = actors[actors.length - i - 1];
         cars[i] = actor;
         if (finishOrder != null && actor.isRacer()) {
            finishOrder[racers] = actor;
            racers++;
         }
      }
   }

   /**
    * Bubble sort by track position, lowest first. The list is nearly sorted each frame, so this
    * usually takes one pass.
    */
   private void sortByPosition() {
      int last = cars.length;
      boolean done = false;
      last--;
      while (!done) {
         done = true;
         for (int i = 0; i < last; i++) {
            int position = cars[i].getTrackPosition();
            if (cars[i + 1].getTrackPosition() < position) {
               Car swapped = cars[i];
               cars[i] = cars[i + 1];
               cars[i + 1] = swapped;
               done = false;
            }
         }
         last--;
      }
   }

   /**
    * The leader ends up last. A car still racing ranks ahead of one that is not; on loop courses
    * laps count before position.
    */
   private void sortRanking() {
      int length = finishOrder.length;
      boolean done = false;
      int last = length - 1;
      while (!done) {
         done = true;
         for (int i = 0; i < last; i++) {
            int position = finishOrder[i].getTrackPosition();
            int nextPosition = finishOrder[i + 1].getTrackPosition();
            int laps = finishOrder[i].lapsCompleted();
            int nextLaps = finishOrder[i + 1].lapsCompleted();
            boolean racing = finishOrder[i].isRacing();
            boolean nextRacing = finishOrder[i + 1].isRacing();
            boolean swap;
            if (racing && !nextRacing) {
               swap = true;
            } else if (racing || !nextRacing) {
               if ((flags & 1) != 0) {
                  if (nextLaps < laps) {
                     swap = true;
                  } else if (laps == nextLaps && nextPosition < position) {
                     swap = true;
                  } else {
                     swap = false;
                  }
               } else if (nextPosition < position) {
                  swap = true;
               } else {
                  swap = false;
               }
            } else {
               swap = false;
            }
            if (swap) {
               Car swapped = finishOrder[i];
               finishOrder[i] = finishOrder[i + 1];
               finishOrder[i + 1] = swapped;
               done = false;
            }
         }
         last--;
      }
      // the leader ends up last in the array and gets rank 0
      int playerRank = player.getRank();
      for (int i = 0; i < length; i++) {
         finishOrder[i].setRank(length - i - 1);
      }
      if (playerRank != player.getRank()) {
         addFlags(startSection);
      }
   }

   // Enables rendering only for the track sections around the tracked position,
   // spawning the items of sections that become visible and removing those of hidden ones.
   private void initTrack() {
      int position = this.cameraTarget.getTrackPosition();
      if(this.railPosition != -1) {
         position = this.railPosition;
      }

      // The visible window runs from 4.0 behind to 20.0 ahead, and from 12.0 behind during
      // scripted sequences or a shot of a car below the road.
      int behind = 262144;
      if(cutsceneOn || this.actionShotActive && this.currentTarget.getElevation() < 0) {
         behind = 786432;
      }

      int startOffset = terrain.wrapOffset(position - behind);
      int endOffset = terrain.wrapOffset(position + 1310720);
      int startSegment = terrain.findSegment(startOffset);
      int endSegment = terrain.findSegment(endOffset);
      boolean reversed;
      int firstSection;
      int lastSection;
      if(1 == canvas.reverseFlag(canvas.getEventIndex())) {
         reversed = true;
      } else {
         reversed = false;
      }

      if(reversed) {
         lastSection = terrain.getFlagC(startSegment);
         firstSection = terrain.getFlagC(endSegment);
      } else {
         firstSection = terrain.getFlagC(startSegment);
         lastSection = terrain.getFlagC(endSegment);
      }

      // When the window wraps past section 0, its last section comes before its first, so
      // visibility starts switched on.
      boolean visible = lastSection < firstSection;

      for(int section = 0; section < this.sectionCount; ++section) {
         if(section == firstSection) {
            visible = true;
         }

         if(visible != groups[section].isRenderingEnabled()) {
            groups[section].setRenderingEnable(visible);
            int count;
            Car actor;
            int item;
            if(visible) {
               count = markerLaterals.length;

               for(item = 0; item < count; ++item) {
                  if(markerSections[item] == section && (canvas.getTypeFlags(markerTypes[item]) & 16) == 0
                        && (markerTypes[item] != 4 && markerTypes[item] != 6 || !markerUsed[item])
                        && (actor = spawnCar(markerTypes[item], -1, markerPositions[item], markerLaterals[item])) != null) {
                     actor.setSlot((short) item);
                     actor.setAngle(markerAngles[item] << 16);
                     markerUsed[item] = true;
                  }
               }

               if(cars != null && cars[0] != null) {
                  sortByPosition();
               }

               int linePosition = -1;
               if(startSection == section && (flags & 2) == 0 && player.isAlive()) {
                  linePosition = startPosition;
               } else if(finishSection == section && finishPosition != terrain.getTotalLength()) {
                  linePosition = finishPosition;
               }

               if(linePosition != -1 && showEffects) {
                  spawnBurst(0, linePosition, -81920);
                  spawnBurst(1, linePosition, 81920);
               }
            } else {
               count = actors.length;

               for(int i = 0; i < count; ++i) {
                  short slot = (actor = actors[i]).getSlot();
                  // Hiding a section removes its flag-16 marker cars and the flag-4194304 cars
                  // tied to it.
                  if(actor.isVisible() && (actor.hasFlag(16L) && slot >= 0 && markerSections[slot] == section || actor.hasFlag(4194304L) && actor.getSlot() == section)) {
                     actor.deactivate();
                  }
               }
            }
         }

         if(section == lastSection) {
            visible = false;
         }
      }

   }

   // Starts moving the transition value towards a new target over the given time.
   private void startFovChange(int target, int duration) {
      // An unfinished change jumps to its target first, so the new change starts from there.
      if(this.fovChanging) {
         this.fov = this.targetFov;
      }

      this.fovChanging = true;
      this.targetFov = target;
      this.fovStart = this.fov;
      this.fovDuration = duration;
      this.fovElapsed = 0;
   }

   public final void paint(Graphics graphics) {
      int state;
      if((state = tree.cursor) != 31 && state != 29) {
         tree.paint(graphics, 0, 0, this.screenW, this.screenH, false);
      }
   }

   public final void handleEvent(int type, int[] event) {
      if(this.isLevelComplete() || tree.cursor == 28) {
         // Touch buttons feed their held bits into key events while loading or on the result
         // screens.
         if(this.actionFlags != 0 && type == 0) {
            event[1] |= this.actionFlags;
         }
      }

      tree.handleKey(type, event);
      layouts.handleKey(type, event);
      switch(type) {
      case 0:
         if(!tree.isBusy()) {
            int keys = event[1];
            type = event[0];
            if(this.actionFlags != 0) {
               keys |= this.actionFlags;
               if(this.consumeKeys) {
                  this.actionFlags = 0;
               }
            }

            switch(tree.cursor) {
            case 28:
               if(keys != 131072 && keys != 4096 && keys != 32 || loadProgress < 100) {
                  return;
               }

               this.handleKeyEvent();
               return;
            case 29:
               return;
            case 32:
            case 33:
            case 41:
               // The steering bits are rebuilt from every key event, so releasing a key clears its
               // direction.
               turbo = hasBits(131072, keys);
               if(cutsceneOn) {
                  return;
               }

               this.player.halt();
               player.setMoving(false);
               this.pendingFlags = 0;
               if(hasBits(32784, keys)) {
                  this.pendingFlags |= 1;
               }

               if(hasBits(65600, keys)) {
                  this.pendingFlags |= 2;
               }

               // Boost needs more than 10.0 in the meter and is only available in state 32.
               if(this.boostLevel > 655360 && this.introFlag > 0 && tree.cursor == 32) {
                  if((keys & 8196) != 0) {
                     if(!player.isBoosting()) {
                        player.setBoosting(true);
                     }
                  } else if(this.boostLevel > 0) {
                     this.player.setBoosting(false);
                  }
               }

               if(hasBits(16640, keys)) {
                  if(player.getSpeed() >> 12 > 0) {
                     canvas.playEffect(4);
                  }

                  player.setMoving(true);
                  return;
               }

               if(this.hitTest(keys, type, 4128, 0)) {
                  if(!slowMotion) {
                     // Slow motion needs speed above 2.5 and a meter above 25.0; pressing again
                     // ends it early.
                     if(this.player.getSpeed() > 163840 && this.slowMotionLevel > 1638400) {
                        slowMotion = true;
                        countdown = 0;
                        startFovChange(3604480, 1000);
                     }
                  } else {
                     this.resetCountdown();
                  }

                  this.addFlags(0);
               }

               return;
            case 39:
            case 40:
               if(this.hitTest(keys, type, 4128, 1)) {
                  this.handleKeyEvent();
                  return;
               }
               break;
            default:
               return;
            }

            return;
         }

         return;
      case 1:
         if(event[0] == 0) {
            this.pointerX = event[1];
            this.pointerY = event[2];
            this.pendingState = 0;
            this.pendingCommand = -1;
            return;
         } else if(event[0] == 1) {
            this.pointerX = event[1];
            this.pointerY = event[2];
            return;
         } else if(event[0] == 2) {
            this.pointerX = -1;
            this.pointerY = -1;
            this.pendingState = -1;
            this.pendingCommand = -1;
            this.actionFlags = 0;
            return;
         }
      default:
         return;
      }
   }

   public final void clearInput() {
      this.pointerX = -1;
      this.pointerY = -1;
      this.pendingState = -1;
      this.pendingCommand = -1;
      this.actionFlags = 0;
   }

   private static boolean hasBits(int mask, int keys) {
      if((mask & keys) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Keeps car at lateral and places other just beside it, pushing an AI other outward by up to
    * 8.0. If they still overlap, other is moved out to 1.5 times both half widths.
    */
   private final void applySpacing(Car car, int lateral, int halfWidth, Car other, int otherHalfWidth, boolean otherOnRight) {
      int otherTarget = otherOnRight?lateral + halfWidth + otherHalfWidth:lateral - halfWidth - otherHalfWidth;
      int push = FixedMath.mul(524288, Math.min(65536, FixedMath.mul(Math.abs(car.getLateralPosition() - other.getLateralPosition()), 13429)));
      if(other != this.player) {
         if(otherOnRight) {
            car.setLateralPosition(lateral);
            other.setLateralPosition(otherTarget);
            other.setSideForce(push);
         } else {
            car.setLateralPosition(lateral);
            other.setLateralPosition(otherTarget);
            other.setSideForce(-push);
         }
      }

      if(car.distanceTo(other) < car.getWidth() + other.getWidth() >> 2) {
         lateral = car.getLateralPosition();
         int otherLateral = other.getLateralPosition();
         int margin = FixedMath.mul(halfWidth, 98304);
         int otherMargin = FixedMath.mul(otherHalfWidth, 98304);
         if(otherOnRight && lateral + margin > otherLateral - otherMargin) {
            other.setLateralPosition(lateral + margin + otherMargin);
         } else if(!otherOnRight && lateral - margin < otherLateral + otherMargin) {
            other.setLateralPosition(lateral - margin - otherMargin);
         }

      }
   }

   /**
    * Changes car's speed toward other's by up to 3.5. The closing speed is capped at 9.375, so a
    * closing speed of 4.6875 changes it by 1.75.
    */
   private static void matchSpeed(Car car, Car other) {
      int position = car.getTrackPosition();
      int otherPosition = other.getTrackPosition();
      int change = other.getSpeed();
      if(!Car.isAhead(car, other)) {
         change -= car.getSpeed();
      }

      change = Math.min(change, 614400);
      change = FixedMath.mul(229376, FixedMath.div(change, 614400));
      if(position > otherPosition) {
         car.addSpeed(-change);
      } else if(position < otherPosition) {
         car.addSpeed(change);
      }

      car.setTarget(0, 0);
   }

   private void spawnMissile(int angle, int position, int lateral) {
      // Impact effects are limited to one per 200 ms and to five running at once.
      if(this.blinkTimer > 0) {
         return;
      }

      int slot;
      for(slot = 0; slot < 5 && bodySlots[slot].isRunning(); ++slot) {
         ;
      }

      if(slot < 5) {
         Car sprite;
         if((sprite = this.spawnCar(20, -1, 0, 0)) != null) {
            sprite.setPosition(position, lateral);
            sprite.setAngle(angle);
            Animator anim = bodySlots[slot];
            anim.play(15, true, false);
            Node node = this.bodyNodes[slot];
            GameCanvas.detach(node);
            GameCanvas.setupAppearance(node, 8);
            sprite.attachAnimator(anim);
            ((Group)sprite.getNodes()[1]).addChild(node);
            this.blinkTimer = 200;
         }
      }
   }

   public final void spawnSmoke(int angle, int position, int lateral, int speed) {
      // Smoke and sparks share the same five marker animators.
      int slot;
      for(slot = 0; slot < 5 && markerAnimators[slot].isRunning(); ++slot) {
         ;
      }

      if(slot < 5) {
         Car sprite;
         if((sprite = this.spawnCar(20, -1, 0, 0)) != null) {
            sprite.setPosition(position, lateral);
            sprite.setSpeed(speed);
            sprite.setAngle(angle);
            Animator anim = markerAnimators[slot];
            anim.play(16, true, false);
            Node node = this.markerNodes[slot];
            GameCanvas.detach(node);
            GameCanvas.setupAppearance(node, 8);
            sprite.attachAnimator(anim);
            ((Group)sprite.getNodes()[1]).addChild(node);
         }
      }
   }

   public final void spawnSpark(int angle, int position, int lateral, int speed, int pitch, int yaw) {
      int slot;
      for(slot = 0; slot < 5 && markerAnimators[slot].isRunning(); ++slot) {
         ;
      }

      if(slot < 5) {
         Car sprite;
         if((sprite = this.spawnCar(20, -1, 0, 0)) != null) {
            sprite.setPosition(position, lateral);
            sprite.setSpeed(speed);
            sprite.setAngle(angle);
            Animator anim = markerAnimators[slot];
            anim.play(17, true, false);
            Node node = this.markerNodes[slot];
            GameCanvas.detach(node);
            GameCanvas.setupAppearance(node, 8);
            sprite.attachAnimator(anim);
            Node[] nodes = sprite.getNodes();
            ((Group)nodes[1]).addChild(node);
            ((Group)nodes[1]).getTransform(scratchTransform);
            GameCanvas.postRotate(scratchTransform, pitch, 65536, 0, 0);
            GameCanvas.postRotate(scratchTransform, yaw, 0, 65536, 0);
            ((Group)nodes[1]).setTransform(scratchTransform);
         }
      }
   }

   private void spawnBurst(int side, int position, int lateral) {
      if(side < 2) {
         Car sprite;
         if((sprite = this.spawnCar(21, -1, 0, 0)) != null) {
            sprite.setPosition(position, 0);
            sprite.setAngle(0);
            sprite.setLateralPosition(lateral);
            Animator anim = this.arrowAnimators[side];
            anim.play(12, true, true);
            Node node = this.arrowNodes[side];
            GameCanvas.detach(node);
            GameCanvas.setupAppearance(node, 8);
            sprite.attachAnimator(anim);
            ((Group)sprite.getNodes()[1]).addChild(node);
         }
      }
   }

   public final Car copyFrom(Car source, int var2) {
      Car copy;
      (copy = this.spawnCar(33, -1, 0, 0)).copyFrom(source);
      return copy;
   }

   private final void initLighting() {
      viewport[2] = screenW;
      viewport[3] = 0;
      viewport[0] = screenW;
      viewport[1] = screenH - this.viewport[3];
      listener.fontHeight(2);
   }

   private final void addFlags(int bits) {
      // -1 sets every bit except 0x200, unless lastFlags already holds it.
      if(bits == -1) {
         bits &= 0xfffffdff | this.lastFlags;
      }

      this.dirtyFlags |= bits;
   }

   /**
    * Chooses which HUD flags each tree state shows. State 39 also runs the reward blink schedule.
    */
   private final void updateGameState(int delta) {
      switch(tree.cursor) {
      case 28:
      case 40:
         this.dirtyFlags = 0;
         this.addFlags(262144);
         return;
      case 30:
         this.dirtyFlags = 0;
         this.addFlags(393216);
         return;
      case 34:
         this.dirtyFlags = 0;
         this.addFlags(131072);
         return;
      case 39:
         rewardBlinkTime += delta;
         this.dirtyFlags = 0;
         this.addFlags(262144);
         // With two rewards the first blinks for 4 s and the second for the next 4 s. The clock is
         // then pinned at 16000 so neither blinks.
         if(rewardCount == 2) {
            if(rewardBlinkTime < 4000) {
               firstRewardBlinks = true;
               secondRewardBlinks = false;
               return;
            }

            if(rewardBlinkTime >= 4000 && rewardBlinkTime < 8000) {
               firstRewardBlinks = false;
               secondRewardBlinks = true;
               return;
            }

            rewardBlinkTime = 16000;
            firstRewardBlinks = false;
            secondRewardBlinks = false;
            return;
         }

         if(rewardBlinkTime < 4000) {
            firstRewardBlinks = true;
            secondRewardBlinks = false;
            return;
         }

         rewardBlinkTime = 16000;
         firstRewardBlinks = false;
         secondRewardBlinks = false;
         return;
      case 42:
         this.dirtyFlags = 0;
         return;
      default:
         this.addFlags(16);
         if(tree.cursor == 32) {
            if(this.active) {
               this.baseCooldown = this.player.getTrackPosition();
               this.active = false;
            }

            this.addFlags(1);
         }

         if(!this.isLevelComplete()) {
            this.cooldownTimer -= delta;
            if(this.cooldownTimer < 0) {
               this.cooldownTimer += 4000;
            }
         }

         this.lastFlags = 512;
         this.addFlags(this.lastFlags);
         this.dirtyFlags &= -3;
         if(this.player != null) {
            this.addFlags(4);
         }

      }
   }

   /**
    * The first call in a complete state stops the music and sets pendingExit. update calls it
    * every frame.
    */
   private boolean isLevelComplete() {
      switch(tree.cursor) {
      case 37:
      case 38:
      case 39:
      case 40:
      case 43:
      case 44:
      case 45:
      case 46:
      case 48:
         if(!this.pendingExit) {
            canvas.stopMusic();
            this.pendingExit = true;
         }

         return true;
      case 41:
      case 42:
      case 47:
      default:
         return false;
      }
   }

   private final void drawBoostMeter(Graphics graphics, int x, int y) {
      if(this.introFlag > 0) {
         // Ten cells, 6 px apart, drawn leftward: a meter at 45.0 fills 4 of them.
         int fill = FixedMath.mul(655360, FixedMath.div(this.boostLevel, 6553600));
         fill >>= 16;

         int i;
         for(i = 0; i < 10; ++i) {
            SpriteDraw.draw(graphics, 46, 0, x - i * 6, y);
         }

         if(fill >= 0) {
            graphics.setColor(1489663);

            for(i = 0; i < fill; ++i) {
               int px = x + 4 - i * 6;
               graphics.drawLine(px, y, px - 2, y + 7);
               --px;
               graphics.drawLine(px, y, px - 2, y + 7);
               --px;
               graphics.drawLine(px, y, px - 2, y + 7);
            }

         }
      }
   }

   private void showMessage(TextBuffer text) {
      // A plain message is skipped while a timed one is showing.
      if(this.flashA <= 0) {
         this.messageText.setLength(0);
         this.messageText.append(text);
         this.flashC = 3000;
      }
   }

   private void showMessageTimed(TextBuffer text, boolean quick) {
      this.timedMessageText.setLength(0);
      this.timedMessageText.append(text);
      this.flashA = quick?750:3000;
      this.flashC = 0;
   }

   private void showDialog(int textId, boolean var2, boolean quick) {
      TextBuffer text = listener.newBuffer();
      listener.appendText(textId);
      this.showMessageTimed(text, quick);
   }

   /**
    * Points are the speed shifted right by 12, at least 1. A drift adds 13..16 points when lateral
    * speed is 0 or below and takes off 6..9 otherwise.
    */
   private void awardPoints(int gate, int speed, Car car) {
      int var4 = speed >> 12;
      int points;
      if(var4 > 0) {
         points = var4;
      } else {
         points = 1;
      }

      if(car.isDrifting()) {
         if(car.getLateralSpeed() <= 0) {
            points += canvas.randomBetween(13, 16);
         } else {
            points -= canvas.randomBetween(6, 9);
         }
      }

      if((var4 = car.racerIndex()) != -1) {
         trapPoints[var4][gate] = points;
         racerScores[var4] += points;
      }

      if(car.getCharacterId() == 100) {
         this.canvas.vibrate();
         ++this.currentIndex;
         TextBuffer message = listener.newBuffer();
         listener.appendNumber(GameCanvas.eventId(points));
         listener.append(new TextBuffer(" "));
         listener.append(listener.getText(245));
         this.flashA = 0;
         this.showMessage(message);
      }

   }

   /**
    * Builds the minimap from the spline nodes in whole units, closing the line on loop courses. A
    * start line runs 3.5 to each side across the track, and a point-to-point course gets a finish
    * line as well.
    */
   private void buildMiniMap() {
      boolean pointToPoint;
      int lineCount;
      if((this.flags & 2) != 0) {
         pointToPoint = true;
         lineCount = 3;
      } else {
         pointToPoint = false;
         lineCount = 2;
      }

      short[][] lines = new short[lineCount][];
      int[] colours = new int[lineCount];
      int nodeCount = terrain.getCount();
      lines[0] = new short[(nodeCount + (pointToPoint?0:1)) * 2];
      colours[0] = 13421772;

      for(int i = 0; i < nodeCount; ++i) {
         terrain.evaluate(terrain.getDistance(i), scratchA, null, null);
         lines[0][i * 2 + 0] = (short)(scratchA[0] >> 16);
         lines[0][i * 2 + 1] = (short)(scratchA[2] >> 16);
      }

      if(!pointToPoint) {
         lines[0][nodeCount * 2 + 0] = lines[0][0];
         lines[0][nodeCount * 2 + 1] = lines[0][1];
      }

      lines[1] = new short[4];
      colours[1] = 16777215;
      terrain.evaluate(this.startPosition, scratchA, scratchB, null);
      FixedMath.normalize(scratchB);
      lines[1][0] = (short)(scratchA[0] + FixedMath.mul(scratchB[2], -229376) >> 16);
      lines[1][1] = (short)(scratchA[2] - FixedMath.mul(scratchB[0], -229376) >> 16);
      lines[1][2] = (short)(scratchA[0] + FixedMath.mul(scratchB[2], 229376) >> 16);
      lines[1][3] = (short)(scratchA[2] - FixedMath.mul(scratchB[0], 229376) >> 16);
      if(pointToPoint) {
         lines[2] = new short[4];
         colours[2] = 16777215;
         terrain.evaluate(this.finishPosition, scratchA, scratchB, null);
         FixedMath.normalize(scratchB);
         lines[2][0] = (short)(scratchA[0] + FixedMath.mul(scratchB[2], -229376) >> 16);
         lines[2][1] = (short)(scratchA[2] - FixedMath.mul(scratchB[0], -229376) >> 16);
         lines[2][2] = (short)(scratchA[0] + FixedMath.mul(scratchB[2], 229376) >> 16);
         lines[2][3] = (short)(scratchA[2] - FixedMath.mul(scratchB[0], 229376) >> 16);
      }

      this.miniMap = new Hud();
      this.miniMap.init(lines, colours);
      this.miniMapTransform = new AffineMatrix();
      int actorCount = actors.length;

      for(int i = 0; i < actorCount; ++i) {
         Hud marker = actors[i].getTransformNode();
         this.miniMap.add(marker);
         marker.reset();
         marker.setVisible(false);
      }

   }

   // Projects an actor to screen coordinates, falling back to a position relative to the player
   // when the projection fails, and clamps the result to the view.
   private final void projectToScreen(int[] screenPos, Car actor) {
      scratchB[0] = actor.getX();
      scratchB[1] = actor.getY() + 29491;
      scratchB[2] = actor.getZ();
      GameCanvas.project(screenPos, scratchB, viewWidth, viewHeight, this.viewProjectionTransform);
      byte origin = 0;
      int bottom = origin + viewHeight;
      int x = screenPos[0];
      int y = screenPos[1];
      // When the projection fails, x falls back to the actor's offset from the player (half the
      // view width per unit, from the centre) and y goes to the bottom edge.
      if(x == Integer.MAX_VALUE) {
         x = actor.getX() - this.player.getX();
         x = viewBaseX + (FixedMath.mul(viewWidth << 15, x) + 32768 >> 16);
         y = bottom;
      }

      x = Math.min(origin + viewWidth, Math.max(0, x));
      y = Math.min(this.screenH, Math.max(0, y));
      screenPos[0] = x;
      screenPos[1] = y;
   }

   private final void drawLabel(Graphics graphics, Car car) {
      this.projectToScreen(scratchA, car);
      int x = scratchA[0];
      int y = scratchA[1];
      SpriteDraw.draw(graphics, 20, 0, x, y);
      int rank = car.getRank() + 1;
      TextBuffer text = listener.newBuffer();
      canvas.formatNumber(rank, false, text);
      listener.drawText(text, 1, x + 1, y + 1, 33);
   }

   private final void drawMarkers(Graphics graphics) {
      for(int i = 0; i < 30; ++i) {
         if(this.actors[i].type == 34 && this.actors[i].getCounter() != 0) {
            this.projectToScreen(scratchA, this.actors[i]);
            Car.drawIcon(graphics, scratchA[0], scratchA[1] + 30);
         }
      }

   }

   private final void drawHighlight(Graphics graphics, Car car) {
      if(levelActive) {
         this.projectToScreen(scratchA, car);
         car.drawLabel(graphics, scratchA[0], scratchA[1] + 2);
      }

   }

   private void drawArrow(Graphics graphics, Car car) {
      this.projectToScreen(scratchC, car);
      int x = scratchC[0];
      int y = scratchC[1];
      if(this.hud.isActive()) {
         this.hud.paint(graphics, x, y);
      } else {
         this.hud.start(54, 4);
      }
   }

   /**
    * Returns the first section whose box holds the point, so overlaps go to the lowest index; -1
    * means none.
    */
   private byte findZone(int x, int z, int var3) {
      for(byte i = 0; i < this.sectionCount; ++i) {
         Zone zone = this.bounds[i];
         if(x >= zone.minX && x <= zone.maxX && z >= zone.minZ && z <= zone.maxZ) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Ends slow motion, restores the fov over 500 ms, and holds the meter's refill for 1000 ms.
    */
   private void resetCountdown() {
      slowMotion = false;
      this.countdown = 0;
      this.startFovChange(4915200, 500);
   }

   // A restarted race begins with the driving bonuses of the first one: an empty nitro meter,
   // a full slow-motion meter and no drift under way
   private void resetStunts() {
      this.boostLevel = 0;
      this.fullThrottleTime = 0;
      this.cooldown = 0;
      this.slowMotionLevel = 6553600;
      this.driftOffset = 0;
      driftAccum = 0;
      steerRate = 0;
      this.slipping = false;
      this.lastSteerSign = 0;
   }

    private void drawGauge(Graphics g, int x, int y) {
        int capacity = 10;
        int fill = FixedMath.mul(655360,
                FixedMath.div(slowMotionLevel, 6553600)) >> 16;
        for (int i = 0; i < capacity; i++) {
            SpriteDraw.draw(g, 73, 0, x - i * 6, y);
        }
        if (fill >= 0) {
            g.setColor(0xe97900);
            int barLen = 7;
            for (int i = 0; i < fill; i++) {
                int px = x + 4 - i * 6;
                g.drawLine(px, y, px - 2, y + barLen);
                g.drawLine(px - 1, y, px - 1 - 2, y + barLen);
                g.drawLine(px - 2, y, px - 2 - 2, y + barLen);
            }
        }
    }

    public final Car getCurrentActor() {
        return player;
    }

    public final PathSpline getTrack() {
        return terrain;
    }

    /**
     * Counts one more goal, starts the 3500 ms result delay and adds 50.0 boost. When one goal is
     * left in mode 3 or 7, the flagged actors change to state 17.
     */
    public final void resetCameraPosition() {
        counter++;
        actionTimer = 3500;
        addEnergy(5);
        if ((mode == 3 || mode == 7) && canvas.currentGoalLimit()
                - counter <= 1) {
            for (int i = 0; i < actors.length; i++) {
                Car actor = actors[i];
                if (actor != null && actor.hasFlag(8589934592L)) {
                    actors[i].setState(17);
                    ScriptRunner.selectBlock(26);
                }
            }
        }
    }

    public final void endTurn() {
        addEnergy(7);
        tree.scheduleMove(34);
    }

    private void checkRestart() {
        if (tree.isIdle()) {
            canvas.clearFirstRun();
            tree.scheduleScreen(0, 6);
        }
    }

    /**
     * Schedules the result move and shows the grade message for the current mode.
     */
    private void clearObstacles() {
        if (hasMedal()) {
            tree.scheduleMove(34);
        } else {
            tree.scheduleMove(35);
        }
        byte medal = computeMedal();
        if (mode != 3 && mode != 7) {
            switch (medal) {
                case 1:
                    showDialog(223, true, false);
                    break;
                case 2:
                    showDialog(222, true, false);
                    break;
                case 3:
                    if (mode == 2) {
                        showDialog(207, true, false);
                    } else {
                        showDialog(221, true, false);
                    }
                    break;
                default:
                    showDialog(224, true, false);
            }
        }
        timeWarning = true;
    }

    public final void setAirborne(boolean b) {
        if (b) {
            tree.scheduleMove(34);
            showDialog(199, true, false);
            airborne = true;
        } else {
            tree.scheduleMove(35);
            showDialog(200, true, false);
            airborne = false;
        }
    }

    public final void stopMoving() {
        tree.scheduleMove(35);
        showDialog(255, true, false);
    }

    private void clearEnemies() {
        switch (canvas.randomBetween(1, 3)) {
            case 1:
                ScriptRunner.selectBlock(19);
                break;
            case 2:
                ScriptRunner.selectBlock(20);
                break;
            case 3:
                ScriptRunner.selectBlock(21);
        }
    }

    /**
     * Advances the tree as if confirm were pressed. In mode 4 a win (leftHeld) switches to mode 5
     * and sets up a new race. Mode 5 always goes on, and is followed by mode 4 only when both
     * flags are set.
     */
    public final void handleKeyEvent() {
        switch (tree.cursor) {
            case 28:
                tree.scheduleReplace(31);
                break;
            case 30:
                lockTimer = 3000;
                tree.scheduleMove(32);
                break;
            case 33:
            case 41:
                cutsceneOn = false;
                break;
            case 34:
            case 35:
            case 36:
                if (mode == 4
                        || mode == 5) {
                    int nextNode = canvas.isCareerMode() ? 40
                            : 38;
                    switch (mode) {
                        case 4:
                            if (leftHeld) {
                                mode = 5;
                                tree.scheduleReplace(31);
                            } else {
                                mode = 4;
                                tree.scheduleMove(nextNode);
                            }
                            break;
                        case 5:
                            if ((!leftHeld && !modeFlagB)) {
                                mode = 5;
                                tree.scheduleMove(nextNode);
                            } else if ((leftHeld
                                    && modeFlagB)) {
                                mode = 4;
                                tree.scheduleMove(nextNode);
                            } else {
                                mode = 5;
                                tree.scheduleMove(nextNode);
                            }
                    }
                } else if (canvas.isCareerMode()) {
                    tree.scheduleMove(40);
                } else {
                    tree.scheduleMove(38);
                }
            default:
        }
    }

    public final byte getOutcome() {
        byte medal = 0;
        switch (computeMedal()) {
            case 1:
                medal = 1;
                break;
            case 2:
                medal = 2;
                break;
            case 3:
                medal = 3;
        }
        return medal;
    }

    private void applyAction() {
        canvas.setRaceTime(player.getScore() + player.getBonus());
        if (canvas.isCareerMode()) {
            byte eventIndex = canvas.getEventIndex();
            if (hasMedal()) {
                canvas.unlock(canvas.getEventIndex());
            }
            canvas.starsEarned = GameCanvas.getResult(eventIndex);
            canvas.recordResult(eventIndex, getOutcome());
            canvas.resultValue = 0;
            canvas.score = 0;
            canvas.bonusStars = 0;
            canvas.resultLimit = baseTick;
            if (GameCanvas.getResult(eventIndex)
                    - canvas.starsEarned > 0) {
                canvas.resultValue = GameCanvas.getResult(eventIndex)
                        - canvas.starsEarned;
                canvas.score = canvas.starsEarned;
            } else {
                canvas.resultValue = 0;
                if (!hasMedal()) {
                    canvas.starsEarned = 0;
                }
            }
            int lockedEvent = canvas.firstLocked();
            canvas.resultY = -1;
            canvas.resultZ = lockedEvent;
            canvas.resultX = -1;
            if (lockedEvent < 7
                    && lockedEvent != -1) {
                if (GameCanvas
                        .tierThreshold(lockedEvent) > canvas.totalResults()) {
                    canvas.resultX = 133;
                    canvas.resultY = GameCanvas.getRegionName(canvas.getEventRegion(lockedEvent));
                } else {
                    canvas.resultX = 135;
                    canvas.resultY = GameCanvas.getRegionName(canvas.getEventRegion(lockedEvent));
                }
            }
            if (canvas.resultValue > 0) {
                canvas.resultType = 1;
            } else {
                canvas.resultType = 0;
            }
        }
        canvas.saveProgress();
    }

    private boolean hasMedal() {
        if (computeMedal() != -1) {
            return true;
        }
        return false;
    }

    // Result grade for the current mode: 3, 2 or 1, or -1 when none applies.
    private byte computeMedal() {
        byte medal = -1;
        int rank = player.getRank();
        if (player.isEliminated()) {
            return medal;
        }
        switch (mode) {
            case 0:
                medal = rank == 0 ? (byte) 3
                        : rank == 1 ? (byte) 2
                        : rank == 2 ? (byte) 1 : (byte) -1;
                break;
            case 1:
                int count = 0;
                for (int i = 1; i < racerScores.length; i++) {
                    if (racerScores[0] >= racerScores[i]) {
                        count++;
                    }
                }
                switch (count) {
                    case 0:
                        medal = -1;
                        break;
                    case 1:
                        medal = 1;
                        break;
                    case 2:
                        medal = 2;
                        break;
                    case 3: {
                        medal = 3;
                    }
                }
                break;
            case 2:
                if (extraFlags[extraFlags.length
                        - 1]) {
                    medal = 3;
                }
                break;
            case 3:
                if (counter >= (canvas.currentGoalLimit())) {
                    medal = 3;
                }
                break;
            case 4:
            case 5:
                if (leftHeld && modeFlagB) {
                    medal = 3;
                }
                break;
            case 6:
                if (airborne) {
                    medal = 3;
                }
                break;
            case 7:
                medal = 3;
                break;
            default:
                medal = -1;
        }
        return medal;
    }

    public final void gainEnergy(int reason) {
        addEnergy(reason);
    }

    /**
     * Reason 1 adds 10.0, 2 adds 5.0 and counts a hit, 3 adds 20.0, 4 adds 10.0 unless boosting,
     * and 5 adds 50.0. The meter is capped at 100.0, and the 1000 ms cooldown starts only when it
     * actually changed.
     */
    public final void addEnergy(int reason) {
        int amount = 0;
        switch (reason) {
            case 1:
                amount = 655360;
                break;
            case 2:
                amount = 327680;
                hitCount++;
                break;
            case 3:
                amount = 1310720;
                break;
            case 4:
                if (!player.isBoosting()) {
                    amount = 655360;
                }
                break;
            case 5:
                amount = 3276800;
        }
        if (amount != 0) {
            int level = boostLevel + amount;
            if (level > 6553600) {
                level = 6553600;
            }
            if (level != boostLevel) {
                cooldown = 1000;
                boostLevel = level;
            }
        }
    }

    private void renderActors(Graphics3D g3d) {
        for (int i = 0; i < actors.length; i++) {
            Car actor = actors[i];
            if (!actor.isActive() || !actor.isVisible()) {
                Node[] nodes = actor.getNodes();
                if (nodes != null && nodes[0] != null) {
                    nodes[0].setRenderingEnable(false);
                }
            } else {
                updateNodes: {
                    if (!actor.hasFlag(4194304L)) {
                        if (actor == player) {
                            break updateNodes;
                        }
                        if (actor.type == 5) {
                            Node[] typeNodes = actor.getNodes();
                            if (typeNodes != null) {
                                typeNodes[0].setRenderingEnable(true);
                            }
                            break updateNodes;
                        }
                        if (actor.hasFlag(1L)) {
                            Node[] actorNodes = actor
                                    .getNodes();
                            if (actorNodes != null) {
                                int speed = actor
                                        .getSpeed();
                                // Moving AI cars are stretched with speed: scale = 1 + 0.3125 ×
                                // speed, so speed 2.0 gives 1.625. The stretch shrinks while the
                                // fov is narrower than 75.0.
                                if (speed > 0) {
                                    int scale = 65536
                                            + FixedMath.mul(
                                                    FixedMath.mul(speed, 4096),
                                                    327680);
                                    int fade = 4915200 - fov;
                                    if (fade > 0) {
                                        scale = FixedMath.mul(
                                                65536 - FixedMath.mul(fade, 655),
                                                scale);
                                    }
                                    GameCanvas.scaleEffects(65536, scale, actorNodes);
                                } else {
                                    GameCanvas.scaleEffects(65536, 65536, actorNodes);
                                }
                                int trailLevel = 0;
                                // Detail level by speed: 1 from 1.5, 2 from 3.0, and 3 from 6.0
                                // when undamaged. The shot's subject stays at 0.
                                if (speed >= 98304
                                        && currentTarget != actor) {
                                    if (speed < 196608) {
                                        trailLevel = 1;
                                    } else if (speed >= 393216
                                            && !actor.isDamaged()) {
                                        trailLevel = 3;
                                    } else {
                                        trailLevel = 2;
                                    }
                                }
                                GameCanvas.setDetailLevel(trailLevel, actorNodes);
                                actorNodes[0]
                                        .setRenderingEnable(true);

                            }
                            break updateNodes;
                        }
                        if (actor.hasFlag(68719476736L)) {
                            Node[] nodes = actor.getNodes();
                            if (nodes != null) {
                                nodes[0].setRenderingEnable(true);
                            }
                            break updateNodes;
                        }
                    }
                    Node[] actorNodes = actor.getNodes();
                    if (actorNodes != null) {
                        actorNodes[0].setRenderingEnable(true);
                    }
                }
                Node[] visibleNodes = actor.getNodes();
                if (visibleNodes != null && visibleNodes[0] != null) {
                    visibleNodes[0].setRenderingEnable(true);
                }
            }
        }
    }

	public final void onNodeEntered(int eventId) {
		switch(eventId) {
		case 28: {
			// leaving the race: release the 3D scene
			this.cursorIndex = GameCanvas.typeName(mode);
			LevelScene.angleDeg = 60;
			this.loadPhase = -1;
			this.loadProgress = 0;
			this.scanCursor = 0;
			this.timeoutMs = 0;
			this.camera = null;
			this.cameraTransform = null;
			this.viewProjectionTransform = null;
			this.activeEffect = null;
			this.world = null;
			if (this.pendingProgress != null) {
				this.pendingProgress = null;
			}
			this.canvas.scheduleGc(true);
			GameCanvas.collectGarbage();
			return;
		}
		case 29:
			return;
		case 30: {
			short music;
			if ((!this.canvas.isTierEvent() || !this.canvas.isCareerMode()) && (music = GameCanvas.modeIcon(mode)) != -1) {
				ScriptRunner.selectBlock(music);
			}
			this.playCutscene(this.introCutsceneId);
			switch(mode) {
			case 4:
				this.showMessage(listener.getText(203));
				return;
			case 5:
				this.showMessage(listener.getText(204));
				break;
			default:
				break;
			}
			return;
		}
		case 31: {
			// sets up a new race
			this.tree.scheduleReplace(29);
			LevelScene.muteGates = false;
			LevelScene.timeWarning = false;
			this.canvas.releaseKeys();
			this.clearSlots();
			this.clampOffset(0);
			// The difficulty row chosen during loading sets the road edge, spawn range, auto-steer
			// margin, boost bonus and AI skill.
			boundsLimit = ConstantTables.difficultyTable[phase][0];
			leftAnimId = -boundsLimit - 131072;
			rightAnimId = boundsLimit + 65536;
			rangeLimit = ConstantTables.difficultyTable[phase][1];
			autoSteer = ConstantTables.difficultyTable[phase][2];
			boostBonus = ConstantTables.difficultyTable[phase][3];
			aiSkill = ConstantTables.difficultyTable[phase][4];
			maxLateral = boundsLimit + autoSteer;
			// The reciprocal of maxLateral in 16.16, computed in float: a maxLateral of 2.0 gives
			// 32768.
			cruiseSpeedInverse = (int) (65536.0F * (65536.0F / maxLateral));
			maxSpeed = boundsLimit + autoSteer + boostBonus;
			this.panOffset = 0;
			this.bonusFlag = 0;
			levelActive = false;
			this.enemyCount = 0;
			this.convoyCount = 0;
			this.collisionCooldown = 0;
			baseTick = this.canvas.currentResultDelay();
			medalBefore = GameCanvas.getResult(this.canvas.getEventIndex());
			this.active = true;
			firstRewardBlinks = false;
			secondRewardBlinks = false;
			rewardBlinkTime = 0;
			if (this.player != null) {
				this.player.crashed = false;
			}
			if (mode == 2) {
				for (int i = 0; i < this.gateBase.length; i++) {
					this.gateBonuses[i] = this.gateBase[i] + 5000;
				}
				this.timeLeftMs = this.gateBonuses[0];
			}
			this.counter = 0;
			this.pointerX = -1;
			this.pointerY = -1;
			this.pendingState = 0;
			for (int i = 0; i < 30; i++) {
				if (actors[i].isActive()) {
					actors[i].deactivate();
				}
			}
			this.trafficCount = this.canvas.currentOpponentCount();
			this.hazardEnabled = this.canvas.getEventTraffic(this.canvas.getEventIndex());
			this.defaultFlags = this.activeFlags = this.canvas.currentStartPosition();
			switch(this.hazardEnabled) {
			case 1:
				this.minInterval = 5000;
				this.maxInterval = 20000;
				break;
			case 2:
				this.minInterval = 1800;
				this.maxInterval = 2000;
				break;
			case 3:
				this.minInterval = 1600;
				this.maxInterval = 1800;
				break;
			default:
				this.minInterval = 5000;
				this.maxInterval = 20000;
				break;
			}
			this.trafficTimer = 0;
			int introNext = 30;
			int finishNext = 27;
			int failNext = 29;
			if (this.canvas.currentGridOpponents().length <= 1) {
				introNext = 18;
			}
			switch(mode) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
				introNext = 31;
				finishNext = 37;
				break;
			case 3:
			case 7:
				introNext = 31;
				finishNext = 37;
				failNext = 35;
				break;
			case 6:
				finishNext = 37;
				break;
			default:
				break;
			}
			this.introCutsceneId = (byte) introNext;
			this.finishCutsceneId = (byte) finishNext;
			this.failCutsceneId = (byte) failNext;
			int[] opponentIds = this.canvas.currentGridOpponents();
			byte[] opponentSkills = this.canvas.currentGridSkills();
			byte[] opponentVariants = this.canvas.currentGridVariants();
			byte[] opponentBehaviours = this.canvas.currentGridBehaviours();
			int racerCount = opponentIds.length;
			// The grid starts 1.2 past the start line, with lanes at 0.9, 0.3, -0.3 and -0.9. The
			// player always takes lane index 1.
			int startPos = this.startPosition + 78643;
			int[] laneOffsets = {58982, 19661, -19660, -58981};
			int[] gridPositions = {startPos, startPos, startPos, startPos};
			int playerLane = laneOffsets[1];
			int playerPos = gridPositions[1];
			switch(mode) {
			case 5:
				playerPos += 52428;
				break;
			case 7:
				racerCount = 0;
				break;
			default:
				break;
			}
			this.player = this.spawnCar(0, -1, playerPos, playerLane);
			this.player.setSkill(100);
			this.player.setState(0);
			this.player.setBehaviour(0);
			this.setCamera(this.player);
			this.setFocus(this.player);
			canvas.copyCurrentGridOpponents();
			if ((this.flags & 2) != 0) {
				this.player.makeInvulnerable();
			}
			if (racerCount > 0) {
				int[] startDistances = new int[racerCount];
				int[] models = new int[racerCount];
				int[] racerSkills = new int[racerCount];
				int[] racerVariants = new int[racerCount];
				byte[] racerBehaviours = new byte[racerCount];
				if (racerCount > 1) {
					for (int i = 0; i < racerCount; i++) {
						startDistances[i] = -1;
					}
					int gridDistance = canvas.currentGridStart();
					// Opponents are spaced evenly from gridStart to gridEnd and shuffled: each
					// picks a random slot and moves to the next free one. Three racers from 0 to
					// 10.0 start at 0, 5.0 and 10.0.
					int step = FixedMath.div(canvas.currentGridEnd() - gridDistance, racerCount - 1 << 16);
					// shuffle the opponents over the starting grid
					for (int i = 0; i < racerCount; i++) {
						int slot = canvas.randomBetween(0, racerCount - 1);
						while (startDistances[slot] != -1) {
							if (++slot == racerCount) {
								slot = 0;
							}
						}
						startDistances[slot] = gridDistance;
						models[slot] = opponentIds[i];
						racerSkills[slot] = opponentSkills[i];
						racerVariants[slot] = opponentVariants[i];
						racerBehaviours[slot] = opponentBehaviours[i];
						gridDistance += step;
					}
				} else {
					startDistances[0] = canvas.currentGridEnd();
					models[0] = opponentIds[0];
					racerSkills[0] = opponentSkills[0];
					racerVariants[0] = opponentVariants[0];
					racerBehaviours[0] = opponentBehaviours[0];
				}
				int lane = 0;
				int racer = 0;
				while (racer < racerCount) {
					// lane 1 belongs to the player
					if (lane == 1) {
						lane++;
					}
					Car opponent;
					// The mode sets how far ahead the opponents start: 35.0 in mode 4, 40.0 in
					// mode 1, none in mode 2, 15.0 in mode 5, and 40.0 in the player's row
					// otherwise.
					if (mode == 4) {
						opponent = this.spawnCar(3, models[racer], gridPositions[lane] + 2293760, laneOffsets[lane]);
					} else if (mode == 1) {
						opponent = this.spawnCar(3, models[racer], gridPositions[lane] + 2621440, laneOffsets[lane]);
					} else if (mode == 2) {
						opponent = this.spawnCar(3, models[racer], gridPositions[lane], laneOffsets[lane]);
					} else if (mode == 5) {
						opponent = this.spawnCar(3, models[racer], gridPositions[lane] + 983040, laneOffsets[lane]);
					} else {
						opponent = this.spawnCar(3, models[racer], gridPositions[1] + 2621440, laneOffsets[lane]);
					}
					if (opponent != null) {
						opponent.setSkill(racerSkills[racer]);
						opponent.setVariant(racerVariants[racer]);
						opponent.setBehaviour(racerBehaviours[racer]);
						opponent.setStartDistance(startDistances[racer]);
						opponent.setAiMode(opponent.getVariant() == 0 ? 1 : 2);
						if (opponent.hasFlag(6)) {
							opponent.setSpeed(this.player.getSpeed());
							opponent.setTargetSpeed(this.player.getSpeed());
						}
					}
					if ((this.flags & 2) != 0) {
						opponent.makeInvulnerable();
					}
					racer++;
					lane++;
				}
				if (this.finishOrder == null) {
					this.finishOrder = new Car[racerCount + 1];
				}
			}
			if (mode == 3) {
				Car boss = this.spawnCar(4, -1, playerPos + 2883584, rangeLimit);
				this.enemyCount++;
				boss.setSize(1);
				boss.setSpeed(409600);
				boss.setTargetSpeed(409600);
				boss.setBehaviour(2);
				if (boss.hasFlag(32L)) {
					boss.setHitPoints(120);
				} else {
					boss.setHitPoints(100);
				}
			} else if (mode == 7 || mode == 6) {
				for (int i = 0; i < 3; i++) {
					// The three convoy trucks start 30.0, 35.0 and 40.0 ahead of the player.
					Car truck = this.spawnCar(4, -1, playerPos + 1966080 + (i * 5 << 16), rangeLimit);
					this.enemyCount++;
					this.convoyCount++;
					truck.setSize(2);
					truck.setSpeed(573440);
					truck.setTargetSpeed(573440);
					truck.setBehaviour(11);
				}
			}
			int[] chopperPaths = canvas.currentChopperRoutes();
			byte[] chopperSkills = this.canvas.currentChopperSkills();
			byte[] chopperVariants = this.canvas.currentChopperVariants();
			int[] chopperPositions = this.canvas.currentChopperPositions();
			int chopperCount = chopperPaths.length;
			for (int i = 0; i < chopperCount; i++) {
				System.out.println(new StringBuffer().append("choppersSpline[i] ").append(chopperPositions[i]).toString());
				Car chopper;
				(chopper = this.spawnCar(5, -1, chopperPositions[i], rangeLimit)).setSize(11);
				chopper.setSkill(chopperSkills[i]);
				chopper.setVariant(chopperVariants[i]);
				chopper.setPath(chopperPaths[i]);
			}
			int[] hazardModels = canvas.currentHazardCars();
			byte[] hazardSkills = this.canvas.currentHazardSkills();
			byte[] hazardPaths = this.canvas.currentHazardRoutes();
			int hazardCount = hazardModels.length;
			for (int i = 0; i < hazardCount; i++) {
				Car hazard;
				(hazard = this.spawnCar(32, hazardModels[i], playerPos + 3932160, rangeLimit)).setSkill(hazardSkills[i]);
				hazard.setBehaviour(5);
				hazard.setPath(hazardPaths[i]);
			}
			this.startSection = terrain.getFlagC(terrain.findSegment(this.startPosition));
			this.finishSection = terrain.getFlagC(terrain.findSegment(this.finishPosition));
			if (this.trafficCount > 0) {
				this.baseLevel = FixedMath.div(65536, this.trafficCount);
				this.hazardTimerA = this.scaledPower(this.minInterval, this.maxInterval);
				this.hazardDistA = this.scaledSpeed(786432, 5324800);
				this.hazardTimerB = this.scaledPower(this.minInterval, this.maxInterval);
				this.hazardDistB = this.scaledSpeed(786432, 5324800);
				this.sideTimerA = this.scaledPower(this.minInterval, this.maxInterval);
				this.sideDistA = this.scaledSpeed(786432, 5324800);
				this.pickupTimerA = this.scaledPower(4000, 15000);
				this.pickupTimerB = this.scaledPower(4000, 15000);
			} else {
				// With no traffic, activeFlags 3 sets both leftOnly and rightOnly in tickLogic,
				// which turns off every hazard and pickup spawn there. The scaled timers are never
				// set in that case.
				this.activeFlags = 3;
				this.defaultFlags = 3;
			}
			int sectionLength;
			// Section spacing is a fifth of the course with a quarter of that as spread: a 500.0
			// course gives 75.0 to 125.0.
			int sectionSpread = (sectionLength = (this.finishPosition - this.startPosition) / 5) >> 2;
			this.sectionMin = sectionLength - sectionSpread;
			this.sectionMax = sectionLength + sectionSpread;
			this.nextSection = this.rawPower(this.sectionMin, this.sectionMax);
			// initTrack only acts on sections whose visibility changes. Every group is therefore
			// hidden first, so that the visible window is re-enabled and its marker cars are
			// spawned again for the new race.
			for (int i = 0; i < this.groups.length; i++) {
				this.groups[i].setRenderingEnable(false);
			}
			this.initTrack();
			this.target = null;
			this.actionShotActive = false;
			this.forced = false;
			this.introHold = 0;
			this.fadeLevel = 0;
			this.yawLag = 0;
			this.chaseOffsetX = -47185;
			this.tiltOffset = 0;
			this.chaseOffsetY = 0;
			this.chaseHeight = 26214;
			this.shotZooms = false;
			this.cutsceneActive = false;
			this.cutsceneSkip = false;
			this.blendRemaining = -1;
			this.shakeTime = 0;
			this.fovChanging = false;
			this.targetFov = 4915200;
			this.fov = 4915200;
			GameCanvas.setPerspective(this.camera, this.fov, baseY, 6553, 4915200);
			if (mode == 2) {
				GameCanvas.clearFlags(this.extraFlags, false);
			}
			if (mode == 1) {
				this.assignRacerIndices();
				if (trapPoints != null) {
					GameCanvas.clearInts2D(trapPoints, 0);
					GameCanvas.clearInts(racerScores, 0);
					GameCanvas.clearFlags(laneBlocked, false);
					lastThreat = 0;
				}
			}
			this.currentIndex = 0;
			if (mode != 6 && mode != 3 && mode != 7) {
				this.showEffects = true;
			} else {
				this.showEffects = false;
			}
			this.racerBehindGap = 6553600;
			this.boostFovWidened = false;
			this.dropTimer = 0;
			this.wasFast = false;
			this.flashTimer = 0;
			if (mode != 5) {
				this.fovStart = -1;
				this.leftHeld = false;
				this.modeFlagB = false;
			}
			this.chaseCount = 1;
			GameCanvas.clearFlags(this.markerUsed, false);
			this.returnRate = 0;
			this.steerAngle = 0;
			this.steerTarget = 0;
			this.playerOffset = 0;
			this.offset = 0;
			this.initActorValues();
			this.bodyYaw = 0;
			this.stateTimer = 0;
			this.headingCurrent = 0;
			this.headingTarget = 0;
			this.hitCount = 0;
			this.clearInput();
			this.resetCountdown();
			this.setPhase(0);
			this.buildSortedLists();
			this.resetState();
			if (this.finishOrder != null) {
				this.sortRanking();
			}
			this.headingCurrent = this.playerYaw;
			this.headingTarget = this.playerYaw;
			this.wheelSteer = 0;
			this.bodyYaw = this.playerYaw;
			this.bonusSpawned = false;
			this.pickupTarget = -1;
			this.kickback = 0;
			this.flashC = 0;
			this.flashA = 0;
			this.flashB = 0;
			this.resetStunts();
			this.cooldownTimer = 0;
			this.addFlags(-1);
			this.setFadeLevel(0);
			this.canvas.getSound().stopAll();
			this.player.resetPhysics();
			this.braking = false;
			// A zero delta places the camera at once, without smoothing.
			this.updateCamera(0);
			this.sortByPosition();
			// Music starts here only when loading is finished and the game is not paused.
			if (this.loadProgress == 100 && !this.busy) {
				this.canvas.playMusic(this.canvas.getTrackMusicId());
			}
			return;
		}
		case 32:
			this.addFlags(131072);
			return;
		case 33:
			LevelScene.cutsceneOn = true;
			return;
		case 34:
			if (this.canvas.getEventType(this.canvas.getEventIndex()) != 5 && this.canvas.getEventType(this.canvas.getEventIndex()) != 2) {
				switch(this.getOutcome()) {
				case 1:
					ScriptRunner.selectBlock(15);
					break;
				case 2:
					ScriptRunner.selectBlock(14);
					break;
				case 3:
					if (canvas.randomBetween(1, 9) % 2 == 0) {
						ScriptRunner.selectBlock(13);
						break;
					}
					ScriptRunner.selectBlock(12);
					break;
				default:
					break;
				}
			} else {
				ScriptRunner.selectBlock(13);
			}
			this.canvas.getSound().stopAll();
			this.playCutscene(this.finishCutsceneId);
			return;
		case 35:
			switch(canvas.randomBetween(1, 3)) {
			case 1:
				ScriptRunner.selectBlock(16);
				break;
			case 2:
				ScriptRunner.selectBlock(17);
				break;
			case 3:
				ScriptRunner.selectBlock(18);
				break;
			default:
				break;
			}
			this.canvas.getSound().stopAll();
			this.playCutscene(this.failCutsceneId);
			return;
		case 36:
			this.canvas.getSound().stopAll();
			this.showDialog(250, true, false);
			this.failCutsceneId = 35;
			this.playCutscene(this.failCutsceneId);
			return;
		case 37:
		case 38:
		case 40:
			this.applyAction();
			return;
		case 39:
			// hand out the rewards earned by the medal
			LevelScene.rewardCount = 0;
			if (!this.canvas.isTierEvent()) {
				LevelScene.firstReward = -1;
				// The first reward goes to a newly reached grade of 2 or better, the second to a
				// newly reached grade 3. Single-reward events give reward 0 for grade 3.
				if (this.getOutcome() >= 2 && previousMedal < 2 && this.canvas.rewardCars[this.levelIndex].length > 1) {
					LevelScene.firstReward = 0;
					LevelScene.rewardCount++;
					this.canvas.upgrade(this.canvas.rewardCars[this.levelIndex][0], this.canvas.rewardCarClasses[this.levelIndex][0]);
				}
				if (this.getOutcome() >= 3 && previousMedal < 3) {
					if (this.canvas.rewardCars[this.levelIndex].length > 1) {
						if (previousMedal >= 2) {
							LevelScene.firstReward = 1;
						}
						LevelScene.rewardCount++;
						this.canvas.upgrade(this.canvas.rewardCars[this.levelIndex][1], this.canvas.rewardCarClasses[this.levelIndex][1]);
					} else if (this.canvas.rewardCars[this.levelIndex].length == 1) {
						LevelScene.firstReward = 0;
						LevelScene.rewardCount++;
						this.canvas.upgrade(this.canvas.rewardCars[this.levelIndex][0], this.canvas.rewardCarClasses[this.levelIndex][0]);
					}
				}
				GameCanvas.addPoints(LevelScene.rewardCount);
			}
			this.applyAction();
			return;
		case 41:
			ScriptRunner.selectBlock(ConstantTables.regionOutroScripts[this.canvas.getEventIndex()]);
			return;
		case 43:
			if (this.tree.cursor != 32 && this.tree.cursor != 33 && this.tree.cursor != 30) {
				break;
			}
			this.tree.setIndex(this.tree.getOptionGroup(eventId), 0);
			return;
		case 44:
			GameCanvas.resetHelpPage();
			return;
		case 45:
			if (this.tree.cursor == 43) {
				this.tree.setIndex(this.tree.getOptionGroup(eventId), 0);
			}
			break;
		default:
			break;
		}
	}
	
	public final void setActiveNode(int itemId) {
		switch(this.tree.getTarget(itemId)) {
		case 13:
		case 44:
		case 57:
		case 58:
			this.tree.buffered = false;
			return;
		default:
			this.tree.buffered = true;
			return;
		}
	}
	
	public final void onNodeFinished(int itemId) {
		if (this.tree.getOptionGroup(itemId) != -1) {
			this.setPaused(false);
		}
	}
	
	public final void onSelectionConfirmed() {
	}
	
	public final boolean isFinished() {
		return isLevelComplete();
	}
	
	public final boolean isFastForward() {
		return LevelScene.cutsceneOn;
	}
	
	public final int getEnterAnim(int eventId) {
		switch(eventId) {
		case 28:
			return -4;
		case 29:
		case 32:
			return -1;
		case 43:
			if (this.busy) {
				return -1;
			}
			break;
		default:
			break;
		}
		return -2;
	}
	
	public final int getExitAnim(int eventId) {
		if (this.tree.isBusy()) {
			return -5;
		}
		switch(eventId) {
		case 29:
		case 30:
		case 32:
		case 41:
		case 46:
		case 47:
			return -1;
		default:
			return -3;
		}
	}
	
	public final boolean isPaused() {
		return this.delayed;
	}
	
	public final void onOptionTriggered() {
		this.setPaused(true);
	}
	
	public final TextBuffer createEntity(int id) {
		return mapCommand(id, listener.newBuffer());
	}

    public final TextBuffer mapCommand(int command, TextBuffer text) {
        // Touches on the soft keys become held key bits for the next key event.
        if (Scene.isOnRightSoftKey(pointerX, pointerY)) {
            actionFlags |= 0x4100;
            consumeKeys = false;
        } else if (Scene.isOnLeftSoftKey(pointerX, pointerY)) {
            actionFlags |= 0x2004;
            consumeKeys = false;
        }

        if (actionFlags != 0) {
            pendingState = 2;
        }


        if (command == 13) {
            listener.appendNumber(player.getSpeed() >> 12);
            return text;
        }

        if (command == 14) {
            return messageText;
        }

        if (command == 35) {
            return timedMessageText;
        }

        if (command == 47) {
            return softKeyRight;
        }

        if (command == 61) {
            if (loadProgress < 100) {
                text = Renderer.getString(8, null);
            }
            return text;
        }
        if (command == 34) {
            if (mode == 3) {
                if (counter >= canvas.currentGoalLimit()) {
                    text.set(listener.getText(219));
                } else {
                    text.set(listener.getText(220));
                }
            } else if (mode == 7) {
                if (counter >= canvas.currentGoalLimit()) {
                    text.set(listener.getText(215));
                } else {
                    text.set(listener.getText(216));
                }
            } else {
                switch (computeMedal()) {
                    case -1:
                        text.set(listener.getText(206));
                        break;
                    case 1:
                        text.set(listener.getText(217));
                        break;
                    case 2:
                        text.set(listener.getText(218));
                        break;
                    case 3:
                        text.set(listener.getText(207));
                        break;
                }
            }
            return text;
        }
        TextBuffer result = text;
        switch (command) {
            case 62:
                return listener.getText(201).append(listener.getText(ConstantTables.nextStopTexts[canvas.eventIndex]));
            case 15:
                return listener.getText(62);
            case 54:
                if (canvas.resultY != -1) {
                    return listener.getText(canvas.resultY);
                }
                return result;
            case 55:
                return listener.getText(cursorIndex);
            case 16: {
                if (tree.cursor != 46 && tree.cursor != 47 && tree.cursor != 48) {
                    return result;
                }
                int textId = -1;
                switch (tree.cursor) {
                    case 46:
                        textId = 63;
                        if (mode == 5) {
                            textId = 61;
                        }
                        break;
                    case 47:
                        textId = 64;
                        if (mode == 5) {
                            textId = 237;
                        }
                        break;
                    case 48:
                        textId = 68;
                        break;
                    default:
                        break;
                }

                return listener.getText(textId);
            }
            case 17: {
                switch (tree.cursor) {
                    case 46:
                        return listener.getText(59);
                    case 47:
                        return listener.getText(230);
                    case 48:
                        return listener.getText(62);
                    default:
                        return emptyCommand;
                }
            }
            case 56:
                if (canvas.resultX != -1) {
                    result = listener.getText(canvas.resultX);
                    if (canvas.resultX == 133) {
                        StringBuffer buffer = new StringBuffer().append("");
                        result = result.append(new TextBuffer(buffer.append(100 - GameCanvas.tierThreshold(canvas.resultZ)).toString()));
                    }
                }
                return result;
            default:
                return canvas.menuValue(command, result);
        }
    }

    private void setPaused(boolean paused) {
        delayTimer = 600;
        this.delayed = paused;
    }

    public final int mapTarget(int value) {
        return value;
    }

    public final int mapOptionSet(int value) {
        return value;
    }

    /**
     * -1 blocks the action in the current state.
     */
    public final int checkAllowed(int action) {
        switch (action) {
            case 2:
                if (tree.cursor == 28 && loadProgress < 100) {
                    return -1;
                }

                break;
            case 3:
                if (cutsceneOn) {
                    return -1;
                }

                break;
            case 1:
                if (tree.cursor != 32) {
                    return -1;
                }
                break;
            case 5:
                if (!cutsceneOn) {
                    return -1;
                }
                break;
        }

        return 0;
    }


    public final void paintScene(Graphics graphics, int code, int x, int y, int right, int bottom, boolean draw) {
        switch (code) {
            case 1: {
                int height = bottom - y;
                int width = right - x;
                if (braking) {
                    if (overlay.isActive()) {
                        overlay.paint(graphics, x, y);
                    } else {
                        overlay.start(89, 4);
                    }
                } else {
                    SpriteDraw.draw(graphics, 88, 0, x, y);
                }

                // the map zooms out as the player gets faster
                int zoom;
                // The map zooms out with speed, from 1.5 at a standstill to 0.8 at 7.5 and above,
                // where the formula meets the fixed value.
                if ((zoom = player.getSpeed()) < 491520) {
                    zoom = 98304 + FixedMath.mul(FixedMath.mul(zoom, 8738), -45876);
                } else {
                    zoom = 52428;
                }

                int mapX = player.getTransformNode().getX();
                int mapY = player.getTransformNode().getY();
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                miniMapTransform.reset();
                // The map is centred in the box, turned by the player's yaw and flipped in both
                // axes by the negative scale.
                miniMapTransform.translate((x << 16) + (width >> 1 << 16), (y << 16) + (height >> 1 << 16));
                miniMapTransform.rotate(playerYaw);
                miniMapTransform.translate(FixedMath.mul(mapX, zoom), FixedMath.mul(mapY, zoom));
                miniMapTransform.scale(-zoom, -zoom);
                miniMap.setTransform(miniMapTransform);
                graphics.setClip(x, y, width, height);
                miniMap.paint(graphics, null);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.setColor(0xFFFF00);
                graphics.fillRect(x + (width >> 1) - 1, y + (height >> 1) - 1, 3, 3);
            }
            break;
        }

        if (draw) {
            if (pendingState != -1 && pointerX >= x && pointerX <= right && pointerY >= y && pointerY <= bottom) {
                handleClick:
                {
                    int itemPicked;
                    // On the result screens, areas 8..14 pick menu options: the first tap selects
                    // one and a tap on the selected one confirms it.
                    if (isLevelComplete()) {
                        if (pendingState != 0 || pendingCommand != -1) {
                            break handleClick;
                        }

                        itemPicked = 0;
                        consumeKeys = true;
                        switch (code) {
                            case 3:
                                actionFlags |= 8196;
                                break;
                            case 4:
                                actionFlags |= 16640;
                                break;
                            case 6:
                                actionFlags |= 32784;
                                break;
                            case 7:
                                actionFlags |= 65600;
                                break;
                            case 8:
                                if (tree.getIndex(tree.currentOptionGroup()) == 0) {
                                    actionFlags |= 4128;
                                } else {
                                    tree.setIndex(tree.currentOptionGroup(), 0);
                                    tree.selectIndex(0);
                                }

                                itemPicked = 1;
                                break;
                            case 9:
                                if (tree.getIndex(tree.currentOptionGroup()) == 1) {
                                    actionFlags |= 4128;
                                } else {
                                    tree.setIndex(tree.currentOptionGroup(), 1);
                                    tree.selectIndex(1);
                                }

                                itemPicked = 1;
                                break;
                            case 10:
                                if (tree.getIndex(tree.currentOptionGroup()) == 2) {
                                    actionFlags |= 4128;
                                } else {
                                    tree.setIndex(tree.currentOptionGroup(), 2);
                                    tree.selectIndex(2);
                                }

                                itemPicked = 1;
                                break;
                            case 11:
                                if (tree.getIndex(tree.currentOptionGroup()) == 3) {
                                    actionFlags |= 4128;
                                } else {
                                    tree.setIndex(tree.currentOptionGroup(), 3);
                                    tree.selectIndex(3);
                                }

                                itemPicked = 1;
                                break;
                            case 12:
                                if (tree.getIndex(tree.currentOptionGroup()) == 4) {
                                    actionFlags |= 4128;
                                } else {
                                    tree.setIndex(tree.currentOptionGroup(), 4);
                                    tree.selectIndex(4);
                                }

                                itemPicked = 1;
                                break;
                            case 13:
                                if (tree.getIndex(tree.currentOptionGroup()) == 5) {
                                    actionFlags |= 4128;
                                } else {
                                    tree.setIndex(tree.currentOptionGroup(), 5);
                                    tree.selectIndex(5);
                                }

                                itemPicked = 1;
                                break;
                            case 14:
                                if (tree.getIndex(tree.currentOptionGroup()) == 6) {
                                    actionFlags |= 4128;
                                } else {
                                    tree.setIndex(tree.currentOptionGroup(), 6);
                                    tree.selectIndex(6);
                                }

                                itemPicked = 1;
                                break;
                            default:
                                break;
                        }

                        if (actionFlags != 0) {
                            pendingState = 2;
                            pendingCommand = code;
                        }

                        if (itemPicked != 0) {
                            pointerX = -1;
                            pointerY = -1;
                            return;
                        }

                        return;
                    }

                    if (pendingState != 0 || pendingCommand != -1) {
                        // Sliding a held touch from one steering area to the other swaps the held
                        // direction without lifting.
                        if (code == 20 && (pendingCommand == 21 || pendingCommand == code)) {
                            actionFlags &= -65601;
                            actionFlags |= 32784;
                            pendingState = 2;
                            pendingCommand = code;
                            return;
                        }

                        if (code == 21 && (pendingCommand == 20 || pendingCommand == code)) {
                            actionFlags &= -32785;
                            actionFlags |= 65600;
                            pendingState = 2;
                            pendingCommand = code;
                        }

                        return;
                    }

                    consumeKeys = true;
                    switch (code) {
                        case 16:
                            actionFlags |= 8196;
                            consumeKeys = false;
                            break;
                        case 17:
                            actionFlags |= 8;
                            break;
                        case 18:
                            actionFlags |= 2;
                            break;
                        case 19:
                            actionFlags |= 4128;
                            break;
                        case 20:
                            actionFlags |= 32784;
                            consumeKeys = false;
                            break;
                        case 21:
                            actionFlags |= 65600;
                            consumeKeys = false;
                            break;
                        case 22:
                            actionFlags |= 16640;
                            consumeKeys = false;
                            break;
                        case 24:
                            consumeKeys = false;
                            handleKeyEvent();
                            break;
                        default:
                            break;
                    }

                    if (actionFlags != 0) {
                        pendingState = 2;
                        pendingCommand = code;
                        return;
                    }

                    return;
                }

                return;
            }

            // the pointer left this area: release the command held on it
            if (pendingCommand == code && pendingState == 2) {
                pendingState = 1;
                actionFlags = 0;
            }
        }

    }

    public final void drawOverlay(Graphics graphics, int id, int x, int y) {
        switch (id) {
            case 1: {
                int state = tree.cursor;
                if (camera != null) {
                    GameCanvas.viewProjection(camera, cameraTransform, viewProjectionTransform);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    Graphics3D g3d = canvas.getGraphics3D();
                    try {
                        g3d.bindTarget(graphics);
                        g3d.setViewport(0, 0, viewWidth, viewHeight);
                        camera.setTransform(cameraTransform);
                        Transform groupTransform = new Transform();
                        groupTransform.setIdentity();
                        // mirrored tracks flip the scene horizontally
                        if (canvas.mirrorFlag(canvas.getEventIndex()) == 1) {
                            groupTransform.postScale(-1.0F, 1.0F, 1.0F);
                        }
                        rootGroup.setTransform(groupTransform);
                        renderActors(g3d);
                        g3d.render(world);
                    } finally {
                        // releaseTarget runs even if rendering throws, so the Graphics stays
                        // usable for the 2D overlay drawn next.
                        g3d.releaseTarget();
                    }
                    if (tree.cursor == 32) {
                        if (mode != 1) {
                            if (farthestAhead != null && Math.abs(farthestAhead.getRelativeDistance()) < 1310720) {
                                drawArrow(graphics, farthestAhead);
                                drawLabel(graphics, farthestAhead);
                            }
                            if (levelActive) {
                                projectToScreen(scratchA, player);
                                player.drawLabel(graphics, scratchA[0], scratchA[1] + 10);
                            }
                            if (farthestBehind != null && Math.abs(farthestBehind.getRelativeDistance()) < 524288) {
                                drawArrow(graphics, farthestBehind);
                                drawLabel(graphics, farthestBehind);
                            }
                            if (nearestAhead != null && Math.abs(nearestAhead.getRelativeDistance()) < 524288) {
                                if (canvas.currentCopLevel() == 0) {
                                    drawHighlight(graphics, nearestAhead);
                                }
                                drawLabel(graphics, nearestAhead);
                            }
                            if (nearestBehind != null && Math.abs(nearestBehind.getRelativeDistance()) < 524288) {
                                if (canvas.currentCopLevel() == 0) {
                                    drawHighlight(graphics, nearestBehind);
                                }
                                drawLabel(graphics, nearestBehind);
                            }
                        }
                        drawMarkers(graphics);
                    }
                    graphics.setClip(0, 0, screenW, screenH);
                }
                if (flashC > 0) {
                    layouts.draw(graphics, 19, 0, 0, screenW, screenH, flashC, false);
                }
                if (flashA > 0) {
                    layouts.draw(graphics, 33, 0, 0, screenW, screenH, flashA, false);
                }
                if (flashB > 0) {
                    layouts.draw(graphics, 49, 0, 0, screenW, screenH, flashB, false);
                }
                if (state == 34 || state == 35 || state == 36) {
                    canvas.paintMessages(graphics);
                }
                if (fadeLevel > 0) {
                    int shade = FixedMath.mul(255, FixedMath.div(fadeTime, 1000));
                    GameCanvas.fillOverlay(graphics, 0xff000000 | shade << 16 | shade << 8 | Math.min(255, shade + 80),
                            viewWidth, viewHeight);
                }
                return;
            }
            case 3:
                return;
            case 5:
                drawBoostMeter(graphics, x, y);
                return;
            case 6:
                SpriteDraw.draw(graphics, 98, 0, x, y);
                return;
            case 12:
                if (canvas.currentCopLevel() == 0) {
                    if ((opponentCount > 0 || resetTimer > 0) && tree.cursor == 32 || panOffset >= 10485760) {
                        int ratio;
                        // The fill runs 0..50 for a negative meter and 51..93 for a positive one;
                        // the bar length is the available width / 94 × fill.
                        if (panOffset < 0) {
                            ratio = FixedMath.div(panOffset, -10485760);
                        } else {
                            ratio = FixedMath.div(panOffset, 10485760);
                        }
                        int clamped = Math.min(ratio, 65536);
                        int fill;
                        if (panOffset < 0) {
                            fill = 50 - ((clamped * 50) >> 16);
                        } else {
                            fill = 51 + ((clamped * 42) >> 16);
                        }
                        if (fill > 0 && fill < 93 && bonusFlag > 0) {
                            fill++;
                        }
                        int barX = SpriteDraw.getWidth(94, 0) + 2;
                        int availableWidth = canvas.getWidth() - barX;
                        int barLength = availableWidth / 94 * fill;
                        if (panOffset >= 10485760 || barLength > availableWidth) {
                            barLength = availableWidth;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, canvas.getHeight() - 18,
                                canvas.getWidth() - 25, 18);
                        graphics.setColor(16777215);
                        graphics.fillRect(barX, canvas.getHeight() - 15, barLength, 10);
                        // The border blinks three frames in one colour scheme and four in the
                        // other.
                        if (blinkCount < 3 || blinkCount > 6) {
                            blinkState = 1;
                            blinkCount++;
                        } else {
                            blinkState = 0;
                            if (blinkCount == 6) {
                                blinkCount = 0;
                            } else {
                                blinkCount++;
                            }
                        }
                        switch (blinkState) {
                            case 0:
                                graphics.setColor(1097215);
                                graphics.drawRect(0, 0, canvas.getWidth() - 1,
                                        canvas.getHeight() - 1);
                                graphics.drawRect(1, 1, canvas.getWidth() - 3,
                                        canvas.getHeight() - 3);
                                graphics.setColor(16711680);
                                graphics.fillRect(canvas.getWidth() >> 1, 0,
                                        canvas.getWidth() >> 1, 2);
                                graphics.fillRect(canvas.getWidth() >> 1,
                                        canvas.getHeight() - 2, canvas.getWidth() >> 1, 2);
                                graphics.fillRect(canvas.getWidth() - 2, 0, 2,
                                        canvas.getHeight());
                                break;
                            case 1:
                                graphics.setColor(16711680);
                                graphics.drawRect(0, 0, canvas.getWidth() - 1,
                                        canvas.getHeight() - 1);
                                graphics.drawRect(1, 1, canvas.getWidth() - 3,
                                        canvas.getHeight() - 3);
                                graphics.setColor(1097215);
                                graphics.fillRect(canvas.getWidth() >> 1, 0,
                                        canvas.getWidth() >> 1, 2);
                                graphics.fillRect(canvas.getWidth() >> 1,
                                        canvas.getHeight() - 2, canvas.getWidth() >> 1, 2);
                                graphics.fillRect(canvas.getWidth() - 2, 0, 2,
                                        canvas.getHeight());
                                break;
                            default:
                                break;
                        }
                        int frame = 0;
                        if (panOffset > 4915200 && bonusFlag > 0) {
                            frame++;
                        }
                        SpriteDraw.draw(graphics, 94, frame, -28, canvas.getHeight() - 5);
                    }
                    return;
                }
                break;
            case 13:
                drawGauge(graphics, x, y);
                return;
            case 14:
                if (slowMotion) {
                    animFrame++;
                    SpriteDraw.draw(graphics, 75, animFrame % 2, x, y);
                    return;
                }
                animFrame = 1;
                if (slowMotionLevel > 0) {
                    SpriteDraw.draw(graphics, 75, 0, x, y);
                    return;
                }
                SpriteDraw.draw(graphics, 75, iconIndex, x, y);
                return;
            case 15:
                SpriteDraw.draw(graphics, 99, 0, x, y);
                return;
            case 16:
                if (mode == 3 && (opponentCount > 0 || opponentCount + counter > 0)) {
                    // coin counter with blinking icon
                    int iconWidth = SpriteDraw.getWidth(8, 0);
                    TextBuffer text = listener.newBuffer();
                    text.append(":");
                    text.append(counter);
                    text.append("/");
                    text.append(canvas.currentGoalLimit());
                    if (blinkPhase == 0) {
                        blinkPhase = 1;
                    } else {
                        blinkPhase = 0;
                    }
                    graphics.setColor(15698960);
                    graphics.fillRect(x, y, 55, 12);
                    SpriteDraw.draw(graphics, 8, blinkPhase, x + 10, y + 7);
                    listener.drawText(text, 2, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                if (canvas.currentCopLevel() > 0 && (mode == 6 && elapsed == 0 || mode == 7)) {
                    int iconWidth = SpriteDraw.getWidth(8, 0);
                    TextBuffer text = listener.newBuffer();
                    text.append(":");
                    text.append(counter);
                    text.append("/");
                    text.append(canvas.currentGoalLimit());
                    graphics.setColor(15698960);
                    graphics.fillRect(x, y, 55, 12);
                    SpriteDraw.draw(graphics, 97, blinkPhase, x + 6, y + 4);
                    listener.drawText(text, 2, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                break;
            case 17: {
                // leaderboard
                if (mode == 1) {
                    int rowHeightBase = SpriteDraw.getHeight(97, 0);
                    int iconWidth = SpriteDraw.getWidth(97, 0);
                    int[] scores = new int[racerScores.length];
                    int[] ids = new int[racerScores.length];
                    int firstScore = racerScores[0];
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].isRacer() || actors[i].isRetired()) {
                            scores[i] = racerScores[i];
                            ids[i] = actors[i].getCharacterId();
                        }
                    }
                    // gnome sort, highest score first
                    int i = 0;
                    // Gnome sort, highest score first.
                    while (i < scores.length) {
                        if (i != 0 && scores[i - 1] < scores[i]) {
                            int score = scores[i];
                            int characterId = ids[i];
                            scores[i] = scores[i - 1];
                            ids[i] = ids[i - 1];
                            i--;
                            scores[i] = score;
                            ids[i] = characterId;
                            continue;
                        }
                        i++;
                    }
                    int rowHeight = rowHeightBase + (rowHeightBase >> 1);
                    for (int row = 0; row < scores.length; row++) {
                        TextBuffer text = listener.newBuffer();
                        text.append(scores[row]);
                        if (ids[row] == 0) {
                            int boxWidth = iconWidth + 60 + 3;
                            if (lastHighlight == firstScore) {
                                graphics.setColor(15698960);
                            } else {
                                graphics.setColor(0);
                            }
                            graphics.fillRect(x, y + row * rowHeight, boxWidth, rowHeightBase);
                            lastHighlight = firstScore;
                        }
                        SpriteDraw.draw(graphics, 97, 0, x, y + row * rowHeight);
                        short nameId;
                        if ((nameId = GameCanvas.getNameId(ids[row])) != -1) {
                            listener.drawText(nameId, 2, x + iconWidth + 4, y + row * rowHeight, 6);
                        }
                        listener.drawText(text, 2, x + iconWidth + 60, y + row * rowHeight, 10);
                    }
                    return;
                }
                if (mode != 0 && mode != 4 && mode != 5) {
                    break;
                }
                byte currentMode = (byte) mode;
                int iconHeight = SpriteDraw.getHeight(97, 0);
                int iconWidth = SpriteDraw.getWidth(97, 0);
                int rowHeight = iconHeight + (iconHeight >> 1);
                int count = canvas.currentGridOpponents().length + 1;
                if (currentMode == 4 || currentMode == 5) {
                    count = 2;
                }
                int[] distances = new int[count];
                int[] ids = new int[count];
                for (int i = 0; i < count; i++) {
                    // Rows run leader first. Distances are in quarter units, and loop courses add
                    // one course length per completed lap.
                    distances[i] = finishOrder[count - 1 - i].getTrackPosition() >> 14;
                    if ((flags & 2) == 0 && finishOrder[count - 1 - i].lapsCompleted() > 0) {
                        distances[i] += (finishPosition - startPosition) >> 14;
                    }
                    ids[i] = finishOrder[count - 1 - i].getCharacterId();
                }
                byte playerRow = (byte) player.getRank();
                for (int i = 0; i < count; i++) {
                    TextBuffer text = listener.newBuffer();
                    if (i != playerRow) {
                        text.append(distances[i] - distances[playerRow]);
                        text.append("M");
                    } else {
                        text.append("-----");
                        int boxWidth = iconWidth + 60 + 3;
                        graphics.setColor(15698960);
                        graphics.fillRect(x, y + i * rowHeight, boxWidth, iconHeight);
                    }
                    SpriteDraw.draw(graphics, 97, 0, x, y + i * rowHeight);
                    short nameId;
                    if ((nameId = GameCanvas.getNameId(ids[i])) != -1) {
                        listener.drawText(nameId, 2, x + iconWidth + 4, y + i * rowHeight - (iconHeight >> 1), 4);
                    }
                    listener.drawText(text, 2, x + iconWidth + 60, y + i * rowHeight - (iconHeight >> 1), 8);
                }
                return;
            }
            case 18:
                if (mode != 7 && mode != 3 && mode != 6) {
                    byte barHeight = (byte) SpriteDraw.getHeight(57, 0);
                    int progress;
                    if (tree.cursor == 30) {
                        progress = 0;
                    } else if (finishPosition == player.getSpline().getTotalLength()) {
                        progress = player == null ? 0
                                : player.hasFinished() ? 65536
                                : FixedMath.div(player.getTrackPosition() - baseCooldown,
                                        player.getSpline().getTotalLength() - baseCooldown);
                    } else {
                        progress = player == null ? 0
                                : player.hasFinished() ? 65536
                                : FixedMath.div(player.getTrackPosition() - baseCooldown, finishPosition - baseCooldown);
                    }
                    if (progress < 1000 && progress > 300) {
                        progress -= 300;
                    }
                    int percent;
                    if ((percent = FixedMath.mul(progress, 6553600) >> 16) >= 100) {
                        percent = 100;
                    }
                    SpriteDraw.draw(graphics, 57, 0, x + barWidth, y);
                    graphics.setColor(3153156);
                    graphics.fillRect(x, y, barWidth, barHeight - 1);
                    graphics.setColor(0);
                    graphics.drawRect(x, y, barWidth, barHeight - 1);
                    graphics.setColor(14579720);
                    graphics.fillRect(x + 1, y + 1, percent * (barWidth - 2) / 100, barHeight - 2);
                    TextBuffer text = listener.newBuffer();
                    text.append(percent);
                    text.append("%");
                    listener.drawText(text, 2, x + (barWidth >> 3), y + (barHeight >> 1) + 1, 2);
                    return;
                }
                break;
            case 19:
                if (mode == 2) {
                    TextBuffer text = listener.newBuffer();
                    text.append(": ");
                    text.append(timeLeftMs / 1000);
                    text.append(listener.getText(54));
                    byte iconHeight = (byte) SpriteDraw.getHeight(81, 0);
                    int boxWidth = 15 + listener.textWidth(text, 2) + 3;
                    graphics.setColor(15698960);
                    graphics.fillRect(x, y, boxWidth, iconHeight);
                    SpriteDraw.draw(graphics, 81, 0, x, y);
                    listener.drawText(text, 2, x + 15, y, 0);
                    return;
                }
                break;
            case 20:
                graphics.setColor(16711680);
                if (loadProgress < 100) {
                    // angleDeg is in degrees; the factor turns it into radians for Math.
                    GameCanvas.drawArrow(graphics,
                            (int) (needleLength * Math.cos(angleDeg * 0.0174532925)) + x,
                            (int) (needleLength * Math.sin(angleDeg * 0.0174532925)) + y,
                            (int) ((needleLength + 7) * Math.cos(angleDeg * 0.0174532925)) + x,
                            (int) ((needleLength + 7) * Math.sin(angleDeg * 0.0174532925)) + y);
                    return;
                }
                break;
            case 21: {
                int currentIcon = -1;
                TextBuffer text = listener.newBuffer();
                text.append(": ");
                byte iconWidth = (byte) SpriteDraw.getWidth(81, 0);
                switch (mode) {
                    case 1: {
                        currentIcon = 77;
                        int collected = 0;
                        for (int i = 0; i < trapPoints[0].length; i++) {
                            if (trapPoints[0][i] != 0) {
                                collected++;
                            }
                        }
                        text.append(collected);
                        text.append("/");
                        text.append(trapPoints[0].length);
                        break;
                    }
                    case 2: {
                        currentIcon = 5;
                        int collected = 0;
                        for (int i = 0; i < extraFlags.length; i++) {
                            if (extraFlags[i]) {
                                collected++;
                            }
                        }
                        text.append(collected);
                        text.append("/");
                        text.append(extraFlags.length);
                        break;
                    }
                    default:
                        break;
                }
                if (currentIcon != -1) {
                    SpriteDraw.draw(graphics, currentIcon, 0, x, y);
                    listener.drawText(text, 2, x + (iconWidth << 1), y, 0);
                    return;
                }
                break;
            }
            case 23:
                if (!canvas.isTierEvent()) {
                    if (canvas.rewardCars[canvas.eventIndex].length > 0) {
                        SpriteDraw.draw(graphics, GameCanvas.categoryImage(canvas.rewardCarClasses[canvas.eventIndex][firstReward]), 1, x, y);
                    }
                    return;
                }
                break;
            case 24:
                if (!canvas.isTierEvent()) {
                    if (canvas.rewardCars[canvas.eventIndex].length > 1 && rewardCount == 2) {
                        SpriteDraw.draw(graphics, GameCanvas.categoryImage(canvas.rewardCarClasses[canvas.eventIndex][1]), 1, x, y);
                    }
                    return;
                }
                break;
            case 25:
                SpriteDraw.draw(graphics, 82, 0, x, y);
                return;
            case 27:
                if (canvas.starsEarned + canvas.bonusStars == 0 && canvas.resultType == 2 && canvas.menuIndex <= 1) {
                    SpriteDraw.draw(graphics, 58, canvas.menuIndex, x, y);
                    canvas.menuIndex++;
                    return;
                }
                break;
            case 28:
                if (canvas.starsEarned + canvas.bonusStars == 1 && canvas.resultType == 2 && canvas.menuIndex <= 1) {
                    SpriteDraw.draw(graphics, 58, canvas.menuIndex, x, y);
                    canvas.menuIndex++;
                    return;
                }
                break;
            case 29:
                if (canvas.starsEarned + canvas.bonusStars == 2 && canvas.resultType == 2 && canvas.menuIndex <= 1) {
                    SpriteDraw.draw(graphics, 58, canvas.menuIndex, x, y);
                    canvas.menuIndex++;
                    return;
                }
                break;
            case 30:
                if (!canvas.isTierEvent()) {
                    if (rewardCount > 0) {
                        byte frame = GameCanvas.getUpgradeLevel(canvas.rewardCars[canvas.eventIndex][firstReward],
                                canvas.rewardCarClasses[canvas.eventIndex][firstReward]);
                        GameCanvas.drawLevelBar(graphics, x, y,
                                canvas.getBaseLevel(canvas.rewardCars[canvas.eventIndex][firstReward],
                                        canvas.rewardCarClasses[canvas.eventIndex][firstReward]),
                                frame, 5, firstRewardBlinks);
                    }
                    return;
                }
                break;
            case 31:
                if (!canvas.isTierEvent()) {
                    if (canvas.rewardCars[canvas.eventIndex].length > 1 && rewardCount == 2) {
                        byte frame = GameCanvas.getUpgradeLevel(canvas.rewardCars[canvas.eventIndex][1],
                                canvas.rewardCarClasses[canvas.eventIndex][1]);
                        GameCanvas.drawLevelBar(graphics, x, y,
                                canvas.getBaseLevel(canvas.rewardCars[canvas.eventIndex][1],
                                        canvas.rewardCarClasses[canvas.eventIndex][1]),
                                frame, 5, secondRewardBlinks);
                    }
                    return;
                }
                break;
            case 32:
                if (rewardCount > 0 && !canvas.isTierEvent()) {
                    SpriteDraw.draw(graphics, 65, 0, x, y);
                }
                break;
            case 33:
                if (!canvas.isTierEvent()) {
                    if (canvas.rewardCars[canvas.eventIndex].length > 1 && rewardCount == 2) {
                        SpriteDraw.draw(graphics, 65, 0, x, y);
                    }
                    return;
                }
                break;
            case 36:
                if (tree.cursor != 41) {
                    canvas.paintMessages(graphics);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final boolean isOptionVisible(int key)
    {
        return true;
    }

    public final void runCommand(int key, short mode) {
        switch(key) {
            case 7: {
                this.canvas.scrollHelp(1);
                if(GameCanvas.helpPage < (this.canvas.helpPageCount()) - 1) {
                    layouts.resetAnimations();
                }
                return;
            }

            case 8: {
                this.canvas.scrollHelp(-1);
                if(GameCanvas.helpPage > 0) {
                    layouts.resetAnimations();
                }
                return;
            }

            case 14: {
                canvas.setVibration(!GameCanvas.isVibrationOn());
                return;
            }

            case 12: {
                canvas.cycleSoundMode(true);
                return;
            }

            case 13: {
                canvas.cycleSoundMode(false);
                break;
            }

            case 26: {
                tree.scheduleReplace(31);
                if(LevelScene.mode != 5 && LevelScene.mode != 4) {
                    LevelScene.mode = canvas.getEventType(levelIndex);
                }
                setPhase(0);
                active = true;
                LevelScene.levelActive = false;
                return;
            }

            case 27: {
                if(this.hasMedal()) {
                    if(this.canvas.isTierEvent() && this.canvas.isCareerMode() && tree.cursor == 40
                            && medalBefore == 0 && ConstantTables.nextStopTexts[this.canvas.getEventIndex()] != -1) {
                        tree.scheduleMove(41);
                        return;
                    }
                    if(!this.canvas.isTierEvent() && this.canvas.isCareerMode() && tree.cursor == 40
                            && this.canvas.rewardCars[this.canvas.getEventIndex()].length > 0) {
                        if(this.getOutcome() > 1 && medalBefore < this.getOutcome()) {
                            if(this.canvas.rewardCars[this.canvas.getEventIndex()].length == 1 && this.getOutcome() == 3) {
                                previousMedal = medalBefore;
                                tree.scheduleMove(39);
                                return;
                            }
                            if(this.canvas.rewardCars[this.canvas.getEventIndex()].length > 1) {
                                previousMedal = medalBefore;
                                tree.scheduleMove(39);
                                return;
                            }

                            this.checkRestart();
                            return;
                        }

                        this.checkRestart();
                        return;
                    }

                    this.checkRestart();
                    return;
                }
                else {
                    tree.scheduleMove(47);
                    return;
                }
            }

            case 28: {
                if(tree.cursor != 41 || !cutsceneOn) {
                    GameCanvas.resetSelections();

                    this.checkRestart();
                    return;
                }
                break;
            }

            default:
                break;
        }
    }
}
