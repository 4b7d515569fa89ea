package unnamed;
import java.io.IOException;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class LevelScene extends Scene {

	private static final int[] scratchA = new int[4];
	private static final int[] posScratchA = new int[4];
	private static final int[] scratchC = new int[2];
	public static final Transform identityTransform = new Transform();
	private static int frameCounter2;
	private static int baseY;
	private Car target;
	private World world;
	private Camera camera;
	private Transform cameraTransform;
	private Transform cameraTransform2;
	private Node rootNode;
	private Image2D overlayImage;
	private int clearColor;
	public static int mode;
	public static int frameCounter = 0;
	private int[] history;
	public static int[] frameTable;
	private int currentIndex;
	private int idleTime = 0;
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
	private Car player;
	private int cooldown2;
	private static int phase = 0;
	public static int cameraMode;
	public static int laneOffset;
	public static int lastCommand;
	public static int bonus;
	public static int combo;
	public static int lastEvent;
	public static boolean paused;
	public int anchorX;
	public static boolean boostEnabled;
	private int panOffset = 0;
	private int bonusFlag = 0;
	private int resetTimer = 0;
	private TextBuffer loader;
	private long startTime;
	private int timeoutMs;
	private int loadPhase;
	private int introFlag;
	private boolean busy;
	private Emitter hud;
	private Emitter overlay;
	private ScriptRunner input = new ScriptRunner(this, null);
	private boolean cutsceneActive;
	private boolean queued;
	private Node overlayWorld;
	private Node overlayPartA;
	private Node overlayPartB;
	private Animator actionState;
	private static boolean fastForward = false;
	private static int angle;
	public int padding;
	private boolean pendingExit;
	private boolean dirty;
	private int flashA;
	private int flashB;
	private int flashC;
	public boolean mirrored;
	private int delayMs;
	private boolean delayed;
	public static int finishIndex;

    public final void update(int delta) {
        GameCanvas canvas1 = canvas;
        if (fastForward && LevelScene.boostEnabled) {
            delta <<= 2;
        }
        stepper.tick(delta);
        int elapsed = delta;
        LevelScene self1 = this;
        if (delayMs > 0) {
            self1.delayMs -= elapsed;
            if (self1.delayMs <= 0 && self1.delayed) {
                self1.stepper.reset();
                self1.delayed = false;
            }
        }
        if (pendingExit) {
            switch (stepper.state) {
                case 30:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    canvas.postEvent(getCurrentId());
                    pendingExit = false;
                    busy = false;
                    break;
                default:
                    break;
            }
        }
        switch (stepper.state) {
            case 28:
                // Loading advances one phase per frame until stage reaches 100.
                if (stage < 100) {
                    int tick = delta;
                    LevelScene self2 = this;
                    if (!stepper.isDone()) {
                        int tick2 = tick;
                        LevelScene self3 = self2;
                        GameCanvas canvas2;
                        ModelSource models = (canvas2 = self2.canvas).getGraphics2();
                        NodeFactory factory = canvas2.getNodeFactory();
                        clearTimers();
                        switch (self3.loadPhase) {
                            case 0:
                                self3.loader = self3.host.createBuffer();
                                fastForward = false;
                                self3.stage = 3;
                                angle = 2 * self3.stage + 60;
                                self3.loadPhase++;
                                break;
                            case 1:
                                {
                                    self3.camera = new Camera();
                                    GameCanvas.setupCamera(self3.camera, 4915200, baseY, 6553, 4915200);
                                    self3.cameraTransform = new Transform();
                                    self3.cameraTransform2 = new Transform();
                                    self3.world = new World();
                                    ((Group) self3.world).addChild(self3.camera);
                                    self3.world.setActiveCamera(self3.camera);
                                    Background background;
                                    (background = new Background()).setColor(self3.clearColor);
                                    background.setColorClearEnable(true);
                                    background.setDepthClearEnable(true);
                                    self3.world.setBackground(background);
                                    Node node = models.loadNode(2);
                                    self3.overlayWorld = new World();
                                    ((World) self3.overlayWorld).addChild(node);
                                    self3.actionState = factory.createAnimator();
                                    self3.actionState.node = self3.overlayWorld;
                                    self3.overlayPartA = (Node) ((Object3D) self3.overlayWorld).find(10);
                                    self3.overlayPartB = (Node) ((Object3D) self3.overlayWorld).find(11);
                                    self3.stage = 10;
                                    angle = 2 * self3.stage + 60;
                                    self3.loadPhase++;
                                    break;
                                }
                            case 2:
                                {
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        self3.loadScene(canvas2.readLevelId());
                                    } catch (IOException ex) {
                                    }
                                    Scene scene = self3;
                                    self3.startTime = 4L;
                                    scene.canvas.finishLoading();
                                    self3.stage = 35;
                                    angle = 2 * self3.stage + 60;
                                    self3.loadPhase++;
                                    break;
                                }
                            case 3:
                                models.loadModel(4);
                                models.loadModel(3);
                                clearTimers();
                                self3.stage = 40;
                                angle = 2 * self3.stage + 60;
                                self3.loadPhase++;
                                break;
                            case 4:
                                if (self3.loadStep(tick2)) {
                                    self3.timeoutMs = Integer.MAX_VALUE;
                                    self3.loadPhase++;
                                }
                                angle = 2 * self3.stage + 60;
                                break;
                            case 5:
                                self3.canvas.setLoadStage(4);
                                self3.stage = 60;
                                angle = 2 * self3.stage + 60;
                                self3.loadPhase++;
                            case 6:
                                self3.introFlag = 1;
                                self3.loadTextures();
                                self3.stage = 75;
                                angle = 2 * self3.stage + 60;
                                self3.loadPhase++;
                                break;
                            case 7:
                                {
                                    Node nodeA;
                                    GameCanvas.bindImage(nodeA = models.loadNode(1043), self3.overlayImage);
                                    self3.gaugeSlotA = factory.createAnimator();
                                    nodeA.setRenderingEnable(false);
                                    self3.gaugeNodeA = nodeA;
                                    Node nodeB;
                                    GameCanvas.bindImage(nodeB = models.loadNode(1038), self3.overlayImage);
                                    nodeB.setRenderingEnable(false);
                                    self3.gaugeNodeB = nodeB;
                                    ((Transformable) nodeA).setScale(0.1F, 0.1F, 0.1F);
                                    ((Transformable) nodeB).setScale(0.1F, 0.1F, 0.1F);
                                    Node nodeC;
                                    GameCanvas.bindImage(nodeC = models.loadNode(1045), self3.overlayImage);
                                    self3.lightSlotA = factory.createAnimator();
                                    self3.lightSlotA.node = nodeC;
                                    nodeC.setRenderingEnable(false);
                                    self3.lightNodeA = nodeC;
                                    Node nodeD;
                                    GameCanvas.bindImage(nodeD = models.loadNode(1046), self3.overlayImage);
                                    self3.lightSlotB = factory.createAnimator();
                                    self3.lightSlotB.node = nodeD;
                                    nodeD.setRenderingEnable(false);
                                    self3.lightNodeB = nodeD;
                                    ((Transformable) nodeC).setScale(0.1F, 0.1F, 0.1F);
                                    ((Transformable) nodeD).setScale(0.1F, 0.1F, 0.1F);
                                    Object3D prototypeA = models.loadNode(1037);
                                    self3.bodyNodes = new Node[5];
                                    self3.bodySlots = new Animator[5];
                                    for (int index = 0; index < 5; index++) {
                                        Node copy;
                                        GameCanvas.bindImage(copy = (Node) prototypeA.duplicate(), self3.overlayImage);
                                        Animator anim;
                                        (anim = factory.createAnimator()).node = copy;
                                        self3.bodySlots[index] = anim;
                                        self3.bodyNodes[index] = copy;
                                    }
                                    Object3D prototypeB = models.loadNode(1025);
                                    self3.markerNodes = new Node[5];
                                    self3.markerAnimators = new Animator[5];
                                    for (int index = 0; index < 5; index++) {
                                        Node copy;
                                        GameCanvas.bindImage(copy = (Node) prototypeB.duplicate(), self3.overlayImage);
                                        Animator anim;
                                        (anim = factory.createAnimator()).node = copy;
                                        self3.markerAnimators[index] = anim;
                                        self3.markerNodes[index] = copy;
                                    }
                                    Object3D prototypeC = models.loadNode(1026);
                                    self3.arrowNodes = new Node[2];
                                    self3.arrowAnimators = new Animator[2];
                                    for (int index = 0; index < 2; index++) {
                                        Node copy;
                                        GameCanvas.bindImage(copy = (Node) prototypeC.duplicate(), self3.overlayImage);
                                        Animator anim;
                                        (anim = factory.createAnimator()).node = copy;
                                        self3.arrowAnimators[index] = anim;
                                        self3.arrowNodes[index] = copy;
                                    }
                                    ((Transformable) self3.gaugeNodeA).setScale(0.1F, 0.1F, 0.1F);
                                    ((Transformable) self3.gaugeNodeB).setScale(0.1F, 0.1F, 0.1F);
                                    for (int index = 0; index < self3.bodyNodes.length; index++) {
                                        ((Transformable) self3.bodyNodes[index]).setScale(0.01F, 0.01F, 0.01F);
                                    }
                                    for (int index = 0; index < 5; index++) {
                                        ((Transformable) self3.markerNodes[index]).setScale(0.01F, 0.01F, 0.01F);
                                    }
                                    for (int index = 0; index < 2; index++) {
                                        ((Transformable) self3.arrowNodes[index]).setScale(0.01F, 0.01F, 0.01F);
                                    }
                                    self3.stage = 80;
                                    angle = 2 * self3.stage + 60;
                                    self3.loadPhase++;
                                    break;
                                }
                            case 8:
                                {
                                    int index = canvas2.pickIndex();
                                    int angleA = canvas2.getAngle(index);
                                    int angleB = -canvas2.getAngle(index);
                                    int offset = canvas2.getOffset(index);
                                    for (int side = 0; side < 2; side++) {
                                        int xOffset = side == 0 ? angleA : angleB;
                                        Node nodeA;
                                        GameCanvas.bindImage(nodeA = models.loadNode(1047), self3.overlayImage);
                                        Node nodeB;
                                        GameCanvas.bindImage(nodeB = models.loadNode(1048), self3.overlayImage);
                                        self3.leftNodes[side] = nodeA;
                                        nodeA.setRenderingEnable(false);
                                        self3.rightNodes[side] = nodeB;
                                        nodeB.setRenderingEnable(false);
                                        self3.leftSlots[side] = factory.createAnimator();
                                        self3.leftSlots[side].node = nodeA;
                                        self3.rightSlots[side] = factory.createAnimator();
                                        self3.rightSlots[side].node = nodeB;
                                        GameCanvas.setNodeFlag(nodeA, 8);
                                        GameCanvas.setNodeFlag(nodeB, 8);
                                        ((Transformable) nodeA).setScale(0.1F, 0.1F, 0.1F);
                                        ((Transformable) nodeB).setScale(0.1F, 0.1F, 0.1F);
                                        int yOffset = -canvas2.getHeight(index);
                                        Group group;
                                        (group = new Group()).addChild(nodeA);
                                        group.addChild(nodeB);
                                        GameCanvas.placeGroup(group, xOffset, yOffset, offset);
                                        self3.pairGroups[side] = group;
                                    }
                                    self3.stage = 85;
                                    angle = 2 * self3.stage + 60;
                                    self3.loadPhase++;
                                    break;
                                }
                            case 9:
                                {
                                    Node node = models.loadNode(canvas2.getModelId());
                                    GameCanvas.bindImage(node, models.loadImage(canvas2.getTextureId()));
                                    GameCanvas.setTransformFlag((Transformable) node, 45875);
                                    ((Transformable) node).setScale(0.2F, 0.2F, 0.2F);
                                    GameCanvas.setNodeFlag(node, 1);
                                    ((Group) self3.world).addChild(node);
                                    self3.rootNode = node;
                                    self3.stage = 88;
                                    angle = 2 * self3.stage + 60;
                                    self3.loadPhase++;
                                    break;
                                }
                            case 10:
                                self3.buildNodePools();
                                new Emitter();
                                self3.hud = new Emitter();
                                self3.overlay = new Emitter();
                                self3.initShadows();
                                switch (self3.canvas.getLevelType(self3.canvas.getLevelIndex())) {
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
                                self3.stage = 90;
                                angle = 2 * self3.stage + 60;
                                self3.loadPhase++;
                                break;
                            case 11:
                                {
                                    LevelScene self4 = self3;
                                    self3.canvas.setStage(self4.getCurrentId());
                                    self4.canvas.setStage(4);
                                    self3.stage = 93;
                                    angle = 2 * self3.stage + 60;
                                    self3.loadPhase++;
                                    break;
                                }
                            case 12:
                                self3.stage = 99;
                                angle = 2 * self3.stage + 60;
                                self3.loadPhase++;
                                break;
                            case 13:
                                self3.stage = 100;
                                angle = 2 * self3.stage + 60;
                                break;
                            default:
                                self3.loadPhase = 0;
                                self3.stage = 0;
                                break;
                        }
                        new StringBuffer().append("updateLoadingState: (").append(self3.loadPhase).append(")");
                    }
                }
                keys.update(delta);
                break;
            case 29:
                if (!canvas.isReady() || !canvas.isLoaded() || ConstantTables.keyMapA[canvas.getLevelIndex() << 1] == -1 || mode == 5) {
                    this.stepper.setState(30);
                } else {
                    this.stepper.setState(33);
                    ScriptRunner.selectBlock(ConstantTables.keyMapA[canvas.getLevelIndex() << 1]);
                    this.input.execute(delta, this);
                }
                break;
            case 30:
                if (this.cutsceneActive) {
                    advanceAction(delta);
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
                this.input.execute(delta << 1, this);
                tickInput(delta);
                break;
            case 34:
            case 35:
            case 36:
                this.input.execute(delta, this);
                if (this.cutsceneActive) {
                    advanceAction(delta);
                }
                updateFlaggedCars(delta);
                updateCamera(delta);
                checkRoundEnd();
                break;
            case 40:
                if (canvas.blinkPhase != 0) {
                    GameCanvas canvas2 = canvas;
                    canvas2.blinkTimer -= delta;
                    if (canvas.blinkPhase == 3) {
                        canvas.blinkOn = !canvas.blinkOn;
                    }
                    if (canvas.blinkTimer <= 0) {
                        canvas2 = canvas;
                        canvas2.blinkTimer = 500;
                        switch (canvas.blinkPhase) {
                            case 1:
                                canvas.blinkPhase = 2;
                                canvas.blinkIndex = 0;
                                break;
                            case 2:
                                canvas.blinkPhase = 3;
                                canvas.blinkCycles++;
                                break;
                            case 3:
                                canvas.blinkTotal++;
                                canvas.blinkOn = false;
                                if (canvas.blinkCount - canvas.blinkCycles > 0) {
                                    canvas.blinkPhase = 1;
                                    break;
                                } else {
                                    canvas.blinkPhase = 0;
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
                break;
            case 42:
                canvas1.reset();
                this.stepper.switchState(0, 6);
                break;
            default:
                break;
        }
        updateGameState(delta);
        if (!isLevelComplete()) {
            if (this.dirty) {
                resetInputState();
                this.dirty = false;
            }
            if (flashC > 0) {
                int tick = delta;
                LevelScene self2 = this;
                flashC -= tick;
                if (self2.flashC < 0) {
                    self2.flashC = 0;
                }
            }
            if (flashA > 0) {
                int tick = delta;
                LevelScene self2 = this;
                flashA -= tick;
                if (self2.flashA < 0) {
                    self2.flashA = 0;
                }
            }
            if (flashB > 0) {
                int tick = delta;
                LevelScene self2 = this;
                flashB -= tick;
                if (self2.flashB < 0) {
                    self2.flashB = 0;
                }
            }
            if (cooldown2 > 0) {
                cooldown2 -= delta;
            }
            int tick = delta;
            LevelScene self2 = this;
            if (bonusFlag > 300) {
                self2.bonusFlag -= 600;
            } else {
                self2.bonusFlag += tick;
            }
            if (self2.resetTimer > 0) {
                self2.resetTimer -= tick;
            }
            return;
        }
        if (!this.dirty) {
            this.dirty = true;
        }
    }

    private void clampOffset(int j) {
        panOffset = Math.min(j, 10485760);
        panOffset = Math.max(panOffset, -10485760);
        resetTimer = 3000;
    }

    private int getRespawnDelay() {
        return this.player.getRespawnMs() / 1000;
    }

}
