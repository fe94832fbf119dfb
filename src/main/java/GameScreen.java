/*
 * Runs the slot machine and picture shop screens on a 128 by 116 area. loadStep builds the level
 * data and sprites in eight ordered steps. After that, render is called once per frame and
 * dispatches on currentScreen, a state number whose handler draws, reads canvas.currentKey and
 * moves on through setScreen, which zeroes tick before render increments it. A spin goes from
 * applyAction into the lead-in state, then the reel state (updateBoard, drawReelStop,
 * evaluateSpin), then the win count-up, the loss state or the third-reel nudge, and then back to
 * play. Most drawing starts from bufferImage, the girl picture with the current item overlay. Text
 * is built in the shared textBuffer by fillTemplate and wrapText, so each fill overwrites the last
 * one.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {
	/**
	 * Shared game canvas through which keys, texts, fonts, sound and save records are reached; it
	 * must be set before loadStep or render runs.
	 */
	static GameCanvas canvas;
	/**
	 * Top-left of the cursor sprite as last painted by drawCursor or drawChoice; eraseCursor
	 * repaints a clip anchored here, so these must follow every cursor move.
	 */
	static int cursorX;
	static int cursorY;
	/**
	 * Frames left in which eraseCursor repaints only machine parts or the buffer; applyAction sets
	 * it to 2, moveSelection to 1, and eraseCursor counts it down.
	 */
	private int redrawCount;
	/**
	 * sceneImage holds only the girl picture; flushBuffer copies it into bufferImage and adds the
	 * item overlay, and most redraws start by blitting bufferImage.
	 */
	static Image sceneImage = null;
	static Image bufferImage = null;
	static Graphics bufferGraphics = null;
	/**
	 * Number pairs shown by the challenge intro pages: page s of screen 111 formats entries 2(s-1)
	 * and 2(s-1)+1 into its text.
	 */
	private int[] challengeValues = new int[6];
	public int machineX;
	private int machineY;
	/**
	 * Highest pay id won on the last spin, or -1; screen 107 picks its sound by comparing it with
	 * the top three ids of payTable.
	 */
	private short bestWin = -1;
	public boolean pendingRepaint;
	boolean reelsSpinning;
	/**
	 * Menu type passed to the canvas menu: 5 while the machine is on screen, 6 when it is hidden
	 * or the bet table was open.
	 */
	private int pauseMenuType;
	int unlockedGirl = -1;
	int unlockedMachine = -1;
	/**
	 * Cursor position used for button 30, read from the girl record; eraseCursor also treats a
	 * cursor x left of it as lying over the machine.
	 */
	int altCursorX;
	int altCursorY;
	int availableItems;
	/**
	 * Right edge that speech bubbles align to and the y of their tail, both from the girl record.
	 */
	int bubbleRight;
	int bubbleTailY;
	int[] itemByOrder;
	int lastWin;
	/**
	 * Three 16-bit win amounts from the level data; chooseBonusText compares lastWin with them to
	 * pick the banner tier and coin height.
	 */
	int[] winThresholds;
	/**
	 * losingSpins counts losses since the last paid win, and screen 115 raises rigChance from it;
	 * updateBoard forces a winning line when roll is below rigChance. Both are reset when a win is
	 * paid in screen 107.
	 */
	int losingSpins;
	int rigChance;
	int unlockStep;
	boolean[] lineWon = new boolean[5];
	/**
	 * Auto-bet bookkeeping: applyAction(1) stores the steps left to maxBet in autoBetsLeft and
	 * autoBetTotal, and screen 100 spends one step per frame while keys are ignored; the click
	 * sound only plays while the two are equal and autoSpin is off.
	 */
	static int autoBetTotal = 0;
	static boolean autoSpin = false;
	static int autoBetsLeft;
	/**
	 * winTimer advances 150 per frame in screen 107; winDuration is the total length of the
	 * count-up, whose last 1000 show the final amount.
	 */
	long winTimer;
	long winDuration;
	/**
	 * spinCount at or after which a max-bet spin is steered to the jackpot pay id; it is set 200
	 * to 249 spins ahead at start and after each jackpot.
	 */
	int jackpotSpin;
	/**
	 * Third-reel strip symbol just above the visible window, used by the nudge in evaluateSpin and
	 * drawn sliding in by screen 127; -1 after a spin without a nudge.
	 */
	int nextReelSymbol;
	/**
	 * Counters shared by the challenge logic and comments, allocated in loadStep step 1 with [2]
	 * and [3] starting at 1: [2] counts offers and [3] acceptances, and their ratio scales jackpot
	 * growth in screen 106, where [2] is a divisor.
	 */
	int[] stats;
	/**
	 * Two loss counts from the level data: past rigRange[0] losses rigChance rises evenly, and
	 * from rigRange[1] losses on it is 50.
	 */
	int[] rigRange;
	/**
	 * Confirmed purchases; drawShopHint reads lastItem - purchasedCount == 1 as only one item
	 * left.
	 */
	int purchasedCount;
	/**
	 * When set, render paints the area white first and, after the current state's frame, records
	 * the resume data and opens the pause menu (screen 90).
	 */
	boolean pauseRequested;
	/**
	 * 256-byte shared text output in which texts end at byte 125; it is allocated in loadStep step
	 * 1, and drawDialog only wraps text once it exists.
	 */
	static byte[] textBuffer;
	/**
	 * First frame in sprites[4] of the button and payline lights; item i uses frame base + 2i when
	 * lit and base + 2i + 1 when dim.
	 */
	public short buttonFrameBase;
	public short lineFrameBase;
	/**
	 * Icon frame numbers taken in order by the text drawing calls for each icon byte (124); screen
	 * 111 fills it with the challenge symbols that evaluateSpin checks for type 5.
	 */
	int[] iconArgs = new int[3];
	/**
	 * Random value 0..98 from randomInt(0, 99), drawn at the end of each spin and at some choices;
	 * it gates comments, the nudge and the forced win, and updateBoard sees the value left from
	 * the previous draw.
	 */
	int roll;
	/**
	 * Payout of each of the five lines, plus the wild bonus at index 5.
	 */
	int[] linePayouts = new int[6];
	/**
	 * Streak counters read by pickComment, which resets each one when it triggers its comment.
	 */
	int minBetStreak;
	int maxBetStreak;
	int noWinStreak;
	int smallWinStreak;
	int purchaseComments;
	int spinCount;
	int totalBet;
	/**
	 * Progressive jackpot, held as a long because the growth step in screen 106 multiplies it by
	 * several factors before dividing.
	 */
	long jackpot;
	/**
	 * Win shown by the count-up in screen 107; it rises from 0 to winAmount and is the amount
	 * added to credits.
	 */
	int displayedWin;
	/**
	 * Index into canvas.texts of the speech bubble comment, 0 for none; pickComment only replaces
	 * ids below 94.
	 */
	int commentId;
	/**
	 * Static request for a full redraw; most states repaint from the buffer when it is set and
	 * then clear it, and drawDialog clears it after drawing its box.
	 */
	static boolean dirty;
	/**
	 * Frame counter for the top panel; in play states with a challenge panel every 50th frame
	 * swaps the panels, and the pause menu lowers it each frame.
	 */
	int popupTimer;
	/**
	 * Top panel content: 0 shop hint, 2 and 3 the two challenge panels; the popup animation swaps
	 * 2 and 3 and returns to 0 after popup type 8.
	 */
	int panelMode = 0;
	/**
	 * Per pay id: [0] multiplier in the payout formula, [1] minimum bet for findPayId, [2]
	 * cumulative percentage used by updateBoard to pick a forced win; all are 16-bit values.
	 */
	int[][] payTable;
	int lineTableSize;
	/**
	 * challengeType 0 means none and 1..8 select the rules in initChallenge and updateOutcome;
	 * challengeState is 0 none, 1 running, 2 won, 3 lost.
	 */
	int challengeType;
	int challengeState;
	boolean challengeHit;
	/**
	 * One-spin grid overrides set by keys 17 and 19 when canvas.secretUnlocked; updateBoard
	 * applies and clears them.
	 */
	boolean cheatJackpot;
	boolean cheatLines;
	boolean allPurchased;
	boolean jackpotWon;
	/**
	 * 1 right after applyAction changed the stake; the next render frame recomputes betEnabled and
	 * repaints the lights, and drawCursor lowers the cursor 4 pixels while it is set.
	 */
	short betChanged;
	/**
	 * Active paylines; applyAction raises it together with bet up to maxLines, and it goes back to
	 * 0 after each spin.
	 */
	short lines;
	/**
	 * Button under the cursor: 0 one bet step, 1 bet to max, 2 spin, 3..5 reel holds, 30 the extra
	 * position at altCursorX/Y, which applyAction turns into showing or hiding the machine.
	 */
	short selectedButton = 1;
	/**
	 * Held reels, at most 2; -1 means holding is blocked for the spin after a held spin (set in
	 * drawReelStop and screen 107).
	 */
	int holdCount;
	int credits;
	/**
	 * True while the machine is on screen; false shows the picture and shop. slideMachine flips it
	 * when a slide ends.
	 */
	boolean machineShown = true;
	/**
	 * State that the bet table or the pause menu returns to.
	 */
	int resumeScreen;
	/**
	 * Index of the last item; the item on display is lastItem - currentItemOffset, so offset 0
	 * points at the last item.
	 */
	int lastItem;
	int currentItemOffset;
	/**
	 * 1 while the machine slides in or out; slideMachine sets it back to 0.
	 */
	int sliding;
	int wildCount;
	/**
	 * Intro page 1..4 of screen 111, where 4 is the accept question.
	 */
	int challengeStep = 1;
	/**
	 * Credits at stake for the spin: bet, or bet times twice holdCount when reels are held; bet 3
	 * with one held reel stakes 6.
	 */
	int currentBet;
	/**
	 * Sum of the line and wild payouts of the last spin.
	 */
	int winAmount;
	int bet;
	/**
	 * Symbol counted as wild, negative for none; its bonus uses pay id wildSymbol + 1.
	 */
	int wildSymbol;
	/**
	 * Reel geometry from the machine origin: reel i is at x reelX + reelSpacing * i and row r at y
	 * reelY + r * symbolHeight.
	 */
	int reelX;
	int reelY;
	int symbolHeight;
	int reelSpacing;
	/**
	 * 1 enables the three reel hold buttons and their lights.
	 */
	short holdMode;
	short maxBet;
	short maxLines;
	/**
	 * Per button a row of four neighbour indices for moveSelection, negative where no move is
	 * possible; the last row serves position 30.
	 */
	short[][] buttonNav;
	/**
	 * Offsets on the machine of the five counters: bet, lines, win, stake and holds; a negative x
	 * hides that counter.
	 */
	short[][] counterPositions;
	/**
	 * Reel strips: symbolTable[i][reel] is entry i of that reel's strip, all three sharing one
	 * length.
	 */
	short[][] symbolTable;
	short[][] lineTable;
	/**
	 * Visible symbols as reelGrid[row][reel], row 0 at the top.
	 */
	int[][] reelGrid;
	/**
	 * Enabled flags of buttons 0..5 by index, set by updateBetEnabled from credits and the stake.
	 */
	boolean[] betEnabled = { true, true, true, true, true, true, true, true, true };
	static Random random = new Random(System.currentTimeMillis());
	/**
	 * false marks a held reel, which keeps its symbols in updateBoard and skips its spin
	 * animation.
	 */
	boolean[] reelSpins = { true, true, true };
	boolean[] purchased;
	boolean[] available;
	/**
	 * Sprites by index as used here: 0 bubble and banner pieces, 1 item overlays, 2 box corners
	 * and arrows, 3 cursor, 4 machine parts, 5 reel symbols, 6 digit font, 7 machine backdrop and
	 * table stripe.
	 */
	static Sprite[] sprites;
	int jackpotPayId;
	int itemCount;
	/**
	 * Per item two prerequisite item indices, negative for none; an item becomes available once
	 * both are purchased.
	 */
	short[][] itemPrerequisites;
	/**
	 * Display position of each item; itemByOrder, built in loadStep, is its inverse and gives the
	 * item at a position.
	 */
	int[] itemOrder;
	int[] itemPrices;
	int[] itemFlags;
	/**
	 * State left for the pause menu and its tick; screen 125 restores both.
	 */
	int pausedScreen;
	int pausedTick;
	/**
	 * Frames since the current state was entered; some states overwrite it to skip ahead or
	 * restart.
	 */
	int tick;
	static int currentScreen;
	/**
	 * Four colours for drawBox (fill, two inner edge shades, lower band), for highlighted
	 * (palette1) and plain (palette2) boxes.
	 */
	static int[] palette1 = { 16748078, 12147712, 16759155, 16758379 };
	static int[] palette2 = { 1349886, 32440, 7514879, 49646 };
	/**
	 * Rectangle of the last drawn speech bubble, reused by drawBackdrop, eraseCursor and the
	 * challenge choice buttons.
	 */
	private int bubbleX;
	private int bubbleY;
	private int bubbleWidth;
	private int bubbleHeight;
	/**
	 * Top panel slide state, set by setPopupType and stepped by animatePopup: popupY moves by
	 * popupSpeed toward popupTarget, and popupDone is true when no slide is running.
	 */
	private int popupType;
	private int popupY;
	private int popupSpeed;
	private int popupTarget;
	private boolean popupDone = true;
	/**
	 * Yes/no selection of the open dialog, and a flag that its buttons need repainting.
	 */
	static boolean choiceYes;
	static boolean choiceDirty;
	private int[][] lineIndexTable = { { 0, 0, 0 }, { 1, 1, 1 }, { 0, 0, 0 }, { 2, 2, 2 }, { 0, 1, 2 }, { 2, 1, 0 } };
	/**
	 * Bet table state: scrollIndex is the first of three shown rows, scrollMax the largest
	 * scrollIndex, scrollDirection which area to outline on repaint, selectedRow the bet level
	 * whose payouts are shown.
	 */
	private int scrollIndex = 0;
	private int scrollMax = 0;
	private int scrollDirection = 0;
	private int selectedRow = 1;
	/**
	 * Six corner points of the L-shaped bet table outline, in drawing order.
	 */
	private int[][] tableRect = { { 1, 37 }, { 65, 37 }, { 65, 20 }, { 126, 20 }, { 126, 95 }, { 1, 95 } };
	/**
	 * Inset colour of the bet table border for each machine.
	 */
	private int[] machineColors = { 16776960, 11386334, 16751665 };
	/**
	 * Per selectedMachine, rows of {symbol, symbol, symbol, pay id}. A negative first value marks a text
	 * row, where [1] > 0 is a count and [2] is the symbol shown with it.
	 */
	private int[][][] betTable = { { { 5, 5, 5, 8 }, { 4, 4, 4, 7 }, { 3, 3, 3, 6 }, { 2, 2, 2, 5 }, { 1, 1, 1, 4 }, { 0, 0, 0, 3 }, { -1, 0, 0, 2 }, { -1, 2, 0, 1 }, { -1, 1, 0, 0 } }, { { 4, 5, 6, 7 }, { 6, 6, 6, 6 }, { 3, 3, 3, 5 }, { 5, 5, 5, 4 }, { 2, 2, 2, 3 }, { 4, 4, 4, 2 }, { 1, 1, 1, 1 }, { -1, 2, 0, 0 } }, { { 7, 7, 7, 8 }, { 6, 6, 6, 7 }, { 5, 5, 5, 6 }, { 4, 4, 4, 5 }, { 3, 3, 3, 4 }, { 2, 2, 2, 3 }, { 1, 1, 1, 2 }, { 0, 0, 0, 1 }, { -1, 2, 0, 0 } } };
	private int[] symbolWidths = new int[3];
	/**
	 * Reel r bounces from tick reelStopTicks[r] and is done by reelStopTicks[r + 1]; all reels are
	 * released at tick 25.
	 */
	private int[] reelStopTicks = { 1, 10, 20, 25 };
	/**
	 * Vertical offsets for the five frames after a reel stops; offset 2 marks the reel as stopped
	 * in stoppedReels, and screen 127 reuses the table for its nudge.
	 */
	private int[] bounceOffsets = { -6, -3, -1, 2, 0 };
	/**
	 * Bit r is set once reel r has stopped; 7 means all three, which stops the spin sound.
	 */
	public static int stoppedReels = 0;
	/**
	 * Height the coin pile may rise to and the banner text id, both chosen by chooseBonusText.
	 */
	private int coinHeight;
	private int winTextId;

	/**
	 * Performs one numbered loading step; callers run steps 1 to 8 in order, because later steps
	 * use arrays, images and sprites made by earlier ones. A negative machine loads machine 0's
	 * data only to reach the girl record, skips the machine sprites and ends in the gallery start
	 * state 119.
	 */
	public final void loadStep(int machine, int girl, int step) {
		canvas.runGcAndSleep();
		switch (step) {
			case 1:
				try {
					if (machine >= 0) {
						loadLevelData(machine, girl);
					} else {
						loadLevelData(0, girl);
					}
				} catch (Exception e) {
				}

				// Builds the inverse of itemOrder: if item 4 has order 1, itemByOrder[1] = 4.
				lastItem = itemCount - 1;
				itemByOrder = new int[itemCount];
				for (int i = 0; i < itemCount; i++) {
					itemByOrder[itemOrder[i]] = i;
				}

				currentItemOffset = lastItem;
				allPurchased = false;
				textBuffer = new byte[256];
				reelGrid = new int[3][3];
				stats = new int[17];
				stats[2] = 1;
				stats[3] = 1;
				return;
			case 2: {
				Sprite girlSprite;
				(girlSprite = new Sprite()).load(canvas.loadResourceEntry("/girls" + girl, 0), 0);
				girlSprite.setBounds(0, 0, -1, -1);
				girlSprite.build();
				// The girl is painted into the fixed 128 by 116 scene with a vertical shift of -9
				// for girl 0 and -14 for the others.
				sceneImage = Image.createImage(128, 116);
				Graphics graphics = sceneImage.getGraphics();
				if (canvas.selectedGirl == 0) {
					girlSprite.paint(graphics, 0, 0, -9, 0, 0, 0);
				} else {
					girlSprite.paint(graphics, 0, 0, -14, 0, 0, 0);
				}

				bufferImage = Image.createImage(128, 116);
				return;
			}
			case 3:
				sprites[1] = new Sprite();
				sprites[1].load(canvas.loadResourceEntry("/girls" + girl, 1), 0);
				sprites[1].setBounds(0, 0, -1, -1);
				sprites[1].build();
				return;
			case 4:
				available = new boolean[lastItem + 1];
				purchased = new boolean[lastItem + 1];
				for (int i = 0; i <= lastItem; i++) {
					// Only items with no first prerequisite start out available. In gallery mode,
					// only those with a nonzero itemBought entry are counted.
					if (itemPrerequisites[i][0] == -1) {
						available[i] = true;
						if (!canvas.galleryMode || canvas.galleryMode && canvas.itemBought[girl][i] > 0) {
							availableItems++;
						}
					}
				}

				// flushBuffer reads available and purchased, so the buffer is first composed here,
				// after both arrays exist.
				bufferGraphics = bufferImage.getGraphics();
				flushBuffer();
				return;
			case 5:
				if (machine >= 0) {
					sprites[7] = new Sprite();
					sprites[7].load(canvas.loadResourceEntry("/machine" + machine, 0), 0);
					sprites[7].setBounds(0, 0, -1, -1);
					sprites[7].build();
					return;
				}
				break;
			case 6:
				if (machine >= 0) {
					sprites[5] = new Sprite();
					sprites[5].load(canvas.loadResourceEntry("/machine" + machine, 1), 0);
					sprites[5].setBounds(0, 0, -1, -1);
					sprites[5].build();
					return;
				}
				break;
			case 7:
				sprites[6] = new Sprite();
				sprites[6].load(canvas.loadResourceEntry("/interface", 4), 0);
				sprites[6].setBounds(0, 0, -1, -1);
				sprites[6].build();
				return;
			case 8:
				if (machine >= 0) {
					// A fresh machine gets 50 credits, no bet and a forced jackpot 200 to 249
					// spins away.
					machineY = 55;
					credits = 50;
					bet = 0;
					jackpotSpin = 200 + randomInt(0, 50);
				}

				if (machine >= 0) {
					// The jackpot seed equals the max-bet payout of the jackpot pay id: multiplier
					// squared times maxBet times min(maxBet, 5) times 3; multiplier 10 with maxBet
					// 5 gives 10 * 5 * 50 * 3 = 7500.
					jackpot = payTable[jackpotPayId][0] * maxBet * (payTable[jackpotPayId][0] * (maxBet > 5 ? 5 : maxBet)) * 3;
					// Without restoreProgress, the machine starts off screen at x = -105 and slides
					// in through screen 123.
					if (!canvas.restoreProgress) {
						sliding = 1;
						setPopupType(1);
						animatePopup();
						machineShown = false;
						machineX = -105;
						setScreen(123);
						flushBuffer();
						drawReels(bufferGraphics);
					}
				} else {
					// Gallery view starts on its intro (119) with the machine hidden and moves off
					// a displayed item that was never bought.
					setScreen(119);
					machineShown = false;
					if (canvas.itemBought[girl][lastItem - currentItemOffset] == 0) {
						moveToNextItem(false);
					}
				}

				canvas.runGcAndSleep();
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the records of one machine and one girl from /out.bin: a count header, two tables of
	 * 16-bit little-endian offsets, then records addressed by offsets counted from the end of
	 * those tables. The stream is only read forward, so the skips rely on machine records
	 * preceding girl records in offset order.
	 */
	private void loadLevelData(int machine, int girl) throws IOException {
		InputStream in = getClass().getResourceAsStream("/out.bin");
		byte[] header = new byte[2];
		in.read(header);
		byte machineCount = header[0];
		byte girlCount = header[1];
		int[] machineOffsets = new int[machineCount];
		int[] girlOffsets = new int[girlCount];
		for (int i = 0; i < machineCount; i++) {
			byte[] word = new byte[2];
			in.read(word);
			// Low byte first: bytes 0x34 and 0x12 give 0x1234.
			machineOffsets[i] = word[0] & 0xff | word[1] << 8 & 0xff00;
		}

		for (int i = 0; i < girlCount; i++) {
			byte[] word = new byte[2];
			in.read(word);
			girlOffsets[i] = word[0] & 0xff | word[1] << 8 & 0xff00;
		}

		// The offsets count from the position just after both tables, where the stream now is.
		in.skip(machineOffsets[machine]);
		byte[] info = new byte[19];
		in.read(info);
		holdMode = info[0];
		maxBet = info[1];
		maxLines = info[2];
		wildSymbol = info[3];
		reelX = info[4];
		reelY = info[5];
		symbolHeight = info[6];
		reelSpacing = info[7];
		winThresholds = new int[3];
		for (int i = 0; i < 3; i++) {
			winThresholds[i] = info[8 + (i << 1)] & 0xff | info[8 + (i << 1) + 1] << 8 & 0xff00;
		}

		rigRange = new int[2];
		rigRange[0] = info[14];
		rigRange[1] = info[15];
		buttonFrameBase = info[16];
		lineFrameBase = info[17];
		counterPositions = new short[5][2];
		byte[] positions = new byte[10];
		in.read(positions);
		for (int i = 0; i < 5; i++) {
			// Stored value plus 126: a stored -100 becomes 26. A stored -127 or -128 gives a
			// negative position, which hides that counter in drawCounters.
			counterPositions[i][0] = (short) (positions[i << 1] + 126);
			counterPositions[i][1] = (short) (positions[(i << 1) + 1] + 126);
		}

		byte[] symbolCountBuf = new byte[1];
		in.read(symbolCountBuf);
		byte symbolCount;
		byte[] symbolData = new byte[(symbolCount = symbolCountBuf[0]) * 3];
		symbolTable = new short[symbolCount][3];
		in.read(symbolData);
		int pos = 0;
		for (int i = 0; i < symbolCount; i++) {
			for (int j = 0; j < 3; j++) {
				symbolTable[i][j] = symbolData[pos++];
			}
		}

		byte[] lineCountBuf = new byte[1];
		in.read(lineCountBuf);
		lineTableSize = lineCountBuf[0];
		// Each row holds three symbols (negative means any symbol) and a pay id in [3].
		// findPayId takes the first matching row, so row order matters. updateBoard needs
		// rows with the same pay id to be adjacent.
		byte[] lineData = new byte[lineTableSize << 2];
		lineTable = new short[lineTableSize][4];
		in.read(lineData);
		pos = 0;
		for (int i = 0; i < lineTableSize; i++) {
			for (int j = 0; j < 4; j++) {
				lineTable[i][j] = lineData[pos++];
			}
		}

		byte[] navCountBuf = new byte[1];
		in.read(navCountBuf);
		byte navCount;
		byte[] navData = new byte[(navCount = navCountBuf[0]) << 2];
		buttonNav = new short[navCount][4];
		in.read(navData);
		pos = 0;
		for (int i = 0; i < navCount; i++) {
			for (int j = 0; j < 4; j++) {
				buttonNav[i][j] = navData[pos++];
			}
		}

		byte[] payCountBuf = new byte[1];
		in.read(payCountBuf);
		short payCount;
		byte[] payData = new byte[(payCount = payCountBuf[0]) * 6];
		in.read(payData);
		payTable = new int[payCount][3];
		pos = 0;
		for (int i = 0; i < payCount; i++) {
			for (int j = 0; j < 3; j++) {
				// Each pay entry is three 16-bit little-endian values, six bytes in all.
				payTable[i][j] = payData[pos++] & 0xff;
				payTable[i][j] |= payData[pos++] << 8 & 0xff00;
			}
		}

		byte[] targetBuf = new byte[1];
		in.read(targetBuf);
		jackpotPayId = targetBuf[0];
		int skip;
		// The stream now sits at the end of the machine record, taken to end where the next record
		// begins (the next machine's, or the first girl's after the last machine); the skip covers
		// the distance from there to the chosen girl.
		if (machine == machineCount - 1) {
			skip = girlOffsets[girl] - girlOffsets[0];
		} else {
			skip = girlOffsets[girl] - machineOffsets[machine + 1];
		}

		in.skip(skip);
		byte[] girlInfo = new byte[7];
		in.read(girlInfo);
		itemCount = girlInfo[0];
		altCursorX = girlInfo[3];
		altCursorY = girlInfo[4];
		bubbleRight = girlInfo[5];
		bubbleTailY = girlInfo[6];
		itemPrerequisites = new short[itemCount][2];
		itemOrder = new int[itemCount];
		itemPrices = new int[itemCount];
		itemFlags = new int[itemCount];
		// Each item takes nine bytes: two prerequisites, three bytes passed over here, the order,
		// a 16-bit little-endian price and a flag.
		byte[] itemData = new byte[itemCount * 9];
		in.read(itemData);
		pos = 0;
		for (int i = 0; i < itemCount; i++) {
			itemPrerequisites[i][0] = itemData[pos++];
			itemPrerequisites[i][1] = itemData[pos++];
			pos++;
			pos++;
			pos++;
			itemOrder[i] = itemData[pos++];
			itemPrices[i] = itemData[pos++] & 0xff;
			itemPrices[i] |= itemData[pos++] << 8 & 0xff00;
			itemFlags[i] = itemData[pos++];
		}

		in.close();
	}

	/**
	 * Moves the machine 15 pixels per frame toward x = 0 when it is hidden, or x = -105 when
	 * shown; from -105 it arrives in seven frames. On arrival it clears sliding, flips
	 * machineShown and resets the keys.
	 */
	private void slideMachine(Graphics graphics) {
		boolean finished = false;
		int direction = machineShown ? 1 : -1;
		int target = machineShown ? -105 : 0;
		machineX -= direction * 15;
		if (direction * machineX <= target) {
			machineX = target;
			finished = true;
			canvas.resetKeyState();
		}

		// Outside the first frame and forced redraws, only an open comment bubble is erased, since
		// the buffer under the machine is otherwise intact.
		if (tick != 1 && !dirty) {
			if (commentId > 0) {
				commentId = 0;
				drawBackdrop(graphics);
			}
		} else {
			drawBuffer(graphics);
			dirty = false;
		}

		// While the machine slides out, the whole buffer is redrawn to wipe its previous position;
		// the clip below keeps the machine drawing inside its body rectangle.
		if (machineShown || finished) {
			drawBuffer(graphics);
		}

		graphics.setClip(machineX, 116 - sprites[4].frameHeight(0), sprites[4].frameWidth(0), sprites[4].frameHeight(0));
		drawReels(graphics);
		if (popupDone && challengeState > 0 && !machineShown) {
			drawChallengePanel(graphics, 0);
		}

		graphics.setClip(0, 0, 128, 116);
		drawPopup(graphics, true);
		if (finished) {
			sliding = 0;
			machineShown = !machineShown;
		}
	}

	/**
	 * Runs one frame: advances tick, handles the pause key and deferred repaints, then dispatches
	 * on currentScreen. Handlers draw incrementally after their first frame and leave through
	 * setScreen, so a state entered on an earlier frame sees tick 1 first.
	 */
	final void render(Graphics graphics) {
		if (pauseRequested) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 128, 116);
		}

		// With a challenge panel on top, every 50th frame swaps the two challenge panels by
		// starting popup type 6 or 7.
		if (sliding == 0 && machineShown && panelMode >= 2 && (currentScreen == 100 || currentScreen == 105 || currentScreen == 106)) {
			popupTimer++;
			if (popupTimer % 50 == 0) {
				if (panelMode == 2) {
					setPopupType(6);
				} else if (panelMode == 3) {
					setPopupType(7);
				}

				drawPopup(graphics, false);
			}
		}

		tick++;
		// A stake change made last frame refreshes button states and lights before anything else
		// draws.
		if (betChanged == 1) {
			betChanged = 0;
			updateBetEnabled();
			drawButtonLights(graphics);
		}

		// The pause key opens menu screen 90, except on the listed screens and in gallery mode.
		// Pausing from the bet table (118) keeps the earlier resume data, so resuming returns to
		// the screen under it.
		if (canvas.currentKey == 6 && currentScreen != 128 && currentScreen != 126 && currentScreen != 125 && currentScreen != 90 && currentScreen != 116
		    && currentScreen != 117 && currentScreen != 107 && currentScreen != 105 && currentScreen != 101 && currentScreen != 102
		    && currentScreen != 123 && currentScreen != 106 && !canvas.galleryMode) {
			if (currentScreen != 118) {
				resumeScreen = currentScreen;
				pausedTick = tick;
			}

			pausedScreen = currentScreen;
			canvas.menuIndex = 0;
			pauseMenuType = 5;
			// The reduced menu (type 6) is used when the machine is hidden or the bet table is
			// open.
			if (!machineShown || currentScreen == 118) {
				pauseMenuType = 6;
			}

			setScreen(90);
			canvas.currentKey = -1;
			canvas.stopSound();
		}

		// Set after a resume or a bet table exit; the full redraw is skipped for states that
		// repaint everything on their own first frame.
		if (pendingRepaint) {
			if (currentScreen != 100 && currentScreen != 118) {
				drawScene(graphics);
			}

			pendingRepaint = false;
		}

		// States: 90 pause menu, 100 play or shop, 101 machine slide, 102 purchase, 105 spin
		// lead-in, 106 reels, 107 win count-up, 108 and 109 buy dialogs, 110 to 112 challenge
		// offer, intro and result, 115 loss, 116 and 117 unlocks after buying out, 118 bet table,
		// 119 gallery start, 123 first slide-in, 125 resume, 126 out of credits, 127 third-reel
		// nudge, 128 save and leave.
		switch (currentScreen) {
			case 90:
				// The pause menu redraws what lies underneath on its first frame or when the
				// canvas asks, then updates and draws the menu every frame.
				if (tick == 1 || canvas.needRedraw) {
					if (canvas.needRedraw) {
						canvas.needRedraw = false;
					}

					canvas.needsMenuRedraw = true;
					if (pausedScreen == 118) {
						drawBetTable(graphics);
					} else {
						drawBuffer(graphics);
						drawReels(graphics);
						drawStats(graphics, 0);
						if (machineShown) {
							drawTopPanel(graphics);
						}
					}

					canvas.menuFont.setSequence(4);
					canvas.drawSoftKeyIcons(true, false, true, graphics);
				}

				popupTimer--;
				canvas.menuIndex = canvas.updateMenuSelection(pauseMenuType, canvas.menuIndex, tick);
				canvas.menuFont.setSequence(5);
				graphics.setClip(0, 0, 128, 116);
				canvas.drawMenu(graphics, pauseMenuType, canvas.menuIndex, 58, canvas.menuFont, false);
				canvas.menuFont.setSequence(4);
				break;
			case 100:
				// Keys are ignored while an auto-bet is running.
				if (autoBetsLeft == 0) {
					switch (canvas.currentKey) {
						case 0:
						case 12:
							if (machineShown) {
								moveSelection(0);
							}
							break;
						case 1:
						case 18:
							if (machineShown) {
								moveSelection(2);
							}
							break;
						case 2:
						case 14:
							if (machineShown) {
								moveSelection(3);
							}
							break;
						case 3:
						case 16:
							if (machineShown) {
								moveSelection(1);
							}
							break;
						case 4:
						case 15:
							// Confirm with the machine hidden buys the item on display. In gallery
							// mode a buy is only taken in the first 50 frames, and only for items
							// with an itemBought entry. A later press sets tick back to 1, which
							// restarts the cycle.
							if (!machineShown && challengeState == 0) {
								if (!allPurchased) {
									if (canvas.galleryMode) {
										if (currentItemOffset > 0) {
											if (tick < 50) {
												if (canvas.itemBought[canvas.selectedGirl][lastItem - currentItemOffset] > 0 && !purchased[lastItem - currentItemOffset]) {
													setScreen(102);
												}
												break;
											}

											tick = 1;
										}
										break;
									}

									// A purchase must leave at least 100 credits; otherwise the
									// shortfall dialog 109 opens.
									if (credits >= itemPrices[lastItem - currentItemOffset] + 100) {
										setScreen(108);
									} else {
										canvas.resetKeyState();
										setScreen(109);
									}

									commentId = 0;
								}
								break;
							}

							if (machineShown) {
								applyAction(selectedButton, graphics);
								dirty = true;
							}
							break;
						case 5:
							// Key 5 hides or shows the machine through startPlay; in gallery mode
							// it leaves with return state 9.
							if (canvas.galleryMode) {
								if (canvas.currentKey == 5) {
									canvas.returnState = 9;
									canvas.setState(7);
									canvas.stopSound();
								}
								break;
							}

							startPlay();
							break;
						case 8:
							// Key 8 opens the bet table, which returns to play.
							if (tick > 1 && machineShown) {
								canvas.resetKeyState();
								resumeScreen = 100;
								setScreen(118);
							}
							break;
						case 11:
							if (machineShown) {
								// Key 11 spins at once, placing one bet step first if nothing is
								// staked.
								if (bet == 0) {
									applyAction(0, graphics);
									updateBetEnabled();
									drawButtonLights(graphics);
								}

								selectedButton = 2;
								applyAction(2, graphics);
							}
							break;
						case 13:
							if (machineShown) {
								// Key 13 spins directly at max bet, or otherwise starts the
								// max-bet auto-bet; autoSpin keeps the click sound quiet, and the
								// held key makes the auto-bet's last step spin.
								if (bet == maxBet) {
									selectedButton = 2;
								} else {
									selectedButton = 1;
								}

								applyAction(selectedButton, graphics);
								autoSpin = true;
							}
							break;
						case 17:
							if (machineShown && canvas.secretUnlocked) {
								cheatJackpot = true;
								applyAction(2, graphics);
							}
							break;
						case 19:
							if (machineShown && canvas.secretUnlocked) {
								cheatLines = true;
								credits = 1;
								selectedButton = 2;
								applyAction(1, graphics);
								applyAction(2, graphics);
							}
							break;
						default:
							break;
					}
				}

				if (machineShown) {
					// Incremental frame: refresh the cursor while a stake change asks for it,
					// blink idle buttons and advance any auto-bet.
					if (tick != 1 && !dirty) {
						if (redrawCount > 0) {
							eraseCursor(graphics);
							if (selectedButton > 1 || bet > 0 || autoBetsLeft > 0) {
								drawCursor(graphics);
							}
						}

						drawBlink(graphics, false);
						drawOverlay(graphics);
						// The auto-bet adds one bet step per frame. The spin button is selected
						// two steps before the end. With key 13 still held as currentKey, the final
						// step spins immediately.
						if (autoBetsLeft > 0) {
							autoBetsLeft--;
							applyAction(0, graphics);
							if (autoBetsLeft == 0 && canvas.currentKey == 13) {
								applyAction(2, graphics);
								autoSpin = false;
								eraseCursor(graphics);
								drawCursor(graphics);
							} else if (autoBetsLeft == 2 && canvas.currentKey == 13) {
								selectedButton = 2;
								betChanged = 0;
								eraseCursor(graphics);
								drawCursor(graphics);
							}

							if (autoBetsLeft == 1) {
								selectedButton = 2;
							}

							if (autoBetsLeft == 0) {
								canvas.resetKeyState();
							}
						}
					} else {
						// Full redraw path; on the first frame the best credit total for this
						// machine and girl is stored.
						if (tick == 1 && credits > canvas.savedScores[canvas.selectedMachine][canvas.selectedGirl]) {
							canvas.savedScores[canvas.selectedMachine][canvas.selectedGirl] = credits;
						}

						updateBetEnabled();
						// With no credits and nothing staked the game is over (screen 126).
						if (credits <= 0 && bet == 0) {
							credits = 0;
							canvas.resetKeyState();
							setScreen(126);
						}

						drawBuffer(graphics);
						drawReels(graphics);
						drawCursor(graphics);
						if (popupDone) {
							drawTopPanel(graphics);
						}

						drawStats(graphics, 0);
						if (tick > 5) {
							drawComment(graphics);
						}

						dirty = false;
					}

					if (currentScreen != 126 && currentScreen != 102 && autoBetsLeft == 0) {
						canvas.drawSoftKeyIcons(true, false, true, graphics);
					}

					// A challenge chosen by drawReelStop is offered on the next play frame, and
					// stats[2] counts the offer.
					if (challengeType >= 1 && challengeType <= 8 && challengeState == 0) {
						stats[2]++;
						setScreen(110);
						autoBetsLeft = 0;
						commentId = 0;
					}

					drawPopup(graphics, true);
					// A decided challenge (state 2 or 3) moves to the result screen 112.
					if (challengeState > 1) {
						popupTimer = 1;
						setScreen(112);
					}

					if (tick >= 5 || currentScreen == 105) {
						pickComment();
						drawComment(graphics);
					}
				} else {
					// Machine hidden: the picture is redrawn on forced frames, and in gallery mode
					// also at tick 50, which clears the price hint shown only before then.
					if (dirty || tick == 1 || canvas.galleryMode && tick == 50 || canvas.needRedraw) {
						drawBuffer(graphics);
						if (!canvas.galleryMode) {
							drawStats(graphics, 0);
						}

						canvas.needRedraw = false;
						dirty = false;
					}

					if (currentScreen != 102) {
						if (!canvas.galleryMode) {
							canvas.drawSoftKeyIcons(false, true, true, graphics);
						} else {
							canvas.drawSoftKeyIcons(true, false, false, graphics);
						}
					}

					if (challengeState == 0) {
						if (!allPurchased && availableItems > 0 && (!canvas.galleryMode || tick < 50) && currentScreen == 100) {
							fillTemplate(canvas.texts[canvas.galleryMode ? 178 : 199], canvas.texts[200],
							             canvas.formatNumber(itemPrices[lastItem - currentItemOffset], 10, -1, 0), null);
							drawPlainMessage(graphics, textBuffer);
						}

						if (tick >= 5) {
							drawComment(graphics);
						}

						if (canvas.galleryMode && tick == 1) {
							if (allPurchased) {
								drawMessage(graphics, canvas.texts[136], 1, 23, canvas.uiFont, null, null, false);
							} else if (availableItems == 0) {
								drawMessage(graphics, canvas.texts[137], 1, 23, canvas.uiFont, null, null, false);
							}
						}
					} else {
						graphics.setClip(0, 27, 128, 90);
						drawBuffer(graphics);
						graphics.setClip(0, 0, 128, 116);
						drawBox(graphics, 14, 80, 100, 26, false);
						canvas.uiFont.drawText(graphics, canvas.texts[142], 64, 84, 17);
						canvas.drawSoftKeyIcons(false, true, true, graphics);
					}
				}

				// A comment bubble opened on entry closes after 30 frames.
				if (tick == 30 && commentId > 0) {
					commentId = 0;
					dirty = true;
				}
				break;
			case 101:
				if (tick == 1 && !machineShown) {
					canvas.stopSound();
				}

				// During a challenge, the challenge row of the stats box is restored from the
				// buffer before the slide starts.
				if (tick == 1 && challengeState > 0) {
					graphics.setClip(1, 12, 43, 14);
					drawBuffer(graphics);
					graphics.setClip(0, 0, 128, 116);
				}

				slideMachine(graphics);
				if (tick == 1 && (!machineShown || challengeState > 0)) {
					drawStats(graphics, 0);
				}

				// After the slide, showing the machine moves the cursor to the best enabled button
				// through chooseBet.
				if (sliding == 0) {
					if (machineShown) {
						drawTopPanel(graphics);
						drawStats(graphics, 0);
					}

					setScreen(100);
					if (machineShown) {
						chooseBet();
					}
				}
				break;
			case 102:
				// Runs the purchase once: deduct the price, mark the item bought, then make
				// available every unbought item whose prerequisites are now both bought.
				if (currentItemOffset > 0 && !machineShown && tick == 1) {
					credits -= itemPrices[lastItem - currentItemOffset];
					purchased[lastItem - currentItemOffset] = true;
					canvas.itemBought[canvas.selectedGirl][lastItem - currentItemOffset] = 1;
					for (int i = lastItem; i >= 0; i--) {
						if (!purchased[i] && (itemPrerequisites[i][0] < 0 || purchased[itemPrerequisites[i][0]])
						    && (itemPrerequisites[i][1] < 0 || purchased[itemPrerequisites[i][1]])) {
							available[i] = true;
						}
					}

					// The last item is left out of these counts: once every other item is bought,
					// allPurchased is set and screen 116 takes over.
					availableItems = 0;
					for (int i = lastItem - 1; i >= 0; i--) {
						if (!purchased[i] && available[i] && (!canvas.galleryMode || canvas.galleryMode && canvas.itemBought[canvas.selectedGirl][i] > 0)) {
							availableItems++;
						}
					}

					moveToNextItem(false);
					allPurchased = true;
					for (int i = lastItem - 1; i >= 0; i--) {
						if (!purchased[i]) {
							allPurchased = false;
						}
					}

					// Rebuilding the buffer makes the new item overlay visible.
					flushBuffer();
					if (!allPurchased) {
						canvas.playSound(10, 1);
					}

					// Outside gallery mode, progress is saved after every purchase.
					if (!canvas.galleryMode) {
						canvas.savedGirl = canvas.selectedGirl;
						canvas.savedMachine = canvas.selectedMachine;
						canvas.settingsDirty = true;
						canvas.accessProgressRecord(true);
						canvas.accessSettingsRecord(true);
						canvas.currentKey = -1;
					}
				}

				if (dirty) {
					if (!allPurchased) {
						canvas.playSound(10, 1);
					}

					dirty = false;
				}

				drawBuffer(graphics);
				if (!canvas.galleryMode) {
					drawStats(graphics, 0);
				}

				// After 15 frames the state either starts the unlock sequence or returns to play,
				// sometimes with a comment on the first or second purchase since the last
				// startPlay.
				if (tick > 14) {
					if (allPurchased) {
						canvas.playSound(7, 1);
					}

					if (allPurchased && !canvas.galleryMode) {
						currentItemOffset = 0;
						setScreen(116);
						dirty = true;
						break;
					}

					setScreen(100);
					if (!canvas.galleryMode) {
						purchaseComments++;
						if (purchaseComments < 3 && randomInt(0, 2) == 1) {
							if (purchaseComments == 1) {
								commentId = 84 + randomInt(0, 5);
							} else {
								commentId = 89 + randomInt(0, 5);
							}
						}
					}

					canvas.resetKeyState();
				}
				break;
			case 105:
				// The lead-in lasts 15 frames: sound at tick 2, blurred reels from tick 2, then
				// the reel state.
				if (tick == 2) {
					canvas.playSound(6, 1);
				}

				// An open comment bubble is erased at tick 10 or on a forced redraw, before the
				// reels are redrawn over it.
				if ((tick == 10 || dirty) && commentId > 0) {
					commentId = 0;
					dirty = true;
					drawBackdrop(graphics);
				}

				if (tick == 1 || dirty) {
					drawBuffer(graphics);
					drawReels(graphics);
					if (popupDone) {
						drawTopPanel(graphics);
					}

					drawStats(graphics, 0);
					dirty = false;
				}

				if (tick >= 2) {
					drawSpinEffects(graphics);
					drawPopup(graphics, true);
				}

				graphics.setClip(0, 0, 128, 116);
				drawComment(graphics);
				if (tick > 15) {
					setScreen(106);
				}
				break;
			case 106:
				// First frame or forced redraw: held reels count as already stopped, a new board
				// is dealt (kept on a forced redraw), and the stake and bet streaks are updated.
				if (tick != 1 && !dirty) {
					if (tick == 2) {
						reelsSpinning = true;
					}
				} else {
					stoppedReels = 0;
					for (int i = 0; i < 3; i++) {
						if (!reelSpins[i]) {
							stoppedReels |= 1 << i;
						}
					}

					reelsSpinning = true;
					if (!dirty) {
						updateBoard();
					}

					if (holdCount > 0) {
						currentBet = bet * (holdCount << 1);
					} else {
						currentBet = bet;
					}

					if (currentBet == 1) {
						minBetStreak++;
					} else {
						minBetStreak = 0;
					}

					if (currentBet == maxBet) {
						maxBetStreak++;
					} else {
						maxBetStreak = 0;
					}

					drawBuffer(graphics);
					drawReels(graphics);
					drawTopPanel(graphics);
					drawStats(graphics, 0);
					dirty = false;
				}

				drawReelStop(graphics);
				if (stoppedReels == 7) {
					canvas.stopSound();
				}

				// At tick 25 the spin is scored, the jackpot grows unless it was just won, and the
				// next state follows from the result.
				if (tick >= 25) {
					roll = randomInt(0, 99);
					evaluateSpin();
					if (!jackpotWon) {
						// Growth is 5 percent of the jackpot, scaled by average stake over maxBet,
						// by 1 / maxLines and by acceptances over offers: 7500 * 5 * 30 / (100 *
						// 10 * 5 * 5) adds 45 after 10 spins staking 30 in all with maxBet 5 and 5
						// lines.
						jackpot += jackpot * 5L * totalBet * stats[3] / (100 * spinCount * maxBet * maxLines * stats[2]);
					}

					if (challengeState == 1) {
						updateOutcome();
					}

					reelsSpinning = false;
					if (winAmount > 0) {
						noWinStreak = 0;
						// Count-up length grows with the win in linear pieces, capped at 10000
						// plus 1000 for the final display: 27 gives 2000, 100 gives 4000, 1000
						// gives 7500, 2000 would give 15000 and is capped.
						if (winAmount <= 27) {
							winDuration = 2000 * winAmount / 27;
						} else if (winAmount <= 100) {
							winDuration = 2000 + 2000 * (winAmount - 27) / 73;
						} else if (winAmount <= 1000) {
							winDuration = 4000 + 3500 * (winAmount - 100) / 900;
						} else {
							winDuration = 7500 * winAmount / 1000;
						}

						if (winDuration > 10000L) {
							winDuration = 10000L;
						}

						winDuration += 1000L;
						displayedWin = 0;
						lastWin = winAmount;
						// A nudged third reel first plays its drop in screen 127.
						if (nextReelSymbol < 0) {
							setScreen(107);
							eraseCursor(graphics);
						} else {
							setScreen(127);
						}
					} else {
						noWinStreak++;
						setScreen(115);
					}

					canvas.resetKeyState();
				}

				drawPopup(graphics, true);
				break;
			case 107:
				// The timer steps 150 per frame, and steps back while a pause is pending.
				if (!pauseRequested) {
					winTimer += 150L;
				} else if (winTimer > 150L) {
					winTimer -= 150L;
				}

				// A key press cuts the count-up to 500 remaining.
				if (canvas.isKeyActive() && winTimer < winDuration - 500L) {
					winDuration = winTimer + 500L;
				}

				if (dirty) {
					drawBuffer(graphics);
					drawReels(graphics);
					dirty = false;
				}

				if (credits > 99999) {
					credits = 99999;
				}

				// First frame: repaint the stats strip, dim every line (lines = 0), choose the
				// sound by the best pay id and pick the banner; a banner adds 1000 during which it
				// shows before the count starts.
				if (tick == 1) {
					graphics.setClip(1, 0, 126, 15 + (challengeState > 0 ? 11 : 0));
					drawBuffer(graphics);
					if (challengeState > 0) {
						drawReels(graphics);
					}

					graphics.setClip(0, 0, 128, 116);
					lines = 0;
					redrawLineLights(graphics);
					if (bestWin == payTable.length - 1) {
						canvas.playSound(1, 1);
					} else if (bestWin == payTable.length - 2) {
						canvas.playSound(8, 1);
					} else if (bestWin == payTable.length - 3) {
						canvas.playSound(9, 1);
					} else {
						canvas.playSound(4, 1);
					}

					chooseBonusText();
					winTimer = 0L;
					if (winTextId > 0) {
						winDuration += 1000L;
					}
				} else if (canvas.playingSound != 11 && winTimer >= 1000L && winTimer < winDuration - 1000L) {
					canvas.playSound(11, -1);
				}

				// displayedWin follows the timer linearly. For a win of 100 with no banner,
				// winDuration is 5000 and span 4000, so ten frames after the first (1500) it shows
				// 37.
				if ((winTextId == 0 || winTimer > 1000L) && winTimer < winDuration - 1000L) {
					long elapsed = winTimer;
					long span = winDuration - 1000L;
					if (winTextId > 0) {
						elapsed -= 1000L;
						span -= 1000L;
					}

					displayedWin = (int) (elapsed * winAmount / span);
				}

				if (winTimer >= winDuration - 1000L) {
					displayedWin = winAmount;
					if (canvas.playingSound == 11) {
						canvas.stopSound();
					}
				}

				drawWinPanel(graphics);
				// Pay out and reset the spin; in hold mode holding is blocked for the next spin.
				if (winTimer >= winDuration) {
					redrawCount = 0;
					if (holdMode == 1) {
						holdCount = -1;
					}

					canvas.resetKeyState();
					credits += displayedWin;
					jackpotWon = false;
					setScreen(100);
					bet = 0;
					currentBet = 0;
					winAmount = 0;
					selectedButton = 1;
					losingSpins = 0;
					rigChance = 0;
				}
				break;
			case 108:
				if (tick == 1 || canvas.needRedraw) {
					drawBuffer(graphics);
					drawStats(graphics, 0);
					resetCursor();
					dirty = true;
					canvas.needRedraw = false;
				}

				if (dirty) {
					fillTemplate(canvas.texts[15], canvas.texts[200], canvas.formatNumber(itemPrices[lastItem - currentItemOffset], 10, -1, 0), null);
				}

				canvas.drawSoftKeyIcons(false, false, true, graphics);
				if (choiceDirty) {
					eraseCursor(graphics);
				}

				drawDialog(graphics, textBuffer, canvas.uiFont, 2, true);
				// Yes goes on to the purchase (102); No returns to play.
				if (consumeSelect()) {
					if (choiceYes) {
						// purchasedCount feeds the last-item check in drawShopHint.
						purchasedCount++;
						setScreen(102);
						break;
					}

					setScreen(100);
				}
				break;
			case 109:
				if (tick == 1 || canvas.needRedraw) {
					drawBuffer(graphics);
					drawStats(graphics, 0);
					dirty = true;
					canvas.needRedraw = false;
				}

				// Text 66 or 65 depends on whether the bare price is covered, since buying also
				// needs 100 credits to remain.
				if (credits >= itemPrices[lastItem - currentItemOffset]) {
					drawDialog(graphics, canvas.texts[66], canvas.uiFont, 1, true);
				} else {
					drawDialog(graphics, canvas.texts[65], canvas.uiFont, 1, true);
				}

				if (canvas.currentKey == 4 || canvas.currentKey == 15) {
					setScreen(100);
				}

				canvas.drawSoftKeyIcons(false, false, true, graphics);
				break;
			case 110:
				// Challenge offer: draws the question with yes/no buttons, and keys from the first
				// five frames are discarded so a key still held from the spin does not answer.
				if (tick == 1 || canvas.needRedraw) {
					resetCursor();
					choiceYes = false;
					drawScene(graphics);
					dirty = true;
					canvas.needRedraw = false;
					eraseCursor(graphics);
				}

				if (dirty) {
					drawMessage(graphics, canvas.texts[140], 1, 23, canvas.uiFont, null, null, true);
					dirty = false;
					choiceDirty = true;
				}

				if (choiceDirty) {
					eraseCursor(graphics);
				}

				drawChoice(graphics, bubbleX + (bubbleWidth >> 2), bubbleX + bubbleWidth - (bubbleWidth >> 2), bubbleY + bubbleHeight - 20 + 7, canvas.uiFont, true);
				canvas.drawSoftKeyIcons(false, false, true, graphics);
				if (tick < 6) {
					canvas.resetKeyState();
				}

				if (consumeSelect()) {
					if (choiceYes) {
						challengeStep = 1;
						initChallenge(challengeType);
						setScreen(111);
						break;
					}

					// Declining counts toward stats[0] and clears the accept streak in stats[1].
					panelMode = 0;
					challengeType = 0;
					roll = randomInt(0, 99);
					if (roll < 30) {
						commentId = 72;
					}

					stats[0]++;
					stats[1] = 0;
					challengeStep = 1;
					setScreen(100);
				}
				break;
			case 111:
				if (tick == 1 || canvas.needRedraw) {
					drawScene(graphics);
					dirty = true;
					resetCursor();
					canvas.needRedraw = false;
				}

				// Pages 1 to 3 each wait for confirm, and types above 2 skip page 3; page p of
				// type t uses text 46 + 8 * (p - 1) + (t - 1).
				if (challengeStep < 4) {
					if (dirty) {
						fillTemplate(canvas.texts[46 + (challengeStep - 1 << 3) + (challengeType - 1)], canvas.formatNumber(challengeValues[challengeStep - 1 << 1], 10, -1, 0),
						             canvas.formatNumber(challengeValues[(challengeStep - 1 << 1) + 1], 10, -1, 1), textBuffer);
						iconArgs[0] = stats[6];
						iconArgs[1] = stats[14];
						iconArgs[2] = stats[15];
						drawMessage(graphics, textBuffer, 1, 23, canvas.uiFont, sprites[5], iconArgs, false);
						canvas.drawSoftKeyIcons(false, false, true, graphics);
						dirty = false;
					}

					if (canvas.currentKey != 4 && canvas.currentKey != 15) {
						break;
					}

					challengeStep++;
					if (challengeType > 2 && challengeStep == 3) {
						challengeStep++;
					}

					drawBackdrop(graphics);
					dirty = true;
					canvas.resetKeyState();
					break;
				}

				if (dirty) {
					canvas.uiFont.setStyle(1);
					drawMessage(graphics, canvas.texts[64], 1, 23, canvas.uiFont, null, null, true);
					canvas.uiFont.setStyle(0);
					dirty = false;
					choiceDirty = true;
				}

				if (choiceDirty) {
					eraseCursor(graphics);
				}

				drawChoice(graphics, bubbleX + (bubbleWidth >> 1) - 16, bubbleX + (bubbleWidth >> 1) + 16, bubbleY + bubbleHeight - 20 + 7, canvas.uiFont, true);
				canvas.drawSoftKeyIcons(false, false, true, graphics);
				if (consumeSelect()) {
					// Accepting starts the challenge (state 1), shows the progress panel through
					// popup type 9 and counts the acceptance; types 5 and up cost stats[9]
					// credits.
					if (choiceYes) {
						canvas.uiFont.setStyle(0);
						stats[3]++;
						panelMode = 2;
						popupTimer = 1;
						setPopupType(9);
						drawPopup(graphics, false);
						stats[1]++;
						stats[0] = 0;
						roll = randomInt(0, 99);
						if (roll < 30) {
							commentId = 73;
						}

						drawStats(graphics, 0);
						challengeState = 1;
						stats[10] = 0;
						if (challengeType >= 5) {
							credits -= stats[9];
						}
					} else {
						panelMode = 0;
						challengeType = 0;
						roll = randomInt(0, 99);
						if (roll < 30) {
							commentId = 72;
						}

						stats[0]++;
						stats[1] = 0;
					}

					challengeStep = 1;
					setScreen(100);
				}
				break;
			case 112:
				// While the panel slides out, the bubble outline is redrawn over the panel area.
				if (!popupDone) {
					drawPopup(graphics, true);
					graphics.setClip(44, 0, 83, 26);
					drawFrame(graphics, bubbleX, bubbleY, bubbleWidth, bubbleHeight, 6, bubbleTailY - bubbleY, 15333119);
					graphics.setClip(0, 0, 128, 116);
				}

				if (tick == 1 || dirty) {
					eraseCursor(graphics);
					graphics.setClip(0, 101, 128, 15);
					drawBuffer(graphics);
					drawReels(graphics);
					canvas.drawSoftKeyIcons(false, false, true, graphics);
					graphics.setClip(0, 0, 128, 116);
					if (popupDone) {
						drawTopPanel(graphics);
					}

					if (challengeState == 2) {
						drawMessage(graphics, canvas.texts[67], 1, 23, canvas.uiFont, null, null, true);
					} else {
						if (stats[10] > 0 && challengeType < 5) {
							fillTemplate(canvas.texts[68], canvas.formatNumber(stats[10], 10, -1, 0), null, null);
						} else if (stats[10] == 0 && challengeType >= 5) {
							fillTemplate(canvas.texts[188], null, null, null);
						} else {
							fillTemplate(canvas.texts[187], null, null, null);
						}

						drawMessage(graphics, textBuffer, 1, 23, canvas.uiFont, null, null, true);
					}

					drawBox(graphics, bubbleX + (bubbleWidth >> 1) - 15, bubbleY + bubbleHeight - 20, 30, 15, true);
					canvas.uiFont.drawText(graphics, canvas.texts[0], bubbleX + (bubbleWidth >> 1), bubbleY + bubbleHeight - 20 + 7, 3);
					sprites[3].paint(graphics, 0, bubbleX + (bubbleWidth >> 1) - 7, bubbleY + bubbleHeight - 20 + 7 + 4, 0, 0, 0);
				}

				// Confirm starts the panel slide-out (type 8) and settles credits by type and
				// result; panelMode returns to 0 when that slide ends, which closes the challenge
				// below.
				if ((canvas.currentKey == 4 || canvas.currentKey == 15) && (popupDone || popupType != 8)) {
					setPopupType(8);
					if (challengeType <= 3 && challengeState == 2) {
						credits += stats[10];
					}

					if (challengeType <= 4 && challengeState == 3) {
						credits -= stats[10];
					}

					if ((challengeType == 4 || challengeType == 5) && challengeState == 2) {
						credits += stats[13];
					}

					if (challengeType == 8) {
						credits += stats[10];
					}

					if ((challengeType == 6 || challengeType == 7) && challengeState == 2) {
						credits += stats[13] * stats[5];
					}
				}

				if (panelMode == 0) {
					challengeState = 0;
					challengeType = 0;
					setScreen(100);
				}
				break;
			case 115:
				selectedButton = 1;
				bet = 0;
				currentBet = 0;
				lines = 0;
				losingSpins++;
				// With rigRange {5, 10}, losses 6 to 9 add 50 / 5 = 10 each, reaching 40, and from
				// loss 10 on rigChance is 50.
				if (losingSpins > rigRange[0]) {
					if (losingSpins < rigRange[1]) {
						rigChance += 50 / (rigRange[1] - rigRange[0]);
					} else {
						rigChance = 50;
					}
				}

				canvas.playSound(5, 1);
				setScreen(100);
				break;
			case 116:
				if (tick == 1) {
					unlockedGirl = -1;
					unlockedMachine = -1;
					// The next girl is unlocked once, and only from girls 0..2. The downward
					// loop leaves unlockedMachine at the lowest locked machine between
					// selectedMachine and 2.
					if (canvas.selectedGirl < 3 && !canvas.girlUnlocked[canvas.selectedGirl + 1]) {
						unlockedGirl = canvas.selectedGirl + 1;
						canvas.girlUnlocked[unlockedGirl] = true;
						for (int i = 2; i >= canvas.selectedMachine; i--) {
							if (!canvas.machineUnlocked[i]) {
								unlockedMachine = i;
							}
						}

						if (unlockedMachine >= 0) {
							canvas.machineUnlocked[unlockedMachine] = true;
						}

						canvas.accessSettingsRecord(true);
					}

					drawBuffer(graphics);
				}

				// During the first five frames the stats box slides off to the left, 10 pixels per
				// frame.
				if (tick < 6) {
					graphics.setClip(0, 0, 44, 15);
					drawBuffer(graphics);
					graphics.setClip(0, 0, 128, 116);
					drawStats(graphics, 0 - tick * 10);
				} else {
					drawBuffer(graphics);
					if (tick % 6 < 3) {
						canvas.uiFont.drawText(graphics, canvas.texts[178], 64, 114, 33);
					}
				}

				if (canvas.currentKey != 15 && canvas.currentKey != 4) {
					break;
				}

				setScreen(117);
				unlockStep = 0;
				canvas.stopSound();
				canvas.resetKeyState();
				break;
			case 117: {
				int nameId = 23 + canvas.selectedGirl;
				boolean advanced = false;
				// Confirm advances the unlock dialog through steps 0 to 3; steps below 3 use text
				// 113 + step.
				if (unlockStep < 3 && tick > 1) {
					switch (canvas.currentKey) {
						case 4:
						case 15:
							unlockStep++;
							advanced = true;
							canvas.resetKeyState();
							break;
						default:
							break;
					}
				}

				// Step 1 names the new machine and step 2 the new girl; a step with nothing to name
				// is skipped. Step 3 asks the closing question.
				if (advanced || dirty) {
					if (unlockStep == 1) {
						if (unlockedMachine >= 0) {
							nameId = 12 + unlockedMachine;
						} else {
							unlockStep++;
						}
					}

					if (unlockStep == 2) {
						if (unlockedGirl >= 0) {
							nameId = 23 + unlockedGirl;
						} else {
							unlockStep++;
						}
					}

					int textId = 113 + unlockStep;
					if (unlockStep == 3) {
						textId = 118;
						if (unlockedGirl >= 0) {
							if (unlockedMachine >= 0) {
								textId = 116;
							} else {
								textId = 117;
							}
						}

						resetCursor();
					}

					fillTemplate(canvas.texts[textId], canvas.texts[nameId], null, null);
					dirty = true;
					graphics.setClip(0, 0, 128, 116);
					drawBuffer(graphics);
				}

				if (choiceDirty && unlockStep == 3) {
					eraseCursor(graphics);
				}

				drawDialog(graphics, textBuffer, canvas.uiFont, unlockStep < 3 ? 0 : 2, true);
				if (unlockStep == 3) {
					if (consumeSelect()) {
						// With a new girl, Yes goes there and No returns to play. Without one,
						// Yes returns to play and No leaves with return state 9.
						if (unlockedGirl >= 0 && !choiceYes || unlockedGirl < 0 && choiceYes) {
							setScreen(100);
							break;
						}

						if (credits > canvas.savedScores[canvas.selectedMachine][canvas.selectedGirl]) {
							canvas.savedScores[canvas.selectedMachine][canvas.selectedGirl] = credits;
						}

						if (unlockedGirl >= 0) {
							canvas.selectedGirl = unlockedGirl;
							canvas.savedGirl = canvas.selectedGirl;
							if (unlockedMachine >= 0) {
								canvas.selectedMachine = unlockedMachine;
								canvas.savedMachine = canvas.selectedMachine;
							}

							canvas.returnState = 6;
						} else {
							canvas.returnState = 9;
						}

						canvas.setState(7);
					}
					break;
				}

				graphics.setClip(0, 104, 128, 12);
				drawBuffer(graphics);
				graphics.setClip(0, 0, 128, 116);
				if (tick % 6 < 3) {
					canvas.uiFont.drawText(graphics, canvas.texts[178], 64, 114, 33);
				}
				break;
			}
			case 118:
				// Bet table: later frames only animate the arrows; a scroll or level change sets
				// dirty for a full redraw.
				if (tick != 1 && !dirty) {
					drawArrows(graphics, true);
				} else {
					if (tick == 1) {
						commentId = 0;
						scrollIndex = 0;
						selectedRow = 1;
					}

					if (scrollDirection == 1) {
						graphics.drawRect(78, 33, 35, 63);
					} else if (scrollDirection == 2) {
						graphics.drawRect(4, 33, 120, 83);
					}

					drawBetTable(graphics);
					graphics.setClip(0, 0, 128, 116);
					scrollDirection = 0;
					dirty = false;
				}

				canvas.drawSoftKeyIcons(true, false, true, graphics);
				switch (canvas.currentKey) {
					case 0:
					case 12:
						if (scrollIndex > 0) {
							scrollIndex--;
							dirty = true;
							scrollDirection = 2;
						}
						break;
					case 1:
					case 18:
						if (scrollIndex < scrollMax) {
							scrollIndex++;
							dirty = true;
							scrollDirection = 2;
						}
						break;
					case 2:
					case 14:
						// Left and right cycle the shown bet level through 1..maxBet.
						if (selectedRow > 1) {
							selectedRow--;
						} else {
							selectedRow = maxBet;
						}

						dirty = true;
						scrollDirection = 1;
						break;
					case 3:
					case 16:
						if (selectedRow < maxBet) {
							selectedRow++;
						} else {
							selectedRow = 1;
						}

						dirty = true;
						scrollDirection = 1;
						break;
					case 5:
					case 8:
						// Exit returns to resumeScreen; in the spin and win states the saved tick
						// is restored so their animation continues where it was.
						setScreen(resumeScreen);
						pendingRepaint = true;
						if (currentScreen != 105 && currentScreen != 106 && currentScreen != 107) {
							break;
						}

						tick = pausedTick;
						break;
					default:
						break;
				}
				break;
			case 119:
				if (tick == 1 || dirty || canvas.needRedraw) {
					drawBuffer(graphics);
					// With nothing to offer, the gallery start goes straight to play.
					if (availableItems != 0) {
						drawMessage(graphics, canvas.texts[196], 1, 23, canvas.uiFont, null, null, false);
					} else {
						setScreen(100);
					}

					canvas.needRedraw = false;
					canvas.drawSoftKeyIcons(true, false, false, graphics);
				}

				if (canvas.currentKey == 5) {
					canvas.returnState = 9;
					canvas.setState(7);
				} else if (canvas.currentKey == 4 || canvas.currentKey == 15) {
					setScreen(100);
				}

				if (canvas.isKeyActive()) {
					canvas.resetKeyState();
				}
				break;
			case 123:
				slideMachine(graphics);
				// The stats box slides in from x -34, 6 pixels per frame, alongside the machine.
				drawStats(graphics, -43 + tick * 6 + 3);
				if (sliding == 0) {
					panelMode = 0;
					challengeState = 0;
					challengeType = 0;
					if (machineShown) {
						drawTopPanel(graphics);
					}

					roll = randomInt(0, 99);
					// Greeting: without selectionSaved, at roll 90 or below or in the first two
					// visits, the first visit gets comment 195, the second 102, and later ones 102
					// or 195 by roll; otherwise selectionSaved is cleared.
					if (!canvas.selectionSaved && (roll <= 90 || canvas.greetingCount <= 1)) {
						if (canvas.greetingCount != 0 && (canvas.greetingCount <= 1 || roll >= 50)) {
							commentId = 102;
						} else {
							commentId = 195;
						}

						canvas.greetingCount++;
					} else {
						canvas.selectionSaved = false;
					}

					setScreen(100);
				}
				break;
			case 125:
				// Resume: return to the paused state with its tick; the buy dialog 108 restarts at
				// tick 0 so its first-frame setup runs again.
				dirty = true;
				pendingRepaint = true;
				setScreen(pausedScreen);
				tick = pausedTick;
				if (pausedScreen == 108) {
					tick = 0;
				}
				break;
			case 126:
				// Out of credits: a message for 20 frames, which a key press cuts short, then the
				// game over banner over a tiled backdrop; a confirm after that leaves with return
				// state 5.
				if (dirty || tick == 1 || tick == 20 || canvas.needRedraw) {
					if (tick < 20) {
						drawMessage(graphics, canvas.texts[176 + randomInt(0, 1)], 1, 23, canvas.uiFont, null, null, false);
					} else {
						drawBackdrop(graphics);
						int rowHeight = sprites[4].frameHeight(61);
						for (int y = 0; y < 116; y += rowHeight) {
							sprites[4].paint(graphics, 61, 0, y, 0, 0, 0);
						}

						drawStripeText(graphics, canvas.texts[177], 16711680, 48, 19);
						int textWidth = canvas.uiFont.textWidth(canvas.texts[178], 0);
						drawBox(graphics, 128 - textWidth - 20 >> 1, 85, textWidth + 20, 15, false);
						canvas.playSound(2, 1);
					}

					dirty = false;
				}

				if (tick >= 20) {
					canvas.uiFont.setStyle(tick % 4 >> 1);
					canvas.uiFont.drawText(graphics, canvas.texts[178], 64, 92, 3);
				}

				if (canvas.currentKey != 15 && canvas.currentKey != 4) {
					break;
				}

				if (tick < 20) {
					tick = 20;
					dirty = true;
					break;
				}

				canvas.uiFont.setStyle(0);
				canvas.returnState = 5;
				canvas.setState(7);
				canvas.stopSound();
				break;
			case 127: {
				// Nudge drop: the third reel is drawn one symbol higher and moves down 1 pixel per
				// frame from tick 11. Once the offset reaches -6 the bounce table takes over (-5
				// becomes -3, -4 becomes -1, -3 becomes 2, -2 becomes 0), and offset 0 ends the
				// drop.
				int offset = -symbolHeight;
				if (tick > 10) {
					offset += tick - 10;
				}

				if (offset >= bounceOffsets[0]) {
					offset = bounceOffsets[offset + 6];
				}

				graphics.setClip(machineX + sprites[4].frameX(6, 0) + (reelSpacing << 1), machineY + sprites[4].frameY(6, 0), sprites[4].frameWidth(6),
				                 sprites[4].frameHeight(6));
				sprites[4].paint(graphics, 6, machineX + (reelSpacing << 1), machineY, 0, 0, 0);
				for (int row = 0; row < 3; row++) {
					sprites[5].paint(graphics, reelGrid[row][2], machineX + reelX + (reelSpacing << 1), machineY + reelY + row * symbolHeight + offset, 0, 0, 0);
				}

				sprites[5].paint(graphics, nextReelSymbol, machineX + reelX + (reelSpacing << 1), machineY + reelY + 3 * symbolHeight + offset, 0, 0, 0);
				drawActiveLines(graphics);
				graphics.setClip(0, 0, 128, 116);
				if (offset == 0) {
					setScreen(107);
					eraseCursor(graphics);
					commentId = 197;
				}
				break;
			}
			case 128:
				if (tick == 1) {
					// Leaving: the stake goes back to credits, or a win being counted is paid in
					// full, then progress and settings are saved.
					if (pausedScreen == 107) {
						credits += winAmount;
						if (credits > 99999) {
							credits = 99999;
						}

						bet = 0;
						currentBet = 0;
						jackpotWon = false;
					} else {
						credits += currentBet;
					}

					canvas.savedGirl = canvas.selectedGirl;
					canvas.savedMachine = canvas.selectedMachine;
					if (credits > canvas.savedScores[canvas.selectedMachine][canvas.selectedGirl]) {
						canvas.savedScores[canvas.selectedMachine][canvas.selectedGirl] = credits;
					}

					canvas.settingsDirty = true;
					canvas.mainMenuIndex = 0;
					canvas.accessProgressRecord(true);
					canvas.accessSettingsRecord(true);
				}

				if (tick == 1 || dirty) {
					dirty = true;
					if (pausedScreen == 118) {
						drawBetTable(graphics);
					} else {
						drawScene(graphics);
					}
				}

				if (canvas.currentKey == 4 || canvas.currentKey == 15) {
					canvas.returnState = 5;
					canvas.setState(7);
					canvas.drawTransition(graphics);
				}

				drawDialog(graphics, canvas.texts[193], canvas.uiFont, 1, true);
				break;
			default:
				break;
		}

		if (pauseRequested) {
			if (currentScreen != 118) {
				resumeScreen = currentScreen;
				pausedTick = tick;
			}

			pausedScreen = currentScreen;
			if (machineShown && currentScreen != 118) {
				pauseMenuType = 5;
			} else {
				pauseMenuType = 6;
			}

			canvas.menuIndex = 0;
			canvas.resetKeyState();
			setScreen(90);
			canvas.stopSound();
			pauseRequested = false;
		}
	}

	/**
	 * Returns the pay id of the first lineTable row matching the three symbols, negative row
	 * entries matching any symbol. It returns -1 when nothing matches or when the bet is below
	 * that row's minimum, since later rows are not tried. Row {3, 3, -1, 5} pays id 5 for 3, 3 and
	 * any third symbol.
	 */
	private short findPayId(int left, int middle, int right) {
		for (int i = 0; i < lineTableSize; ++i) {
			if ((left == lineTable[i][0] || lineTable[i][0] < 0) && (middle == lineTable[i][1] || lineTable[i][1] < 0)
			    && (right == lineTable[i][2] || lineTable[i][2] < 0)) {
				if (bet >= payTable[lineTable[i][3]][1]) {
					return lineTable[i][3];
				}

				return -1;
			}
		}

		return -1;
	}

	/**
	 * Draws a bevelled box with sprite corners: highlighted boxes use palette1 and corner frames
	 * 6..9, plain ones palette2 and frames 2..5. A box entirely above the top edge is skipped,
	 * which lets sliding panels pass through negative y.
	 */
	public static void drawBox(Graphics g, int x, int y, int width, int height, boolean highlighted) {
		if (y + height < 0) {
			return;
		}

		int[] colors;
		int cornerFrame;
		if (highlighted) {
			colors = palette1;
			cornerFrame = 6;
		} else {
			colors = palette2;
			cornerFrame = 2;
		}

		g.setColor(colors[0]);
		g.fillRect(x + 5, y + 3, width - 9, height - 8);
		g.setColor(0);
		g.drawLine(x, y + 3, x, y + height - 8);
		g.drawLine(x + 2, y + 3, x + 2, y + height - 8);
		g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 8);
		g.drawLine(x + width - 3, y + 3, x + width - 3, y + height - 8);
		g.fillRect(x + 3, y, width - 7, 1);
		g.fillRect(x + 3, y + 2, width - 7, 1);
		g.fillRect(x + 3, y + height - 3, width - 7, 1);
		g.fillRect(x + 3, y + height - 1, width - 7, 1);
		g.setColor(16777215);
		g.fillRect(x + 3, y + 1, width - 7, 1);
		g.setColor(11712462);
		g.drawLine(x + 1, y + 3, x + 1, y + height - 3);
		g.drawLine(x + width - 2, y + 3, x + width - 2, y + height - 3);
		g.setColor(colors[1]);
		g.drawLine(x + 3, y + 3, x + 3, y + height - 3);
		g.drawLine(x + width - 4, y + 3, x + width - 4, y + height - 3);
		g.setColor(colors[2]);
		g.drawLine(x + 4, y + 3, x + 4, y + height - 3);
		g.drawLine(x + width - 5, y + 3, x + width - 5, y + height - 3);
		g.setColor(11319238);
		g.fillRect(x + 3, y + height - 2, width - 7, 1);
		g.setColor(colors[3]);
		g.fillRect(x + 3, y + height - 5, width - 7, 2);
		sprites[2].paint(g, cornerFrame, x, y, 0, 0, 0);
		sprites[2].paint(g, cornerFrame + 1, x + width - 9, y, 0, 0, 0);
		sprites[2].paint(g, cornerFrame + 2, x, y + height - 7, 0, 0, 0);
		sprites[2].paint(g, cornerFrame + 3, x + width - 9, y + height - 7, 0, 0, 0);
	}

	/**
	 * Fills a rectangle with corner frames 9..12 of sprites[0] and a black outline; tailSide 4
	 * adds a tail on the left and 6 one on the right, tailY below the top, any other value none.
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height, int tailSide, int tailY, int color) {
		g.setColor(color);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		sprites[0].paint(g, 9, x, y, 0, 0, 0);
		sprites[0].paint(g, 10, x + width - 5, y, 0, 0, 0);
		sprites[0].paint(g, 11, x, y + height - 5, 0, 0, 0);
		sprites[0].paint(g, 12, x + width - 5, y + height - 5, 0, 0, 0);
		g.setColor(0);
		g.drawLine(x, y + 3, x, y + height - 3);
		g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 3);
		g.drawLine(x + 3, y, x + width - 3, y);
		g.fillRect(x + 3, y + height - 1, width - 6, 1);
		switch (tailSide) {
			case 4:
				sprites[0].paint(g, 14, x - 13, y + tailY, 0, 0, 0);
				return;
			case 6:
				sprites[0].paint(g, 13, x + width - 1, y + tailY, 0, 0, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Sizes a speech bubble, right-aligns it to bubbleRight and centres it on bubbleTailY when
	 * there is room. Example: tail 60, height 30, top 23 gives top 45. The stored bubble rectangle
	 * is reused by drawBackdrop and eraseCursor.
	 */
	private void drawMessage(Graphics graphics, byte[] text, int left, int top, Sprite font, Sprite icons, int[] iconFrames, boolean withChoice) {
		byte[] wrapped = wrapText(text, bubbleRight - left, font, icons, iconFrames);
		// With icons, font sequence 6 is used and 12 rather than 6 extra pixels of height leave
		// room for them.
		if (icons != null && iconFrames[0] >= 0) {
			font.setSequence(6);
		}

		int width = font.textWidth(wrapped, -1) + 14;
		int height = font.textHeight(wrapped);
		if (icons != null && iconFrames[0] >= 0) {
			height += 12;
		} else {
			height += 6;
		}

		// A choice row adds 20 pixels of height and a 68 minimum width for the two buttons.
		if (withChoice) {
			height += 20;
			if (width < 68) {
				width = 68;
			}
		}

		if (bubbleTailY - top >= height >> 1) {
			top = bubbleTailY - (height >> 1);
		}

		// When the bubble is too wide to end at bubbleRight, it starts at left instead.
		if (bubbleRight < width) {
			bubbleX = left;
		} else {
			bubbleX = bubbleRight - width;
		}

		bubbleY = top;
		bubbleWidth = width;
		bubbleHeight = height;
		drawFrame(graphics, bubbleX, bubbleY, width, height, 6, bubbleTailY - top, 15333119);
		font.setStyle(1);
		if (icons != null && iconFrames[0] >= 0) {
			top += 3;
		}

		font.drawText(graphics, wrapped, bubbleX + (width >> 1), top + 8, 3, icons, iconFrames);
		font.setStyle(0);
		font.setSequence(4);
		// On intro pages and the gallery start a continue marker hangs from the lower edge, and
		// bubbleHeight grows by half its height so erasing the bubble also covers it.
		if (currentScreen == 111 && challengeStep < 4 || currentScreen == 119) {
			sprites[2].paint(graphics, 17, bubbleX + width - 25, bubbleY + height - (sprites[2].frameHeight(17) >> 1), 0, 0, 0);
			bubbleHeight += sprites[2].frameHeight(17) >> 1;
		}
	}

	// Copies the text into textBuffer and breaks lines at spaces so that each fits into the given width.
	private static byte[] wrapText(byte[] text, int width, Sprite font, Sprite icons, int[] iconFrames) {
		int pos = 0;
		int lineWidth = 0;
		int lastSpace = 0;
		int iconIndex = 0;
		boolean hasSpace = false;
		fillTemplate(text, null, null, null);
		// Scans up to the 125 terminator, adding each glyph's advance plus the letter spacing in
		// glyphTable[1].
		for (; textBuffer[pos] != 125; pos++) {
			int ch;
			if ((ch = textBuffer[pos]) < 0) {
				ch += 256;
			}

			if (ch > 32) {
				if (ch > 255) {
					ch = 0;
				}

				// Byte 124 stands for an icon whose width comes from the next entry of iconFrames.
				if (ch == 124) {
					lineWidth += icons.frameWidth(iconFrames[iconIndex]) + font.glyphTable[1];
					iconIndex++;
				} else {
					int glyph = Sprite.charIndex(ch);
					int widthIndex = font.glyphTable[glyph << 2] & 0xff;
					lineWidth += (font.glyphWidths[widthIndex] & 0xff) - font.glyphTable[(glyph << 2) + 1] + font.glyphTable[1];
				}
			} else if (ch == 32) {
				lastSpace = pos;
				lineWidth += (font.glyphWidths[0] & 0xff) + font.glyphTable[1];
				hasSpace = true;
			} else if (ch == 10) {
				lastSpace = 0;
				lineWidth = 0;
				hasSpace = false;
			}

			// Past width minus 10 with a space seen on this line, the last space becomes a newline
			// and scanning resumes after it; a line with no space is left too long.
			if (lineWidth > width - 10 && hasSpace) {
				// If the overflowing byte was an icon, its index is given back because the icon
				// will be scanned again.
				if (textBuffer[pos] == 124) {
					iconIndex--;
				}

				textBuffer[lastSpace] = 10;
				pos = lastSpace;
				lastSpace = 0;
				lineWidth = 0;
				hasSpace = false;
			}
		}

		return textBuffer;
	}

	/**
	 * Erases the last speech bubble, tail included, by repainting the buffer and the machine
	 * inside its rectangle.
	 */
	private void drawBackdrop(Graphics graphics) {
		graphics.setClip(bubbleX, bubbleY, bubbleWidth + sprites[0].frameWidth(13), bubbleHeight + 1);
		drawBuffer(graphics);
		if (currentScreen == 105) {
			sprites[7].paint(graphics, 0, machineX, machineY, 0, 0, 0);
			sprites[4].paint(graphics, 0, machineX, machineY, 0, 0, 0);
		} else {
			drawReels(graphics);
			if (currentScreen == 111) {
				drawStats(graphics, 0);
			}
		}

		graphics.setClip(0, 0, 128, 116);
	}

	/**
	 * Draws a box centred on (64, 58) holding the text, wrapping text wider than 128 to 114. Mode
	 * 0 shows text only, 1 adds an OK button, 2 yes/no buttons. The box is drawn only while dirty
	 * is set, after which choiceDirty makes the buttons repaint on top.
	 */
	static void drawDialog(Graphics g, byte[] text, Sprite sprite, int mode, boolean showArrows) {
		int textWidth;
		if ((textWidth = sprite.textWidth(text, -1) + 14) > 128 && textBuffer != null) {
			text = wrapText(text, 114, sprite, null, null);
			textWidth = sprite.textWidth(text, -1) + 14;
		}

		int textHeight = sprite.textHeight(text) + 12;
		// Buttons need 10 more pixels of height and a width of at least 72.
		if (mode > 0) {
			textHeight += 10;
			if (textWidth < 72) {
				textWidth = 72;
			}
		}

		int dialogX = 64 - (textWidth >> 1);
		int dialogY = 58 - (textHeight >> 1);
		if (dirty) {
			drawBox(g, dialogX, dialogY, textWidth, textHeight, false);
			sprite.setSequence(3);
			sprite.drawText(g, text, 64, sprite.textCenterY(text, 58), 1);
			sprite.setSequence(4);
			if (mode == 1) {
				drawBox(g, 49, 58 + (textHeight >> 1) - 7, 30, 15, true);
				canvas.uiFont.drawText(g, canvas.texts[0], 64, 58 + (textHeight >> 1), 3);
				sprites[3].paint(g, 0, 57, 58 + (textHeight >> 1) + 4, 0, 0, 0);
			}

			dirty = false;
			choiceDirty = true;
		}

		if (mode == 2) {
			drawChoice(g, dialogX + (textWidth >> 2), dialogX + textWidth - (textWidth >> 2), dialogY + textHeight, canvas.uiFont, showArrows);
		}
	}

	/**
	 * Sets up a challenge: clears the shared counters, rolls its targets and fills challengeValues
	 * for the intro texts. randomInt(3, 9) gives 3..8 spins, randomInt(2, 11) * 50 a prize of
	 * 100..500, and 30 + 10 * randomInt(2, 11) a cost of 50..130.
	 */
	private void initChallenge(int type) {
		stats[5] = 0;
		stats[4] = 0;
		stats[8] = 0;
		stats[7] = 0;
		stats[6] = -1;
		stats[10] = 0;

		for (int i = 0; i < 6; ++i) {
			challengeValues[i] = 0;
		}

		switch (type) {
			case 1:
			case 2:
				// Types 1 and 2: a symbol from the first reel strip (stats[6]) must appear
				// stats[7] = 3..5 times within stats[4] spins; stats[8] counts the hits down and
				// stats[5] the spins.
				stats[4] = randomInt(3, 9);
				stats[6] = symbolTable[randomInt(0, symbolTable.length)][0];
				stats[7] = randomInt(3, 6);
				stats[5] = stats[4];
				stats[8] = stats[7];
				challengeValues[0] = stats[7];
				challengeValues[1] = stats[4];
				return;
			case 3:
				stats[4] = randomInt(3, 9);
				// Type 3: stats[11] winning lines are needed (3..8, and at most the spin count on
				// single-line machines); stats[12] counts them and stats[13] is the prize.
				stats[11] = randomInt(3, maxLines == 1 ? stats[4] + 1 : 9);
				stats[12] = 0;
				stats[13] = randomInt(2, 11);
				stats[13] = stats[13] * 50;
				stats[5] = stats[4];
				stats[8] = stats[7];
				challengeValues[0] = stats[11];
				challengeValues[1] = stats[4];
				return;
			case 4:
				// Type 4: stats[11] = 1, so any winning line decides it, and stats[4] spins must
				// pass without one to earn stats[13].
				stats[11] = 1;
				stats[12] = 0;
				stats[13] = randomInt(2, 11);
				stats[13] = stats[13] * 50;
				stats[4] = randomInt(3, 9);
				stats[5] = stats[4];
				stats[8] = stats[7];
				challengeValues[0] = stats[4];
				challengeValues[1] = stats[13];
				return;
			case 5:
				// Type 5: costs stats[9], takes the current middle row as three marked symbols and
				// needs stats[7] = 1..2 of them in one spin to pay stats[13].
				stats[9] = randomInt(2, 11);
				stats[9] = 30 + stats[9] * 10;
				stats[13] = randomInt(4, 11);
				stats[13] = stats[13] * 50;
				stats[6] = reelGrid[1][0];
				stats[14] = reelGrid[1][1];
				stats[15] = reelGrid[1][2];
				stats[4] = 1;
				stats[8] = 0;
				stats[7] = randomInt(1, 3);
				challengeValues[0] = stats[9];
				challengeValues[1] = stats[13];
				challengeValues[2] = stats[7];
				return;
			case 6:
			case 7:
				// Types 6 and 7: cost stats[9] and name a target symbol; stats[5] counts spins in
				// a row with (6) or without (7) it on the active rows, each worth stats[13].
				stats[9] = randomInt(2, 11);
				stats[9] = 30 + stats[9] * 10;
				stats[13] = randomInt(4, 11);
				stats[13] = stats[13] * 50;
				stats[6] = symbolTable[randomInt(0, symbolTable.length)][0];
				stats[5] = 0;
				challengeValues[0] = stats[9];
				challengeValues[1] = stats[13];
				return;
			case 8:
				// Type 8: costs stats[9] and runs stats[4] spins, counting line winnings in
				// stats[10].
				stats[9] = randomInt(2, 11);
				stats[9] = 30 + stats[9] * 10;
				stats[4] = randomInt(3, 9);
				stats[5] = stats[4];
				challengeValues[2] = stats[9];
				challengeValues[3] = stats[4];
				break;
			default:
				break;
		}
	}

	/**
	 * Payout for one line: multiplier squared times bet times min(bet, 5) times 3, so multiplier 2
	 * at bet 3 gives 2 * 3 * 6 * 3 = 108; on single-line machines pay id 0 returns the bet. The
	 * jackpot id pays the whole jackpot only at max bet on all lines, and then schedules the next
	 * forced jackpot.
	 */
	private int calcPayout(short payId) {
		int payout;
		if (maxLines == 1 && payId == 0) {
			payout = bet;
		} else {
			payout = payTable[payId][0] * bet * (payTable[payId][0] * (bet > 5 ? 5 : bet)) * 3;
		}

		if (payId == jackpotPayId && bet == maxBet && lines == maxLines) {
			payout = (int) jackpot;
			jackpotWon = true;
			jackpotSpin = spinCount + 200 + randomInt(0, 50);
		} else if (payId == jackpotPayId && roll < 30) {
			commentId = 74 + randomInt(0, 5);
		}

		return payout;
	}

	/**
	 * Each reel whose reelSpins flag is true gets three consecutive strip entries from a random
	 * start, wrapping at the end. Reels with the flag false keep their symbols.
	 */
	final void updateBoard() {
		int reelA = randomInt(0, symbolTable.length);
		int reelB = randomInt(0, symbolTable.length);
		int reelC = randomInt(0, symbolTable.length);
		if (reelSpins[0]) {
			for (int row = 0; row < 3; row++) {
				reelGrid[row][0] = symbolTable[(reelA + row) % symbolTable.length][0];
			}
		}

		if (reelSpins[1]) {
			for (int row = 0; row < 3; row++) {
				reelGrid[row][1] = symbolTable[(reelB + row) % symbolTable.length][1];
			}
		}

		if (reelSpins[2]) {
			for (int row = 0; row < 3; row++) {
				reelGrid[row][2] = symbolTable[(reelC + row) % symbolTable.length][2];
			}
		}

		// nextReelSymbol is the strip entry before the third reel's start, wrapping to the last
		// entry when the start is 0.
		if (reelC == 0) {
			reelC = symbolTable.length;
		}

		nextReelSymbol = symbolTable[(reelC - 1) % symbolTable.length][2];
		// A win is forced, unless reels are held, when roll is below rigChance or when the jackpot
		// spin is due at max bet.
		if ((roll < rigChance || jackpotSpin <= spinCount && bet == maxBet) && holdCount < 1) {
			int id = 0;
			int tableStart = -1;
			int tableEnd = lineTableSize;
			short lineHeight = lines > 3 ? 3 : lines;
			if (jackpotSpin > spinCount || bet != maxBet) {
				// Picks a pay id by cumulative percentage, then moves on to the first id the bet
				// qualifies for with a nonzero percentage; with [2] values 40, 70, 90, 100 a draw
				// of 55 selects id 1.
				int rand = randomInt(0, 100);
				for (; rand >= payTable[id][2]; id++) {
				}

				for (; payTable[id][1] > bet || payTable[id][2] == 0; id++) {
				}
			} else {
				id = jackpotPayId;
			}

			// Finds the block of adjacent lineTable rows carrying that id; one row of it is chosen
			// at random.
			for (int i = 0; i < lineTableSize; i++) {
				if (tableStart < 0) {
					if (lineTable[i][3] == id) {
						tableStart = i;
					}
				} else if (tableEnd == lineTableSize && lineTable[i][3] != id) {
					tableEnd = i;
				}
			}

			int cellIndex = randomInt(tableStart, tableEnd);
			int contentShift;
			if ((contentShift = randomInt(0, lineHeight)) == 2) {
				contentShift = -1;
			}

			for (int column = 0; column < 3; column++) {
				int symbolIndex = randomInt(0, symbolTable.length);
				// From a random strip position the scan moves forward cyclically to the required
				// symbol, and a wildcard keeps the random position; each required symbol must
				// occur on that reel's strip for the scan to end.
				while (lineTable[cellIndex][column] != symbolTable[symbolIndex][column] && lineTable[cellIndex][column] >= 0) {
					symbolIndex++;
					if (symbolIndex == symbolTable.length) {
						symbolIndex = 0;
					}
				}

				for (int row = 0; row < 3; row++) {
					int symbolLookup;
					if ((symbolLookup = (symbolIndex - 1 + contentShift + row) % symbolTable.length) < 0) {
						symbolLookup += symbolTable.length;
					}

					reelGrid[row][column] = symbolTable[symbolLookup][column];
				}
			}
		}

		// Fixed grids from keys 17 and 19, applied for one spin and then cleared.
		if (cheatJackpot) {
			reelGrid[0][0] = 0;
			reelGrid[0][1] = 0;
			reelGrid[0][2] = 0;
			reelGrid[1][0] = 5;
			reelGrid[1][1] = 5;
			reelGrid[1][2] = 5;
			if (canvas.selectedMachine == 1) {
				reelGrid[1][0] = 6;
				reelGrid[1][1] = 6;
				reelGrid[1][2] = 6;
			}

			cheatJackpot = false;
		}

		if (cheatLines) {
			reelGrid[0][0] = 0;
			reelGrid[0][1] = 3;
			reelGrid[0][2] = 1;
			reelGrid[1][0] = 0;
			reelGrid[1][1] = 3;
			reelGrid[1][2] = 2;
			reelGrid[2][0] = 0;
			reelGrid[2][1] = 2;
			reelGrid[2][2] = 2;
			cheatLines = false;
		}
	}

	/**
	 * Starts the show or hide slide through screen 101, choosing the popup that slides the current
	 * top panel out (machine shown) or in (machine hidden); purchase comments restart their count.
	 */
	final void startPlay() {
		sliding = 1;
		if (machineShown) {
			switch (panelMode) {
				case 0:
					setPopupType(0);
					break;
				case 2:
					setPopupType(2);
					break;
				case 3:
					setPopupType(3);
					break;
				default:
					break;
			}
		} else {
			switch (panelMode) {
				case 0:
					setPopupType(1);
					break;
				case 2:
					setPopupType(4);
					break;
				case 3:
					setPopupType(5);
					break;
				default:
					break;
			}

			animatePopup();
		}

		purchaseComments = 0;
		setScreen(101);
	}

	/**
	 * Returns a value in min..max-1, so randomInt(3, 9) gives 3..8; max must exceed min.
	 */
	static int randomInt(int min, int max) {
		return min + Math.abs(random.nextInt()) % (max - min);
	}

	/**
	 * Zeroing tick means render, which increments before dispatch, gives the new state tick 1 on
	 * its first frame after this one.
	 */
	final void setScreen(int screen) {
		currentScreen = screen;
		tick = 0;
	}

	/**
	 * Draws the five counters with their label frames: bet (2 digits), lines (1), win plus
	 * count-up capped at 9999 (4), stake (2) and holds (1, negative shown as 0). The lines and
	 * stake labels need more than one line, the hold label hold mode.
	 */
	private void drawCounters(Graphics graphics) {
		int digits = 0;
		for (int slot = 0; slot < 5; slot++) {
			int value = -1;
			if (counterPositions[slot][0] >= 0) {
				switch (slot) {
					case 0:
						value = bet;
						digits = 2;
						sprites[4].paint(graphics, 1, machineX + counterPositions[slot][0], machineY + counterPositions[slot][1], 0, 0, 0);
						break;
					case 1:
						digits = 1;
						value = lines;
						if (maxLines > 1) {
							sprites[4].paint(graphics, 2, machineX + counterPositions[slot][0], machineY + counterPositions[slot][1], 0, 0, 0);
						}
						break;
					case 2:
						if ((value = winAmount + displayedWin) > 9999) {
							value = 9999;
						}

						digits = 4;
						sprites[4].paint(graphics, 5, machineX + counterPositions[slot][0], machineY + counterPositions[slot][1], 0, 0, 0);
						break;
					case 3:
						digits = 2;
						value = currentBet;
						if (maxLines > 1) {
							sprites[4].paint(graphics, 4, machineX + counterPositions[slot][0], machineY + counterPositions[slot][1], 0, 0, 0);
						}
						break;
					case 4:
						value = holdCount;
						digits = 1;
						if (holdCount < 0) {
							value = 0;
						}

						if (holdMode == 1) {
							sprites[4].paint(graphics, 3, machineX + counterPositions[slot][0], machineY + counterPositions[slot][1], 0, 0, 0);
						}
						break;
					default:
						break;
				}

				if (value != -1 && counterPositions[slot][0] >= 0) {
					sprites[6].drawText(graphics, canvas.formatNumber(value, 10, digits, 0), machineX + counterPositions[slot][0], machineY + counterPositions[slot][1], 4);
				}
			}
		}
	}

	/**
	 * Top-right panel: the shop hint in mode 0, the challenge panel in modes 2 and 3 once no slide
	 * is running.
	 */
	private void drawTopPanel(Graphics graphics) {
		switch (panelMode) {
			case 0:
				drawShopHint(graphics, 0);
				return;
			case 2:
			case 3:
				if (popupDone) {
					drawChallengePanel(graphics, 0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Scans available unbought items downward from lastItem - 1: an item becomes the target when
	 * credits are at most its price + 100 and it is cheaper than every earlier candidate and than
	 * item lastItem - 1, and any later item that credits exceed by more than 100 clears the
	 * target. Text 71 means one item left, 69 a target, 70 none, 139 all bought.
	 */
	private void drawShopHint(Graphics g, int y) {
		int targetIndex = -1;
		drawBox(g, 45, 0 + y, 82, 15, false);
		int minCost = itemPrices[lastItem - 1];

		for (int i = lastItem - 1; i >= 0; --i) {
			if (available[i] && !purchased[i]) {
				if (credits <= itemPrices[i] + 100) {
					if (minCost > itemPrices[i]) {
						targetIndex = i;
						minCost = itemPrices[i];
					}
				} else {
					targetIndex = -1;
				}
			}
		}

		if (targetIndex >= 0) {
			if (credits >= itemPrices[targetIndex]) {
				if (lastItem - purchasedCount == 1) {
					canvas.uiFont.drawText(g, canvas.texts[71], 85, 0 + y + 7, 3);
				} else {
					canvas.uiFont.drawText(g, canvas.texts[69], 85, 0 + y + 7, 3);
				}
			} else {
				canvas.uiFont.drawText(g, canvas.texts[69], 85, 0 + y + 7, 3);
			}
		} else if (!allPurchased) {
			if (lastItem - purchasedCount == 1) {
				canvas.uiFont.drawText(g, canvas.texts[71], 85, 0 + y + 7, 3);
			} else {
				canvas.uiFont.drawText(g, canvas.texts[70], 85, 0 + y + 7, 3);
			}
		} else {
			canvas.uiFont.drawText(g, canvas.texts[139], 85, 0 + y + 7, 3);
		}
	}

	/**
	 * Draws the challenge panel except during the win count-up: mode 2 shows per-type progress,
	 * other modes the type's description from text 119 + type - 1. The area is first restored from
	 * the buffer and machine so the panel can be drawn at any y during a slide.
	 */
	private void drawChallengePanel(Graphics g, int y) {
		if (currentScreen != 107) {
			g.setClip(44, 0, 83, 26);
			drawImageAt(g, 0, 0, 0);
			drawReels(g);
			g.setClip(0, 0, 128, 116);
			drawBox(g, 44, 0 + y, 83, 26, true);
			if (panelMode == 2) {
				// Two-digit counts of types 6 and 7 shift the icon and label right.
				if (stats[5] >= 10 && (challengeType == 6 || challengeType == 7)) {
					sprites[2].paint(g, 1, 97, 5 + y, 0, 0, 0);
				} else {
					sprites[2].paint(g, 1, challengeType == 5 ? 70 : 87, 5 + y, 0, 0, 0);
				}

				if (challengeType != 5) {
					canvas.panelSprite.drawText(g, canvas.formatNumber(stats[5], 10, -1, 0), 49, 6 + y, 20);
					if (stats[5] >= 10 && (challengeType == 6 || challengeType == 7)) {
						canvas.uiFont.drawText(g, canvas.texts[stats[5] == 1 ? 194 : 127], 71, 6 + y, 20);
					} else {
						canvas.uiFont.drawText(g, canvas.texts[stats[5] == 1 ? 194 : 127], 61, 6 + y, 20);
					}

					if (challengeType < 5 || challengeType > 7) {
						canvas.uiFont.drawText(g, canvas.texts[128], 61, 14 + y, 20);
					}
				}

				switch (challengeType) {
					case 1:
					case 2:
						fillTemplate(canvas.texts[129], canvas.formatNumber(stats[7] - stats[8], 10, -1, 0), canvas.formatNumber(stats[7], 10, -1, 1), null);
						canvas.uiFont.drawText(g, textBuffer, 95, 9 + y, 20);
						sprites[5].paint(g, stats[6], 115, 6 + y, 0, 0, 0);
						return;
					case 3:
						fillTemplate(canvas.texts[129], canvas.formatNumber(stats[12], 10, -1, 0), canvas.formatNumber(stats[11], 10, -1, 1), null);
						canvas.uiFont.drawText(g, textBuffer, 95, 6 + y, 20);
						canvas.uiFont.drawText(g, canvas.texts[130], 95, 14 + y, 20);
						return;
					case 4:
						canvas.uiFont.drawText(g, canvas.texts[131], 95, 6 + y, 20);
						fillTemplate(canvas.texts[183], canvas.formatNumber(stats[13], 10, -1, 0), null, null);
						canvas.uiFont.drawText(g, textBuffer, 98, 14 + y, 20);
						return;
					case 5:
						fillTemplate(canvas.texts[132], canvas.formatNumber(stats[7], 10, -1, 0), null, null);
						canvas.uiFont.drawText(g, textBuffer, 49, 9 + y, 20);
						sprites[5].paint(g, stats[6], 83, 6 + y, 0, 0, 0);
						sprites[5].paint(g, stats[14], 96, 6 + y, 0, 0, 0);
						sprites[5].paint(g, stats[15], 109, 6 + y, 0, 0, 0);
						return;
					case 6:
					case 7:
						if (stats[5] >= 10) {
							canvas.uiFont.drawText(g, canvas.texts[133], 105, 6 + y, 20);
							fillTemplate(canvas.texts[183], canvas.formatNumber(stats[10], 10, -1, 0), null, null);
							canvas.uiFont.drawText(g, textBuffer, 105, 14 + y, 20);
							return;
						}

						canvas.uiFont.drawText(g, canvas.texts[133], 95, 6 + y, 20);
						fillTemplate(canvas.texts[183], canvas.formatNumber(stats[10], 10, -1, 0), null, null);
						canvas.uiFont.drawText(g, textBuffer, 95, 14 + y, 20);
						return;
					case 8:
						fillTemplate(canvas.texts[183], canvas.formatNumber(stats[10], 10, -1, 0), null, null);
						canvas.uiFont.drawText(g, textBuffer, 95, 6 + y, 20);
						canvas.uiFont.drawText(g, canvas.texts[134], 98, 14 + y, 20);
						break;
					default:
						break;
				}
				return;
			}

			canvas.uiFont.setSequence(1);
			switch (challengeType) {
				case 1:
				case 2:
					fillTemplate(canvas.texts[119 + challengeType - 1], canvas.formatNumber(stats[7], 10, -1, 0), canvas.formatNumber(stats[4], 10, -1, 1), textBuffer);
					canvas.uiFont.drawText(g, textBuffer, 49, 6 + y, 20);
					sprites[5].paint(g, stats[6], 115, 6 + y, 0, 0, 0);
					break;
				case 3:
				case 4:
				case 5:
					fillTemplate(canvas.texts[119 + challengeType - 1], canvas.formatNumber(stats[13], 10, -1, 0), textBuffer, textBuffer);
					canvas.uiFont.drawText(g, textBuffer, 85, 6 + y, 17);
					break;
				case 6:
				case 7:
					fillTemplate(canvas.texts[119 + challengeType - 1], canvas.formatNumber(stats[7], 10, -1, 0), canvas.formatNumber(stats[4], 10, -1, 1), textBuffer);
					canvas.uiFont.drawText(g, textBuffer, 49, 6 + y, 20);
					sprites[5].paint(g, stats[6], 115, 6 + y, 0, 0, 0);
					break;
				case 8:
					canvas.uiFont.drawText(g, canvas.texts[119 + challengeType - 1], 85, 6 + y, 17);
					break;
				default:
					break;
			}

			canvas.uiFont.setSequence(4);
		}
	}

	/**
	 * Sets up a panel slide: types 0 and 2..3 slide the shop hint or challenge panel up out of
	 * view, 1 and 4..5 slide one down into view, and 6..9 rise at 4 pixels before animatePopup
	 * brings a panel back down. Types 0..5 and 8 keep the position of a slide already running; 6,
	 * 7 and 9 restart at 0.
	 */
	private void setPopupType(int type) {
		popupType = type;
		if (popupType <= 0) {
			if (popupDone) {
				popupY = 0;
			}

			popupSpeed = -10;
			// Upward targets lie one step past the panel height (-17 - 10 = -27), so the panel
			// fully clears the top.
			popupTarget = -17 + popupSpeed;
		} else if (popupType <= 1) {
			if (popupDone) {
				popupY = -17;
			}

			popupSpeed = 11;
			popupTarget = 0;
		} else if (popupType <= 3) {
			if (popupDone) {
				popupY = 0;
			}

			popupSpeed = -12;
			popupTarget = -26 + popupSpeed;
		} else if (popupType <= 5) {
			if (popupDone) {
				popupY = -26;
			}

			popupSpeed = 12;
			popupTarget = 0;
		} else if (popupType <= 8) {
			if (popupType != 8 || popupDone) {
				popupY = 0;
			}

			popupSpeed = -4;
			popupTarget = -26;
		} else {
			popupY = 0;
			popupSpeed = -4;
			popupTarget = -17;
		}

		popupDone = false;
	}

	/**
	 * Advances one step. A downward slide clamps at the target and reports done one step later, so
	 * a frame is drawn at exactly the target: type 1 from -17 goes -6, 0, then done. Upward types
	 * 0..5 finish at the target; 6, 7, 8 and 9 turn into a 4-pixel downward slide from -26 (-17
	 * for type 8), switching panelMode to 3, 2, 0 or leaving it.
	 */
	private void animatePopup() {
		popupY += popupSpeed;
		if (popupSpeed > 0) {
			if (popupY > popupTarget) {
				if (popupY == popupTarget + popupSpeed) {
					popupDone = true;
				}

				popupY = popupTarget;
			}
		} else if (popupY < popupTarget) {
			if (popupType <= 5) {
				popupY = popupTarget;
				popupDone = true;
			} else if (popupType <= 6) {
				popupY = -26;
				popupSpeed = 4;
				popupTarget = 0;
				panelMode = 3;
			} else if (popupType <= 7) {
				popupY = -26;
				popupSpeed = 4;
				popupTarget = 0;
				panelMode = 2;
			} else if (popupType <= 8) {
				popupY = -17;
				popupSpeed = 4;
				popupTarget = 0;
				panelMode = 0;
			} else {
				popupY = -26;
				popupSpeed = 4;
				popupTarget = 0;
			}
		}
	}

	/**
	 * One frame of a running slide: restore the strip the panel uncovered, draw the shop hint or
	 * challenge panel at popupY by type and direction, redraw any comment over the panel area,
	 * then step.
	 */
	private void drawPopup(Graphics g, boolean drawBackdrop) {
		if (!popupDone) {
			if (drawBackdrop) {
				drawPopupBackdrop(g);
			}

			if (popupType <= 1) {
				drawShopHint(g, popupY);
			} else if (popupType <= 7) {
				drawChallengePanel(g, popupY);
			} else if (popupType <= 8) {
				if (popupSpeed < 0) {
					drawChallengePanel(g, popupY);
				} else {
					drawShopHint(g, popupY);
				}
			} else if (popupSpeed < 0) {
				drawShopHint(g, popupY);
			} else {
				drawChallengePanel(g, popupY);
			}

			g.setClip(44, 0, 83, 26);
			drawComment(g);
			g.setClip(0, 0, 128, 116);
			animatePopup();
		}
	}

	/**
	 * Repaints only the band uncovered since the last step: below the panel while it rises, above
	 * it while it falls. The challenge panel is taken as 26 pixels high, the shop hint as 15.
	 */
	private void drawPopupBackdrop(Graphics g) {
		if (popupSpeed < 0) {
			if (popupY < 0) {
				if (popupType != 0 && popupType != 9) {
					g.setClip(44, popupY + 0 + 26 - 2, 83, -popupSpeed + 2);
					g.drawImage(sceneImage, 0, 0, 0);
					sprites[4].paint(g, 60, machineX, machineY, 0, 0, 0);
					sprites[7].paint(g, 0, machineX, machineY, 0, 0, 0);
				} else {
					g.setClip(45, popupY + 0 + 15 - 2, 82, -popupSpeed + 2);
					g.drawImage(sceneImage, 0, 0, 0);
				}

				g.setClip(0, 0, 128, 116);
			}
		} else if (popupY + 0 + 3 > 0) {
			g.setClip(45, 0, 82, popupY + 0 + 3);
			g.drawImage(sceneImage, 0, 0, 0);
			g.setClip(0, 0, 128, 116);
		}
	}

	static void resetCursor() {
		choiceYes = true;
		choiceDirty = true;
	}

	/**
	 * When choiceDirty, draws the yes and no buttons centred on leftX and rightX and puts the
	 * cursor left of the selected one. Screens 110 and 111 draw only the selected button;
	 * elsewhere both are drawn with the selected one highlighted.
	 */
	private static void drawChoice(Graphics g, int leftX, int rightX, int centerY, Sprite font, boolean showArrows) {
		if (choiceDirty) {
			if (currentScreen != 110 && currentScreen != 111) {
				drawBox(g, leftX - 15, centerY - 7, 30, 15, choiceYes);
				drawBox(g, rightX - 15, centerY - 7, 30, 15, !choiceYes);
			} else if (choiceYes) {
				drawBox(g, leftX - 15, centerY - 7, 30, 15, true);
			} else {
				drawBox(g, rightX - 15, centerY - 7, 30, 15, true);
			}

			font.drawText(g, canvas.texts[2], leftX, centerY, 3);
			font.drawText(g, canvas.texts[3], rightX, centerY, 3);
			if (showArrows) {
				cursorY = centerY + 7 - 3;
				cursorX = choiceYes ? leftX - 7 : rightX - 7;
				sprites[3].paint(g, 0, cursorX, cursorY, 0, 0, 0);
			}

			choiceDirty = false;
		}
	}

	/**
	 * Left and right keys toggle the choice and return false; keys 4, 15 and 6 return true as a
	 * confirm. On 110 and 111 a toggle also sets dirty, since the previously selected button must
	 * be erased there.
	 */
	static boolean consumeSelect() {
		if (canvas.currentKey != 2 && canvas.currentKey != 14 && canvas.currentKey != 3 && canvas.currentKey != 16) {
			if (canvas.currentKey == 4 || canvas.currentKey == 15 || canvas.currentKey == 6) {
				return true;
			}
		} else {
			choiceYes = !choiceYes;
			choiceDirty = true;
			if (currentScreen == 110 || currentScreen == 111) {
				dirty = true;
			}
		}

		return false;
	}

	private void evaluateSpin() {
		bestWin = -1;
		winAmount = 0;
		wildCount = 0;
		// Nudge on single-line machines: when the third reel shows symbol 0 on top, roll is below
		// 50 and the middle line does not win, the reel moves down one. Symbol 0 enters the
		// middle, the old middle goes to the bottom, the entry above fills the top, and
		// nextReelSymbol keeps the old bottom for screen 127.
		if (maxLines == 1 && reelGrid[0][2] == 0 && roll < 50 && findPayId(reelGrid[1][0], reelGrid[1][1], reelGrid[1][2]) < 0) {
			reelGrid[0][2] = nextReelSymbol;
			nextReelSymbol = reelGrid[2][2];
			reelGrid[2][2] = reelGrid[1][2];
			reelGrid[1][2] = 0;
		} else {
			nextReelSymbol = -1;
		}

		for (int i = 0; i < maxLines; i++) {
			lineWon[i] = false;
		}

		if (challengeState == 0) {
			stats[16]++;
		}

		for (int i = 0; i < 6; i++) {
			linePayouts[i] = 0;
		}

		for (int line = 1; line <= lines; line++) {
			short symbol;
			if ((symbol = findPayId(reelGrid[lineIndexTable[line][0]][0], reelGrid[lineIndexTable[line][1]][1], reelGrid[lineIndexTable[line][2]][2])) >= 0) {
				linePayouts[line - 1] = calcPayout(symbol);
				winAmount += linePayouts[line - 1];
				stats[12]++;
				if (symbol > bestWin) {
					bestWin = symbol;
				}

				lineWon[line - 1] = true;
			}

			if (line <= 3) {
				for (int column = 0; column < 3; column++) {
					if (reelGrid[lineIndexTable[line][0]][column] == wildSymbol) {
						wildCount++;
					}
				}
			}
		}

		if (bestWin >= 0) {
			if (bestWin < 1) {
				smallWinStreak++;
			} else {
				smallWinStreak = 0;
			}
		}

		if (bestWin == jackpotPayId - 1 && roll < 30) {
			commentId = 79 + randomInt(0, 5);
		}

		// Three or more wilds pay pay id wildSymbol + 1 as a bonus and light every horizontal line
		// whose row holds a wild.
		if (wildCount >= 3) {
			linePayouts[5] = calcPayout((short) (wildSymbol + 1));
			winAmount += linePayouts[5];
			stats[12]++;
			for (int row = 0; row < 3; row++) {
				if (reelGrid[row][0] == wildSymbol || reelGrid[row][1] == wildSymbol || reelGrid[row][2] == wildSymbol) {
					lineWon[lineIndexTable[row + 1][0]] = true;
				}
			}
		}

		if (challengeState == 1 && (challengeType < 5 || challengeType == 8)) {
			stats[10] += winAmount;
		}

		// Target symbol hits on active horizontal rows count stats[8] down, stopping at 0.
		challengeHit = false;
		short lineLimit = lines <= 3 ? lines : 3;
		for (int line = 1; line <= lineLimit; line++) {
			for (int column = 0; column < 3; column++) {
				if (reelGrid[lineIndexTable[line][0]][column] == stats[6]) {
					stats[8]--;
					challengeHit = true;
				}
			}
		}

		if (stats[8] < 0) {
			stats[8] = 0;
		}

		// Type 5 counts marked symbols in the middle row; type 6 counts a hit and type 7 a miss,
		// returning early; the remaining types use up one spin of stats[5].
		if (challengeType == 5) {
			for (int i = 0; i < 3; i++) {
				if (reelGrid[1][0] == iconArgs[i] || reelGrid[1][1] == iconArgs[i] || reelGrid[1][2] == iconArgs[i]) {
					stats[8]++;
				}
			}
		} else if (challengeType == 6) {
			if (challengeHit) {
				stats[5]++;
				return;
			}
		} else if (challengeType == 7) {
			if (!challengeHit) {
				stats[5]++;
				return;
			}
		} else {
			stats[5]--;
		}
	}

	/**
	 * Applies a button: 0 raises bet and lines by one, 1 starts the auto-bet, 2 starts the spin
	 * (screen 105), 3..5 handle a reel hold, 30 toggles the machine; a disabled button does
	 * nothing. A stake change recomputes currentBet and moves the difference out of credits, so
	 * bet 2 to 3 takes 1 credit, and holding one reel at bet 3 raises the stake to 6 and takes 3
	 * more.
	 */
	private void applyAction(int action, Graphics g) {
		int prevBet = currentBet;
		displayedWin = 0;
		if (action < 3) {
			if (betEnabled[action]) {
				betChanged = 1;
				switch (action) {
					case 0:
						if (bet < maxBet) {
							if (bet == 0) {
								redrawLineLights(g);
							}

							bet++;
							// At max bet, or with 1 credit left, the cursor moves to spin.
							if (bet == maxBet || credits == 1) {
								selectedButton = 2;
							}
						}

						if (lines < maxLines) {
							lines++;
							drawActiveLines(g);
							drawComment(g);
						}
						break;
					case 1:
						autoBetsLeft = maxBet - bet;
						autoBetTotal = maxBet - bet;
						break;
					case 2:
						autoBetTotal = 0;
						// spinCount and totalBet feed the jackpot growth and the forced-jackpot
						// check.
						spinCount++;
						totalBet += bet;
						setScreen(105);
						break;
					default:
						break;
				}
			}
		} else if (action <= 5 && holdCount >= 0) {
			if (!reelSpins[action - 3]) {
				reelSpins[action - 3] = true;
				holdCount--;
				betChanged = 1;
			}

			if (reelSpins[action - 3] && betEnabled[action] && holdCount < 2) {
				reelSpins[action - 3] = false;
				holdCount++;
				betChanged = 1;
			}

			sprites[4].paint(g, reelSpins[action - 3] ? 12 : 13, machineX + reelSpacing * (action - 3), machineY, 0, 0, 0);
		}

		if (betChanged == 1) {
			if (holdCount > 0) {
				currentBet = bet * (holdCount << 1);
			} else {
				currentBet = bet;
			}

			credits += prevBet - currentBet;
			drawCounters(g);
			g.setClip(1, 0, 43, 15 + (challengeState > 0 ? 11 : 0));
			drawStats(g, 0);
			g.setClip(0, 0, 128, 116);
			redrawCount = 2;
			if (autoBetsLeft == autoBetTotal && !autoSpin) {
				canvas.playSound(3, 1);
			}
		}

		if (action == 30) {
			startPlay();
			drawPopup(g, false);
		}
	}

	/**
	 * Decides a running challenge after a scored spin by setting challengeState to 2 (won) or 3
	 * (lost); stats[10] holds the amount and is capped at 9999. Within a case, a later condition
	 * overrides an earlier one.
	 */
	private void updateOutcome() {
		switch (challengeType) {
			case 1:
				// Type 1: lost when spins run out or the targets are met without winnings, won
				// when the targets are met with winnings.
				if (stats[5] == 0 || stats[8] == 0 && stats[10] == 0) {
					challengeState = 3;
				}

				if (stats[8] == 0 && stats[10] > 0) {
					challengeState = 2;
				}
				break;
			case 2:
				// Type 2: won when spins run out, lost once every target hit is made or when spins
				// run out with no winnings.
				if (stats[5] == 0) {
					challengeState = 2;
				}

				if (stats[8] != 0 && (stats[5] != 0 || stats[10] != 0)) {
					break;
				}

				challengeState = 3;
				break;
			case 3:
				// Type 3: lost when spins run out, won on reaching stats[11] winning lines, which
				// also wins a tie on the last spin.
				if (stats[5] == 0) {
					challengeState = 3;
				}

				if (stats[12] >= stats[11]) {
					challengeState = 2;
				}
				break;
			case 4:
				// Type 4: won when spins run out, lost on any winning line.
				if (stats[5] == 0) {
					challengeState = 2;
				}

				if (stats[12] >= stats[11]) {
					challengeState = 3;
				}
				break;
			case 5:
				// Type 5: won with at least stats[7] marked symbols, paying stats[13].
				if (stats[8] < stats[7]) {
					challengeState = 3;
					stats[10] = 0;
					break;
				}

				challengeState = 2;
				stats[10] = stats[13];
				break;
			case 6:
				// Types 6 and 7: the amount grows with the streak; when the streak ends it is won
				// if the amount is above 0 and lost otherwise.
				stats[10] = stats[13] * stats[5];
				if (!challengeHit) {
					if (stats[13] * stats[5] > 0) {
						challengeState = 2;
						break;
					}

					challengeState = 3;
				}
				break;
			case 7:
				stats[10] = stats[13] * stats[5];
				if (challengeHit) {
					if (stats[13] * stats[5] > 0) {
						challengeState = 2;
						break;
					}

					challengeState = 3;
				}
				break;
			case 8:
				// Type 8: decided when spins run out, won if winnings exceed half the cost.
				if (stats[5] == 0) {
					challengeState = 3;
					if (stats[10] > stats[9] / 2) {
						challengeState = 2;
					}
				}
				break;
			default:
				break;
		}

		if (stats[10] > 9999) {
			stats[10] = 9999;
		}
	}

	/**
	 * Enables buttons by what credits still cover beyond the current stake: one step needs (bet +
	 * 1) * holdFactor - currentBet, max bet maxBet * holdFactor - currentBet, a hold bet * 2 *
	 * (holdCount + 1) - currentBet. At 10 credits and bet 2 without holds one more step needs 1.
	 * Spin needs a bet.
	 */
	private void updateBetEnabled() {
		int betUnit = bet > 0 ? bet : 1;
		int holdFactor = holdCount > 0 ? holdCount << 1 : 1;
		int committed = currentBet;
		boolean wasEnabled = selectedButton < 3 ? betEnabled[selectedButton] : false;
		if (bet == 0) {
			betEnabled[2] = false;
		} else {
			betEnabled[2] = true;
		}

		if (bet != maxBet && credits >= (bet + 1) * holdFactor - committed) {
			betEnabled[0] = true;
		} else {
			betEnabled[0] = false;
		}

		if (bet != maxBet && credits >= maxBet * holdFactor - committed) {
			betEnabled[1] = true;
		} else {
			betEnabled[1] = false;
			// Without enough credits for max bet, a running auto-bet stops.
			autoBetsLeft = 0;
		}

		if (holdMode == 1) {
			for (int i = 0; i < 3; i++) {
				if (reelSpins[i] && holdCount >= 0 && holdCount != 2 && credits >= betUnit * (holdCount + 1 << 1) - committed) {
					betEnabled[3 + i] = true;
				} else {
					betEnabled[3 + i] = false;
				}
			}
		}

		// If the selected button has just become disabled without a stake change, the cursor moves
		// to a usable one.
		if (wasEnabled && selectedButton < 3 && !betEnabled[selectedButton] && betChanged == 0) {
			chooseBet();
		}
	}

	/**
	 * Picks spin first, then max bet, then one step.
	 */
	private void chooseBet() {
		if (betEnabled[2]) {
			selectedButton = 2;
		} else if (betEnabled[1]) {
			selectedButton = 1;
		} else {
			selectedButton = 0;
		}
	}

	/**
	 * Places the cursor at the selected button's frame origin, 4 pixels lower while betChanged is
	 * set; position 30 uses altCursorX/Y.
	 */
	private void drawCursor(Graphics g) {
		if (selectedButton < 30) {
			int buttonFrame = buttonFrameBase + (selectedButton << 1);
			cursorX = machineX + sprites[4].frameX(buttonFrame, 0) + 1;
			cursorY = machineY + sprites[4].frameY(buttonFrame, 0) + (betChanged << 2) + 6;
		} else {
			cursorX = altCursorX;
			cursorY = altCursorY;
		}

		sprites[3].paint(g, 0, cursorX, cursorY, 0, 0, 0);
	}

	/**
	 * Lit or dim frame for each button; the hold buttons only in hold mode.
	 */
	private void drawButtonLights(Graphics g) {
		for (int i = 0; i <= 5; i++) {
			if (i <= 2 || holdMode == 1) {
				if (betEnabled[i]) {
					sprites[4].paint(g, buttonFrameBase + (i << 1), machineX, machineY, 0, 0, 0);
				} else {
					sprites[4].paint(g, buttonFrameBase + (i << 1) + 1, machineX, machineY, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Draws text on a banner of 6-pixel tiles between end caps at y 87, sized to the text: a width
	 * of 40 needs 7 tiles starting at x 43.
	 */
	private static void drawPlainMessage(Graphics g, byte[] text) {
		int segments = canvas.uiFont.textWidth(text, 0) / 6 + 1;
		int startX = (128 - 6 * segments) / 2;
		sprites[0].paint(g, 0, startX - 7, 87, 0, 0, 0);
		for (int i = 0; i < segments; i++) {
			sprites[0].paint(g, 8, startX + 6 * i, 87, 0, 0, 0);
		}

		sprites[0].paint(g, 4, startX + 6 * segments - 7, 87, 0, 0, 0);
		canvas.uiFont.drawText(g, text, startX + (segments * 6 >> 1), 90, 17);
	}

	/**
	 * Picks a comment only when none with id 94 or above is showing, checking in order the accept
	 * streak, decline streak, losing spins, minimum bets, max bets, small wins and low credits;
	 * each trigger resets its counter.
	 */
	private void pickComment() {
		if (commentId < 94 && commentId != 197) {
			if (stats[1] > 1) {
				stats[1] = 0;
				commentId = 101;
			} else if (stats[0] > 1) {
				stats[0] = 0;
				commentId = 100;
			} else if (noWinStreak > 4) {
				noWinStreak = 0;
				commentId = 95 + randomInt(0, 4);
			} else if (minBetStreak > 4) {
				minBetStreak = 0;
				commentId = 99;
			} else if (maxBetStreak > 5) {
				maxBetStreak = 0;
				commentId = 94;
			} else if (smallWinStreak > 3) {
				smallWinStreak = 0;
				commentId = 108 + randomInt(0, 5);
			} else if (credits < 25 && roll < 30) {
				commentId = 103 + randomInt(0, 2);
			}
		}
	}

	private void drawComment(Graphics g) {
		if (commentId > 0) {
			drawMessage(g, canvas.texts[commentId], 1, 23, canvas.uiFont, null, iconArgs, false);
		}
	}

	/**
	 * Full repaint for the current state: buffer, machine, cursor in the play and reel states,
	 * stats box (sliding on 123, absent in the unlock and win states) and top panel when the
	 * machine is settled or a hide has finished. Gallery mode draws only the picture.
	 */
	final void drawScene(Graphics g) {
		drawBuffer(g);
		if (!canvas.galleryMode) {
			drawReels(g);
			if (currentScreen == 100 || currentScreen == 106) {
				drawCursor(g);
			}

			if (currentScreen == 123) {
				drawStats(g, -43 + tick * 6 + 3);
			} else if (currentScreen != 116 && currentScreen != 117 && currentScreen != 107) {
				drawStats(g, 0);
			}

			if (machineShown && currentScreen != 101 && currentScreen != 123 && currentScreen != 107 || currentScreen == 101 && !machineShown && popupDone) {
				drawTopPanel(g);
			}
		}
	}

	/**
	 * Credits box at x, with credits capped at 99999; during a challenge, and not while sliding,
	 * an 11-pixel row shows its amount: the prize for types 4 and 5, the running winnings
	 * otherwise.
	 */
	private void drawStats(Graphics g, int x) {
		if (credits > 99999) {
			credits = 99999;
		}

		int extraHeight = 0;
		if (challengeState > 0 && sliding == 0) {
			extraHeight = 11;
		}

		drawBox(g, x + 1, 0, 43, 15 + extraHeight, false);
		fillTemplate(canvas.texts[183], canvas.formatNumber(credits, 10, -1, 0), null, null);
		canvas.uiFont.drawText(g, textBuffer, x + 38, 7, 10);
		if (extraHeight == 11) {
			canvas.uiFont.drawText(g, canvas.texts[181], 6 + x, 21, 36);
			int challengeAmount = challengeType >= 4 && challengeType <= 5 ? stats[13] : stats[10];
			canvas.uiFont.drawText(g, canvas.formatNumber(challengeAmount, 10, -1, 0), 38 + x, 21, 40);
		}
	}

	/**
	 * Draws the pay table of selectedMachine: jackpot box on the left, bet level selector on the
	 * right, and three rows from scrollIndex with combinations and payouts at selectedRow.
	 * scrollMax is set on first use to the row count minus 3.
	 */
	final void drawBetTable(Graphics g) {
		int rowTop = 25;
		int rowWidth = 0;
		int rowHeight = 0;
		if (scrollMax == 0) {
			scrollMax = betTable[canvas.selectedMachine].length - 3;
		}

		rowTop += 17;
		int textY = 50;
		drawStripe(g, 0, 128);
		drawTableBorder(g);
		// The footer alternates by scrollIndex parity between the wild note and the other text.
		if (wildSymbol >= 0 && scrollIndex % 2 > 0) {
			iconArgs[0] = wildSymbol;
			canvas.uiFont.drawText(g, canvas.texts[156], 64, 108, 3, sprites[5], iconArgs);
		}

		if (wildSymbol < 0 || scrollIndex % 2 == 0) {
			canvas.uiFont.drawText(g, canvas.texts[157], 63, 104, 3);
		}

		canvas.uiFont.drawText(g, canvas.texts[152], 95, tableRect[2][1] + 4, 1);
		drawFrame(g, tableRect[0][0] + 4, tableRect[2][1] + 4, 65 - tableRect[0][0] - 8, 12, -1, 0, 15333119);
		canvas.uiFont.drawText(g, canvas.texts[155], tableRect[0][0] + (65 - tableRect[0][0] >> 1), tableRect[3][1], 3);
		canvas.uiFont.drawText(g, canvas.formatNumber((int) jackpot, 10, -1, 0), tableRect[0][0] + (65 - tableRect[0][0] >> 1), tableRect[2][1] + 2 + 7, 3);
		drawArrows(g, false);

		for (int row = scrollIndex; row < scrollIndex + 3; row++) {
			if (row < betTable[canvas.selectedMachine].length) {
				if (betTable[canvas.selectedMachine][row][0] >= 0) {
					rowWidth = 0;
					rowHeight = 0;
					for (int i = 0; i < 3; i++) {
						symbolWidths[i] = sprites[5].frameWidth(betTable[canvas.selectedMachine][row][i]) + 1;
						rowWidth += symbolWidths[i];
						int frameHeight;
						if ((frameHeight = sprites[5].frameHeight(betTable[canvas.selectedMachine][row][i])) > rowHeight) {
							rowHeight = frameHeight;
						}
					}

					// The last symbol gets no gap: frame widths 10, 12 and 10 give a row width of
					// 34, centred on x 34 from x 17.
					symbolWidths[2]--;
					rowWidth--;
				}

				// Text rows keep the height of the previous symbol row for spacing.
				int symbolY = rowTop + (17 - rowHeight >> 1);
				if (betTable[canvas.selectedMachine][row][0] >= 0) {
					int symbolX = 34 - (rowWidth >> 1);
					for (int i = 0; i < 3; i++) {
						sprites[5].paint(g, betTable[canvas.selectedMachine][row][i], symbolX - sprites[5].frameX(betTable[canvas.selectedMachine][row][i], 0),
						                 symbolY - sprites[5].frameY(betTable[canvas.selectedMachine][row][i], 0) + 1, 0, 0, 0);
						symbolX += symbolWidths[i];
					}
				} else if (betTable[canvas.selectedMachine][row][1] > 0) {
					fillTemplate(canvas.texts[153], canvas.formatNumber(betTable[canvas.selectedMachine][row][1], 10, -1, 0), textBuffer, textBuffer);
					iconArgs[0] = betTable[canvas.selectedMachine][row][2];
					canvas.uiFont.drawText(g, textBuffer, 34, textY + 2, 3, sprites[5], iconArgs);
				} else {
					canvas.uiFont.drawText(g, canvas.texts[154], 34, textY, 3);
				}

				rowTop = symbolY + (17 - (17 - rowHeight >> 1));
				// The first row at max bet shows the jackpot text, single-line pay id 0 pays the
				// bet itself, and other rows use the calcPayout formula at selectedRow or text 158
				// below the id's minimum bet.
				if (selectedRow == maxBet && row == 0) {
					canvas.uiFont.drawText(g, canvas.texts[155], 96, textY, 3);
				} else if (betTable[canvas.selectedMachine][row][3] == 0 && maxLines == 1) {
					canvas.uiFont.drawText(g, canvas.formatNumber(selectedRow, 10, -1, 0), 96, textY, 3);
				} else {
					canvas.uiFont.drawText(g,
					                       selectedRow >= payTable[betTable[canvas.selectedMachine][row][3]][1]
					                       ? canvas.formatNumber(payTable[betTable[canvas.selectedMachine][row][3]][0] * selectedRow
					                                             * (payTable[betTable[canvas.selectedMachine][row][3]][0] * (selectedRow > 5 ? 5 : selectedRow)) * 3, 10, -1, 0)
					                       : canvas.texts[158], 96, textY, 3);
				}

				textY += 17;
			}
		}
	}

	/**
	 * Tiles frame 1 of the machine backdrop across the top band and centres frame 2 on x 64.
	 */
	private static void drawStripe(Graphics g, int fromX, int toX) {
		int stripeWidth = sprites[7].frameWidth(1);
		for (int x = fromX; x < toX; x += stripeWidth) {
			sprites[7].paint(g, 1, x, 0, 0, 0, 0);
		}

		sprites[7].paint(g, 2, 64, 2 - sprites[7].frameY(2, 0), 0, 0, 0);
	}

	/**
	 * Outlines the L shape through tableRect with 1-pixel bars, then draws two inset rectangles
	 * for each section.
	 */
	private void drawTableBorder(Graphics g) {
		int corners = tableRect.length;
		g.setColor(0, 0, 0);
		g.fillRect(tableRect[0][0], tableRect[0][1], tableRect[1][0] - tableRect[0][0] + 1, 1);
		g.fillRect(tableRect[2][0], tableRect[2][1], 1, tableRect[1][1] - tableRect[2][1] + 1);
		g.fillRect(tableRect[2][0], tableRect[2][1], tableRect[3][0] - tableRect[2][0] + 1, 1);
		g.fillRect(tableRect[3][0], tableRect[3][1], 1, tableRect[4][1] - tableRect[3][1] + 1);
		g.fillRect(tableRect[5][0], tableRect[5][1], tableRect[4][0] - tableRect[5][0] + 1, 1);
		g.fillRect(tableRect[0][0], tableRect[0][1], 1, tableRect[corners - 1][1] - tableRect[0][1] + 1);
		g.setColor(machineColors[canvas.selectedMachine]);
		// The first inset is drawn in the machine's colour, the second in black.
		for (int inset = 1; inset <= 2; inset++) {
			int height = tableRect[corners - 1][1] - tableRect[0][1] - 2 - (inset - 1 << 1);
			drawRect(g, tableRect[0][0] + inset, tableRect[0][1] + inset, 64 - (inset - 1 << 1), height);
			drawRect(g, 65 + inset, tableRect[0][1] + inset, 127 - (inset - 1 << 1) - 68, height);
			if (corners > 4) {
				drawRect(g, 65 + inset, tableRect[2][1] + inset, 127 - (inset - 1 << 1) - 68, 17 - (inset - 1 << 1));
			}

			g.setColor(0, 0, 0);
		}
	}

	/**
	 * Outline covering w + 1 by h + 1 pixels, drawn with four filled bars.
	 */
	private static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w + 1, 1);
		g.fillRect(x + w, y, 1, h + 1);
		g.fillRect(x, y + h, w + 1, 1);
		g.fillRect(x, y, 1, h + 1);
	}

	/**
	 * Shows up and down arrows when more rows exist, bobbing one pixel on two of every four
	 * frames, then the bet level box with its side marks; clearBackground first restores the areas
	 * under the arrows and the level box.
	 */
	private void drawArrows(Graphics g, boolean clearBackground) {
		if (clearBackground) {
			int arrowWidth = sprites[2].frameWidth(11);
			int arrowHeight = sprites[2].frameHeight(11);
			g.setClip(66 - (arrowWidth >> 1), 37 - (arrowHeight >> 1), arrowWidth, arrowHeight + 1);
			drawStripe(g, 66 - (arrowWidth >> 1), 66 + arrowWidth);
			drawTableBorder(g);
			g.setClip(66 - (arrowWidth >> 1), 99 - (arrowHeight >> 1) - 1 - 3, arrowWidth, arrowHeight + 1);
			drawStripe(g, 66 - (arrowWidth >> 1), 66 + arrowWidth);
			drawTableBorder(g);
			g.setClip(0, 0, 128, 116);
		}

		if (scrollIndex > 0) {
			sprites[2].paint(g, 11, 66, 37 + (sprites[2].frameHeight(11) >> 1) + (tick % 4 >> 1), 0, 0, 0);
		}

		if (scrollIndex < scrollMax) {
			sprites[2].paint(g, 12, 66, 99 - (sprites[2].frameHeight(12) >> 1) - (tick % 4 >> 1) - 3, 0, 0, 0);
		}

		if (clearBackground) {
			g.setClip(78, tableRect[2][1] + 17 - 5 + 1, 35, 11);
			drawStripe(g, 78, 113);
			drawTableBorder(g);
			g.setClip(0, 0, 128, 116);
		}

		drawFrame(g, 87, tableRect[2][1] + 17 - 5 + 1, 17, 11, -1, 0, 9109504);
		sprites[6].drawText(g, canvas.formatNumber(selectedRow, 10, 2, 0), 95, tableRect[2][1] + 2 + 17 - 5, 1);
		canvas.uiFont.setStyle(0);
		canvas.menuFont.drawText(g, canvas.texts[185], 81 + (tick % 4 >> 1), tableRect[2][1] + 2 + 17 - 5, 1);
		canvas.menuFont.drawText(g, canvas.texts[186], 109 - (tick % 4 >> 1), tableRect[2][1] + 2 + 17 - 5, 1);
	}

	// Copies the template into textBuffer, replacing %1, %2 and %3 with the given texts; 125 ends a text.
	private static void fillTemplate(byte[] template, byte[] first, byte[] second, byte[] third) {
		int out = 0;
		int length = template.length;
		for (int i = 0; i < length; i++) {
			// Byte 37 is the marker, followed by 49, 50 or 51 for the first, second or third
			// argument, which is copied up to its own 125 and must be non-null when used.
			if (template[i] == 37) {
				i++;
				if (template[i] == 49) {
					for (int j = 0; j < first.length; j++) {
						if (first[j] != 125) {
							textBuffer[out] = first[j];
							out++;
						} else {
							j = first.length;
						}
					}
				} else if (template[i] == 50) {
					for (int j = 0; j < second.length; j++) {
						if (second[j] != 125) {
							textBuffer[out] = second[j];
							out++;
						} else {
							j = second.length;
						}
					}
				} else if (template[i] == 51) {
					for (int j = 0; j < third.length; j++) {
						if (third[j] != 125) {
							textBuffer[out] = third[j];
							out++;
						} else {
							j = third.length;
						}
					}
				}
			} else {
				textBuffer[out] = template[i];
				out++;
				// Copying stops at the template's terminator, so bytes after it are ignored.
				if (i < length - 1 && template[i + 1] == 125) {
					i = length;
				}
			}
		}

		textBuffer[out] = 125;
	}

	/**
	 * Repaints the machine in layer order: reel windows, machine backdrop, body, dim lines,
	 * symbols, lit lines, hold overlay, button lights, and counters except in the pause menu.
	 */
	private void drawReels(Graphics g) {
		for (int i = 0; i < 3; i++) {
			sprites[4].paint(g, 6, machineX + reelSpacing * i, machineY, 0, 0, 0);
		}

		sprites[7].paint(g, 0, machineX, machineY, 0, 0, 0);
		sprites[4].paint(g, 0, machineX, machineY, 0, 0, 0);
		sprites[4].paint(g, 56, machineX, machineY, 0, 0, 0);
		drawInactiveLines(g);
		for (int row = 0; row < 3; row++) {
			sprites[5].paint(g, reelGrid[row][0], machineX + reelX, machineY + reelY + row * symbolHeight, 0, 0, 0);
		}

		for (int row = 0; row < 3; row++) {
			sprites[5].paint(g, reelGrid[row][1], machineX + reelX + reelSpacing, machineY + reelY + row * symbolHeight, 0, 0, 0);
		}

		for (int row = 0; row < 3; row++) {
			sprites[5].paint(g, reelGrid[row][2], machineX + reelX + (reelSpacing << 1), machineY + reelY + row * symbolHeight, 0, 0, 0);
		}

		drawActiveLines(g);
		drawOverlay(g);
		drawButtonLights(g);
		if (currentScreen != 90) {
			drawCounters(g);
		}
	}

	private static void drawImageAt(Graphics g, int x, int y, int anchor) {
		g.drawImage(bufferImage, x, y, anchor);
	}

	private static void drawBuffer(Graphics g) {
		g.drawImage(bufferImage, 0, 0, 0);
	}

	/**
	 * Rebuilds bufferImage: the scene, overlay frame 0 when the last item is available, then the
	 * overlay of the first unbought item, using frame lastItem - index. With lastItem 5 and items
	 * 0 and 1 bought, frame 3 for item 2 is drawn. It must run after purchases change for
	 * drawBuffer to show them.
	 */
	public final void flushBuffer() {
		bufferGraphics.drawImage(sceneImage, 0, 0, 0);
		if (available[lastItem]) {
			sprites[1].paint(bufferGraphics, 0, 0, 0, 0, 0, 0);
		}

		for (int i = lastItem; i > 0; i--) {
			if (!purchased[lastItem - i]) {
				sprites[1].paint(bufferGraphics, i, 0, 0, 0, 0, 0);
				return;
			}
		}
	}

	/**
	 * Draws a blur frame 7..9 on each unheld reel, cycling with tick and offset by reel index,
	 * clipped to the reel window.
	 */
	private void drawSpinEffects(Graphics g) {
		for (int reel = 0; reel < 3; reel++) {
			if (reelSpins[reel]) {
				g.setClip(machineX + sprites[4].frameX(6, 0) + reelSpacing * reel, machineY + sprites[4].frameY(6, 0), sprites[4].frameWidth(6), sprites[4].frameHeight(6));
				sprites[4].paint(g, 7 + (tick + reel) % 3, machineX + reelSpacing * reel, machineY, 0, 0, 0);
				drawInactiveLines(g);
			}
		}

		g.setClip(0, 0, 128, 116);
		drawActiveLines(g);
		drawHoldLights(g);
	}

	/**
	 * Lit frames of the active lines; drawInactiveLines draws dim frames for the rest up to
	 * maxLines.
	 */
	private void drawActiveLines(Graphics g) {
		for (int line = 0; line < lines; line++) {
			sprites[4].paint(g, lineFrameBase + (line << 1), machineX, machineY, 0, 0, 0);
		}
	}

	private void drawInactiveLines(Graphics g) {
		for (int line = lines; line < maxLines; line++) {
			sprites[4].paint(g, lineFrameBase + (line << 1) + 1, machineX, machineY, 0, 0, 0);
		}
	}

	/**
	 * Redraws the machine clipped to the payline light column.
	 */
	private void redrawLineLights(Graphics g) {
		g.setClip(machineX + sprites[4].frameX(lineFrameBase, 0), machineY + sprites[4].frameY(6, 0), sprites[4].frameWidth(lineFrameBase), sprites[4].frameHeight(6));
		drawReels(g);
		g.setClip(0, 0, 128, 116);
	}

	private void drawHoldLights(Graphics g) {
		if (holdMode == 1) {
			for (int reel = 0; reel < 3; reel++) {
				if (reelSpins[reel]) {
					sprites[4].paint(g, 12, machineX + reelSpacing * reel, machineY, 0, 0, 0);
				} else {
					sprites[4].paint(g, 13, machineX + reelSpacing * reel, machineY, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Restores the rectangle under the cursor: while redrawCount runs, the machine body and lights
	 * (left of altCursorX) or the buffer; otherwise the machine plus the comment bubble outline;
	 * the buffer when the machine is hidden.
	 */
	private void eraseCursor(Graphics g) {
		g.setClip(cursorX + 4, cursorY - 1, sprites[3].frameWidth(0), sprites[3].frameHeight(0));
		if (machineShown) {
			if (redrawCount > 0) {
				if (cursorX < altCursorX) {
					sprites[4].paint(g, 0, machineX, machineY, 0, 0, 0);
					sprites[4].paint(g, 56, machineX, machineY, 0, 0, 0);
					drawButtonLights(g);
				} else {
					drawBuffer(g);
				}

				redrawCount--;
			} else {
				drawReels(g);
				drawFrame(g, bubbleX, bubbleY, bubbleWidth, bubbleHeight, 6, bubbleTailY - bubbleY, 15333119);
			}
		} else {
			drawBuffer(g);
		}

		g.setClip(0, 0, 128, 116);
	}

	private void drawOverlay(Graphics g) {
		drawHoldLights(g);
		if (holdMode == 1 && currentScreen == 100 && tick % 4 < 2) {
			// When two middle-row symbols match and the remaining reel is not held, the two
			// matching reels flash frame 13, the frame drawHoldLights uses for a held reel, on two of
			// every four frames.
			if (reelGrid[1][0] == reelGrid[1][1] && reelSpins[2] && holdCount >= 0) {
				sprites[4].paint(g, 13, machineX, machineY, 0, 0, 0);
				sprites[4].paint(g, 13, machineX + reelSpacing, machineY, 0, 0, 0);
			} else if (reelGrid[1][0] == reelGrid[1][2] && reelSpins[1] && holdCount >= 0) {
				sprites[4].paint(g, 13, machineX, machineY, 0, 0, 0);
				sprites[4].paint(g, 13, machineX + (reelSpacing << 1), machineY, 0, 0, 0);
			} else if (reelGrid[1][1] == reelGrid[1][2] && reelSpins[0] && holdCount >= 0) {
				sprites[4].paint(g, 13, machineX + reelSpacing, machineY, 0, 0, 0);
				sprites[4].paint(g, 13, machineX + (reelSpacing << 1), machineY, 0, 0, 0);
			}
		}

		if (holdMode == 1 && (tick > 5 || tick == 0)) {
			drawComment(g);
		}
	}

	/**
	 * With no bet in play, blinks the enabled bet buttons and shows the cursor; in both play and
	 * win, blinks the lines won, two frames lit and two dim.
	 */
	private void drawBlink(Graphics g, boolean winning) {
		if (bet == 0 || winning) {
			if (!winning) {
				if (betEnabled[0]) {
					sprites[4].paint(g, buttonFrameBase + 0 + (tick % 4 >> 1), machineX, machineY, 0, 0, 0);
				}

				if (betEnabled[1]) {
					sprites[4].paint(g, buttonFrameBase + 2 + (tick % 4 >> 1), machineX, machineY, 0, 0, 0);
				}

				if (selectedButton <= 4 && selectedButton != 2) {
					drawCursor(g);
				}
			}

			for (int line = 0; line < maxLines; line++) {
				if (lineWon[line]) {
					sprites[4].paint(g, lineFrameBase + (line << 1) + (tick % 4 >> 1), machineX, machineY, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Each frame draws only the first reel not yet past its end tick, with its bounce, plus blur
	 * on later unheld reels. Reel 1 bounces at ticks 10..14 with offsets -6, -3, -1, 2, 0, and
	 * offset 2 at tick 13 marks it stopped. In hold mode a held reel jumps tick to its end,
	 * skipping its stop.
	 */
	private void drawReelStop(Graphics g) {
		int offset = 0;
		for (int reel = 0; reel < 3; reel++) {
			if (tick < reelStopTicks[reel + 1]) {
				if (holdMode == 1 && !reelSpins[reel]) {
					tick = reelStopTicks[reel + 1] - 1;
				}

				sprites[4].paint(g, 6, machineX + reelSpacing * reel, machineY, 0, 0, 0);
				if (tick < reelStopTicks[reel] + 5) {
					offset = bounceOffsets[tick - reelStopTicks[reel]];
				}

				if (offset == 2) {
					stoppedReels |= 1 << reel;
				}

				g.setClip(machineX + sprites[4].frameX(6, 0) + reelSpacing * reel, machineY + sprites[4].frameY(6, 0), sprites[4].frameWidth(6), sprites[4].frameHeight(6));
				drawInactiveLines(g);
				for (int row = 0; row < 3; row++) {
					sprites[5].paint(g, reelGrid[row][reel], machineX + reelX + reelSpacing * reel, machineY + reelY + row * symbolHeight + offset, 0, 0, 0);
				}

				for (int other = reel + 1; other < 3; other++) {
					if (reelSpins[other]) {
						g.setClip(machineX + sprites[4].frameX(6, 0) + reelSpacing * other, machineY + sprites[4].frameY(6, 0), sprites[4].frameWidth(6),
						          sprites[4].frameHeight(6));
						sprites[4].paint(g, 7 + (tick + other) % 3, machineX + reelSpacing * other, machineY, 0, 0, 0);
						drawInactiveLines(g);
					}
				}

				g.setClip(0, 0, 128, 116);
				reel = 3;
			}
		}

		// From tick 25 holds are released; after a held spin holdCount becomes -1, blocking holds
		// for one spin, and the following spin sets it back to 0.
		if (tick >= reelStopTicks[3]) {
			for (int reel = 0; reel < 3; reel++) {
				reelSpins[reel] = true;
			}

			if (holdCount == -1) {
				holdCount = 0;
			}

			if (holdCount > 0) {
				holdCount = -1;
			}

			// After 15 spins without a challenge an offer is rolled: randomInt(0, 100) > 20
			// cancels it, so 21 draws in 100 keep a type 0..8, where 0 is none; types 5 and up
			// also need 200 credits.
			if (challengeState == 0 && stats[16] >= 15) {
				challengeType = randomInt(0, 9);
				if (credits < 200 && challengeType >= 5) {
					challengeType = 0;
				}

				if (randomInt(0, 100) > 20) {
					challengeType = 0;
				}

				if (challengeType > 0) {
					stats[16] = 0;
				}
			}
		}

		drawActiveLines(g);
		drawHoldLights(g);
	}

	/**
	 * One frame of the win display: blinking lines and buttons, lights on alternate frames, a coin
	 * pile rising 1 pixel per frame up to coinHeight, sparkles while counting during the first
	 * winAmount frames, the win counter and a banner coloured differently for a jackpot.
	 */
	private void drawWinPanel(Graphics g) {
		drawBlink(g, true);
		if (tick % 2 == 0) {
			sprites[4].paint(g, buttonFrameBase + 2 + 1, machineX, machineY, 0, 0, 0);
			sprites[4].paint(g, buttonFrameBase + 0, machineX, machineY, 0, 0, 0);
			sprites[4].paint(g, buttonFrameBase + 4, machineX, machineY, 0, 0, 0);
		} else {
			sprites[4].paint(g, buttonFrameBase + 2, machineX, machineY, 0, 0, 0);
			sprites[4].paint(g, buttonFrameBase + 0 + 1, machineX, machineY, 0, 0, 0);
			sprites[4].paint(g, buttonFrameBase + 4 + 1, machineX, machineY, 0, 0, 0);
		}

		if (tick % 4 == 0) {
			sprites[4].paint(g, 10, machineX, machineY, 0, 0, 0);
			sprites[4].paint(g, 57, machineX, machineY, 0, 0, 0);
		} else if (tick % 4 == 2) {
			sprites[4].paint(g, 11, machineX, machineY, 0, 0, 0);
			sprites[4].paint(g, 56, machineX, machineY, 0, 0, 0);
		}

		g.setClip(machineX + sprites[4].frameX(57, 0), machineY + sprites[4].frameY(57, 0), sprites[4].frameWidth(57), sprites[4].frameHeight(57));
		if (tick > coinHeight) {
			sprites[4].paint(g, 58, machineX, machineY - coinHeight, 0, 0, 0);
		} else {
			sprites[4].paint(g, 58, machineX, machineY - tick, 0, 0, 0);
		}

		if (winTimer < winDuration - 1000L && tick <= winAmount) {
			sprites[4].paint(g, 59, machineX + randomInt(0, 50), machineY + randomInt(0, 3), 0, 0, 0);
		}

		g.setClip(0, 0, 128, 116);
		int shownWin;
		if ((shownWin = displayedWin) > 9999) {
			shownWin = 9999;
		}

		sprites[6].drawText(g, canvas.formatNumber(shownWin, 10, 4, 0), machineX + counterPositions[2][0], machineY + counterPositions[2][1], 4);
		if (winTextId > 0 && winTimer < 1000L) {
			fillTemplate(canvas.texts[winTextId], null, null, null);
		} else {
			fillTemplate(canvas.texts[160], canvas.formatNumber(displayedWin, 10, -1, 0), null, null);
		}

		drawStripeText(g, textBuffer, jackpotWon ? 2132479 : 16750864, 1, 19);
	}

	/**
	 * Tiers by lastWin: below threshold 0, no banner and no coins; below threshold 1, a
	 * quarter-height pile and texts 161..165; below threshold 2, half height and 166..170;
	 * otherwise full height and 171..175. A jackpot (159) or three wilds (189) replace the random
	 * text.
	 */
	private void chooseBonusText() {
		coinHeight = sprites[4].frameHeight(58);
		winTextId = 171;
		if (lastWin < winThresholds[1]) {
			coinHeight >>= 2;
			winTextId = 161;
		} else if (lastWin < winThresholds[2]) {
			coinHeight >>= 1;
			winTextId = 166;
		}

		winTextId += randomInt(0, 5);
		if (lastWin < winThresholds[0]) {
			coinHeight = 0;
			winTextId = 0;
			return;
		}

		if (jackpotWon) {
			winTextId = 159;
			return;
		}

		if (wildCount >= 3) {
			winTextId = 189;
		}
	}

	/**
	 * Full-width bar with black and white edge lines, filled with color and centred text.
	 */
	private static void drawStripeText(Graphics g, byte[] text, int color, int y, int height) {
		g.setColor(0);
		g.fillRect(0, y, 128, 1);
		g.fillRect(0, y + 2, 128, 1);
		g.fillRect(0, y + height - 1, 128, 1);
		g.fillRect(0, y + height - 3, 128, 1);
		g.setColor(16777215);
		g.fillRect(0, y + 1, 128, 1);
		g.fillRect(0, y + height - 2, 128, 1);
		g.setColor(color);
		g.fillRect(0, y + 3, 128, height - 6);
		canvas.menuFont.drawText(g, text, 64, y + (height >> 1), 3);
	}

	/**
	 * Steps through display positions 1..lastItem, wrapping and never using position 0, to the
	 * next available unbought item, in gallery mode one bought before. It does nothing when
	 * availableItems is 0, and otherwise needs such an item to exist for the loop to end.
	 */
	private void moveToNextItem(boolean backwards) {
		int step = backwards ? -1 : 1;
		boolean skip = false;
		int order = itemOrder[lastItem - currentItemOffset];
		if (availableItems > 0) {
			do {
				if ((order += step) == 0) {
					order = lastItem;
				} else if (order > lastItem) {
					order = 1;
				}

				if (canvas.galleryMode) {
					skip = canvas.itemBought[canvas.selectedGirl][itemByOrder[order]] == 0;
				}
			} while (!available[itemByOrder[order]] || purchased[itemByOrder[order]] || skip);

			currentItemOffset = lastItem - itemByOrder[order];
		}
	}

	/**
	 * Moves the cursor to buttonNav[row][direction]: direction 0 comes from keys 0 and 12, 2 from
	 * 1 and 18, 3 from 2 and 14, 1 from 3 and 16.
	 */
	private void moveSelection(int direction) {
		int row;
		if ((row = selectedButton) == 30) {
			row = buttonNav.length - 1;
		}

		short next;
		if ((next = buttonNav[row][direction]) >= 0) {
			selectedButton = next;
			redrawCount = 1;
		}
	}
}
