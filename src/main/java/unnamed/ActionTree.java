/*
 * Keeps a stack of nodes loaded from a binary stream, plays each node's enter, exit, option and
 * fade animations through the layouts object, and turns key presses into packed actions that
 * change the stack or go to the scene. Moves that actions request are queued in pendingMove and
 * normally run by tick through flush once the top node is idle, after its exit animation if it has
 * one. Each node's time, state and animation live in nodeTable, and finishAction decides what
 * follows when an animation ends. paint draws the stack bottom up, optionally caching every entry
 * below the top in an offscreen image that push and pop mark stale. scene must be set from outside
 * before nodes are pushed, since push and flush call it without a null check.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionTree {

    /**
     * The node table: 11 ints a node
     * {target id, option group, time, state, animation, action 1 .. action 6}
     *
     * Values of the state column:
     * 0  idle
     * 1  the enter animation is playing
     * 2  the exit animation is playing; at its end the queued move runs
     * 3  an option animation is playing
     * 4  paused
     *
     * Special values of the animation column:
     * -1      no animation
     * -2      the time back to zero
     * -3      played backwards (the time runs down at twice the speed)
     * -4      fade in (500 ms)
     * -5      fade out (500 ms)
     */
    private int[] nodeTable;

    /**
     * The option group table
     * each group: {count, index, type, wrap, options...}
     * count:          the number of options
     * index:          the selected option
     * type:           2: the group uses the other pair of direction keys
     * wrap:           1: the selection wraps around
     * each option takes 4 ints: {id, action 1, action 2, action 3}
     */
    public int[][] optionGroups;

    /**
     * Null after construction; getTarget and getOptionGroup fall back to raw ids while it is null,
     * but push, flush, tick and the key path call it directly.
     */
    public Scene scene;
    /**
     * Supplies durations, drawing and the per-frame animation and effect updates for each target
     * id.
     */
    private Spawn layouts;
    /**
     * Number of entries in stack; starts at 1 with the -1 sentinel in stack[0], and reaches 0 only
     * in clearStack or when the last entry is popped.
     */
    public short depth;
    /**
     * Node ids from bottom to top, the top being stack[depth - 1]; with eight entries, push throws
     * ArrayIndexOutOfBoundsException past a depth of 8.
     */
    private short[] stack;
    /**
     * Queued move: 0 none, 1 clear the stack and push pendingNode, 2 push, 3 pop, 4 replace the
     * top, 5 switch screen.
     */
    public int pendingMove;
    private int pendingNode;
    private int pendingScreen;
    /**
     * The cursor as it was just before the last flush.
     */
    public int prev;
    /**
     * Offscreen image of every stack entry below the top, used only when buffered; created once,
     * at the first w and h passed to paint.
     */
    private Image cache;
    /**
     * Set by push and pop so the next buffered paint redraws cache.
     */
    private boolean dirty;
    public boolean buffered;
    /**
     * Time left in the current fade, counted down from 500 by tick.
     */
    private int timer;
    /**
     * Fade level passed to fadeScreen while below 255; setAnim resets it to 255 and the fades move
     * it toward 0 or 255.
     */
    private int alpha;
    /**
     * Top node id, or -1 when the stack is empty; push and pop keep it at stack[depth - 1].
     */
    public int cursor;

    public ActionTree() {
    }

    public ActionTree(DataInputStream dis, Spawn layouts) {
        nodeTable = null;
        optionGroups = null;
        scene = null;
        this.layouts = null;
        depth = 0;
        stack = new short[8];
        pendingNode = -1;
        pendingScreen = -1;
        prev = -1;
        cursor = 0;
        this.layouts = layouts;
        // The stack starts with one entry, the -1 sentinel, so the first queued push lands on top
        // of it and a move of type 1 removes it.
        cursor = -1;
        stack[0] = -1;
        depth = 1;
        pendingMove = 0;
        // load comes last: it fills nodeTable and optionGroups, or leaves both null when the
        // stream fails.
        load(dis);
    }

    public final void push(int node) {
        // Marking dirty makes the next buffered paint rebuild the cache, because the old top now
        // belongs under the new one.
        stack[depth++] = (short) node;
        cursor = node;
        scene.setActiveNode(node);
        dirty = true;
    }

    private void pop() {
        // Precondition: depth > 0; popping the last entry leaves cursor at -1 and sets no active
        // node on the scene.
        depth--;
        if (depth > 0) {
            cursor = stack[depth - 1];
            scene.setActiveNode(cursor);
        } else {
            cursor = -1;
        }
        dirty = true;
    }

    public final void clearStack() {
        while (depth > 0) {
            pop();
        }
    }

    private void flush() {
        Scene.onTransition();
        prev = cursor;
        int node = pendingNode;
        int move = pendingMove;
        // pendingMove is cleared before acting, so a schedule call made by the entered node's
        // actions (through resolveNext, complete and applyOptionActions) queues a fresh move
        // instead of flushing this one again.
        pendingMove = 0;
        switch (move) {
            case 1:
                // A move of type 1 empties the whole stack, sentinel included, and resets every
                // animation and effect in layouts before entering the node at the bottom.
                clearStack();
                push(node);
                cursor = node;
                layouts.resetAnimations();
                layouts.resetEffects();
                scene.onNodeEntered(node);
                resolveNext(node);
                break;
            case 2:
                push(node);
                scene.onNodeEntered(node);
                resolveNext(node);
                break;
            case 3:
                // A pop runs no enter logic on the uncovered node; it only becomes the cursor
                // again.
                pop();
                break;
            case 4:
                pop();
                push(node);
                scene.onNodeEntered(node);
                resolveNext(node);
                break;
            case 5:
                // The stack is left as it is; the node goes to GameCanvas along with the screen
                // id.
                GameCanvas.switchScreen(pendingScreen, node);
                break;
        }
    }

    public final void tick(int delta) {
        // Layouts animate every frame, even while the cursor node is paused or busy.
        layouts.updateAnimations(delta);
        layouts.updateEffects(delta);
        int kind = getNodeState(cursor);
        // An empty stack (cursor -1) reads state -1 and falls into the animating branch, where the
        // animation also reads -1 and only an ignored state write follows.
        if (kind == 0) {
            if (pendingMove != 0) {
                // A queued move waits while the scene is paused; tick leaves state 4 untouched, so
                // it lasts until clearState or another state write.
                if (scene.isPaused()) {
                    setNodeState(cursor, 4);
                    return;
                }
                // A push keeps the current node on the stack, so it runs at once with no exit
                // animation.
                if (pendingMove == 2) {
                    flush();
                } else {
                    int layout = getTarget(cursor);
                    int animId = scene.getExitAnim(cursor);
                    // a fade in or out needs no sprite animation
                    if (animId != -4 && animId != -5 && (layout == -1 || layouts.getDuration(layout, 0) == -1)) {
                        animId = -1;
                    }
                    // Example: exit animation 3 on a layout whose duration at 0 is -1 becomes -1
                    // and the move runs now, while -5 on the same node still fades out over 500
                    // before flush.
                    if (animId == -1) {
                        flush();
                    } else {
                        setNodeState(cursor, 2);
                        setAnim(cursor, animId);
                    }
                }
            }
        } else if (kind != 4) {
            int offset = cursor * 11 + 4;
            // Bounds-checked read of the animation column, so a cursor outside the table reads -1.
            int anim = (offset >= 0 && offset < nodeTable.length) ? nodeTable[offset] : -1;
            int layout = getTarget(cursor);
            int time = getNodeTime(cursor);
            switch (anim) {
                case -5: {
                    // Fade out: with 250 left, alpha = 255 * 250 / 500 = 127; the step that takes
                    // timer below zero pins alpha at 0 and ends the action.
                    timer -= delta;
                    if (timer < 0) {
                        alpha = 0;
                        finishAction();
                        return;
                    }
                    alpha = (255 * timer) / 500;
                    break;
                }
                case -4: {
                    // Mirror of the fade out: with 250 left, alpha = 255 - 127 = 128, pinned at
                    // 255 at the end.
                    timer -= delta;
                    if (timer < 0) {
                        alpha = 255;
                        finishAction();
                        return;
                    }
                    alpha = 255 - ((255 * timer) / 500);
                    break;
                }
                case -3: {
                    // Double speed: time 300 and delta 100 give 100, the next step gives -100,
                    // which is clamped to 0 and ends the action.
                    time -= delta << 1;
                    if (time <= 0) {
                        setNodeTime(cursor, 0);
                        finishAction();
                        return;
                    }
                    setNodeTime(cursor, time);
                    break;
                }
                case -1: {
                    // Back to idle without finishAction, so no trigger-8 actions run.
                    setNodeState(cursor, 0);
                    break;
                }
                default: {
                    // Clip ids and -2 (which setAnim started from zero) play forwards until time +
                    // delta reaches the layout's duration; time is clamped to that duration before
                    // finishAction.
                    int animLen = layouts.getDuration(layout, time);
                    if (time + delta >= animLen) {
                        setNodeTime(cursor, animLen);
                        finishAction();
                        return;
                    }
                    setNodeTime(cursor, time + delta);
                    break;
                }
            }
        }
    }

    /**
     * Enters a node: plays its enter animation when it has one, else completes it at once
     */
    public final void resolveNext(int node) {
        int layout = getTarget(node);
        int animId = scene.getEnterAnim(node);
        int duration = -1;
        if (layout != -1) {
            duration = layouts.getDuration(layout, 0);
        }
        // Three outcomes: no target completes at once; a target with both an enter animation and a
        // duration goes to state 1 for tick to play; otherwise the node completes at its last
        // frame, or at time 0 when the layout has no duration.
        if (layout == -1) {
            complete(node);
        } else if (animId != -1 && duration != -1) {
            setNodeState(node, 1);
        } else {
            if (duration == -1) {
                setNodeTime(node, 0);
                animId = -1;
            } else {
                setNodeTime(node, duration);
            }
            complete(node);
        }
        // When the target is -1 the scene's enter animation id is stored unchanged, so a fade id
        // still sets timer and alpha although the node is already idle.
        setAnim(node, animId);
    }

    /**
     * Plays an option animation for the current node
     */
    public final void advance(int clip) {
        int t = 0;
        int node = cursor;
        // Node 23 takes its option duration from node 22's target, while the animation id, state
        // and time are still written on node 23.
        if (node == 23) {
            t = 1;
            node = 22;
        }
        int layout = getTarget(node);
        int duration = 0;
        // A negative clip skips the lookup with duration 0; a clip whose duration is -1 becomes
        // -1, so only alpha is reset and the node keeps its state.
        if (clip >= 0) {
            duration = layouts.getOptionDuration(layout, clip);
        }
        if (duration == -1) {
            clip = -1;
        }
        if (t == 1) {
            node = 23;
        }
        setAnim(node, clip);
        if (clip != -1) {
            // tick then runs state 3 in its default branch until getDuration is reached.
            setNodeState(node, 3);
            setNodeTime(node, duration);
        }
    }

    /**
     * An animation has ended: runs the actions of trigger 8, then goes on by the node's state
     */
    private void finishAction() {
        int offset = cursor * 11;
        // Empty slots pack to 0 and never match trigger 8.
        for (int i = 0; i < 6; i++) {
            int action = nodeTable[offset + 5 + i];
            if ((byte) action == 8) {
                apply(action);
            }
        }

        // cursor is read after the trigger-8 actions, since one of them may flush an earlier
        // queued move and change it.
        int node = cursor;
        switch (getNodeState(node)) {
            case 1:
                complete(node);
                break;
            case 2:
                flush();
                break;
            case 3:
                // The option animation ends by reselecting a visible option, which reapplies its
                // trigger-7 actions, before the scene hears the confirmation.
                setNodeState(node, 0);
                moveCursor();
                scene.onSelectionConfirmed();
                break;
        }
    }

    /**
     * The node is done: back to idle, and its options selected again
     */
    private void complete(int node) {
        // The scene hears onNodeFinished before moveCursor fires the selected option's trigger-7
        // actions.
        setNodeState(node, 0);
        scene.onNodeFinished(node);
        moveCursor();
    }

    public final void clearState() {
        // Forces the cursor node idle, which lets tick try a queued move again on its next frame.
        setNodeState(cursor, 0);
    }

    private void drawNode(Graphics g, int node, int x, int y, int w, int h) {
        // x and y are not used: every node draws at the origin over w by h at its stored time, and
        // the last argument is true for every node but the cursor.
        int layout = getTarget(node);
        int time = getNodeTime(node);
        if (layout != -1) {
            layouts.draw(g, layout, 0, 0, w, h, time,
                    cursor != node);
        }
    }

    public final void paint(Graphics g, int x, int y, int w, int h, boolean clear) {
        g.setColor(0);
        Displayable canvas = GameCanvas.getInstance();
        // The clip covers the whole canvas, not just w by h.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        if (clear) {
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        if (buffered) {
            // Rebuilt only when push or pop has marked it dirty and something lies under the top;
            // Renderer points at the cache's graphics while drawing and goes back to g afterwards.
            if (dirty && this.depth > 1) {
                if (cache == null) {
                    cache = Image.createImage(w, h);
                }
                Graphics cacheGraphics = cache.getGraphics();
                Renderer.setGraphics(cacheGraphics);
                for (int i = 0; i < depth - 1; i++) {
                    int node = stack[i];
                    drawNode(cacheGraphics, node, 0, 0, w, h);
                }
                Renderer.setGraphics(g);
                dirty = false;
            }
            if (depth > 1) {
                g.drawImage(cache, 0, 0, 0);
            }
            int destx = 0;
            int desty = 0;
            // In buffered mode only the top node is drawn live each frame.
            int node = stack[depth - 1];
            drawNode(g, node, destx, desty, w, h);
        } else {
            // Unbuffered mode redraws every entry, including the bottom sentinel while it is still
            // there.
            for (int i = 0; i < depth; i++) {
                int node = stack[i];
                drawNode(g, node, 0, 0, w, h);
            }
        }
        // alpha starts at 0 as an int field and only setAnim resets it to 255, so this also runs
        // on every paint before the first setAnim.
        if (alpha < 255) {
            GameCanvas.getInstance().fadeScreen(g, alpha);
        }
    }

    public final void handleKey(int type, int[] event) {
        // Keys are dropped while the cursor node is in any state but idle, including an empty
        // stack, whose state reads -1.
        if (isBusy()) {
            return;
        }
        Scene screen = GameCanvas.getInstance().getScreen();
        switch (type) {
            // Only event type 0 is handled: first the selected option's three actions, then the
            // node's six, then direction keys that move the selection; the first match returns.
            case 0:
                int keys = event[1];
                int softKeys = event[0];
                int group = currentOptionGroup();
                if (group != -1) {
                    for (int i = 0; i < 3; i++) {
                        int action = getOptionAction((short) (i + 1));
                        if (canUse(screen, action, keys, softKeys)) {
                            scene.onOptionTriggered();
                            apply(action);
                            return;
                        }
                    }
                }
                for (int i = 0; i < 6; i++) {
                    int offset = cursor * 11;
                    int action = nodeTable[offset + 5 + i];
                    if (canUse(screen, action, keys, softKeys)) {
                        apply(action);
                        return;
                    }
                }
                if (group != -1) {
                    int direction = 0;
                    // The default masks are the ones canUse checks for triggers 2 and 1; a group
                    // of type 2 uses those of triggers 4 and 3 instead.
                    int nextMask = 65600;
                    int previousMask = 32784;
                    if (optionGroups[group][2] == 2) {
                        nextMask = 16640;
                        previousMask = 8196;
                    }
                    if (screen.hitTest(keys, softKeys, nextMask, 0)) {
                        direction = 1;
                    } else if (screen.hitTest(keys, softKeys, previousMask, 0)) {
                        direction = -1;
                    }
                    if (direction != 0) {
                        GameCanvas.getInstance().playEffect(3);
                        // The group's wrap column decides whether stepping past either end wraps;
                        // load sets it to 1.
                        step(direction, optionGroups[group][3] == 1);
                    }
                }
                break;
        }
    }

    /**
     * Whether the current node is busy
     */
    public final boolean isBusy() {
        if (getNodeState(cursor) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isLocked() {
        // True only while a screen switch is queued.
        if (pendingMove == 5) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        // Stricter than !isBusy(): a queued move also counts as not idle.
        if (getNodeState(cursor) == 0 && pendingMove == 0) {
            return true;
        }
        return false;
    }

    public final void scheduleMove(int node) {
        // Only one move is queued at a time: an earlier one is flushed now, skipping its exit
        // animation, before this one takes its place; the other schedule methods follow the same
        // rule.
        if (pendingMove != 0) {
            flush();
        }
        pendingNode = node;
        pendingMove = 1;
    }

    public final void schedulePush(int node) {
        if (pendingMove != 0) {
            flush();
        }
        pendingNode = node;
        pendingMove = 2;
    }

    public final void scheduleReplace(int node) {
        if (pendingMove != 0) {
            flush();
        }
        pendingNode = node;
        pendingMove = 4;
    }

    public final void scheduleScreen(int screen, int node) {
        if (pendingMove != 0) {
            flush();
        }
        // The screen id is kept apart from the node so flush can pass both.
        pendingMove = 5;
        pendingScreen = screen;
        pendingNode = node;
    }

    public final int getCurrent() {
        return cursor;
    }

    /**
     * The node's target id (as the scene maps it)
     */
    public final int getTarget(int node) {
        int id = -1;
        // Out-of-range nodes, such as the -1 sentinel, read -1, and the scene's mapping of -1 is
        // what they return.
        int offset = node * 11;
        if (offset >= 0 && offset < nodeTable.length) {
            id = nodeTable[offset];
        }
        if (scene != null) {
            id = scene.mapTarget(id);
        }
        return id;
    }

    /**
     * The node's option group (as the scene maps it)
     */
    public final int getOptionGroup(int node) {
        int id = -1;
        // Same range rule as getTarget, on the option group column.
        int offset = node * 11 + 1;
        if (offset >= 0 && offset < nodeTable.length) {
            id = nodeTable[offset];
        }
        if (scene != null) {
            id = scene.mapOptionSet(id);
        }
        return id;
    }

    private int getNodeTime(int node) {
        // Reads -1 for a node outside the table; the matching setter ignores such nodes.
        int offset = node * 11 + 2;
        if (offset >= 0 && offset < nodeTable.length) {
            return nodeTable[offset];
        }
        return -1;
    }

    private void setNodeTime(int node, int time) {
        int offset = node * 11 + 2;
        if (offset >= 0 && offset < nodeTable.length) {
            nodeTable[offset] = time;
        }
    }

    private int getNodeState(int node) {
        int offset = node * 11 + 3;
        if (offset >= 0 && offset < nodeTable.length) {
            return nodeTable[offset];
        }
        return -1;
    }

    private void setNodeState(int node, int kind) {
        int offset = node * 11 + 3;
        if (offset >= 0 && offset < nodeTable.length) {
            nodeTable[offset] = kind;
        }
    }

    private void setAnim(int node, int anim) {
        // Unlike the other accessors this write has no range check, so node must index a row of
        // the table.
        nodeTable[(node * 11) + 4] = anim;
        alpha = 255;
        int layout = getTarget(node);
        // Only the fade cases change alpha again; non-negative clip ids match no case and keep the
        // time the caller set.
        switch (anim) {
            case -5:
                timer = 500;
                return;
            case -4:
                timer = 500;
                alpha = 0;
                return;
            case -3:
                // Backwards play starts from the full duration so tick can count it down to zero.
                setNodeTime(node, layouts.getDuration(layout, 0));
                return;
            case -2:
                setNodeTime(node, 0);
                return;
            case -1:
                return;
        }
    }

    private int getOptionAction(int slot) {
        int group = currentOptionGroup();
        // Options start at element 4 and take four ints each, and slots 1 to 3 pick an action
        // after the id: with index 2, pageBase is 12 and slot 1 reads element 13. The current
        // group must not be -1.
        int pageBase = 4 + (optionGroups[group][1] << 2);
        return optionGroups[group][pageBase + slot];
    }

    public final int getIndex(int group) {
        return optionGroups[group][1];
    }

    /**
     * The current node's option group
     */
    public final int currentOptionGroup() {
        int group = getOptionGroup(cursor);
        return group;
    }

    public final void setIndex(int group, int option) {
        // No range check against the group's count.
        optionGroups[group][1] = option;
    }

    /**
     * Selects the current option again among the visible ones
     */
    private void moveCursor() {
        if (getOptionGroup(cursor) != -1) {
            // Stepping back then forward lands on a visible option: with count 3 and option 1
            // hidden, the first step selects 0 and the second skips 1 and selects 2; with all
            // visible it returns to 1.
            step(-1, true);
            step(1, true);
            applyOptionActions(7);
        }
    }

    private void step(int offset, boolean canLoop) {
        int[] row = optionGroups[currentOptionGroup()];
        int count = row[0];
        int option = row[1];
        int optionId;
        boolean found = false;
        int tries = 0;
        // At most count tries, so a group with no visible option keeps its selection; running off
        // an end without wrap returns without selecting.
        while (!found && tries++ < count) {
            option += offset;
            if (option >= count) {
                if (offset > 0 && canLoop) {
                    option = 0;
                    found = true;
                } else {
                    return;
                }
            } else if (option < 0) {
                if (offset < 0 && canLoop) {
                    option = count - 1;
                    found = true;
                } else {
                    return;
                }
            } else {
                found = true;
            }
            // A wrapped position is still checked and the search goes on from it: count 4, index
            // 3, offset 1 with wrap gives 0, and if 0 is hidden then 1.
            optionId = row[(option << 2) + 4];
            if (!scene.isOptionVisible(optionId)) {
                found = false;
            }
        }
        if (found) {
            selectIndex(option);
        }
    }

    public final void selectIndex(int option) {
        int a = currentOptionGroup();
        optionGroups[a][1] = (short) option;
        int node = cursor;
        a = getTarget(node);
        // The cursor node's time jumps to the layout's selection duration for the new option, then
        // that option's trigger-7 actions run.
        setNodeTime(node, layouts.getSelectionDuration(a, option));
        applyOptionActions(7);
    }

    private void load(DataInputStream dis) {
        try {
            // the node table
            int count = dis.readByte();
            // Per node: target id and option group as shorts, an action count byte, then that many
            // actions of trigger byte, command byte and argument short; time, state and animation
            // start at 0. The counts are signed bytes, and more than six actions would spill into
            // the next node.
            int[] nodes = new int[11 * count];
            for (int i = 0; i < nodes.length; i += 11) {
                nodes[i] = readId(dis);
                nodes[i + 1] = readId(dis);
                int actionCount = dis.readByte();
                for (int j = 0; j < actionCount; j++) {
                    nodes[j + i + 5] = pack(dis.readByte(), dis.readByte(), readId(dis));
                }
                // Unused slots hold 0, a trigger no key or event matches.
                for (int j = actionCount; j < 6; j++) {
                    nodes[j + i + 5] = pack((byte) 0, (byte) 0, (short) 0);
                }
            }
            nodeTable = nodes;

            // the option group table
            int groupCount = dis.readByte();
            // Per group: type byte, option count byte, then for each option an id short, an action
            // count byte and up to three actions in the same form.
            int[][] groups = new int[groupCount][];
            for (int i = 0; i < groupCount; i++) {
                // the group's type: which pair of direction keys it uses
                byte type = dis.readByte();
                int optionCount = dis.readByte();
                int[] group = new int[(optionCount << 2) + 4];
                group[0] = (short) optionCount;
                // Each group starts at option 0 with wrapping on.
                group[1] = 0;
                group[2] = type;
                group[3] = 1;
                for (int j = 4; j < group.length; j += 4) {
                    group[j] = readId(dis);
                    int actionCount = dis.readByte();
                    for (int k = 0; k < actionCount; k++) {
                        group[j + 1 + k] = pack(dis.readByte(), dis.readByte(), readId(dis));
                    }
                    for (int k = actionCount; k < 3; k++) {
                        group[j + 1 + k] = pack((byte) 0, (byte) 0, (short) 0);
                    }
                }
                groups[i] = group;
            }
            optionGroups = groups;
        } catch (IOException ex) {
            // A failed read leaves both tables null; readId failures come back as -1 instead and
            // never reach this handler.
            nodeTable = null;
            optionGroups = null;
        }
    }

    private static short readId(DataInputStream dis) {
        try {
            return dis.readShort();
        } catch (IOException ex) {
            return -1;
        }
    }

    private static int pack(byte trigger, byte command, short arg) {
        // Trigger in bits 0-7, command in 8-15, argument in the upper 16: trigger 1, command 2,
        // arg 5 pack to 1 | 512 | 327680 = 328193.
        return trigger & 0xff | command << 8 | arg << 16;
    }

    private void applyOptionActions(int trigger) {
        // Needs a current option group; applies each of the selected option's three actions whose
        // trigger matches.
        for (int i = 0; i < 3; i++) {
            int action = getOptionAction((short) (i + 1));
            if ((byte) action == trigger) {
                apply(action);
            }
        }
    }

    private void apply(int action) {
        // Decoding mirrors pack; the arithmetic shift keeps the sign of the stored argument.
        byte trigger = (byte) action;
        byte command = (byte) (action >> 8);
        int arg = action >> 16;
        // Trigger 5 plays effect 1 unless the command is 5 or 12, trigger 6 plays effect 2, and
        // otherwise effect 3 plays for command 6 or for command 1 fired by trigger 1 or 2.
        if (trigger == 5) {
            if (command != 5 && command != 12) {
                GameCanvas.getInstance().playEffect(1);
            }
        } else if (trigger == 6) {
            GameCanvas.getInstance().playEffect(2);
        } else if ((trigger == 2 || trigger == 1) && command == 1 || command == 6) {
            GameCanvas.getInstance().playEffect(3);
        }
        switch (command) {
            case 1:
                scheduleMove(arg);
                break;
            case 2:
                schedulePush(arg);
                return;
            case 3:
                // A pop is queued directly, without flushing a move already queued.
                pendingMove = 3;
                return;
            case 4:
                scheduleReplace(arg);
                return;
            default:
                // Every other command, 0 included, goes to the scene with the argument cut to a
                // short.
                scene.runCommand(command, (short) arg);
                return;
        }
    }

    private static boolean canUse(Scene screen, int action, int keys, int softKeys) {
        // Triggers 1 to 4 are the two pairs of direction masks handleKey also uses, 5 and 6 pass
        // their own mode to hitTest, and any other trigger, such as 0, 7 or 8, never fires from a
        // key.
        switch ((byte) action) {
            case 1:
                return screen.hitTest(keys, softKeys, 32784, 0);
            case 2:
                return screen.hitTest(keys, softKeys, 65600, 0);
            case 3:
                return screen.hitTest(keys, softKeys, 8196, 0);
            case 4:
                return screen.hitTest(keys, softKeys, 16640, 0);
            case 5:
                return screen.hitTest(keys, softKeys, 4128, 1);
            case 6:
                return screen.hitTest(keys, softKeys, 524288, 2);
        }
        return false;
    }
}
