/*
 * Drives the challenge feature: a game runs on girl 0 and machine 0 with 1000 credits, a challenge
 * type is forced by setting challengeType, and the tests check the offer screens (110 and 111),
 * the fee, spin counting and how each outcome sets challengeState, stats and credits once the
 * closing popup (112) is dismissed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChallengeTest {
	static int[] stats() throws Exception {
		return (int[]) Phone.sget("stats");
	}

	static void play() throws Exception {
		Phone.toMainMenu();
		Phone.set("GameCanvas", "selectedGirl", 0);
		Phone.set("GameCanvas", "selectedMachine", 0);
		Phone.set("GameCanvas", "selectionSaved", true);
		Phone.call("GameCanvas", null, "setState", 6);
		Phone.waitFor("the machine", () -> Phone.gameScreen() == 100 && (Boolean) Phone.sget("machineShown"));
		Phone.sset("credits", 1000);
	}

	static void offer(int type) throws Exception {
		Phone.sset("challengeType", type);
		Phone.waitScreen(110);
		// Waits 6 ticks so the offer screen takes keys.
		Phone.waitFor("keys taken", () -> Phone.snum("tick") >= 6);
	}

	static void settle() throws Exception {
		// For popup type 8 the wait lasts until popupDone; any other type is ready as soon as
		// screen 112 shows.
		Phone.waitFor("the closing popup", () -> Phone.gameScreen() == 112 && ((Boolean) Phone.sget("popupDone") || Phone.snum("popupType") != 8));
		Phone.key(Phone.SELECT);
		Phone.waitFor("play", () -> Phone.gameScreen() == 100 && Phone.snum("challengeType") == 0);
	}

	@Test
	public void acceptedChallengeTakesItsFeeCountsSpinsAndSettles() throws Exception {
		Phone.toMainMenu();
		Phone.key(Phone.SELECT);
		Phone.waitFor("the machine", () -> Phone.gameScreen() == 100 && (Boolean) Phone.sget("machineShown"));
		Phone.sset("credits", 1000);
		offer(8);
		Phone.keys(Phone.RIGHT, Phone.SELECT);
		Phone.waitScreen(111);
		Phone.keys(Phone.SELECT, Phone.SELECT);
		assertEquals(4, Phone.snum("challengeStep"));
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(1, Phone.snum("challengeState"));
		// The fee, stats[9], is taken from the credits on acceptance.
		assertEquals(1000 - stats()[9], Phone.snum("credits"));
		Phone.sset("popupTimer", 48);
		Phone.waitFor("the panel's counts", () -> Phone.snum("panelMode") == 3);
		// One spin left in stats[5], no previous win and rigChance 100 make the next spin, started
		// by key 49 ('1'), close the challenge.
		stats()[5] = 1;
		Phone.sset("lastWin", 0);
		Phone.sset("rigChance", 100);
		Phone.key(49);
		Phone.waitScreen(112);
		// The spin used up stats[5] and its win went into stats[10].
		assertEquals(0, stats()[5]);
		assertTrue(stats()[10] > 0);
		assertEquals(Phone.snum("lastWin"), stats()[10]);
		int credits = Phone.snum("credits");
		settle();
		// Settling pays stats[10] on top of the credits.
		assertEquals(credits + stats()[10], Phone.snum("credits"));
	}

	@Test
	public void decliningLeavesNoChallengeAndNoFee() throws Exception {
		play();
		offer(5);
		Phone.key(Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(0, Phone.snum("challengeType"));
		offer(5);
		Phone.keys(Phone.RIGHT, Phone.SELECT);
		Phone.waitScreen(111);
		Phone.keys(Phone.SELECT, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
		Phone.waitScreen(100);
		assertEquals(0, Phone.snum("challengeState"));
		assertEquals(0, Phone.snum("challengeType"));
		assertEquals(1000, Phone.snum("credits"));
	}

	@Test
	public void outcomesSettlePerTypeGroup() throws Exception {
		play();
		// type, state expected, credit change, then stats index/value pairs
		int[][] cases = {
			{1, 2, 40, 5, 2, 8, 0, 10, 40},
			{1, 3, -40, 5, 0, 8, 1, 10, 40},
			{1, 3, 0, 5, 2, 8, 0, 10, 0},
			{4, 2, 200, 5, 0, 12, 0, 11, 1, 13, 200, 10, 0},
			{4, 3, -30, 5, 3, 12, 1, 11, 1, 10, 30},
			{5, 2, 300, 8, 2, 7, 2, 13, 300},
			{5, 3, 0, 8, 0, 7, 1},
			{6, 2, 200, 5, 2, 13, 100},
			{8, 2, 40, 5, 0, 10, 40, 9, 60},
			{8, 3, 30, 5, 0, 10, 30, 9, 60},
		};
		// Each case seeds stats, reopens an active challenge of its type and calls updateOutcome
		// directly; credits go back to 1000 after each.
		for (int[] c : cases) {
			for (int i = 3; i < c.length; i += 2)
				stats()[c[i]] = c[i + 1];
			Phone.sset("challengeHit", false);
			Phone.sset("panelMode", 2);
			Phone.sset("challengeState", 1);
			Phone.sset("challengeType", c[0]);
			Phone.call("GameScreen", Phone.screen(), "updateOutcome");
			Phone.waitScreen(112);
			assertEquals(java.util.Arrays.toString(c), c[1], Phone.snum("challengeState"));
			settle();
			assertEquals(java.util.Arrays.toString(c), 1000 + c[2], Phone.snum("credits"));
			Phone.sset("credits", 1000);
		}
	}

	@Test
	public void caseThreeNeverNeedsMoreWinsThanSpins() throws Exception {
		play();
		for (int i = 0; i < 2000; i++) {
			Phone.call("GameScreen", Phone.screen(), "initChallenge", 3);
			// stats[11] must stay between 3 and the spin count stats[4] in all 2000 calls.
			assertTrue(stats()[11] >= 3 && stats()[11] <= stats()[4]);
		}
	}
}
