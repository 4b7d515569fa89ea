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

    public Scene world;
    private Spawn owner;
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

    public ActionTree(DataInputStream dis, Spawn owner) {
        table = null;
        edges = null;
        world = null;
        this.owner = null;
        depth = 0;
        stack = new short[8];
        arg = -1;
        arg2 = -1;
        prev = -1;
        cursor = 0;
        this.owner = owner;
        cursor = -1;
        stack[0] = -1;
        depth = 1;
        mode = 0;
        load(dis);
    }

    public final void push(int actionId) {
        stack[depth++] = (short) actionId;
        cursor = actionId;
        world.setActiveNode(actionId);
        dirty = true;
    }

    private void pop() {
        depth--;
        if (depth > 0) {
            cursor = stack[depth - 1];
            world.setActiveNode(cursor);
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
        int cur = cursor;
        prev = cur;
        int a = arg;
        int m = mode;
        mode = 0;
        switch (m) {
            case 1:
                clearStack();
                push(a);
                cursor = a;
                owner.resetAnimations();
                owner.resetEffects();
                world.onNodeEntered(a);
                resolveNext(a);
                break;
            case 2:
                push(a);
                world.onNodeEntered(a);
                resolveNext(a);
                break;
            case 3:
                pop();
                break;
            case 4:
                pop();
                push(a);
                world.onNodeEntered(a);
                resolveNext(a);
                break;
            case 5:
                GameCanvas.switchScreen(arg2, a);
                break;
        }
    }

    public final void tick(int mul) {
        owner.updateAnimations(mul);
        owner.updateEffects(mul);
        int cur = cursor;
        int k = getKind(cur);
        if (k == 0) {
            if (mode != 0) {
                if (world.isPaused()) {
                    setKind(cur, 4);
                    return;
                }
                if (mode == 2) {
                    flush();
                } else {
                    int catId = getTarget(cur);
                    int animId = world.getExitAnim(cur);
                    // 淡入/淡出动作不需要精灵动画
                    if (animId != -4 && animId != -5 && (catId == -1 || owner.getDuration(catId, 0) == -1)) {
                        animId = -1;
                    }
                    if (animId == -1) {
                        flush();
                    } else {
                        setKind(cur, 2);
                        setAnim(cur, animId);
                    }
                }
            }
        } else if (k != 4) {
            int t = cur * 11 + 4;
            int anim = (t >= 0 && t < table.length) ? table[t] : -1;
            int catId = getTarget(cur);
            int cd = getCooldown(cur);
            switch (anim) {
                case -5: {
                    timer -= mul;
                    if (timer < 0) {
                        alpha = 0;
                        finishAction();
                        return;
                    }
                    alpha = (255 * timer) / 500;
                    break;
                }
                case -4: {
                    timer -= mul;
                    if (timer < 0) {
                        alpha = 255;
                        finishAction();
                        return;
                    }
                    alpha = 255 - ((255 * timer) / 500);
                    break;
                }
                case -3: {
                    cd -= mul << 1;
                    if (cd <= 0) {
                        setCooldown(cur, 0);
                        finishAction();
                        return;
                    }
                    setCooldown(cur, cd);
                    break;
                }
                case -1: {
                    setKind(cur, 0);
                    break;
                }
                default: {
                    int animLen = owner.getDuration(catId, cd);
                    if (cd + mul >= animLen) {
                        setCooldown(cur, animLen);
                        finishAction();
                        return;
                    }
                    setCooldown(cur, cd + mul);
                    break;
                }
            }
        }
    }

    /**
     * 进入节点：有进入动画时开始播放，否则直接完成
     */
    public final void resolveNext(int a) {
        int catId = getTarget(a);
        int animId = world.getEnterAnim(a);
        int catAt = -1;
        if (catId != -1) {
            catAt = owner.getDuration(catId, 0);
        }
        if (catId == -1) {
            complete(a);
        } else if (animId != -1 && catAt != -1) {
            setKind(a, 1);
        } else {
            if (catAt == -1) {
                setCooldown(a, 0);
                animId = -1;
            } else {
                setCooldown(a, catAt);
            }
            complete(a);
        }
        setAnim(a, animId);
    }

    /**
     * 为当前节点播放选项动画
     */
    public final void advance(int arg) {
        int t = 0;
        int bst = cursor;
        if (bst == 23) {
            t = 1;
            bst = 22;
        }
        int catId = getTarget(bst);
        int catAt = 0;
        if (arg >= 0) {
            catAt = owner.getOptionDuration(catId, arg);
        }
        if (catAt == -1) {
            arg = -1;
        }
        if (t == 1) {
            bst = 23;
        }
        setAnim(bst, arg);
        if (arg != -1) {
            setKind(bst, 3);
            setCooldown(bst, catAt);
        }
    }

    /**
     * 动画播完：执行类型 8 的动作，再按节点状态继续
     */
    private void finishAction() {
        int a2 = cursor;
        int[] tbl = table;
        int t = a2 * 11;
        for (int i = 0; i < 6; i++) {
            int initAct = tbl[t + 5 + i];
            if ((byte) initAct == 8) {
                apply(initAct);
            }
        }

        int bst = cursor;
        switch (getKind(bst)) {
            case 1:
                complete(bst);
                break;
            case 2:
                flush();
                break;
            case 3:
                setKind(bst, 0);
                moveCursor();
                world.onSelectionConfirmed();
                break;
        }
    }

    /**
     * 节点完成，回到空闲并刷新选项
     */
    private void complete(int a) {
        setKind(a, 0);
        world.onNodeFinished(a);
        moveCursor();
    }

    public final void clearState() {
        setKind(cursor, 0);
    }

    private void drawNode(Graphics g, int index, int x, int y, int w, int h) {
        int cr = getTarget(index);
        int anim = getCooldown(index);
        if (cr != -1) {
            owner.draw(g, cr, 0, 0, w, h, anim,
                    cursor != index);
        }
    }

    public final void paint(Graphics g, int x, int y, int w, int h, boolean clear) {
        g.setColor(0);
        Displayable cv = GameCanvas.getInstance();
        g.setClip(0, 0, cv.getWidth(), cv.getHeight());
        if (clear) {
            g.fillRect(0, 0, cv.getWidth(), cv.getHeight());
        }
        short depth = this.depth;
        short[] stack = this.stack;
        if (buffered) {
            if (dirty && this.depth > 1) {
                if (cache == null) {
                    cache = Image.createImage(w, h);
                }
                Graphics cg = cache.getGraphics();
                Renderer.setGraphics(cg);
                for (int i = 0; i < depth - 1; i++) {
                    int a = stack[i];
                    drawNode(cg, a, 0, 0, w, h);
                }
                Renderer.setGraphics(g);
                dirty = false;
            }
            if (depth > 1) {
                g.drawImage(cache, 0, 0, 0);
            }
            int destx = 0;
            int desty = 0;
            int a = stack[depth - 1];
            drawNode(g, a, destx, desty, w, h);
        } else {
            for (int i = 0; i < depth; i++) {
                int a = stack[i];
                drawNode(g, a, 0, 0, w, h);
            }
        }
        if (alpha < 255) {
            GameCanvas.getInstance().fadeScreen(g, alpha);
        }
    }

    public final void handleKey(int e, int[] wh) {
        if (isBusy()) {
            return;
        }
        Scene sw = GameCanvas.getInstance().getScreen();
        switch (e) {
            case 0:
                int w = wh[1];
                int h = wh[0];
                int idx = currentIndex();
                if (idx != -1) {
                    for (int i = 0; i < 3; i++) {
                        int act = getEdge((short) (i + 1));
                        if (canUse(sw, act, w, h)) {
                            world.onOptionTriggered();
                            apply(act);
                            return;
                        }
                    }
                }
                for (int i = 0; i < 6; i++) {
                    int cur = cursor * 11;
                    int act = table[cur + 5 + i];
                    if (canUse(sw, act, w, h)) {
                        apply(act);
                        return;
                    }
                }
                if (idx != -1) {
                    int emit = 0;
                    int x = 65600;
                    int x2 = 32784;
                    if (edges[idx][2] == 2) {
                        x = 16640;
                        x2 = 8196;
                    }
                    if (sw.hitTest(w, h, x, 0)) {
                        emit = 1;
                    } else if (sw.hitTest(w, h, x2, 0)) {
                        emit = -1;
                    }
                    if (emit != 0) {
                        GameCanvas.getInstance().playEffect(3);
                        step(emit, edges[idx][3] == 1);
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
    public final int getTarget(int i) {
        int id = -1;
        int t = i * 11;
        if (t >= 0 && t < table.length) {
            id = table[t];
        }
        if (world != null) {
            id = world.mapTarget(id);
        }
        return id;
    }

    /**
     * 节点的选项组（经场景映射）
     */
    public final int getNext(int i) {
        int id = -1;
        int t = i * 11 + 1;
        if (t >= 0 && t < table.length) {
            id = table[t];
        }
        if (world != null) {
            id = world.mapOptionSet(id);
        }
        return id;
    }

    private int getCooldown(int i) {
        int t = i * 11 + 2;
        if (t >= 0 && t < table.length) {
            return table[t];
        }
        return -1;
    }

    private void setCooldown(int i, int val) {
        int t = i * 11 + 2;
        if (t >= 0 && t < table.length) {
            table[t] = val;
        }
    }

    private int getKind(int i) {
        int t = i * 11 + 3;
        if (t >= 0 && t < table.length) {
            return table[t];
        }
        return -1;
    }

    private void setKind(int i, int val) {
        int t = i * 11 + 3;
        if (t >= 0 && t < table.length) {
            table[t] = val;
        }
    }

    private void setAnim(int i, int val) {
        table[(i * 11) + 4] = val;
        alpha = 255;
        int x = getTarget(i);
        switch (val) {
            case -5:
                timer = 500;
                return;
            case -4:
                timer = 500;
                alpha = 0;
                return;
            case -3:
                setCooldown(i, owner.getDuration(x, 0));
                return;
            case -2:
                setCooldown(i, 0);
                return;
            case -1:
                return;
        }
    }

    private int getEdge(int i) {
        int anim = currentIndex();
        int m = i;
        int idx = anim;
        int pageBase = 4 + (edges[idx][1] << 2);
        return edges[idx][pageBase + m];
    }

    public final int getIndex(int i) {
        return edges[i][1];
    }

    /**
     * 当前节点的选项组
     */
    public final int currentIndex() {
        int cur = cursor;
        int j = cur;
        int anim = getNext(j);
        return anim;
    }

    public final void setIndex(int i, int idx) {
        edges[i][1] = idx;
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
        int cnt = row[0];
        int idx = row[1];
        int resolved;
        boolean found = false;
        int tries = 0;
        while (!found && tries++ < cnt) {
            idx += offset;
            if (idx >= cnt) {
                if (offset > 0 && canLoop) {
                    idx = 0;
                    found = true;
                } else {
                    return;
                }
            } else if (idx < 0) {
                if (offset < 0 && canLoop) {
                    idx = cnt - 1;
                    found = true;
                } else {
                    return;
                }
            } else {
                found = true;
            }
            resolved = row[(idx << 2) + 4];
            if (!world.isOptionVisible(resolved)) {
                found = false;
            }
        }
        if (found) {
            selectIndex(idx);
        }
    }

    public final void selectIndex(int idx) {
        int a = currentIndex();
        edges[a][1] = (short) idx;
        int cr = cursor;
        a = getTarget(cr);
        setCooldown(cr, owner.getSelectionDuration(a, idx));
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
                int kc = dis.readByte();
                for (int j = 0; j < kc; j++) {
                    nodes[j + i + 5] = pack(dis.readByte(), dis.readByte(), readId(dis));
                }
                for (int j = kc; j < 6; j++) {
                    nodes[j + i + 5] = pack((byte) 0, (byte) 0, (short) 0);
                }
            }
            table = nodes;

            // 选项组表
            int transCount = dis.readByte();
            int[][] trans = new int[transCount][];
            for (int i = 0; i < transCount; i++) {
                // 选项组类型，决定使用哪组方向键
                byte init = dis.readByte();
                int t = dis.readByte();
                int[] tw = new int[(t << 2) + 4];
                tw[0] = (short) t;
                tw[1] = 0;
                tw[2] = init;
                tw[3] = 1;
                for (int j = 4; j < tw.length; j += 4) {
                    tw[j] = readId(dis);
                    int elc = dis.readByte();
                    for (int k = 0; k < elc; k++) {
                        tw[j + 1 + k] = pack(dis.readByte(), dis.readByte(), readId(dis));
                    }
                    for (int k = elc; k < 3; k++) {
                        tw[j + 1 + k] = pack((byte) 0, (byte) 0, (short) 0);
                    }
                }
                trans[i] = tw;
            }
            edges = trans;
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

    private static int pack(byte index, byte type, short arg) {
        return index & 0xff | type << 8 | arg << 16;
    }

    private void refresh(int val) {
        for (int i = 0; i < 3; i++) {
            int a = getEdge((short) (i + 1));
            if ((byte) a == val) {
                apply(a);
            }
        }
    }

    private void apply(int a) {
        byte type = (byte) a;
        byte i = (byte) (a >> 8);
        int arg = a >> 16;
        if (type == 5) {
            if (i != 5 && i != 12) {
                GameCanvas.getInstance().playEffect(1);
            }
        } else if (type == 6) {
            GameCanvas.getInstance().playEffect(2);
        } else if ((type == 2 || type == 1) && i == 1 || i == 6) {
            GameCanvas.getInstance().playEffect(3);
        }
        switch (i) {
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
                world.runCommand(i, (short) arg);
                return;
        }
    }

    private static boolean canUse(Scene sw, int a, int i, int j) {
        switch ((byte) a) {
            case 1:
                return sw.hitTest(i, j, 32784, 0);
            case 2:
                return sw.hitTest(i, j, 65600, 0);
            case 3:
                return sw.hitTest(i, j, 8196, 0);
            case 4:
                return sw.hitTest(i, j, 16640, 0);
            case 5:
                return sw.hitTest(i, j, 4128, 1);
            case 6:
                return sw.hitTest(i, j, 524288, 2);
        }
        return false;
    }
}
