/*
 * Builds the emulated phone once and then drives the game through it, all through static state
 * shared by the tests. setUp registers a J2SE device and an in-memory record store, and later
 * calls do nothing. startGame runs the MIDlet's startApp and then takes the canvas and an
 * off-screen image of its size, so it must come before node, frame, waitFor or press. press and
 * waitFor advance the game only by calling frame, which waits on the canvas's own loop thread
 * before painting.
 */
package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import com.ea.nfs10.MonkeyApp;

/**
 * Sets up MicroEmulator's default device with no window: Canvas, Image, fonts and an in-memory RMS;
 * starts the game through its MIDlet and plays it with keys, painting frames as the phone would.
 */
final class Device {

    /**
     * Key codes passed unchanged to the canvas's keyPressed and keyReleased in press.
     */
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int RIGHT_SOFT_KEY = -7;

    /**
     * Both are null until startGame sets them, and each later startGame replaces them.
     */
    static GameCanvas canvas;
    static Image screen;

    /**
     * Stays true for the rest of the JVM, so later tests reuse the first device and its record
     * stores, and any saved data carries over.
     */
    private static boolean ready;

    private Device() {
    }

    /**
     * Synchronized so two callers can't both pass the check; ready is set only after the last
     * step, so a failure part-way leaves it false and the next call rebuilds everything.
     */
    static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        // Resources are looked up through Device.class, so names starting with "/" resolve from
        // the root of the test class path.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Device.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device is created from the default location and made current before the record
        // store, so anything drawn afterwards uses it.
        DeviceImpl device = DeviceImpl.create(context, Device.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
        DeviceFactory.setDevice(device);
        Common common = new Common(context);
        // init receives the Common before the manager is installed on it.
        MemoryRecordStoreManager recordStores = new MemoryRecordStoreManager();
        recordStores.init(common);
        common.setRecordStoreManager(recordStores);
        ready = true;
    }

    static void startGame() throws Exception {
        setUp();
        // startApp is protected in MIDlet, so it is reached through reflection; the canvas
        // singleton is read only after startApp has run.
        Method startApp = MonkeyApp.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        startApp.invoke(new MonkeyApp());
        canvas = GameCanvas.getInstance();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    /** From the start to the main menu: English at a first start, then no sound. */
    static void toTheMainMenu() throws Exception {
        // waitFor returns whichever node settles first; 0 appears only on a start with no saved
        // language, and on a later start the flow goes straight to 1.
        if (waitFor(0, 1) == 0) {
            press(FIRE);
            waitFor(1);
        }
        press(DOWN);
        press(FIRE);
        waitFor(7);
    }

    /** The flow node the screen is at (-1 between screens). */
    static int node() {
        // The cursor of the current screen's action tree is the flow node.
        Scene scene = canvas.getScreen();
        return scene == null ? -1 : scene.tree.cursor;
    }

    /** Paints a frame once the game loop has asked for one and its tick is over. */
    static void frame() throws Exception {
        // The field is read again on every call and may be null, in which case only the pending
        // repaint is awaited.
        Field field = GameCanvas.class.getDeclaredField("loopThread");
        field.setAccessible(true);
        Thread loop = (Thread) field.get(canvas);
        // Waits in 1 ms sleeps until a repaint is pending and the loop thread is not RUNNABLE;
        // after 200 tries it paints anyway, so a stalled loop slows a test but cannot hang it.
        for (int wait = 0; wait < 200 && (!GameCanvas.isRepaintPending()
                || loop != null && loop.getState() == Thread.State.RUNNABLE); wait++) {
            Thread.sleep(1);
        }
        // Painting happens on the test thread, and the 5 ms sleep afterwards gives the loop thread
        // room for its next tick.
        canvas.paint(screen.getGraphics());
        Thread.sleep(5);
    }

    /** Plays frames until the flow reaches one of the nodes and its transition is over. */
    static int waitFor(int... nodes) throws Exception {
        // Nodes are checked in the given order and the first settled match is returned; a node
        // that is reached while its tree is still busy keeps frames playing until the 60 s
        // deadline.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            for (int node : nodes) {
                if (node() == node && !canvas.getScreen().tree.isBusy()) {
                    return node;
                }
            }
            frame();
        }
        throw new AssertionError("the flow never reached " + java.util.Arrays.toString(nodes) + ", it is at " + node());
    }

    static void press(int key) throws Exception {
        // A frame after the press and another after the release let the game see the key both held
        // and let go.
        canvas.keyPressed(key);
        frame();
        Thread.sleep(50);
        canvas.keyReleased(key);
        frame();
    }
}
