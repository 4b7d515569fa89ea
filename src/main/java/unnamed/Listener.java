/*
 * Declares the text services a caller relies on: looking up strings by id, measuring text width
 * and font height, building text in buffers, wrapping text into lines and drawing it with font and
 * flag arguments.
 */
package unnamed;

public interface Listener extends Strings {

	boolean reload();

	void drawText(int id, int font, int x, int y, int flags);

	void drawText(TextBuffer text, int font, int x, int y, int flags);

	int fontHeight(int font);

	TextBuffer getText(int id);

	int textWidth(int id);

	int textWidth(TextBuffer text, int font);

	TextBuffer newBuffer();

	void appendText(int id);

	void append(TextBuffer text);

	void appendNumber(int number);

	void init();

	int lineCount(TextBuffer text, int font, int width);

	void drawWrapped(int x, int y);

	void drawLines(TextBuffer text, short[] lines, int font, int x, int y, int flags);

	void drawWrapped(int font, int x, int y, int flags, int start, int count);

	Object[] getFonts();

}
