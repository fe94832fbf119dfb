/*
 * Runs the whole application shell: a MIDP Canvas whose own thread polls one buffered key,
 * repaints, and waits for the paint to finish, while paint dispatches on gameState to draw and
 * advance one state per frame. The states cover step-by-step resource loading, the language and
 * sound questions, the start screen, the data-driven menus in menuScript, the list pickers, the
 * game itself through GameScreen, text pages, a score page, a yes/no dialog and an ad screen.
 * setState switches state and resets the per-state frame counter that each state uses for its
 * first-frame setup. Settings and game progress are kept in two record stores with fixed byte
 * layouts. Resources come from packed ".dd" files, and sound comes from MIDI players.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * run() is the game loop; the constructor starts it on its own thread after initGame.
 */
public final class GameCanvas extends Canvas implements Runnable{

	static int greetingCount;

	/**
	 * One flag per girl; entry 0 starts unlocked, and the flags are saved in the settings record.
	 * Menu entries 23 to 26 map to indexes 0 to 3.
	 */
	static boolean[] girlUnlocked = {true, false, false, false}; 
	/**
	 * One flag per machine, saved in the settings record; menu entries 12 to 14 map to indexes 0
	 * to 2.
	 */
	static boolean[] machineUnlocked = {true, false, false};
	
	/**
	 * Written in the key indexes of mapKeyToIndex: '#', '1', '3', '7', '9'.
	 */
	static int[] keySequenceA = {9, 11, 13, 17, 19};
	/**
	 * In key indexes: '#', '2', '0', '0', '6'.
	 */
	static int[] keySequenceB = {9, 12, 10, 10 ,16};
	
	/**
	 * Each counts how many keys of its sequence have matched so far; any other key sets it back to
	 * 0.
	 */
	static int sequenceAProgress, sequenceBProgress;
	static boolean secretUnlocked;
	
	/**
	 * Four values per machine, shown by state 12 under labels texts[23..26] and saved in the
	 * settings record.
	 */
	static int[][] savedScores;
	
	/**
	 * The girl and machine read from the settings record at start-up; resuming a game (entry 21)
	 * uses these, not the cursors.
	 */
	static int savedGirl;
	static int savedMachine;
	
	/**
	 * Saved in the settings record. While set, the main menu uses script row 2, which has the
	 * extra entry 21, and entries 16 and 17 take their resume paths.
	 */
	static boolean settingsDirty;
	
	/**
	 * Tells state 6 to read the progress record into the new GameScreen before play starts.
	 */
	static boolean restoreProgress;
	
	/**
	 * Digit bytes copied into text 29 by patchLanguageText at offsets 0, 2 and 4.
	 */
	public static byte[] codeDigits;

	static boolean soundOn;
	/**
	 * Entry 1 of a menu goes back to this state.
	 */
	private static int previousState = 1;
	/**
	 * Selects the branch of drawScreen; 0 ends the loop in run().
	 */
	static int gameState = 1;
	
	/**
	 * Frames spent in the current state; setState resets it to 0, which lets each state run its
	 * setup on the first frame.
	 */
	private static int stateFrame;
	/**
	 * Set when the canvas is hidden or shown; states then repaint their full background on the
	 * next frame.
	 */
	static boolean needRedraw;

	static boolean selectionSaved;
	/**
	 * 4 × 10 bytes, saved interleaved with statHigh in the settings record.
	 */
	static byte[][] itemBought;
	static byte[][] statHigh;

	static long frameEnd;
	static long frameStart;
	static long sleepTime;
	
	/**
	 * -1 until the sound question (state 4) is answered with 1 (on) or 0 (off).
	 */
	static int soundAnswer;
	/**
	 * 0 means no language chosen yet; 1 to 6 select a text file. It is saved last in the settings
	 * record.
	 */
	static byte languageId = 0;
	static String languageTag = "";
	
	static boolean introDone = false;
	
	/**
	 * Each row is one menu: [0] and [1] cache its widest text and total height (0 means not yet
	 * measured), the following values are entries that are both text indexes and action codes, and
	 * the last two are the left and right soft-key text indexes, where -1 means none. Row 7 is the
	 * language menu.
	 */
	static int[][] menuScript = {
		{0, 0, 2, 3, -1, 148},
		{0, 0, 0x11, 0x10, 0xc9, 0x12, 0x13, 0xd4, 9, 0x14, 0x16, 6, -1, 148},
		{0, 0, 0x15, 0x11, 0x10, 0xc9, 0x12, 0x13, 0xd4, 9, 0x14, 0x16, 6, -1, 148},
		{0, 0, 0x17, 0x18, 0x19, 0x1a, 1, -1},
		{0, 0, 12, 13, 14, 1, -1},
		{0, 0, 8, 0xbe, 0x13, 0x1b, 1, -1},
		{0, 0, 8, 0x8a, 0x13, 0x1b, 1, -1},
		{0, 0, 0xce, 0xcf, 0xd3, 0xd0, 210, 209, 1, 0x94}
	};
                
	/**
	 * Created at the start of state 6 and released in state 7.
	 */
	static GameScreen gameScreen;

	static int menuIndex;
	static int mainMenuIndex;
	static int girlCursor;
	static int machineCursor;
	static int selectedMachine;
	static int selectedGirl;
    
    /**
     * When requestRefresh has been called, showNotify's redraw flags are set again before the
     * repaint.
     */
    public final void refreshScreen()
    {
        if(refreshRequested)
        {
            refreshRequested = false;
            showNotify();
        }
        repaint();
    }

    public static void requestRefresh()
    {
        refreshRequested = true;
    }
    
    /**
     * Forces a full redraw on return and stops the current sound.
     */
    protected final void hideNotify()
    {
        needRedraw = true;
        stopSound();
        // Only game screens (100 and up) pause, and only outside gallery mode. Screens 126 and 128
        // and state 6 pause without queuing the pause menu.
        if(gameScreen != null && !galleryMode && GameScreen.currentScreen >= 100) {
            GameScreen.dirty = true;
            if (GameScreen.currentScreen != 126 && gameState != 6 && GameScreen.currentScreen != 128)
                gameScreen.pauseRequested = true;
        }
    }

    /**
     * States 10 to 12 draw their page only while pageDirty is set, so it must be raised here as
     * well as needRedraw.
     */
    protected final void showNotify()
    {
        needRedraw = true;
        if (gameState == 10 || gameState == 11 || gameState == 12)
            pageDirty = true;
    }
    
	/**
	 * Startup work that runs before the game thread exists. It allocates buffers, loads the two
	 * sprites needed for the first logo frame, reads settings, picks the language and loads its
	 * texts, then enters state 3.
	 */
	private static void initGame(){

		// These arrays must exist before accessSettingsRecord reads into them.
		itemBought = new byte[4][10];
		statHigh = new byte[4][10];
		savedScores = new int[3][4];
		numberBuffers = new byte[2][15];
		resetKeyState();

		mainSprites = new Sprite();
		mainSprites.load(loadResourceEntry("/general", 2) , 0);
		mainSprites.setBounds(0, 0, -1, -1);

		igaSprite = new Sprite();
		igaSprite.load(loadResourceEntry("/iga", 0), 0);
		igaSprite.setBounds(0, 0, -1, -1);
		igaSprite.build();
		
		// This may load a stored languageId, in which case the LANGUAGE property below is ignored.
		accessSettingsRecord(false);
		savedGirl = selectedGirl;
		savedMachine = selectedMachine;

		try{
			soundAnswer=-1;
			if(languageId==0)
			{
				languageTag = GloftSVP.midlet.getAppProperty("LANGUAGE");
				if(languageTag != null)
				{
					// Only exact two-letter tags in all upper or all lower case match, so "en-GB"
					// or "En" fall through to 0.
					if(languageTag.compareTo("DE")==0 || languageTag.compareTo("de")==0)
						languageId=1;	
					else
						if(languageTag.compareTo("EN")==0 || languageTag.compareTo("en")==0)
							languageId=2;
						else
							if(languageTag.compareTo("ES")==0 || languageTag.compareTo("es")==0)
								languageId=3;
							else
								if(languageTag.compareTo("FR")==0 || languageTag.compareTo("fr")==0)
									languageId=4;
								else
									if(languageTag.compareTo("IT")==0 || languageTag.compareTo("it")==0)
										languageId=5;
									else
										if(languageTag.compareTo("PT")==0 || languageTag.compareTo("pt")==0)
											languageId=6;			
										else
										{
											languageId=0;
											languageTag = "";
										}
					}
					else
					{
						languageTag = "";
						languageId=0;
					}
			}

			// With id 0, English texts are loaded but the id stays 0, so loading later shows the
			// language menu (state 15).
			switch (languageId) {
				case 0: // Default
				case 2: // English
				languageTag = "en";
				texts = loadTextBundle("/text_SSMG_en.dat");
				break;
				
				case 1: // German
				languageTag = "de";
				texts = loadTextBundle("/text_SSMG_de.dat");
				break;

				case 3: // Spanish
				languageTag = "es";
				texts = loadTextBundle("/text_SSMG_es.dat");
				break;

				case 4: // French
				languageTag = "fr";
				texts = loadTextBundle("/text_SSMG_fr.dat");
				break;
				
				case 5: // Italian
				languageTag = "it";
				texts = loadTextBundle("/text_SSMG_it.dat");
				break;
				
				case 6: // Portuguese
				languageTag = "pt";
				texts = loadTextBundle("/text_SSMG_pt.dat");
				break;
			}
			
			// State 3 draws the logo and hands over to state 1, which starts loading at frame 0.
			setState(3);
			// Must follow loading texts, because it patches the texts just loaded.
			patchLanguageText();	
		}
		catch(Exception exception){
		}

	}

	// Writes the code digits over the '0' placeholders of text 29
	private static void patchLanguageText()
	{
		// Finds the first '0' byte in text 29 and overwrites the bytes at offsets 0, 2 and 4 from
		// it. Each takes the codeDigits byte at the same offset, and a missing digit leaves a '0'
		// there.
		int i = 0;
		while(texts[29][i] != 48) i++;
		
		for(int k=0;k<5;k+=2)
			try
			{
				texts[29][i+k] = codeDigits[k];
			}
			catch(Exception ex)
			{
				texts[29][i+k] = 48;
			}
	}

	/**
	 * Gives the row of languageId in menu 7 (row 7 of menuScript). English maps to row 0, French
	 * to 1, Italian to 2, German to 3, Portuguese to 4 and Spanish to 5. An unset language (0)
	 * maps to the English row.
	 */
	private static int getLanguageIndex()
	{
		int langStep = 0;
		if(languageId==1) // German
			langStep = 3;
		else
		if(languageId==2) // English
			langStep = 0;
		else
		if(languageId==3) // Espanol
			langStep = 5;
		else
		if(languageId==4) // French
			langStep = 1;
		else
		if(languageId==5) // Italian
			langStep = 2;
		else
		if(languageId==6) // Portuguese
			langStep = 4;
		return langStep;
	}

	/**
	 * Writes value in the given radix into numberBuffers[buffer], followed by the terminator, and
	 * returns that same shared buffer. The next call with the same buffer index overwrites it. A
	 * negative digits counts the digits first: 305 in radix 10 gives 305, 30, 3, 0, so 3 digits
	 * and the bytes '3' '0' '5' '}'.
	 */
	static byte[] formatNumber(int value, int radix, int digits, int buffer)
	{
		if(digits < 0)
		{
			int rest = value;
			digits = 0;
			while(rest >= 1)
			{
				rest /= radix;
				digits++;
			}
			// The counting loop runs no times for 0, so one digit is forced.
			if(value == 0)
				digits = 1;
		}
		// 125 ('}') terminates the text
		numberBuffers[buffer][digits] = 125;
		// Digits are filled from the right; a fixed digits count larger than needed pads with
		// leading hexDigits[0].
		int pos = digits;
		while(pos != 0)
		{
			numberBuffers[buffer][pos-1] = hexDigits[value % radix];
			pos--;
			value /= radix;
		}
		return numberBuffers[buffer];
	}
	
	/**
	 * initGame must finish before the thread starts, because run() paints right away using the
	 * loaded sprites and texts.
	 */
	GameCanvas()
	{
		super();
		initGame();
		mainThread = new Thread(this);
		mainThread.start();
		setFullScreenMode(true);
	}
	
	/**
	 * Indexed by digit value in formatNumber, so radix may be at most 16.
	 */
	static byte[] hexDigits = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
	/**
	 * Two 15-byte buffers, so two numbers can be formatted at once; a number may have at most 14
	 * digits plus its terminator.
	 */
	static byte[][] numberBuffers;
	static boolean menuSoundStarted;
			
	static int confirmText;
	static int confirmTarget;
	
	/**
	 * Shared read/write cursor for writeInt and readInt; each record access resets it to 0.
	 */
	private static int recordPos;
	/**
	 * A one-slot key queue: keyPressed fills it on the UI thread, and processPendingKey empties it
	 * on the game thread.
	 */
	private static int pendingKeyCode;
	private static boolean keyPending;
	
	/**
	 * The key index for the current frame; 20 means none.
	 */
	static int currentKey;
	/**
	 * The state that state 7 enters when unloading ends; a value of 8 also marks a return from a
	 * game to the machine list.
	 */
	static int returnState;
	
	static Sprite menuFont, igaSprite, panelSprite, uiFont, mainSprites;
	
	Sprite adFont;
	Image[] adImages;
	Image[] adThumbs;

	private Sprite splashSprite;
	
	private Sprite[] selectionSprites;
	private Sprite[] machineSprites;
		
	/**
	 * Flipped when a locked entry is picked; while it is 0, drawMenuList shows the "locked"
	 * message over the list.
	 */
	static int blinkPhase;
	private int menuItemCount = 0;
	private int menuScrollIndex = 0;
	/**
	 * The unlocked flags for the list being shown, set by setMenuItems.
	 */
	private boolean[] menuUnlocked;
	static boolean menuDirty;
	public static byte[][] texts;
	static Thread mainThread;
	static boolean needsMenuRedraw = false;
	
	/**
	 * Set by requestRefresh and consumed by refreshScreen.
	 */
	static boolean refreshRequested;

	byte[][] adTexts;
	String[] adUrls;
	
	int adIndex;
	
	public static boolean downloadRequested = false;
	
	static Player[] soundPlayers;
	/**
	 * Index into soundPlayers of the player last started, or -1.
	 */
	static int playingSound = -1;
	private static VolumeControl soundVolume = null;
	
	
	/**
	 * While automatic bets remain (except on screen 90), the queued key is left waiting and
	 * currentKey keeps its value. serviceRepaints blocks until paint returns, so frames never
	 * overlap.
	 */
	public void run() {
		
		while(gameState != 0)
		{
			if(GameScreen.autoBetsLeft == 0 || GameScreen.currentScreen == 90)
				processPendingKey();
			repaint();
			serviceRepaints();
		}
		
		// The ad confirmation set state 0 with downloadRequested, so the chosen URL is opened only
		// after the loop has ended.
		if(downloadRequested)
		{
			GloftSVP.display.setCurrent(null);
			openDownloadUrl();
		}
		GloftSVP.midlet.destroyApp(true);
	}

	/**
	 * Draws one frame of the current state and advances it; most states run setup when stateFrame
	 * is 0 or needRedraw is set.
	 */
	private void drawScreen(Graphics graphics) {
		
		switch(gameState){
		case 0:
		break;
		
		// Loads one resource group per frame so the progress bar can advance between them: frames
		// 0 to 7 load sprites, and frame 8 loads sounds and picks the next state.
		case 1:
			runGcAndSleep();
			if(needRedraw) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 116);
				// The shift binds after the subtraction, so the logo is centred horizontally and
				// sits just above y 58.
				mainSprites.paint(graphics, 0, 128 - mainSprites.frameWidth(0) >> 1, 58 - mainSprites.frameHeight(0), 0, 0, 0);
				needRedraw = false;
				if (stateFrame > 0) {
					drawProgressBar(graphics, stateFrame, 8);
				}
			}

			switch (stateFrame) {
			case 0:
				uiFont = new Sprite();
				uiFont.load(loadResourceEntry("/general", 1), 0);
				uiFont.setBounds(0, 0, -1, -1);
				uiFont.setBounds(1, 0, -1, -1);
				uiFont.setBounds(3, 0, -1, -1);
				uiFont.setSequence(4);
				uiFont.build();
				break;
				
			case 1:
				menuFont = new Sprite();
				menuFont.load(loadResourceEntry("/general", 0), 0);
				menuFont.setBounds(0, 0, -1, -1);
				menuFont.setBounds(2, 0, -1, -1);
				menuFont.setSequence(5);
				menuFont.build();
				break;
				
			case 2 :	
				panelSprite = new Sprite();
				panelSprite.load(loadResourceEntry("/interface", 3), 0);
				panelSprite.setBounds(0, 0, -1, -1);
				panelSprite.build();
				break;
				
			case 3 :	
				// Slots 0, 2, 3 and 4 are filled in frames 3 to 6.
				GameScreen.sprites = new Sprite[8];
				GameScreen.sprites[0] = new Sprite();
				GameScreen.sprites[0].load(loadResourceEntry("/interface", 1), 0);
				GameScreen.sprites[0].setBounds(0, 0, -1, -1);
				GameScreen.sprites[0].build();
				break;

			case 4 :	
				GameScreen.sprites[2] = new Sprite();
				GameScreen.sprites[2].load(loadResourceEntry("/interface", 0), 0);
				GameScreen.sprites[2].setBounds(0, 0, -1, -1);
				GameScreen.sprites[2].build();
				break;

			case 5 :
				GameScreen.sprites[3] = new Sprite();
				GameScreen.sprites[3].load(loadResourceEntry("/interface", 2), 0);
				GameScreen.sprites[3].setBounds(0, 0, -1, -1);
				GameScreen.sprites[3].build();
				break;
				
			case 6 :

				GameScreen.sprites[4] = new Sprite();
				GameScreen.sprites[4].load(loadResourceEntry("/machine", 0), 0);
				GameScreen.sprites[4].setBounds(0, 0, -1, -1);
				GameScreen.sprites[4].build();
				
				break;
				
			case 7:
				loadMenuSprites();
				break;
				
			case 8:

				loadSounds();
				drawProgressBar(graphics, 8, 8);
				
				// Without a stored language the language menu follows; otherwise the sound
				// question does.
				if(languageId==0){
					setState(15);
				}
				else{
					setState(4);
				}
				
				break;
			}
			// After frame 8, setState has already reset stateFrame to 0, so the increment below
			// leaves the next state at frame 1. States 4 and 15 therefore test stateFrame == 1 for
			// their setup.
			drawProgressBar(graphics, stateFrame, 8);
			stateFrame++;
			
		break;
			
			case 2:

				graphics.setClip(0, 0, 128, 116);
				gameScreen.render(graphics);
				break;

			// Draws the logo once, then hands over to state 1; setState resets stateFrame, so
			// loading begins at frame 0.
			case 3:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 116);
				mainSprites.paint(graphics, 0, 128 - mainSprites.frameWidth(0) >> 1, 58 - mainSprites.frameHeight(0), 0, 0, 0);
			
				stateFrame++;
				setState(1);
				
			break;
			
			
			case 4:
				// Frame 1 is the first frame here, whether it comes from loading or from a
				// language entry that sets stateFrame to 1.
				if (stateFrame == 1 || needRedraw) {
					// The highlight starts on the current sound setting.
					if(soundOn == true)
						menuIndex=0;
					else
						menuIndex=1;

					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 116);

					needsMenuRedraw = true;
					needRedraw = false;
				}
				stateFrame++;
				menuFont.drawText(graphics, texts[7], 64, 23, 3);

				menuIndex = updateMenuSelection(0, menuIndex, stateFrame);
				
				drawMenu(graphics, 0, menuIndex, 58, menuFont, false);
				menuFont.drawText(graphics, texts[148], 127, 114, 40);
				
				// Entries 2 and 3 set soundAnswer to 1 or 0. The answer becomes soundOn, is
				// saved, and the press-start screen (state 14) follows.
				if(soundAnswer!=-1)
				{
					soundOn = (soundAnswer==0)?false:true;
					accessSettingsRecord(true);
					setState(14);
				}
			break;
				
			case 5: {
					// Setup runs on entry and after the canvas returns from being hidden.
					if(stateFrame == 0 || needRedraw) {

						uiFont.setSequence(4);
						menuFont.setSequence(5);
 
						// State 14 already started sound 0 and set menuSoundStarted, so the sound is
						// not restarted on the menu's first draw.
						if(!menuSoundStarted)
							playSound(0, 1);
							
						menuSoundStarted=false;

						splashSprite.paint(graphics, 0, 0, 0, 0, 0, 0);

						// Cursors start on the last unlocked girl and machine.
						for (int i = 0; i < 4; i++)
							if (girlUnlocked[i])
								girlCursor = i;

						for (int i = 0; i < 3; i++)
							if (machineUnlocked[i])
								machineCursor = i;

						galleryMode = false;
						needsMenuRedraw = true;

						resetKeyState();
						needRedraw = false;

						introDone = true;

						}

						stateFrame++;
						
						// Row 2 adds entry 21 (resume) at the top while a saved game exists.
						int menuId = 1;
						if (settingsDirty)
							menuId = 2;

						// key sequences: the first unlocks all girls and machines, the second toggles the unlock cheat
						if(currentKey<20)
						{
							// A wrong key resets to 0 even if it is the sequence's first key, so
							// '#', '#', '1', '3', '7', '9' does not complete A.
							if (currentKey == keySequenceA[sequenceAProgress])
								sequenceAProgress++;
							else
								sequenceAProgress=0;
							if (sequenceAProgress == 5)
							{
								for (int i = 0; i < 4; i++)
									girlUnlocked[i] = true;
								for (int i = 0; i < 3; i++)
									machineUnlocked[i] = true;
								sequenceAProgress=0;
							}

							if(currentKey == keySequenceB[sequenceBProgress])
								sequenceBProgress++;
							else
								sequenceBProgress=0;
							
							if(sequenceBProgress == 5)
							{
								secretUnlocked = !secretUnlocked;
								sequenceBProgress=0;
							}
						}
						
						// Once ads have been loaded, the splash is not repainted behind the menu
						// and the blinking sprite next to the ad row is not drawn.
						if(!adScreenActive)
							splashSprite.paint(graphics, 0, 0, 0, 0, 0, 0);
						
						mainMenuIndex = updateMenuSelection(menuId, mainMenuIndex, stateFrame);

						drawMenu(graphics, menuId, mainMenuIndex, 63, menuFont, true);

						if(!adScreenActive)
						{
							graphics.setClip(0, 0, 128, 116);
							// Visible on 5 of every 10 frames.
							if( stateFrame % 10 >= 5 )
								igaSprite.paint(graphics, 0, 128 - igaSprite.frameWidth(0), adCaptionY - 3, 0, 0, 0);
							needsMenuRedraw = true;
						}
						
						int arrowWidth = GameScreen.sprites[2].frameWidth(0xb);
						int arrowHeight = GameScreen.sprites[2].frameHeight(0xb);
						// The arrows bob by stateFrame % 4 >> 1, that is 0, 0, 1, 1. Each clip
						// first restores the splash where the arrow was, above and below a box of
						// half-height (menuItemsHeight + 15) >> 1 around y 63, the same box
						// drawMenu draws.
						graphics.setClip(64 - (arrowWidth >> 1), 63 - (menuItemsHeight + 15 >> 1) - 2 - arrowHeight + (stateFrame % 4 >> 1), arrowWidth, arrowHeight);
						splashSprite.paint(graphics, 0, 0, 0, 0, 0, 0);
						
						graphics.setClip(64 - (arrowWidth >> 1), 63 + (menuItemsHeight + 15 >> 1) + 2 - (stateFrame % 4 >> 1), arrowWidth, arrowHeight);
						splashSprite.paint(graphics, 0, 0, 0, 0, 0, 0);
						
						graphics.setClip(0, 0, 128, 116);
						
						GameScreen.sprites[2].paint(graphics, 0xb, 64, 63 - (menuItemsHeight + 15 >> 1) - 1 - (stateFrame % 4 >> 1), 0, 0, 0);
						GameScreen.sprites[2].paint(graphics, 0xc, 64, 63 + (menuItemsHeight + 15 >> 1) + 1 + (stateFrame % 4 >> 1), 0, 0, 0);

						drawTransition(graphics);
					} 
				break;
				
			// Loads a game over ten frames. Frame 0 frees the menu sprites and creates the
			// GameScreen, frames 0 to 8 pass each setup step to it, and frame 9 starts play.
			case 6:

				if (stateFrame == 0) {

					// Menu sprites are dropped before the game's resources are loaded, so both
					// sets are never held at once.
					if (selectionSprites != null) {
						for (int i = 0; i <= 4; i++)
							selectionSprites[i] = null;
					}
					if (machineSprites != null) {
						for (int i = 0; i < 3; i++)
							machineSprites[i] = null;
					}

					selectionSprites = null;
					machineSprites = null;
					splashSprite = null;

					runGcAndSleep();
					
					gameScreen = new GameScreen();
					GameScreen.canvas = this;

					drawProgressBar(graphics, 0, 8);
				}

				// Frames 0 to 8 pass the setup step by step to gameScreen; gallery mode passes
				// machine -1.
				if (stateFrame < 9)
				{
					gameScreen.loadStep(galleryMode?-1:selectedMachine, selectedGirl, stateFrame);
				}
				else {
					// Resuming: the progress record is read in, and play restarts on screen 100,
					// or on screen 106 when the reels were spinning at the save.
					if(restoreProgress) {
					accessProgressRecord(false);
					
					gameScreen.setScreen(100);
					gameScreen.dirty = true;
					gameScreen.tick = -3;
					if(gameScreen.reelsSpinning) {
						gameScreen.setScreen(106);
						gameScreen.tick = 1;
						gameScreen.reelsSpinning=false;
						gameScreen.pendingRepaint = true;
					}
					
					if(gameScreen.challengeState > 0)
						gameScreen.panelMode = 2;

					gameScreen.flushBuffer();
					
					// With bet 5 and lines 3, holdCount 2 gives 5 × 4 × 3 = 60, and no holds
					// give 15.
					if(gameScreen.holdCount > 0)
						gameScreen.currentBet = gameScreen.bet * (gameScreen.holdCount << 1) * gameScreen.lines;
					else
						gameScreen.currentBet = gameScreen.bet * gameScreen.lines;
					gameScreen.lastWin = gameScreen.winAmount;
					gameScreen.winAmount = 0;

					restoreProgress = false;
					}
					
					// Both new and resumed games pass through here before state 2 begins.
					gameScreen.updateBoard();
					
					resetKeyState();
					setState(2);
				}
				if (needRedraw) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, 128, 116);
					needRedraw = false;
				}

				if (stateFrame > 0) {
					drawProgressBar(graphics, stateFrame, 8);
				}
				stateFrame++;

				break;

			// Unloads a game over four frames. Frame 1 shows the transition, frame 2 frees the
			// game's resources, frame 3 reloads the menu sprites unless the return is to state 6
			// (which frees them at once), and frame 4 enters returnState.
			case 7:
			
			stateFrame++;
			if(stateFrame>1 && returnState!=6)
			{
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 116);
				drawProgressBar(graphics, stateFrame - 1, 3);
			}
				
			switch (stateFrame) {
				case 1:
					drawTransition(graphics);
				break;

				case 2:
					// Slots 0, 2, 3 and 4 are kept, since the menus draw from them.
					GameScreen.sprites[1] = null;

					GameScreen.sprites[7] = null;
					GameScreen.sprites[5] = null;
					GameScreen.sprites[6] = null;

					GameScreen.sceneImage = null;
					GameScreen.bufferImage = null;
					GameScreen.bufferGraphics = null;

					gameScreen.reelGrid = null;
					gameScreen.stats = null;

					GameScreen.textBuffer = null;

					gameScreen = null;

					runGcAndSleep();

				break;

				case 3:
					if (returnState != 6) loadMenuSprites();
					runGcAndSleep();
				break;

				case 4:
					// setState resets stateFrame to 0, so the check below draws the full bar when
					// a redraw is pending.
					setState(returnState);
					
					if (returnState == 6)
						drawTransition(graphics);

					if (needRedraw) {
						if (stateFrame == 0) {
							if (returnState != 6) drawProgressBar(graphics, 3, 3);
						}
						if (stateFrame > 1 && returnState != 6)
							drawProgressBar(graphics, stateFrame - 1, 3);

						needRedraw = false;
					}
				break;
			}
			break;
			
			// Machine picker: list rows come from the three machine sprites, and a header shows
			// the chosen girl.
			case 8: {
			
				if (stateFrame == 0 || needRedraw) {
					
					// Three machines, with their unlock flags, for the lock overlays and the list
					// wrap.
					setMenuItems(3, machineUnlocked);
					graphics.setColor(0xffffff);
					GameScreen.drawBox(graphics, -9, -4, 146, 29, true);
				
					selectionSprites[selectedGirl].paint(graphics, 2, -5, 23, 0, 0, 0);
					menuFont.drawText(graphics, texts[151], 79, 7, 1);

					needRedraw = false;
				}
				stateFrame++;
				
				// Menu 4 maps the cursor row to entries 12 to 14.
				machineCursor = updateMenuSelection(4, machineCursor, stateFrame);
				setMenuIndex(machineCursor);
				drawMenuList(graphics, 4);
				
				drawTransition(graphics);
				break;
			}
			
			// Girl picker, driven by menu 3 (entries 23 to 26). In gallery mode the title changes
			// and locked girls can be picked.
			case 9:
				if (stateFrame == 0 || needRedraw) {
				
					setMenuItems(4, girlUnlocked);
					graphics.setColor(0xffffff);
					GameScreen.drawBox(graphics, -9, -4, 146, 20, true);
					if (galleryMode == true)
						menuFont.drawText(graphics, texts[150], 64, 1, 1);
					else
						menuFont.drawText(graphics, texts[149], 64, 5, 3);

					needRedraw = false;
				}
				stateFrame++;
				
				girlCursor = updateMenuSelection(3, girlCursor, stateFrame);
				setMenuIndex(girlCursor);
				drawMenuList(graphics, 3);
				
				// drawMenuList clears from y 14 when it redraws, which covers the bottom of this
				// header box, so the header is drawn again after the list.
				graphics.setColor(0xffffff);
				GameScreen.drawBox(graphics, -9, -4, 146, 20, true);
				if (galleryMode == true)
					menuFont.drawText(graphics, texts[150], 64, 1, 1);
				else
					menuFont.drawText(graphics, texts[149], 64, 5, 3);
				
				drawTransition(graphics);
				
			break;

			// Text pages 39 to 45 (7 pages) under title 38; the first page also shows a machine
			// sprite.
			case 10: {
				
				if (stateFrame == 0) {
					uiFont.setSequence(1);
					initPager(39, 45);
					resetKeyState();
					stateFrame++;
				}
				if(pageDirty)
				{
					drawHeaderBanner(graphics, 38);
					
					if(pageCursor==0)
					{
						drawPagerItem(graphics, uiFont, 33, 4);
						GameScreen.sprites[4].paint(graphics, 63, -5, 0, 0, 0, 0);
					}
					else
						drawPagerItem(graphics, uiFont, 64, 1);
				}

				// The right soft key (text 4) appears only while pages remain after this one.
				if(pageCursor<(pageCount-1))
					drawSoftKeys(graphics, 1, 4);
				else
					drawSoftKeys(graphics, 1, -1);
				
				handlePagerInput();
			break;
			}
			
			// Text pages 29 to 37 under title 28; text 29 carries the digits placed by
			// patchLanguageText.
			case 11: {
				
				if (stateFrame == 0) {
					uiFont.setSequence(1);
					initPager(29, 37);
					resetKeyState();
					stateFrame++;
				}
				if(pageDirty)
				{
					drawHeaderBanner(graphics, 28);
					drawPagerItem(graphics, uiFont, 64, 1);
				}

				if(pageCursor<(pageCount-1))
					drawSoftKeys(graphics, 1, 4);
				else
					drawSoftKeys(graphics, 1, -1);
				
				handlePagerInput();

			break;
			}

			// One page per machine; pageCursor picks both the machine sprite and its row of
			// savedScores.
			case 12: {
				if(stateFrame == 0) {
					pageCount = 3;
					resetKeyState();
					stateFrame++;
				}

				if(pageDirty)
				{
					drawHeaderBanner(graphics, 9);
					
					GameScreen.drawBox(graphics, 3, 23, 122, 81, false);
					machineSprites[pageCursor].paint(graphics, 2, 64, 35, 0, 0, 0);
					int y = 49;
					for(int i=0;i<4;++i)
					{
						menuFont.drawText(graphics, texts[23+i], 13, y, 6);
						// Each row is drawn before the next call reuses buffer 0.
						menuFont.drawText(graphics, formatNumber(savedScores[pageCursor][i], 10, -1, 0), 115, y, 10);
						y+=14;
					}
					pageDirty = false;
				}
				
				if(pageCursor<(pageCount-1))
					drawSoftKeys(graphics, 1, 4);
				else
					drawSoftKeys(graphics, 1, -1);
				
				handlePagerInput();
			break;
			}

			// Yes/no dialog over the screen it came from: the splash when there is no game,
			// otherwise the game's bet table or scene.
			case 13:
				if (stateFrame == 0 || needRedraw) {

					GameScreen.resetCursor();
					GameScreen.choiceYes = false;
					GameScreen.dirty = true;
					
					if(gameScreen==null)
						splashSprite.paint(graphics, 0, 0, 0, 0, 0, 0);
					else
					{
						if(gameScreen.pausedScreen==118)
							gameScreen.drawBetTable(graphics);
						else
							gameScreen.drawScene(graphics);
					}
					
					if (gameState != 2) drawSoftKeys(graphics, -1, 148);
					
					stateFrame = 1;
					needRedraw = false;
				}

				// confirmTarget holds the target state and confirmText the dialog text, both set by
				// askConfirm.
				if(GameScreen.consumeSelect()) {
					if(GameScreen.choiceYes)
					{
						// With the left choice, target 7 banks the win into credits, capped at
						// 99999, and deducts stats[10] when challengeType is 4 or less. It then saves
						// both records and goes through state 7 back to the machine list.
						if(confirmTarget == 7){

							if(gameScreen.pausedScreen==107)
								gameScreen.credits += gameScreen.winAmount;
							else
								gameScreen.credits += gameScreen.currentBet;

							if(gameScreen.challengeType<=4)
								gameScreen.credits -= gameScreen.stats[10];

							if(gameScreen.credits > 99999) gameScreen.credits = 99999;
							
							restoreProgress = true;
							accessProgressRecord(true);
							accessSettingsRecord(true);
							returnState = 8;
						}
						
						// Target 9 comes from entry 16 while a saved game exists, and target 6
						// also lands here: "yes" resumes that saved game.
						if(confirmTarget == 9 || confirmTarget == 6)
						{
							setState(6);
							restoreProgress = true;
							settingsDirty = false;
						}
						else
							setState(confirmTarget);
					}
					else
					{
						// "No" on target 9 begins a new selection and clears and saves
						// settingsDirty.
						if(confirmTarget==9 || confirmTarget==6)
						{
							mainMenuIndex=0;
							setState(confirmTarget);
							saveIfDirty();
						}
						else
							if(confirmTarget==7) {
								setState(2);
								gameScreen.tick = 0;
								gameScreen.pendingRepaint = true;
							}
							else
								setState(5);
					}
					
					drawTransition(graphics);
				}
				
				// Drawn every frame, after any state change made above.
				GameScreen.drawDialog(graphics, texts[confirmText], uiFont, 2, false);
			break;
			
			// Start screen: sound 0 starts here, and key 15 ('5') or key 4 opens the main menu.
			case 14: {
					
					if(stateFrame == 0 || needRedraw) {
						playSound(0, 1);
						menuSoundStarted = true;
						graphics.setClip(0, 0, 128, 116);
						graphics.setColor(0, 0, 0);
						graphics.fillRect(0, 0, 128, 116);
						splashSprite.paint(graphics, 0, 0, 0, 0, 0, 0);
						needRedraw = false;
					}
					
					stateFrame++;
					
					// The prompt blinks: shown on frames 0 to 4 of every 10, and covered with the
					// splash on frames 5 to 9.
					if( stateFrame % 10 < 5 )
						uiFont.drawText(graphics, texts[204], 64, 115, 0x21);
					else
						splashSprite.paint(graphics, 0, 0, 0, 0, 0, 0);

					if(currentKey==15 || currentKey==4)
						setState(5);
				}
			break;
			
			// Language menu. On entry (frame 1) the cursor moves to the current language; after a
			// hide/show it keeps its position.
			case 15:

				if (stateFrame == 1 || needRedraw) {
					if(needRedraw == false)
						menuIndex=getLanguageIndex();
					
					graphics.setClip(0, 0, 128, 116);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 116);

					needsMenuRedraw = true;
					needRedraw = false;
				}
				stateFrame++;
				menuFont.drawText(graphics, texts[205], 64, 6, 3);
				menuIndex = updateMenuSelection(7, menuIndex, stateFrame);

				// A choice may already have changed state, so the menu is not drawn over the next
				// state.
				if(gameState==15)
					drawMenu(graphics, 7, menuIndex, 58, menuFont, false);
				
			break;
			
			case 16: {// advertisement screen
				runAdScreen(graphics);
				break;
			}
		}
	}
	
	
	/**
	 * Caps the rate at one frame per 66 ms: a frame drawn in 20 ms sleeps 46 ms, and one over 66
	 * ms does not sleep.
	 */
	public final void paint(Graphics graphics) {
		frameStart = System.currentTimeMillis();
		
		drawScreen(graphics);

		frameEnd = System.currentTimeMillis();
		sleepTime = 66L - (frameEnd - frameStart);
		if (sleepTime > 0L)
			try {
				Thread.sleep(sleepTime);
			} catch (Exception _ex) {
			}
	}
	
	/**
	 * Keeps the old state for entry 1 (back) and resets stateFrame so the new state's setup runs
	 * on its first frame.
	 */
	public static void setState(int state) {
		previousState = gameState;
		gameState = state;
		switch(gameState) {
		case 4:
			soundAnswer = -1;
		break;
		}
		stateFrame = 0;
	}
	
	
	
	/**
	 * Applies currentKey to menu menuId and returns the new cursor. Keys 0/12 move up, 1/18 move
	 * down, 2/3/14/16 flip sound on the sound entry, 4/6/15 select, 5 goes back and 8 unlocks by
	 * cheat. Selection may change state, load texts or save records.
	 */
	static int updateMenuSelection(int menuId, int index, int frame) {
		
		// Input is ignored during a state's first 6 frames, so a key meant for the previous screen
		// does not act here.
		if(frame<6) return index;
		
		int[] items = menuScript[menuId];
		int softKeyPos = items.length - 2;
		// The entry count: row 1 has length 14, so softKeyPos is 12 and len is 10.
		int len = softKeyPos-2;
        
		selection:
		switch (currentKey) {
        
			case 0: // previous entry
			case 12: 
				if (index > 0)
					index--;
				else
					index = (items.length - 2) - 3;
				needsMenuRedraw = true;
			break;

			case 1: // next entry
			case 18: 
				if (index < (len -1)) 
					index++;
				else
					index = 0;
				needsMenuRedraw = true;
			break;

			case 2:
			case 3:
			case 14:
			case 16:
				// Entries start at script position 2.
				if (items[index + 2] == 19) {
					soundOn = !soundOn;
					if (soundOn == false) {
						stopSound();
						playSound(3, 1);
					}
					else {
						if (gameState == 5) 
							playSound(0, 1);
						else
							playSound(3, 1);
					}
					needsMenuRedraw = true;
				}
			break;

			case 4: // select
			case 6:
			case 15:
				// Selecting anything but the sound entry stops the current sound.
				if(items[index+2]!=19)
					stopSound();
				
				switch (items[index + 2]) {

					case 1:
						setState(previousState);
					break selection;

					case 2:
						soundAnswer = 1;
					break selection;

					case 3:
						soundAnswer = 0;
					break selection;

					case 6:
						// Confirmation text 192 with target 0, which ends the application on
						// "yes".
						askConfirm(0, 192);
					break selection;

					case 8:
						gameScreen.setScreen(125);
					break selection;

					case 9:
						setState(12);
					break selection;

					case 12:
					case 13:
					case 14: {
						// Entries 12 to 14 become machines 0 to 2; a locked machine only flips
						// blinkPhase so the list shows the locked message.
						int i = items[index + 2] - 12;
						if (machineUnlocked[i]) {
							selectedMachine = i;
							setState(6);
							break selection;
						}
						blinkPhase = 1 - blinkPhase;
						menuDirty = true;
					break selection;
					}

					// With a saved game, the player is asked (text 191) whether to resume it
					// first.
					case 16:
						menuIndex = 0;
						if(settingsDirty)
							askConfirm(9, 191);
						else
							setState(9);	
					break selection;

					case 17: {
						if(!settingsDirty)
						{
							selectedGirl = girlCursor;
							selectedMachine = machineCursor;

							// With girl 3 unlocked, values from GameScreen.randomInt replace the
							// cursor's girl and machine.
							if(girlUnlocked[3])
							{
								selectedGirl = GameScreen.randomInt(0, 4);
								selectedMachine = GameScreen.randomInt(0, 3);
							}

							// Entry 17 without a saved game starts a new game from the list
							// cursors.
							selectionSaved = true;
							setState(6);
							break selection;
						}
					break;
					}

					// Gallery mode opens the girl list, from which the game loads with machine -1.
					case 18:
						menuIndex = 0;
						galleryMode = true;
						setState(9);
					break selection;

					case 19: // sound toggle
						soundOn = !soundOn;
						if (soundOn == false) {
							stopSound();
							playSound(3, 1);
						}
						else {
							if (gameState == 5) 
								playSound(0, 1);
							else
								playSound(3, 1);
						}
						needsMenuRedraw = true;
					break selection;

					case 20:
						setState(10);
					break selection;

					case 21: // continues with the saved selection below
					break;

					case 22:
						setState(11);
					break selection;
					
					case 23:
					case 24:
					case 25:
					case 26: {
						// Entries 23 to 26 become girls 0 to 3. Outside gallery mode the machine
						// list follows; gallery mode loads directly.
						int i = items[index + 2] - 23;
						if (girlUnlocked[i] || galleryMode == true) {
							selectedGirl = i;
							if (galleryMode == true)
								setState(6);
							else
								setState(8);
						} else {
							blinkPhase = 1 - blinkPhase;
							menuDirty = true;
						}
					break selection;
					}

					case 27:
						gameScreen.setScreen(128);
					break selection;

					case 135:
						gameScreen.setScreen(118);
						GameScreen.dirty = false;
					break selection;

					// Coming from the bet table (pausedScreen 118), the game returns to screen
					// 100; otherwise startPlay runs.
					case 138:
						if (gameScreen.pausedScreen == 118) {
							gameScreen.setScreen(100);
							if (GameScreen.currentScreen == 105 || GameScreen.currentScreen == 106 || GameScreen.currentScreen == 107)
								gameScreen.tick = gameScreen.pausedTick;
							gameScreen.pendingRepaint = true;
							break selection;
						}
						gameScreen.startPlay();
					break selection;

					case 190:
						// During a challenge, leaving asks for confirmation (text 198, target 7).
						// Otherwise the win or stake goes into credits, the progress is saved, and
						// the game unloads.
						if (gameScreen.challengeState > 0) {
							askConfirm(7, 198);
						}
						else {
							if (gameScreen.pausedScreen == 107)
								gameScreen.credits += gameScreen.winAmount;
							else
								gameScreen.credits += gameScreen.currentBet;
							restoreProgress = true;
							accessProgressRecord(true);
							returnState = 8;
							setState(7);
						}
						// Set on both branches, so either way of unloading ends at the machine
						// list.
						returnState = 8;
					break selection;

				case 0xc9:
					System.gc();
					setState(16); // jump to advertisement screen
				break selection;

				// Each language entry reloads texts, patches text 29 again and clears the cached
				// menu sizes, since text widths change. Before the intro it goes on to the sound
				// question at frame 1; later it saves settings and returns to the main menu.
				case 0xce: { //EN
	                try {
	                	texts = null;
						texts = loadTextBundle("/text_SSMG_en.dat");
	                    patchLanguageText();
						resetMenuScript();

						languageTag = "en";
						languageId=2;
						if(introDone==false)
						{
							setState(4);
							stateFrame=1;
							break selection;
						}
						accessSettingsRecord(true);
						setState(5);
	                } catch(Exception ioexception) { }
				}
				break selection;

				case 0xcf:{ //FR
	                try
	                {
	                	texts = null;
						texts = loadTextBundle("/text_SSMG_fr.dat");
	                    patchLanguageText();
						resetMenuScript();

						languageTag = "fr";
						languageId=4;
						if(introDone==false)
						{
							setState(4);
							stateFrame=1;
							break selection;
						}
						accessSettingsRecord(true);
						setState(5);
	                }
	                catch(Exception ioexception1){ }
				}
				break selection;

				case 0xd0: {//DE
	                try
	                {
	                	texts = null;
						texts = loadTextBundle("/text_SSMG_de.dat");
						patchLanguageText();
						resetMenuScript();

						languageTag = "de";
						languageId=1;
						if(introDone==false)
						{
							setState(4);
							stateFrame=1;
							break selection;
						}
						accessSettingsRecord(true);
						setState(5);
	                }
	                catch(Exception ioexception1){ }
				}
				break selection;

				case 0xd1:{//ES
	                try
	                {
	                	texts = null;
						texts = loadTextBundle("/text_SSMG_es.dat");
	                    patchLanguageText();
						resetMenuScript();

						languageTag = "es";
						languageId=3;
						if(introDone==false)
						{
							setState(4);
							stateFrame=1;
							break selection;
						}
						accessSettingsRecord(true);
						setState(5);
	                }
	                catch(Exception ioexception1){ }
				}
				break selection;

				case 0xd2:{ //PT
	                try
	                {
	                	texts = null;
						texts = loadTextBundle("/text_SSMG_pt.dat");
						patchLanguageText();
						resetMenuScript();

						languageTag = "pt";
						languageId=6;
						if(introDone==false)
						{
							setState(4);
							stateFrame=1;
							break selection;
						}
						accessSettingsRecord(true);
						setState(5);
	                }
	                catch(Exception ioexception1){ }
				}
				break selection;

				case 0xd3:{// IT
	                try
	                {
	                	texts = null;
						texts = loadTextBundle("/text_SSMG_it.dat");
						patchLanguageText();
						resetMenuScript();

						languageTag = "it";
						languageId=5;
						if(introDone==false)
						{
							setState(4);
							stateFrame=1;
							break selection;
						}
						accessSettingsRecord(true);
						setState(5);
	                }
	                catch(Exception ioexception1){ }
				}
				break selection;

				// Frame 1 makes state 15 move the cursor to the current language.
				case 0xd4:
					setState(15);
					stateFrame=1;
				break selection;

				default:
				break selection;
				}

				// Reached only by a plain break from the inner switch: entry 21, or entry 17 while
				// settingsDirty. The game starts with the selection read from the settings record
				// at init, and restoreProgress makes state 6 restore the progress record.
				selectedGirl=savedGirl;
				selectedMachine=savedMachine;
				setState(6);
				restoreProgress = true;
				break;

		
		// Back only works in menus whose left soft key is entry 1 (rows 3 to 7).
		case 5: // back
			switch (items[softKeyPos]) {
			case 1:

				switch(gameState) {
					case 2:
						gameScreen.setScreen(125);
						break;
					// From the machine list, back returns to the girl list, except when the list
					// was reached from a game (returnState 8).
					case 10:
					case 8:
						if(returnState != 8) {
							setState(9);
						}
					break;
					// Before the intro, the language menu has no way back.
					case 15:
						if(introDone)
							setState(5);
						break;
					case 9:
						setState(5);
						mainMenuIndex = 0;
					break;					
				}

				break;
			}
			break;

			case 8: {
	            // Key index 8 with secretUnlocked unlocks the highlighted girl in state 9 or the
	            // highlighted machine in state 8.
	            if(gameState==9 && secretUnlocked)
	                girlUnlocked[index] = true;
	            else
	            	if(gameState==8 && secretUnlocked)
	            		machineUnlocked[index] = true;
	            break;
			}
			
		}
		return index;
	}
	
	/**
	 * Clears the cached width and height of every menu so drawMenu measures again with the current
	 * texts.
	 */
	private static void resetMenuScript() {
	
		for(int i=0;i<menuScript.length;++i) {
			menuScript[i][0] = menuScript[i][1] = 0;
		}
		
	}
	
	static int menuItemsHeight;
	
	/**
	 * Draws a menu box centred at x 64 and centerY. With fullList only three rows are shown
	 * (previous, current and next, wrapping), otherwise every entry. It also draws the soft keys
	 * for menus 1, 2 and 7. The box and rows are redrawn only while needsMenuRedraw is set.
	 */
	static void drawMenu(Graphics graphics, int menuId, int menuIndex, int centerY, Sprite sprite, boolean fullList) {
		int[] items = menuScript[menuId];
		int softKeyPos = items.length - 2;
		
		// For a full list, the height is measured over script positions 2 to 4, that is three
		// rows.
		int lastRow = fullList?5:softKeyPos;
		int maxTextWidth = items[0];
		menuItemsHeight = items[1];
		
		// Row height is taken from the low byte of glyphWidths[0].
		int lineHeight = sprite.glyphWidths[0] & 0xff;
		
		if(needsMenuRedraw) {
			
			// the widest entry and the total height are measured once and cached in the script
			if(maxTextWidth == 0 || menuItemsHeight == 0) {
				int w;
				menuItemsHeight=maxTextWidth=0;
				for (int j = 2; j < softKeyPos; j++) {
					w = sprite.textWidth(texts[items[j]], 0);
					// Entries wider than the 128-pixel screen count as 128.
					if(w > 128) w=128;
					maxTextWidth = w > maxTextWidth ? w : maxTextWidth;
				
				}
				for (int j = 2; j < lastRow; j++) {
					menuItemsHeight += lineHeight + sprite.getSequence();
				}
				items[0] = maxTextWidth;
				items[1] = menuItemsHeight;
			}
			
			// This changes only the local copy; the cached value in items[1] stays as it is.
			if(gameState==15) menuItemsHeight -= 5;
			
			// Horizontal padding: 41 for the full list, which has arrows beside it, and 19
			// otherwise.
			maxTextWidth +=	fullList? 41 : 19;
			GameScreen.drawBox(graphics, 128-maxTextWidth >> 1, centerY-(menuItemsHeight+15>>1), maxTextWidth, menuItemsHeight+15, false);
		
			// Row pitch and the first row's centre: three rows of 12 give height 36, dy 12 and yy
			// = centerY - 12, then centerY and centerY + 12.
			int dy = menuItemsHeight / (lastRow-2);
			int yy = centerY+(dy-menuItemsHeight>>1);
	
			int b = 2;
			menuIndex += b;
			
			// Starts one row before the current entry. adCaptionY is parked at -20 until the ad
			// entry is drawn among the visible rows.
			if(fullList){
				b = menuIndex-1;
				lastRow = b+3;
				adCaptionY=-20;
			}
			
			for (int i=b;i<lastRow;i++) {
				
				// Wraps script positions: with menu 1 (entries 2 to 11, softKeyPos 12) and the
				// cursor on entry 0, the rows drawn are 11, 2 and 3.
				if(b<2) b+=softKeyPos-2; else
				if(b==softKeyPos) b=2;
				
				// The selected row gets a filled band with one-pixel edge lines above and below
				// it.
				if(b==menuIndex) {
					graphics.setColor(0);
					graphics.fillRect(64-(maxTextWidth>>1)+2, yy-(lineHeight>>1)-3, maxTextWidth-6, 1);
					graphics.fillRect(64-(maxTextWidth>>1)+2, yy+(lineHeight>>1)+3, maxTextWidth-6, 1);
					graphics.setColor(15100674);
					graphics.fillRect(64-(maxTextWidth>>1)+2, yy-(lineHeight>>1)-2, maxTextWidth-6, 1);
					graphics.fillRect(64-(maxTextWidth>>1)+2, yy+(lineHeight>>1)+2, maxTextWidth-6, 1);
					graphics.setColor(16742147);
					graphics.fillRect(64-(maxTextWidth>>1)+2, yy-(lineHeight>>1)-1, maxTextWidth-6, 1);
					graphics.fillRect(64-(maxTextWidth>>1)+2, yy+(lineHeight>>1)+1, maxTextWidth-6, 1);
					graphics.setColor(16092984);		
					graphics.fillRect(64-(maxTextWidth>>1)+2, yy-(lineHeight>>1), maxTextWidth-6, lineHeight);
				}
				
				// The ad entry is drawn in style 2, and its y is kept so state 5 can place the
				// blinking sprite beside it.
				if(items[b]==0xc9) {
					adCaptionY = yy;
					sprite.setStyle(2);
					sprite.drawText(graphics, texts[items[b]], 63, yy, 0x3);
					sprite.setStyle(0);
				}
				else
					if(items[b]==0x13) {
						// The sound entry shows text 10 or 11 to match the current setting.
						sprite.drawText(graphics, texts[soundOn ? 10 : 11], 64, yy, 3);
				}
				else
					sprite.drawText(graphics, texts[items[b]], 64, yy, 0x3);
				
				yy +=dy;
				b++;
			}
	
			needsMenuRedraw=false;
		}
	
	
		if ( menuId == 1 || menuId == 2 || menuId == 7 ) {
	
			// Before the intro the language menu has no back key, so only its right soft key is
			// drawn.
			if(menuId == 7 && introDone==false)
			{
				drawSoftKeys(graphics, -1, items[items.length-1]);
			}
			else
			drawSoftKeys(graphics, items[items.length-2], items[items.length-1]);
		}
	
	}

	/**
	 * Draws a three-row picker list (previous, current and next entry, 31 pixels apart). The
	 * scroll arrows are erased and redrawn every frame, and the rows, lock overlays and locked
	 * message only while menuDirty is set. Menu 4 sits one pixel lower than menu 3.
	 */
	private void drawMenuList(Graphics graphics, int menuId) {
		
		// The arrow areas are wiped unless the locked message is being kept on screen.
		if(menuDirty==false || blinkPhase==0) {
			
			graphics.setColor(0xFFFFFF);
			int arrowWidth = GameScreen.sprites[2].frameWidth(0xb);
			int arrowHeight = GameScreen.sprites[2].frameHeight(0xb);
			if(menuId==4) {
				graphics.fillRect(64-(arrowWidth>>1), 55-arrowHeight-1, arrowWidth, arrowHeight+1);
				graphics.fillRect(64-(arrowWidth>>1), 77, arrowWidth, arrowHeight+1);
			}
			else {
				graphics.fillRect(64-(arrowWidth>>1), 54-arrowHeight-1, arrowWidth, arrowHeight+1);
				graphics.fillRect(64-(arrowWidth>>1), 76, arrowWidth, arrowHeight+1);
			}
		}
		
		if(menuDirty) {
			menuDirty = false;
			graphics.setColor(0xFFFFFF);

			if(menuId==4) {
				graphics.fillRect(0, 23, 128, 93);
			}
			else {
				graphics.fillRect(0, 14, 128, 102);
			}
			
			// three rows: the previous, the current and the next entry
			int j = menuScrollIndex-1;
			for (int i = 0; i < 3; i++){
				
				// Wraps the row index: with 4 entries and the cursor on 0, the rows are 3, 0 and
				// 1.
				if (j < 0)
					j += menuItemCount;
				else
					if (j==menuItemCount)
						j=0;
	
				if (j == menuScrollIndex)
				{
					if(menuId==4)
						GameScreen.drawBox(graphics, 4, 24+i*31, 120, 22, true);
					else
						GameScreen.drawBox(graphics, 4, 23+i*31, 120, 22, true);
				}
				else
				{
					if(menuId==4)
						GameScreen.drawBox(graphics, 4, 24+i*31, 120, 22, false);
					else
						GameScreen.drawBox(graphics, 4, 23+i*31, 120, 22, false);
				}
				
				if(menuId==3) {
					selectionSprites[j].paint(graphics, 1, 0, 23 +i*31+11, 0, 0, 0);
					// Labels alternate sides: even entries right-aligned at x 96, odd entries
					// left-aligned at x 31.
					if(j % 2 == 0)
						menuFont.drawText(graphics, texts[23+j], 96, 23 +i*31+11-1, 0xa);
					else
						menuFont.drawText(graphics, texts[23+j], 31, 23 +i*31+11-1, 6);
	
				}
				else
					if(menuId == 4){
						machineSprites[j].paint(graphics, 2, 64, 24 +i*31+11, 0, 0, 0);
					}
					else
						machineSprites[j].paint(graphics, 2, 64, 23 +i*31+11, 0, 0, 0);
	
				// Locked entries get an overlay from frame j of selectionSprites[4]; there is none
				// in gallery mode.
				if (galleryMode == false && menuUnlocked[j] == false)
				{
					if(menuId==4)
						selectionSprites[4].paint(graphics, j, 0, 24 + i*31+11, 0, 0, 0);
					else
						selectionSprites[4].paint(graphics, j, 0, 23 + i*31+11, 0, 0, 0);
				}
					
				j++;
			}
		
			// blinkPhase 0 shows the locked message: text 179 in the girl list, 180 in the machine
			// list.
			if(blinkPhase==0) {
				GameScreen.drawBox(graphics, 10, 57, 107, 15, false);
				uiFont.drawText(graphics, texts[gameState == 9 ? 179 : 180], 64, 64, 3);
			}
			
		}
		
		if(menuId==4) {
			GameScreen.sprites[2].paint(graphics, 0xb, 64, 55 - (stateFrame % 4 >> 1), 0, 0, 0);
			GameScreen.sprites[2].paint(graphics, 0xc, 64, 77 +  (stateFrame % 4 >> 1), 0, 0, 0);
		}
		else {
			GameScreen.sprites[2].paint(graphics, 0xb, 64, 54 - (stateFrame % 4 >> 1), 0, 0, 0);
			GameScreen.sprites[2].paint(graphics, 0xc, 64, 76 +  (stateFrame % 4 >> 1), 0, 0, 0);
		}
		
		// When the list was reached from a game, back is disabled in updateMenuSelection, and its
		// icon is hidden to match.
		if(returnState != 8)
			GameScreen.sprites[2].paint(graphics, 0xf, 0 + 1, 107 + 1, 0, 0, 0);
		
		GameScreen.sprites[2].paint(graphics, 0x10, 118+1, 106, 0, 0, 0);
	}
	
	/**
	 * Only a real cursor move repaints the list; it also clears the locked message by setting
	 * blinkPhase to 1.
	 */
	private void setMenuIndex(int menuScrollIndex) {
		if (menuScrollIndex != this.menuScrollIndex) {
			this.menuScrollIndex = menuScrollIndex;
			blinkPhase = 1;
			menuDirty = true;
		}
	}

	/**
	 * On a plain entry the scroll and message are reset. After a hide/show (needRedraw) they are
	 * kept, and the caller's setMenuIndex then syncs the cursor again.
	 */
	private void setMenuItems(int number, boolean[] unlocked) {
		menuItemCount = number;
		if (needRedraw==false) {
			menuScrollIndex = 0;
		}

		menuUnlocked = unlocked;
		menuDirty = true;

		if (needRedraw==false)
			blinkPhase = 1;

	}

	/**
	 * Loads the menu art: the splash, five selection sprites (index 4 holds the lock overlays by
	 * entry frame) and one sprite per machine from "/machine0" to "/machine2".
	 */
	private void loadMenuSprites() {

		splashSprite = new Sprite();
		splashSprite.load(loadResourceEntry("/splash", 0), 0);
		splashSprite.setBounds(0, 0, -1, -1);
		splashSprite.build();
		
		selectionSprites = new Sprite[5];
		machineSprites = new Sprite[3]; 
		
		for (int i = 0; i <= 4; i++) {
			selectionSprites[i] = new Sprite();
			selectionSprites[i].load(loadResourceEntry("/selection", i), 0);
			selectionSprites[i].setBounds(0, 0, -1, -1);
			selectionSprites[i].build();
		}
		
		for (int i = 0; i < 3; i++) {
			machineSprites[i] = new Sprite();
			machineSprites[i].load(loadResourceEntry("/machine"+Integer.toString(i), 0), 0);
			machineSprites[i].setBounds(0, 0, -1, -1);
			machineSprites[i].build();
		}
	}

	/*HANDLING TEXT PAGES*/
	private boolean pageDirty = true;
	private int pageStart;
	private int pageCursor;
	private int pageCount;
	/**
	 * lastEntry is inclusive: 39 to 45 gives 7 pages.
	 */
	private void initPager(int firstEntry, int lastEntry)
	{
		pageCursor = 0;
		pageStart = firstEntry;
		pageCount = lastEntry - firstEntry + 1;
	}
	
	/**
	 * Draws the current page's text vertically centred around y 63 inside the page box, then
	 * clears pageDirty.
	 */
	private void drawPagerItem(Graphics g, Sprite text, int x, int anchor)
	{
		GameScreen.drawBox(g, 3, 23, 122, 81, false);
		text.drawText(g, texts[pageStart], x, text.textCenterY(texts[pageStart], 63), anchor);
		pageDirty = false;
	}
	
	/**
	 * Key 5 returns to the main menu and key 6 advances a page. There is no way back to an earlier
	 * page, and the last page ignores key 6.
	 */
	private void handlePagerInput()
	{
		switch (currentKey) {
		
		case 5:
			pageDirty = true;
			pageCursor = 0;
			needRedraw = false;
			setState(5);
			break;
		case 6:
			if(pageCursor<(pageCount-1)){
				pageCursor++;pageStart++;
				pageDirty = true;
			}
			break;
		}
	}
	/*END PAGE HANDLING*/
		
	private static void drawHeaderBanner(Graphics g, int titleIndex) {
		
		// Clears the whole 128 × 116 area, so the page content has to be drawn after the banner.
		g.setClip(0, 0, 128, 116);
		g.setColor(0);
		g.fillRect(0, 0, 128, 116);
		GameScreen.drawBox(g, 3, 3, 122, 17, true);
		menuFont.drawText(g, texts[titleIndex], 64, 10, 3);
		
	}

    /**
     * The y of the ad entry in the main menu, or -20 when it is off the visible rows.
     */
    public static int adCaptionY;
	
	/**
	 * Text index -1 leaves that soft key blank.
	 */
	private static void drawSoftKeys(Graphics g, int leftIndex, int rightIndex)
	{
		if(leftIndex!=-1)
			menuFont.drawText(g, texts[leftIndex], 1, 114, 0x24);
		if(rightIndex!=-1)
			menuFont.drawText(g, texts[rightIndex], 127, 114, 0x28);
	}
	
	/**
	 * Picks the left icon frame (0xe or 0xf) by the game screen: leftInverted swaps the choice and
	 * adds screens 102, 108 and 109. The right icon is frame 0x10 on screen 90, and frame 0xd
	 * otherwise but not in gallery mode.
	 */
	public static void drawSoftKeyIcons(boolean leftNormal, boolean leftInverted, boolean right, Graphics g)
	{
		if(leftNormal)
		{
			if(GameScreen.currentScreen == 100 || GameScreen.currentScreen==105)
				GameScreen.sprites[2].paint(g, 0xe, 0, 109, 0, 0, 0);
			else	
				GameScreen.sprites[2].paint(g, 0xf, 0, 109, 0, 0, 0);
		}
		else
			if(leftInverted)
				if(GameScreen.currentScreen == 100 || GameScreen.currentScreen==105 || GameScreen.currentScreen==108 || GameScreen.currentScreen==109 || GameScreen.currentScreen==102)
					GameScreen.sprites[2].paint(g, 0xf, 0, 109, 0, 0, 0);
				else	
					GameScreen.sprites[2].paint(g, 0xe, 0, 109, 0, 0, 0);
		
		if(right)
		{
			if(GameScreen.currentScreen == 90)
				GameScreen.sprites[2].paint(g, 0x10, 118 + 1, 106 + 1, 0, 0, 0);
			else
				if(!galleryMode) 
					GameScreen.sprites[2].paint(g, 0xd, 118 + 1, 106 + 1, 0, 0, 0);
		}
	}
	
	
	/**
	 * Every record access ends here, so each save or load also pauses the game thread for at least
	 * 200 ms.
	 */
	static void runGcAndSleep() {
	 	System.gc();
	
	 	try {
			Thread.sleep(200L);
		} catch (Exception exception) {
		}
	  	
	}

	static boolean galleryMode;

    /**
     * Counts frames on the ad screen; it drives the arrow bounce and the blinking label.
     */
    int frameTick;
    static int adPhase;
    boolean blinkToggle;
    int arrowOffset;
    
    /**
     * Set once ad content has loaded, and saved in the settings record.
     */
    static boolean adScreenActive = false;

	/**
	 * Drops every ad image, thumbnail, URL and text so the garbage collector can reclaim them
	 * before the menu resumes.
	 */
	private void freeAdResources()
	{
		for(int i=0,len=adImages.length;i<len;++i) adImages[i]=null;
		adImages=null;
		for(int i=0,len=adThumbs.length;i<len;++i) adThumbs[i]=null;
		adThumbs=null;
		for(int i=0,len=adUrls.length;i<len;++i) adUrls[i]=null;
		adUrls=null;
		for(int i=0,len=adTexts.length;i<len;++i) adTexts[i]=null;
		adTexts=null;
		adIndex=0;
		frameTick=0;
		System.gc();
	}
	
	/**
	 * One image per image page and one URL per page: pages 0 to 2 have images, and pages 3 and 4
	 * are text.
	 */
	private void allocAdResources()
	{
		adImages = new Image[3];
		adThumbs = new Image[3];
		adUrls = new String[5];
	}
	
	/**
	 * Values of adPhase; runAdScreen advances at most one phase per frame.
	 */
	static final int AS_ALLOCATE=0;
	static final int AS_LOADING=1;
	static final int AS_RELEASE=2;
	static final int AS_DRAWING=3;
	static final int AS_CONFIRM=6;
	static final int AS_IDLE=5;
	
	
	private static void setAdPhase(int mode)
	{
		adPhase=mode;
	}
	
	/**
	 * Each frame either moves the ad screen one phase on or handles drawing and the dialog. Key 5
	 * while drawing leads to RELEASE, which frees everything, saves settings, returns to the main
	 * menu and leaves adPhase at ALLOCATE for the next visit. drawScreen ignores the return value.
	 */
	private boolean runAdScreen(Graphics g) {
		
		frameTick++;
		
		// Phases run IDLE, ALLOCATE, LOADING, DRAWING. adPhase starts at 0, so the first visit
		// allocates. Returns false only from IDLE.
		switch (adPhase) {
		case AS_LOADING: loadAdContent(); break;	// load everything
		case AS_DRAWING: drawAdScreen(g); break;	// draw list of ads
		
		case AS_CONFIRM: {
			
			// First frame of the dialog: the gradient backdrop is drawn and "no" is preselected.
			if(stateFrame == 0 || needRedraw) {
				GameScreen.resetCursor();
				GameScreen.dirty = true;
				drawGradient(g, false);
				GameScreen.choiceYes = false;
				stateFrame++;
				needRedraw = false;
			}
				if(GameScreen.consumeSelect()) {
					// "Yes" saves settings and ends the loop; run() then opens adUrls[adIndex]
					// before the application is destroyed.
					if(GameScreen.choiceYes)
					{
						accessSettingsRecord(true);
						setState(0);
						downloadRequested = true;
					}
					else
					{
						setAdPhase(AS_DRAWING);
						stateFrame = 0;
					}
				}
			GameScreen.drawDialog(g, texts[203], uiFont, 2, false);
			}
		break;
		
		case AS_RELEASE:
        freeAdResources();
        adPhase=AS_ALLOCATE;
        menuIndex=0;
		accessSettingsRecord(true);
		needRedraw = false;
		setState(5);
        break;
		
		case AS_ALLOCATE: 
			allocAdResources();
			setAdPhase(AS_LOADING);
		break;
		
		case AS_IDLE: {
			setAdPhase(AS_ALLOCATE);
			System.gc();
			return false;
		}
	}

	return true;
}

	/**
	 * Loads the three page images and the IGA texts for the current languageTag. It then reads
	 * each page's URL from the application property whose name is stored in texts 13 to 17.
	 */
	private void loadAdContent() {

		adScreenActive = true;
		adFont = uiFont;
		
		try	{
			adImages[0] = Image.createImage("/ad.1");
			adImages[1] = Image.createImage("/ad.2");
			adImages[2] = Image.createImage("/ad.3");
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
		
		try {
			adTexts = loadTextBundle("/text_IGA_"+languageTag+".dat");	
		} catch (Exception _ex) { }

		// texts 13 to 17 name the application properties holding the ad URLs
		for(int i=13;i<=17;++i)
		{
			StringBuffer sb = new StringBuffer();
			// Each byte becomes one char, so the property names must be single-byte text.
			for(int m=0;m<adTexts[i].length;++m)
				sb.append((char)adTexts[i][m]);
			adUrls[i-13] = GloftSVP.midlet.getAppProperty(sb.toString());
			System.out.println("$"+adUrls[i-13]+"$");
		}
		
		adIndex = 0;
		setAdPhase(AS_DRAWING);
	}

	/**
	 * Draws ad page adIndex (0 to 4): pages 0 to 2 show an image and caption, page 3 (purple
	 * backdrop) and page 4 show text. Left and right keys cycle the pages, select opens the dialog
	 * only when the page has a URL, and back releases the screen.
	 */
	private void drawAdScreen(Graphics graphics) {

		// adFont is the same object as uiFont, so its sequence is saved here and restored before
		// drawAdText.
		int savedSequence = uiFont.getSequence();
		uiFont.setSequence(3);
		if(adIndex==3)
			drawGradient(graphics, true);
		else
			drawGradient(graphics, false);
		adFont.setSequence(4);
		if(adIndex < 3)
		{
			graphics.drawImage(adImages[adIndex], (128-adImages[adIndex].getWidth())>>1, 2, 20);
			adFont.drawText(graphics, adTexts[adIndex], 64, 103, 3);
		}
		else
		{
			adFont.setSequence(6);
			if (adIndex == 3) {
				igaSprite.paint(graphics, 8, 64, 0, 0, 0, 0);
				adFont.drawText(graphics, adTexts[3], 64, 58, 3);
				adFont.setStyle(3);
				adFont.drawText(graphics, adTexts[4], 64, 68, 3);
				adFont.setStyle(0);
				adFont.drawText(graphics, adTexts[5], 64, 78, 3);
			} else {
				adFont.setSequence(4);
				igaSprite.paint(graphics, 5, 64, 2, 0, 0, 0);
				adFont.drawText(graphics, adTexts[8], 64, 40, 3);
				adFont.drawText(graphics, adTexts[6], 64, 48, 3);
				adFont.setStyle(3);
				adFont.drawText(graphics, adTexts[7], 64, 83, 3);
				adFont.setStyle(0);
			}
			
		}

		adFont.setSequence(4);
		// A page has a URL unless it is null, "no" or empty; only then is the select icon shown.
		if( !(adUrls[adIndex]==null || adUrls[adIndex].equals("no") || adUrls[adIndex].equals("") ))
			GameScreen.sprites[2].paint(graphics, 0x10, 119, 106, 0, 0, 0);
		
		GameScreen.sprites[2].paint(graphics, 0xf, 0 + 1, 109 - 1, 0, 0, 0);
		
		uiFont.setSequence(savedSequence);

		drawAdText(graphics);

		adFont.setSequence(4);
		
		switch(currentKey)
		{
			case 2:
			case 14:
				adIndex--;
				// Going left from 0 wraps to 4; from 4, a page 3 without a URL is skipped, landing
				// on 2.
				if(adIndex < 0) adIndex=4;
				if(adIndex==3&& ( adUrls[3]==null || adUrls[3].equals("no") || adUrls[3].equals("")))
					adIndex--;
				break;
				
			case 3:
			case 16:
				// Going right from 4 wraps to 0; from 2, a page 3 without a URL is skipped,
				// landing on 4.
				adIndex = (adIndex+1)%5;
				if(adIndex==3&& ( adUrls[3]==null || adUrls[3].equals("no") || adUrls[3].equals("") ))
					adIndex++;			
			break;
				
			case 4:
			case 6:
			case 15:
			if( !(adUrls[adIndex]==null || adUrls[adIndex].equals("no") || adUrls[adIndex].equals("") )) {
				adPhase = AS_CONFIRM;
				stateFrame=0;
			}
			break;
			case 5:
				setAdPhase(AS_RELEASE);
			break;
		}

		 // The arrows sit 0 or 2 pixels in from the edges; the toggle flips on the two frames
		 // where frameTick % 4 is 0 or 1.
		 arrowOffset = blinkToggle?0:2; 
		 
		  if( ((frameTick)%4)< 2 )
			  blinkToggle = !blinkToggle;
		
		// While its key is held, each arrow uses its pressed frame.
		igaSprite.paint(graphics, currentKey==2 || currentKey==14 ? 4:2, 8 + arrowOffset, 58, 0, 0, 0);
        igaSprite.paint(graphics, currentKey==3 || currentKey==16 ? 3:1, 128 - 8 - arrowOffset, 58, 0, 0, 0);
	}

	/**
	 * Fills the screen with a vertical gradient dark at both edges and bright toward the middle,
	 * then a full-colour band at rows 58 and 59. Row 29 gets (29 << 8) / 58 = 128. Row 58 gives
	 * 256, which the mask turns into 0, and the final band covers it.
	 */
	private static void drawGradient(Graphics g, boolean purple) {
	
		g.setClip(0, 0, 128, 116);

		for (int i = 0; i <= 58; i++)
		{
			if(purple)
				g.setColor(((i << 8) / 58) & 0xFF, 0, ((i << 8) / 58) & 0xFF);
			else
				g.setColor(0, 0, ((i << 8) / 58) & 0xFF);
			
			g.drawLine(0, i, 128, i);
			// Each row is mirrored, so both halves are drawn in one pass.
			g.drawLine(0, 116 - i, 128, 116 - i);
		}
		if(purple)
			g.setColor(255, 0, 255);
		else
			g.setColor(0, 0, 255);
		g.fillRect(0, 58, 128, 2);
	}

	/**
	 * Blinks a red label box (text 9 on image pages, 10 on text pages) on frames 5 to 9 of every
	 * 10. This happens only when the page has a URL.
	 */
	private void drawAdText(Graphics graphics) {
		
		int tick = frameTick % 10;

		if( adUrls[adIndex]==null || adUrls[adIndex].equals("no") || adUrls[adIndex].equals("") )
			return;

		byte[] txt = adIndex>=3?(adTexts[10]):(adTexts[9]);
		
		adFont.setSequence(1);
		int irows = 1;

		// count the lines up to the '}' terminator
		for(int k=0,len=txt.length;k<len;++k)
			if(txt[k]=='\n')
				irows++;
			else
				if(txt[k]=='}') k=len;

		// Lines are glyphWidths[0] tall with a 1-pixel gap: two lines of 10 give 21.
		int tHeight = (adFont.glyphWidths[0] *irows)+(irows-1);
		int tWidth = adFont.textWidth(txt, -1);
		// On text pages the label sits at y 105; on image pages it is centred on y 58.
		int tY = adIndex>=3 ? 105 : (58-(tHeight>>1));
		graphics.setClip(0, 0, 128, 116);
		graphics.setColor(0xff0000);

		if(tick>=5) {

		graphics.fillRect(64-(tWidth>>1) -1, tY-3, tWidth+3, tHeight+6);
		adFont.drawText(graphics, txt, 64, tY, 0x1);
		}
	}


	private void openDownloadUrl()
	{
		try
		{
			// MIDlet.platformRequest hands the URL to the device, which may open a browser or
			// download.
			GloftSVP.midlet.platformRequest(adUrls[adIndex]);
		} catch (Exception ex)
		{
			System.out.println("Cannot start download...\n" + adUrls[adIndex] + "\n" + ex);
		}
	}

	/*AUDIO HANDLING*/
	private static void loadSounds()
	{
		// Creates the 12 MIDI players from "/sound" entries 0 to 11. An exception stops the loop,
		// leaving the later slots null, and playSound skips null slots.
		try {
			soundPlayers = new Player[12];
			for(int i=0;i<12;++i) {
				byte[] data = loadResourceEntry("/sound", i);
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				if(soundPlayers[i] == null)
					soundPlayers[i] = Manager.createPlayer(is, "audio/midi");
				is.close();
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays only with sound on: it stops the current sound, prepares the player, sets volume 50
	 * and starts it. A repeat of 0 leaves the player's loop count unset, since setLoopCount
	 * rejects 0.
	 */
	static void playSound(int soundId, int repeat)
	{
		if(soundOn)
		{
			if (soundId < 0 || soundPlayers[soundId] == null)
				return;
			try{
				stopSound();
				soundPlayers[soundId].realize();
				soundPlayers[soundId].prefetch();

				soundVolume = (VolumeControl) soundPlayers[soundId].getControl("VolumeControl");
				soundVolume.setLevel(50);

				if(repeat!=0)
					soundPlayers[soundId].setLoopCount(repeat);
				soundPlayers[soundId].start();
				playingSound = soundId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the playing player from STARTED back to REALIZED, stopping and then deallocating it so
	 * the device is released for the next player, and yields if a state change has not yet shown.
	 * The index is cleared only when no exception occurs.
	 */
	static void stopSound()
	{
		if(playingSound<0 || playingSound>=12) return;
		try {
			if(playingSound>=0 && soundPlayers[playingSound]!=null)
			{
				if(soundPlayers[playingSound].getState()==Player.STARTED)
				{
					soundPlayers[playingSound].stop();
					if(soundPlayers[playingSound].getState() != Player.PREFETCHED)
						Thread.yield();
				}
				if(soundPlayers[playingSound].getState()==Player.PREFETCHED)
				{
					soundPlayers[playingSound].deallocate();
					if(soundPlayers[playingSound].getState() != Player.REALIZED)
						Thread.yield();
				}
				playingSound = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*END AUDIO HANDLING*/

	private static int toUnsigned(byte data){
		// Gives the byte's unsigned value: -1 becomes 255.
		return ((data+256)&0xFF);
	}
	
	// The ".dd" file starts with an entry count and one 8 byte (offset, size) pair per entry
	static byte[] loadResourceEntry(String dataFile, int idx){
			
		byte[] b = null;
		
		try{
			InputStream is = dataFile.getClass().getResourceAsStream(dataFile+".dd");
			// The first byte is the entry count, and each entry uses 8 bytes of the header read
			// next. Offsets count from the end of that header, since the stream is already
			// positioned there; the 4-byte fields are little-endian.
			b = new byte[is.read()<<3];
			is.read(b);
			int entryOffset = toUnsigned(b[idx<<3]) + (toUnsigned(b[(idx<<3)+1])*256) + (toUnsigned(b[(idx<<3)+2])*256*256) + (toUnsigned(b[(idx<<3)+3])*256*256*256);
			int entrySize = toUnsigned(b[(idx<<3)+4]) + (toUnsigned(b[(idx<<3)+5])*256) + (toUnsigned(b[(idx<<3)+6])*256*256) + (toUnsigned(b[(idx<<3)+7])*256*256*256);
			// With 3 entries and offset 100, the entry starts at file byte 1 + 24 + 100 = 125.
			is.skip(entryOffset);
			b = new byte[entrySize];
			is.read(b);
			is.close(); 
		}
		catch(Exception ex)
		{
		}
		return b;
	}
	
	private static byte[][] loadTextBundle(String filename) throws IOException
	{
		byte[][] textData = null;
		InputStream inputstream = filename.getClass().getResourceAsStream(filename);
		// A bundle holds a 16-bit little-endian count, then, for each text, a 16-bit little-endian
		// length followed by its bytes.
		short count = (short)(inputstream.read() & 0xFF | (inputstream.read() & 0xFF) << 8); 
		textData = new byte[count][];			
		for(int i=0;i<count;++i) { 
			short sl = (short)(inputstream.read() & 0xFF | (inputstream.read() & 0xFF) << 8); 
			textData[i] = new byte[sl]; 
			inputstream.read(textData[i], 0, sl); 
		}
		inputstream.close();			
		return textData;
	}
	
	private static void writeInt(byte[] b, final int i)
	{
		// Little-endian at recordPos, which moves on by 4: 300 is written as 44, 1, 0, 0.
		b[recordPos++]=(byte)(i & 0xFF);
		b[recordPos++]=(byte)(i>>>8 & 0xFF);
		b[recordPos++]=(byte)(i>>>16 & 0xFF);
		b[recordPos++]=(byte)(i>>>24 & 0xFF);
	}
	
	private static int readInt(byte[] data)
	{
		// Reads back the layout writeInt uses, moving recordPos on by 4.
		return data[recordPos++] &0xFF | (data[recordPos++]&0xFF)<<8 | (data[recordPos++]&0xFF)<<16 | (data[recordPos++]&0xFF)<<24;
	}
	
	/**
	 * Reads or writes the settings, kept as the first record of its store, which is created if
	 * missing. Saving overwrites that record or adds one; reading does nothing when the store is
	 * empty. Exceptions are swallowed, and the store is closed either way.
	 */
	static void accessSettingsRecord(boolean save) {
		RecordStore _rs = null;

		try {
			_rs = RecordStore.openRecordStore(settingsRecordName, true);
			RecordEnumeration enumx = _rs.enumerateRecords(null, null, false);

			if (save) {
				// Layout, 147 bytes used: sound, settingsDirty, then girl and machine (4 bytes
				// each). Each girl adds 10 itemBought/statHigh pairs and its unlocked flag (21 × 4 =
				// 84), each machine its 4 scores and its flag (17 × 3 = 51), then the ad flag and
				// languageId. The rest stays zero. The read below must follow this order exactly.
				byte[] b = new byte[222];
				recordPos=0;
				b[recordPos++] = (byte)(soundOn?1:0);
				b[recordPos++] = (byte)(settingsDirty?1:0);
				writeInt(b, selectedGirl);
				writeInt(b, selectedMachine);
				
				for (int m=0;m<4;m++) {
				
					for (int z = 0; z<10; z++) {
						b[recordPos++] = itemBought[m][z];
						b[recordPos++] = statHigh[m][z];
					}
					b[recordPos++] = (byte)(girlUnlocked[m]?1:0);
				}
				
				for (int m = 0; m<3; m++) {
					for (int z = 0; z<4; z++) {
						writeInt(b, savedScores[m][z]);
					}
					b[recordPos++] =  (byte)(machineUnlocked[m]?1:0);
				}
				
				b[recordPos++] = (byte)(adScreenActive ? 1 : 0);
				b[recordPos++] = languageId;

				if (enumx.hasNextElement())
					_rs.setRecord(enumx.nextRecordId(), b, 0, b.length);
				else
					_rs.addRecord(b, 0, b.length);
			}           
			else {
				if (enumx.hasNextElement()) {
					byte[] b = _rs.getRecord(enumx.nextRecordId());
					recordPos=0;
					soundOn = b[recordPos++] != 0;
					settingsDirty = b[recordPos++] != 0;
					selectedGirl = readInt(b);
					selectedMachine = readInt(b);
					
					for (int m=0;m<4;m++) {
					
						for (int z = 0; z<10; z++) {
							itemBought[m][z] = b[recordPos++];
							statHigh[m][z] = b[recordPos++];
						}
						girlUnlocked[m] = b[recordPos++] != 0;
					}
					
					for (int m = 0; m<3; m++) {
						for (int z = 0; z<4; z++) {
							savedScores[m][z] = readInt(b);
						}
						machineUnlocked[m] = b[recordPos++] != 0;
					}
					
					adScreenActive = b[recordPos++] !=0;
					// Read last, before initGame decides whether to use the LANGUAGE property.
					languageId = b[recordPos++];
					
				}
			}

			enumx.destroy();

		} catch (Exception E) {
		}
		try {
			if (_rs != null)
				_rs.closeRecordStore();
		} catch (Exception r) {
		}
		
		runGcAndSleep();
	}
	
	/**
	 * Reads or writes the running game's progress in the first record of its own store. Both
	 * directions need gameScreen: when it is null, the store is opened and closed with no data
	 * moved. The read must take the fields in the order written below.
	 */
	static void accessProgressRecord(boolean save) {
		RecordStore _rs = null;

		try {
			_rs = RecordStore
					.openRecordStore(progressRecordName, true);
			RecordEnumeration enumx = _rs.enumerateRecords(null, null,
					false);
			if(gameScreen!=null)
			if (save) {
				int i = 0;
				// Uses 122 bytes plus 2 per item, so lastItem may be at most 188 for this 501-byte
				// buffer.
				byte[] b = new byte[501];
				recordPos=0;

				writeInt(b, gameScreen.currentItemOffset);
				writeInt(b, gameScreen.availableItems);

				for (i = 0; i<=gameScreen.lastItem; i++) {
					b[recordPos++] = (byte)(gameScreen.purchased[i]?1:0);
					b[recordPos++] = (byte)(gameScreen.available[i]?1:0);
				}
				
				b[recordPos++] = (byte)(gameScreen.allPurchased?1:0);

				writeInt(b, gameScreen.minBetStreak);
				writeInt(b, gameScreen.maxBetStreak);
				writeInt(b, gameScreen.noWinStreak);
				writeInt(b, gameScreen.spinCount);
				writeInt(b, gameScreen.totalBet);
				// jackpot is stored cast to int.
				writeInt(b, (int)gameScreen.jackpot);
				writeInt(b, gameScreen.credits);
				writeInt(b, gameScreen.commentId);
				writeInt(b, gameScreen.jackpotSpin);
				
				for (i = 0; i<17; i++)
					writeInt(b, gameScreen.stats[i]);
						
				b[recordPos++] = (byte)((gameScreen.reelsSpinning?1:0));

				writeInt(b, gameScreen.challengeType);
				writeInt(b, gameScreen.challengeState);
				
				if (enumx.hasNextElement())
					_rs.setRecord(enumx.nextRecordId(), b, 0, b.length);
				else
					_rs.addRecord(b, 0, b.length);

			} else {

				if (enumx.hasNextElement()) {
				byte[] b = _rs.getRecord(enumx.nextRecordId());
				recordPos=0;
				int i = 0;

				gameScreen.currentItemOffset = readInt(b);
				gameScreen.availableItems = readInt(b);

				for (i = 0; i<=gameScreen.lastItem; i++)
				{
					gameScreen.purchased[i] = b[recordPos++]!=0;
					gameScreen.available[i] = b[recordPos++]!=0;
				}
				
				gameScreen.allPurchased = b[recordPos++]!=0;

				gameScreen.minBetStreak = readInt(b);
				gameScreen.maxBetStreak = readInt(b);
				gameScreen.noWinStreak = readInt(b);
				gameScreen.spinCount = readInt(b);
				gameScreen.totalBet = readInt(b);
				gameScreen.jackpot = readInt(b);
				gameScreen.credits = readInt(b);
				gameScreen.commentId = readInt(b);
				gameScreen.jackpotSpin = readInt(b);
				
				for (i = 0; i<17; i++)
					gameScreen.stats[i] = readInt(b);
				
				// When returning to the machine list (returnState 8), the last three fields keep the
				// values already in gameScreen.
				if(returnState!=8)
				{
					gameScreen.reelsSpinning = b[recordPos++] != 0;
					gameScreen.challengeType = readInt(b);
					gameScreen.challengeState = readInt(b);
				}
			}
		}
			
			enumx.destroy();

		} catch (Exception E) {}

		try { if (_rs != null) _rs.closeRecordStore(); } catch (Exception r) {}
		
		runGcAndSleep();
	}
	
	
	/**
	 * Each store keeps one record, found by enumerating the first id.
	 */
	private static String settingsRecordName = "SSK";
	private static String progressRecordName = "SSE";

	
	/**
	 * Writes settings only when a saved game was flagged, clearing the flag first so the record
	 * stores false.
	 */
	static void saveIfDirty(){
					
		if( settingsDirty ) {
			settingsDirty = false;
			accessSettingsRecord(true);
		}
	}
		
	/**
	 * Draws caption 5 and a bar filled i / j of 80 pixels: 4 of 8 fills 40 pixels, from x 25 to x
	 * 64.
	 */
	private static void drawProgressBar(Graphics graphics, int i, int j)
	{
		uiFont.drawText(graphics, texts[5], 64, 91, 0x21);
		
		graphics.setColor(255, 255, 255);
		graphics.drawLine(25, 98,  25 + 80 * i / j - 1, 98);
		
		graphics.setColor(107, 109, 255);
		graphics.drawRect(24, 97, 80 * i / j, 2);
		
		graphics.setColor(13, 44, 196);
		graphics.drawLine(23, 97, 23, 99);
		graphics.drawLine(105, 97, 105, 99);
		graphics.drawLine(24, 96,  104, 96);
		graphics.drawLine(24, 100, 104, 100);
		
		graphics.setColor(21, 37, 255);
		
		graphics.drawRect(24, 97, 0, 0);
		graphics.drawRect(24, 99, 0, 0);
		
		graphics.drawRect(25 +80 * i / j - 1, 97, 0, 0);
		graphics.drawRect(25 +80 * i / j - 1, 99, 0, 0);
		
	}
		
	/**
	 * Only in the loading (6) and unloading (7) states: the frame is blacked out with an empty
	 * bar, hiding leftovers of the previous screen.
	 */
	static void drawTransition(Graphics graphics)
	{
		if(gameState == 6 || gameState == 7)
		{
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 128, 116);
			drawProgressBar(graphics, 0, 10);
		}
	}
	
	private static void askConfirm(int nextState, int textIndex) {
		
		// Opens the confirmation dialog (state 13): textIndex is its text and nextState where
		// the answer leads.
		confirmText = textIndex;
		confirmTarget = nextState;
		setState(13);
	}
	
   /**
    * Drops a queued key and clears currentKey, so a press made during a transition does not act on
    * the next screen.
    */
   static void resetKeyState()
    {
        keyPending = false;
        currentKey = 20;
    }

    /**
     * Moves at most one queued key into currentKey per loop pass; the next pass sets it back to
     * 20, so each press lasts exactly one frame.
     */
    private static void processPendingKey()
    {
        if(keyPending)
        {
            keyPending = false;
            currentKey = pendingKeyCode;
            return;
        } else
        {
            currentKey = 20;
            return;
        }
    }
  
    static boolean isKeyActive()
    {
    	if (currentKey != 20) return true;
    	return false;
    }
    
    /**
     * Runs on the UI thread; while a key is still queued, further presses are dropped, and
     * unmapped codes (20) are ignored.
     */
    protected final void keyPressed(int keyCode)
    {
        int index;
        if((index = mapKeyToIndex(keyCode)) < 20 && !keyPending)
        {
            pendingKeyCode = index;
            keyPending = true;
        }
    }
    
    // Maps a key code to the game's key index; 20 means no key
    private static int mapKeyToIndex(int keyCode)
    {
        // Both signs map alike, so -6 and 6 both give index 1; 35, 42 and 48 to 57 are the MIDP
        // KEY_POUND, KEY_STAR and KEY_NUM0 to KEY_NUM9 codes.
        switch(Math.abs(keyCode))
        {
	        case 1:
		        return 0;
	        case 2:
		        return 2;
	        case 5:
		        return 3;
	        case 6:
		        return 1;
	        case 20:
		        return 4;
	        case 21:
		        return 5;
	        case 22:
		        return 6;
	        case 23:
		        return 7;
	        case 35: // '#'
		        return 9;
	        case 42: // '*'
		        return 8;
	        case 48: // '0'
		        return 10;
	        case 49: // '1'
		        return 11;
	        case 50: // '2'
		        return 12;
	        case 51: // '3'
		        return 13;
	        case 52: // '4'
		        return 14;
	        case 53: // '5'
		        return 15;
	        case 54: // '6'
		        return 16;
	        case 55: // '7'
		        return 17;
	        case 56: // '8'
		        return 18;
	        case 57: // '9'
		        return 19;
	        default:
		        return 20;
        }
    }
   
}
