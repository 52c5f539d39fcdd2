/*
 * Runs a pinyin-input race game on one full-screen canvas, either against a computer opponent or
 * in a networked match. A worker thread in run() ticks about every 30 ms: it advances timers, the
 * opponent and win or loss checks for the current state number, then asks for a repaint. paint()
 * draws that state, and for the loading and intro states it also moves the state forward. Key
 * handlers mostly set flags, such as pendingAdvance, that the worker thread acts on. The worker
 * sets many needs* dirty flags, and paint redraws only those screen bands and clears the flags.
 * Progress, the chosen character and the per-stage best times are kept in three record stores.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * One full-screen canvas runs both the single-player race against a computer opponent (networked
 * false) and the networked match (networked true). A single state number drives it: the worker
 * thread advances timers and rules, paint draws and moves a few states forward, and the key
 * handlers act per state.
 */
final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Owning MIDlet: it supplies shared images, the network thread and the screen switches this
	 * canvas asks for.
	 */
	private final Pinyin midlet;
	/**
	 * Created fresh by resetRound. It loads its data in two parts, reports loading progress, maps
	 * a pinyin string to its characters through lookup, and supplies random characters.
	 * releaseResources drops it.
	 */
	public LoadTask loader = null;
	/**
	 * Shared state for a networked match: players, positions, times, rankings, attacks and bomb
	 * targets. startMatch also installs it as the network thread's gameState.
	 */
	public GameData match = null;
	Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Theme colours set by setStage. Index 0 fills the input panel, the options area and the timer
	 * background; index 1 frames the history row.
	 */
	private int[] colors = new int[3];
	/**
	 * Drives run(), paint() and keyPressed(). Values used here: 0 and 9 load (9 when resuming), 1
	 * character select, 3 confirm, 4 stage intro, 5 ranking list, 6 play, 7 pause menu, 8 loss or
	 * networked result, 10 victory, 12 leaving, 13 networked quit, 14 score menu, 15 transition to
	 * nextState, 18 a plain result page, 23 browse confirm, 24 network start, 25 high-score
	 * prompt, 26 network running.
	 */
	public short state = -1;
	public int theme = 0;
	public int rank = 0; // 最终排名(0=未上榜), 用于胜利页显示
	public Thread thread;
	/**
	 * False while a run() loop is active; run() sets it true once its loop has ended.
	 */
	public boolean threadDone = true;
	// ui state flags
	public boolean stopped = true;
	/**
	 * The needs* flags are dirty markers. Key handlers and the worker set them, and paint draws
	 * the matching band (input panel, history row, grid bar, scene) and then clears most of them.
	 */
	public boolean needsInput = true;
	public boolean needsHistory = true;
	public boolean needsOptions = true;
	/**
	 * Read by updateHistory. When true, the next history redraw changes the row; when false, that
	 * redraw only sets it back to true. Setting it false before a forced redraw therefore repaints
	 * the row without adding a character.
	 */
	public boolean wordPending = true;
	public boolean needsBackground = false;
	public boolean needsBar = true;
	public boolean networked = false;
	/**
	 * Set by advanceTurn when the chosen character is found in the row. The next paint draws that
	 * cell in red through drawHistory and leaves needsHistory set, so the paint after it rebuilds
	 * the row.
	 */
	public boolean syllableMatched = false;
	public boolean needsNumbers = true;
	/**
	 * True from resumeGame until loading finishes. While it is set, resetRound keeps the saved
	 * scores, the intro keeps the saved opponent, and loading restores the saved row.
	 */
	public boolean resuming = false;
	public boolean needsRepaint = true;
	public boolean soundOn = true;
	/**
	 * Gates the one-time loading in states 0 and 9, and blocks play keys until that loading has
	 * run.
	 */
	private boolean needsInit = true;
	private boolean winRecorded = false;
	/**
	 * When set, drawBoard animates the player through four frames, then clears it and asks for the
	 * scene to be redrawn.
	 */
	private boolean fullRedraw = true;
	public boolean won = true;
	/**
	 * Eleven 3x5 glyph images cut from one strip: indices 0 to 9 are digits and index 10 is the
	 * time separator. They are loaded only for networked play.
	 */
	public Image[] numberImages = null;
	Image blueImage = null;
	public Image characterImage = null;
	/**
	 * Key code from keyPressed. Each handler clears it, so a held key acts only once.
	 */
	private int lastKey = 0;
	/**
	 * Target reached through the transition state 15. Handlers set it to 12 once the target screen
	 * is shown.
	 */
	public int nextState = -1;
	/**
	 * Wall-clock millisecond at which play (re)started. drawTimer adds whole seconds since then to
	 * elapsedBase.
	 */
	public long stageStartTime = 0L;
	public int elapsedBase = 0;
	public int elapsedSeconds = 0;
	public int frameTick = 0;
	/**
	 * Points added to playerScore per hit, and per opponent step in single play. setStage sets it
	 * per stage, from 5 at stage 1 down to 1 at stage 12.
	 */
	public int stepValue = 0;
	public String stageName;
	/**
	 * Character index of the single-player opponent, taken from randomNumbers[stage - 1] by the
	 * intro.
	 */
	public int stageValue = 0;
	/**
	 * Track positions of the two racers in pixels. In single play a value above 110 ends the race.
	 */
	public int playerScore = 0;
	public int opponentScore = 0;
	/**
	 * Opponent position drawn last. -1 or -2 differ from any real score and so force the opponent
	 * to be redrawn.
	 */
	public int lastOpponentScore = -1;
	public int characterIndex = 0;
	public int menuIndex = 0;
	public int frameIndex = 0;
	/**
	 * Row index of the last hit, or -1. updateHistory removes that cell and resets it to -1.
	 */
	public int matchIndex = -1;
	/**
	 * Count of saved input levels in pendingCandidates and pendingValues. The back key pops one
	 * level.
	 */
	public int stackDepth = 0;
	/**
	 * Selected pinyin candidate; charIndex is the selected character inside that candidate's
	 * character string.
	 */
	public int rowIndex = 0;
	public int charIndex = 0;
	public int stage = 1;
	/**
	 * One distinct opponent character per stage, filled by nextRandomNumber when the confirm
	 * screen first ticks and saved with the game.
	 */
	public int[] randomNumbers = new int[12];
	public int randomCount = 0;
	public int portraitWidth = 0;
	public int portraitOffsetX = 0;
	/**
	 * Page of the ranking list, one per stage from 0 to 11.
	 */
	public int levelPage = 0;
	/**
	 * Stacks of earlier candidate levels, each element being a whole candidates or candidateValues
	 * Vector.
	 */
	public Vector pendingCandidates = null;
	public Vector pendingValues = null;
	/**
	 * Parallel vectors: candidates holds pinyin strings, and candidateValues holds the character
	 * string that loader.lookup returned for the same index.
	 */
	public Vector candidates = null;
	public Vector candidateValues = null;
	/**
	 * Row of up to eight characters to type. Index 0 is drawn at the right end, and sealed cells
	 * hold "1".
	 */
	public Vector wordHistory = null;
	/**
	 * Flat pairs of (record id as text, seconds as text) that updateRanking prepares and
	 * saveRecords writes.
	 */
	public Vector recordSlots = null;
	/**
	 * Holds the character picked by advanceTurn during play; setCharacter also reuses it for the
	 * zodiac label it draws.
	 */
	public String currentSyllable = "";
	public String[] rankingData = null;
	/**
	 * Single play counts each scroll of a full row. Every third count seals one more cell, so
	 * progress / 3 cells are sealed.
	 */
	public int progress = 0;
	public int streak = 0; // 命中连击计数
	/**
	 * Set to 1 by updateHistory on a round that seals a cell. While it is 1, a hit replaces the
	 * removed cell and adds to streak.
	 */
	public int hitFlag = 0;
	public int screenKind = -1; // 结果画面种类(0=输, 1=赢)
	public String saveText = "";
	public boolean drawPending = true; // 菜单画面是否需要重绘
	public boolean inMatch = false; // 连续命中标志
	/**
	 * Combo tracking for networked play: matchFirst is the row index of the first red cell,
	 * matchLast the index of the last hit, and matchStep how many hits the combo has.
	 */
	public int matchFirst = -1;
	public int matchLast = -1;
	public int matchStep = 0;
	public long matchElapsed = 0L; // 连续命中状态下的累计耗时(ms)
	public Image opponentImage = null;
	public int opponentFrame = 0;
	/**
	 * Number of sealed cells in single play, recomputed each tick as progress / 3. Eight means the
	 * row is full of seals and the race is lost.
	 */
	public int wrongRounds = 0;
	/**
	 * Bombs in stock, 0 to 3, earned by four-step combos and spent with the 0 key.
	 */
	public int bombCount = 0;
	/**
	 * Player index the 0 key throws bombs at. It never equals match.selfIndex once startMatch has
	 * set it.
	 */
	public int selectedSlot = -1;
	public int shakeTicks = 0;
	/**
	 * While stunned, play keys are ignored and paint shows drawHurt. stunMs holds the remaining
	 * time of the current attack.
	 */
	public boolean stunned = false;
	public long stunMs = 0L;
	/**
	 * Hand-offs from the key thread to the worker: pendingAdvance asks for advanceTurn, and
	 * pendingHit asks for updateMatch after a hit. Both then run on the worker thread.
	 */
	public boolean pendingHit = false;
	public boolean pendingAdvance = false;
	/**
	 * Scratch vectors that buildCandidates fills. They become the current candidates and are then
	 * replaced with empty ones.
	 */
	Vector nextCandidates = new Vector();
	Vector nextCandidateValues = new Vector();
	Image cannonImage;
	Image groundImage;
	Font measureFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one Han character in the small font. drawSoftKeys uses it to centre two-character
	 * labels.
	 */
	int hanWidth;
	short playerFrame = 0; // player character frame counter
	boolean newRecord = false;
	public int rankNumber;
	public String advertText = null;
	public String advertUrl = null;
	public int advertAction = 0;
	public boolean showWaiting = false;
	public boolean advertShown = false;
	private Command cmdSure = null;
	private Command cmdBack = null;
	private Command cmdView = null;
	private Form form = null;
	private Player player;
	/**
	 * keyLetters[k] lists the letters on keypad digit k + 2, and keyLetterCounts[k] is its length.
	 */
	private int[] keyLetterCounts = new int[] {3, 3, 3, 3, 3, 4, 3, 4};
	private String[][] keyLetters = new String[][] {
			{
				"a", "b", "c"
			}, {
				"d", "e", "f"
			}, {
				"g", "h", "i"
			}, {
				"j", "k", "l"
			}, {
				"m", "n", "o"
			}, {
				"p", "q", "r", "s"
			}, {
				"t", "u", "v"
			}, {
				"w", "x", "y", "z"
			}
		};

	private static final int COL = 0x11516B;

	/**
	 * Loads the scene and marker images once. If one fails, the trace is printed and that image
	 * field stays null.
	 */
	public GameCanvas(Pinyin pinyin) {
		hanWidth = measureFont.stringWidth("\u6211");
		setFullScreenMode(true);
		midlet = pinyin;
		try {
			cannonImage = Image.createImage("/paodao.png");
			groundImage = Image.createImage("/ground.png");
			blueImage = Image.createImage("/blue.png");
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Creates the tone player and loads the tone sequence into it. Every failure is swallowed, so
	 * sound problems never stop stage loading.
	 */
	public final void playTone() {
		byte[] note = {-2, 1, -3, 60, 84, 8, 96, 8};
		try {
			player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			player.realize();
			ToneControl c = (ToneControl) player.getControl("ToneControl");
			c.setSequence(note);
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the loaded tone sequence once. If playTone failed, player may be null and the
	 * exception is swallowed.
	 */
	public final void startPlayer() {
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the code for the handler to read, then dispatches on the current state. In play, keys
	 * are ignored until loading has finished and while stunned.
	 */
	public final void keyPressed(int keyCode) {
		lastKey = keyCode;

		switch (state) {
			case 1 : // character selection
				handleCharacterKeys();
				return;
			case 3 : // confirm selection
				handleConfirmKeys();
				return;
			case 5 : // ranking list
				handleRankingKeys();
				return;
			case 6 : // gameplay keys
				if (!needsInit && !stunned) {
					handlePlayKeys();
					return;
				}
				break;
			case 7 :
				handleMenuKeys();
				return;
			case 8 : // result screen
				handleGameOverKeys();
				return;
			case 10 : // victory screen
				handleVictoryKeys();
				return;
			case 14 :
				handleMenuKeys();
				return;
			case 18 :
				handleResultKeys();
				return;
			case 23 : // ad intro
				handleAdKeys();
				break;
			case 25 : // high score
				handleHighScoreKeys();
				return;
			default :
				break;
		}
	}

	public final void keyReleased(int keyCode) {
		lastKey = 0;
	}

	/**
	 * Sets up a networked match. The default bomb target is the first other player: slot 1 when
	 * this player is index 0, otherwise slot 0. characterIds is copied from the previous gameState
	 * before match replaces it, and loadLevel restores the saved character. Any exception abandons
	 * setup without notice.
	 */
	public final void startMatch(String title, String[] names, int count, int selfIndex, String firstInfo, String secondInfo) {
		try {
			match = new GameData();
			networked = true;
			match.playerNames = names;
			match.playerCount = count;
			if (match.playerCount > 1 && selfIndex != 0)
				selectedSlot = 0;
			else if (match.playerCount > 1 && selfIndex == 0)
				selectedSlot = 1;
			match.selfIndex = selfIndex;
			match.firstInfo = firstInfo;
			match.secondInfo = secondInfo;
			match.characterIds = midlet.network.gameState.characterIds;
			midlet.network.gameState = match;
			loadLevel();
		} catch (Exception e) {
		}
	}

	/**
	 * Begins at character selection on a new worker thread. The caller must make sure any earlier
	 * run() has ended, because each call starts another thread.
	 */
	public final void startGame() {
		threadDone = false;
		stopped = false;
		state = 1;
		thread = new Thread(this);
		thread.start();
	}

	public final void startAtStageIntro() {
		threadDone = false;
		stopped = false;
		state = 4; // stage intro
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * loadGame restores the saved state first. A save made in play or in the pause menu goes
	 * through the intro (4) and then resume loading (9). A save made in the score menu (14)
	 * reopens the victory or loss screen that screenKind recorded. resuming is set after loadGame,
	 * so only this path keeps the saved scores.
	 */
	public final void resumeGame() {
		threadDone = false;
		stopped = false;
		loadGame();
		resuming = true;
		if (state != 7 && state != 6) {
			if (state == 14 && screenKind == 1) {
				state = 10;
				resuming = false;
			} else if (state == 14 && screenKind == 0) {
				state = 8;
				resuming = false;
			}
		} else {
			state = 4;
		}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Builds the rank form. Only one of View and Back is added, depending on whether an advert URL
	 * exists, and OK is always added. Answers arrive in commandAction.
	 */
	public final void showAdvertisement() {
		form = new Form("Advertisement");
		cmdSure = new Command("确定", Command.SCREEN, 1);
		cmdBack = new Command("返回", Command.BACK, 1);
		cmdView = new Command("浏览", Command.BACK, 1);
		form.append("你的排名为第 " + rankNumber + " 名");
		if (midlet.network.promoImage != null)
			form.append(new ImageItem(null, midlet.network.promoImage,
					ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		if (advertText != null && advertText.length() > 0)
			form.append(advertText);
		if (advertUrl != null && advertUrl.length() > 0)
			form.addCommand(cmdView);
		else
			form.addCommand(cmdBack);
		form.addCommand(cmdSure);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}

	/**
	 * Clears all per-round state and allocates fresh input and history vectors. It must run before
	 * loader.loadFirstPart, because it creates the loader that is loaded. Scores are zeroed only
	 * for a new round, not when resuming.
	 */
	public final void resetRound() {
		matchLast = -1;
		matchFirst = -1;
		matchStep = 0;
		inMatch = false;
		wrongRounds = 0;
		progress = 0;
		hitFlag = 0;
		streak = 0;
		fullRedraw = true;
		stopped = false;
		threadDone = false;

		needsInput = true;
		needsBackground = true;
		needsOptions = true;
		needsHistory = true;
		needsBar = true;
		wordPending = true;
		colors = (new int[3]);

		pendingCandidates = (new Vector());
		pendingValues = (new Vector());
		candidates = (new Vector());
		candidateValues = (new Vector());
		wordHistory = (new Vector());
		// Resuming keeps the scores that loadGame read, so the racers start where they were saved.
		if (!resuming) {
			opponentScore = 0;
			playerScore = 0;
		}
		loader = new LoadTask();
	}

	/**
	 * Drops the large per-round objects. If it is called again, loader is null, so
	 * loader.firstData throws after the vectors are cleared and the catch ends the call.
	 */
	public final void releaseResources() {
		try {
			if (networked)
				numberImages = null;
			pendingCandidates = null;
			pendingValues = null;
			candidates = null;
			candidateValues = null;
			loader.firstData = null;
			loader.secondData = null;
			loader = null;
		} catch (Exception e) {
		}
	}

	public final void run() {
		// Per-state timers that live only for this thread. Every tick adds the time since
		// frameStart to them.
		long frameStart = 0L; // time of the previous tick
		long liveMs = 0L; // live opponent timer
		long indicatorTick = 0L;

		long loopStart = System.currentTimeMillis();
		while (!stopped) {
			switch (state) {
				case 0 :
				case 9 : // resume init
					// Loading runs once per round, in this order: reset, first data part, stage
					// values and colours, digit images, the sound setting, the tone player, second
					// data part. paint switches to play when loader.progress reaches 398.
					if (needsInit) {
						resetRound();
						loader.loadFirstPart();
						setStage(theme, stage);
						loadNumberImages();
						if (midlet.loadSoundSetting())
							soundOn = true;
						else
							soundOn = false;
						playTone();
						loader.loadSecondPart();
						if (!networked)
							recordSlots = new Vector();
						needsInit = false;
					}
					break;
				case 1 :
					// Paces the selection animation: once more than 50 ms has built up, drawSelect
					// is allowed one more frame.
					indicatorTick += System.currentTimeMillis() - frameStart;
					frameStart = System.currentTimeMillis();
					if (indicatorTick > 50L) {
						indicatorTick = 0L;
						drawPending = true;
						needsRepaint = true;
					}
					break;
				case 3 :
					indicatorTick += System.currentTimeMillis() - frameStart;
					frameStart = System.currentTimeMillis();
					if (indicatorTick > 50L) {
						indicatorTick = 0L;
						drawPending = true;
						needsRepaint = true;
					}
					// The opponent list is drawn only once per game and only in single play, so a
					// saved game keeps its stage opponents.
					if (needsNumbers && !networked) {
						for (int i = 0; i < 12; i++)
							randomNumbers[i] = nextRandomNumber();

						recordSlots = new Vector();
						needsNumbers = false;
					}
					break;
				// Keeps frameStart current during the intro, so the first play tick does not count
				// intro time. A new round also restarts the timer base at zero.
				case 4 :
					frameStart = System.currentTimeMillis();
					if (!resuming) {
						elapsedBase = 0;
					}
					break;
				case 6 : // gameplay tick
					if (stunned) {
						// Each attack's stun length comes from match.stunSeconds for the newest
						// attack. When one runs out, the next queued attack starts counting. Once
						// the last one ends, every band is redrawn and input resumes.
						if (stunMs <= 0L && match.attackCount > 0)
							stunMs = match.stunSeconds[match.attackCount - 1] * 1000L;
						stunMs -= System.currentTimeMillis() - frameStart;
						if (stunMs <= 0L) {
							if (match.attackCount > 1) {
								match.attackCount--;
							} else {
								match.attackCount = 0;
								stunned = false;
								stunMs = 0L;
								fullRedraw = true;
								needsInput = true;
								needsBackground = true;
								needsOptions = true;
								needsBar = true;
								needsHistory = true;
								wordPending = false;
								// -2 differs from every opponent score, so the next drawBoard
								// redraws the opponent.
								lastOpponentScore = -2;
								shakeTicks = 0;
								needsRepaint = true;
							}
						}
					} else {
						// Combo time adds up only while a combo is active and resets to zero
						// otherwise.
						if (inMatch)
							matchElapsed += System.currentTimeMillis() - frameStart;
						else
							matchElapsed = 0L;
						indicatorTick += System.currentTimeMillis() - frameStart;
						liveMs += System.currentTimeMillis() - frameStart;
						// Interval between history advances, and the basis of the computer
						// opponent's pace: stage 1 gives 5000 ms, stage 12 gives 2250 ms.
						int liveIntervalMs = 5250 - stage * 250;

						if (networked && pendingHit) {
							updateMatch();
							pendingHit = false;
						}

						// A hit during a sealing round restarts the history timer, which delays
						// the next scroll.
						if (syllableMatched && hitFlag == 1)
							indicatorTick = 0L;
						// Confirm is handled here rather than in the key handler, so the check and
						// the score change happen on the same thread as the win test below.
						if (pendingAdvance) {
							advanceTurn();
							pendingAdvance = false;
						}

						// When the interval has passed, needsHistory makes the next paint call
						// drawChoices, which scrolls the row through updateHistory. In networked
						// play, with a full row during a combo, the red start moves one cell; the
						// combo ends once it falls below 0.
						if (indicatorTick > liveIntervalMs) {
							if (inMatch && wordHistory.size() == 8 && networked) {
								matchFirst--;
								if (matchFirst < 0) {
									matchLast = -1;
									matchFirst = -1;
									matchStep = 0;
									inMatch = false;
									matchElapsed = 0L;
								}
							}
							needsHistory = true;
							indicatorTick = 0L;
						} else if (wordHistory.size() < 1) {
							needsHistory = true;
							indicatorTick = 0L;
						}
						if (!networked) {
							// live opponent tick
							wrongRounds = progress / 3;
							// The opponent acts every liveIntervalMs - 250 ms, which is 4750 ms at
							// stage 1. It steps forward only when Codec.random(1, 100) exceeds
							// aiHitPct, so a larger aiHitPct means fewer steps: stage 5 gives 58,
							// and stages above 10 give 50.
							if (liveMs > liveIntervalMs - 250) {
								int aiHitPct = stage > 10 ? 50 : 68 - stage * 2;
								if (Codec.random(1, 100) > aiHitPct)
									opponentScore += stepValue;
								liveMs = 0L;
							}
							// The player is checked first, so if both cross 110 on the same tick
							// the player wins. Eight sealed cells also lose the race.
							if (playerScore > 110) {
								state = 15;
								nextState = 10;
								needsRepaint = true;
							} else if (opponentScore > 110) {
								state = 15;
								nextState = 8;
								needsRepaint = true;
							} else if (wrongRounds == 8) {
								wrongRounds = 0;
								state = 15;
								nextState = 8;
								needsRepaint = true;
							}
						} else {
							// The first tick at 110 or more records this player's finish once: the
							// name and index go into the next ranking slot, and the position is
							// set to 100. The networked match then goes to the result screen (8)
							// whether or not the player won.
							if (playerScore >= 110 && !winRecorded) {
								match.rankingNames[++match.rankingCount] = match.playerNames[match.selfIndex];
								match.rankingIndices[match.rankingCount] = match.selfIndex;
								match.positions[match.selfIndex] = 100;
								winRecorded = true;
								match.finished = 1;
							}
							if (winRecorded) {
								state = 15;
								nextState = 8;
							}
						}
					}
					// Every tick ends by setting frameStart, so each tick measures only its own
					// time.
					frameStart = System.currentTimeMillis();
					break;
				case 7 : // pause menu
					if (!networked) {
						// While paused, the elapsed seconds are frozen into elapsedBase and
						// stageStartTime keeps moving forward, so the paused time is never counted
						// by drawTimer.
						elapsedBase = elapsedSeconds;
						frameStart = stageStartTime = System.currentTimeMillis();
					}
					break;
				case 8 :
					indicatorTick += System.currentTimeMillis() - frameStart;
					frameStart = System.currentTimeMillis();
					if (indicatorTick > 50L) {
						indicatorTick = 0L;
						drawPending = true;
						needsRepaint = true;
					}
					break;
				case 10 :
					indicatorTick += System.currentTimeMillis() - frameStart;
					frameStart = System.currentTimeMillis();
					if (indicatorTick > 50L) {
						indicatorTick = 0L;
						drawPending = true;
						needsRepaint = true;
					}
					break;
				case 13 :
					stopped = true;
					break;
				// Transitions run here on the worker thread because they touch record stores.
				// Meanwhile paint shows the "终点" message, or "加载中..." before rankings.
				case 15 :
					// A single-player win ranks the time, writes the name and frees round data. A
					// new first place goes to the upload prompt (25) instead of the victory
					// screen.
					if (nextState == 10) {
						updateRanking();
						saveRecords(saveText);
						releaseResources();
						if (newRecord) {
							needsRepaint = true;
							state = 25;
							break;
						}
						state = 10;
						won = true;
						needsRepaint = true;
						nextState = 12;
						resetAnim();
						drawPending = true;
						break;
					}
					// In networked play the match data stays in place, because the result screen
					// reads it.
					if (nextState == 8) {
						if (!networked)
							releaseResources();
						state = 8;
						won = false;
						needsRepaint = true;
						nextState = 12;
						break;
					}
					if (nextState == 5) {
						rankingData = loadDefaultScores();
						state = 5;
						needsRepaint = true;
						nextState = 12;
					}
					break;
				case 24 : // 开始联网
					// advertAction picks which network job starts (state 28 or 29). State 26 has
					// no case here, so the loop then only repaints while the network thread works.
					switch (advertAction) {
						case 9 :
							midlet.network.state = 28;
							midlet.network.start();
							state = 26;
							break;
						case 10 :
							midlet.network.state = 29;
							midlet.network.start();
							state = 26;
							break;
						default :
							break;
					}
					break;
				default :
					break;
			}

			// Paces the loop at about 30 ms per tick: if a tick took 12 ms, it sleeps 18 ms. A
			// tick that took 30 ms or more does not sleep.
			repaint();
			int spent = (int) (System.currentTimeMillis() - loopStart);
			if (spent < 30) {
				try {
					Thread.sleep(30 - spent);
				} catch (InterruptedException interruptedexception) {
				}
			}
			loopStart = System.currentTimeMillis();
		}
		// When the loop ends, single-player always returns to the menu canvas. In networked play,
		// only quitting (13) releases resources and returns to the main menu.
		threadDone = true;
		if (!networked) {
			midlet.resetMenuCanvas();
			return;
		}
		if (state == 13) {
			releaseResources();
			midlet.showMainMenu();
			midlet.network.state = 9;
		}
	}

	public final void paint(Graphics g) {
		g.setFont(smallFont);
		// All layout assumes a 176 x 204 screen, so drawing is clipped to that area first.
		g.setClip(0, 0, 176, 204);
		// The waiting notice covers every state while a network job starts.
		if (showWaiting) {
			drawBackground(g);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 92, 176, 20);
			g.setColor(0x000000);
			g.drawString("请稍等...", 88, 94, Graphics.HCENTER | Graphics.TOP);
		} else if (needsRepaint) {
			switch (state) {
				case 0 :
				case 9 :
					// The bar is 100 px wide and fills loader.progress / 4 pixels, so a progress
					// of 200 fills 50 px.
					if (loader != null) {
						if (!networked) {
							g.setClip(0, 0, getWidth(), getHeight());
							g.setColor(0xFFFFFF);
							if (stageName != null)
								g.drawString((stage * 100) + stageName, 88, 41, Graphics.TOP | Graphics.LEFT);
						}
						g.setColor(0x6699CC);
						g.drawRect(38, 160, 100, 10);
						g.fillRect(38, 160, loader.progress / 4, 10);
						// At 398 loading is done: the screen is cleared and play begins. A resume
						// first brings back the saved row, which resetRound had emptied.
						if (loader.progress == 398) {
							g.setColor(0xFFFFFF);
							g.fillRect(0, 0, getWidth(), getHeight());
							if (state == 9) {
								loadHistory();
								resuming = false;
								elapsedBase = elapsedSeconds;
							}
							// With a restored progress between 1 and 21, the first row redraw
							// shows the saved row without scrolling it.
							if (progress > 0 && progress < 22)
								wordPending = false;
							stageStartTime = System.currentTimeMillis();
							state = 6; // 进入游戏
						}
					}
					break;
				case 1 :
				case 3 :
					if (drawPending)
						drawSelect(g);
					break;
				case 4 :
					try {
						// The intro is drawn once. The next state starts the loading that the
						// worker performs, and the intro stays on screen until loading paints over
						// it.
						drawStageIntro(g);
						if (resuming)
							state = 9;
						else
							state = 0;
					} catch (Exception e) {
					}
					break;
				case 5 :
					drawScoreList(g);
					break;
				case 6 :
					// While stunned, the attack notice replaces the whole play screen.
					if (stunned) {
						drawHurt(g);
						break;
					}
					// Bands are drawn top to bottom: the scene if dirty, then the race board, then
					// (clipped to the row band) the grid, bombs and history row, then the input
					// panel and the timer.
					if (needsBackground)
						drawScene(g);
					drawBoard(g);
					g.setClip(0, 110, 176, 27);
					if (needsBar) {
						drawGrid(g);
						needsBar = false;
					}
					if (networked)
						drawBombs(g, bombCount);
					if (needsHistory) {
						// A hit is shown red for one frame. needsHistory stays set, so the
						// following paint runs drawChoices, which removes the hit cell.
						if (syllableMatched) {
							drawHistory(g);
							syllableMatched = false;
						} else {
							drawChoices(g);
							needsHistory = false;
						}
					}
					if (needsInput) {
						drawInput(g);
						needsInput = false;
					}
					drawTimer(g);
					break;
				case 7 :
					drawMenu(g);
					break;
				case 8 :
					screenKind = 0;
					if (drawPending)
						drawResult(g);
					break;
				case 10 :
					screenKind = 1;
					if (drawPending)
						drawResult(g);
					break;
				case 13 :
					drawMessage(g, "加载中...");
					break;
				case 14 :
					drawMenu(g);
					break;
				case 15 :
					if (nextState == 5)
						drawMessage(g, "加载中...");
					else
						drawMessage(g, "终点");
					break;
				case 18 :
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, 176, 204);
					drawSoftKeys(g, "返回", "返回", 0xFFFFFF, COL);
					break;
				case 23 :
					drawBackground(g);
					g.setColor(255, 255, 255);
					g.drawString("您确定要浏览信息吗？", 3, 20, Graphics.LEFT | Graphics.TOP);
					g.drawString("选择确定按钮将会关闭", 3, 36, Graphics.LEFT | Graphics.TOP);
					g.drawString("游戏进入手机浏览器", 3, 52, Graphics.LEFT | Graphics.TOP);
					drawSoftKeys(g, "返回", "确定", 0xFFFFFF, COL);
					break;
				case 25 :
					drawBackground(g);
					drawAdText(g);
					drawSoftKeys(g, "返回", "确定", 0xFFFFFF, COL);
					break;
				default :
					break;
			}
			// Loading, play, pause and loss screens are painted every frame. All other states are
			// painted once and then wait for a handler to set needsRepaint.
			if (state != 7 && state != 0 && state != 6 && state != 9 && state != 8)
				needsRepaint = false;
			else
				needsRepaint = true;
		}
		// Asks for a collection after every paint, since many strings and images are made per
		// frame.
		System.gc();
	}

	/**
	 * Adds one keypad digit to the pinyin being typed. Each current candidate is extended by each
	 * letter on the key, and only extensions that lookup maps to characters are kept. Before any
	 * input, [""] with key 2 tries "a", "b" and "c". If no extension has characters, the input is
	 * left unchanged.
	 */
	public final void buildCandidates(int keyIndex) {
		String cand = null;
		String val = null;
		int count = 0;
		int keyIdx = keyIndex - 2;

		if (candidates.size() == 0) {
			candidates.addElement("");
		}
		try {
			for (int i = 0; i < candidates.size(); i++) {
				for (int j = 0; j < keyLetterCounts[keyIdx]; j++) {
					cand = (new StringBuffer())
							.append(candidates.elementAt(i).toString())
							.append(keyLetters[keyIdx][j]).toString();
					val = loader.lookup(cand);
					// An empty lookup result means the string has no characters, so the candidate
					// is dropped.
					if (val.compareTo("") != 0) {
						nextCandidates.addElement(cand);
						nextCandidateValues.addElement(val);
						count++;
					}
				}
			}
		} catch (Exception exception) {
		}
		// The old level is pushed before the new one is installed, so the back key can restore it
		// with its selection reset.
		if (count > 0) {
			pendingCandidates.addElement(candidates);
			pendingValues.addElement(candidateValues);
			stackDepth++;
			candidates = nextCandidates;
			candidateValues = nextCandidateValues;
			rowIndex = 0;
			charIndex = 0;
			needsInput = true;
		}
		// New scratch vectors are needed, because the old ones now back the current candidates.
		nextCandidates = (new Vector());
		nextCandidateValues = (new Vector());
	}

	/**
	 * Keys 5 and 2 step through the twelve characters and wrap, so 11 goes to 0 and 0 goes to 11.
	 * Left soft key leaves selection and stops the thread.
	 */
	private final void handleCharacterKeys() { // state==1 选择角色
		switch (lastKey) {
			case -22 :
			case 22 : // 右软键：确认角色
				resetAnim();
				drawPending = true;
				needsRepaint = true;
				state = 3;
				break;

			case -21 :
			case 21 : // 左软键：退出
				resetAnim();
				characterImage = null;
				stopped = true;
				if (networked)
					midlet.resetMenuCanvas();
				break;

			case -5 :
			case 5 : // 下一个角色
				resetAnim();
				drawPending = true;
				if (characterIndex < 11)
					characterIndex = (characterIndex + 1) % 12;
				else
					characterIndex = 0;
				needsRepaint = true;
				break;

			case -2 :
			case 2 : // 上一个角色
				resetAnim();
				drawPending = true;
				if (characterIndex > 0)
					characterIndex = (characterIndex - 1) % 12;
				else
					characterIndex = 11;
				needsRepaint = true;
				break;

			default :
				break;
		}
		lastKey = 0;
	}

	/**
	 * Single play asks for a name next. Networked play stores the character, stops this thread and
	 * has the MIDlet start the match.
	 */
	private final void handleConfirmKeys() // state==3 确定开始
	{
		switch (lastKey) {
			case -22 :
			case 22 : // 右软键：新游戏需先命名，再开始
				if (!networked) {
					resetAnim();
					drawPending = true;
					midlet.commandsReady = false;
					midlet.showNameInput();
				} else {
					resetAnim();
					drawPending = false;
					state = 12;
					stopped = true;
					characterImage = null;
					thread = null;
					midlet.state = characterIndex;
					saveLevel();
					midlet.startGame();
				}
				break;
			case -21 :
			case 21 : // 左软键：回到角色选择
				resetAnim();
				drawPending = true;
				needsRepaint = true;
				state = 1;
				break;
			default :
				break;
		}
		lastKey = 0;
	}

	/**
	 * Takes the character under the cursor, one character of candidateValues[rowIndex] at
	 * charIndex, and checks it against the row. A miss ends any combo. The input is cleared either
	 * way, and the row is redrawn without a scroll.
	 */
	private void advanceTurn() {
		if (candidateValues.size() > 0) {
			currentSyllable = candidateValues.elementAt(rowIndex).toString().substring(charIndex, charIndex + 1);
			syllableMatched = checkAnswer(currentSyllable);
			pendingHit = syllableMatched;
			if (syllableMatched) {
				if (soundOn)
					startPlayer();
				needsBackground = true;
				fullRedraw = true;
			} else {
				inMatch = false;
				matchFirst = -1;
				matchLast = -1;
				matchStep = 0;
				pendingHit = false;
				if (soundOn)
					startPlayer();
			}
			if (candidates != null)
				candidates.removeAllElements();
			if (candidateValues != null)
				candidateValues.removeAllElements();
			if (pendingValues != null)
				pendingValues.removeAllElements();
			if (pendingCandidates != null)
				pendingCandidates.removeAllElements();
			stackDepth = 0;
			rowIndex = 0;
			charIndex = 0;
			needsHistory = true;
			needsInput = true;
			wordPending = false;
			needsOptions = true;
			return;
		}
		// With no input, confirm opens the pause menu, unless a row redraw is still pending.
		if (!needsHistory)
			state = 7;
		needsRepaint = true;
	}

	private final void handlePlayKeys() {
		switch (lastKey) {
			case -22 :
			case 22 : // 右软键：确定
				// Only a request is recorded here; the worker thread runs advanceTurn on its next
				// tick.
				pendingAdvance = true;
				break;

			case -21 :
			case 21 : // 左软键：回退一级输入，或进入菜单
				// Pops one input level. If the stacks are out of step, the catch clears all input
				// instead.
				if (stackDepth > 0) {
					try {
						candidateValues = (Vector) pendingValues.elementAt(stackDepth - 1);
						candidates = (Vector) pendingCandidates.elementAt(stackDepth - 1);
						pendingValues.removeElementAt(stackDepth - 1);
						pendingCandidates.removeElementAt(stackDepth - 1);
						stackDepth--;
						needsInput = true;
						needsOptions = true;
					} catch (Exception exception) {
						candidateValues.removeAllElements();
						candidates.removeAllElements();
						pendingValues.removeAllElements();
						pendingCandidates.removeAllElements();
						stackDepth = 0;
						needsInput = true;
						needsOptions = true;
					}
				} else if (!networked) {
					needsInput = false;
					if (!needsHistory)
						state = 7;
					needsRepaint = true;
				} else {
					pendingAdvance = true;
				}
				rowIndex = 0;
				charIndex = 0;
				break;

			case -6 :
			case 6 : // 下一行字
				if (candidateValues.size() > 0) {
					// Characters are shown seven per row. This moves down one row, or to the last
					// character when the next row is shorter. Example: length 16 gives lastRowStart = 14;
					// charIndex 3 goes to 10, and 10 goes to 15.
					int length = candidateValues.elementAt(rowIndex).toString().length();
					int lastRowStart = length - length % 7;
					if (charIndex < lastRowStart && length > 7) {
						needsInput = true;
						if (charIndex + 7 < length)
							charIndex += 7;
						else
							charIndex = length - 1;
					}
				}
				break;

			case -5 :
			case 5 : // 下一个字
				if (candidateValues.size() > 0 && charIndex < candidateValues.elementAt(rowIndex).toString().length() - 1) {
					charIndex++;
					needsInput = true;
				}
				break;

			case -2 :
			case 2 : // 上一个字
				if (charIndex > 0) {
					charIndex--;
					needsInput = true;
				}
				break;

			case -1 :
			case 1 : // 上一行字
				// Moves up one row of seven only when a row above exists: charIndex 10 goes to 3,
				// and 6 stays.
				if (charIndex > 6) {
					charIndex -= 7;
					needsInput = true;
				}
				break;

			case 35 : // # 切换攻击目标
				// Cycles the target through other players and skips this player. With four players
				// and self at 2, the targets run 0, 1, 3, 0.
				if (networked && match.playerCount > 2) {
					if (selectedSlot + 1 != match.selfIndex && selectedSlot + 1 <= match.playerCount - 1)
						selectedSlot++;
					else if (selectedSlot + 1 != match.selfIndex && selectedSlot + 1 > match.playerCount - 1) {
						if (match.selfIndex == 0)
							selectedSlot = 1;
						else
							selectedSlot = 0;
					} else if (selectedSlot + 1 == match.selfIndex) {
						if (selectedSlot + 2 <= match.playerCount - 1)
							selectedSlot += 2;
						else
							selectedSlot = 0;
					}
				}
				break;

			case 42 : // * 切换拼音候选
				// Wraps over every candidate and puts the cursor on the first character. drawInput
				// shows the candidates four per page.
				if (candidates.size() > 1) {
					rowIndex = (rowIndex + 1) % candidates.size();
					charIndex = 0;
					needsInput = true;
				}
				break;

			case 48 : // 0 投放炸弹
				if (networked) {
					needsRepaint = true;
					// Throwing a bomb needs one in stock and a chosen target. The bomb is counted
					// and the target appended to match.bombTargets.
					if (bombCount > 0 && selectedSlot > -1) {
						// Each queued target is presumably sent by the network side; bombsSent
						// counts how many were added.
						bombCount--;
						match.bombsSent++;
						match.bombTargets.append(selectedSlot);
					}
				}
				break;

			case 50 : // 2~9 数字键输入拼音
				// Codes 50 to 57 are the characters '2' to '9', passed on as digit values.
				buildCandidates(2);
				break;

			case 51 :
				buildCandidates(3);
				break;

			case 52 :
				buildCandidates(4);
				break;

			case 53 :
				buildCandidates(5);
				break;

			case 54 :
				buildCandidates(6);
				break;

			case 55 :
				buildCandidates(7);
				break;

			case 56 :
				buildCandidates(8);
				break;

			case 57 :
				buildCandidates(9);
				break;

			default :
				break;
		}
		lastKey = 0;
	}

	// 暂停菜单/排名菜单按键处理
	private final void handleMenuKeys() {
		// The pause menu has three items in single play and two in networked play. The same
		// lastKey is then passed on to the pause or score menu handler before being cleared.
		switch (lastKey) {
			case -6 :
			case 6 : // 下一项
				if (networked) {
					if (menuIndex < 1) {
						menuIndex++;
						needsRepaint = true;
					}
				} else if (menuIndex < 2) {
					menuIndex++;
					needsRepaint = true;
				}
				break;

			case -1 :
			case 1 : // 上一项
				if (menuIndex > 0) {
					menuIndex--;
					needsRepaint = true;
				}
				break;

			default :
				break;
		}
		if (state == 7)
			handlePauseMenu();
		else if (state == 14)
			handleScoreMenu();
		lastKey = 0;
	}

	private final void handlePauseMenu() {
		// Both the back key and the first item resume play. They force every band, the board and
		// the opponent to redraw, since the menu painted over them.
		if (lastKey != -22 && lastKey != 22) {
			if (lastKey == -21 || lastKey == 21) { // 返回
				lastOpponentScore = -1;
				state = 6;
				needsInput = true;
				needsOptions = true;
				needsBar = true;
				needsHistory = true;
				needsBackground = true;
				wordPending = false;
				fullRedraw = true;
				needsRepaint = true;
			}
		} else if (menuIndex == 0) { // 回到游戏
			lastOpponentScore = -1;
			state = 6;
			needsInput = true;
			needsOptions = true;
			needsBar = true;
			needsHistory = true;
			needsBackground = true;
			wordPending = false;
			fullRedraw = true;
			needsRepaint = true;
		} else if (menuIndex == 1) {
			// Networked quit goes to state 13, where run() frees resources and returns to the main
			// menu. Single play sets the save flag, writes the save, then stops.
			if (networked) {
				state = 13;
			} else { // 保存游戏
				midlet.writeSaveFlag(true);
				saveGame();
				state = 12;
				releaseResources();
				stopped = true;
			}
		} else if (menuIndex == 2) { // 退出
			releaseResources();
			stopped = true;
		}
		lastKey = 0;
	}

	/**
	 * The right soft key goes on to the next stage, with the theme cycling 0, 1, 2, 0. After stage
	 * 12, and for the left soft key, the ranking list is shown instead.
	 */
	private void handleVictoryKeys() { // state==10 过关画面
		if (lastKey != -21 && lastKey != 21) {
			if (lastKey == -22 || lastKey == 22) {
				resetAnim();
				drawPending = true;
				// Going on only sets the next stage and intro. needsInit makes the loading states
				// build the next round.
				if (stage >= 12) {
					state = 15;
					nextState = 5;
				} else {
					if (theme >= 0 && theme < 2)
						theme++;
					else if (theme == 2)
						theme = 0;
					lastOpponentScore = -1;
					matchIndex = -1;
					state = 4;
					needsInit = true;
					stage++;
				}
			}
		} else { // 查看排行榜
			resetAnim();
			drawPending = false;
			state = 15;
			nextState = 5;
		}
		needsRepaint = true;
		lastKey = 0;
	}

	private final void handleScoreMenu() {
		if (lastKey == -22 || lastKey == 22) {
			if (menuIndex == 0) {
				// The rankings are read once, through state 15, so "加载中..." shows while the worker
				// reads the store. Later visits reuse rankingData.
				if (rankingData == null) {
					state = 15;
					nextState = 5;
					rankingData = loadDefaultScores();
				} else
					state = 5;
				needsRepaint = true;
			} else if (menuIndex == 1) { // 保存并退出
				midlet.writeSaveFlag(true);
				saveGame();
				state = 12;
				stopped = true;
			} else if (menuIndex == 2) { // 退出
				stopped = true;
			}
		}
		if (lastKey == -21 || lastKey == 21) {
			if (rankingData == null) {
				state = 15;
				nextState = 5;
				rankingData = loadDefaultScores();
			} else
				state = 5;
			needsRepaint = true;
		}
	}

	/**
	 * Up and down page through stages 0 to 11. Before the last stage, the right soft key returns
	 * to the result screen the race ended on, and the left soft key leaves. After the last stage
	 * both start a new game.
	 */
	private final void handleRankingKeys() { // state==5 排行榜
		if (lastKey != -1 && lastKey != 1) {
			if (lastKey != -6 && lastKey != 6) {
				if (lastKey != -22 && lastKey != 22) {
					if (lastKey == -21 || lastKey == 21) {
						if (stage < 12) {
							midlet.resetMenuCanvas();
							state = 12;
							releaseResources();
							stopped = true;
						} else {
							if (characterImage != null)
								characterImage = null;
							midlet.startNewGame();
						}
					}
				} else {
					if (stage < 12) {
						if (won) {
							state = 10;
							nextState = 12;
						} else {
							state = 8;
							nextState = 12;
						}
					} else { // 已通关
						if (characterImage != null)
							characterImage = null;
						midlet.startNewGame();
					}
					needsRepaint = true;
				}
			} else {
				if (levelPage < 11) // 向下翻页
					levelPage++;
				needsRepaint = true;
			}
		} else {
			if (levelPage > 0) // 向上翻页
				levelPage--;
			needsRepaint = true;
		}
		lastKey = 0;
	}

	private void handleAdKeys() { // 浏览确认
		switch (lastKey) {
			case -22 :
			case 22 : // open wap page
				try {
					// Asks the platform to open advertUrl. An exception is printed and the screen
					// stays.
					midlet.platformRequest(advertUrl);
				} catch (Exception ra) {
					ra.printStackTrace();
				}
				break;
			case -21 :
			case 21 :
				showWaiting = true;
				state = 24;
				advertAction = 10;
				break;
			default :
				break;
		}
		lastKey = 0;
		repaint();
	}

	private final void handleHighScoreKeys() { // 最高分：确定开始联网或者返回
		switch (lastKey) {
			case -22 :
			case 22 :
				// A fresh network thread is made for each upload. The worker's state 24 starts it
				// with action 9.
				midlet.network = new NetworkThread(midlet);
				showWaiting = true;
				state = 24;
				advertAction = 9;
				break;
			case -21 :
			case 21 :
				state = 10;
				nextState = 12;
				needsRepaint = true;
				break;
			default :
				break;
		}
		lastKey = 0;
		repaint();
	}

	/**
	 * Both soft keys return to the victory screen; other keys do nothing.
	 */
	private final void handleResultKeys() { // state==18
		if (lastKey != -22 && lastKey != 22) {
			if (lastKey == -21 || lastKey == 21) {
				state = 10;
				nextState = 12;
				needsRepaint = true;
			}
			return;
		}
		state = 10;
		nextState = 12;
		needsRepaint = true;
	}

	// 局末结果页(state==8)按键处理
	private final void handleGameOverKeys() {
		// The networked result screen does nothing until match.resultReady is set.
		if (networked) {
			if (lastKey == -22 || lastKey == 22 || lastKey == -21 || lastKey == 21) {
				resetAnim();
				drawPending = false;
				if (match.resultReady) {
					state = 12;
					midlet.network.state = 12;
					stopped = true;
					releaseResources();
					midlet.showPlayScreen();
				}
			}
		} else {
			// A retry keeps stage and theme, clears the timer and input depth, and reloads the
			// round through the intro.
			if (lastKey == -22 || lastKey == 22) { // 重新开始
				elapsedSeconds = 0;
				stageStartTime = 0L;
				elapsedBase = 0;
				stackDepth = 0;
				lastOpponentScore = -1;
				matchIndex = -1;
				state = 4;
				needsInit = true;
				needsRepaint = true;
			}
			if (lastKey == -21 || lastKey == 21) { // 查看排名
				state = 15;
				nextState = 5;
				needsRepaint = true;
			}
		}
		lastKey = 0;
	}

	/**
	 * Save layout of rsSaveGame, one encoded string per record: 1 stage, 2 playerScore, 3
	 * opponentScore, 4 stageValue, 5 elapsedSeconds, 6 theme, 7 characterIndex, 8 to 15 the row
	 * padded with "0", 16 to 27 randomNumbers, 28 progress, 29 streak, 30 hitFlag, 31 state, 32
	 * screenKind, 33 saveText. The first save adds 33 records in this order so ids 1 to 33 line
	 * up; later saves overwrite them by id.
	 */
	public final void saveGame() {
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("rsSaveGame", true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, Codec.encode(String.valueOf(this.stage)), 0, Codec
						.encode(String.valueOf(stage)).length);
				recordStore.setRecord(2, Codec.encode(String.valueOf(this.playerScore)), 0,
						Codec.encode(String.valueOf(playerScore)).length);
				recordStore.setRecord(3, Codec.encode(String.valueOf(this.opponentScore)), 0,
						Codec.encode(String.valueOf(opponentScore)).length);
				recordStore.setRecord(4, Codec.encode(String.valueOf(this.stageValue)), 0, Codec
						.encode(String.valueOf(stageValue)).length);
				recordStore.setRecord(5, Codec.encode(String.valueOf(this.elapsedSeconds)), 0,
						Codec.encode(String.valueOf(elapsedSeconds)).length);
				recordStore.setRecord(6, Codec.encode(String.valueOf(this.theme)), 0, Codec
						.encode(String.valueOf(theme)).length);
				recordStore.setRecord(7, Codec.encode(String.valueOf(this.characterIndex)), 0, Codec
						.encode(String.valueOf(characterIndex)).length);

				// The row holds at most eight cells, so it fits ids 8 to 15.
				for (int i = 0; i < wordHistory.size(); i++) {
					String word = wordHistory.elementAt(i).toString();
					recordStore.setRecord(i + 8, Codec.encode(word), 0, Codec.encode(word).length);
				}

				// Padding keeps every later id fixed: a row of 5 fills ids 13 to 15 with "0".
				for (int i = 8 + wordHistory.size(); i <= 15; i++) {
					recordStore.setRecord(i, Codec.encode("0"), 0, Codec.encode("0").length);
				}

				for (int i = 16; i <= 27; i++) {
					recordStore.setRecord(i, Codec.encode(String.valueOf(randomNumbers[i - 16])), 0,
							Codec.encode(String.valueOf(randomNumbers[i - 16])).length);
				}

				recordStore.setRecord(28, Codec.encode(String.valueOf(this.progress)), 0, Codec
						.encode(String.valueOf(progress)).length);
				recordStore.setRecord(29, Codec.encode(String.valueOf(this.streak)), 0, Codec
						.encode(String.valueOf(streak)).length);
				recordStore.setRecord(30, Codec.encode(String.valueOf(this.hitFlag)), 0, Codec
						.encode(String.valueOf(hitFlag)).length);
				recordStore.setRecord(31, Codec.encode(String.valueOf(this.state)), 0, String.valueOf(
						state).length());
				recordStore.setRecord(32, Codec.encode(String.valueOf(this.screenKind)), 0,
						String.valueOf(screenKind).length());
				recordStore.setRecord(33, Codec.encode(saveText), 0, Codec.encode(saveText).length);
			} else {
				recordStore.addRecord(Codec.encode(String.valueOf(stage)), 0, Codec
						.encode(String.valueOf(stage)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(playerScore)), 0, Codec
						.encode(String.valueOf(playerScore)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(opponentScore)), 0, Codec
						.encode(String.valueOf(opponentScore)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(stageValue)), 0, Codec
						.encode(String.valueOf(stageValue)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(elapsedSeconds)), 0, Codec
						.encode(String.valueOf(elapsedSeconds)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(theme)), 0, Codec
						.encode(String.valueOf(theme)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(characterIndex)), 0, Codec
						.encode(String.valueOf(characterIndex)).length);

				for (int i = 0; i < wordHistory.size(); i++) {
					String word = wordHistory.elementAt(i).toString();
					recordStore.addRecord(Codec.encode(word), 0, Codec.encode(word).length);
				}

				for (int i = 8 + wordHistory.size(); i <= 15; i++) {
					recordStore.addRecord(Codec.encode("0"), 0, Codec.encode("0").length);
				}

				for (int i = 16; i <= 27; i++) {
					recordStore.addRecord(Codec.encode(String.valueOf(randomNumbers[i - 16])), 0,
							Codec.encode(String.valueOf(randomNumbers[i - 16])).length);
				}

				recordStore.addRecord(Codec.encode(String.valueOf(progress)), 0, Codec
						.encode(String.valueOf(progress)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(streak)), 0, Codec
						.encode(String.valueOf(streak)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(hitFlag)), 0, Codec
						.encode(String.valueOf(hitFlag)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(state)), 0, Codec
						.encode(String.valueOf(state)).length);
				recordStore.addRecord(Codec.encode(String.valueOf(screenKind)), 0, String.valueOf(
						screenKind).length());
				recordStore.addRecord(Codec.encode(saveText), 0, Codec.encode(saveText).length);
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Refills the row from ids 8 to 15, skipping "0" padding, then restores the seal counters. Any
	 * failure stops the restore at that point.
	 */
	public final void loadHistory() {
		RecordStore recordstore;
		try {
			recordstore = RecordStore.openRecordStore("rsSaveGame", true);

			for (int i = 8; i <= 15; i++) {
				String record = Codec.decode(recordstore.getRecord(i), 0, recordstore
						.getRecord(i).length);
				if (record.compareTo("0") != 0)
					wordHistory.addElement(record);
			}

			progress = Integer.parseInt(Codec.decode(recordstore.getRecord(28), 0, recordstore
					.getRecord(28).length));

			streak = Integer.parseInt(Codec.decode(recordstore.getRecord(29), 0, recordstore
					.getRecord(29).length));

			hitFlag = Integer.parseInt(Codec.decode(recordstore.getRecord(30), 0, recordstore
					.getRecord(30).length));

			recordstore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Restores the fields saveGame wrote, apart from the row and the seal counters, which
	 * loadHistory brings back once loading is done. A failure part way leaves the remaining fields
	 * unchanged.
	 */
	public final void loadGame() {
		RecordStore recordstore;
		try {
			recordstore = RecordStore.openRecordStore("rsSaveGame", true);
			stage = Integer.parseInt(Codec.decode(recordstore.getRecord(1), 0, recordstore
					.getRecord(1).length));

			playerScore = Integer.parseInt(Codec.decode(recordstore.getRecord(2), 0, recordstore
					.getRecord(2).length));
			opponentScore = Integer.parseInt(Codec.decode(recordstore.getRecord(3), 0, recordstore
					.getRecord(3).length));

			stageValue = Integer.parseInt(Codec.decode(recordstore.getRecord(4), 0, recordstore
					.getRecord(4).length));

			elapsedSeconds = Integer.parseInt(Codec.decode(recordstore.getRecord(5), 0, recordstore
					.getRecord(5).length));

			theme = Integer.parseInt(Codec.decode(recordstore.getRecord(6), 0, recordstore
					.getRecord(6).length));

			characterIndex = Integer.parseInt(Codec.decode(recordstore.getRecord(7), 0, recordstore
					.getRecord(7).length));
			for (int i = 16; i <= 27; i++) {
				randomNumbers[i - 16] = Integer.parseInt(Codec.decode(recordstore.getRecord(i), 0,
						recordstore.getRecord(i).length));
			}
			// The saved state decides where resumeGame sends play.
			state = (short) Integer.parseInt(Codec.decode(recordstore.getRecord(31), 0, recordstore
					.getRecord(31).length));

			screenKind = Integer.parseInt(Codec.decode(recordstore.getRecord(32), 0, recordstore
					.getRecord(32).length));

			saveText = Codec.decode(recordstore.getRecord(33), 0, recordstore
					.getRecord(33).length);

			recordstore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Scans the whole row for the string. A hit scores only when its index is at or past progress
	 * / 3, which is the first cell that is not sealed. With progress 6, a match at index 1 is
	 * rejected and also ends the combo. In networked play the new score is published as this
	 * player's position.
	 */
	public final boolean checkAnswer(String string) { // 在历史字列中查找输入的字
		boolean flag = false;
		for (int i = 0; i < wordHistory.size(); i++) {
			if (wordHistory.elementAt(i).toString().compareTo(string) == 0) {
				matchIndex = i;
				// A combo's first cell is set only when no combo is open, so later hits keep the
				// same start.
				if (!inMatch && matchFirst == -1)
					matchFirst = i;
				matchLast = i;
				inMatch = true;
				flag = true;
				if (matchIndex >= progress / 3) {
					playerScore += stepValue;
					if (networked)
						match.positions[match.selfIndex] = playerScore;
					if (hitFlag == 1)
						streak++;
				} else {
					flag = false;
					inMatch = false;
					matchFirst = -1;
					matchStep = 0;
				}
			}
		}
		return flag;
	}

	/**
	 * For character index 0 to 11, sets the zodiac label and where that character's cell sits in
	 * its portrait strip: portraitOffsetX is the strip offset and portraitWidth the cell width, 45
	 * for indices 4 and 5 and 21 for the others.
	 */
	private void setCharacter(int index) {
		switch (index) {
			case 0:
				currentSyllable = "子";
				portraitOffsetX = 0;
				portraitWidth = 21;
				break;
			case 1:
				currentSyllable = "丑";
				portraitOffsetX = 63;
				portraitWidth = 21;
				break;
			case 2:
				currentSyllable = "寅";
				portraitOffsetX = 126;
				portraitWidth = 21;
				break;
			case 3:
				currentSyllable = "卯";
				portraitOffsetX = 189;
				portraitWidth = 21;
				break;
			case 4:
				currentSyllable = "辰";
				portraitOffsetX = 0;
				portraitWidth = 45;
				break;
			case 5:
				currentSyllable = "巳";
				portraitOffsetX = 91;
				portraitWidth = 45;
				break;
			case 6:
				currentSyllable = "午";
				portraitOffsetX = 252;
				portraitWidth = 21;
				break;
			case 7:
				currentSyllable = "未";
				portraitOffsetX = 0;
				portraitWidth = 21;
				break;
			case 8:
				currentSyllable = "申";
				portraitOffsetX = 63;
				portraitWidth = 21;
				break;
			case 9:
				currentSyllable = "酉";
				portraitOffsetX = 126;
				portraitWidth = 21;
				break;
			case 10:
				currentSyllable = "戌";
				portraitOffsetX = 189;
				portraitWidth = 21;
				break;
			case 11:
				currentSyllable = "亥";
				portraitOffsetX = 252;
				portraitWidth = 21;
				break;
			default:
				break;
		}
	}

	public final void loadNumberImages() {
		System.gc();
		if (networked) {
			numberImages = new Image[11];
			// Cell i is the 3x5 cut at x = 3i of numbers.png.
			for (int i = 0; i < 11; i++)
				numberImages[i] = Codec.loadImagePart("/numbers.png", i * 3, 0, 3, 5);
		}
	}

	/**
	 * The first switch takes the stage number (1 to 12) and sets points per hit. The second takes
	 * the theme (0 to 2) and sets colours and the distance unit drawn during loading. Values
	 * outside these ranges leave the fields as they were.
	 */
	private void setStage(int index, int level) {
		try {
			switch (level) {
				case 1:
					stepValue = 5;
					break;
				case 2:
					stepValue = 4;
					break;
				case 3:
					stepValue = 3;
					break;
				case 4:
					stepValue = 4;
					break;
				case 5:
					stepValue = 3;
					break;
				case 6:
					stepValue = 2;
					break;
				case 7:
					stepValue = 3;
					break;
				case 8:
					stepValue = 2;
					break;
				case 9:
					stepValue = 2;
					break;
				case 10:
					stepValue = 3;
					break;
				case 11:
					stepValue = 2;
					break;
				case 12:
					stepValue = 1;
					break;
				default:
					break;
			}

			switch (index) {
				case 0: // 草地
					colors[0] = 0xA9E3FB;
					colors[1] = 0x659BB1;
					colors[2] = COL;
					stageName = " 米草地";
					break;
				case 1: // 沙漠
					colors[0] = 0xFCDC88;
					colors[1] = 0xE1AF49;
					colors[2] = 0xD5490E;
					stageName = " 米沙漠";
					break;
				case 2: // 雪地
					colors[0] = 0xCACACA;
					colors[1] = 0x909090;
					colors[2] = 0x3919A1;
					stageName = " 米雪地";
					break;
				default:
					break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The saveInfo store holds the chosen character in record 1. It is added the first time and
	 * overwritten after that.
	 */
	public final void saveLevel() {
		RecordStore recordstore;
		try {
			recordstore = RecordStore.openRecordStore("saveInfo", true);
			if (recordstore.getNumRecords() <= 0)
				recordstore.addRecord(Codec.encode(String.valueOf(this.characterIndex)), 0, Codec
						.encode(String.valueOf(characterIndex)).length);
			else
				recordstore.setRecord(1, Codec.encode(String.valueOf(this.characterIndex)), 0, Codec
						.encode(String.valueOf(characterIndex)).length);
			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	public final void loadLevel() {
		RecordStore recordstore;
		try {
			recordstore = RecordStore.openRecordStore("saveInfo", true);
			characterIndex = Integer.parseInt(Codec.decode(recordstore.getRecord(1), 0, recordstore
					.getRecord(1).length));
			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	// ---- rankings: 每关 6 条记录(时间/姓名 x3) ----

	public final String[] loadScores() {
		// ScoreRecode holds 72 records, six per stage (time, name three times), so stage s uses
		// ids 6s - 5 to 6s; stage 2 reads ids 7 to 12. An empty store is first seeded with 36
		// "500"/"someone" pairs, and the stage-1 records are returned.
		String as[] = new String[6];
		int n = 0;
		String seeds[] = new String[72];
		try {
			RecordStore recordstore = RecordStore.openRecordStore("ScoreRecode", true);
			if (recordstore.getNumRecords() <= 0) {
				for (int i = 0; i < 71; i += 2) {
					seeds[i] = "500";
					seeds[i + 1] = "someone";
					recordstore.addRecord(Codec.encode(seeds[i]), 0, Codec.encode(seeds[i]).length);
					recordstore.addRecord(Codec.encode(seeds[i + 1]), 0, Codec.encode(seeds[i + 1]).length);
				}

				for (int j = 1; j < 6; j += 2) {
					as[n] = Codec.decode(recordstore.getRecord(j), 0, recordstore.getRecord(j).length);
					as[n + 1] = Codec.decode(recordstore.getRecord(j + 1), 0, recordstore
							.getRecord(j + 1).length);
					n += 2;
				}

			} else {
				int l = stage * 6 - 5;
				for (int k = 0; l < stage * 6;) {
					as[k] = Codec.decode(recordstore.getRecord(l), 0, recordstore.getRecord(l).length);
					as[k + 1] = Codec.decode(recordstore.getRecord(l + 1), 0, recordstore
							.getRecord(l + 1).length);
					l += 2;
					k += 2;
				}
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
		return as;
	}

	/**
	 * Returns all 72 ranking strings in id order, so stage p's entries start at index 6p. An empty
	 * store is seeded with "0"/"无" entries, which count as empty places.
	 */
	public final String[] loadDefaultScores() {
		String as[] = new String[72];
		try {
			RecordStore recordstore = RecordStore.openRecordStore("ScoreRecode", true);
			if (recordstore.getNumRecords() <= 0) {
				for (int i = 0; i < 72; i += 6) {
					as[i] = "0";
					as[i + 1] = "无";
					as[i + 2] = "0";
					as[i + 3] = "无";
					as[i + 4] = "0";
					as[i + 5] = "无";
					recordstore.addRecord(Codec.encode(as[i]), 0, Codec.encode(as[i]).length);
					recordstore.addRecord(Codec.encode(as[i + 1]), 0, Codec.encode(as[i + 1]).length);
					recordstore.addRecord(Codec.encode(as[i + 2]), 0, Codec.encode(as[i + 2]).length);
					recordstore.addRecord(Codec.encode(as[i + 3]), 0, Codec.encode(as[i + 3]).length);
					recordstore.addRecord(Codec.encode(as[i + 4]), 0, Codec.encode(as[i + 4]).length);
					recordstore.addRecord(Codec.encode(as[i + 5]), 0, Codec.encode(as[i + 5]).length);
				}
				recordstore.closeRecordStore();
			} else {
				for (int j = 1; j <= 72; j++)
					as[j - 1] = Codec.decode(recordstore.getRecord(j), 0, recordstore.getRecord(j).length);

				recordstore.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return as;
	}

	/**
	 * Overwrites one existing ranking record by id. Failures, such as an id that does not exist
	 * yet, are swallowed.
	 */
	private final void writeRecord(int index, byte data[]) {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("ScoreRecode", true);

			if (recordstore != null)
				recordstore.setRecord(index, data, 0, data.length);

			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Shorter times rank higher, and a tie does not place. A time of "0" is an empty place (the
	 * seed of a new store), which any win takes. Entries below the new place move down
	 * one. For a first place at stage 2, old ids 7 to 10 are copied to 9 to 12. recordSlots
	 * receives the (record id, seconds) pair that saveRecords writes along with the name. Only a
	 * first place sets newRecord.
	 */
	private void updateRanking() {
		try {
			String as[] = loadScores();
			if (recordSlots.size() > 0)
				recordSlots.removeAllElements();
			if (elapsedSeconds < Integer.parseInt(as[0]) || as[0].equals("0")) {
				writeRecord(6 * stage, Codec.encode(as[3]));
				writeRecord(6 * stage - 1, Codec.encode(as[2]));
				writeRecord(6 * stage - 2, Codec.encode(as[1]));
				writeRecord(6 * stage - 3, Codec.encode(as[0]));
				recordSlots.addElement(String.valueOf(6 * stage - 5));
				recordSlots.addElement(String.valueOf(elapsedSeconds));
				rank = 1;
				newRecord = true;
			} else if (elapsedSeconds < Integer.parseInt(as[2]) || as[2].equals("0")) {
				writeRecord(6 * stage, Codec.encode(as[3]));
				writeRecord(6 * stage - 1, Codec.encode(as[2]));
				recordSlots.addElement(String.valueOf(6 * stage - 3));
				recordSlots.addElement(String.valueOf(elapsedSeconds));
				rank = 2;
			} else if (elapsedSeconds < Integer.parseInt(as[4]) || as[4].equals("0")) {
				// Third place moves nothing, because the old third entry is simply overwritten by
				// saveRecords.
				recordSlots.addElement(String.valueOf(6 * stage - 1));
				recordSlots.addElement(String.valueOf(elapsedSeconds));
				rank = 3;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * For each prepared pair, the time goes to record id j and the player's name, encoded, to id j
	 * + 1.
	 */
	public final void saveRecords(String string) {
		for (int i = 0; i < recordSlots.size(); i += 2) {
			int j = Integer.parseInt(recordSlots.elementAt(i).toString());
			writeRecord(j, String.valueOf(recordSlots.elementAt(i + 1))
					.getBytes());
			writeRecord(j + 1, Codec.encode(string));
		}
	}

	/**
	 * Blank input panel: a coloured band, a framed white field and "选项" labels on both soft keys.
	 */
	public final void drawOptions(Graphics g) {
		g.setColor(colors[0]);
		g.fillRect(0, 135, 176, 69);
		g.setColor(0x000000);
		g.drawRect(10, 155, 156, 28);
		g.setColor(0xFFFFFF);
		g.fillRect(11, 156, 155, 27);
		drawSoftKeys(g, "选项", "选项", 0xFFFFFF, COL);
	}

	/**
	 * The top line shows the pinyin candidates four per page with the current one highlighted.
	 * Below it, the current candidate's characters are shown seven per row with the cursor
	 * highlighted. Arrows are clipped parts of blueImage.
	 */
	public final void drawInput(Graphics g) { // 拼音候选行 + 汉字选择区
		g.setClip(0, 135, 176, 69);
		int optionCount = 0;
		// A lone "" entry is the start value from buildCandidates, not a real option, so it counts
		// as zero options.
		if (candidates.size() > 0) {
			if (candidates.elementAt(0).toString().compareTo("") == 0)
				optionCount = 0;
			else
				optionCount = candidates.size();
		}
		if (optionCount == 0 && needsOptions) {
			drawOptions(g);
			return;
		}
		if (optionCount > 0) {
			g.setClip(0, 135, 176, 69);
			String drawn = "";
			g.setColor(colors[0]);
			g.fillRect(10, 135, 161, 20);
			if (optionCount > 1) {
				g.setClip(6, 139, 5, 7);
				g.drawImage(blueImage, 6, 139, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			} else {
				g.setColor(colors[0]);
				g.fillRect(6, 139, 5, 7);
			}
			// The page is the group of four that holds rowIndex. rowIndex 5 gives selected 1, a
			// page starting at 4, and an end of min(8, option count).
			int selected = rowIndex % 4;
			int first = rowIndex - selected;
			int end = first + 4 < optionCount ? first + 4 : optionCount;
			String shown[] = new String[end - first];
			int x = 0;
			for (int i = 0; i < end - first; i++) {
				shown[i] = candidates.elementAt(first + i).toString();
				// Each candidate starts after the combined width of the earlier ones plus 6 px for
				// each gap.
				x = 22 + smallFont.stringWidth(drawn) + i * 6;
				if (i == selected) {
					g.setColor(COL);
					g.fillRect(x - 1, 136, smallFont.stringWidth(shown[i]) + 1, smallFont.getHeight());
					g.setColor(0xFFFFFF);
					g.drawString(shown[i], x, 136, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(0);
					g.drawString(shown[i], x, 136, Graphics.LEFT | Graphics.TOP);
				}
				drawn = (new StringBuffer()).append(drawn).append(shown[i]).toString();
			}

			if (optionCount > 4) {
				g.setClip(x + smallFont.stringWidth(shown[end - first - 1]) + 2, 140, 3, 5);
				g.drawImage(blueImage, x + smallFont.stringWidth(shown[end - first - 1]) - 3, 140, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			} else {
				g.setColor(colors[0]);
				g.fillRect(x + smallFont.stringWidth(shown[end - first - 1]) + 1, 140, 5, 7);
			}

			g.setColor(0xFFFFFF);
			g.fillRect(11, 156, 155, 27);
			g.setColor(0);

			int length = candidateValues.elementAt(rowIndex).toString().length();
			if (charIndex > 0) {
				g.setClip(11, 165, 3, 5);
				g.drawImage(blueImage, -7, 165, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			}
			if (length > 1 && charIndex < length - 1) {
				g.setClip(156, 165, 3, 5);
				g.drawImage(blueImage, 151, 165, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			}
			// The down arrow shows when a later row exists, and the up arrow when the cursor is
			// past the first row.
			if (length > 7 && charIndex < length - length % 7) {
				g.setClip(158, 170, 5, 3);
				g.drawImage(blueImage, 150, 170, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			}
			if (length > 7 && charIndex > 6) {
				g.setClip(158, 160, 5, 6);
				g.drawImage(blueImage, 145, 160, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			}
			// Only the cursor's row of seven is drawn: charIndex 9 gives column 2 and characters 7
			// up to min(14, length).
			int column = charIndex % 7;
			int rowStart = charIndex - column;
			int rowEnd = charIndex - column + 7 < candidateValues.elementAt(rowIndex).toString().length()
					? charIndex - column + 7
					: candidateValues.elementAt(rowIndex).toString().length();
			char rowChars[] = candidateValues.elementAt(rowIndex).toString().substring(rowStart, rowEnd).toCharArray();
			int charX = 20;
			for (int i = 0; i < rowChars.length; i++) {
				if (i == column) {
					g.setColor(COL);
					g.fillRect(charX - 1, 160, largeFont.charWidth(rowChars[i]) + 1, largeFont
							.getHeight() + 2);
					g.setColor(0xFFFFFF);
					g.setFont(largeFont);
					g.drawChar(rowChars[i], charX, 160, Graphics.LEFT | Graphics.TOP);
					g.setFont(smallFont);
				} else {
					g.setColor(0);
					g.setFont(largeFont);
					g.drawChar(rowChars[i], charX, 160, Graphics.LEFT | Graphics.TOP);
					g.setFont(smallFont);
				}
				charX += largeFont.charWidth(rowChars[i]) + 2;
			}
			drawSoftKeys(g, "返回", "确定", 0xFFFFFF, COL);
		}
	}

	/**
	 * Each player (0 to 3) has a lane with its own color, bar start and time position. Times are
	 * drawn as mm:ss from match.times, so 125 s gives 0, 2, separator, 0, 5. The running frame
	 * is used only while the position differs from the last paint.
	 */
	public final void drawScoreboard(Graphics g) {
		int laneX = 0;
		int laneY = 0;
		int timeX = 0;
		for (int i = 0; i < match.playerCount; i++) {
			switch (i) {
				case 0 :
					laneX = 28;
					laneY = 7;
					timeX = 3;
					g.setColor(0xF481FF);
					g.drawLine(28, 38, 28 + 12, 38);
					drawBar(g, 40, match.positions[i], 38, 0xF481FF);
					break;
				case 1 :
					laneX = 20;
					laneY = 24;
					timeX = 47;
					g.setColor(0xff);
					g.drawLine(20, 54, 20 + 12, 54);
					drawBar(g, 32, match.positions[i], 54, 0xff);
					break;
				case 2 :
					laneX = 12;
					laneY = 41;
					timeX = 91;
					g.setColor(0xff0000);
					g.drawLine(12, 71, 12 + 12, 71);
					drawBar(g, 24, match.positions[i], 71, 0xff0000);
					break;
				case 3 :
					laneX = 4;
					laneY = 58;
					timeX = 135;
					g.setColor(0xffff00);
					g.drawLine(4, 87, 4 + 12, 87);
					drawBar(g, 16, match.positions[i], 87, 0xffff00);
					break;
				default :
					break;
			}
			// Each lane's time comes from match.times, which drawTimer fills in for this player.
			int time = match.times[i];
			g.drawImage(numberImages[i + 1], timeX, 103, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numberImages[time / 60 / 10], timeX + 17, 103, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numberImages[time / 60 % 10], timeX + 21, 103, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numberImages[10], timeX + 25, 103, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numberImages[time % 60 / 10], timeX + 29, 103, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numberImages[time % 60 % 10], timeX + 33, 103, Graphics.TOP | Graphics.LEFT);
			// A racer whose position changed since the last paint is drawn with the running frame;
			// otherwise its still frame is shown. lastPositions is then updated for the next
			// paint.
			if (match.positions[i] != match.lastPositions[i])
				drawCharacterFrame(g, Integer.parseInt(match.characterIds[i]), characterImage, match.positions[i] + laneX, laneY, playerFrame, 24);
			else
				drawCharacter(g, Integer.parseInt(match.characterIds[i]), opponentImage, match.positions[i] + laneX, laneY);
			match.lastPositions[i] = match.positions[i];
		}
	}

	// 底部计时显示(分:秒)
	public final void drawTimer(Graphics g) {
		// elapsedSeconds is recomputed here from stageStartTime plus the base carried over from a
		// pause or a save; 65 s shows "01:05". Networked play also publishes it in match.times.
		g.setClip(0, 188, 176, 16);
		StringBuffer timeBuf = new StringBuffer();
		elapsedSeconds = (int) (System.currentTimeMillis() - stageStartTime) / 1000 + elapsedBase;
		int minutes = elapsedSeconds / 60;
		int seconds = elapsedSeconds % 60;
		if (elapsedSeconds == 0)
			timeBuf.append("00:00");
		else
			timeBuf.append(minutes / 10).append(minutes % 10).append(":").append(seconds / 10).append(seconds % 10);
		g.setColor(colors[0]);
		g.fillRect(68, 188, 40, 20);
		g.setColor(0, 0, 0);
		g.drawString(timeBuf.toString(), 88, 188, Graphics.HCENTER | Graphics.TOP);
		if (networked)
			match.times[match.selfIndex] = elapsedSeconds;
	}

	public final void drawStageIntro(Graphics g) {
		drawBackground(g);
		// A resumed game keeps the saved opponent rather than the one picked for this stage.
		if (!networked && !resuming)
			stageValue = randomNumbers[stage - 1];
		characterImage = selectPortrait(characterIndex, characterImage);
		// setCharacter is called before each portrait so the clip window and offset fit that
		// character's cell in its strip.
		setCharacter(characterIndex);
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		if (!networked) {
			g.drawString(currentSyllable, 40, 79, Graphics.LEFT | Graphics.TOP);
			// The clip window shows one cell of the strip: the strip is shifted left by
			// portraitOffsetX so that cell lines up under the window.
			g.setClip(35 - portraitWidth / 2, 40, portraitWidth, 30);
			g.drawImage(characterImage, 35 - portraitWidth / 2 - portraitOffsetX, 40, Graphics.LEFT | Graphics.TOP);
			opponentImage = selectPortrait(stageValue, opponentImage);
			setCharacter(stageValue);
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawString(currentSyllable, 88, 112, Graphics.LEFT | Graphics.TOP);
			g.drawString("VS", 61, 97, Graphics.LEFT | Graphics.TOP);
			g.drawString((new StringBuffer()).append("第 ").append(stage).append(" 关").toString(), 93, 21, Graphics.LEFT | Graphics.TOP);
			g.setClip(120 - portraitWidth / 2, 105, portraitWidth, 30);
			g.drawImage(opponentImage, 120 - portraitWidth / 2 - portraitOffsetX, 105, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, getWidth(), getHeight());
			return;
		}
		// Networked play shows a tip instead of the matchup.
		g.drawString("小提示", 88, 24, Graphics.HCENTER | Graphics.TOP);
		g.drawString("进入连消状态把标记", 88, 44, Graphics.HCENTER | Graphics.TOP);
		g.drawString("为红色的汉字从右向", 88, 64, Graphics.HCENTER | Graphics.TOP);
		g.drawString("左按顺序依次消除，", 88, 84, Graphics.HCENTER | Graphics.TOP);
		g.drawString("就能得到炸弹", 88, 104, Graphics.HCENTER | Graphics.TOP);
	}

	public final void drawSelect(Graphics g) {
		drawBackground(g);
		// The frame number runs 1, 2, 3, 0 and repeats; drawCharacterFrame shows frame 3 as frame
		// 1.
		frameIndex++;
		frameTick++;
		if (frameTick > 3) {
			frameTick = 0;
			frameIndex = 0;
		}
		drawCharacterFrame(g, characterIndex, characterImage, 77, 88, frameIndex, 12);
		g.setClip(0, 0, 176, 204);
		switch (state) {
			case 1 : // 选择角色
				g.setClip(29, 95, 17, 15);
				g.drawImage(midlet.redImage, 29, 95, Graphics.TOP | Graphics.LEFT);
				g.setClip(128, 95, 17, 15);
				g.drawImage(midlet.redImage, 111, 95, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				g.setColor(0xFFFFFF);
				g.drawString("选择你喜欢的生肖", 88, 30, Graphics.HCENTER | Graphics.TOP);
				setCharacter(characterIndex);
				g.drawString(currentSyllable, 88, 54, Graphics.HCENTER | Graphics.TOP);
				drawSoftKeys(g, "返回", "确定", 0xFFFFFF, COL);
				break;
			case 3 : // 确认选择
				g.setColor(0xFFFFFF);
				g.drawString("确定选择的生肖", 88, 30, Graphics.HCENTER | Graphics.TOP);
				if (!networked)
					g.drawString("请输入你的名字", 88, 54, Graphics.HCENTER | Graphics.TOP);
				drawSoftKeys(g, "返回", "确定", 0xFFFFFF, COL);
				break;
			default :
				break;
		}
		drawPending = false;
	}

	/**
	 * Lists the three places of stage levelPage + 1 from rankingData. Times are shown as mm:ss, so
	 * 125 s appears as "02:05".
	 */
	public final void drawScoreList(Graphics g) {
		try {
			drawBackground(g);
			g.setColor(0xFFFFFF);
			g.drawString((new StringBuffer()).append("第 ").append(levelPage + 1).append(" 关").toString(), 20, 25, Graphics.LEFT | Graphics.TOP);
			g.drawString("排名 ", 40, 50, Graphics.HCENTER | Graphics.TOP);
			g.drawString("时间", 75, 50, Graphics.HCENTER | Graphics.TOP);
			g.drawString("姓名", 115, 50, Graphics.HCENTER | Graphics.TOP);
			int index = levelPage * 6;
			int place = 1;
			StringBuffer stringbuffer = null;
			for (int k = index; k <= 4 + index; k += 2) {
				g.drawString((new StringBuffer()).append("").append(place).toString(), 38,
						80 + (k - index) * 15, Graphics.HCENTER | Graphics.TOP);
				int seconds = Integer.parseInt(rankingData[k]);
				if (seconds % 60 < 10) {
					stringbuffer = new StringBuffer();
					stringbuffer.append(seconds / 60 < 10 ? "0" : "").append(seconds / 60)
							.append(":").append("0").append(seconds % 60);
				} else {
					stringbuffer = new StringBuffer();
					stringbuffer.append(seconds / 60 < 10 ? "0" : "").append(seconds / 60)
							.append(":").append(seconds % 60);
				}
				g.drawString(stringbuffer.toString(), 75, 80 + (k - index) * 15,
						Graphics.HCENTER | Graphics.TOP);
				g.drawString(rankingData[k + 1], 115, 80 + (k - index) * 15,
						Graphics.HCENTER | Graphics.TOP);
				place++;
			}
			// The first page gets only a down arrow, the last page only an up arrow, and the
			// others both.
			if (levelPage == 0) {
				g.setClip(85, 180, 7, 4);
				g.drawImage(midlet.red3Image, 70, 180, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			} else if (levelPage == 11) { // 最后一关，隐藏向下箭头
				g.setClip(85, 10, 7, 4);
				g.drawImage(midlet.red3Image, 77, 10, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			} else {
				g.setClip(85, 10, 7, 4);
				g.drawImage(midlet.red3Image, 77, 10, Graphics.TOP | Graphics.LEFT);
				g.setClip(85, 180, 7, 4);
				g.drawImage(midlet.red3Image, 70, 180, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
			}
		} catch (Exception ex) {
		}
		if (stage < 12)
			drawSoftKeys(g, "退出", "继续", 0xFFFFFF, COL);
		else
			drawSoftKeys(g, "奖励", "奖励", 0xFFFFFF, COL);
	}

	/**
	 * Single play shows the win or loss text with an animated portrait, and a rank line when the
	 * time placed. Networked play lists the finishing order from match.rankingNames.
	 */
	public final void drawResult(Graphics g) {
		if (!networked) {
			drawBackground(g);
			g.setColor(0xFFFFFF);
			switch (state) {
				case 8: // 输了
					g.drawString("很遗憾你输了", 88, 30, Graphics.HCENTER | Graphics.TOP);
					g.drawString("再试一次吗  ", 88, 50, Graphics.HCENTER | Graphics.TOP);
					drawSoftKeys(g, "排行", "确定", 0xFFFFFF, COL);
					break;
				case 10: // 赢了
					if (rank != 0) {
						g.drawString("恭喜你赢了", 88, 30, Graphics.HCENTER | Graphics.TOP);
						g.drawString((new StringBuffer()).append("第")
								.append(rank).append("名").toString(), 88, 50,
								Graphics.HCENTER | Graphics.TOP);
						g.drawString("名次已进入排行榜", 88, 70,
								Graphics.HCENTER | Graphics.TOP);
					} else
						g.drawString("恭喜你赢了", 88, 70, Graphics.HCENTER | Graphics.TOP);
					if (stage >= 12) {
						g.drawString("恭喜你已经通关", 88, 130, Graphics.HCENTER | Graphics.TOP);
						drawSoftKeys(g, "排行", "排行", 0xFFFFFF, COL);
					} else {
						g.drawString((new StringBuffer()).append("进入第 ").append(stage + 1).append(" 关").toString(), 88, 130, Graphics.HCENTER | Graphics.TOP);
						drawSoftKeys(g, "排行", "继续", 0xFFFFFF, COL);
					}
					break;
				default:
					break;
			}
			setCharacter(characterIndex);
			if (characterImage == null)
				characterImage = selectPortrait(characterIndex, characterImage);
			frameIndex++;
			frameTick++;
			if (frameTick > 3) {
				frameTick = 0;
				frameIndex = 0;
			}
			drawCharacterFrame(g, characterIndex, characterImage, 77, 90, frameIndex, 12);
			drawPending = false;
			return;
		}
		int top = 30;
		int order = 1;
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(255, 255, 255);
		g.drawString("排名：", 10, 5, Graphics.TOP | Graphics.LEFT);
		// One line per player in rankingNames order, 16 px apart, numbered from 1.
		for (int i = 0; i < match.playerCount; i++) {
			g.drawString("" + order + ":  " + match.rankingNames[i], 25, top, Graphics.TOP | Graphics.LEFT);
			top += 16;
			order++;
		}
		drawSoftKeys(g, "返回", "确定", 0xFFFFFF, COL);
	}

	public final void drawBackground(Graphics g) {
		g.drawImage(midlet.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawAdText(Graphics g) {
		g.setColor(255, 255, 255);
		g.drawString("您获得了本关第一名", 88, 20, Graphics.HCENTER | Graphics.TOP);
		g.drawString("即将将您所用的时间", 88, 40, Graphics.HCENTER | Graphics.TOP);
		g.drawString("发送到游戏服务器", 88, 60, Graphics.HCENTER | Graphics.TOP);
		g.drawString("是否开启GPRS？", 88, 80, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws two framed soft-key boxes with the labels centred on the assumption of two Han
	 * characters: with hanWidth 12, the left label starts at x 8.
	 */
	public final void drawSoftKeys(Graphics g, String s, String s1, int color1, int color2) {
		g.setColor(0);
		g.drawRect(0, 184, 41, 20);
		g.drawRect(135, 184, 41, 20);
		g.setColor(color2);
		g.fillRect(1, 185, 40, 19);
		g.fillRect(136, 185, 40, 19);
		g.setColor(color1);
		g.setFont(smallFont);
		g.drawString(s, (40 - 2 * hanWidth) / 2, 186, Graphics.LEFT | Graphics.TOP);
		g.drawString(s1, 136 + (40 - 2 * hanWidth) / 2, 186, Graphics.LEFT | Graphics.TOP);
	}

	// 暂停菜单
	public final void drawMenu(Graphics g) {
		// The menu pointer image is loaded on every paint. It sits at y 40 + 20 * menuIndex next
		// to the chosen item.
		Image pointerImage = null;
		try {
			pointerImage = Image.createImage("/pointer.png");
		} catch (IOException e) {
		}
		g.setColor(0);
		if (!networked) {
			g.fillRect(56, 32, 78, 64);
			g.drawImage(pointerImage, 58, menuIndex * 20 + 40, Graphics.TOP | Graphics.LEFT);
			g.setColor(255, 255, 255);
			g.drawString("回到游戏", 64, 36, Graphics.TOP | Graphics.LEFT);
			g.drawString("保存游戏", 64, 56, Graphics.TOP | Graphics.LEFT);
			g.drawString("退出游戏", 64, 76, Graphics.TOP | Graphics.LEFT);
		} else {
			g.fillRect(56, 32, 78, 44);
			g.setColor(255, 255, 255);
			g.drawImage(pointerImage, 58, menuIndex * 20 + 40, Graphics.TOP | Graphics.LEFT);
			g.drawString("回到游戏", 64, 36, Graphics.TOP | Graphics.LEFT);
			g.drawString("退出游戏", 64, 56, Graphics.TOP | Graphics.LEFT);
		}
		drawSoftKeys(g, "返回", "确定", 0xFFFFFF, COL);
	}

	/**
	 * Repaints the hit cell in red. The row is drawn right to left, so index i sits at x 1 + (size
	 * - 1 - i) * 22; with eight cells, index 7 is at x 1.
	 */
	public final void drawHistory(Graphics g) { // 把命中的字标为红色
		if (matchIndex >= 0) {
			g.setColor(colors[0]);
			g.fillRect(1 + (wordHistory.size() - matchIndex - 1) * 22, 113, 20, 20);
			g.setColor(0xFF0000);
			g.setFont(mediumFont);
			g.drawString(wordHistory.elementAt(matchIndex).toString(), 3 + (wordHistory.size() - 1 - matchIndex) * 22, 115, Graphics.LEFT | Graphics.TOP);
			g.setFont(smallFont);
		}
	}

	// 画字列的底框和 8 个方格
	public final void drawGrid(Graphics g) {
		// Border band in theme colour 1 with eight white 20x20 cells, 22 px apart.
		g.setColor(colors[1]);
		g.fillRect(0, 110, 176, 26);
		g.setColor(0, 0, 0);
		g.fillRect(0, 112, 176, 22);

		for (int j = 0; j < 8; j++) {
			g.setColor(0xFFFFFF);
			g.fillRect(1 + j * 22, 113, 20, 20);
		}
	}

	/**
	 * Applies one row change before drawChoices draws it. It first removes a hit, then undoes a
	 * seal after three streak hits, then scrolls or seals. The case is chosen by networked,
	 * wordPending and whether the row is full.
	 */
	public final void updateHistory() {
		// A hit cell is taken out, and during a sealing round a new character replaces it so the
		// row stays full.
		if (matchIndex > -1) { // 移除命中的字
			wordHistory.removeElementAt(matchIndex);
			matchIndex = -1;
			if (hitFlag == 1)
				wordHistory.addElement(randomSyllable());
		}
		// Three hits in a sealing round open the newest sealed cell again and move progress back:
		// progress 7 drops by 7 % 3 + 3 = 4 to 3.
		if (streak == 3 && progress > 2) {
			int drop = progress % 3 + 3;
			wordHistory.removeElementAt(wrongRounds - 1);
			wordHistory.addElement(randomSyllable());
			progress -= drop;
			streak = 0;
			wrongRounds--;
			matchFirst--;
		}
		// Networked rows never seal: a full row loses its oldest cell on the right, and a new
		// character enters on the left.
		if (networked) {
			if (wordPending) {
				if (wordHistory.size() == 8)
					wordHistory.removeElementAt(0);
				wordHistory.addElement(randomSyllable());
				return;
			}
			wordPending = true;
			return;
		}
		// Single play: a full row counts one more progress step. Every third step seals cell
		// progress / 3 - 1 with "1" instead of scrolling; for example, 5 to 6 seals index 1. Other
		// steps push the oldest cell out and add a new one. A row that is not full only grows.
		if (wordPending) {
			if (wordHistory.size() == 8) {
				progress++;
				if (progress % 3 == 0) {
					wrongRounds++;
					matchFirst++;
					hitFlag = 1;
					wordHistory.setElementAt("1", progress / 3 - 1);
					return;
				}
				if (wrongRounds > 0) {
					for (int i = progress / 3; i >= 0; i--)
						wordHistory.setElementAt("1", progress / 3);
					wordHistory.removeElementAt(0);
					wordHistory.addElement(randomSyllable());
					return;
				}
				hitFlag = 0;
				wordHistory.removeElementAt(0);
				wordHistory.addElement(randomSyllable());
				return;
			}
			hitFlag = 0;
			wordHistory.addElement(randomSyllable());
			return;
		}
		// A redraw that was asked for with wordPending false changes nothing and re-arms the next
		// change.
		wordPending = true;
	}

	/**
	 * Clears the eight cells, applies updateHistory, and draws the row with the last element at
	 * the left. Sealed cells are then crossed out from the right end inward.
	 */
	public final void drawChoices(Graphics g) {
		try {
			for (int j = 0; j < 8; j++) {
				g.setColor(0xFFFFFF);
				g.fillRect(1 + j * 22, 113, 20, 20);
			}

			g.setColor(COL);
			int l = 1;
			int sealX = 155;

			updateHistory();
			if (networked) {
				for (int i = wordHistory.size() - 1; i >= 0; i--) {
					g.setColor(COL);
					// During a networked combo, the cells still to hit are red: step 1 marks
					// matchFirst to matchFirst + 2, step 2 marks two cells, and step 3 marks one.
					if (inMatch && matchFirst - 2 <= wordHistory.size() - 1) {
						if (matchStep == 1) {
							if (i == matchFirst || i - 1 == matchFirst || i - 2 == matchFirst)
								g.setColor(0xff0000);
						} else if (matchStep == 2) {
							if (i == matchFirst || i - 1 == matchFirst)
								g.setColor(0xff0000);
						} else if (matchStep == 3) {
							if (i == matchFirst)
								g.setColor(0xff0000);
						}
					} else
						g.setColor(COL);
					g.drawString(wordHistory.elementAt(i).toString(), l + 3, 115, Graphics.LEFT | Graphics.TOP);
					l += 22;
				}
			} else {
				for (int i = wordHistory.size() - 1; i >= 0; i--) {
					g.setFont(mediumFont);
					g.drawString(wordHistory.elementAt(i).toString(), l + 3, 115, Graphics.LEFT | Graphics.TOP);
					l += 22;
					g.setFont(smallFont);
				}
			}
			// One crossed grey cell per progress / 3, starting at x 155 and moving 22 px left each
			// time.
			for (int cell = progress / 3; cell > 0; cell--) { // 画被封住的方格
				g.setColor(0xDDDDDD);
				g.fillRect(sealX, 113, 20, 20);
				g.setColor(COL);
				g.drawLine(sealX, 113, sealX + 20, 133);
				g.drawLine(sealX + 20, 113, sealX, 133);
				sealX -= 22;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Shows one w-by-h cell of a strip: the strip is shifted left by (column + row) cells under a
	 * clip window. Column 3 and frame 1 with w 21 shift it by 84 px.
	 */
	private void drawFramedImage(Graphics g, Image img, int x, int y, int w, int h, int column, int row) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - (column + row) * w, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	// 重置动画帧计数
	private void resetAnim() {
		frameIndex = 0;
		opponentFrame = 0;
		playerFrame = 0;
	}

	/**
	 * Ground and track for the current theme. The ground strip holds one 176 px panel per theme,
	 * so theme 1 is drawn at x -176.
	 */
	public final void drawScene(Graphics g) {
		g.setClip(0, 0, 177, 111);
		switch (theme) {
			case 0:
				g.setColor(166, 233, 94);
				break;
			case 1:
				g.setColor(0xE1AF49);
				break;
			case 2:
				g.setColor(255, 255, 255);
				break;
			default:
				break;
		}
		g.drawImage(groundImage, theme * -176, 0, Graphics.TOP | Graphics.LEFT);
		g.fillRect(0, 30, 176, 80);
		g.drawImage(cannonImage, 0, 30, Graphics.TOP | Graphics.LEFT);
		// In networked play there are four target slots with the same colours as the lanes. The
		// selected slot is outlined and marked.
		if (networked) {
			// 四个玩家的攻击目标槽
			g.setColor(255, 255, 255);
			g.fillRect(1, 101, 43, 9);
			g.fillRect(45, 101, 43, 9);
			g.fillRect(89, 101, 43, 9);
			g.fillRect(133, 101, 43, 9);
			g.setColor(0, 0, 0);
			g.drawRect(0, 100, 44, 10);
			g.drawRect(44, 100, 44, 10);
			g.drawRect(88, 100, 44, 10);
			g.drawRect(132, 100, 43, 10);
			g.drawLine(8, 101, 8, 109);
			g.drawLine(15, 101, 15, 109);
			g.drawLine(52, 101, 52, 109);
			g.drawLine(59, 101, 59, 109);
			g.drawLine(96, 101, 96, 109);
			g.drawLine(103, 101, 103, 109);
			g.drawLine(140, 101, 140, 109);
			g.drawLine(147, 101, 147, 109);
			g.setColor(244, 129, 255);
			g.fillRect(9, 101, 6, 9);
			if (selectedSlot == 0) {
				g.setClip(3, 96, 5, 3);
				g.drawImage(blueImage, -18, 96, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				g.setColor(COL);
				g.drawRect(1, 101, 42, 8);
			}
			g.setColor(0, 0, 255);
			g.fillRect(53, 101, 6, 9);
			if (selectedSlot == 1) {
				g.setClip(47, 96, 5, 3);
				g.drawImage(blueImage, 26, 96, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				g.setColor(COL);
				g.drawRect(45, 101, 42, 8);
			}
			g.setColor(255, 0, 0);
			g.fillRect(97, 101, 6, 9);
			if (selectedSlot == 2) {
				g.setClip(91, 96, 5, 3);
				g.drawImage(blueImage, 70, 96, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				g.setColor(COL);
				g.drawRect(89, 101, 42, 8);
			}
			g.setColor(255, 255, 0);
			g.fillRect(141, 101, 6, 9);
			if (selectedSlot == 3) {
				g.setClip(135, 96, 5, 3);
				g.drawImage(blueImage, 114, 96, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				g.setColor(COL);
				g.drawRect(133, 101, 41, 8);
			}
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	// 绘制角色的静止帧
	private void drawCharacter(Graphics graphics, int i, Image img, int j, int k) {
		// Draws the still pose, frame 1, at the character's column in its strip. It also sets the
		// shared frameIndex to 1.
		Image portrait = selectPortrait(i, img);
		frameIndex = 1;
		switch (i) {
			case 0:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 0, frameIndex);
				return;
			case 1:
				// The image001 strip holds three frames per character, so characters 1 to 3 start
				// at columns 3, 6 and 9, and character 6 at column 12.
				drawFramedImage(graphics, portrait, j, k, 21, 30, 3 * i, frameIndex);
				return;
			case 2:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 3 * i, frameIndex);
				return;
			case 3:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 3 * i, frameIndex);
				return;
			case 4:
				drawFramedImage(graphics, portrait, j - 24, k, 45, 30, 0, frameIndex);
				return;
			case 5:
				drawFramedImage(graphics, portrait, j - 24, k, 45, 30, 2, frameIndex);
				return;
			case 6:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 3 * (i - 2), frameIndex);
				return;
			case 7:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 0, frameIndex);
				return;
			case 8:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 3 * (i - 7), frameIndex);
				return;
			case 9:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 3 * (i - 7), frameIndex);
				return;
			case 10:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 3 * (i - 7), frameIndex);
				return;
			case 11:
				drawFramedImage(graphics, portrait, j, k, 21, 30, 3 * (i - 7), frameIndex);
				break;
			default:
				break;
		}
	}

	/**
	 * A horizontal line from start of the given length, used as a racer's progress trail.
	 */
	private void drawBar(Graphics graphics, int start, int length, int y, int color) {
		graphics.setColor(color);
		graphics.drawLine(start, y, length + start, y);
	}

	// 单机对战：玩家与对手的位置和跑道
	public final void drawBoard(Graphics g) {
		// Networked play draws every lane from match. Single play draws the player's lane at y 7
		// and the opponent's at y 41.
		if (networked) {
			drawScoreboard(g);
			return;
		}
		// When nothing moved, both racers are drawn still.
		if (!fullRedraw && opponentScore == lastOpponentScore) {
			drawCharacter(g, characterIndex, characterImage, playerScore + 28, 7);
			drawCharacter(g, stageValue, opponentImage, opponentScore + 12, 41);
		} else {
			// After a hit, the player runs four frames, then the scene is redrawn to wipe the old
			// sprites. The position is limited to 110 for drawing.
			if (fullRedraw) {
				if (playerScore > 110)
					playerScore = 110;
				playerFrame++;
				if (playerFrame > 3) {
					playerFrame = 0;
					frameIndex = 0;
					needsBackground = true;
					fullRedraw = false;
				}
				drawCharacterFrame(g, characterIndex, characterImage, playerScore + 28, 7, playerFrame, 24);
				drawCharacter(g, stageValue, opponentImage, opponentScore + 12, 41);
			}
			// An opponent step animates for three frames before lastOpponentScore is updated, so
			// the step is drawn on those frames.
			if (opponentScore != lastOpponentScore) {
				if (opponentScore > 110)
					opponentScore = 110;
				opponentFrame++;
				if (opponentFrame >= 3) {
					opponentFrame = 0;
					frameIndex = 0;
					lastOpponentScore = opponentScore;
				}
				drawCharacter(g, characterIndex, characterImage, playerScore + 28, 7);
				drawCharacterFrame(g, stageValue, opponentImage, opponentScore + 12, 41, opponentFrame, 24);
			}
		}
		g.setColor(0xff00ff);
		g.drawLine(28, 38, 28 + 12, 38);
		drawBar(g, 40, playerScore, 38, 0xff00ff);
		g.setColor(0xff0000);
		g.drawLine(12, 71, 12 + 12, 71);
		drawBar(g, 24, opponentScore, 71, 0xff0000);
	}

	public final void drawMessage(Graphics g, String s) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(255, 255, 255);
		g.drawString(s, 88, 95, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws random characters until it finds one not already in the row, so the row never holds
	 * the same character twice. The loop ends only if the loader can give such a character.
	 */
	public final String randomSyllable() {
		int result = 0;
		StringBuffer combo = new StringBuffer();
		combo.append(loader.randomCharacter());
		do {
			result = 0;
			for (int o = 0; o < wordHistory.size(); o++) {
				if (wordHistory.elementAt(o).toString().compareTo(combo.toString()) == 0)
					result = 1;
			}
			if (result != 0) {
				combo.delete(0, combo.length());
				combo.append(loader.randomCharacter());
			}
		} while (result != 0);

		return combo.toString();
	}

	/**
	 * Picks values with Codec.random(0, 12), redrawing until the value differs from the ones
	 * already stored. From the second call on it also writes the value at randomCount; the caller
	 * stores every result as well.
	 */
	public final int nextRandomNumber() {
		int result = 0;
		boolean duplicate = false;
		if (randomCount == 0)
			result = Codec.random(0, 12);
		else {
			do {
				duplicate = false;
				result = Codec.random(0, 12);
				for (int o = 0; o < randomCount; o++) {
					if (result == randomNumbers[o])
						duplicate = true;
				}
				if (!duplicate)
					randomNumbers[randomCount] = result;
			} while (duplicate);
		}
		randomCount++;
		return result;
	}

	// 绘制角色的动画帧
	private void drawCharacterFrame(Graphics graphics, int i, Image image, int j, int k, int index, int col) {
		// Running frames cycle through four steps: narrow characters show frame 3 as frame 1,
		// which gives 0, 1, 2, 1. The wide characters 4 and 5 also show frame 2 as frame 0, which
		// gives 0, 1, 0, 1. Their x is shifted left by col.
		Image portrait = selectPortrait(i, image);
		int l = 0;
		switch (i) {
			case 0:
				if (index == 3)
					index = 1;
				drawFramedImage(graphics, portrait, j, k, 21, 30, 0, index);
				return;

			case 1:
			case 2:
			case 3:
				l = 3 * i;
				if (index == 3)
					index = 1;
				drawFramedImage(graphics, portrait, j, k, 21, 30, l, index);
				return;

			case 4:
				if (index == 2)
					index = 0;
				if (index == 3)
					index = 1;
				drawFramedImage(graphics, portrait, j - col, k, 45, 30, 0, index);
				return;

			case 5:
				if (index == 2)
					index = 0;
				if (index == 3)
					index = 1;
				drawFramedImage(graphics, portrait, j - col, k, 45, 30, 2, index);
				return;

			case 6:
				l = 3 * (i - 2);
				if (index == 3)
					index = 1;
				drawFramedImage(graphics, portrait, j, k, 21, 30, l, index);
				return;

			case 7:
				if (index == 3)
					index = 1;
				drawFramedImage(graphics, portrait, j, k, 21, 30, 0, index);
				return;

			case 8:
			case 9:
			case 10:
			case 11:
				l = 3 * (i - 7);
				if (index == 3)
					index = 1;
				drawFramedImage(graphics, portrait, j, k, 21, 30, l, index);
				break;

			default:
				break;
		}
	}

	/**
	 * Picks the strip that holds the character. The passed image is ignored, and an index outside
	 * 0 to 11 returns null.
	 */
	private Image selectPortrait(int index, Image img) {
		try {
			img = null;
			switch (index) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 6:
					img = midlet.image001;
					break;
				case 4:
				case 5:
					img = midlet.image004;
					break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					img = midlet.image002;
					break;
				default:
					break;
			}
		} catch (Exception exception) {
		}
		return img;
	}

	/**
	 * Called after a networked hit. A hit on the combo's first cell adds a step, because removing
	 * that cell slides the next red one into its index. A hit anywhere else starts a new combo at
	 * step 1. The fourth step closes the combo and adds a bomb, up to 3.
	 */
	private void updateMatch() {
		if (matchFirst == matchLast) {
			matchStep++;
			matchLast = -1;
		} else {
			matchFirst = matchLast;
			matchLast = -1;
			matchStep = 1;
			inMatch = true;
		}
		if (matchStep == 4) {
			matchLast = -1;
			matchFirst = -1;
			matchStep = 0;
			inMatch = false;
			if (!networked) {
				playerScore += stepValue;
				return;
			}
			if (bombCount < 3)
				bombCount++;
		}
	}

	/**
	 * Loads the bomb icon on every call and draws one icon per bomb, right-aligned at x 166, 156
	 * and 146.
	 */
	private void drawBombs(Graphics graphics, int count) {
		Image image = null;
		try {
			image = Image.createImage("/bomb.png");
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		graphics.setColor(0xff0000);
		switch (count) {
			case 1 :
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(image, 166, 0, Graphics.TOP | Graphics.RIGHT);
				return;
			case 2 :
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(image, 166, 0, Graphics.TOP | Graphics.RIGHT);
				graphics.drawImage(image, 156, 0, Graphics.TOP | Graphics.RIGHT);
				return;
			case 3 :
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(image, 166, 0, Graphics.TOP | Graphics.RIGHT);
				graphics.drawImage(image, 156, 0, Graphics.TOP | Graphics.RIGHT);
				graphics.drawImage(image, 146, 0, Graphics.TOP | Graphics.RIGHT);
				break;
			default :
				break;
		}
	}

	// 游戏中失去焦点时进入暂停菜单
	protected final void hideNotify() {
		// Losing the screen during play opens the pause menu. Nothing happens during loading.
		if (state != 9) {
			if (state == 0)
				return;
			if (state == 6) {
				state = 7;
				needsRepaint = true;
			}
		}
	}

	/**
	 * On return, every band is marked for redraw, and any half-typed input is discarded so stale
	 * candidates are not shown.
	 */
	protected final void showNotify() {
		needsInput = true;
		needsOptions = true;
		needsBar = true;
		needsHistory = true;
		needsBackground = true;
		wordPending = false;
		fullRedraw = true;
		needsRepaint = true;
		if (stackDepth > 0) { // 清空未完成的输入
			candidateValues.removeAllElements();
			candidates.removeAllElements();
			pendingValues.removeAllElements();
			pendingCandidates.removeAllElements();
			stackDepth = 0;
			needsInput = true;
			needsOptions = true;
		}
	}

	private void drawHurt(Graphics graphics) {
		// 受到攻击时的暂停画面
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		try {
			graphics.setColor(255, 255, 255);
			graphics.drawString((new StringBuffer()).append("你受到").append(match.attackerIndices[match.attackCount - 1] + 1).append("号").toString(), 60, 70,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString((new StringBuffer()).append(match.attackerNames[match.attackCount - 1]).append("的攻击").toString(), 60, 90,
					Graphics.TOP | Graphics.LEFT);
			// The countdown is rounded up: 2500 ms shows 3.
			graphics.drawString((new StringBuffer()).append("暂停 ").append((stunMs / 1000L) + 1L).toString(), 100, 110,
					Graphics.TOP | Graphics.LEFT);
			// The attacker's portrait runs frames 0 to 2. Input typed before the attack is
			// discarded.
			drawCharacterFrame(graphics, match.attackerCharacters[match.attackCount - 1], opponentImage, 26, 90, opponentFrame, 24);
			opponentFrame++;
			if (opponentFrame >= 3)
				opponentFrame = 0;
			shakeTicks++;
			if (stackDepth > 0) {
				candidateValues.removeAllElements();
				candidates.removeAllElements();
				pendingValues.removeAllElements();
				pendingCandidates.removeAllElements();
				stackDepth = 0;
				needsInput = true;
				needsOptions = true;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// OK and Back both go on to the upload through state 24 with action 10; Back also drops
		// the promo image. View asks for browser confirmation (23). Each returns the canvas to the
		// display.
		if (advertShown) {
			if (c == cmdSure) {
				showWaiting = true;
				advertAction = 10;
				state = 24;
				advertShown = false;
				form = null;
				cmdBack = null;
				cmdView = null;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			if (c == cmdBack) {
				if (midlet.network.promoImage != null)
					midlet.network.promoImage = null;
				showWaiting = true;
				advertAction = 10;
				state = 24;
				advertShown = false;
				form = null;
				cmdBack = null;
				cmdView = null;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			if (c == cmdView) {
				state = 23;
				advertShown = false;
				needsRepaint = true;
				form = null;
				cmdBack = null;
				cmdView = null;
				Display.getDisplay(midlet).setCurrent(this);
			}
		}
	}

}
