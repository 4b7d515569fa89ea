/*
 * Shared lookup tables are declared as interface fields, so each one is implicitly public static
 * final and a class that implements the interface reads it without qualification. Only the
 * references are final; the array contents can still be written. Several tables use -1 in some
 * entries.
 */
package unnamed;

public interface ConstantTables {

	/**
	 * Four rows of six columns each.
	 */
	int[][] difficultyTable = new int[][] {
		{ 91750, 52428, 45875, 6553, 45875, 45875 },
		{ 78643, 52428, 52428, 19660, 45875, 45875 },
		{ 137625, 52428, 0, 19660, 45875, 45875 },
		{ 72089, 52428, 19660, 19660, 45875, 45875 }
	};

	int[] handlingValues = {19660, 29491, 39321, 52428, 65536};

	int[] bodySpeeds = {39321, 52428, 78643, 117964, 170393};

	int[] bodyAccels = {65536, 73728, 119603, 160563, 190054};

	int[] bodyGrips = {327680, 276889, 239206, 219545, 193331};

	int[] bodyBrakes = {52428, 78643, 104857, 131072, 170393};

	int[] gearboxScales = {1310720, 1212416, 1048576, 983040, 917504};

	int[] engineScales = {65536, 77234, 88941, 100644, 112253};

	int[] nitroValues = {65536, 72089, 78643, 91750, 111411};

	int[] stageScripts = new int[]{35, -1, 36, 33, 37, -1, 38, -1, 39, -1, 40, 34, 41, -1};

	/**
	 * This field is filled by calling a static interface method while the interface initializes,
	 * which needs Java 8 or later.
	 */
	int[] nextStopTexts = buildNextStopTexts(); 

	int[] regionOutroScripts = new int[]{0, -1, 1, -1, 2, 3, 4};

	int[] regionNames = new int[]{167, 168, 169, 170, 171, 172, 173};

	int[] regionDescriptions = new int[]{174, 175, 176, 177, 178, 179, 180};

	int[] helpTexts = new int[]{33, 291, 138, 42, 275, 43, 183, 36, 185, 37, 186, 35, 187, 39, 189, 38};

	int[] raceHelpTexts = new int[]{33, 291, 138, 42, 275, 43, 183, 36, 185, 37, 186, 35, 187, 39, 189, 38, 189, 38, -1, -1, 187, 39};

	short[] tierNames = new short[]{91, 87, 92, 90, 88, 85, 89};

	int[] stageSprites = new int[]{70, -1, 71, 12, -1, 13, 29, -1, 30, 55, -1, 56, 21, -1, 22, 6, -1, 7, -1, -1, -1};

	byte[] tierThresholds = new byte[]{-1, -1, 12, 25, 33, 50, 65};

	/**
	 * Each call returns a new array, while the field above keeps the one made when the interface
	 * initialized.
	 */
	public static int[] buildNextStopTexts() {
		return new int[]{78, -1, 81, -1, 80, 87, 82};
	}
}
