package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the two screens GameCanvas shows: GameScene (the front end) and LevelScene (the race).
 * GameCanvas drives the screen (start, update, paint, input, pause), ActionTree reports the flow
 * nodes and asks for options and animations, ScriptRunner hands it script commands, and Spawn
 * asks it for a layout's dynamic texts and custom-painted regions.
 */
abstract class Scene {
	// highlighted item of the current layout; -1 = none
	public static int focusIndex = -1;

	/**
	 * Set once, in the constructor.
	 */
	protected final GameCanvas canvas;
	protected final Listener listener;
	protected final ActionTree tree;
	protected final Spawn layouts;

	Scene(GameCanvas canvas, Listener listener, ActionTree tree, Spawn layouts) {
		this.canvas = canvas;
		this.listener = listener;
		this.tree = tree;
		this.layouts = layouts;
	}

	// GameCanvas
	public abstract void start();

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();

	public abstract void update(int delta);

	public abstract void paint(Graphics graphics);

	// type 0: keys (event[1] = key mask, event[0] = soft keys); type 1: pointer (event[0] = press/drag/release, event[1..2] = x, y)
	public abstract void handleEvent(int type, int[] event);

	public abstract void clearInput();

	public abstract boolean isFastForward();

	public abstract boolean isPaused();

	// ActionTree
	public abstract void setActiveNode(int node);

	public abstract void onNodeEntered(int node);

	public abstract void onNodeFinished(int node);

	public abstract void onSelectionConfirmed();

	public abstract void onOptionTriggered();

	public abstract int getEnterAnim(int node);

	public abstract int getExitAnim(int node);

	public abstract boolean isOptionVisible(int option);

	public abstract void runCommand(int command, short value);

	public abstract int mapTarget(int target);

	public abstract int mapOptionSet(int set);

	// ScriptRunner
	public abstract void handleCommand(int opcode, ScriptRunner runner);

	// Spawn: dynamic texts, option visibility and custom-painted regions of a layout
	public abstract TextBuffer createEntity(int id);

	public abstract TextBuffer mapCommand(int id, TextBuffer buffer);

	/**
	 * Spawn skips an item with this condition while the result is negative.
	 */
	public abstract int checkAllowed(int id);

	public abstract void paintScene(Graphics graphics, int region, int left, int top, int right, int bottom, boolean touch);

	public abstract void drawOverlay(Graphics graphics, int region, int x, int y);

	/**
	 * Whether an input event asks for an action. keys is the held key mask, softKeys the soft keys
	 * pressed on a menu (1 = left, 2 = right). Mode 0 tests the key mask only; mode 1 (confirm)
	 * also accepts the left soft key; mode 2 (back) also accepts the right soft key. A key that
	 * asks for an action is used up: it acts once a press.
	 */
	public final boolean hitTest(int keys, int softKeys, int mask, int mode) {
		// Only the tested bits are cleared, so other held keys stay live.
		if ((keys & mask) != 0) {
			this.canvas.clearKeys(mask);
			return true;
		}
		// && binds tighter than ||, so mode 1 takes only the left soft key and mode 2 only the
		// right.
		if (mode == 1 && (softKeys & 1) != 0 || mode == 2 && (softKeys & 2) != 0) {
			// A soft key releases all keys, not just the tested mask.
			this.canvas.releaseKeys();
			return true;
		}
		return false;
	}

	// every flow transition clears the highlighted items
	public static void onTransition() {
		GameCanvas.resetSelections();
	}

	// the soft-key corners at the bottom of the screen, as GameCanvas tests them for a tap
	public static boolean isOnLeftSoftKey(int x, int y) {
		GameCanvas canvas = GameCanvas.getInstance();
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// The left fifth of the bottom eighth, edges included. On 240x320 that is x 0 to 48 and y
		// 280 to 320.
		return x >= 0 && x <= width / 5 && y >= height - (height >> 3) && y <= height;
	}

	public static boolean isOnRightSoftKey(int x, int y) {
		GameCanvas canvas = GameCanvas.getInstance();
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// The mirror of the left corner. On 240x320 that is x 192 to 240.
		return x >= width - width / 5 && x <= width && y >= height - (height >> 3) && y <= height;
	}
}
