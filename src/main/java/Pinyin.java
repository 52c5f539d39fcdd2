/*
 * Drives the MIDlet's screen flow. It loads shared images, shows a splash, then swaps the display
 * between menu, main and game canvases, dropping old canvas references before it builds new ones.
 * Two record stores each hold one encoded text record, "1" or "0": one is the saved-game flag and
 * the other is the sound setting, both read and written through Codec. It also sends text messages
 * and runs a billing check whose result is posted to the menu canvas as a message in state 12.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Pinyin extends MIDlet implements CommandListener{
	// Global variables

	public GameCanvas gameCanvas;
	public GameMenuCanvas menuCanvas;
	public NetworkThread network;
	public TextBox nameBox;
	private Command okCommand;
	private Command backCommand;
	public int state = 0;
	int initState = 0;
	public Image backgroundImage;
	Image redImage;
	Image red3Image;
	Image image001;
	Image image002;
	Image image004;
	public MainCanvas mainCanvas;
	public Image splashImage;
	boolean commandsReady = false;
	
	public String playerName = null;

	/**
	 * The Pinyin constructor.
	 */
	public Pinyin(){
		// If one image fails to load, the images after it stay null, the stack trace is printed
		// and construction goes on.
		try{

			image001 = Image.createImage("/001.png");
			image002 = Image.createImage("/002.png");
			image004 = Image.createImage("/004.png");
			backgroundImage = Image.createImage("/bj.png");
			redImage = Image.createImage("/red.png");
			red3Image = Image.createImage("/red3.png");
		}catch(IOException e){
			e.printStackTrace();
		}

	}// end of Pinyin() constructor.

	protected final void startApp() throws MIDletStateChangeException {

		// initState makes only the first startApp call reach showSplash, so resuming after a pause
		// does not show the splash again.
		if(initState == 0){
			initState++;
		showSplash();
	}

	}// end of startApp() method.

	/**
	 * Pause the application.  This method is automatically called when the
	 * MIDlet is paused.
	 */
	protected final void pauseApp(){}// end of pauseApp() method.

	/**
	 * Cleanup method.
	 */
	protected final void destroyApp(boolean unconditional){
		try{
			if(gameCanvas != null){
				if(!gameCanvas.networked){
					// A save happens only for a single-player canvas in state 6 or 7.
					// The flag is then set so that loadSaveFlag returns true on the next run.
					if(gameCanvas.state == 6){
						
						gameCanvas.saveGame();
						writeSaveFlag(true);
						
					}else if(gameCanvas.state == 7){
						
						gameCanvas.saveGame();
						writeSaveFlag(true);
					}
					
					// stopped is set for every single-player canvas, whether or not it was saved.
					gameCanvas.stopped = true;
					
					
				}
			}

			
			// If saveGame or writeSaveFlag throws, the catch skips these two steps and the
			// exception is dropped.
			clearMenuCanvas();
			gameCanvas = null;
		}catch(Exception e){
		}
	}// end of destroyApp() method.

	public final void startMultiplayer(){
		
		clearMenuCanvas();
		gameCanvas = null;
		gameCanvas = new GameCanvas(this);
		// networked keeps destroyApp from saving this canvas on exit.
		gameCanvas.networked = true;
		Display display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
		// Here startGame runs after the canvas is made current; startSinglePlayer calls it before
		// setCurrent.
		gameCanvas.startGame();
		
	}

	/**
	 * Shows a fresh MainCanvas and starts a NetworkThread; startNewGame does the same but sets
	 * screenState 18 first. Any exception is swallowed and the display stays as it was.
	 */
	public final void startGame(){
		try{
			clearMenuCanvas();
			gameCanvas = null;
			System.gc();
			loadTitleImage(1);
			mainCanvas = new MainCanvas(this);
			network = new NetworkThread(this);
			Display display = Display.getDisplay(this);
			display.setCurrent(mainCanvas);
			// The state is set before start so the thread's first pass already sees 12.
			network.state = 12;
			network.start();
		}catch(Exception e){
		}
	}
	
	public final void startNewGame(){
		try{
			clearMenuCanvas();
			gameCanvas = null;
			System.gc();
			loadTitleImage(1);
			mainCanvas = new MainCanvas(this);
			network = new NetworkThread(this);
			// Set before the canvas is shown, so its first paint already uses screen state 18.
			mainCanvas.screenState = 18;
			Display display = Display.getDisplay(this);
			display.setCurrent(mainCanvas);
			network.state = 12;
			network.start();
		}catch(Exception e){
		}
	}
	
	/**
	 * Builds a networked GameCanvas, passes the match details to startMatch, jumps to the stage
	 * intro, then shows it. mainCanvas is dropped but network is kept.
	 */
	public final void startGameWithParams(String title, String[] names, int count, int selfIndex, String firstInfo, String secondInfo){
		clearMenuCanvas();
		mainCanvas = null;
		System.gc();
		gameCanvas = new GameCanvas(this);
		gameCanvas.networked = true;
		gameCanvas.startMatch(title, names, count, selfIndex, firstInfo, secondInfo);
		gameCanvas.startAtStageIntro();
		Display display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
	}

	/**
	 * Builds and resets a MainCanvas but does not make it current; gameCanvas is cleared.
	 */
	public final void showMainMenu(){
		
		System.gc();
		gameCanvas = null;
		mainCanvas = new MainCanvas(this);
		mainCanvas.resetSession();
	}
	
	public final void showPlayScreen(){
		try{
			gameCanvas = null;
			// loadSavedAccount runs before resetSession on the new canvas.
			mainCanvas = new MainCanvas(this);
			mainCanvas.loadSavedAccount();
			mainCanvas.resetSession();
			// This needs network from startGame or startNewGame. If it is null, the exception
			// is swallowed and the display does not change.
			network.running = true;
			mainCanvas.startAnimation();
			mainCanvas.screenState = 3;
			Display display = Display.getDisplay(this);
			display.setCurrent(mainCanvas);
		}catch(Exception e){
		}
	}

	final void openGameScreen(){
		clearMenuCanvas();
		gameCanvas = null;

		System.gc();
		
		gameCanvas = new GameCanvas(this);

		Display display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
		
		// The canvas is on screen before resumeGame runs on it.
		gameCanvas.resumeGame();
	}
	
	final void startSinglePlayer(){
		clearMenuCanvas();
		gameCanvas = null;

		System.gc();
		
		gameCanvas = new GameCanvas(this);


		gameCanvas.startGame();
		Display display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
		
	}


	/**
	 * Routes the name box's OK and back commands back to gameCanvas, which must already exist.
	 */
	public final void commandAction(Command command, Displayable displayable){
		// The first command ever received only arms commandsReady (see the end of this method) and
		// does nothing else; the second and later commands act.
		if(commandsReady){
			if((command == okCommand) && (displayable == nameBox)){

				// An empty name keeps the text box on screen. A non-empty name goes to
				// gameCanvas.saveText and moves the canvas to state 4, while back returns it to
				// state 3 with a forced repaint.
				if(nameBox.getString().length() > 0){
					gameCanvas.saveText = nameBox.getString();
					gameCanvas.state = 4;
					Display display = Display.getDisplay(this);
					display.setCurrent(gameCanvas);
				}
	
			}else if((command == backCommand) && (displayable == nameBox)){
				gameCanvas.state = 3;
				gameCanvas.needsRepaint = true;

				Display display = Display.getDisplay(this);
				display.setCurrent(gameCanvas);
			}
		}
		if(!commandsReady){
			commandsReady = true;
		}
	}// end of commandAction() method.
		

	/**
	 * Each call makes new Command objects, and commandAction compares them by identity, so only
	 * the latest box's commands match.
	 */
	public final void showNameInput(){
		// The name is limited to 4 characters.
		nameBox = new TextBox("请输入您的姓名:", "", 4, TextField.ANY);
				okCommand = new Command("确定", Command.OK, 1);
				backCommand = new Command("返回", Command.BACK, 1);
				nameBox.addCommand(okCommand);
				nameBox.addCommand(backCommand);
				nameBox.setCommandListener(this);
				Display display = Display.getDisplay(this);
				display.setCurrent(nameBox);
	}


	public final void showSplash(){
		clearMenuCanvas();
		// The splash image (index 0) is loaded after the canvas is built but before it is shown.
		SplashCanvas sc = new SplashCanvas(this);
		loadTitleImage(0);
		Display display = Display.getDisplay(this);
		display.setCurrent(sc);
		sc.start();
	}
	
	
	public final void showMenuCanvas(){
		System.gc();
		loadTitleImage(1);
		menuCanvas = new GameMenuCanvas(this);
		Display display = Display.getDisplay(this);
		display.setCurrent(menuCanvas);
	}
	
	/**
	 * Same as showMenuCanvas, except that the old menu is cleared first and the title image loads
	 * after the canvas is built.
	 */
	public final void resetMenuCanvas(){
		clearMenuCanvas();
		System.gc();
		menuCanvas = new GameMenuCanvas(this);
		loadTitleImage(1);
		Display display = Display.getDisplay(this);
		display.setCurrent(menuCanvas);
	}

	/**
	 * which picks one of three images: 0, 1 or 2. Any other value, or a failed load, leaves
	 * splashImage unchanged.
	 */
	public final void loadTitleImage(int which){

		try{
			if(which == 0){
				splashImage = Image.createImage("/splash.png");
			}else if(which == 1){
				splashImage = Image.createImage("/title.png");
			}else if(which == 2){
				splashImage = Image.createImage("/gamezero.png");
			}
			
		}catch(IOException e){
		
		}
	}
	
	public final void clearMenuCanvas(){
		menuCanvas = null;
		
	}
	
	/**
	 * On an empty store this creates record 1 holding "0" and returns false. Any text but "1", or
	 * any exception, also gives false.
	 */
	public final boolean loadSaveFlag(){
		boolean save = false;
		RecordStore rs = null;
		String saveFlag = "0";
		try{
			
			rs = RecordStore.openRecordStore("saveGame", true);
				if(rs.getNumRecords() <= 0)
				{
					rs.addRecord(Codec.encode(saveFlag), 0, saveFlag.getBytes().length);
				}else{
					saveFlag = Codec.decode(rs.getRecord(1), 0, rs.getRecord(1).length);
				}
				rs.closeRecordStore();
				
				rs = null;
				System.gc();
				
				if(saveFlag.compareTo("1") == 0){
					save = true;
				}else if(saveFlag.compareTo("0") == 0){
					save = false;
				}

		}catch(Exception e){
		
		}
		return save;
	}
	
	/**
	 * setRecord on id 1 needs that record to exist already; loadSaveFlag creates it. Without it
	 * the exception is swallowed and nothing is stored.
	 */
	public final void writeSaveFlag(boolean flag){
		RecordStore rs = null;
		try{
			
			
			rs = RecordStore.openRecordStore("saveGame", true);
			
				if(flag){
					rs.setRecord(1, Codec.encode("1"), 0, Codec.encode("1").length);
				}else{
					rs.setRecord(1, Codec.encode("0"), 0, Codec.encode("0").length);
				}
				rs.closeRecordStore();
				
		}catch(Exception e){
			
		}

	}
	
	/**
	 * Unlike writeSaveFlag, this adds record 1 first when the store is empty, so it works on a
	 * fresh store.
	 */
	public final void saveSoundSetting(boolean soundFlag){
		RecordStore rs = null;
		String flag = "1";
		try{
			rs = RecordStore.openRecordStore("SoundRs", true);
			
			if(rs.getNumRecords() <= 0){
				rs.addRecord(Codec.encode(flag), 0, flag.getBytes().length);
			}
			
			if(soundFlag){
				rs.setRecord(1, Codec.encode("1"), 0, Codec.encode("1").length);
			}else{
				rs.setRecord(1, Codec.encode("0"), 0, Codec.encode("0").length);
			}
			
			rs.closeRecordStore();
			rs = null;
			
		}catch(Exception e){
			
		}
	}
	
	/**
	 * An empty store is seeded with "1", so sound defaults to on. Only text exactly equal to "0"
	 * turns it off, and an exception thrown before decoding keeps "1".
	 */
	public final boolean loadSoundSetting(){
		boolean soundFlag = true;
		String flagText = "1";
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("SoundRs", true);
			
			if(rs.getNumRecords() <= 0){
				rs.addRecord(Codec.encode(flagText), 0, flagText.getBytes().length);
			}else{
				flagText = Codec.decode(rs.getRecord(1), 0, rs.getRecord(1).length);
			}
			
			rs.closeRecordStore();
			rs = null;
			
		}catch(Exception e){
			
		}
		
		if(flagText.compareTo("0") == 0){
			soundFlag = false;
		}else{
			soundFlag = true;
		}
		return soundFlag;
	}
	
	/**
	 * The number is prefixed with +86. Any failure in opening, building or sending returns false.
	 */
	public final boolean sendSms(String text, String number){
		boolean sent = true;
		try{
			String addr = "sms://+86" + number;
			MessageConnection conn = (MessageConnection) Connector.open(addr);
			TextMessage smsOut = (TextMessage) conn.newMessage("text");
			smsOut.setPayloadText(text);
			conn.send(smsOut);
		}catch(Exception e){
			sent = false;
		}
		return sent;
	}

	/**
	 * Builds a credential provider whose fourth value is playerName, configures the client with a
	 * server address and the value 2, then blocks on the check.
	 */
	public final void authenticate(){
		// Credentials handed to the billing auth client
	       handinfo.auth.a provider = new handinfo.auth.a(){
				public final String a() {
					return "Handinfo";
				}
				public final String b() {
					return "APP_ID";
				}
				public final String c() {
					return "APP_SECRET";
				}
				public final String d() {
					return playerName;
				}
			};

	        // The client comes from a static factory and is cast to its own type.
	        handinfo.auth.client.a client = (handinfo.auth.client.a) handinfo.auth.client.a.a();

	        // 设置验证服务器的URL
	        client.a("wap.auth.example/spi/auth/auth1.jsp");
	        client.a(2);

	        handinfo.auth.client.c result = null;

	        try {
	            result = client.a(provider);
	        } catch (Exception e) {
	        }

	        // Every outcome is shown only if menuCanvas is set. A null result, including one from
	        // a thrown call, takes the last branch.
	        if (result != null && result.a() == 0) {
	        	if(menuCanvas != null){
	        		menuCanvas.stopThread();
	        		// Codec is reset only on success, a result code of 0; a code of -1 shows a
	        		// wrong-code message and anything else a failure message.
	        		Codec.reset();
	        		menuCanvas.message = "验证成功,游戏愉快!";
	        		menuCanvas.state = 12;
	        		menuCanvas.repaint();
	        	}
	        } else if (result != null && result.a() == -1) {
	        	if(menuCanvas != null){
	        		menuCanvas.stopThread();
	        		menuCanvas.message = "验证码有误请重新输入";
	        		menuCanvas.state = 12;
	        		menuCanvas.repaint();
	        	}
	        } else {
	        	if(menuCanvas != null){
	        		menuCanvas.stopThread();
	        		menuCanvas.message = "计费验证失败!";
	        		menuCanvas.state = 12;
	        		menuCanvas.repaint();
	        	}
	        }
		
	}

	/**
	 * Opens a new menu canvas in state 17, clears the static commandArmed flag, and shows a
	 * purchase notice with confirm and cancel choices.
	 */
	public final void showPurchaseInfo(){
		clearMenuCanvas();
		menuCanvas = new GameMenuCanvas(this);
		menuCanvas.state = 17;
		GameMenuCanvas.commandArmed = false;
		loadTitleImage(1);
		menuCanvas.showMessage("快速购买说明", "提示", "请购买验证码。本游戏资费为2元终身畅玩。选择确定按钮将会关闭游戏, 进入手机浏览器,选择取消按钮将返回游戏。");
	}
}
