/*
 * Walks the menus before a game: each test starts a new MIDlet, sometimes with a LANGUAGE
 * attribute, presses keys, waits for GameCanvas states and then checks fields such as languageId,
 * menuIndex and soundOn, and the texts of the loaded bundle. A setting counts as saved when it is
 * cleared in memory and accessSettingsRecord(false) loads it back. The quit test ends by joining
 * the game loop thread and checking that the MIDlet has no context left.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus before a game: language (state 15), sound (4), press start (14), main menu (5), quit (13). */
public class MenuTest {
	/** The language menu's entries in its order: tag, languageId, text 7 (the sound question). */
	static final Object[][] LANGUAGES = {
		{"en", 2, "Enable sound?"},
		{"fr", 4, "Activer le son ?"},
		{"it", 5, "Attivare l'audio?"},
		{"de", 1, "Ton einschalten?"},
		{"pt", 6, "Ativar o som?"},
		{"es", 3, "¿Activar sonido?"},
	};

	/** Main menu entries (menuScript[1] while settings are clean) by position. */
	static final int SOUND_ENTRY = 4, LANGUAGE_ENTRY = 5, QUIT_ENTRY = 9, MAIN_ENTRIES = 10;

	/** Text i of the loaded bundle (Latin-1, as the bundles are written). */
	static String text(int i) throws Exception {
		return new String(((byte[][]) Phone.get("GameCanvas", "texts"))[i], "ISO-8859-1");
	}

	static void assertLanguage(Object[] language) throws Exception {
		assertEquals(language[0], Phone.get("GameCanvas", "languageTag"));
		assertEquals(language[1], Phone.num("GameCanvas", "languageId"));
		// Text 7 differs in every bundle, so it shows which bundle is loaded.
		assertEquals(language[2], text(7));
	}

	static boolean[] flags(String name) throws Exception {
		// The clone is a snapshot, so later checks compare against the flags as they were.
		return ((boolean[]) Phone.get("GameCanvas", name)).clone();
	}

	static boolean flag(String name) throws Exception {
		return (Boolean) Phone.get("GameCanvas", name);
	}

	/** Moves the main menu cursor down from entry 0 to the given entry. */
	static void toEntry(int entry) throws Exception {
		// Callers must start on entry 0, or the number of DOWN presses would miss the entry.
		assertEquals(0, Phone.num("GameCanvas", "mainMenuIndex"));
		for (int i = 0; i < entry; i++)
			Phone.key(Phone.DOWN);
		assertEquals(entry, Phone.num("GameCanvas", "mainMenuIndex"));
	}

	/** From the main menu's quit entry: opens the dialog, answers Yes, waits for the loop to end. */
	static void quitWithYes() throws Exception {
		assertEquals(QUIT_ENTRY, Phone.num("GameCanvas", "mainMenuIndex"));
		Phone.key(Phone.SELECT);
		Phone.waitState(13);
		Phone.key(Phone.LEFT);
		assertTrue((Boolean) Phone.get("GameScreen", "choiceYes"));
		Phone.key(Phone.SELECT);
		// The thread is read after Yes is sent, and join waits up to 10 s for it to end.
		Thread loop = (Thread) Phone.get("GameCanvas", "mainThread");
		loop.join(10000);
		assertFalse("the game loop ended", loop.isAlive());
	}


	// Job 2: with no LANGUAGE attribute the first run shows the language menu.
	@Test
	public void firstRunLanguageMenuLoadsEachBundleThenAsksForSound() throws Exception {
		Set<String> questions = new HashSet<>();
		for (int entry = 0; entry < LANGUAGES.length; entry++) {
			Phone.start();
			Phone.waitState(15);
			assertEquals(0, Phone.num("GameCanvas", "languageId"));
			assertEquals("English is loaded until a choice is made", "Language", text(205));
			assertEquals(0, Phone.num("GameCanvas", "menuIndex"));
			// The last entry is reached by one UP, which also covers the wrap; the others by DOWN
			// presses from entry 0.
			if (entry == LANGUAGES.length - 1)
				Phone.key(Phone.UP); // wraps from the first entry to the last
			else
				for (int i = 0; i < entry; i++)
					Phone.key(Phone.DOWN);
			assertEquals(entry, Phone.num("GameCanvas", "menuIndex"));
			Phone.key(Phone.SELECT);
			Phone.waitState(4);
			assertLanguage(LANGUAGES[entry]);
			// Gathered over all six runs, so six distinct questions mean six distinct bundles.
			questions.add(text(7));
			assertFalse(flag("introDone"));
		}
		assertEquals("each choice loads its own bundle", LANGUAGES.length, questions.size());
	}

	// Job 3: the LANGUAGE attribute picks the bundle and the language menu is never shown.
	@Test
	public void languageAttributeSkipsTheLanguageMenu() throws Exception {
		for (Object[] language : LANGUAGES) {
			// The attribute is given in upper case while languageTag is expected in lower case.
			Phone.start("LANGUAGE: " + ((String) language[0]).toUpperCase());
			Set<Integer> seen = new HashSet<>();
			// Every state is recorded while waiting, so a 15 among them fails the test.
			Phone.waitFor("state 4", () -> {
				seen.add(Phone.state());
				return Phone.state() == 4;
			});
			assertFalse("language menu shown for " + language[0], seen.contains(15));
			assertLanguage(language);
		}
	}

	// Job 4: the sound question, then press start, then the main menu.
	@Test
	public void soundQuestionNoKeepsSoundOff() throws Exception {
		Phone.start("LANGUAGE: EN");
		Phone.waitState(4);
		assertEquals("the cursor starts on No while sound is off", 1, Phone.num("GameCanvas", "menuIndex"));
		Phone.key(Phone.SELECT);
		Phone.waitState(14);
		assertFalse(flag("soundOn"));
		Phone.key(Phone.SELECT);
		Phone.waitState(5);
		assertFalse(flag("soundOn"));
	}

	@Test
	public void soundQuestionYesTurnsSoundOnAndSavesIt() throws Exception {
		Phone.start("LANGUAGE: EN");
		Phone.waitState(4);
		Phone.key(Phone.UP);
		assertEquals(0, Phone.num("GameCanvas", "menuIndex"));
		Phone.key(Phone.SELECT);
		Phone.waitState(14);
		assertTrue(flag("soundOn"));
		// soundOn is cleared in memory and then reloaded from the record, so only a saved true
		// brings it back.
		Phone.set("GameCanvas", "soundOn", false);
		Phone.call("GameCanvas", null, "accessSettingsRecord", false);
		assertTrue("the answer is in the settings record", flag("soundOn"));
		// Key '5' leaves press start, as SELECT does in the test above.
		Phone.key('5');
		Phone.waitState(5);
		assertTrue(flag("soundOn"));
	}

	// Job 5: the main menu.
	@Test
	public void mainMenuCursorWrapsBothWays() throws Exception {
		Phone.toMainMenu();
		assertEquals(0, Phone.num("GameCanvas", "mainMenuIndex"));
		Phone.key(Phone.UP);
		// UP from entry 0 wraps to the last entry, QUIT_ENTRY (9).
		assertEquals(QUIT_ENTRY, Phone.num("GameCanvas", "mainMenuIndex"));
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.num("GameCanvas", "mainMenuIndex"));
		// Ten DOWN presses walk the whole cycle, and the tenth lands on 0 again, as i % 10 gives.
		for (int i = 1; i <= MAIN_ENTRIES; i++) {
			Phone.key(Phone.DOWN);
			assertEquals(i % MAIN_ENTRIES, Phone.num("GameCanvas", "mainMenuIndex"));
		}
		assertEquals(5, Phone.state());
	}

	@Test
	public void soundEntryTogglesWithLeftAndRight() throws Exception {
		Phone.toMainMenu();
		boolean sound = flag("soundOn");
		Phone.key(Phone.RIGHT);
		assertEquals("left/right elsewhere change nothing", sound, flag("soundOn"));
		toEntry(SOUND_ENTRY);
		Phone.key(Phone.RIGHT);
		assertEquals(!sound, flag("soundOn"));
		Phone.key(Phone.LEFT);
		assertEquals(sound, flag("soundOn"));
		// Every press toggles, so a second LEFT flips the flag again instead of stopping.
		Phone.key(Phone.LEFT);
		assertEquals(!sound, flag("soundOn"));
		assertEquals(SOUND_ENTRY, Phone.num("GameCanvas", "mainMenuIndex"));
		assertEquals(5, Phone.state());
	}

	@Test
	public void keySequenceAUnlocksAllGirlsAndMachines() throws Exception {
		Phone.toMainMenu();
		boolean[] girls = flags("girlUnlocked"), machines = flags("machineUnlocked");
		assertFalse(girls[1] || girls[2] || girls[3] || machines[1] || machines[2]);
		// # 1 then a wrong key: the sequence restarts, so the rest of it unlocks nothing.
		Phone.keys(Phone.POUND, '1');
		// After # and 1 progress is 2; the wrong '0' that follows sets it back to 0.
		assertEquals(2, Phone.num("GameCanvas", "sequenceAProgress"));
		Phone.keys('0', '3', '7', '9');
		assertEquals(0, Phone.num("GameCanvas", "sequenceAProgress"));
		assertArrayEquals(girls, flags("girlUnlocked"));
		assertArrayEquals(machines, flags("machineUnlocked"));
		// The full sequence # 1 3 7 9 unlocks everything only on its fifth key.
		Phone.keys(Phone.POUND, '1', '3', '7');
		assertArrayEquals("not before the last key", girls, flags("girlUnlocked"));
		Phone.key('9');
		assertArrayEquals(new boolean[] {true, true, true, true}, flags("girlUnlocked"));
		assertArrayEquals(new boolean[] {true, true, true}, flags("machineUnlocked"));
		assertEquals(0, Phone.num("GameCanvas", "sequenceAProgress"));
		assertEquals(5, Phone.state());
	}

	@Test
	public void keySequenceBTogglesTheSecret() throws Exception {
		Phone.toMainMenu();
		assertFalse(flag("secretUnlocked"));
		// The '1' breaks # 2 0 0 6 at its third key, so the 0 0 6 that follow complete nothing.
		Phone.keys(Phone.POUND, '2', '1', '0', '0', '6');
		assertFalse("a wrong key restarts the sequence", flag("secretUnlocked"));
		Phone.keys(Phone.POUND, '2', '0', '0');
		assertFalse(flag("secretUnlocked"));
		Phone.key('6');
		assertTrue(flag("secretUnlocked"));
		// Entering the sequence again turns the secret back off.
		Phone.keys(Phone.POUND, '2', '0', '0', '6');
		assertFalse(flag("secretUnlocked"));
		assertEquals(5, Phone.state());
	}

	// Job 18: the main menu's language entry.
	@Test
	public void languageEntrySwitchesAndSavesTheLanguage() throws Exception {
		Phone.toMainMenu();
		assertEquals("Language", text(212));
		toEntry(LANGUAGE_ENTRY);
		Phone.key(Phone.SELECT);
		Phone.waitState(15);
		assertEquals("the cursor starts on English", 0, Phone.num("GameCanvas", "menuIndex"));
		// SOFT_LEFT goes back to the main menu and keeps English.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitState(5);
		assertLanguage(LANGUAGES[0]);

		Phone.key(Phone.SELECT);
		Phone.waitState(15);
		// Three DOWN presses from English select entry 3, German (languageId 1).
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		Phone.key(Phone.SELECT);
		Phone.waitState(5);
		assertLanguage(LANGUAGES[3]);
		assertEquals("Sprache", text(212));

		// languageId is zeroed in memory, so only the record can bring back the 1.
		Phone.set("GameCanvas", "languageId", (byte) 0);
		Phone.call("GameCanvas", null, "accessSettingsRecord", false);
		assertEquals("German is in the settings record", 1, Phone.num("GameCanvas", "languageId"));

		Phone.key(Phone.SELECT);
		Phone.waitState(15);
		assertEquals("the cursor starts on German", 3, Phone.num("GameCanvas", "menuIndex"));
	}

	// Job 20: quitting from the main menu, after its confirmation.
	@Test
	public void quitAsksFirstThenEndsTheGame() throws Exception {
		Phone.toMainMenu();
		MIDlet midlet = (MIDlet) Phone.get("GloftSVP", "midlet");
		// UP from entry 0 wraps to Quit.
		Phone.key(Phone.UP);
		Phone.key(Phone.SELECT);
		Phone.waitState(13);
		assertEquals(192, Phone.num("GameCanvas", "confirmText"));
		assertEquals("Quit the game?", text(192));
		assertFalse("the dialog starts on No", (Boolean) Phone.get("GameScreen", "choiceYes"));
		// SELECT on the default No goes back to the main menu with the cursor still on Quit and
		// the MIDlet still running.
		Phone.key(Phone.SELECT);
		Phone.waitState(5);
		assertEquals(QUIT_ENTRY, Phone.num("GameCanvas", "mainMenuIndex"));
		assertSame(midlet, MIDletBridge.getMIDletContext(midlet).getMIDlet());

		quitWithYes();
		// After Yes the state is 0 and the MIDlet's context is gone.
		assertEquals(0, Phone.state());
		assertNull("the MIDlet was destroyed", MIDletBridge.getMIDletContext(midlet));
	}
}
