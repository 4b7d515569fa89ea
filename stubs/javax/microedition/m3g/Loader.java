// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * Reads a subset of the M3G file format (JSR-184 1.1, "File Format for Mobile 3D Graphics API"):
 * the file identifier, uncompressed sections (Adler-32 checked), and these objects: the header
 * (type 0, no external references), Group (9), Image2D (10) and World (22), each with no animation
 * tracks and no user parameters. Anything else is an IOException. Returns the root objects: those
 * no other object references.
 */
public class Loader {

    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private static final int HEADER = 0;
    private static final int GROUP = 9;
    private static final int IMAGE2D = 10;
    private static final int WORLD = 22;

    private final byte[] data;
    private int pos;
    /** TotalFileSize from the header object. */
    private int fileSize;
    /** Objects by index: 0 is null, 1 the header (kept as null), then the file's objects. */
    private final ArrayList<Object3D> objects = new ArrayList<Object3D>();
    private final ArrayList<Object3D> referenced = new ArrayList<Object3D>();

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return load(out.toByteArray(), 0);
        } finally {
            in.close();
        }
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException("offset " + offset);
        }
        try {
            return new Loader(data, offset).readFile();
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("truncated M3G data");
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid M3G data: " + e.getMessage());
        }
    }

    private Object3D[] readFile() throws IOException {
        int start = pos;
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[pos++] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        objects.add(null);
        readSection();
        if (objects.size() != 2) {
            throw new IOException("the first section must hold the header object alone");
        }
        int end = start + fileSize;
        if (fileSize < 0 || end > data.length) {
            throw new IOException("TotalFileSize runs past the data");
        }
        while (pos < end) {
            readSection();
        }
        if (pos != end) {
            throw new IOException("TotalFileSize does not match the sections");
        }
        ArrayList<Object3D> roots = new ArrayList<Object3D>();
        for (int i = 2; i < objects.size(); i++) {
            if (!referenced.contains(objects.get(i))) {
                roots.add(objects.get(i));
            }
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    /** CompressionScheme, TotalSectionLength, UncompressedLength, Objects, Checksum. */
    private void readSection() throws IOException {
        int start = pos;
        int compression = readByte();
        int totalLength = readLength();
        int uncompressedLength = readLength();
        if (compression != 0) {
            throw new IOException("compression scheme " + compression + " is not supported");
        }
        if (totalLength != uncompressedLength + 13 || totalLength > data.length - start) {
            throw new IOException("bad section length");
        }
        int objectsEnd = start + totalLength - 4;
        while (pos < objectsEnd) {
            int type = readByte();
            int length = readLength();
            int dataEnd = pos + length;
            if (length > objectsEnd - pos) {
                throw new IOException("object runs past its section");
            }
            readObject(type);
            if (pos != dataEnd) {
                throw new IOException("object " + (objects.size() - 1) + " has a bad length");
            }
        }
        Adler32 adler = new Adler32();
        adler.update(data, start, totalLength - 4);
        if (pos != objectsEnd || readUInt32() != (int) adler.getValue()) {
            throw new IOException("bad section checksum");
        }
    }

    private void readObject(int type) throws IOException {
        if ((objects.size() == 1) != (type == HEADER)) {
            throw new IOException("the header must be the first object, and only it");
        }
        switch (type) {
            case HEADER:
                readHeader();
                objects.add(null);
                return;
            case GROUP: {
                Group group = new Group();
                readGroup(group);
                objects.add(group);
                return;
            }
            case WORLD: {
                World world = new World();
                readGroup(world);
                // Only Group, Image2D and World objects are ever stored, so a non-null
                // activeCamera or background always fails the checks below; the real Loader reads
                // Camera and Background objects and links them.
                Object3D camera = readReference();
                Object3D background = readReference();
                if (camera != null) {
                    if (!(camera instanceof Camera)) {
                        throw new IOException("activeCamera is not a Camera");
                    }
                    world.setActiveCamera((Camera) camera);
                }
                if (background != null && !(background instanceof Background)) {
                    throw new IOException("background is not a Background");
                }
                world.setBackground((Background) background);
                objects.add(world);
                return;
            }
            case IMAGE2D:
                objects.add(readImage2D());
                return;
            default:
                throw new IOException("object type " + type + " is not supported");
        }
    }

    private void readHeader() throws IOException {
        int major = readByte();
        int minor = readByte();
        if (major != 1 || minor != 0) {
            throw new IOException("M3G version " + major + "." + minor + " is not supported");
        }
        if (readBoolean()) {
            throw new IOException("external references are not supported");
        }
        fileSize = readUInt32();
        readUInt32(); // ApproximateContentSize
        while (readByte() != 0) {
            // AuthoringField: UTF-8 text up to a null byte
        }
    }

    /** Object3D's fields: returns the user ID. */
    private int readObject3D() throws IOException {
        int userID = readUInt32();
        if (readUInt32() != 0) {
            throw new IOException("animation tracks are not supported");
        }
        if (readUInt32() != 0) {
            throw new IOException("user parameters are not supported");
        }
        return userID;
    }

    private void readTransformable(Transformable object) throws IOException {
        object.setUserID(readObject3D());
        if (readBoolean()) {
            object.setTranslation(readFloat(), readFloat(), readFloat());
            object.setScale(readFloat(), readFloat(), readFloat());
            object.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
        }
        if (readBoolean()) {
            float[] matrix = new float[16];
            for (int i = 0; i < 16; i++) {
                matrix[i] = readFloat();
            }
            Transform transform = new Transform();
            transform.set(matrix);
            object.setTransform(transform);
        }
    }

    private void readNode(Node node) throws IOException {
        readTransformable(node);
        node.setRenderingEnable(readBoolean());
        // Picking and scope are read and dropped, whereas the real Loader applies them with
        // setPickingEnable and setScope.
        readBoolean(); // enablePicking
        node.setAlphaFactor(readByte() / 255.0F);
        readUInt32(); // scope
        // Alignment is checked and skipped here; the real Loader passes the targets and reference
        // nodes to setAlignment.
        if (readBoolean()) { // hasAlignment
            for (int i = 0; i < 2; i++) {
                int target = readByte();
                if (target < Node.NONE || target > Node.Z_AXIS) {
                    throw new IOException("bad alignment target " + target);
                }
            }
            readReference();
            readReference();
        }
    }

    private void readGroup(Group group) throws IOException {
        readNode(group);
        int count = readLength();
        for (int i = 0; i < count; i++) {
            Object3D child = readReference();
            if (!(child instanceof Node)) {
                throw new IOException("a child is null or not a Node");
            }
            group.addChild((Node) child);
        }
    }

    private Image2D readImage2D() throws IOException {
        int userID = readObject3D();
        int format = readByte();
        boolean mutable = readBoolean();
        int width = readLength();
        int height = readLength();
        Image2D image = new Image2D(format, width, height, mutable);
        image.setUserID(userID);
        if (!mutable) {
            int bpp = Image2D.bytesPerPixel(format);
            int paletteLength = readLength();
            if (paletteLength % bpp != 0 || paletteLength > 256 * bpp) {
                throw new IOException("bad palette length");
            }
            pos += paletteLength;
            int pixelsLength = readLength();
            if (pixelsLength != (long) width * height * (paletteLength == 0 ? bpp : 1)) {
                throw new IOException("bad pixel data length");
            }
            pos += pixelsLength;
        }
        return image;
    }

    private Object3D readReference() throws IOException {
        int index = readUInt32();
        if (index == 1 || index < 0 || index >= objects.size()) {
            throw new IOException("bad object reference " + index);
        }
        Object3D object = objects.get(index);
        if (object != null) {
            referenced.add(object);
        }
        return object;
    }

    private int readByte() {
        if (pos >= data.length) {
            throw new IndexOutOfBoundsException();
        }
        return data[pos++] & 0xFF;
    }

    private boolean readBoolean() throws IOException {
        int value = readByte();
        if (value > 1) {
            throw new IOException("bad Boolean " + value);
        }
        return value == 1;
    }

    /** A little-endian UInt32; values past Integer.MAX_VALUE come back negative. */
    private int readUInt32() {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    /** A UInt32 count or length; IOException past Integer.MAX_VALUE. */
    private int readLength() throws IOException {
        int value = readUInt32();
        if (value < 0) {
            throw new IOException("length too large");
        }
        return value;
    }

    private float readFloat() throws IOException {
        float value = Float.intBitsToFloat(readUInt32());
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            throw new IOException("bad Float32");
        }
        return value;
    }
}
