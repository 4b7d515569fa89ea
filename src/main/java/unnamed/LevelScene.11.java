package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class LevelScene extends BaseScreen {
	private static final int[] quadX = new int[4];
	private static final int[] quadY = new int[4];
	private static final int[] quadZ = new int[4];
	private static final int[] quadW = new int[4];
	private static final int[] pointXY = new int[2];
	public static final Transform identityTransform = new Transform();
	private static int startScore = 0;
	private static int levelTarget;
	private final int quarterWidth = (canvas.getScreenWidth() >> 1) - (canvas.getScreenWidth() >> 2);
	private boolean firstFrame = true;
	private static int aspectRatio;
	private Actor trackedActor;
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
	private byte selectedOption2;
	private byte selectedOption;
	private byte selectedOption3;
	private int levelIndex;
	public static int mode;
	private int introTimer = 0;
	public static int minDistance = 0;
	private byte levelFlags;
	private int startDistance;
	private int startSegmentPos;
	private int finishDistance;
	private int finishSegmentPos;
	private boolean started;
	private int[] lapMarks;
	private static int[][] ghostGrid;
	public static int[] ghostFrames;
	private int replayIndex;
	private int currentFrame = 0;
	private int[] checkpointTimes;
	private int[] checkpointLimits;
	private boolean[] checkpointPassed;
	private int nextCheckpointTime;
	private int displayTime;
	private int shownTime;
	private int timeDelta;
	private int baseTime;
	private int lastTime;
	public Animator effect;
	private Node[] arrowNodes;
	private boolean showArrows = true;
	private Actor playerActor;
	private Actor[] levelActors;
	private Actor[] carsFinishOrder;
	private int arrowDistance;
	private boolean arrowVisible;
	private int arrowTimer;
	private boolean fovChanging;
	private int targetFieldOfView;
	private int fieldOfView = 4915200;
	private int savedCheckpoint;
	private int warningTimer;
	private static int difficultyLevel = 0;
	public static int baseSpeed;
	public static int spawnLane;
	private static int speedBonus;
	private static int boostBonus;
	public static int cruiseSpeed;
	public static int cruiseSpeedInverse;
	public static int maxSpeed;
	public static int aiSkill;
	public static boolean raceOver;
	private int multiplier;
	private Track track;
	private boolean[] achievements;
	public int score;
	public int bonusScore;
	private int jumpCount;
	private int flipCount;
	public int playerRank;
	private int airTime;
	private int comboTimer;
	public static boolean lowMemory;
	private short menuMusic;
	private int cameraYaw;
	private int cameraRoll;
	private int cameraHeight;
	private int cameraSide;
	private int cameraDistance;
	public int coinCount;
	private int overtakeCount;
	private int crashCount = 0;
	private int nearMissCount = 0;
	private TextBuffer pendingProgress;
	private int penaltyTime;
	private int fadeLevel;
	private int fadeTarget;
	private int menuSelection;
	private static boolean resultShown = false;
	private static boolean resultSaved = false;
	private boolean replaying;
	private boolean checkpointSaved;
	private boolean checkpointLoaded;
	private boolean braking;
	private boolean drifting;
	private int brakeTimer;
	private int driftTimer;
	private boolean shaking;
	private boolean flashing;
	private boolean zooming;
	private Animator activeEffect;
	private int flashColor;
	private int flashTime;
	private static boolean quitRequested = false;
	private boolean warningShown;
	private boolean finishReached;
	private int trafficGapMin = 1200;
	private int trafficGapMax = 1600;
	private int trafficCount;
	private int trafficLevel;
	private int trafficSpawnRate;
	private int trafficLanes;
	private int trafficLanesTarget;
	private int leftGap;
	private int middleGap;
	private int leftOffset;
	private int middleOffset;
	private int rightGap;
	private int rightOffset;
	private int lastLane;
	private int oncomingGap;
	private int parkedGap;
	private int nextSection;
	private int sectionMin;
	private int sectionMax;
	private int enemyCount;
	private int convoyCount;
	private int trafficTimer;
	private static int ghostLength;
	private static boolean[] ghostFlags;
	private static int returnDelay;
	private int lastHitIndex;
	private int lastBumpIndex;
	private int hitTimer;
	private int bonusCount;
	public int stuntScore;
	private int pickupTimer;
	private int slowTimer;
	private static boolean boostUsed;
	private static boolean shieldUsed;
	private static int comboCount;
	private int stuntAngle;
	private int stuntCount;
	private int stuntTimer;
	public boolean newRecord;
	private boolean paused;
	public static int unlockCount;
	public static int unlockIndex;
	private static int previousMedal;
	
	public final void handleEvent(int eventId) {
		GameCanvas gameCanvas = this.canvas;
		Listener texts = this.listener;
		switch(eventId) {
		case 28: {
			// leaving the race: release the 3D scene
			this.menuMusic = GameCanvas.getMenuMusic(mode);
			LevelScene.returnDelay = 60;
			this.menuSelection = -1;
			this.loadPercent = 0;
			this.fadeTarget = 0;
			this.fadeLevel = 0;
			this.camera = null;
			this.cameraTransform = null;
			this.cameraTransform2 = null;
			this.activeEffect = null;
			this.world = null;
			if (this.pendingProgress != null) {
				this.pendingProgress = null;
			}
			this.canvas.setBusy(true);
			gameCanvas.releaseMemory();
			return;
		}
		case 29:
			return;
		case 30: {
			short music;
			if ((!this.canvas.isDemoMode() || !this.canvas.isMuted()) && (music = GameCanvas.getStartMusic(mode)) != -1) {
				Input.playMusic(music);
			}
			this.goToState(this.selectedOption2);
			switch(mode) {
			case 4:
				this.showMessage(texts.getItem(203));
				return;
			case 5:
				this.showMessage(texts.getItem(204));
				break;
			default:
				break;
			}
			return;
		}
		case 31: {
			// sets up a new race
			this.menu.setScreen(29);
			LevelScene.resultSaved = false;
			LevelScene.resultShown = false;
			this.canvas.clearKeys();
			this.resetScene();
			this.resetCounters(0);
			baseSpeed = ConstantTables.difficultyTable[difficultyLevel][0];
			spawnLane = ConstantTables.difficultyTable[difficultyLevel][1];
			speedBonus = ConstantTables.difficultyTable[difficultyLevel][2];
			boostBonus = ConstantTables.difficultyTable[difficultyLevel][3];
			aiSkill = ConstantTables.difficultyTable[difficultyLevel][4];
			cruiseSpeed = baseSpeed + speedBonus;
			cruiseSpeedInverse = (int) (65536.0F * (65536.0F / cruiseSpeed));
			maxSpeed = baseSpeed + speedBonus + boostBonus;
			this.crashCount = 0;
			this.nearMissCount = 0;
			raceOver = false;
			this.enemyCount = 0;
			this.convoyCount = 0;
			this.bonusCount = 0;
			startScore = this.canvas.getStartScore();
			levelTarget = GameCanvas.getLevelTarget(this.canvas.getLevelId());
			this.firstFrame = true;
			boostUsed = false;
			shieldUsed = false;
			comboCount = 0;
			if (this.playerActor != null) {
				this.playerActor.crashed = false;
			}
			if (mode == 2) {
				for (int i = 0; i < this.checkpointLimits.length; i++) {
					this.checkpointTimes[i] = this.checkpointLimits[i] + 5000;
				}
				this.nextCheckpointTime = this.checkpointTimes[0];
			}
			this.overtakeCount = 0;
			this.lastHitIndex = -1;
			this.lastBumpIndex = -1;
			this.hitTimer = 0;
			Actor[] pool = this.levelActors;
			for (int i = 0; i < 30; i++) {
				if (pool[i].isActive()) {
					pool[i].deactivate();
				}
			}
			int raceMode = mode;
			this.trafficCount = this.canvas.getTrafficCount();
			this.trafficLevel = this.canvas.getTrafficLevel();
			this.trafficLanes = this.trafficLanesTarget = this.canvas.getTrafficLanes();
			switch(this.trafficLevel) {
			case 1:
				this.trafficGapMin = 5000;
				this.trafficGapMax = 20000;
				break;
			case 2:
				this.trafficGapMin = 1800;
				this.trafficGapMax = 2000;
				break;
			case 3:
				this.trafficGapMin = 1600;
				this.trafficGapMax = 1800;
				break;
			default:
				this.trafficGapMin = 5000;
				this.trafficGapMax = 20000;
				break;
			}
			this.trafficTimer = 0;
			int introNext = 30;
			int finishNext = 27;
			int failNext = 29;
			if (this.canvas.getOpponentIds().length <= 1) {
				introNext = 18;
			}
			switch(raceMode) {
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
			this.selectedOption2 = (byte) introNext;
			this.selectedOption = (byte) finishNext;
			this.selectedOption3 = (byte) failNext;
			int[] opponentIds = this.canvas.getOpponentIds();
			byte[] opponentSkills = this.canvas.getOpponentSkills();
			byte[] opponentVariants = this.canvas.getOpponentVariants();
			byte[] opponentBehaviours = this.canvas.getOpponentBehaviours();
			int racerCount = opponentIds.length;
			int startPos = this.startDistance + 78643;
			int[] laneOffsets = {58982, 19661, -19660, -58981};
			int[] gridPositions = {startPos, startPos, startPos, startPos};
			int playerLane = laneOffsets[1];
			int playerPos = gridPositions[1];
			switch(raceMode) {
			case 5:
				playerPos += 52428;
				break;
			case 7:
				racerCount = 0;
				break;
			default:
				break;
			}
			this.playerActor = this.spawnActor(0, -1, playerPos, playerLane);
			this.playerActor.setSkill(100);
			this.playerActor.setState((short) 0);
			this.playerActor.setBehaviour((short) 0);
			this.attachCamera(this.playerActor);
			this.registerPlayer(this.playerActor);
			gameCanvas.resetTraffic();
			if ((this.levelFlags & 2) != 0) {
				this.playerActor.makeInvulnerable();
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
					int distance = gameCanvas.getGridStart();
					int step = FixedMath.div(gameCanvas.getGridEnd() - distance, racerCount - 1 << 16);
					// shuffle the opponents over the starting grid
					for (int i = 0; i < racerCount; i++) {
						int slot = gameCanvas.randomInt(0, racerCount - 1);
						while (startDistances[slot] != -1) {
							if (++slot == racerCount) {
								slot = 0;
							}
						}
						startDistances[slot] = distance;
						models[slot] = opponentIds[i];
						racerSkills[slot] = opponentSkills[i];
						racerVariants[slot] = opponentVariants[i];
						racerBehaviours[slot] = opponentBehaviours[i];
						distance += step;
					}
				} else {
					startDistances[0] = gameCanvas.getGridEnd();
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
					Actor opponent;
					if (raceMode == 4) {
						opponent = this.spawnActor(3, models[racer], gridPositions[lane] + 2293760, laneOffsets[lane]);
					} else if (raceMode == 1) {
						opponent = this.spawnActor(3, models[racer], gridPositions[lane] + 2621440, laneOffsets[lane]);
					} else if (raceMode == 2) {
						opponent = this.spawnActor(3, models[racer], gridPositions[lane], laneOffsets[lane]);
					} else if (raceMode == 5) {
						opponent = this.spawnActor(3, models[racer], gridPositions[lane] + 983040, laneOffsets[lane]);
					} else {
						opponent = this.spawnActor(3, models[racer], gridPositions[1] + 2621440, laneOffsets[lane]);
					}
					if (opponent != null) {
						opponent.setSkill(racerSkills[racer]);
						opponent.setVariant(racerVariants[racer]);
						opponent.setBehaviour((short) racerBehaviours[racer]);
						opponent.setStartDistance(startDistances[racer]);
						opponent.setAiMode(opponent.getVariant() == 0 ? 1 : 2);
						if (opponent.hasFlag(6)) {
							opponent.setSpeed(this.playerActor.getSpeed());
							opponent.setTargetSpeed(this.playerActor.getSpeed());
						}
					}
					if ((this.levelFlags & 2) != 0) {
						opponent.makeInvulnerable();
					}
					racer++;
					lane++;
				}
				if (this.carsFinishOrder == null) {
					this.carsFinishOrder = new Actor[racerCount + 1];
				}
			}
			if (raceMode == 3) {
				Actor boss = this.spawnActor(4, -1, playerPos + 2883584, spawnLane);
				this.enemyCount++;
				boss.setSize((short) 1);
				boss.setSpeed(409600);
				boss.setTargetSpeed(409600);
				boss.setBehaviour((short) 2);
				if (boss.hasTraits(32L)) {
					boss.setHitPoints(120);
				} else {
					boss.setHitPoints(100);
				}
			} else if (raceMode == 7 || raceMode == 6) {
				int lane = spawnLane;
				for (int i = 0; i < 3; i++) {
					Actor truck = this.spawnActor(4, -1, playerPos + 1966080 + (i * 5 << 16), lane);
					this.enemyCount++;
					this.convoyCount++;
					truck.setSize((short) 2);
					truck.setSpeed(573440);
					truck.setTargetSpeed(573440);
					truck.setBehaviour((short) 11);
				}
			}
			int[] chopperPaths = gameCanvas.getChopperPaths();
			byte[] chopperSkills = this.canvas.getChopperSkills();
			byte[] chopperVariants = this.canvas.getChopperVariants();
			int[] chopperPositions = this.canvas.getChopperPositions();
			int chopperCount = chopperPaths.length;
			for (int i = 0; i < chopperCount; i++) {
				int lane = spawnLane;
				System.out.println(new StringBuffer().append("choppersSpline[i] ").append(chopperPositions[i]).toString());
				Actor chopper;
				(chopper = this.spawnActor(5, -1, chopperPositions[i], lane)).setSize((short) 11);
				chopper.setSkill(chopperSkills[i]);
				chopper.setVariant((int) chopperVariants[i]);
				chopper.setPath(chopperPaths[i]);
			}
			int[] hazardModels = gameCanvas.getHazardModels();
			byte[] hazardSkills = this.canvas.getHazardSkills();
			byte[] hazardPaths = this.canvas.getHazardPaths();
			int hazardCount = hazardModels.length;
			for (int i = 0; i < hazardCount; i++) {
				int lane = spawnLane;
				Actor hazard;
				(hazard = this.spawnActor(32, hazardModels[i], playerPos + 3932160, lane)).setSkill(hazardSkills[i]);
				hazard.setBehaviour((short) 5);
				hazard.setPath((int) hazardPaths[i]);
			}
			Track levelTrack = this.track;
			this.startSegmentPos = levelTrack.segmentStart(levelTrack.segmentAt(this.startDistance));
			this.finishSegmentPos = levelTrack.segmentStart(levelTrack.segmentAt(this.finishDistance));
			if (this.trafficCount > 0) {
				this.trafficSpawnRate = FixedMath.div(65536, this.trafficCount);
				this.leftGap = this.randomGap(this.trafficGapMin, this.trafficGapMax);
				this.leftOffset = this.randomOffset(786432, 5324800);
				this.middleGap = this.randomGap(this.trafficGapMin, this.trafficGapMax);
				this.middleOffset = this.randomOffset(786432, 5324800);
				this.rightGap = this.randomGap(this.trafficGapMin, this.trafficGapMax);
				this.rightOffset = this.randomOffset(786432, 5324800);
				this.oncomingGap = this.randomGap(4000, 15000);
				this.parkedGap = this.randomGap(4000, 15000);
			} else {
				this.trafficLanesTarget = 3;
				this.trafficLanes = 3;
			}
			int sectionLength;
			int sectionSpread = (sectionLength = (this.finishDistance - this.startDistance) / 5) >> 2;
			this.sectionMin = sectionLength - sectionSpread;
			this.sectionMax = sectionLength + sectionSpread;
			this.nextSection = this.randomSection(this.sectionMin, this.sectionMax);
			for (int i = 0; i < this.groups.length; i++) {
				this.groups[i].setRenderingEnable(false);
			}
			this.resetScenery();
			this.trackedActor = null;
			this.braking = false;
			this.drifting = false;
			this.brakeTimer = 0;
			this.driftTimer = 0;
			this.cameraYaw = 0;
			this.cameraHeight = -47185;
			this.cameraRoll = 0;
			this.cameraSide = 0;
			this.cameraDistance = 26214;
			this.shaking = false;
			this.flashing = false;
			this.zooming = false;
			this.flashColor = -1;
			this.flashTime = 0;
			this.fovChanging = false;
			this.targetFieldOfView = 4915200;
			this.fieldOfView = 4915200;
			GameCanvas.setPerspective(this.camera, this.fieldOfView, aspectRatio, 6553, 4915200);
			if (mode == 2) {
				GameCanvas.fillFlags(this.checkpointPassed, false);
			}
			if (mode == 1) {
				this.prepareGhost();
				if (ghostGrid != null) {
					GameCanvas.fillGrid(ghostGrid, 0);
					GameCanvas.fillInts(ghostFrames, 0);
					GameCanvas.fillFlags(ghostFlags, false);
					ghostLength = 0;
				}
			}
			this.replayIndex = 0;
			if (mode != 6 && mode != 3 && mode != 7) {
				this.showArrows = true;
			} else {
				this.showArrows = false;
			}
			this.arrowDistance = 6553600;
			this.arrowVisible = false;
			this.arrowTimer = 0;
			this.warningShown = false;
			this.warningTimer = 0;
			if (mode != 5) {
				this.savedCheckpoint = -1;
				this.checkpointSaved = false;
				this.checkpointLoaded = false;
			}
			this.multiplier = 1;
			GameCanvas.fillFlags(this.achievements, false);
			this.airTime = 0;
			this.score = 0;
			this.bonusScore = 0;
			this.jumpCount = 0;
			this.flipCount = 0;
			this.lastTime = 0;
			this.comboTimer = 0;
			this.shownTime = 0;
			this.displayTime = 0;
			this.penaltyTime = 0;
			this.resetHud();
			this.resetCamera();
			this.setLap(0);
			this.resetTrackObjects();
			this.resetEffects();
			if (this.carsFinishOrder != null) {
				this.resetRaceOrder();
			}
			this.shownTime = this.baseTime;
			this.displayTime = this.baseTime;
			this.timeDelta = 0;
			this.lastTime = this.baseTime;
			this.finishReached = false;
			this.lastLane = -1;
			this.pickupTimer = 0;
			this.stuntTimer = 0;
			this.stuntAngle = 0;
			this.stuntCount = 0;
			this.resetStunts();
			this.slowTimer = 0;
			this.setTimeScale(-1);
			this.setEffectLevel(0);
			this.stopAllSounds();
			this.playerActor.resetPhysics();
			this.started = false;
			this.showHint(0);
			this.updateScene();
			if (this.loadPercent == 100 && !this.replaying) {
				this.canvas.playMusic(this.getMusicId());
			}
			return;
		}
		case 32:
			this.setTimeScale(131072);
			return;
		case 33:
			LevelScene.quitRequested = true;
			return;
		case 34:
			if (this.canvas.getLevelType(this.canvas.getLevelId()) != 5 && this.canvas.getLevelType(this.canvas.getLevelId()) != 2) {
				switch(this.getFinishPlace()) {
				case 1:
					Input.playSound(15);
					break;
				case 2:
					Input.playSound(14);
					break;
				case 3:
					if (gameCanvas.randomInt(1, 9) % 2 == 0) {
						Input.playSound(13);
						break;
					}
					Input.playSound(12);
					break;
				default:
					break;
				}
			} else {
				Input.playSound(13);
			}
			this.stopAllSounds();
			this.goToState(this.selectedOption);
			return;
		case 35:
			switch(gameCanvas.randomInt(1, 3)) {
			case 1:
				Input.playSound(16);
				break;
			case 2:
				Input.playSound(17);
				break;
			case 3:
				Input.playSound(18);
				break;
			default:
				break;
			}
			this.stopAllSounds();
			this.goToState(this.selectedOption3);
			return;
		case 36:
			this.stopAllSounds();
			this.startFade(250, true, false);
			this.selectedOption3 = 35;
			this.goToState(this.selectedOption3);
			return;
		case 37:
		case 38:
		case 40:
			this.endRace();
			return;
		case 39:
			// hand out the rewards earned by the medal
			LevelScene.unlockCount = 0;
			if (!this.canvas.isDemoMode()) {
				LevelScene.unlockIndex = -1;
				if (this.getMedal() >= 2 && previousMedal < 2 && this.canvas.unlockIds[this.levelIndex].length > 1) {
					LevelScene.unlockIndex = 0;
					LevelScene.unlockCount++;
					this.canvas.unlock(this.canvas.unlockIds[this.levelIndex][0], this.canvas.unlockTypes[this.levelIndex][0]);
				}
				if (this.getMedal() >= 3 && previousMedal < 3) {
					if (this.canvas.unlockIds[this.levelIndex].length > 1) {
						if (previousMedal >= 2) {
							LevelScene.unlockIndex = 1;
						}
						LevelScene.unlockCount++;
						this.canvas.unlock(this.canvas.unlockIds[this.levelIndex][1], this.canvas.unlockTypes[this.levelIndex][1]);
					} else if (this.canvas.unlockIds[this.levelIndex].length == 1) {
						LevelScene.unlockIndex = 0;
						LevelScene.unlockCount++;
						this.canvas.unlock(this.canvas.unlockIds[this.levelIndex][0], this.canvas.unlockTypes[this.levelIndex][0]);
					}
				}
				GameCanvas.showUnlocks(LevelScene.unlockCount);
			}
			this.endRace();
			return;
		case 41:
			Input.playSound(ConstantTables.mapIndices[this.canvas.getLevelId()]);
			return;
		case 43:
			if (this.menu.currentId != 32 && this.menu.currentId != 33 && this.menu.currentId != 30) {
				break;
			}
			this.menu.select(this.menu.indexOf(eventId), 0);
			return;
		case 44:
			GameCanvas.openOptions();
			return;
		case 45:
			if (this.menu.currentId == 43) {
				this.menu.select(this.menu.indexOf(eventId), 0);
			}
			break;
		default:
			break;
		}
	}
	
	public final void updateFocus(int itemId) {
		switch(this.menu.itemAt(itemId)) {
		case 13:
		case 44:
		case 57:
		case 58:
			this.menu.selectable = false;
			return;
		default:
			this.menu.selectable = true;
			return;
		}
	}
	
	public final void handleKeyPress(int itemId) {
		if (this.menu.indexOf(itemId) != -1) {
			this.setPaused(false);
		}
	}
	
	public final void onHide() {
	}
	
	public final boolean isFinished() {
		return isLevelComplete();
	}
	
	public final boolean isQuitRequested() {
		return LevelScene.quitRequested;
	}
	
	public final int getKeyAction(int eventId) {
		switch(eventId) {
		case 28:
			return -4;
		case 29:
		case 32:
			return -1;
		case 43:
			if (this.replaying) {
				return -1;
			}
			break;
		default:
			break;
		}
		return -2;
	}
	
	public final int getKeyCode(int eventId) {
		if (this.menu.isBusy()) {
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
		return this.paused;
	}
	
	public final void pauseGame() {
		this.setPaused(true);
	}
	
	public final TextBuffer createEntity(int id) {
		return mapCommand(id, listener.getCurrent());
	}
}
