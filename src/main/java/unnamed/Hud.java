package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race's vector minimap, a small 2D node tree. The root holds the map's polylines (the track
 * outline, the start line, the finish line: x, z pairs in whole world units, that is 16.16 world
 * coordinates shifted right by 16) and one child marker per Car; a marker is a dot at a 16.16
 * world position in its own colour. The root's transform (setTransform) maps world units to
 * screen pixels; a node with no transform of its own draws with its parent's.
 */
public final class Hud {

    // points a polyline is drawn in at a time: the BufferPool's scratch buffer holds 300 pairs
    private static final int CHUNK = 300;

    private short[][] lines = new short[0][];
    private int[] colours = new int[0];
    private Hud[] children = new Hud[0];
    private int childCount;
    // this node's own map transform; null: the parent's
    private AffineMatrix transform;
    // the transform the last paint used, handed down to the children
    private AffineMatrix current;
    private boolean visible = true;
    // a marker's position: 16.16 world x and z
    private int x;
    private int y;
    private int colour = 0xFFFFFF;

    /** Sets the polylines and their colours (0xRRGGBB), one colour per line. */
    public final void init(short[][] lines, int[] colours) {
        this.lines = lines;
        this.colours = colours;
    }

    /** Adds a child node (a car's marker), drawn after this node's lines. */
    public final void add(Hud child) {
        if (this.childCount == this.children.length) {
            // The array grows 8 slots at a time.
            Hud[] grown = new Hud[this.childCount + 8];
            System.arraycopy(this.children, 0, grown, 0, this.childCount);
            this.children = grown;
        }
        this.children[this.childCount++] = child;
    }

    /** Back to the origin, white, drawn with the parent's transform; lines and children stay. */
    public final void reset() {
        this.x = 0;
        this.y = 0;
        this.colour = 0xFFFFFF;
        this.transform = null;
        this.visible = true;
    }

    /** Hides or shows this node and its children. */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The map transform from world units to screen pixels (kept, not copied). */
    public final void setTransform(AffineMatrix transform) {
        this.transform = transform;
    }

    /** Places the marker at a 16.16 world position (x, and z as y). */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The marker's colour, 0xRRGGBB. */
    public final void setColour(int colour) {
        this.colour = colour;
    }

    /** The marker's 16.16 world x. */
    public final int getX() {
        return this.x;
    }

    /** The marker's 16.16 world z. */
    public final int getY() {
        return this.y;
    }

    /**
     * Draws the node inside the current clip: its polylines, then each visible child (a marker
     * is a 3x3 dot at its position); parent (or null for the root) lends its transform to a
     * node that has none of its own.
     */
    public final void paint(Graphics g, Hud parent) {
        if (!this.visible) {
            return;
        }
        AffineMatrix matrix = this.transform;
        if (matrix == null && parent != null) {
            matrix = parent.current;
        }
        // This is stored before the children paint, since they read it through parent.current.
        this.current = matrix;
        BufferPool pool = BufferPool.getInstance(0);
        // One scratch buffer is shared by every line and by the dot. It is released before the
        // children paint, because each child takes the same pool's buffer in turn.
        short[] buffer = pool.acquireBuffer();
        for (int i = 0; i < this.lines.length; i++) {
            short[] line = this.lines[i];
            if (line == null) {
                continue;
            }
            // A line with no colour of its own is drawn white.
            g.setColor(i < this.colours.length ? this.colours[i] : 0xFFFFFF);
            // A trailing odd short is ignored. A line of fewer than 2 points draws nothing.
            int points = line.length >> 1;
            // consecutive chunks share their end point so the line stays joined
            for (int start = 0; start + 1 < points; start += CHUNK - 1) {
                // Example: 650 points are drawn in chunks starting at 0 (300 points), 299 (300
                // points) and 598 (52 points).
                int count = Math.min(CHUNK, points - start);
                // The line is copied first so the transform leaves the stored line unchanged.
                System.arraycopy(line, start << 1, buffer, 0, count << 1);
                if (matrix != null) {
                    matrix.transform(buffer, count);
                }
                for (int k = 1; k < count; k++) {
                    g.drawLine(buffer[(k - 1) << 1], buffer[((k - 1) << 1) + 1], buffer[k << 1], buffer[(k << 1) + 1]);
                }
            }
        }
        // Only a child draws a dot; the root has no marker of its own.
        if (parent != null) {
            // a marker: its own dot
            buffer[0] = (short) (this.x >> 16);
            buffer[1] = (short) (this.y >> 16);
            if (matrix != null) {
                matrix.transform(buffer, 1);
            }
            g.setColor(this.colour);
            // The 3x3 dot is centred on the point.
            g.fillRect(buffer[0] - 1, buffer[1] - 1, 3, 3);
        }
        pool.releaseBuffer();
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].paint(g, this);
        }
    }
}
