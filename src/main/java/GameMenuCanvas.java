/*
 * Drives a full-screen menu canvas whose integer `state` picks both what `paint` draws and how
 * `handleKey` and `commandAction` react. Keys move `selectedIndex` around the current state's
 * options or act on them. Some actions switch the display to a `Form`; its OK and Cancel commands
 * come back through `commandAction`, which sets the next state and returns to this canvas. Slow
 * work (loading the twelve-page score table, starting a game, authenticating an entered code) is
 * queued by setting `state` and `pendingAction`, then done by the worker thread in `run`. That
 * thread repaints about every 33 ms until it is stopped or replaced.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own key handler, painter, worker `Runnable` and listener for the commands on the
 * forms it creates.
 */
public final class GameMenuCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Font set on the `Graphics` before the buttons and menu labels are drawn.
     */
    private Font menuFont;
    private final Pinyin midlet;
    /**
     * Index of the shown option within the current state's menu; `keyPressed` wraps it using
     * `optionCounts[state]`.
     */
    private int selectedIndex;
    /**
     * While set, `paint` shows only the "排名已清空" overlay and LEFT/RIGHT are ignored, so the confirm
     * menu stays on index 1 until the next key leaves it.
     */
    private boolean rankingCleared;
    /**
     * Ranking page from 0 to 11; `handleKey` keeps it in that range so `drawRanking` reads at most
     * up to record index 6*11+5 = 71.
     */
    private int rankPage;
    private RecordStore scoreStore;
    /**
     * Seventy-two entries, six per page, read as three pairs of seconds and name; null outside the
     * ranking screens.
     */
    private String[] scoreRecords;
    /**
     * Option count for each state index: eight in the main menu, two in settings, sound and
     * clear-confirm, six in the buy menu; zero-count states are kept out of cycling by
     * `keyPressed`.
     */
    private final int[] optionCounts;
    /**
     * Written by the key handler, the command listener and the worker thread alike; `paint` and
     * `run` both switch on it.
     */
    public int state;
    /**
     * Loop flag for `run`; clearing it with `stopThread` ends the current worker after its current
     * pass.
     */
    private boolean running;
    /**
     * The thread allowed to keep looping in `run`; replacing it makes any older thread exit.
     */
    private Thread worker;
    Font textFont;
    
    int fontHeight;
    /**
     * Width of one Han character, used by `drawButton` to center two-character labels.
     */
    int hanWidth;
    /**
     * When set, `paint` draws only the "请稍等..." banner; set just before a game start is queued.
     */
    boolean loading;
    /**
     * Work queued for the worker: 1 starts a single-player game, 2 a multiplayer game, 5
     * authentication; 0 means none.
     */
    private short pendingAction;
    /**
     * Static, so it survives a new canvas; when set, main-menu cycling skips index 2 ("继续游戏").
     */
    private static boolean continueHidden;
    /**
     * Static record of the last mode chosen; it only affects which item the next canvas starts on.
     */
    private static boolean multiplayerMode;
    private final int screenWidth;
    private final int screenHeight;
    private Command okCommand;
    private Command cancelCommand;
    private Form form;
    private StringItem messageItem;
    private TextField codeField;

    /**
     * Text shown centered in state 12.
     */
    public String message;

    public static boolean commandArmed;// 是否处理命令事件
    /**
     * Starts on the main menu and chooses the first highlighted item from whether the midlet
     * reports saved data.
     */
    public GameMenuCanvas(Pinyin midlet) {
        this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.selectedIndex = 0;
        this.rankingCleared = false;
        this.rankPage = 0;
        this.scoreStore = null;
        this.scoreRecords = null;
        // Indexed by state, so the array must stay at least as long as the highest state that can
        // cycle.
        this.optionCounts = new int[] { 8, 2, 2, 2, 0, 0, 6, 0, 0, 0 };
        this.state = 0;
        this.running = false;
        this.worker = null;
        this.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.textFont.getHeight();
        this.hanWidth = this.textFont.stringWidth("我");
        this.pendingAction = 0;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.okCommand = null;
        this.cancelCommand = null;
        this.form = null;
        this.messageItem = null;
        this.codeField = null;
        this.message = null;
        
        loading = false;
        this.midlet = midlet;
        setFullScreenMode(true);
        // With saved data, "继续游戏" is shown and becomes the default; after a multiplayer session
        // the multiplayer item wins instead.
        if (midlet.loadSaveFlag()) {
            this.state = 0;
            GameMenuCanvas.continueHidden = false;
            if (!GameMenuCanvas.multiplayerMode) {
                this.selectedIndex = 2;
            }
            else {
                this.selectedIndex = 1;
            }
        }
        else {
            this.state = 0;
            // Without saved data the continue item is hidden from cycling, and the selection falls
            // to single player or, after multiplayer, to multiplayer.
            GameMenuCanvas.continueHidden = true;
            if (!GameMenuCanvas.multiplayerMode) {
                this.selectedIndex = 0;
            }
            else {
                this.selectedIndex = 1;
            }
        }
    }
    
    /**
     * LEFT and RIGHT cycle the current menu. The ranking, help, loading,
     * game start, verification wait, verified and message states, and the "排名已清空" overlay, take
     * no cycling, so their LEFT/RIGHT keys fall through to the key-code switch below.
     */
    public final void keyPressed(final int keyCode) {
        int gameAction;
        if ((gameAction = this.getGameAction(keyCode)) == Canvas.LEFT && this.state != 8 && this.state != 12 && this.state != 5 && this.state != 4 && this.state != 7 && this.state != 9 && this.state != 11 && !this.rankingCleared) {
            // Adding the count before subtracting keeps the result non-negative: in state 0, LEFT
            // from 0 gives (0+8-1)%8 = 7.
            this.selectedIndex = (this.selectedIndex + this.optionCounts[this.state] - 1) % this.optionCounts[this.state];
            // Stepping left onto the hidden continue item lands one further left, so 3 becomes 2
            // and then 1.
            if (GameMenuCanvas.continueHidden && this.selectedIndex == 2 && this.state == 0) {
                this.selectedIndex = 1;
            }
        }
        else if (gameAction == Canvas.RIGHT && this.state != 8 && this.state != 12 && this.state != 5 && this.state != 4 && this.state != 7 && this.state != 9 && this.state != 11 && !this.rankingCleared) {
            this.selectedIndex = (this.selectedIndex + 1) % this.optionCounts[this.state];
            // Stepping right onto the hidden continue item skips it, so 1 becomes 2 and then 3.
            if (GameMenuCanvas.continueHidden && this.selectedIndex == 2 && this.state == 0) {
                this.selectedIndex = 3;
            }
        }
        else {
            // Only these raw key codes reach `handleKey`; any other key just repaints.
            switch (keyCode) {
                case -22:
                case -21:
                case -20:
                case -6:
                case -1:
                case 1:
                case 6:
                case 20:
                case 21:
                case 22: {
                    this.handleKey(keyCode);
                    break;
                }
            }
        }
        this.repaint();
    }
    
    /**
     * Acts on a forwarded key for the current state and selection; states without a case here (5,
     * 7, 9, 10, 11 and the form-only states) ignore keys.
     */
    private void handleKey(final int code) {
        switch (this.state) {
            case 0: { // 游戏主菜单
                // The -21/21 pair exits the app from the main menu whatever item is selected.
                if (code == -21 || code == 21) {
                    this.midlet.destroyApp(true);
                    this.midlet.notifyDestroyed();
                }
                switch (this.selectedIndex) {
                    case 0: { // 单人模式
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            
                            // An unactivated copy is sent to the midlet's purchase information
                            // instead of starting a game.
                            if (!Codec.isActivated()) {
                                midlet.showPurchaseInfo();
                            }else{
                                loading = true;
                                pendingAction = 1;
                                state = 9;
                                // `serviceRepaints` forces the loading banner onto the screen
                                // before the worker thread begins the slow start.
                                serviceRepaints();
                                startThread();
                                GameMenuCanvas.multiplayerMode = false;
                            }
                        }
                        
                        break;
                    }
                    case 1: { // 多人模式
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            // State 1 is set first so that, if purchase information is shown, its
                            // commands reach the state 1 branch of `commandAction`; an activated
                            // copy overwrites it with 9.
                            state = 1;
                            
                            if (!Codec.isActivated()) {
                                commandArmed = false;
                                midlet.showPurchaseInfo();
                            }else{
                                loading = true;
                                pendingAction = 2;
                                state = 9;
                                serviceRepaints();
                                startThread();
                                GameMenuCanvas.multiplayerMode = true;
                            }
                            
                        }
                        break;
                    }
                    case 2: { // 继续游戏
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            // State is left at 6, the value the buy menu also uses.
                            midlet.openGameScreen();
                            this.state = 6;
                            GameMenuCanvas.multiplayerMode = false;
                        }
                        break;
                    }
                    case 3: { // 购买游戏
                        // Only -22/22 can arrive here, because `keyPressed` never forwards -5.
                        if (code == -5 || code == -22 || code == 22) {
                            this.state = 6;
                            this.selectedIndex = 0;
                        }
                        break;
                    }
                    case 4: { // 游戏设置
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            this.state = 1;
                            this.selectedIndex = 0;
                        }
                        break;
                    }
                    case 5: { // 游戏帮助
                        if (code == -5 || code == -22 || code == 22) {
                            this.state = 5;
                            // Disarms `commandAction` so the next command from the help form only
                            // re-arms it.
                            commandArmed = false;
                            showMessage("游戏帮助","提示","1.游戏规则：最先到达终点者获胜，由时间的长短决定名次，“*” 切换拼音，左右键切换汉字。多人游戏“#”选择玩家,“0”投掷炸弹。\n " +
                                    "2.游戏资费：本游戏资费为2元，通过购买验证码的方式支付，购买后在“游戏验证”菜单里验证，验证后就可以终身畅玩游戏了。\n " +
                                    "3.开发商：Sample Studio 示例工作室。\n 4.网址：www.studio.example " +
                                    "\n 5.运营商：示例运营商。\n 6.电脑官网：http://www.gameportal.example " +
                                    "\n 7.手机官网：http://wap.gameportal.example " +
                                    "\n 8.客服电话：010-00000001 " +
                                    "\n 9.客服传真：010-00000002 " +
                                    "\n 10.客服信箱：service@operator.example");
                            
                        }
                        break;
                    }
                    case 6: { // 排行榜
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            // State 7 makes the worker load the score table; it moves to state 4
                            // once the load succeeds.
                            this.state = 7;
                            this.startThread();
                        }
                        break;
                    }
                    case 7: { // 退出游戏
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            this.midlet.destroyApp(true);
                            this.midlet.notifyDestroyed();
                        }
                        break;
                    }
                }
                break;
            }
            case 1: { // 设置子菜单
                switch (this.selectedIndex) {
                    case 0: { // 声音设置
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            this.state = 2;
                            this.selectedIndex = 0;
                        }
                        else if (code == -21 || code == 21) {
                            this.state = 0;
                            this.selectedIndex = 4;
                        }
                        break;
                    }
                    case 1: { // 清除排名
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            this.state = 3;
                            this.selectedIndex = 0;
                        }
                        else if (code == -21 || code == 21) {
                            this.state = 0;
                            this.selectedIndex = 4;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: { // 声音子菜单
                switch (this.selectedIndex) {
                    case 0: { // 开启声音
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            this.midlet.saveSoundSetting(true);
                            this.state = 0;
                            this.selectedIndex = 4;
                        }
                        else if (code == -21 || code == 21) {
                            this.state = 0;
                            this.selectedIndex = 4;
                        }
                        break;
                    }
                    case 1: { // 关闭声音
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            this.midlet.saveSoundSetting(false);
                            this.state = 0;
                            this.selectedIndex = 4;
                        }
                        else if (code == -21 || code == 21) {
                            this.state = 0;
                            this.selectedIndex = 4;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: { // 清除排名确认
                switch (this.selectedIndex) {
                    case 0: { // 否
                        // "否" returns to the main menu on confirm or back alike.
                        if (code == -20 || code == 20 || code == -22 || code == 22 || code == -21 || code == 21) {
                            this.state = 0;
                            this.selectedIndex = 4;
                        }
                        break;
                    }
                    case 1: { // 是
                        if (code == -20 || code == 20 || code == -22 || code == 22) {
                            // The first confirm deletes the score store and shows the overlay
                            // while staying on this item; the next confirm or back clears the
                            // overlay and returns to the main menu.
                            if (!this.rankingCleared) {
                                this.deleteScores();
                                this.rankingCleared = true;
                                this.state = 3;
                                this.selectedIndex = 1;
                            }
                            else {
                                this.rankingCleared = false;
                                this.state = 0;
                                this.selectedIndex = 4;
                            }
                        }
                        else if (code == -21 || code == 21) {
                            this.rankingCleared = false;
                            this.state = 0;
                            this.selectedIndex = 4;
                        }
                        break;
                    }
                }
                break;
            }
            case 6: { // 游戏购买菜单
                if (code == -22 || code == 22 || code == -5) {
                    switch (this.selectedIndex) {
                        case 0: { // 快速购买
                            if (Codec.isActivated()) {
                                this.state = 8;
                                break;
                            }
                            state = 17;
                            commandArmed = false;
                            showMessage("快速购买说明","提示","请购买验证码。本游戏资费为2元终身畅玩。选择确定按钮将会关闭游戏, 进入手机浏览器,选择取消按钮将返回游戏。");
                            
                            break;
                        }
                        case 1: { // 短信购买
                            if (Codec.isActivated()) {
                                this.state = 8;
                                break;
                            }
                            this.state = 15;
                            commandArmed = false;
                            showMessage("购买说明","提示","请购买验证码。本游戏资费为2元终身畅玩。点击确定直接购买。");
                            break;
                        }
                        case 2: { // 游戏验证
                            if (Codec.isActivated()) {
                                this.state = 8;
                                break;
                            }
                            state = 10;
                            showCodeInput();
                            break;
                        }
                        case 3: { // 钱包充值
                            state = 21;
                            commandArmed = false;
                            showMessage("手机钱包充值", "提示", "手机钱包充值将登陆 http://wap.gameportal.example/mw.jsp \n 您确定要浏览信息吗？"
                             +"\n 选择确定按钮将会关闭游戏, 进入手机浏览器,选择取消按钮将返回游戏。");
                            break;
                        }
                        case 4: { // 买验证码帮助
                            state = 13;
                            commandArmed = false;
                            showMessage("买验证码帮助","提示","1.验证码是通过发送短信购买的，如果手机提示您发送短信，请确定。\n " +
                                    "2.购买验证码同时会开通手机钱包,开通手机钱包是免费的。所以您可能会收到短信告知您的钱包密码。这条短信是免费的。\n " +
                                    "3.验证码会通过短信通知您，为12位。您收到后请用笔抄下来，然后到游戏验证中输入。\n " +
                                    "4.如果您的手机钱包里的余额不足以购买这个游戏的验证码，请先为钱包充值。请点击“钱包充值”按钮进行联网充值。\n " +
                                    "5.您还可以通过发短信直接购买验证码，发送7到120000000005。\n " +
                                    "6.如果您点击确定购买验证码后没有收到任何短信回复。可能是因为您所属地区的短信服务出现故障，请用手机登陆http://wap.gameportal.example,找到本游戏的专区的支付系统里购买。");
                            break;
                        }
                        case 5: { // 验证帮助
                            state = 14;
                            commandArmed = false;
                            showMessage("游戏验证帮助","提示","1.输入游戏验证码后，如果手机提示您联网，请点击确定。\n " +
                                    "2.联网认证过程中，手机键盘是无法进行操作的，请耐心等待。\n " +
                                    "3.如果认证失败请检查认证码的输入是否有误。\n " +
                                    "4.一个验证码只能使用一次，多次使用将无效。\n");
                            break;
                        }
                    }
                }
                else if (code == -21 || code == 21) {
                    this.state = 0;
                    this.selectedIndex = 3;
                }
                break;
            }
            case 4: { // 排行榜
                if (code == -21 || code == 21) {
                    // Dropping the table and stopping the worker frees the ranking screen; it is
                    // reloaded the next time it opens.
                    this.scoreRecords = null;
                    this.state = 0;
                    this.selectedIndex = 6;
                    this.stopThread();
                    System.gc();
                }
                // -1/1 pages toward page 0 and -6/6 toward page 11; presses beyond either end do
                // nothing.
                if ((code == -1 || code == 1) && this.rankPage > 0) {
                    --this.rankPage;
                }
                if ((code == -6 || code == 6) && this.rankPage < 11) {
                    ++this.rankPage;
                }
                break;
            }
            case 8:
            case 12: {
                // The verified screen and the message screen both return to the main menu on
                // single player.
                if (code == -21 || code == 21 || code == -22 || code == 22) {
                    this.state = 0;
                    this.selectedIndex = 0;
                }
                break;
            }
        }
    }
    
    /**
     * The "排名已清空" overlay takes precedence over the loading banner, which takes precedence over
     * the menu. x = 88 is the center of the 176-pixel layout.
     */
    protected final void paint(final Graphics graphics) {
        // The canvas runs `System.gc` before every paint.
        System.gc();
        if (this.rankingCleared) {
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 92, 176, 24);
            graphics.setColor(255, 255, 255);
            graphics.drawString("排名已清空", 88, 94, Graphics.HCENTER | Graphics.TOP);
        }
        else if (this.loading) {
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 92, 176, 24);
            graphics.setColor(255, 255, 255);
            graphics.drawString("请稍等...", 88, 94, Graphics.HCENTER | Graphics.TOP);
        }
        else {
            graphics.setClip(0, 0, 176, 204);
            // The menu screens draw over the splash image, and the two buttons are drawn on every
            // state.
            graphics.drawImage(this.midlet.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(47, 161, 82, 17);
            graphics.setClip(27, 162, 17, 15);
            graphics.drawImage(this.midlet.redImage, 27, 162, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(134, 162, 17, 15);
            graphics.drawImage(this.midlet.redImage, 117, 162, Graphics.TOP | Graphics.LEFT);
            // Clip is widened again because the image draws above left it narrowed to small
            // rectangles.
            graphics.setClip(0, 0, 176, 208);
            graphics.setFont(this.menuFont);
            this.drawButton(graphics, "确定", 136);
            if (this.state != 0) {
                this.drawButton(graphics, "返回", 0);
            }
            else {
                this.drawButton(graphics, "退出", 0);
            }
            graphics.setColor(255);
            switch (this.state) {
                case 0: { // 游戏主菜单
                    switch (this.selectedIndex) {
                        case 0: { // 单人模式
                            // The label sits in an 18-pixel strip starting at y 162: with a font
                            // 14 pixels high it is drawn at 162 + 2 + 2 = 166.
                            graphics.drawString("单人模式", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 1: { // 多人模式
                            graphics.drawString("多人模式", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 2: { // 继续游戏
                            graphics.drawString("继续游戏", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 3: { // 购买游戏
                            graphics.drawString("购买游戏", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 4: { // 游戏设置
                            graphics.drawString("游戏设置", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 5: { // 游戏帮助
                            graphics.drawString("游戏帮助", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 6: { // 排行榜
                            graphics.drawString("排行榜", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 7: { // 退出游戏
                            graphics.drawString("退出游戏", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                    }
                    break;
                }
                case 1: { // 设置子菜单
                    switch (this.selectedIndex) {
                        case 0: { // 声音设置
                            graphics.drawString("声音设置", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 1: { // 清除排名
                            graphics.drawString("清除排名", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                    }
                    break;
                }
                case 2: { // 声音子菜单
                    switch (this.selectedIndex) {
                        case 0: { // 开启声音
                            graphics.drawString("开启声音", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 1: { // 关闭声音
                            graphics.drawString("关闭声音", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                    }
                    break;
                }
                case 3: { // 清除排名确认
                    switch (this.selectedIndex) {
                        case 0: { // 否
                            graphics.drawString("否", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 1: { // 是
                            graphics.drawString("是", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                    }
                    break;
                }
                case 4: { // 排行榜
                    // `drawRanking` paints its own background and back button over the menu
                    // layout.
                    this.drawRanking(graphics);
                    break;
                }
                case 6: { // 游戏购买菜单
                    switch (this.selectedIndex) {

                        case 0: { // 快速购买
                            graphics.drawString("快速购买", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 1: { // 短信购买
                            graphics.drawString("短信购买", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 2: { // 游戏验证
                            graphics.drawString("游戏验证", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 3: { // 钱包充值
                            graphics.drawString("钱包充值", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 4: { // 买验证码帮助
                            graphics.drawString("购买帮助", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        case 5: { // 验证帮助
                            graphics.drawString("验证帮助", 88, 162 + (18 - this.fontHeight) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                    }
                    break;
                }
                case 7: { // 加载中
                    this.drawLoading(graphics);
                    break;
                }
                case 8: { // 已经验证
                    this.drawBackground(graphics);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("您已经购买并验证过了,", this.screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("不需要再购买和验证了.", this.screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
                    this.drawButton(graphics, "确定", 136);
                    this.drawButton(graphics, "返回", 0);
                    break;
                }
                case 11: { // 联网认证中
                    this.drawBackground(graphics);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("请稍等正在验证...", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                case 12: { // 提示消息
                    this.drawBackground(graphics);
                    graphics.setColor(255, 255, 255);
                    // `message` is drawn as one line centered on the screen; nothing in this class
                    // sets it.
                    graphics.drawString(this.message, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                    this.drawButton(graphics, "确定", 136);
                    this.drawButton(graphics, "返回", 0);
                    break;
                }
            }
        }
    }
    
    /**
     * RMS refuses to delete a store that is still open, and loadScores closes it after a
     * successful load. Exceptions are printed and ignored.
     */
    private void deleteScores() {
        try {
            RecordStore.deleteRecordStore("ScoreRecode");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills `scoreRecords` from the "ScoreRecode" store and returns true only if every step
     * succeeds. On a new, empty store it writes 72 default records instead, in pairs of "0"
     * seconds and "无".
     */
    private boolean loadScores() {
        boolean b = false;
        // A fresh array is allocated even when the load then fails.
        this.scoreRecords = new String[72];
        try {
            this.scoreStore = RecordStore.openRecordStore("ScoreRecode", true);
            // An empty store is seeded with twelve pages of three entries, written in the same
            // order the read loop expects.
            if (this.scoreStore.getNumRecords() <= 0) {
                for (int i = 0; i < 72; i += 6) {
                    this.scoreRecords[i] = "0";
                    this.scoreRecords[i + 1] = "无";
                    this.scoreRecords[i + 2] = "0";
                    this.scoreRecords[i + 3] = "无";
                    this.scoreRecords[i + 4] = "0";
                    this.scoreRecords[i + 5] = "无";
                    // Each value is stored as `Codec.encode` bytes, and `loadScores` reads records
                    // back through `Codec.decode`.
                    this.scoreStore.addRecord(Codec.encode(this.scoreRecords[i]), 0, Codec.encode(this.scoreRecords[i]).length);
                    this.scoreStore.addRecord(Codec.encode(this.scoreRecords[i + 1]), 0, Codec.encode(this.scoreRecords[i + 1]).length);
                    this.scoreStore.addRecord(Codec.encode(this.scoreRecords[i + 2]), 0, Codec.encode(this.scoreRecords[i + 2]).length);
                    this.scoreStore.addRecord(Codec.encode(this.scoreRecords[i + 3]), 0, Codec.encode(this.scoreRecords[i + 3]).length);
                    this.scoreStore.addRecord(Codec.encode(this.scoreRecords[i + 4]), 0, Codec.encode(this.scoreRecords[i + 4]).length);
                    this.scoreStore.addRecord(Codec.encode(this.scoreRecords[i + 5]), 0, Codec.encode(this.scoreRecords[i + 5]).length);
                }
            }
            else {
                // Reads record IDs 1 to 72 in order, which assumes the store's records sit at
                // those consecutive IDs, as the seeding above creates them in a new store.
                for (int i = 1; i <= 72; ++i) {
                    this.scoreRecords[i - 1] = Codec.decode(this.scoreStore.getRecord(i), 0, this.scoreStore.getRecord(i).length);
                }
            }
            // Closing after the load lets `deleteScores` remove the store later.
            this.scoreStore.closeRecordStore();
            b = true;
        }
        catch (Exception e) {}
        return b;
    }
    
    /**
     * Draws one page of three entries, plus the page number and page-arrow images.
     */
    private void drawRanking(final Graphics graphics) {
        try {
            this.drawBackground(graphics);
            graphics.setColor(16777215);
            graphics.drawString("第 " + (this.rankPage + 1) + " 关", 20, 25, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("排名 ", 40, 50, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("时间", 75, 50, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("姓名", 115, 50, Graphics.HCENTER | Graphics.TOP);
            // Page p starts at index 6p; page 2 reads times at 12, 14 and 16 and names at 13, 15
            // and 17, drawn at y 80, 110 and 140.
            int n = 6 * this.rankPage;
            // `j` is the rank shown, 1 to 3, while `i` steps over the time fields two at a time.
            for (int i = n, j = 1; i <= 4 + n; i += 2, ++j) {
                graphics.drawString("" + j, 38, 80 + (i - n) * 15, Graphics.HCENTER | Graphics.TOP);
                int intValue;
                String str;
                // Seconds become minutes and seconds with a leading zero on one-digit minutes: 75
                // gives "01:15", 65 gives "01:05" and 600 gives "10:00".
                if ((intValue = Integer.parseInt(this.scoreRecords[i])) % 60 < 10) {
                    str = (intValue / 60 < 10 ? "0" : "") + intValue / 60 + ":" + "0" + intValue % 60;
                }
                else {
                    str = (intValue / 60 < 10 ? "0" : "") + intValue / 60 + ":" + intValue % 60;
                }
                graphics.drawString(str.toString(), 75, 80 + (i - n) * 15, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(this.scoreRecords[i + 1], 115, 80 + (i - n) * 15, Graphics.HCENTER | Graphics.TOP);
            }
            // The first page shows only the arrow image at the bottom and the last page only the
            // one at the top; middle pages show both.
            if (this.rankPage == 0) {
                graphics.setClip(85, 180, 7, 4);
                graphics.drawImage(this.midlet.red3Image, 70, 180, Graphics.TOP | Graphics.LEFT);
            }
            else if (this.rankPage == 11) {
                graphics.setClip(85, 10, 7, 4);
                graphics.drawImage(this.midlet.red3Image, 77, 10, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.setClip(85, 10, 7, 4);
                graphics.drawImage(this.midlet.red3Image, 77, 10, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(85, 180, 7, 4);
                graphics.drawImage(this.midlet.red3Image, 70, 180, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception ex) {}
        this.drawButton(graphics, "返回", 0);
    }
    
    /**
     * Shown while the worker loads the score table in state 7.
     */
    private void drawLoading(final Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setColor(255, 255, 255);
        graphics.drawString("加载中...", 88, 95, Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * A new worker thread is created on every call; an earlier one leaves its loop once it sees
     * that it is no longer the worker.
     */
    public final void startThread() {
        this.running = true;
        (this.worker = new Thread(this)).start();
    }
    
    /**
     * Only clears the flag; the worker notices it on its next loop check.
     */
    public final void stopThread() {
        this.running = false;
    }
    
    /**
     * Polls state about every 33 ms while running is set and this thread is the worker, does that
     * state's work, then repaints.
     */
    public final void run() {
        while (this.running && this.worker == Thread.currentThread()) {
            switch (this.state) {
                // Loading the score table is retried every pass until it succeeds.
                case 7: {
                    if (this.loadScores()) {
                        this.state = 4;
                    }
                    break;
                }
                case 9: { // 启动游戏
                    switch (this.pendingAction) {
                        case 1: {
                            // pendingAction is cleared right away so the game starts only once,
                            // and the worker stops once the game has taken over.
                            this.midlet.startSinglePlayer();
                            this.pendingAction = 0;
                            this.state = 6;
                            this.stopThread();
                            break;
                        }
                        case 2: {
                            this.midlet.startMultiplayer();
                            this.pendingAction = 0;
                            this.state = 6;
                            this.stopThread();
                            break;
                        }
                    }
                    if (this.loadScores()) {
                        this.state = 4;
                    }
                    break;
                }
                case 11: { // 联机认证中
                    // `pendingAction` is cleared before the call, so authentication runs once
                    // while the worker keeps repainting state 11.
                    if (this.pendingAction == 5) {
                        this.pendingAction = 0;
                        this.midlet.authenticate();
                    }
                    break;
                }
            }
            this.repaint();
            try {
                Thread.sleep(33L);
            }
            catch (InterruptedException ex) {}
        }
    }
    
    /**
     * Draws a 41x20 button with its top at y 184 and its left edge at `offsetX`; paint passes 0
     * and 136.
     */
    public final void drawButton(final Graphics graphics, final String text, final int offsetX) {
        // Resets the clip because callers may have left it narrowed by earlier image draws.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawRect(offsetX, 184, 41, 20);
        graphics.setColor(1134955);
        graphics.fillRect(offsetX + 1, 185, 40, 19);
        graphics.setColor(16777215);
        // Centers a two-character label in the 40-pixel face: with `hanWidth` 12 the text starts 8
        // pixels in.
        graphics.drawString(text, offsetX + (40 - 2 * this.hanWidth) / 2, 186, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void drawBackground(final Graphics graphics) {
        graphics.drawImage(this.midlet.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Shows a fresh `Form` with one text item and OK/Cancel. It replaces the stored commands, so
     * `commandAction` matches only the commands of the latest form. The caller sets `state`
     * beforehand, and that value decides what the commands do.
     */
    public final void showMessage(String titlet,String label,String text) {
        this.okCommand = null;
        this.cancelCommand = null;
        this.messageItem = null;
        this.form = null;
        this.form = new Form(titlet);
        this.messageItem = new StringItem(label, text);
        this.okCommand = new Command("确定", Command.OK, 1);
        this.cancelCommand = new Command("取消", Command.BACK, 1);
        this.form.append(this.messageItem);
        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.cancelCommand);
        // Commands from this form go to `commandAction`, which acts according to `state`.
        this.form.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(this.form);
    }
    /**
     * Shows a form with one numeric field for the code; its commands are handled in the state 10
     * branch of `commandAction`.
     */
    public final void showCodeInput() {
        this.okCommand = null;
        this.cancelCommand = null;

        this.codeField = null;
        this.form = null;
        this.form = new Form("游戏验证");

        // Starts empty and accepts up to 20 digits.
        this.codeField = new TextField("请在这里输入您购买的验证码", "", 20, TextField.NUMERIC);
        this.okCommand = new Command("确定", Command.OK, 1);
        this.cancelCommand = new Command("取消", Command.BACK, 1);
        this.form.append(this.codeField);

        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.cancelCommand);
        this.form.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(this.form);
    }
    /**
     * Handles a command from whichever form is current, by `state`. In every case shown, a command
     * that arrives while `commandArmed` is false is ignored, and the flag is then set to true.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
            switch (this.state) {
                case 1: { // 多人 -> 快速购买问题
                    if (commandArmed && !Codec.isActivated()) {
                            if (command == this.okCommand) {
                                // Even on OK, the midlet's `Codec.needsPurchase` check can switch
                                // to the quick-purchase notes as state 17 instead of starting the
                                // game.
                                if (Codec.needsPurchase()) {
                                    this.state = 17;
                                    showMessage("快速购买说明","提示","请购买验证码。本游戏资费为8元终身畅玩。选择确定按钮将会关闭游戏, 进入手机浏览器,选择取消按钮将返回游戏。");
                                } else {
                                    this.loading = true;
                                    pendingAction = 2;
                                    state = 9;
                                    serviceRepaints();
                                    startThread();
                                    GameMenuCanvas.multiplayerMode = true;
                                }
                            }
                            else if (command == this.cancelCommand) {
                                // Cancel returns to the main menu with the multiplayer item still
                                // highlighted.
                                this.state = 0;
                                this.selectedIndex = 1;
                                Display.getDisplay(this.midlet).setCurrent(this);
                            }
                    }
                    commandArmed = true;
                    break;
                }
                case 5: { // 帮助 -> 确定
                    if (commandArmed && (command == this.okCommand || command == this.cancelCommand)) {
                        // Leaving help keeps `selectedIndex`, so the main menu still shows the
                        // help item.
                        this.state = 0;
                        Display.getDisplay(this.midlet).setCurrent(this);
                    }
                    commandArmed = true;
                    break;
                }
                case 10: { // 验证
                    if (commandArmed) {
                        if (command == this.okCommand) {
                            // The trimmed code is stored in the midlet's `playerName`, where
                            // authentication can read it.
                            this.midlet.playerName = this.codeField.getString().trim();
                            // An empty entry leaves the form open.
                            if (this.midlet.playerName.length() > 0) {
                                
                                // State 11 shows the waiting text, and `pendingAction` 5 makes the
                                // worker call `authenticate` once.
                                this.state = 11;
                                this.pendingAction = 5;
                                this.startThread();
                                Display.getDisplay(this.midlet).setCurrent(this);
                            }
                        }
                        else if (command == this.cancelCommand) {
                            this.state = 6;
                            Display.getDisplay(this.midlet).setCurrent(this);
                        }
                    }
                    commandArmed = true;
                    break;
                }
                case 13: { // 购买帮助
                    if (commandArmed && (command == this.okCommand || command == this.cancelCommand)) {
                        this.state = 6;
                        Display.getDisplay(this.midlet).setCurrent(this);
                    }
                    commandArmed = true;
                    break;
                }
                case 14: { // 验证帮助
                    if (commandArmed && (command == this.okCommand || command == this.cancelCommand)) {
                        this.state = 6;
                        Display.getDisplay(this.midlet).setCurrent(this);
                    }
                    commandArmed = true;
                    break;
                }
                case 15: { // 短信购买
                    if (commandArmed) {
                        if (command == this.okCommand) {// 发送短信
                            this.state = 0;
                            Display.getDisplay(this.midlet).setCurrent(this);
                            
                            // The result of `sendSms` is shown in an alert for 5000 ms.
                            if (this.midlet.sendSms("7", "120000000012")) {
                                final Alert alert = new Alert("提示信息", "发送成功!", null, AlertType.INFO);
                                Display.getDisplay(this.midlet).setCurrent(alert);
                                alert.setTimeout(5000);
                            }
                            else {
                                final Alert alert2 = new Alert("提示信息", "发送失败!", null, AlertType.INFO);
                                Display.getDisplay(this.midlet).setCurrent(alert2);
                                alert2.setTimeout(5000);
                            }
                        }
                        else if (command == this.cancelCommand) {// 返回购买菜单
                            this.state = 6;
                            Display.getDisplay(this.midlet).setCurrent(this);
                        }
                    }
                    commandArmed = true;
                    break;
                }
                case 16: {
                    if (commandArmed) {
                        // OK leads to the SMS purchase notes, handled as state 15; Cancel starts a
                        // single-player game the same way the main menu does.
                        if (command == this.okCommand) {  // 显示购买说明
                            this.state = 15;
                            commandArmed= false;
                            showMessage("购买说明","提示","请购买验证码。本游戏资费为2元终身畅玩。点击确定直接购买验证码。");
                        }
                        else if (command == this.cancelCommand) { // 开始单人游戏
                            this.loading = true;
                            pendingAction = 1;
                            state = 9;
                            serviceRepaints();
                            startThread();
                            multiplayerMode = false;
                        }
                    }
                    commandArmed = true;
                    break;
                }
                case 17: {
                    if (commandArmed) {
                        // On OK the midlet makes a platform request for the purchase page and then
                        // ends itself; if either step throws, the form simply stays up.
                        if (command == this.okCommand) {// 打开浏览器购买
                            try{ 
                                this.midlet.platformRequest("http://wap.gameportal.example/payment/08A.jsp?cid=10&aid=YOUR_APP_ID&uid=YOUR_USER_ID");
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                            }catch(Exception ex)
                            {
                            }
                        }
                        else if (command == this.cancelCommand) {// 返回购买菜单
                            this.state = 6;
                            Display.getDisplay(this.midlet).setCurrent(this);
                        }
                    }
                    commandArmed = true;
                    break;
                }
                case 21: {
                    if (commandArmed) {
                        if (command == this.okCommand) {
                            try{ 
                                // Same pattern as state 17, but for the wallet top-up page.
                                this.midlet.platformRequest("http://wap.gameportal.example/mw.jsp");
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                            }catch(Exception ex)
                            {
                            }
                        }
                        else if (command == this.cancelCommand) {// 返回购买菜单
                            // Cancel returns to the buy menu on its current item.
                            this.state = 6;
                            Display.getDisplay(this.midlet).setCurrent(this);
                        }
                    }
                    commandArmed = true;
                    break;
                }
            }
        }
    
}
