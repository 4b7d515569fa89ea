/*
 * Runs a menu scene in three parts: a loader that builds resources over many frames and reports
 * progress in percent, a scrolling 2D region map that plays unlock animations and opens a ring of
 * events around the current tier, and a 3D car showroom drawn with M3G. update, onNodeEntered and
 * onNodeFinished branch on the action tree's current node, so each node gets its own per-frame
 * logic. paintScene and drawOverlay draw the layout regions the tree hands back. handleEvent
 * stores the pointer, paintScene turns a tap into key flags, and those flags are merged into the
 * next key event. selectedIndex is kept in step with the canvas's menuCursor and eventIndex. The
 * loading nodes 5 and 6 must have filled carNodes before nodes 11, 22 and 23 build the showroom
 * from it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene extends Scene {
    /**
     * Event or region index chosen on the map. Navigation commands copy it into canvas.menuCursor,
     * and mostly into canvas.eventIndex as well.
     */
    private int selectedIndex = 0;
    /**
     * Position in the pairs of GameCanvas.imageGroups during the image phase. It only moves past
     * an entry once that entry is skipped or loads, so an image that fails to load is retried on
     * later frames.
     */
    private int scanIndex;
    /**
     * loadedImages and imagesToLoad give the image phase's share of the progress bar. The count
     * covers only entries whose flag word has bit 2 set.
     */
    private int loadedImages;
    /**
     * Loading phase in percent. Below 10 sets things up, 10 to 60 loads images, 60 to 95 builds
     * models, 95 to 100 loads sounds, and 100 leaves the loading node. start() sets it back to 0.
     */
    private int loadProgress;
    private int imagesToLoad;
    /**
     * Number of model-building steps: eight fixed steps plus one per car. With 4 cars it is 12.
     */
    private int loadStepCount;
    private int loadStep;
    /**
     * While positive, image-phase frames only count it down by delta and load nothing.
     */
    private int waitTicks = 0;
    /**
     * Index, within the current race setup order, of the car on show. updateCamera slides the
     * camera by this index, so its steps must match the spacing used to place the cars.
     */
    private byte setupIndex = -1;
    /**
     * Car id on show. It drives the car name text, the stat bars and the lookup in cycleSelection.
     */
    private byte shownCar = -1;
    /**
     * Becomes true on the second updateCamera call, through cameraPlaced. Until then drawOverlay
     * leaves the group scene and the single car's parts unrendered.
     */
    private boolean cameraReady = false;
    private Camera camera;
    private Transform cameraTransform;
    /**
     * Node arrays of the cars in the group showroom, one per allowed car. Once this is non-null,
     * nodes 22 and 23 run updateCamera every frame.
     */
    private Node[][] groupCarNodes;
    private Node[] singleCarNodes;
    private Node groupStageNode;
    private Node singleStageNode;
    private World world = null;
    private Transform mirrorTransform;
    private Transform flipTransform;
    /**
     * Orbit angle in FixedMath units. It only advances in race mode 2 and is wrapped on every
     * update.
     */
    private int cameraAngle;
    /**
     * Six camera values, built up by loadCameraPose and updateCamera. The first three and last
     * three are passed to GameCanvas.lookAt as two points, each value shifted left by 3.
     */
    private int[] cameraParams;
    /**
     * The viewport values are written by setupCamera and read by drawOverlay. They are static, so
     * they hold whatever the last setupCamera call set.
     */
    private static int viewportTop;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int viewportAspect;
    /**
     * Runs the scene's scripts each frame on nodes 24 to 26. Those nodes wait on cutsceneOn, which
     * script opcode 8 changes in handleCommand.
     */
    private ScriptRunner scriptRunner = new ScriptRunner(null, this);
    private int canvasWidth = canvas.screenWidth();
    private int canvasHeight = canvas.screenHeight();
    /**
     * Angle in degrees and radius in pixels used by drawOverlay region 20 to place the red arrow.
     */
    private static int arrowAngle = 60;
    private short arrowRadius = 20;
    /**
     * Map scroll, eased one eighth of the way toward cursorX and cursorY on each updateMap call.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Horizontal jitter added to the map while shaking is set.
     */
    private int shakeX;
    private int cursorX;
    private int cursorY;
    /**
     * Milliseconds since the cursor last moved. centerOnSelection starts it at 200; the other
     * cursor moves start it at 0.
     */
    private int cursorTimer;
    private Emitter effectFlash = new Emitter();
    private Emitter highlightEffect = new Emitter();
    private Emitter ringEffect = new Emitter();
    private Emitter pathEffect = new Emitter();
    private Emitter pathTrailEffect = new Emitter();
    /**
     * State of each of up to five ring slots. 1 paints ringEffect at the slot, 3 paints the event
     * icon, and any other value draws nothing.
     */
    private int[] effectStates = new int[5];
    /**
     * Map animation state. 0 is idle, 1 reveals ring slots, 2 flashes, 3 holds, 4 shrinks the
     * ring, 5 pauses, 6 walks the new route, 7 plays the path effect and 8 is done. runCommand
     * ignores commands in states 1 to 7.
     */
    private int mapState;
    private int stateTicks;
    /**
     * Ring slot being revealed in state 1.
     */
    private int stepIndex;
    /**
     * moveStep picks one of the three route segments, 0 to 2. moveTicks counts pixels walked along
     * that segment.
     */
    private int moveTicks;
    private int moveStep;
    /**
     * Ring view animation on node 27. 1 grows the ring to radius 38, 2 holds it open, 3 shrinks it
     * and then returns to the map node 25.
     */
    private int ringState;
    /**
     * The index is randomBetween(0, 3) shifted left by one, so only even entries are read. Results
     * 0 through 3 give -2, 0, 2 and 0.
     */
    private static final int[] shakeOffsets = new int[] {
            -2, -1, 0, 1, 2, 1, 0, -1
    };
    private boolean shaking;
    /**
     * Distance in pixels from the region centre to the ring slots. It runs from 7 (closed) to 38
     * (open).
     */
    private int ringRadius;
    /**
     * First event index of the current tier, set by resetRing. drawRing and the ring tap test
     * count slots from it.
     */
    private static int ringStart = 0;
    /**
     * Set by command 24 and used up by command 10, where it decides between a fresh career start
     * and going back. Entering node 10 clears it.
     */
    private boolean newCareerPending;
    /**
     * Blocks map navigation and confirm commands while the cursor follows a new route. Set in map
     * state 6 and cleared in state 8 or by centerOnSelection.
     */
    private boolean busy;
    /**
     * Region whose unlock is being animated, or -1 for none. routePoints(openedRegion - 1) is read
     * in map states 6 and 7, so the value must be at least 1 by then. State 8 sets it back to -1.
     */
    public static int openedRegion = -1;
    /**
     * Set and cleared by script opcode 8. Nodes 24 and 26 keep running their script until it is
     * false.
     */
    private static boolean cutsceneOn = false;
    /**
     * Last music track started. resume() plays it again unless the tree is on node 19.
     */
    private int musicTrack;
    /**
     * Built in load step 6. Every car built afterwards receives both nodes through buildCar.
     */
    private Node shadowNode;
    private Node lightBeamNode;
    /**
     * Car node arrays indexed by car slot and filled by the model-loading steps. The showroom code
     * reads entries 0, 1, 4 to 12 and 27 from each array.
     */
    private Node[][] carNodes;
    /**
     * Per-car flags. The showroom code sets both to false whenever a car's texture is reapplied,
     * and selectInGroup treats slotFlags2 as a reason to restart the layout animations.
     */
    private boolean[] slotFlags;
    private boolean[] slotFlags2;
    /**
     * Each pose holds six values: eye x, y, z, then target x, y, z, as consumed by updateCamera.
     * Pose 4 is the default and pose 5 is used in race mode 2.
     */
    private static final int[][] cameraPoses = new int[][] {
            {
                    72089, 6553, 0, 0, 6553, 0
            },
            {
                    34078, 7864, 38010, 0, 3276, -6553
            },
            {
                    -19005, 7864, 26214, 16384, -3932, -19660
            },
            {
                    -29491, 6553, -42598, -6553, 4587, -30801
            },
            {
                    -26214, 16384, 52428, 3276, 13107, 0
            },
            {
                    -29491, 18350, 29491, 0, 3276, 0
            }
    };
    /**
     * Set by the first updateCamera call. The next call turns it into cameraReady.
     */
    private boolean cameraPlaced;
    /**
     * Shared scratch output for FixedMath.rotate. Entry 0 receives the rotated x value and entry 1
     * the rotated z value.
     */
    private static final int[] rotated = new int[2];
    private int[] openedEvents;
    /**
     * Last pointer press in screen pixels, or -1 when no press is pending. A tap that gets handled
     * sets it back to -1 so it fires only once.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Key bits collected from taps and soft-key hits. handleEvent ORs them into the next type-0
     * event and then clears them.
     */
    private int hitFlags;
    /**
     * Milliseconds left of the wait started by startWait. When it runs out while waiting is true,
     * the tree's state is cleared; isPaused reports waiting.
     */
    private int waitMs;
    private boolean waiting;
    /**
     * Car index queued by cycleSelection, or -1. moveDir holds the sign of the step and picks the
     * tree animation.
     */
    private int pendingMove;
    private int moveDir;
    /**
     * Quick-race choice: a region index below unlockedCount() and a type index below
     * getTierTypeCount(quickRegion). quickRegionTexts maps the region to its text id.
     */
    private int quickRegion;
    private int quickTypeIndex;
    private short[] quickRegionTexts;

    public GameScene(GameCanvas canvas, Listener listener, ActionTree tree, Spawn layouts) {
        super(canvas, listener, tree, layouts);
        this.mapState = 0;
        this.stateTicks = 0;
        this.stepIndex = 0;
        this.moveTicks = 0;
        this.moveStep = 0;
        this.ringState = 0;
        this.shaking = false;
        this.ringRadius = 7;
        this.musicTrack = -1;
        this.cameraPlaced = false;
        this.pointerX = -1;
        this.pointerY = -1;
        this.hitFlags = 0;
        this.pendingMove = -1;
        this.moveDir = 0;
        this.quickRegion = 0;
        this.quickTypeIndex = 0;
        this.quickRegionTexts = new short[] {
                278, 279, 280, 281, 282, 283, 284
        };
    }

    public final void start() {
        // Only the progress value is reset, so the next frame on a loading node starts again from
        // the setup branch.
        this.loadProgress = 0;
    }

    public final void pause() {
        this.canvas.stopMusic();
    }

    public final void resume() {
        // The node is read before the sleep, so the check below uses the node that was current
        // when the scene came back.
        int cursor = this.tree.cursor;

        try {
            // Waits half a second before restarting music. An interrupt or any other exception
            // just skips the rest of the wait.
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }

        if (cursor != 19) {
            this.canvas.playMusic(this.musicTrack);
        }
    }

    public final void dispose() {
        // Frees what the loading nodes set up: loader groups 2, 1 and 5, the image group selected
        // with flag 2, and sound banks 2, 0 and 1 (the same banks loadSound filled). The canvas is
        // then asked for a garbage collection.
        ModelSource loader = canvas.getLoader();
        loader.release(2);
        loader.release(1);
        loader.release(5);
        GameCanvas.releaseImages(2L, 0);
        canvas.unloadSound(2);
        canvas.unloadSound(0);
        canvas.unloadSound(1);
        canvas.scheduleGc(false);
    }

    public final void update(int delta) {
        try {
            // The tree is advanced first, so the node checks below see this frame's node.
            this.tree.tick(delta);
            if (this.waitMs > 0) {
                this.waitMs -= delta;
                // Only a wait started with waiting set to true clears the tree's state. A wait
                // from onNodeFinished just runs out.
                if (this.waitMs <= 0 && this.waiting) {
                    this.tree.clearState();
                    this.waiting = false;
                }
            }

            switch (this.tree.cursor) {
                case 5:
                case 6: {
                    // resources are loaded a little at a time; loadProgress is the progress in percent
                    ModelSource loader = canvas.getLoader();

                    // Each loading frame sleeps 10 ms and yields, so other threads get time
                    // between steps.
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignored) {
                    }

                    Thread.yield();
                    // Setup step. It counts the images flagged with bit 2 (imageGroups stores id
                    // and flag pairs, hence the shift by one), sizes the per-car arrays, and
                    // returns so that loading starts on the next frame.
                    if (this.loadProgress < 10) {
                        canvas.loadAnimations(2);
                        this.loadedImages = 0;
                        this.imagesToLoad = 0;
                        this.scanIndex = 0;

                        for (int i = 0; i < canvas.preloadCount; ++i) {
                            if ((GameCanvas.imageGroups[(i << 1) + 1] & 2L) != 0L) {
                                ++this.imagesToLoad;
                            }
                        }

                        int count = canvas.getCarCount();
                        this.carNodes = new Node[count][];
                        this.slotFlags2 = new boolean[count];
                        this.slotFlags = new boolean[count];
                        // For example, 4 cars give 12 steps: eight fixed ones numbered 0 to 7 and
                        // car steps 8 to 11.
                        this.loadStepCount = count + 8;
                        this.loadProgress = 10;
                        return;
                    }

                    // Image phase. Each frame scans forward until one image loads or the list
                    // ends, so at most one flagged image loads per frame.
                    if (this.loadProgress < 60) {
                        if (this.waitTicks > 0) {
                            this.waitTicks -= delta;
                            return;
                        }

                        int loaded = 0;

                        while (loaded <= 0 && this.scanIndex < canvas.preloadCount) {
                            int entry = this.scanIndex << 1;
                            int resourceId = (int) GameCanvas.imageGroups[entry];
                            long flags = GameCanvas.imageGroups[entry + 1];
                            boolean pending = false;
                            // Entries without bit 2 are stepped over. A flagged entry that fails
                            // to load keeps scanIndex where it is and ends this frame's scan, so
                            // it is tried again next frame.
                            if ((flags & 2L) != 0L) {
                                if (SpriteDraw.loadImage(loader, resourceId)) {
                                    ++loaded;
                                    ++this.loadedImages;
                                } else {
                                    pending = true;
                                }
                            }

                            if (!pending) {
                                ++this.scanIndex;
                                this.waitTicks = 0;
                            }
                        }

                        if (this.imagesToLoad > 0) {
                            // Maps images loaded to the range 10 to 60. For example, 3 of 12
                            // loaded gives 10 + 150 / 12 = 22, and all 12 loaded gives 60, which
                            // ends the phase.
                            this.loadProgress = 10 + 50 * this.loadedImages / this.imagesToLoad;
                            return;
                        }

                        // With no flagged images the phase is skipped straight to 60.
                        this.loadProgress = 60;
                        return;
                    }

                    // Model phase. One step runs per frame in loadStep order, so the shadow and
                    // light nodes from step 6 exist before any car step uses them.
                    if (this.loadProgress < 95) {
                        switch (this.loadStep) {
                            case 0:
                                loader.loadImage(77);
                                break;
                            case 1:
                                break;
                            case 2:
                                loader.load(73, 2);
                                break;
                            case 3:
                                loader.load(75, 2);
                                break;
                            case 4:
                                loader.load(3, 1);
                                break;
                            case 5:
                                loader.load(2, 1);
                                break;
                            // The shadow and light-beam nodes share texture 77 and appearance
                            // setup 8.
                            case 6: {
                                Image2D texture = loader.loadImage(77);
                                Node first = loader.loadNode(1044);
                                Node second = loader.loadNode(1029);
                                GameCanvas.setTexture(first, texture);
                                GameCanvas.setupAppearance(first, 8);
                                this.shadowNode = first;
                                GameCanvas.setTexture(second, texture);
                                GameCanvas.setupAppearance(second, 8);
                                this.lightBeamNode = second;
                                break;
                            }
                            // Both stage models share texture 78 and are scaled to a tenth of
                            // their size.
                            case 7: {
                                Image2D texture = loader.loadImage(78);
                                this.groupStageNode = loader.loadNode(97);
                                GameCanvas.setTexture(this.groupStageNode, texture);
                                this.singleStageNode = loader.loadNode(98);
                                GameCanvas.setTexture(this.singleStageNode, texture);
                                this.groupStageNode.setScale(0.1F, 0.1F, 0.1F);
                                this.singleStageNode.setScale(0.1F, 0.1F, 0.1F);
                                this.mirrorTransform = new Transform();
                                this.mirrorTransform.postScale(-1.0F, -1.0F, 1.0F);
                                this.flipTransform = new Transform();
                                this.flipTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
                                break;
                            }
                            // Car steps: step 8 builds car slot 0, step 9 slot 1, and so on. A car
                            // with no overlay model gets null from the loader, and the texture is
                            // then applied only to the body and wheel parts.
                            default: {
                                int slot = this.loadStep - 8;
                                ModelSource slotLoader = canvas.getLoader();
                                Image2D texture = slotLoader.loadImage(canvas.getCarTexture(slot));
                                Node body = slotLoader.loadNode(canvas.getCarModel(slot));
                                ModelSource.prepare(body);
                                Node part = slotLoader.loadNode(canvas.getCarWheelModel(slot));
                                Node extra = slotLoader.loadNode(canvas.getCarOverlayModel(slot));
                                GameCanvas.setTexture(body, texture);
                                GameCanvas.setTexture(part, texture);
                                if (extra != null) {
                                    slotLoader.loadImage(77);
                                    GameCanvas.setTexture(extra, texture);
                                }

                                Node[] nodes = canvas.buildCar(slot, body, part, extra, null, null, null, null, null,
                                        this.shadowNode, this.lightBeamNode, null, true);
                                this.carNodes[slot] = nodes;
                                this.slotFlags[slot] = false;
                                this.slotFlags2[slot] = false;
                                break;
                            }
                        }

                        ++this.loadStep;
                        // Maps steps to the range 60 to 95. With 12 steps, after step 6 the value
                        // is 60 + 210 / 12 = 77, and the last step gives exactly 95.
                        this.loadProgress = 60 + 35 * this.loadStep / this.loadStepCount;
                        if (this.loadStep == this.loadStepCount) {
                            this.loadProgress = 95;
                            return;
                        }
                    } else {
                        // Sound phase, done in a single frame.
                        if (this.loadProgress < 100) {
                            canvas.loadSound(2);
                            canvas.loadSound(0);
                            canvas.loadSound(1);
                            this.loadProgress = 100;
                            return;
                        }

                        if (this.loadProgress >= 100) {
                            // In career or quick-race mode the scene goes to the stored return
                            // node. If that node is -1 or 0 it goes to node 21. Once 99 or more
                            // results exist and the intro has not been seen, it goes instead to
                            // map node 25 with region 6 selected.
                            if (canvas.isCareerMode() || canvas.isQuickRace()) {
                                int next = this.canvas.getReturnNode();
                                if (this.canvas.totalResults() >= 99 && !this.canvas.hasSeenIntro()) {
                                    next = 25;
                                    this.canvas.eventIndex = 6;
                                    canvas.menuCursor = 6;
                                    this.selectedIndex = 6;
                                }

                                this.tree.scheduleMove(next != -1 && next != 0 ? next : 21);
                                return;
                            }

                            // Race mode 2 also prefers the return node, but falls back to the back
                            // state rather than node 21.
                            if (canvas.getRaceMode() == 2) {
                                int next = this.canvas.getReturnNode();
                                this.tree.scheduleMove(next != -1 ? next : this.backState());
                                return;
                            }

                            this.tree.scheduleMove(this.backState());
                        }
                    }
                    return;
                }
                case 11:
                    this.updateCamera(delta);
                    return;
                case 20:
                    canvas.stop();
                    return;
                // The camera is driven only after the group showroom has been built. Until then
                // the case falls through to its break.
                case 22:
                case 23:
                    this.layouts.setConfirmEnabled(true);
                    if (this.groupCarNodes != null) {
                        this.updateCamera(delta);
                        return;
                    }
                    break;
                // The script runs until it clears cutsceneOn, and then the tree moves on to node
                // 15.
                case 24:
                    this.scriptRunner.execute(delta, null);
                    if (!cutsceneOn) {
                        this.tree.scheduleMove(15);
                        return;
                    }
                    break;
                case 25:
                    this.scriptRunner.execute(delta, null);
                    this.updateMap(delta);
                    // Confirm is only enabled when the selected region is available.
                    this.layouts.setConfirmEnabled(this.canvas.isAvailable(this.selectedIndex));
                    return;
                // After the stage script the event is selected and the return node is set to the
                // map. Car rule 2 starts the event at once with the career car; any other rule
                // opens car selection at node 22.
                case 26:
                    this.scriptRunner.execute(delta, null);
                    if (!cutsceneOn) {
                        this.applySelection(this.selectedIndex, 3);
                        this.canvas.setReturnNode(25);
                        if (this.canvas.currentCarRule() == 2) {
                            this.shownCar = GameCanvas.getCareerCar();
                            this.canvas.setCar(this.shownCar);
                            this.applySelection(this.selectedIndex, 3);
                            this.commitSelection();
                            return;
                        }

                        this.tree.scheduleMove(22);
                        return;
                    }
                    break;
                case 27:
                    this.updateMap(delta);
                    this.layouts.setConfirmEnabled(this.canvas.isAvailable(this.selectedIndex));
                    return;
                default:
                    this.layouts.setConfirmEnabled(true);
                    break;
            }
        } catch (Exception e) {
            // Any exception is printed and the frame ends, so the next update starts afresh.
            e.printStackTrace();
        }
    }

    public final void paint(Graphics graphics) {
        // Screen size is read on every paint, and the touch and tiling code uses these fields.
        this.canvasWidth = this.canvas.screenWidth();
        this.canvasHeight = this.canvas.screenHeight();
        this.tree.paint(graphics, 0, 0, this.canvasWidth, this.canvasHeight, true);
        // Messages are painted after the tree, so they appear on top.
        this.canvas.paintMessages(graphics);
    }

    private void centerOnSelection() {
        this.cursorX = this.canvas.getMapX(this.selectedIndex);
        this.cursorY = this.canvas.getMapY(this.selectedIndex);
        // Unlike the other cursor moves, this starts the timer at 200 and clears busy.
        this.cursorTimer = 200;
        this.busy = false;
    }

    private void moveCursorToSlot(int slot) {
        // On the ring view the map stays centred, so cursor moves are ignored there.
        if (this.tree.cursor == 27) {
            return;
        }

        this.cursorX = this.canvas.getMapX(slot);
        this.cursorY = this.canvas.getMapY(slot);
        this.cursorTimer = 0;
    }

    private void moveCursorToPoint(int x, int y) {
        if (this.tree.cursor == 27) {
            return;
        }

        this.cursorX = x;
        this.cursorY = y;
        this.cursorTimer = 0;
    }

    private void updateMap(int delta) {
        // The shake offset is picked again on every update while shaking is on.
        if (this.shaking) {
            this.shakeX = shakeOffsets[this.canvas.randomBetween(0, 3) << 1];
        } else {
            this.shakeX = 0;
        }

        if (this.tree.cursor != 27) {
            switch (this.mapState) {
                case 1:
                    // Slot reveal. stateTicks rises by two each frame here (once in this case and
                    // once after the switch), so the check for 10 is met as it counts 0, 2, 4 and
                    // so on. At 10 the slot switches from effect to icon and the shaking stops. At
                    // 50 the next slot starts and shaking resumes, and after the last slot the map
                    // moves to state 2.
                    if (this.stateTicks >= 50) {
                        if (this.effectStates[this.stepIndex] == 3) {
                            this.ringEffect.start(GameCanvas.typeImage(this.canvas.getTierEventType(this.canvas.getEventIndex(), this.stepIndex)), 0);
                            this.stateTicks = 0;
                            ++this.stepIndex;
                            if (this.stepIndex == this.canvas.getTierSize(this.canvas.getEventIndex())) {
                                this.setMapState(2);
                                break;
                            }

                            this.effectStates[this.stepIndex] = 1;
                            this.shaking = true;
                        }
                    } else if (this.stateTicks == 10 && this.effectStates[this.stepIndex] == 1) {
                        this.ringEffect.start(GameCanvas.typeImage(this.canvas.getTierEventType(this.canvas.getEventIndex(), this.stepIndex)), 0);
                        this.effectStates[this.stepIndex] = 3;
                        this.shaking = false;
                    }

                    ++this.stateTicks;
                    break;
                case 2:
                    if (this.stateTicks > 8) {
                        this.setMapState(3);
                    }
                    break;
                case 3:
                    if (this.stateTicks > 30) {
                        this.setMapState(4);
                    }
                    break;
                case 4:
                    // The ring closes 6 px per frame: 38, 32, 26, 20, 14, 8, 2. The value 2 is
                    // below 7, which ends state 4 after six shrink frames.
                    if (this.stateTicks > 8) {
                        if (this.ringRadius >= 7) {
                            this.ringRadius -= 6;
                        }

                        if (this.ringRadius < 7) {
                            this.setMapState(5);
                        }
                    }
                    break;
                case 5:
                    if (this.stateTicks > 8) {
                        // Region 6 or later has no route after it. The map jumps to state 8,
                        // selects region 6 and opens the ring view.
                        if (this.canvas.getEventIndex() >= 6) {
                            this.setMapState(8);
                            this.canvas.menuCursor = 6;
                            this.selectedIndex = 6;
                            this.canvas.eventIndex = 6;
                            this.tree.scheduleMove(27);
                            break;
                        }

                        this.setMapState(6);
                    }
                    break;
                // Walks the route from region openedRegion - 1 to region openedRegion, one segment
                // at a time.
                case 6: {
                    ++this.moveTicks;
                    int[] points = this.routePoints(openedRegion - 1);
                    int fromX = 0;
                    int fromY = 0;
                    int toX = 0;
                    int toY = 0;
                    switch (this.moveStep) {
                        case 0:
                            fromX = points[0];
                            fromY = points[1];
                            toX = points[2];
                            toY = points[3];
                            break;
                        case 1:
                            fromX = points[2];
                            fromY = points[3];
                            toX = points[4];
                            toY = points[5];
                            break;
                        case 2:
                            fromX = points[4];
                            fromY = points[5];
                            toX = points[6];
                            toY = points[7];
                            break;
                        default:
                            break;
                    }

                    int distX = Math.abs(toX - fromX);
                    int distY = Math.abs(toY - fromY);
                    // A segment ends once moveTicks passes both axis distances. From (0,0) to
                    // (30,10) that takes 31 ticks, matching the one-pixel-per-tick growth drawn in
                    // paintScene. After three segments the map moves to state 7.
                    if (this.moveTicks > distX && this.moveTicks > distY) {
                        ++this.moveStep;
                        this.moveTicks = 0;
                        if (this.moveStep >= 3) {
                            this.setMapState(7);
                        }
                    }
                    break;
                }
                case 7:
                    // The path effects play to the end, and then the scene pushes node 15.
                    if (this.pathEffect.isActive()) {
                        this.pathTrailEffect.update(delta);
                        this.pathEffect.update(delta);
                        break;
                    }

                    this.setMapState(8);
                    this.tree.schedulePush(15);
                    break;
                default:
                    break;
            }

            ++this.stateTicks;
        } else if (this.tree.cursor == 27) {
            // The ring grows 4 px per frame from 7: 7, 11, ... 35, 39. At 39 it is clamped to 38
            // on the next frame, and ringState 2 holds it open.
            if (this.ringState == 1) {
                if (this.ringRadius < 38) {
                    this.ringRadius += 4;
                } else {
                    this.ringRadius = 38;
                    this.ringState = 2;
                }
            } else if (this.ringState == 3) {
                // Closing runs the same shrink as map state 4. Once the radius is below 7 the
                // scene returns to map node 25 and resets the radius.
                if (this.ringRadius >= 7) {
                    this.ringRadius -= 6;
                }

                if (this.ringRadius < 7) {
                    this.setMapState(0);
                    this.ringState = 0;
                    this.tree.scheduleMove(25);
                    this.ringRadius = 7;
                }
            }
        }

        this.cursorTimer += delta;
        // Moves one eighth of the way toward the cursor (the addition binds before the shift).
        // With scroll 0 and cursor 80 the values run 10, 18, 25 and so on.
        int nextX = this.scrollX * 7 + this.cursorX >> 3;
        int nextY = this.scrollY * 7 + this.cursorY >> 3;
        this.scrollX = nextX;
        this.scrollY = nextY;
        // On the ring view only the ring effect is advanced. The highlight and flash effects stay
        // still.
        if (this.tree.cursor == 27) {
            if (this.ringEffect.isActive()) {
                this.ringEffect.update(delta);
            }

            return;
        }

        if (this.highlightEffect.isActive()) {
            this.highlightEffect.update(delta);
        }

        if (this.effectFlash.isActive()) {
            this.effectFlash.update(delta);
        }
    }

    // draws the line and widens it with two triangles across its direction
    private static void drawThickLine(Graphics graphics, int x0, int y0, int x1, int y1) {
        // The width comes from offsetting both ends by two pixels each way along the normal to the
        // line. The unit and normal vectors are 16.16 fixed point. The length is the
        // FixedMath.sqrt result shifted right by 8. When it is zero nothing is drawn, which also
        // keeps the divisions below from dividing by zero.
        int dx = x0 - x1;
        int dy = y0 - y1;
        int length;
        if ((length = FixedMath.sqrt(dx * dx + dy * dy) >> 8) != 0) {
            int unitX = (dx << 16) / length;
            int unitY = (dy << 16) / length;
            int normalX = -unitY;
            int normalY = unitX;
            int startLeftX = x0 + (normalX * -2 >> 16);
            int startRightX = x0 + (normalX << 1 >> 16);
            int endLeftX = x1 + (normalX * -2 >> 16);
            int endRightX = x1 + (normalX << 1 >> 16);
            int startLeftY = y0 + (normalY * -2 >> 16);
            int startRightY = y0 + (normalY << 1 >> 16);
            int endLeftY = y1 + (normalY * -2 >> 16);
            int endRightY = y1 + (normalY << 1 >> 16);
            graphics.fillTriangle(startLeftX, startLeftY, startRightX, startRightY, endRightX, endRightY);
            graphics.drawLine(x0, y0, x1, y1);
            graphics.fillTriangle(startLeftX, startLeftY, endLeftX, endLeftY, endRightX, endRightY);
        }
    }

    private int[] routePoints(int slot) {
        int[] points;
        (points = new int[8])[0] = this.canvas.getMapX(slot);
        // Returns eight values: region slot's map position, then two bend points, then region slot
        // + 1's position. Together they form the three route segments from slot to slot + 1.
        points[1] = this.canvas.getMapY(slot);
        points[2] = this.canvas.getFirstBendX(slot);
        points[3] = this.canvas.getFirstBendY(slot);
        points[4] = this.canvas.getSecondBendX(slot);
        points[5] = this.canvas.getSecondBendY(slot);
        points[6] = this.canvas.getMapX(slot + 1);
        points[7] = this.canvas.getMapY(slot + 1);
        return points;
    }

    private void syncSelection() {
        // A menu cursor above 6 points at an event inside a tier. It is mapped to its parent tier,
        // which also becomes eventIndex.
        if (this.canvas.menuCursor > 6) {
            this.selectedIndex = this.canvas.getParentTier(this.canvas.menuCursor);
            this.canvas.eventIndex = (byte) this.selectedIndex;
            return;
        }

        this.selectedIndex = this.canvas.menuCursor;
    }

    public final void handleCommand(int opcode, ScriptRunner runner) {
        switch (opcode) {
            case 8:
                // Opcode 8 reads one byte: 1 turns the cutscene flag on and any other value turns
                // it off.
                if (ScriptRunner.readU8() == 1) {
                    cutsceneOn = true;
                    return;
                }

                cutsceneOn = false;
                return;
            case 24: {
                // Every operand is read before branching, so the script stream stays aligned
                // whatever the mode. Modes 0 and 1 show key-dismissed messages, 2 and 3 show timed
                // ones using the read duration, 4 shows a prompt, and other modes show nothing.
                int text = ScriptRunner.readU16();
                int icon = ScriptRunner.readU8();
                int slot = ScriptRunner.readU8();
                int side = ScriptRunner.readU8();
                int mode = ScriptRunner.readU8();
                int duration = ScriptRunner.readU32();
                switch (mode) {
                    case 0:
                        this.canvas.showKeyMessage(text, icon, slot, side, 135200, false);
                        return;
                    case 1:
                        this.canvas.showKeyMessage(text, icon, slot, side, 135200, true);
                        return;
                    case 2:
                        this.canvas.showTimedMessage(text, icon, slot, side, duration, false);
                        return;
                    case 3:
                        this.canvas.showTimedMessage(text, icon, slot, side, duration, true);
                        return;
                    case 4:
                        this.canvas.showPromptMessage(text, icon, slot, side, 135200);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 25: {
                // Opcode 25 reads a message slot and sets that message's state to 5.
                int slot = ScriptRunner.readU8();
                this.canvas.setMessageState(slot, 5);
                break;
            }
            default:
                break;
        }
    }

    private void drawRing(Graphics graphics, int stage, int originX, int originY) {
        // Slots are spread evenly around the region's map position, starting at 45 degrees and
        // stepping 360 / count. With 4 events they sit at 45, 135, 225 and 315 degrees. i is the
        // event id and slot is the matching effectStates index.
        int count = this.canvas.getTierSize(stage);
        int first;
        int last = (first = ringStart) + this.canvas.getTierSize(stage) - 1;
        int step = 360 / count;
        int angle = 45;
        int slot = 0;

        for (int i = first; i <= last; ++i) {
            // The angle is converted to radians with the pi / 180 factor. The -4 shifts the point
            // to the slot's drawing position.
            int x = originX + (int) (this.ringRadius * Math.cos(angle * 0.0174532925)) + this.canvas.getMapX(stage) - 4;
            int y = originY + (int) (this.ringRadius * Math.sin(angle * 0.0174532925)) + this.canvas.getMapY(stage) - 4;
            if (this.effectStates[slot] == 1) {
                this.ringEffect.paint(graphics, x, y);
            } else if (this.effectStates[slot] == 3) {
                // On the ring view, icons appear only once ringState has started. The current
                // event gets a white spoke and sprite 48, the others black and sprite 49, and
                // sprites 59 to 61 mark results 1 to 3.
                if (this.tree.cursor == 27) {
                    if (this.ringState != 0) {
                        byte current = this.canvas.getEventIndex();
                        if (i == current) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }

                        drawThickLine(graphics, originX + this.canvas.getMapX(stage) - 4, originY + this.canvas.getMapY(stage) - 4, x, y);
                        if (i == current) {
                            SpriteDraw.draw(graphics, 48, this.canvas.getEventCategory(i), x, y);
                        } else {
                            SpriteDraw.draw(graphics, 49, this.canvas.getEventCategory(i), x, y);
                        }

                        switch (GameCanvas.getResult(i)) {
                            case 1:
                                SpriteDraw.draw(graphics, 59, 0, x, y);
                                break;
                            case 2:
                                SpriteDraw.draw(graphics, 60, 0, x, y);
                                break;
                            case 3:
                                SpriteDraw.draw(graphics, 61, 0, x, y);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // During the map animation, state 2 flashes the spokes, switching colour every
                    // 3 ticks. State 3 lights only the first slot. States 1 and 4 draw no spokes
                    // at all.
                    if (this.mapState == 2) {
                        if (this.stateTicks % 6 < 3) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                    } else if (i == first && this.mapState == 3) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(0);
                    }

                    if (this.mapState != 4 && this.mapState != 1) {
                        drawThickLine(graphics, originX + this.canvas.getMapX(stage), originY + this.canvas.getMapY(stage), x, y);
                    }

                    if (i == first && this.mapState == 3 || this.mapState == 1 || this.mapState == 2 || this.mapState == 4) {
                        SpriteDraw.draw(graphics, 48, this.canvas.getEventCategory(i), x, y);
                    } else {
                        SpriteDraw.draw(graphics, 49, this.canvas.getEventCategory(i), x, y);
                    }
                }
            }

            ++slot;
            angle += step;
        }
    }

    private void setMapState(int state) {
        // Enters a map state and always resets stateTicks. Some states also set up what they need
        // on entry.
        switch (state) {
            case 1:
                // The reveal starts with the ring fully open, slot 0 appearing and the map
                // shaking.
                this.ringRadius = 38;
                this.effectStates[0] = 1;
                this.shaking = true;
                break;
            case 5:
                // Clearing every slot state hides the ring while the route is walked.
                this.fillEffectStates(0);
                break;
            case 6: {
                this.moveTicks = 0;
                this.moveStep = 0;
                this.busy = true;
                int[] target = this.routePoints(openedRegion);
                int[] origin = this.routePoints(openedRegion - 1);
                // Moves the cursor to the midpoint between the new region and the one before it,
                // so the whole route stays in view. For example, regions at (40,20) and (100,60)
                // give (70,40).
                this.moveCursorToPoint(target[0] + origin[0] >> 1, target[1] + origin[1] >> 1);
                break;
            }
            case 7: {
                int first;
                // The tier's two path sprites sit at tier * 3 and tier * 3 + 1 in stageSprites,
                // with -1 meaning none. Without a first sprite the animation skips straight to
                // state 8.
                int second = (first = this.canvas.currentTier() * 3) + 1;
                if (ConstantTables.stageSprites[first] != -1) {
                    this.pathEffect.start(ConstantTables.stageSprites[first], 0);
                    if (ConstantTables.stageSprites[second] != -1) {
                        this.pathTrailEffect.start(ConstantTables.stageSprites[second], 0);
                    }

                    this.moveTicks = 0;
                    this.moveStep = 0;
                    break;
                }

                this.setMapState(8);
                this.tree.schedulePush(15);
                // The nested call has already entered state 8, so state is reassigned here.
                // Otherwise the assignment at the end of the method would put the map back in
                // state 7.
                state = 8;
                break;
            }
            case 8: {
                // Finishing moves the cursor onto the new region, selects it everywhere, and
                // clears openedRegion so paintScene draws the region normally again.
                int[] target = this.routePoints(openedRegion);
                this.moveCursorToPoint(target[0], target[1]);
                this.canvas.eventIndex = (byte) openedRegion;
                openedRegion = -1;
                this.selectedIndex = this.canvas.eventIndex;
                this.canvas.menuCursor = this.selectedIndex;
                this.busy = false;
                break;
            }
            default:
                break;
        }

        this.stateTicks = 0;
        this.mapState = state;
    }

    private void resetRing() {
        byte stage = this.canvas.currentTier();
        // Points the ring at the current tier's first event and closes it.
        ringStart = this.canvas.tierStart(stage);
        this.ringRadius = 7;
    }

    private void fillEffectStates(int value) {
        for (int i = 0; i < 5; ++i) {
            this.effectStates[i] = value;
        }
    }

    public final void onNodeEntered(int node) {
        switch (node) {
            // Entering the loading nodes resets the arrow angle. Node 5 also unloads animation
            // group 8, and node 6 invalidates the background.
            case 5:
                arrowAngle = 60;
                canvas.unloadAnimations(8);
                return;
            case 6:
                arrowAngle = 60;
                canvas.invalidateBackground();
                return;
            case 7:
            case 9:
                this.musicTrack = 0;
                this.canvas.playMusic(this.musicTrack);
                return;
            case 10:
                this.newCareerPending = false;
                // Coming from node 7 or 9, the node's option group is reset to its first option.
                if (this.tree.prev != 7 && this.tree.prev != 9) {
                    break;
                }

                this.tree.setIndex(this.tree.getOptionGroup(10), 0);
                return;
            // Quick-race showroom: camera with the 80-pixel top band, a setup holding all seven
            // cars in order 0 to 6, and car 0 on show.
            case 11: {
                this.quickTypeIndex = 0;
                this.quickRegion = 0;
                this.setupCamera(true);
                this.musicTrack = 0;
                this.canvas.playMusic(this.musicTrack);
                byte[] order = new byte[7];

                for (int i = 0; i <= 6; ++i) {
                    order[i] = (byte) i;
                }

                canvas.setRaceSetup(order);
                this.showSingle(order, (byte) 0);
                this.tree.setIndex(this.tree.getOptionGroup(node), 0);
                return;
            }
            case 13:
                GameCanvas.resetHelpPage();
                return;
            case 19:
                this.canvas.endMusic(true);
                return;
            // Car selection. Car rule 2 skips it and starts the event with the career car.
            // Otherwise the allowed cars are lined up along negative x, 262144 units apart,
            // starting at -131072 (car 1 at -393216). Their textures are reapplied before the
            // group stage is shown.
            case 22:
            case 23: {
                this.setupCamera(false);
                if (this.canvas.currentCarRule() == 2) {
                    this.shownCar = GameCanvas.getCareerCar();
                    this.canvas.setCar(this.shownCar);
                    this.applySelection(this.selectedIndex, 3);
                    this.commitSelection();
                    return;
                }

                byte[] order = this.canvas.currentAllowedCars();
                canvas.setRaceSetup(order);
                // An M3G node can have only one parent, so nodes are detached before being added
                // to this freshly built world.
                GameCanvas.detach(this.groupStageNode);
                this.world.addChild(GameCanvas.detach(this.groupStageNode));
                this.groupCarNodes = new Node[order.length][];
                ModelSource loader = canvas.getLoader();

                for (int i = 0; i < order.length; ++i) {
                    byte slot = order[i];
                    Node[] nodes = this.carNodes[slot];
                    Image2D texture = loader.loadImage(canvas.getCarTexture(slot));
                    GameCanvas.setTexture(nodes[5], texture);
                    GameCanvas.setTexture(nodes[11], texture);
                    GameCanvas.setTexture(nodes[8], texture);
                    GameCanvas.setTexture(nodes[10], texture);
                    GameCanvas.setTexture(nodes[9], texture);
                    this.slotFlags[slot] = false;
                    this.slotFlags2[slot] = false;
                    this.groupCarNodes[i] = nodes;
                    GameCanvas.setTranslation(nodes[0], -131072 - i * 262144, 0, 0);
                    if (this.groupCarNodes != null && this.groupCarNodes[i][0] != null) {
                        this.world.removeChild(this.groupCarNodes[i][0]);
                    }

                    GameCanvas.detach(nodes[0]);
                    this.world.addChild(nodes[0]);
                    nodes[1].setScale(1.0F, 1.0F, 1.0F);
                    if (this.groupCarNodes[i][6] != null) {
                        this.groupCarNodes[i][6].setRenderingEnable(true);
                    }

                    if (this.groupCarNodes[i][27] != null) {
                        this.groupCarNodes[i][27].setRenderingEnable(false);
                    }
                }

                // The last car in the list starts selected. Race mode 2 uses the orbit pose 5, any
                // other mode uses pose 4.
                this.selectInGroup(order, (byte) (order.length - 1));
                if (this.canvas.raceMode == 2) {
                    this.loadCameraPose(5);
                    return;
                }

                this.loadCameraPose(4);
                return;
            }
            case 24:
                ScriptRunner.selectBlock(32);
                return;
            case 25:
                // Map entry: selection is synced from the menu cursor, the map is centred, the
                // ring is reset and the current tier is selected.
                this.syncSelection();
                this.centerOnSelection();
                this.shaking = false;
                this.resetRing();
                this.musicTrack = 0;
                this.canvas.playMusic(this.musicTrack);
                this.canvas.eventIndex = this.canvas.currentTier();
                this.selectedIndex = this.canvas.getEventIndex();
                break;
            case 26:
                // The stage script's id is at eventIndex * 2 + 1 in stageScripts.
                ScriptRunner.selectBlock(ConstantTables.stageScripts[(this.canvas.getEventIndex() << 1) + 1]);
                return;
            case 27:
                // Ring view entry: every slot is shown, the first event of the tier is selected,
                // and ringState 1 starts the ring growing in updateMap.
                this.syncSelection();
                this.centerOnSelection();
                this.resetRing();
                this.fillEffectStates(3);
                this.musicTrack = 0;
                this.canvas.playMusic(this.musicTrack);
                this.canvas.eventIndex = (byte) ringStart;
                this.selectedIndex = ringStart;
                this.ringState = 1;
                return;
            default:
                break;
        }
    }

    public final void setActiveNode(int node) {
    }

    public final void onNodeFinished(int node) {
        switch (this.tree.cursor) {
            case 19:
                // Leaving node 19 goes to the back state and opens the popup.
                this.tree.scheduleMove(this.backState());
                this.canvas.togglePopup(true);
                this.canvas.popupOpen = true;
                break;
            default:
                break;
        }

        switch (this.tree.cursor) {
            case 21:
                this.showOpenedEvents();
                break;
            case 25:
                this.showOpenedEvents();
                // Once 99 results exist, the first return to the map marks the intro as seen and
                // plays the flash effect above region 6.
                if (this.canvas.totalResults() >= 99 && !this.canvas.hasSeenIntro()) {
                    this.canvas.markIntroSeen();
                    this.effectFlash.start(14, 0);
                }
                break;
            default:
                break;
        }

        // Nodes with an option group start a 600 ms wait that does not block, since waiting stays
        // false.
        if (this.tree.getOptionGroup(node) != -1) {
            this.startWait(false);
        }
    }

    public final void onSelectionConfirmed() {
        if (this.pendingMove != -1) {
            this.applyPendingMove();
        }
    }

    public final boolean J() {
        return false;
    }

    public final boolean isFastForward() {
        return false;
    }

    public final int getEnterAnim(int node) {
        return -2;
    }

    public final int getExitAnim(int node) {
        // A locked tree gets -5. Nodes 2, 3, 4, 46 and 47 get -1 and every other node gets -3.
        if (this.tree.isLocked()) {
            return -5;
        }

        switch (node) {
            case 2:
            case 3:
            case 4:
            case 46:
            case 47:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isPaused() {
        return this.waiting;
    }

    public final void onOptionTriggered() {
        this.startWait(true);
    }

    private void loadCameraPose(int pose) {
        // cameraParams comes from setupCamera, which must run first. Resetting the angle makes the
        // pose apply unrotated.
        System.arraycopy(cameraPoses[pose], 0, this.cameraParams, 0, this.cameraParams.length);
        this.cameraAngle = 0;
    }

    private void setupCamera(boolean withHud) {
        // With the HUD band, 3D drawing starts 80 px down and the viewport loses those 80 px of
        // height.
        if (withHud) {
            viewportTop = 80;
            viewportWidth = this.canvasWidth;
            viewportHeight = this.canvasHeight - 80;
        } else {
            viewportTop = 0;
            viewportWidth = this.canvasWidth;
            viewportHeight = this.canvasHeight;
        }

        // Aspect ratio as the FixedMath.div quotient of width and height, both converted with a
        // 16-bit shift.
        viewportAspect = FixedMath.div(viewportWidth << 16, viewportHeight << 16);
        this.camera = new Camera();
        GameCanvas.setPerspective(this.camera, 3801088, viewportAspect, 65536, 3276800);
        // Each call builds a new world holding only the camera. Stage and car nodes must be added
        // again, which is why they are detached first.
        this.world = new World();
        this.world.addChild(this.camera);
        this.world.setActiveCamera(this.camera);
        Background background;
        (background = new Background()).setColorClearEnable(false);
        // Colour clearing is off because drawOverlay fills the screen black itself before
        // rendering. Only depth is cleared.
        background.setDepthClearEnable(true);
        this.world.setBackground(background);
        this.cameraAngle = 0;
        this.cameraTransform = new Transform();
        this.cameraParams = new int[6];
        // The starting pose follows the race mode: pose 5 in mode 2, pose 4 otherwise.
        if (this.canvas.raceMode == 2) {
            System.arraycopy(cameraPoses[5], 0, this.cameraParams, 0, this.cameraParams.length);
            return;
        }

        System.arraycopy(cameraPoses[4], 0, this.cameraParams, 0, this.cameraParams.length);
    }

    private void updateCamera(int delta) {
        if (this.canvas.raceMode == 2) {
            // In race mode 2 the angle grows by FixedMath.mul(19660, delta << 6) each frame, so
            // the camera keeps orbiting. Other modes only wrap the current angle.
            this.cameraAngle = FixedMath.wrapAngle(this.cameraAngle + FixedMath.mul(19660, delta << 6));
        } else {
            this.cameraAngle = FixedMath.wrapAngle(this.cameraAngle);
        }

        int[] base = cameraPoses[4];
        int[] out = rotated;
        if (this.canvas.raceMode == 2) {
            int[] orbit;
            // Orbit mode rotates both the eye and the target around the vertical axis (the x and z
            // pair) by the same angle. Their heights stay as in pose 5.
            FixedMath.rotate((orbit = cameraPoses[5])[0], orbit[2], out, this.cameraAngle);
            this.cameraParams[0] = out[0];
            this.cameraParams[1] = orbit[1];
            this.cameraParams[2] = out[1];
            FixedMath.rotate(orbit[3], orbit[5], out, this.cameraAngle);
            this.cameraParams[3] = out[0];
            this.cameraParams[4] = orbit[4];
            this.cameraParams[5] = out[1];
        } else {
            FixedMath.rotate(base[0], base[2], out, this.cameraAngle);
            // The x value eases one eighth of the way toward the rotated pose x minus 13107 +
            // (setupIndex << 15). After the shift by 3 in lookAt, each setupIndex step moves it by
            // 262144, the same spacing used to place the group cars, so the camera slides to the
            // car on show.
            this.cameraParams[0] = this.cameraParams[0] * 7 + (out[0] + (-13107 - (this.setupIndex << 15))) >> 3;
            this.cameraParams[1] = base[1];
            this.cameraParams[2] = out[1];
            FixedMath.rotate(base[3], base[5], out, this.cameraAngle);
            this.cameraParams[3] = this.cameraParams[3] * 7 + (out[0] + (-13107 - (this.setupIndex << 15))) >> 3;
            this.cameraParams[4] = base[4];
            this.cameraParams[5] = out[1];
        }

        GameCanvas.lookAt(this.cameraTransform, this.cameraParams[0] << 3, this.cameraParams[1] << 3, this.cameraParams[2] << 3,
                this.cameraParams[3] << 3, this.cameraParams[4] << 3, this.cameraParams[5] << 3);
        // The first call sets cameraPlaced and the second sets cameraReady. The camera transform
        // is therefore computed at least twice before drawOverlay renders the cars.
        if (this.cameraPlaced) {
            this.cameraReady = true;
            this.cameraPlaced = false;
            return;
        }

        if (!this.cameraReady) {
            this.cameraPlaced = true;
        }
    }

    private void showSingle(byte[] order, byte index) {
        // The texture and nodes come from the canvas's current race setup at this index. shownCar
        // is taken from the order passed in.
        this.setupIndex = index;
        byte chosen = order[this.setupIndex];
        this.layouts.resetAnimations();
        byte[] current = this.canvas.getRaceSetup();
        this.world.addChild(GameCanvas.detach(this.singleStageNode));
        ModelSource loader = canvas.getLoader();
        byte slot = current[this.setupIndex];
        Node[] nodes = this.carNodes[slot];
        Image2D texture = loader.loadImage(canvas.getCarTexture(slot));
        GameCanvas.setTexture(nodes[5], texture);
        GameCanvas.setTexture(nodes[11], texture);
        GameCanvas.setTexture(nodes[8], texture);
        GameCanvas.setTexture(nodes[10], texture);
        GameCanvas.setTexture(nodes[9], texture);
        this.slotFlags[slot] = false;
        this.slotFlags2[slot] = false;
        GameCanvas.setTranslation(nodes[0], 0, 0, 0);
        // The previous single car is removed before the new one is added at the origin, so only
        // one car stands on the stage.
        if (this.singleCarNodes != null && this.singleCarNodes[0] != null) {
            this.world.removeChild(this.singleCarNodes[0]);
        }

        nodes[1].setScale(1.0F, 1.0F, 1.0F);
        this.world.addChild(GameCanvas.detach(nodes[0]));
        this.singleCarNodes = nodes;
        // Node 6 is shown and node 27 hidden for the showroom.
        if (this.singleCarNodes[6] != null) {
            this.singleCarNodes[6].setRenderingEnable(true);
        }

        if (this.singleCarNodes[27] != null) {
            this.singleCarNodes[27].setRenderingEnable(false);
        }

        this.shownCar = chosen;
    }

    private void selectInGroup(byte[] order, byte index) {
        this.setupIndex = index;
        byte chosen = order[this.setupIndex];
        boolean dirty = this.slotFlags2[chosen];
        // Layout animations restart only when a different car is chosen, or when the car's
        // slotFlags2 entry is set.
        if (chosen != this.shownCar || dirty) {
            this.layouts.resetAnimations();
            this.shownCar = chosen;
        }
    }

    private void applySelection(int index, int mode) {
        this.selectedIndex = index;
        // The mode is passed straight to canvas.selectEvent. Map and career calls use 3, and the
        // quick-race start uses 2.
        canvas.selectEvent(mode, this.selectedIndex);
    }

    private void commitSelection() {
        this.canvas.startEvent(this.selectedIndex);
    }

    private boolean showOpenedEvents() {
        // Any newly opened events start the reveal animation. The canvas list is cleared either
        // way, and the result is always false.
        this.openedEvents = this.canvas.getOpenedEvents();
        if (this.openedEvents != null) {
            this.setMapState(1);
        }

        this.canvas.clearOpenedEvents();
        return false;
    }

    public final void handleEvent(int type, int[] event) {
        // Input is dropped entirely while the tree is busy.
        if (this.tree.isBusy()) {
            return;
        }

        // Flags from a tap found during the last paint are merged into the next key event, so a
        // tap acts like the matching key press.
        if (this.hitFlags != 0 && type == 0) {
            event[1] |= this.hitFlags;
            this.hitFlags = 0;
        }

        this.tree.handleKey(type, event);
        this.layouts.handleKey(type, event);
        switch (type) {
            case 0:
                return;
            case 1:
                // Pointer action 0 (a press) stores the position for paintScene to test, and
                // action 2 clears it. Any other action leaves it as it is.
                if (event[0] == 0) {
                    this.pointerX = event[1];
                    this.pointerY = event[2];
                    return;
                }

                if (event[0] == 2) {
                    this.pointerX = -1;
                    this.pointerY = -1;
                }
                break;
            default:
                break;
        }
    }

    private void handleTap(int region) {
        boolean handled = false;
        this.hitFlags = 0;
        // Regions 3 and 4 give the same flags mapCommand sets for the left and right soft keys.
        // Regions 8 to 14 stand for options 0 to 6: tapping the selected option sets 0x1020 (for
        // options 0 to 2, not on node 11), and tapping another option selects it. Regions 25 to 30
        // act only when their option is already selected.
        switch (region) {
            case 3:
                this.hitFlags |= 0x2004;
                handled = true;
                break;
            case 4:
                this.hitFlags |= 0x4100;
                handled = true;
                break;
            case 6:
                this.hitFlags |= 0x8010;
                handled = true;
                break;
            case 7:
                this.hitFlags |= 0x10040;
                handled = true;
                break;
            case 8:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 0) {
                    if (this.tree.cursor != 11) {
                        this.hitFlags |= 0x1020;
                    }
                } else {
                    this.tree.setIndex(this.tree.currentOptionGroup(), 0);
                    this.tree.selectIndex(0);
                }

                handled = true;
                break;
            case 9:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 1) {
                    if (this.tree.cursor != 11) {
                        this.hitFlags |= 0x1020;
                    }
                } else {
                    this.tree.setIndex(this.tree.currentOptionGroup(), 1);
                    this.tree.selectIndex(1);
                }

                handled = true;
                break;
            case 10:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 2) {
                    if (this.tree.cursor != 11) {
                        this.hitFlags |= 0x1020;
                    }
                } else {
                    this.tree.setIndex(this.tree.currentOptionGroup(), 2);
                    this.tree.selectIndex(2);
                }

                handled = true;
                break;
            case 11:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 3) {
                    this.hitFlags |= 0x1020;
                } else {
                    this.tree.setIndex(this.tree.currentOptionGroup(), 3);
                    this.tree.selectIndex(3);
                }

                handled = true;
                break;
            case 12:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 4) {
                    this.hitFlags |= 0x1020;
                } else {
                    this.tree.setIndex(this.tree.currentOptionGroup(), 4);
                    this.tree.selectIndex(4);
                }

                handled = true;
                break;
            case 13:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 5) {
                    this.hitFlags |= 0x1020;
                } else {
                    this.tree.setIndex(this.tree.currentOptionGroup(), 5);
                    this.tree.selectIndex(5);
                }

                handled = true;
                break;
            case 14:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 6) {
                    this.hitFlags |= 0x1020;
                } else {
                    this.tree.setIndex(this.tree.currentOptionGroup(), 6);
                    this.tree.selectIndex(6);
                }

                handled = true;
                break;
            case 25:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 0) {
                    this.hitFlags |= 0x10040;
                    handled = true;
                }
                break;
            case 26:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 1) {
                    this.hitFlags |= 0x10040;
                    handled = true;
                }
                break;
            case 27:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 2) {
                    this.hitFlags |= 0x10040;
                    handled = true;
                }
                break;
            case 28:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 0) {
                    this.hitFlags |= 0x8010;
                    handled = true;
                }
                break;
            case 29:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 1) {
                    this.hitFlags |= 0x8010;
                    handled = true;
                }
                break;
            case 30:
                if (this.tree.getIndex(this.tree.currentOptionGroup()) == 2) {
                    this.hitFlags |= 0x8010;
                    handled = true;
                }
                break;
            default:
                break;
        }

        // A handled tap clears the pointer so it fires once. An unhandled one stays set for
        // regions painted later in the same frame.
        if (handled) {
            this.pointerX = -1;
            this.pointerY = -1;
        }
    }

    public final void clearInput() {
        this.hitFlags = 0;
        this.pointerX = -1;
        this.pointerY = -1;
    }

    public final TextBuffer createEntity(int id) {
        return this.mapCommand(id, this.listener.newBuffer());
    }

    public final TextBuffer mapCommand(int id, TextBuffer buffer) {
        // Each call also tests the stored pointer against the soft-key areas and sets their flags.
        // This is how soft-key taps reach handleEvent.
        if (Scene.isOnLeftSoftKey(this.pointerX, this.pointerY)) {
            this.hitFlags |= 0x2004;
        }

        if (Scene.isOnRightSoftKey(this.pointerX, this.pointerY)) {
            this.hitFlags |= 0x4100;
        }

        switch (id) {
            case 3:
                return this.canvas.menuText(this.tree.cursor);
            case 9:
                buffer.append(this.listener.getText(GameCanvas.getRegionDescription(this.canvas.currentTier())));
                return buffer;
            case 10:
                return this.listener.getText(GameCanvas.getRegionName(this.canvas.getEventRegion(this.canvas.getEventIndex())));
            case 11:
                buffer.append(this.listener.getText(157));
                return buffer;
            case 12:
                buffer.append(this.listener.getText(156));
                return buffer;
            case 18:
                return this.listener.getText(this.canvas.getCarName(this.shownCar));
            case 19:
                return Renderer.getString(0, 0, null);
            case 20:
                return Renderer.getString(1, 0, null);
            case 21:
                return Renderer.getString(2, 0, null);
            case 22:
                return Renderer.getString(3, 0, null);
            case 23:
                return Renderer.getString(4, 0, null);
            case 25:
                // While the region is locked, text 192 is filled with the region name and 100
                // minus the region's threshold. Once enough results exist, the region description
                // is shown instead.
                if (this.canvas.totalResults() < GameCanvas.tierThreshold(this.canvas.eventIndex)) {
                    TextBuffer[] args;
                    (args = new TextBuffer[2])[0] = this.listener.getText(GameCanvas.getRegionName(this.canvas.currentTier()));
                    args[1] = new TextBuffer(new StringBuffer().append("").append(100 - GameCanvas.tierThreshold(this.canvas.eventIndex)).toString());
                    buffer.append(this.listener.getText(192).withParams(args));
                } else {
                    buffer.append(this.listener.getText(GameCanvas.getRegionDescription(this.canvas.currentTier())));
                }

                return buffer;
            case 26:
                // A blank name is shown while the region is locked or a map animation is running
                // (states 1 to 7).
                if (this.canvas.totalResults() < GameCanvas.tierThreshold(this.canvas.getEventIndex())) {
                    buffer.append(" ");
                    return buffer;
                }

                if (this.mapState > 0 && this.mapState < 8) {
                    buffer.append(" ");
                    return buffer;
                }

                return this.listener.getText(GameCanvas.getRegionName(this.canvas.getEventRegion(this.canvas.getEventIndex())));
            case 36: {
                // Top speed is the speed of the highest gear (gear count minus one), scaled by the
                // car's engine factor and shifted right by 12.
                int factor = GameCanvas.engineScaleOf(0, this.shownCar);
                buffer.append(GameCanvas.eventId(FixedMath.mul(this.canvas.getGearSpeed(this.shownCar, (byte) (this.canvas.getGearCount(this.shownCar) - 1)), factor) >> 12));
                buffer.append(" ");
                this.listener.append(this.listener.getText(245));
                return buffer;
            }
            case 38:
                return this.listener.getText(this.quickRegionTexts[this.quickRegion]);
            case 39:
                return this.listener.getText(GameCanvas.typeName(this.canvas.getEventType(this.canvas.getTierType(this.quickRegion, this.quickTypeIndex))));
            case 46:
                buffer.append(" : ");
                buffer.append(this.canvas.tierResults(this.canvas.currentTier()));
                buffer.append("/");
                // The total is three per event over the tier size plus one. A tier size of 4 shows
                // out of 15.
                buffer.append((this.canvas.getTierSize(this.canvas.getEventIndex()) + 1) * 3);
                return buffer;
            case 48:
                buffer.append(100 - this.canvas.totalResults());
                return buffer;
            case 49:
                buffer.append(GameCanvas.getPoints());
                buffer.append("/");
                buffer.append(this.canvas.getRewardCarTotal());
                return buffer;
            case 50:
                // unlockedCount() counts region 0, so subtracting one names the last unlocked
                // region.
                buffer.append(this.listener.getText(GameCanvas.getRegionName(this.unlockedCount() - 1)));
                return buffer;
            case 57:
                buffer.append(" :");
                return buffer.append(100 - this.canvas.totalResults());
            default:
                return this.canvas.menuValue(id, buffer);
        }
    }

    private void startWait(boolean wait) {
        // Every wait lasts 600 ms. The flag decides whether isPaused reports it and whether the
        // tree is cleared when it ends.
        this.waitMs = 600;
        this.waiting = wait;
    }

    public final int mapTarget(int target) {
        return target;
    }

    public final int mapOptionSet(int set) {
        return set;
    }

    public final int checkAllowed(int id) {
        switch (id) {
            case 4:
                // Option 4 is disabled (-1) while the current event's threshold is above the
                // result total.
                if (this.canvas.totalResults() < GameCanvas.tierThreshold(this.canvas.getEventIndex())) {
                    return -1;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    public final void paintScene(Graphics graphics, int region, int left, int top, int right, int bottom, boolean touch) {
        switch (region) {
            // Map region. The bottom 15 px are left out of the clip, and the map origin is the
            // region's centre minus the scroll.
            case 2: {
                int clipBottom = bottom - 15;
                int originX = (right - left >> 1) + left - this.scrollX;
                int originY = (clipBottom - top >> 1) + top - this.scrollY;
                int tileW = SpriteDraw.getWidth(79, 0);
                int tileH = SpriteDraw.getHeight(79, 0);
                int mapX;
                // The tiles start one partial tile left of the screen edge. Java's remainder keeps
                // the sign, so with mapX 100, a 240 px screen and 32 px tiles the start is -140 %
                // 32 = -12, and tiles are drawn at -12, 20, 52 and so on.
                int tileX = ((mapX = originX + this.shakeX) - this.canvasWidth) % tileW;
                int tileY = (originY - this.canvasHeight) % tileH;
                for (; tileX <= this.canvasWidth; tileX += tileW) {
                    for (int y = tileY; y <= this.canvasHeight; y += tileH) {
                        SpriteDraw.draw(graphics, 79, 0, tileX, y);
                    }
                }

                SpriteDraw.draw(graphics, 31, 0, mapX, originY);

                for (int i = 1; i < 7; ++i) {
                    // Regions 1 to 6 are drawn when available, except the region being opened,
                    // which stays hidden until map state 8.
                    if ((openedRegion != i || this.mapState >= 8) && this.canvas.isAvailable(i)) {
                        int x = mapX + this.canvas.getMapX(i - 1);
                        int y = originY + this.canvas.getMapY(i - 1);
                        int sprite;
                        if ((sprite = (i - 1) * 3 + 2) != -1) {
                            SpriteDraw.draw(graphics, ConstantTables.stageSprites[sprite], 0, x, y);
                        }
                    }
                }

                if (this.tree.cursor != 27) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(6710886);
                }

                // Routes into each available region are drawn in green, or in grey on the ring
                // view. The route into the region being opened appears only from state 7, since
                // state 6 draws it growing below.
                for (int i = 1; i < 7; ++i) {
                    if ((openedRegion != i || this.mapState >= 7) && this.canvas.isAvailable(i)) {
                        int[] points = this.routePoints(i - 1);
                        drawThickLine(graphics, mapX + points[0], originY + points[1], mapX + points[2], originY + points[3]);
                        drawThickLine(graphics, mapX + points[2], originY + points[3], mapX + points[4], originY + points[5]);
                        drawThickLine(graphics, mapX + points[4], originY + points[5], mapX + points[6], originY + points[7]);
                    }
                }

                if (this.mapState == 6) {
                    graphics.setColor(65280);
                    int[] points = this.routePoints(openedRegion - 1);
                    int fromX = 0;
                    int fromY = 0;
                    int toX = 0;
                    int toY = 0;

                    // Earlier segments are drawn whole. The current one is cut at moveTicks pixels
                    // along its longer axis.
                    for (int segment = this.moveStep; segment >= 0; --segment) {
                        switch (segment) {
                            case 0:
                                fromX = points[0];
                                fromY = points[1];
                                toX = points[2];
                                toY = points[3];
                                break;
                            case 1:
                                fromX = points[2];
                                fromY = points[3];
                                toX = points[4];
                                toY = points[5];
                                break;
                            case 2:
                                fromX = points[4];
                                fromY = points[5];
                                toX = points[6];
                                toY = points[7];
                                break;
                            default:
                                break;
                        }

                        int stepX = toX - fromX;
                        int stepY = toY - fromY;
                        if (this.moveStep == segment) {
                            // the segment being walked is drawn only up to the current progress
                            if (stepX == 0) {
                                if (stepY > 0) {
                                    stepY = 65536;
                                } else {
                                    stepY = -65536;
                                }
                            } else if (stepY == 0) {
                                if (stepX > 0) {
                                    stepX = 65536;
                                } else {
                                    stepX = -65536;
                                }
                            } else if (Math.abs(stepX) > Math.abs(stepY)) {
                                stepY = (stepY << 16) / Math.abs(stepX);
                                if (stepX > 0) {
                                    stepX = 65536;
                                } else {
                                    stepX = -65536;
                                }
                            } else {
                                stepX = (stepX << 16) / Math.abs(stepY);
                                if (stepY > 0) {
                                    stepY = 65536;
                                } else {
                                    stepY = -65536;
                                }
                            }

                            // The longer axis steps 65536 (one pixel in 16.16) per tick, and the
                            // other axis steps in proportion. For (30,10), stepY is (10 << 16) /
                            // 30 = 21845, so after 15 ticks the tip is at (15, 4).
                            toX = fromX + (stepX * this.moveTicks >> 16);
                            toY = fromY + (stepY * this.moveTicks >> 16);
                        }

                        drawThickLine(graphics, mapX + fromX, originY + fromY, mapX + toX, originY + toY);
                    }
                }

                graphics.setClip(left, top, right - left, clipBottom - top);
                byte stage = this.canvas.currentTier();
                if (this.tree.cursor != 27) {
                    int stageX = originX + this.canvas.getMapX(stage);
                    int stageY = originY + this.canvas.getMapY(stage);
                    // Outside state 0 the ring is drawn. The region icon is the locked sprite 25
                    // while results fall short. Otherwise it is sprite 28, or sprite 26 during
                    // states 1, 2 and 5.
                    if (this.mapState != 0) {
                        this.drawRing(graphics, stage, originX, originY);
                        if (this.mapState != 5 && this.mapState != 1 && this.mapState != 2) {
                            if (this.canvas.totalResults() < GameCanvas.tierThreshold(this.canvas.getEventIndex())) {
                                SpriteDraw.draw(graphics, 25, 0, stageX, stageY);
                            } else {
                                SpriteDraw.draw(graphics, 28, stage, stageX, stageY);
                            }
                        } else if (this.canvas.totalResults() < GameCanvas.tierThreshold(this.canvas.getEventIndex())) {
                            SpriteDraw.draw(graphics, 25, 0, stageX, stageY);
                        } else {
                            SpriteDraw.draw(graphics, 26, stage, stageX, stageY);
                        }
                    }

                    if (this.mapState == 7) {
                        this.pathTrailEffect.paint(graphics, stageX, stageY);
                        this.pathEffect.paint(graphics, stageX, stageY);
                    }

                    if (this.mapState >= 0 && this.mapState <= 8) {
                        for (int i = 0; i < 7; ++i) {
                            int x = originX + this.canvas.getMapX(i);
                            int y = originY + this.canvas.getMapY(i);
                            if (this.canvas.isAvailable(i)) {
                                // The highlight effect starts on the first paint that finds it
                                // inactive and is painted from the next paint on.
                                if ((this.mapState == 0 || this.mapState == 8) && i == this.canvas.getEventIndex()) {
                                    if (this.highlightEffect.isActive()) {
                                        this.highlightEffect.paint(graphics, x, y);
                                    } else {
                                        this.highlightEffect.start(67, 4);
                                    }
                                }

                                // Selected regions use sprite 26 and others sprite 28, and regions
                                // still short of their threshold use the locked sprite 25. The
                                // region being opened is skipped until state 7.
                                if (openedRegion != i || this.mapState == 7 || this.mapState == 8) {
                                    if (i == this.canvas.getEventIndex()) {
                                        if (this.canvas.totalResults() < GameCanvas.tierThreshold(i)) {
                                            SpriteDraw.draw(graphics, 25, 0, x, y);
                                        } else {
                                            SpriteDraw.draw(graphics, 26, i, x, y);
                                        }
                                    } else if (this.canvas.totalResults() < GameCanvas.tierThreshold(i)) {
                                        SpriteDraw.draw(graphics, 25, 0, x, y);
                                    } else {
                                        SpriteDraw.draw(graphics, 28, i, x, y);
                                    }

                                    if (this.effectFlash.isActive()) {
                                        this.effectFlash.paint(graphics, originX + this.canvas.getMapX(6), originY + this.canvas.getMapY(6) - 30);
                                    } else if (this.canvas.hasSeenIntro()) {
                                        SpriteDraw.draw(graphics, 14, SpriteDraw.getFrameCount(14) - 1, originX + this.canvas.getMapX(6), originY + this.canvas.getMapY(6) - 30);
                                    }
                                }
                            }
                        }
                    }
                } else if (this.tree.cursor == 27) {
                    // Ring view: the current tier's icon gets a result badge from sprites 62 to
                    // 64, and every other region is covered by sprite 100.
                    this.drawRing(graphics, stage, originX, originY);
                    int stageX = originX + this.canvas.getMapX(stage);
                    int stageY = originY + this.canvas.getMapY(stage);
                    if (stage == this.canvas.getEventIndex()) {
                        SpriteDraw.draw(graphics, 26, stage, stageX, stageY);
                    } else {
                        SpriteDraw.draw(graphics, 28, stage, stageX, stageY);
                    }

                    switch (GameCanvas.getResult(stage)) {
                        case 1:
                            SpriteDraw.draw(graphics, 62, 0, stageX, stageY);
                            break;
                        case 2:
                            SpriteDraw.draw(graphics, 63, 0, stageX, stageY);
                            break;
                        case 3:
                            SpriteDraw.draw(graphics, 64, 0, stageX, stageY);
                            break;
                        default:
                            break;
                    }

                    for (int i = 0; i < 7; ++i) {
                        int x = originX + this.canvas.getMapX(i);
                        int y = originY + this.canvas.getMapY(i);
                        if (i != stage) {
                            SpriteDraw.draw(graphics, 100, 0, x, y);
                        }
                    }
                }

                graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                break;
            }
            default:
                break;
        }

        if (touch) {
            // Outside the map and ring nodes, a stored press inside the region's bounds goes to
            // handleTap.
            if (this.tree.cursor != 27 && this.tree.cursor != 25) {
                if (this.pointerX >= 0 && this.pointerY >= 0 && this.pointerX >= left && this.pointerX <= right && this.pointerY >= top && this.pointerY <= bottom) {
                    this.handleTap(region);
                    return;
                }
            } else {
                if (this.tree.cursor == 27) {
                    byte stage = this.canvas.currentTier();
                    int count = this.canvas.getTierSize(stage);
                    int first;
                    int last = (first = ringStart) + this.canvas.getTierSize(stage) - 1;
                    int step = 360 / count;
                    int angle = 45;
                    // The centre icon sits half an icon above the screen centre. Tapping it
                    // selects the tier itself, or confirms if the tier is already selected.
                    if (this.isPointerOn(this.canvasWidth / 2, this.canvasHeight / 2 - SpriteDraw.getHeight(26, 0) / 2)) {
                        if (this.canvas.eventIndex != stage) {
                            this.canvas.eventIndex = stage;
                            this.selectedIndex = stage;
                        } else {
                            this.hitFlags |= 0x1020;
                        }

                        this.pointerX = -1;
                        this.pointerY = -1;
                        return;
                    }

                    // Ring slots are hit-tested at the full radius of 38 around the same centre,
                    // using drawRing's angles. Tapping an unselected slot selects it and tapping
                    // the selected one confirms.
                    for (int i = first; i <= last; ++i) {
                        if (this.isPointerOn((int) (38.0 * Math.cos(angle * 0.0174532925)) + this.canvasWidth / 2 - 4,
                                (int) (38.0 * Math.sin(angle * 0.0174532925)) + this.canvasHeight / 2 - SpriteDraw.getHeight(26, 0) / 2 - 4)) {
                            if (this.canvas.eventIndex != i) {
                                this.canvas.eventIndex = (byte) i;
                                this.selectedIndex = (byte) i;
                            } else {
                                this.hitFlags |= 0x1020;
                            }

                            this.pointerX = -1;
                            this.pointerY = -1;
                        }

                        angle += step;
                    }

                    return;
                }

                // On the map, tapping the centre icon confirms at once. Other taps fall back to
                // region handling.
                if (this.isPointerOn(this.canvasWidth / 2, this.canvasHeight / 2 - SpriteDraw.getHeight(26, 0) / 2)) {
                    this.hitFlags |= 0x1020;
                    this.pointerX = -1;
                    this.pointerY = -1;
                    return;
                }

                if (this.pointerX >= 0 && this.pointerY >= 0 && this.pointerX >= left && this.pointerX <= right && this.pointerY >= top && this.pointerY <= bottom) {
                    this.handleTap(region);
                }
            }
        }
    }

    private boolean isPointerOn(int centerX, int centerY) {
        // The hit box has the size of sprite 26, centred on the point, and its edges count as
        // hits. A cleared pointer (-1) never hits.
        int left = centerX - SpriteDraw.getWidth(26, 0) / 2;
        int top = centerY - SpriteDraw.getHeight(26, 0) / 2;
        int right = left + SpriteDraw.getWidth(26, 0);
        int bottom = top + SpriteDraw.getHeight(26, 0);
        if (this.pointerX >= 0 && this.pointerY >= 0 && this.pointerX >= left && this.pointerX <= right && this.pointerY >= top && this.pointerY <= bottom) {
            return true;
        }

        return false;
    }

    public final void drawOverlay(Graphics graphics, int region, int x, int y) {
        switch (region) {
            case 2: {
                // 3D region. The screen is filled black, then the scene is rendered into the
                // viewport under the optional top band.
                int top = viewportTop;
                int width = viewportWidth;
                int height = viewportHeight;
                Graphics3D g3d = this.canvas.getGraphics3D();
                SpriteDraw.setColor(graphics, 0);
                graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

                try {
                    g3d.bindTarget(graphics);
                    g3d.setViewport(0, top, width, height);
                    // Race mode 3 renders the group scene only once cameraReady is set. Until then
                    // the black fill is all that shows.
                    if (this.canvas.raceMode == 3) {
                        GameCanvas.setPerspective(this.camera, 3801088, viewportAspect, 65536, 3276800);
                        g3d.setCamera(this.camera, this.cameraTransform);
                        this.camera.setTransform(this.cameraTransform);
                        this.camera.setTransform(this.cameraTransform);
                        if (this.cameraReady) {
                            this.groupStageNode.setRenderingEnable(true);

                            for (int i = 0; i < this.groupCarNodes.length; ++i) {
                                this.groupCarNodes[i][0].setRenderingEnable(true);
                                this.groupCarNodes[i][7].setRenderingEnable(true);
                                this.groupCarNodes[i][4].setRenderingEnable(true);
                                this.groupCarNodes[i][12].setRenderingEnable(true);
                                this.groupCarNodes[i][0].setTransform(null);
                            }

                            g3d.render(this.world);
                        }
                    } else {
                        GameCanvas.setPerspective(this.camera, 3801088, viewportAspect, 65536, 3276800);
                        g3d.setCamera(this.camera, this.cameraTransform);
                        this.camera.setTransform(this.cameraTransform);
                        // The single stage is always enabled and rendered. The car's parts are
                        // enabled only once the camera is ready.
                        this.singleStageNode.setRenderingEnable(true);
                        if (this.cameraReady) {
                            this.singleCarNodes[0].setRenderingEnable(true);
                            this.singleCarNodes[7].setRenderingEnable(true);
                            this.singleCarNodes[4].setRenderingEnable(true);
                            this.singleCarNodes[12].setRenderingEnable(true);
                        }

                        this.singleCarNodes[0].setTransform(null);
                        g3d.render(this.world);
                    }
                } finally {
                    // releaseTarget runs even if rendering throws, so every bindTarget on
                    // Graphics3D is matched by a release.
                    g3d.releaseTarget();
                    graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                }

                return;
            }
            case 3:
                return;
            case 4:
                return;
            case 7:
                if (this.canvas.isAvailable(this.canvas.getEventIndex())) {
                    return;
                }
                break;
            case 8: {
                // Each stat bar shows the car's base value against its maximum upgrade level, in 5
                // segments.
                int max = GameCanvas.getGearboxLevel(this.shownCar);
                GameCanvas.drawLevelBar(graphics, x, y, this.canvas.getBaseGearbox(this.shownCar), max, 5, false);
                return;
            }
            case 9: {
                int max = GameCanvas.getHandlingLevel(this.shownCar);
                GameCanvas.drawLevelBar(graphics, x, y, this.canvas.getBaseHandling(this.shownCar), max, 5, false);
                return;
            }
            case 10: {
                int max = GameCanvas.getNitroLevel(this.shownCar);
                GameCanvas.drawLevelBar(graphics, x, y, this.canvas.getBaseNitro(this.shownCar), max, 5, false);
                return;
            }
            case 11: {
                int max = GameCanvas.getBodyLevel(this.shownCar);
                GameCanvas.drawLevelBar(graphics, x, y, this.canvas.getBaseBody(this.shownCar), max, 5, false);
                return;
            }
            case 20:
                graphics.setColor(16711680);
                // The arrow runs from arrowRadius to arrowRadius + 7 pixels from (x, y), along
                // arrowAngle in degrees.
                GameCanvas.drawArrow(graphics, (int) (this.arrowRadius * Math.cos(arrowAngle * 0.0174532925)) + x,
                        (int) (this.arrowRadius * Math.sin(arrowAngle * 0.0174532925)) + y,
                        (int) ((this.arrowRadius + 7) * Math.cos(arrowAngle * 0.0174532925)) + x,
                        (int) ((this.arrowRadius + 7) * Math.sin(arrowAngle * 0.0174532925)) + y);
                return;
            case 22:
                // When the region is unlocked and the map is idle (state 0 or 8 and above), a
                // black box is drawn behind the region name, ending at x. Its width is the text
                // width plus 7 and its height is one font line.
                if (this.canvas.totalResults() >= GameCanvas.tierThreshold(this.canvas.getEventIndex()) && (this.mapState <= 0 || this.mapState >= 8)) {
                    short width = (short) (this.listener.textWidth(GameCanvas.getRegionName(this.canvas.getEventRegion(this.canvas.getEventIndex()))) + 7);
                    graphics.setColor(0);
                    graphics.fillRect(x - width, y, width, this.listener.fontHeight(0));
                    return;
                }
                break;
            case 26:
                this.canvas.paintLoading(graphics);
                break;
            case 34: {
                // Full-screen tiled background starting at the top-left corner, unlike the
                // scrolled map tiling.
                GameCanvas gc = GameCanvas.getInstance();
                SpriteDraw.setColor(graphics, 0);
                graphics.fillRect(0, 0, gc.screenWidth(), gc.screenHeight());
                int tileW = SpriteDraw.getWidth(79, 0);
                int tileH = SpriteDraw.getHeight(79, 0);

                for (int tileX = 0; tileX <= gc.screenWidth(); tileX += tileW) {
                    for (int tileY = 0; tileY <= gc.screenHeight(); tileY += tileH) {
                        SpriteDraw.draw(graphics, 79, 0, tileX, tileY);
                    }
                }

                return;
            }
            default:
                break;
        }
    }

    public final boolean isOptionVisible(int option) {
        switch (option) {
            case 3:
                return canvas.isPopupReady();
            default:
                return true;
        }
    }

    private void cycleSelection(int direction) {
        byte[] order = this.canvas.getRaceSetup();
        int length = order.length;
        int index;
        // Finds the shown car's position in the setup. If the car is missing, index ends at
        // length, so +1 wraps to 0 and -1 gives the last car.
        for (index = 0; index < length && order[index] != this.shownCar; ++index) {
        }

        int next;
        // Wraps around: with 4 cars, index 0 and direction -1 give 3, and index 3 and direction +1
        // give 0.
        if ((next = index + direction) < 0) {
            next = length - 1;
        } else if (next >= length) {
            next = 0;
        }

        // A setup with a single car does not change. The sound plays either way.
        if (this.canvas.getRaceSetup().length > 1) {
            this.pendingMove = next;
            this.moveDir = direction;
            if (this.pendingMove != -1) {
                this.applyPendingMove();
            }
        }

        this.canvas.playEffect(3);
    }

    private void applyPendingMove() {
        if (this.pendingMove != -1) {
            // Race mode 3 changes the selection within the group; other modes swap the single car.
            // The tree then advances by 10 for a forward step and by 8 for a backward one.
            if (this.canvas.raceMode == 3) {
                this.selectInGroup(this.canvas.getRaceSetup(), (byte) this.pendingMove);
            } else {
                this.showSingle(this.canvas.getRaceSetup(), (byte) this.pendingMove);
            }

            if (this.moveDir > 0) {
                this.tree.advance(10);
            } else {
                this.tree.advance(8);
            }

            this.pendingMove = -1;
        }
    }

    private short backState() {
        // Back goes to node 7 when the popup is ready, otherwise to node 9.
        if (this.canvas.isPopupReady()) {
            return 7;
        }

        return 9;
    }

    public final void runCommand(int command, short value) {
        // Commands are dropped while a map animation runs (states 1 to 7), so navigation cannot
        // interrupt a reveal or route walk.
        if (this.mapState != 8 && this.mapState != 0) {
            return;
        }

        switch (command) {
            case 5:
                if (value == 0) {
                    canvas.cycleSoundMode(true);
                }

                tree.scheduleMove(2);
                return;
            case 6:
                this.tree.scheduleMove(value);
                return;
            case 7:
                this.canvas.scrollHelp(1);
                this.canvas.playEffect(3);
                // The arrows pulse only while more pages remain in that direction.
                if (GameCanvas.helpPage < this.canvas.helpPageCount() - 1) {
                    this.layouts.pulseArrows();
                    return;
                }
                break;
            case 8:
                this.canvas.scrollHelp(-1);
                this.canvas.playEffect(3);
                if (GameCanvas.helpPage > 0) {
                    this.layouts.pulseArrows();
                    return;
                }
                break;
            case 9:
                if (this.tree.cursor == 25) {
                    tree.scheduleMove(8);
                    return;
                }

                this.tree.scheduleMove(this.backState());
                return;
            case 10:
                // Resets progress to event 0 and saves. After a confirmed new career, a first run
                // marks the game completed and goes to node 16, and any later run goes to the map.
                // Without that confirmation it goes back.
                canvas.resetProgress();
                this.applySelection(0, 3);
                canvas.saveProgress();
                if (this.newCareerPending) {
                    this.newCareerPending = false;
                    if (GameCanvas.isFirstRun()) {
                        canvas.setGameCompleted();
                        tree.scheduleMove(16);
                        return;
                    }

                    tree.scheduleMove(25);
                    return;
                }

                this.tree.scheduleMove(this.backState());
                return;
            case 11:
                canvas.stop();
                return;
            case 12:
                canvas.cycleSoundMode(true);
                return;
            case 13:
                canvas.cycleSoundMode(false);
                return;
            case 14:
                canvas.setVibration(!GameCanvas.isVibrationOn());
                return;
            case 15:
                Renderer.loadLanguage(value);
                this.canvas.setLanguage(value);
                this.canvas.saveSettings();
                if (tree.cursor == 0) {
                    tree.scheduleMove(1);
                    return;
                }

                tree.scheduleMove(10);
                return;
            case 16:
                this.cycleSelection(-1);
                return;
            case 17:
                this.cycleSelection(1);
                return;
            case 18:
                // Indexes below 7 are regions, so the car becomes the saved career car. Higher
                // indexes only set the car for this event.
                if (this.selectedIndex < 7) {
                    GameCanvas.setCareerCar(this.shownCar);
                    canvas.saveProgress();
                    canvas.setCar(GameCanvas.getCareerCar());
                } else {
                    canvas.setCar(this.shownCar);
                }

                this.applySelection(this.selectedIndex, 3);
                this.commitSelection();
                return;
            case 19:
                this.showOpenedEvents();
                this.tree.pendingMove = 3;
                return;
            case 20:
                this.tree.scheduleMove(25);
                return;
            case 21:
                this.canvas.raceMode = 2;
                tree.scheduleMove(11);
                return;
            case 22:
                // On the ring view this starts the closing animation, and updateMap then returns
                // to the map. Elsewhere it goes straight to the map.
                if (tree.cursor == 27) {
                    this.ringState = 3;
                    return;
                }

                tree.scheduleMove(25);
                return;
            case 23:
                if (GameCanvas.gameCompleted) {
                    tree.scheduleMove(8);
                    return;
                }

                canvas.setGameCompleted();
                tree.scheduleMove(16);
                return;
            case 24:
                if (GameCanvas.gameCompleted) {
                    this.newCareerPending = true;
                    tree.schedulePush(18);
                    return;
                }
                break;
            case 25:
                canvas.setCar(this.shownCar);
                // Quick race: the event comes from the chosen region and type, is selected in mode
                // 2, and returns to the current node when done.
                this.applySelection(this.canvas.getTierType(this.quickRegion, this.quickTypeIndex), 2);
                canvas.setReturnNode(tree.cursor);
                this.commitSelection();
                return;
            case 29:
                // Map moves need the map not to be busy and the tree to be idle. Up, down and ring
                // moves also set eventIndex; left and right moves update only menuCursor.
                if (!this.busy && tree.isIdle()) {
                    this.selectedIndex = this.canvas.getMapUp(this.selectedIndex);
                    this.applySelection(this.selectedIndex, 3);
                    this.canvas.menuCursor = this.selectedIndex;
                    this.canvas.eventIndex = (byte) this.selectedIndex;
                    this.moveCursorToSlot(this.selectedIndex);
                    return;
                }
                break;
            case 30:
                if (!this.busy && tree.isIdle()) {
                    this.selectedIndex = this.canvas.getMapDown(this.selectedIndex);
                    this.applySelection(this.selectedIndex, 3);
                    this.canvas.menuCursor = this.selectedIndex;
                    this.canvas.eventIndex = (byte) this.selectedIndex;
                    this.moveCursorToSlot(this.selectedIndex);
                    return;
                }
                break;
            case 31:
                if (!this.busy && tree.isIdle()) {
                    this.selectedIndex = this.canvas.getRingUp(this.selectedIndex);
                    this.applySelection(this.selectedIndex, 3);
                    this.canvas.menuCursor = this.selectedIndex;
                    this.canvas.eventIndex = (byte) this.selectedIndex;
                    this.moveCursorToSlot(this.selectedIndex);
                    return;
                }
                break;
            case 32:
                if (!this.busy && tree.isIdle()) {
                    this.selectedIndex = this.canvas.getRingDown(this.selectedIndex);
                    this.applySelection(this.selectedIndex, 3);
                    this.canvas.menuCursor = this.selectedIndex;
                    this.canvas.eventIndex = (byte) this.selectedIndex;
                    this.moveCursorToSlot(this.selectedIndex);
                    return;
                }
                break;
            case 33:
                if (!this.busy && tree.isIdle()) {
                    this.selectedIndex = this.canvas.getMapLeft(this.selectedIndex);
                    this.applySelection(this.selectedIndex, 3);
                    this.canvas.menuCursor = this.selectedIndex;
                    if (this.canvas.menuCursor != 0) {
                        this.layouts.pulseArrows();
                    }

                    this.moveCursorToSlot(this.selectedIndex);
                    return;
                }
                break;
            case 34:
                // Moving right also requires the next region to be available.
                if (!this.busy && tree.isIdle() && this.canvas.isAvailable(this.selectedIndex + 1)) {
                    this.selectedIndex = this.canvas.getMapRight(this.selectedIndex);
                    this.applySelection(this.selectedIndex, 3);
                    this.canvas.menuCursor = this.selectedIndex;
                    if (this.canvas.menuCursor != 7) {
                        this.layouts.pulseArrows();
                    }

                    this.moveCursorToSlot(this.selectedIndex);
                    return;
                }
                break;
            case 35:
                if (!this.busy && tree.isIdle()) {
                    this.selectedIndex = this.canvas.getRingLeft(this.selectedIndex);
                    this.applySelection(this.selectedIndex, 3);
                    this.canvas.menuCursor = this.selectedIndex;
                    this.moveCursorToSlot(this.selectedIndex);
                    return;
                }
                break;
            case 36:
                if (!this.busy && tree.isIdle()) {
                    this.selectedIndex = this.canvas.getRingRight(this.selectedIndex);
                    this.applySelection(this.selectedIndex, 3);
                    this.canvas.menuCursor = this.selectedIndex;
                    this.moveCursorToSlot(this.selectedIndex);
                    return;
                }
                break;
            case 37:
                // A tier event that has a stage script, is not yet unlocked and has enough results
                // plays its story at node 26 first.
                if (this.canvas.isTierEvent() && ConstantTables.stageScripts[(this.canvas.getEventIndex() << 1) + 1] != -1 && !this.canvas.isUnlocked(this.canvas.getEventIndex())
                        && this.canvas.totalResults() >= GameCanvas.tierThreshold(this.selectedIndex)) {
                    tree.scheduleMove(26);
                    return;
                }

                if (!this.busy && canvas.isAvailable(this.selectedIndex)) {
                    // A region below 7 that is not yet unlocked can be started once its threshold
                    // is met, and does nothing before that. Car rule 2 starts it with the career
                    // car; otherwise car selection at node 22 opens.
                    if (!this.canvas.isUnlocked(this.selectedIndex) && this.selectedIndex < 7) {
                        if (this.canvas.totalResults() >= GameCanvas.tierThreshold(this.selectedIndex)) {
                            if (this.canvas.isTierEvent() && ConstantTables.stageScripts[(this.canvas.getEventIndex() << 1) + 1] != -1 && !this.canvas.isUnlocked(this.canvas.getEventIndex())) {
                                ScriptRunner.selectBlock(ConstantTables.stageScripts[(this.canvas.getEventIndex() << 1) + 1]);
                            }

                            this.applySelection(this.selectedIndex, 3);
                            this.canvas.setReturnNode(tree.cursor);
                            if (this.canvas.currentCarRule() == 2) {
                                this.shownCar = GameCanvas.getCareerCar();
                                this.canvas.setCar(this.shownCar);
                                this.applySelection(this.selectedIndex, 3);
                                this.commitSelection();
                                return;
                            }

                            tree.scheduleMove(22);
                            return;
                        }
                        break;
                    }

                    // An unlocked selection on the ring view starts the event, or opens car
                    // selection at node 23. On the map it opens the ring view instead.
                    if (tree.cursor == 27) {
                        if (this.canvas.currentCarRule() == 2) {
                            this.shownCar = GameCanvas.getCareerCar();
                            this.canvas.setCar(GameCanvas.getCareerCar());
                            this.applySelection(this.selectedIndex, 3);
                            this.canvas.setReturnNode(tree.cursor);
                            this.commitSelection();
                            return;
                        }

                        this.applySelection(this.selectedIndex, 3);
                        this.canvas.setReturnNode(tree.cursor);
                        tree.scheduleMove(23);
                        return;
                    }

                    tree.scheduleMove(27);
                    this.selectedIndex = this.canvas.getEventIndex();
                    return;
                }
                break;
            case 38:
                // Region choices wrap around and reset the type index. With 3 unlocked regions,
                // stepping back from 0 gives 2.
                if (this.quickRegion > 0) {
                    --this.quickRegion;
                } else {
                    this.quickRegion = this.unlockedCount() - 1;
                }

                this.quickTypeIndex = 0;
                return;
            case 39:
                if (this.quickRegion < this.unlockedCount() - 1) {
                    ++this.quickRegion;
                } else {
                    this.quickRegion = 0;
                }

                this.quickTypeIndex = 0;
                return;
            case 40:
                if (this.quickTypeIndex > 0) {
                    --this.quickTypeIndex;
                    return;
                }

                // Type choices wrap within the chosen region's type count.
                this.quickTypeIndex = this.canvas.getTierTypeCount(this.quickRegion) - 1;
                return;
            case 41:
                if (this.quickTypeIndex < this.canvas.getTierTypeCount(this.quickRegion) - 1) {
                    ++this.quickTypeIndex;
                    return;
                }

                this.quickTypeIndex = 0;
                break;
            default:
                break;
        }
    }

    private int unlockedCount() {
        // Region 0 always counts. Regions 1 to 6 count when available and their threshold is met.
        // With 40 results and thresholds of 20, 50 and 80 for regions 1 to 3, all available, the
        // count is 2.
        int count = 1;

        for (int i = 1; i < 7; ++i) {
            if (this.canvas.isAvailable(i) && GameCanvas.tierThreshold(i) <= this.canvas.totalResults()) {
                ++count;
            }
        }

        return count;
    }
}
