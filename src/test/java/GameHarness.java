import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode inside this JVM, presses keys through
 * the game canvas and reads the game's state by reflection. Each test class runs in a JVM of its
 * own, because the game's state is static.
 */
public abstract class GameHarness {

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** What the host prints of failures; it prints the stack trace of a paint that throws. */
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @BeforeClass
    public static void startGame() {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "RPGMIDlet" });
        waitUntil("the game canvas to be shown", () -> Game.instance != null && Game.instance.isShown());
    }

    @AfterClass
    public static void everyScreenPainted() {
        synchronized (errors) {
            assertFalse("a screen failed to paint:\n" + errors, errors.toString().contains("at Game.paint("));
        }
    }

    static Object get(String name) {
        try {
            Field field = Game.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : Game.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        Object value = get(name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field field = Game.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(Modifier.isStatic(field.getModifiers()) ? null : Game.instance, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Polls the condition with a generous time-out, since machines are noisy. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitState(int runtimeState) {
        waitUntil("runtimeState " + runtimeState, () -> num("runtimeState") == runtimeState);
    }

    /** True while the game's thread is handling a key. */
    static boolean handlingKey() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("Game") && frame.getMethodName().equals("processKey")) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean idle() {
        return num("lastKey") == -1000 && num("justEntered") == 0 && !handlingKey();
    }

    /** Presses and releases a raw key code, then waits until the game has handled it. */
    static void pressCode(int keyCode) {
        waitUntil("the game to be idle", GameHarness::idle);
        Game.instance.keyPressed(keyCode);
        Game.instance.keyReleased(keyCode);
        waitUntil("key " + keyCode + " to be handled", GameHarness::idle);
    }

    /** Presses a MIDP game action (UP, FIRE, ...) or a soft key (-6, -7). */
    static void press(int key) {
        pressCode(key < 0 ? key : Game.instance.getKeyCode(key));
    }

    /** Waits out the splash, which opens the title after about 3 s by itself. */
    static void toTitle() {
        waitState(11);
    }

    static int eventRunning() {
        return Game.instance.currentEvent;
    }

    /** Confirms dialogs and captions until the running script ends or opens a menu. */
    static void finishScript() {
        while (eventRunning() >= 0 && num("menuState") == 0 && num("runtimeState") == 1) {
            press(FIRE);
        }
    }

    /** Starts a new game from the title and lets chapter 0's entry event finish. */
    static void newGame() {
        toTitle();
        press(FIRE);
        waitUntil("map 0's entry event", () -> num("runtimeState") == 1 && eventRunning() == 0);
        finishScript();
    }

    /**
     * Plays chapter 0 up to map 1: buys item 2 in the weapon shop, opens the chest, which sets the
     * flag, and lets map 1's entry event add the second member.
     */
    static void toMap1WithParty() {
        newGame();
        walk(RIGHT, RIGHT, RIGHT, FIRE);
        finishScript();
        walk(DOWN, FIRE, SOFT_RIGHT);
        finishScript();
        walk(SOFT_RIGHT, DOWN, DOWN, LEFT, LEFT, DOWN, FIRE);
        walk(RIGHT, DOWN, DOWN, RIGHT, RIGHT);
        finishScript();
    }

    /** Pays chapter 0 (a test's own doing) and plays it to its end with both members. */
    static void toChapter1() {
        set("payCount", (byte) 1);
        toMap1WithParty();
        walk(UP, RIGHT, RIGHT);
        waitUntil("chapter 1", () -> num("chapter") == 1 && num("runtimeState") == 1);
    }

    /** From now on the game's randomInt(i) gives value % i. */
    static void fixRandom(int value) {
        set("random", new Random() {
            @Override
            public int nextInt() {
                return value << 1;
            }
        });
    }

    /** Waits until the given fighter (0 hero, 1 second member, 2 enemy) may act. */
    static void waitTurn(int turn) {
        waitUntil("turn " + turn, () -> num("turn") == turn && num("battlePhase") == 0 && num("enemyTimer") == 0);
    }

    static void walk(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static World map() {
        return ((World[]) get("maps"))[num("currentMap")];
    }

    static short[] stats() {
        return (short[]) get("stats");
    }

    static byte[] bytes(String name) {
        return (byte[]) get(name);
    }
}
