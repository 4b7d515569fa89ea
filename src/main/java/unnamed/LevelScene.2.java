package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class LevelScene extends BaseScreen {
    private static final int[] tmpVec = new int[4];
    private static final int[] tmpVec2 = new int[4];
    public static final Transform transform = new Transform();
    private static int globalState;
    private World world;
    private Group rootGroup;
    private Group[] zoneGroups;
    private Transform startRotation;
    private Node activeNode;
    private Image2D sharedTexture;
    private Image2D[] textures;
    private int[] textureIds;
    public static int gameMode;
    public static int phase = 0;
    private byte zoneCount;
    private byte levelFlags;
    private int startZ;
    private int finishZ;
    private int[] gateOrder;
    private int[] checkpointIndices;
    private static int[][] playerCheckpoints;
    public static int[] playerValues;
    private int[] gateTargets;
    private int[] gateBase;
    private boolean[] gateFlags;
    private Node[] extraNodes;
    private Actor actor;
    private byte hasFinishLine;
    private PathSpline path;
    private Zone[] zones;
    private int[] sortedGateZ;
    private int[] markerX;
    private int[] markerZ;
    private short[] markerAngles;
    private short[] markerZones;
    private byte[] markerTypes;
    private boolean[] markerUsed;
    private int startValue;
    public int targetValue;
    private int limitValue;
    private int[] actorOffsets;
    private static int[][] corners = new int[4][4];
    private int modelVariant;
    private Node[][] actorNodes;
    private Node model1031;
    private Node model1032;
    private Node model1024;
    private Node model1036;
    private Node model1044;
    private Node variantModel;
    private Node model1035;
    private boolean exiting;
    private Emitter pool;
    private int totalItems;

    private void loadLevel(short levelId) {
        try {
            GameCanvas game = canvas;
            ModelSource models = game.getModelSource();
            path.clear();
            InputStream input = models.open(levelId);
            DataInputStream data = new DataInputStream(input);
            byte textureCount = data.readByte();
            new StringBuffer().append("").append(textureCount).append(" : ").append(levelId)
                    .append("more than one texture is not supported yet");
            Image2D texture = null;
            for (byte t = 0; t < textureCount; t++) {
                byte slot = canvas.textureSlot(canvas.currentLevel());
                data.readShort();
                texture = models.loadImage(LevelData.textureIds[slot]);
            }
            clearTimers();
            int[] point = tmpVec;
            int[][] box = corners;
            zoneCount = data.readByte();
            rootGroup = new Group();
            zoneGroups = new Group[zoneCount];
            world.addChild(rootGroup);
            clearTimers();
            boolean reversed = game.reverseFlag(game.currentLevel()) == 1;
            boolean mirrored = game.mirrorFlag(game.currentLevel()) == 1;
            zones = new Zone[zoneCount];
            Transform zoneTransform = transform;
            for (int zone = 0; zone < zoneCount; zone++) {
                int x = data.readInt();
                int z = data.readInt();
                short angle = data.readShort();
                byte zoneFlags = data.readByte();
                boolean flipped = (zoneFlags & 1) != 0;
                short zoneType = TypeTable.types[data.readShort()];
                zoneTransform.setIdentity();
                GameCanvas.translate(zoneTransform, x, 0, z);
                if (flipped) {
                    GameCanvas.scale(zoneTransform, -65536, 65536, 65536);
                }
                GameCanvas.rotate(zoneTransform, -(angle << 16), 0, 65536, 0);
                Group group = new Group();
                group.setTransform(zoneTransform);
                group.setRenderingEnable(false);
                byte pieceCount = data.readByte();
                while (pieceCount-- > 0) {
                    Node piece = models.loadNode(TypeTable.types[data.readShort()]);
                    piece.setScale(0.1F, 0.1F, 0.1F);
                    int flags = 2;
                    if (flipped) {
                        flags = 6;
                    }
                    if (mirrored) {
                        flags |= 0x10;
                    }
                    GameCanvas.setFlags(piece, flags);
                    GameCanvas.setTexture(piece, texture);
                    group.addChild(piece);
                }
                rootGroup.addChild(group);
                zoneGroups[zone] = group;
                int[][] edges = game.zoneEdges(zoneType);
                for (int edge = 0; edge < edges.length; edge++) {
                    System.arraycopy(edges[edge], 0, point, 0, 3);
                    point[3] = 65536;
                    GameCanvas.transformPoint(zoneTransform, point);
                    int width = edges[edge][3];
                    if (flipped) {
                        width = -width;
                    }
                    if (mirrored) {
                        point[0] = -point[0];
                        width = -width;
                    }
                    if (reversed) {
                        width = -width;
                    }
                    path.addPoint(point[0], point[1], point[2], width, zoneFlags, zone);
                }
                // corners of the zone's bounding rectangle in world space
                int[] bounds = game.zoneBounds(zoneType);
                box[0][0] = bounds[0];
                box[0][1] = 0;
                box[0][2] = bounds[1];
                box[0][3] = 65536;
                box[1][0] = bounds[0];
                box[1][1] = 0;
                box[1][2] = bounds[3];
                box[1][3] = 65536;
                box[2][0] = bounds[2];
                box[2][1] = 0;
                box[2][2] = bounds[1];
                box[2][3] = 65536;
                box[3][0] = bounds[2];
                box[3][1] = 0;
                box[3][2] = bounds[3];
                box[3][3] = 65536;
                GameCanvas.transformPoint(zoneTransform, box[0]);
                GameCanvas.transformPoint(zoneTransform, box[1]);
                GameCanvas.transformPoint(zoneTransform, box[2]);
                GameCanvas.transformPoint(zoneTransform, box[3]);
                if (mirrored) {
                    box[0][0] = -box[0][0];
                    box[1][0] = -box[1][0];
                    box[2][0] = -box[2][0];
                    box[3][0] = -box[3][0];
                }
                zones[zone] = new Zone();
                int minX = Math.min(Math.min(box[0][0], box[1][0]), Math.min(box[2][0], box[3][0]));
                int minZ = Math.min(Math.min(box[0][2], box[1][2]), Math.min(box[2][2], box[3][2]));
                int maxX = Math.max(Math.max(box[0][0], box[1][0]), Math.max(box[2][0], box[3][0]));
                int maxZ = Math.max(Math.max(box[0][2], box[1][2]), Math.max(box[2][2], box[3][2]));
                Zone bounded = zones[zone];
                bounded.minX = minX;
                bounded.minZ = minZ;
                bounded.maxX = maxX;
                bounded.maxZ = maxZ;
            }
            clearTimers();
            path.build((levelFlags & 2) == 0, reversed);
            short markerCount = data.readShort();
            int[] projected = tmpVec;
            int[] xs = new int[markerCount];
            int[] zs = new int[markerCount];
            byte[] types = new byte[markerCount];
            byte[] gateTypes = new byte[markerCount];
            int[] gateX = new int[markerCount];
            int[] gateZ = new int[markerCount];
            int gateCount = 0;
            short[] angles = new short[markerCount];
            short[] zoneIds = new short[markerCount];
            boolean[] used = new boolean[markerCount];
            for (int marker = 0; marker < markerCount; marker++) {
                int x = data.readInt();
                int z = data.readInt();
                angles[marker] = data.readShort();
                types[marker] = (byte) TypeTable.types[data.readShort()];
                if (mirrored) {
                    x = -x;
                    // left and right variants swap when mirrored
                    if (types[marker] == 12) {
                        types[marker] = 13;
                    } else if (types[marker] == 13) {
                        types[marker] = 12;
                    }
                    if (types[marker] == 14) {
                        types[marker] = 15;
                    } else if (types[marker] == 15) {
                        types[marker] = 14;
                    }
                }
                if (reversed) {
                    if (types[marker] == 12 || types[marker] == 13) {
                        angles[marker] = (short) ((angles[marker] + 180) % 360);
                    }
                    if (types[marker] == 14) {
                        types[marker] = 15;
                    } else if (types[marker] == 15) {
                        types[marker] = 14;
                    }
                }
                byte zoneIndex;
                if ((zoneIndex = findZone(x, z, -1)) != -1) {
                    zoneIds[marker] = (short) zoneIndex;
                    path.project(projected, x, z, zoneIndex, reversed);
                    if (mirrored && (types[marker] == 12 || types[marker] == 13)) {
                        projected[0] = -projected[0];
                    }
                    xs[marker] = projected[0];
                    zs[marker] = projected[1];
                    used[marker] = false;
                    if (types[marker] == 18) {
                        gateTypes[gateCount] = types[marker];
                        gateX[gateCount] = xs[marker];
                        gateZ[gateCount] = zs[marker];
                        gateCount++;
                    }
                }
            }
            int gates = gateCount;
            // sort gates by their position along the path
            for (int first = 0; first < gates; first++) {
                for (int second = first + 1; second < gates; second++) {
                    if (first < markerCount && second < markerCount && gateZ[second] <= gateZ[first]) {
                        int swapZ = gateZ[second];
                        gateZ[second] = gateZ[first];
                        gateZ[first] = swapZ;
                        int swapX = gateX[second];
                        gateX[second] = gateX[first];
                        gateX[first] = swapX;
                    }
                }
            }
            sortedGateZ = gateZ;
            markerX = xs;
            markerZ = zs;
            markerAngles = angles;
            markerZones = zoneIds;
            markerTypes = types;
            markerUsed = used;
            int start = 0;
            int finish = path.length();
            if ((levelFlags & 2) != 0) {
                int startIndex = GameCanvas.indexOf(23, markerTypes);
                start = markerZ[startIndex];
                int finishIndex = GameCanvas.indexOf(24, markerTypes);
                finish = markerZ[finishIndex];
                hasFinishLine = 1;
            }
            startZ = start;
            finishZ = finish;
            if (gameMode == 1) {
                int players;
                playerCheckpoints = new int[players = canvas.opponentIds().length + 1][];
                playerValues = new int[players];
                int checkpointCount;
                if ((checkpointCount = GameCanvas.countOf(17, markerTypes)) > 0) {
                    checkpointIndices = new int[checkpointCount];
                    int index = -1;
                    for (int i = 0; i < checkpointCount; i++) {
                        index = GameCanvas.indexOf(17, markerTypes, index + 1);
                        checkpointIndices[i] = index;
                    }
                    for (int i = 0; i < playerCheckpoints.length; i++) {
                        playerCheckpoints[i] = new int[checkpointCount];
                    }
                }
            }
            int gateMarkers;
            if (gameMode == 2 && (gateMarkers = GameCanvas.countOf(18, markerTypes)) > 0) {
                gateOrder = new int[gateMarkers];
                for (int i = 0; i < gateMarkers; i++) {
                    gateOrder[i] = i;
                }
                gateBase = canvas.itemValues();
                gateTargets = new int[gateBase.length];
                for (int i = 0; i < gateBase.length; i++) {
                    gateTargets[i] = gateBase[i] + 5000;
                }
                gateFlags = new boolean[gateMarkers];
            }
            GameCanvas.setFlags(rootGroup, 8);
            totalItems = 0;
            for (int i = 0; i < markerTypes.length; i++) {
                if (markerTypes[i] == 4 || markerTypes[i] == 6) {
                    totalItems++;
                }
            }
            totalItems += canvas.extraItemCount();
            if (gameMode == 3 || gameMode == 7 || gameMode == 6) {
                totalItems += 3;
            }
            byte[] objectTypes = canvas.objectTypes();
            byte[] objectCounts = canvas.objectCounts();
            for (int i = 0; i < objectTypes.length; i++) {
                if (objectTypes[i] == 7 || objectTypes[i] == 8) {
                    totalItems += objectCounts[i];
                }
            }
            // face the start along the first path segment
            int[] firstPoint = {0, 0, 0};
            int[] secondPoint = {0, 0, 0};
            path.getPoint(0, firstPoint);
            path.getPoint(1, secondPoint);
            int dx = secondPoint[0] - firstPoint[0];
            int dz = secondPoint[2] - firstPoint[2];
            int heading = 0;
            if (Math.abs(dx) > Math.abs(dz)) {
                if (dx < 0) {
                    heading = -90;
                } else {
                    heading = 90;
                }
            } else if (dz < 0) {
                heading = 180;
            }
            startRotation = new Transform();
            startRotation.postRotate(heading, 0.0F, 1.0F, 0.0F);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final void loadTextures() {
        GameCanvas game = canvas;
        ModelSource models = game.getModelSource();
        int[] ids = new int[4];
        textureIds = ids;
        Image2D[] images = new Image2D[4];
        textures = images;
        short playerTexture = game.textureFor(game.playerId());
        Image2D playerImage = models.loadImage(playerTexture);
        Image2D shared = models.loadImage(77);
        ids[0] = playerTexture;
        images[0] = playerImage;
        sharedTexture = shared;
        Image2D altShared = models.loadImage(78);
        int[] opponents;
        int opponentCount = (opponents = game.opponentIds()).length;
        for (int i = 0; i < opponentCount; i++) {
            short textureId = game.textureFor(opponents[i]);
            int found;
            for (found = 0; found < textureIds.length && textureIds[found] != textureId; found++) {}
            if (found == textures.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < textures.length && textures[slot] != null);
                if (slot < textures.length && textures[slot] == null) {
                    textures[slot] = models.loadImage(textureId);
                    textureIds[slot] = textureId;
                }
            }
        }
        int[] rivals;
        int rivalCount = (rivals = game.rivalIds()).length;
        for (int i = 0; i < rivalCount; i++) {
            short textureId = game.textureFor(rivals[i]);
            int found;
            for (found = 0; found < textureIds.length && textureIds[found] != textureId; found++) {}
            if (found == textures.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < textures.length && textures[slot] != null);
                if (slot < textures.length && textures[slot] == null) {
                    textures[slot] = models.loadImage(textureId);
                    textureIds[slot] = textureId;
                }
            }
        }
        byte[] objectTypes;
        int objectCount = (objectTypes = game.objectTypes()).length;
        for (int i = 0; i < objectCount; i++) {
            short textureId = game.textureFor(objectTypes[i]);
            int found;
            for (found = 0; found < textureIds.length && textureIds[found] != textureId; found++) {}
            if (found == textures.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < textures.length && textures[slot] != null);
                if (slot < textures.length && textures[slot] == null) {
                    textures[slot] = models.loadImage(textureId);
                    textureIds[slot] = textureId;
                }
            }
        }
        if (canvas.bonusCount() > 0) {
            short textureId = game.textureFor(8);
            int found;
            for (found = 0; found < textureIds.length && textureIds[found] != textureId; found++) {}
            if (found == textures.length) {
                int slot = 0;
                do {
                    slot++;
                } while (slot < textures.length && textures[slot] != null);
                if (slot < textures.length && textures[slot] == null) {
                    textures[slot] = models.loadImage(textureId);
                    textureIds[slot] = textureId;
                }
            }
        }
        model1044 = models.loadNode(1044);
        GameCanvas.setTexture(model1044, shared);
        Node variant;
        switch (modelVariant) {
            case 2:
                variant = models.loadNode(1040);
                break;
            case 3:
                variant = models.loadNode(1041);
                break;
            case 4:
                variant = models.loadNode(1042);
                break;
            default:
                variant = models.loadNode(1039);
                break;
        }
        GameCanvas.setTexture(variant, shared);
        variantModel = variant;
        Node node1035;
        GameCanvas.setTexture(node1035 = models.loadNode(1035), shared);
        model1035 = node1035;
        model1031 = models.loadNode(1031);
        GameCanvas.setTexture(model1031, shared);
        model1032 = models.loadNode(1032);
        GameCanvas.setTexture(model1032, shared);
        model1024 = models.loadNode(1024);
        GameCanvas.setTexture(model1024, shared);
        model1036 = models.loadNode(1036);
        GameCanvas.setTexture(model1036, shared);
        int actorCount = game.actorCount();
        actorNodes = new Node[actorCount][3];
        for (int i = 0; i < actorCount; i++) {
            short textureId = game.textureFor(i);
            Image2D image = null;
            if (textureId == 78) {
                image = altShared;
            } else if (textureId != 77) {
                int slot = 0;
                while (true) {
                    if (slot >= textureIds.length) {
                        break;
                    }
                    if (textureIds[slot] == textureId) {
                        image = textures[slot];
                        break;
                    }
                    slot++;
                }
            } else {
                image = shared;
            }
            if (image != null) {
                GameCanvas owner = canvas;
                ModelSource source = owner.getModelSource();
                Node first;
                ModelSource.prepare(first = source.loadNode(owner.firstModel(i)));
                GameCanvas.setTexture(first, image);
                Node second;
                GameCanvas.setTexture(second = source.loadNode(owner.secondModel(i)), image);
                Node third;
                ModelSource.prepare(third = source.loadNode(owner.thirdModel(i)));
                GameCanvas.setTexture(third, image);
                Node[] row = actorNodes[i];
                row[0] = first;
                row[1] = second;
                row[2] = third;
            }
        }
    }

    private final void initActorValues() {
        GameCanvas game = canvas;
        Actor actor = this.actor;
        startValue = game.startValue();
        targetValue = game.targetValue();
        limitValue = game.limitValue();
        int[] offsets;
        (offsets = new int[game.actorSlotCount()])[0] = 0;
        offsets[1] = 0;
        for (int i = 2; i < offsets.length; i++) {
            offsets[i] = actor.offset(i - 2);
        }
        actorOffsets = offsets;
        int[] scales = new int[game.actorSlotCount()];
        for (int i = 0; i < scales.length; i++) {
            scales[i] = FixedMath.div(65536, actor.offset(i) - actorOffsets[i]);
        }
    }

    public final void requestExit() {
        if (exiting) {
            return;
        }
        canvas.setLeaving(true);
        switch (Game.state) {
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 41:
                exiting = true;
                Game.setState(43);
                break;
            default:
                break;
        }
    }

    public final void onIdle() {}

    public final void leave() {
        GameCanvas game;
        (game = canvas).getAudio().halt();
        game.getModelSource().release(5);
        Input.reset();
        GameCanvas.resetScene();
        GameCanvas.setTimer(-4L, 0);
        canvas.switchTo(computeKey());
        canvas.switchTo(4);
        game.setActive(false);
    }
}
