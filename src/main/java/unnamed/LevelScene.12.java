package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class LevelScene extends BaseScreen {

    private static int finishIndex;

    public static int mode2;


    private boolean consumeKeys;
    private int pendingCommand;
    // -1 ignores touches, 0 idle, 2 while a touch command is held, 1 once it is released
    private int pendingState;
    private int pointerX;
    private int pointerY;

    public static final Transform identityTransform = new Transform();
    private int counter;

    public int progress;
    public int statusTextId;
    public int hintTextId;
    public static boolean active;
    public int score;

    public static int frameCounter;

    private int actionFlags;
    private int elapsed = 0;
    private int lastIndex;

    public static int[] frameTable;

    private final TextBuffer softKeyLeft;
    private final TextBuffer softKeyRight;
    private final TextBuffer helpCommand;
    private static final TextBuffer emptyCommand;

    private static boolean debugMode = false;

    private Hud effects;
    private Emitter overlay;
    private boolean braking;

    private Node rootNode;
    private Player player;
    private Player target;

    private AffineMatrix inputHandler;

    private short cursorIndex;
    private int delayTimer;
    private boolean delayed;


    public final TextBuffer mapCommand(int command, TextBuffer text) {
        Listener list = listener;
        if (BaseScreen.isOnRightSoftKey(pointerX, pointerY)) {
            actionFlags |= 0x4100;
            consumeKeys = false;
        } else if (BaseScreen.isOnLeftSoftKey(pointerX, pointerY)) {
            actionFlags |= 0x2004;
            consumeKeys = false;
        }

        if (actionFlags != 0) {
            pendingState = 2;
        }


        if (command == 13) {
            list.select(player.getSpeed() >> 12);
            return text;
        }

        if (command == 14) {
            return helpCommand;
        }

        if (command == 35) {
            return softKeyLeft;
        }

        if (command == 47) {
            return softKeyRight;
        }

        if (command == 61) {
            if (energy < 100) {
                text = Renderer.getString(8, null);
            }
            return text;
        }
        if (command == 34) {
            if (mode2 == 3) {
                if (counter >= config.getGoal()) {
                    text.set(list.getItem(219));
                } else {
                    text.set(list.getItem(220));
                }
            } else if (mode2 == 7) {
                if (counter >= config.getGoal()) {
                    text.set(list.getItem(215));
                } else {
                    text.set(list.getItem(216));
                }
            } else {
                switch (computeDirection()) {
                    case -1:
                        text.set(list.getItem(206));
                        break;
                    case 1:
                        text.set(list.getItem(217));
                        break;
                    case 2:
                        text.set(list.getItem(218));
                        break;
                    case 3:
                        text.set(list.getItem(207));
                        break;
                }
            }
            return text;
        }
        TextBuffer result = text;
        int cmd = command;
        LevelScene self = this;
        switch (cmd) {
            case 62:
                return self.listener.getItem(201).append(self.listener.getItem(ConstantTables.keyMapB[self.config.keyIndex]));
            case 15:
                return self.listener.getItem(62);
            case 54:
                if (self.config.hintTextId != -1) {
                    return self.listener.getItem(self.config.hintTextId);
                }
                return result;
            case 55:
                return self.listener.getItem(self.cursorIndex);
            case 16: {
                if (self.actionTree.cursor != 46 && self.actionTree.cursor != 47 && self.actionTree.cursor != 48) {
                    return result;
                }
                BaseScreen scr = self;
                Listener list2 = self.listener;
                int s = -1;
                switch (scr.actionTree.cursor) {
                    case 46:
                        s = 63;
                        if (mode2 == 5) {
                            s = 61;
                        }
                        break;
                    case 47:
                        s = 64;
                        if (mode2 == 5) {
                            s = 237;
                        }
                        break;
                    case 48:
                        s = 68;
                        break;
                    default:
                        break;
                }

                return list2.getItem(s);
            }
            case 17: {
                BaseScreen scr = self;
                Listener list2 = self.listener;
                switch (scr.actionTree.cursor) {
                    case 46:
                        return list2.getItem(59);
                    case 47:
                        return list2.getItem(230);
                    case 48:
                        return list2.getItem(62);
                    default:
                        return emptyCommand;
                }
            }
            case 56:
                if (self.config.statusTextId != -1) {
                    result = self.listener.getItem(self.config.statusTextId);
                    if (self.config.statusTextId == 133) {
                        StringBuffer buffer = new StringBuffer().append("");
                        result = result.append(new TextBuffer(buffer.append(100 - GameCanvas.percent(self.config.progress)).toString()));
                    }
                }
                return result;
            default:
                return self.config.mapCommand(cmd, result);
        }
    }

    private void setPaused(boolean paused) {
        delayTimer = 600;
        this.delayed = paused;
    }

    public final int echoFirst(int value) {
        return value;
    }

    public final int echoSecond(int value) {
        return value;
    }

    public final int checkAllowed(int action) {
        int currentAction = actionTree.cursor;
        switch (action) {
            case 2:
                if (currentAction == 28 && energy < 100) {
                    return -1;
                }

                break;
            case 3:
                if (debugMode) {
                    return -1;
                }

                break;
            case 1:
                if (currentAction != 32) {
                    return -1;
                }
                break;
            case 5:
                if (!debugMode) {
                    return -1;
                }
                break;
        }

        return 0;
    }


    public final void paintScene(Graphics graphics, int code, int x, int y, int width, int height, boolean draw) {
        switch (code) {
            case 1: {
                int lx1 = height - y;
                int ly = width - x;
                Graphics graphics1 = graphics;
                LevelScene self = this;
                if (braking) {
                    if (self.overlay.isActive()) {
                        self.overlay.paint(graphics1, x, y);
                    } else {
                        self.overlay.start(89, 4);
                    }
                } else {
                    SpriteDraw.draw(graphics1, 88, 0, x, y);
                }

                // the map zooms out as the player gets faster
                int sx;
                if ((sx = self.player.getVelocity()) < 491520) {
                    sx = 98304 + FixedMath.mul(FixedMath.mul(sx, 8738), -45876);
                } else {
                    sx = 52428;
                }

                int fx = self.player.getPosition().getX();
                int fy = self.player.getPosition().getY();
                int angleDegrees = graphics1.getClipX();
                int yAdj = graphics1.getClipY();
                int clipX = graphics1.getClipWidth();
                int clipY = graphics1.getClipHeight();
                self.inputHandler.reset();
                self.inputHandler.translate((x << 16) + (ly >> 1 << 16), (y << 16) + (lx1 >> 1 << 16));
                self.inputHandler.rotate(self.lastIndex);
                self.inputHandler.translate(FixedMath.mul(fx, sx), FixedMath.mul(fy, sx));
                self.inputHandler.scale(-sx, -sx);
                self.effects.setTransform(self.inputHandler);
                graphics1.setClip(x, y, ly, lx1);
                self.effects.paint(graphics1, null);
                graphics1.setClip(angleDegrees, yAdj, clipX, clipY);
                graphics1.setColor(0xFFFF00);
                graphics1.fillRect(x + (ly >> 1) - 1, y + (lx1 >> 1) - 1, 3, 3);
            }
            break;
        }

        if (draw) {
            if (pendingState != -1 && pointerX >= x && pointerX <= width && pointerY >= y && pointerY <= height) {
                LevelScene self = this;
                handleClick:
                {
                    int pendingCommand;
                    if (isLevelComplete()) {
                        if (self.pendingState != 0 || self.pendingCommand != -1) {
                            break handleClick;
                        }

                        pendingCommand = 0;
                        self.consumeKeys = true;
                        switch (code) {
                            case 3:
                                self.actionFlags |= 8196;
                                break;
                            case 4:
                                self.actionFlags |= 16640;
                                break;
                            case 6:
                                self.actionFlags |= 32784;
                                break;
                            case 7:
                                self.actionFlags |= 65600;
                                break;
                            case 8:
                                if (self.actionTree.getIndex(self.actionTree.currentIndex()) == 0) {
                                    self.actionFlags |= 4128;
                                } else {
                                    self.actionTree.setIndex(self.actionTree.currentIndex(), 0);
                                    self.actionTree.selectIndex(0);
                                }

                                pendingCommand = 1;
                                break;
                            case 9:
                                if (self.actionTree.getIndex(self.actionTree.currentIndex()) == 1) {
                                    self.actionFlags |= 4128;
                                } else {
                                    self.actionTree.setIndex(self.actionTree.currentIndex(), 1);
                                    self.actionTree.selectIndex(1);
                                }

                                pendingCommand = 1;
                                break;
                            case 10:
                                if (self.actionTree.getIndex(self.actionTree.currentIndex()) == 2) {
                                    self.actionFlags |= 4128;
                                } else {
                                    self.actionTree.setIndex(self.actionTree.currentIndex(), 2);
                                    self.actionTree.selectIndex(2);
                                }

                                pendingCommand = 1;
                                break;
                            case 11:
                                if (self.actionTree.getIndex(self.actionTree.currentIndex()) == 3) {
                                    self.actionFlags |= 4128;
                                } else {
                                    self.actionTree.setIndex(self.actionTree.currentIndex(), 3);
                                    self.actionTree.selectIndex(3);
                                }

                                pendingCommand = 1;
                                break;
                            case 12:
                                if (self.actionTree.getIndex(self.actionTree.currentIndex()) == 4) {
                                    self.actionFlags |= 4128;
                                } else {
                                    self.actionTree.setIndex(self.actionTree.currentIndex(), 4);
                                    self.actionTree.selectIndex(4);
                                }

                                pendingCommand = 1;
                                break;
                            case 13:
                                if (self.actionTree.getIndex(self.actionTree.currentIndex()) == 5) {
                                    self.actionFlags |= 4128;
                                } else {
                                    self.actionTree.setIndex(self.actionTree.currentIndex(), 5);
                                    self.actionTree.selectIndex(5);
                                }

                                pendingCommand = 1;
                                break;
                            case 14:
                                if (self.actionTree.getIndex(self.actionTree.currentIndex()) == 6) {
                                    self.actionFlags |= 4128;
                                } else {
                                    self.actionTree.setIndex(self.actionTree.currentIndex(), 6);
                                    self.actionTree.selectIndex(6);
                                }

                                pendingCommand = 1;
                                break;
                            default:
                                break;
                        }

                        if (self.actionFlags != 0) {
                            self.pendingState = 2;
                            self.pendingCommand = code;
                        }

                        if (pendingCommand != 0) {
                            self.pointerX = -1;
                            self.pointerY = -1;
                            return;
                        }

                        return;
                    }

                    if (self.pendingState != 0 || self.pendingCommand != -1) {
                        if (code == 20 && (self.pendingCommand == 21 || self.pendingCommand == code)) {
                            self.actionFlags &= -65601;
                            self.actionFlags |= 32784;
                            self.pendingState = 2;
                            self.pendingCommand = code;
                            return;
                        }

                        if (code == 21 && (self.pendingCommand == 20 || self.pendingCommand == code)) {
                            self.actionFlags &= -32785;
                            self.actionFlags |= 65600;
                            self.pendingState = 2;
                            self.pendingCommand = code;
                        }

                        return;
                    }

                    self.consumeKeys = true;
                    switch (code) {
                        case 16:
                            self.actionFlags |= 8196;
                            self.consumeKeys = false;
                            break;
                        case 17:
                            self.actionFlags |= 8;
                            break;
                        case 18:
                            self.actionFlags |= 2;
                            break;
                        case 19:
                            self.actionFlags |= 4128;
                            break;
                        case 20:
                            self.actionFlags |= 32784;
                            self.consumeKeys = false;
                            break;
                        case 21:
                            self.actionFlags |= 65600;
                            self.consumeKeys = false;
                            break;
                        case 22:
                            self.actionFlags |= 16640;
                            self.consumeKeys = false;
                            break;
                        case 24:
                            self.consumeKeys = false;
                            self.checkFinish();
                            break;
                        default:
                            break;
                    }

                    if (self.actionFlags != 0) {
                        self.pendingState = 2;
                        self.pendingCommand = code;
                        return;
                    }

                    return;
                }

                return;
            }

            // the pointer left this area: release the command held on it
            if (pendingCommand == code && pendingState == 2) {
                pendingState = 1;
                actionFlags = 0;
            }
        }

    }
}
