/*
 * Keeps the text in a char array of which only the first count characters belong to it, so
 * length() and toString() read just that prefix while the array may be larger. Every append goes
 * through setLength and ensureCapacity, which grow the array before the characters are copied in.
 * withParams rebuilds the text in place from a String snapshot: it copies the pieces between "%s"
 * slots and puts the given values between them.
 */
package unnamed;

/**
 * The game's mutable string. A parameter slot in a string is written "%s";
 * withParam and withParams fill the slots in order.
 */
public final class TextBuffer {
    private char[] chars;
    private int count;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int capacity) {
        this.chars = new char[capacity];
    }

    public TextBuffer(String text) {
        this(text.length());
        this.append(text);
    }

    public final int length() {
        return this.count;
    }

    public final char charAt(int index) {
        return this.chars[index];
    }

    private void ensureCapacity(int capacity) {
        if (capacity > this.chars.length) {
            // Grows to at least twice the old size, so a 16-char buffer that needs 17 becomes 32,
            // while one that needs 40 becomes 40.
            char[] grown = new char[Math.max(capacity, this.chars.length * 2)];
            System.arraycopy(this.chars, 0, grown, 0, this.chars.length);
            this.chars = grown;
        }
    }

    // Grows or cuts the text; characters already written past the end are kept
    public final void setLength(int length) {
        this.ensureCapacity(length);
        this.count = length;
    }

    public final void setCharAt(int index, char c) {
        // Writing past count only grows the array; the character becomes part of the text only
        // once setLength or an append covers it.
        this.ensureCapacity(index + 1);
        this.chars[index] = c;
    }

    public final TextBuffer append(TextBuffer text) {
        int start = this.count;
        this.setLength(start + text.count);
        System.arraycopy(text.chars, 0, this.chars, start, text.count);
        return this;
    }

    public final TextBuffer append(String text) {
        int start = this.count;
        this.setLength(start + text.length());
        text.getChars(0, text.length(), this.chars, start);
        return this;
    }

    public final TextBuffer append(int value) {
        return this.append(String.valueOf(value));
    }

    public final void set(TextBuffer text) {
        this.count = 0;
        this.append(text);
    }

    public final TextBuffer copy() {
        // The copy keeps this buffer's capacity, not just its length.
        return new TextBuffer(this.chars.length).append(this);
    }

    public final TextBuffer withParam(String value) {
        return this.withParams(new TextBuffer[] {new TextBuffer(String.valueOf(value))});
    }

    public final TextBuffer withParams(TextBuffer[] values) {
        // The snapshot is needed because the appends below overwrite chars from index 0 while the
        // text is still being read. With "%s of %s" and values "3" and "9" the result is "3 of 9";
        // values left over after the last slot are dropped, and slots left over after the last
        // value stay as "%s".
        String text = this.toString();
        this.count = 0;
        int from = 0;
        for (int i = 0; i < values.length; i++) {
            int slot = text.indexOf("%s", from);
            if (slot < 0) {
                break;
            }
            this.append(text.substring(from, slot)).append(values[i]);
            from = slot + 2;
        }
        return this.append(text.substring(from));
    }

    public final String toString() {
        return new String(this.chars, 0, this.count);
    }
}
