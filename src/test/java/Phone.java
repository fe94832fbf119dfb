/*
 * Runs the game inside MicroEmulator's Headless launcher in the test JVM and gives tests a way to
 * reach into it. start writes a temporary JAD, which is GloftSVP.jad plus extra attribute lines,
 * and launches the MIDlet. It then polls until a GameCanvas is on display and stores that canvas
 * and its class loader in shared statics. Every get, set, call and key helper depends on those
 * statics, so start must run before any of them. All waiting goes through waitFor, which polls a
 * condition every 10 ms and gives up after 20 seconds.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GloftSVP in MicroEmulator's Headless phone, in this JVM, and reaches the running game: its
 * classes come from the MIDlet class loader, so statics are read by reflection, and keys go
 * through the displayed canvas's keyPressed with the device's key codes.
 */
final class Phone {
	/**
	 * The negative values are the device's arrow, fire and soft key codes and are passed to
	 * keyPressed unchanged; STAR and POUND are the ASCII codes of '*' and '#'.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	static final int STAR = 42, POUND = 35;

	/**
	 * The displayed GameCanvas of the latest start; while it is null, endGame has nothing to stop.
	 */
	static Canvas canvas;
	/**
	 * Every reflective lookup resolves class names through this loader, so it must come from the
	 * canvas of the current start.
	 */
	static ClassLoader loader;

	/** Starts the MIDlet with GloftSVP.jad plus the given "Name: value" attribute lines. */
	static void start(String... attributes) throws Exception {
		// By default, record stores are kept in memory; SettingsTest passes "--rms file" through
		// the other overload instead.
		start(new String[] {"--rms", "memory"}, attributes);
	}

	static void start(String[] options, String... attributes) throws Exception {
		// Any earlier game loop is stopped first, so its thread does not keep running beside the
		// new MIDlet.
		endGame();
		// The copy goes to a temp file that is deleted when the JVM exits; the given attributes
		// are appended after the original JAD lines.
		File jad = File.createTempFile("slots", ".jad");
		jad.deleteOnExit();
		List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(new File("GloftSVP.jad").toPath()));
		lines.addAll(Arrays.asList(attributes));
		try (FileWriter w = new FileWriter(jad)) {
			for (String line : lines)
				w.write(line + "\n");
		}
		List<String> args = new ArrayList<>(Arrays.asList(options));
		// The order is options, then the JAD, then the game classes from target/classes, with the
		// MIDlet class name last.
		args.addAll(Arrays.asList("--propertiesjad", jad.getPath(), "--appclasspath", "target/classes", "GloftSVP"));
		Headless.main(args.toArray(new String[0]));
		// canvas is cleared so that a canvas from an earlier start cannot satisfy the wait below.
		canvas = null;
		// Only a Canvas whose class is named GameCanvas ends the wait; any other Displayable keeps
		// it polling.
		waitFor("the game canvas", () -> {
			Displayable d = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			if (d instanceof Canvas && d.getClass().getName().equals("GameCanvas"))
				canvas = (Canvas) d;
			return canvas != null;
		});
		loader = canvas.getClass().getClassLoader();
	}

	/** Ends the running game's loop (state 0), so a direct call or the next start runs alone. */
	static void endGame() throws Exception {
		if (canvas == null)
			return;
		// gameState is set to 0 on every poll, and the wait ends only once the loop thread has
		// died.
		waitFor("the game loop to end", () -> {
			set("GameCanvas", "gameState", 0);
			return !((Thread) get("GameCanvas", "mainThread")).isAlive();
		});
	}

	/** Starts the game and walks it to the main menu: English, sound off, press start. */
	static void toMainMenu() throws Exception {
		start("LANGUAGE: EN");
		// Each SELECT takes the highlighted entry; waitState's extra 500 ms lets the new state
		// settle before the key is pressed.
		waitState(4);
		key(SELECT);
		waitState(14);
		key(SELECT);
		waitState(5);
	}

	static Field field(String cls, String name) throws Exception {
		// Passing true runs the class's static initialiser if needed; getDeclaredField finds
		// private fields but not inherited ones.
		Field f = Class.forName(cls, true, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static of the running game's class cls. */
	static Object get(String cls, String name) throws Exception {
		// The null receiver means only static fields can be read here; sget also handles instance
		// fields.
		return field(cls, name).get(null);
	}

	static int num(String cls, String name) throws Exception {
		// Accepts any boxed number (byte, short, int, long) and narrows it to int.
		return ((Number) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/** The running GameScreen object. */
	static Object screen() throws Exception {
		return get("GameCanvas", "gameScreen");
	}

	/** A field of the running GameScreen object (instance or static). */
	static Object sget(String name) throws Exception {
		Field f = field("GameScreen", name);
		// The receiver is picked per field: null for a static, the current gameScreen object
		// otherwise.
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen());
	}

	static int snum(String name) throws Exception {
		return ((Number) sget(name)).intValue();
	}

	static void sset(String name, Object value) throws Exception {
		Field f = field("GameScreen", name);
		f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen(), value);
	}

	static Object call(String cls, Object target, String name, Object... args) throws Exception {
		// Methods are matched by name and argument count only, and the first declared match wins.
		// invoke unboxes and widens arguments but never narrows them, so a short parameter needs a
		// (short) argument.
		for (Method m : Class.forName(cls, true, loader).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		// Only declared methods are searched, so an inherited method also ends up here.
		throw new NoSuchMethodException(cls + "." + name);
	}

	static int state() throws Exception {
		return num("GameCanvas", "gameState");
	}

	static int gameScreen() throws Exception {
		return num("GameScreen", "currentScreen");
	}

	/** Presses a key and waits until the game loop has taken it and run a frame with it. */
	static void key(int code) throws Exception {
		// Waits until no earlier key is still pending before pressing this one.
		waitFor("the key buffer", () -> !(Boolean) get("GameCanvas", "keyPending"));
		call("GameCanvas", canvas, "keyPressed", code);
		// The flag only shows that the loop took the key; the fixed 150 ms after it is what lets
		// the reacting frame run.
		waitFor("the key to be taken", () -> !(Boolean) get("GameCanvas", "keyPending"));
		Thread.sleep(150);
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes)
			key(code);
	}

	static void waitState(int state) throws Exception {
		// Once the state matches, another 500 ms pass before the caller goes on.
		waitFor("state " + state, () -> state() == state);
		Thread.sleep(500);
	}

	static void waitScreen(int screen) throws Exception {
		// Matches only while gameState is 2, the state in which the tests read currentScreen.
		waitFor("game screen " + screen, () -> state() == 2 && gameScreen() == screen);
	}

	/**
	 * Like a boolean supplier, except it may throw, so reflective calls can be used inside the
	 * lambdas.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		// The check runs before every deadline test, so a condition that becomes true just in time
		// still passes.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}
}
