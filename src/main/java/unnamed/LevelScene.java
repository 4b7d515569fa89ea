package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class LevelScene extends Scene {
	private static final int[] scratchA = new int[4];
	private static final int[] scratchB = new int[4];
	private static final int[] posScratchA = new int[4];
	private static final int[] posScratchB = new int[4];
	private static final int[] scratchC = new int[2];
	public static final Transform identityTransform = new Transform();
	private static int baseTick = 0;
	private static int frameCounter;
	private int baseCooldown = 0;
	private final int barWidth = (GameConfig.getScreenWidth() >> 1) - (GameConfig.getScreenWidth() >> 2);
	private boolean active = true;
	private static int viewWidth;
	private static int viewHeight;
	private static int viewBaseX;
	private static int baseY;
	private Car target;

	private World world;
	private Camera camera;
	private Transform cameraTransform;
	private Transform cameraTransform2;
	private Group rootGroup;
	private Group[] groups;
	private Transform cameraTransform3;
	private Node rootNode;
	private Image2D overlayImage;
	private Image2D[] images;
	private int[] textureIds;
	private int clearColor;
	private byte pendingAction;
	private byte lastAction;
	private byte nextAction;
	private int mode;
	public static int mode2;
	private int elapsed = 0;
	public static int frameCounter2 = 0;
	private byte carCount;
	private byte flags;
	private int menuOffset;
	private int focusIndex;
	private int currentPos;
	private int alertIndex;
	private Hud effects;
	private AffineMatrix inputHandler;
	private boolean braking;
	private int[] history;
	private int[] layerIndices;
	private static int[][] gridLayout;
	public static int[] frameTable;
	private int currentIndex;
	private int idleTime = 0;
	private int[] extraIds;
	private int[] extraValues;
	private boolean[] extraFlags;
	private int elapsedMs;
	private int headingTarget;
	private int headingCurrent;
	private int velocity;
	private int lastIndex;
	private int targetAngle2;
	private int headingAngle;

	private Node frontNode;
	private Node backNode;
	private Group brakeLights;
	private Group reverseLights;
	private Animator lowerFrame;
	public Animator controller;
	private Group[] pairGroups = new Group[2];
	private Node[] leftNodes = new Node[2];
	private Node[] rightNodes = new Node[2];
	private Animator[] leftSlots = new Animator[2];
	private Animator[] rightSlots = new Animator[2];
	private Node gaugeNodeA;
	private Node gaugeNodeB;
	private Animator gaugeSlotA;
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
	private int closestBehindDelta;
	private int boostLevel;
	private boolean pitting;
	private int cooldown;
	private int idleTime2;
	private int dropTimer;
	private boolean boosting;
	private int boostLevel2;
	private int fadeDuration;
	private int fadeElapsed;
	private int fadeAlpha = 4915200;
	private int fadeBase;
	private int bestGap;
	private byte hasExtra;
	private int cooldown2;
	private int flashTimer;
	private static int phase = 0;
	public static int boundsLimit;
	public static int rangeLimit;
	private static int autoSteer;
	private static int stepCount;
	public static int scoreBase;
	public static int cameraIndex;
	public static int stateCount;
	public static int lastSpawn;
	public static boolean levelActive;
	private int chaseCount;
	private int focusTimer;
	private Car focusCar;
	private PathSpline terrain;
	private Zone[] bounds;
	private int[] gapThresholdsA;
	private int[] itemDataA;
	private int[] gapThresholdsB;
	private short[] itemValues;
	private short[] itemSlots;
	private byte[] itemTypes;
	private boolean[] itemActive;
	public int screenMode;
	public int hudLevel;
	private int playerOffset;
	private int offset;
	private int gridWidth;
	public int lapCount;
	private int brakeRate;
	private int lastOdometer;
	private int driftOffset;
	private int phase2;
	private int[] offsets;
	private Car pivotCar;
	private int stateTimer;
	private int stateElapsed;
	private int stateId;
	public static boolean pauseFlag;
	private int pendingFlags;
	private short cursorIndex;
	private int yawLag;
	private int tiltOffset;
	private int chaseOffsetX;
	private int chaseOffsetY;
	private int chaseHeight;
	private static int[][] cornerMatrix = new int[4][4];
	public int opponentCount;
	private boolean interactive = true;
	private int counter;
	private int actionTimer;
	private int elapsedTicks;
	private int penaltyCountdown;
	private int panOffset = 0;
	private int bonusFlag = 0;
	private int resetTimer = 0;
	private TextBuffer loader;
	private int hitCount;
	private Car[] opponents = new Car[8];
	private int cachedSlot = -1;
	private long startTime;
	private int timeoutMs;
	private int scanCursor;
	private int loadPhase;
	private static boolean soundMuted = false;
	private static boolean quickStart = false;
	private int frameIndex;
	private static byte difficultyLevel = 1;
	private int scanCount = 0;
	private Node[][] gridNodes;
	private Node headNode;
	private Node leftNode;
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

	private static final int[] sideTable = new int[] {
		-29491, -22937, 29491, 42598
	};
	private static final int[] diagTable = new int[] {
		-36044, -95682, 36044, 95682
	};
	private static final int[] flatTable = new int[] {
		-22937, -16384, 22937, 16384
	};
	private ScriptRunner scriptRunner = new ScriptRunner(this, null);
	private int trackedIndex;
	private Car trackedCar;
	private boolean trackingEnabled;
	private int trackTimer;
	private int trackDistance;
	private boolean trackLocked;
	private boolean trackVisible;
	private static boolean trackingPaused;
	private int followGain = 9830;
	private int followOffset;
	private int followRange = 806092;
	private int cooldownMs;
	private int cooldownElapsed;
	private boolean dialogShown;
	private boolean dialogQueued;
	private boolean dialogBlocking;
	private int dialogId;
	private boolean dialogActive;
	private int dialogTimer;
	private Node markerNodeA;
	private Node markerNodeB;
	private Node markerNodeC;
	private Animator markerAnimator;
	private int spawnX;
	private int spawnY;
	private int spawnZ;
	private int spawnAngle;
	private int spawnDelay;
	private int spawnTimer;
	private int spawnCount;
	private int spawnLimit;
	private int spawnCursor;
	private int shakeTime;
	private int shakeStrength;
	private int shakeDecay;
	private static boolean debugMode = false;
	private static int debugLevel = 0;
	private boolean introShown;
	private boolean introDone = false;
	private int introTimer = 0;
	private static int introStage = 0;
	private static int introCount = 0;
	private boolean introSkipped;
	private static final int[] dampingTable = new int[] {
		0, -16357, -32820, -65640
	};
	private Node[] frontNodes;
	private Node[][] backGrid;
	private boolean[] backFlags;
	private int[] backOffsets;
	private Node[][] sideNodes;
	private boolean[] sideFlags;
	private Node[][] diagNodes;
	private boolean[] diagFlags;
	private int minInterval = 1200;
	private int maxInterval = 1600;

	private static final int leftAnimId = -boundsLimit - 131072;
	private static final int rightAnimId = boundsLimit + 65536;
	private int slotState;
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
	private final int screenW = GameConfig.getScreenWidth();
	private final int screenH = GameConfig.getScreenHeight();
	private static int angleDeg = 60;
	private short needleLength = 20;
	private int pointerX = -1;
	private int pointerY = -1;
	private int pendingState = -1;
	private int pendingCommand = -1;
	private int actionFlags = 0;
	private boolean consumeKeys = true;
	private int collisionCooldown;
	public int spinCount;
	private int kickback;
	private int[] viewport = new int[4];
	private int cooldownTimer = 4000;
	private int dirtyFlags;
	private int lastFlags;
	private static boolean leftPressed;
	private static boolean rightPressed;
	private static int distance;
	private boolean pendingExit;
	private boolean dirty = false;
	private final TextBuffer softKeyLeft = new TextBuffer(32);
	private int flashA;
	private final TextBuffer softKeyRight = new TextBuffer(32);
	private int flashB;
	private final TextBuffer helpCommand = new TextBuffer(32);
	private int flashC;
	private static boolean animating;
	private int countdown = -1;
	private int fallSpeed = 6553600;
	private int blinkState;
	private int blinkCount;
	public boolean visible;
	private boolean airborne = false;
	private static final TextBuffer emptyCommand = new TextBuffer("XXX");
	private int delayTimer;
	private boolean delayed;
	private int blinkPhase = 0;

	private int lastHighlight = -1;
	public static int raceIndex;
	public static int lapIndex;
	private static int globalCounter;

	static {
		int[] table = {0, -32768, -57671, -69468};
		new TextBuffer(" ");
		new TextBuffer("/");
	}

	public static void initStatics() {
		frameCounter2 = 40000;
		ScriptRunner.selectBlock(28);
	}

	private void setPhase(int newPhase) {

		switch (mode2) {
		case 6: {
			switch (newPhase) {
			case 1:
				ScriptRunner.selectBlock(30);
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
		return mode2;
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

	public final boolean hasFlag(int flag) {
		int other = (flag == 1 ? 2 : 1);
		return (((pendingFlags & flag) != 0) && ((pendingFlags & other) == 0));
	}

	private void addProgress(int delta) {
		panOffset += delta;
		clampOffset(panOffset);
	}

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
			if (GameConfig.gameState == 4 && counter <= 0) {
				ScriptRunner.selectBlock(22);
			}

			if (!debugMode && interactive) {
				interactive = false;
				if (Math.abs(car.getSpeed()) < (1 << 17)) {
					startAction(car, 3);
				} else {
					startAction(car, 0);
				}

				setCooldown(2000);
				showDialog(257, true, false);
				if (mode2 == 3 && GameConfig.getMode() != 2) {
					ScriptRunner.selectBlock(23);
				} else if (mode2 == 7) {
					ScriptRunner.selectBlock(24);
				} else if (mode2 == 6) {
					ScriptRunner.selectBlock(25);
				}

			}
		}
		if (panOffset < 0 || opponentCount == 1) {
			clampOffset(0);
			bonusFlag = 0;
		}
	}

	public final void removeSlot(Car car) {
		for (int i = 0; i < 8; i++) {
			if (opponents[i] == car) {
				opponents[i] = null;
				opponentCount--;
				return;
			}
		}
	}

	private void clearSlots() {
		for (int i = 0; i < 8; i++) {
			if (opponents[i] != null) {
				opponents[i].clear();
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



	public LevelScene(GameCanvas canvas, Listener listener, ActionTree tree, Spawn spawn) {
		super(canvas, listener, tree, spawn);

		GameConfig.getScreenHeight();
		GameConfig.getScreenHeight();
		new TextBuffer(32);
		mode2 = canvas.getLevelId();
		mode = GameConfig.getMode();
		setPhase(0);
		hasExtra = 1;
		clearColor = canvas.getClearColor();
		flags = canvas.getDifficulty(canvas.getCurrentSlot());
		terrain = new PathSpline();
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
		baseY = FixedMath.div(viewWidth, viewHeight);
		viewBaseX = 0 + (viewWidth >> 1);
		initLighting();
	}


	public final void prepareLevel() {
		angleDeg = 60;
		cursorIndex = GameCanvas.getStartCursor(mode2);
		Sound.play(28);


	}

	private final int resolveSlot() {
		if (cachedSlot != -1) {
			return cachedSlot;
		}
		GameConfig.configure(0, 1);
		cachedSlot = 0;
		return cachedSlot;
	}


	private static void clearTimers() {
		System.gc(); // Request garbage collection
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
    }

	private final void checkRoundEnd() {
		for (int i = 0; i < actors.length; i++) {
			Car car = actors[i];
			if (!car.isVisible() || car.isDone()) {
				continue;
			} else {
				car.tickPhysics();
				car.applyMotion();
			}
		}
	}

	private boolean loadStep(int delta) {
		ModelSource graphics = GameConfig.getGraphics();
		int pendingGroups;
		if (timeoutMs <= 0) {
			pendingGroups = 0;
			while (pendingGroups <= 0 && scanCursor < GameConfig.loadEntryCount) {
				// each load entry is an (image index, mask) pair
				int cursor = scanCursor << 1;
				int imageIndex = (int) GameCanvas.loadTable[cursor];
				long mask = GameCanvas.loadTable[cursor + 1];
				int retry = 0;
				if ((mask & startTime) != 0) {

					if (SpriteDraw.loadImage(graphics, imageIndex)) {
						pendingGroups++;
					} else {
						retry = 1;
					}
				}
				if (retry == 0) {
					scanCursor++;
				}
				loadProgress = 40 + 10 * scanCursor / GameConfig.loadEntryCount;
			}

			timeoutMs = 64;
		} else {
			timeoutMs -= delta;
		}
		return loadProgress == 50;

	}

	private void resetState() {
		animating = false;
		countdown = -1;
		GameCanvas.fillArray(shakeOffsets, 0);
		shakeTime = 0;
		playerOffset = 0;
		offset = 0;
		targetAngle2 = lastIndex;
		velocity = 0;
		pendingFlags = 0;
		updateSpin(0);
		player.resetState();
		GameCanvas.setPlayerIndex(0, player.getIndex());
		frontNode.setRenderingEnable(false);
		backNode.setRenderingEnable(false);
		if (brakeLights != null) {
			brakeLights.setRenderingEnable(false);
		}
		if (reverseLights != null) {
			reverseLights.setRenderingEnable(false);
		}
		leftSlots[1].stop();
		leftSlots[0].stop();
		leftNodes[1].setRenderingEnable(false);
		leftNodes[0].setRenderingEnable(false);
		rightSlots[1].stop();
		rightSlots[0].stop();
		rightNodes[1].setRenderingEnable(false);
		rightNodes[0].setRenderingEnable(false);

		gaugeNodeA.setRenderingEnable(false);
		gaugeNodeB.setRenderingEnable(false);
		lightNodeA.setRenderingEnable(false);
		lightNodeB.setRenderingEnable(false);
	}

}
