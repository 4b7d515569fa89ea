/*
 * Runs the game loop on its own thread: each pass, while the canvas is running, unsuspended and
 * has no repaint pending, it marks a repaint pending, ticks by the elapsed milliseconds and
 * repaints, then sleeps 15 ms.
 */
package unnamed;

final class GameLoopThread extends Thread {
   private final GameCanvas canvas;

   GameLoopThread(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      // Main game loop
      while (GameCanvas.runningOf(this.canvas)) {
         if (!GameCanvas.suspendedOf(this.canvas) && !GameCanvas.suspendedOf(this.canvas) && !GameCanvas.isRepaintPending()) {
            GameCanvas.markRepaintPending();
            
            // Advance by the milliseconds elapsed since the previous frame
            long currentTime = System.currentTimeMillis();
            this.canvas.tick((int)(currentTime - this.canvas.lastFrameTime));
            this.canvas.lastFrameTime = currentTime;
            
            this.canvas.repaint();
         }
         
         // Sleep for 15ms between frames
         try {
            sleep(15L);
         } catch (InterruptedException e) {
         }
      }

      // When the loop exits with running still false, the owning app is destroyed.
      if (!GameCanvas.runningOf(this.canvas)) {
         GameCanvas.appOf(this.canvas).destroyApp(true);
      }
   }
}
