package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class LevelScene extends Scene {
    public static final Transform identityTransform = new Transform();
    private static int baseTick = 0;
    private static int frameCounter;
    private Transform cameraTransform2;
    private Group rootGroup;
    private Group[] groups;
    private Transform cameraTransform3;
    private Node rootNode;
    private Image2D[] images;
    public static int mode2;
    public static int frameCounter2 = 0;
    private int[] history;
    public static int[] frameTable;
    private int currentIndex;
    private int[] extraValues;
    private boolean[] extraFlags;
    private Car player;
    private Car[] actors;
    private int boostLevel;
    private int cooldown;
    private int fadeAlpha = 4915200;
    public static int lastCommand;
    public static int bonus;
    public static int combo;
    public static int lastEvent;
    public static boolean paused;
    private PathSpline terrain;
    public int anchorX;
    public int anchorY;
    private int counter;
    private int actionTimer;
    private int hitCount;
    private static boolean finished = false;
    private boolean leftHeld;
    private boolean modeFlagB;
    private Car currentTarget;
    private static boolean debugMode = false;
    private static int lockTimer = 0;
    private int fallSpeed;
    private boolean airborne;

    private void drawGauge(Graphics g, int x, int y) {
        int capacity = 10;
        int fill = FixedMath.mul(655360,
                FixedMath.div(fallSpeed, 6553600)) >> 16;
        for (int i = 0; i < capacity; i++) {
            SpriteDraw.draw(g, 73, 0, x - i * 6, y);
        }
        if (fill >= 0) {
            g.setColor(0xe97900);
            int barLen = 7;
            for (int i = 0; i < fill; i++) {
                int px = x + 4 - i * 6;
                g.drawLine(px, y, px - 2, y + barLen);
                g.drawLine(px - 1, y, px - 1 - 2, y + barLen);
                g.drawLine(px - 2, y, px - 2 - 2, y + barLen);
            }
        }
    }

    public final Car getCurrentActor() {
        return player;
    }

    public final PathSpline getCamera() {
        return terrain;
    }

    public final void resetCameraPosition() {
        counter++;
        actionTimer = 3500;
        addEnergy(5);
        if ((mode2 == 3 || mode2 == 7) && game.getLapCount()
                - counter <= 1) {
            for (int i = 0; i < actors.length; i++) {
                Car actor = actors[i];
                if (actor != null && actor.hasFlag(8589934592L)) {
                    actors[i].setState((short) 17);
                    ScriptRunner.selectBlock(26);
                }
            }
        }
    }

    public final void endTurn() {
        addEnergy(7);
        menu.setState(34);
    }

    private void checkRestart() {
        if (menu.isDone()) {
            game.restartRace();
            menu.transition(0, 6);
        }
    }

    private void clearObstacles() {
        if (isDirected()) {
            menu.setState(34);
        } else {
            menu.setState(35);
        }
        byte direction = computeDirection();
        if (mode2 != 3 && mode2 != 7) {
            switch (direction) {
                case 1:
                    showDialog(223, true, false);
                    break;
                case 2:
                    showDialog(222, true, false);
                    break;
                case 3:
                    if (mode2 == 2) {
                        showDialog(207, true, false);
                    } else {
                        showDialog(221, true, false);
                    }
                    break;
                default:
                    showDialog(224, true, false);
            }
        }
        finished = true;
    }

    public final void setAirborne(boolean b) {
        if (b) {
            menu.setState(34);
            showDialog(199, true, false);
            airborne = true;
        } else {
            menu.setState(35);
            showDialog(200, true, false);
            airborne = false;
        }
    }

    public final void stopMoving() {
        menu.setState(35);
        showDialog(255, true, false);
    }

    private void clearEnemies() {
        switch (game.randomInt(1, 3)) {
            case 1:
                ScriptRunner.selectBlock(19);
                break;
            case 2:
                ScriptRunner.selectBlock(20);
                break;
            case 3:
                ScriptRunner.selectBlock(21);
        }
    }

    public final void handleKeyEvent() {
        switch (menu.state) {
            case 28:
                menu.enterState(31);
                break;
            case 30:
                lockTimer = 3000;
                menu.setState(32);
                break;
            case 33:
            case 41:
                debugMode = false;
                break;
            case 34:
            case 35:
            case 36:
                if (mode2 == 4
                        || mode2 == 5) {
                    int action = game.isCampaign() ? 40
                            : 38;
                    switch (mode2) {
                        case 4:
                            if (leftHeld) {
                                mode2 = 5;
                                menu.enterState(31);
                            } else {
                                mode2 = 4;
                                menu.setState(action);
                            }
                            break;
                        case 5:
                            if ((!leftHeld && !modeFlagB)) {
                                mode2 = 5;
                                menu.setState(action);
                            } else if ((leftHeld
                                    && modeFlagB)) {
                                mode2 = 4;
                                menu.setState(action);
                            } else {
                                mode2 = 5;
                                menu.setState(action);
                            }
                    }
                } else if (game.isCampaign()) {
                    menu.setState(40);
                } else {
                    menu.setState(38);
                }
            default:
        }
    }

    public final byte getDirection() {
        byte direction = 0;
        switch (computeDirection()) {
            case 1:
                direction = 1;
                break;
            case 2:
                direction = 2;
                break;
            case 3:
                direction = 3;
        }
        return direction;
    }

    private void applyAction() {
        GameCanvas p = game;
        Car c = player;
        p.addScore(c.getScore() + c.getBonus());
        if (p.isCampaign()) {
            byte actionIndex = p.getRaceIndex();
            if (isDirected()) {
                p.unlockRace(game.getRaceIndex());
            }
            p.prize = GameCanvas.getRacePrize(actionIndex);
            p.recordResult(actionIndex, getDirection());
            game.prizeGain = 0;
            game.previousPrize = 0;
            game.prizeCounter = 0;
            game.prizeStartTick = baseTick;
            if (GameCanvas.getRacePrize(actionIndex)
                    - game.prize > 0) {
                game.prizeGain = GameCanvas.getRacePrize(actionIndex)
                        - game.prize;
                game.previousPrize = game.prize;
            } else {
                game.prizeGain = 0;
                if (!isDirected()) {
                    p.prize = 0;
                }
            }
            int actionCount = game.getNextUnlock();
            game.messageArg = -1;
            game.nextUnlock = actionCount;
            game.messageId = -1;
            if (actionCount < 7
                    && actionCount != -1) {
                if (GameCanvas
                        .getUnlockCost(actionCount) > game.getMoney()) {
                    game.messageId = 133;
                    game.messageArg = GameCanvas.getItemTextId(game.getUnlockItem(actionCount));
                } else {
                    game.messageId = 135;
                    game.messageArg = GameCanvas.getItemTextId(game.getUnlockItem(actionCount));
                }
            }
            if (game.prizeGain > 0) {
                game.prizeState = 1;
            } else {
                game.prizeState = 0;
            }
        }
        p.saveProgress();
    }

    private boolean isDirected() {
        if (computeDirection() != -1) {
            return true;
        }
        return false;
    }

    // Result grade for the current mode: 3, 2 or 1, or -1 when none applies.
    private byte computeDirection() {
        int mode = mode2;
        byte direction = -1;
        int heading = player.getRank();
        if (player.isEliminated()) {
            return direction;
        }
        switch (mode) {
            case 0:
                direction = heading == 0 ? (byte) 3
                        : heading == 1 ? (byte) 2
                        : heading == 2 ? (byte) 1 : (byte) -1;
                break;
            case 1:
                int count = 0;
                for (int i = 1; i < frameTable.length; i++) {
                    if (frameTable[0] >= frameTable[i]) {
                        count++;
                    }
                }
                switch (count) {
                    case 0:
                        direction = -1;
                        break;
                    case 1:
                        direction = 1;
                        break;
                    case 2:
                        direction = 2;
                        break;
                    case 3: {
                        direction = 3;
                    }
                }
                break;
            case 2:
                if (extraFlags[extraFlags.length
                        - 1]) {
                    direction = 3;
                }
                break;
            case 3:
                if (counter >= (game.getLapCount())) {
                    direction = 3;
                }
                break;
            case 4:
            case 5:
                if (leftHeld && modeFlagB) {
                    direction = 3;
                }
                break;
            case 6:
                if (airborne) {
                    direction = 3;
                }
                break;
            case 7:
                direction = 3;
                break;
            default:
                direction = -1;
        }
        return direction;
    }

    public final void gainEnergy(int howEad) {
        addEnergy(howEad);
    }

    public final void addEnergy(int howEad) {
        int amt = 0;
        switch (howEad) {
            case 1:
                amt = 655360;
                break;
            case 2:
                amt = 327680;
                hitCount++;
                break;
            case 3:
                amt = 1310720;
                break;
            case 4:
                if (!player.isBoosting()) {
                    amt = 655360;
                }
                break;
            case 5:
                amt = 3276800;
        }
        if (amt != 0) {
            int v = boostLevel + amt;
            if (v > 6553600) {
                v = 6553600;
            }
            if (v != boostLevel) {
                cooldown = 1000;
                boostLevel = v;
            }
        }
    }

    private void renderActors(Graphics3D g3d) {
        Car[] actors = this.actors;
        for (int i = 0; i < actors.length; i++) {
            Car a = actors[i];
            if (!a.isActive() || !a.isVisible()) {
                Node[] nodes = a.getNodes();
                if (nodes != null && nodes[0] != null) {
                    nodes[0].setRenderingEnable(false);
                }
            } else {
                updateNodes: {
                    if (!a.hasFlag(4194304L)) {
                        if (a == player) {
                            break updateNodes;
                        }
                        if (a.type == 5) {
                            Node[] typeNodes = a.getNodes();
                            if (typeNodes != null) {
                                typeNodes[0].setRenderingEnable(true);
                            }
                            break updateNodes;
                        }
                        if (a.hasFlag(1L)) {
                            Car actor = a;
                            Node[] actorNodes = actor
                                    .getNodes();
                            if (actorNodes != null) {
                                int speed = actor
                                        .getSpeed();
                                if (speed > 0) {
                                    int scale = 65536
                                            + FixedMath.mul(
                                                    FixedMath.mul(speed, 4096),
                                                    327680);
                                    int fade = 4915200 - fadeAlpha;
                                    if (fade > 0) {
                                        scale = FixedMath.mul(
                                                65536 - FixedMath.mul(fade, 655),
                                                scale);
                                    }
                                    GameCanvas.scaleNodes(65536, scale, actorNodes);
                                } else {
                                    GameCanvas.scaleNodes(65536, 65536, actorNodes);
                                }
                                int trailLevel = 0;
                                if (speed >= 98304
                                        && currentTarget != actor) {
                                    if (speed < 196608) {
                                        trailLevel = 1;
                                    } else if (speed >= 393216
                                            && !actor.isDamaged()) {
                                        trailLevel = 3;
                                    } else {
                                        trailLevel = 2;
                                    }
                                }
                                GameCanvas.setTrailLevel(trailLevel, actorNodes);
                                actorNodes[0]
                                        .setRenderingEnable(true);

                            }
                            break updateNodes;
                        }
                        if (a.hasFlag(68719476736L)) {
                            Node[] wData = a.getNodes();
                            if (wData != null) {
                                wData[0].setRenderingEnable(true);
                            }
                            break updateNodes;
                        }
                    }
                    Node[] actorNodes = a.getNodes();
                    if (actorNodes != null) {
                        actorNodes[0].setRenderingEnable(true);
                    }
                }
                Node[] visibleNodes = a.getNodes();
                if (visibleNodes != null && visibleNodes[0] != null) {
                    visibleNodes[0].setRenderingEnable(true);
                }
            }
        }
    }
}
