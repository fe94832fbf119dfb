/*
 * Exercises the in-game shop, which screen 100 shows after SOFT_LEFT hides the machine. play skips
 * the menus by setting the selection statics and calling setState(6) directly, and toShop waits
 * for machineShown to go from true to false. buy takes the path SELECT, confirmation 108, SELECT,
 * then screen 102 and back to 100. Credits and the purchased and available flags are set or read
 * through GameScreen reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
	static void play(int girl) throws Exception {
		Phone.toMainMenu();
		// Girl, machine 0 and selectionSaved are set before setState(6), so the game loads with
		// this pair.
		Phone.set("GameCanvas", "selectedGirl", girl);
		Phone.set("GameCanvas", "selectedMachine", 0);
		Phone.set("GameCanvas", "selectionSaved", true);
		Phone.call("GameCanvas", null, "setState", 6);
		toShop();
	}

	static void toShop() throws Exception {
		// machineShown must be true first, so the SOFT_LEFT below starts from the machine view.
		Phone.waitFor("the machine", () -> Phone.gameScreen() == 100 && (Boolean) Phone.sget("machineShown"));
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("the shop", () -> Phone.gameScreen() == 100 && !(Boolean) Phone.sget("machineShown"));
	}

	static int shown() throws Exception {
		return Phone.snum("lastItem") - Phone.snum("currentItemOffset");
	}

	static boolean[] flags(String name) throws Exception {
		return (boolean[]) Phone.sget(name);
	}

	static void buy() throws Exception {
		Phone.key(Phone.SELECT);
		Phone.waitScreen(108);
		Phone.key(Phone.SELECT);
		Phone.waitScreen(102);
		Phone.waitScreen(100);
	}

	static String dialog() throws Exception {
		byte[] b = (byte[]) Phone.sget("textBuffer");
		int n = 0;
		// Relies on textBuffer holding a 125 byte somewhere.
		while (b[n] != 125)
			n++;
		return new String(b, 0, n, "ISO-8859-1").replace('\n', ' ');
	}

	static String text(int i) throws Exception {
		// Unlike dialog, this keeps the whole entry and does not cut it at 125.
		return new String(((byte[][]) Phone.get("GameCanvas", "texts"))[i], "ISO-8859-1");
	}

	@Test
	public void selectBuysTheShownItemAndShowsTheNext() throws Exception {
		Phone.toMainMenu();
		Phone.key(Phone.SELECT);
		toShop();
		assertEquals(0, shown());
		Phone.sset("credits", 1000);
		buy();
		// Item 0 costs 100 (1000 to 900), and the next item becomes the shown one.
		assertEquals(900, Phone.snum("credits"));
		assertTrue(flags("purchased")[0]);
		assertEquals(1, shown());
	}

	@Test
	public void buyingNeedsThePricePlusAHundredToSpare() throws Exception {
		play(0);
		// Each pair is credits and the refusal text expected: 99 gives text 65 and 199 gives text
		// 66. 200 is the first amount that passes, price 100 plus 100 to spare.
		int[][] refused = {{99, 65}, {199, 66}};
		for (int[] c : refused) {
			Phone.sset("credits", c[0]);
			Phone.key(Phone.SELECT);
			Phone.waitScreen(109);
			Phone.waitFor("the dialog", () -> dialog().equals(text(c[1])));
			Phone.key(Phone.SELECT);
			Phone.waitScreen(100);
		}
		Phone.sset("credits", 200);
		Phone.key(Phone.SELECT);
		Phone.waitScreen(108);
		// RIGHT then SELECT declines on the confirmation screen, so credits and the purchased flag
		// stay unchanged.
		Phone.keys(Phone.RIGHT, Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(200, Phone.snum("credits"));
		assertFalse(flags("purchased")[0]);
		buy();
		assertEquals(100, Phone.snum("credits"));
		assertTrue(flags("purchased")[0]);
	}

	@Test
	public void anItemNeedsAllItsPrerequisitesBought() throws Exception {
		play(2);
		Phone.sset("credits", 5000);
		buy();
		assertTrue(flags("available")[1]);
		// For girl 2, item 2 needs both items 0 and 1, so buying item 0 opens only item 1.
		assertFalse("item 2 needs items 0 and 1", flags("available")[2]);
		assertEquals(1, shown());
		buy();
		assertTrue(flags("available")[2]);
		assertEquals(2, shown());
	}

	@Test
	public void buyingTheLastItemUnlocksTheNextGirlAndMachine() throws Exception {
		play(0);
		for (int i = 0; i < 3; i++)
			flags("purchased")[i] = flags("available")[i + 1] = true;
		Phone.sset("currentItemOffset", Phone.snum("lastItem") - 3);
		Phone.sset("credits", 5000);
		Phone.key(Phone.SELECT);
		Phone.waitScreen(108);
		Phone.key(Phone.SELECT);
		Phone.waitScreen(116);
		Phone.waitFor("the unlock", () -> Phone.snum("tick") > 1);
		assertEquals(4500, Phone.snum("credits"));
		assertTrue((Boolean) Phone.sget("allPurchased"));
		assertTrue(((boolean[]) Phone.get("GameCanvas", "girlUnlocked"))[1]);
		assertTrue(((boolean[]) Phone.get("GameCanvas", "machineUnlocked"))[1]);
		Phone.key(Phone.SELECT);
		Phone.waitScreen(117);
		// On screen 117 each SELECT advances unlockStep by one, up to 3; the next SELECT starts
		// state 6 with girl 1 and machine 1.
		Phone.keys(Phone.SELECT, Phone.SELECT, Phone.SELECT);
		assertEquals(3, Phone.snum("unlockStep"));
		Phone.key(Phone.SELECT);
		Phone.waitState(6);
		assertEquals(1, Phone.num("GameCanvas", "selectedGirl"));
		assertEquals(1, Phone.num("GameCanvas", "selectedMachine"));
	}
}
