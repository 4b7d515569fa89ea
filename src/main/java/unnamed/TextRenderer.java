/*
 * Loads fonts and localized strings through Renderer, then draws, measures and wraps text with
 * them. reload must run before any draw or measure call, because those methods index the fonts
 * array it fills. getText hands out strings in five pooled buffers reused in turn, so a result is
 * overwritten five calls later. newBuffer selects one of twelve ring buffers, which appendText,
 * append and appendNumber then extend. lineCount stores wrapped text and a break table that the
 * drawWrapped methods read later.
 */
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

    public final boolean reload() {
        GameCanvas canvas = GameCanvas.getInstance();
        ModelSource loader;
        loader = canvas.getLoader();
        Renderer.loadHeader(loader.open(124));
        int savedLanguage = canvas.getLanguage();
        boolean missing = false;
        int language;
        // An unknown saved language falls back to index 0 and makes reload return true.
        if ((language = Renderer.languageIndex(savedLanguage)) < 0) {
            missing = true;
            language = 0;
        }
        fonts = new Object[Strings.nameIds.length];
        for (int k = 0; k < Strings.nameIds.length; k++) {
            int metricsId = Strings.nameKeys[k];
            int glyphsId = Strings.nameIds[k];
            InputStream metrics = loader.open(metricsId);
            InputStream glyphs = loader.open(glyphsId);
            fonts[k] = Renderer.create(metrics, glyphs);
        }
        // The canvas language is switched to the resolved index only while loading, then restored
        // at the end, so the stored setting survives a fallback.
        GameCanvas.getInstance().setLanguage(language);
        Renderer.loadLanguage(language);
        Renderer.setFlag(1);
        Renderer.setFlag(2);
        // Clearing this means drawWrapped needs a fresh lineCount after each reload.
        wrappedText = null;
        canvas.setLanguage(savedLanguage);
        return missing;
    }

    public final void drawText(int id, int font, int x, int y, int flags) {
        if (id != -1) {
            TextBuffer text = getText(id);
            Renderer.bind(fonts[font]);
            drawText(text, font, x, y, flags);
        }
    }

    public final void drawText(TextBuffer text, int font, int x, int y, int flags) {
        if (text != null) {
            Renderer.bind(fonts[font]);
            if ((flags & 0x2) != 0) {
                // Flag 0x2 raises y by half of height minus spacing and is then cleared; height 14
                // and spacing 2 give y -= 6.
                y -= Renderer.getLineHeight() - Renderer.getLineSpacing() >> 1;
                flags &= 0xfffffffd;
            }
            Renderer.drawText(text, x, y, flags);
        }
    }

    public final int fontHeight(int font) {
        Renderer.bind(fonts[font]);
        return Renderer.getLineHeight();
    }

    public final TextBuffer getText(int id) {
        if (id >= 0) {
            TextBuffer buffer = this.pool[cursor];
            // The cursor cycles 0 to 4, so the sixth call reuses the first buffer.
            cursor = (cursor + 1) % 5;
            // Ids 0 and 1 are looked up with the current language as an extra argument.
            if (id <= 1) {
                return Renderer.getString(Renderer.getLanguage(), id, buffer);
            } else {
                return Renderer.getString(id, buffer);
            }
        }
        // A negative id gets a new empty buffer outside the pool.
        return new TextBuffer("");
    }

    public final int textWidth(int id) {
        // Always measured with font 0.
        Renderer.bind(fonts[0]);
        return Renderer.measure(getText(id));
    }

    public final int textWidth(TextBuffer text, int font) {
        Renderer.bind(fonts[font]);
        return Renderer.measure(text);
    }

    // Advances to the next buffer of the ring and empties it.
    public final TextBuffer newBuffer() {
        int next;
        if ((next = ringIndex + 1) >= 12) {
            next = 0;
        }
        current = ring[next];
        current.setLength(0);
        ringIndex = next;
        return current;
    }

    public final void appendText(int id) {
        current.append(getText(id));
    }

    public final void append(TextBuffer text) {
        current.append(text);
    }

    // Appends the decimal digits of the value to the current buffer.
    public final void appendNumber(int number) {
        int start = current.length();
        int value;
        // Zero is written directly because the loop below skips leading zeros.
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
        // Divisors run from 10^9 down to 1, covering every int magnitude; for 305, the 100s digit
        // 3 starts output, then 0 and 5 follow, giving "305".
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

    public final void init() {
        // Entry 0 holds the line count that lineCount returns, and drawing starts from entry 1.
        lineBreaks = new short[255];
        lineBreaks[0] = 0;
    }

    public final int lineCount(TextBuffer text, int font, int width) {
        Renderer.bind(fonts[font]);
        wrappedText = text.copy();
        Renderer.wrap(wrappedText, lineBreaks, width, (short) 124);
        return lineBreaks[0];
    }

    public final void drawWrapped(int x, int y) {
        // Always uses font 2, whatever font lineCount wrapped with, and draws every stored line.
        Renderer.bind(fonts[2]);
        Renderer.drawChars(wrappedText, lineBreaks, 1, lineBreaks[0], x, y, 0x4);
    }

    public final void drawLines(TextBuffer text, short[] lines, int font, int x, int y, int flags) {
        Renderer.bind(fonts[font]);
        Renderer.drawChars(text, lines, 1, lines[0], x, y, flags);
    }

    public final void drawWrapped(int font, int x, int y, int flags, int start, int count) {
        Renderer.bind(fonts[font]);
        if ((flags & 0x2) != 0) {
            // Flag 0x2 centres the block vertically; 3 lines with height 14 and spacing 2 give y
            // -= 24. XOR clears the bit, which is known to be set.
            y -= count * (Renderer.getLineHeight() + Renderer.getLineSpacing()) >> 1;
            flags ^= 0x2;
        }
        // Clamps to the lines left after start; 5 lines, start 3 and count 4 draw 2 lines.
        int min = Math.min(lineBreaks[0] - start, count);
        Renderer.drawChars(wrappedText, lineBreaks, start + 1, min, x, y, flags);
    }

    public final Object[] getFonts() {
        return fonts;
    }

    private Object[] fonts;
    private short[] lineBreaks;
    private TextBuffer wrappedText;
    private int cursor;
    private TextBuffer[] pool;
    private TextBuffer current;
    private TextBuffer[] ring;
    /**
     * Starts at 0, so the first newBuffer call returns ring slot 1.
     */
    private int ringIndex;
}
