/*
 * Exercises pausing and leaving a running game: play starts a game by setting the girl and machine
 * and entering state 6, pause opens screen 90 with SOFT_RIGHT, and choose presses DOWN until
 * menuIndex matches. Menus drop keys in their first 6 frames, so menuReady waits on tick in state
 * 2 and on stateFrame in other states before any key is sent. The tests check credits and the
 * stake refund, the progress and settings records, the game-over pages and the redraw after an
 * interruption.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu (screen 90), save and quit (128), Continue, game over (126), interruptions. */
public class PauseTest {
	/**
	 * CHANGE and BACK_TO_SLOTS share index 1; which one it means depends on pauseMenuType, 5 or 6.
	 */
	static final int RESUME = 0, CHANGE = 1, BACK_TO_SLOTS = 1, SOUND = 2, SAVE = 3;

	static int credits() throws Exception {
		return Phone.snum("credits");
	}

	static boolean flag(String name) throws Exception {
		return (Boolean) Phone.get("GameCanvas", name);
	}

	/** Starts a game on girl g and machine m from the main menu and waits for the machine. */
	static void play(int g, int m) throws Exception {
		Phone.toMainMenu();
		Phone.set("GameCanvas", "selectedGirl", g);
		Phone.set("GameCanvas", "selectedMachine", m);
		Phone.set("GameCanvas", "selectionSaved", true);
		Phone.call("GameCanvas", null, "setState", 6);
		Phone.waitScreen(100);
		frames(2);
	}

	static void frames(int n) throws Exception {
		// end is fixed before waiting, so the wait counts n frames from now.
		int end = Phone.snum("tick") + n;
		Phone.waitFor(n + " frames", () -> Phone.snum("tick") >= end);
	}

	/** Menus drop keys during their first 6 frames. */
	static void menuReady() throws Exception {
		Phone.waitFor("the menu", () -> Phone.state() == 2 ? Phone.snum("tick") >= 6 : Phone.num("GameCanvas", "stateFrame") >= 6);
	}

	static void pause() throws Exception {
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitScreen(90);
		menuReady();
	}

	static void choose(int entry) throws Exception {
		// The entry must exist in the menu shown, since only reaching it ends the loop.
		while (Phone.num("GameCanvas", "menuIndex") != entry)
			Phone.key(Phone.DOWN);
		Phone.key(Phone.SELECT);
	}

	@Test
	public void pauseMenuTogglesSoundResumesAndSaveAndQuitRefundsTheStake() throws Exception {
		Phone.toMainMenu();
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		frames(2);
		// A stake of 2 on top of 48 credits, so refunding it gives 50.
		Phone.sset("bet", 2);
		Phone.sset("currentBet", 2);
		Phone.sset("credits", 48);
		pause();
		assertEquals(5, Phone.snum("pauseMenuType"));
		boolean sound = flag("soundOn");
		choose(SOUND);
		assertEquals(!sound, flag("soundOn"));
		choose(RESUME);
		Phone.waitScreen(100);
		// Resuming leaves the stake where it is, so credits stay at 48.
		assertEquals(48, credits());
		assertEquals(!sound, flag("soundOn"));

		pause();
		choose(SAVE);
		Phone.waitScreen(128);
		frames(2);
		assertEquals(50, credits());
		Phone.key(Phone.SELECT);
		Phone.waitState(5);
		assertTrue(flag("settingsDirty"));
	}

	@Test
	public void continueBringsBackTheSavedGirlMachineCreditsAndItems() throws Exception {
		play(1, 2);
		Phone.sset("credits", 900);
		((boolean[]) Phone.sget("purchased"))[1] = true;
		pause();
		choose(SAVE);
		Phone.waitScreen(128);
		frames(2);
		Phone.key(Phone.SELECT);
		Phone.waitState(5);
		// The selection is set to 0 so that only Continue's restore can bring back girl 1 and
		// machine 2.
		Phone.set("GameCanvas", "selectedGirl", 0);
		Phone.set("GameCanvas", "selectedMachine", 0);
		menuReady();
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(1, Phone.num("GameCanvas", "selectedGirl"));
		assertEquals(2, Phone.num("GameCanvas", "selectedMachine"));
		assertEquals(900, credits());
		assertTrue(((boolean[]) Phone.sget("purchased"))[1]);
	}

	@Test
	public void losingTheLastCreditEndsTheGameAndItsTwoPagesLeadToTheMainMenu() throws Exception {
		play(0, 1);
		// Up to ten spins of one credit each, started by key 49 ('1'), stopping at the first that
		// ends on game over (126).
		for (int spin = 0; spin < 10 && Phone.gameScreen() != 126; spin++) {
			Phone.sset("credits", 1);
			Phone.key(49);
			Phone.waitFor("the spin's end", () -> Phone.gameScreen() == 126 || Phone.gameScreen() == 100 && credits() > 0);
			frames(2);
		}
		assertEquals(126, Phone.gameScreen());
		assertEquals(0, credits());
		frames(2);
		// Before SELECT tick is under 20, after it at least 20 with the screen still 126; a second
		// SELECT leads to the main menu.
		assertTrue(Phone.snum("tick") < 20);
		Phone.key(Phone.SELECT);
		assertTrue(Phone.snum("tick") >= 20);
		assertEquals(126, Phone.gameScreen());
		Phone.key(Phone.SELECT);
		Phone.waitState(5);
	}

	@Test
	public void interruptionPausesTheGameAndResumeRedrawsTheSameCanvas() throws Exception {
		play(0, 0);
		Object midlet = Phone.get("GloftSVP", "midlet");
		// Cleared first, so only startApp can set it again.
		Phone.set("GameCanvas", "needRedraw", false);
		Phone.call("GloftSVP", midlet, "pauseApp");
		assertTrue(flag("refreshRequested"));
		Phone.call("GloftSVP", midlet, "startApp");
		assertFalse(flag("refreshRequested"));
		assertTrue(flag("needRedraw"));
		// Resuming keeps the first canvas and makes no new one.
		assertSame(Phone.canvas, Phone.field("GloftSVP", "canvas").get(midlet));
		assertSame(Phone.canvas, org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());

		// hideNotify marks the game dirty, which opens the pause menu and remembers screen 100.
		Phone.call("GameCanvas", Phone.canvas, "hideNotify");
		assertTrue((Boolean) Phone.sget("dirty"));
		Phone.waitScreen(90);
		assertEquals(100, Phone.snum("pausedScreen"));
		assertEquals(5, Phone.snum("pauseMenuType"));
	}

	@Test
	public void changeMachineRefundsTheStakeAndLeavingAChallengeAsksFirstAndLosesIt() throws Exception {
		play(0, 0);
		pause();
		Phone.sset("credits", 100);
		// An active challenge holding 30 in stats[10] makes leaving ask first, with text 198.
		Phone.sset("challengeState", 1);
		Phone.sset("challengeType", 1);
		((int[]) Phone.sget("stats"))[10] = 30;
		choose(CHANGE);
		Phone.waitState(13);
		assertEquals(198, Phone.num("GameCanvas", "confirmText"));
		// SELECT on the default answer stays, so the challenge and credits are unchanged.
		Phone.key(Phone.SELECT);
		Phone.waitScreen(90);
		assertEquals(1, Phone.snum("challengeState"));
		assertEquals(100, credits());
		menuReady();
		choose(CHANGE);
		Phone.waitState(13);
		// LEFT then SELECT confirms: state 8 follows and the 30 in stats[10] is lost, 100 - 30 =
		// 70.
		Phone.keys(Phone.LEFT, Phone.SELECT);
		Phone.waitState(8);
		menuReady();
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(70, credits());
		assertEquals(0, Phone.snum("challengeState"));

		frames(2);
		// With no challenge, changing machine goes straight to state 8 and refunds the 2 staked:
		// 68 + 2 = 70.
		Phone.sset("bet", 2);
		Phone.sset("currentBet", 2);
		Phone.sset("credits", 68);
		pause();
		choose(CHANGE);
		Phone.waitState(8);
		menuReady();
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(70, credits());
	}

	@Test
	public void progressRecordRestoresTheSavedGameButKeepsTheChallengeWhenBackToTheMachineList() throws Exception {
		play(2, 2);
		pause();
		boolean[] bought = (boolean[]) Phone.sget("purchased");
		int[] stats = (int[]) Phone.sget("stats");
		Phone.sset("credits", 1234);
		Phone.sset("challengeType", 3);
		Phone.sset("challengeState", 1);
		Phone.sset("spinCount", 17);
		bought[1] = true;
		stats[10] = 25;
		// Saves with true, sets every value to something else, then loads with false; all of them
		// must come back.
		Phone.call("GameCanvas", null, "accessProgressRecord", true);
		Phone.sset("credits", 1);
		Phone.sset("challengeType", 0);
		Phone.sset("challengeState", 0);
		Phone.sset("spinCount", 0);
		bought[1] = false;
		stats[10] = 0;
		Phone.call("GameCanvas", null, "accessProgressRecord", false);
		assertEquals(1234, credits());
		assertEquals(3, Phone.snum("challengeType"));
		assertEquals(1, Phone.snum("challengeState"));
		assertEquals(17, Phone.snum("spinCount"));
		assertTrue(bought[1]);
		assertEquals(25, stats[10]);

		Phone.sset("credits", 1);
		Phone.sset("challengeState", 0);
		// With returnState 8 the load restores the credits but not the challenge, so
		// challengeState stays 0.
		Phone.set("GameCanvas", "returnState", 8);
		Phone.call("GameCanvas", null, "accessProgressRecord", false);
		assertEquals(1234, credits());
		assertEquals(0, Phone.snum("challengeState"));
	}

	@Test
	public void quittingWhenPausedDuringTheCountUpCreditsTheWholeWin() throws Exception {
		play(0, 0);
		Phone.sset("credits", 100);
		// A win of 40 with a very long winDuration is still counting up when the pause comes;
		// saving credits all of it, 100 + 40 = 140, and clears the bet.
		Phone.sset("winAmount", 40);
		Phone.sset("winDuration", 100000L);
		Phone.call("GameScreen", Phone.screen(), "setScreen", 107);
		Phone.waitScreen(107);
		frames(3);
		Phone.call("GameCanvas", Phone.canvas, "hideNotify");
		Phone.waitScreen(90);
		assertEquals(107, Phone.snum("pausedScreen"));
		menuReady();
		choose(SAVE);
		Phone.waitScreen(128);
		frames(2);
		assertEquals(140, credits());
		assertEquals(0, Phone.snum("bet"));
	}

	@Test
	public void pauseMenuWithoutTheMachineLeadsBackToTheSlots() throws Exception {
		play(0, 0);
		// STAR leaves the machine for screen 118, where the pause menu is type 6.
		Phone.key(Phone.STAR);
		Phone.waitScreen(118);
		pause();
		assertEquals(6, Phone.snum("pauseMenuType"));
		choose(BACK_TO_SLOTS);
		Phone.waitScreen(100);

		frames(2);
		// SOFT_LEFT opens the shop with the machine hidden, and back to slots from there shows the
		// machine again.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("the shop", () -> Phone.gameScreen() == 100 && !(Boolean) Phone.sget("machineShown"));
		pause();
		assertEquals(6, Phone.snum("pauseMenuType"));
		choose(BACK_TO_SLOTS);
		Phone.waitFor("the machine", () -> Phone.gameScreen() == 100 && (Boolean) Phone.sget("machineShown"));
	}

	@Test
	public void gameOverAndSavedScreensAreNotPaused() throws Exception {
		play(0, 0);
		// Zero credits with dirty set lead to game over, screen 126.
		Phone.sset("credits", 0);
		Phone.sset("dirty", true);
		Phone.waitScreen(126);
		// On screens 126 and 128, hideNotify and SOFT_RIGHT leave the screen as it is.
		Phone.call("GameCanvas", Phone.canvas, "hideNotify");
		Phone.key(Phone.SOFT_RIGHT);
		frames(3);
		assertEquals(126, Phone.gameScreen());

		Phone.call("GameScreen", Phone.screen(), "setScreen", 128);
		Phone.waitScreen(128);
		Phone.call("GameCanvas", Phone.canvas, "hideNotify");
		Phone.key(Phone.SOFT_RIGHT);
		frames(3);
		assertEquals(128, Phone.gameScreen());
	}
}
