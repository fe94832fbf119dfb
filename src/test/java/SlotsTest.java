/*
 * Scripts the game's randomness by putting Dice in GameScreen.random; Dice answers nextInt for
 * each calling method, found by walking the stack. The tests then play machine 0 with keys and
 * follow each spin by polling the screen numbers into a Spin record. park and unpark stop and
 * restart the drawing, so calcPayout, findPayId, updateBoard and evaluateSpin can be called
 * directly on the live GameScreen. frames waits on GameCanvas.frameStart to let whole loop frames
 * pass.
 */
import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The slots (screens 100, 105..107, 115, 127) and pay table (118), then their rules, partly parked. */
public class SlotsTest {
	/**
	 * The ASCII codes of '1' and '3', sent as key codes.
	 */
	static final int SPIN = '1', MAX_BET = '3';

	static Dice dice;

	/** GameScreen.random; randomInt(min, max) is min + |nextInt()| % (max - min), scripted per caller. */
	static final class Dice extends Random {
		/**
		 * Queued values for a caller are used first, then that caller's fixed value, then a real
		 * random number.
		 */
		final Map<String, ArrayDeque<Integer>> queued = new HashMap<>();
		final Map<String, Integer> fixed = new HashMap<>();

		/**
		 * Synchronized with nextInt, because the game thread draws while the test queues values.
		 */
		synchronized void queue(String caller, int... values) {
			for (int v : values)
				queued.computeIfAbsent(caller, c -> new ArrayDeque<>()).add(v);
		}

		@Override
		public synchronized int nextInt() {
			// The caller is the method one frame below GameScreen.randomInt on the stack. When
			// randomInt is not on the stack, the lookup matches no scripted entry and a real
			// random number is returned.
			String caller = "";
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			for (int i = 0; i < stack.length - 1 && caller.isEmpty(); i++)
				if (stack[i].getClassName().equals("GameScreen") && stack[i].getMethodName().equals("randomInt"))
					caller = stack[i + 1].getMethodName();
			// An emptied queue polls null, so its caller falls back to the fixed value.
			Integer v = queued.containsKey(caller) ? queued.get(caller).poll() : null;
			v = v != null ? v : fixed.get(caller);
			return v != null ? v : super.nextInt();
		}
	}

	/** Machine 0 (one line, holds), with roll 98, reels at their strips' top (1 2 2, a loss), no challenge. */
	static void toMachine0(int firstJackpotDraw) throws Exception {
		Phone.toMainMenu();
		dice = new Dice();
		// Fixed values apply on every draw by that method: updateBoard's 0 stops the reels at
		// their strips' top, and render's 98 is the roll. loadStep's first draw schedules the
		// first jackpot: 49 gives 200 + 49 = 249 spins ahead.
		dice.fixed.put("render", 98);
		dice.fixed.put("updateBoard", 0);
		dice.fixed.put("drawReelStop", 98);
		dice.queue("loadStep", firstJackpotDraw);
		// Installed before Play is selected, so the loading draws already come from Dice.
		Phone.set("GameScreen", "random", dice);
		press(Phone.SELECT);
		Phone.waitFor("machine 0", () -> Phone.state() == 2 && Phone.gameScreen() == 100 && (Boolean) Phone.sget("machineShown")
				&& n("sliding") == 0 && n("tick") > 2);
		frames(2);
	}

	static int n(String field) throws Exception {
		return Phone.snum(field);
	}

	static int[][] board() throws Exception {
		return (int[][]) Phone.sget("reelGrid");
	}

	static boolean enabled(int button) throws Exception {
		return ((boolean[]) Phone.sget("betEnabled"))[button];
	}

	static boolean[] spins() throws Exception {
		return (boolean[]) Phone.sget("reelSpins");
	}

	static void frames(int k) throws Exception {
		for (int i = 0; i < k; i++) {
			// frameStart changes once per loop frame; waiting for a new value k times lets k
			// frames pass.
			long start = (Long) Phone.get("GameCanvas", "frameStart");
			Phone.waitFor("a frame", () -> (Long) Phone.get("GameCanvas", "frameStart") != start);
		}
	}

	static void press(int... codes) throws Exception {
		for (int code : codes) {
			Phone.key(code);
			frames(2);
		}
	}

	/** From the cursor's rest on max bet to bet one, pressed times times. */
	static void betOne(int times) throws Exception {
		press(Phone.LEFT);
		assertEquals(0, n("selectedButton"));
		// Each SELECT on bet one adds 1 to the bet and takes 1 credit, so 50 becomes 49 after one
		// press.
		for (int i = 0; i < times; i++)
			press(Phone.SELECT);
	}

	static final class Spin {
		/**
		 * screens is sorted and holds every screen seen; shown keeps each displayedWin sample on
		 * 107 in order; credits keeps the distinct credit values seen on 107; stake stays -1 until
		 * 106 appears.
		 */
		final Set<Integer> screens = new TreeSet<>();
		final List<Integer> shown = new ArrayList<>();
		final Set<Integer> credits = new TreeSet<>();
		int stake = -1, win;
		boolean jackpot, cut;
	}

	/** Follows a spin to screen 100; with cut, a key pressed during the count-up on 107. */
	static Spin spin(int key, boolean cut) throws Exception {
		int spins = n("spinCount");
		Spin s = new Spin();
		Phone.key(key);
		Phone.waitFor("the spin", () -> {
			int screen = Phone.gameScreen();
			s.screens.add(screen);
			if (screen == 106)
				s.stake = n("currentBet");
			if (screen == 107 || screen == 127) {
				s.win = Math.max(s.win, n("winAmount"));
				s.jackpot |= (Boolean) Phone.sget("jackpotWon");
			}
			if (screen == 107) {
				s.shown.add(n("displayedWin"));
				s.credits.add(n("credits"));
				if (cut && !s.cut && n("displayedWin") > 0) {
					s.cut = true;
					// keyPressed is called directly, because Phone.key would wait for the loop and
					// sleep 150 ms inside this poll.
					Phone.call("GameCanvas", Phone.canvas, "keyPressed", Phone.SELECT);
				}
			}
			// Requiring 106 and the incremented spinCount keeps the wait from ending on the screen
			// 100 shown before the spin starts.
			return s.screens.contains(106) && n("spinCount") == spins + 1 && screen == 100;
		});
		frames(2);
		return s;
	}

	/** Unused state 99 stops the drawing, so GameScreen's methods can be called alone. */
	static void park() throws Exception {
		Phone.set("GameCanvas", "gameState", 99);
		frames(2);
	}

	static void unpark() throws Exception {
		Phone.set("GameCanvas", "gameState", 2);
		frames(2);
	}

	static int calcPayout(int payId) throws Exception {
		// payId is passed as a short to match the parameter, and findPayId's result comes back as
		// a Short.
		return (Integer) Phone.call("GameScreen", Phone.screen(), "calcPayout", (short) payId);
	}

	static int findPayId(int left, int middle, int right) throws Exception {
		return (Short) Phone.call("GameScreen", Phone.screen(), "findPayId", left, middle, right);
	}

	/** updateBoard with the given draws first (then 0s); the middle line it leaves. */
	static int[] updateBoard(int... draws) throws Exception {
		// The draws are queued before the call; once they are used up, updateBoard's fixed 0
		// applies again.
		dice.queue("updateBoard", draws);
		Phone.call("GameScreen", Phone.screen(), "updateBoard");
		return board()[1];
	}

	// Job 8: the slots.

	@Test
	public void betOneToMaxThenSpinsALossAndAWinCountedUpOn107() throws Exception {
		toMachine0(0);
		assertEquals(50, n("credits"));
		assertFalse("nothing to spin without a bet", enabled(2));
		betOne(1);
		assertEquals(1, n("bet"));
		assertEquals(1, n("lines"));
		assertEquals(49, n("credits"));
		press(Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT);
		assertEquals(5, n("bet"));
		assertEquals(45, n("credits"));
		assertEquals("at max bet the cursor moves to spin", 2, n("selectedButton"));
		assertFalse(enabled(0));

		Spin s = spin(SPIN, false);
		assertEquals(5, s.stake);
		assertFalse(s.screens.contains(107));
		assertArrayEquals(new int[] {1, 2, 2}, board()[1]);
		assertEquals("a loss costs the bet", 45, n("credits"));
		assertEquals(1, n("losingSpins"));
		assertEquals(0, n("bet"));

		dice.queue("updateBoard", 5, 2, 1); // middle line 5 5 5: 3 × 10² × 1 × 1 below max bet
		s = spin(SPIN, true);
		// The bet is 0 after the first spin, so the spin key bets one before spinning: stake 1 and
		// credits 45 to 44.
		assertEquals("the spin key bets one", 1, s.stake);
		assertEquals(300, s.win);
		assertFalse(s.jackpot);
		assertTrue("counted up: " + s.shown, s.shown.stream().anyMatch(w -> w > 0 && w < 300));
		assertEquals("a key ends the count 500 ms later, at the whole win", 300, (int) s.shown.get(s.shown.size() - 1));
		// Only 44 appears while on 107, because credits rise only after the count-up, to 44 + 300.
		assertEquals("credits wait for the count", "[44]", s.credits.toString());
		assertEquals(44 + 300, n("credits"));
		assertEquals(0, n("losingSpins"));
	}

	@Test
	public void holdsKeepTheirReelsAtDoubleStakeEachAndTheNudgeOn127() throws Exception {
		toMachine0(0);
		betOne(3);
		// UP goes to the hold buttons; SELECT holds reel 0, and RIGHT then SELECT holds reel 1.
		// Each hold doubles currentBet (3 to 6 to 12) and takes the difference from credits (47 to
		// 44 to 38).
		press(Phone.UP, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
		assertArrayEquals(new boolean[] {false, false, true}, spins());
		assertEquals("two holds: 4 × the bet", 12, n("currentBet"));
		assertEquals(38, n("credits"));
		dice.queue("updateBoard", 4, 4, 12);
		Spin s = spin(SPIN, false);
		assertEquals(12, s.stake);
		// Reels 0 and 1 keep their columns; reel 2 stops at strip entry 12.
		assertArrayEquals("reels 0 and 1 kept, reel 2 from entry 12", new int[][] {{1, 0, 2}, {1, 2, 1}, {3, 3, 4}}, board());
		assertEquals(38, n("credits"));
		assertArrayEquals(new boolean[] {true, true, true}, spins());

		betOne(1);
		assertFalse("no holds right after a held spin", enabled(3));
		// Reel 2 stops with 0 on top, middle line 5 3 1 wins nothing, roll 10 < 50: the nudge.
		dice.queue("updateBoard", 5, 5, 5);
		// A roll of 10 is below 50, which together with reel 2's 0 on top and no middle-line win
		// brings in the nudge.
		dice.queue("render", 10);
		s = spin(SPIN, false);
		assertTrue("screens " + s.screens, s.screens.contains(127) && s.screens.contains(107));
		assertArrayEquals(new int[][] {{1, 0, 2}, {5, 3, 0}, {1, 4, 1}}, board());
		assertEquals("the old bottom symbol", 2, n("nextReelSymbol"));
		assertEquals("pay id 0 on one line returns the bet", 1, s.win);
		assertEquals(38, n("credits"));
	}

	@Test
	public void maxBetKeyAutoBetsToMaxAndTheDueJackpotIsPaid() throws Exception {
		toMachine0(49);
		assertEquals("the first jackpot 249 spins ahead", 249, n("jackpotSpin"));
		assertEquals("3 × 10² × 5 × 5", 7500, n("jackpot"));
		betOne(2);
		// jackpotSpin 1 makes the jackpot due on this spin; calcPayout's queued draw of 50 gives
		// 200 + 50 % 50 = 200 as the next gap.
		Phone.sset("jackpotSpin", 1);
		dice.queue("calcPayout", 50);
		// From bet 2, MAX_BET raises the bet to 5 before spinning, so the stake is 5 and credits
		// are 50 - 5 = 45.
		Spin s = spin(MAX_BET, true);
		assertEquals(5, s.stake);
		assertArrayEquals(new int[] {5, 5, 5}, board()[1]);
		assertTrue(s.jackpot);
		assertEquals(7500, s.win);
		assertEquals("[45]", s.credits.toString());
		assertEquals(45 + 7500, n("credits"));
		assertEquals(0, n("autoBetsLeft"));
		assertEquals("the next jackpot 200 spins on", 1 + 200, n("jackpotSpin"));
	}

	// Job 9: the pay table.

	@Test
	public void payTableSelectsTheBetRowScrollsAndGoesBack() throws Exception {
		toMachine0(0);
		betOne(1);
		press(Phone.STAR);
		Phone.waitScreen(118);
		frames(2);
		// The table opens on the row of the current bet, here 1.
		assertEquals(1, n("selectedRow"));
		press(Phone.LEFT);
		assertEquals("left wraps from 1 to maxBet", 5, n("selectedRow"));
		press(Phone.LEFT, Phone.RIGHT, Phone.RIGHT);
		assertEquals("right wraps from maxBet to 1", 1, n("selectedRow"));
		press(Phone.RIGHT);
		assertEquals(2, n("selectedRow"));
		press(Phone.DOWN, Phone.UP, Phone.UP, Phone.DOWN);
		assertEquals(1, n("scrollIndex"));
		// 6 is set as the position to check; DOWN leaves it there.
		Phone.sset("scrollIndex", 6);
		press(Phone.DOWN);
		assertEquals("no scrolling past the end", 6, n("scrollIndex"));

		press(Phone.STAR);
		Phone.waitScreen(100);
		assertEquals(1, n("bet"));
		assertEquals(49, n("credits"));
		frames(2);
		press(Phone.STAR);
		Phone.waitScreen(118);
		frames(2);
		assertEquals("opened again, the table starts over", 1, n("selectedRow"));
		assertEquals(0, n("scrollIndex"));
		press(Phone.SOFT_LEFT);
		Phone.waitScreen(100);
	}

	// Rules.

	@Test
	public void payoutsPerPayIdAndBetAndTheFirstMatchingLineWithItsMinimumBet() throws Exception {
		toMachine0(0);
		park();
		Phone.sset("roll", 98);
		Phone.sset("lines", (short) 1);
		Phone.sset("bet", 3);
		assertEquals("pay id 0 on one line: the bet", 3, calcPayout(0));
		assertEquals("3 × 2² × 3 × 3", 108, calcPayout(2));
		Phone.sset("bet", 4);
		assertEquals("pay id 8 below max bet", 4800, calcPayout(8));
		assertFalse((Boolean) Phone.sget("jackpotWon"));
		Phone.sset("jackpot", 12345L);
		Phone.sset("bet", 5);
		assertEquals(12345, calcPayout(8));
		assertTrue((Boolean) Phone.sget("jackpotWon"));
		Phone.sset("jackpotWon", false);
		Phone.sset("lines", (short) 0);
		assertEquals("not all lines played: no jackpot", 7500, calcPayout(8));
		assertFalse((Boolean) Phone.sget("jackpotWon"));
		Phone.sset("maxLines", (short) 5);
		Phone.sset("bet", 7);
		assertEquals("pay id 0 on many lines: 3 × 1 × 7 × 5", 105, calcPayout(0));
		assertEquals("3 × 2² × 7 × 5", 420, calcPayout(2));
		Phone.sset("maxLines", (short) 1);

		Phone.sset("bet", 1);
		// Each row is left, middle and right symbols with the pay id expected; -1 means no match.
		int[][] lines = {{5, 5, 5, 8}, {0, 0, 0, 3}, {3, 4, 5, 2}, {0, 0, 4, 1}, {0, 1, 2, 0}, {5, 3, 0, 0}, {1, 2, 2, -1}};
		for (int[] line : lines)
			assertEquals(line[0] + " " + line[1] + " " + line[2], line[3], findPayId(line[0], line[1], line[2]));
		int[][] payTable = (int[][]) Phone.sget("payTable");
		payTable[3][1] = 2;
		assertEquals("below the first match's minimum bet, no later row", -1, findPayId(0, 0, 0));
		Phone.sset("bet", 2);
		assertEquals(3, findPayId(0, 0, 0));
		// Restored because payTable is the live array the game itself uses.
		payTable[3][1] = 1;

		// The nudge needs 0 on top of reel 2, roll < 50 and no win on the middle line.
		int[][] g = board();
		// Each case gives the roll, the middle line's left symbol and the expected reel-2 middle
		// symbol. The first two cases each break one nudge condition and keep 1; only the third,
		// with roll 49 and middle 5 3 1, gets 0 nudged in.
		for (int[] c : new int[][] {{50, 5, 1}, {49, 0, 1}, {49, 5, 0}}) {
			Phone.sset("roll", c[0]);
			g[0][2] = 0;
			g[1] = new int[] {c[1], 3, 1};
			Phone.call("GameScreen", Phone.screen(), "evaluateSpin");
			assertEquals("roll " + c[0] + ", middle " + c[1] + " 3 1", c[2], g[1][2]);
		}
	}

	@Test
	public void holdsNeedCreditsReturnTheirStakeWhenReleasedAndStopAtTwo() throws Exception {
		toMachine0(0);
		betOne(3);
		// 3 credits pay for exactly one hold (currentBet 3 to 6); a second hold would cost 6.
		Phone.sset("credits", 3);
		press(Phone.UP, Phone.SELECT);
		assertEquals(6, n("currentBet"));
		assertEquals(0, n("credits"));
		assertFalse("a second hold costs 6 more", enabled(4));
		press(Phone.SELECT);
		assertArrayEquals(new boolean[] {true, true, true}, spins());
		assertEquals("a release returns its stake", 3, n("currentBet"));
		assertEquals(3, n("credits"));

		Phone.sset("credits", 50);
		// SELECT holds reel 0 again, RIGHT and SELECT hold reel 1: 3 to 6 to 12, credits 50 to 47
		// to 41. The last RIGHT lands on the disabled third hold, so the final SELECT changes
		// nothing.
		press(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.RIGHT);
		assertEquals(12, n("currentBet"));
		assertEquals(41, n("credits"));
		assertFalse("no third hold", enabled(5));
		press(Phone.SELECT);
		assertArrayEquals(new boolean[] {false, false, true}, spins());
		assertEquals(41, n("credits"));
	}

	@Test
	public void forcedWinChanceRisesWithinRigRangeAndJackpotIsScheduled200To249Ahead() throws Exception {
		toMachine0(0);
		int[][] losses = {{4, 0, 0}, {5, 0, 5}, {14, 10, 50}}; // rigRange 5..15: losses, rigChance before, after
		for (int[] loss : losses) {
			park();
			Phone.sset("losingSpins", loss[0]);
			Phone.sset("rigChance", loss[1]);
			// Setting screen 115 while parked lets the loop run it after unpark, which counts one
			// more losing spin and updates rigChance.
			Phone.call("GameScreen", Phone.screen(), "setScreen", 115);
			unpark();
			assertEquals(loss[0] + 1, n("losingSpins"));
			assertEquals("after loss " + (loss[0] + 1), loss[2], n("rigChance"));
		}

		park();
		Phone.sset("lines", (short) 1);
		Phone.sset("holdCount", 0);
		Phone.sset("spinCount", 10);
		Phone.sset("jackpotSpin", 11);
		Phone.sset("bet", 5);
		Phone.sset("rigChance", 30);
		Phone.sset("roll", 30);
		// updateBoard forces a winning line only when roll is below rigChance and no reel is held;
		// otherwise the fixed 0 draws leave 1 2 2.
		assertArrayEquals("roll not below rigChance, jackpot not due", new int[] {1, 2, 2}, updateBoard());
		Phone.sset("roll", 29);
		Phone.sset("bet", 1);
		assertArrayEquals("draw 99: pay id 7's line", new int[] {4, 4, 4}, updateBoard(0, 0, 0, 99));
		Phone.sset("holdCount", 1);
		assertArrayEquals("never with a reel held", new int[] {1, 2, 2}, updateBoard());
		Phone.sset("holdCount", 0);
		Phone.sset("roll", 98);
		Phone.sset("jackpotSpin", 10);
		Phone.sset("bet", 4);
		// A due jackpot (jackpotSpin equal to spinCount, 10) forces 5 5 5 only at max bet 5.
		assertArrayEquals("due below max bet", new int[] {1, 2, 2}, updateBoard());
		Phone.sset("bet", 5);
		assertArrayEquals("due at max bet", new int[] {5, 5, 5}, updateBoard(3, 8, 12));

		// Each payout of pay id 8 schedules the next jackpot at spinCount + 200 + draw % 50: a
		// draw of 50 gives 210 and a draw of 49 gives 259.
		dice.queue("calcPayout", 50, 49);
		calcPayout(8);
		assertEquals(10 + 200, n("jackpotSpin"));
		calcPayout(8);
		assertEquals(10 + 249, n("jackpotSpin"));
	}
}
