/*
 * Exercises Renderer's static string table and text layout on real resources. One test loads the
 * header from ModelSource resource 124, checks which language indices are accepted, switches
 * language and fills placeholders. The other wraps a sentence and measures each line. Both call
 * Device.setUp before any Renderer call.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RendererTest {

    @Test
    void everyLanguageIsListedAndItsStringsTakeTheirValues() throws Exception {
        Device.setUp();
        Renderer.loadHeader(new ModelSource().open(124));
        // Only 0 to 4 are valid: -1 and 5 both give -1, and 4 gives itself.
        assertEquals(-1, Renderer.languageIndex(-1));
        assertEquals(4, Renderer.languageIndex(4));
        assertEquals(-1, Renderer.languageIndex(5));
        assertEquals("Deutsch", Renderer.getString(2, 0, null).toString());
        Renderer.loadLanguage(1);
        assertEquals(1, Renderer.getLanguage());
        assertEquals("Version 1.2", Renderer.getString(19, null).withParam("1.2").toString());
        TextBuffer locked = Renderer.getString(192, new TextBuffer("old"));
        locked.withParams(new TextBuffer[] {new TextBuffer("Chicago"), new TextBuffer("7")});
        assertTrue(locked.toString().contains("Chicago") && locked.toString().contains("7") && !locked.toString().contains("%s"));
    }

    @Test
    void longTextsWrapToTheWidthAndBreakAtTheSeparator() throws Exception {
        Device.setUp();
        TextBuffer text = new TextBuffer("Steer with left and right, brake with down|Nitro: up");
        short[] lines = new short[32];
        int width = 60;
        Renderer.wrap(text, lines, width, (short) '|');
        // lines[0] is the line count, and line i runs from lines[i] to lines[i + 1].
        int n = lines[0];
        assertTrue(n >= 3);
        String s = text.toString();
        for (int i = 1; i < n; i++) {
            String line = s.substring(lines[i], lines[i + 1]).trim();
            assertTrue(Renderer.measure(new TextBuffer(line.replace("|", ""))) <= width, line);
        }
        // The last line begins right after the '|', so the separator forces that break.
        assertEquals("Nitro: up", s.substring(lines[n], lines[n + 1]));
    }
}
