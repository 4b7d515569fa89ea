package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

// Gameplay scene with the player car, track sprites and camera.
final class LevelScene extends Scene
{
    private void tickLogic(int deltaMs)
    {
        int origDelta = deltaMs;

        if( (active2 && forced) || animating || slowMotion )
        {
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
        if( this.player.getInputState() == 0 )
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
        if( mode2 == 1 )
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
                int[] times = frameTable;
                times[0] -= 5;
                for( int ti = 1; ti < times.length; ti++ )
                {
                    if( !laneBlocked[ti - 1] )
                    {
                        times[ti] -= 5;
                    }
                }
            }
        }

        // Only the running states go on from here
        if( game.state != 32 && game.state != 41 && game.state != 33 )
        {
            return;
        }
        if( game.state != 41 )
        {
            if( mode2 == 3 )
            {
                if( counter >= this.canvas.getTargetCount() )
                {
                    if( actionTimer <= 0 )
                    {
                        if( counter >= this.canvas.getTargetCount() )
                        {
                            this.game.setState( 34 );
                            clearEnemies();
                            showMessage( 219, true, false );
                        }
                        else
                        {
                            this.game.setState( 35 );
                            showMessage( 220, true, false );
                        }
                    }
                    actionTimer -= deltaMs;
                }
                else
                {
                    trySpawnCar( deltaMs );
                }
            }
            else if( mode2 == 6 )
            {
                trySpawnCar( deltaMs );
                if( counter >= this.canvas.getTargetCount() && elapsed == 0 )
                {
                    setPhase( 1 );
                }
            }
            else if( mode2 == 7 )
            {
                if( counter <= this.canvas.getTargetCount() )
                {
                    trySpawnCar( deltaMs );
                    int delta = deltaMs;
                    LevelScene scene = this;
                    if( paused )
                    {
                        int x = scene.player.getTrackPos() - 15073 + GameCanvas.getInstance().random( -13127, 13127 );
                        int y = scene.player.getLateralPos() + GameCanvas.getInstance().random( -13127, 13127 );
                        scene.dropTimer -= delta;
                        if( scene.player.getSpeed() < 40960 && scene.dropTimer < 0 )
                        {
                            scene.spawnCar( 0, x, y, 8519 );
                            scene.player.setAction( 15 );
                            scene.dropTimer = 400;
                            scene.canvas.playSound( 8 );
                        }
                    }
                }
            }
            else if( mode2 == 2 )
            {
                idleTime -= deltaMs;
            }
        }

        hazards:
        if( !debugMode && this.hazardEnabled != 0 )
        {
            int delta = deltaMs;
            LevelScene scene = this;
            if( scene.freeSlots() > 0 )
            {
                int dtFP = delta << 6;
                GameCanvas canvas = scene.canvas;
                Car player = scene.player;
                boolean leftOnly = ( scene.activeFlags & 1 ) != 0;
                boolean rightOnly = ( scene.activeFlags & 2 ) != 0;
                int pX = player.getTrackPos();
                int speed = player.getSpeed();
                int dist = FixedMath.mul( speed, dtFP );
                PathSpline spline = player.getSpline();
                int hzAhead = spline.wrap( pX + 1245184 );
                int hzBehind = spline.wrap( pX - 65536 );
                int hzSide = spline.wrap( pX + 393216 );
                int wallBit = spline.getFlags( spline.segmentAt( hzAhead ) );
                boolean leftSafe = !scene.leftBlocked && ( wallBit & 2 ) == 0;
                wallBit = spline.getFlags( spline.segmentAt( hzBehind ) );
                boolean rightSafe = !scene.nearGoalBehind && ( wallBit & 2 ) == 0;
                wallBit = spline.getFlags( spline.segmentAt( hzSide ) );
                boolean alertSide = scene.alertCooldown <= 0 && ( wallBit & 2 ) != 0;

                // Sprites 8 and 7 ahead of the player
                if( !leftOnly && leftSafe )
                {
                    if( speed < 737280 )
                    {
                        scene.hazardTimerA -= delta;
                    }
                    else
                    {
                        scene.hazardDistA -= dist;
                    }
                    if( scene.hazardTimerA <= 0 || scene.hazardDistA <= 0 )
                    {
                        scene.acquireSprite( 8, -1, hzAhead, -cameraMode + canvas.random( 0, laneOffset ) );
                        scene.hazardTimerA = scene.scaledPower( scene.minInterval, scene.maxInterval );
                        scene.hazardDistA = scene.scaledSpeed( 786432, 5324800 );
                    }
                    if( scene.freeSlots() <= 0 )
                    {
                        break hazards;
                    }
                    if( speed > 323584 )
                    {
                        if( speed < 737280 )
                        {
                            scene.hazardTimerB -= delta;
                        }
                        else
                        {
                            scene.hazardDistB -= dist;
                        }
                        if( scene.hazardTimerB <= 0 || scene.hazardDistB <= 0 )
                        {
                            scene.acquireSprite( 7, -1, hzAhead, cameraMode - canvas.random( 0, laneOffset ) );
                            scene.hazardTimerB = scene.scaledPower( scene.minInterval, scene.maxInterval );
                            scene.hazardDistB = scene.scaledSpeed( 786432, 5324800 );
                        }
                    }
                    scene.initBackground();
                }

                if( scene.freeSlots() > 0 )
                {
                    // Sprite 7 behind the player at low speed
                    if( !leftOnly && rightSafe && speed < 323584 )
                    {
                        if( speed < 737280 )
                        {
                            scene.sideTimerA -= delta;
                        }
                        else
                        {
                            scene.sideDistA -= dist;
                        }
                        if( scene.sideTimerA <= 0 || scene.sideDistA <= 0 )
                        {
                            scene.acquireSprite( 7, -1, hzBehind, cameraMode - canvas.random( 0, laneOffset ) );
                            scene.sideTimerA = scene.scaledPower( scene.minInterval, scene.maxInterval );
                            scene.sideDistA = scene.scaledSpeed( 786432, 5324800 );
                        }
                    }

                    if( alertSide )
                    {
                        int sideLane = scene.terrain.segmentAt( hzSide );
                        scene.pickupTarget = scene.terrain.getSegmentId( sideLane );
                        scene.pickupTimerA -= delta;
                        scene.pickupTimerB -= delta;
                    }
                    if( scene.player.getSegment() == scene.pickupTarget )
                    {
                        scene.pickupTarget = -1;
                    }

                    // Sprite 11 on both sides of the picked segment
                    if( !rightOnly && scene.pickupTarget >= 0 )
                    {
                        int laneBase = scene.terrain.getSegmentStart( scene.pickupTarget );
                        if( scene.pickupTimerA <= 0 )
                        {
                            Car pickup = scene.acquireSprite( 11, -1, laneBase + 360448, leftAnimId );
                            if( pickup != null )
                            {
                                pickup.setMode( 3 );
                            }
                            scene.pickupTimerA = scene.scaledPower( 4000, 15000 );
                        }
                        if( scene.pickupTimerB <= 0 )
                        {
                            Car pickup = scene.acquireSprite( 11, -1, laneBase + 458752, rightAnimId );
                            if( pickup != null )
                            {
                                pickup.setMode( 2 );
                            }
                            scene.pickupTimerB = scene.scaledPower( 4000, 15000 );
                        }
                    }
                }
            }
        }

        updateHud( deltaMs, true );
        if( animating )
        {
            fallSpeed -= FixedMath.mul( 1179, origDelta << 16 );
            if( fallSpeed <= 0 )
            {
                fallSpeed = 0;
                handleFallEnd();
            }
        }
        else if( this.countdown >= 0 )
        {
            this.countdown += origDelta;
            if( this.countdown >= 1000 )
            {
                this.countdown = -1;
            }
        }
        else
        {
            fallSpeed += FixedMath.mul( 655, origDelta << 16 );
            if( fallSpeed >= 6553600 )
            {
                fallSpeed = 6553600;
            }
        }

        if( cutsceneActive )
        {
            updateSpin( deltaMs );
        }

        updateCamera( origDelta );
        syncCamera();

        // Clear the focus car once its timer runs out
        int delta = deltaMs;
        LevelScene scene2 = this;
        if( scene2.focusTimer > 0 )
        {
            scene2.focusTimer -= delta;
            if( scene2.focusTimer < 0 )
            {
                scene2.focusCar = null;
                scene2.focusTimer = 0;
                scene2.chaseCount = 1;
            }
        }
    }

    // Sets the per-mode flag for mode 4 or mode 5
    private void setModeFlag(boolean value)
    {
        switch (mode2)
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

    private static final int[] posScratchA = new int[4];
    private static final int[] posScratchB = new int[4];
    public static final Transform identityTransform = new Transform();
    private static int sceneIndex;
    private int baseCooldown = 0;
    private Camera camera;
    private Group rootGroup;
    private Image2D overlayImage;
    private Image2D[] images;
    public static int mode2;
    private int elapsed = 0;
    public static int frameCounter2 = 0;
    private AffineMatrix inputHandler;
    private boolean braking;
    private int[] history;
    private static int[][] gridLayout;
    public static int[] frameTable;
    private int elapsedMs = 0;
    private int idleTime;
    private Node frontNode;
    private Node backNode;
    private Animator bg;
    public Animator controller;
    private int blinkTimer;
    private Car cameraTarget;
    private Car focusPoint;
    private Car player;
    private Car[] actors;
    private int dropTimer;
    private int flashTimer;
    public static int cameraMode;
    public static int laneOffset;
    public static int lastEvent;
    public static boolean paused;
    private int chaseCount;
    private int focusTimer;
    private Car focusCar;
    private PathSpline terrain;
    public int anchorX;
    private int playerOffset;
    public static boolean boostEnabled;
    private int chaseOffsetX;
    private int chaseOffsetY;
    private int chaseHeight;
    private static int[][] cornerMatrix = new int[4][4];
    private int counter;
    private int actionTimer;
    private int elapsedTicks;
    private boolean leftHeld;
    private boolean modeFlagB;
    private Emitter hud;
    private Emitter overlay;
    private static final int[] sideTable = {-29491, -22937, 29491, 42598};
    private static final int[] diagTable = {-36044, -95682, 36044, 95682};
    private static final int[] flatTable = {-22937, -16384, 22937, 16384};
    private Car currentTarget;
    private boolean active2;
    private int introPhase;
    private int holdTime;
    private boolean forced;
    private boolean dashing;
    private static boolean slowMotion;
    private int introHold;
    private int easeValue = 806092;
    private int fadeLevel;
    private int fadeTime;
    private boolean playSounds;
    private boolean cutsceneActive;
    private boolean cutsceneSkip;
    private int actionTimer2;
    private boolean queued;
    private int blendEnd;
    private Animator actionState;
    private int rotationTarget;
    private int rotationSpeed;
    private int turnAccum;
    private static boolean debugMode = false;
    private int minInterval = 1200;
    private int maxInterval = 1600;
    private static int leftAnimId;
    private static int rightAnimId;
    private int hazardEnabled;
    private int activeFlags;
    private int hazardTimerA;
    private int hazardTimerB;
    private int hazardDistA;
    private int hazardDistB;
    private boolean leftBlocked;
    private boolean nearGoalBehind;
    private int sideTimerA;
    private int sideDistA;
    private int pickupTarget;
    private int pickupTimerA;
    private int pickupTimerB;
    private int alertCooldown;
    private static int lastThreat;
    private static boolean[] laneBlocked;
    private int collisionCooldown;
    private static boolean animating;
    private int countdown;
    private int fallSpeed;

    public final int getLives()
    {
        return this.bg.counter;
    }

    // Builds the car's rotated bounding box and stores its four corners in the footprint
    private void computeHitbox(Car car, Footprint hitbox)
    {
        int v0 = FixedMath.atan2(car.getDirX(), car.getDirZ());
        int[] pv;
        if (car.hasFlag(1L))
        {
            pv = this.canvas.getBounds(car.getModelId());
        }
        else
        {
            int index = car.getType();
            int[] bounds = new int[4];
            switch (index)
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
            pv = bounds;
        }

        int[][] pm = cornerMatrix;
        pm[0][0] = pv[0];
        pm[0][1] = 0;
        pm[0][2] = pv[3];
        pm[0][3] = 65536;
        pm[1][0] = pv[2];
        pm[1][1] = 0;
        pm[1][2] = pv[3];
        pm[1][3] = 65536;
        pm[2][0] = pv[2];
        pm[2][1] = 0;
        pm[2][2] = pv[1];
        pm[2][3] = 65536;
        pm[3][0] = pv[0];
        pm[3][1] = 0;
        pm[3][2] = pv[1];
        pm[3][3] = 65536;
        int angle;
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

        int sX = 65536;
        if (Math.abs(angle) > 6553)
        {
            sX = 65536 - 9831;
        }

        Transform transform = identityTransform;
        transform.setIdentity();
        GameCanvas.postScale(transform, sX, 65536, 65536);
        GameCanvas.postRotate(transform, FixedMath.toDegrees(angle), 0, 65536, 0);

        int dimA = Integer.MAX_VALUE;
        int dimB = Integer.MIN_VALUE;
        int dimC = Integer.MAX_VALUE;
        int dimD = Integer.MIN_VALUE;
        for (int i = 0; i < 4; ++i)
        {
            GameCanvas.transformPoint(transform, pm[i]);
            if (pm[i][0] < dimA)
            {
                dimA = pm[i][0];
            }
            if (pm[i][0] > dimB)
            {
                dimB = pm[i][0];
            }
            if (pm[i][2] < dimC)
            {
                dimC = pm[i][2];
            }
            if (pm[i][2] > dimD)
            {
                dimD = pm[i][2];
            }
        }

        pm[0][0] = dimA;
        pm[0][1] = 0;
        pm[0][2] = dimD;
        pm[0][3] = 65536;
        pm[1][0] = dimB;
        pm[1][1] = 0;
        pm[1][2] = dimD;
        pm[1][3] = 65536;
        pm[2][0] = dimB;
        pm[2][1] = 0;
        pm[2][2] = dimC;
        pm[2][3] = 65536;
        pm[3][0] = dimA;
        pm[3][1] = 0;
        pm[3][2] = dimC;
        pm[3][3] = 65536;

        transform.setIdentity();
        GameCanvas.postTranslate(transform, car.getX(), 0, car.getZ());
        GameCanvas.postRotate(transform, FixedMath.toDegrees(v0), 0, 65536, 0);

        for (int i = 0; i < 4; ++i)
        {
            GameCanvas.transformPoint(transform, pm[i]);
            hitbox.setCorner(i, pm[i]);
        }
    }

    private final void setFadeLevel(int n)
    {
        this.fadeLevel = n;
        this.fadeTime = 1000;
    }

    public final boolean isActive()
    {
        return this.active2;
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

    public final void setActionState(Car car, int mode)
    {
        this.easeValue = 806092;
        boolean bl2 = false;

        switch (mode)
        {
            case 0:
            case 6:
            {
                this.holdTime = 1000;
                this.introHold = 1200;
                bl2 = true;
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

        if (this.playSounds && !bl2 && this.active2)
        {
            this.startTimer(4915200, 400);
        }

        this.playSounds = bl2;
        this.currentTarget = car;
        this.introPhase = 0;
        this.active2 = true;
    }

    private void setRotationTarget(int n, int n2)
    {
        this.rotationTarget = n;
        this.rotationSpeed = n2;
    }

    private void placeActor(Car car, int x, int y, int height)
    {
        this.rotationTarget = -1;
        this.chaseOffsetX = x;
        this.chaseOffsetY = y;
        this.chaseHeight = height;

        this.setCamera(car);
    }

    private void chooseAction(int mode)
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

        LevelScene scene = this;

        if (offset != 0)
        {
            Car[] cars = scene.actors;
            for (int i = 0; i < cars.length; ++i)
            {
                Car car;
                if ((car = cars[i]) != scene.player && car.isActive() && car.hasFlag(1L))
                {
                    cars[i].deactivate();
                }
            }
        }

        switch (mode)
        {
            case 35:
            {
                LevelScene scene2 = scene;
                scene.player.setSpeed(0);
                int x = scene2.player.getTrackPos();
                int leftPos = scene2.terrain.wrap(x + 340786);
                int rightPos = scene2.terrain.wrap(x + 327679);

                Car lc;
                (lc = scene2.acquireSprite( 4, -1, leftPos, -22937 )).setMode( 4 );
                lc.setLateralOffset( -51472 );
                lc.resetMotion();
                lc.updateTransform();
                lc.setScripted( true );

                Car rc;
                (rc = scene2.acquireSprite( 4, -1, rightPos, 22937 )).setMode( 4 );
                rc.setLateralOffset( 51472 * 2 );
                rc.resetMotion();
                rc.updateTransform();
                rc.setScripted( true );
                break;
            }
            default:
                break;
        }

        if (targetType != -1)
        {
            scene.cameraTarget.playAnimation(targetType, animSpeed);
        }
        if (mode != -1)
        {
            scene.cutsceneActive = true;
            scene.cutsceneSkip = false;
            scene.queued = isSpin;
            scene.actionState.speed = animSpeed;
            scene.actionState.play(mode, true, false);
            scene.rotationTarget = -1;
            scene.turnAccum = -1;
        }
    }

    private void updateSpin(int deltaMs)
    {
        Animator animator;
        if (!this.player.isFrozen())
        {
            this.player.update(deltaMs);
            this.updateSpinAmount(deltaMs);
            this.syncCamera();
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
                        this.actionTimer2 = 250;
                        break;
                    }
                    case 21:
                    {
                        this.actionTimer2 = 750;
                        break;
                    }
                    case 27:
                    case 29:
                    {
                        this.cutsceneSkip = true;
                        this.finishAction();
                        break;
                    }
                    case 35:
                    {
                        this.cutsceneSkip = true;
                        this.finishAction();
                        break;
                    }
                    default:
                    {
                        this.finishAction();
                        break;
                    }
                }

                this.blendEnd = this.actionTimer2;
            }
            else
            {
                int tickBits;
                if (((tickBits = animator.getFrameFlags()) & 4) != 0)
                {
                    if (this.rotationTarget == -1)
                    {
                        this.rotationTarget = this.cameraTarget.getTrackPos();
                    }
                    else
                    {
                        int moveDistance = FixedMath.mul(deltaMs << 6, 40 << 12);

                        this.rotationTarget = this.terrain.wrap(this.rotationTarget + moveDistance);
                    }
                }
                else if ((tickBits & 8) != 0)
                {
                    if (this.rotationTarget == -1)
                    {
                        this.rotationTarget = this.cameraTarget.getTrackPos();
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

                        this.rotationTarget = this.terrain.wrap(this.rotationTarget + moveDistance);
                    }
                }
                else
                {
                    this.rotationTarget = -1;
                }
            }
        }
        else
        {
            this.actionTimer2 -= deltaMs;
            if (this.actionTimer2 <= 0)
            {
                this.actionTimer2 = -1;
                this.finishAction();
            }
        }
    }

    private void finishAction()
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

    public final int getTargetAngle()
    {
        int pos;
        if (this.rotationTarget != -1)
        {
            pos = this.rotationTarget;
        }
        else
        {
            pos = this.cameraTarget.getTrackPos();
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
}
