package unnamed;

import javax.microedition.lcdui.Canvas;

final class GameLoopThread extends Thread {
   private final GameCanvas canvas;

   GameLoopThread(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      // Main game loop
      while (GameCanvas.isRunning(this.canvas)) {
         if (!GameCanvas.isPaused(this.canvas) && !GameCanvas.isPaused(this.canvas) && !GameCanvas.isSuspended()) {
            GameCanvas.prepareFrame();
            
            // Advance by the milliseconds elapsed since the previous frame
            long currentTime = System.currentTimeMillis();
            this.canvas.update((int)(currentTime - this.canvas.lastFrameTime));
            this.canvas.lastFrameTime = currentTime;
            
            ((Canvas)this.canvas).repaint();
         }
         
         // Sleep for 15ms between frames
         try {
            sleep(15L);
         } catch (InterruptedException e) {
         }
      }

      if (!GameCanvas.isRunning(this.canvas)) {
         GameCanvas.getMidlet(this.canvas).destroyApp(true);
      }
   }
}
