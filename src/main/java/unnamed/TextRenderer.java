package unnamed;

import java.io.InputStream;

public final class TextRenderer implements Listener, ResourceIndex {
    public TextRenderer() {
        if (this.pool == null) {
            this.pool = new TextBuffer[5];
            for (int i = 0; i < 5; i++) {
                this.pool[i] = new TextBuffer();
            }
        }
        ring = new TextBuffer[12];
        for (int i = 0; i < 12; i++) {
            ring[i] = new TextBuffer(500);
        }
    }

    public final boolean isReady() {
        GameCanvas canvas = GameCanvas.getInstance();
        ModelSource res;
        res = canvas.getLoader();
        Renderer.loadHeader(res.open(124));
        int savedSlot = canvas.getLanguage();
        boolean missing = false;
        int rangeEnd;
        if ((rangeEnd = Renderer.languageIndex(savedSlot)) < 0) {
            missing = true;
            rangeEnd = 0;
        }
        values = new Object[Strings.nameIds.length];
        for (int k = 0; k < Strings.nameIds.length; k++) {
            int key = Strings.nameKeys[k];
            int id = Strings.nameIds[k];
            InputStream data = res.open(key);
            InputStream resolved = res.open(id);
            values[k] = Renderer.create(data, resolved);
        }
        GameCanvas.getInstance().setLanguage(rangeEnd);
        Renderer.loadLanguage(rangeEnd);
        Renderer.setFlag(1);
        Renderer.setFlag(2);
        scratch = null;
        canvas.setLanguage(savedSlot);
        return missing;
    }

    public final void addSegment(int slot, int index, int x, int y, int flags) {
        if (slot != -1) {
            TextBuffer buf = getItem(slot);
            Renderer.bind(values[index]);
            addSegmentFor(buf, index, x, y, flags);
        }
    }

    public final void addSegmentFor(TextBuffer buf, int index, int x, int y, int flags) {
        if (buf != null) {
            Renderer.bind(values[index]);
            if ((flags & 0x2) != 0) {
                y -= Renderer.getWidth() - Renderer.getHeight() >> 1;
                flags &= 0xfffffffd;
            }
            Renderer.drawText(buf, x, y, flags);
        }
    }

    public final int getState(int index) {
        Renderer.bind(values[index]);
        return Renderer.getWidth();
    }

    public final TextBuffer getItem(int i) {
        if (i >= 0) {
            TextBuffer pool = this.pool[cursor];
            cursor = (cursor + 1) % 5;
            if (i <= 1) {
                return Renderer.getString(Renderer.getLanguage(), i, pool);
            } else {
                return Renderer.getString(i, pool);
            }
        }
        return new TextBuffer("");
    }

    public final int getItemCount(int i) {
        Renderer.bind(values[0]);
        return Renderer.measure(getItem(i));
    }

    public final int indexOf(TextBuffer buf, int index) {
        Renderer.bind(values[index]);
        return Renderer.measure(buf);
    }

    // Advances to the next buffer of the ring and empties it.
    public final TextBuffer getCurrent() {
        int next;
        if ((next = ringIndex + 1) >= 12) {
            next = 0;
        }
        current = ring[next];
        current.setLength(0);
        ringIndex = next;
        return current;
    }

    public final void removeAt(int i) {
        current.append(getItem(i));
    }

    public final void add(TextBuffer buf) {
        current.append(buf);
    }

    // Appends the decimal digits of the value to the current buffer.
    public final void select(int count) {
        TextBuffer out = current;
        int start = out.length();
        int value;
        if ((value = count) == 0) {
            out.setLength(start + 1);
            out.setCharAt(start, '0');
            return;
        }
        if (value < 0) {
            out.setLength(start + 1);
            int start2;
            out.setCharAt(start2 = start, '-');
            start = start2 + 1;
            value = -value;
        }
        boolean started = false;
        for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
            int digit;
            if ((digit = value / divisor) != 0 || started) {
                started = true;
                out.setLength(start + 1);
                out.setCharAt(start++, (char) (digit + 48));
            }
            value -= digit * divisor;
        }
    }

    public final void clear() {
        table = new short[255];
        table[0] = 0;
    }

    public final int findIndex(TextBuffer needle, int index, int window) {
        Renderer.bind(values[index]);
        scratch = needle.copy();
        Renderer.encode(scratch, table, window, (short) 124);
        return table[0];
    }

    public final void setValue(int index, int value) {
        Renderer.bind(values[2]);
        Renderer.drawChars(scratch, table, 1, table[0], index, value, 0x4);
    }

    public final void fillAttributes(TextBuffer buf, short[] attrs, int index, int x, int y, int flags) {
        Renderer.bind(values[index]);
        Renderer.drawChars(buf, attrs, 1, attrs[0], x, y, flags);
    }

    public final void setRange(int index, int x, int y, int flags, int start, int count) {
        Renderer.bind(values[index]);
        if ((flags & 0x2) != 0) {
            y -= count * (Renderer.getWidth() + Renderer.getHeight()) >> 1;
            flags ^= 0x2;
        }
        int min = Math.min(table[0] - start, count);
        Renderer.drawChars(scratch, table, start + 1, min, x, y, flags);
    }

    public final Object[] toArray() {
        return values;
    }

    private Object[] values;
    private short[] table;
    private TextBuffer scratch;
    private int cursor;
    private TextBuffer[] pool;
    private TextBuffer current;
    private TextBuffer[] ring;
    private int ringIndex;
}
