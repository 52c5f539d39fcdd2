/*
 * Runs the lobby side of a multiplayer game on a full-screen canvas laid out for 176x204 pixels.
 * keyPressed and commandAction move a screenState number between screens, and paint draws
 * whichever screen that number selects. Requests go to the MIDlet's network object by writing its
 * state field while screen 8 shows a connecting animation. startAnimation starts a thread that
 * repaints about every 30 ms until a result method such as onQuestionList, onRankData or
 * onTournamentData calls stopAnimation and picks the next screen. Fields such as cursor,
 * menuStage, roomCount, roomIds and infoFields are shared by several screens, so each screen
 * change resets or reinterprets them. The player's account and name, and any tournament
 * registration email, are kept in two record stores.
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Canvas for the multiplayer screens: login, menu, room list, waiting room, rankings, tournaments and ads
public final class MainCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Owning MIDlet: its network object receives request states, and its show and reset methods
     * switch the display away from this canvas.
     */
    private final Pinyin midlet;
    private Image pointerImage = null;
    /**
     * Last pointer position drawn; paint recomputes it on each screen before drawing the pointer
     * image, so no value carries over from one frame to the next.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Text box currently on screen; commandAction reads its string when OK arrives, so it must be
     * the box opened for the current screenState and cursor.
     */
    private TextBox textBox;
    /**
     * Both are added to every text box.
     */
    private Command okCommand = new Command("确定", Command.OK, 1);
    /**
     * commandAction compares commands by identity, so these same two instances must be added to
     * every box and form whose commands it should handle.
     */
    private Command backCommand = new Command("返回", Command.BACK, 1);
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Selects the screen for keyPressed, commandAction and paint. Negative values, 11, 12 and 20
     * are error screens, 8 is the connecting wait, 2 and 4 mean a text box is up, and
     * commandAction handles the ad form under 30.
     */
    public short screenState;
    /**
     * Tells onTournamentData which request a reply answers: 13 and 15 only store the reply, 14
     * builds the tournament list, and 16 and 17 finish a new or updated registration.
     */
    public short pendingAction;
    public String playerName = "";
    /**
     * Four player name slots for the waiting room, filled by onLobbyUpdate and onGameStatus; paint
     * reads only the first playerCount of them.
     */
    public String[] roomPlayers = new String[4];
    /**
     * roomLabels and roomIds hold at most one 20-room block of the room list, but the tournament
     * list reuses roomIds for tournament ids; infoFields is the last rankings or tournament reply
     * and listItems the tournament names.
     */
    public String[] roomLabels, roomIds, infoFields, listItems;
    /**
     * Id of the tournament chosen on the tournament list, taken from roomIds[cursor] before
     * network state 7 is requested.
     */
    public String serverTag;
    public String email = "";
    public String confirmEmail = "";
    public String password = "";
    public String confirmPassword = "";
    /**
     * True when the tournament record store already holds an email; it decides between adding and
     * overwriting that record and between pendingAction 16 and 17.
     */
    public boolean registered = false;
    /**
     * Set both when the two typed emails differ and when the server answers "ie" to a
     * registration. Paint on the email entry stage clears it after drawing the message once.
     */
    public boolean emailTaken = false;
    /**
     * Set when the typed passwords differ; paint shows the message once and clears it.
     */
    public boolean passwordMismatch = false;
    /**
     * Total rooms reported by the server on the room list, but the number of listed tournaments on
     * the tournament list.
     */
    public int roomCount = 0;
    /**
     * Sub-state whose meaning depends on screenState: the 1-based page on the room list, 0 to 4 on
     * rankings and 0 to 7 on tournaments.
     */
    public int menuStage = 1;
    /**
     * Index of the 20-room block held in roomLabels and roomIds.
     */
    public int pageOffset = 0;
    /**
     * playerCount rows of the waiting room show a player; the rest show only their number.
     */
    public int playerCount;
    /**
     * Parsed from the lobby reply; 0 sets canStart so the start soft key is drawn and accepted.
     */
    public int joinStatus;
    public String account = "";
    public String title = "";
    public boolean canStart;
    /**
     * Selected row. Its range depends on the screen: 0 to 4 on the main menu, 0 (back) to 6 (next)
     * on the room list, 0 to 3 on ranking choices.
     */
    public int cursor = 0;
    /**
     * Only ever set to true in this class, and the main menu's default key branch tests it
     * together with repaintPending.
     */
    public boolean needsRedraw = true;
    /**
     * Paint draws the background on the main menu only while this is set; every other screen sets
     * it back to true when painted.
     */
    public boolean repaintPending = true;
    /**
     * Six dot colour codes for the connecting animation: colorHistory records them in order and
     * colorBuffer holds them in drawing order, newest first.
     */
    private int[] colorHistory = {0, 0, 0, 0, 0, 0};
    private int[] colorBuffer = {0, 0, 0, 0, 0, 0};
    /**
     * Frame counter for the connecting animation; -1 means no frame has been drawn yet.
     */
    private int animFrame = -1;
    /**
     * The repaint loop in run continues while animating is true; stopAnimation clears it and drops
     * the thread reference.
     */
    private Thread animThread;
    private boolean animating = false;
    /**
     * Cleared when a main menu entry is confirmed. The first waiting room update then switches to
     * screen 7 and sets it, so later updates keep the current screen.
     */
    private boolean lobbyJoined = false;
    /**
     * Text shown under the failure heading on screens -2, -1 and 20.
     */
    public String errorMessage = "";
    /**
     * Lines of promotion text built by setWrappedLines; drawScrollList draws each one 20 px below
     * the previous.
     */
    public Vector wrappedLines;
    /**
     * Scroll position in whole 20 px lines; image, text and scrollbar thumb all move with it.
     */
    public int scrollOffset = 0;
    /**
     * drawScrollList lays out the text only while this is true and then clears it.
     */
    public boolean layoutDirty = true;

    /**
     * Scrollbar thumb height and total text height in pixels, both computed by drawScrollList.
     */
    int scrollThumbSize = 0;
    int contentHeight = 0;
    int lineCount = 0;
    Font measureFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Used by drawSoftKey to centre labels as if they were two of these glyphs wide.
     */
    int hanWidth = this.measureFont.stringWidth("我");  // width of Chinese character
    /**
     * Sprite sheets chosen by selectSheet: icons 0, 1, 2, 3 and 6 use iconSmall, 4 and 5
     * iconMedium, 7 to 11 iconLarge.
     */
    Image iconSmall;
    Image iconLarge;
    Image iconMedium;

    /**
     * Passed to drawIconButton as the fallback sheet; selectSheet returns it only for an icon
     * index outside 0 to 11.
     */
    Image iconPlayers;
    Image backgroundImage;
    /**
     * Both advance on each waiting room paint and return to 0 after frameIndex passes 3, so
     * frameTick runs 1, 2, 3, 0 and repeats.
     */
    int frameTick;
    int frameIndex;
    /**
     * adText and adUrl are read by showAdvertisement; adForm is the form it builds, dropped again
     * when the form is left.
     */
    public String adText = null;  // ad text content
    public String adUrl = null;   // ad target url
    public Form adForm = null;
    /**
     * Browse command, created only when an ad form is built; commandAction moves to the browser
     * confirm screen when it is chosen.
     */
    private Command browseCommand = null;
    /**
     * commandAction acts on a command only while this is true. Opening a box sets it false, and a
     * command arriving then only sets it back to true.
     */
    boolean inputPending;
    /**
     * Page of the two-page notice on screen 0, kept between 0 and 1.
     */
    public int menuIndex = 0;
    private final Font mediumFont;
    /**
     * Counts Codec.init attempts so that only the first game start in this canvas can call it.
     */
    private int codecStarts;

    public MainCanvas(Pinyin pinyin) {
        this.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.codecStarts = 0;
        // Full screen mode gives the whole display to paint, whose coordinates assume a 176x204
        // area.
        this.setFullScreenMode(true);
        this.midlet = pinyin;
        this.screenState = 0;
        // Images are loaded in order; if one fails the IOException is swallowed and it and the
        // later ones stay null.
        try {
            // Icon sprite sheets, menu pointer and background
            this.iconSmall = Image.createImage("/001.png");
            this.iconLarge = Image.createImage("/002.png");
            this.iconMedium = Image.createImage("/004.png");
            this.pointerImage = Image.createImage("/pointer.png");
            this.backgroundImage = Image.createImage("/bj.png");
        } catch (IOException ex) {
        }
    }

    //Cleanup for when you leave a screen
    public final void resetSession() {
        // Forces a full redraw, including the main menu background, and returns the cursor to the
        // first row; screenState is left for the caller to set.
        this.repaintPending = true;
        this.needsRedraw = true;
        this.cursor = 0;
    }

    public final void keyPressed(final int keyCode) {
        // Soft keys are matched by raw key code, accepting both signs of 21 (back) and 22
        // (confirm), while arrows use the game action; every path ends with one repaint at the
        // bottom.
        final int gameAction = this.getGameAction(keyCode);
        switch (this.screenState) {
            case -2: {  // connection failed
                if (keyCode == -21 || keyCode == 21) {  // back soft key
                    this.midlet.showMenuCanvas();
                    break;
                }
                break;
            }
            case -1: {  // network error
                if (keyCode == -21 || keyCode == 21) {
                    this.resetSession();
                    this.midlet.showPlayScreen();
                    break;
                }
                break;
            }
            case 0: {  // data charge notice
                // Switch between the two notice pages
                switch (keyCode) {
                    case -1:
                    case 1: {  // previous page
                        if (this.menuIndex > 0) {
                            --this.menuIndex;
                            break;
                        }
                        break;
                    }
                    case -6:
                    case 6: {  // next page
                        if (this.menuIndex < 1) {
                            ++this.menuIndex;
                            break;
                        }
                        break;
                    }
                }
                // Confirm moves to the login screen and preloads record 1 as the account and
                // record 2 as the name. A stored name puts the cursor on the login row so it can
                // be used straight away.
                switch (keyCode) {
                    case -22:
                    case 22: {  // confirm
                        this.cursor = 0;
                        this.screenState = 1;
                        try {
                            // Login page (stores name & login)
                            final RecordStore openRecordStore = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);  // get local persistant store
                            // An empty store leaves account and playerName as they were, with the
                            // cursor on the name row.
                            if (openRecordStore.getNumRecords() == 0) {  // first time
                                this.cursor = 0;
                            } else {
                                // new String(byte[]) decodes the account with the platform default
                                // encoding.
                                this.account = new String(openRecordStore.getRecord(1));  // record 1 is account
                                final byte[] record;
                                if ((record = openRecordStore.getRecord(2)).length > 0) {  // record 2 is name (can be empty)
                                    this.playerName = Codec.decode(record, 0, record.length);  // username saved encoded
                                    this.cursor = 1;
                                } else {
                                    this.playerName = "";
                                    this.cursor = 0;
                                }
                            }
                            openRecordStore.closeRecordStore();
                        } catch (RecordStoreException ex2) {
                        }
                        break;
                    }
                    case -21:
                    case 21: {
                        this.resetSession();
                        this.midlet.showMenuCanvas();
                        break;
                    }
                }
                break;
            }
            // Login screen for new players
            case 1: {  // PLAY USER LOGIN
                // Confirm on the name row opens the text box. On the login row it starts the
                // connection with network state 0.
                if (keyCode == -22 || keyCode == 22 || gameAction == Canvas.FIRE) {
                    if (this.cursor == 0) {  // enter name
                        this.screenState = 2;
                        this.inputPending = false;
                        this.showTextBox("请输入姓名:", playerName, 4, TextField.ANY);
                        break;
                    }
                    this.startAnimation();
                    this.screenState = 8;
                    this.midlet.network.state = 0;
                    this.inputPending = false;
                    break;
                }
                if (keyCode == -21 || keyCode == 21) {
                    this.resetSession();
                    this.screenState = 0;
                    break;
                }
                // Up and down toggle between the two rows only when a name exists, so the login
                // row can't be selected with an empty name.
                if (gameAction == Canvas.DOWN) {
                    if (this.cursor == 0 && playerName.compareTo("") != 0) {
                        this.cursor = 1;
                    } else if (this.cursor == 1) {
                        this.cursor = 0;
                    }
                } else if (gameAction == Canvas.UP) {
                    if (this.cursor == 1) {
                        this.cursor = 0;
                    } else if (this.cursor == 0 && playerName.compareTo("") != 0) {
                        this.cursor = 1;
                    }
                }
                break;
            }

            // Game menu screen
            case 3: {  // PLAY MENU
                // Menu select buttons
                switch (keyCode) {
                    case -22:
                    case 22: {
                        // Cleared on every confirm so that the next waiting room update switches
                        // to screen 7 again.
                        this.lobbyJoined = false;
                        switch (this.cursor) {
                            case 0: {  // create game
                                this.openRoomNameInput();
                                break;
                            }
                            case 1: {  // join game
                                this.repaintPending = true;
                                this.startAnimation();
                                this.screenState = 8;
                                // Network state 3 fetches the room list. menuStage 1 makes
                                // onQuestionList's reply show as the first page of five rooms.
                                this.midlet.network.state = 3;
                                this.menuStage = 1;
                                break;
                            }
                            case 2: {  // ranks
                                this.screenState = 9;
                                this.cursor = 0;
                                this.menuStage = 0;
                                break;
                            }
                            case 3: {  // tournaments
                                this.screenState = 10;
                                this.cursor = 0;
                                this.menuStage = 0;
                                break;
                            }
                            case 4: {  // quit
                                this.repaintPending = true;
                                this.startAnimation();
                                this.screenState = 8;
                                // Quit does not leave this canvas directly: it shows the wait
                                // screen and leaves the work to network state 10.
                                this.midlet.network.state = 10;
                                break;
                            }
                        }
                        break;
                    }
                }
                switch (gameAction) {
                    case Canvas.UP: {
                        if (this.cursor > 0) {
                            --this.cursor;
                            this.repaintPending = true;
                        }
                        break;
                    }
                    case Canvas.DOWN: {
                        if (this.cursor < 4) {
                            ++this.cursor;
                            this.repaintPending = true;
                            break;
                        }
                        break;
                    }
                    default: {
                        // Any other key on a main menu frame whose redraw flags are both clear
                        // calls resetSession, which also moves the cursor back to the first entry.
                        if (this.screenState == 3 && !this.needsRedraw && !this.repaintPending) {
                            this.resetSession();
                            break;
                        }
                        break;
                    }
                }
                break;
            }

            // Room list screen for games
            case 6: {  // PLAY LIST OF OPEN GAMES

                // Room select buttons
                switch (keyCode) {
                    // Cursor 0 is the back row at the top, drawn only past page 1, rows 1 to 5 are
                    // the rooms on the page, and 6 is the next row at the bottom.
                    case -22:
                    case 22: {
                        this.repaintPending = true;
                        // With no rooms, confirm only flags a repaint.
                        if (this.roomCount > 0) {
                            if (this.cursor == 0) {
                                if (this.menuStage % 4 == 1) {
                                    // A page holds 5 rooms and one fetch holds 20, so pages 1 to 4
                                    // come from block 0 and pages 5 to 8 from block 1. Going back
                                    // from the first page of a block fetches the block before it.
                                    // From page 5 this is (5 - 2) / 4 = 0, the block that holds
                                    // page 4.
                                    this.pageOffset = (this.menuStage - 2) / 4;
                                    this.startAnimation();
                                    this.screenState = 8;
                                    this.midlet.network.state = 3;
                                    --this.menuStage;
                                    this.cursor = 1;
                                } else {
                                    --this.menuStage;
                                    this.cursor = 1;
                                }
                            } else if (this.cursor == 6) {
                                if (this.menuStage % 4 == 0) {
                                    this.pageOffset = this.menuStage / 4;
                                    this.startAnimation();
                                    this.screenState = 8;
                                    this.midlet.network.state = 3;
                                    ++this.menuStage;
                                    this.cursor = 1;
                                } else {
                                    ++this.menuStage;
                                    this.cursor = 1;
                                }
                            } else {
                                // A room row joins that room: its id goes into title and network
                                // state 4 does the join.
                                this.startAnimation();
                                this.screenState = 8;
                                // Maps the page row to an index in the loaded 20-room block. Page
                                // 6, row 2 with pageOffset 1 gives (6 - 1) * 5 - 1 * 20 + (2 - 1)
                                // = 6.
                                this.title = this.roomIds[(this.menuStage - 1) * 5 - this.pageOffset * 20 + (this.cursor - 1)];
                                this.midlet.network.state = 4;
                            }
                        }
                        break;
                    }
                    // Back leaves the room list through network state 9 and shows the connecting
                    // wait until a result arrives.
                    case -21:
                    case 21: {
                        this.resetSession();
                        this.midlet.network.state = 9;
                        this.startAnimation();
                        this.screenState = 8;
                        break;
                    }
                }

                // Scrolling through pages of room lists
                switch (gameAction) {
                    // From the back row, or from the first room of page 1 (which has no back row),
                    // up wraps to the bottom: the next row when more rooms follow, else the last
                    // room. Page 3 of 12 rooms holds 12 - 10 = 2, so the cursor becomes 2.
                    case Canvas.UP: {
                        if (this.cursor == 0 || (this.cursor == 1 && this.menuStage == 1)) {
                            if (this.menuStage * 5 < this.roomCount) {
                                this.cursor = 6;
                                break;
                            }
                            this.cursor = this.roomCount - (this.menuStage - 1) * 5;
                            break;
                        }
                        --this.cursor;
                        break;
                    }
                    case Canvas.DOWN: {
                        // Down mirrors up: on a page with more rooms after it, down from the next
                        // row wraps to the top; on the last page it wraps from the last room. It
                        // lands on row 1 for page 1, which has no back row, and on row 0
                        // otherwise.
                        if (this.menuStage * 5 < this.roomCount) {
                            if (this.cursor == 6) {
                                if (this.menuStage == 1) {
                                    this.cursor = 1;
                                    break;
                                }
                                this.cursor = 0;
                                break;
                            }
                            ++this.cursor;
                            break;
                        }
                        if (this.cursor == this.roomCount - (this.menuStage - 1) * 5) {
                            if (this.menuStage == 1) {
                                this.cursor = 1;
                                break;
                            }
                            this.cursor = 0;
                            break;
                        }
                        ++this.cursor;
                        break;
                    }
                }
                break;
            }
            case 7: {  // PLAY WAITING ROOM FOR GAME
                switch (keyCode) {
                    case -22:
                    case 22: {
                        this.repaintPending = true;
                        this.animating = true;
                        // Only when canStart is set (server join status 0) is the start handed to
                        // network state 11; otherwise confirm just repaints.
                        if (this.canStart) {
                            this.screenState = 8;
                            this.midlet.network.state = 11;
                            break;
                        }
                        break;
                    }
                    case -21:
                    case 21: {
                        // Back from the waiting room leaves through network state 9, the same
                        // request the room list's back uses.
                        this.resetSession();
                        this.midlet.network.state = 9;
                        this.screenState = 8;
                        break;
                    }
                }
                break;
            }
            case 9: {  // PLAY RANKS
                switch (keyCode) {
                    // On the choice list (menuStage 0) confirm fetches the chosen ranking through
                    // network state 6; onRankData then sets menuStage to the list it returns.
                    case -22:
                    case 22: {
                        if (this.menuStage == 0) {
                            this.startAnimation();
                            this.screenState = 8;
                            this.midlet.network.state = 6;
                            break;
                        }
                        break;
                    }
                    case -21:
                    // From a ranking list back returns to the four choices; from the choices it
                    // returns to the main menu.
                    case 21: {
                        this.resetSession();
                        if (this.menuStage == 0) {
                            this.screenState = 3;
                            this.cursor = 0;
                            break;
                        }
                        this.menuStage = 0;
                        break;
                    }
                }
                switch (gameAction) {
                    // Up and down wrap the cursor within 0 to 3, and only on the choice list; a
                    // result list ignores them.
                    case Canvas.UP: {
                        if (this.menuStage == 0) {
                            if (this.cursor == 0) {
                                this.cursor = 3;
                                break;
                            }
                            --this.cursor;
                            break;
                        } else {
                            break;
                        }
                    }
                    case Canvas.DOWN: {
                        if (this.menuStage == 0) {
                            if (this.cursor == 3) {
                                this.cursor = 0;
                                break;
                            }
                            ++this.cursor;
                            break;
                        } else {
                            break;
                        }
                    }
                }
                break;
            }
            case 10: {  // PLAY TOURNEY
                // Cleared on every key so that the first command from any text box opened from
                // here only arms the handler.
                this.inputPending = false;
                switch (keyCode) {
                    case -22:
                    case 22: {
                        // Stages 1 and 3 show a single tournament and have nothing to confirm;
                        // every other stage passes confirm to handleMenuSelect.
                        switch (this.menuStage) {
                            case 1:
                            case 3: {
                                break;
                            }
                            default: {
                                this.handleMenuSelect();
                                break;
                            }
                        }
                        break;
                    }
                    case -21:
                    case 21: {
                        this.resetSession();
                        if (this.menuStage == 0) {
                            this.screenState = 3;
                            this.cursor = 0;
                            break;
                        }
                        // Back per stage: 1, 2 and 4 return to the choice list; 3, 5 and 6 step
                        // back one stage (tournament view to list, email entry to register menu,
                        // password to email). Stage 7 moves only after a rejected email, back to
                        // email entry.
                        switch (this.menuStage) {
                            case 1:
                            case 2:
                            case 4: {
                                this.menuStage = 0;
                                break;
                            }
                            case 7: {
                                if (this.emailTaken) {
                                    this.menuStage = 5;
                                    this.cursor = 0;
                                    this.emailTaken = false;
                                    break;
                                }
                                break;
                            }
                            default: {
                                --this.menuStage;
                                break;
                            }
                        }
                        break;
                    }
                }
                // On stages 0, 4, 5 and 6 the cursor wraps within 0 to 2; on the tournament list
                // it wraps within the roomCount entries and stays put when the list is empty.
                switch (gameAction) {
                    case Canvas.UP: {
                        switch (this.menuStage) {
                            case 0:
                            case 4:
                            case 5:
                            case 6: {
                                if (this.cursor == 0) {
                                    this.cursor = 2;
                                    break;
                                }
                                --this.cursor;
                                break;
                            }
                            case 2: {
                                if (this.roomCount > 0) {
                                    if (this.cursor == 0) {
                                        this.cursor = this.roomCount - 1;
                                        break;
                                    }
                                    --this.cursor;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case Canvas.DOWN: {
                        switch (this.menuStage) {
                            case 0:
                            case 4:
                            case 5:
                            case 6: {
                                if (this.cursor == 2) {
                                    this.cursor = 0;
                                    break;
                                }
                                ++this.cursor;
                                break;
                            }
                            case 2: {
                                if (this.roomCount > 0) {
                                    if (this.cursor == this.roomCount - 1) {
                                        this.cursor = 0;
                                        break;
                                    }
                                    ++this.cursor;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 11: {  // ERROR timeout (back key only)
                if (keyCode == -21 || keyCode == 21) {
                    // Clears network.running before returning to the menu canvas.
                    this.midlet.network.running = false;
                    this.resetSession();
                    this.midlet.resetMenuCanvas();
                    break;
                }
                break;
            }
            case 12: {  // game already running (back or confirm)
                // Either key repeats the join-game request (network state 3).
                if (keyCode == -21 || keyCode == 21 || keyCode == -22 || keyCode == 22) {
                    this.resetSession();
                    this.midlet.network.state = 3;
                    this.startAnimation();
                    this.screenState = 8;
                    break;
                }
                break;
            }
            case 18: {  // GPRS connection prompt
                // Confirm continues through network state 13 behind the connecting wait; back
                // stops the network loop and returns to the menu canvas.
                if (keyCode == -22 || keyCode == 22 || gameAction == Canvas.FIRE) {
                    this.startAnimation();
                    this.screenState = 8;
                    this.midlet.network.state = 13;
                    break;
                }
                if (keyCode == -21 || keyCode == 21) {
                    this.midlet.network.running = false;
                    this.midlet.showMenuCanvas();
                    break;
                }
                break;
            }
            case 19: {  // promotion screen with scrolling text
                // Leaving drops the promotion image and result so the next promotion starts from
                // fresh data.
                if (keyCode == -21 || keyCode == 21) {
                    this.midlet.network.promoImage = null;
                    this.midlet.network.promoResult = null;
                    this.midlet.network.running = false;
                    this.midlet.showMenuCanvas();
                } else if(gameAction == Canvas.UP){
                    // Scrolling counts 20 px lines. Down may go as far as wrappedLines.size(),
                    // which moves the last text line up past where the first one started.
                    this.scrollOffset = (this.scrollOffset > 0) ? (this.scrollOffset - 1) : 0;
                }
                else if(gameAction == Canvas.DOWN){
                    this.scrollOffset = (this.scrollOffset < this.wrappedLines.size()) ? (this.scrollOffset + 1) : this.scrollOffset;
                }
                break;
            }
            case 20: {  // connection failed
                if (keyCode == -21 || keyCode == 21) {
                    this.midlet.network.running = false;
                    this.midlet.showMenuCanvas();
                    break;
                }
                break;
            }
            case 31: {  // confirm opening the ad url in the browser
                switch (keyCode) {
                    case -22:
                    case 22: {
                        try {
                            System.out.println("GO TO wml = " + this.adUrl);
                            this.midlet.platformRequest(this.adUrl);  // open in the phone browser
                            // destroyApp(true) followed by notifyDestroyed ends the MIDlet after
                            // the platform request has been made.
                            this.midlet.destroyApp(true);  // then close the app
                            this.midlet.notifyDestroyed();
                        } catch (Exception ex3) {
                            ex3.printStackTrace();
                        }
                        break;
                    }
                    case -21:
                    case 21: {
                        // Cancel returns to the connecting screen with network state 29, the
                        // same state the ad form's OK uses.
                        this.startAnimation();
                        this.screenState = 8;
                        this.midlet.network.state = 29;
                        this.midlet.network.running = true;
                        break;
                    }
                }
            }
        }
        // Every key, handled or not, ends with one repaint.
        this.repaint();
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Dispatches by the screen that opened the box or form: 2 is the name box, 4 the room name
        // box, 10 the email and password boxes, 30 the ad form.
        switch (this.screenState) {
            case 2: {  // submit player name
                if (this.inputPending) {
                    if (command == this.okCommand) {
                        // OK with empty text is ignored and leaves the box up; a name then puts
                        // the cursor on the login row.
                        if (this.textBox.getString().length() > 0 && this.textBox.getString().length() > 0) {
                            this.playerName = this.textBox.getString();
                            this.screenState = 1;
                            if (this.playerName.length() > 0) {
                                this.cursor = 1;
                            } else {
                                this.cursor = 0;
                            }
                            Display.getDisplay(this.midlet).setCurrent(this);
                        }
                    } else if (command == this.backCommand) {
                        this.screenState = 1;
                        if (this.playerName.length() > 0) {
                            this.cursor = 1;
                        } else {
                            this.cursor = 0;
                        }
                        Display.getDisplay(this.midlet).setCurrent(this);
                    }
                }
                // Arms the handler after the first command, so the box stays up until a later
                // command is handled.
                if (!this.inputPending) {
                    this.inputPending = true;
                }
                break;
            }
            case 4: {  // set game room name
                if (this.inputPending) {
                    if (command == this.okCommand) {
                        if (this.textBox.getString().length() > 0 && this.textBox.getString().length() > 0) {
                            this.repaintPending = true;
                            // The room name is kept in title, and the connecting screen runs while
                            // network handles state 1.
                            this.title = this.textBox.getString();
                            this.cursor = 0;
                            this.startAnimation();
                            this.screenState = 8;
                            this.midlet.network.state = 1;
                            Display.getDisplay(this.midlet).setCurrent(this);
                        }
                    } else if (command == this.backCommand) {
                        // Back from the room name box returns to the main menu without creating a
                        // room.
                        this.resetSession();
                        this.screenState = 3;
                        this.cursor = 0;
                        Display.getDisplay(this.midlet).setCurrent(this);
                    }
                }
                if (!this.inputPending) {
                    this.inputPending = true;
                }
                break;
            }
            case 10: {
                if (this.inputPending) {
                    if (command == this.okCommand) {
                        // On stages 5 and 6 OK stores the text in the field for the current row
                        // and moves down a row, ending on row 2 where confirm compares the pair.
                        switch (this.menuStage) {
                            case 5: {
                                if (this.cursor == 0) {
                                    this.email = this.textBox.getString();
                                    this.cursor = 1;
                                    Display.getDisplay(this.midlet).setCurrent(this);
                                    break;
                                }
                                if (this.cursor == 1) {
                                    this.confirmEmail = this.textBox.getString();
                                    this.cursor = 2;
                                    Display.getDisplay(this.midlet).setCurrent(this);
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                if (this.cursor == 0) {
                                    this.password = this.textBox.getString();
                                    this.cursor = 1;
                                    Display.getDisplay(this.midlet).setCurrent(this);
                                    break;
                                }
                                if (this.cursor == 1) {
                                    this.confirmPassword = this.textBox.getString();
                                    this.cursor = 2;
                                    Display.getDisplay(this.midlet).setCurrent(this);
                                    break;
                                }
                                break;
                            }
                        }
                    } else if (command == this.backCommand) {
                        // Back closes the box without storing its text; the cursor stays on the
                        // same row.
                        Display.getDisplay(this.midlet).setCurrent(this);
                    }
                }
                if (!this.inputPending) {
                    this.inputPending = true;
                }
                break;
            }
            case 30: {  // advertisement form commands
                // OK and back both leave the form for the connecting screen with network state
                // 29. adForm is dropped so the next showAdvertisement builds a new one.
                if (command == this.okCommand) {
                    this.startAnimation();
                    this.screenState = 8;
                    this.repaintPending = true;
                    this.midlet.network.state = 29;
                    this.midlet.network.running = true;
                    this.adForm = null;
                    Display.getDisplay(this.midlet).setCurrent(this);
                    break;
                }
                if (command == this.backCommand) {
                    this.startAnimation();
                    this.screenState = 8;
                    this.repaintPending = true;
                    this.midlet.network.state = 29;
                    this.midlet.network.running = true;
                    this.adForm = null;
                    Display.getDisplay(this.midlet).setCurrent(this);
                    break;
                }
                // Browse moves to the confirm screen 31 and drops the image and form; the url
                // stays in adUrl for keyPressed to open.
                if (command == this.browseCommand) {
                    this.screenState = 31;
                    this.midlet.network.promoImage = null;
                    this.adForm = null;
                    this.browseCommand = null;
                    Display.getDisplay(this.midlet).setCurrent(this);
                    break;
                }
            }
        }
        // Every command ends with one repaint of this canvas.
        this.repaint();
    }

    //Master canvas drawing function for lobby screens
    public final void paint(final Graphics graphics) {
        // The clip and all drawing coordinates assume 176x204; soft keys sit in the row from 184
        // to 204.
        graphics.setFont(this.smallFont);
        graphics.setClip(0, 0, 176, 204);
        // On the main menu the background is drawn only while repaintPending is set; every other
        // screen clears with the background on every frame.
        if (this.screenState == 3) {
            if (this.repaintPending) {
                graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            this.repaintPending = true;
            graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        switch (this.screenState) {
            case -2: {  // connection failed
                graphics.setColor(16777215);
                graphics.drawString("连接失败，请重新连接", 88, 20, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(this.errorMessage, 4, 38, Graphics.TOP | Graphics.LEFT);
                this.drawSoftKey(graphics, "返回", 0);
                break;
            }
            case -1: {  // network error
                graphics.setColor(16777215);
                graphics.drawString("网络错误！", 88, 20, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(this.errorMessage, 4, 38, Graphics.TOP | Graphics.LEFT);
                this.drawSoftKey(graphics, "返回", 0);
                break;
            }
            case 0: {  // data charge notice, two pages
                graphics.setColor(16777215);
                switch (this.menuIndex) {
                    case 0: {
                        graphics.drawString("友情提示", 88, 30, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("为了节省您在多人", 88, 65, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("游戏过程中的流量", 88, 100, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("费用，建议您使用", 88, 135, Graphics.HCENTER | Graphics.TOP);
                        // The clip limits red3Image to a 7x4 window: drawn at x 70 and clipped
                        // from 85, the window shows image columns 15 to 21.
                        graphics.setClip(85, 180, 7, 4);
                        graphics.drawImage(this.midlet.red3Image, 70, 180, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 204);
                        break;
                    }
                    case 1: {
                        // On page 2 the image is drawn at x 77 under the same 7x4 window, so image
                        // columns 8 to 14 show; the clip is restored before the text.
                        graphics.setClip(85, 10, 7, 4);
                        graphics.drawImage(this.midlet.red3Image, 77, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, 176, 204);
                        graphics.drawString("GPRS包月套餐业务", 88, 30, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("收费详情请咨询中", 88, 65, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("国移动1860热线", 88, 100, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                }
                this.drawSoftKey(graphics, "确定", 136);
                this.drawSoftKey(graphics, "返回", 0);
                break;
            }
            // Menu login screen
            case 1: {  // PLAY LOGIN USER name
                graphics.setColor(0);
                graphics.fillRect(20, 52, 91, 21);  // name entry clear/blank background
                graphics.setColor(16777215);
                graphics.drawString("请输入姓名:", 20, 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawRect(20, 52, 91, 21);
                graphics.drawString(this.playerName, 23, 53, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("登陆", 20, 78, Graphics.TOP | Graphics.LEFT);
                this.pointerX = 14;
                // Rows are 48 px apart: cursor 0 puts the pointer at y 35 beside the name box,
                // cursor 1 at 83 beside the login text at 78.
                this.pointerY = this.cursor * 48 + 35;
                graphics.drawImage(this.pointerImage, this.pointerX, this.pointerY, Graphics.TOP | Graphics.LEFT);
                this.drawSoftKey(graphics, "确定", 136);
                this.drawSoftKey(graphics, "返回", 0);
                break;
            }
            case 3: {  // PLAY MENU/GAME MENU
                // Any exception is swallowed, which leaves a partly drawn frame instead of failing
                // the paint.
                try {
                    pointerX = 50;
                    // Entries are 20 px apart from y 50, so cursor 2 gives pointer y 96 beside the
                    // entry at 90.
                    pointerY = this.cursor * 20 + 56;  // draw pointer for current menu item
                    graphics.drawImage(pointerImage, pointerX, pointerY, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("在线人数： " + midlet.network.onlineCount, 88, 12, Graphics.HCENTER | Graphics.TOP);  // online user count
                    graphics.drawString("创建游戏 ", 60, 50, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("加入游戏 ", 60, 70, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("排行榜", 60, 90, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("竞赛查询", 60, 110, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("退出游戏 ", 60, 130, Graphics.TOP | Graphics.LEFT);
                    this.drawSoftKey(graphics, "确定", 136);
                } catch (Exception ex25) {
                }
                break;
            }
            // Game room list screen
            case 6: {  // PLAY 5 per page open game list (if any)
                graphics.setColor(16777215);
                // An empty list shows only the no-rooms text and the back key.
                if (this.roomCount == 0) {
                    graphics.drawString("目前没有房间.", 88, 95, Graphics.HCENTER | Graphics.TOP);
                } else {
                    if (this.menuStage == 1) {
                        graphics.drawString("所有的房间: " + this.roomCount, 88, 20, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawString("返回", 11, 6, Graphics.TOP | Graphics.LEFT);
                    }
                    int shown;
                    // A full page shows 5 rooms and the last page the remainder: 12 rooms on page
                    // 3 shows 12 - 10 = 2.
                    if (this.menuStage * 5 < this.roomCount) {
                        shown = 5;
                    } else {
                        shown = this.roomCount - (this.menuStage - 1) * 5;
                    }
                    for (int i = 0; i < shown; ++i) {
                        // The label index is taken modulo 20 to land in the loaded block: page 5,
                        // row 3 is room 23 and reads roomLabels[22 % 20] = roomLabels[2].
                        graphics.drawString(i + (this.menuStage - 1) * 5 + 1 + ": " + this.roomLabels[(i + (this.menuStage - 1) * 5) % 20], 11, i * 24 + 40, Graphics.TOP | Graphics.LEFT);
                    }
                    // The next row is drawn whenever the page holds five rooms.
                    if (shown == 5) {
                        graphics.drawString("下一步", 11, 160, Graphics.TOP | Graphics.LEFT);
                    }
                    this.drawSoftKey(graphics, "确定", 136);
                    graphics.drawImage(this.pointerImage, 5, 20 + this.cursor * 24, Graphics.TOP | Graphics.LEFT);
                }
                this.drawSoftKey(graphics, "返回", 0);
                // Checks network.rooms on every paint of this screen. An "ioe" first entry, or one
                // with "xml" at positions 1 to 3, counts a retry; any other first entry of four or
                // more characters stops the network and shows the network error screen.
                if (this.midlet.network.rooms.length >= 1) {
                    if (this.midlet.network.rooms[0].compareTo("ioe") == 0) {
                        ++this.midlet.network.retryCount;
                    } else if (this.midlet.network.rooms[0].length() >= 4) {
                        if (this.midlet.network.rooms[0].substring(1, 4).compareTo("xml") == 0) {
                            ++this.midlet.network.retryCount;
                        } else {
                            this.midlet.network.running = false;
                            this.screenState = -1;
                        }
                    }
                }
                // Six counted retries reset the counter, stop the network and switch to the
                // network error screen, repainting so it shows.
                if (this.midlet.network.retryCount >= 6) {
                    this.midlet.network.retryCount = 0;
                    this.screenState = -1;
                    this.midlet.network.running = false;
                    this.repaint();
                    break;
                }
                break;
            }
            case 7: {  // PLAY SELECTED GAME WAITING ROOM
                graphics.setColor(16777215);
                graphics.drawString(this.title, 20, 25, Graphics.TOP | Graphics.LEFT);

                // Advances the icon animation once per paint; see frameTick for the cycle.
                ++this.frameTick;
                ++this.frameIndex;
                if (this.frameIndex > 3) {
                    this.frameIndex = 0;
                    this.frameTick = 0;
                }
                // Each present player gets a colour marker at x 150 on its row, rows 30 px apart
                // from y 60.
                for (int i = 0; i < this.playerCount; ++i) {
                    // Player colour marker
                    switch (i) {
                        case 0: {
                            graphics.setColor(244, 129, 255);
                            graphics.fillRect(150, 60, 20, 10);
                            break;
                        }
                        case 1: {
                            graphics.setColor(0, 0, 255);
                            graphics.fillRect(150, 90, 20, 10);
                            break;
                        }
                        case 2: {
                            graphics.setColor(255, 0, 0);
                            graphics.fillRect(150, 120, 20, 10);
                            break;
                        }
                        case 3: {
                            graphics.setColor(255, 255, 0);
                            graphics.fillRect(150, 150, 20, 10);
                            break;
                        }
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(i + 1 + ": " + this.roomPlayers[i], 20, i * 30 + 50, Graphics.TOP | Graphics.LEFT);
                    // A non-empty character id is parsed as the icon index and drawn at x 105 on
                    // the player's row, animated by frameTick.
                    if (this.midlet.network.gameState.characterIds[i].length() > 0) {
                        this.drawIconButton(graphics, Integer.parseInt(this.midlet.network.gameState.characterIds[i]), this.iconPlayers, 105, i * 30 + 50, this.frameTick, 12);
                    }
                }
                // Empty slots up to four show only their number.
                for (int i = this.playerCount; i < 4; ++i) {
                    graphics.setColor(16777215);
                    graphics.drawString(i + 1 + ": ", 20, i * 30 + 50, Graphics.TOP | Graphics.LEFT);
                }
                this.drawSoftKey(graphics, "返回", 0);
                if (this.canStart) {
                    this.drawSoftKey(graphics, "开始", 136);
                    break;
                }
                break;
            }
            case 8: {  // connecting animation
                graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Each paint adds one to animFrame, records it as colour code animFrame in
                // colorHistory[animFrame - 1] and draws. With animFrame 3 the history 1, 2, 3 is
                // drawn as 3, 2, 1.
                if (this.animFrame >= 0) {
                    if (this.animFrame < 6) {
                        ++this.animFrame;
                        this.colorHistory[this.animFrame - 1] = this.animFrame;
                        this.drawConnectingAnimation(this.animFrame - 1, graphics);
                        break;
                    }
                    // After code 6 the count restarts at 1; colorHistory keeps its six codes and
                    // the last dot of colorBuffer is set to 4.
                    this.animFrame = 1;
                    this.colorBuffer[5] = 4;
                    this.drawConnectingAnimation(this.animFrame - 1, graphics);
                    break;
                } else {
                    // The first paint only moves animFrame from -1 to 0 and draws colorHistory[0]
                    // as it is.
                    this.animFrame = 0;
                    this.drawConnectingAnimation(this.animFrame, graphics);
                    break;
                }
            }
            case 9: {  // PLAY RANKINGS LIST
                graphics.setColor(16777215);
                switch (this.menuStage) {
                    case 0: {
                        graphics.drawString("1. 总排名", 50, 50, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("2. 本周周排名", 50, 74, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("3. 总的前5名", 50, 98, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("4. 本周前5名", 50, 122, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.pointerImage, 40, this.cursor * 24 + 55, Graphics.TOP | Graphics.LEFT);
                        this.drawSoftKey(graphics, "确定", 136);
                        this.drawSoftKey(graphics, "返回", 0);
                        break;
                    }
                    case 1: {
                        graphics.drawString("总排名", 88, 12, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 2: {
                        graphics.drawString("本周排名", 88, 12, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 3: {
                        graphics.drawString("玩家前5名", 88, 12, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    case 4: {
                        graphics.drawString("本周前5名", 88, 12, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                }
                if (this.menuStage != 0) {
                    // infoFields is read as up to five triples drawn on rows 24 px apart; a triple
                    // whose first field is empty is skipped, and at least 15 entries must be
                    // present.
                    for (int i = 0; i < 15; i += 3) {
                        if (this.infoFields[i].compareTo("") != 0) {
                            graphics.drawString(this.infoFields[i] + ". " + this.infoFields[i + 1] + " - " + this.infoFields[i + 2], 50, i / 3 * 24 + 54, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    this.drawSoftKey(graphics, "返回", 0);
                    break;
                }
                break;
            }
            case 10: {  // PLAY TOURNEYS
                graphics.setColor(16777215);
                switch (this.menuStage) {
                    case 0: {
                        graphics.drawString("1. 当前竞赛", 40, 50, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("2. 即将来临的竞赛", 40, 74, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("3. 注册", 40, 98, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.pointerImage, 30, this.cursor * 24 + 55, Graphics.TOP | Graphics.LEFT);
                        this.drawSoftKey(graphics, "确定", 136);
                        this.drawSoftKey(graphics, "返回", 0);
                        break;
                    }
                    case 1:
                    case 3: {  // display current and upcoming tourney
                        graphics.setFont(this.mediumFont);  // name in the larger font
                        // The first four entries of infoFields fill the name, text, start and end
                        // lines.
                        graphics.drawString(this.infoFields[0], 1, 8, Graphics.TOP | Graphics.LEFT);
                        graphics.setFont(this.smallFont);
                        graphics.drawString(this.infoFields[1], 1, 35, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("开始:" + this.infoFields[2], 1, 65, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("结束:" + this.infoFields[3], 1, 90, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("更多的详细资料: ", 88, 115, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("info.contest.example", 88, 140, Graphics.HCENTER | Graphics.TOP);
                        this.drawSoftKey(graphics, "返回", 0);
                        break;
                    }
                    case 2: {  // list tournaments
                        graphics.drawString("即将来临的竞赛", 88, 20, Graphics.HCENTER | Graphics.TOP);
                        // "none" in the first field means no tournaments are listed; otherwise
                        // listItems holds roomCount names from onTournamentData.
                        if (this.infoFields[0].compareTo("none") == 0) {
                            if (this.infoFields[0].compareTo("none") == 0) {
                                graphics.drawString("竞赛尚未开始", 88, 70, Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString("具体开赛时间", 88, 95, Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString("敬请关注：", 88, 120, Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString("info.contest.example", 88, 145, Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            // Rows are 30 px apart from y 52, and the pointer at cursor * 30 + 55
                            // follows them.
                            for (int i = 0; i < this.roomCount; ++i) {
                                graphics.drawString(i + 1 + ": " + this.listItems[i], 10, i * 30 + 52, Graphics.TOP | Graphics.LEFT);
                            }
                            graphics.drawImage(this.pointerImage, 4, this.cursor * 30 + 55, Graphics.TOP | Graphics.LEFT);
                            this.drawSoftKey(graphics, "确定", 136);
                        }
                        this.drawSoftKey(graphics, "返回", 0);
                        break;
                    }
                    case 4: {  // REGISTER
                        graphics.setFont(this.smallFont);
                        // The registered state only changes the heading lines; the pointer stays
                        // at y 42 whatever the cursor.
                        if (this.registered) {
                            graphics.drawString("已注册", 15, 12, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("改变信息 ", 15, 36, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("如果要参加竞赛和", 88, 65, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("获得奖品，请先注", 88, 90, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("册，详情请访问：", 88, 115, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("info.contest.example", 88, 140, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            graphics.drawString("注册信息", 15, 36, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("如果要参加竞赛和", 88, 65, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("获得奖品，请先注", 88, 90, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("册，详情请访问：", 88, 115, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("info.contest.example", 88, 140, Graphics.HCENTER | Graphics.TOP);
                        }
                        graphics.drawImage(this.pointerImage, 9, 42, Graphics.TOP | Graphics.LEFT);
                        this.drawSoftKey(graphics, "确定", 136);
                        this.drawSoftKey(graphics, "返回", 0);
                        break;
                    }
                    case 5: {  // EMAIL ENTRY
                        // The mismatch message is drawn once and the flag cleared, so it
                        // disappears on the next paint.
                        if (this.emailTaken) {
                            graphics.setColor(16777215);
                            graphics.drawString("Email地址不匹配", 20, 140, Graphics.TOP | Graphics.LEFT);
                            this.emailTaken = false;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(21, 44, 110, 24);
                        graphics.fillRect(21, 92, 110, 24);
                        graphics.setColor(16777215);
                        graphics.drawString("请输入Email地址:", 20, 24, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRect(20, 44, 111, 24);
                        graphics.drawString("效验Email地址:", 20, 72, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRect(20, 92, 111, 24);
                        // Characters are copied while the text so far is at most 90 px wide; after
                        // that up to three further characters become dots and the rest are
                        // dropped, so a long address shows its start and "...".
                        int i = 0;
                        final StringBuffer sb = new StringBuffer();
                        final char[] charArray = this.email.toCharArray();
                        for (int j = 0; j < this.email.length(); ++j) {
                            if (this.smallFont.stringWidth(sb.toString()) > 90) {
                                if (i++ < 3) {
                                    sb.append('.');  // no room for enough chars so put dots instead
                                }
                            } else {
                                sb.append(charArray[j]);
                            }
                        }
                        graphics.drawString(sb.toString(), 24, 46, Graphics.TOP | Graphics.LEFT);
                        i = 0;
                        final StringBuffer sb2 = new StringBuffer();
                        final char[] charArray2 = this.confirmEmail.toCharArray();
                        for (int k = 0; k < this.confirmEmail.length(); ++k) {
                            if (this.smallFont.stringWidth(sb2.toString()) > 90) {
                                if (i++ < 3) {
                                    sb2.append('.');
                                }
                            } else {
                                sb2.append(charArray2[k]);
                            }
                        }
                        graphics.drawString(sb2.toString(), 24, 94, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("下一步", 20, 120, Graphics.TOP | Graphics.LEFT);
                        // Rows 0 and 1 put the pointer at y 29 and 77 by the input boxes; row 2
                        // puts it at 125 by the next text.
                        if (this.cursor == 2) {
                            this.pointerY = 125;
                        } else {
                            this.pointerY = 29 + this.cursor * 48;
                        }
                        graphics.drawImage(this.pointerImage, 10, this.pointerY, Graphics.TOP | Graphics.LEFT);
                        this.drawSoftKey(graphics, "确定", 136);
                        this.drawSoftKey(graphics, "返回", 0);
                        break;
                    }
                    // Register new password entry (up to 8 characters)
                    case 6: {  // REGISTER PASSWORD ENTRY
                        if (this.passwordMismatch) {
                            graphics.setColor(16777215);
                            graphics.drawString("密码不匹配", 20, 140, Graphics.TOP | Graphics.LEFT);
                            this.passwordMismatch = false;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(21, 44, 110, 24);
                        graphics.fillRect(21, 92, 110, 24);
                        graphics.setColor(16777215);
                        graphics.drawString("请输入密码:", 20, 24, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRect(20, 44, 111, 24);
                        graphics.drawString("效验密码:", 20, 72, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRect(20, 92, 111, 24);
                        // A fixed run of asterisks is drawn for any non-empty password, so the
                        // length is not shown.
                        if (this.password.length() > 0) {
                            graphics.drawString("*********", 24, 46, Graphics.TOP | Graphics.LEFT);
                        }
                        if (this.confirmPassword.length() > 0) {
                            graphics.drawString("*********", 24, 94, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.drawString("下一步", 20, 120, Graphics.TOP | Graphics.LEFT);
                        switch (this.cursor) {
                            case 0: {
                                this.pointerY = 29;
                                break;
                            }
                            case 1: {
                                this.pointerY = 77;
                                break;
                            }
                            case 2: {
                                this.pointerY = 125;
                                break;
                            }
                        }
                        graphics.drawImage(this.pointerImage, 10, this.pointerY, Graphics.TOP | Graphics.LEFT);
                        this.drawSoftKey(graphics, "确定", 136);
                        this.drawSoftKey(graphics, "返回", 0);
                        break;
                    }
                    case 7: {  // REGISTRATION RESULT
                        graphics.setFont(this.smallFont);
                        // emailTaken here means the server answered "ie"; that result offers back
                        // to return to email entry.
                        if (this.emailTaken) {
                            graphics.setFont(this.mediumFont);
                            graphics.drawString("Email地址已存在", 88, 30, Graphics.HCENTER | Graphics.TOP);
                            graphics.setFont(this.smallFont);
                            graphics.drawString("注册信息详情请查询", 88, 80, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawString("info.contest.example", 88, 110, Graphics.HCENTER | Graphics.TOP);
                            this.drawSoftKey(graphics, "确定", 136);
                            this.drawSoftKey(graphics, "返回", 0);
                            break;
                        }
                        // Otherwise the registration went through and only confirm is offered,
                        // which returns to the choice list.
                        graphics.setFont(this.mediumFont);
                        graphics.drawString("注册成功", 88, 30, Graphics.HCENTER | Graphics.TOP);
                        graphics.setFont(this.smallFont);
                        graphics.drawString("注册信息详情请查询", 88, 80, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("info.contest.example", 88, 110, Graphics.HCENTER | Graphics.TOP);
                        this.drawSoftKey(graphics, "确定", 136);
                        break;
                    }
                }
                break;
            }
            case 11: {  // ERROR timeout connecting
                graphics.setColor(16777215);
                graphics.drawString("连接超时错误！", 88, 20, Graphics.HCENTER | Graphics.TOP);
                this.drawSoftKey(graphics, "返回", 0);
                break;
            }
            case 12: {  // game already running
                graphics.setColor(16777215);
                graphics.drawString("游戏已经运行！", 88, 20, Graphics.HCENTER | Graphics.TOP);
                this.drawSoftKey(graphics, "确定", 136);
                this.drawSoftKey(graphics, "返回", 0);
                break;
            }
            case 18: {  // GPRS ACCEPTANCE PROMPT
                this.drawGprsPrompt(graphics);
                break;
            }
            case 19: {  // promotion screen
                this.drawScrollList(graphics);
                break;
            }
            case 20: {  // connection failed
                graphics.setColor(16777215);
                graphics.drawString("连接失败，请重新连接", 88, 20, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(this.errorMessage, 88, 44, Graphics.HCENTER | Graphics.TOP);
                this.drawSoftKey(graphics, "返回", 0);
                break;
            }
            case 31: {  // confirm leaving the game for the browser
                graphics.setColor(255, 255, 255);
                graphics.drawString("您确定要浏览信息吗？", 3, 20, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("选择确定按钮将会关闭", 3, 36, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("游戏进入手机浏览器", 3, 52, Graphics.TOP | Graphics.LEFT);
                this.drawSoftKey(graphics, "确定", 136);
                this.drawSoftKey(graphics, "取消", 0);
                break;
            }
        }
        System.gc();  // call every paint event to free memory
    }

    // Draws one frame of a player icon from its sprite sheet
    private void drawIconButton(final Graphics graphics, final int icon, final Image image, final int x, final int y, final int tick, final int wideShift) {
        final Image sheet = this.selectSheet(icon, image);
        // column picks a frame group in the sheet and drawClippedImage adds tick to it: icon 2 at
        // tick 1 shows frame 3 * 2 + 1 = 7. Tick 3 shows frame 1, so the 1, 2, 3, 0 tick cycle
        // shows frames 1, 2, 1, 0. Small-sheet icons 0, 1, 2, 3, 6 and large-sheet icons 7 to 11
        // both map to groups 0, 3, 6, 9, 12.
        int column = 0;
        switch (icon) {
            case 9: {
                column = 3 * (icon - 7);
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            case 2: {
                column = 3 * icon;
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            // Wide icons (45 px) on the medium sheet
            case 5: {
                // Wide icons have two frames: ticks 2 and 3 fold to 0 and 1, so the cycle shows 1,
                // 0, 1, 0. Icon 5 starts at frame 2 and draws frames 2 and 3 of the medium sheet.
                column = tick;
                if (tick == 2) {
                    column = tick - 2;
                }
                if (tick == 3) {
                    column = tick - 2;
                }
                // Wide icons are drawn wideShift px left of the narrow icon position; the waiting
                // room passes 12.
                this.drawClippedImage(graphics, sheet, x - wideShift, y, 45, 30, 2, column);
                break;
            }
            case 4: {
                column = tick;
                if (tick == 2) {
                    column = tick - 2;
                }
                if (tick == 3) {
                    column = tick - 2;
                }
                // Icon 4 uses frames 0 and 1 of the medium sheet.
                this.drawClippedImage(graphics, sheet, x - wideShift, y, 45, 30, 0, column);
                break;
            }
            case 0: {
                column = 0;
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            case 1: {
                column = 3 * icon;
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            case 3: {
                column = 3 * icon;
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            case 6: {
                column = 3 * (icon - 2);
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            case 7: {
                column = 0;
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            case 8: {
                column = 3 * (icon - 7);
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            case 10: {
                column = 3 * (icon - 7);
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
            case 11: {
                column = 3 * (icon - 7);
                if (tick == 3) {
                    this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, 1);
                    break;
                }
                this.drawClippedImage(graphics, sheet, x, y, 21, 30, column, tick);
                break;
            }
        }
    }

    // sprite sheet calculations/draw ops
    private void drawClippedImage(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int imageX, final int imageY) {
        // Treats the sheet as a strip of equal-width frames: it is shifted left by (imageX +
        // imageY) widths and clipped to one frame. Frame 7 at width 21 draws the sheet 147 px left
        // of x.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - (imageX + imageY) * width, y, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the whole canvas, not to the clip paint had set before the call.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    // Shows the advertisement form
    public final void showAdvertisement() {
        // Add image
        this.adForm = new Form("Advertisement");
        // browseCommand has type Command.BACK, so a form carries either it or backCommand,
        // never both.
        this.browseCommand = new Command("浏览", Command.BACK, 1);
        // The image is optional; without network.promoImage the form shows only text.
        if (this.midlet.network.promoImage != null) {
            // LAYOUT_NEWLINE_AFTER keeps the text below the centred image.
            this.adForm.append(new ImageItem(null, this.midlet.network.promoImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        }

        // Add text
        if (this.adText != null && this.adText.length() > 0) {
            adForm.append(this.midlet.mainCanvas.adText);
        }
        // Browse button only when there is a url
        if (this.adUrl != null && this.adUrl.length() > 7) {
            this.adForm.addCommand(browseCommand);
        } else {
            this.adForm.addCommand(backCommand);
        }
        // OK is added in both cases; commandAction handles these commands under screenState 30.
        this.adForm.addCommand(okCommand);

        this.adForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(adForm);
    }

    // Promotion screen: image, wrapped text and a scrollbar
    private void drawScrollList(final Graphics graphics) {
        graphics.setColor(16777215);

        int n = 0;  // line counter
        // Needs network.promoImage and promoResult: promoResult[1] is the wrapped text and
        // promoResult[0] ends up on the CODE line.
        final int height = this.midlet.network.promoImage.getHeight();
        final int width = this.midlet.network.promoImage.getWidth();
        // lineCount is the image height in whole 20 px lines, rounded up: a 50 px image gives 3.
        if (layoutDirty) {  // lay out the text once
            if (height % 20 != 0) {
                lineCount = height / 20 + 1;
            } else {
                lineCount = height / 20;
            }
            this.setWrappedLines(midlet.network.promoResult[1], midlet.network.promoResult[0]);
            contentHeight = wrappedLines.size() * 20;
            layoutDirty = false;
        }
        // Draw image
        graphics.drawImage(this.midlet.network.promoImage, (getWidth() - width) / 2, 2 - scrollOffset * 20, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < wrappedLines.size(); ++i) {
            // Draw text below the image
            graphics.drawString(wrappedLines.elementAt(i).toString(), 4, height - scrollOffset * 20 + 20 + n * 20, Graphics.TOP | Graphics.LEFT);
            ++n;
        }
        // Scrollbar
        int n2 = lineCount + wrappedLines.size();  // lineCount is the image height in 20 px lines
        // The track is 180 px. With 3 image lines and 6 text lines n2 is 9, so the thumb is 1620 /
        // 9 = 180 px and each step 180 / 9 = 20 px, keeping the thumb about nine steps tall.
        scrollThumbSize = 1620 / n2;
        int scrollLine = 180 / n2;
        // While the content is taller than 180 px and the thumb still fits below its offset, the
        // thumb moves with scrollOffset; otherwise it is pinned to the bottom of the track.
        if (contentHeight + height > 180 && 180 - (scrollOffset * scrollLine) > scrollThumbSize) {
            graphics.setColor(0);
            graphics.fillRect(170, 0, 5, 180);
            graphics.setColor(13421772);
            graphics.fillRect(171, scrollOffset * scrollLine, 3, scrollThumbSize);
        } else {
            graphics.setColor(0);
            graphics.fillRect(170, 0, 5, 180);
            graphics.setColor(13421772);
            graphics.fillRect(171, 180 - scrollThumbSize, 3, scrollThumbSize);
        }
        this.drawSoftKey(graphics, "退出", 0);
    }

    // Picks the sprite sheet for an icon index
    private Image selectSheet(final int icon, Image image) {
        // Indexes outside 0 to 11 match no case and return the image passed in.
        try {
            switch (icon) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 0: {
                    image = this.iconSmall;
                    break;
                }
                case 4:
                case 5: {
                    image = this.iconMedium;
                    break;
                }
                case 7:
                case 8:
                case 9:
                case 10:
                case 11: {
                    image = this.iconLarge;
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return image;
    }

    // Repaint loop, about every 30 ms while animating
    public final void run() {
        // Measures how long each repaint request took and sleeps the rest of 30 ms; repaint only
        // queues a paint, so the actual frame rate depends on the platform.
        long loopStart = System.currentTimeMillis();
        while (this.animating) {
            this.repaint();
            int spent = (int) (System.currentTimeMillis() - loopStart);
            if (spent < 30) {
                try {
                    Thread.sleep(30 - spent);
                } catch (Exception ex) {
                }
            }
            // The timer restarts after the sleep, so each pass is measured on its own.
            loopStart = System.currentTimeMillis();
        }
    }

    // Draws a soft key box with its left edge at x
    public final void drawSoftKey(final Graphics graphics, final String label, final int x) {
        // The key is a 41x20 outlined box on the 184 row; callers pass 0 for the left key and 136
        // for the right one.
        graphics.setColor(0);
        graphics.drawRect(x, 184, 41, 20);
        graphics.setColor(1134955);
        graphics.fillRect(x + 1, 185, 40, 19);
        graphics.setColor(16777215);
        // Labels are centred as if they were two CJK glyphs. With a 12 px glyph the text starts at
        // x + 8.
        graphics.drawString(label, x + (40 - 2 * this.hanWidth) / 2, 186, Graphics.TOP | Graphics.LEFT);
    }

    private void openRoomNameInput() {
        // The room name box allows 4 characters; commandAction case 4 reads it and starts the
        // create request.
        this.screenState = 4;
        this.inputPending = false;
        this.showTextBox("请输入房间名称:", "", 4, TextField.ANY);
    }

    private void handleMenuSelect() {
        // Confirm on the tournament screen, by menuStage. Requests go through network state 7 with
        // pendingAction naming which one, and menuStage is set to the stage that shows the reply.
        switch (this.menuStage) {
            case 0: {
                switch (this.cursor) {
                    case 0: {
                        this.startAnimation();
                        this.screenState = 8;
                        this.pendingAction = 13;
                        this.midlet.network.state = 7;
                        this.menuStage = 1;
                        break;
                    }
                    case 1: {
                        this.startAnimation();
                        this.screenState = 8;
                        this.pendingAction = 14;
                        this.midlet.network.state = 7;
                        this.menuStage = 2;
                        this.cursor = 0;
                        break;
                    }
                    case 2: {
                        // Load the saved registration email, if any
                        try {
                            // Record 1 of the tournament store holds the registered email; loading
                            // it fills both fields so the entry screen starts with a matching
                            // pair.
                            final RecordStore openRecordStore = RecordStore.openRecordStore("PY_RSTORE_TOURN", true);
                            if (openRecordStore.getNumRecords() == 0) {
                                this.registered = false;
                            } else {
                                this.confirmEmail = new String(openRecordStore.getRecord(1));
                                this.email = this.confirmEmail;
                                this.registered = true;
                            }
                            openRecordStore.closeRecordStore();
                        } catch (RecordStoreException ex2) {
                        }
                        this.menuStage = 4;  // register menu
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (this.roomCount > 0) {
                    // roomIds here holds tournament ids from the list reply, indexed directly by
                    // the cursor.
                    this.serverTag = this.roomIds[this.cursor];
                    this.pendingAction = 15;
                    this.startAnimation();
                    this.screenState = 8;
                    this.pendingAction = 15;
                    this.midlet.network.state = 7;
                    this.menuStage = 3;
                }
                break;
            }
            // The register menu's confirm moves on to email entry, starting at the first box.
            case 4: {
                this.menuStage = 5;
                this.cursor = 0;
                break;
            }
            case 5: {  // REGISTER EMAIL ENTRY
                switch (this.cursor) {
                    case 0: {
                        this.inputPending = false;
                        this.showTextBox("请输入Email地址:", this.email, 50, TextField.EMAILADDR);
                        break;
                    }
                    case 1: {
                        this.inputPending = false;
                        this.showTextBox("效验Email地址:", this.confirmEmail, 50, TextField.EMAILADDR);
                        break;
                    }
                    case 2: {
                        // With both fields empty confirm does nothing; differing fields set
                        // emailTaken, which paint shows as a mismatch, and equal ones move on to
                        // password entry.
                        if (this.email.length() > 0 || this.confirmEmail.length() > 0) {
                            if (this.email.compareTo(this.confirmEmail) != 0) {
                                this.emailTaken = true;
                                break;
                            }
                            this.menuStage = 6;
                            this.cursor = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {  // REGISTER PASSWORD ENTRY
                switch (this.cursor) {
                    case 0: {
                        // Password boxes hold up to 8 characters with PASSWORD masking and are
                        // built here directly rather than through showTextBox.
                        this.textBox = new TextBox("请输入密码:", this.password, 8, TextField.PASSWORD);
                        this.textBox.addCommand(this.okCommand);
                        this.textBox.addCommand(this.backCommand);
                        this.textBox.setCommandListener(this);
                        Display.getDisplay(this.midlet).setCurrent(this.textBox);
                        break;
                    }
                    case 1: {
                        this.textBox = new TextBox("效验密码:", this.confirmPassword, 8, TextField.PASSWORD);
                        this.textBox.addCommand(this.okCommand);
                        this.textBox.addCommand(this.backCommand);
                        this.textBox.setCommandListener(this);
                        Display.getDisplay(this.midlet).setCurrent(this.textBox);
                        break;
                    }
                    case 2: {
                        if (this.password.length() > 0 || this.confirmPassword.length() > 0) {
                            if (this.password.compareTo(this.confirmPassword) != 0) {
                                this.passwordMismatch = true;
                                break;
                            }
                            // An existing registration is sent as an update (17), otherwise as new
                            // (16); the reply is shown on stage 7.
                            if (this.registered) {
                                this.pendingAction = 17;  // update existing registration
                            } else {
                                this.pendingAction = 16;  // new registration
                            }
                            this.startAnimation();
                            this.screenState = 8;
                            this.midlet.network.state = 7;
                            this.menuStage = 7;
                            this.cursor = 0;
                            this.emailTaken = false;
                        }
                        break;
                    }
                }
                break;
            }
            case 7: {  // REGISTRATION RESULT
                // Confirm on the result returns to the tournament choice list.
                this.menuStage = 0;
                this.cursor = 0;
                break;
            }
        }
    }

    // Draw animation inside connection and prompt screens
    private void drawConnectingAnimation(final int newest, final Graphics graphics) {
        // Collects garbage and resets the clip before each frame of dots.
        System.gc();
        graphics.setClip(0, 0, 176, 204);
        int dot = 0;
        // Copy the history from index newest down to 0 so the newest colour is the leftmost dot.
        // Dots past newest keep the colours they had.
        for (int i = newest; i >= 0; --i) {
            this.colorBuffer[dot] = this.colorHistory[i];
            ++dot;
        }
        // Colour codes 0 to 6 pick the fills below; dots are 10 px wide, 12 px apart from x 53, on
        // the 84 row.
        for (int i = 0; i < 6; ++i) {
            switch (this.colorBuffer[i]) {
                case 0: {
                    graphics.setColor(255, 255, 255);
                    break;
                }
                case 1: {
                    graphics.setColor(225, 0, 225);
                    break;
                }
                case 2: {
                    graphics.setColor(255, 255, 0);
                    break;
                }
                case 3: {
                    graphics.setColor(0, 255, 0);
                    break;
                }
                case 4: {
                    graphics.setColor(255, 0, 0);
                    break;
                }
                case 5: {
                    graphics.setColor(0, 0, 255);
                    break;
                }
                case 6: {
                    graphics.setColor(125, 125, 125);
                    break;
                }
            }
            graphics.fillRoundRect(53 + i * 12, 84, 10, 10, 5, 5);
            graphics.setColor(16777215);
            graphics.setFont(this.smallFont);
            // The heading and text are redrawn on each pass of the loop, on top of the dots.
            graphics.drawString("连接中...", 88, 60, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("浏览全国排行榜请访问", 88, 104, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("info.contest.example", 88, 124, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Callback: network connection result (success/fail)
    public final void onConnectResult(final boolean ok, final String message) {
        // Any connect result stops the repaint thread first.
        this.stopAnimation();
        // A null message means failure whatever ok says. A message with ok false is shown on the
        // failure screen.
        if (message != null) {
            if (!ok) {
                this.screenState = -2;
                this.errorMessage = message;
            } else {
                // Success resets the cursor, opens the main menu and makes this canvas current
                // again.
                this.resetSession();
                this.screenState = 3;
                Display.getDisplay(this.midlet).setCurrent(this);
            }
        } else {
            this.midlet.network.running = false;
            this.screenState = -2;
        }
        this.repaint();
    }

    // Disconnected from the lobby
    public final void onDisconnected() {
        // Stops the repaint thread and leaves this canvas for the menu canvas.
        this.stopAnimation();
        this.midlet.showMenuCanvas();
    }

    // Called with the waiting room data; "1" in the first field starts the game
    public final void onLobbyUpdate(final String[] array) {
        // Copies the account and current room title into network before the title is replaced from
        // the update.
        this.midlet.network.playerId = this.account;
        this.midlet.network.roomId = this.title;
        if (!this.lobbyJoined) {
            this.screenState = 7;  // join new lobby
            this.lobbyJoined = true;
        }
        // Layout: [0] status, [1] title, [2] join status, [3] player count, then name and
        // character id pairs at 4/5, 6/7, 8/9 and 10/11, so at least 12 entries are needed.
        if (array[0].compareTo("0") == 0) {  // still waiting
            this.title = array[1];
            for (int i = 0; i < 4; ++i) {
                this.roomPlayers[i] = array[2 * i + 4];  // player name
                this.midlet.network.gameState.characterIds[i] = array[2 * i + 5];  // player icon index
            }
            this.joinStatus = Integer.parseInt(array[2]);
            // Join status 0 enables the start key on the waiting room.
            if (this.joinStatus == 0) {
                this.canStart = true;
            } else {
                this.canStart = false;
            }
            this.playerCount = Integer.parseInt(array[3]);
            return;
        }
        if (array[0].compareTo("1") == 0) {  // game starts
            // Codec.init runs at most once per canvas, and only when Codec.isReady reports false.
            if (this.codecStarts == 0) {
                if (!Codec.isReady()) {
                    Codec.init();
                }
                ++this.codecStarts;
            }
            this.title = array[1];
            for (int i = 0; i < 4; ++i) {
                this.roomPlayers[i] = array[2 * i + 4];  // player name
                this.midlet.network.gameState.characterIds[i] = array[2 * i + 5];  // player icon index
            }
            this.joinStatus = Integer.parseInt(array[2]);
            this.playerCount = Integer.parseInt(array[3]);
            // Network state 8 is set before startMatch hands the room data to the MIDlet.
            this.midlet.network.state = 8;
            this.startMatch();
        }
    }

    // Waiting room data without player icons
    public final void onGameStatus(final String[] array) {
        // Same flow as onLobbyUpdate, but the four names sit at 4 to 7, so 8 entries are enough;
        // characterIds keep the values from earlier updates.
        this.midlet.network.playerId = this.account;
        this.midlet.network.roomId = this.title;
        if (!this.lobbyJoined) {
            this.screenState = 7;
            this.lobbyJoined = true;
        }
        if (array[0].compareTo("0") == 0) {  // still waiting
            this.title = array[1];
            for (int i = 0; i < 4; ++i) {
                this.roomPlayers[i] = array[i + 4];
            }
            this.joinStatus = Integer.parseInt(array[2]);
            if (this.joinStatus == 0) {
                this.canStart = true;
            } else {
                this.canStart = false;
            }
            this.playerCount = Integer.parseInt(array[3]);
            this.repaint();
            return;
        }
        // A start without character ids still moves network to state 8 and hands over the room.
        if (array[0].compareTo("1") == 0) {  // game starts
            this.title = array[1];
            for (int i = 0; i < 4; ++i) {
                this.roomPlayers[i] = array[i + 4];
            }
            this.joinStatus = Integer.parseInt(array[2]);
            this.playerCount = Integer.parseInt(array[3]);
            this.midlet.network.state = 8;
            this.startMatch();
        }
    }

    // Callback: async query open game rooms
    public final void onQuestionList(final String[] array) {
        // Any room list reply ends the wait and shows the room list unless it is a timeout.
        this.stopAnimation();
        this.screenState = 6;
        int n = 0;
        // A one-element reply means no rooms and "timeout" in the first field means the network
        // error screen. Otherwise array[0] is the total, followed by pairs of player count and
        // room id for the block at pageOffset.
        if (array.length == 1) {
            this.roomCount = 0;
        } else if (array[0].compareTo("timeout") == 0) {
            this.screenState = -1;
        } else {
            this.roomCount = Integer.parseInt(array[0]);
            // Only the rooms of the current block are read: with 47 rooms and pageOffset 2, 47 -
            // 40 = 7 entries; earlier blocks are capped at 20.
            if ((n = this.roomCount - this.pageOffset * 20) > 20) {
                n = 20;
            }
            this.roomLabels = new String[n];
            this.roomIds = new String[n];
            for (int i = 0; i < n; ++i) {
                // For room i the id is at 2i + 2 and its player count at 2i + 1, shown as
                // "[count/4] - id".
                this.roomIds[i] = array[(i + 1) * 2];
                this.roomLabels[i] = "[" + array[i * 2 + 1] + "/4] - " + array[(i + 1) * 2];
            }
            // A new list puts the cursor on the first room of the page.
            this.cursor = 1;
        }
        this.repaint();
    }

    // Hands the room data to the MIDlet to start the game
    public final void startMatch() {
        // The MIDlet receives the player's name, the four slots, the player count, the join
        // status, the account and the room title.
        this.midlet.startGameWithParams(this.playerName, this.roomPlayers, this.playerCount, this.joinStatus, this.account, this.title);
        this.stopAnimation();
    }

    // Callback: async query tourney/registration data
    // pendingAction tells which request the result belongs to.
    public final void onTournamentData(final String[] infoFields) {
        this.stopAnimation();
        // A null reply stops the network and shows the network error screen.
        if (infoFields != null) {
            // Stage 1 is the current-tournament view; a one-entry reply there is treated as an
            // error.
            if (this.menuStage == 1) {  // Current tournament
                if (infoFields.length == 1) {
                    this.screenState = -1;  // error
                } else {
                    this.infoFields = infoFields;
                    this.screenState = 10;  // list tourney
                }
            } else if (this.menuStage != 1 && infoFields[0].compareTo("ioe") != 0) {
                this.infoFields = infoFields;
                if (this.pendingAction == 14) {  // list tournaments
                    // "none" or "fail" leave an empty list; otherwise entries come as id and name
                    // pairs, so 6 entries give 3 tournaments.
                    if (this.infoFields[0].compareTo("none") == 0 || this.infoFields[0].compareTo("fail") == 0) {
                        this.roomCount = 0;
                    } else {
                        this.roomCount = infoFields.length / 2;
                        this.roomIds = new String[this.roomCount];
                        this.listItems = new String[this.roomCount];
                        for (int i = 0; i < this.roomCount; ++i) {
                            this.roomIds[i] = infoFields[i * 2];
                            this.listItems[i] = infoFields[i * 2 + 1];
                        }
                    }
                } else if (this.pendingAction == 16 || this.pendingAction == 17) {
                    // "ie" rejects the email; paint shows that on stage 7 and back returns to
                    // email entry.
                    if (this.infoFields[0].compareTo("ie") == 0) {
                        this.emailTaken = true;
                    } else {
                        try {
                            final RecordStore openRecordStore = RecordStore.openRecordStore("PY_RSTORE_TOURN", true);
                            // A first registration adds record 1 and a later one overwrites it, so
                            // the store keeps one email.
                            if (!this.registered) {
                                openRecordStore.addRecord(this.email.getBytes(), 0, this.email.getBytes().length);
                            } else {
                                openRecordStore.setRecord(1, this.email.getBytes(), 0, this.email.getBytes().length);
                            }
                            openRecordStore.closeRecordStore();
                        } catch (RecordStoreException ex2) {
                        }
                    }
                }
                // The tournament screen shows the reply at the menuStage set when the request was
                // made.
                this.screenState = 10;  // update tourney registration
            } else if (infoFields[0].compareTo("ioe") == 0 || infoFields[0].compareTo("fail") == 0) {
                this.midlet.network.running = false;
                this.screenState = -1;
            }
        } else {
            // A null reply stops the network and shows the network error screen.
            this.midlet.network.running = false;
            this.midlet.mainCanvas.screenState = -1;
        }
        this.repaint();
    }

    // Callback: async query rankings data
    public final void onRankData(final String[] infoFields, final int menuStage) {
        this.stopAnimation();
        if (infoFields != null) {
            // The caller's menuStage picks which ranking title paint shows above the rows.
            this.menuStage = menuStage;
            if (infoFields.length == 1) {
                this.screenState = -1;  // error
            } else {
                this.infoFields = infoFields;
                this.screenState = 9;
            }
        } else {
            this.midlet.network.running = false;
            this.midlet.mainCanvas.screenState = -1;
        }
        this.repaint();
    }

    public final void loadSavedAccount() {
        // Reads the same records as the notice screen's confirm but without its empty-store check;
        // getRecord(1) on an empty store throws a RecordStoreException, which is caught and leaves
        // the fields unchanged.
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
            this.account = new String(openRecordStore.getRecord(1));
            final byte[] record;
            if ((record = openRecordStore.getRecord(2)).length > 0) {
                this.playerName = Codec.decode(record, 0, record.length);  // username saved encoded
            } else {
                this.playerName = "";
            }
            openRecordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    // Helper method for showing input fields (text entry)
    public final void showTextBox(final String title, final String text, final int maxSize, final int constraints) {
        // OK and back both come back to commandAction.
        this.textBox = new TextBox(title, text, maxSize, constraints);
        // maxSize and constraints go straight to the TextBox, so callers set the length limit and
        // the input type.
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.backCommand);
        this.textBox.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(this.textBox);
    }

    public final void startAnimation() {
        // Each call creates and starts a new thread; animating is set before start so its loop
        // runs.
        if (this.animThread != null) {
            this.animThread = null;
        }
        this.animThread = new Thread(this);
        this.animating = true;
        this.animThread.start();
    }

    public final void stopAnimation() {
        // The loop in run ends the next time it checks animating.
        this.animating = false;
        this.animThread = null;
    }

    // GPRS prompt screen
    private void drawGprsPrompt(final Graphics graphics) {
        // The three lines are centred at x 88; confirm and exit are the two soft keys.
        graphics.setColor(16777215);
        graphics.drawString("需要开通GPRS服", 88, 50, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("务才能获得奖励 ", 88, 70, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("是否进行连接？ ", 88, 90, Graphics.HCENTER | Graphics.TOP);
        this.drawSoftKey(graphics, "确定", 136);
        this.drawSoftKey(graphics, "退出", 0);
    }

    // Break up text over one long string field into more readable lines for draw ops
    public final void setWrappedLines(final String s, final String s2) {
        // The Vector is reused, so earlier lines are removed first.
        if (this.wrappedLines == null) {
            this.wrappedLines = new Vector();
        } else {
            this.wrappedLines.removeAllElements();
        }
        // Text with fewer than 10 characters (length * 16 below 160) becomes a single line without
        // measuring.
        if (s.length() * 16 >= 160) {
            int width = 0;
            int length = 0;
            int n = 0;
            final Font defaultFont = Font.getDefaultFont();
            final StringBuffer sb = new StringBuffer();
            try {
                for (int i = 0; i < s.length(); ++i) {
                    // Widths come from the default font, not the small font paint uses; a line
                    // ends when its width passes 160 px, with the overflowing character still on
                    // it.
                    width += defaultFont.charWidth(s.charAt(i));
                    sb.append(s.charAt(i));
                    ++length;
                    if (width > 160) {
                        // Width is reset before the word check, since the next line starts from
                        // nothing.
                        n = 0;
                        width = n;
                        // do not split a Latin word: move it to the next line. A word that
                        // began this line is wider than a line, so it is split where it overflows.
                        int start = i;
                        while (start > i - length + 1 && this.isAsciiLetter(s.charAt(start - 1)) == 1) {
                            --start;
                        }
                        if (this.isAsciiLetter(s.charAt(i)) == 1 && start > i - length + 1) {
                            int n2 = i;
                            while (this.isAsciiLetter(s.charAt(n2 - 1)) == 1) {
                                // Removes the overflowing word from the line. If "hello" starts at
                                // 30 and the "l" at 33 overflows, characters 30 to 33 are deleted
                                // and i becomes 29, so the next line starts at 30.
                                sb.deleteCharAt(length - 1);
                                --length;
                                --n2;
                            }
                            sb.deleteCharAt(length - 1);
                            i = n2 - 1;
                        }
                        this.wrappedLines.addElement(sb.toString());
                        // Empties the buffer; length + 1 reaches past its end, which delete
                        // accepts.
                        sb.delete(0, length + 1);
                        length = n;
                    }
                }
                // Whatever remains after the loop becomes the last text line.
                if (sb.length() > 0) {
                    this.wrappedLines.addElement(sb.toString());
                }
            } catch (Exception ex) {
            }
        } else {
            this.wrappedLines.addElement(s);
        }
        // A final "CODE:" line with s2 is always added, whether or not the text was wrapped.
        this.wrappedLines.addElement("CODE:" + s2);
    }

    // checks (ASCII) if a character is an alphabetic letter
    public final int isAsciiLetter(final char c) {
        // Letters are only A to Z and a to z; digits, punctuation and CJK characters count as
        // non-letters, so lines may break next to them.
        boolean b = false;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            b = true;
        }
        return b ? 1 : 0;
    }
}
