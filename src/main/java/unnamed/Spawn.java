package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 2D layout engine: draws the screens of /layouts2.bin by layout id, times their
 * animations, and keeps the layout PNGs.
 *
 * <p>/layouts2.bin (big-endian):
 * <pre>
 * short layoutCount                       layout ids are 0 .. layoutCount - 1
 * per layout:
 *   byte clipCount, clipCount x CLIP      the layout's timeline, in ms
 *   byte itemCount, itemCount x ITEM      drawn in file order
 * CLIP: byte kind, byte id, short start, short end
 *   kind 0: the enter animation (id 0, from 0): getDuration(layout, 0) is its end; the exit
 *           animation plays it backwards
 *   kind 1: an option animation (ActionTree.advance(id)); getOptionDuration gives its start
 *   kind 2: the pose shown while option id of the group is selected (start = end);
 *           getSelectionDuration gives its time
 * ITEM: byte type, byte flags, byte condition, byte font,
 *       short x, short y, short w, short h    the item's box, in 1/1000 of the layout's box
 *       short anchor                           Graphics anchor of the reference point in the box
 *       short id, short arg, short region, int colour (0xRRGGBB)
 *       byte motionCount, motionCount x { byte clip, short dx, short dy }
 * </pre>
 * A motion moves the item by (dx, dy) (1/1000 of the box) at the start of its clip, back to
 * its place at the clip's end. An item with a condition is drawn only while the screen's
 * checkAllowed(condition) is not negative (-1: no condition). An item with a region code
 * (-1: none) passes its box to the screen's paintScene, which paints it and handles taps.
 *
 * <p>Item types and what id and arg mean:
 * <pre>
 * 0 FILL     fills the box with the colour
 * 1 FRAME    outlines the box in the colour
 * 2 IMAGE    the layout PNG with resource id `id` at the reference point
 * 3 TEXT     the text `id` in the font; wrapped to the box with flag WRAP
 * 4 DYNAMIC  the text the screen gives for command `id` (createEntity), like TEXT
 * 5 OPTION   the option `id` of the current node's option group: its label (text `arg`, or
 *            with flag LABEL_DYNAMIC the screen's text for command `arg`); the selected
 *            option's box is filled with the colour, a touched one outlined
 * 6 ARROW    a triangle in the colour pointing left (arg 0), right (1), up (2) or down (3);
 *            it moves out a little while pulseArrows' effect runs
 * 7 REGION   nothing of its own: the box goes to the screen's paintScene(region `id`)
 * 8 OVERLAY  the screen's drawOverlay(code `id`) at the reference point
 * </pre>
 */
public final class Spawn {

    private static final int FILL = 0;
    private static final int FRAME = 1;
    private static final int IMAGE = 2;
    private static final int TEXT = 3;
    private static final int DYNAMIC = 4;
    private static final int OPTION = 5;
    private static final int ARROW = 6;
    private static final int REGION = 7;
    private static final int OVERLAY = 8;

    // item flags
    private static final int BLINK = 1;          // shown in every other BLINK_MS of the animation time
    private static final int CONFIRM = 2;        // shown only while the selection can be confirmed
    private static final int TOUCH = 4;          // the region takes taps (not on a dimmed layout)
    private static final int WRAP = 8;           // the text is wrapped to the box
    private static final int LABEL_DYNAMIC = 16; // the option's label is a command's text

    // clip kinds
    private static final int ENTER = 0;
    private static final int OPTION_CLIP = 1;
    private static final int POSE = 2;

    // fields of an item
    private static final int TYPE = 0;
    private static final int FLAGS = 1;
    private static final int CONDITION = 2;
    private static final int FONT = 3;
    private static final int X = 4;
    private static final int Y = 5;
    private static final int W = 6;
    private static final int H = 7;
    private static final int ANCHOR = 8;
    private static final int ID = 9;
    private static final int ARG = 10;
    private static final int CODE = 11;
    private static final int COLOUR = 12;
    private static final int MOTIONS = 13;

    private static final int BLINK_MS = 400;
    private static final int PULSE_MS = 300;
    private static final int PULSE_PIXELS = 4;
    // the font of message texts (drawText)
    private static final int BODY_FONT = 2;
    private static final int TOUCHED_COLOUR = 0xffffff;

    /** The option (its index in the group) the pointer is held on; -1: none. */
    public static int activeIndex = -1;

    private final Listener text;
    private Scene screen;
    // per layout id: kind, id, start, end of each clip, and its items
    private int[][] clips;
    private int[][][] items;
    // per layout id: whether it shows options
    private boolean[] hasOptions;
    /**
     * Indexed by resource id, like ResourceIndex.resourcePaths.
     */
    private final Image[] images = new Image[ResourceIndex.resourcePaths.length];

    private int animationTime;
    private int pulseTime;
    private boolean confirmEnabled = true;

    // the boxes of the options drawn last on an active layout: index in the group, left, top, right, bottom
    private int[] optionBoxes = new int[0];
    private int optionBoxCount;

    public Spawn(DataInputStream in, Listener text) {
        this.text = text;
        this.clips = new int[0][];
        this.items = new int[0][][];
        this.hasOptions = new boolean[0];
        this.read(in);
    }

    private void read(DataInputStream in) {
        try {
            // The tables are replaced only after the whole file has read. An IOException makes the
            // layouts unusable by throwing below.
            int count = in.readShort();
            int[][] clipTable = new int[count][];
            int[][][] itemTable = new int[count][][];
            boolean[] options = new boolean[count];
            for (int layout = 0; layout < count; layout++) {
                int clipCount = in.readByte();
                // 4 ints a clip: kind, id, start, end.
                int[] c = new int[clipCount * 4];
                for (int k = 0; k < c.length; k += 4) {
                    c[k] = in.readByte();
                    c[k + 1] = in.readByte();
                    c[k + 2] = in.readShort();
                    c[k + 3] = in.readShort();
                }
                clipTable[layout] = c;
                int itemCount = in.readByte();
                int[][] list = new int[itemCount][];
                for (int i = 0; i < itemCount; i++) {
                    // Items are read in file order: 4 bytes (TYPE to FONT), 8 shorts (X to CODE),
                    // then an int colour.
                    int[] fields = new int[MOTIONS];
                    for (int f = TYPE; f <= FONT; f++) {
                        fields[f] = in.readByte();
                    }
                    for (int f = X; f <= CODE; f++) {
                        fields[f] = in.readShort();
                    }
                    fields[COLOUR] = in.readInt();
                    int motions = in.readByte();
                    // The 13 fields, the motion count, then 3 ints a motion. For example, 2
                    // motions make 20 ints.
                    int[] item = new int[MOTIONS + 1 + motions * 3];
                    System.arraycopy(fields, 0, item, 0, MOTIONS);
                    item[MOTIONS] = motions;
                    for (int m = 0; m < motions; m++) {
                        // A motion's clip is an index into this layout's clips, not a clip id.
                        item[MOTIONS + 1 + m * 3] = in.readByte();
                        item[MOTIONS + 2 + m * 3] = in.readShort();
                        item[MOTIONS + 3 + m * 3] = in.readShort();
                    }
                    list[i] = item;
                    if (fields[TYPE] == OPTION) {
                        options[layout] = true;
                    }
                }
                itemTable[layout] = list;
            }
            this.clips = clipTable;
            this.items = itemTable;
            this.hasOptions = options;
        } catch (IOException e) {
            throw new IllegalStateException("bad /layouts2.bin: " + e);
        }
    }

    /** The screen whose callbacks fill the layouts' dynamic parts (null while none). */
    public final void setScreen(Scene screen) {
        this.screen = screen;
        // A new screen shows the confirm items again and starts with no effects.
        this.confirmEnabled = true;
        this.resetEffects();
    }

    // ---- layout PNGs ----------------------------------------------------------

    /** Loads the layout PNG with this resource id, if it is not in yet. */
    public final void load(short resource) {
        if (this.images[resource] != null) {
            return;
        }
        InputStream in = Spawn.class.getResourceAsStream(ResourceIndex.resourcePaths[resource]);
        if (in == null) {
            throw new IllegalStateException("missing image " + ResourceIndex.resourcePaths[resource]);
        }
        try {
            this.images[resource] = Image.createImage(in);
        } catch (OutOfMemoryError e) {
            this.images[resource] = null;
        } catch (IOException e) {
            throw new IllegalStateException("bad image " + ResourceIndex.resourcePaths[resource] + ": " + e);
        } finally {
            try {
                // The stream is closed on success and on every failure.
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Lets go of the layout PNG; items showing it draw nothing until it is loaded again. */
    public final void unload(short resource) {
        this.images[resource] = null;
    }

    // ---- timing ---------------------------------------------------------------

    private boolean exists(int layout) {
        return layout >= 0 && layout < this.items.length;
    }

    /** The end of the layout's clip that runs at this time; -1 when no clip runs then. */
    public final int getDuration(int layout, int time) {
        if (!this.exists(layout)) {
            return -1;
        }
        int[] c = this.clips[layout];
        for (int k = 0; k < c.length; k += 4) {
            // End is exclusive, and the first clip in file order wins. For a clip from 0 to 500,
            // time 500 gives -1 unless another clip covers it.
            if (c[k + 2] <= time && time < c[k + 3]) {
                return c[k + 3];
            }
        }
        return -1;
    }

    private int clipStart(int layout, int kind, int id) {
        if (!this.exists(layout)) {
            return -1;
        }
        int[] c = this.clips[layout];
        for (int k = 0; k < c.length; k += 4) {
            // The first clip with this kind and id wins.
            if (c[k] == kind && c[k + 1] == id) {
                return c[k + 2];
            }
        }
        return -1;
    }

    /** The start of the layout's option animation `clip`; -1 when it has none. */
    public final int getOptionDuration(int layout, int clip) {
        return this.clipStart(layout, OPTION_CLIP, clip);
    }

    /** The time of the layout's pose for the selected option `index`; -1 when it has none. */
    public final int getSelectionDuration(int layout, int index) {
        return this.clipStart(layout, POSE, index);
    }

    /** Restarts the animation time (blinking items). */
    public final void resetAnimations() {
        this.animationTime = 0;
    }

    public final void updateAnimations(int ms) {
        // Masked to 30 bits, so the time never goes negative. It wraps after 2^30 ms, about 12.4
        // days.
        this.animationTime = (this.animationTime + ms) & 0x3fffffff;
    }

    /** Stops the effects: the arrows' pulse and the touched option. */
    public final void resetEffects() {
        this.pulseTime = 0;
        activeIndex = -1;
    }

    public final void updateEffects(int ms) {
        // Never below zero, so the arrow push below never turns inward.
        this.pulseTime = Math.max(0, this.pulseTime - ms);
    }

    /** Moves the arrows out and back: there is more to see that way. */
    public final void pulseArrows() {
        this.pulseTime = PULSE_MS;
    }

    /** Whether items flagged CONFIRM (the select key's label) are shown. */
    public final void setConfirmEnabled(boolean enabled) {
        this.confirmEnabled = enabled;
    }

    /**
     * Input as the screen gets it: type 0 is the key state (event[1] the keys held), type 1 a
     * pointer event (event[0] 0 pressed, 1 dragged, 2 released; event[1], event[2] the point).
     * A held pointer marks the option under it; a key or a release clears the mark.
     */
    public final void handleKey(int type, int[] event) {
        if (type == 0) {
            // Any held key clears the touch mark.
            if (event[1] != 0) {
                activeIndex = -1;
            }
        } else if (type == 1) {
            if (event[0] == 2) {
                activeIndex = -1;
                return;
            }
            int touched = -1;
            int[] boxes = this.optionBoxes;
            // Box edges count as inside. Where boxes overlap, the one drawn last wins.
            for (int k = 0; k < this.optionBoxCount * 5; k += 5) {
                if (event[1] >= boxes[k + 1] && event[1] <= boxes[k + 3] && event[2] >= boxes[k + 2] && event[2] <= boxes[k + 4]) {
                    touched = boxes[k];
                }
            }
            activeIndex = touched;
        }
    }

    // ---- drawing ----------------------------------------------------------------

    /**
     * Draws the layout into the box (left, top) - (right, bottom) as it stands at the time
     * (ms on its timeline; negative: at rest). A dimmed layout lies under the active one:
     * its selected option is not marked and its regions take no taps.
     */
    public final void draw(Graphics g, int layout, int left, int top, int right, int bottom, int time, boolean dim) {
        if (!this.exists(layout)) {
            return;
        }
        // Only the active layout restarts the box list. Drawing a dimmed layout afterwards keeps
        // the active layout's boxes.
        if (!dim && this.hasOptions[layout]) {
            this.optionBoxCount = 0;
        }
        int boxW = right - left;
        int boxH = bottom - top;
        int[][] list = this.items[layout];
        for (int i = 0; i < list.length; i++) {
            int[] item = list[i];
            int flags = item[FLAGS];
            if ((flags & CONFIRM) != 0 && !this.confirmEnabled) {
                continue;
            }
            // Shown for 0 to 399 ms, hidden for 400 to 799, and so on.
            if ((flags & BLINK) != 0 && (this.animationTime / BLINK_MS & 1) != 0) {
                continue;
            }
            // With no screen, conditional items are never drawn.
            if (item[CONDITION] >= 0 && (this.screen == null || this.screen.checkAllowed(item[CONDITION]) < 0)) {
                continue;
            }
            int dx = 0;
            int dy = 0;
            int[] c = this.clips[layout];
            for (int m = 0; m < item[MOTIONS]; m++) {
                // Times 4 turns the clip index into its offset in the clip table.
                int k = item[MOTIONS + 1 + m * 3] * 4;
                int start = c[k + 2];
                int end = c[k + 3];
                // time == start also catches poses, where start equals end; those get the full
                // offset. For a clip from 0 to 400 with dx 100 on a 240-wide box: 24 px at 0, 12
                // at 200, none at 400.
                if (time == start || start <= time && time < end) {
                    int remaining = end > start ? end - time : 1;
                    int span = end > start ? end - start : 1;
                    // Scaling to pixels comes before the fraction, so rounding happens in pixels.
                    dx += item[MOTIONS + 2 + m * 3] * boxW / 1000 * remaining / span;
                    dy += item[MOTIONS + 3 + m * 3] * boxH / 1000 * remaining / span;
                }
            }
            int x = left + item[X] * boxW / 1000 + dx;
            int y = top + item[Y] * boxH / 1000 + dy;
            int w = item[W] * boxW / 1000;
            int h = item[H] * boxH / 1000;
            this.drawItem(g, item, x, y, w, h, dim);
        }
    }

    private void drawItem(Graphics g, int[] item, int x, int y, int w, int h, boolean dim) {
        int anchor = item[ANCHOR];
        // HCENTER gives the middle of the box, RIGHT its right edge, and anything else its left
        // edge. The same holds for y.
        int refX = x + ((anchor & Graphics.HCENTER) != 0 ? w >> 1 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
        int refY = y + ((anchor & Graphics.VCENTER) != 0 ? h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h : 0);
        Scene screen = this.screen;
        switch (item[TYPE]) {
            case FILL:
                g.setColor(item[COLOUR]);
                g.fillRect(x, y, w, h);
                break;
            case FRAME:
                g.setColor(item[COLOUR]);
                // One less than the size, because drawRect covers w + 1 pixels and the outline
                // must stay inside the box.
                g.drawRect(x, y, w - 1, h - 1);
                break;
            case IMAGE: {
                Image image = this.images[item[ID]];
                if (image != null) {
                    g.drawImage(image, refX, refY, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
                }
                break;
            }
            case TEXT:
                this.drawString(this.text.getText(item[ID]), item, refX, refY, w, h);
                break;
            case DYNAMIC:
                if (screen != null) {
                    this.drawString(screen.createEntity(item[ID]), item, refX, refY, w, h);
                }
                break;
            case OPTION:
                this.drawOption(g, item, x, y, w, h, refX, refY, dim);
                break;
            case ARROW:
                this.drawArrow(g, item, x, y, w, h);
                break;
            case OVERLAY:
                if (screen != null) {
                    screen.drawOverlay(g, item[ID], refX, refY);
                }
                break;
            default:
                break;
        }
        if (screen != null) {
            // REGION items take their region from id, all others from code. The screen paints
            // after the item, so it draws on top, and never takes taps when dimmed.
            int code = item[TYPE] == REGION ? item[ID] : item[CODE];
            if (code >= 0) {
                screen.paintScene(g, code, x, y, x + w, y + h, (item[FLAGS] & TOUCH) != 0 && !dim);
            }
        }
    }

    private void drawString(TextBuffer buffer, int[] item, int x, int y, int w, int h) {
        if (buffer == null) {
            return;
        }
        int font = item[FONT];
        if ((item[FLAGS] & WRAP) != 0 && w > 0) {
            int lines = this.text.lineCount(buffer, font, w);
            if (h > 0) {
                // Lines are capped by the box height with 2 px between lines. A font 12 high in a
                // 50-high box shows 3 lines, and never fewer than 1.
                lines = Math.min(lines, Math.max(1, h / (this.text.fontHeight(font) + 2)));
            }
            this.text.drawWrapped(font, x, y, item[ANCHOR], 0, lines);
        } else {
            this.text.drawText(buffer, font, x, y, item[ANCHOR]);
        }
    }

    private void drawOption(Graphics g, int[] item, int x, int y, int w, int h, int refX, int refY, boolean dim) {
        Scene screen = this.screen;
        if (screen == null || !screen.isOptionVisible(item[ID])) {
            return;
        }
        // the option's index in the current node's group, and the group's selected index
        int index = -1;
        int selected = -1;
        ActionTree tree = screen.tree;
        int group = tree.currentOptionGroup();
        if (group >= 0 && group < tree.optionGroups.length) {
            int[] row = tree.optionGroups[group];
            // A group row holds the count at [0], the selected index at [1], and option ids at 4 +
            // 4k, so k = 2 reads [12]. With no break, the last matching id wins.
            for (int k = 0; k < row[0]; k++) {
                if (row[4 + (k << 2)] == item[ID]) {
                    index = k;
                }
            }
            selected = row[1];
        }
        // Dimmed layouts record no boxes, so taps only reach the active layout's options.
        if (!dim && index >= 0) {
            if (index == selected) {
                g.setColor(item[COLOUR]);
                g.fillRect(x, y, w, h);
            }
            if (index == activeIndex) {
                g.setColor(TOUCHED_COLOUR);
                g.drawRect(x, y, w - 1, h - 1);
            }
            // When full, the list grows by 8 boxes of 5 ints.
            if (this.optionBoxCount * 5 == this.optionBoxes.length) {
                int[] grown = new int[this.optionBoxes.length + 40];
                System.arraycopy(this.optionBoxes, 0, grown, 0, this.optionBoxes.length);
                this.optionBoxes = grown;
            }
            int k = this.optionBoxCount++ * 5;
            this.optionBoxes[k] = index;
            this.optionBoxes[k + 1] = x;
            this.optionBoxes[k + 2] = y;
            this.optionBoxes[k + 3] = x + w;
            this.optionBoxes[k + 4] = y + h;
        }
        TextBuffer label;
        if ((item[FLAGS] & LABEL_DYNAMIC) != 0) {
            label = screen.createEntity(item[ARG]);
        } else {
            label = this.text.getText(item[ARG]);
        }
        this.drawString(label, item, refX, refY, w, h);
    }

    private void drawArrow(Graphics g, int[] item, int x, int y, int w, int h) {
        // The push shrinks with the pulse: 300 ms left gives 4 px, 150 gives 2, and 0 gives 0.
        int push = this.pulseTime * PULSE_PIXELS / PULSE_MS;
        g.setColor(item[COLOUR]);
        // Any arg other than 0, 1 or 2 points down.
        switch (item[ARG]) {
            case 0:
                g.fillTriangle(x - push, y + (h >> 1), x + w - push, y, x + w - push, y + h);
                break;
            case 1:
                g.fillTriangle(x + w + push, y + (h >> 1), x + push, y, x + push, y + h);
                break;
            case 2:
                g.fillTriangle(x + (w >> 1), y - push, x, y + h - push, x + w, y + h - push);
                break;
            default:
                g.fillTriangle(x + (w >> 1), y + h + push, x, y + push, x + w, y + push);
                break;
        }
    }

    /**
     * Draws a message text in the body font from (left, top), wrapped to the width up to
     * right (GameCanvas' messages).
     */
    public final void drawText(TextBuffer message, int anchor, int left, int top, int right) {
        int lines = this.text.lineCount(message, BODY_FONT, right - left);
        this.text.drawWrapped(BODY_FONT, left, top, anchor, 0, lines);
    }
}
