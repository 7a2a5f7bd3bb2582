/*
 * Runs every screen outside the match itself: splash, main menu, new-game setup, save slots, the
 * team-pick grid, the round menu with results and standings, the pre-match and result screens, and
 * the help, game-over and champion screens. One byte, state, picks the branch taken by handleKey,
 * update and paint. Menus are ranges of lines from menu.txt that setMenu shows, with cursor
 * holding the index of the highlighted line. loadResources must run before the first paint, and
 * releaseResources drops what it loaded. update and paint are synchronized with each other, but
 * handleKey is not, and it changes the same fields they read.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {

	/**
	 * Each STATE_ value selects a branch in handleKey, update and paint; STATE_LOADING has no
	 * branch in update or paint, so only the command bar is drawn while it is set.
	 */
	private final static byte STATE_LOADING = -10;
	private final static byte STATE_SPLASH = 0;
	private final static byte STATE_MENU = 1;
	private final static byte STATE_HELP = 3;
	private final static byte STATE_INFO = 5;
	private final static byte STATE_WAIT = 7;
	private final static byte STATE_SELECT = 8;
	private final static byte STATE_RESULTS = 9;
	private final static byte STATE_STANDINGS = 10;
	private final static byte STATE_START = 11;
	private final static byte STATE_TACTICS = 12;
	private final static byte STATE_RESULT = 13;
	private final static byte STATE_GAMEOVER = 14;
	private final static byte STATE_CHAMPION = 15;

	private final static byte ANIM_OPTION = 20;	// velocidad de animación de las opciones

	/**
	 * Fill colour behind the menu background image, visible wherever that image does not reach.
	 */
	private final static int BACK_COLOR = 0x160A02;

	/**
	 * Set from the canvas on every paint; height excludes the command bar strip whenever
	 * commandFlags is non-zero, and other methods use the values from the last paint.
	 */
	public int width;
	public int height;
	public TextRenderer font;
	public TextRenderer redFont;

	private byte state = STATE_SPLASH;

	// gráficos
	public Image background;
	public Image boardImage;
	public Image headerImage;
	public Image commandImage;
	public Image gaugeImage;
	public Image copaImage;
	// menú de selección de equipo
	public SpriteSet spriteSheet;
	/**
	 * Top-left corner of the team board, set when setup starts; the gauges and the team name are
	 * placed relative to it.
	 */
	public int boardX;
	public int boardY;
	// imagen de los botones
	public Image buttonsImage;
	/**
	 * The buttons image stacks two versions of the button, normal above and selected below, so
	 * half its height is one button; rowHeight adds one pixel of spacing between rows.
	 */
	public int buttonWidth;
	public int buttonHalfHeight;
	public int rowHeight;
	/**
	 * Current drawn width of each menu button while it opens, indexed like menuTexts; it starts at
	 * zero or below and grows by animSpeed per paint up to buttonWidth.
	 */
	public int[] itemOffsets;
	/**
	 * Number of update calls the splash waits before it accepts a key; it is set to 0 at once if
	 * the splash image cannot be loaded.
	 */
	private short splashTimer = 20;

	/**
	 * Key-repeat countdown for up and down in menus; a held key moves the cursor once every five
	 * update calls.
	 */
	public int repeatCounter;
	public byte animSpeed;
	public OptionsScreen tacticsScreen;
	public byte soundPrefixLength; // longitud del texto fijo de la opción de sonido

	// opción seleccionada
	public byte cursor = 0;
	// primera y última opción del rango de opciones selecc.
	public int rangeStart = 0;
	public int rangeEnd = 4;
	// textos de las opciones
	public String[] menuTexts;
	/**
	 * Swings between -2 and 2, changing direction at each end.
	 */
	public byte blinkPhase = 0;
	public byte blinkDirection = 1;
	/**
	 * Computed on the first menu update, when menuY is still 0.
	 */
	public int midY;
	public int menuY;
	/**
	 * Bit 2 is set when the menu music could not create a player.
	 */
	public int flags;
	/**
	 * Time reference for STATE_WAIT, which stops the canvas once more than 2000 ms have passed
	 * since it.
	 */
	public long startTime;
	// textos de ayuda
	public String[] helpLines;

	public int commandHeight = 13;
	// título en la cabecera de las distintas pantallas
	public String statusText;
	// altura de la imagen de cabecera
	public int headerHeight;
	/**
	 * Built by showHelp and updated and painted while the help screen is shown.
	 */
	public ScrollPanel helpPanel;
	// configuración elegida
	public byte choiceMode, choiceDifficulty, choiceSize, choiceLegs,
			savedCursor;

	/**
	 * Bit 1 draws command label 0 at the left, bit 2 label 1 at the right, bit 4 label 2 at the
	 * right and bit 8 label 3 at the left; for example, 5 shows labels 0 and 2.
	 */
	public int commandFlags = 0;

	public String[] commandLabels;
	public String[] countryNames;
	/**
	 * Number of teams already taken in the pick grid, 0 or 1 while the grid is active.
	 */
	public byte pickCount;
	/** opciones seleccionadas */
	public byte[] picked;
	/** opciones deshabilitadas */
	public byte[] disabledFlags;

	// orden de las casillas en la rejilla de selección
	public final byte[] gridOrder = {0,1,4,5,8,9,12,13,2,3,6,7,10,11,14,15};

	/**
	 * Vertical scroll of the results list: scrollY moves by scrollStep once per paint and reverses
	 * at scrollLimit and at -10.
	 */
	public int scrollY;
	public int scrollStep;
	public int scrollLimit;
	/**
	 * Top and total height of the results list, worked out when Results is chosen.
	 */
	public int detailY;
	public int detailHeight;

	/**
	 * Loads the menu texts and sizes disabledFlags and itemOffsets to match them, so every text
	 * index can also be a menu entry.
	 */
	public GameScreen() {
		state = STATE_SPLASH;
		menuTexts = App.loadLines("/menu.txt", null, 0, null);
		disabledFlags = new byte[menuTexts.length];

		commandLabels = App.loadLines("/commands.txt", null, 0, null);
		itemOffsets = new int[menuTexts.length];

		// The sound line's length is stored before the on/off word is appended, so toggling later
		// can cut back to this prefix and add the new word.
		soundPrefixLength = (byte) menuTexts[MENU_SOUND].length();
		menuTexts[MENU_SOUND] += App.musicOn ? menuTexts[MENU_ON] : menuTexts[MENU_OFF];

		animSpeed = ANIM_OPTION;
	}

	/**
	 * Only STATE_RESULT sets a header text; any other state keeps the current statusText.
	 */
	public final void setState(int newState) {
		state = (byte) newState;
		switch (newState) {
			case STATE_RESULT:
				statusText = menuTexts[INFO_RESULT];
				break;
			default:
				break;
		}
	}

	/**
	 * MENU_ values are line indices in menuTexts and are also the cursor values, so a menu is the
	 * block of lines from first to last.
	 */
	private final static byte MENU_NEWGAME = 0;
	private final static byte MENU_SOUND = 1;
	private final static byte MENU_HELP = 2;
	private final static byte MENU_ABOUT = 3;
	private final static byte MENU_EXIT = 4;

	private final static byte MENU_ON = 5;
	private final static byte MENU_OFF = 6;

	/** menú de continuar */
	private final static byte MENU_CONTINUE = 7;
	private final static byte MENU_NEW = 8;
	private final static byte MENU_LOAD = 9;
	private final static byte MENU_MAIN = 10;

	private final static byte MENU_START = 11;
	private final static byte MENU_MODE = 12;
	private final static byte MENU_DIFFICULTY = 13;
	private final static byte MENU_SIZE = 14;
	private final static byte MENU_LEGS = 15;

	private final static byte VALUES_MODE = 16;
	private final static byte VALUES_DIFFICULTY = 19;
	private final static byte VALUES_SIZE = 23;
	private final static byte VALUES_LEGS = 26;

	private final static byte MENU_SLOT = 28;
	private final static byte MENU_EMPTY_SLOT = 32;

	private final static byte INFO_SELECT = 33;
	private final static byte INFO_SECOND_PICK = 34;
	private final static byte LABEL_GAUGE = 35;

	private final static byte MENU_ROUND = 39;
	private final static byte MENU_GROUP = 40;
	private final static byte MENU_RESULTS = 41;
	private final static byte MENU_STANDINGS = 42;
	private final static byte MENU_SAVE = 43;
	private final static byte MENU_NEXT = 44;
	private final static byte LABEL_ROUND = 45;
	private final static byte LABEL_GROUP = 46;

	private final static byte MENU_CONTINUE_MATCH = 53;
	private final static byte MENU_TACTICS = 54;
	private final static byte MENU_BACK = 55;
	private final static byte MENU_QUIT = 56;

	private final static byte INFO_RESULT = 57;
	private final static byte INFO_GAME_OVER = 58;
	private final static byte INFO_CHAMPION = 59;
	private final static byte INFO_PRESS_ANY = 60;
	private final static byte INFO_MAIN_MENU = 61;
	private final static byte INFO_NEW_GAME = 62;
	private final static byte INFO_SETUP = 63;

	/**
	 * Shows lines first to last as the current menu with selected highlighted, choosing the header
	 * from first. It also rebuilds the slot labels and the round and group labels, and restarts
	 * the opening animation of every entry.
	 */
	public final void setMenu(int first, int last, int selected) {
		state = STATE_MENU;
		switch (first) {
			case MENU_NEWGAME:
				statusText = menuTexts[INFO_MAIN_MENU];
				commandFlags = 5;
				break;
			case MENU_NEW:
				statusText = menuTexts[INFO_NEW_GAME];
				break;
			case MENU_START:
				statusText = menuTexts[INFO_SETUP];
				break;
			case MENU_ROUND:
				// The header shows the mode's name through VALUES_MODE + mode, so mode must stay
				// within that value block.
				statusText = menuTexts[VALUES_MODE + App.state.mode];
				switch (App.state.mode) {
					case 0:
						// In mode 0 all round-menu entries are enabled first; refreshMenu below
						// then disables the group and standings entries again when the round needs
						// it.
						for (int i = first; i <= last; i++)
							disabledFlags[i] = 0;
						break;
					case 1:
						disabledFlags[MENU_STANDINGS] = DISABLED;
						disabledFlags[MENU_GROUP] = DISABLED;
						break;
					default:
						break;
				}
				refreshMenu();
				break;
			case MENU_CONTINUE_MATCH:
				statusText = menuTexts[INFO_RESULT];
				state = STATE_MENU;
				commandFlags = 3;
				break;
			default:
				break;
		}
		// textos de las ranuras de partidas
		for (int i = MENU_SLOT; i <= MENU_SLOT + 3; i++) {
			if (App.state.slotModes[i - MENU_SLOT] == 0)
				menuTexts[i] = menuTexts[MENU_EMPTY_SLOT];
			else
				menuTexts[i] = menuTexts[15 + App.state.slotModes[i - MENU_SLOT]];
		}
		rangeStart = first;
		rangeEnd = last;
		cursor = (byte) selected;
		int n = 0;
		// Each entry starts further below zero, so it opens later: with animSpeed 20 the offsets
		// are 0, -40, -80 and so on, and each button starts two paints after the one above it.
		for (int i = first; i <= last; i++) {
			itemOffsets[i] = -(n * animSpeed << 1);
			n++;
		}
		menuTexts[MENU_ROUND] = menuTexts[LABEL_ROUND] + " "
				+ (SaveStore.round + 1);
		// The group is shown as a letter counted from 'A', so group 2 reads C.
		menuTexts[MENU_GROUP] = menuTexts[LABEL_GROUP] + " "
				+ (char) ('A' + SaveStore.currentGroup);
	}

	/**
	 * Clears the key bits so a key still held from the previous screen does not act on the first
	 * frame, then refreshes the enabled entries and labels.
	 */
	public final boolean enter() {
		GameCanvas.canvas.keys = 0;
		if (state == STATE_MENU) {
			App.playMusic("menu", -1);
		}
		GameCanvas.canvas.getWidth();
		refreshMenu();
		return true;
	}

	/**
	 * Loads fonts, images and country names; paint needs them, so this must run before the first
	 * paint.
	 */
	public final void loadResources() {
		super.loadResources();
		font = new TextRenderer("/font.fnt", 0xFEFEFE, false);
		redFont = new TextRenderer("/font.fnt", 0xFF0000, false);

		// If the sprite set or board fails to load, the exception is swallowed and the field stays
		// null.
		try {
			spriteSheet = new SpriteSet().load("/select.s");
			boardImage = GameCanvas.loadImage("/select");
		} catch (Exception e) {}

		headerImage = GameCanvas.loadImage("/cabecera");
		headerHeight = headerImage.getHeight();

		commandImage = GameCanvas.loadImage("/command");
		commandHeight = commandImage.getHeight();

		gaugeImage = GameCanvas.loadImage("/medidor");

		// On the splash screen, update loads the splash image into background itself.
		if (state != STATE_SPLASH) {
			background = GameCanvas.loadImage("/fond0");
		}

		buttonsImage = GameCanvas.loadImage("/botones");
		buttonWidth = buttonsImage.getWidth();
		// Half the image height is one button.
		buttonHalfHeight = buttonsImage.getHeight() >> 1;
		rowHeight = buttonHalfHeight + 1;

		countryNames = App.loadLines("/pais.txt", null, 0, null);

		// Indexed by team id; only the first 16 entries are used by the grid.
		picked = new byte[32];
	}

	/**
	 * Drops the fonts, images and country names loaded by loadResources and asks for a collection.
	 */
	public final void releaseResources() {
		super.releaseResources();

		font.dispose();
		App.cachedImage = null;
		font = null;

		redFont.dispose();
		redFont = null;

		background = null;
		buttonsImage = null;

		headerImage = null;
		commandImage = null;
		gaugeImage = null;
		copaImage = null;

		spriteSheet.dispose();
		spriteSheet = null;
		boardImage = null;

		// Clears each name so the array no longer refers to the strings.
		for (int i = countryNames.length - 1; i >= 0; i--)
			countryNames[i] = null;
		countryNames = null;
		System.gc();
	}

	public final void leave() {
		App.stopMusic();
	}

	/**
	 * Handles OK (key codes 12, 13 and 4) and Cancel (code 14) first, then arrow movement for the
	 * grid, the round menu or the tactics screen. Any exception thrown inside is swallowed.
	 */
	public final void handleKey(int key) {
		try {
			short keys = GameCanvas.canvas.keys;

			// Ok
			if (key == GameCanvas.canvas.keyCodes[12] ||
					key == GameCanvas.canvas.keyCodes[13] ||
					key == GameCanvas.canvas.keyCodes[4]) {
				switch (state) {
					case STATE_MENU:
						switch (cursor) {
							case MENU_NEWGAME:
								// With a game in progress the menu opens on Continue; otherwise
								// the range starts at New, which hides Continue.
								if (App.state.inProgress)
									setMenu(MENU_CONTINUE, MENU_MAIN, MENU_CONTINUE);
								else
									setMenu(MENU_NEW, MENU_MAIN, MENU_NEW);
								commandFlags = 3;
								break;
							case MENU_SOUND:
								App.musicOn = !App.musicOn;
								// Keeps the stored prefix and replaces only the on/off word.
								menuTexts[MENU_SOUND] = menuTexts[MENU_SOUND].substring(0, soundPrefixLength) + (App.musicOn ? menuTexts[MENU_ON] : menuTexts[MENU_OFF]);
								if (App.musicOn)
									App.playMusic("menu", -1);
								else
									App.stopMusic();
								break;
							case MENU_HELP:
								commandFlags = 2;
								showHelp(0);
								statusText = menuTexts[cursor];
								break;
							case MENU_ABOUT:
								commandFlags = 2;
								showHelp(1);
								statusText = menuTexts[cursor];
								break;
							case MENU_EXIT:
							case MENU_QUIT:
								resetToMain();
								break;

							case MENU_CONTINUE:
								// Continue goes back to the match menu if the game was in its
								// menu, and to the round menu otherwise.
								if (App.state.menuShown) {
									background = null;
									setMenu(MENU_CONTINUE_MATCH, MENU_QUIT, MENU_CONTINUE_MATCH);
								} else {
									background = null;
									setMenu(MENU_ROUND, MENU_NEXT,
											MENU_NEXT);
								}
								break;

							case MENU_NEW:
								// The setup menu starts from the stored defaults of the current
								// game state.
								choiceMode = (byte) App.state.modeParam;
								choiceSize = (byte) App.state.sizeParam;
								choiceDifficulty = (byte) App.state.difficultyParam;
								choiceLegs = (byte) App.state.legsParam;

								setMenu(MENU_START, MENU_LEGS,
										MENU_START);
								break;

							case MENU_LOAD:
								// savedCursor records whether the slot list was reached from Load
								// or from Save, which the slot branch tests below.
								savedCursor = cursor;
								setMenu(MENU_SLOT, MENU_SLOT + 3, MENU_SLOT);
								break;

							case MENU_MAIN:
								setMenu(MENU_NEWGAME, MENU_EXIT, MENU_NEWGAME);
								commandFlags = 5;
								break;

							case MENU_START:
								// While setup runs, state is STATE_LOADING, so update and paint do
								// nothing for this screen until it is done.
								state = STATE_LOADING;
								statusText = menuTexts[INFO_SELECT];

								App.state.setup(choiceMode, choiceSize, choiceDifficulty, choiceLegs);
								System.gc();

								// Centres the 120-pixel board (8 cells of 15): on a 176-pixel
								// width boardX is 88 - 60 + 1 = 29; boardY puts the board 45
								// pixels above the bottom.
								boardX = (width >> 1) - 60 + 1;
								boardY = height - 1 - 44;

								savedCursor = cursor;
								cursor = 0;

								pickCount = 0;

								// All picks are cleared, then the method returns so the same key
								// is not also treated as a pick by the grid code below.
								for (int i = 0; i < 32; i++)
									picked[i] = PICK_FREE;
								state = STATE_SELECT;
								return;

							case MENU_MODE:
								// The value list opens on the current choice, and savedCursor lets
								// the setup menu return to the line that opened it.
								savedCursor = cursor;
								setMenu(VALUES_MODE, VALUES_MODE + 2,
										VALUES_MODE + choiceMode);
								break;

							case MENU_DIFFICULTY:
								savedCursor = cursor;
								setMenu(VALUES_DIFFICULTY, VALUES_DIFFICULTY + 2,
										VALUES_DIFFICULTY + choiceDifficulty);
								break;

							case MENU_SIZE:
								savedCursor = cursor;
								setMenu(VALUES_SIZE, VALUES_SIZE + 2,
										VALUES_SIZE + choiceSize);
								break;

							case MENU_LEGS:
								savedCursor = cursor;
								setMenu(VALUES_LEGS, VALUES_LEGS + 1,
										VALUES_LEGS + choiceLegs);
								break;

							case VALUES_MODE:
							case VALUES_MODE + 1:
							case VALUES_MODE + 2:
								choiceMode = (byte) (cursor - VALUES_MODE);
								setMenu(MENU_START, MENU_LEGS,
										savedCursor);
								break;

							case VALUES_DIFFICULTY:
							case VALUES_DIFFICULTY + 1:
							case VALUES_DIFFICULTY + 2:
							case VALUES_DIFFICULTY + 3:
								choiceDifficulty = (byte) (cursor - VALUES_DIFFICULTY);
								setMenu(MENU_START, MENU_LEGS,
										savedCursor);
								break;

							case VALUES_SIZE:
							case VALUES_SIZE + 1:
							case VALUES_SIZE + 2:
								choiceSize = (byte) (cursor - VALUES_SIZE);
								setMenu(MENU_START, MENU_LEGS,
										savedCursor);
								break;

							case VALUES_LEGS:
							case VALUES_LEGS + 1:
								choiceLegs = (byte) (cursor - VALUES_LEGS);
								setMenu(MENU_START, MENU_LEGS,
										savedCursor);
								break;

							case MENU_SLOT:
							case MENU_SLOT + 1:
							case MENU_SLOT + 2:
							case MENU_SLOT + 3:
								// Loading an empty slot goes back to the previous menu with the
								// cursor on Load; a filled slot is loaded and the round menu
								// opens.
								if (savedCursor == MENU_LOAD) {
									if (App.state.slotModes[cursor - MENU_SLOT] > 0) {
										App.state.load(cursor
												- MENU_SLOT);
										background = null;
										setMenu(MENU_ROUND, MENU_NEXT,
												MENU_NEXT);
										break;
									}

									if (App.state.inProgress) {
										setMenu(MENU_CONTINUE, MENU_MAIN,
												MENU_LOAD);
									} else {
										setMenu(MENU_NEW, MENU_MAIN,
												MENU_LOAD);
									}
									break;
								}
								// Saving then returns to the round menu with the cursor on Save;
								// if saving throws, the menu stays on the slot list.
								try {
									App.state.save(cursor - MENU_SLOT);
									setMenu(MENU_ROUND, MENU_NEXT,
											MENU_SAVE);
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;

							case MENU_RESULTS: {
								// Centres the list below the header; if it is taller than the
								// room, it starts at the header and scrolls. For example, with 160
								// pixels of room and 8 matches, detailHeight is 288 and
								// scrollLimit is 128.
								int available = height - headerHeight;
								detailHeight = SaveStore.rounds[SaveStore.round].length * 36;
								detailY = headerHeight + (available - detailHeight >> 1);
								scrollLimit = detailHeight - available;
								statusText = menuTexts[cursor];
								if (scrollLimit > 0) {
									detailY = headerHeight;
									scrollStep = 1;
									scrollY = -20;
								} else {
									scrollStep = 0;
									scrollY = 0;
								}
								state = STATE_RESULTS;
							}
							break;

							case MENU_STANDINGS:
								statusText = menuTexts[cursor];
								App.state.processState((byte) 5);
								state = STATE_STANDINGS;
								break;

							case MENU_SAVE:
								statusText = menuTexts[cursor];
								savedCursor = cursor;
								setMenu(MENU_SLOT, MENU_SLOT + 3, MENU_SLOT);
								break;

							case MENU_NEXT:
								// When the competition is finished, the save is cleared and either the
								// cup or game over is shown, depending on qualified.
								if (!SaveStore.finished) {
									// Mode 0 uses group 4 after round index 2 and the user's own
									// group before that.
									if (App.state.mode == 0) {
										if (SaveStore.round > 2) {
											App.state.selectGroup(4);
										} else {
											SaveStore.currentGroup = SaveStore.userGroup;
											App.state.selectGroup(SaveStore.currentGroup);
										}
									}
									state = STATE_START;
								} else {
									App.state.inProgress = false;
									if (SaveStore.qualified) {
										showCopa();
									} else {
										state = STATE_GAMEOVER;
									}
								}
								break;

							// Returns to the match screen.
							case MENU_CONTINUE_MATCH:
								GameCanvas.canvas.show(App.matchScreen);
								break;
							case MENU_TACTICS:
								// Returns at once so the OK key is not also passed to the new
								// tactics screen below.
								tacticsScreen = new OptionsScreen();
								tacticsScreen.load();
								statusText = menuTexts[MENU_TACTICS];
								state = STATE_TACTICS;
								return;
							case MENU_BACK:
								background = null;
								setMenu(MENU_NEWGAME, MENU_EXIT, MENU_NEWGAME);
								commandFlags = 5;
								break;
							default:
								break;
						}
						break;

					// On the pre-match screen, OK passes step 10 to the game state.
					case STATE_START:
						try {
							App.state.processState((byte) 10);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					case STATE_RESULT:
						// In mode 2 a result returns to the main menu.
						if (App.state.mode == 2) {
							background = null;
							setMenu(MENU_NEWGAME, MENU_EXIT, MENU_NEWGAME);
						} else if (SaveStore.finished) {
							setMenu(MENU_ROUND, MENU_NEXT, MENU_NEXT);
						} else {
							// After a result, the next round is unlocked unless everything is
							// done or this is mode 2, which returns to the main menu.
							SaveStore.nextRound++;
							App.state.processState((byte) 7);
							setMenu(MENU_ROUND, MENU_NEXT, MENU_NEXT);
						}
						break;

					// Game over and the champion screen both return to the main menu.
					case STATE_GAMEOVER:
					case STATE_CHAMPION:
						background = null;
						setMenu(MENU_NEWGAME, MENU_EXIT, MENU_NEWGAME);
						break;

					default:
						break;
				}
			}

			// Cancel / Back
			if (key == GameCanvas.canvas.keyCodes[14]) {
				// Cancel steps back one level; on the main menu it stops the canvas.
				switch (state) {
					case STATE_MENU:
						// rangeStart identifies the menu on screen, because each menu starts at
						// its own line.
						switch (rangeStart) {
							case MENU_NEWGAME:
								GameCanvas.canvas.setStopped(true);
								break;
							case MENU_CONTINUE:
								setMenu(MENU_NEWGAME, MENU_EXIT, MENU_NEWGAME);
								commandFlags = 5;
								break;
							case MENU_NEW:
								setMenu(MENU_NEWGAME, MENU_EXIT, MENU_NEWGAME);
								break;
							case MENU_START:
								setMenu(MENU_NEW, MENU_MAIN, MENU_NEW);
								break;

							case VALUES_MODE:
							case VALUES_DIFFICULTY:
							case VALUES_SIZE:
							case VALUES_LEGS:
								setMenu(MENU_START, MENU_LEGS,
										savedCursor);
								break;

							// The slot list returns to the menu that opened it, as recorded in
							// savedCursor.
							case MENU_SLOT:
								if (savedCursor == MENU_LOAD) {
									if (App.state.inProgress) {
										setMenu(MENU_CONTINUE, MENU_MAIN, MENU_LOAD);
									} else {
										setMenu(MENU_NEW, MENU_MAIN, MENU_LOAD);
									}
								} else {
									setMenu(MENU_ROUND, MENU_NEXT, MENU_SAVE);
								}
								break;

							case MENU_ROUND:
								background = null;
								setMenu(MENU_NEWGAME, MENU_EXIT, MENU_NEWGAME);
								commandFlags = 5;
								break;
							default:
								break;
						}
						break;
					case STATE_HELP:
						statusText = menuTexts[INFO_MAIN_MENU];
						state = STATE_MENU;
						break;

					case STATE_SELECT:
						statusText = menuTexts[INFO_SETUP];
						state = STATE_MENU;
						// Leaving the grid puts the cursor back on the setup line that started it.
						cursor = savedCursor;
						break;

					// Results and standings return to the round menu with the mode name as header.
					case STATE_RESULTS:
					case STATE_STANDINGS:
						statusText = menuTexts[VALUES_MODE + App.state.mode];
						state = STATE_MENU;
						break;
					default:
						break;
				}
			}

			// The grid is two rows of 8 cells, 0 to 7 and 8 to 15. Right and left wrap within a
			// row (7 goes to 0, 8 to 15), and up and down switch rows (3 goes to 11 and back).
			if (state == STATE_SELECT) {
				if ((keys & 0x808) != 0 && ++cursor % 8 == 0)
					cursor -= 8;
				if ((keys & 0x404) != 0) {
					if (cursor % 8 == 0)
						cursor += 7;
					else
						cursor--;
				}
				if ((keys & 0x101) != 0) {
					cursor -= 8;
					if (cursor < 0)
						cursor += 16;
				}
				if ((keys & 0x202) != 0) {
					cursor += 8;
					if (cursor > 15)
						cursor -= 16;
				}

				// Only the OK keys go on to make a pick.
				if (key != GameCanvas.canvas.keyCodes[12] &&
						key != GameCanvas.canvas.keyCodes[13] &&
						key != GameCanvas.canvas.keyCodes[4]) {
					return;
				}

				// Each team can be chosen once. It is marked PICK_TAKEN whether or not selectTeam
				// finished the selection. pickCount rises only when selectTeam returns false, meaning
				// another pick is still needed.
				if (picked[gridOrder[cursor]] == PICK_FREE) {
					if (App.state.selectTeam(gridOrder[cursor], pickCount)) {
						if (App.state.mode == 2) {
							SaveStore.userTeam = SaveStore.teams[0];
							// A one-match table is built for the friendly; with teams 3 and 7 the
							// match packs as 0x03070000.
							SaveStore.rounds = new int[1][1];
							// The friendly is round 0 of its single-round table.
							SaveStore.round = 0;
							// Packs the two picked teams into the top two bytes of the
							// single match; the goals in the lower 16 bits stay zero.
							SaveStore.rounds[0][0] = (((SaveStore.teams[0] & 0xff) << 24) |
									((SaveStore.teams[1] & 0xff) << 16));
							App.state.processState((byte) 2);
							state = STATE_START;
						} else {
							// In the other modes, after the picks the round menu opens on Next.
							state = STATE_MENU;
							try {
								App.state.processState((byte) 6);
							} catch (Exception e) {
								e.printStackTrace();
							}
							setMenu(MENU_ROUND, MENU_NEXT,
									MENU_NEXT);
						}
					} else {
						pickCount++;
					}
					picked[gridOrder[cursor]] = PICK_TAKEN;
				}

				// After the first pick, the header asks for the second.
				if (pickCount == 1)
					statusText = menuTexts[INFO_SECOND_PICK];
			} else if (state == STATE_MENU) {
				// Left and right change the round or group only when the cursor is on that line.
				if ((keys & 0x808) != 0) {
					switch (cursor) {
						case MENU_ROUND:
							// round cycles through 0..nextRound and wraps at both ends.
							if (++SaveStore.round > SaveStore.nextRound) {
								SaveStore.round = 0;
							}
							refreshMenu();
							break;
						case MENU_GROUP:
							// Right wraps the group past 3 to 0 and Left wraps below 0 to 3. The
							// increment or decrement happens before selectGroup runs, so
							// SaveStore.currentGroup itself may be left at 4 or -1.
							App.state.selectGroup(++SaveStore.currentGroup > 3 ? 0
									: SaveStore.currentGroup);
							refreshMenu();
							break;
						default:
							break;
					}
				} else if ((keys & 0x404) != 0) {
					switch (cursor) {
						case MENU_ROUND:
							if (--SaveStore.round < 0) {
								SaveStore.round = SaveStore.nextRound;
							}
							refreshMenu();
							break;
						case MENU_GROUP:
							App.state.selectGroup(--SaveStore.currentGroup < 0 ? 3
									: SaveStore.currentGroup);
							refreshMenu();
							break;
						default:
							break;
					}
				}
			} else if (state == STATE_TACTICS) {
				tacticsScreen.handleKey(key);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Enables or disables the group, standings and Next entries for the current mode and round,
	 * selects the group to show, and rewrites the round and group labels. Exceptions are printed
	 * and the rest is skipped.
	 */
	private void refreshMenu() {
		try {
			if (App.state.mode == 0) {
				// In mode 0, rounds above index 2 force group 4 and hide the group and
				// standings options. Lower ones restore the user's group if it is out of the 0..3
				// range.
				if (SaveStore.round > 2) {
					disabledFlags[MENU_STANDINGS] = DISABLED;
					disabledFlags[MENU_GROUP] = DISABLED;
					App.state.selectGroup(4);
				} else {
					disabledFlags[MENU_STANDINGS] = 0;
					disabledFlags[MENU_GROUP] = 0;
					if (SaveStore.currentGroup > 3)
						SaveStore.currentGroup = SaveStore.userGroup;
					App.state.selectGroup(SaveStore.currentGroup);
				}
			} else {
				disabledFlags[MENU_STANDINGS] = DISABLED;
				disabledFlags[MENU_GROUP] = DISABLED;
			}

			// Next is enabled only once the selected round is the last one unlocked.
			disabledFlags[MENU_NEXT] = (byte) (SaveStore.round < SaveStore.nextRound ? DISABLED : 0);
			menuTexts[MENU_ROUND] = menuTexts[LABEL_ROUND] + " "
					+ (SaveStore.round + 1);

			menuTexts[MENU_GROUP] = menuTexts[LABEL_GROUP] + " "
					+ (char) ('A' + SaveStore.currentGroup);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and closes the music, then stops the canvas.
	 */
	private static void resetToMain() {
		App.stopMusic();
		App.closeMusic();
		GameCanvas.canvas.setStopped(true);
	}

	/**
	 * Draws the command image in the strip below height, then the labels chosen by the
	 * commandFlags bits.
	 */
	private void drawCommandBar(Graphics g) {

		// height already excludes the strip, so y = height is its top edge.
		g.drawImage(commandImage, width >> 1, this.height, Graphics.HCENTER
				| Graphics.TOP);

		TextRenderer font = this.redFont;

		if ((commandFlags & 1) != 0)
			font.drawString(g, commandLabels[0], 1, GameCanvas.canvas.getHeight(), 32);

		if ((commandFlags & 2) != 0)
			font.drawString(g, commandLabels[1], GameCanvas.canvas.getWidth() - 1, GameCanvas.canvas.getHeight(), 34);

		if ((commandFlags & 4) != 0)
			font.drawString(g, commandLabels[2], GameCanvas.canvas.getWidth() - 1, GameCanvas.canvas.getHeight(), 34);
		if ((commandFlags & 8) != 0)
			font.drawString(g, commandLabels[3], 1, GameCanvas.canvas.getHeight(), 32);
	}

	/**
	 * Builds a scrolling panel for help (0) or about (otherwise) and switches to STATE_HELP. The
	 * help layout alternates text files with single green, centred lines from help.txt, each block
	 * placed one font row below the panel's current bottom.
	 */
	private void showHelp(int screen) {
		String fileName = (screen == 0 ? "/help.txt" : "/about.txt");
		state = STATE_HELP;
		// Border of 3% of the width on each side; 176 pixels gives 5.
		int borderSize = (width * 3) / 100;
		helpPanel = new ScrollPanel(this.width, this.height, -1);
		// help
		if (screen == 0) {
			helpLines = App.loadLines(fileName, null, 0, null);
			TextBlock txt = new TextBlock("/help0.txt", this.width - (borderSize << 1), 0, font, false, 0, 0);
			helpPanel.add(txt, borderSize, headerImage.getHeight());

			txt = new TextBlock(App.loadLines(null, font,
					this.width,
					"\n" + helpLines[0] + "\n"), this.width - (borderSize << 1), 0, font, false, 0, 0);
			txt.color = 0x1D7C03;
			txt.align = Graphics.HCENTER;
			helpPanel.add(txt, borderSize, helpPanel.bottomY);

			txt = new TextBlock(helpLines, 1, this.width - (borderSize << 1), 0, font, false, 0, 0);
			txt.color = 0x4EB532;
			txt.align = Graphics.HCENTER;
			helpPanel.add(txt, borderSize, helpPanel.bottomY + font.rowHeight);

			txt = new TextBlock("/help1.txt", this.width - (borderSize << 1), 0, font, false, 0, 0);
			helpPanel.add(txt, borderSize, helpPanel.bottomY + font.rowHeight);

			txt = new TextBlock(helpLines, 2, this.width - (borderSize << 1), 0, font, false, 0, 0);
			txt.color = 0x4EB532;
			txt.align = Graphics.HCENTER;
			helpPanel.add(txt, borderSize, helpPanel.bottomY + font.rowHeight);

			txt = new TextBlock("/help2.txt", this.width - (borderSize << 1), 0, font, false, 0, 0);
			helpPanel.add(txt, borderSize, helpPanel.bottomY + font.rowHeight);

			txt = new TextBlock(helpLines, 3, this.width - (borderSize << 1), 0, font, false, 0, 0);
			txt.color = 0x4EB532;
			txt.align = Graphics.HCENTER;
			helpPanel.add(txt, borderSize, helpPanel.bottomY + font.rowHeight);

			txt = new TextBlock("/help3.txt", this.width - (borderSize << 1), 0, font, false, 0, 0);
			helpPanel.add(txt, borderSize, helpPanel.bottomY + font.rowHeight);
		} else {
			// The about screen is a single text block below the header.
			TextBlock txt = new TextBlock(fileName, this.width - (borderSize << 1), 0, font, false, 0, 0);
			helpPanel.add(txt, borderSize, headerImage.getHeight());
		}
	}

	/**
	 * Draws the board, a flag or a taken marker in each cell, the name of the team under the
	 * cursor and the cursor frame.
	 */
	private void drawBoard(Graphics g) {

		int x = boardX;
		int y = boardY;

		g.drawImage(boardImage, x, y, 0);

		y += 11;

		// Cells are 15 pixels wide and 11 high; after every 8 cells x goes back to boardX and y
		// moves down one row.
		for (int i = 0; i < 16; i++) {
			if (picked[gridOrder[i]] == PICK_FREE)
				spriteSheet.drawFrame(g, gridOrder[i] + 1, x, y, 0);
			else {
				// A taken cell shows frame 20 if it is the first pick and frame 21 otherwise, one
				// pixel up and left.
				if (gridOrder[i] == SaveStore.teams[0])
					spriteSheet.drawFrame(g, 20, x - 1, y - 1, 0);
				else {
					spriteSheet.drawFrame(g, 21, x - 1, y - 1, 0);
				}
			}
			x += 15;

			if (((i + 1) % 8) == 0) {
				x = boardX;
				y += 11;
			}
		}

		// The name uses the team id of the cell, not the cell number.
		redFont.drawString(g, countryNames[(gridOrder[cursor])], (width >> 1), boardY + 33, 1);

		// The cursor frame is placed from the cell's column (cursor % 8) and row (cursor / 8).
		spriteSheet.drawFrame(g, 18, boardX + 15 * (cursor % 8), boardY + 11
				* (cursor / 8) + 11, 0);
	}

	private final static byte PICK_FREE = 0;
	private final static byte PICK_TAKEN = 1;
	private final static byte DISABLED = 1;

	/**
	 * Per-frame logic: the splash countdown, menu blinking and cursor movement, help scrolling,
	 * and the timed stop of STATE_WAIT.
	 */
	public final synchronized void update() {

		try {
			switch (state) {
				case STATE_SPLASH:
					// The splash image is loaded on the first update; if it is missing, the wait
					// is skipped.
					if (background == null) {
						background = GameCanvas.loadImage("/splash");
						if (background == null)
							splashTimer = 0;
					}
					// After the countdown any key opens the main menu.
					if (splashTimer == 0) {
						if (GameCanvas.canvas.keys != 0) {
							background = GameCanvas.loadImage("/fond0");
							setMenu(MENU_NEWGAME, MENU_EXIT, MENU_NEWGAME);
							state = STATE_MENU;
							commandFlags = 5;
						}
					} else {
						splashTimer--;
					}
					break;

				case STATE_MENU: {
					if (background == null)
						background = GameCanvas.loadImage("/fond0");
					// First menu frame: sets up the menu position and starts the menu music.
					if (menuY == 0) {
						midY = GameCanvas.canvas.getHeight() >> 1;
						menuY = midY - 20;
						App.playMusic("menu", -1);
						if (App.musicPlayer == null) flags |= 2;
					}
					// blink
					if (blinkPhase == 2 || blinkPhase == -2)
						blinkDirection = (byte) -blinkDirection;
					// Starting at 0 with direction 1, the phase runs 1, 2, 1, 0, -1, -2, -1, 0 and
					// repeats.
					blinkPhase += blinkDirection;

					short keys = GameCanvas.canvas.keys;
					// The first press moves at once, because repeatCounter is 0 and drops below
					// zero; while held, it moves every fifth call, and releasing resets it to 0.
					if ((keys & 0x101) != 0) {
						if (--repeatCounter < 0) {
							repeatCounter = 4;
							// saltar las opciones deshabilitadas
							do {
								// Moving skips disabled entries and wraps at both ends of the
								// range, so the range needs at least one enabled entry.
								if (--cursor < rangeStart) {
									cursor = (byte) rangeEnd;
								}
							} while (disabledFlags[cursor] == DISABLED);
						}
					} else if ((keys & 0x202) != 0) {
						if (--repeatCounter < 0) {
							repeatCounter = 4;
							do {
								if (++cursor > rangeEnd) {
									cursor = (byte) rangeStart;
								}
							} while (disabledFlags[cursor] == DISABLED);
						}
					} else
						repeatCounter = 0;
				}
				break;

				case STATE_HELP:
				case STATE_INFO:
					try {
						helpPanel.update();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				// Stops the canvas once more than two seconds have passed since startTime.
				case STATE_WAIT:
					if (System.currentTimeMillis() - startTime > 2000L)
						GameCanvas.canvas.setStopped(true);
					break;

				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the canvas size, reserves the command strip, draws the current state, then widens the
	 * clip again to draw the command bar.
	 */
	public final synchronized void paint(Graphics g) {
		width = GameCanvas.canvas.getWidth();
		height = GameCanvas.canvas.getHeight();
		// The strip is taken off the height only when some command label is shown.
		if (commandFlags != 0) height -= commandHeight;
		g.setClip(0, 0, width, height);

		try {
			switch (state) {
				case STATE_SPLASH:
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
					// The splash is centred on the full canvas; the prompt below it shows only
					// once splashTimer is 0 and flickers with bit 0x10 of the clock, on for 16 ms
					// of every 32.
					if (background != null)
						drawCentered(background, g);
					// texto (Press FIRE)
					if ((System.currentTimeMillis() & 0x10L) != 0L && splashTimer == 0)
						font.drawString(g, menuTexts[INFO_PRESS_ANY], width >> 1, height - 5, 33);
					break;
				case STATE_MENU: {
					drawBackground(g);
					// posición vertical del primer ítem, para centrar el menú
					int y = headerHeight + height - (rangeEnd - rangeStart) * rowHeight >> 1;
					// y starts at (headerHeight + height - span) >> 1, where span is the number of
					// steps between the first and last entry times rowHeight. With header 20,
					// height 200, 5 entries and rows of 21, the first entry is at 68. Disabled
					// entries take no row.
					for (int i = rangeStart; i <= rangeEnd; i++) {
						if (disabledFlags[i] == 0) {
							drawMenuItem(g, i, width >> 1, y, i == cursor, font);
							y += rowHeight;
						}
					}
					// title
					g.setClip(0, 0, width, height);
					if (statusText != null) {
						drawHeader(g);
					}
				}
				break;
				case STATE_HELP:
					drawBackground(g);
					helpPanel.paint(g);
					drawHeader(g);
					break;
				case STATE_SELECT:
					g.drawImage(background, width >> 1, 0, Graphics.HCENTER
							| Graphics.TOP);
					drawHeader(g);
					drawBoard(g);
					// Before the first pick one gauge box is centred; after it, the first pick is
					// shown in the left half and the cursor team in the right, at x 14 and 102 on
					// a 176-pixel width.
					if (pickCount == 0)
						drawGauges(g, gridOrder[cursor], (width - 60) >> 1, boardY - 53);
					else {
						drawGauges(g, SaveStore.teams[0], (width >> 2) - 30, boardY - 53);
						drawGauges(g, gridOrder[cursor], (width >> 2) - 30
								+ (width >> 1), boardY - 53);
						spriteSheet.drawFrame(g, 35, (width >> 1), boardY, 0);
					}
					break;
				case STATE_RESULTS:
					g.drawImage(background, width >> 1, 0, Graphics.HCENTER
							| Graphics.TOP);
					drawHeader(g);
					drawResults(g, detailY, detailHeight,
							SaveStore.round, SaveStore.round < SaveStore.nextRound || SaveStore.finished);
					break;
				case STATE_STANDINGS:
					g.drawImage(background, width >> 1, 0, Graphics.HCENTER
							| Graphics.TOP);
					drawHeader(g);
					// The standings image is centred vertically in the space below the header.
					g.drawImage(App.state.tableImage, width >> 1, headerHeight
									+ height - App.state.tableImage.getHeight() >> 1,
							Graphics.HCENTER | Graphics.TOP);
					break;
				case STATE_START:
					try {
						g.drawImage(background, width >> 1, 0, Graphics.HCENTER
								| Graphics.TOP);
						drawHeader(g);
						// The 114-pixel match row is centred, and its two 16-pixel lines are
						// centred vertically below the header.
						drawMatch(g, App.state.findUserMatch(), (width - 114) >> 1,
								(headerHeight + height - 16) >> 1,
								false, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case STATE_TACTICS:
					g.drawImage(background, width >> 1, 0, Graphics.HCENTER
							| Graphics.TOP);
					drawHeader(g);
					tacticsScreen.paint(g);
					break;
				case STATE_RESULT:
					g.drawImage(background, width >> 1, 0, Graphics.HCENTER
							| Graphics.TOP);
					drawHeader(g);
					drawMatch(g, App.state.findUserMatch(), (width - 114) >> 1,
							(headerHeight + height - 16) >> 1, true, 0);
					break;
				case STATE_GAMEOVER:
					g.drawImage(background, width >> 1, 0, Graphics.HCENTER
							| Graphics.TOP);
					font.drawString(g, menuTexts[INFO_GAME_OVER], width >> 1, height >> 1, 1);
					break;
				case STATE_CHAMPION:
					g.drawImage(background, width >> 1, 0, Graphics.HCENTER
							| Graphics.TOP);
					// The cup is centred on the full canvas, and the header is drawn after it so
					// it stays on top.
					drawCentered(copaImage, g);
					drawHeader(g);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The clip grows back by commandHeight so the bar below height can be drawn.
		if (commandFlags != 0) {
			g.setClip(0, 0, width, height + commandHeight);
			drawCommandBar(g);
		}
	}

	/**
	 * Loads the cup image and switches to the champion screen.
	 */
	public final void showCopa() {
		copaImage = GameCanvas.loadImage("/copa");
		statusText = menuTexts[INFO_CHAMPION];
		state = STATE_CHAMPION;
	}

	/**
	 * Fills the area and draws the background centred horizontally, with its bottom on the bottom
	 * of the drawing area.
	 */
	private void drawBackground(Graphics g) {
		int bgHeight = background.getHeight();
		g.setColor(BACK_COLOR);
		g.fillRect(0, 0, width, height);

		g.drawImage(background, width >> 1, height - bgHeight, Graphics.HCENTER | Graphics.TOP);
	}

	/*
	 * Dibuja el recuadro con los cuatro medidores del equipo.
	 */
	private void drawGauges(Graphics g, int team, int x, int y) {

		// Frame: a 60×52 filled box with a one-pixel black border outside it on each side.
		g.setColor(0x6D2F02);
		g.fillRect(x, y, 60, 52);

		g.setColor(0);
		g.fillRect(x, y - 1, 60, 1);
		g.fillRect(x, y + 52, 60, 1);

		g.fillRect(x - 1, y, 1, 52);
		g.fillRect(x + 60, y, 1, 52);

		final int graphW = 54;

		int graphY = y + 1;
		int barWidth;

		// Centres the gauge image in the 60-pixel box.
		x = x + (60 - gaugeImage.getWidth() >> 1);
		g.setColor(0);

		int xbar = x + graphW;
		int ybar = graphY + 2;

		// cada byte guarda dos valores de 4 bits
		int[] temp = new int[4];
		// Each team owns two bytes of abilities, at team*2 and team*2+1. The low nibble comes
		// before the high nibble, so a byte 0x7A gives 10 then 7.
		temp[0] = (App.state.abilities[team << 1] & 0x0f);
		temp[1] = (App.state.abilities[team << 1] & 0xf0) >> 4;
		temp[2] = (App.state.abilities[(team << 1) + 1] & 0x0f);
		temp[3] = (App.state.abilities[(team << 1) + 1] & 0xf0) >> 4;
		g.setColor(0x959999);

		for (int i = 0; i < 4; i++) {
			// Gray covers the missing part of the bar from the right: a value of 7 gives (3 × 52)
			// / 10 = 15 pixels, 10 gives none and 0 covers all 52.
			barWidth = ((10 - temp[i]) * 52) / 10;
			g.drawImage(gaugeImage, x, graphY, 0);
			g.fillRect(xbar - barWidth, ybar, barWidth, 8);

			redFont.drawString(g, menuTexts[LABEL_GAUGE + i], x + 3,
					graphY, 0);
			graphY += 13;
			ybar += 13;
		}
	}

	/**
	 * The header image sits at the top left, with the status text near the right edge.
	 */
	private void drawHeader(Graphics g) {
		g.drawImage(headerImage, 0, 0, 0);
		redFont.drawString(g, statusText, GameCanvas.canvas.getWidth() - 2, 2, 2);
	}

	/**
	 * Muestra una opción del menú.
	 *
	 * @param g gráficos dónde dibujar.
	 * @param i id de la opción a mostrar
	 * @param x posición horizontal del centro de la opción
	 */
	private void drawMenuItem(Graphics g, int i, int x, int y, boolean select, TextRenderer font) {
		// The local width is this entry's animated width, not the screen width. While it is at or
		// below zero nothing is drawn, but it still grows each paint.
		int width = itemOffsets[i];
		int left = x - (width >> 1);
		// Centres the half-height button on y.
		int top = y - (buttonHalfHeight >> 1);
		if (width < buttonWidth) {
			if (width > 0) {
				// dibujar el botón abriéndose desde el centro
				g.setClip(left, top, width >> 1, buttonHalfHeight);
				// The left half shows the left part of the image and the right half its
				// right-aligned part, so the button looks as if it opens from the centre; selected
				// entries take the lower half of the image.
				g.drawImage(buttonsImage, left, top - (select ? buttonHalfHeight : 0), 0);
				g.setClip(left + (width >> 1), top, width >> 1, buttonHalfHeight);
				g.drawImage(buttonsImage, left + width, top - (select ? buttonHalfHeight : 0), Graphics.TOP | Graphics.RIGHT);
				// y textos
				g.setClip(left, top, width, buttonHalfHeight);
				font.drawString(g, menuTexts[i], x, y, 17);
			}
			// Grows one step per paint and stops at the full button width.
			itemOffsets[i] += animSpeed;
			// si llegó al tamaño final entonces no seguir animando
			if (itemOffsets[i] > buttonWidth) {
				itemOffsets[i] = buttonWidth;
			}
		} else
		// botón sin animación y con el texto de la opción
		{
			// A full-width selected entry wraps its text in angle marks.
			g.setClip(left, top, width, buttonHalfHeight);
			g.drawImage(buttonsImage, left, top - (select ? buttonHalfHeight : 0), 0);
			// y textos
			if (select) {
				font.drawString(g, "< " + menuTexts[i] + " >", x, y, 17);
			} else {
				font.drawString(g, menuTexts[i], x, y, 17);
			}
		}
	}

	/**
	 * Centres the image on the whole canvas, ignoring the command strip.
	 */
	private static void drawCentered(Image image, Graphics g) {
		g.drawImage(image, GameCanvas.canvas.getWidth() - image.getWidth() >> 1, GameCanvas.canvas.getHeight() - image.getHeight() >> 1,
				0);
	}

	/**
	 * Draws the two teams of a match on two rows 16 pixels apart, each with a black box behind the
	 * flag, the flag frame (id + 1) and the name; the score goes at the right edge, x + 114.
	 */
	private void drawMatch(Graphics g, int index, int x, int y, boolean showScore, int winnerRow) {

		// Loads the match into SaveStore.matchData. Entries 0 and 1 are the team ids and entries 2
		// and 3 their goals.
		SaveStore.unpackMatch(SaveStore.matchData, SaveStore.round, index);
		g.setColor(0);
		for (int j = 0; j < 2; j++) {
			byte id = SaveStore.matchData[j];
			g.fillRect(x - 1, y - 6, 16, 12);
			spriteSheet.drawFrame(g, id + 1, x, y - 5, 0);

			font.drawString(g, countryNames[id], (x + 18), y, 16);

			if (showScore) {
				font.drawString(g, SaveStore.matchData[j + 2] + "", x + 114, y, 18);
				// A star marks the side that won on the tie-break: row 1 when winnerRow is 1, row 2
				// when it is 2.
				if (winnerRow == j + 1)
					font.drawString(g, " *", x + 114, y, 16);
			}
			y += 16;
		}
	}

	/**
	 * Draws every match of the current round from y minus the scroll offset, then moves the scroll
	 * by one step.
	 */
	private void drawResults(Graphics g, int y, int size, byte round, boolean showScores) {
		byte matchCount = (byte) SaveStore.rounds[SaveStore.round].length;

		y -= scrollY;
		int x = (width - 114) >> 1;
		byte tieBreak = 0;

		for (int k = 0; k < matchCount; k++) {

			if (SaveStore.tieBreaks != null) {
				if (App.state.twoLegs == 0) {
					tieBreak = SaveStore.getTieBreak(SaveStore.round, k);
				} else {
					// With two legs, the value is shown only for return legs (odd rounds), read
					// from tie round/2.
					if ((round & 1) != 0)
						tieBreak = SaveStore.getTieBreak(round >> 1, k);
				}
			}

			drawMatch(g, k, x, y, showScores, tieBreak);
			// Each match takes 16 pixels, and each separator adds 19 more, 10 - 1 + 10.
			y += 16;

			// The separator is drawn as two lines: one in the current colour and one yellow just
			// above it. The colour then stays yellow for the next entry's drawing until
			// drawMatch sets black again.
			if (k < matchCount - 1) {
				y += 10;
				g.drawLine(x, y, x + 114, y);
				y--;
				g.setColor(0xffff00);
				g.drawLine(x, y, x + 114, y);
				y += 10;
			}
		}

		// With step 1 and limit 128, scrollY climbs from -20 to 129, then falls until it reaches
		// -10, then climbs again.
		scrollY += scrollStep;

		if ((scrollStep > 0 && scrollY > scrollLimit)
				|| (scrollStep < 0 && scrollY <= -10))
			scrollStep = -scrollStep;
	}

	/**
	 * Activa / desactiva el estado de pausa.
	 */
	public final void setPaused(boolean p) {
		// Pausing clears pending keys and turns the canvas sound flag off; resuming turns it back
		// on.
		GameCanvas.canvas.keys = 0;
		GameCanvas.canvas.soundOn = !p;
	}
}
