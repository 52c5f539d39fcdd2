/*
 * Runs a background loop that makes the game's HTTP calls and hands the parsed replies to the
 * owner's canvases; the numeric `state` field chooses which request each pass makes. Most handlers
 * set state 12 when done, and since no case matches 12 the loop idles until other code changes the
 * state; states 2 and 8 instead poll on timers. Every call goes through sendRequest, which returns
 * backtick-separated fields or a one-element error code that isValid rejects and counts in
 * retryCount. The record store PY_RSTORE_MULTI holds the account id as record 1 and the encoded
 * player name as record 2, a separate saveID store keeps a promotion id, and loadImage downloads
 * advert or promotion pictures into promoImage.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class NetworkThread implements Runnable {



  /**
   * Connection of the request in progress, shared with closeConnection so any failure path can
   * release it.
   */
  HttpConnection connection;
  /**
   * Base URL put in front of every request path; only the constructor and loadPromotion assign it,
   * so after a promotion lookup later requests go to the promotion host.
   */
  private String serverUrl;
  private InputStream inputStream;
  /**
   * Start time of the current loop pass, used to pace each pass to at least 50 ms.
   */
  private long frameStartMs;
  public Thread thread;
  public GameData gameState;
  /**
   * False while run is looping, set true once the loop has exited.
   */
  public boolean finished;
  /**
   * Selects the run handler; 12 matches no case and so means idle.
   */
  public short state;
  /**
   * The loop keeps going while this is true; handlers clear it to end the thread after the current
   * pass.
   */
  public boolean running;
  /**
   * Raised by isValid for each rejected reply and reset to zero after a success; states 8 and 11
   * compare it against 3.
   */
  public int retryCount;
  /**
   * Fields of the last valid listrooms reply.
   */
  public String[] rooms;
  /**
   * Player id sent by the leaveroom request in state 9, together with roomId.
   */
  public String playerId;
  public String roomId;
  /**
   * Online player count taken from the login or registration reply.
   */
  public String onlineCount;
  private String promoUrl;
  /**
   * Promotion id persisted in the saveID store and sent back to the promotion page.
   */
  private String savedId;
  public String[] promoResult;
  public Image promoImage;
  String promoPath;
  /**
   * Advert image URL built from reply fields; loadImage clears it after a download that returned
   * data.
   */
  public String adUrl;
  /**
   * Advert id from the last reply that carried an advert, reported back by the adc request in
   * state 29.
   */
  public int adId;
  private final Pinyin app;
  /**
   * Milliseconds gathered since the last poll in states 2 and 8, reset after each poll.
   */
  private int elapsedMs;
  private long lastTickMs;
  /**
   * Bytes of the last download, with imageLength giving how many are valid.
   */
  private byte[] imageData;
  private int imageLength;

  /**
   * Leaves state at its default of 0, so the first started thread performs the login or
   * registration step.
   */
  public NetworkThread(Pinyin owner) {
    
    this.serverUrl = "http://10.0.0.172:80/";
    this.connection = null;
    this.inputStream = null;
    this.thread = null;
    this.gameState = new GameData();
    this.finished = false;
    this.running = true;
    this.retryCount = 0;
    this.rooms = new String[] {""};
    this.onlineCount = "";
    this.promoUrl = "http://promo.example/j2me/promo.png";
    this.savedId = "";
    this.adId = 0;
    this.app = owner;
  }

  /**
   * Creates a fresh thread on each call, with running set true before it starts.
   */
  public final void start() {
    this.running = true;
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void run() {
    this.frameStartMs = System.currentTimeMillis();
    this.lastTickMs = this.frameStartMs;
    this.finished = false;
    while (this.running) {
      switch (this.state) {
        // Login or registration: an empty record store means no account has been saved yet, so a
        // new one is requested.
        case 0: {
        String[] resp;
        boolean ok = false;
        boolean isNewUser = false;
        try {
          RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
          if (store.getNumRecords() == 0) {
            isNewUser = true;
          } else {
            isNewUser = false;
          }
          store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        if (!isNewUser) {
          // A login reply has "1" in field 0 on success and the online count in field 1; fields 2
          // to 7 carry an advert flag, id, host, path, text and link.
          resp = this.sendRequest("login?name=" + this.encodeUnicode(this.app.mainCanvas.playerName) + "&pID=" + this.app.mainCanvas.account.trim() + "&aID=" + this.app.state + "&dAd=1&sW=176&sH=204&g=pr");
          if (resp[0].compareTo("1") == 0) {
            this.onlineCount = resp[1];
            try {
              RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
              // With two records the name in record 2 is overwritten, otherwise it is appended;
              // for example a store holding only the account record gets the name added as record
              // 2.
              if (store.getNumRecords() > 1) {
                byte[] data = Codec.encode(this.app.mainCanvas.playerName);
                store.setRecord(2, data, 0, data.length);
              } else {
                byte[] data = Codec.encode(this.app.mainCanvas.playerName);
                store.addRecord(data, 0, data.length);
              }
              ok = true;
              store.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
          }
          // The advert is shown only when the reply has at least eight fields, its flag is "1" and
          // the name was saved.
          if (resp.length > 7 && resp[2].compareTo("1") == 0 && ok) {
            this.adId = Integer.parseInt(resp[3].toString());
            this.adUrl = "http://" + resp[4].toString().trim() + "/" + resp[5].toString().trim();
            this.app.mainCanvas.adText = resp[6].toString();
            this.app.mainCanvas.adUrl = resp[7].toString();
            if (this.adUrl.length() > 0) {
              this.loadImage(this.adUrl);
            }

            this.app.mainCanvas.screenState = 30;
            this.state = 12;
            this.app.mainCanvas.showAdvertisement();

          } else {
            // On failure running goes false so the thread ends after this pass; the message text
            // is set only for a single-field reply, which is the shape sendRequest returns on a
            // connection error.
            this.running = ok;
            String msg = "";
            if (!ok && resp.length == 1) {
              msg = "\u7f51\u7edc\u9519\u8bef";
            }
            this.app.mainCanvas.onConnectResult(ok, msg);
            this.state = 12;
          }

        } else {
          // A registration reply has the new account id in field 1 and the online count in field
          // 2, so the advert fields sit one position later than in the login reply.
          resp = this.sendRequest("new?name=" + this.encodeUnicode(this.app.mainCanvas.playerName) + "&aID=" + this.app.state + "&dAd=1&sW=176&sH=204&g=pr");
          if (resp[0].compareTo("1") == 0) {
            this.onlineCount = resp[2];
            try {
              RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
              this.app.mainCanvas.account = resp[1].trim();
              // The account id is added before the name so that it becomes record 1 and the name
              // record 2.
              store.addRecord(this.app.mainCanvas.account.getBytes(), 0, this.app.mainCanvas.account.getBytes().length);
              byte[] data = Codec.encode(this.app.mainCanvas.playerName);
              store.addRecord(data, 0, data.length);
              store.closeRecordStore();
              ok = true;
            } catch (RecordStoreException ex) {
            }
          }
          if (resp.length > 8 && resp[3].compareTo("1") == 0 && ok) {
            this.adId = Integer.parseInt(resp[4].toString());
            this.adUrl = "http://" + resp[5].toString().trim() + "/" + resp[6].toString().trim();
            this.app.mainCanvas.adText = resp[7].toString();
            this.app.mainCanvas.adUrl = resp[8].toString();
            if (this.adUrl.length() > 0) {
              this.loadImage(this.adUrl);
            }
            this.app.mainCanvas.screenState = 30;
            this.state = 12;
            this.app.mainCanvas.showAdvertisement();

          } else {
            this.running = ok;
            String msg = "";
            if (!ok && resp.length == 1) {
              msg = "\u7f51\u7edc\u9519\u8bef";
            }
            this.app.mainCanvas.onConnectResult(ok, msg);
            this.state = 12;
          }
        }
        break;
      }
        // Creates a room named by the canvas title; on success it resets retryCount and moves to
        // room polling in state 2.
        case 1: {
        try {
          String[] resp = this.sendRequest("create?rID=" + this.encodeUnicode(this.app.mainCanvas.title) + "&pID=" + this.app.mainCanvas.account + "&g=pr");
          if (this.isValid(resp)) {
            this.app.mainCanvas.onGameStatus(resp);
            this.retryCount = 0;
            this.state = 2;
          } else {
            this.app.mainCanvas.stopAnimation();
            this.showNetworkError();
          }

        } catch (Exception ex) {
          this.running = false;
          this.app.mainCanvas.screenState = -1;
        }
        break;
      }
        // Joins a room; a reply of "0" moves to polling, any other valid reply returns to idle
        // with the canvas on screen state 12.
        case 4: {
        try {
          String[] resp = this.sendRequest("joinroom?rID=" + this.encodeUnicode(this.app.mainCanvas.title) + "&pID=" + this.app.mainCanvas.account + "&g=pr");
          if (this.isValid(resp)) {
            if (resp[0].compareTo("0") == 0) {
              this.app.mainCanvas.onLobbyUpdate(resp);
              this.retryCount = 0;
              this.state = 2;
            } else {
              this.app.mainCanvas.screenState = 12;
              this.state = 12;
            }
          } else {
            this.showNetworkError();
          }

        } catch (Exception ex) {
          this.running = false;
          this.app.mainCanvas.screenState = -1;
        }
        break;
      }
        // Sends startroom on every pass, about every 50 ms, for as long as state stays 11.
        case 11: {
        try {
          if (this.retryCount > 3) {
            this.showNetworkError();
          }
          String[] resp = this.sendRequest("startroom?rID=" + this.encodeUnicode(this.app.mainCanvas.title) + "&pID=" + this.app.mainCanvas.account + "&g=pr");
          if (this.isValid(resp)) {
            this.app.mainCanvas.onLobbyUpdate(resp);
          }

        } catch (Exception ex) {
          this.running = false;
          this.app.mainCanvas.screenState = -1;
        }
        break;
      }
        // Polls the room about every six seconds: with 50 ms passes elapsedMs first exceeds 6000
        // on roughly the 121st pass, and it is reset after every poll whether the reply was valid
        // or not.
        case 2: {
        this.elapsedMs += (int)(System.currentTimeMillis() - this.lastTickMs);
        this.lastTickMs = System.currentTimeMillis();
        if (this.elapsedMs > 6000) {
          try {
            String[] resp = this.sendRequest("qroom?rID=" + this.encodeUnicode(this.app.mainCanvas.title) + "&pID=" + this.app.mainCanvas.account + "&g=pr");
            if (this.isValid(resp)) {
              this.app.mainCanvas.onLobbyUpdate(resp);
            } else {
              this.showNetworkError();
            }

          } catch (Exception ex) {
            this.running = false;
            this.app.mainCanvas.screenState = -1;
          }
          this.elapsedMs = 0;
        }
        break;
      }
        // Cursor 0 and 1 ask for the player's own rank with t=t or t=w, 2 and 3 for the top five;
        // onRankData gets codes 1 to 4 in that order, and any other cursor sends nothing but still
        // returns to idle.
        case 6: {
        try {
          switch (this.app.mainCanvas.cursor) {
            case 0: {
              String[] resp = this.sendRequest("myrank?pID=" + this.app.mainCanvas.account + "&t=t" + "&g=pr");
              this.app.mainCanvas.onRankData(resp, 1);
              break;
            }
            case 1: {
              String[] resp = this.sendRequest("myrank?pID=" + this.app.mainCanvas.account + "&t=w" + "&g=pr");
              this.app.mainCanvas.onRankData(resp, 2);
              break;
            }
            case 2: {
              String[] resp = this.sendRequest("top5?t=t&g=pr");
              this.app.mainCanvas.onRankData(resp, 3);
              break;
            }
            case 3: {
              String[] resp = this.sendRequest("top5?t=w&g=pr");
              this.app.mainCanvas.onRankData(resp, 4);
              break;
            }
          }
          this.state = 12;
        } catch (Exception ex) {
          this.showNetworkError();
        }
        break;
      }
        // Fetches one page of rooms selected by pageOffset and always returns to idle afterwards.
        case 3: {
        try {
          String[] resp = this.sendRequest("listrooms?pID=" + this.app.mainCanvas.account + "&set=" + this.app.mainCanvas.pageOffset + "&g=pr");
          if (this.isValid(resp)) {
            this.rooms = resp;
            this.app.mainCanvas.onQuestionList(resp);
          } else {
            this.showNetworkError();
          }
        } catch (Exception ex) {
          this.running = false;
          this.app.mainCanvas.screenState = -1;
        }
        this.state = 12;
        break;
      }
        // pendingAction 13 to 17 selects the tournament request; any other value sends nothing and
        // just returns to idle.
        case 7: {
        try {
          switch (this.app.mainCanvas.pendingAction) {
            case 13: {
              String[] resp = this.sendRequest("tourn?s=c&pID=" + this.app.mainCanvas.account + "&g=pr");
              this.app.mainCanvas.onTournamentData(resp);
              break;
            }
            case 14: {
              String[] resp = this.sendRequest("tourn?s=u&pID=" + this.app.mainCanvas.account + "&g=pr");
              this.app.mainCanvas.onTournamentData(resp);
              break;
            }
            case 15: {
              String[] resp = this.sendRequest("tourn?s=ud&pID=" + this.app.mainCanvas.account + "&tID=" + this.app.mainCanvas.serverTag + "&g=pr");
              if (resp[0].compareTo("fail") == 0) {
                this.showNetworkError();
              } else {
                this.app.mainCanvas.onTournamentData(resp);
              }
              break;
            }
            case 16: {
              // Actions 16 and 17 send the password in the POST body rather than in the URL.
              String[] resp = this.sendRequest("tourn?s=r&pID=" + this.app.mainCanvas.account + "&e=" + this.encodeUnicode(this.app.mainCanvas.email) + "&g=pr", "p=" + this.encodeUnicode(this.app.mainCanvas.password));
              this.app.mainCanvas.onTournamentData(resp);
              break;
            }
            case 17: {
              String[] resp = this.sendRequest("tourn?s=rr&pID=" + this.app.mainCanvas.account + "&e=" + this.encodeUnicode(this.app.mainCanvas.email) + "&g=pr", "p=" + this.encodeUnicode(this.app.mainCanvas.password));
              this.app.mainCanvas.onTournamentData(resp);
              break;
            }
          }
          this.state = 12;
        } catch (Exception ex) {
          this.running = false;
          this.app.mainCanvas.screenState = -1;
        }
        break;
      }
        // In-game sync: sends the player's distance and time, and queued bombs, and applies the
        // reply through handleResponse.
        case 8: {
        this.elapsedMs += (int)(System.currentTimeMillis() - this.lastTickMs);
        this.lastTickMs = System.currentTimeMillis();
        // More than three rejected replies end the game, stop the loop and switch the game canvas
        // to state 11.
        if (this.retryCount > 3) {
          if (this.gameState != null) {
            this.gameState.over = true;
          }
          this.running = false;
          this.app.gameCanvas.state = 11;
        }
        if (!this.gameState.over) {
          this.elapsedMs += (int)(System.currentTimeMillis() - this.lastTickMs);
          this.lastTickMs = System.currentTimeMillis();
          // Once the player's own position reaches 100 the result is sent straight away; the
          // reported flag, set on a valid reply, keeps it from being sent again.
          if (this.gameState.positions[this.gameState.selfIndex] >= 100 && !this.gameState.reported) {
            String[] resp = this.sendRequest("qgame?pID=" + this.gameState.firstInfo + "&rID=" + this.encodeUnicode(this.gameState.secondInfo) + "&f=" + this.gameState.finished + "&d=" + this.gameState.positions[this.gameState.selfIndex] + "&t=" + this.gameState.times[this.gameState.selfIndex] + "&g=pr");
            if (this.isValid(resp)) {
              this.handleResponse(resp);
              this.gameState.reported = true;
            }
          } else if (this.elapsedMs > 9000) {
            String[] resp;
            // Queued bombs go out with their count and targets and are cleared right after
            // sending, whether or not the reply is valid.
            if (this.gameState.bombsSent <= 0) {
              resp = this.sendRequest("qgame?pID=" + this.gameState.firstInfo + "&rID=" + this.encodeUnicode(this.gameState.secondInfo) + "&f=" + this.gameState.finished + "&d=" + this.gameState.positions[this.gameState.selfIndex] + "&t=" + this.gameState.times[this.gameState.selfIndex] + "&g=pr");
            } else {
              resp = this.sendRequest("qgame?pID=" + this.gameState.firstInfo + "&rID=" + this.encodeUnicode(this.gameState.secondInfo) + "&f=" + this.gameState.finished + "&d=" + this.gameState.positions[this.gameState.selfIndex] + "&t=" + this.gameState.times[this.gameState.selfIndex] + "&g=pr" + "&b=" + this.gameState.bombsSent + "&bp=" + this.gameState.bombTargets);
              this.gameState.bombsSent = 0;
              this.gameState.bombTargets = new StringBuffer();
            }
            if (this.isValid(resp)) {
              this.handleResponse(resp);
            }
            this.elapsedMs = 0;
          }

        } else {
          // With the game over, nothing more is sent and the thread idles.
          this.state = 12;

        }
        break;
      }
        // Leaves the room using playerId and roomId, then reports success to the main canvas.
        case 9: {
        try {
          this.sendRequest("leaveroom?pID=" + this.playerId + "&rID=" + this.encodeUnicode(this.roomId) + "&g=pr");
          this.app.mainCanvas.onConnectResult(true, "");
          this.state = 12;
        } catch (Exception ex) {
          this.running = false;
          this.app.mainCanvas.screenState = -1;
        }
        break;
      }
        // running is cleared first, so the loop ends after this pass whether or not the logout
        // succeeds.
        case 10: {
        this.running = false;
        try {
          this.sendRequest("logout?pID=" + this.app.mainCanvas.account + "&g=pr");
          this.app.mainCanvas.onDisconnected();
        } catch (Exception ex) {
          this.running = false;
          this.app.mainCanvas.screenState = -1;
        }
        break;
      }
        // Promotion lookup: loadPromotion switches the base URL and picks the path, field 0 of a
        // valid reply is kept as the new promotion id, and its image is loaded.
        case 13: {
        try {
          // Setting idle first means an exception further down still leaves the thread idle.
          this.state = 12;
          this.loadPromotion();
          try {
            this.promoResult = this.sendRequest(this.promoPath);
            if (this.isValid(this.promoResult)) {
              this.savedId = this.promoResult[0];
              this.saveSaveId();
              this.loadImage(this.promoUrl);
              this.app.mainCanvas.stopAnimation();
              this.app.mainCanvas.screenState = 19;
              this.app.mainCanvas.repaint();
            } else {
              this.app.mainCanvas.errorMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u53d1\u751f\u9519\u8bef";
              this.state = 12;
              this.app.mainCanvas.screenState = 20;
            }
          } catch (Exception e) {

          }
        } catch (Exception e) {

        }
        break;
      }
        // Submits a score; an account id read from record 1 marks a known player, otherwise the
        // reply supplies a new id that is stored.
        case 28: {
        String[] resp;
        boolean isNewUser = false;
        String pID = null;
        try {
          RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
          if (store.getNumRecords() <= 0) {
            isNewUser = true;
          } else {
            isNewUser = false;
            pID = Codec.decode(store.getRecord(1), 0, store.getRecord(1).length);
          }
          store.closeRecordStore();
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (!isNewUser) {
          // Score reply fields: 0 is "1" on success, 1 a new account id, 2 the rank, 3 the advert
          // flag and 4 to 7 advert id, host, path and text.
          resp = this.sendRequest("score?name=" + this.encodeUnicode(this.app.gameCanvas.saveText) + "&pID=" + pID.trim() + "&aID=" + this.app.state + "&score=" + this.app.gameCanvas.elapsedSeconds + "&ln=" + this.app.gameCanvas.stage + "&dAd=1&sW=176&sH=204&g=pr");
          if (resp != null && resp[0].compareTo("1") == 0) {
            this.app.gameCanvas.rankNumber = Integer.parseInt(resp[2]);
            if (resp.length > 7 && resp[3].compareTo("1") == 0) {
              this.adId = Integer.parseInt(resp[4].toString());
              this.adUrl = "http://" + resp[5].toString().trim() + "/" + resp[6].toString().trim();
              this.app.gameCanvas.advertText = resp[7].toString();
              if (this.adUrl.length() > 8) {
                this.loadImage(this.adUrl);
              }
              this.app.gameCanvas.showWaiting = false;
              this.app.gameCanvas.elapsedSeconds = 0;
              this.app.gameCanvas.advertShown = true;
              this.app.gameCanvas.state = 100;
              this.state = 12;
              this.app.gameCanvas.showAdvertisement();
              this.running = false;

            } else {
              this.app.gameCanvas.showWaiting = false;
              this.app.gameCanvas.elapsedSeconds = 0;
              this.app.gameCanvas.state = 10;
              this.app.gameCanvas.nextState = 12;
              this.app.gameCanvas.needsRepaint = true;
              this.state = 12;
              this.running = false;

            }
          } else {

            this.running = false;
            this.app.gameCanvas.showWaiting = false;
            this.app.gameCanvas.elapsedSeconds = 0;
            this.app.gameCanvas.state = 10;
            this.app.gameCanvas.nextState = 12;
            this.app.gameCanvas.needsRepaint = true;

          }

        } else {
          resp = this.sendRequest("score?name=" + this.encodeUnicode(this.app.gameCanvas.saveText) + "&score=" + this.app.gameCanvas.elapsedSeconds + "&aID=" + this.app.state + "&ln=" + this.app.gameCanvas.stage + "&dAd=1&sW=176&sH=204&g=pr");
          // Each branch of the score step ends the thread, with the game canvas moved to state 10
          // and nextState 12 unless an advert is shown.
          if (resp != null && resp[0].compareTo("1") == 0) {
            try {
              RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
              pID = resp[1].trim();
              store.addRecord(pID.getBytes(), 0, pID.getBytes().length);
              byte[] data = Codec.encode(this.app.gameCanvas.saveText);
              store.addRecord(data, 0, data.length);
              store.closeRecordStore();
            } catch (Exception e) {

            }
            this.app.gameCanvas.rankNumber = Integer.parseInt(resp[2]);
            if (resp.length > 7 && resp[3].compareTo("1") == 0) {
              this.adId = Integer.parseInt(resp[4].toString());
              this.adUrl = "http://" + resp[5].toString().trim() + "/" + resp[6].toString().trim();
              this.app.gameCanvas.advertText = resp[7].toString();
              if (this.adUrl.length() > 0) {
                this.loadImage(this.adUrl);
              }
              this.app.gameCanvas.showWaiting = false;
              this.app.gameCanvas.elapsedSeconds = 0;
              this.app.gameCanvas.advertShown = true;
              this.app.gameCanvas.state = 100;
              this.state = 12;
              this.app.gameCanvas.showAdvertisement();
              this.running = false;

            } else {
              this.app.gameCanvas.showWaiting = false;
              this.app.gameCanvas.elapsedSeconds = 0;
              this.app.gameCanvas.state = 10;
              this.app.gameCanvas.nextState = 12;
              this.app.gameCanvas.needsRepaint = true;
              this.state = 12;
              this.running = false;

            }
          } else {

            this.running = false;
            this.app.gameCanvas.showWaiting = false;
            this.app.gameCanvas.elapsedSeconds = 0;
            this.app.gameCanvas.state = 10;
            this.app.gameCanvas.nextState = 12;
            this.app.gameCanvas.needsRepaint = true;

          }

        }
        break;
      }
        // Reports an advert click with adId and the account id from record 1, then clears
        // promoImage.
        case 29: {
        String pID = null;
        try {
          RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
          pID = Codec.decode(store.getRecord(1), 0, store.getRecord(1).length);
          store.closeRecordStore();
        } catch (Exception e) {
          e.printStackTrace();
        }
        this.sendRequest("adc?adID=" + this.adId + "&pID=" + pID.trim() + "&g=pr");
        // Without a main canvas, control returns to the game canvas and the thread stops;
        // otherwise the thread stays running and idles.
        if (this.app.mainCanvas == null) {
          this.app.gameCanvas.showWaiting = false;
          if (this.app.network.promoImage != null) {
            this.app.network.promoImage = null;
          }
          this.app.gameCanvas.state = 10;
          this.app.gameCanvas.nextState = 12;
          this.app.gameCanvas.needsRepaint = true;
          this.running = false;
        } else {
          this.running = true;
          this.app.mainCanvas.onConnectResult(true, "");
          if (this.app.network.promoImage != null) {
            this.app.network.promoImage = null;
          }
          this.state = 12;
        }
        break;
      }

      }
      // Keeps each pass of the loop at least 50 ms long.
      int elapsed = (int)(System.currentTimeMillis() - this.frameStartMs);
      if (elapsed < 50) {
        try {
          Thread.sleep(50 - elapsed);
        } catch (InterruptedException e) {
        }
      }
      this.frameStartMs = System.currentTimeMillis();
    }
    this.finished = true;
  }

  /**
   * Request without a body.
   */
  private String[] sendRequest(String path) {
    return this.sendRequest(path, null);
  }

  // Sends the request through serverUrl with the target host in X-Online-Host, and body, when
  // given, as the POST's form data; splits the reply on '`'; on failure returns a one-element
  // error code.
  private String[] sendRequest(String path, String body) {
    StringBuffer responseBuffer = new StringBuffer();
    // Result if nothing else is assigned.
    String[] parts = new String[] {"ioe"};
    try {
      connection = (HttpConnection)Connector.open("http://api.example:8080/" + path, 1, true);
      connection.close();
      // The request path is appended to the current base URL.
      String fullUrl = this.serverUrl + path;
      connection = (HttpConnection)Connector.open(fullUrl, 1, true);
      connection.setRequestProperty("X-Online-Host", "api.example:8080");
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.setRequestProperty("Accept", "*/*");

      connection.setRequestProperty("Connection", "close");
      if (connection != null) {
        if (body != null) {
          OutputStream out = connection.openOutputStream();
          out.write(body.getBytes());
          out.close();
        }
        inputStream = connection.openInputStream();
        // The reply is decoded as UTF-8 and read one character at a time until the stream ends.
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        int ch;
        while ((ch = reader.read()) > -1) {
          responseBuffer.append((char)ch);
        }
        reader.close();
        closeConnection();

        // Surrounding whitespace is trimmed before the reply is split into fields.
        parts = Codec.split(responseBuffer.toString().trim(), '`');
      }
      return parts;
    } catch (ConnectionNotFoundException e) {
      closeConnection();
      parts = new String[1];
      parts[0] = "cnfe";
    } catch (InterruptedIOException e) {
      closeConnection();
      parts = new String[1];
      parts[0] = "iioe";
    } catch (IOException e) {
      closeConnection();
      parts = new String[1];
      parts[0] = "ioe";
    } catch (SecurityException e) {
      closeConnection();
      parts = new String[1];
      parts[0] = "se";
    } catch (Exception e) {
      return null;
    }
    return parts;
  }

  /**
   * Closes the stream before the connection and nulls each, so calling it again does nothing; an
   * IOException while closing is ignored.
   */
  private void closeConnection() {
    try {
      if (inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
      if (connection != null) {
        connection.close();
        connection = null;
      }
    } catch (IOException e) {

    }
  }

  /**
   * Applies an in-game reply: "fail" and "timeout" are ignored and leave retryCount as it is, "0"
   * means the game result arrived and "1" carries progress and attacks.
   */
  private void handleResponse(String[] resp) {
    // These two codes leave retryCount unchanged, so only replies isValid rejects count toward the
    // limit of three.
    if (resp[0].compareTo("fail") == 0 || resp[0].compareTo("timeout") == 0) {
      return;
    }
    this.retryCount = 0;
     // A final result goes to the game data, the canvas moves to state 8 and further result
     // reports stop.
     if (resp[0].compareTo("0") == 0) {
      this.gameState.applyResponse(resp);
      try {
        this.app.gameCanvas.state = 8;
      } catch (Exception ex) {
      }
      this.gameState.reported = true;

    } else if (resp[0].compareTo("1") == 0) {
      try {
        // Each other player has position and time at fields i*3+2 and i*3+3, so player 1 reads
        // fields 5 and 6.
        for (int i = 0; i < this.gameState.playerCount; ++i) {
          if (i != this.gameState.selfIndex) {
            this.gameState.positions[i] = Integer.parseInt(resp[i * 3 + 2]);
            this.gameState.times[i] = Integer.parseInt(resp[i * 3 + 3]);
            // A player reaching 100 is added to the ranking once, in arrival order, guarded by the
            // awarded flag.
            if (this.gameState.positions[i] >= 100 && !this.gameState.awarded[i]) {
              this.gameState.awarded[i] = true;
              this.gameState.rankingNames[++this.gameState.rankingCount] = this.gameState.playerNames[i];
              this.gameState.rankingIndices[this.gameState.rankingCount] = i;
            }
          }
        }

        // Field 13 is the number of attacks; each takes four fields from 14, so the second attack
        // reads fields 18 to 21.
        this.gameState.rowCount = Integer.parseInt(resp[13]);
        if (this.gameState.rowCount != 0) {
          this.gameState.attackCount += this.gameState.rowCount;
          if (this.gameState.attackCount > 0) {
            for (int i = 0; i < this.gameState.rowCount; ++i) {
              this.gameState.attackerIndices[i] = Integer.parseInt(resp[14 + i * 4]);
              this.gameState.attackerNames[i] = resp[15 + i * 4];
              this.gameState.attackerCharacters[i] = Integer.parseInt(resp[16 + i * 4]);
              this.gameState.stunSeconds[i] = Integer.parseInt(resp[17 + i * 4]);
            }
            // The attack count is cleared after copying, and the canvas is told the player is
            // stunned.
            this.gameState.rowCount = 0;
            this.app.gameCanvas.stunned = true;
          }
        }

      } catch (Exception ex) {
      }

    }
  }

  // Keeps ASCII letters and digits; every other character becomes %5Cu and four hex digits.
  private String encodeUnicode(String input) {
    try {
      if (input == null) {
        return input;
      }
      StringBuffer sb = new StringBuffer(100);
      for (int i = 0; i < input.length(); ++i) {
        char ch = input.charAt(i);
        if ((ch <= '@' || ch >= '[') && (ch <= '`' || ch >= '{') && (ch <= '/' || ch >= ':')) {
          // The hex digits are padded to four: a space, 0x20, becomes %5Cu0020 and 0x4E2D becomes
          // %5Cu4e2d, since toHexString gives lowercase.
          if (ch < 0x10) {
            sb.append("%5Cu000" + Integer.toHexString(ch));
          } else if (ch < 0x100) {
            sb.append("%5Cu00" + Integer.toHexString(ch));
          } else if (ch < 0x1000) {
            sb.append("%5Cu0" + Integer.toHexString(ch));
          } else {
            sb.append("%5Cu" + Integer.toHexString(ch));
          }
        } else {
          sb.append(ch);
        }
      }
      return sb.toString();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Besides answering, each rejection raises retryCount, so callers that retry rely on this call
   * being made once per reply.
   */
  public final boolean isValid(String[] resp) {
    boolean valid = true;
    if (resp == null || resp[0].compareTo("false") == 0 || resp[0].compareTo("ioe") == 0 || resp[0].compareTo("iioe") == 0 || resp[0].compareTo("se") == 0 || resp[0].compareTo("cnfe") == 0) {
      ++this.retryCount;
      valid = false;
    }
    return valid;
  }

  /**
   * Sets the error text, returns the thread to idle and moves the main canvas to screen state -1;
   * the loop keeps running.
   */
  public final void showNetworkError() {
    this.app.mainCanvas.errorMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u53d1\u751f\u9519\u8bef";
    this.state = 12;
    this.app.mainCanvas.screenState = -1;
  }

  /**
   * Switches every later request to the promotion host and sends the stored promotion id when
   * there is one.
   */
  public final void loadPromotion() {
    this.serverUrl = "http://promo.example/";
    this.loadSaveId();
    if (this.savedId.length() > 0) {
      this.promoPath = "j2me/promotion.aspx?c=" + this.encodeUnicode(this.savedId);
    } else {
      this.promoPath = "j2me/promotion.aspx";
    }
  }

  /**
   * Stores savedId as record 1 of the saveID store, adding it on first use and overwriting it
   * after that.
   */
  public final void saveSaveId() {
    try {
      RecordStore store = RecordStore.openRecordStore("saveID", true);
      if (store.getNumRecords() <= 0) {
        store.addRecord(Codec.encode(this.savedId), 0, Codec.encode(this.savedId).length);
      } else {
        store.setRecord(1, Codec.encode(this.savedId), 0, Codec.encode(this.savedId).length);
      }
      store.closeRecordStore();
    } catch (Exception e) {

    }
  }

  /**
   * Leaves savedId as it was when the store is empty or cannot be read.
   */
  public final void loadSaveId() {
    try {
      RecordStore store = RecordStore.openRecordStore("saveID", true);
      if (store.getNumRecords() > 0) {
        this.savedId = Codec.decode(store.getRecord(1), 0, store.getRecord(1).length);
      }
      store.closeRecordStore();
    } catch (Exception e) {

    }
  }

  /**
   * promoImage is replaced only after a download that produced data; any failure is silent and
   * keeps the previous image.
   */
  public final void loadImage(String url) {
    try {
      clearImageData();
      downloadData(url);
      if (imageData != null && imageLength > 0) {
        promoImage = Image.createImage(imageData, 0, imageLength);
      }
    } catch (IOException e) {

    } catch (Exception e) {

    } finally {
      // After a download that produced data, the buffer and adUrl are both dropped.
      if (adUrl != null) {
        if (imageData != null) {
          imageData = null;
          adUrl = null;
        }
      }
    }
  }

  private void clearImageData() {
    imageData = null;
    imageLength = 0;
  }

  /**
   * Reads the whole resource into imageData and closes both stream and connection even when
   * reading fails.
   */
  private void downloadData(String url) throws IOException {
    ContentConnection conn = (ContentConnection)Connector.open(url);
    DataInputStream input = conn.openDataInputStream();
    try {
      imageLength = (int)conn.getLength();
      // A known length is read in one readFully call; a length of -1 means unknown, so bytes are
      // gathered until the stream ends.
      if (imageLength != -1) {
        imageData = new byte[imageLength];
        input.readFully(imageData);
      } else {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int ch;
        while ((ch = input.read()) != -1) {

          buffer.write(ch);
        }
        imageData = buffer.toByteArray();
        imageLength = imageData.length;
        buffer.close();
      }
    } finally {
      if (input != null) {
        input.close();
      }
      if (conn != null) {
        conn.close();
      }
    }
  }

}
