package unnamed;

public interface Listener extends Strings {

	boolean isReady();

	void addSegment(int id, int font, int x, int y, int flags);

	void addSegmentFor(TextBuffer text, int font, int x, int y, int flags);

	int getState(int font);

	TextBuffer getItem(int id);

	int getItemCount(int id);

	int indexOf(TextBuffer text, int font);

	TextBuffer getCurrent();

	void removeAt(int id);

	void add(TextBuffer text);

	void select(int number);

	void clear();

	int findIndex(TextBuffer text, int font, int width);

	void setValue(int x, int y);

	void fillAttributes(TextBuffer text, short[] lines, int font, int x, int y, int flags);

	void setRange(int font, int x, int y, int flags, int start, int count);

	Object[] toArray();

}
