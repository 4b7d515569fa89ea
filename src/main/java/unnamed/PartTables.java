package unnamed;

/**
 * Index 0 is no part: its -1 names no resource.
 */
public interface PartTables {

	// Model part (the high byte of a model id) to the .m3g resource holding its objects:
	// 1 camera rig, 2 skydomes, 3 chopper, 4 track objects, 5 city pieces, 6 mountain pieces,
	// 7 effects, 8-19 the cars
	short[] partOwners = {-1, 2, 75, 18, 73, 20, 57, 47, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
}
