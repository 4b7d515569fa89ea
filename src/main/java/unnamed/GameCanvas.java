/*
 * The game's central canvas and controller for a Java ME racing game. A single instance made by
 * create loads the track, route, car, opponent and event tables and restores saved settings and
 * progress. It then hands out the loader, sound and 3D helpers and runs each frame through tick:
 * queued key events are folded into a held-key mask, any pending screen switch is made, pointer
 * events are dispatched and the active scene is updated in three slices. Tick also advances three
 * sliding message boxes, which paint draws over the scene. Static helpers build and pose car node
 * trees in M3G and convert 16.16 fixed-point values for transforms, cameras and projection.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements SoundTable, ConstantTables, PartTables, ResourceIndex, Strings {

    /**
     * The MIDlet given to the constructor; read back through appOf and by menu item 60 for the
     * application version property.
     */
    private MonkeyApp app;

    /**
     * Set by start and cleared by stop and shutdown; paint only draws the scene while it is true,
     * and package code reads it through runningOf.
     */
    private boolean running;

    /**
     * The active scene; it is replaced only inside tick, when a switch requested through
     * switchScreen is pending.
     */
    private Scene screen;

    /**
     * Set by suspend and cleared by resume; showNotify restarts only when it is set, and playMusic
     * just records the wanted track while it is set.
     */
    private boolean suspended;

    /**
     * False until init has finished; until then paint fills the whole canvas with a plain colour.
     */
    private boolean ready;

    /**
     * Built lazily by initPageCache and dropped on every screen switch, so each new menu scene
     * gets a fresh one.
     */
    private PopupMenu popup = null;

    /**
     * While true, key and pointer presses go to the popup alone, paint draws only the popup, and
     * tick updates the popup instead of the scene.
     */
    boolean popupOpen = false;

    /**
     * Position of the most recent press; later drag and release events pass it to the scene as
     * eventArgs[3] and eventArgs[4].
     */
    private int lastPointer[] = new int[2];

    /**
     * Pointer events as {x, y, type} arrays, where type 0 is press, 1 drag and 2 release; the
     * pointer callbacks append and tick drains.
     */
    private Vector inputQueue = new Vector();

    /**
     * Reused argument array for screen.handleEvent(1, ...): [0] the action, [1] and [2] the
     * current point, [3] and [4] the last press point.
     */
    private int eventArgs[] = new int[5];

    private Graphics3D graphics3D = Graphics3D.getInstance();

    private ModelSource loader = null;

    private NodeFactory nodeFactory = null;

    /**
     * Sound id of the playing or wanted music track, -1 for none; playMusic updates it even when
     * it defers playback.
     */
    private int musicTrack;

    private SoundManager audio;

    private Random random;

    private Listener strings;

    private ActionTree tree;

    private Spawn layouts;

    /**
     * Set by scheduleGc(false) and honoured at the end of the next tick, so a collection can be
     * requested from inside scene code without stalling it there.
     */
    private boolean gcPending;

    private static GameCanvas instance = null;

    /**
     * Copied into eventIndex whenever the menu scene is built; resetProgress puts it back to 0.
     */
    public int menuCursor = 0;

    /**
     * Sum of the reward car counts of all events, accumulated while loadEvents reads them.
     */
    private int rewardCarTotal = 0;

    public int menuIndex = 0;

    public int starsEarned = 0;

    public int bonusStars = 0;

    public int score = 0;

    public int penalty = 0;

    public boolean resultFlag = false;

    public int resultValue = 0;

    public int resultLimit = 500;

    public byte resultType = 0;

    public int resultX;

    public int resultY;

    public int resultZ;

    private Thread loopThread = null;

    /**
     * Set through markRepaintPending and cleared at the end of every paint, including the popup
     * path.
     */
    private static boolean repaintPending = false;

    long lastFrameTime;

    /**
     * Counts ticks with positive elapsed time; paintLoading and drawLevelBar use it as a blink
     * clock.
     */
    private static int frameCount = 0;

    /**
     * Bit mask of held keys, using the bits from keyToMask; tick passes it to the scene as
     * keyArgs[1].
     */
    private int keyState;

    /**
     * Bit 1 is set by a press of key code -6 and bit 2 by key code -7, unless the action tree's
     * cursor is in one of the excluded states; tick passes it as keyArgs[0].
     */
    private int softKeys;

    /**
     * Up to eight key events per tick: a positive mask for a press, a negated mask for a release;
     * events beyond eight are dropped until tick empties the buffer.
     */
    private int keyEvents[];

    private int keyArgs[] = new int[2];

    private static int keyEventCount;

    /**
     * Mask of the most recent press, consumed by consumeKey to close a message; showMessage clears
     * it so an earlier press cannot close a new message.
     */
    private int lastKey;

    /**
     * Star glyphs that menuValue appends for the star rating items 8 and 42.
     */
    private static final TextBuffer EMPTY_STAR = new TextBuffer("*");

    private static final TextBuffer FULL_STAR = new TextBuffer("+");

    /**
     * One BackgroundView shared by fadeScreen and fillOverlay; each call sets size, blend and
     * colour again before painting, because the other call may have changed them.
     */
    private static BackgroundView overlay;

    /**
     * Height of a message box, a fifth of the canvas height, set in init.
     */
    private int messageHeight;

    /**
     * Slide distance of a message, canvas width minus 20; states 2 and 3 start at this offset and
     * state 5 ends once the offset passes it.
     */
    private int messageOffset;

    /**
     * Pixels a box moves per tick while sliding, a sixth of the canvas width; fastSlideSpeed adds
     * 10 for the text slide.
     */
    private int slideSpeed;

    private int fastSlideSpeed;

    private int rightEdge;

    /**
     * Top y of each of the three message slots: near the top, centred, and near the bottom.
     */
    private int messageY[] = new int[3];

    /**
     * Wrap width of message text, canvas width minus 62, leaving room for the icon on the left.
     */
    private int messageWidth;

    /**
     * The msg arrays are parallel per-slot state for the three message slots, indexed 0 to 2 and
     * sized in the static initialiser.
     */
    private static int msgText[];

    private static int msgIcon[];

    private static int msgSide[];

    private static int msgCounter[];

    /**
     * Message state per slot: 0 hidden, 1 requested, 2 box sliding in, 3 text sliding in, 4
     * showing, 5 sliding out, 6 scrolling text longer than the box.
     */
    private static int msgState[];

    private static int msgKind[];

    /**
     * Remaining milliseconds of a timed message; tick subtracts its delta every frame while the
     * scene is not paused.
     */
    private static int msgTime[];

    /**
     * Key mask that closes a key message or clears a prompt's modal state, matched against lastKey
     * by consumeKey.
     */
    private static int msgKey[];

    /**
     * Current slide offset in pixels; paintMessages adds or subtracts it from the box or text
     * position depending on the side.
     */
    private static int msgSlide[];

    /**
     * Per-slot Emitter, created the first time the slot shows a message and started with the
     * slot's icon when the slot enters state 2; the icon and its label are painted only while it
     * is active.
     */
    private static Emitter msgEmitters[];

    /**
     * While true, tick skips the scene update so only messages advance; keyPressed also lets keys
     * through while the action tree is busy, so the message can still be closed.
     */
    private static boolean modalMessage;

    /**
     * Slot whose key is tested by consumeKey; set by every key or prompt message, so a newer one
     * takes over the key check.
     */
    private static int promptSlot;

    /**
     * First wrapped line drawn in state 6; it grows by lines each time the key is consumed or the
     * timer has run out.
     */
    private int msgScroll;

    private int maxLines = 3;

    /**
     * Lines per box: maxLines, or one less when that many lines of font 2 are taller than the box.
     */
    private int lines;

    /**
     * Set by invalidateBackground; paint then redraws the full background layout once and clears
     * it.
     */
    private boolean backgroundDirty;

    /**
     * Target scene for the next tick: 0 the menu scene, 1 the race scene, -1 once the switch is
     * done; nextScreenState is the action tree state pushed after it.
     */
    private static int nextScreen;

    private static int nextScreenState;

    /**
     * Height of the bottom touch strip (an eighth of the canvas height) and width of each corner
     * zone (a fifth of the width) that act as the two soft keys.
     */
    private static int softKeyHeight;

    private static int softKeyWidth;

    private boolean effectsOn = false;

    /**
     * Sound setting cycled by cycleSoundMode: 0 silent, 1 music, 2 sound effects; effectsOn and
     * musicPlaying follow from it.
     */
    private int soundMode = 0;

    private int effectTimer;

    private boolean musicPlaying = false;

    // Pairs of animation id and group mask, terminated by -1.
    private static short animationGroups[] = {
            4, 8, 42, 2, 43, 2, 54, 1, 44, 8, 56, 38, 55, 1, 74, 4, 93, 4, -1
    };

    /**
     * Number of id and mask pairs in imageGroups, counted in the constructor; six with the table
     * as it stands.
     */
    public final short preloadCount;

    // Pairs of image id and group mask, terminated by -1.
    public static final long imageGroups[] = {
            50L, 4L, 48L, 4L, 49L, 4L, 41L, 1L, 95L, 2L, 96L, 2L, -1L
    };

    private static boolean soundOn;

    private static boolean vibrationOn;

    /**
     * Language index stored in the settings record, -1 until one is chosen; init checks it with
     * Renderer.languageIndex.
     */
    private int language;

    private static boolean firstRun;

    public static boolean gameCompleted;

    private static byte careerCar;

    /**
     * Upgrade level per car and category, [car][5]: 0 engine, 1 gearbox, 2 handling, 3 nitro, 4
     * body; levels start at the car's base level and count from 1.
     */
    private static byte carLevels[][];

    /**
     * Held in a byte, so addPoints wraps above 127.
     */
    private static byte points;

    /**
     * Race time in milliseconds shown by menu item 29; -1 shows a placeholder text instead of a
     * time.
     */
    private int raceTime;

    /**
     * Best result per event; recordResult only raises it, and it is saved with the progress
     * record.
     */
    private static byte eventResults[];

    private static byte reservedByte;

    /**
     * Track index of the event being raced, set by startEvent; the track getters index the track
     * tables with it.
     */
    private int currentTrack;

    private byte trackCount;

    /**
     * Track tables filled by loadTracks from resource 94, one entry per track.
     */
    private short trackSkydomeIds[];

    private short trackLevelIds[];

    private int trackLengths[];

    private short trackMusicIds[];

    private byte trackLaps[];

    /**
     * Race mode: 3 is career, where upgrade levels apply to the car's stats, and 1 is quick race.
     */
    public int raceMode;

    /**
     * Event being shown or raced; a byte, so event indexes above 127 would turn negative.
     */
    public byte eventIndex;

    /**
     * Stats of the current car for the race, computed by applyCarStats from the car tables and
     * either its upgrade levels or its base levels.
     */
    private int curBrake;

    private int curAccel;

    private int curMass;

    private int curNitro;

    private int curDrag;

    private int curSteering;

    private int curDownforce;

    private int curGearRatios[];

    private int curGearSpeeds[];

    private int curGearShifts[];

    private int curHandling;

    private int curTopSpeed;

    private int curGrip;

    /**
     * Per route, four ints read by loadRoutes; routeNodes holds per route a list of nodes of three
     * ints and one byte.
     */
    private int routeBounds[][];

    private int routeNodes[][][];

    private byte raceSetup[];

    /**
     * Car tables filled by loadCars from resource 5, one entry per car; carNames.length is the car
     * count used everywhere else.
     */
    private short carNames[];

    private short carModels[];

    private short carWheelModels[];

    private short carOverlayModels[];

    private short carLowBodyModels[];

    private short carTextures[];

    /**
     * Four ints per car; carWidths is [2] minus [0] and carLengths is [3] minus [1].
     */
    private int carBounds[][];

    private int carWidths[];

    private int carLengths[];

    private int carHeights[];

    private int frontWheelX[];

    private int frontWheelY[];

    private int frontWheelZ[];

    private int rearWheelX[];

    private int rearWheelY[];

    private int rearWheelZ[];

    private int exhaustX[];

    private int exhaustY[];

    private int exhaustZ[];

    private int flameX[];

    private int flameY[];

    private int flameZ[];

    private int lightX[];

    private int lightY[];

    private int lightZ[];

    private int sideX[];

    private int sideY[];

    private int sideZ[];

    /**
     * Base and maximum level per car and category; base levels count from 1, which is why
     * applyCarStats and getTopSpeed subtract 1 before indexing the stat tables.
     */
    private int baseEngine[];

    private int maxEngine[];

    private int baseGearbox[];

    private int maxGearbox[];

    private int baseHandling[];

    private int maxHandling[];

    private int baseNitro[];

    private int maxNitro[];

    private int baseBody[];

    private int maxBody[];

    private int carMasses[];

    private int carDrags[];

    private int carSteering[];

    private int carDownforces[];

    /**
     * Gear tables per car: speeds are stored multiplied by 4096 (shifted left 12), and shift
     * points are derived from the previous gear's speed, 0 for the first gear.
     */
    private byte gearCounts[];

    private int gearRatios[][];

    private int gearSpeeds[][];

    private int gearShifts[][];

    /**
     * Opponent tables filled by loadOpponents from resource 72, one row per character.
     */
    private short opponentIds[];

    private short opponentCars[];

    private short opponentSkills[];

    private short opponentNames[];

    private int opponentSpeeds[];

    /**
     * Car used for the next race; applyCarStats and currentAllowedCars read it, so setCar must
     * come before selectEvent.
     */
    private int currentCar;

    /**
     * Event count from resource 45; it is written into the progress record, and a saved record
     * with a different count is discarded.
     */
    private byte eventCount;

    /**
     * Event tables filled by loadEvents from resource 45; events 0 to 6 are the tier headers and
     * the rest follow tier by tier.
     */
    private byte eventTypes[];

    private byte eventTracks[];

    private byte eventRegions[];

    private byte eventDifficulty[];

    private byte eventTraffic[];

    private byte skyTextures[];

    private int gridStarts[];

    private int gridEnds[];

    private int goalBronze[];

    private int goalLimit[];

    private byte opponentCounts[];

    private byte copLevels[];

    private byte startPositions[];

    private byte trailerCounts[];

    private byte eventFlags[];

    private int resultDelays[];

    private int rewardCash[];

    private int pursuitRates[];

    private int rewardBonus[];

    /**
     * Neighbour links for map navigation, stored plus one; the getters subtract 1, so a stored 0
     * comes back as -1.
     */
    private int mapUp[];

    private int mapDown[];

    private int ringUp[];

    private int ringDown[];

    private int mapLeft[];

    private int mapRight[];

    private int ringLeft[];

    private int ringRight[];

    private int eventMapX[];

    private int eventMapY[];

    private int firstBendX[];

    private int firstBendY[];

    private int secondBendX[];

    private int secondBendY[];

    /**
     * How the grid's cars are chosen, see currentAllowedCars; read as an unsigned byte.
     */
    private int carRules[];

    private int gridOpponents[][];

    private byte gridSkills[][];

    private byte gridVariants[][];

    private byte gridBehaviours[][];

    private int hazardCars[][];

    private byte hazardSkills[][];

    private byte hazardRoutes[][];

    private int chopperRoutes[][];

    private byte chopperSkills[][];

    private byte chopperVariants[][];

    private int chopperPositions[][];

    private byte chopperFlags[][];

    private byte allowedCars[][];

    private byte extraCars[][];

    private byte extraCarCounts[][];

    private int eventSplits[][];

    public int rewardCars[][];

    public byte rewardCarClasses[][];

    /**
     * Bit index into unlockMask an event needs, or -1 for none; isAvailable tests it.
     */
    private int unlockRequirements[];

    private int parentTiers[];

    /**
     * Read for every event, but only entries 0 to 6 are used, as the event counts of the seven
     * tiers.
     */
    private int tierSizes[];

    /**
     * Per tier, the event indexes that belong to it; tierTypes holds per tier the event indexes
     * that first bring a new event type.
     */
    private byte tierEvents[][];

    private byte tierTypes[][];

    /**
     * Shared scratch objects reused by the static transform helpers; each call overwrites what the
     * previous one left in them.
     */
    private static final Transform TMP_TRANSFORM = new Transform();

    private static final Transform TMP_VIEW = new Transform();

    private static final float TMP_VECTOR[] = new float[4];

    private static final float TMP_MATRIX[] = new float[16];

    /**
     * One bit per unlocked index, set by unlock and saved with the progress record.
     */
    private int unlockMask;

    private boolean introSeen;

    /**
     * Snapshot of isAvailable per event; unlock compares against it to find the events that have
     * just opened.
     */
    private boolean available[];

    /**
     * Events opened by the last unlock call, or null; read and cleared by the menu code through
     * getOpenedEvents and clearOpenedEvents.
     */
    private int openedEvents[] = null;

    public static int helpPage;

    private int returnNode;

    static {
        // Three message slots, matching the three y positions in messageY.
        overlay = new BackgroundView();
        msgText = new int[3];
        msgIcon = new int[3];
        msgSide = new int[3];
        msgCounter = new int[3];
        msgState = new int[3];
        msgKind = new int[3];
        msgTime = new int[3];
        msgKey = new int[3];
        msgSlide = new int[3];
        msgEmitters = new Emitter[3];
        modalMessage = false;
        promptSlot = 0;
        firstRun = true;
        helpPage = 0;
    }

    public final boolean isPopupReady() {
        return popup != null && popup.isReady();
    }

    /**
     * Builds the popup once; later calls return at once until a screen switch drops it. Popup font
     * slots 2 and 4 get the first text font, slots 0, 1 and 3 the second. It is sized again in
     * init and togglePopup because the canvas size can change.
     */
    private void initPageCache() {
        if (popup != null) {
            return;
        }
        popup = new PopupMenu(getWidth(), getHeight());
        Object fonts[] = strings.getFonts();
        Object popupFonts[] = new Object[5];
        popupFonts[2] = fonts[0];
        popupFonts[4] = fonts[0];
        popupFonts[0] = fonts[1];
        popupFonts[1] = fonts[1];
        popupFonts[3] = fonts[1];
        popup.setFonts(popupFonts);
        popup.setData(readResource("/moregames"));
        popup.setFonts(popupFonts);
        collectGarbage();
    }

    /**
     * Reads a whole resource from the jar through the class of a TextBuffer; returns null when the
     * resource is missing or reading throws.
     */
    private static byte[] readResource(String path) {
        byte data[] = null;
        TextBuffer anchor = new TextBuffer("");
        try {
            InputStream in;
            if ((in = anchor.getClass().getResourceAsStream(path)) != null) {
                data = ModelSource.readAll(in);
            }
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * Opening frees animation group 2 and loads image group 16 before showing the popup's menu;
     * closing reverses the swap and restarts music track 0. popupOpen is cleared before playMusic,
     * since playMusic only records the track while the popup is open.
     */
    public final void togglePopup(boolean open) {
        if (open) {
            unloadAnimations(2);
            collectGarbage();
            preloadImages(16L);
            popup.setSize(getWidth(), getHeight());
            popup.open("mnu");
            return;
        }
        releaseImages(16L, 0);
        collectGarbage();
        loadAnimations(2);
        popupOpen = false;
        musicTrack = 0;
        playMusic(musicTrack);
    }

    private static int[] pointerEvent(int x, int y, int type) {
        return new int[] { x, y, type };
    }

    /**
     * Drags are queued only while no popup is open and the action tree's cursor is not 6.
     */
    public final void pointerDragged(int x, int y) {
        if (!popupOpen && tree.cursor != 6) {
            inputQueue.addElement(pointerEvent(x, y, 1));
        }
    }

    /**
     * With the popup open a press goes to the popup alone and is not queued for the scene.
     */
    public final void pointerPressed(int x, int y) {
        boolean handled = false;
        if (popupOpen) {
            popup.pointerPressed(x, y);
            handled = true;
        }
        if (!handled && tree.cursor != 6) {
            inputQueue.addElement(pointerEvent(x, y, 0));
        }
    }

    public final void pointerReleased(int x, int y) {
        if (!popupOpen && tree.cursor != 6) {
            inputQueue.addElement(pointerEvent(x, y, 2));
        }
    }

    /**
     * Drops queued pointer events and lets the scene drop its own buffered input, so nothing from
     * before a switch, suspend or resume reaches the scene.
     */
    private void clearInputQueue() {
        inputQueue.removeAllElements();
        if (screen != null) {
            screen.clearInput();
        }
    }

    public final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    public final ModelSource getLoader() {
        return loader;
    }

    public final NodeFactory getNodeFactory() {
        return nodeFactory;
    }

    public final SoundManager getSound() {
        return audio;
    }

    /**
     * Must run once before getInstance, since getInstance and getNameId use the instance it
     * stores.
     */
    public static void create(MonkeyApp midlet) {
        instance = new GameCanvas(midlet);
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * The order matters: the loader comes first, the tables next, and then resetProgress, which
     * sizes the progress arrays from carNames.length and eventCount. The settings record is read
     * after the tables; a missing store resets the settings, a record with another version resets
     * and rewrites them, and any other failure leaves the current values. The closes run in
     * separate try blocks because the streams stay null when opening fails.
     */
    private GameCanvas(MonkeyApp midlet) {
        Renderer.init(midlet);
        app = midlet;
        running = false;
        keyEvents = new int[8];
        keyEventCount = 0;
        gcPending = false;
        loader = new ModelSource();
        strings = new TextRenderer();
        audio = SoundManager.getInstance();
        audio.setEnabled(false);
        audio.setPriority(0);
        audio.setLoader(loader);
        musicTrack = -1;
        language = -1;
        random = new Random();
        ready = false;
        short count;
        // Walks the -1 terminated pairs; with six pairs in imageGroups preloadCount becomes 6.
        for (count = 0; imageGroups[count << 1] != -1L; count++) {
        }
        preloadCount = count;
        SpriteDraw.loadImages(loader);
        SpriteDraw.loadPalette(loader);
        if (nodeFactory == null) {
            nodeFactory = new NodeFactory();
            nodeFactory.setLoader(loader);
        }
        loadTracks();
        loadRoutes();
        loadCars();
        loadOpponents();
        loadEvents();
        buildTiers();
        RecordStore recordstore = null;
        ByteArrayInputStream bytes = null;
        DataInputStream data = null;
        try {
            recordstore = RecordStore.openRecordStore("nfs12set_3D", false);
            byte record[] = recordstore.getRecord(1);
            bytes = new ByteArrayInputStream(record);
            data = new DataInputStream(bytes);
            // 173 is the record version; only a record that starts with it is read field by field.
            if (data.readInt() == 173) {
                soundOn = data.readBoolean();
                soundOn = false;
                vibrationOn = data.readBoolean();
                language = data.readByte();
            } else {
                resetSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            resetSettings();
        } catch (Exception e) {
        }
        try {
            data.close();
        } catch (Exception e) {
        }
        try {
            bytes.close();
        } catch (Exception e) {
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // Defaults are set first so that loadProgress, which may fail or find nothing, always
        // leaves a consistent state.
        resetProgress();
        loadProgress();
        preloadImages(1L);
        strings.init();
        loader.setLimit(2, 99);
        loader.setLimit(1, 99);
        loader.setLimit(3, 1);
        loader.setLimit(4, 1);
        loader.setLimit(5, -1);
        layouts = new Spawn(new DataInputStream(loader.open(53)), strings);
        // Mask 41 sets bits 1, 8 and 32, so this loads animations 4, 54, 44, 56 and 55 from
        // animationGroups.
        loadAnimations(41);
        ScriptRunner.load(new DataInputStream(loader.open(19)));
        tree = new ActionTree(new DataInputStream(loader.open(46)), layouts);
    }

    /**
     * Requests the menu scene with state 1 when the stored language is known, or state 0
     * otherwise, and lays out the message geometry from the canvas size. For 240 by 320: slide
     * speeds 40 and 50, offset 220, text width 178, box height 64, slot tops 20, 128 and 224, soft
     * key strip 40 high, corner zones 48 wide.
     */
    public final synchronized void init() {
        strings.reload();
        int known = 1;
        if (Renderer.languageIndex(language) == -1) {
            known = 0;
        }
        switchScreen(0, known);
        initPageCache();
        popup.setSize(getWidth(), getHeight());
        slideSpeed = getWidth() / 6;
        fastSlideSpeed = slideSpeed + 10;
        rightEdge = getWidth();
        messageOffset = getWidth() - 20;
        messageWidth = getWidth() - 62;
        int gap = getHeight() / 10;
        messageHeight = getHeight() / 5;
        messageY[0] = 20;
        messageY[1] = (getHeight() >> 1) - (messageHeight >> 1);
        messageY[2] = getHeight() - (messageHeight + gap);
        softKeyHeight = getHeight() >> 3;
        softKeyWidth = getWidth() / 5;
        suspended = false;
        ready = true;
    }

    /**
     * Stops the loop, disposes the scene and writes both records before stopping all sound.
     */
    public final void shutdown() {
        running = false;
        if (screen != null) {
            screen.dispose();
        }
        saveSettings();
        saveProgress();
        scheduleGc(true);
        audio.stopAll();
    }

    /**
     * Resumes only after a real suspend; the collection runs on every show.
     */
    public final void showNotify() {
        if (suspended) {
            resume();
            start();
        }
        collectGarbage();
    }

    public final void hideNotify() {
        suspend();
    }

    /**
     * Creates the loop thread only once; later calls just set running again.
     */
    public final void start() {
        running = true;
        if (loopThread == null) {
            lastFrameTime = System.currentTimeMillis();
            running = true;
            loopThread = new GameLoopThread(this);
            loopThread.start();
        }
    }

    /**
     * Called once per frame with the elapsed milliseconds. Releases are applied before presses, so
     * a key pressed and released within one tick is still held during this tick's updates and
     * cleared by clearKeys at the end. A pending screen switch is made before input is dispatched,
     * so the new scene gets the first events.
     */
    public final void tick(int elapsed) {
        int events[] = keyEvents;
        // A release of either soft key code, or of 524288, also clears softKeys.
        for (int k = keyEventCount - 1; k >= 0; k--) {
            if (events[k] < 0) {
                keyState &= ~(-events[k]);
                if (-events[k] == 131072 || -events[k] == 262144 || -events[k] == 524288) {
                    softKeys = 0;
                }
            }
        }

        for (int k = keyEventCount - 1; k >= 0; k--) {
            // A soft key press only sets its softKeys bit when the action tree's cursor is outside
            // the listed states and is neither 28 nor 6.
            if (events[k] > 0) {
                keyState |= events[k];
                if (events[k] == 262144) {
                    switch (tree.cursor) {
                    case 29:
                    case 30:
                    case 34:
                    case 35:
                    case 36:
                        break;

                    default:
                        if (tree.cursor != 28 && tree.cursor != 6) {
                            softKeys |= 2;
                        }
                        break;
                    }
                } else if (events[k] == 131072) {
                    switch (tree.cursor) {
                    case 29:
                    case 30:
                    case 32:
                    case 34:
                    case 35:
                    case 36:
                        break;

                    default:
                        if (tree.cursor != 28 && tree.cursor != 6) {
                            softKeys |= 1;
                        }
                        break;
                    }
                }
            }
        }

        // Gathers the masks of released keys while zeroing the event buffer; the result is passed
        // to clearKeys after the scene update.
        int released = 0;
        for (int bit = 1; bit <= 18; bit++) {
            for (int k = 0; k < keyEventCount; k++) {
                if (events[k] < 0) {
                    released |= -events[k];
                } else if (released == 1 << bit && events[k] > 0) {
                    released &= ~events[k];
                }
                events[k] = 0;
            }
        }
        keyEventCount = 0;
        if (elapsed > 0) {
            int step = elapsed;
            frameCount++;
            effectTimer += elapsed;
            boolean popupBusy;
            if (popupOpen && popup.isVisible()) {
                popup.update();
                popupBusy = true;
            } else {
                popupBusy = false;
            }
            if (!popupBusy) {
                // Large gaps are clamped to 150 ms, so a 400 ms stall advances the scene by 150 ms
                // in three slices of 50.
                if (elapsed > 150) {
                    step = 150;
                }
                if (step < 0) {
                    step = 50;
                }
                // The old scene is disposed and animation group 14 and the popup are released
                // before the new scene is built, to free memory first; keys and queued input are
                // reset afterwards so input held across the switch does not reach the new scene.
                if (nextScreen != -1) {
                    int target = nextScreen;
                    int targetState = nextScreenState;
                    if (screen != null) {
                        unloadAnimations(14);
                        popupOpen = false;
                        popup = null;
                        collectGarbage();
                        screen.dispose();
                        screen = null;
                        layouts.setScreen(null);
                        tree.clearStack();
                        tree.scene = null;
                    }
                    scheduleGc(true);
                    switch (target) {
                    case 0:
                        eventIndex = (byte) menuCursor;
                        screen = new GameScene(this, strings, tree, layouts);
                        tree.buffered = true;
                        initPageCache();
                        break;

                    case 1:
                        screen = new LevelScene(this, strings, tree, layouts);
                        tree.buffered = false;
                        break;

                    default:
                        break;
                    }
                    layouts.setScreen(screen);
                    tree.scene = screen;
                    tree.depth = 0;
                    // The new scene starts with an empty action stack at the requested state.
                    tree.push(targetState);
                    tree.resolveNext(targetState);
                    screen.start();
                    keyState = 0;
                    releaseKeys();
                    clearInputQueue();
                    repaint();
                    nextScreen = -1;
                    nextScreenState = -1;
                }
                if (screen != null) {
                    keyArgs[1] = keyState;
                    keyArgs[0] = softKeys;
                    screen.handleEvent(0, keyArgs);
                    // Only events that were queued when the loop began are handled, and the loop
                    // stops when the next event has a different type. A press followed by drags
                    // therefore handles only the press this tick and the drags on the next.
                    int pending = inputQueue.size();
                    int handled = 0;
                    while (!inputQueue.isEmpty() && handled < pending) {
                        int event[] = (int[]) inputQueue.firstElement();
                        int type = event[2];
                        inputQueue.removeElementAt(0);
                        int width = getWidth();
                        int height = getHeight();
                        int barTop = height - softKeyHeight;
                        int x = event[0];
                        int y = event[1];
                        int action = event[2];
                        eventArgs[1] = x;
                        eventArgs[2] = y;
                        eventArgs[3] = lastPointer[0];
                        eventArgs[4] = lastPointer[1];
                        if (action == 0) {
                            switch (tree.cursor) {
                            case 29:
                            case 32:
                            case 34:
                            case 35:
                            case 36:
                                break;

                            default:
                                // A press in the bottom left corner acts as key code -6 and one in
                                // the bottom right as -7; on 240 by 320 the left zone is x 0 to
                                // 48, y 280 to 320.
                                if (x >= 0 && x <= softKeyWidth && y >= barTop && y <= height) {
                                    keyPressed(-6);
                                }
                                if (x >= width - softKeyWidth && x <= width && y >= barTop && y <= height) {
                                    keyPressed(-7);
                                }
                                break;
                            }
                            lastPointer[0] = x;
                            lastPointer[1] = y;
                            eventArgs[0] = 0;
                            screen.handleEvent(1, eventArgs);
                        } else if (action == 1) {
                            eventArgs[0] = 1;
                            screen.handleEvent(1, eventArgs);
                        } else if (action == 2) {
                            eventArgs[0] = 2;
                            screen.handleEvent(1, eventArgs);
                            // A release also clears all held keys and soft keys.
                            keyState = 0;
                            softKeys = 0;
                        }
                        handled++;
                        if (!inputQueue.isEmpty() && ((int[]) inputQueue.firstElement())[2] != type) {
                            break;
                        }
                    }

                    // Three updates of a third of the step each; for a step of 50 that is three
                    // updates of 16 ms. The scene is not updated at all while a modal message
                    // shows.
                    int slice = step / 3;
                    for (int pass = 0; pass < 3; pass++) {
                        if (!modalMessage) {
                            screen.update(slice);
                        }
                    }

                }
                // Message timers run four times as fast while the scene fast-forwards in turbo.
                int delta = step;
                if (screen.isFastForward() && LevelScene.turbo) {
                    delta <<= 2;
                }
                if (!screen.isPaused()) {
                    // Advances each slot's state machine; sliding states move by slideSpeed or
                    // fastSlideSpeed per tick, whatever the elapsed time.
                    for (int slot = 0; slot < 3; slot++) {
                        msgTime[slot] -= delta;
                        switch (msgState[slot]) {
                        case 1:
                            setMessageState(slot, 2);
                            break;

                        case 2:
                            msgSlide[slot] -= slideSpeed;
                            if (msgSlide[slot] < 0) {
                                setMessageState(slot, 3);
                            }
                            break;

                        case 3:
                            msgSlide[slot] -= fastSlideSpeed;
                            if (msgSlide[slot] < 0) {
                                setMessageState(slot, 4);
                            }
                            break;

                        case 4:
                            if (msgKind[slot] == 0) {
                                // A key message closes only for the current prompt slot and only
                                // when its key mask matches the last press.
                                if (promptSlot == slot && consumeKey(msgKey[slot])) {
                                    setMessageState(slot, 5);
                                }
                            } else if (msgKind[slot] == 1) {
                                if (msgTime[slot] < 0) {
                                    setMessageState(slot, 5);
                                }
                            } else if (promptSlot == slot && consumeKey(msgKey[slot])) {
                                modalMessage = false;
                            }
                            break;

                        case 5:
                            msgSlide[slot] += slideSpeed;
                            if (msgSlide[slot] > messageOffset) {
                                setMessageState(slot, 0);
                            }
                            break;

                        case 6:
                            // In the scrolling state the text advances a page of lines per key
                            // press, or per frame once the timer has run out; paintMessages ends
                            // the message after the last line.
                            if (msgKind[slot] == 0) {
                                if (consumeKey(msgKey[slot])) {
                                    msgScroll += lines;
                                }
                            } else if (msgTime[slot] < 0) {
                                msgScroll += lines;
                            }
                            break;

                        default:
                            break;
                        }
                    }

                }
                try {
                    // A short sleep after the update leaves time for other threads, such as the
                    // one calling paint.
                    Thread.yield();
                    Thread.sleep(5L);
                } catch (Exception e) {
                }
            }
        }
        clearKeys(released);
        if (gcPending) {
            collectGarbage();
            gcPending = false;
        }
    }

    public final void stop() {
        running = false;
        audio.stopAll();
    }

    /**
     * A second call does nothing until resume; held keys and queued input are dropped so nothing
     * stays pressed while hidden.
     */
    public final void suspend() {
        if (suspended) {
            return;
        }
        releaseKeys();
        keyState = 0;
        clearInputQueue();
        if (screen != null) {
            screen.pause();
        }
        audio.stopAll();
        suspended = true;
    }

    /**
     * Clears all key state again, since events may have arrived while suspended.
     */
    public final void resume() {
        suspended = false;
        if (screen != null) {
            screen.resume();
        }
        releaseKeys();
        keyState = 0;
        clearInputQueue();
        keyEventCount = 0;
    }

    public final boolean isSuspended() {
        return suspended;
    }

    public final int screenWidth() {
        return getWidth();
    }

    public final int screenHeight() {
        return getHeight();
    }

    /**
     * While the popup is open and visible only the popup is drawn. If it has closed itself,
     * togglePopup(false) restores the assets and music before the scene is drawn. The full
     * background is drawn only after invalidateBackground: layout 21 behind the menu scene, 22
     * behind any other.
     */
    public final synchronized void paint(Graphics g) {
        boolean handled = false;
        if (popupOpen) {
            if (popup.isVisible()) {
                popup.paint(g);
                repaintPending = false;
                handled = true;
            } else {
                togglePopup(false);
                popupOpen = false;
            }
        }
        if (handled) {
            return;
        }
        Renderer.setGraphics(g);
        if (!ready) {
            SpriteDraw.setColor(g, 57);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (screen != null && running) {
            if (backgroundDirty) {
                int height = getHeight();
                if (screen instanceof GameScene) {
                    layouts.draw(g, 21, 0, 0, getWidth(), height, 0, false);
                } else {
                    layouts.draw(g, 22, 0, 0, getWidth(), height, 0, false);
                }
                backgroundDirty = false;
            }
            screen.paint(g);
        }
        repaintPending = false;
    }

    /**
     * Alternates between layouts 53 and 52 every three ticks: frames where frameCount mod 6 is 0
     * to 2 show 53.
     */
    public final void paintLoading(Graphics g) {
        int frame = 52;
        if (frameCount % 6 < 3) {
            frame = 53;
        }
        layouts.draw(g, frame, 0, 0, getWidth(), getHeight(), 0, false);
    }

    /**
     * Digits '0' to '9' (codes 48 to 57) map to bits 1 to 512, '#' to 1024, '*' to 2048, code -7
     * to 262144 and -6 to 131072. Other keys go through the Canvas game actions: UP 8192, DOWN
     * 16384, LEFT 32768, RIGHT 65536, FIRE 4096. Anything else gives 0 and is not queued, so '5'
     * gives 32.
     */
    private int keyToMask(int keyCode) {
        int mask;
        switch (keyCode) {
        case 48:
            mask = 1;
            break;

        case 49:
            mask = 2;
            break;

        case 50:
            mask = 4;
            break;

        case 51:
            mask = 8;
            break;

        case 52:
            mask = 16;
            break;

        case 53:
            mask = 32;
            break;

        case 54:
            mask = 64;
            break;

        case 55:
            mask = 128;
            break;

        case 56:
            mask = 256;
            break;

        case 57:
            mask = 512;
            break;

        case 35:
            mask = 1024;
            break;

        case 42:
            mask = 2048;
            break;

        case -7:
            mask = 262144;
            break;

        case -6:
            mask = 131072;
            break;

        default:
            switch (getGameAction(keyCode)) {
            case 8:
                mask = 4096;
                break;

            case 2:
                mask = 32768;
                break;

            case 5:
                mask = 65536;
                break;

            case 1:
                mask = 8192;
                break;

            case 6:
                mask = 16384;
                break;

            default:
                mask = 0;
                break;
            }
            break;
        }
        return mask;
    }

    /**
     * True only when the last press contains one of the mask's bits; it then clears lastKey so the
     * same press cannot close a second message.
     */
    private boolean consumeKey(int mask) {
        boolean hit;
        if (hit = (lastKey & mask) != 0) {
            lastKey = 0;
        }
        return hit;
    }

    /**
     * Presses are ignored while the action tree's cursor is 2 to 6, go only to the open popup, and
     * are ignored while the tree is busy unless a modal message is waiting for its key.
     */
    public final void keyPressed(int keyCode) {
        boolean blocked;
        switch (tree.cursor) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            blocked = true;
            break;

        default:
            blocked = false;
            break;
        }
        if (blocked) {
            return;
        }
        boolean handled = false;
        if (popupOpen) {
            popup.keyPressed(keyCode);
            handled = true;
        }
        if (handled) {
            return;
        }
        if (tree.isBusy() && !modalMessage) {
            return;
        }
        int mask = keyToMask(keyCode);
        lastKey = mask;
        if (mask != 0 && keyEventCount < keyEvents.length) {
            keyEvents[keyEventCount++] = mask;
        }
    }

    /**
     * Releases are queued without any of the press filters, so a key pressed before a blocked
     * state still gets released.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if (mask != 0 && keyEventCount < keyEvents.length) {
            keyEvents[keyEventCount++] = -mask;
        }
    }

    public final void clearKeys(int mask) {
        keyState &= ~mask;
    }

    /**
     * Clears the soft key bits and bit 524288 from the held-key mask.
     */
    public final void releaseKeys() {
        softKeys = 0;
        clearKeys(524288);
    }

    /**
     * Writes decimal digits from the billions place down, skipping leading zeros, and puts the
     * minus sign in front of the first digit. For -305 the first nonzero digit is at the hundreds,
     * so '-' goes to position 0 and '3', '0', '5' follow, with length 4; 0 gives "0".
     */
    public final void formatNumber(int value, boolean padded, TextBuffer out) {
        strings.getText(3);
        boolean negative;
        if (negative = value < 0) {
            value = -value;
        }
        int length = 0;
        if (value == 0) {
            out.setCharAt(0, '0');
            length = 1;
        } else {
            boolean started = false;
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit;
                if ((digit = value / divisor) != 0 || started) {
                    if (negative && !started) {
                        out.setCharAt(0, '-');
                        length++;
                    }
                    started = true;
                    out.setCharAt(length, (char) (digit + 48));
                    length++;
                }
                value -= digit * divisor;
            }

        }
        out.setLength(length);
    }

    public static void resetSelections() {
        Spawn.activeIndex = -1;
        Scene.focusIndex = -1;
    }

    /**
     * Draws five slanted segments 5 px apart, each a four-point shape 3 px wide on top and shifted
     * 5 px left at its bottom, filled as two triangles fanned from its first point. Segments below
     * filled get the first colour, those below total the second, the rest a dark colour. With
     * blink, the last lit segment shows only when frameCount mod 5 is 0 or 1; for filled 2 and
     * total 4, segments 0 and 1 are filled, 2 is lit, 3 blinks and 4 is dark.
     */
    public static void drawLevelBar(Graphics g, int x, int y, int filled, int total, int unused, boolean blink) {
        int points[] = new int[8];
        for (int step = 0; step < 5; step++) {
            int left = x + step * 5;
            points[0] = left;
            points[1] = y;
            points[2] = left + 3;
            points[3] = y;
            points[4] = (left + 3) - 5;
            points[5] = y + 8;
            points[6] = left - 5;
            points[7] = y + 8;
            if (step < filled) {
                g.setColor(14237696);
            } else if (step < total && (!blink || step != total - 1 || frameCount % 5 < 2)) {
                g.setColor(14776840);
            } else {
                g.setColor(4013373);
            }
            for (int k = 2; k < points.length - 2; k += 2) {
                g.fillTriangle(0 + points[0], 0 + points[1], 0 + points[k], 0 + points[k + 1], 0 + points[k + 2], 0
                        + points[k + 3]);
            }

        }

    }

    /**
     * The level is copied into red, green and blue, so 128 gives 0x808080.
     */
    public final void fadeScreen(Graphics g, int level) {
        int color = level | (level << 8) | (level << 16);
        overlay.setSize(getWidth(), getHeight());
        overlay.setBlend(66);
        overlay.setColor(color);
        overlay.paint(g);
    }

    public static void fillOverlay(Graphics g, int color, int width, int height) {
        overlay.setBlend(65);
        overlay.setSize(width, height);
        overlay.setColor(color);
        overlay.paint(g);
    }

    public final void showTimedMessage(int text, int icon, int slot, int side, int duration, boolean modal) {
        showMessage(text, icon, slot, side, 1, duration, modal);
    }

    public final void showKeyMessage(int text, int icon, int slot, int side, int key, boolean modal) {
        showMessage(text, icon, slot, side, 0, key, modal);
    }

    public final void showPromptMessage(int text, int icon, int slot, int side, int key) {
        showMessage(text, icon, slot, side, 2, key, true);
    }

    // kind 0 closes on a key, 1 after a time, 2 stays until its key clears the modal state
    private void showMessage(int text, int icon, int slot, int side, int kind, int value, boolean modal) {
        lines = maxLines;
        if (strings.fontHeight(2) * lines > messageHeight) {
            lines--;
        }
        msgText[slot] = text;
        msgIcon[slot] = icon;
        msgSide[slot] = side;
        msgCounter[slot] = -1;
        msgKind[slot] = kind;
        if (kind == 0 || kind == 2) {
            msgKey[slot] = value;
            promptSlot = slot;
        } else {
            msgTime[slot] = value;
        }
        msgState[slot] = 1;
        modalMessage = modal;
        if (msgEmitters[slot] == null) {
            msgEmitters[slot] = new Emitter();
        }
        lastKey = 0;
    }

    /**
     * Sets every slot's state to 0 without touching modalMessage, timers or emitters.
     */
    public static void hideMessages() {
        for (int slot = 0; slot < 3; slot++) {
            msgState[slot] = 0;
        }

    }

    /**
     * Entering state 2 or 3 places the slide at its full offset, and 4, 5 and 6 at rest; entering
     * 2 also starts the slot's icon emitter, and entering 0 ends any modal state.
     */
    public final void setMessageState(int slot, int newState) {
        switch (newState) {
        case 3:
            msgSlide[slot] = messageOffset;
            break;

        case 4:
            msgSlide[slot] = 0;
            break;

        case 5:
            msgSlide[slot] = 0;
            break;

        case 2:
            msgSlide[slot] = messageOffset;
            msgEmitters[slot].start(messageIcon(slot), 4);
            break;

        case 0:
            modalMessage = false;
            break;

        case 6:
            msgSlide[slot] = 0;
            break;
        }
        msgState[slot] = newState;
    }

    /**
     * Maps the message icon codes 1 to 12 to image ids; any other code uses the image of code 1.
     */
    private static int messageIcon(int slot) {
        int image;
        switch (msgIcon[slot]) {
        case 1:
            image = 36;
            break;

        case 2:
            image = 37;
            break;

        case 3:
            image = 42;
            break;

        case 4:
            image = 43;
            break;

        case 5:
            image = 34;
            break;

        case 6:
            image = 35;
            break;

        case 7:
            image = 44;
            break;

        case 8:
            image = 45;
            break;

        case 9:
            image = 38;
            break;

        case 10:
            image = 39;
            break;

        case 11:
            image = 40;
            break;

        case 12:
            image = 41;
            break;

        default:
            image = 36;
            break;
        }
        return image;
    }

    /**
     * Side 0 slides in from the left and any other side from the right. In state 2 on a 240 px
     * canvas with a slide of 220, the left box starts at x -221 and shows only its right 19 px;
     * state 3 then slides the text in with the box at rest. States 0 and 1 draw nothing, and the
     * icon with its label is drawn only while the slot's emitter is active.
     */
    public final void paintMessages(Graphics g) {
        int iconX = 0;
        for (int slot = 0; slot < 3; slot++) {
            boolean visible = true;
            switch (msgState[slot]) {
            case 0:
                visible = false;
                break;

            case 1:
                visible = false;
                break;

            case 2:
            case 5: {
                int width;
                int left;
                if (msgSide[slot] == 0) {
                    width = 1;
                    left = 0 - msgSlide[slot];
                    iconX = 0 - msgSlide[slot];
                } else {
                    width = getWidth();
                    left = rightEdge + msgSlide[slot];
                    iconX = rightEdge - 55 + msgSlide[slot];
                }
                g.setColor(0);
                g.fillRect(left - width, messageY[slot], getWidth(), messageHeight);
                g.setColor(14579720);
                g.drawRect(left - width, messageY[slot], getWidth(), messageHeight);
                break;
            }

            case 3: {
                int width;
                int left;
                int textX;
                if (msgSide[slot] == 0) {
                    width = 1;
                    left = 0;
                    iconX = 0;
                    textX = 62 + msgSlide[slot];
                } else {
                    width = getWidth();
                    left = rightEdge;
                    iconX = rightEdge - 55;
                    textX = -msgSlide[slot];
                }
                g.setColor(0);
                g.fillRect(left - width, messageY[slot], getWidth(), messageHeight);
                g.setColor(14579720);
                g.drawRect(left - width, messageY[slot], getWidth(), messageHeight);
                // Text that needs more lines than fit is drawn with drawWrapped from its first
                // line; shorter text is drawn in one call bounded by the wrap width.
                if (strings.lineCount(Renderer.getString(msgText[slot], null), 2, messageWidth) > lines) {
                    strings.drawWrapped(2, textX, messageY[slot] + 4, 20, 0, lines);
                    break;
                }
                layouts.drawText(Renderer.getString(msgText[slot], null), 20, textX, messageY[slot] + 4, textX + messageWidth);
                break;
            }

            case 4: {
                int width;
                int left;
                int textX;
                if (msgSide[slot] == 0) {
                    width = 1;
                    left = 0;
                    iconX = 0;
                    textX = 62;
                } else {
                    width = getWidth();
                    left = rightEdge;
                    iconX = rightEdge - 55;
                    textX = 5;
                }
                g.setColor(0);
                g.fillRect(left - width, messageY[slot], getWidth(), messageHeight);
                g.setColor(14579720);
                g.drawRect(left - width, messageY[slot], getWidth(), messageHeight);
                if (strings.lineCount(Renderer.getString(msgText[slot], null), 2, messageWidth) > lines && msgKind[slot] != 2) {
                    msgScroll = 0;
                    setMessageState(slot, 6);
                    break;
                }
                layouts.drawText(Renderer.getString(msgText[slot], null), 20, textX, messageY[slot] + 4, textX + messageWidth);
                break;
            }

            case 6: {
                int width;
                int left;
                int textX;
                if (msgSide[slot] == 0) {
                    width = 1;
                    left = 0;
                    iconX = 0;
                    textX = 62;
                } else {
                    width = getWidth();
                    left = rightEdge;
                    iconX = rightEdge - 55;
                    textX = 5;
                }
                g.setColor(0);
                g.fillRect(left - width, messageY[slot], getWidth(), messageHeight);
                g.setColor(14579720);
                g.drawRect(left - width, messageY[slot], getWidth(), messageHeight);
                int total = strings.lineCount(Renderer.getString(msgText[slot], null), 2, messageWidth);
                // After the last page the message slides out.
                if (msgScroll < total) {
                    strings.drawWrapped(2, textX, messageY[slot] + 4, 20, msgScroll, lines);
                    break;
                }
                setMessageState(slot, 5);
                break;
            }

            default:
                break;
            }
            if (!visible || !msgEmitters[slot].isActive()) {
                continue;
            }
            msgEmitters[slot].paint(g, iconX, messageY[slot]);
            // Each pair of icon codes shares one label text id; unknown codes use text 22.
            int label;
            switch (msgIcon[slot]) {
            case 1:
            case 2:
                label = 147;
                break;

            case 3:
            case 4:
                label = 149;
                break;

            case 5:
            case 6:
                label = 151;
                break;

            case 7:
            case 8:
                label = 148;
                break;

            case 9:
            case 10:
                label = 150;
                break;

            case 11:
            case 12:
                label = 152;
                break;

            default:
                label = 22;
                break;
            }
            strings.drawText(label, 2, iconX + SpriteDraw.getWidth(messageIcon(slot), 0) / 2, messageY[slot] + 33, 1);
        }

        // The bottom prompt bar shows while the prompt slot holds a key message.
        if (isPromptVisible()) {
            layouts.draw(g, 11, 0, getHeight() - 25, getWidth(), getHeight(), 0, false);
        }
    }

    public static boolean isPromptVisible() {
        return msgState[promptSlot] != 0 && msgKind[promptSlot] == 0;
    }

    /**
     * Draws a triangle with its base at the from point, spread to both sides along the
     * perpendicular (-ny, nx), and its tip at the to point. Nothing is drawn when the computed
     * length is 0, which also keeps the divisions by length safe.
     */
    public static void drawArrow(Graphics g, int fromX, int fromY, int toX, int toY) {
        int dx = fromX - toX;
        int dy = fromY - toY;
        int length;
        if ((length = FixedMath.sqrt(dx * dx + dy * dy) >> 8) != 0) {
            int nx = (dx << 16) / length;
            int ny = (dy << 16) / length;
            int px = -ny;
            int py = nx;
            g.fillTriangle(fromX + (px * -3 >> 16), fromY + (py * -3 >> 16), fromX + (px * 3 >> 16),
                    fromY + (py * 3 >> 16), toX, toY);
        }
    }

    public final void invalidateBackground() {
        backgroundDirty = true;
    }

    /**
     * Asks for a collection, then yields and sleeps 15 ms to give the collector time before
     * loading continues.
     */
    public static final void collectGarbage() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * With true it collects at once and cancels a pending request; with false it defers to the end
     * of the next tick.
     */
    public final void scheduleGc(boolean now) {
        if (now) {
            collectGarbage();
            gcPending = false;
        } else {
            gcPending = true;
        }
    }

    public final Scene getScreen() {
        return screen;
    }

    /**
     * Only records the request; tick makes the switch on its next frame, with 0 building the menu
     * scene and 1 the race scene.
     */
    public static void switchScreen(int target, int targetState) {
        nextScreen = target;
        nextScreenState = targetState;
    }

    /**
     * Inclusive on both ends, and reversed bounds are swapped: (5, 2) draws nextInt(4) and adds 2,
     * giving 2 to 5.
     */
    public final int randomBetween(int low, int high) {
        if (low > high) {
            int swap = high;
            high = low;
            low = swap;
        }
        return low + random.nextInt((high + 1) - low);
    }

    public final int randomPercent() {
        return randomBetween(0, 99);
    }

    public final void vibrate() {
        if (vibrationOn) {
            audio.vibrate();
        }
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    /**
     * Turning vibration on vibrates once as feedback; the setting is saved either way.
     */
    public final void setVibration(boolean on) {
        vibrationOn = on;
        if (on) {
            vibrate();
        }
        saveSettings();
    }

    /**
     * Cycles 0, 1, 2 with wraparound, so going back from 0 gives 2. Mode 1 restarts the current
     * music, or with no music plays sound 1 once as a sample by enabling effects just for that
     * call. Every branch saves the settings.
     */
    public final void cycleSoundMode(boolean forward) {
        int step = forward ? 1 : -1;
        soundMode += step;
        if (soundMode < 0) {
            soundMode += 3;
        }
        soundMode %= 3;
        switch (soundMode) {
        case 0:
            soundOn = false;
            audio.setEnabled(soundOn);
            effectsOn = false;
            musicPlaying = false;
            soundMode = 0;
            saveSettings();
            return;

        case 1:
            soundOn = true;
            audio.setEnabled(soundOn);
            if (musicTrack == -1) {
                effectsOn = true;
                playSound(1, true);
                effectsOn = false;
            } else {
                effectsOn = false;
                musicPlaying = false;
                playMusic(musicTrack);
            }
            soundMode = 1;
            saveSettings();
            return;

        case 2:
            soundOn = true;
            audio.setEnabled(soundOn);
            effectsOn = true;
            musicPlaying = false;
            playSound(1, true);
            soundMode = 2;
            saveSettings();
            break;
        }
    }

    /**
     * A -1 entry in SoundTable.soundIds means the id has no sound, so nothing is loaded or
     * unloaded for it.
     */
    public final void loadSound(int id) {
        if (SoundTable.soundIds[id] != -1) {
            audio.load(id);
        }
    }

    public final void unloadSound(int id) {
        if (SoundTable.soundIds[id] != -1) {
            audio.unload(id);
        }
    }

    public final void playEffect(int id) {
        playSound(id, false);
    }

    /**
     * Plays only when effects are on and the id has a nonnegative entry in the sound table, with
     * one loop, priority 0 when once is true and 1 otherwise; effectTimer restarts at 0.
     */
    public final void playSound(int id, boolean once) {
        if (SoundTable.soundIds.length > id && SoundTable.soundIds[id] >= 0 && effectsOn) {
            collectGarbage();
            audio.setLoops(1);
            audio.setPriority(once ? 0 : 1);
            audio.play(id);
            effectTimer = 0;
        }
    }

    /**
     * While suspended or with the popup open only the track is remembered. Otherwise nothing
     * starts while music already plays or effects are on; a different previous track is stopped
     * first; -1 only resets the loop count; a valid track plays looping (-1) when sound is on.
     */
    public final void playMusic(int track) {
        if (suspended || popupOpen) {
            musicPlaying = false;
            musicTrack = track;
            return;
        }
        int previous = musicTrack;
        musicTrack = track;
        if (!musicPlaying && !effectsOn) {
            if (previous != track && previous != -1) {
                audio.stop(previous);
            }
            if (track == -1) {
                audio.setLoops(1);
                return;
            }
            if (SoundTable.soundIds.length > track && SoundTable.soundIds[track] >= 0 && soundOn) {
                collectGarbage();
                audio.setLoops(-1);
                audio.setPriority(0);
                audio.play(track);
                musicPlaying = true;
            }
        }
    }

    public final void stopMusic() {
        endMusic(false);
    }

    /**
     * Without force it does nothing unless music is marked as playing; with force it stops the
     * remembered track even when it is not marked as playing.
     */
    public final void endMusic(boolean force) {
        if (!force && !musicPlaying) {
            return;
        }
        musicPlaying = false;
        if (musicTrack != -1) {
            audio.stop(musicTrack);
            musicTrack = -1;
            collectGarbage();
        }
    }

    /**
     * Loads each image whose mask shares a bit with groups, retrying until it loads with a 16 ms
     * sleep and a collection between tries, so it blocks until memory allows. Groups 4 loads
     * images 50, 48 and 49.
     */
    private void preloadImages(long groups) {
        for (int k = 0; imageGroups[k << 1] != -1L; k++) {
            if ((imageGroups[(k << 1) + 1] & groups) != 0L) {
                int image = (int) imageGroups[k << 1];
                for (boolean loaded = SpriteDraw.loadImage(loader, image); !loaded; loaded = SpriteDraw.loadImage(loader, image)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException e) {
                    }
                }

            }
        }

    }

    /**
     * Frees every image whose mask shares a bit with groups.
     */
    public static void releaseImages(long groups, int unused) {
        for (int k = 0; imageGroups[k << 1] != -1L; k++) {
            if ((imageGroups[(k << 1) + 1] & groups) != 0L) {
                SpriteDraw.freeImage((int) imageGroups[k << 1]);
            }
        }

    }

    /**
     * Loads every animation whose mask shares a bit with groups, collecting garbage before each
     * one; groups 2 loads 42, 43 and 56, since 56's mask 38 contains bit 2.
     */
    public final void loadAnimations(int groups) {
        collectGarbage();
        for (int k = 0; animationGroups[k] != -1; k += 2) {
            if ((animationGroups[k + 1] & groups) != 0) {
                collectGarbage();
                layouts.load(animationGroups[k]);
            }
        }

    }

    /**
     * The collection after the loop lets the freed animations' memory be reclaimed before the
     * caller loads more.
     */
    public final void unloadAnimations(int groups) {
        for (int k = 0; animationGroups[k] != -1; k += 2) {
            if ((animationGroups[k + 1] & groups) != 0) {
                layouts.unload(animationGroups[k]);
            }
        }

        collectGarbage();
    }

    public static final void clearFlags(boolean flags[], boolean value) {
        for (int k = 0; k < flags.length; k++) {
            flags[k] = false;
        }

    }

    /**
     * Each element gets the value truncated to a byte, so 300 stores 44.
     */
    public static final void fillBytes(byte values[], int value) {
        for (int k = 0; k < values.length; k++) {
            values[k] = (byte) value;
        }

    }

    public static final void fillShorts(short values[], int value) {
        for (int k = 0; k < values.length; k++) {
            values[k] = (short) value;
        }

    }

    public static final void clearInts(int values[], int value) {
        for (int k = 0; k < values.length; k++) {
            values[k] = 0;
        }

    }

    public static final void clearInts2D(int values[][], int value) {
        for (int k = 0; k < values.length; k++) {
            clearInts(values[k], 0);
        }

    }

    public static final int indexOfShort(int value, short values[]) {
        return indexOfShortFrom(value, values, 0);
    }

    public static final int indexOfByte(int value, byte values[]) {
        return indexOfByteFrom(value, values, 0);
    }

    /**
     * Returns the first index at or after start whose element equals value, or -1; a start past
     * the end also gives -1.
     */
    public static final int indexOfShortFrom(int value, short values[], int start) {
        for (; start < values.length; start++) {
            if (values[start] == value) {
                return start;
            }
        }

        return -1;
    }

    public static final int indexOfByteFrom(int value, byte values[], int start) {
        for (; start < values.length; start++) {
            if (values[start] == value) {
                return start;
            }
        }

        return -1;
    }

    public static final int countByte(int value, byte values[]) {
        int count = 0;
        for (int k = 0; k < values.length; k++) {
            if (values[k] == value) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns a fresh array, or null for null, so applyCarStats can scale its copy in place
     * without changing the car tables.
     */
    private static int[] copyInts(int values[]) {
        if (values == null) {
            return null;
        }
        int copy[];
        System.arraycopy(values, 0, copy = new int[values.length], 0, values.length);
        return copy;
    }

    private void resetSettings() {
        soundOn = false;
        vibrationOn = true;
        language = -1;
    }

    /**
     * Needs the car and event tables loaded, since it sizes its arrays from carNames.length and
     * eventCount. The arrays are allocated once and reused, each car's levels go back to its base
     * levels, and availability is recomputed from an empty unlock mask.
     */
    public final void resetProgress() {
        int cars = carNames.length;
        gameCompleted = false;
        firstRun = true;
        reservedByte = 0;
        careerCar = 0;
        unlockMask = 0;
        if (eventResults == null) {
            eventResults = new byte[eventCount];
        }
        fillBytes(eventResults, 0);
        if (carLevels == null) {
            carLevels = new byte[cars][5];
        }
        points = 0;
        for (int car = 0; car < cars; car++) {
            carLevels[car][0] = (byte) baseEngine[car];
            carLevels[car][1] = (byte) baseGearbox[car];
            carLevels[car][2] = (byte) baseHandling[car];
            carLevels[car][3] = (byte) baseNitro[car];
            carLevels[car][4] = (byte) baseBody[car];
        }

        introSeen = false;
        refreshAvailable();
        menuCursor = 0;
    }

    /**
     * Reads, in this order: int version, byte event count, firstRun, gameCompleted, a reserved
     * byte, careerCar, five level bytes per car, points, the int unlock mask, one result byte per
     * event, and introSeen. The car count is not stored, so the layout assumes as many cars as
     * carNames has. A wrong version or event count resets and rewrites the progress; a missing
     * store only resets.
     */
    private void loadProgress() {
        RecordStore recordstore = null;
        ByteArrayInputStream bytes = null;
        DataInputStream data = null;
        try {
            recordstore = RecordStore.openRecordStore("nfs12dat_3D", false);
            byte record[] = recordstore.getRecord(1);
            bytes = new ByteArrayInputStream(record);
            data = new DataInputStream(bytes);
            int version = data.readInt();
            byte events = data.readByte();
            // The version must match the settings record's 173 and the stored event count must
            // match the loaded event table.
            if (version == 173 && events == eventCount) {
                firstRun = data.readBoolean();
                gameCompleted = data.readBoolean();
                reservedByte = data.readByte();
                careerCar = data.readByte();
                int cars = carNames.length;
                for (int car = 0; car < cars; car++) {
                    for (int category = 0; category < 5; category++) {
                        carLevels[car][category] = data.readByte();
                    }

                }

                points = data.readByte();
                unlockMask = data.readInt();
                for (int event = 0; event < eventCount; event++) {
                    eventResults[event] = data.readByte();
                }

                introSeen = data.readBoolean();
                refreshAvailable();
            } else {
                resetProgress();
                saveProgress();
            }
        } catch (RecordStoreNotFoundException e) {
            resetProgress();
        } catch (Exception e) {
        }
        try {
            data.close();
        } catch (Exception e) {
        }
        try {
            bytes.close();
        } catch (Exception e) {
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes version 173, sound, vibration and the language byte; adds the record to an empty
     * store or overwrites record 1. Returns false if any step, including a close, threw.
     */
    public final boolean saveSettings() {
        boolean failed = false;
        RecordStore recordstore = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            data.writeInt(173);
            data.writeBoolean(soundOn);
            data.writeBoolean(vibrationOn);
            data.writeByte(language);
            byte record[] = bytes.toByteArray();
            recordstore = RecordStore.openRecordStore("nfs12set_3D", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(record, 0, record.length);
            } else {
                recordstore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            data.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            bytes.close();
        } catch (Exception e) {
            failed = true;
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    /**
     * Writes the same fields in the same order that loadProgress reads; a change to one must be
     * made to the other.
     */
    public final boolean saveProgress() {
        boolean failed = false;
        RecordStore recordstore = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        try {
            int cars = carNames.length;
            data.writeInt(173);
            data.writeByte(eventCount);
            data.writeBoolean(firstRun);
            data.writeBoolean(gameCompleted);
            data.writeByte(reservedByte);
            data.writeByte(careerCar);
            for (int car = 0; car < cars; car++) {
                for (int category = 0; category < 5; category++) {
                    data.writeByte(carLevels[car][category]);
                }

            }

            data.writeByte(points);
            data.writeInt(unlockMask);
            for (int event = 0; event < eventCount; event++) {
                data.writeByte(eventResults[event]);
            }

            data.writeBoolean(introSeen);
            byte record[] = bytes.toByteArray();
            recordstore = RecordStore.openRecordStore("nfs12dat_3D", true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(record, 0, record.length);
            } else {
                recordstore.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            data.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            bytes.close();
        } catch (Exception e) {
            failed = true;
        }
        if (recordstore != null) {
            try {
                recordstore.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    public final int getLanguage() {
        return language;
    }

    public static boolean isFirstRun() {
        return firstRun;
    }

    public final void clearFirstRun() {
        firstRun = false;
        saveProgress();
    }

    public final void setLanguage(int value) {
        language = value;
        saveProgress();
    }

    /**
     * An unknown category gives 5.
     */
    public final byte getBaseLevel(int car, int category) {
        switch (category) {
        case 0:
            return (byte) baseEngine[car];

        case 1:
            return (byte) baseGearbox[car];

        case 2:
            return (byte) baseHandling[car];

        case 3:
            return (byte) baseNitro[car];

        case 4:
            return (byte) baseBody[car];
        }
        return 5;
    }

    public static byte getUpgradeLevel(int car, int category) {
        return carLevels[car][category];
    }

    /**
     * Raises the level by one only while it stays at or below the car's maximum for that category,
     * so at level 3 of 3 nothing changes; an unknown category is capped at 5. Progress is saved in
     * either case.
     */
    public final void upgrade(int car, int category) {
        byte next = (byte) (carLevels[car][category] + 1);
        byte max;
        switch (category) {
        case 0:
            max = (byte) maxEngine[car];
            break;

        case 1:
            max = (byte) maxGearbox[car];
            break;

        case 2:
            max = (byte) maxHandling[car];
            break;

        case 3:
            max = (byte) maxNitro[car];
            break;

        case 4:
            max = (byte) maxBody[car];
            break;

        default:
            max = 5;
            break;
        }
        if (next <= max) {
            carLevels[car][category] = next;
        }
        saveProgress();
    }

    public final void setGameCompleted() {
        gameCompleted = true;
        saveProgress();
    }

    public static byte getCareerCar() {
        return careerCar;
    }

    public static void setCareerCar(byte car) {
        careerCar = car;
    }

    public final int totalResults() {
        int total = 0;
        for (int event = 0; event < eventCount; event++) {
            total += eventResults[event];
        }

        return total;
    }

    /**
     * Adds the tier's header event, whose index equals the tier number, to the results of every
     * event listed in the tier.
     */
    public final int tierResults(int tier) {
        int total = eventResults[tier];
        for (int k = 0; k < tierEvents[tier].length; k++) {
            byte event = tierEvents[tier][k];
            total += eventResults[event];
        }

        return total;
    }

    /**
     * Keeps only the best result: a lower result leaves the stored value, but progress is saved
     * either way.
     */
    public final void recordResult(int event, byte result) {
        if (eventResults[event] < result) {
            eventResults[event] = result;
        }
        saveProgress();
    }

    public static byte getResult(int event) {
        return eventResults[event];
    }

    public final void setRaceTime(int time) {
        raceTime = time;
    }

    public final byte[] getRaceSetup() {
        return raceSetup;
    }

    public final void setRaceSetup(byte setup[]) {
        raceSetup = setup;
    }

    /**
     * Reads the count, then opens the resource again and reads one row per track: byte id, short
     * skydome id, short level id, int length, short music id, byte, int. The id and the last int
     * are read past but not kept; an IOException leaves the track tables null.
     */
    private void loadTracks() {
        try {
            InputStream in = loader.open(94);
            DataInputStream data = new DataInputStream(in);
            trackCount = data.readByte();
            data.close();
            System.gc();
            byte ids[] = new byte[trackCount];
            short skydomeIds[] = new short[trackCount];
            short levelIds[] = new short[trackCount];
            int lengths[] = new int[trackCount];
            short musicIds[] = new short[trackCount];
            byte laps[] = new byte[trackCount];
            int extras[] = new int[trackCount];
            InputStream in2 = loader.open(94);
            DataInputStream data2 = new DataInputStream(in2);
            data2.readByte();
            for (int track = 0; track < trackCount; track++) {
                ids[track] = data2.readByte();
                skydomeIds[track] = data2.readShort();
                levelIds[track] = data2.readShort();
                lengths[track] = data2.readInt();
                musicIds[track] = data2.readShort();
                laps[track] = data2.readByte();
                extras[track] = data2.readInt();
            }
            data2.close();

            trackSkydomeIds = skydomeIds;
            trackLevelIds = levelIds;
            trackLengths = lengths;
            trackMusicIds = musicIds;
            trackLaps = laps;
        } catch (IOException e) {
        }
    }

    public final int getTrack() {
        return currentTrack;
    }

    public final int getTrackSkydomeId() {
        return trackSkydomeIds[currentTrack];
    }

    public final int getTrackLevelId() {
        return trackLevelIds[currentTrack];
    }

    public final int getTrackLength() {
        return trackLengths[currentTrack];
    }

    public final short getTrackMusicId() {
        return trackMusicIds[currentTrack];
    }

    public final byte getTrackLaps(int track) {
        return trackLaps[track];
    }

    /**
     * Per route: four ints of bounds, a node count byte, then per node three ints and a byte.
     */
    private void loadRoutes() {
        try {
            InputStream in = loader.open(76);
            DataInputStream data = new DataInputStream(in);
            byte count = data.readByte();
            int bounds[][] = new int[count][4];
            int nodes[][][] = new int[count][][];
            for (byte route = 0; route < count; route++) {
                bounds[route][0] = data.readInt();
                bounds[route][1] = data.readInt();
                bounds[route][2] = data.readInt();
                bounds[route][3] = data.readInt();
                byte nodeCount = data.readByte();
                nodes[route] = new int[nodeCount][4];
                for (byte node = 0; node < nodeCount; node++) {
                    nodes[route][node][0] = data.readInt();
                    nodes[route][node][1] = data.readInt();
                    nodes[route][node][2] = data.readInt();
                    nodes[route][node][3] = data.readByte();
                }

            }
            data.close();

            routeBounds = bounds;
            routeNodes = nodes;
        } catch (IOException e) {
        }
    }

    public final int[] getRouteBounds(int route) {
        return routeBounds[route];
    }

    public final int[][] getRouteNodes(int route) {
        return routeNodes[route];
    }

    /**
     * Reads an unsigned car count, then per car seven shorts, an int, a four-int box, the height,
     * six triples of offsets (front wheel, rear wheel, exhaust, flame, light, side detail), ten
     * base and maximum level ints, two more ints, mass, drag, steering and downforce, a gear count
     * and per gear a ratio and a speed. Any failure leaves the car tables null, which later makes
     * the car count unusable.
     */
    private void loadCars() {
        try {
            InputStream in = loader.open(5);
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedByte();
            System.gc();
            byte indexes[] = new byte[count];
            short ignoredShorts[] = new short[count];
            short names[] = new short[count];
            short models[] = new short[count];
            short wheelModels[] = new short[count];
            short overlayModels[] = new short[count];
            short lowBodyModels[] = new short[count];
            short textures[] = new short[count];
            int ignoredInts[] = new int[count];
            int bounds[][] = new int[count][];
            int lengths[] = new int[count];
            int widths[] = new int[count];
            int heights[] = new int[count];
            int frontXs[] = new int[count];
            int frontYs[] = new int[count];
            int frontZs[] = new int[count];
            int rearXs[] = new int[count];
            int rearYs[] = new int[count];
            int rearZs[] = new int[count];
            int exhaustXs[] = new int[count];
            int exhaustYs[] = new int[count];
            int exhaustZs[] = new int[count];
            int flameXs[] = new int[count];
            int flameYs[] = new int[count];
            int flameZs[] = new int[count];
            int lightXs[] = new int[count];
            int lightYs[] = new int[count];
            int lightZs[] = new int[count];
            int sideXs[] = new int[count];
            int sideYs[] = new int[count];
            int sideZs[] = new int[count];
            int engines[] = new int[count];
            int engineMax[] = new int[count];
            int gearboxes[] = new int[count];
            int gearboxMax[] = new int[count];
            int handlings[] = new int[count];
            int handlingMax[] = new int[count];
            int nitros[] = new int[count];
            int nitroMax[] = new int[count];
            int bodies[] = new int[count];
            int bodyMax[] = new int[count];
            int reservedLow[] = new int[count];
            int reservedHigh[] = new int[count];
            int masses[] = new int[count];
            int drags[] = new int[count];
            int steering[] = new int[count];
            int downforces[] = new int[count];
            byte gears[] = new byte[count];
            int ratios[][] = new int[count][];
            int shifts[][] = new int[count][];
            int speeds[][] = new int[count][];
            for (int car = 0; car < count; car++) {
                indexes[car] = (byte) car;
                ignoredShorts[car] = data.readShort();
                names[car] = data.readShort();
                models[car] = data.readShort();
                wheelModels[car] = data.readShort();
                overlayModels[car] = data.readShort();
                lowBodyModels[car] = data.readShort();
                textures[car] = data.readShort();
                ignoredInts[car] = data.readInt();
                int box[] = new int[4];
                for (int k = 0; k < 4; k++) {
                    box[k] = data.readInt();
                }

                bounds[car] = box;
                lengths[car] = box[3] - box[1];
                widths[car] = box[2] - box[0];
                heights[car] = data.readInt();
                frontXs[car] = data.readInt();
                frontYs[car] = data.readInt();
                frontZs[car] = data.readInt();
                rearXs[car] = data.readInt();
                rearYs[car] = data.readInt();
                rearZs[car] = data.readInt();
                exhaustXs[car] = data.readInt();
                exhaustYs[car] = data.readInt();
                exhaustZs[car] = data.readInt();
                flameXs[car] = data.readInt();
                flameYs[car] = data.readInt();
                flameZs[car] = data.readInt();
                lightXs[car] = data.readInt();
                lightYs[car] = data.readInt();
                lightZs[car] = data.readInt();
                sideXs[car] = data.readInt();
                sideYs[car] = data.readInt();
                sideZs[car] = data.readInt();
                engines[car] = data.readInt();
                engineMax[car] = data.readInt();
                gearboxes[car] = data.readInt();
                gearboxMax[car] = data.readInt();
                handlings[car] = data.readInt();
                handlingMax[car] = data.readInt();
                nitros[car] = data.readInt();
                nitroMax[car] = data.readInt();
                bodies[car] = data.readInt();
                bodyMax[car] = data.readInt();
                reservedLow[car] = data.readInt();
                reservedHigh[car] = data.readInt();
                masses[car] = data.readInt();
                drags[car] = data.readInt();
                steering[car] = data.readInt();
                downforces[car] = data.readInt();
                byte gearCount = data.readByte();
                gears[car] = gearCount;
                ratios[car] = new int[gearCount];
                shifts[car] = new int[gearCount];
                speeds[car] = new int[gearCount];
                for (int gear = 0; gear < gearCount; gear++) {
                    ratios[car][gear] = data.readInt();
                    // The speed is stored times 4096; from the second gear on, the shift point is
                    // the previous gear's speed scaled by the constant 54613 through
                    // FixedMath.mul.
                    speeds[car][gear] = data.readInt() << 12;
                    if (gear == 0) {
                        shifts[car][gear] = 0;
                    } else {
                        shifts[car][gear] = FixedMath.mul(speeds[car][gear - 1], 54613);
                    }
                }

            }
            data.close();

            carNames = names;
            carModels = models;
            carWheelModels = wheelModels;
            carOverlayModels = overlayModels;
            carLowBodyModels = lowBodyModels;
            carTextures = textures;
            carBounds = bounds;
            carLengths = lengths;
            carWidths = widths;
            carHeights = heights;
            frontWheelX = frontXs;
            frontWheelY = frontYs;
            frontWheelZ = frontZs;
            rearWheelX = rearXs;
            rearWheelY = rearYs;
            rearWheelZ = rearZs;
            exhaustX = exhaustXs;
            exhaustY = exhaustYs;
            exhaustZ = exhaustZs;
            flameX = flameXs;
            flameY = flameYs;
            flameZ = flameZs;
            lightX = lightXs;
            lightY = lightYs;
            lightZ = lightZs;
            sideX = sideXs;
            sideY = sideYs;
            sideZ = sideZs;
            baseEngine = engines;
            maxEngine = engineMax;
            baseGearbox = gearboxes;
            maxGearbox = gearboxMax;
            baseHandling = handlings;
            maxHandling = handlingMax;
            baseNitro = nitros;
            maxNitro = nitroMax;
            baseBody = bodies;
            maxBody = bodyMax;
            carMasses = masses;
            carDrags = drags;
            carSteering = steering;
            carDownforces = downforces;
            gearCounts = gears;
            gearRatios = ratios;
            gearShifts = shifts;
            gearSpeeds = speeds;
        } catch (Exception e) {
        }
    }

    public final int getCarCount() {
        return carNames.length;
    }

    /**
     * Image id for each upgrade category 0 to 4, -1 for others.
     */
    public static int categoryImage(int category) {
        switch (category) {
        case 0:
            return 76;

        case 1:
            return 0;

        case 2:
            return 1;

        case 3:
            return 50;

        case 4:
            return 16;
        }
        return -1;
    }

    /**
     * Text id for each car class 0 to 4, -1 for others.
     */
    private static int classText(int carClass) {
        switch (carClass) {
        case 0:
            return 272;

        case 1:
            return 273;

        case 2:
            return 274;

        case 3:
            return 275;

        case 4:
            return 276;
        }
        return -1;
    }

    /**
     * A negative car index falls back to car 0.
     */
    public final short getCarName(int car) {
        if (car < 0) {
            car = 0;
        }
        return carNames[car];
    }

    public final short getCarModel(int car) {
        return carModels[car];
    }

    public final short getCarWheelModel(int car) {
        return carWheelModels[car];
    }

    public final short getCarOverlayModel(int car) {
        return carOverlayModels[car];
    }

    public final short getCarLowBodyModel(int car) {
        return carLowBodyModels[car];
    }

    public final short getCarTexture(int car) {
        return carTextures[car];
    }

    public final int[] getCarBounds(int car) {
        return carBounds[car];
    }

    public final int getCarWidth(int car) {
        return carWidths[car];
    }

    public final int getCarLength(int car) {
        return carLengths[car];
    }

    public final int getCarHeight(int car) {
        return carHeights[car];
    }

    public final int getRearWheelX(int car) {
        return rearWheelX[car];
    }

    public final int getRearWheelZ(int car) {
        return rearWheelZ[car];
    }

    public final int getBaseGearbox(int car) {
        return baseGearbox[car];
    }

    public final int getBaseHandling(int car) {
        return baseHandling[car];
    }

    public final int getBaseBody(int car) {
        return baseBody[car];
    }

    public final int getBaseNitro(int car) {
        return baseNitro[car];
    }

    public static int getGearboxLevel(int car) {
        return carLevels[car][1];
    }

    public static int getHandlingLevel(int car) {
        return carLevels[car][2];
    }

    public static int getBodyLevel(int car) {
        return carLevels[car][4];
    }

    public static int getNitroLevel(int car) {
        return carLevels[car][3];
    }

    public final byte currentGearCount() {
        return gearCounts[currentCar];
    }

    public final byte getGearCount(int car) {
        return gearCounts[car];
    }

    public final int getGearSpeed(int car, byte gear) {
        return gearSpeeds[car][gear];
    }

    /**
     * Base body levels count from 1, so level 1 reads entry 0 of the speed table.
     */
    public final int getTopSpeed() {
        return ConstantTables.bodySpeeds[baseBody[currentCar] - 1];
    }

    /**
     * Reads the count, then opens the resource again and reads per character: short id, short car,
     * byte skill, short name, int speed. Failures leave the tables as far as they were filled.
     */
    private void loadOpponents() {
        try {
            InputStream in = loader.open(72);
            DataInputStream data = new DataInputStream(in);
            byte count = data.readByte();
            data.close();
            System.gc();
            opponentIds = new short[count];
            opponentCars = new short[count];
            opponentSkills = new short[count];
            opponentNames = new short[count];
            opponentSpeeds = new int[count];
            InputStream in2 = loader.open(72);
            DataInputStream data2 = new DataInputStream(in2);
            byte total = data2.readByte();
            for (int k = 0; k < total; k++) {
                opponentIds[k] = data2.readShort();
                opponentCars[k] = data2.readShort();
                opponentSkills[k] = (short) data2.readByte();
                opponentNames[k] = data2.readShort();
                opponentSpeeds[k] = data2.readInt();
            }
            data2.close();

        } catch (Exception e) {
        }
    }

    public final int getOpponentCar(int opponent) {
        return opponentCars[opponent];
    }

    public final int getOpponentSkill(int opponent) {
        return opponentSkills[opponent];
    }

    public final int getOpponentSpeed(int opponent) {
        return opponentSpeeds[opponent];
    }

    public final int getCar() {
        return currentCar;
    }

    public final void setCar(int car) {
        currentCar = car;
    }

    /**
     * Builds a car as a node tree and returns its parts in a 30-slot array: 0 root, 1 scaled
     * group, 2 low-detail body, 3 chassis, 4 body group, 5 body, 6 overlay, 7 wheel group, 8 to 11
     * wheels, 12 shadow, 13 to 18 two side detail groups with their mirrored pairs, 19 and 20
     * flames, 21 and 22 exhausts, 23 to 26 wheel mounts, 27 and 28 lights, 29 the loaded rig. Body
     * and shadow must not be null, since cloneNode and setDetailLevel read them. Every mirrored
     * part uses the same offset with x negated.
     */
    public final Node[] buildCar(int car, Node body, Node wheel, Node bodyOverlay, Node lowBody, Node flame, Node exhaust,
            Node sideDetail, Node sideDetailAlt, Node shadow, Node lightBeam, Node lightGlow, boolean useRig) {
        Node nodes[] = new Node[30];
        int height = carHeights[car];
        Group root = new Group();
        nodes[0] = root;
        Group scaled = new Group();
        nodes[1] = scaled;
        root.addChild(scaled);
        Group chassis = new Group();
        nodes[3] = chassis;
        Group shadowParent = null;
        // With the rig, the chassis hangs under the rig's node with user id 12, the shadow goes
        // under the one with user id 13, and the body height drops by 42598.
        if (useRig) {
            Node rig = loader.loadNode(3);
            nodes[29] = rig;
            setScale(rig, 8388);
            Group mount = (Group) rig.find(12);
            shadowParent = (Group) rig.find(13);
            scaled.addChild(rig);
            mount.addChild(chassis);
            setScale(chassis, 511999);
            height -= 42598;
        } else {
            scaled.addChild(chassis);
        }
        Group bodyGroup = new Group();
        chassis.addChild(bodyGroup);
        nodes[4] = bodyGroup;
        setTranslation(bodyGroup, 0, height, 0);
        if (body != null) {
            Node copy = cloneNode(body);
            bodyGroup.addChild(copy);
            nodes[5] = copy;
        }
        if (bodyOverlay != null) {
            Node copy = cloneNode(bodyOverlay);
            bodyGroup.addChild(copy);
            nodes[6] = copy;
        }
        if (lowBody != null) {
            Node copy = cloneNode(lowBody);
            bodyGroup.addChild(copy);
            nodes[2] = copy;
        }
        if (flame != null) {
            int x = flameX[car];
            int y = flameY[car];
            int z = flameZ[car];
            Group parent = (Group) nodes[4];
            Node first = cloneNode(flame);
            nodes[19] = first;
            parent.addChild(first);
            setTranslation(first, x, y, z);
            Node mirror = cloneNode(first);
            nodes[20] = mirror;
            parent.addChild(mirror);
            setTranslation(mirror, -x, y, z);
        }
        if (exhaust != null) {
            int x = exhaustX[car];
            int y = exhaustY[car];
            int z = exhaustZ[car];
            Group parent = (Group) nodes[4];
            Node first = cloneNode(exhaust);
            nodes[21] = first;
            parent.addChild(first);
            setTranslation(first, x, y, z);
            Node mirror = cloneNode(first);
            nodes[22] = mirror;
            parent.addChild(mirror);
            setTranslation(mirror, -x, y, z);
        }
        if (lightBeam != null || lightGlow != null) {
            int x = lightX[car];
            int y = lightY[car];
            int z = lightZ[car];
            Group parent = (Group) nodes[4];
            if (lightBeam != null) {
                Node copy = cloneNode(lightBeam);
                nodes[27] = copy;
                parent.addChild(copy);
                setTranslation(copy, x, y, z);
            }
            if (lightGlow != null) {
                Node copy = cloneNode(lightGlow);
                nodes[28] = copy;
                parent.addChild(copy);
                setTranslation(copy, x, y, z);
                copy.setRenderingEnable(true);
            }
        }
        if (sideDetail != null) {
            Group group = new Group();
            ((Group) nodes[4]).addChild(group);
            nodes[13] = group;
            int x = sideX[car];
            int y = sideY[car];
            int z = sideZ[car];
            Node first = cloneNode(sideDetail);
            group.addChild(first);
            nodes[14] = first;
            setTranslation(first, x, y, z);
            Node mirror = cloneNode(first);
            group.addChild(mirror);
            nodes[15] = mirror;
            setTranslation(mirror, -x, y, z);
        }
        if (sideDetailAlt != null) {
            Group group = new Group();
            ((Group) nodes[4]).addChild(group);
            nodes[16] = group;
            int x = sideX[car];
            int y = sideY[car];
            int z = sideZ[car];
            Node first = cloneNode(sideDetailAlt);
            group.addChild(first);
            nodes[17] = first;
            setTranslation(first, x, y, z);
            Node mirror = cloneNode(first);
            group.addChild(mirror);
            nodes[18] = mirror;
            setTranslation(mirror, -x, y, z);
        }
        Group wheels = new Group();
        chassis.addChild(wheels);
        nodes[7] = wheels;
        setTranslation(wheels, 0, height, 0);
        int fx = frontWheelX[car];
        int fy = frontWheelY[car];
        int fz = frontWheelZ[car];
        int rx = rearWheelX[car];
        int ry = rearWheelY[car];
        int rz = rearWheelZ[car];
        if (wheel != null) {
            Node frontWheel = cloneNode(wheel);
            nodes[10] = frontWheel;
            Group frontMount;
            // Left-side mounts turn by 11796480, which is 180 times 65536, a half turn about the y
            // axis; the mirrored mounts keep orientation 0, so both wheels face outward.
            setOrientation(frontMount = new Group(), 11796480, 0, 65536);
            setTranslation(frontMount, fx, fy, fz);
            nodes[26] = frontMount;
            frontMount.addChild(frontWheel);
            wheels.addChild(frontMount);
            Node frontWheelMirror = cloneNode(wheel);
            nodes[11] = frontWheelMirror;
            Group frontMirrorMount;
            setTranslation(frontMirrorMount = new Group(), -fx, fy, fz);
            setOrientation(frontMirrorMount, 0, 0, 65536);
            nodes[25] = frontMirrorMount;
            frontMirrorMount.addChild(frontWheelMirror);
            wheels.addChild(frontMirrorMount);
            Node rearWheel = cloneNode(wheel);
            nodes[9] = rearWheel;
            Group rearMount;
            setTranslation(rearMount = new Group(), rx, ry, rz);
            setOrientation(rearMount, 11796480, 0, 65536);
            nodes[24] = rearMount;
            rearMount.addChild(rearWheel);
            wheels.addChild(rearMount);
            Node rearWheelMirror = cloneNode(wheel);
            nodes[8] = rearWheelMirror;
            Group rearMirrorMount;
            setTranslation(rearMirrorMount = new Group(), -rx, ry, rz);
            setOrientation(rearMirrorMount, 0, 0, 65536);
            nodes[23] = rearMirrorMount;
            rearMirrorMount.addChild(rearWheelMirror);
            wheels.addChild(rearMirrorMount);
        }
        Node shadowCopy = cloneNode(shadow);
        nodes[12] = shadowCopy;
        if (useRig) {
            shadowParent.addChild(shadowCopy);
        } else {
            scaled.addChild(shadowCopy);
        }
        // The whole car is scaled by 0.128, most parts by 0.1, and the shadow by 0.7812485 under
        // the rig or 0.1 without it; the car starts at detail level 0.
        setScaleF(nodes[1], 0.128F);
        setDefaultScale(nodes[5]);
        setDefaultScale(nodes[11]);
        setDefaultScale(nodes[10]);
        setDefaultScale(nodes[8]);
        setDefaultScale(nodes[9]);
        setDefaultScale(nodes[2]);
        setDefaultScale(nodes[19]);
        setDefaultScale(nodes[20]);
        setDefaultScale(nodes[21]);
        setDefaultScale(nodes[22]);
        setDefaultScale(nodes[14]);
        setDefaultScale(nodes[15]);
        setDefaultScale(nodes[17]);
        setDefaultScale(nodes[18]);
        setScaleF(nodes[12], useRig ? 0.7812485F : 0.1F);
        setDefaultScale(nodes[6]);
        setDefaultScale(nodes[27]);
        setDefaultScale(nodes[28]);
        setDetailLevel(0, nodes);
        return nodes;
    }

    /**
     * Turns only the two front mounts; the left one adds its half turn so it keeps facing outward
     * while steering.
     */
    public static final void steerWheels(int angle, Node nodes[]) {
        setOrientation(nodes[25], angle, 0, 65536);
        setOrientation(nodes[26], angle + 11796480, 0, 65536);
    }

    /**
     * Spins the wheels about the x axis, with opposite signs for the two sides because one side is
     * turned a half turn.
     */
    public static final void spinWheels(int angle, Node nodes[]) {
        setOrientation(nodes[11], angle, 65536, 0);
        setOrientation(nodes[10], -angle, 65536, 0);
        setOrientation(nodes[8], angle, 65536, 0);
        setOrientation(nodes[9], -angle, 65536, 0);
    }

    public static final void tiltBody(int angle, Node nodes[]) {
        setOrientation(nodes[4], angle, 0, 65536);
        setOrientation(nodes[5], -angle, 65536, 0);
    }

    /**
     * Scales the chassis and the low-detail body together, so both detail levels keep the same
     * size; resetBodyScale restores 1310 on both.
     */
    public static final void scaleBody(int scale, Node nodes[]) {
        setScale(nodes[3], scale);
        setScale(nodes[2], scale);
    }

    public static final void resetBodyScale(Node nodes[]) {
        setScale(nodes[3], 1310);
        setScale(nodes[2], 1310);
    }

    /**
     * The exhausts always get 6553; the flames get flameSize times 0.1, truncated, so 30000 gives
     * 3000.
     */
    public static final void scaleEffects(int unused, int flameSize, Node nodes[]) {
        int scale = (int) (flameSize * 0.1F);
        Node node;
        if ((node = nodes[21]) != null) {
            setScale(node, 6553);
            Node mirror;
            if ((mirror = nodes[22]) != null) {
                setScale(mirror, 6553);
            }
        }
        Node flame;
        if ((flame = nodes[19]) != null) {
            setScale(flame, scale);
            Node mirror;
            if ((mirror = nodes[20]) != null) {
                setScale(mirror, scale);
            }
        }
    }

    /**
     * Level 0 shows body, shadow, wheels and light beam; 1 drops the beam; 2 shows only the
     * low-detail body and wheels; 3 shows only the flames. The overlay follows the body in every
     * case. nodes[5] and nodes[12] must be set, and the flame pair is switched only when its first
     * node exists.
     */
    public static final void setDetailLevel(int level, Node nodes[]) {
        Node body = nodes[5];
        Node bodyOverlay = nodes[6];
        Node shadow = nodes[12];
        Node wheels = nodes[7];
        Node lowBody = nodes[2];
        Node lightBeam = nodes[27];
        Node flame = nodes[19];
        Node flameMirror = nodes[20];
        switch (level) {
        case 0:
            body.setRenderingEnable(true);
            shadow.setRenderingEnable(true);
            wheels.setRenderingEnable(true);
            if (lightBeam != null) {
                lightBeam.setRenderingEnable(true);
            }
            if (lowBody != null) {
                lowBody.setRenderingEnable(false);
            }
            if (flame != null) {
                flame.setRenderingEnable(false);
                flameMirror.setRenderingEnable(false);
            }
            break;

        case 1:
            body.setRenderingEnable(true);
            shadow.setRenderingEnable(true);
            wheels.setRenderingEnable(true);
            if (lightBeam != null) {
                lightBeam.setRenderingEnable(false);
            }
            if (lowBody != null) {
                lowBody.setRenderingEnable(false);
            }
            if (flame != null) {
                flame.setRenderingEnable(false);
                flameMirror.setRenderingEnable(false);
            }
            break;

        case 2:
            body.setRenderingEnable(false);
            shadow.setRenderingEnable(false);
            wheels.setRenderingEnable(true);
            if (lightBeam != null) {
                lightBeam.setRenderingEnable(false);
            }
            if (lowBody != null) {
                lowBody.setRenderingEnable(true);
            }
            if (flame != null) {
                flame.setRenderingEnable(false);
                flameMirror.setRenderingEnable(false);
            }
            break;

        case 3:
            body.setRenderingEnable(false);
            shadow.setRenderingEnable(false);
            wheels.setRenderingEnable(false);
            if (lightBeam != null) {
                lightBeam.setRenderingEnable(false);
            }
            if (lowBody != null) {
                lowBody.setRenderingEnable(false);
            }
            if (flame != null) {
                flame.setRenderingEnable(true);
                flameMirror.setRenderingEnable(true);
            }
            break;
        }
        if (bodyOverlay != null) {
            bodyOverlay.setRenderingEnable(body.isRenderingEnabled());
        }
    }

    /**
     * Reads the count, then opens the resource again and reads each event's fixed fields followed
     * by six variable lists: grid opponents, allowed cars, extra cars with counts, splits, reward
     * cars with classes, choppers and hazards, each preceded by a count byte. Track and car ids
     * are read as shorts and truncated to bytes. Any failure leaves the remaining events unfilled.
     */
    private void loadEvents() {
        try {
            InputStream in = loader.open(45);
            DataInputStream data = new DataInputStream(in);
            byte count = data.readByte();
            eventCount = count;
            data.close();
            System.gc();
            eventTypes = new byte[count];
            eventTracks = new byte[count];
            eventDifficulty = new byte[count];
            eventTraffic = new byte[count];
            eventRegions = new byte[count];
            skyTextures = new byte[count];
            gridStarts = new int[count];
            gridEnds = new int[count];
            goalBronze = new int[count];
            goalLimit = new int[count];
            opponentCounts = new byte[count];
            copLevels = new byte[count];
            startPositions = new byte[count];
            trailerCounts = new byte[count];
            eventFlags = new byte[count];
            resultDelays = new int[count];
            gridOpponents = new int[count][];
            gridSkills = new byte[count][];
            gridVariants = new byte[count][];
            gridBehaviours = new byte[count][];
            hazardCars = new int[count][];
            hazardSkills = new byte[count][];
            hazardRoutes = new byte[count][];
            chopperRoutes = new int[count][];
            chopperSkills = new byte[count][];
            chopperVariants = new byte[count][];
            chopperPositions = new int[count][];
            chopperFlags = new byte[count][];
            allowedCars = new byte[count][];
            extraCars = new byte[count][];
            extraCarCounts = new byte[count][];
            eventSplits = new int[count][];
            rewardCars = new int[count][];
            rewardCarClasses = new byte[count][];
            rewardCash = new int[count];
            pursuitRates = new int[count];
            rewardBonus = new int[count];
            mapUp = new int[count];
            mapDown = new int[count];
            ringUp = new int[count];
            ringDown = new int[count];
            mapLeft = new int[count];
            mapRight = new int[count];
            ringLeft = new int[count];
            ringRight = new int[count];
            tierSizes = new int[count];
            tierEvents = new byte[count][];
            tierTypes = new byte[count][];
            eventMapX = new int[count];
            eventMapY = new int[count];
            firstBendX = new int[count];
            firstBendY = new int[count];
            secondBendX = new int[count];
            secondBendY = new int[count];
            carRules = new int[count];
            unlockRequirements = new int[count];
            parentTiers = new int[count];
            InputStream in2 = loader.open(45);
            DataInputStream data2 = new DataInputStream(in2);
            data2.readByte();
            for (int event = 0; event < count; event++) {
                eventTypes[event] = data2.readByte();
                eventTracks[event] = (byte) data2.readShort();
                eventRegions[event] = data2.readByte();
                eventDifficulty[event] = data2.readByte();
                eventTraffic[event] = data2.readByte();
                skyTextures[event] = data2.readByte();
                gridStarts[event] = data2.readInt();
                gridEnds[event] = data2.readInt();
                goalBronze[event] = data2.readInt();
                goalLimit[event] = data2.readInt();
                opponentCounts[event] = data2.readByte();
                copLevels[event] = data2.readByte();
                startPositions[event] = data2.readByte();
                trailerCounts[event] = data2.readByte();
                eventFlags[event] = data2.readByte();
                resultDelays[event] = data2.readInt();
                rewardCash[event] = data2.readInt();
                pursuitRates[event] = data2.readInt();
                rewardBonus[event] = data2.readInt();
                tierSizes[event] = data2.readInt();
                eventMapX[event] = data2.readInt();
                eventMapY[event] = data2.readInt();
                firstBendX[event] = data2.readInt();
                firstBendY[event] = data2.readInt();
                secondBendX[event] = data2.readInt();
                secondBendY[event] = data2.readInt();
                mapUp[event] = data2.readInt();
                mapDown[event] = data2.readInt();
                ringUp[event] = data2.readInt();
                ringDown[event] = data2.readInt();
                mapLeft[event] = data2.readInt();
                mapRight[event] = data2.readInt();
                ringLeft[event] = data2.readInt();
                ringRight[event] = data2.readInt();
                // DataInputStream.read returns an unsigned byte here, 0 to 255, and the reward
                // classes below are read the same way.
                carRules[event] = data2.read();
                unlockRequirements[event] = data2.readShort();
                parentTiers[event] = data2.readShort();
                byte opponents = data2.readByte();
                gridOpponents[event] = new int[opponents];
                gridSkills[event] = new byte[opponents];
                gridVariants[event] = new byte[opponents];
                gridBehaviours[event] = new byte[opponents];
                for (int k = 0; k < opponents; k++) {
                    gridSkills[event][k] = data2.readByte();
                    gridOpponents[event][k] = data2.readShort();
                    gridVariants[event][k] = data2.readByte();
                    gridBehaviours[event][k] = data2.readByte();
                }

                byte allowed = data2.readByte();
                allowedCars[event] = new byte[allowed];
                for (int k = 0; k < allowed; k++) {
                    allowedCars[event][k] = (byte) data2.readShort();
                }

                byte extras = data2.readByte();
                extraCars[event] = new byte[extras];
                extraCarCounts[event] = new byte[extras];
                for (int k = 0; k < extras; k++) {
                    extraCars[event][k] = (byte) data2.readShort();
                    extraCarCounts[event][k] = data2.readByte();
                }

                byte splits = data2.readByte();
                eventSplits[event] = new int[splits];
                for (int k = 0; k < splits; k++) {
                    eventSplits[event][k] = data2.readInt();
                }

                byte cars = data2.readByte();
                rewardCarTotal += cars;
                rewardCars[event] = new int[cars];
                rewardCarClasses[event] = new byte[cars];
                for (int k = 0; k < cars; k++) {
                    rewardCars[event][k] = data2.readShort();
                    rewardCarClasses[event][k] = (byte) data2.read();
                }

                byte choppers = data2.readByte();
                chopperRoutes[event] = new int[choppers];
                chopperSkills[event] = new byte[choppers];
                chopperVariants[event] = new byte[choppers];
                chopperPositions[event] = new int[choppers];
                chopperFlags[event] = new byte[choppers];
                for (int k = 0; k < choppers; k++) {
                    chopperSkills[event][k] = data2.readByte();
                    chopperRoutes[event][k] = data2.readByte();
                    chopperVariants[event][k] = data2.readByte();
                    chopperFlags[event][k] = data2.readByte();
                    chopperPositions[event][k] = data2.readInt();
                }

                byte hazards = data2.readByte();
                hazardCars[event] = new int[hazards];
                hazardSkills[event] = new byte[hazards];
                hazardRoutes[event] = new byte[hazards];
                for (int k = 0; k < hazards; k++) {
                    hazardSkills[event][k] = data2.readByte();
                    hazardCars[event][k] = data2.readShort();
                    hazardRoutes[event][k] = data2.readByte();
                }

            }
            data2.close();

        } catch (Exception e) {
        }
    }

    // Builds per tier the list of its events and the list of distinct event types in it.
    private void buildTiers() {
        // The events of a tier are the contiguous run that starts at tierStart. For tiers 0 to 5
        // the header event itself is the first type entry and tier 6 has none. tierTypes stores
        // event indexes, not type codes, so callers look the type up through eventTypes.
        for (int tier = 0; tier < 7; tier++) {
            int start = tierStart(tier);
            int size = tierSizes[tier];
            int typeCount = tier != 6 ? 1 : 0;
            tierEvents[tier] = new byte[size];
            for (int k = 0; k < size; k++) {
                int event = start + k;
                tierEvents[tier][k] = (byte) event;
                boolean unique = tier == 6 || eventTypes[tier] != eventTypes[event];
                for (int prev = 0; prev < k; prev++) {
                    if (eventTypes[tierEvents[tier][prev]] == eventTypes[event]) {
                        unique = false;
                        break;
                    }
                }

                if (unique) {
                    typeCount++;
                }
            }

            tierTypes[tier] = new byte[typeCount];
            int filled = 0;
            if (tier != 6) {
                tierTypes[tier][0] = (byte) tier;
                filled++;
            }
            for (int k = 0; k < size; k++) {
                int event = start + k;
                boolean unique = true;
                for (int prev = 0; prev < filled; prev++) {
                    if (eventTypes[tierTypes[tier][prev]] == eventTypes[event]) {
                        unique = false;
                        break;
                    }
                }

                if (unique) {
                    tierTypes[tier][filled] = (byte) event;
                    filled++;
                }
            }

        }

    }

    public final byte getEventRegion(int event) {
        return eventRegions[event];
    }

    public static int getRegionName(int event) {
        return ConstantTables.regionNames[event];
    }

    public static int getRegionDescription(int event) {
        return ConstantTables.regionDescriptions[event];
    }

    public final byte getEventType(int event) {
        return eventTypes[event];
    }

    /**
     * Maps event types 2, 0, 1 and 4 to categories 0 to 3; other types give -1.
     */
    public final byte getEventCategory(int event) {
        switch (eventTypes[event]) {
        case 1:
            return 2;

        case 4:
            return 3;

        case 2:
            return 0;

        case 0:
            return 1;
        }
        return -1;
    }

    /**
     * Image id per event type; the typeName, typeDescription and typeBadge tables below map the
     * same way to text ids, with 22 for unknown types.
     */
    public static short typeImage(int type) {
        switch (type) {
        case 0:
            return 78;

        case 1:
            return 74;

        case 2:
            return 4;

        case 4:
            return 11;
        }
        return -1;
    }

    public static short modeIcon(int mode) {
        switch (mode) {
        case 0:
            return 5;

        case 1:
            return 7;

        case 2:
            return 6;

        case 3:
            return 8;

        case 4:
            return 10;

        case 5:
            return 11;
        }
        return -1;
    }

    public static short typeName(int type) {
        switch (type) {
        case 2:
            return 186;

        case 1:
            return 185;

        case 0:
            return 183;

        case 3:
            return 187;

        case 6:
            return 187;

        case 7:
            return 187;

        case 4:
            return 189;
        }
        return 22;
    }

    public static short typeDescription(int type) {
        switch (type) {
        case 1:
            return 140;

        case 0:
            return 139;

        case 2:
            return 141;

        case 3:
            return 143;

        case 4:
            return 142;

        case 6:
            return 143;

        case 7:
            return 143;
        }
        return 22;
    }

    public static short typeBadge(int type) {
        switch (type) {
        case 1:
            return 149;

        case 0:
            return 147;

        case 5:
            return 150;

        case 2:
            return 151;

        case 6:
            return 152;

        case 9:
            return 146;

        case 10:
            return 146;

        case 11:
            return 146;

        case 4:
            return 144;

        case 7:
            return 144;

        case 8:
            return 145;
        }
        return 22;
    }

    public final byte getEventDifficulty(int event) {
        return eventDifficulty[event];
    }

    public final byte getEventTraffic(int event) {
        return eventTraffic[event];
    }

    public final int getPursuitRate(int event) {
        return pursuitRates[event];
    }

    public static int eventId(int event) {
        return event;
    }

    public final int getMapUp(int event) {
        return mapUp[event] - 1;
    }

    public final int getMapDown(int event) {
        return mapDown[event] - 1;
    }

    public final int getRingUp(int event) {
        return ringUp[event] - 1;
    }

    public final int getRingDown(int event) {
        return ringDown[event] - 1;
    }

    public final int getMapLeft(int event) {
        return mapLeft[event] - 1;
    }

    public final int getMapRight(int event) {
        return mapRight[event] - 1;
    }

    public final int getRingLeft(int event) {
        return ringLeft[event] - 1;
    }

    public final int getRingRight(int event) {
        return ringRight[event] - 1;
    }

    public final int getTierSize(int tier) {
        return tierSizes[tier];
    }

    // Events after the seven tier headers are stored tier by tier.
    public final int tierStart(int tier) {
        // With tier sizes 3 and 4, tier 0 starts at event 7, tier 1 at 10 and tier 2 at 14.
        int start = 7;
        for (int k = 0; k < tier; k++) {
            start += tierSizes[k];
        }

        return start;
    }

    /**
     * Returns an event index from tierTypes, or -1 for a tier number past 6.
     */
    public final int getTierType(int tier, int index) {
        if (tier < 7) {
            return tierTypes[tier][index];
        } else {
            return -1;
        }
    }

    public final int getTierTypeCount(int tier) {
        if (tier < 7) {
            return tierTypes[tier].length;
        } else {
            return 0;
        }
    }

    public final int getTierEventType(int tier, int index) {
        int event = tierEvents[tier][index];
        return eventTypes[event];
    }

    public final int getMapX(int event) {
        return eventMapX[event];
    }

    public final int getMapY(int event) {
        return eventMapY[event];
    }

    public final int getFirstBendX(int event) {
        return firstBendX[event];
    }

    public final int getFirstBendY(int event) {
        return firstBendY[event];
    }

    public final int getSecondBendX(int event) {
        return secondBendX[event];
    }

    public final int getSecondBendY(int event) {
        return secondBendY[event];
    }

    public final int getParentTier(int event) {
        return parentTiers[event];
    }

    public final byte currentEventType() {
        return eventTypes[eventIndex];
    }

    public final int currentGridStart() {
        return gridStarts[eventIndex];
    }

    public final int currentGridEnd() {
        return gridEnds[eventIndex];
    }

    public final int currentGoalBronze() {
        return goalBronze[eventIndex];
    }

    public final int currentGoalLimit() {
        return goalLimit[eventIndex];
    }

    public final int currentOpponentCount() {
        return opponentCounts[eventIndex];
    }

    public final int currentCopLevel() {
        return copLevels[eventIndex];
    }

    public final int currentStartPosition() {
        return startPositions[eventIndex];
    }

    public final int currentTrailerCount() {
        return trailerCounts[eventIndex];
    }

    public final int currentResultDelay() {
        return resultDelays[eventIndex];
    }

    public final int currentCarRule() {
        return carRules[eventIndex];
    }

    // Rule 0 uses the listed cars, rule 1 puts the current car in front of them.
    public final byte[] currentAllowedCars() {
        // Any other rule gives null. Rule 1 builds a new array on every call.
        if (carRules[eventIndex] == 0) {
            return allowedCars[eventIndex];
        }
        if (carRules[eventIndex] == 1) {
            byte cars[];
            (cars = new byte[allowedCars[eventIndex].length + 1])[0] = (byte) currentCar;
            System.arraycopy(allowedCars[eventIndex], 0, cars, 1, allowedCars[eventIndex].length);
            return cars;
        } else {
            return null;
        }
    }

    public final int[] currentSplits() {
        return eventSplits[eventIndex];
    }

    public final byte[] currentExtraCars() {
        return extraCars[eventIndex];
    }

    public final byte[] currentExtraCarCounts() {
        return extraCarCounts[eventIndex];
    }

    public final int[] currentGridOpponents() {
        return gridOpponents[eventIndex];
    }

    public final byte[] currentGridSkills() {
        return gridSkills[eventIndex];
    }

    public final byte[] currentGridVariants() {
        return gridVariants[eventIndex];
    }

    public final byte[] currentGridBehaviours() {
        return gridBehaviours[eventIndex];
    }

    public final void copyCurrentGridOpponents() {
        copyInts(gridOpponents[eventIndex]);
    }

    public final int[] currentChopperRoutes() {
        return chopperRoutes[eventIndex];
    }

    public final byte[] currentChopperSkills() {
        return chopperSkills[eventIndex];
    }

    public final byte[] currentChopperVariants() {
        return chopperVariants[eventIndex];
    }

    public final int[] currentChopperPositions() {
        return chopperPositions[eventIndex];
    }

    public final int[] currentHazardCars() {
        return hazardCars[eventIndex];
    }

    public final byte[] currentHazardSkills() {
        return hazardSkills[eventIndex];
    }

    public final byte[] currentHazardRoutes() {
        return hazardRoutes[eventIndex];
    }

    /**
     * The car must already be set, since the stats are computed for the current car right away.
     */
    public final void selectEvent(int mode, int event) {
        raceMode = mode;
        eventIndex = (byte) event;
        applyCarStats();
    }

    /**
     * In career mode the stats come from the car's upgrade levels, otherwise from its base levels;
     * both count from 1, so each is reduced by 1 to index the stat tables. Gear ratios and speeds
     * are scaled on copies because the scaling happens in place; the shift points are shared with
     * the car table unscaled.
     */
    public final void applyCarStats() {
        curMass = carMasses[currentCar];
        curDrag = carDrags[currentCar];
        curSteering = carSteering[currentCar];
        curDownforce = carDownforces[currentCar];
        curGearShifts = gearShifts[currentCar];
        curGearRatios = copyInts(gearRatios[currentCar]);
        curGearSpeeds = copyInts(gearSpeeds[currentCar]);
        if (isCareerMode()) {
            curHandling = ConstantTables.handlingValues[currentLevel(2)];
            curTopSpeed = ConstantTables.bodySpeeds[currentLevel(4)];
            curAccel = ConstantTables.bodyAccels[currentLevel(4)];
            curGrip = ConstantTables.bodyGrips[currentLevel(4)];
            curBrake = ConstantTables.bodyBrakes[currentLevel(4)];
            int ratioScale = ConstantTables.gearboxScales[currentLevel(1)];
            int speedScale = ConstantTables.engineScales[currentLevel(0)];
            byte gears = currentGearCount();
            for (int gear = 0; gear < gears; gear++) {
                curGearRatios[gear] = FixedMath.mul(curGearRatios[gear], ratioScale);
                curGearSpeeds[gear] = FixedMath.mul(curGearSpeeds[gear], speedScale);
            }

            curNitro = ConstantTables.nitroValues[currentLevel(3)];
            return;
        }
        curHandling = ConstantTables.handlingValues[baseHandling[currentCar] - 1];
        curTopSpeed = getTopSpeed();
        curAccel = ConstantTables.bodyAccels[baseBody[currentCar] - 1];
        curGrip = ConstantTables.bodyGrips[baseBody[currentCar] - 1];
        curBrake = ConstantTables.bodyBrakes[baseBody[currentCar] - 1];
        int ratioScale = ConstantTables.gearboxScales[baseGearbox[currentCar] - 1];
        int speedScale = ConstantTables.engineScales[baseEngine[currentCar] - 1];
        byte gears = currentGearCount();
        for (int gear = 0; gear < gears; gear++) {
            curGearRatios[gear] = FixedMath.mul(curGearRatios[gear], ratioScale);
            curGearSpeeds[gear] = FixedMath.mul(curGearSpeeds[gear], speedScale);
        }

        curNitro = ConstantTables.nitroValues[baseNitro[currentCar] - 1];
    }

    public final int getCurNitro() {
        return curNitro;
    }

    public final int getCurBrake() {
        return curBrake;
    }

    public final int getCurAccel() {
        return curAccel;
    }

    public final int getCurMass() {
        return curMass;
    }

    public final int getCurDrag() {
        return curDrag;
    }

    public final int getCurSteering() {
        return curSteering;
    }

    public final int getCurDownforce() {
        return curDownforce;
    }

    public final int[] getCurGearRatios() {
        return curGearRatios;
    }

    public final int[] getCurGearShifts() {
        return curGearShifts;
    }

    public final int[] getCurGearSpeeds() {
        return curGearSpeeds;
    }

    public final int getCurHandling() {
        return curHandling;
    }

    public final int getCurTopSpeed() {
        return curTopSpeed;
    }

    public final int getCurGrip() {
        return curGrip;
    }

    /**
     * Upgrade level of the current car minus 1, ready to index the stat tables: level 3 reads
     * entry 2.
     */
    private int currentLevel(int category) {
        return carLevels[currentCar][category] - 1;
    }

    /**
     * A car whose engine level is 0 or below gets 65536, the neutral scale.
     */
    public static int engineScaleOf(int unused, int car) {
        int level;
        if ((level = carLevels[car][0] - 1) >= 0) {
            return ConstantTables.engineScales[level];
        } else {
            return 65536;
        }
    }

    public static int getPoints() {
        return points;
    }

    /**
     * Points are a byte, so 120 plus 10 wraps to -126.
     */
    public static void addPoints(int amount) {
        points += amount;
    }

    public final int getRewardCarTotal() {
        return rewardCarTotal;
    }

    public final boolean isCareerMode() {
        if (raceMode == 3) {
            return true;
        } else {
            return false;
        }
    }

    public final int getRaceMode() {
        return raceMode;
    }

    public final boolean isQuickRace() {
        if (raceMode == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final byte getEventIndex() {
        return eventIndex;
    }

    /**
     * Events 0 to 6 are the tier headers.
     */
    public final boolean isTierEvent() {
        if (eventIndex < 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A tier header is its own tier; other events take the parent tier stored for them.
     */
    public final byte currentTier() {
        byte tier;
        if (eventIndex >= 7) {
            tier = (byte) parentTiers[eventIndex];
        } else {
            tier = eventIndex;
        }
        return tier;
    }

    /**
     * Sets the track from the event, stops any playing music, and lets the action tree schedule
     * the race scene at state 28.
     */
    public final void startEvent(int event) {
        currentTrack = eventTracks[event];
        endMusic(false);
        tree.scheduleScreen(1, 28);
    }

    public static void postRotate(Transform transform, int angle, int x, int y, int z) {
        transform.postRotate(FixedMath.toFloat(angle), FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void postTranslate(Transform transform, int x, int y, int z) {
        transform.postTranslate(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void postScale(Transform transform, int x, int y, int z) {
        transform.postScale(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    /**
     * Converts all four components, w included, through the shared scratch vector, so the point
     * should carry its w.
     */
    public static void transformPoint(Transform transform, int point[]) {
        float vector[] = TMP_VECTOR;
        for (int k = 0; k < 4; k++) {
            vector[k] = FixedMath.toFloat(point[k]);
        }

        transform.transform(vector);
        for (int k = 0; k < 4; k++) {
            point[k] = FixedMath.toFixed(vector[k]);
        }

    }

    /**
     * Applies the same scale to all three axes; unlike setScaleF, a null node is not allowed here.
     */
    public static void setScale(Transformable transformable, int scale) {
        float value = FixedMath.toFloat(scale);
        transformable.setScale(value, value, value);
    }

    public static void setScaleF(Transformable transformable, float scale) {
        if (transformable != null) {
            transformable.setScale(scale, scale, scale);
        }
    }

    public static void setDefaultScale(Transformable transformable) {
        if (transformable != null) {
            transformable.setScale(0.1F, 0.1F, 0.1F);
        }
    }

    /**
     * The axis is (x, y, 0), so (0, 65536) turns about y and (65536, 0) about x.
     */
    public static void setOrientation(Transformable transformable, int angle, int x, int y) {
        transformable.setOrientation(FixedMath.toFloat(angle), FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(0));
    }

    public static void setTranslation(Transformable transformable, int x, int y, int z) {
        transformable.setTranslation(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void setPerspective(Camera camera, int fov, int aspect, int near, int far) {
        camera.setPerspective(FixedMath.toFloat(fov), FixedMath.toFloat(aspect), FixedMath.toFloat(near), FixedMath.toFloat(far));
    }

    public static void transformTo(Node node, Node target, int point[]) {
        Transform transform = TMP_TRANSFORM;
        node.getTransformTo(target, transform);
        transformPoint(transform, point);
    }

    /**
     * Walks groups recursively and changes the first appearance of each mesh. An appearance is
     * created only when an image is given; an existing texture gets the new image or is removed
     * for null, and a new texture uses blending 228, which is Texture2D.FUNC_REPLACE.
     */
    public static void setTexture(Node node, Image2D image) {
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            Appearance appearance;
            if ((appearance = mesh.getAppearance(0)) == null && image != null) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            if (appearance != null) {
                Texture2D texture;
                if ((texture = appearance.getTexture(0)) == null) {
                    if (image != null) {
                        texture = new Texture2D(image);
                        texture.setBlending(228);
                        appearance.setTexture(0, texture);
                    }
                } else if (image == null) {
                    appearance.setTexture(0, null);
                } else {
                    texture.setImage(image);
                }
            }
        } else if (node instanceof Group) {
            Group group = (Group) node;
            int children = group.getChildCount();
            for (int k = 0; k < children; k++) {
                setTexture(group.getChild(k), image);
            }

        }
    }

    // Flags: 1 overlay layer, 2 perspective correction, 4 own copies and reversed winding,
    // 8 alpha setup from the blending mode, 16 with 2 flips the winding.
    public static void setupAppearance(Node node, int flags) {
        Mesh mesh = null;
        if (node instanceof Mesh) {
            mesh = (Mesh) node;
        }
        if (mesh != null) {
            Appearance appearance = mesh.getAppearance(0);
            // Flag 4 duplicates the appearance and polygon mode, so meshes that share them keep
            // their own settings.
            if ((flags & 4) != 0 && appearance != null) {
                appearance = (Appearance) appearance.duplicate();
                mesh.setAppearance(0, appearance);
            } else if (appearance == null && (flags & 0xf) != 0) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            CompositingMode compositing = null;
            if (appearance != null) {
                compositing = appearance.getCompositingMode();
            }
            // A compositing mode is created only for flags 1 or 8, and a polygon mode for flags 1,
            // 2 or 4.
            if (compositing == null && (flags & 9) != 0) {
                compositing = new CompositingMode();
                appearance.setCompositingMode(compositing);
            }
            PolygonMode polygon = null;
            if (appearance != null) {
                polygon = appearance.getPolygonMode();
            }
            if ((flags & 4) != 0 && polygon != null) {
                polygon = (PolygonMode) polygon.duplicate();
                appearance.setPolygonMode(polygon);
            }
            if (polygon == null && (flags & 7) != 0) {
                polygon = new PolygonMode();
                appearance.setPolygonMode(polygon);
            }
            if ((flags & 1) != 0) {
                appearance.setLayer(1);
                compositing.setDepthTestEnable(true);
                compositing.setDepthWriteEnable(false);
            }
            if ((flags & 2) != 0) {
                polygon.setPerspectiveCorrectionEnable(true);
            }
            if ((flags & 4) != 0) {
                // 169 is PolygonMode.WINDING_CW and 168 WINDING_CCW.
                polygon.setWinding(169);
            }
            if ((flags & 2) != 0 && (flags & 0x10) != 0) {
                if ((flags & 4) != 0) {
                    polygon.setWinding(168);
                } else {
                    polygon.setWinding(169);
                }
            }
            if ((flags & 8) != 0) {
                // With flag 8, ALPHA_ADD (65) and MODULATE (66) blending get no alpha cut, depth
                // test without depth writes, and layer 2 so they draw after the rest; ALPHA (64)
                // gets an alpha threshold of 1.
                if (compositing != null && (compositing.getBlending() == 65 || compositing.getBlending() == 66)) {
                    compositing.setAlphaThreshold(0.0F);
                    compositing.setDepthTestEnable(true);
                    compositing.setDepthWriteEnable(false);
                    appearance.setLayer(2);
                } else if (compositing != null && compositing.getBlending() == 64) {
                    compositing.setAlphaThreshold(1.0F);
                }
            }
        } else if (node instanceof Group) {
            Group group = (Group) node;
            int children = group.getChildCount();
            for (int k = 0; k < children; k++) {
                setupAppearance(group.getChild(k), flags);
            }

        }
    }

    /**
     * Removes the node from its parent when it has one and returns it, so it can be added
     * elsewhere.
     */
    public static Node detach(Node node) {
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }
        return node;
    }

    /**
     * Builds a camera transform from fixed-point eye and target, scaled by 1/65536. The side axis
     * lies in the horizontal plane, (-fz, 0, fx) normalised, and up is derived from side and
     * forward. The rotation times the translation by minus the eye is the view matrix, and
     * inverting it gives the camera's own transform. Eye and target must differ and must not lie
     * straight above each other, or a normalising division is by zero.
     */
    public static void lookAt(Transform transform, int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ) {
        if (transform == null) {
            return;
        }
        float ex = eyeX * 1.5258789e-05F;
        float ey = eyeY * 1.5258789e-05F;
        float ez = eyeZ * 1.5258789e-05F;
        float dx = (targetX - eyeX) * 1.5258789e-05F;
        float dy = (targetY - eyeY) * 1.5258789e-05F;
        float dz = (targetZ - eyeZ) * 1.5258789e-05F;
        float inverse = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float fx = dx * inverse;
        float fy = dy * inverse;
        float fz;
        float negZ = -(fz = dz * inverse);
        float sideInverse = 1.0F / (float) Math.sqrt(negZ * negZ + fx * fx);
        float sx = negZ * sideInverse;
        float sz;
        float ux = -((sz = fx * sideInverse) * fy);
        float uy = sz * fx - sx * fz;
        float uz = sx * fy;
        float matrix[];
        (matrix = TMP_MATRIX)[0] = sx;
        matrix[1] = 0.0F;
        matrix[2] = sz;
        matrix[3] = 0.0F;
        matrix[4] = ux;
        matrix[5] = uy;
        matrix[6] = uz;
        matrix[7] = 0.0F;
        matrix[8] = -fx;
        matrix[9] = -fy;
        matrix[10] = -fz;
        matrix[11] = 0.0F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
        transform.set(matrix);
        transform.postTranslate(-ex, -ey, -ez);
        transform.invert();
    }

    /**
     * The result is the camera's projection times the inverse of its transform, mapping world
     * points to clip space.
     */
    public static void viewProjection(Camera camera, Transform cameraTransform, Transform result) {
        camera.getProjection(result);
        Transform view;
        (view = TMP_VIEW).set(cameraTransform);
        view.invert();
        result.postMultiply(view);
    }

    /**
     * Transforms a fixed-point point and maps it to pixels with the origin at the canvas centre
     * and y pointing down, so a point that lands at x 0 and y 0 maps to (width / 2, height / 2). A
     * point with w at or below 0 is behind the camera and gets Integer.MAX_VALUE for both
     * coordinates.
     */
    public static void project(int screen[], int point[], int width, int height, Transform transform) {
        float vector[] = TMP_VECTOR;
        vector[0] = point[0] * 1.5258789e-05F;
        vector[1] = point[1] * 1.5258789e-05F;
        vector[2] = point[2] * 1.5258789e-05F;
        vector[3] = 1.0F;
        transform.transform(vector);
        float w;
        if ((w = vector[3] * 1.5F) > 0.0F) {
            float inverse = 1.0F / w;
            float px = vector[0] * inverse;
            float py = vector[1] * inverse;
            float sx = px * 0.8F;
            float sy = py * -0.8F;
            screen[0] = (int) (sx * width + (width >> 1));
            screen[1] = (int) (sy * height + (height >> 1));
        } else {
            screen[0] = Integer.MAX_VALUE;
            screen[1] = Integer.MAX_VALUE;
        }
    }

    /**
     * Handles Mesh and Group only. A mesh copy shares the vertex buffer, index buffers and
     * appearances of the source, while groups are copied child by child. The user id, translation,
     * orientation, scale and animation tracks are copied onto the new node.
     */
    private static Node cloneNode(Node node) {
        Object copy = null;
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            VertexBuffer vertices = mesh.getVertexBuffer();
            int submeshes = mesh.getSubmeshCount();
            IndexBuffer indices[] = new IndexBuffer[submeshes];
            Appearance appearances[] = new Appearance[submeshes];
            for (int k = 0; k < submeshes; k++) {
                indices[k] = mesh.getIndexBuffer(k);
                appearances[k] = mesh.getAppearance(k);
            }

            copy = new Mesh(vertices, indices, appearances);
        } else if (node instanceof Group) {
            Group group = new Group();
            Group source = (Group) node;
            int children = source.getChildCount();
            for (int k = 0; k < children; k++) {
                group.addChild(cloneNode(source.getChild(k)));
            }

            copy = group;
        }
        ((Object3D) copy).setUserID(node.getUserID());
        float vector[] = TMP_VECTOR;
        node.getTranslation(vector);
        ((Transformable) copy).setTranslation(vector[0], vector[1], vector[2]);
        node.getOrientation(vector);
        ((Transformable) copy).setOrientation(vector[0], vector[1], vector[2], vector[3]);
        node.getScale(vector);
        ((Transformable) copy).setScale(vector[0], vector[1], vector[2]);
        int tracks = node.getAnimationTrackCount();
        for (int k = 0; k < tracks; k++) {
            ((Object3D) copy).addAnimationTrack(node.getAnimationTrack(k));
        }

        return (Node) copy;
    }

    /**
     * Six fixed ids give 16, a car texture gives 1, an id that owns a car model's part gives 2,
     * and anything else gives 5. The part table is indexed by the model's second byte, so model
     * 0x0305 reads entry 3.
     */
    public final int itemKind(int item) {
        if (item == 77 || item == 47 || item == 73 || item == 75 || item == 3 || item == 2) {
            return 16;
        }
        if (indexOfShortFrom(item, carTextures, 0) != -1) {
            return 1;
        }
        for (int car = 0; car < carModels.length; car++) {
            short model = carModels[car];
            if (PartTables.partOwners[model >> 8 & 0xff] == item) {
                return 2;
            }
        }

        return 5;
    }

    /**
     * Negative indexes are ignored. Java masks the shift count to 5 bits, so index 32 sets bit 0.
     * Every event that was unavailable and now passes isAvailable is marked available and listed
     * in openedEvents, replacing the previous list. A header event below 7 also becomes
     * GameScene.openedRegion, the last such one winning.
     */
    public final void unlock(int index) {
        if (index >= 0) {
            unlockMask |= 1 << index;
            int count = 0;
            for (int event = 0; event < eventCount; event++) {
                if (!available[event] && isAvailable(event)) {
                    count++;
                }
            }

            if (count > 0) {
                openedEvents = new int[count];
                int next = 0;
                for (int event = 0; event < eventCount; event++) {
                    if (!available[event] && isAvailable(event)) {
                        available[event] = true;
                        openedEvents[next++] = event;
                        if (event < 7) {
                            GameScene.openedRegion = event;
                        }
                    }
                }

            }
        }
    }

    public final boolean isUnlocked(int index) {
        if ((unlockMask & 1 << index) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses event numbers as bit indexes and returns the first one whose bit is clear, or -1.
     */
    public final int firstLocked() {
        for (int event = 0; event < eventCount; event++) {
            if (!isUnlocked(event)) {
                return event;
            }
        }

        return -1;
    }

    /**
     * Threshold per tier 0 to 6; other tiers give -1.
     */
    public static byte tierThreshold(int tier) {
        if (tier < 7 && tier >= 0) {
            return ConstantTables.tierThresholds[tier];
        } else {
            return -1;
        }
    }

    public final boolean hasSeenIntro() {
        return introSeen;
    }

    public final void markIntroSeen() {
        introSeen = true;
    }

    /**
     * An event with requirement -1 is always available; otherwise its requirement bit must be set
     * in unlockMask.
     */
    public final boolean isAvailable(int event) {
        int requirement;
        if ((requirement = unlockRequirements[event]) != -1 && !isUnlocked(requirement)) {
            return false;
        } else {
            return true;
        }
    }

    private void refreshAvailable() {
        available = new boolean[eventCount];
        for (int event = 0; event < eventCount; event++) {
            available[event] = isAvailable(event);
        }

    }

    public final int[] getOpenedEvents() {
        return openedEvents;
    }

    public final void clearOpenedEvents() {
        openedEvents = null;
    }

    public final TextBuffer menuText(int item) {
        switch (item) {
        case 17:
            return strings.getText(66);

        case 18:
            return strings.getText(69);
        }
        return new TextBuffer("XXX");
    }

    /**
     * Fills or returns the text for a menu item id; unknown ids give a new "XXX" buffer. Some
     * items return a shared text from strings instead of out.
     */
    public final TextBuffer menuValue(int item, TextBuffer out) {
        switch (item) {
        case 1:
            switch (soundMode) {
            case 0:
                return strings.getText(9);

            case 1:
                return strings.getText(14);

            case 2:
                return strings.getText(15);
            }
            return strings.getText(9);

        case 2:
            if (vibrationOn) {
                return strings.getText(10);
            } else {
                return strings.getText(9);
            }

        case 5:
            return out.append(new StringBuffer().append(helpPage + 1).append("/").append(helpPageCount()).toString());

        case 7: {
            return strings.getText(typeName(eventTypes[eventIndex]));
        }

        case 8:
            if (isCareerMode()) {
                // Bonus and earned stars together, so 2 gives two full stars and one empty.
                byte stars = (byte) (bonusStars + starsEarned);
                switch (stars) {
                case 1:
                    out.append(FULL_STAR);
                    out.append(EMPTY_STAR);
                    out.append(EMPTY_STAR);
                    break;

                case 2:
                    out.append(FULL_STAR);
                    out.append(FULL_STAR);
                    out.append(EMPTY_STAR);
                    break;

                case 3:
                    out.append(FULL_STAR);
                    out.append(FULL_STAR);
                    out.append(FULL_STAR);
                    break;

                default:
                    out.append(EMPTY_STAR);
                    out.append(EMPTY_STAR);
                    out.append(EMPTY_STAR);
                    break;
                }
            }
            return out;

        case 24:
            return strings.getText(46);

        case 28: {
            switch (eventTypes[eventIndex]) {
            case 6:
                out.append(" ");
                return out;

            case 1:
                out.append(strings.getText(214));
                return out;

            case 0:
            case 2:
            case 3:
            case 4:
            case 7:
                out.append(strings.getText(194));
                return out;
            }
            break;
        }

        case 29: {
            switch (eventTypes[eventIndex]) {
            case 6:
                out.append(" ");
                return out;

            case 1:
                out.append(LevelScene.racerScores[0]);
                return out;

            case 0:
            case 2:
            case 3:
            case 4:
            case 7: {
                // 83450 ms gives 0 hours, 1 minute, 23 seconds and 4 tenths, written "01", text 2,
                // "23", text 4, "4". Minutes and seconds below 10 get a leading zero, and hours
                // appear only when above 0.
                int time = raceTime;
                if (time == -1) {
                    out.append(strings.getText(6));
                } else {
                    boolean negative = false;
                    if (time < 0) {
                        time = -time;
                        negative = true;
                    }
                    int seconds;
                    int minutes;
                    int hours = (minutes = (seconds = time / 1000) / 60) / 60;
                    int millis = time % 1000;
                    int sec = seconds % 60;
                    int min = minutes % 60;
                    int tenths = millis / 100;
                    TextBuffer scratch = strings.newBuffer();
                    out.setLength(0);
                    if (negative) {
                        out.setCharAt(0, '-');
                        out.setLength(1);
                    }
                    if (hours > 0) {
                        formatNumber(hours, false, scratch);
                        if (scratch.length() == 1) {
                            out.setCharAt(out.length(), '0');
                            out.setLength(out.length() + 1);
                        }
                        out.append(scratch);
                        out.setCharAt(out.length(), ':');
                        out.setLength(out.length() + 1);
                    }
                    formatNumber(min, false, scratch);
                    if (scratch.length() == 1) {
                        out.setCharAt(out.length(), '0');
                        out.setLength(out.length() + 1);
                    }
                    out.append(scratch);
                    out.append(strings.getText(2));
                    formatNumber(sec, false, scratch);
                    if (scratch.length() == 1) {
                        out.setCharAt(out.length(), '0');
                        out.setLength(out.length() + 1);
                    }
                    out.append(scratch);
                    formatNumber(tenths, false, scratch);
                    out.append(strings.getText(4));
                    int digits;
                    if ((digits = scratch.length()) <= 0) {
                        int pad;
                        for (pad = 0; pad + digits <= 0; pad++) {
                            out.setCharAt(out.length() + pad, '0');
                        }

                        out.setLength(out.length() + pad);
                    }
                    out.append(scratch);
                }
                return out;
            }
            }
            out.append(" ");
            return out;
        }

        case 33: {
            // The race scene must be the active screen, since the outcome comes from it.
            byte outcome = (screen instanceof LevelScene ? (LevelScene) screen : null).getOutcome();
            switch (eventTypes[eventIndex]) {
            case 7:
                if (outcome == 0) {
                    out.append(strings.getText(196));
                } else {
                    out.append(strings.getText(195));
                }
                return out;

            case 4:
                if (outcome == 0) {
                    out.append(strings.getText(197));
                } else {
                    out.append(strings.getText(198));
                }
                return out;

            case 3:
                if (outcome == 0) {
                    out.append(strings.getText(250));
                } else {
                    out.append(strings.getText(258));
                }
                return out;

            case 6:
                if (outcome == 0) {
                    out.append(strings.getText(199));
                } else {
                    out.append(strings.getText(200));
                }
                return out;

            default:
                out.append(" ");
                return out;
            }
        }

        case 37: {
            // Returned as a new buffer; out is left untouched.
            int remaining = 100 - penalty - starsEarned;
            return new TextBuffer(String.valueOf(remaining));
        }

        case 40:
            if (isTierEvent()) {
                out.append(" ");
            } else {
                out.append(strings.getText(classText(rewardCarClasses[eventIndex][LevelScene.firstReward])));
            }
            return out;

        case 41:
            if (isTierEvent()) {
                out.append(" ");
            } else if (rewardCars[eventIndex].length > 1) {
                if (LevelScene.rewardCount > 1) {
                    out.append(strings.getText(classText(rewardCarClasses[eventIndex][1])));
                } else {
                    out.append(" ");
                }
            } else {
                out.append(" ");
            }
            return out;

        case 42:
            out.append(FULL_STAR);
            return out;

        case 43:
            if (isTierEvent()) {
                out.append(strings.getText(202));
            } else {
                out.append(" ");
            }
            return out;

        case 44:
            if (isTierEvent()) {
                out.append(" ");
            } else if (rewardCars[eventIndex].length > 0) {
                out.append(strings.getText(234));
            } else {
                out.append(" ");
            }
            return out;

        case 45:
            if (isTierEvent()) {
                out.append(" ");
            } else if (rewardCars[eventIndex].length > 1) {
                if (LevelScene.rewardCount > 1) {
                    out.append(strings.getText(234));
                } else {
                    out.append(" ");
                }
            } else {
                out.append(" ");
            }
            return out;

        case 51:
            if (isTierEvent()) {
                out.append(strings.getText(ConstantTables.tierNames[eventIndex]));
            } else {
                out.append(" ");
            }
            return out;

        case 52:
            if (isTierEvent()) {
                out.append(" ");
            } else {
                out.append(strings.getText(getCarName(rewardCars[eventIndex][LevelScene.firstReward])));
            }
            return out;

        case 53:
            if (isTierEvent()) {
                out.append(" ");
            } else if (rewardCars[eventIndex].length > 1) {
                if (LevelScene.rewardCount > 1) {
                    out.append(strings.getText(getCarName(rewardCars[eventIndex][1])));
                } else {
                    out.append(" ");
                }
            } else {
                out.append(" ");
            }
            return out;

        case 58: {
            // Page p shows help entries 2p and 2p+1. In the race scene the first three pages are
            // general and the fourth takes the mode's pair at 6 plus twice the mode, so page 3 in
            // mode 2 reads entry 10 here and 11 for item 59. Mode 6 has no fourth page, and text
            // 22 fills anything past the table.
            int index = helpPage << 1;
            int text;
            if (screen instanceof LevelScene) {
                if (LevelScene.mode != 6) {
                    text = index < 6 ? ConstantTables.raceHelpTexts[index] : ConstantTables.raceHelpTexts[6 + (LevelScene.mode << 1)];
                } else if (index < 6) {
                    text = ConstantTables.raceHelpTexts[index];
                } else {
                    text = 22;
                }
            } else if (index < ConstantTables.helpTexts.length) {
                text = ConstantTables.helpTexts[index];
            } else {
                text = 22;
            }
            return out.append(strings.getText(text));
        }

        case 59: {
            int index = (helpPage << 1) + 1;
            int text;
            if (screen instanceof LevelScene) {
                if (LevelScene.mode != 6) {
                    text = index <= 6 ? ConstantTables.raceHelpTexts[index] : ConstantTables.raceHelpTexts[6 + (LevelScene.mode << 1) + 1];
                } else if (index <= 6) {
                    text = ConstantTables.raceHelpTexts[index];
                } else {
                    text = 22;
                }
            } else if (index < ConstantTables.helpTexts.length) {
                text = ConstantTables.helpTexts[index];
            } else {
                text = 22;
            }
            return out.append(strings.getText(text));
        }

        case 60:
            return Renderer.getString(19, null).withParam(instance.app.getAppProperty("MIDlet-Version"));

        case 61:
            return Renderer.getString(8, null);
        }
        return new TextBuffer("XXX");
    }

    public static void resetHelpPage() {
        helpPage = 0;
    }

    /**
     * Wraps in both directions over the page count: with four pages, stepping -1 from page 0 gives
     * (0 + 4 - 1) mod 4 = 3.
     */
    public final void scrollHelp(int step) {
        if (screen instanceof LevelScene) {
            if (LevelScene.mode == 6) {
                helpPage = ((helpPage + 3) + step) % 3;
            } else {
                helpPage = ((helpPage + 4) + step) % 4;
            }
        } else {
            helpPage = (helpPage + (ConstantTables.helpTexts.length >> 1) + step) % (ConstantTables.helpTexts.length >> 1);
        }
    }

    public final int helpPageCount() {
        if (screen instanceof LevelScene) {
            if (LevelScene.mode == 6) {
                return 3;
            } else {
                return 4;
            }
        } else {
            return ConstantTables.helpTexts.length >> 1;
        }
    }

    public final int getReturnNode() {
        return returnNode;
    }

    public final void setReturnNode(int node) {
        returnNode = node;
    }

    /**
     * Package-level accessors used from outside the class for the running flag, the suspended
     * flag, the repaint flag and the MIDlet.
     */
    static boolean runningOf(GameCanvas canvas) {
        return canvas.running;
    }

    static boolean suspendedOf(GameCanvas canvas) {
        return canvas.suspended;
    }

    static boolean isRepaintPending() {
        return repaintPending;
    }

    static boolean markRepaintPending() {
        repaintPending = true;
        return true;
    }

    static MonkeyApp appOf(GameCanvas canvas) {
        return canvas.app;
    }

    // ---- the race: spawn types, rivals ----

    // Spawn type (the type of a race object, also a level marker's type) to its traits, the bits
    // Car.hasFlag reads and LevelScene tests by value: 1 road vehicle, 2 traffic, 4 police,
    // 8 rival, 16 a race marker that is never an object (17 checkpoint, 18 gate, 23 start,
    // 24 finish; on a prop: an object LevelScene's rules treat as an item), 2^22 a bare node
    // holder, 2^31 bonus, 2^33 chases the player, 2^35 collides, 2^36 sign, 2^41 massive.
    // Types: 0 player, 3 rival, 4 police, 5 chopper, 6 parked car, 7 traffic, 8 oncoming
    // traffic, 9 and 10 traffic placed by the level, 11 roadside object, 12-15 signs, 19 and 30
    // props, 20 and 21 effects, 31 bonus, 32 route hazard, 33 ghost copy, 34 marker.
    private static final long[] TYPE_FLAGS = {
        1L | 1L << 35, 0, 0, 1L | 8L | 1L << 35,
        1L | 4L | 1L << 24 | 1L << 33 | 1L << 35, 0, 1L | 1L << 35, 1L | 2L | 1L << 35,
        1L | 2L | 1L << 35, 1L | 2L | 1L << 35, 1L | 2L | 1L << 35, 1L << 35,
        1L << 36 | 1L << 35, 1L << 36 | 1L << 35, 1L << 36 | 1L << 35, 1L << 36 | 1L << 35,
        0, 16L, 16L, 16L | 1L << 35,
        1L << 22, 1L << 22, 0, 16L,
        16L, 0, 0, 0,
        0, 0, 16L | 1L << 35, 16L | 1L << 31 | 1L << 35,
        1L | 1L << 41 | 1L << 35, 1L << 22, 1L << 22
    };

    /**
     * Types outside the table give 0, so they have no traits.
     */
    public static long getTypeFlags(int type) {
        if (type < 0 || type >= TYPE_FLAGS.length) {
            return 0;
        }
        return TYPE_FLAGS[type];
    }

    // A rival's id (objects.bin's first field): Car.getCharacterId, the id scripts and the
    // leaderboard know the rival by (0 is the player)
    public final int getOpponentId(int opponent) {
        return opponentIds[opponent];
    }

    // ---- the race screen's reads of events.bin, tracks.bin, objects.bin ----

    // The event's flags byte (events.bin, read by loadEvents into eventFlags): bit 0 the race is
    // a circuit (laps count when a car passes the line), bit 1 it runs from the start marker to
    // the finish marker (point to point), bit 2 the track is driven backwards, bit 3 it is
    // mirrored. LevelScene: the constructor (its flags), loadLevel.
    public final byte getEventFlags(int event) {
        return eventFlags[event];
    }

    // 1 when the event drives its track backwards (flags bit 2). LevelScene: loadLevel (path
    // widths and marker directions), initTrack (which track sections count as ahead).
    public final int reverseFlag(int event) {
        // Flags 12 has bits 2 and 3 set, so this and mirrorFlag both give 1.
        return eventFlags[event] >> 2 & 1;
    }

    // 1 when the event shows its track mirrored (flags bit 3). LevelScene: loadLevel (markers and
    // zone boxes), drawOverlay region 1 (the scene is drawn flipped).
    public final int mirrorFlag(int event) {
        return eventFlags[event] >> 3 & 1;
    }

    // The texture set of the event's track, an index into LevelData.textureIds: the byte of
    // tracks.bin kept in trackLaps. LevelScene: loadLevel.
    public final byte textureSlot(int event) {
        return trackLaps[eventTracks[event]];
    }

    // The current event's sky texture, a resource id (the skydome textures 82-84): the event's
    // weather byte. LevelScene: loading phase 9 (the skydome).
    public final int getSkyTexture() {
        return skyTextures[eventIndex];
    }

    // The name (text id) of the character with that id (objects.bin: id, model, skill, name,
    // speed); -1 when no row has it. LevelScene: drawOverlay region 17 (the leaderboards).
    public static short getNameId(int character) {
        // Uses the singleton, so create must have run; the search is linear over the opponent rows
        // and returns the first match.
        GameCanvas canvas = instance;
        for (int k = 0; k < canvas.opponentIds.length; k++) {
            if (canvas.opponentIds[k] == character) {
                return canvas.opponentNames[k];
            }
        }
        return -1;
    }
}
