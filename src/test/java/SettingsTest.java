/*
 * Checks through reflection on GameCanvas statics that the settings record keeps every field in
 * RECORD, and that the LANGUAGE attribute picks the language. accessSettingsRecord(true) writes
 * the record and (false) reads it. record and setRecordFields take and restore deep copies, so
 * later changes to the game's live arrays cannot alter a snapshot. File record stores under a
 * fresh user.home let values survive a restart of the MIDlet within one run. Menu navigation and
 * the language assertions come from MenuTest.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings record (SSK) and the LANGUAGE attribute. */
public class SettingsTest {
	/** The settings record's fields, in the record's order. */
	static final String[] RECORD = {"soundOn", "settingsDirty", "selectedGirl", "selectedMachine", "itemBought", "statHigh",
			"girlUnlocked", "machineUnlocked", "savedScores", "adScreenActive", "languageId"};

	@BeforeClass
	public static void freshHome() throws Exception {
		// MicroEmulator keeps file record stores under user.home, read once, at the first start.
		System.setProperty("user.home", Files.createTempDirectory("slots-home").toString());
	}

	static void startWithFiles(String language) throws Exception {
		// File-backed record stores keep what the first start saved so that the second start can
		// read it.
		Phone.start(new String[] {"--rms", "file"}, "LANGUAGE: " + language);
	}

	static void saveRecord() throws Exception {
		Phone.call("GameCanvas", null, "accessSettingsRecord", true);
	}

	static void readRecord() throws Exception {
		Phone.call("GameCanvas", null, "accessSettingsRecord", false);
	}

	/** The record's fields as they are now, arrays copied. */
	static Object[] record() throws Exception {
		Object[] values = new Object[RECORD.length];
		for (int i = 0; i < RECORD.length; i++)
			values[i] = copy(Phone.get("GameCanvas", RECORD[i]));
		return values;
	}

	static void setRecordFields(Object[] values) throws Exception {
		for (int i = 0; i < RECORD.length; i++)
			Phone.set("GameCanvas", RECORD[i], copy(values[i]));
	}

	static Object copy(Object value) {
		// Non-arrays, boxed values included, are returned as they are; arrays are copied element
		// by element and recursively, so itemBought's byte[][] is fully copied.
		if (value == null || !value.getClass().isArray())
			return value;
		int n = Array.getLength(value);
		Object copy = Array.newInstance(value.getClass().getComponentType(), n);
		for (int i = 0; i < n; i++)
			Array.set(copy, i, copy(Array.get(value, i)));
		return copy;
	}

	static byte[][] stats(int first) {
		// Fills first + 10 * m + z, narrowed to byte: stats(1) gives 1..40, and stats(-128) gives
		// -128..-89, all negative bytes.
		byte[][] stats = new byte[4][10];
		for (int m = 0; m < 4; m++)
			for (int z = 0; z < 10; z++)
				stats[m][z] = (byte) (first + 10 * m + z);
		return stats;
	}

	static void waitForLoading(int state) throws Exception {
		// Unlike waitState, there is no 500 ms pause, so checks run as soon as the state is
		// reached.
		Phone.waitFor("state " + state, () -> Phone.state() == state);
	}

	// Job 22: sound, language, unlocks and high scores last across a restart of the MIDlet.
	@Test
	public void settingsLastAcrossARestart() throws Exception {
		startWithFiles("EN");
		Phone.waitState(4);
		Phone.keys(Phone.UP, Phone.SELECT); // sound: Yes
		Phone.waitState(14);
		Phone.key(Phone.SELECT);
		Phone.waitState(5);
		Phone.keys(Phone.POUND, '1', '3', '7', '9'); // unlocks all girls and machines
		int[][] scores = (int[][]) Phone.get("GameCanvas", "savedScores"); // as finished games leave them
		scores[1][2] = 4321;
		scores[2][3] = 99999;
		MenuTest.toEntry(MenuTest.LANGUAGE_ENTRY);
		Phone.key(Phone.SELECT);
		Phone.waitState(15);
		Phone.keys(Phone.DOWN, Phone.SELECT); // French, which saves the settings record
		Phone.waitState(5);
		// Four DOWNs move the cursor to the entry that quitWithYes expects.
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		MenuTest.quitWithYes();

		// The saved language wins over the LANGUAGE attribute, and the language menu is skipped.
		startWithFiles("DE");
		// Started with DE, yet the saved French, sound on and full unlocks must all come back from
		// the file record.
		waitForLoading(4);
		MenuTest.assertLanguage(MenuTest.LANGUAGES[1]);
		assertTrue(MenuTest.flag("soundOn"));
		Phone.waitState(4);
		assertEquals("the sound question starts on Yes", 0, Phone.num("GameCanvas", "menuIndex"));
		assertArrayEquals(new boolean[] {true, true, true, true}, MenuTest.flags("girlUnlocked"));
		assertArrayEquals(new boolean[] {true, true, true}, MenuTest.flags("machineUnlocked"));
		scores = (int[][]) Phone.get("GameCanvas", "savedScores");
		// Only the two scores written before the save are non-zero after the restart.
		assertArrayEquals(new int[][] {{0, 0, 0, 0}, {0, 0, 4321, 0}, {0, 0, 0, 99999}}, scores);
	}

	@Test
	public void settingsRecordRoundTripsEveryField() throws Exception {
		Phone.start();
		Phone.waitState(15);
		Object[] initial = record();
		// No record exists yet in this memory store, so reading must leave every field as it was.
		readRecord();
		assertArrayEquals("with no record yet a read changes nothing", initial, record());

		// The scores include 255, 256, 65536, 16777216, Integer.MAX_VALUE and -1, so every byte of
		// an int has to be stored; languageId is boxed as a Byte to match its field.
		Object[] saved = {true, true, 3, 2, stats(1), stats(-128), new boolean[] {false, true, false, true},
				new boolean[] {false, true, true},
				new int[][] {{1, 255, 256, 65536}, {16777216, 99999, 7, Integer.MAX_VALUE}, {-1, 12345, 4321, 100}},
				true, (byte) 5};
		setRecordFields(saved);
		saveRecord();
		// Restoring the initial values before the read means matching values can only have come
		// from the record.
		setRecordFields(initial);
		readRecord();
		assertArrayEquals(saved, record());
	}

	// Upper case for every language is in MenuTest.languageAttributeSkipsTheLanguageMenu.
	@Test
	public void languageAttributeTakesLowerCaseToo() throws Exception {
		for (Object[] language : MenuTest.LANGUAGES) {
			Phone.start("LANGUAGE: " + language[0]);
			waitForLoading(4);
			MenuTest.assertLanguage(language);
		}
	}

	@Test
	public void unknownLanguageFallsBackToEnglishAndTheMenu() throws Exception {
		// "XX" and "english" are both unknown values, so each one leads to language menu state 15
		// with English (id 0, tag "en") loaded.
		for (String value : new String[] {"XX", "english"}) {
			Phone.start("LANGUAGE: " + value);
			Phone.waitState(15);
			assertEquals(value, 0, Phone.num("GameCanvas", "languageId"));
			assertEquals(value, "en", Phone.get("GameCanvas", "languageTag"));
			assertEquals(value, "Enable sound?", MenuTest.text(7));
		}
	}
}
