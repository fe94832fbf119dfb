/*
 * Drives the main menu, the new-game lists, the gallery and the shop through key presses, and
 * checks GameCanvas and GameScreen statics after each step. Some tests stop the loop or edit live
 * arrays, such as the unlock flags or itemBought, to reach a case quickly. Game strings are
 * ISO-8859-1 byte arrays that end at byte 125 ('}'); upTo125 cuts them there so they can be
 * compared with texts entries. loadedAndStopped prepares direct calls to GameScreen's static
 * fillTemplate and wrapText, with no game thread writing textBuffer at the same time.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Play (main menu 17), New game (16: girl list 9, machine list 8), the gallery (18), text filling and wrapping. */
public class PlayTest {
	static boolean[] flags(String name) throws Exception {
		// Returns the game's live array, so tests that write its elements change the unlock state
		// directly.
		return (boolean[]) Phone.get("GameCanvas", name);
	}

	static int num(String name) throws Exception {
		return Phone.num("GameCanvas", name);
	}

	/** Waits for a menu state past its first 6 frames, where keys are ignored. */
	static void menu(int state) throws Exception {
		Phone.waitFor("menu state " + state, () -> Phone.state() == state && num("stateFrame") > 6);
	}

	static byte[] bytes(String s) {
		// ISO-8859-1 maps each char to one byte of the same value, which matches the game's byte
		// strings.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String upTo125(byte[] b) {
		// Scans to the first 125 or to the array's end, so an array without 125 gives its whole
		// content.
		int end = 0;
		while (end < b.length && b[end] != 125)
			end++;
		return new String(b, 0, end, StandardCharsets.ISO_8859_1);
	}

	static String text(int i) throws Exception {
		// texts holds one byte array per message id; text(i) is message i up to its terminator.
		return upTo125(((byte[][]) Phone.get("GameCanvas", "texts"))[i]);
	}

	/** The message in GameScreen.textBuffer as the player reads it, line breaks as spaces. */
	static String shown() throws Exception {
		return upTo125((byte[]) Phone.get("GameScreen", "textBuffer")).replace('\n', ' ');
	}

	static int shownItem() throws Exception {
		// The tests take the difference of lastItem and currentItemOffset as the index of the
		// shown item, with 0 as the first.
		return Phone.snum("lastItem") - Phone.snum("currentItemOffset");
	}

	/** Fonts loaded, the game loop ended: GameScreen's static text helpers can be called alone. */
	static void loadedAndStopped() throws Exception {
		Phone.start("LANGUAGE: EN");
		Phone.waitState(4);
		// Once the loop thread is dead, nothing else writes textBuffer; a fresh 256-byte buffer is
		// then installed for the helpers to fill.
		Phone.endGame();
		Phone.set("GameScreen", "textBuffer", new byte[256]);
	}

	@Test
	public void playStartsWithTheCursorsGirlAndMachine() throws Exception {
		Phone.toMainMenu();
		// Unlocks girls 1 and 2 and machine 1 in the live arrays; after needRedraw is set, the
		// test waits for the cursors to reach the last unlocked entries, 2 and 1.
		flags("girlUnlocked")[1] = flags("girlUnlocked")[2] = true;
		flags("machineUnlocked")[1] = true;
		Phone.set("GameCanvas", "needRedraw", true);
		Phone.waitFor("the cursors on the last unlocked", () -> num("girlCursor") == 2 && num("machineCursor") == 1);
		// Play is entry 0, so SELECT starts a game with the cursors' pair and 50 credits.
		assertEquals(0, num("mainMenuIndex"));
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(2, num("selectedGirl"));
		assertEquals(1, num("selectedMachine"));
		assertEquals(50, Phone.snum("credits"));
		assertEquals("no greeting after Play", 0, Phone.snum("commentId"));
	}

	@Test
	public void playWithTheFourthGirlOpenPicksRandomPairsInRange() throws Exception {
		Phone.toMainMenu();
		// With the loop ended, updateMenuSelection runs only from the test; currentKey and the
		// three arguments stay fixed for all 300 calls.
		Phone.endGame();
		flags("girlUnlocked")[3] = true;
		Phone.set("GameCanvas", "currentKey", 4);
		Set<Integer> pairs = new HashSet<>();
		for (int i = 0; i < 300; i++) {
			Phone.call("GameCanvas", null, "updateMenuSelection", 1, 0, 10);
			int girl = num("selectedGirl"), machine = num("selectedMachine");
			assertTrue("girl " + girl, girl >= 0 && girl < 4);
			assertTrue("machine " + machine, machine >= 0 && machine < 3);
			// girl * 3 + machine gives each of the 4 × 3 pairs its own code from 0 to 11, so 12
			// distinct codes mean every pair came up.
			pairs.add(girl * 3 + machine);
		}
		assertEquals("every pair comes", 12, pairs.size());
	}

	@Test
	public void newGameChoosesAGirlThenAMachine() throws Exception {
		Phone.toMainMenu();
		flags("girlUnlocked")[1] = true;
		flags("machineUnlocked")[2] = true;
		// DOWN and SELECT open New game's girl list (state 9); the next DOWN and SELECT pick girl
		// 1, and two DOWNs in the machine list (state 8) reach machine 2.
		Phone.keys(Phone.DOWN, Phone.SELECT);
		menu(9);
		assertFalse("not the gallery", (Boolean) Phone.get("GameCanvas", "galleryMode"));
		Phone.keys(Phone.DOWN, Phone.SELECT);
		menu(8);
		assertEquals(1, num("selectedGirl"));
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(1, num("selectedGirl"));
		assertEquals(2, num("selectedMachine"));
		assertEquals("greeting", 195, Phone.snum("commentId"));
	}

	@Test
	public void lockedEntriesShowTheirMessageAndStarWithTheCheatUnlocksThem() throws Exception {
		Phone.toMainMenu();
		Phone.keys(Phone.DOWN, Phone.SELECT);
		menu(9);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		// SELECT on locked girl 1 stays in state 9; blinkPhase 0 means the locked message is
		// showing.
		assertEquals(9, Phone.state());
		assertEquals("text 179 shows", 0, num("blinkPhase"));
		Phone.key(Phone.DOWN);
		assertEquals("moving hides it", 1, num("blinkPhase"));
		// STAR without secretUnlocked changes nothing; with it, STAR unlocks only the highlighted
		// entry.
		Phone.keys(Phone.UP, Phone.STAR);
		assertFalse("no cheat, still locked", flags("girlUnlocked")[1]);
		Phone.set("GameCanvas", "secretUnlocked", true);
		Phone.key(Phone.STAR);
		assertTrue("highlighted girl unlocked", flags("girlUnlocked")[1]);
		assertFalse(flags("girlUnlocked")[2]);
		Phone.key(Phone.SELECT);
		menu(8);
		assertEquals(1, num("selectedGirl"));
		Phone.keys(Phone.DOWN, Phone.SELECT);
		assertEquals(8, Phone.state());
		assertEquals("text 180 shows", 0, num("blinkPhase"));
		Phone.keys(Phone.STAR, Phone.SELECT);
		assertTrue("highlighted machine unlocked", flags("machineUnlocked")[1]);
		assertFalse(flags("machineUnlocked")[2]);
		// Both 6 and 2 are accepted, because loading may already be over when the poll runs.
		Phone.waitFor("the game to load", () -> Phone.state() == 6 || Phone.state() == 2);
		assertEquals(1, num("selectedMachine"));
	}

	@Test
	public void galleryShowsTheItemBoughtInAGame() throws Exception {
		Phone.toMainMenu();
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		// SOFT_LEFT leaves the machine for the shop, seen as machineShown turning false; the 1000
		// credits cover the first item.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("the shop", () -> Phone.gameScreen() == 100 && !(Boolean) Phone.sget("machineShown"));
		Phone.sset("credits", 1000);
		Phone.key(Phone.SELECT);
		Phone.waitScreen(108);
		Phone.key(Phone.SELECT);
		// itemBought[0][0] turns 1 once girl 0's item 0 is recorded as bought, the record the
		// gallery later reads.
		Phone.waitFor("the purchase", () -> ((byte[][]) Phone.get("GameCanvas", "itemBought"))[0][0] == 1);
		Phone.waitScreen(100);
		Phone.key(Phone.SOFT_RIGHT);
		// Waits for pause screen 90 and a tick above 6; UP then SELECT picks the entry that leads
		// through screen 128 back to the main menu.
		Phone.waitFor("the pause menu", () -> Phone.gameScreen() == 90 && Phone.snum("tick") > 6);
		Phone.keys(Phone.UP, Phone.SELECT);
		Phone.waitScreen(128);
		Phone.key(Phone.SELECT);
		menu(5);
		// Four DOWNs reach the gallery, which reuses the girl list of state 9 with galleryMode
		// set.
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		menu(9);
		assertTrue("gallery mode", (Boolean) Phone.get("GameCanvas", "galleryMode"));
		Phone.key(Phone.SELECT);
		Phone.waitScreen(119);
		Phone.waitFor("the intro", () -> Phone.snum("tick") > 1);
		// The gallery intro on screen 119 shows text 196; SELECT then shows item 0, and the next
		// SELECT sets purchased[0].
		assertEquals(text(196), shown());
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(0, shownItem());
		Phone.key(Phone.SELECT);
		Phone.waitFor("item 0 shown", () -> ((boolean[]) Phone.sget("purchased"))[0]);
	}

	@Test
	public void galleryTellsWhenNothingWasBoughtAndWhenEverythingWasSeen() throws Exception {
		Phone.toMainMenu();
		for (int i = 0; i < 4; i++)
			((byte[][]) Phone.get("GameCanvas", "itemBought"))[0][i] = 1;
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		menu(9);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		// Girl 1 has nothing bought, so her gallery opens straight on text 137.
		Phone.waitFor("the gallery of locked girl 1", () -> Phone.state() == 2 && Phone.gameScreen() == 100 && Phone.snum("tick") > 1);
		assertEquals(text(137), shown());
		Phone.key(Phone.SOFT_LEFT);
		menu(9);
		Phone.keys(Phone.UP, Phone.SELECT);
		Phone.waitScreen(119);
		Phone.key(Phone.SELECT);
		// Each bought item shows in order on screen 100, and SELECT passes through screen 102 to
		// the next one; after the fourth item, text 136 follows.
		for (int i = 0; i < 4; i++) {
			Phone.waitScreen(100);
			assertEquals(i, shownItem());
			Phone.key(Phone.SELECT);
			Phone.waitScreen(102);
		}
		Phone.waitFor("the last view", () -> Phone.gameScreen() == 100 && Phone.snum("tick") > 1);
		assertEquals(text(136), shown());
	}

	static String filled(String template, String first, String second, String third) throws Exception {
		// fillTemplate is static, so the target is null, and absent substitutions are passed as
		// null arrays. The result is read back from textBuffer, cut at 125, and given "}" again
		// for comparison.
		Phone.call("GameScreen", null, "fillTemplate", bytes(template), first == null ? null : bytes(first),
			second == null ? null : bytes(second), third == null ? null : bytes(third));
		byte[] buffer = (byte[]) Phone.get("GameScreen", "textBuffer");
		return upTo125(buffer) + "}";
	}

	@Test
	public void fillTemplateReplacesPlaceholdersDropsOtherPercentsAndEndsWith125() throws Exception {
		loadedAndStopped();
		// "%1" becomes "$" and "%2" becomes "150", with the second argument cut at its own 125 so
		// "99" is lost; in "a%xb%3", "%x" is dropped and "%3" becomes "Z", giving "abZ".
		assertEquals("Buy this for $150?}", filled("Buy this for %1%2?", "$", "150}99", null));
		assertEquals("abZ}", filled("a%xb%3", null, null, "Z"));
	}

	static String wrapped(String text, int width, Object icons, int[] frames) throws Exception {
		Object font = Phone.get("GameCanvas", "uiFont");
		// The text gets its 125 terminator here; wrapText returns a new byte array, and icons and
		// frames are null when the text has no icon.
		return upTo125((byte[]) Phone.call("GameScreen", null, "wrapText", bytes(text + "}"), width, font, icons, frames));
	}

	static int width(String line) throws Exception {
		// Measures a 125-terminated line from offset 0 with the same uiFont that wrapText uses.
		return (Integer) Phone.call("Sprite", Phone.get("GameCanvas", "uiFont"), "textWidth", bytes(line + "}"), 0);
	}

	@Test
	public void wrapTextBreaksAtSpacesWithinTheWidthKeepsNewlinesAndCountsIcons() throws Exception {
		loadedAndStopped();
		String text = "Press 5 to see what you bought, then pick a girl\nand come back for more of it";
		// The wrap is asked for width 60, but each line below is held to 50 px.
		String out = wrapped(text, 60, null, null);
		assertEquals(text.replace('\n', ' '), out.replace('\n', ' '));
		assertEquals('\n', out.charAt(text.indexOf('\n')));
		String[] lines = out.split("\n");
		// explicit is the index of the line that ends at the text's own newline; that break need
		// not be greedy, so the fill check skips it.
		int explicit = out.substring(0, text.indexOf('\n')).split("\n").length - 1;
		assertTrue(lines.length > 3);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], width(lines[i]) <= 50);
			// Every other line must be as full as possible: adding the next line's first word has
			// to push it past 50 px.
			if (i + 1 < lines.length && i != explicit)
				assertTrue("too early: " + lines[i], width(lines[i] + " " + lines[i + 1].split(" ")[0]) > 50);
		}
		Object icons = ((Object[]) Phone.get("GameScreen", "sprites"))[2];
		// frame 1 is 10 px wide; counted as the 2 px glyph '|', "cd" would still fit on line 1
		assertEquals("ab |\ncd ef", wrapped("ab | cd ef", 43, icons, new int[] {1}));
		// A word wider than the limit stays whole on its line; the only break is at the space
		// before "qr".
		assertEquals("abcdefghijklmnop\nqr", wrapped("abcdefghijklmnop qr", 43, null, null));
	}
}
