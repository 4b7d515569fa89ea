/*
 * Lends out one shared, lazily created short array: acquireBuffer grows it to at least 600 entries
 * and sets bit 0 of flags, which releaseBuffer clears.
 */
package unnamed;

public final class BufferPool {
   private static BufferPool[] instances = new BufferPool[4];
   private short[] buffer;
   private int flags;

   public final short[] acquireBuffer() {
      // The 10-entry array from the constructor is replaced on first acquire.
      if(this.buffer.length < 600) {
         this.buffer = new short[600];
      }

      this.flags |= 1;
      return this.buffer;
   }

   public final void releaseBuffer() {
      // Masking with -2 clears just bit 0.
      this.flags &= -2;
   }

   // Always hands out the shared instance in slot 1, whatever the type
   public static BufferPool getInstance(int type) {
      BufferPool instance;
      if((instance = instances[1]) == null) {
         instance = new BufferPool();
         instances[1] = instance;
      }

      return instance;
   }

   private BufferPool() {
      this.buffer = new short[10];
      this.flags = 0;
   }
}
