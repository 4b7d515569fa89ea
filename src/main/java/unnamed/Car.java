package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Node;

/**
 * One object of a race, kept in LevelScene's pool of 30: the player's car, the rivals, traffic,
 * police, the chopper, roadside objects and props, and short-lived effect sprites. The spawn type
 * (the public field type) picks its traits (GameCanvas.getTypeFlags) and its behaviour.
 *
 * Coordinates: a car stands on the scene's track spline at a track position (16.16 distance along
 * the path, wrapped to the track length) and a lateral offset from the centre line (16.16, positive
 * to the right of the driving direction); its world point is the path point moved by the lateral
 * offset across the path, x - dirZ * lateral, z + dirX * lateral, as the chase camera places its
 * rail. The track position lives in the car's own cursor slot of the spline (PathSpline has 30).
 * Speeds are km/h << 12 (the speedometer shows speed >> 12, as cars.bin's gear speeds); a car
 * covers FixedMath.mul(speed, ms << 6) of track distance in ms milliseconds. Lateral speeds are
 * 16.16 units per second; angles are 16.16 radians unless a comment says degrees.
 *
 * Frame protocol: update(ms) is the whole step (timers, the AI's decisions, speed, movement, node
 * pose); tickPhysics() and applyMovement() step a car whose update(ms) did not run (after the
 * race); updateAi() and applyMovement() may follow update(ms) in the same frame (the collision
 * pass): they decide again and re-pose at once, without moving the car a second time.
 */
public final class Car {

    // flag bits: the traits of the spawn type (GameCanvas.getTypeFlags), then bits set at run time
    private static final long VEHICLE = 1L;          // a road vehicle: a car's nodes, bounds, gears
    private static final long TRAFFIC = 2L;          // civilian traffic
    private static final long COP = 4L;              // police
    private static final long RACER = 8L;            // a rival in the race
    private static final long ITEM = 16L;            // stands for a level marker (set by setSlot)
    private static final long RETREATING = 128L;     // drives off the road, out of the race
    private static final long BRAKE = 1024L;         // the brake pedal is down
    private static final long OFF_ROAD = 2048L;      // the player is past the road edge
    private static final long STUNNED = 1L << 18;    // a crash reaction is playing
    private static final long HOLDER = 1L << 22;     // bare node holder (effects, markers)
    private static final long BONUS = 1L << 31;      // a bonus: the player drives through it
    private static final long PURSUIT = 1L << 33;    // police that chase the player
    private static final long COLLIDES = 1L << 35;   // takes part in the collision pass
    private static final long TAKEN_DOWN = 1L << 37; // crashed by the player: a takedown
    private static final long SPUN_OUT = 1L << 38;   // spun by the player
    private static final long MASSIVE = 1L << 41;    // pushes everything aside
    // the bits only the type sets; the others are cleared when the car is reset
    private static final long RUN_TIME = RETREATING | BRAKE | OFF_ROAD | STUNNED | TAKEN_DOWN | SPUN_OUT;

    // lanes (getLane): driving with the track, against it, roadside left and right, a roadblock
    private static final int LANE_FORWARD = 0;
    private static final int LANE_ONCOMING = 1;
    private static final int LANE_BLOCK = 4;

    // AI states (setState; getStateId)
    private static final int STATE_DRIVE = 0;
    private static final int STATE_CRUISE = 1;
    private static final int STATE_APPROACH = 3;
    private static final int STATE_RETREAT = 11;
    private static final int STATE_GIVE_UP = 17;

    private static final int KMH = 4096;                     // one km/h in speed units
    private static final int ROAD_HALF_WIDTH = 91750;        // 1.4, when the path gives none
    /**
     * Lane centres in 16.16: 0.9, 0.3, -0.3 and -0.9. Traffic going with the track uses the first
     * two, oncoming traffic the last two (see laneFor).
     */
    private static final int[] LANES = {58982, 19661, -19660, -58981};
    private static final int GRAVITY = 144179;               // 2.2 units/s^2
    private static final int FOLLOW_RANGE = 419430;          // 6.4: the follow and overtake range
    private static final int PURSUIT_RANGE = 393216;         // 6.0: police start the chase
    private static final int RETREAT_REACH = 1179648;        // 18: a retreat's aim, past LevelScene's 16
    private static final int SIZE_STEP = 16384;              // each size step: a quarter bigger
    private static final int MODEL_SCALE = 8388;             // 0.128: the cars' node scale
    // the civilian models of cars.bin: the sedan and the van
    private static final byte[] CIVILIAN_ROWS = {6, 9};

    private static final Random random = new Random();
    /**
     * These buffers are shared by every car. Each method that fills one reads it back before
     * returning, and none of them may call another method that fills the same buffer in the
     * meantime.
     */
    private static final int[] scratch = new int[3];
    private static final int[] bendA = new int[3];
    private static final int[] bendB = new int[3];

    /** The spawn type (spawn argument 1): 0 player, 3 rival, 4 police, 5 chopper, 7/8 traffic, ...; -1 never spawned */
    public int type = -1;
    /** Milliseconds since this rival finished (kept by LevelScene). */
    public int finishTimer;
    /** The AI's driving style (setBehaviour): 2 boss, 5 route hazard, 11 convoy truck. */
    public int behavior;
    /** In a crash: spun out or wrecked, until it recovers. */
    public boolean crashed;

    private final LevelScene scene;
    private final PathSpline spline;
    private final int slot;
    private final Hud marker = new Hud();

    private long flags;
    // the speed the AI cruises at; the accelerator, 0 to 0x10000
    private int targetSpeed;
    private int throttle;
    private boolean active;
    private boolean visible;
    private boolean inRange;
    private boolean collidable;
    private boolean collided;
    private boolean scripted;
    private boolean updated;
    private boolean started;
    private int lane;
    private int slotIndex = -1;
    private short levelSlot = -1;
    private int carIndex;
    private int racerIndex = -1;
    private int characterId;
    private int variant;
    private int aiMode;
    private int skill = 50;
    private int size;
    private int shape;
    private int group = -1;
    private int state;
    private int stateTimer = -1;
    private int lifetime;

    // the car's stats
    private int[] gearSpeeds = new int[0];
    private int[] gearAccels = new int[0];
    private int gear;
    private int speedFactor = 65536;
    private int accelFactor = 65536;
    private int brakeFactor = 65536;
    private int gripFactor = 65536;
    private int steerRate = 98304;
    private int nitroFactor = 65536;
    private int mass = 65536;
    private int drag = 65536;
    private int width = 26214;
    private int length = 58982;
    private int height = 6553;

    // motion
    private int speed;
    private int cruiseLimit;
    private int lateral;
    private int lateralSpeed;
    private int sidePush;
    private int targetLateral;
    private int direction = 1;
    private int elevation;
    private int verticalSpeed;
    private int roadY;
    private int previousPosition;
    private int pendingMs;
    private int frameMs = 40;
    private int yawOffset;
    private int angle;
    private int wheelAngle;
    private int bestSpeed;
    private boolean boosting;
    private int targetOverride;
    private int overrideMs;
    private Car followTarget;
    private Car overtakeTarget;
    private int[][] route;
    private int routeStart;

    // world pose, worked out from the track coordinates
    private int x;
    private int y;
    private int z;
    private int dirX;
    private int dirZ = 65536;
    private int roadHalfWidth = ROAD_HALF_WIDTH;

    // race
    private int laps;
    private boolean lapArmed;
    private int lapTime;
    private int totalTime;
    private int raceTime;
    private boolean finished;
    private int rank;
    private int bonus;
    private boolean inSlot;

    // damage and crash reactions
    private int health = 100;
    private int maxHealth = 100;
    private boolean invulnerable;
    private int hits;
    private int reaction = -1;
    private int reactionTime;
    private int reactionLength;
    private int spinTurns;
    private int spinSide;
    private int rockTime;
    // a knock has just done its harm: no more from the same contact until this runs out (ms)
    private int damageTimer;
    private boolean broken;

    // looks
    private Node[] nodes;
    private Animator animator;
    private int bodyType;
    private int trimType;
    private int roofType;
    private int wheelType;
    private int spoilerType;
    private int exhaustType;
    private int paintHue;
    private int paintSat;
    private int paintLum;
    private int animMode;

    /** A free car of the scene's pool, with its own cursor slot on the scene's track spline. */
    public Car(LevelScene scene) {
        this.scene = scene;
        this.spline = scene.getTrack();
        // The car keeps this cursor slot for life. This is why the pool is the same size as the
        // spline's 30 slots.
        this.slot = this.spline.allocSlot();
        this.marker.setVisible(false);
    }

    // ---- statics ------------------------------------------------------------

    /** Whether the two drive in opposite directions (a head-on rather than a rear impact). */
    public static boolean isOncoming(Car a, Car b) {
        return a.direction != b.direction;
    }

    /** Whether a is ahead of b along the track. */
    public static boolean isAhead(Car a, Car b) {
        return a.spline.wrappedDelta(b.getTrackPosition(), a.getTrackPosition()) > 0;
    }

    /** A random civilian model row of cars.bin: the sedan or the van. */
    public static int pickKind() {
        return CIVILIAN_ROWS[random.nextInt(CIVILIAN_ROWS.length)];
    }

    /** The icon over a marker object: a yellow arrow pointing down at (x, y). */
    public static void drawIcon(Graphics g, int x, int y) {
        g.setColor(0xFFFF00);
        // The tip of the arrow is at (x, y), and its base is 10 pixels wide and 8 above the tip.
        g.fillTriangle(x - 5, y - 8, x + 5, y - 8, x, y);
        g.setColor(0x000000);
        g.drawLine(x - 5, y - 8, x + 5, y - 8);
    }

    // ---- pool and lifecycle -------------------------------------------------------

    /** Whether the car is in use (spawned and not yet deactivated). */
    public final boolean isActive() {
        return this.active;
    }

    /**
     * Takes this free car for a new object of the spawn type: every state back to a fresh start,
     * the type's traits, stats and defaults. False while the car is in use, and for a type that
     * is only a race marker (checkpoint, gate, start, finish), which is never an object.
     */
    public final boolean canAccept(int type) {
        long traits = GameCanvas.getTypeFlags(type);
        // When a type's traits are exactly ITEM, it stands only for a race marker and is never
        // spawned as an object. A car in use is never taken over.
        if (this.active || type < 0 || traits == ITEM) {
            return false;
        }
        this.type = type;
        this.flags = traits;
        this.active = true;
        this.visible = true;
        this.inRange = true;
        this.collidable = (traits & COLLIDES) != 0;
        this.collided = false;
        this.scripted = false;
        this.updated = false;
        // A parked car (type 6) stands still until activate(). Every other type can move at once.
        this.started = !this.isFixed();
        // Type 8 is oncoming traffic. Direction -1 makes it cover track distance backwards while
        // its lateral offset stays measured against the track.
        this.lane = type == 8 ? LANE_ONCOMING : LANE_FORWARD;
        this.direction = this.lane == LANE_ONCOMING ? -1 : 1;
        this.slotIndex = -1;
        this.levelSlot = -1;
        // The player is always row 0. Rivals are given their rows later through setIndex.
        this.racerIndex = type == 0 ? 0 : -1;
        this.characterId = type == 0 ? 0 : type;
        this.variant = 0;
        this.aiMode = 0;
        this.skill = 50;
        this.size = 0;
        this.shape = 0;
        this.group = -1;
        this.state = STATE_DRIVE;
        this.stateTimer = -1;
        this.lifetime = 0;
        this.behavior = 0;
        this.targetSpeed = 0;
        this.throttle = 0;
        this.finishTimer = 0;
        this.crashed = false;
        this.speed = 0;
        this.lateral = 0;
        this.lateralSpeed = 0;
        this.sidePush = 0;
        this.targetLateral = 0;
        this.elevation = 0;
        this.verticalSpeed = 0;
        this.pendingMs = 0;
        this.yawOffset = 0;
        this.angle = 0;
        this.bestSpeed = 0;
        this.boosting = false;
        this.overrideMs = 0;
        this.followTarget = null;
        this.overtakeTarget = null;
        this.route = null;
        this.laps = 0;
        this.lapArmed = false;
        this.lapTime = 0;
        this.totalTime = 0;
        this.raceTime = 0;
        this.finished = false;
        this.rank = 0;
        this.bonus = 0;
        this.inSlot = false;
        this.health = 100;
        this.damageTimer = 0;
        this.maxHealth = 100;
        this.invulnerable = false;
        this.hits = 0;
        this.reaction = -1;
        this.broken = false;
        this.nodes = null;
        this.animMode = 0;
        GameCanvas canvas = GameCanvas.getInstance();
        // The model row decides the stats: the player's chosen car, row 7 for police, a random
        // civilian model for other vehicles. Anything else gets -1, and loadStats then gives it no
        // gears and item bounds.
        if (type == 0) {
            this.carIndex = canvas.getCar();
        } else if ((traits & COP) != 0) {
            this.carIndex = 7;
        } else if ((traits & VEHICLE) != 0) {
            this.carIndex = pickKind();
        } else {
            this.carIndex = -1;
        }
        this.loadStats();
        this.cruiseLimit = this.getTopSpeed();
        if ((traits & TRAFFIC) != 0) {
            // town traffic: 50 to 90 km/h, slower against the flow
            this.targetSpeed = (this.lane == LANE_ONCOMING ? 50 : 60 + random.nextInt(31)) * KMH;
        } else if ((traits & COP) != 0) {
            this.targetSpeed = 120 * KMH;
        } else if ((traits & VEHICLE) != 0 && type != 0) {
            this.targetSpeed = 80 * KMH;
        }
        // This must use the same test as deactivate so that the scene's racer and traffic counts
        // balance.
        if ((traits & RACER) != 0 || type == 0) {
            this.scene.addRacer();
        }
        if ((traits & TRAFFIC) != 0) {
            this.scene.addTraffic();
        }
        this.marker.reset();
        this.marker.setColour(this.markerColour());
        // Only rivals and police show a minimap marker. The player's marker stays hidden here.
        this.marker.setVisible(type != 0 && (traits & (RACER | COP)) != 0);
        return true;
    }

    /**
     * The spawn's id (spawn argument 2): for a rival its row of objects.bin, whose car, skill and
     * speed it takes; for any other vehicle its model row of cars.bin; for other objects the model
     * the scene loads for them.
     */
    public final void setSlotIndex(int id) {
        this.slotIndex = id;
        GameCanvas canvas = GameCanvas.getInstance();
        // loadStats puts speedFactor back to 1.0. The rival's speed factor must therefore be
        // applied after it, and a factor of 0 or less means 1.0.
        if ((this.flags & RACER) != 0) {
            this.carIndex = canvas.getOpponentCar(id);
            this.characterId = canvas.getOpponentId(id);
            this.skill = canvas.getOpponentSkill(id);
            this.loadStats();
            int factor = canvas.getOpponentSpeed(id);
            this.speedFactor = factor > 0 ? factor : 65536;
        } else if ((this.flags & VEHICLE) != 0 && id >= 0) {
            this.carIndex = id;
            this.loadStats();
        }
        // The top speed may have changed with the row, so the cruise limit follows it.
        this.cruiseLimit = this.getTopSpeed();
    }

    /** The model row: cars.bin's row for a vehicle, else the spawn's id (-1: none). */
    public final int getSlotIndex() {
        if ((this.flags & VEHICLE) != 0) {
            return this.carIndex;
        }
        return this.slotIndex;
    }

    /** Marks the object as the one standing for level marker slot (its item index). */
    public final void setSlot(int slot) {
        this.levelSlot = (short) slot;
        this.flags |= ITEM;
    }

    /** The level marker this object stands for, or -1. */
    public final short getSlot() {
        return this.levelSlot;
    }

    /** Places the car at a track position and lateral offset, at rest on the road. */
    public final void setPosition(int trackPosition, int lateral) {
        this.spline.setOffset(this.slot, trackPosition);
        // Placing the car also moves the start of the lap and gate checks, so a placement is never
        // taken for a crossing of the line.
        this.previousPosition = this.getTrackPosition();
        this.lateral = lateral;
        this.targetLateral = lateral;
        this.elevation = 0;
        this.verticalSpeed = 0;
        this.snapToTrack();
    }

    /** The collision shape: 1 turns the body across its lane (a parked car), 0 back along it. */
    public final void setShape(int shape) {
        this.shape = shape;
        // 102943 is a quarter turn (pi/2 in 16.16 radians). The body stands across its lane.
        this.yawOffset = shape == 1 ? 102943 : 0;
    }

    /** A parked object (type 6) drives off: it starts moving as traffic. */
    public final void activate() {
        this.started = true;
        this.visible = true;
        if (this.targetSpeed == 0) {
            this.targetSpeed = 60 * KMH;
        }
        this.shape = 0;
        this.yawOffset = 0;
    }

    /** Back to the pool: its nodes go back to the scene, it leaves the pursuit and the counts. */
    public final void deactivate() {
        if (!this.active) {
            return;
        }
        this.active = false;
        this.visible = false;
        this.marker.setVisible(false);
        // A car leaving the pool also leaves the police pursuit slots it held.
        if (this.inSlot) {
            this.inSlot = false;
            this.scene.removeSlot(this);
        }
        // Same test as in canAccept, so each addRacer or addTraffic gets exactly one matching
        // remove.
        if ((this.flags & RACER) != 0 || this.type == 0) {
            this.scene.removeRacer();
        }
        if ((this.flags & TRAFFIC) != 0) {
            this.scene.removeTraffic();
        }
        this.scene.releaseCar(this);
        if (this.animator != null) {
            this.animator.stop();
        }
        this.followTarget = null;
        this.overtakeTarget = null;
    }

    /** Stops the car where it stands: no speed, no sideways motion, no spin, no jump. */
    public final void resetMotion() {
        this.speed = 0;
        this.throttle = 0;
        this.lateralSpeed = 0;
        this.sidePush = 0;
        this.verticalSpeed = 0;
        this.elevation = 0;
        // The lateral aim is set to where the car stands, so the AI does not steer it back to an
        // older aim.
        this.targetLateral = this.lateral;
        this.reaction = -1;
        this.spinTurns = 0;
        this.pendingMs = 0;
        this.flags &= ~(BRAKE | STUNNED);
        this.boosting = false;
    }

    /** A fresh start of the race: motion, laps, times, damage and the run-time flags. */
    public final void resetPhysics() {
        this.resetMotion();
        this.flags &= ~RUN_TIME;
        this.crashed = false;
        this.laps = 0;
        this.lapArmed = false;
        this.lapTime = 0;
        this.totalTime = 0;
        this.raceTime = 0;
        this.finished = false;
        this.finishTimer = 0;
        this.health = this.maxHealth;
        this.broken = false;
        this.gear = 0;
        this.bestSpeed = 0;
        this.yawOffset = this.shape == 1 ? 102943 : 0;
        this.previousPosition = this.getTrackPosition();
        this.cruiseLimit = this.getTopSpeed();
        this.updateTransform();
    }

    /** Whether it is drawn: shown, and within range of the road. */
    public final boolean isVisible() {
        return this.visible && this.inRange;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Nothing more to move: not shown, or come to rest with the engine off or wrecked. */
    public final boolean isDone() {
        if (!this.active) {
            return true;
        }
        return this.speed == 0 && this.sidePush == 0 && this.elevation == 0
                && (this.throttle == 0 || this.isWrecked() || !this.started);
    }

    /** Copies another car's place, motion and looks (a ghost of it). */
    public final void copyFrom(Car other) {
        this.setPosition(other.getTrackPosition(), other.lateral);
        // A ghost takes only the other's VEHICLE trait and loses COLLIDES, so it never joins the
        // collision pass.
        this.flags = (this.flags & ~(VEHICLE | COLLIDES)) | (other.flags & VEHICLE);
        this.collidable = false;
        this.carIndex = other.carIndex;
        this.speed = other.speed;
        this.targetSpeed = other.speed;
        this.direction = other.direction;
        this.lateralSpeed = other.lateralSpeed;
        this.yawOffset = other.yawOffset;
        this.size = other.size;
        this.width = other.width;
        this.length = other.length;
        this.height = other.height;
        this.started = true;
        this.snapToTrack();
    }

    /** Near enough the road to be drawn and updated (set each frame by LevelScene). */
    public final void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** Whether a script holds the car, so that the range test leaves it alone. */
    public final boolean isRangeLocked() {
        return this.scripted;
    }

    /** Holds the car for a cutscene: no AI, no driving of its own. */
    public final void setScripted(boolean scripted) {
        this.scripted = scripted;
        if (scripted) {
            this.resetMotion();
        }
    }

    /** Held by a script or a cutscene (no driving of its own, no body sway). */
    public final boolean isPassive() {
        return this.scripted;
    }

    /** Whether update(ms) has stepped the car in this frame (LevelScene clears it after its pass). */
    public final void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /** The object goes back to the pool after ms milliseconds (0: stays). */
    public final void setLifetime(int ms) {
        this.lifetime = ms;
    }

    // ---- identity ---------------------------------------------------------------

    /** The row in the race's score and gate tables: 0 the player, 1.. the rivals, -1 none. */
    public final int racerIndex() {
        return this.racerIndex;
    }

    public final void setIndex(int index) {
        this.racerIndex = index;
    }

    /** The driver's id: 0 the player, a rival's id in objects.bin, else the spawn type. */
    public final int getCharacterId() {
        return this.characterId;
    }

    public final int getVariant() {
        return this.variant;
    }

    /** The model variant; for a bonus object (type 31) the value it gives when collected. */
    public final void setVariant(int variant) {
        this.variant = variant;
    }

    public final boolean isPlayer() {
        return this.type == 0;
    }

    /** A rival racer driven by the AI. */
    public final boolean isOpponent() {
        return (this.flags & RACER) != 0;
    }

    /** Takes part in the race ranking: the player and the rivals. */
    public final boolean isRacer() {
        return this.type == 0 || (this.flags & RACER) != 0;
    }

    /** In the race: a racer that has not retired (one that has finished counts). */
    public final boolean isRacing() {
        return this.isRacer() && !this.isRetired();
    }

    /** A racer out of the race: wrecked, or deactivated before the finish. */
    public final boolean isRetired() {
        return this.isRacer() && !this.finished && (this.isWrecked() || !this.active);
    }

    /** Heavy enough to push cars aside: a truck (size 2 and up) or a massive hazard. */
    public final boolean isHeavy() {
        return this.size >= 2 && this.size < 8 || (this.flags & MASSIVE) != 0;
    }

    /** A parked vehicle placed by the level (type 6): still until activated. */
    public final boolean isFixed() {
        return this.type == 6;
    }

    /** 0 with the traffic, 1 against it, 2 and 3 the left and right roadside, 4 a roadblock. */
    public final int getLane() {
        return this.lane;
    }

    public final void setLane(int lane) {
        this.lane = lane;
        this.direction = lane == LANE_ONCOMING ? -1 : 1;
        if (lane == LANE_BLOCK) {
            this.speed = 0;
            this.targetSpeed = 0;
        }
    }

    /** Which lights show: 0 the rear (driving away), 1 the front (oncoming), 2 both (standing). */
    public final int getLightState() {
        if (this.lane == LANE_ONCOMING) {
            return 1;
        }
        return this.lane >= 2 ? 2 : 0;
    }

    // ---- flags --------------------------------------------------------------------

    /** Whether any of the bits is set (traits of the type or run-time state). */
    public final boolean hasFlag(long bits) {
        return (this.flags & bits) != 0;
    }

    public final void setInputFlag(long bits) {
        this.flags |= bits;
        if ((bits & RETREATING) != 0) {
            this.setState(STATE_RETREAT);
        }
    }

    public final void clearInputFlag(long bits) {
        this.flags &= ~bits;
    }

    // ---- nodes, animation, drawing ---------------------------------------------------

    /** The 3D nodes the car moves ([0] the root in the world, [1] the scaled group, ...). */
    public final void setNodes(Node[] nodes) {
        this.nodes = nodes;
        this.applySize();
    }

    public final Node[] getNodes() {
        return this.nodes;
    }

    /** The car's clip player (the glow of a car, the clip of an effect), advanced by update. */
    public final void attachAnimator(Animator animator) {
        this.animator = animator;
    }

    public final Animator getAnimator() {
        return this.animator;
    }

    /** The car's marker on the minimap. */
    public final Hud getTransformNode() {
        return this.marker;
    }

    /** Draws the car's damage bar centred over (x, y). */
    public final void drawLabel(Graphics g, int x, int y) {
        // The bar fill is 0 to 20 pixels: 60 of 100 health fills 12. A health of 0 or less fills
        // nothing, and a max of 0 is never divided by.
        int fill = this.maxHealth > 0 ? 20 * Math.max(0, this.health) / this.maxHealth : 0;
        g.setColor(0x000000);
        g.fillRect(x - 11, y - 1, 22, 5);
        // Integer thresholds: green above three quarters of max, yellow above a quarter, red at or
        // below a quarter.
        if (this.health * 4 > this.maxHealth * 3) {
            g.setColor(0x00FF00);
        } else if (this.health * 4 > this.maxHealth) {
            g.setColor(0xFFFF00);
        } else {
            g.setColor(0xFF0000);
        }
        g.fillRect(x - 10, y, fill, 3);
    }

    /** Plays clip on the car's animator at speed (128: real time), once. */
    public final void playAnimation(int clip, int speed) {
        if (this.animator == null) {
            return;
        }
        this.animator.speed = speed;
        this.animator.play(clip, true, false);
        if (this.animator.node != null) {
            this.animator.node.setRenderingEnable(true);
        }
    }

    /** 1 runs the car's warning lights (clip 12, looping), 0 stops them. */
    public final void setAnimMode(int mode) {
        this.animMode = mode;
        if (this.animator == null) {
            return;
        }
        if (mode == 1) {
            this.animator.speed = 128;
            this.animator.play(12, true, true);
        } else {
            this.animator.stop();
        }
        if (this.animator.node != null) {
            this.animator.node.setRenderingEnable(mode == 1);
        }
    }

    public final void setBodyType(int type) {
        this.bodyType = type;
        this.showPart(5, type);
    }

    public final void setTrimType(int type) {
        this.trimType = type;
        this.showPart(6, type);
    }

    public final void setRoofType(int type) {
        this.roofType = type;
        this.showPart(27, type);
    }

    public final void setWheelType(int type) {
        this.wheelType = type;
        this.showPart(7, type);
    }

    public final void setSpoilerType(int type) {
        this.spoilerType = type;
        this.showPart(13, type);
    }

    public final void setExhaustType(int type) {
        this.exhaustType = type;
        this.showPart(21, type);
        this.showPart(22, type);
    }

    /** The paint's hue, saturation and lightness (0-255), shown as the marker's colour. */
    public final void setPaintHue(int hue) {
        this.paintHue = hue;
        this.marker.setColour(this.markerColour());
    }

    public final void setPaintSat(int saturation) {
        this.paintSat = saturation;
        this.marker.setColour(this.markerColour());
    }

    public final void setPaintLum(int lightness) {
        this.paintLum = lightness;
        this.marker.setColour(this.markerColour());
    }

    /** The body's yaw off its direction of travel: a spin, or a car parked across the road. */
    public final int getYawOffset() {
        return this.yawOffset;
    }

    public final void setYawOffset(int yawOffset) {
        this.yawOffset = yawOffset;
    }

    /** The engine's revs within the gear, 0 to 0x10000 (the body shakes with them). */
    public final int getSpeedScale() {
        if (this.gearSpeeds.length == 0) {
            return 0;
        }
        // The lower bound is three quarters of the previous gear's top, the same point where
        // drive() changes down. A first gear of 60 km/h gives 45 km/h as the bottom of second.
        int low = this.gear > 0 ? this.gearSpeeds[this.gear - 1] * 3 >> 2 : 0;
        int high = this.gearSpeeds[this.gear];
        // This guards the division. If a gear table does not rise from one gear to the next, the
        // revs read full.
        if (high <= low) {
            return 65536;
        }
        return FixedMath.clamp(0, 65536, FixedMath.div(this.speed - low, high - low));
    }

    /** The share of its top speed the car drives at, 0 to 0x10000 (the body steadies with it). */
    public final int getPaintLevel() {
        int top = this.getTopSpeed();
        if (top <= 0) {
            return 0;
        }
        return FixedMath.clamp(0, 65536, FixedMath.div(this.speed, top));
    }

    /** Height above the road (a jump); 0 on the road. */
    public final int getElevation() {
        return this.elevation;
    }

    /** The body's pitch: nose up climbing through the air, down while braking. */
    public final int getPitchAngle() {
        if (this.elevation > 0 && this.speed > 0) {
            return -FixedMath.atan2(this.verticalSpeed, this.speed);
        }
        return this.isBraking() ? 3276 : 0;
    }

    /** The body's roll from sliding sideways (it leans out of the turn). */
    public final int getSwayOffset() {
        // The roll is 0.05 per unit/s of sideways speed, against the slide, and never more than
        // 0.15 either way.
        return FixedMath.clamp(-9830, 9830, -FixedMath.mul(this.lateralSpeed + this.sidePush, 3276));
    }

    /** The body's roll rocking after a knock, dying away over half a second. */
    public final int getBodyHeight() {
        if (this.rockTime <= 0) {
            return 0;
        }
        // The amplitude falls from 0.1 at 500 ms to 0.05 at 250 ms, and reaches 0 when the rock
        // ends.
        int amplitude = FixedMath.mul(6553, FixedMath.div(this.rockTime, 500));
        return FixedMath.mul(amplitude, FixedMath.sin(this.rockTime * 1608));
    }

    /** 1 while the car spins in a crash, else 0. */
    public final int getSpinState() {
        return this.spinTurns != 0 && this.reaction != -1 ? 1 : 0;
    }

    /** Puts the nodes and the minimap marker where the car stands. */
    public final void updateTransform() {
        this.snapToTrack();
        this.marker.setPosition(this.x, this.z);
        this.marker.setVisible(this.active && this.isVisible() && !this.isPlayer() && (this.flags & (RACER | COP)) != 0);
        Node[] nodes = this.nodes;
        if (nodes == null || nodes[0] == null) {
            return;
        }
        GameCanvas.setTranslation(nodes[0], this.x, this.y, this.z);
        if (this.isPlayer()) {
            // the player's body and wheels are posed by LevelScene
            return;
        }
        int heading = FixedMath.atan2(this.dirX, this.dirZ) + this.yawOffset;
        if ((this.flags & VEHICLE) != 0) {
            // A vehicle turns by its drift angle. Other objects turn by their placement angle,
            // which is given in degrees and converted first.
            heading += this.getYaw();
        } else {
            heading += FixedMath.toAngle(this.angle);
        }
        GameCanvas.setOrientation(nodes[0], FixedMath.toDegrees(heading), 0, 65536);
        // The wheels turn only on a full car node set (30 nodes), with the four wheel nodes 8 to
        // 11 present.
        if (nodes.length >= 30 && nodes[8] != null && nodes[9] != null && nodes[10] != null && nodes[11] != null) {
            GameCanvas.spinWheels(FixedMath.toDegrees(this.wheelAngle), nodes);
        }
    }

    // ---- track position and motion ----------------------------------------------------

    /** Distance along the track, wrapped to the track length. */
    public final int getTrackPosition() {
        return this.spline.getOffset(this.slot);
    }

    /** Moves the car along the track (it keeps its lateral offset); snapToTrack re-poses it. */
    public final void setTrackPosition(int trackPosition) {
        this.spline.setOffset(this.slot, trackPosition);
    }

    /** Works out the world point, road height and travel direction from the track coordinates. */
    public final void snapToTrack() {
        // A path with fewer than two points cannot be evaluated, so the car keeps its last pose.
        if (this.spline.getCount() < 2) {
            return;
        }
        int[] point = this.spline.getVectorA(this.slot);
        int[] tangent = this.spline.getVectorB(this.slot);
        int[] dir = scratch;
        dir[0] = tangent[0];
        dir[1] = 0;
        dir[2] = tangent[2];
        FixedMath.normalize(dir);
        // A vertical or zero tangent would give no ground direction. In that case travel is taken
        // along +z.
        if (dir[0] == 0 && dir[2] == 0) {
            dir[2] = 65536;
        }
        // With the path running along +z (dir 0, 1.0) and lateral 0.9, x = point.x - 0.9 and z =
        // point.z.
        this.x = point[0] - FixedMath.mul(dir[2], this.lateral);
        this.z = point[2] + FixedMath.mul(dir[0], this.lateral);
        this.roadY = point[1];
        this.y = this.roadY + this.elevation;
        // Only the travel direction flips for an oncoming car. The world point above uses the
        // track's own direction, so lateral keeps its meaning for every car.
        this.dirX = dir[0] * this.direction;
        this.dirZ = dir[2] * this.direction;
        int half = this.spline.getFlagA(this.spline.getValue(this.slot));
        // The path gives the half width in tenths, and its sign is ignored. A value of 14 gives
        // 1.4. A value of 0 falls back to ROAD_HALF_WIDTH.
        half = Math.abs(half) * 6553;
        this.roadHalfWidth = half > 0 ? half : ROAD_HALF_WIDTH;
    }

    /** The track position the car stood at when the last frame's checks were done. */
    public final int previousPosition() {
        return this.previousPosition;
    }

    /** Takes the current track position as the start of the next lap and gate checks. */
    public final void commitPosition() {
        this.previousPosition = this.getTrackPosition();
    }

    /** Signed distance along the track from the player to this car (positive: ahead of him). */
    public final int getRelativeDistance() {
        Car player = this.scene.getCurrentActor();
        if (player == null || player == this) {
            return 0;
        }
        return this.spline.wrappedDelta(player.getTrackPosition(), this.getTrackPosition());
    }

    /** Sideways offset from the player (positive: to his right). */
    public final int getLongitudinal() {
        Car player = this.scene.getCurrentActor();
        if (player == null || player == this) {
            return 0;
        }
        return this.lateral - player.lateral;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getZ() {
        return this.z;
    }

    /** The direction of travel, a unit vector on the ground (x). */
    public final int getDirX() {
        return this.dirX;
    }

    /** The direction of travel, a unit vector on the ground (z). */
    public final int getDirZ() {
        return this.dirZ;
    }

    /** The body's yaw off the direction of travel from sliding sideways (the angle it drifts at). */
    public final int getYaw() {
        int forward = Math.abs(this.speed);
        int side = this.lateralSpeed + this.sidePush;
        // Forward speed is floored at 6553 (1.6 km/h), so a car that has nearly stopped does not
        // swing its nose sideways. The yaw is clamped to 0.5 either way.
        if (forward < 6553 && side == 0) {
            return 0;
        }
        return FixedMath.clamp(-32768, 32768, FixedMath.atan2(side, Math.max(forward, 6553)));
    }

    /** The object's placement angle in degrees (16.16), as a level marker or effect gives it. */
    public final int getDrift() {
        return this.angle;
    }

    public final void setAngle(int degrees) {
        this.angle = degrees;
    }

    /** Offset from the centre line (positive: right of the track's direction). */
    public final int getLateralPosition() {
        return this.lateral;
    }

    public final void setLateralPosition(int lateral) {
        this.lateral = lateral;
        this.targetLateral = lateral;
    }

    /** Sideways speed, units per second. */
    public final int getLateralSpeed() {
        return this.lateralSpeed;
    }

    public final void setLateralSpeed(int lateralSpeed) {
        this.lateralSpeed = lateralSpeed;
    }

    /** A sideways shove (units per second) that dies away within half a second. */
    public final void setSideForce(int push) {
        this.sidePush = push;
    }

    public final int getSpeed() {
        return this.speed;
    }

    /** A collision's push (a knock from behind) does not take the car past its top speed. */
    public final void setSpeed(int speed) {
        int top = this.getTopSpeed();
        // Only an increase is capped. With a top of 200 km/h, a push from 190 to 230 gives 200. At
        // 210 the car keeps 210, so a push never slows a car that is already above its top.
        if (speed > this.speed && top > 0) {
            speed = Math.min(speed, Math.max(this.speed, top));
        }
        this.speed = speed;
    }

    public final void addSpeed(int delta) {
        this.speed += delta;
    }

    /** Top speed of the top gear, with the rival's speed factor. */
    public final int getTopSpeed() {
        if (this.gearSpeeds.length == 0) {
            // Without gears, the player and vehicles get 200 km/h and other objects 0. drive()
            // treats 0 as 300 km/h.
            return this.type == 0 || (this.flags & VEHICLE) != 0 ? 200 * KMH : 0;
        }
        return FixedMath.mul(this.gearSpeeds[this.gearSpeeds.length - 1], this.speedFactor);
    }

    /** The speed the AI cruises at. */
    public final void setTargetSpeed(int targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    public final int getBestSpeed() {
        return this.bestSpeed;
    }

    public final void setBestSpeed(int bestSpeed) {
        this.bestSpeed = bestSpeed;
    }

    public final int getThrottle() {
        return this.throttle;
    }

    public final void setThrottle(int throttle) {
        this.throttle = throttle;
    }

    /** The bend of the road under the car: -3 to 3, the sign its direction, 0 a straight. */
    public final int getRoadBend() {
        if (this.spline.getCount() < 2) {
            return 0;
        }
        int[] here = this.spline.getVectorB(this.slot);
        int[] a = bendA;
        a[0] = here[0];
        a[1] = 0;
        a[2] = here[2];
        int[] b = bendB;
        // The tangent here is compared with the tangent 4.0 units further on in the driving
        // direction. Their height parts are dropped, so only turns on the ground count.
        this.spline.evaluate(this.spline.wrapOffset(this.getTrackPosition() + 262144 * this.direction), null, b, null);
        b[1] = 0;
        FixedMath.normalize(a);
        FixedMath.normalize(b);
        // This is the z part of the cross product of the two unit directions, the sine of the turn
        // between them. Multiplying by direction makes the sign relative to the driver.
        int turn = (FixedMath.mul(a[0], b[2]) - FixedMath.mul(a[2], b[0])) * this.direction;
        int level = Math.abs(turn);
        int bend;
        // The bend steps start at turns of 0.05, 0.15 and 0.3.
        if (level < 3276) {
            bend = 0;
        } else if (level < 9830) {
            bend = 1;
        } else if (level < 19660) {
            bend = 2;
        } else {
            bend = 3;
        }
        return turn < 0 ? -bend : bend;
    }

    /** The brake is down and the car still rolls. */
    public final boolean isBraking() {
        return (this.flags & BRAKE) != 0 && this.speed > 0;
    }

    /** The brake pedal (the player's brake key). */
    public final void setMoving(boolean braking) {
        if (braking) {
            this.flags |= BRAKE;
        } else {
            this.flags &= ~BRAKE;
        }
    }

    /** Lets go of the pedals: brake up, the accelerator back to the driver's (see tick). */
    public final void halt() {
        this.flags &= ~BRAKE;
        this.tick();
    }

    public final boolean isBoosting() {
        return this.boosting;
    }

    /** Nitro on or off: more pull and a higher top speed while it lasts. */
    public final void setBoosting(boolean boosting) {
        this.boosting = boosting;
    }

    /** Off the road in a jump. */
    public final boolean isAirborne() {
        // Heights up to 0.05 are bumps, not jumps.
        return this.elevation > 3276;
    }

    /** Sliding: sideways faster than its grip holds at its speed, or spinning. */
    public final boolean isDrifting() {
        if (this.getSpinState() != 0) {
            return true;
        }
        int side = Math.abs(this.lateralSpeed + this.sidePush);
        // The car counts as drifting above 60 km/h when it slides sideways faster than 1.5 units/s
        // scaled by its grip.
        return this.speed > 60 * KMH && side > FixedMath.mul(98304, this.gripFactor);
    }

    /** Height of the body's top above the road, for the camera's look-at point. */
    public final int getHeight() {
        return this.elevation + FixedMath.mul(this.height, FixedMath.mul(MODEL_SCALE, this.sizeScale()));
    }

    /** Place in the race: 0 the leader. */
    public final int getRank() {
        return this.rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    /** The zone of the track under the car (the path's section index). */
    public final int getSegment() {
        if (this.spline.getCount() < 2) {
            return 0;
        }
        return this.spline.getFlagC(this.spline.getValue(this.slot));
    }

    /** The track spline the car drives on. */
    public final PathSpline getSpline() {
        return this.spline;
    }

    /** The top speed of gear (from 0), where the car changes up. */
    public final int offset(int gear) {
        if (this.gearSpeeds.length == 0) {
            return this.getTopSpeed();
        }
        return this.gearSpeeds[FixedMath.clamp(0, this.gearSpeeds.length - 1, gear)];
    }

    // ---- collisions and damage ----------------------------------------------------

    /** Distance along the track from this car to other (positive: other is ahead). */
    public final int forwardGap(Car other) {
        return this.spline.wrappedDelta(this.getTrackPosition(), other.getTrackPosition());
    }

    /** Sideways distance from this car to other (positive: other is to the right). */
    public final int lateralOffsetTo(Car other) {
        return other.lateral - this.lateral;
    }

    /** Straight-line distance between the two on the ground. */
    public final int distanceTo(Car other) {
        int[] d = scratch;
        d[0] = other.x - this.x;
        d[1] = 0;
        d[2] = other.z - this.z;
        return FixedMath.sqrt(FixedMath.lengthSquared(d));
    }

    /** Body width across the road (a parked car turned across its lane: its length). */
    public final int getWidth() {
        // A car parked across its lane swaps width and length. Both are scaled by size.
        int across = this.shape == 1 ? this.length : this.width;
        return FixedMath.mul(across, this.sizeScale());
    }

    /** Body length along the road. */
    public final int getLength() {
        int along = this.shape == 1 ? this.width : this.length;
        return FixedMath.mul(along, this.sizeScale());
    }

    /** From the car's centre to its bumper. */
    public final int getBumperOffset() {
        return this.getLength() >> 1;
    }

    public final boolean isCollidable() {
        return this.collidable && this.active && !this.broken;
    }

    public final void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    /** Hit in this frame: the body rocks for half a second. */
    public final void setCollided(boolean collided) {
        this.collided = collided;
        if (collided) {
            this.rockTime = 500;
        }
    }

    /** After a touch with other: counts the hit; the player collects a bonus object (its value goes to his bonus). */
    public final void onCollision(Car other) {
        this.hits++;
        if (!this.isPlayer()) {
            return;
        }
        // The bonus object is deactivated on collection, so a second touch in the same pass cannot
        // count it again.
        if ((other.flags & BONUS) != 0 && other.active) {
            this.bonus += other.variant;
            other.deactivate();
        }
    }

    /**
     * A crash reaction: 0-2 a sideways knock (light to hard) towards side (1: right, 0: left),
     * 5-7 and 17 a knock from the front or the rear, 11 and 15 a spin, 3, 4 and 18 a spin that
     * damages the car, 16 a spin that wrecks it.
     */
    public final void react(int kind, int side) {
        // An invulnerable car still takes reaction 15, a spin that does no damage.
        if (!this.active || this.invulnerable && kind != 15) {
            return;
        }
        // Any side other than 1 counts as left.
        int sign = side == 1 ? 1 : -1;
        this.reaction = kind;
        this.reactionTime = 0;
        this.spinSide = sign;
        this.spinTurns = 0;
        this.rockTime = 500;
        switch (kind) {
            case 0:
            case 1:
            case 2:
                // Kinds 0, 1 and 2 push 0.75, 1.5 and 2.25 units/s sideways, and take 0, 5 and 10%
                // off the speed.
                this.sidePush = sign * (kind + 1) * 49152;
                this.speed -= FixedMath.mul(this.speed, kind * 3276);
                this.reactionLength = 300;
                break;
            case 5:
            case 6:
            case 7:
            case 17:
                this.reactionLength = 400;
                // The body turns 0.15 towards the side of the knock until the reaction ends and
                // updateReaction puts the yaw back.
                this.yawOffset = sign * 9830;
                break;
            case 15:
            case 11:
                this.spinTurns = 1;
                this.reactionLength = 1200;
                this.crashed = true;
                break;
            case 3:
            case 4:
            case 18:
                // Kind 4 spins 3 full turns over 1500 ms. Kinds 3 and 18 spin 2.
                this.spinTurns = kind == 4 ? 3 : 2;
                this.reactionLength = 1500;
                this.crashed = true;
                this.applyDamage(kind, false);
                break;
            case 16:
                // the hardest crash: wrecked on the spot
                this.spinTurns = 2;
                this.reactionLength = 1500;
                this.crashed = true;
                // This avoids wrecking the car twice, which would call the scene's stop or camera
                // reset again.
                if (this.health > 0) {
                    this.wreck();
                }
                break;
            default:
                this.reactionLength = 300;
                break;
        }
        // Every reaction, including the unknown kinds, marks the car stunned until updateReaction
        // clears it.
        this.flags |= STUNNED;
    }

    /**
     * Damage from a collision of severity (the crash reaction, 0-18); a hit from behind counts half
     * as much again. A knock counts once: the contact goes on doing no harm for half a second.
     */
    public final void applyDamage(int severity, boolean rear) {
        if (this.invulnerable || this.health <= 0 || this.damageTimer > 0) {
            return;
        }
        this.damageTimer = 500;
        // Severity 3 costs 12 health, or 18 from behind. Severity 18 costs 57, or 85 from behind.
        // The contact then does no more harm for 500 ms.
        int damage = (severity + 1) * 3;
        if (rear) {
            damage += damage >> 1;
        }
        this.health -= damage;
        if (this.health <= 0) {
            this.wreck();
        }
    }

    /** A knocked-over object: it stops colliding, flies off and is gone after a second. */
    public final void breakDown() {
        this.broken = true;
        this.collidable = false;
        // The object is thrown outwards from the centre line and upwards, both at 2.0 units/s.
        this.sidePush = (this.lateral >= 0 ? 1 : -1) * 131072;
        this.verticalSpeed = 131072;
        // An elevation above 0 makes move() treat the object as airborne from the first step, so
        // gravity and the upward speed take hold.
        this.elevation = 1;
        // A knocked-over object lasts at most one second. An earlier lifetime that was already
        // shorter is kept.
        if (this.lifetime <= 0 || this.lifetime > 1000) {
            this.lifetime = 1000;
        }
    }

    /** A nudge from the player: it loses a tenth of its speed and swerves aside. */
    public final void bump() {
        this.speed -= this.speed / 10;
        this.sidePush = (this.lateral >= 0 ? 1 : -1) * 65536;
        this.rockTime = 500;
    }

    public final int getHealth() {
        return this.health;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    /** Below half its health (it smokes, no speed trail). */
    public final boolean isDamaged() {
        return this.health * 2 < this.maxHealth;
    }

    public final boolean isWrecked() {
        return this.health <= 0;
    }

    public final boolean isAlive() {
        return this.active && this.health > 0;
    }

    /** Out of the race: wrecked, or retired. */
    public final boolean isEliminated() {
        return this.isWrecked() || this.isRetired();
    }

    /** Takes no damage and no crash (a point-to-point race's racers). */
    public final void makeInvulnerable() {
        this.invulnerable = true;
    }

    /** Full health of hp (a boss has more). */
    public final void setHitPoints(int hp) {
        this.maxHealth = hp;
        this.health = hp;
    }

    /** How often it has been hit since it spawned. */
    public final int getCounter() {
        return this.hits;
    }

    // ---- race ----------------------------------------------------------------------

    public final int lapsCompleted() {
        return this.laps;
    }

    public final void countLap() {
        this.laps++;
    }

    /** A lap counts at the line only once the car has come round the track (armed). */
    public final boolean isLapArmed() {
        return this.lapArmed;
    }

    public final void setLapArmed(boolean armed) {
        this.lapArmed = armed;
    }

    /** Milliseconds of the lap under way. */
    public final int lapTime() {
        return this.lapTime;
    }

    public final void resetLapTime() {
        this.lapTime = 0;
    }

    /** Milliseconds of the finished laps. */
    public final int totalTime() {
        return this.totalTime;
    }

    public final void setTotalTime(int ms) {
        this.totalTime = ms;
    }

    /** The car crossed the finish: its clocks stop; a rival drives on until LevelScene cuts it. */
    public final void markFinished() {
        this.finished = true;
    }

    public final boolean hasFinished() {
        return this.finished;
    }

    /** The race's result: the milliseconds raced until the finish (the results show it as the time). */
    public final int getScore() {
        return this.raceTime;
    }

    /** The value of the bonus objects collected. */
    public final int getBonus() {
        return this.bonus;
    }

    /** Milliseconds since the start of the race (the race clock). */
    public final int getRespawnMs() {
        return this.raceTime;
    }

    // ---- AI, script and input ----------------------------------------------------------

    /** The whole step of a frame: timers, the AI or the driver's input, speed, movement, pose. */
    public final void update(int ms) {
        if (!this.active) {
            return;
        }
        this.frameMs = ms;
        // This records the position before the car moves. The lap and gate checks compare it with
        // the new position to see a line being crossed.
        this.previousPosition = this.getTrackPosition();
        // The clocks of a finished racer stop, so getScore keeps the time at the finish.
        if (this.isRacer() && !this.finished) {
            this.lapTime += ms;
            this.raceTime += ms;
        }
        if (this.rockTime > 0) {
            this.rockTime -= ms;
        }
        if (this.damageTimer > 0) {
            this.damageTimer -= ms;
        }
        // The crash reaction runs before the AI, so a spin ending in this frame already frees the
        // car for this frame's decisions.
        this.updateReaction(ms);
        // A timer of -1 holds the state with no end. Only a positive timer counts down.
        if (this.stateTimer > 0) {
            this.stateTimer -= ms;
            if (this.stateTimer <= 0) {
                this.setState(STATE_DRIVE);
            }
        }
        if (this.overrideMs > 0) {
            this.overrideMs -= ms;
        }
        if (this.animator != null && this.animator.isRunning()) {
            this.animator.advance(ms);
            // An effect that has no car body ends with its clip. It must return at once, because
            // the car is back in the pool.
            if (!this.animator.isRunning() && (this.flags & HOLDER) != 0 && (this.flags & VEHICLE) == 0) {
                // an effect ends with its clip
                this.deactivate();
                return;
            }
        }
        if (this.lifetime > 0) {
            this.lifetime -= ms;
            if (this.lifetime <= 0) {
                this.deactivate();
                return;
            }
        }
        if (this.isPlayer()) {
            this.tick();
        } else {
            this.updateAi();
        }
        // Speed is set before the car moves, so this frame's distance uses this frame's speed.
        this.drive(ms);
        this.move(ms);
        // This flag makes tickPhysics skip the car until applyMovement clears it at the end of the
        // frame.
        this.updated = true;
        this.updateTransform();
    }

    /** The driver's pedals: full throttle unless the brake is down or a cutscene plays; after the finish, as left. */
    public final void tick() {
        if (!this.isPlayer() || this.finished || this.scripted) {
            return;
        }
        this.throttle = (this.flags & BRAKE) != 0 || this.isWrecked() || this.scene.isFastForward() ? 0 : 65536;
        this.cruiseLimit = this.getTopSpeed();
    }

    /** A speed step over the last frame's time, for a car update(ms) did not step this frame. */
    public final void tickPhysics() {
        // Time covered here collects in pendingMs. applyMovement moves the car by it, so the
        // distance is counted once.
        if (!this.active || this.updated) {
            return;
        }
        this.drive(this.frameMs);
        this.pendingMs += this.frameMs;
    }

    /** Moves the car by the time no update(ms) has covered yet, then poses its nodes. */
    public final void applyMovement() {
        if (!this.active) {
            return;
        }
        if (this.pendingMs > 0) {
            this.move(this.pendingMs);
            this.pendingMs = 0;
        }
        // the frame is done: the next tickPhysics steps it again
        this.updated = false;
        this.updateTransform();
    }

    /**
     * The AI's decisions for the frame: the speed to drive at and the lateral offset to steer to,
     * from its kind (rival, police, traffic, route), its state, the car to follow or overtake and
     * the road's bends; then the pedals that bring it there.
     */
    public final void updateAi() {
        if (!this.active || this.isPlayer() || this.scripted) {
            return;
        }
        // These stand still with their pedals off: parked cars not yet activated, roadblocks, and
        // objects that are neither vehicles nor on a route, except the chopper (type 5).
        if (!this.started || this.lane == LANE_BLOCK || (this.flags & VEHICLE) == 0 && this.route == null
                && this.type != 5) {
            this.throttle = 0;
            this.cruiseLimit = 0;
            return;
        }
        Car player = this.scene.getCurrentActor();
        int desired = this.targetSpeed;
        int aim = this.laneFor(this.lateral);
        // For a rival, skill scales the top speed by 0.8 plus 0.002 per point: skill 0 gives 0.8,
        // skill 50 gives 0.9, skill 100 gives almost 1.0. In mode 2 it also steers at the player
        // within 3.0.
        if ((this.flags & RACER) != 0) {
            // the racing line: the car's top speed (with the rival's factor), eased by skill
            desired = FixedMath.mul(this.getTopSpeed(), 52428 + 131 * FixedMath.clamp(0, 100, this.skill));
            if (this.aiMode == 2 && player != null && Math.abs(this.forwardGap(player)) < 196608) {
                aim = player.lateral;
            }
        } else if ((this.flags & COP) != 0 && (this.flags & PURSUIT) != 0 && player != null) {
            int gap = this.forwardGap(player);
            if (this.state == STATE_APPROACH && Math.abs(gap) < PURSUIT_RANGE) {
                // a new target the player has caught up with: the chase is on
                this.state = STATE_DRIVE;
            }
            // Police join the pursuit slots once, when within 6.0 of the player while driving.
            // inSlot keeps addSlot from repeating.
            if (Math.abs(gap) < PURSUIT_RANGE && !this.inSlot && this.state == STATE_DRIVE) {
                this.inSlot = true;
                this.scene.addSlot(this);
            }
            // With the player ahead, the police car goes 20 km/h faster than him. With the car
            // ahead, it slows to 10 km/h under him, but not below its own target speed.
            if (this.inSlot) {
                // the chase: catch up from behind, block from ahead
                desired = gap > 0 ? player.speed + 20 * KMH : Math.max(this.targetSpeed, player.speed - 10 * KMH);
                aim = player.lateral;
            }
        }
        if (this.behavior == 2 && player != null) {
            // the boss keeps in front of the player and blocks him
            aim = player.lateral;
        }
        if (this.group >= 0) {
            aim = LANES[this.group % LANES.length];
        }
        if (this.route != null) {
            aim = this.routeLateral();
            // desired = player's speed + 0.625 × (gap + 3.0). At a gap of -3.0 the chopper matches
            // him. It speeds up if it falls back and slows if it runs further ahead, never below
            // 0.
            if (this.type == 5 && player != null) {
                // the chopper keeps three units ahead of the player
                desired = player.speed + FixedMath.mul(this.forwardGap(player) + 196608, 40960);
                desired = Math.max(0, desired);
            }
        }
        switch (this.state) {
            case STATE_RETREAT:
                // off the road and on, out of the race's range (LevelScene drops it past 16 units)
                aim = (this.lateral >= 0 ? 1 : -1) * RETREAT_REACH;
                // A retreating car aims 18 units out to its side and slows to at most three
                // quarters of its speed.
                desired = Math.min(desired, this.speed * 3 >> 2);
                break;
            case STATE_GIVE_UP:
                desired = 0;
                break;
            case STATE_CRUISE:
            case STATE_APPROACH:
                desired = this.targetSpeed;
                break;
            default:
                break;
        }
        // slow for the bends: the less grip and skill, the more
        int bend = Math.abs(this.getRoadBend());
        // With grip 1.0, bend 2 takes 10% off the speed and bend 3 takes 15%. Grip is floored at
        // 0.25, and the cut is never more than 40%.
        if (bend > 1) {
            int ease = FixedMath.div(bend * 3276, Math.max(16384, this.gripFactor));
            desired -= FixedMath.mul(desired, Math.min(26214, ease));
        }
        // the car ahead: follow it, or pull out past it
        Car ahead = this.followTarget;
        if (ahead != null) {
            // Gaps are multiplied by direction so they are measured the way the car drives. An
            // oncoming car's follow target is ahead of it against the track.
            int gap = this.forwardGap(ahead) * this.direction;
            // The follow target is dropped once it is gone, behind, further than 6.4, or more than
            // 0.8 to the side.
            if (!ahead.active || gap < 0 || gap > FOLLOW_RANGE || Math.abs(this.lateralOffsetTo(ahead)) > 52428) {
                this.followTarget = null;
            } else if (this.overtakeTarget == null) {
                // At 3.2 units or less the car matches the speed of the car ahead. At 6.4 it may
                // close in at up to twice that speed.
                int keep = FixedMath.mul(ahead.speed, FixedMath.div(gap, FOLLOW_RANGE >> 1));
                desired = Math.min(desired, Math.max(ahead.speed, keep));
            }
        }
        Car slow = this.overtakeTarget;
        if (slow != null) {
            int gap = this.forwardGap(slow) * this.direction;
            // The overtake target is kept until this car has passed it by both their lengths
            // together.
            if (!slow.active || gap < -(this.getLength() + slow.getLength()) || gap > FOLLOW_RANGE) {
                this.overtakeTarget = null;
            } else {
                // Precedence: the widths are summed and then halved. Another 0.2 is added for
                // clearance.
                int clear = (this.getWidth() + slow.getWidth() >> 1) + 13107;
                int left = slow.lateral - clear;
                int right = slow.lateral + clear;
                // The car pulls out on the nearer side, but takes the right only while it stays
                // inside the road's half width.
                aim = Math.abs(right - this.lateral) <= Math.abs(left - this.lateral) && right < this.roadHalfWidth ? right : left;
            }
        }
        if (this.overrideMs > 0) {
            aim = this.targetOverride;
        }
        // A driving car's aim stays within 0.5 beyond the road edge. Only a retreating car may aim
        // out to 18.
        int limit = (this.flags & RETREATING) != 0 ? RETREAT_REACH : this.roadHalfWidth + 32768;
        this.targetLateral = FixedMath.clamp(-limit, limit, aim);
        // the pedals
        this.cruiseLimit = Math.max(0, desired);
        // The brake goes on only 10 km/h over the desired speed, so speeds near the target do not
        // flip between brake and throttle each frame.
        if (this.speed > desired + 10 * KMH) {
            this.flags |= BRAKE;
            this.throttle = 0;
        } else {
            this.flags &= ~BRAKE;
            this.throttle = this.speed < desired ? 65536 : 0;
        }
        // steer towards the lateral aim at the car's steering rate
        int rate = FixedMath.mul(this.steerRate, 32768 + 327 * FixedMath.clamp(0, 100, this.skill));
        // The steering rate runs from half the car's rate at skill 0 to almost its full rate at
        // skill 100. The sideways speed is twice the remaining distance, so 0.5 to go gives 1.0
        // units/s, clamped by that rate.
        this.lateralSpeed = FixedMath.clamp(-rate, rate, (this.targetLateral - this.lateral) << 1);
    }

    /** Holds state for ms milliseconds (-1: until changed), then back to driving. */
    public final void setAction(int state, int ms) {
        this.setState(state);
        // The timer must be set after setState, because setState puts it back to -1.
        this.stateTimer = ms > 0 ? ms : -1;
    }

    /**
     * The AI's state: 0 drive, 1 cruise at the target speed, 3 come back to the player (a new
     * target), 11 leave the road, 17 give up and stop; any other id is held as set.
     */
    public final void setState(int state) {
        this.state = state;
        this.stateTimer = -1;
        // Leaving the road also gives up any pursuit slot. Every other state clears the retreat
        // flag.
        if (state == STATE_RETREAT) {
            this.flags |= RETREATING;
            if (this.inSlot) {
                this.inSlot = false;
                this.scene.removeSlot(this);
            }
        } else {
            this.flags &= ~RETREATING;
        }
    }

    public final int getStateId() {
        return this.state;
    }

    /** 1 keeps to its lane and overtakes, 2 also blocks the player when he comes close. */
    public final void setAiMode(int mode) {
        this.aiMode = mode;
    }

    public final void setBehaviour(int behaviour) {
        this.behavior = behaviour;
        // The state is set directly, so a running state timer is kept.
        if (behaviour == 11 || behaviour == 2) {
            // the convoy and the boss hold their speed
            this.state = STATE_CRUISE;
        }
    }

    /** 0 to 100: how fast a rival takes the road and how briskly it steers. */
    public final void setSkill(int skill) {
        this.skill = skill;
    }

    /** A racer's place on the starting grid: the track distance it starts from, in its lane. */
    public final void setStartDistance(int trackPosition) {
        this.setPosition(trackPosition, this.lateral);
    }

    /**
     * Drives route (splines.bin): its nodes are {distance along the track from where the route
     * starts, height above the road, lateral offset, flags}; the car weaves and climbs through
     * them, round and round.
     */
    public final void setPath(int route) {
        GameCanvas canvas = GameCanvas.getInstance();
        int[][] nodes = null;
        // If reading the route fails, or it has no nodes, the car has no route and steers by its
        // lanes.
        try {
            nodes = canvas.getRouteNodes(route);
        } catch (RuntimeException e) {
            nodes = null;
        }
        this.route = nodes != null && nodes.length > 0 ? nodes : null;
        // Route distances count from where the car stands now. Call this after placing the car.
        this.routeStart = this.getTrackPosition();
    }

    /** Keeps to lane group (0-3, from the right edge) until it is set to -1. */
    public final void setGroup(int group) {
        this.group = group;
    }

    /** How long the current state lasts (ms), then back to driving. */
    public final void setTimer(int ms) {
        this.stateTimer = ms > 0 ? ms : -1;
    }

    /** Size class: a vehicle's body and bounds grow a quarter each step (1 the boss, 2 a truck). */
    public final void setSize(int size) {
        this.size = size;
        this.applySize();
    }

    /** Steers to lateral for ms milliseconds, whatever the AI wants; (0, 0) lets go. */
    public final void setTarget(int lateral, int ms) {
        this.targetOverride = lateral;
        this.overrideMs = ms;
    }

    public final void setFollowTarget(Car car) {
        this.followTarget = car;
    }

    public final Car getFollowTarget() {
        return this.followTarget;
    }

    public final void setOvertakeTarget(Car car) {
        this.overtakeTarget = car;
    }

    public final Car getOvertakeTarget() {
        return this.overtakeTarget;
    }

    // ---- private helpers ---------------------------------------------------------------

    // Gears, accelerations, bounds and the level factors of the car's row of cars.bin: the
    // player's come with his upgrades (GameCanvas's current-car values), the others are stock.
    private void loadStats() {
        GameCanvas canvas = GameCanvas.getInstance();
        int row = this.carIndex;
        if (canvas == null || row < 0 || row >= canvas.getCarCount()) {
            this.gearSpeeds = new int[0];
            this.gearAccels = new int[0];
            this.gear = 0;
            this.itemBounds();
            return;
        }
        this.speedFactor = 65536;
        // The player's stats come from his upgraded current car. All other cars get stock values
        // for their row.
        if (this.type == 0 && canvas.getCurGearSpeeds() != null) {
            this.gearSpeeds = canvas.getCurGearSpeeds();
            int[] ratios = canvas.getCurGearRatios();
            this.gearAccels = new int[this.gearSpeeds.length];
            for (int g = 0; g < this.gearAccels.length; g++) {
                // A gear with no ratio gets a pull of 10.0.
                this.gearAccels[g] = g < ratios.length ? ratios[g] : 655360;
            }
            this.accelFactor = factor(canvas.getCurAccel());
            this.brakeFactor = factor(canvas.getCurBrake());
            // Grip is the product of the grip and downforce factors, each clamped separately by
            // factor().
            this.gripFactor = FixedMath.mul(factor(canvas.getCurGrip()), factor(canvas.getCurDownforce()));
            this.nitroFactor = factor(canvas.getCurNitro());
            this.steerRate = FixedMath.mul(positive(canvas.getCurSteering(), 98304), factor(canvas.getCurHandling()));
            this.mass = positive(canvas.getCurMass(), 65536);
            this.drag = positive(canvas.getCurDrag(), 65536);
        } else {
            int gears = canvas.getGearCount(row);
            this.gearSpeeds = new int[gears];
            this.gearAccels = new int[gears];
            // Stock pull: first gear 36, sixth gear 11, seventh gear and above 8 km/h per second.
            for (int g = 0; g < gears; g++) {
                this.gearSpeeds[g] = canvas.getGearSpeed(row, (byte) g);
                // stock pull: 36 km/h/s in first, 5 less in each gear above, 8 at least
                this.gearAccels[g] = Math.max(8, 36 - 5 * g) << 16;
            }
            this.accelFactor = 65536;
            this.brakeFactor = 65536;
            this.gripFactor = 65536;
            this.nitroFactor = 65536;
            this.steerRate = 98304;
            this.mass = 65536;
            this.drag = 65536;
        }
        this.width = canvas.getCarWidth(row);
        this.length = canvas.getCarLength(row);
        this.height = canvas.getCarHeight(row);
        this.gear = 0;
    }

    // the hit-box sizes LevelScene gives objects without a car's bounds
    private void itemBounds() {
        switch (this.type) {
            case 19:
                this.width = 72088;
                this.length = 191364;
                break;
            case 30:
            case 31:
                this.width = 58982;
                this.length = 65535;
                break;
            default:
                this.width = 45874;
                this.length = 32768;
                break;
        }
        this.height = 0;
    }

    // a level factor: 1.0 when the table gives none, kept within a quarter and four times
    private static int factor(int value) {
        // Examples: 0 gives 1.0, 8.0 is clamped to 4.0, 0.1 is raised to 0.25.
        if (value <= 0) {
            return 65536;
        }
        return FixedMath.clamp(16384, 262144, value);
    }

    private static int positive(int value, int otherwise) {
        return value > 0 ? value : otherwise;
    }

    private int sizeScale() {
        // Size 1 gives 1.25, size 2 gives 1.5.
        return 65536 + this.size * SIZE_STEP;
    }

    private void applySize() {
        Node[] nodes = this.nodes;
        // At size 0 the group keeps the scale it was loaded with.
        if (nodes == null || nodes.length < 2 || nodes[1] == null || this.size == 0) {
            return;
        }
        if ((this.flags & VEHICLE) != 0) {
            // The node scale is 0.128 × sizeScale, so size 1 gives 0.16.
            float scale = FixedMath.toFloat(FixedMath.mul(MODEL_SCALE, this.sizeScale()));
            nodes[1].setScale(scale, scale, scale);
        }
    }

    private void showPart(int index, int type) {
        Node[] nodes = this.nodes;
        if (nodes != null && index < nodes.length && nodes[index] != null) {
            nodes[index].setRenderingEnable(type >= 0);
        }
    }

    // racers red, police blue, the player's paint (shown only if LevelScene shows his marker)
    private int markerColour() {
        if ((this.flags & COP) != 0) {
            return 0x3060FF;
        }
        if ((this.flags & RACER) != 0) {
            return 0xFF3020;
        }
        int lum = this.paintLum & 0xFF;
        int sat = this.paintSat & 0xFF;
        int hue = (this.paintHue & 0xFF) * 6;
        // This is chroma-and-lightness colour in 0-255 steps. hue × 6 splits into six sectors of
        // 255. With hue 0, saturation 255 and lightness 255: c 255, m 128, giving 0xFF8080.
        int c = lum * sat / 255;
        int m = lum - c / 2 < 0 ? 0 : lum - c / 2;
        int rise = c * (hue % 255) / 255;
        int r;
        int g;
        int b;
        // A hue of 255 gives 1530 / 255 = 6, which the default case takes along with sector 5.
        switch (hue / 255) {
            case 0:
                r = c; g = rise; b = 0;
                break;
            case 1:
                r = c - rise; g = c; b = 0;
                break;
            case 2:
                r = 0; g = c; b = rise;
                break;
            case 3:
                r = 0; g = c - rise; b = c;
                break;
            case 4:
                r = rise; g = 0; b = c;
                break;
            default:
                r = c; g = 0; b = c - rise;
                break;
        }
        r = Math.min(255, r + m);
        g = Math.min(255, g + m);
        b = Math.min(255, b + m);
        return r << 16 | g << 8 | b;
    }

    // the lane nearest to lateral on the car's side of the road (all four for a rival or police)
    private int laneFor(int lateral) {
        int from = 0;
        int to = LANES.length;
        // Traffic, and any object that is neither a rival nor police, keeps to its side of the
        // road: lanes 0-1 going with the track, 2-3 against it.
        if ((this.flags & TRAFFIC) != 0 || (this.flags & (RACER | COP)) == 0) {
            if (this.lane == LANE_ONCOMING) {
                from = 2;
            } else {
                to = 2;
            }
        }
        int best = LANES[from];
        for (int i = from; i < to; i++) {
            if (Math.abs(LANES[i] - lateral) < Math.abs(best - lateral)) {
                best = LANES[i];
            }
        }
        return best;
    }

    // the route's lateral offset (and, for a flier, its height) where the car stands on it
    private int routeLateral() {
        int[][] nodes = this.route;
        // The route repeats every end units, measured from routeStart in the driving direction. A
        // route whose last node is at 0 holds the first node's values.
        int end = nodes[nodes.length - 1][0];
        int along = this.spline.wrappedDelta(this.routeStart, this.getTrackPosition()) * this.direction;
        if (end > 0) {
            // Java's % keeps the sign, so a car behind the route start is moved into 0..end.
            along %= end;
            if (along < 0) {
                along += end;
            }
        } else {
            along = 0;
        }
        int k = 0;
        // The segment search is linear from the first node, so node distances must rise.
        while (k + 1 < nodes.length && nodes[k + 1][0] <= along) {
            k++;
        }
        int[] from = nodes[k];
        int[] to = k + 1 < nodes.length ? nodes[k + 1] : nodes[k];
        // Two nodes at the same distance give t = 0, which avoids a division by zero.
        int t = to[0] > from[0] ? FixedMath.div(along - from[0], to[0] - from[0]) : 0;
        if (this.type == 5) {
            this.elevation = from[1] + FixedMath.mul(to[1] - from[1], t);
        }
        return from[2] + FixedMath.mul(to[2] - from[2], t);
    }

    // speed: the gear's pull or the brake, drag, the road's edge, gear changes
    private void drive(int ms) {
        if (ms <= 0) {
            return;
        }
        // ms << 6 approximates ms / 1000 s in 16.16. A 40 ms frame gives dt 2560, about 0.039 s.
        int dt = ms << 6;
        int top = this.getTopSpeed();
        if (top <= 0) {
            // no gears: a chopper or a route object, as fast as its AI asks
            top = 300 * KMH;
        }
        if (this.boosting) {
            // Nitro raises the top by a quarter at nitroFactor 1.0.
            top += FixedMath.mul(top, FixedMath.mul(16384, this.nitroFactor));
        }
        // The AI's cruise limit caps only the other cars. The player drives up to his full top.
        int limit = Math.min(top, this.isPlayer() ? top : this.cruiseLimit);
        int v = this.speed;
        // A wreck or a knocked-over object loses 80 km/h per second whatever its pedals.
        if (this.isWrecked() || this.broken) {
            v = toward(v, 0, FixedMath.mul(80 * KMH, dt));
        } else if ((this.flags & BRAKE) != 0) {
            v = toward(v, 0, FixedMath.mul(FixedMath.mul(60 * KMH, this.brakeFactor), dt));
        } else if (this.throttle > 0 && v < limit && this.gearAccels.length > 0) {
            // The pull is stored as km/h per second in 16.16, and >> 4 turns it into speed units.
            // First gear stock (36), full throttle and mass 1.0 add about 1.4 km/h in a 40 ms
            // frame.
            int pull = FixedMath.mul(this.gearAccels[this.gear], this.accelFactor) >> 4;
            pull = FixedMath.div(FixedMath.mul(pull, this.throttle), this.mass);
            if (this.boosting) {
                pull += pull >> 1;
            }
            v = Math.min(limit, v + FixedMath.mul(pull, dt));
        } else if (this.throttle > 0 && v < limit && this.gearAccels.length == 0) {
            // A car without gears pulls a flat 20 km/h per second.
            v = Math.min(limit, v + FixedMath.mul(20 * KMH, dt));
        }
        // air and rolling resistance, and the engine holding the car back above its limit
        int hundreds = FixedMath.div(Math.abs(v), 100 * KMH);
        // With drag 1.0, air resistance is 1 km/h per second at 100 km/h and 4 at 200 km/h, plus 2
        // for rolling.
        int resist = (FixedMath.mul(FixedMath.mul(this.drag, hundreds), hundreds) >> 4) + (2 * KMH);
        if (v > limit && this.throttle == 0) {
            resist += 10 * KMH;
        }
        if ((this.flags & OFF_ROAD) != 0 && v > 50 * KMH) {
            resist += 25 * KMH;
        }
        // In the air nothing slows the car.
        if (this.elevation <= 0) {
            v = toward(v, 0, FixedMath.mul(resist, dt));
        }
        this.speed = v;
        int count = this.gearSpeeds.length;
        // The car changes up above the current gear's top and down below three quarters of the
        // lower gear's top. The gap keeps it from hunting between two gears.
        while (this.gear + 1 < count && v > this.gearSpeeds[this.gear]) {
            this.gear++;
        }
        while (this.gear > 0 && v < this.gearSpeeds[this.gear - 1] * 3 >> 2) {
            this.gear--;
        }
        if (v > this.bestSpeed && this.isPlayer()) {
            this.bestSpeed = v;
        }
    }

    // moves along the track and across it, through the air; wheels turn with the distance
    private void move(int ms) {
        // A parked car waiting for activate() does not move. The player always does.
        if (ms <= 0 || !this.started && !this.isPlayer()) {
            return;
        }
        int dt = ms << 6;
        int step = FixedMath.mul(this.speed, dt);
        if (step != 0) {
            this.spline.shiftOffset(this.slot, step * this.direction);
            this.wheelAngle = FixedMath.normalize(this.wheelAngle + FixedMath.mul(step, 1474560));
        }
        // Only AI cars move sideways by their own lateral speed here. A push moves every car.
        if (!this.isPlayer()) {
            this.lateral += FixedMath.mul(this.lateralSpeed, dt);
        }
        if (this.sidePush != 0) {
            this.lateral += FixedMath.mul(this.sidePush, dt);
            // A push shrinks by about 16% in a 40 ms frame. When the share rounds to 0, it ends at
            // once rather than lingering.
            int decay = FixedMath.mul(this.sidePush, Math.min(65536, dt << 2));
            this.sidePush -= decay == 0 ? this.sidePush : decay;
        }
        if (!this.isPlayer() && (this.flags & (VEHICLE | RETREATING)) == VEHICLE) {
            // An AI vehicle stays within 3.0 past the road edge. A retreating one may leave.
            int edge = this.roadHalfWidth + 196608;
            this.lateral = FixedMath.clamp(-edge, edge, this.lateral);
        }
        // jumps: the car flies on at its last climb where the road falls away faster, and lands
        int oldRoad = this.roadY;
        // The old height is taken before snapToTrack moves the road point. The jump test compares
        // the car's own climb with the road's new height.
        int oldY = oldRoad + this.elevation;
        this.snapToTrack();
        if (this.type != 5) {
            boolean flying = this.elevation > 0;
            if (flying) {
                this.verticalSpeed -= FixedMath.mul(GRAVITY, dt);
            }
            int newY = oldY + FixedMath.mul(this.verticalSpeed, dt);
            // A car within 0.01 of the road counts as on it, and its vertical speed becomes the
            // road's climb rate. A crest that drops away faster than that rate launches the car
            // into a jump. The chopper's height comes from its route instead.
            if (newY - this.roadY <= 655) {
                // on the road: it climbs with it
                this.verticalSpeed = FixedMath.div(this.roadY - oldRoad, Math.max(dt, 1));
                this.elevation = 0;
                if (this.broken) {
                    this.sidePush = 0;
                }
            } else {
                this.elevation = newY - this.roadY;
            }
        }
        this.y = this.roadY + this.elevation;
    }

    // the crash reaction under way: the spin, then the car comes to itself again
    private void updateReaction(int ms) {
        if (this.reaction == -1) {
            return;
        }
        this.reactionTime += ms;
        if (this.spinTurns != 0) {
            // The spin angle is the elapsed share of the reaction times full turns (411775 is 2
            // pi). Three turns over 1500 ms makes one turn per 500 ms.
            int turn = FixedMath.div(this.reactionTime, this.reactionLength);
            turn = FixedMath.mul(Math.min(65536, turn), this.spinTurns * 411775);
            this.yawOffset = FixedMath.wrapAngle(turn * this.spinSide);
            // Spinning takes about 4% of the speed per 40 ms frame.
            this.speed -= FixedMath.mul(this.speed, Math.min(65536, ms * 65));
        }
        if (this.reactionTime >= this.reactionLength) {
            this.reaction = -1;
            this.spinTurns = 0;
            // At the end, the yaw goes back to the shape's rest angle, which is a quarter turn for
            // a parked car.
            this.yawOffset = this.shape == 1 ? 102943 : 0;
            this.flags &= ~(STUNNED | SPUN_OUT);
            // A police car the player took down is wrecked when its spin ends instead of
            // recovering.
            if ((this.flags & TAKEN_DOWN) != 0 && !this.isWrecked()) {
                // the player's takedown: the car does not come to itself again
                this.wreck();
            }
            if (!this.isWrecked()) {
                this.crashed = false;
            }
        }
    }

    // out of health: it stops where it is; the player's race is over, a police car is taken down
    private void wreck() {
        this.health = 0;
        this.crashed = true;
        this.throttle = 0;
        this.boosting = false;
        // A wrecked police car frees its pursuit slot at once.
        if (this.inSlot) {
            this.inSlot = false;
            this.scene.removeSlot(this);
        }
        if (this.isPlayer()) {
            this.scene.stopMoving();
        } else if ((this.flags & COP) != 0) {
            this.flags |= TAKEN_DOWN;
            this.scene.resetCameraPosition();
        }
    }

    private static int toward(int value, int target, int step) {
        // The step never carries the value past the target, so a car slowing to 0 never ends up
        // reversing.
        if (value > target) {
            return Math.max(target, value - step);
        }
        return Math.min(target, value + step);
    }
}
