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
        ModelSource loader;
        loader = canvas.getLoader();
        Renderer.loadHeader(loader.open(124));
        int savedLanguage = canvas.getLanguage();
        boolean missing = false;
        int language;
        if ((language = Renderer.languageIndex(savedLanguage)) < 0) {
            missing = true;
            language = 0;
        }
        values = new Object[Strings.nameIds.length];
        for (int k = 0; k < Strings.nameIds.length; k++) {
            int metricsId = Strings.nameKeys[k];
            int glyphsId = Strings.nameIds[k];
            InputStream metrics = loader.open(metricsId);
            InputStream glyphs = loader.open(glyphsId);
            values[k] = Renderer.create(metrics, glyphs);
        }
        GameCanvas.getInstance().setLanguage(language);
        Renderer.loadLanguage(language);
        Renderer.setFlag(1);
        Renderer.setFlag(2);
        scratch = null;
        canvas.setLanguage(savedLanguage);
        return missing;
    }

    public final void addSegment(int id, int font, int x, int y, int flags) {
        if (id != -1) {
            TextBuffer text = getItem(id);
            Renderer.bind(values[font]);
            addSegmentFor(text, font, x, y, flags);
        }
    }

    public final void addSegmentFor(TextBuffer text, int font, int x, int y, int flags) {
        if (text != null) {
            Renderer.bind(values[font]);
            if ((flags & 0x2) != 0) {
                y -= Renderer.getWidth() - Renderer.getHeight() >> 1;
                flags &= 0xfffffffd;
            }
            Renderer.drawText(text, x, y, flags);
        }
    }

    public final int getState(int font) {
        Renderer.bind(values[font]);
        return Renderer.getWidth();
    }

    public final TextBuffer getItem(int id) {
        if (id >= 0) {
            TextBuffer buffer = this.pool[cursor];
            cursor = (cursor + 1) % 5;
            if (id <= 1) {
                return Renderer.getString(Renderer.getLanguage(), id, buffer);
            } else {
                return Renderer.getString(id, buffer);
            }
        }
        return new TextBuffer("");
    }

    public final int getItemCount(int id) {
        Renderer.bind(values[0]);
        return Renderer.measure(getItem(id));
    }

    public final int indexOf(TextBuffer text, int font) {
        Renderer.bind(values[font]);
        return Renderer.measure(text);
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

    public final void removeAt(int id) {
        current.append(getItem(id));
    }

    public final void add(TextBuffer text) {
        current.append(text);
    }

    // Appends the decimal digits of the value to the current buffer.
    public final void select(int number) {
        int start = current.length();
        int value;
        if ((value = number) == 0) {
            current.setLength(start + 1);
            current.setCharAt(start, '0');
            return;
        }
        if (value < 0) {
            current.setLength(start + 1);
            current.setCharAt(start, '-');
            start = start + 1;
            value = -value;
        }
        boolean started = false;
        for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
            int digit;
            if ((digit = value / divisor) != 0 || started) {
                started = true;
                current.setLength(start + 1);
                current.setCharAt(start++, (char) (digit + 48));
            }
            value -= digit * divisor;
        }
    }

    public final void clear() {
        table = new short[255];
        table[0] = 0;
    }

    public final int findIndex(TextBuffer text, int font, int width) {
        Renderer.bind(values[font]);
        scratch = text.copy();
        Renderer.encode(scratch, table, width, (short) 124);
        return table[0];
    }

    public final void setValue(int x, int y) {
        Renderer.bind(values[2]);
        Renderer.drawChars(scratch, table, 1, table[0], x, y, 0x4);
    }

    public final void fillAttributes(TextBuffer text, short[] lines, int font, int x, int y, int flags) {
        Renderer.bind(values[font]);
        Renderer.drawChars(text, lines, 1, lines[0], x, y, flags);
    }

    public final void setRange(int font, int x, int y, int flags, int start, int count) {
        Renderer.bind(values[font]);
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
