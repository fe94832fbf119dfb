/*
 * Checks the paged screens reached from the main menu: high scores (state 12), help (10), about
 * (11) and the more-games pages (16). Each test starts a new MIDlet in English, reaches a screen
 * by key presses and reads private GameCanvas fields by reflection; page and shownText wait for
 * pageDirty to clear, so they read the page that is actually drawn. The more-games tests set
 * Ad-URL attributes and collect the emulator's messages to see the address handed on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class PagesTest {
	static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;
	static final int SELECT = Phone.SELECT, SOFT_LEFT = Phone.SOFT_LEFT, SOFT_RIGHT = Phone.SOFT_RIGHT;

	@Test
	public void highScoresPageThroughTheThreeMachinesSavedScores() throws Exception {
		Phone.toMainMenu();
		int[][] scores = (int[][]) Phone.get("GameCanvas", "savedScores");
		// Scores of 1200, 1235 and 1270 make each machine's page easy to tell apart.
		for (int m = 0; m < 3; m++)
			scores[m][3] = 1200 + 35 * m;
		// Four UP presses from entry 0 wrap round to the high scores entry.
		Phone.keys(UP, UP, UP, UP, SELECT);
		Phone.waitState(12);
		assertEquals(0, page());
		assertEquals("1200", shownScore());
		Phone.key(SOFT_RIGHT);
		assertEquals(1, page());
		assertEquals("1235", shownScore());
		// From page 1 two more presses end on page 2, so the pager stops at the last machine
		// rather than wrapping.
		Phone.keys(SOFT_RIGHT, SOFT_RIGHT);
		assertEquals(2, page());
		assertEquals("1270", shownScore());
		Phone.key(SOFT_LEFT);
		Phone.waitState(5);
		Phone.key(SELECT);
		Phone.waitState(12);
		// Coming back starts on page 0 again.
		assertEquals(0, page());
	}

	@Test
	public void helpAndAboutPageToTheirLastTextAndBackToTheMenu() throws Exception {
		Phone.toMainMenu();
		Phone.keys(UP, UP, UP, SELECT);
		Phone.waitState(10);
		assertEquals(39, shownText());
		// Seven presses from text 39 end on 45, so the last press stays on the help's final text.
		for (int i = 0; i < 7; i++)
			Phone.key(SOFT_RIGHT);
		assertEquals(45, shownText());
		Phone.key(SOFT_LEFT);
		Phone.waitState(5);
		Phone.keys(DOWN, SELECT);
		Phone.waitState(11);
		assertEquals(29, shownText());
		// The about text ends with the three version digits taken from MIDlet-Version.
		assertArrayEquals("Super Slots\nVersion 1.0.3".getBytes(StandardCharsets.ISO_8859_1), text(29));
		// Nine presses from text 29 stop at 37, the about pages' last text.
		for (int i = 0; i < 9; i++)
			Phone.key(SOFT_RIGHT);
		assertEquals(37, shownText());
		Phone.key(SOFT_LEFT);
		Phone.waitState(5);
		Phone.keys(UP, SELECT);
		Phone.waitState(10);
		assertEquals(39, shownText());
	}

	@Test
	public void aTwoPartVersionEndsInZeroAlsoAfterALanguageSwitch() throws Exception {
		toMainMenu("MIDlet-Version: 1.1");
		// A version with two parts still shows three digits, with 0 as the third.
		assertArrayEquals("Super Slots\nVersion 1.1.0".getBytes(StandardCharsets.ISO_8859_1), text(29));
		// Five DOWN presses reach the language entry; one DOWN in the language menu picks French.
		Phone.keys(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
		Phone.waitState(15);
		Phone.keys(DOWN, SELECT);
		Phone.waitState(5);
		assertEquals("fr", Phone.get("GameCanvas", "languageTag"));
		// The version digits are still there after the new bundle loads.
		assertArrayEquals("Super Slots\nVersion 1.1.0".getBytes(StandardCharsets.ISO_8859_1), text(29));
	}

	@Test
	public void moreGamesBrowsesThePagesAndHandsTheLinkToThePhoneOnYes() throws Exception {
		List<String> messages = new CopyOnWriteArrayList<>();
		// Collects the text of every emulator message so the address request can be found.
		Message.addListener((level, title, text, error) -> messages.add(text));
		toMoreGames();
		assertEquals(0, adPage());
		// Index 3 is skipped here, so three RIGHT presses end on 4.
		Phone.keys(RIGHT, RIGHT, RIGHT);
		assertEquals(4, adPage());
		Phone.key(SELECT);
		// SELECT opens the confirmation (adPhase 6), and SELECT on its default answer goes back to
		// the pages (adPhase 3).
		assertEquals(6, Phone.num("GameCanvas", "adPhase"));
		Phone.key(SELECT);
		assertEquals(3, Phone.num("GameCanvas", "adPhase"));
		assertEquals(16, Phone.state());
		assertEquals(4, adPage());
		// This time the other answer is chosen, which ends the game loop and hands the page's
		// address to the phone.
		Phone.keys(SELECT, RIGHT, SELECT);
		Phone.waitFor("the game loop to end", () -> Phone.state() == 0);
		assertTrue((Boolean) Phone.get("GameCanvas", "downloadRequested"));
		Phone.waitFor("the link request", () -> messages.stream().anyMatch(m -> m.endsWith(" http://localhost:8080/shop")));
		// Cleared in memory and reloaded from the settings record to show that the visit was
		// saved.
		Phone.set("GameCanvas", "adScreenActive", false);
		Phone.call("GameCanvas", null, "accessSettingsRecord", false);
		assertTrue("the visit is saved", (Boolean) Phone.get("GameCanvas", "adScreenActive"));
	}

	@Test
	public void thePageCounterWrapsAtBothEndsAndSkipsPageFourBothWays() throws Exception {
		toMoreGames();
		// LEFT from 0 wraps to 4, the last page, and another LEFT skips 3.
		Phone.key(LEFT);
		assertEquals(4, adPage());
		Phone.key(LEFT);
		assertEquals(2, adPage());
		Phone.key(RIGHT);
		assertEquals(4, adPage());
		Phone.key(RIGHT);
		assertEquals(0, adPage());
	}

	@Test
	public void pagesWithAMissingNoOrEmptyLinkAreBrowsedButDoNotOpenTheConfirmation() throws Exception {
		// Ad-URL-n sets page n-1; an empty value or "no" leaves that page without a link.
		toMoreGames("Ad-URL-1: ", "Ad-URL-2: no", "Ad-URL-4: ");
		Phone.key(SELECT);
		assertEquals(3, Phone.num("GameCanvas", "adPhase"));
		Phone.keys(RIGHT, SELECT);
		assertEquals(1, adPage());
		assertEquals(3, Phone.num("GameCanvas", "adPhase"));
		// The array from reflection is the canvas's own, so nulling an entry takes effect at once.
		String[] links = (String[]) field("adUrls");
		links[2] = null;
		Phone.keys(RIGHT, SELECT);
		assertEquals(2, adPage());
		assertEquals(3, Phone.num("GameCanvas", "adPhase"));
		// With index 3 empty, RIGHT from 2 jumps to 4, and nulling it again keeps LEFT skipping
		// it.
		Phone.key(RIGHT);
		assertEquals(4, adPage());
		links[3] = null;
		Phone.key(LEFT);
		assertEquals(2, adPage());
	}

	@Test
	public void aLinkOnPageFourKeepsThatPageAndOpensIt() throws Exception {
		toMoreGames("Ad-URL-4: http://localhost:8080/games/4");
		// With a link at index 3, the third RIGHT stops there instead of skipping it.
		Phone.keys(RIGHT, RIGHT, RIGHT);
		assertEquals(3, adPage());
		Phone.key(SELECT);
		assertEquals(6, Phone.num("GameCanvas", "adPhase"));
	}

	@Test
	public void backLeavesMoreGamesAndTheNextVisitStartsOnTheFirstPage() throws Exception {
		toMoreGames();
		Phone.keys(RIGHT, SOFT_LEFT);
		Phone.waitState(5);
		Phone.key(SELECT);
		Phone.waitState(16);
		Phone.waitFor("the ad pages", () -> Phone.num("GameCanvas", "adPhase") == 3);
		// Leaving reset adIndex, so the next visit starts on page 0.
		assertEquals(0, adPage());
		Phone.key(RIGHT);
		assertEquals(1, adPage());
	}

	private static void toMainMenu(String... attributes) throws Exception {
		String[] all = new String[attributes.length + 1];
		// LANGUAGE: EN always comes first so the language menu is skipped; the extra attributes
		// follow it.
		all[0] = "LANGUAGE: EN";
		System.arraycopy(attributes, 0, all, 1, attributes.length);
		Phone.start(all);
		Phone.waitState(4);
		Phone.key(SELECT);
		Phone.waitState(14);
		Phone.key(SELECT);
		Phone.waitState(5);
	}

	private static void toMoreGames(String... attributes) throws Exception {
		toMainMenu(attributes);
		Phone.keys(DOWN, DOWN, SELECT);
		Phone.waitState(16);
		Phone.waitFor("the ad pages", () -> Phone.num("GameCanvas", "adPhase") == 3);
	}

	private static Object field(String name) throws Exception {
		Field f = Phone.canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Phone.canvas);
	}

	private static int adPage() throws Exception {
		return (Integer) field("adIndex");
	}

	/** The pager's page once it is drawn. */
	private static int page() throws Exception {
		Phone.waitFor("the page to be drawn", () -> !(Boolean) field("pageDirty"));
		return (Integer) field("pageCursor");
	}

	/** The index of the text the help or about page shows. */
	private static int shownText() throws Exception {
		page();
		return (Integer) field("pageStart");
	}

	/** The last score drawn on a high score page, as its digits. */
	private static String shownScore() throws Exception {
		byte[] digits = ((byte[][]) Phone.get("GameCanvas", "numberBuffers"))[0];
		int end = 0;
		// The digits end at byte '}', which also ends a text for Sprite.
		while (digits[end] != '}')
			end++;
		return new String(digits, 0, end, StandardCharsets.ISO_8859_1);
	}

	private static byte[] text(int index) throws Exception {
		return ((byte[][]) Phone.get("GameCanvas", "texts"))[index];
	}
}
