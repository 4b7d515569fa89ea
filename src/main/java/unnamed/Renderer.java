package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's text runtime: the languages (from /hdr), the chosen language's strings
 * (one UTF-8 file a language, one string a line, line number = text id), and the
 * game's fonts, drawn with the phone's system fonts.
 */
public final class Renderer {
    /**
     * Set by init. PopupMenu uses it for platformRequest.
     */
    public static MIDlet midlet;

    // setFlag: 1 draws text with a dark shadow, 2 wraps lines at spaces only
    private static final int SHADOW = 1;
    private static final int WORD_WRAP = 2;

    private static String[] languageFiles = new String[0];
    private static String[][] headerTexts;
    private static String[] texts = new String[0];
    /**
     * Stays -1 until loadLanguage.
     */
    private static int language = -1;
    /**
     * setFlag only adds bits. Nothing here clears a flag once set.
     */
    private static int flags;
    private static Graphics graphics;

    // The bound font: a system font, its colour and its line spacing
    private static Font font = Font.getDefaultFont();
    private static int color = 0xffffff;
    private static int spacing;

    private Renderer() {
    }

    public static void init(MIDlet app) {
        midlet = app;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static void setFlag(int flag) {
        flags |= flag;
    }

    // The lines of a UTF-8 text, without line ends
    private static String[] readLines(InputStream in) {
        String text;
        try {
            // Any exception while reading or decoding gives no lines at all. An empty file gives
            // one empty line.
            text = new String(ModelSource.readAll(in), "UTF-8");
        } catch (Exception e) {
            return new String[0];
        }
        int n = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            n++;
        }
        String[] lines = new String[n];
        int start = 0;
        for (int k = 0; k < n; k++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            lines[k] = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            start = end + 1;
        }
        return lines;
    }

    // /hdr: the strings file of each language, one a line; texts 0 and 1 of each are kept
    public static void loadHeader(InputStream in) {
        String[] lines = readLines(in);
        int n = 0;
        // The language list ends at the first empty line or at the end of the file.
        while (n < lines.length && lines[n].length() > 0) {
            n++;
        }
        languageFiles = new String[n];
        headerTexts = new String[n][];
        for (int k = 0; k < n; k++) {
            languageFiles[k] = lines[k];
            headerTexts[k] = readLines(Renderer.class.getResourceAsStream("/" + lines[k]));
        }
    }

    public static int languageIndex(int lang) {
        // Any index outside the loaded languages becomes -1.
        return lang >= 0 && lang < languageFiles.length ? lang : -1;
    }

    public static void loadLanguage(int lang) {
        // lang must be below the number of languages loadHeader found. It is not checked here.
        texts = readLines(Renderer.class.getResourceAsStream("/" + languageFiles[lang]));
        language = lang;
    }

    public static int getLanguage() {
        return language;
    }

    /**
     * A given buffer is cleared and refilled; with null, a new one is made.
     */
    private static TextBuffer fill(String text, TextBuffer out) {
        if (out == null) {
            return new TextBuffer(text);
        }
        out.setLength(0);
        return out.append(text);
    }

    public static TextBuffer getString(int id, TextBuffer out) {
        // An unknown id gives empty text.
        return fill(id >= 0 && id < texts.length ? texts[id] : "", out);
    }

    // Texts 0 and 1 (the language's name, and "Language") of any language
    public static TextBuffer getString(int lang, int id, TextBuffer out) {
        // lang is not checked, id must not be negative, and loadHeader must have run. An id past
        // that file gives empty text.
        return fill(headerTexts[lang].length > id ? headerTexts[lang][id] : "", out);
    }

    /**
     * A game font from its metrics file (style, line spacing, then the red, green and
     * blue of its colour) and its glyph sheet, whose height picks the system font size.
     */
    public static Object create(InputStream metrics, InputStream glyphs) {
        byte[] m;
        int height;
        try {
            m = ModelSource.readAll(metrics);
            height = Image.createImage(glyphs).getHeight();
        } catch (Exception e) {
            // The fallback is the default font in white with spacing 0.
            return new Object[] {Font.getDefaultFont(), new int[] {0xffffff, 0}};
        }
        // For example, a glyph sheet 14 high picks SIZE_MEDIUM, and 16 or more picks SIZE_LARGE.
        int size = height >= 16 ? Font.SIZE_LARGE : (height >= 12 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        // The metrics need at least 5 bytes. Byte 0 goes to Font.getFont as the style, and byte 1
        // is a signed spacing.
        int rgb = (m[2] & 0xff) << 16 | (m[3] & 0xff) << 8 | (m[4] & 0xff);
        return new Object[] {Font.getFont(Font.FACE_PROPORTIONAL, m[0], size), new int[] {rgb, m[1]}};
    }

    public static void bind(Object gameFont) {
        // gameFont must come from create, laid out as {Font, {colour, spacing}}.
        Object[] f = (Object[]) gameFont;
        font = (Font) f[0];
        color = ((int[]) f[1])[0];
        spacing = ((int[]) f[1])[1];
    }

    // The bound font's line height
    public static int getLineHeight() {
        return font.getHeight();
    }

    // The bound font's spacing between lines
    public static int getLineSpacing() {
        return spacing;
    }

    public static int measure(TextBuffer text) {
        return font.stringWidth(text.toString());
    }

    private static void drawLine(String line, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Anchors are applied by hand and the text is drawn TOP|LEFT, so the shadow keeps the
            // same offset. A 100-wide line with HCENTER starts 50 left of x. VCENTER and BASELINE
            // act as TOP.
            x -= font.stringWidth(line) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(line);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        Graphics g = graphics;
        g.setFont(font);
        // The shadow goes first, 1 pixel right and down, so the text lies on top of it.
        if ((flags & SHADOW) != 0) {
            g.setColor(0);
            g.drawString(line, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        drawLine(text.toString(), x, y, anchor);
    }

    /**
     * Wraps the text to the width: lines[0] is the line count, lines[1..n] the start of
     * each line and lines[n + 1] the end of the text. The separator forces a break.
     */
    public static void wrap(TextBuffer text, short[] lines, int width, short separator) {
        int n = 0;
        int end = text.length();
        int start = 0;
        // Slots 0 and n + 1 are reserved, so a table of length 10 holds at most 8 lines. Text past
        // that is not wrapped.
        while (start < end && n < lines.length - 2) {
            // Leading spaces are skipped, so no line starts with a space.
            while (start < end && text.charAt(start) == ' ') {
                start++;
            }
            if (start == end) {
                break;
            }
            int lineWidth = 0;
            int stop = start;
            int lastSpace = -1;
            while (stop < end && text.charAt(stop) != separator) {
                char c = text.charAt(stop);
                lineWidth += font.charWidth(c);
                // stop > start keeps at least one character a line, so a char wider than the width
                // cannot stall the loop.
                if (lineWidth > width && stop > start) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = stop;
                }
                stop++;
            }
            // A line falls back to its last space only when the width broke it. The next line
            // skips that space.
            if (stop < end && text.charAt(stop) != separator && (flags & WORD_WRAP) != 0 && lastSpace > start) {
                stop = lastSpace;
            }
            lines[++n] = (short) start;
            // The separator itself belongs to no line.
            start = stop < end && text.charAt(stop) == separator ? stop + 1 : stop;
        }
        lines[0] = (short) n;
        // Positions are shorts, so the text must stay under 32768 chars.
        lines[n + 1] = (short) end;
    }

    // Draws count lines of a wrapped text, from the line at index first of the table
    public static void drawChars(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        String s = text.toString();
        for (int i = first; i < first + count; i++) {
            // first is a table index, so 1 is the first line. Each line ends where the next
            // starts, less any trailing spaces and '|'.
            int end = lines[i + 1];
            while (end > lines[i] && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '|')) {
                end--;
            }
            drawLine(s.substring(lines[i], end), x, y, anchor);
            y += font.getHeight() + spacing;
        }
    }
}
