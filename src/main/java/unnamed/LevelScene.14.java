package unnamed;
import javax.microedition.m3g.Transform;

final class LevelScene extends Scene
{
    private static int frameCounter;
    private boolean active = true;
    private Transform cameraTransform3;
    private int mode;
    public static int bonus;
    public static int counter = 0;
    private int currentPage;
    private int[] history;
    public static int[] frameTable;
    private int historyCursor;
    private int menuOffset = 0;
    private int lastPage;
    public Animator entity;
    public static int score;
    public static boolean paused;
    public int tick;
    private static boolean debugMode = false;
    private static int targetIndex;

    public final boolean isKeyRepeatable(int key)
    {
        return true;
    }

    public final void onKeyAction(int key, short mode) {
        GameCanvas inter = this.canvas;
        switch(key) {
            case 7: {
                this.canvas.moveCursor(1);
                if(GameCanvas.cursorPos < (this.canvas.itemCount()) - 1) {
                    SoundManager.play();
                }
                return;
            }

            case 8: {
                this.canvas.moveCursor(-1);
                if(GameCanvas.cursorPos > 0) {
                    SoundManager.play();
                }
                return;
            }

            case 14: {
                inter.setLocked(!GameCanvas.isLocked());
                return;
            }

            case 12: {
                inter.setOpen(true);
                return;
            }

            case 13: {
                inter.setOpen(false);
                break;
            }

            case 26: {
                LevelScene self = this;
                director.request(31);
                if(LevelScene.bonus != 5 && LevelScene.bonus != 4) {
                    LevelScene.bonus = self.canvas.lookupItem(self.mode);
                }
                self.setPhase(0);
                self.active = true;
                LevelScene.paused = false;
                return;
            }

            case 27: {
                if(this.isDirected()) {
                    if(this.canvas.hasSelection() && this.canvas.hasItems() && director.state == 40
                            && frameCounter == 0 && Controls.keyMapB[this.canvas.currentSlot()] != -1) {
                        director.setState(41);
                        return;
                    }
                    if(!this.canvas.hasSelection() && this.canvas.hasItems() && director.state == 40
                            && this.canvas.slots[this.canvas.currentSlot()].length > 0) {
                        if(this.getDirection() > 1 && frameCounter < this.getDirection()) {
                            if(this.canvas.slots[this.canvas.currentSlot()].length == 1 && this.getDirection() == 3) {
                                targetIndex = frameCounter;
                                director.setState(39);
                                return;
                            }
                            if(this.canvas.slots[this.canvas.currentSlot()].length > 1) {
                                targetIndex = frameCounter;
                                director.setState(39);
                                return;
                            }

                            this.checkRestart();
                            return;
                        }

                        this.checkRestart();
                        return;
                    }

                    this.checkRestart();
                    return;
                }
                else {
                    director.setState(47);
                    return;
                }
            }

            case 28: {
                if(director.state != 41 || !debugMode) {
                    this.canvas.resetMenu();

                    this.checkRestart();
                    return;
                }
                break;
            }

            default:
                break;
        }
    }
}
