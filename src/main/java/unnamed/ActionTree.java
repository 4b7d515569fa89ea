package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionTree {

    /**
     * 节点表：每节点 11 个 int
     * {目标 id, 选项组, 时间, 状态, 动画, 动作1 .. 动作6}
     *
     * 状态列取值：
     * 0  空闲
     * 1  进入动画播放中
     * 2  退出动画播放中，结束后执行排队的跳转
     * 3  选项动画播放中
     * 4  暂停
     *
     * 动画列特殊值：
     * -1      无动画
     * -2      时间归零
     * -3      倒放（时间按两倍速度递减）
     * -4      淡入（500ms）
     * -5      淡出（500ms）
     */
    private int[] table;

    /**
     * 选项组表
     * 每组：{count, index, type, wrap, 选项...}
     * count:          选项数
     * index:          当前选中
     * type:           为 2 时使用另一组方向键
     * wrap:           为 1 时选择可循环
     * 每个选项占 4 个 int：{id, 动作1, 动作2, 动作3}
     */
    public int[][] edges;

    public Scene scene;
    private Spawn layouts;
    public short depth;
    private short[] stack;
    public int mode;
    private int arg;
    private int arg2;
    public int prev;
    private Image cache;
    private boolean dirty;
    public boolean buffered;
    private int timer;
    private int alpha;
    public int cursor;

    public ActionTree() {
    }

    public ActionTree(DataInputStream dis, Spawn layouts) {
        table = null;
        edges = null;
        scene = null;
        this.layouts = null;
        depth = 0;
        stack = new short[8];
        arg = -1;
        arg2 = -1;
        prev = -1;
        cursor = 0;
        this.layouts = layouts;
        cursor = -1;
        stack[0] = -1;
        depth = 1;
        mode = 0;
        load(dis);
    }

    public final void push(int actionId) {
        stack[depth++] = (short) actionId;
        cursor = actionId;
        scene.setActiveNode(actionId);
        dirty = true;
    }

    private void pop() {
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
        int node = arg;
        int pendingMode = mode;
        mode = 0;
        switch (pendingMode) {
            case 1:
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
                pop();
                break;
            case 4:
                pop();
                push(node);
                scene.onNodeEntered(node);
                resolveNext(node);
                break;
            case 5:
                GameCanvas.switchScreen(arg2, node);
                break;
        }
    }

    public final void tick(int delta) {
        layouts.updateAnimations(delta);
        layouts.updateEffects(delta);
        int kind = getKind(cursor);
        if (kind == 0) {
            if (mode != 0) {
                if (scene.isPaused()) {
                    setKind(cursor, 4);
                    return;
                }
                if (mode == 2) {
                    flush();
                } else {
                    int layout = getTarget(cursor);
                    int animId = scene.getExitAnim(cursor);
                    // 淡入/淡出动作不需要精灵动画
                    if (animId != -4 && animId != -5 && (layout == -1 || layouts.getDuration(layout, 0) == -1)) {
                        animId = -1;
                    }
                    if (animId == -1) {
                        flush();
                    } else {
                        setKind(cursor, 2);
                        setAnim(cursor, animId);
                    }
                }
            }
        } else if (kind != 4) {
            int offset = cursor * 11 + 4;
            int anim = (offset >= 0 && offset < table.length) ? table[offset] : -1;
            int layout = getTarget(cursor);
            int time = getCooldown(cursor);
            switch (anim) {
                case -5: {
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
                    time -= delta << 1;
                    if (time <= 0) {
                        setCooldown(cursor, 0);
                        finishAction();
                        return;
                    }
                    setCooldown(cursor, time);
                    break;
                }
                case -1: {
                    setKind(cursor, 0);
                    break;
                }
                default: {
                    int animLen = layouts.getDuration(layout, time);
                    if (time + delta >= animLen) {
                        setCooldown(cursor, animLen);
                        finishAction();
                        return;
                    }
                    setCooldown(cursor, time + delta);
                    break;
                }
            }
        }
    }

    /**
     * 进入节点：有进入动画时开始播放，否则直接完成
     */
    public final void resolveNext(int node) {
        int layout = getTarget(node);
        int animId = scene.getEnterAnim(node);
        int duration = -1;
        if (layout != -1) {
            duration = layouts.getDuration(layout, 0);
        }
        if (layout == -1) {
            complete(node);
        } else if (animId != -1 && duration != -1) {
            setKind(node, 1);
        } else {
            if (duration == -1) {
                setCooldown(node, 0);
                animId = -1;
            } else {
                setCooldown(node, duration);
            }
            complete(node);
        }
        setAnim(node, animId);
    }

    /**
     * 为当前节点播放选项动画
     */
    public final void advance(int clip) {
        int t = 0;
        int node = cursor;
        if (node == 23) {
            t = 1;
            node = 22;
        }
        int layout = getTarget(node);
        int duration = 0;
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
            setKind(node, 3);
            setCooldown(node, duration);
        }
    }

    /**
     * 动画播完：执行类型 8 的动作，再按节点状态继续
     */
    private void finishAction() {
        int offset = cursor * 11;
        for (int i = 0; i < 6; i++) {
            int action = table[offset + 5 + i];
            if ((byte) action == 8) {
                apply(action);
            }
        }

        int node = cursor;
        switch (getKind(node)) {
            case 1:
                complete(node);
                break;
            case 2:
                flush();
                break;
            case 3:
                setKind(node, 0);
                moveCursor();
                scene.onSelectionConfirmed();
                break;
        }
    }

    /**
     * 节点完成，回到空闲并刷新选项
     */
    private void complete(int node) {
        setKind(node, 0);
        scene.onNodeFinished(node);
        moveCursor();
    }

    public final void clearState() {
        setKind(cursor, 0);
    }

    private void drawNode(Graphics g, int node, int x, int y, int w, int h) {
        int layout = getTarget(node);
        int time = getCooldown(node);
        if (layout != -1) {
            layouts.draw(g, layout, 0, 0, w, h, time,
                    cursor != node);
        }
    }

    public final void paint(Graphics g, int x, int y, int w, int h, boolean clear) {
        g.setColor(0);
        Displayable canvas = GameCanvas.getInstance();
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        if (clear) {
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        if (buffered) {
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
            int node = stack[depth - 1];
            drawNode(g, node, destx, desty, w, h);
        } else {
            for (int i = 0; i < depth; i++) {
                int node = stack[i];
                drawNode(g, node, 0, 0, w, h);
            }
        }
        if (alpha < 255) {
            GameCanvas.getInstance().fadeScreen(g, alpha);
        }
    }

    public final void handleKey(int type, int[] event) {
        if (isBusy()) {
            return;
        }
        Scene screen = GameCanvas.getInstance().getScreen();
        switch (type) {
            case 0:
                int keys = event[1];
                int softKeys = event[0];
                int group = currentIndex();
                if (group != -1) {
                    for (int i = 0; i < 3; i++) {
                        int action = getEdge((short) (i + 1));
                        if (canUse(screen, action, keys, softKeys)) {
                            scene.onOptionTriggered();
                            apply(action);
                            return;
                        }
                    }
                }
                for (int i = 0; i < 6; i++) {
                    int offset = cursor * 11;
                    int action = table[offset + 5 + i];
                    if (canUse(screen, action, keys, softKeys)) {
                        apply(action);
                        return;
                    }
                }
                if (group != -1) {
                    int direction = 0;
                    int nextMask = 65600;
                    int previousMask = 32784;
                    if (edges[group][2] == 2) {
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
                        step(direction, edges[group][3] == 1);
                    }
                }
                break;
        }
    }

    /**
     * 光标处于忙状态
     */
    public final boolean isBusy() {
        if (getKind(cursor) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isLocked() {
        if (mode == 5) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (getKind(cursor) == 0 && mode == 0) {
            return true;
        }
        return false;
    }

    public final void scheduleMove(int actionId) {
        if (mode != 0) {
            flush();
        }
        arg = actionId;
        mode = 1;
    }

    public final void scheduleAttack(int actionId) {
        if (mode != 0) {
            flush();
        }
        arg = actionId;
        mode = 2;
    }

    public final void scheduleWait(int actionId) {
        if (mode != 0) {
            flush();
        }
        arg = actionId;
        mode = 4;
    }

    public final void scheduleSkill(int mobIndex, int skillId) {
        if (mode != 0) {
            flush();
        }
        mode = 5;
        arg2 = mobIndex;
        arg = skillId;
    }

    public final int getCurrent() {
        return cursor;
    }

    /**
     * 节点的目标 id（经场景映射）
     */
    public final int getTarget(int node) {
        int id = -1;
        int offset = node * 11;
        if (offset >= 0 && offset < table.length) {
            id = table[offset];
        }
        if (scene != null) {
            id = scene.mapTarget(id);
        }
        return id;
    }

    /**
     * 节点的选项组（经场景映射）
     */
    public final int getNext(int node) {
        int id = -1;
        int offset = node * 11 + 1;
        if (offset >= 0 && offset < table.length) {
            id = table[offset];
        }
        if (scene != null) {
            id = scene.mapOptionSet(id);
        }
        return id;
    }

    private int getCooldown(int node) {
        int offset = node * 11 + 2;
        if (offset >= 0 && offset < table.length) {
            return table[offset];
        }
        return -1;
    }

    private void setCooldown(int node, int time) {
        int offset = node * 11 + 2;
        if (offset >= 0 && offset < table.length) {
            table[offset] = time;
        }
    }

    private int getKind(int node) {
        int offset = node * 11 + 3;
        if (offset >= 0 && offset < table.length) {
            return table[offset];
        }
        return -1;
    }

    private void setKind(int node, int kind) {
        int offset = node * 11 + 3;
        if (offset >= 0 && offset < table.length) {
            table[offset] = kind;
        }
    }

    private void setAnim(int node, int anim) {
        table[(node * 11) + 4] = anim;
        alpha = 255;
        int layout = getTarget(node);
        switch (anim) {
            case -5:
                timer = 500;
                return;
            case -4:
                timer = 500;
                alpha = 0;
                return;
            case -3:
                setCooldown(node, layouts.getDuration(layout, 0));
                return;
            case -2:
                setCooldown(node, 0);
                return;
            case -1:
                return;
        }
    }

    private int getEdge(int slot) {
        int group = currentIndex();
        int pageBase = 4 + (edges[group][1] << 2);
        return edges[group][pageBase + slot];
    }

    public final int getIndex(int group) {
        return edges[group][1];
    }

    /**
     * 当前节点的选项组
     */
    public final int currentIndex() {
        int group = getNext(cursor);
        return group;
    }

    public final void setIndex(int group, int option) {
        edges[group][1] = option;
    }

    /**
     * 重新选中当前可用的选项
     */
    private void moveCursor() {
        if (getNext(cursor) != -1) {
            step(-1, true);
            step(1, true);
            refresh(7);
        }
    }

    private void step(int offset, boolean canLoop) {
        int[] row = edges[currentIndex()];
        int count = row[0];
        int option = row[1];
        int optionId;
        boolean found = false;
        int tries = 0;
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
        int a = currentIndex();
        edges[a][1] = (short) option;
        int node = cursor;
        a = getTarget(node);
        setCooldown(node, layouts.getSelectionDuration(a, option));
        refresh(7);
    }

    private void load(DataInputStream dis) {
        try {
            // 节点表
            int count = dis.readByte();
            int[] nodes = new int[11 * count];
            for (int i = 0; i < nodes.length; i += 11) {
                nodes[i] = readId(dis);
                nodes[i + 1] = readId(dis);
                int actionCount = dis.readByte();
                for (int j = 0; j < actionCount; j++) {
                    nodes[j + i + 5] = pack(dis.readByte(), dis.readByte(), readId(dis));
                }
                for (int j = actionCount; j < 6; j++) {
                    nodes[j + i + 5] = pack((byte) 0, (byte) 0, (short) 0);
                }
            }
            table = nodes;

            // 选项组表
            int groupCount = dis.readByte();
            int[][] groups = new int[groupCount][];
            for (int i = 0; i < groupCount; i++) {
                // 选项组类型，决定使用哪组方向键
                byte type = dis.readByte();
                int optionCount = dis.readByte();
                int[] group = new int[(optionCount << 2) + 4];
                group[0] = (short) optionCount;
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
            edges = groups;
        } catch (IOException ex) {
            table = null;
            edges = null;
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
        return trigger & 0xff | command << 8 | arg << 16;
    }

    private void refresh(int trigger) {
        for (int i = 0; i < 3; i++) {
            int action = getEdge((short) (i + 1));
            if ((byte) action == trigger) {
                apply(action);
            }
        }
    }

    private void apply(int action) {
        byte trigger = (byte) action;
        byte command = (byte) (action >> 8);
        int arg = action >> 16;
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
                scheduleAttack(arg);
                return;
            case 3:
                mode = 3;
                return;
            case 4:
                scheduleWait(arg);
                return;
            default:
                scene.runCommand(command, (short) arg);
                return;
        }
    }

    private static boolean canUse(Scene screen, int action, int keys, int softKeys) {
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
