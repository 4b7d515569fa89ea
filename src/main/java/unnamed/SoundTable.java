package unnamed;

/**
 * Indexed by sound id. Ids 5 and 7 have no resource.
 */
public interface SoundTable {

	// Sound id to resource id: 0 menu music, 1 confirm, 2 back, 3 move, 4 tyres, 6 crash,
	// 8 chopper, 9-11 track music; -1 where there is none
	int[] soundIds = {123, 107, 111, 120, 121, -1, 112, -1, 113, 118, 119, 122};
}
