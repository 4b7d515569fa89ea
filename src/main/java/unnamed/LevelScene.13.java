package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class LevelScene extends Scene {

    /** Small temporary scratch arrays used for math helpers */
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] posScratchB = new int[4];
    private static final int[] scratchC = new int[2];

    public static final Transform identityTransform = new Transform();

    private static int frameCounter;

    /** Track position the progress bar counts from */
    private int baseCooldown = 0;

    /** Width of the progress bar */
    private final int barWidth = (canvas.getScreenWidth() >> 1) - (canvas.getScreenWidth() >> 2);

    private boolean active = true;

    /** Current viewport dimensions used for the 3D render pass */
    private static int viewWidth;
    private static int viewHeight;

    private World world;

    private Camera camera;
    private Transform cameraTransform;
    private Transform cameraTransform2;

    /** Group that gets mirrored on mirrored tracks */
    private Group rootGroup;

    public static int mode2;

    private int elapsed = 0;

    public static int frameCounter2 = 0;

    /** State flags bitmask */
    private byte flags;

    private int menuOffset;

    private int currentPos;

    private AffineMatrix inputHandler;

    private static int[][] gridLayout;

    public static int[] frameTable;

    private int currentIndex;

    private int idleTime = 0;

    private boolean[] extraFlags;

    private int elapsedMs;

    /** Player-controlled kart */
    private Car player;

    private Car[] actors;

    private Car[] finishOrder;

    private Car nearestAhead;
    private Car nearestBehind;
    private Car farthestAhead;
    private Car farthestBehind;

    public static int cameraMode;

    public static int combo;

    public static int lastEvent;

    public static boolean paused;

    public int opponentCount;

    public int anchorX;

    private int counter;
    private int panOffset = 0;
    private int bonusFlag = 0;
    private int resetTimer = 0;
    private static byte iconIndex = 1;
    private int animFrame = 0;

    private int fadeLevel;
    private int fadeTime;

    private final int screenW = canvas.getScreenWidth();
    private final int screenH = canvas.getScreenHeight();

    private static int angleDeg;
    private short needleLength;

    private static boolean leftPressed;
    private static boolean rightPressed;

    private int flashA;
    private int flashB;
    private int flashC;

    private static boolean animating;
    private int fallSpeed;

    private int blinkState;
    private int blinkCount;
    private int blinkPhase;

    private int lastHighlight;

    public static int slotCount;
    public static int slotIndex;

    public final void drawOverlay(Graphics graphics, int id, int x, int y) {
        switch (id) {
            case 1: {
                int state = manager.state;
                if (camera != null) {
                    GameCanvas.updateCamera(camera, cameraTransform, cameraTransform2);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    Graphics3D g3d = canvas.getGraphics3D();
                    try {
                        g3d.bindTarget(graphics);
                        g3d.setViewport(0, 0, viewWidth, viewHeight);
                        camera.setTransform(cameraTransform);
                        Transform groupTransform = new Transform();
                        groupTransform.setIdentity();
                        // mirrored tracks flip the scene horizontally
                        if (canvas.getMirrorMode(canvas.getCurrentTrack()) == 1) {
                            groupTransform.postScale(-1.0F, 1.0F, 1.0F);
                        }
                        rootGroup.setTransform(groupTransform);
                        prepareRender(g3d);
                        g3d.render(world);
                    } finally {
                        g3d.releaseTarget();
                    }
                    if (manager.state == 32) {
                        if (mode2 != 1) {
                            if (farthestAhead != null && Math.abs(farthestAhead.getRelativeDistance()) < 1310720) {
                                drawPointer(graphics, farthestAhead);
                                drawTag(graphics, farthestAhead);
                            }
                            if (paused) {
                                int[] pos = scratchA;
                                projectToScreen(pos, player);
                                player.drawLabel(graphics, pos[0], pos[1] + 10);
                            }
                            if (farthestBehind != null && Math.abs(farthestBehind.getRelativeDistance()) < 524288) {
                                drawPointer(graphics, farthestBehind);
                                drawTag(graphics, farthestBehind);
                            }
                            if (nearestAhead != null && Math.abs(nearestAhead.getRelativeDistance()) < 524288) {
                                if (canvas.getMultiplayerMode() == 0) {
                                    drawIndicator(graphics, nearestAhead);
                                }
                                drawTag(graphics, nearestAhead);
                            }
                            if (nearestBehind != null && Math.abs(nearestBehind.getRelativeDistance()) < 524288) {
                                if (canvas.getMultiplayerMode() == 0) {
                                    drawIndicator(graphics, nearestBehind);
                                }
                                drawTag(graphics, nearestBehind);
                            }
                        }
                        drawRaceHud(graphics);
                    }
                    graphics.setClip(0, 0, screenW, screenH);
                }
                if (flashC > 0) {
                    effects.drawFlash(graphics, 19, 0, 0, screenW, screenH, flashC, false);
                }
                if (flashA > 0) {
                    effects.drawFlash(graphics, 33, 0, 0, screenW, screenH, flashA, false);
                }
                if (flashB > 0) {
                    effects.drawFlash(graphics, 49, 0, 0, screenW, screenH, flashB, false);
                }
                if (state == 34 || state == 35 || state == 36) {
                    canvas.drawPopup(graphics);
                }
                if (fadeLevel > 0) {
                    int shade = FixedMath.mul(255, FixedMath.div(fadeTime, 1000));
                    GameCanvas.fillView(graphics, 0xff000000 | shade << 16 | shade << 8 | Math.min(255, shade + 80),
                            viewWidth, viewHeight);
                }
                return;
            }
            case 3:
                return;
            case 5:
                drawMap(graphics, x, y);
                return;
            case 6:
                SpriteDraw.draw(graphics, 98, 0, x, y);
                return;
            case 12:
                if (canvas.getMultiplayerMode() == 0) {
                    if ((anchorX > 0 || resetTimer > 0) && manager.state == 32 || panOffset >= 10485760) {
                        int ratio;
                        if (panOffset < 0) {
                            ratio = FixedMath.div(panOffset, -10485760);
                        } else {
                            ratio = FixedMath.div(panOffset, 10485760);
                        }
                        int clamped = Math.min(ratio, 65536);
                        int fill;
                        if (panOffset < 0) {
                            fill = 50 - ((clamped * 50) >> 16);
                        } else {
                            fill = 51 + ((clamped * 42) >> 16);
                        }
                        if (fill > 0 && fill < 93 && bonusFlag > 0) {
                            fill++;
                        }
                        int barX = SpriteDraw.getWidth(94, 0) + 2;
                        int availableWidth = ((Displayable) canvas).getWidth() - barX;
                        int barLength = availableWidth / 94 * fill;
                        if (panOffset >= 10485760 || barLength > availableWidth) {
                            barLength = availableWidth;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, ((Displayable) canvas).getHeight() - 18,
                                ((Displayable) canvas).getWidth() - 25, 18);
                        graphics.setColor(16777215);
                        graphics.fillRect(barX, ((Displayable) canvas).getHeight() - 15, barLength, 10);
                        if (blinkCount < 3 || blinkCount > 6) {
                            blinkState = 1;
                            blinkCount++;
                        } else {
                            blinkState = 0;
                            if (blinkCount == 6) {
                                blinkCount = 0;
                            } else {
                                blinkCount++;
                            }
                        }
                        switch (blinkState) {
                            case 0:
                                graphics.setColor(1097215);
                                graphics.drawRect(0, 0, ((Displayable) canvas).getWidth() - 1,
                                        ((Displayable) canvas).getHeight() - 1);
                                graphics.drawRect(1, 1, ((Displayable) canvas).getWidth() - 3,
                                        ((Displayable) canvas).getHeight() - 3);
                                graphics.setColor(16711680);
                                graphics.fillRect(((Displayable) canvas).getWidth() >> 1, 0,
                                        ((Displayable) canvas).getWidth() >> 1, 2);
                                graphics.fillRect(((Displayable) canvas).getWidth() >> 1,
                                        ((Displayable) canvas).getHeight() - 2, ((Displayable) canvas).getWidth() >> 1, 2);
                                graphics.fillRect(((Displayable) canvas).getWidth() - 2, 0, 2,
                                        ((Displayable) canvas).getHeight());
                                break;
                            case 1:
                                graphics.setColor(16711680);
                                graphics.drawRect(0, 0, ((Displayable) canvas).getWidth() - 1,
                                        ((Displayable) canvas).getHeight() - 1);
                                graphics.drawRect(1, 1, ((Displayable) canvas).getWidth() - 3,
                                        ((Displayable) canvas).getHeight() - 3);
                                graphics.setColor(1097215);
                                graphics.fillRect(((Displayable) canvas).getWidth() >> 1, 0,
                                        ((Displayable) canvas).getWidth() >> 1, 2);
                                graphics.fillRect(((Displayable) canvas).getWidth() >> 1,
                                        ((Displayable) canvas).getHeight() - 2, ((Displayable) canvas).getWidth() >> 1, 2);
                                graphics.fillRect(((Displayable) canvas).getWidth() - 2, 0, 2,
                                        ((Displayable) canvas).getHeight());
                                break;
                            default:
                                break;
                        }
                        int frame = 0;
                        if (panOffset > 4915200 && bonusFlag > 0) {
                            frame++;
                        }
                        SpriteDraw.draw(graphics, 94, frame, -28, ((Displayable) canvas).getHeight() - 5);
                    }
                    return;
                }
                break;
            case 13:
                drawStatus(graphics, x, y);
                return;
            case 14:
                if (animating) {
                    animFrame++;
                    SpriteDraw.draw(graphics, 75, animFrame % 2, x, y);
                    return;
                }
                animFrame = 1;
                if (fallSpeed > 0) {
                    SpriteDraw.draw(graphics, 75, 0, x, y);
                    return;
                }
                SpriteDraw.draw(graphics, 75, iconIndex, x, y);
                return;
            case 15:
                SpriteDraw.draw(graphics, 99, 0, x, y);
                return;
            case 16:
                if (mode2 == 3 && (anchorX > 0 || anchorX + counter > 0)) {
                    // coin counter with blinking icon
                    int iconWidth = SpriteDraw.getWidth(8, 0);
                    TextBuffer text = textRenderer.getCurrent();
                    text.append(":");
                    text.append(counter);
                    text.append("/");
                    text.append(canvas.getTargetCount());
                    if (blinkPhase == 0) {
                        blinkPhase = 1;
                    } else {
                        blinkPhase = 0;
                    }
                    graphics.setColor(15698960);
                    graphics.fillRect(x, y, 55, 12);
                    SpriteDraw.draw(graphics, 8, blinkPhase, x + 10, y + 7);
                    textRenderer.addSegmentFor(text, 2, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                if (canvas.getMultiplayerMode() > 0 && (mode2 == 6 && elapsed == 0 || mode2 == 7)) {
                    int iconWidth = SpriteDraw.getWidth(8, 0);
                    TextBuffer text = textRenderer.getCurrent();
                    text.append(":");
                    text.append(counter);
                    text.append("/");
                    text.append(canvas.getTargetCount());
                    graphics.setColor(15698960);
                    graphics.fillRect(x, y, 55, 12);
                    SpriteDraw.draw(graphics, 97, blinkPhase, x + 6, y + 4);
                    textRenderer.addSegmentFor(text, 2, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                break;
            case 17: {
                // leaderboard
                if (mode2 == 1) {
                    int rowHeightBase = SpriteDraw.getHeight(97, 0);
                    int iconWidth = SpriteDraw.getWidth(97, 0);
                    int[] scores = new int[frameTable.length];
                    int[] ids = new int[frameTable.length];
                    int firstScore = frameTable[0];
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].isRanked() || actors[i].isRetired()) {
                            scores[i] = frameTable[i];
                            ids[i] = actors[i].getCharacterId();
                        }
                    }
                    // gnome sort, highest score first
                    int i = 0;
                    while (i < scores.length) {
                        if (i != 0 && scores[i - 1] < scores[i]) {
                            int score = scores[i];
                            int characterId = ids[i];
                            scores[i] = scores[i - 1];
                            ids[i] = ids[i - 1];
                            i--;
                            scores[i] = score;
                            ids[i] = characterId;
                            continue;
                        }
                        i++;
                    }
                    int rowHeight = rowHeightBase + (rowHeightBase >> 1);
                    for (int row = 0; row < scores.length; row++) {
                        TextBuffer text = textRenderer.getCurrent();
                        text.append(scores[row]);
                        if (ids[row] == 0) {
                            int boxWidth = iconWidth + 60 + 3;
                            if (lastHighlight == firstScore) {
                                graphics.setColor(15698960);
                            } else {
                                graphics.setColor(0);
                            }
                            graphics.fillRect(x, y + row * rowHeight, boxWidth, rowHeightBase);
                            lastHighlight = firstScore;
                        }
                        SpriteDraw.draw(graphics, 97, 0, x, y + row * rowHeight);
                        short nameId;
                        if ((nameId = GameCanvas.getNameId(ids[row])) != -1) {
                            textRenderer.addSegment(nameId, 2, x + iconWidth + 4, y + row * rowHeight, 6);
                        }
                        textRenderer.addSegmentFor(text, 2, x + iconWidth + 60, y + row * rowHeight, 10);
                    }
                    return;
                }
                if (mode2 != 0 && mode2 != 4 && mode2 != 5) {
                    break;
                }
                byte currentMode = (byte) mode2;
                int iconHeight = SpriteDraw.getHeight(97, 0);
                int iconWidth = SpriteDraw.getWidth(97, 0);
                int rowHeight = iconHeight + (iconHeight >> 1);
                int count = canvas.getOpponents().length + 1;
                if (currentMode == 4 || currentMode == 5) {
                    count = 2;
                }
                int[] distances = new int[count];
                int[] ids = new int[count];
                for (int i = 0; i < count; i++) {
                    distances[i] = finishOrder[count - 1 - i].getTrackPosition() >> 14;
                    if ((flags & 2) == 0 && finishOrder[count - 1 - i].getLapCount() > 0) {
                        distances[i] += (currentPos - menuOffset) >> 14;
                    }
                    ids[i] = finishOrder[count - 1 - i].getCharacterId();
                }
                byte playerRow = (byte) player.getRank();
                for (int i = 0; i < count; i++) {
                    TextBuffer text = textRenderer.getCurrent();
                    if (i != playerRow) {
                        text.append(distances[i] - distances[playerRow]);
                        text.append("M");
                    } else {
                        text.append("-----");
                        int boxWidth = iconWidth + 60 + 3;
                        graphics.setColor(15698960);
                        graphics.fillRect(x, y + i * rowHeight, boxWidth, iconHeight);
                    }
                    SpriteDraw.draw(graphics, 97, 0, x, y + i * rowHeight);
                    short nameId;
                    if ((nameId = GameCanvas.getNameId(ids[i])) != -1) {
                        textRenderer.addSegment(nameId, 2, x + iconWidth + 4, y + i * rowHeight - (iconHeight >> 1), 4);
                    }
                    textRenderer.addSegmentFor(text, 2, x + iconWidth + 60, y + i * rowHeight - (iconHeight >> 1), 8);
                }
                return;
            }
            case 18:
                if (mode2 != 7 && mode2 != 3 && mode2 != 6) {
                    byte barHeight = (byte) SpriteDraw.getHeight(57, 0);
                    int progress;
                    if (manager.state == 30) {
                        progress = 0;
                    } else if (currentPos == player.getPath().getLength()) {
                        progress = player == null ? 0
                                : player.hasFinished() ? 65536
                                : FixedMath.div(player.getTrackPosition() - baseCooldown,
                                        player.getPath().getLength() - baseCooldown);
                    } else {
                        progress = player == null ? 0
                                : player.hasFinished() ? 65536
                                : FixedMath.div(player.getTrackPosition() - baseCooldown, currentPos - baseCooldown);
                    }
                    if (progress < 1000 && progress > 300) {
                        progress -= 300;
                    }
                    int percent;
                    if ((percent = FixedMath.mul(progress, 6553600) >> 16) >= 100) {
                        percent = 100;
                    }
                    SpriteDraw.draw(graphics, 57, 0, x + barWidth, y);
                    graphics.setColor(3153156);
                    graphics.fillRect(x, y, barWidth, barHeight - 1);
                    graphics.setColor(0);
                    graphics.drawRect(x, y, barWidth, barHeight - 1);
                    graphics.setColor(14579720);
                    graphics.fillRect(x + 1, y + 1, percent * (barWidth - 2) / 100, barHeight - 2);
                    TextBuffer text = textRenderer.getCurrent();
                    text.append(percent);
                    text.append("%");
                    textRenderer.addSegmentFor(text, 2, x + (barWidth >> 3), y + (barHeight >> 1) + 1, 2);
                    return;
                }
                break;
            case 19:
                if (mode2 == 2) {
                    TextBuffer text = textRenderer.getCurrent();
                    text.append(": ");
                    text.append(elapsedMs / 1000);
                    text.append(textRenderer.getItem(54));
                    byte iconHeight = (byte) SpriteDraw.getHeight(81, 0);
                    int boxWidth = 15 + textRenderer.indexOf(text, 2) + 3;
                    graphics.setColor(15698960);
                    graphics.fillRect(x, y, boxWidth, iconHeight);
                    SpriteDraw.draw(graphics, 81, 0, x, y);
                    textRenderer.addSegmentFor(text, 2, x + 15, y, 0);
                    return;
                }
                break;
            case 20:
                graphics.setColor(16711680);
                if (tick < 100) {
                    GameCanvas.drawLine(graphics,
                            (int) (needleLength * Math.cos(angleDeg * 0.0174532925)) + x,
                            (int) (needleLength * Math.sin(angleDeg * 0.0174532925)) + y,
                            (int) ((needleLength + 7) * Math.cos(angleDeg * 0.0174532925)) + x,
                            (int) ((needleLength + 7) * Math.sin(angleDeg * 0.0174532925)) + y);
                    return;
                }
                break;
            case 21: {
                int currentIcon = -1;
                TextBuffer text = textRenderer.getCurrent();
                text.append(": ");
                byte iconWidth = (byte) SpriteDraw.getWidth(81, 0);
                switch (mode2) {
                    case 1: {
                        currentIcon = 77;
                        int collected = 0;
                        for (int i = 0; i < gridLayout[0].length; i++) {
                            if (gridLayout[0][i] != 0) {
                                collected++;
                            }
                        }
                        text.append(collected);
                        text.append("/");
                        text.append(gridLayout[0].length);
                        break;
                    }
                    case 2: {
                        currentIcon = 5;
                        int collected = 0;
                        for (int i = 0; i < extraFlags.length; i++) {
                            if (extraFlags[i]) {
                                collected++;
                            }
                        }
                        text.append(collected);
                        text.append("/");
                        text.append(extraFlags.length);
                        break;
                    }
                    default:
                        break;
                }
                if (currentIcon != -1) {
                    SpriteDraw.draw(graphics, currentIcon, 0, x, y);
                    textRenderer.addSegmentFor(text, 2, x + (iconWidth << 1), y, 0);
                    return;
                }
                break;
            }
            case 23:
                if (!canvas.isItemBarHidden()) {
                    byte playerIndex = canvas.activePlayer;
                    if (canvas.itemTypes[playerIndex].length > 0) {
                        SpriteDraw.draw(graphics, GameCanvas.getItemSprite(canvas.itemLevels[playerIndex][slotIndex]), 1, x, y);
                    }
                    return;
                }
                break;
            case 24:
                if (!canvas.isItemBarHidden()) {
                    byte playerIndex = canvas.activePlayer;
                    if (canvas.itemTypes[playerIndex].length > 1 && slotCount == 2) {
                        SpriteDraw.draw(graphics, GameCanvas.getItemSprite(canvas.itemLevels[playerIndex][1]), 1, x, y);
                    }
                    return;
                }
                break;
            case 25:
                SpriteDraw.draw(graphics, 82, 0, x, y);
                return;
            case 27:
                if (canvas.tutorialPage + canvas.tutorialOffset == 0 && canvas.tutorialState == 2 && canvas.tutorialFrame <= 1) {
                    SpriteDraw.draw(graphics, 58, canvas.tutorialFrame, x, y);
                    canvas.tutorialFrame++;
                    return;
                }
                break;
            case 28:
                if (canvas.tutorialPage + canvas.tutorialOffset == 1 && canvas.tutorialState == 2 && canvas.tutorialFrame <= 1) {
                    SpriteDraw.draw(graphics, 58, canvas.tutorialFrame, x, y);
                    canvas.tutorialFrame++;
                    return;
                }
                break;
            case 29:
                if (canvas.tutorialPage + canvas.tutorialOffset == 2 && canvas.tutorialState == 2 && canvas.tutorialFrame <= 1) {
                    SpriteDraw.draw(graphics, 58, canvas.tutorialFrame, x, y);
                    canvas.tutorialFrame++;
                    return;
                }
                break;
            case 30:
                if (!canvas.isItemBarHidden()) {
                    if (slotCount > 0) {
                        byte frame = GameCanvas.getItemFrame(canvas.itemTypes[canvas.activePlayer][slotIndex],
                                canvas.itemLevels[canvas.activePlayer][slotIndex]);
                        GameCanvas.drawItemIcon(graphics, x, y,
                                canvas.getItemValue(canvas.itemTypes[canvas.activePlayer][slotIndex],
                                        canvas.itemLevels[canvas.activePlayer][slotIndex]),
                                frame, 5, leftPressed);
                    }
                    return;
                }
                break;
            case 31:
                if (!canvas.isItemBarHidden()) {
                    byte playerIndex = canvas.activePlayer;
                    if (canvas.itemTypes[playerIndex].length > 1 && slotCount == 2) {
                        byte frame = GameCanvas.getItemFrame(canvas.itemTypes[canvas.activePlayer][1],
                                canvas.itemLevels[canvas.activePlayer][1]);
                        GameCanvas.drawItemIcon(graphics, x, y,
                                canvas.getItemValue(canvas.itemTypes[canvas.activePlayer][1],
                                        canvas.itemLevels[canvas.activePlayer][1]),
                                frame, 5, rightPressed);
                    }
                    return;
                }
                break;
            case 32:
                if (slotCount > 0 && !canvas.isItemBarHidden()) {
                    SpriteDraw.draw(graphics, 65, 0, x, y);
                }
                break;
            case 33:
                if (!canvas.isItemBarHidden()) {
                    byte playerIndex = canvas.activePlayer;
                    if (canvas.itemTypes[playerIndex].length > 1 && slotCount == 2) {
                        SpriteDraw.draw(graphics, 65, 0, x, y);
                    }
                    return;
                }
                break;
            case 36:
                if (manager.state != 41) {
                    canvas.drawPopup(graphics);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
