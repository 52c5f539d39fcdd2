/*
 * Drives the main menu with Phone key presses and command or confirm calls, reading the drawn
 * screen back through p.text() and the midlet's canvases. Each test gets a fresh Phone, and the
 * @After hook sets answerForTest back to null so a paid answer does not reach the next test. Menu
 * items are reached by counting RIGHT presses from 单人模式 and opened with SOFT2, which open(n)
 * wraps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's jobs, driven with the phone's keys in the emulator. */
public class MenuJobsTest {
	private final Phone p = Phone.start();

	@After
	public void unpaid() {
		handinfo.auth.client.a.answerForTest(null);
	}

	private void open(int rights) {
		for (int i = 0; i < rights; i++)
			p.press("RIGHT");
		p.press("SOFT2");
	}

	@Test
	public void startShowsMenuAndCyclesItems() {
		// p.text() joins the drawn strings with '|', soft-key labels first, so field 2 is the
		// current item.
		assertEquals("确定|退出|单人模式|", p.text());
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			p.press("RIGHT");
			seen.append(p.text().split("\\|")[2]).append(' ');
		}
		// 继续游戏 is skipped without a save; the list wraps.
		assertEquals("多人模式 购买游戏 游戏设置 游戏帮助 排行榜 退出游戏 单人模式 ", seen.toString());
		p.press("LEFT");
		assertTrue(p.text().contains("退出游戏"));
		// Left and right do nothing while the game starts (9) or a verification is on its way (11).
		GameMenuCanvas menu = p.midlet.menuCanvas;
		// The states are set directly; the test passes as long as the key presses return without
		// throwing.
		for (int state : new int[] { 9, 11 }) {
			menu.state = state;
			menu.keyPressed(menu.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
			menu.keyPressed(menu.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
		}
	}

	@Test
	public void helpFormOpensAndReturns() {
		open(4);
		// Four RIGHTs land on 游戏帮助, a Form whose first item holds the rules text.
		Form help = (Form) p.current();
		assertTrue(((StringItem) help.get(0)).getText().contains("游戏规则"));
		p.confirm("确定");
		assertTrue(p.current() instanceof GameMenuCanvas);
		assertEquals(0, p.midlet.menuCanvas.state);
	}

	@Test
	public void soundSettingIsStoredAndRankingsCleared() {
		assertTrue(p.midlet.loadSoundSetting());
		open(3); // 游戏设置 -> 声音设置 -> 关闭声音
		p.press("SOFT2");
		p.press("RIGHT", "SOFT2");
		assertFalse(p.midlet.loadSoundSetting());
		assertTrue(p.text().contains("游戏设置"));

		// Puts a race's rankings in place before the clear; afterwards listRecordStores must not
		// list ScoreRecode at all.
		new GameCanvas(p.midlet).loadDefaultScores(); // a race's rankings, not opened in this menu
		p.press("SOFT2", "RIGHT", "SOFT2", "RIGHT");
		assertTrue(p.text().contains("是"));
		p.press("SOFT2");
		assertTrue(p.text().contains("排名已清空"));
		assertFalse(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("ScoreRecode"));
		p.press("SOFT2");
		assertTrue(p.text().contains("游戏设置"));

		p.press("SOFT2", "RIGHT", "SOFT2", "SOFT2"); // 清除排名 -> 否 returns
		assertEquals(0, p.midlet.menuCanvas.state);
	}

	@Test
	public void rankingsShowTwelveStagePages() {
		open(5);
		// Rankings load in the background, and state 4 marks them shown. Fourteen DOWNs from stage
		// 1 end on stage 12, so paging stops at the last stage instead of wrapping.
		Phone.waitFor(() -> p.midlet.menuCanvas.state == 4, 3000);
		assertTrue(p.text().contains("|第 1 关|"));
		for (int i = 0; i < 14; i++)
			p.press("DOWN");
		assertTrue(p.text().contains("|第 12 关|"));
		p.press("UP");
		assertTrue(p.text().contains("|第 11 关|"));
		p.press("SOFT1");
		assertTrue(p.text().contains("排行榜"));
	}

	@Test
	public void quickPurchaseOpensBrowserAndClosesGame() {
		open(2);
		p.press("SOFT2");
		p.command("确定");
		// The first 确定 leaves the midlet running; only the second ends it.
		assertSame(p.midlet, MIDletBridge.getCurrentMIDlet());
		p.command("确定");
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != p.midlet, 3000);
	}

	@Test
	public void walletTopUpOpensBrowserAndClosesGame() {
		open(2);
		p.press("RIGHT", "RIGHT", "RIGHT", "SOFT2");
		p.confirm("确定");
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != p.midlet, 3000);
	}

	@Test
	public void smsPurchaseSendsTheMessage() {
		// SENT keeps growing across tests, so the message is read at the size recorded before:
		// destination first, then body.
		int before = org.microemu.cldc.sms.Connection.SENT.size();
		open(2);
		p.press("RIGHT", "SOFT2");
		p.confirm("确定");
		Phone.waitFor(() -> p.current() instanceof Alert, 3000);
		assertEquals("发送成功!", ((Alert) p.current()).getString());
		String[] sms = (String[]) org.microemu.cldc.sms.Connection.SENT.elementAt(before);
		assertEquals("+86120000000012", sms[0]);
		assertEquals("7", sms[1]);
	}

	/**
	 * Opens the third purchase item and types the code; an empty code leaves the form up, so
	 * nothing is awaited and null comes back.
	 */
	private String verify(String code) {
		open(2);
		p.press("RIGHT", "RIGHT", "SOFT2");
		((TextField) ((Form) p.current()).get(0)).setString(code);
		p.confirm("确定");
		return code.length() == 0 ? null : waitMessage();
	}

	private String waitMessage() {
		Phone.waitFor(() -> p.midlet.menuCanvas.state == 12, 3000);
		return p.midlet.menuCanvas.message;
	}

	@Test
	public void verificationAnswersUnpaid() {
		assertNull(verify(""));
		assertTrue(p.current() instanceof Form);
		p.command("取消");
		p.press("SOFT1", "LEFT", "LEFT");
		assertEquals("验证码有误请重新输入", verify("12345"));
		// The emulator's numeric field takes at most an int, so a 12-digit code goes in as the
		// worker thread hands it on.
		p.press("SOFT1");
		// Setting playerName and calling authenticate skips the field; with no paid answer the
		// code fails and nothing is activated.
		p.midlet.playerName = "123456789012";
		p.midlet.authenticate();
		assertEquals("计费验证失败!", waitMessage());
		assertFalse(Codec.isActivated());
	}

	@Test
	public void purchaseAndVerifyHelpShowTheirTexts() {
		open(2);
		p.press("RIGHT", "RIGHT", "RIGHT", "RIGHT", "SOFT2");
		assertTrue(((StringItem) ((Form) p.current()).get(0)).getText().contains("验证码是通过发送短信购买的"));
		p.confirm("取消");
		p.press("RIGHT", "SOFT2");
		assertTrue(((StringItem) ((Form) p.current()).get(0)).getText().contains("输入游戏验证码后"));
		p.confirm("确定");
		assertEquals(6, p.midlet.menuCanvas.state);
	}

	@Test
	public void activatedPurchaseItemsSayAlreadyBought() {
		// With a paid answer the verification succeeds, and then each of three purchase items in
		// turn answers with the already-bought text.
		handinfo.auth.client.a.answerForTest(0);
		assertEquals("验证成功,游戏愉快!", verify("1234567890"));
		p.press("SOFT1", "RIGHT", "RIGHT", "SOFT2");
		for (int i = 0; i < 3; i++) {
			p.press("SOFT2");
			assertTrue(p.text().contains("您已经购买并验证过了,"));
			p.press("SOFT1", "RIGHT", "RIGHT", "SOFT2");
			for (int k = 0; k <= i; k++)
				p.press("RIGHT");
		}
	}

	@Test
	public void playWithoutPurchaseShowsPurchaseInfo() {
		p.press("SOFT2");
		assertEquals("快速购买说明", ((Form) p.current()).getTitle());
		p.confirm("取消");
		p.press("SOFT1", "LEFT", "SOFT2"); // back lands on 购买游戏; left is 多人模式
		assertEquals("快速购买说明", ((Form) p.current()).getTitle());
	}

	@Test
	public void exitEndsTheMidlet() {
		// LEFT from the first item wraps to 退出游戏.
		p.press("LEFT", "SOFT2");
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != p.midlet, 3000);
	}
}
