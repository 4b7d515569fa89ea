package unnamed;

/**
 * Entries 32-47 hold 1281-1296 and entries 48-63 hold 1537-1552: level id 32 becomes (5 << 8) | 1
 * = 1281.
 */
public interface TypeTable {

	// Level-file id to game id (the level files store ids, LevelScene's loader reads them through
	// this table): 0-31 stand for themselves, the zone types (0 a straight tile, 1 a bend; their
	// geometry is GameCanvas.zoneEdges/zoneBounds) and the marker types (the spawn types of
	// GameCanvas.getTypeFlags: 17 checkpoint, 18 gate, 23 start, 24 finish, ...); 32-47 are the
	// city pieces, model ids (5 << 8) | 1-16, and 48-63 the mountain pieces, (6 << 8) | 1-16
	short[] types = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
		1281, 1282, 1283, 1284, 1285, 1286, 1287, 1288, 1289, 1290, 1291, 1292, 1293, 1294, 1295, 1296,
		1537, 1538, 1539, 1540, 1541, 1542, 1543, 1544, 1545, 1546, 1547, 1548, 1549, 1550, 1551, 1552
	};
}
