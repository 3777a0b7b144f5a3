package app.penguin.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.jalbefen.CrazyPenguin3D.midlet.CrazyPenguin3DMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import audio.SoundPlayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet as its host does: MicroEmulator in-process and headless creates and starts it,
 * keys and taps go through the host's display, and frames are painted through repaint.
 */
class GameHost {
    final CrazyPenguin3DMIDlet midlet;
    final PenguinCanvas canvas;
    final DisplayAccess display;
    private final Display screen;

    /** The MIDlets the tests have started in this host. */
    private static final Vector started = new Vector();

    static GameHost start() {
        return start("en-US");
    }

    /**
     * Starts the MIDlet with empty record stores. The first call starts the host; later ones have
     * the same host start the MIDlet again, since a second host's event thread would paint
     * whatever MIDlet is current alongside the first's.
     */
    static GameHost start(String locale) {
        System.setProperty("microedition.locale", locale);
        if (host() == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", CrazyPenguin3DMIDlet.class.getName()});
            return new GameHost();
        }
        endRunning();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }
        return launch();
    }

    private static Common host() {
        return (Common) field(Common.class, null, "instance");
    }

    /** Has the host start the MIDlet again, with the record stores its last run left. */
    static GameHost launch() {
        endRunning();
        host().initMIDlet(true);
        return new GameHost();
    }

    /**
     * Ends a MIDlet that an earlier test left running. The launcher the host then shows paints on
     * its own event thread whatever MIDlet is current, so this waits for that. With the system
     * class loader the host ends neither an ended MIDlet's timer, whose repaints would paint the
     * current MIDlet from another thread, nor its music thread: those end here as well.
     */
    private static void endRunning() {
        if (CrazyPenguin3DMIDlet.instance != null) {
            CrazyPenguin3DMIDlet.exit();
        }
        if (host().getLauncher() != null) {
            flush(Display.getDisplay(host().getLauncher()));
        }
        for (int i = 0; i < started.size(); i++) {
            GameHost ended = (GameHost) started.elementAt(i);
            ((Timer) field(ended.midlet, "timer")).cancel();
            Thread music = (Thread) ended.get("musicThread");
            if (music != null) {
                music.stop();
            }
        }
        started.removeAllElements();
    }

    private GameHost() {
        midlet = CrazyPenguin3DMIDlet.instance;
        canvas = (PenguinCanvas) field(midlet, "canvas");
        started.addElement(this);
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        screen = Display.getDisplay(midlet);
        for (int i = 0; display.getCurrent() != canvas; i++) {
            if (i > 500) {
                fail("the canvas never became current");
            }
            sleep(10);
        }
    }

    /** Stops the MIDlet's repaint timer, so that only this test's frames advance the game. */
    void ownFrames() {
        ((Timer) field(midlet, "timer")).cancel();
        flush();
    }

    /** Paints n frames through the host's event thread while the MIDlet runs and shows the canvas. */
    void frames(int n) {
        for (int i = 0; i < n && CrazyPenguin3DMIDlet.instance == midlet && display.getCurrent() == canvas; i++) {
            canvas.repaint();
            if (!flush()) {
                fail("the host's event thread stopped");
            }
        }
    }

    void key(int code) {
        display.keyPressed(code);
        display.keyReleased(code);
        flush();
    }

    /** Waits until the host has handled the events sent so far, for at most 2 s. */
    boolean flush() {
        return flush(screen);
    }

    private static boolean flush(Display display) {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        try {
            return done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            return false;
        }
    }

    void action(int gameAction) {
        key(canvas.getKeyCode(gameAction));
    }

    void tap(int x, int y) {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        flush();
    }

    int state() {
        return ((Integer) get("state")).intValue();
    }

    /** Paints frames until the game reaches the state, failing after maxFrames. */
    void until(int state, int maxFrames) {
        for (int i = 0; state() != state && i < maxFrames; i++) {
            frames(1);
        }
        assertEquals(state, state());
    }

    /** Opens the main menu from the start and waits for it to finish sliding in. */
    void toMenu() {
        until(2, 50);
        action(Canvas.FIRE);
        assertEquals(3, state());
        while (canvas.menuY != canvas.menuTargetY) {
            frames(1);
        }
    }

    /** Moves the menu cursor down to the entry and confirms it. */
    void select(int entry) {
        while (((Integer) get("menuSelection")).intValue() != entry) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
        frames(1);
    }

    /** Starts a new game from the menu and passes its story screen into stage 1. */
    void newGame() {
        toMenu();
        select(0);
        until(31, 5);
        endStory();
        until(5, 5);
    }

    /** Meets the coin goal of the world being played and moves past the clear to the boss intro. */
    void toBoss(int fightState) {
        canvas.coinCount = 7;
        until(fightState - 2, 5);
        ago("stageClearTime", 7001);
        until(fightState - 1, 5);
    }

    /** Reaches the world's boss, moves past its intro, and jumps until the boss is beaten. */
    void beatWorld(int fightState) {
        canvas.health = 250;
        toBoss(fightState);
        ago("bossIntroTime", 5001);
        until(fightState, 5);
        beatBoss(fightState);
    }

    /** Jumps until the boss of the fight is beaten. */
    void beatBoss(int fightState) {
        for (int i = 0; i < 60 && state() == fightState; i++) {
            action(Canvas.FIRE);
            for (int k = 0; k < 20 && state() == fightState; k++) {
                frames(1);
            }
        }
        assertEquals(fightState + 1, state());
    }

    /** Moves past the beaten boss's 5 s and the story screen that follows. */
    void leaveBoss() {
        ago("bossDefeatTime", 5001);
        frames(2);
        endStory();
    }

    /** Moves the story screen's start back past its 14 s and paints until it ends. */
    void endStory() {
        ago("creditsStartTime", 14001);
        Object shown = get("creditsStartTime");
        for (int i = 0; state() == 31 && shown.equals(get("creditsStartTime")); i++) {
            if (i > 300) {
                fail("the story screen did not end");
            }
            frames(1);
        }
    }

    /** Waits for the music thread to play the track, for up to 5 s. */
    void waitForTrack(int track) {
        SoundPlayer sound = canvas.soundPlayer;
        for (int i = 0; i < 100 && !(sound.currentIndex == track && sound.player.getState() == Player.STARTED); i++) {
            sleep(50);
        }
        assertEquals(track, sound.currentIndex);
        assertEquals(Player.STARTED, sound.player.getState());
    }

    /** Moves one of the game's own timestamps back by ms. */
    void ago(String timeField, long ms) {
        set(timeField, new Long(System.currentTimeMillis() - ms));
    }

    Object get(String name) {
        return field(canvas, name);
    }

    void set(String name, Object value) {
        try {
            declared(PenguinCanvas.class, name).set(canvas, value);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    Object call(String name) {
        try {
            Method m = PenguinCanvas.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(canvas);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static Object field(Object o, String name) {
        return field(o.getClass(), o, name);
    }

    static Object field(Class c, Object o, String name) {
        try {
            return declared(c, name).get(o);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Field declared(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Replaces a record store with one record of UTF strings, as the MIDlet writes them. */
    static void writeStore(String name, String[] values) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            out.writeUTF(values[i]);
        }
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    /** Reads the UTF strings of a store's record 1. */
    static String[] readStore(String name, int count) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readUTF();
        }
        rs.closeRecordStore();
        return values;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }
}
