package unnamed;

public interface Listener extends Strings {

	boolean isReady();

	void addSegment(int i, int j, int k, int a, int d);

	void addSegmentFor(TextBuffer s3, int i, int j, int k, int a);

	int getState(int idx);

	TextBuffer getItem(int i);

	int getItemCount(int i);

	int indexOf(TextBuffer itemName, int idx);

	TextBuffer getCurrent();

	void removeAt(int idx);

	void add(TextBuffer item);

	void select(int i);

	void clear();

	int findIndex(TextBuffer item, int i, int j);

	void setValue(int idx, int val);

	void fillAttributes(TextBuffer item, short[] selected, int a, int i, int j, int k);

	void setRange(int a, int b, int min, int x, int c, int d);

	Object[] toArray();

}
