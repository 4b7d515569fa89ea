package unnamed;

public interface Strings {

	// Per font (0 menu, 1 titles, 2 body, 3 digits): the glyph sheet and the metrics file
	int[] nameIds = {105, 101, 103, 99};

	/**
	 * The metrics file of each font, in the same order as nameIds.
	 */
	int[] nameKeys = {106, 102, 104, 100};
}
