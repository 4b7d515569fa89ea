package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The "more games" popup: a titled list read from /moregames, opened over the menus by key,
 * moved by keys and pointer, closed with the back soft key.
 *
 * <p>/moregames is UTF-8 text, one menu after another, each ended by an empty line:
 * <pre>
 * key                    the name open() takes ("mnu")
 * title
 * select|back            the labels of the left and right soft keys
 * name|detail|url        one line an entry; detail and url may be left out: an entry
 *                        with no url does nothing when chosen
 * </pre>
 * Keys and taps arrive on the event thread and take effect in update(), on the game's thread.
 */
public final class PopupMenu {

    // the game fonts: title, selected entry, entry, soft keys, detail
    private static final int TITLE_FONT = 0;
    private static final int SELECTED_FONT = 1;
    private static final int ENTRY_FONT = 2;
    private static final int SOFT_KEY_FONT = 3;
    private static final int DETAIL_FONT = 4;

    private static final int BACKGROUND = 0x000000;
    private static final int BAR = 0x303030;
    private static final int SELECTION = 0xd94000;
    private static final int MARGIN = 4;

    // phone key codes: the arrow, fire and soft keys, and the keypad's 2, 5 and 8
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_CLEAR = -8;

    private int width;
    private int height;
    /**
     * These slots are null until setFonts, and bind cannot take a null font, so setFonts must come
     * before paint.
     */
    private Object[] fonts = new Object[5];

    // per menu: its key, title, soft-key labels, and its entries' names, details and urls
    private String[] keys = new String[0];
    /**
     * These stay null until setData succeeds. Until then keys is empty, so open never shows a menu
     * that would read them.
     */
    private String[] titles;
    private String[][] softKeys;
    private String[][][] entries;

    // the sizes paint measured last; rows 0: not measured yet
    private int barHeight;
    private int listTop;
    private int rowHeight;
    private int rows;

    /**
     * menu is set only together with visible, so update and paint never index the tables with -1.
     */
    private int menu = -1;
    private boolean visible;
    private int selected;
    private int first;

    // input waiting for update(): a key code (0: none) and a tap (x -1: none)
    private int pendingKey;
    /**
     * Only x marks a tap; pendingY is read only when x is not negative.
     */
    private int pendingX = -1;
    private int pendingY = -1;

    public PopupMenu(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** True once /moregames gave at least one menu. */
    public final boolean isReady() {
        return this.keys.length > 0;
    }

    public final void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /** Reads the menus; null (no file) leaves the popup with none. */
    public final void setData(byte[] data) {
        if (data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return;
        }
        String[] lines = split(text, '\n');
        // count the menus: a key line followed by a title and soft keys
        int count = 0;
        for (int k = 0; k < lines.length; k++) {
            // A menu starts at a non-empty line at the top or after an empty line. For example,
            // "mnu", "T", "OK|Back", "", "m2", ... counts 2.
            if (lines[k].length() > 0 && (k == 0 || lines[k - 1].length() == 0)) {
                count++;
            }
        }
        String[] keys = new String[count];
        String[] titles = new String[count];
        String[][] softKeys = new String[count][];
        String[][][] entries = new String[count][][];
        int m = -1;
        int k = 0;
        while (k < lines.length) {
            if (lines[k].length() == 0) {
                k++;
                continue;
            }
            int end = k;
            while (end < lines.length && lines[end].length() > 0) {
                end++;
            }
            // A block of fewer than 3 lines drops the whole file. The earlier menus stay, because
            // nothing is stored until the end.
            if (end - k < 3) {
                return;
            }
            m++;
            keys[m] = lines[k];
            titles[m] = lines[k + 1];
            softKeys[m] = fields(lines[k + 2], 2);
            // A block of exactly 3 lines gives a menu with no entries. move, choose and paint all
            // allow for that.
            entries[m] = new String[end - k - 3][];
            for (int e = k + 3; e < end; e++) {
                entries[m][e - k - 3] = fields(lines[e], 3);
            }
            k = end;
        }
        this.titles = titles;
        this.softKeys = softKeys;
        this.entries = entries;
        // keys goes last, because open and isReady reach the other tables only through it.
        this.keys = keys;
    }

    // The lines of the text, without line ends
    private static String[] split(String text, char separator) {
        int n = 1;
        // n is the separator count plus one, so a trailing newline adds one empty part. setData
        // skips it as a blank line.
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
            n++;
        }
        String[] parts = new String[n];
        int start = 0;
        for (int p = 0; p < n; p++) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end);
            // One trailing '\r' is removed, so CRLF files give the same lines as LF files.
            parts[p] = part.endsWith("\r") ? part.substring(0, part.length() - 1) : part;
            start = end + 1;
        }
        return parts;
    }

    // The first n '|'-separated fields of a line; missing ones are empty
    private static String[] fields(String line, int n) {
        String[] parts = split(line, '|');
        String[] out = new String[n];
        for (int i = 0; i < n; i++) {
            out[i] = i < parts.length ? parts[i] : "";
        }
        return out;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Shows the menu with this key; nothing happens if /moregames has none. */
    public final synchronized void open(String key) {
        // If two menus share a key, the first one wins.
        for (int m = 0; m < this.keys.length; m++) {
            if (this.keys[m].equals(key)) {
                this.menu = m;
                this.visible = true;
                this.selected = 0;
                this.first = 0;
                // Input queued before the popup opened is dropped, so the key that opened it is
                // not also applied inside it.
                this.pendingKey = 0;
                this.pendingX = -1;
                return;
            }
        }
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final synchronized void keyPressed(int keyCode) {
        // Only the last key since the previous update is kept. Earlier presses in the same frame
        // are lost.
        this.pendingKey = keyCode;
    }

    public final synchronized void pointerPressed(int x, int y) {
        this.pendingX = x;
        this.pendingY = y;
    }

    /** Applies the key or tap that came in since the last update. */
    public final synchronized void update() {
        if (!this.visible) {
            return;
        }
        int key = this.pendingKey;
        this.pendingKey = 0;
        switch (key) {
            case KEY_UP:
            case '2':
                this.move(-1);
                break;
            case KEY_DOWN:
            case '8':
                this.move(1);
                break;
            case KEY_FIRE:
            case KEY_SOFT_LEFT:
            case '5':
                this.choose();
                break;
            case KEY_SOFT_RIGHT:
            case KEY_CLEAR:
                this.visible = false;
                break;
            default:
                break;
        }
        int x = this.pendingX;
        int y = this.pendingY;
        this.pendingX = -1;
        // Taps wait until paint has measured the rows, and a tap is ignored once the key above has
        // closed the popup.
        if (x < 0 || !this.visible || this.rows == 0) {
            return;
        }
        int barTop = this.height - this.barHeight;
        if (y >= barTop) {
            // The bar's outer fifths are the soft keys. On a 240-wide screen, x up to 48 chooses
            // and x from 192 closes; taps between them do nothing.
            if (x <= this.width / 5) {
                this.choose();
            } else if (x >= this.width - this.width / 5) {
                this.visible = false;
            }
            return;
        }
        // Division truncates toward zero, so a tap just above listTop also gives row 0. The y test
        // below rejects it.
        int row = (y - this.listTop) / this.rowHeight;
        if (y >= this.listTop && row < this.rows) {
            int entry = this.first + row;
            // Tapping the selected row opens it, and tapping another row selects it. With no
            // entries, entry 0 equals selected 0 and choose returns at once.
            if (entry == this.selected) {
                this.choose();
            } else if (entry < this.entries[this.menu].length) {
                this.selected = entry;
            }
        }
    }

    private void move(int step) {
        int count = this.entries[this.menu].length;
        if (count == 0) {
            return;
        }
        // Selection wraps around. With 5 entries, up from 0 gives 4 and down from 4 gives 0.
        this.selected = (this.selected + step + count) % count;
        // Before the first paint, rows is 0, so first stays at 0 here. paint then scrolls it into
        // view.
        int rows = this.rows > 0 ? this.rows : count;
        if (this.selected < this.first) {
            this.first = this.selected;
        } else if (this.selected >= this.first + rows) {
            this.first = this.selected - rows + 1;
        }
    }

    // Opens the selected entry's url, if it has one
    private void choose() {
        String[][] list = this.entries[this.menu];
        // fields always gives three parts, so [2] exists. An empty url makes the entry inert.
        if (this.selected >= list.length || list[this.selected][2].length() == 0) {
            return;
        }
        try {
            // Any failure of the request is dropped and the popup stays open.
            Renderer.midlet.platformRequest(list[this.selected][2]);
        } catch (Exception e) {
        }
    }

    private int lineHeight(int font) {
        Renderer.bind(this.fonts[font]);
        return Renderer.getLineHeight();
    }

    // Measures the title, the rows and the soft-key bar in the fonts (paint does, before drawing)
    private void measure() {
        // For example, a soft-key font 16 high gives a bar 24 high.
        this.barHeight = this.lineHeight(SOFT_KEY_FONT) + 2 * MARGIN;
        this.listTop = this.lineHeight(TITLE_FONT) + 3 * MARGIN;
        this.rowHeight = Math.max(this.lineHeight(ENTRY_FONT), this.lineHeight(SELECTED_FONT)) + MARGIN;
        // rows between the title and the detail line above the soft keys
        int bottom = this.height - this.barHeight - this.lineHeight(DETAIL_FONT) - MARGIN;
        // At least one row, even when the fonts leave no room.
        this.rows = Math.max(1, (bottom - this.listTop) / this.rowHeight);
    }

    private void drawString(String s, int font, int x, int y, int anchor) {
        Renderer.bind(this.fonts[font]);
        Renderer.drawText(new TextBuffer(s), x, y, anchor);
    }

    public final synchronized void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        Renderer.setGraphics(g);
        int w = this.width;
        int h = this.height;
        // The clip covers the whole popup, so a clip left from earlier drawing does not cut it.
        g.setClip(0, 0, w, h);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, h);
        this.measure();
        // Rows can shrink when fonts or size change. This keeps the selection on screen after
        // that.
        if (this.selected >= this.first + this.rows) {
            this.first = this.selected - this.rows + 1;
        }
        int top = this.listTop;
        g.setColor(BAR);
        // The title bar stops MARGIN above the first row.
        g.fillRect(0, 0, w, top - MARGIN);
        this.drawString(this.titles[this.menu], TITLE_FONT, w >> 1, MARGIN, Graphics.TOP | Graphics.HCENTER);
        String[][] list = this.entries[this.menu];
        int rowHeight = this.rowHeight;
        int rows = this.rows;
        for (int r = 0; r < rows && this.first + r < list.length; r++) {
            int entry = this.first + r;
            int y = top + r * rowHeight;
            int font = ENTRY_FONT;
            if (entry == this.selected) {
                g.setColor(SELECTION);
                g.fillRect(0, y, w, rowHeight);
                font = SELECTED_FONT;
            }
            this.drawString(list[entry][0], font, MARGIN, y + (MARGIN >> 1), Graphics.TOP | Graphics.LEFT);
        }
        int bar = this.barHeight;
        // The detail line is skipped when the menu has no entries.
        if (this.selected < list.length) {
            this.drawString(list[this.selected][1], DETAIL_FONT, w >> 1, h - bar - MARGIN, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setColor(BAR);
        g.fillRect(0, h - bar, w, bar);
        this.drawString(this.softKeys[this.menu][0], SOFT_KEY_FONT, MARGIN, h - bar + MARGIN, Graphics.TOP | Graphics.LEFT);
        this.drawString(this.softKeys[this.menu][1], SOFT_KEY_FONT, w - MARGIN, h - bar + MARGIN, Graphics.TOP | Graphics.RIGHT);
    }
}
