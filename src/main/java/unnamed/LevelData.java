package unnamed;

public interface LevelData {

	// Track texture slot to its texture file: Chicago, city, Death Valley, mountain, New York,
	// Route 12, San Francisco, Las Vegas
	short[] textureIds = {85, 86, 87, 88, 89, 90, 91, 92};
}
