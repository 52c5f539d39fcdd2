/*
 * Runs the online features end to end: a paid Phone from RaceTest, the shared
 * stubserver.GameServer that Online proxies all phone HTTP to, and second players made with
 * Online.ask requests. Tests wait on the network thread's state together with
 * MainCanvas.screenState, since a key pressed before the thread has taken in a reply is undone.
 * Online.answering swaps in a fixed reply for one block, and setting http.proxyPort to 1 forces a
 * failed connection; each finally restores the port. Most tests turn ads off, and restore turns
 * them back on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Multiplayer and the other online jobs, in the emulator against the stand-in server. */
public class OnlineTest {
	/** Starts the stand-in and points the phone's HTTP at it before any test runs. */
	private static final stubserver.GameServer SERVER = Online.SERVER;
	/**
	 * Online.enter expects a paid phone.
	 */
	private final Phone p = RaceTest.paidPhone();

	@After
	public void restore() {
		// SERVER is static and shared, so the ad flag a test turned off is put back here.
		SERVER.ads = true;
	}

	/** Notice pages, then a name and the login; returns the menu's canvas. */
	private MainCanvas login(String name) {
		MainCanvas m = Online.enter(p);
		// DOWN scrolls the notice to its GPRS page; UP and two SOFT2 leave it for the name entry.
		p.press("DOWN");
		assertTrue(p.text().contains("GPRS包月套餐业务"));
		p.press("UP", "SOFT2", "SOFT2");
		p.confirm("确定"); // an empty name is ignored
		assertTrue(p.current() instanceof TextBox);
		((TextBox) p.current()).setString(name);
		p.command("确定");
		p.press("SOFT2");
		// The network thread goes idle (12) once the reply is taken in; a key before that is undone.
		Phone.waitFor(() -> p.midlet.network.state == 12 && (m.screenState == 3 || m.screenState == 30), 5000);
		return m;
	}

	/** Waits until m is on this screen and the network thread, done with the reply, is in its next state. */
	private void waitReply(MainCanvas m, int screen, int next) {
		Phone.waitFor(() -> p.midlet.network.state == next && m.screenState == screen && p.current() == m, 5000);
	}

	/** Waits until the network thread is done with its reply and the screen draws this text. */
	private void waitShown(String part) {
		Phone.waitFor(() -> p.midlet.network.state == 12 && p.shows(part), 5000);
	}

	private String newPlayer(String name, int character) {
		// Field 1 of the reply is the new player's id, used as pID in later requests.
		return Online.ask("new?name=" + Online.esc(name) + "&aID=" + character + "&dAd=1&sW=176&sH=204&g=pr")[1];
	}

	private void createRoom(MainCanvas m, String room) {
		p.press("SOFT2");
		((TextBox) p.current()).setString(room);
		p.confirm("确定");
		waitReply(m, 7, 2); // the thread polls the room (2) once the room is taken in
	}

	@Test
	public void newPhoneGetsAnIdAndKnownPhoneLogsInWithIt() throws Exception {
		// With ads off the login lands on the online menu. The id is kept as record 1 of
		// PY_RSTORE_MULTI, and a second visit loads both id and name back without typing.
		SERVER.ads = false;
		MainCanvas m = login("张三");
		assertTrue(p.text().contains("在线人数："));
		RecordStore rs = RecordStore.openRecordStore("PY_RSTORE_MULTI", false);
		String id = new String(rs.getRecord(1));
		rs.closeRecordStore();
		assertEquals(m.account, id);
		p.press("DOWN", "DOWN", "DOWN", "DOWN", "SOFT2"); // 退出游戏 logs out
		Phone.waitFor(() -> p.current() instanceof GameMenuCanvas, 5000);

		MainCanvas again = Online.enter(p);
		p.press("SOFT2");
		assertEquals(id, again.account);
		assertEquals("张三", again.playerName);
		p.press("SOFT2");
		waitReply(again, 3, 12);
	}

	@Test
	public void repliesWithoutTheAdFlagLogIn() {
		// A new player's reply of id and token only, then a login reply of the token only.
		Online.answering("1`1001`5", () -> waitReply(login("张三"), 3, 12));
		assertEquals("1001", p.midlet.mainCanvas.account);
		p.press("DOWN", "DOWN", "DOWN", "DOWN", "SOFT2");
		Phone.waitFor(() -> p.current() instanceof GameMenuCanvas, 5000);
		MainCanvas again = Online.enter(p);
		Online.answering("1`7", () -> {
			p.press("SOFT2", "SOFT2");
			waitReply(again, 3, 12);
		});
		assertTrue(p.text().contains("在线人数： 7"));
	}

	@Test
	public void failedConnectionShowsItsErrorAndBackReturns() {
		// Port 1 refuses the connection, so login's wait ends in an AssertionError; the error
		// screen, screenState -2, is checked instead.
		System.setProperty("http.proxyPort", "1");
		try {
			MainCanvas m = login("张三");
			fail("logged in through a closed port: " + m.screenState);
		} catch (AssertionError e) {
			assertEquals(-2, p.midlet.mainCanvas.screenState);
			assertTrue(p.text().contains("连接失败，请重新连接"));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Online.SERVER.port()));
		}
		p.press("SOFT1");
		assertTrue(p.current() instanceof GameMenuCanvas);
	}

	@Test
	public void createJoinAndRaceWithBombsToTheResult() {
		SERVER.ads = false;
		MainCanvas m = login("张三");
		// Creating the room puts this phone in slot 1; the HTTP player joins and must show up in
		// the polled list.
		createRoom(m, "房A");
		assertTrue(p.text().contains("1: 张三"));
		String other = newPlayer("李四", 4);
		assertEquals("0", Online.ask("joinroom?rID=" + Online.esc("房A") + "&pID=" + other + "&g=pr")[0]);
		Phone.waitFor(() -> p.shows("2: 李四"), 8000);
		p.press("SOFT2"); // 开始
		Phone.waitFor(() -> p.midlet.gameCanvas != null && p.midlet.gameCanvas.state == 6, 8000);
		GameCanvas gc = p.midlet.gameCanvas;
		Phone.waitFor(() -> gc.wordHistory.size() > 0, 3000);
		// Slot 1 carries character 4 from the joining player's newPlayer request.
		assertEquals("4", gc.match.characterIds[1]);

		// d is the other player's position, as positions[1] reaching 30 shows; f=1 later marks it
		// finished.
		String poll = "qgame?pID=" + other + "&rID=" + Online.esc("房A") + "&t=5&g=pr&f=";
		// The first target word scores 5; bombCount is set directly so POUND then 0 fires one
		// bomb, recorded against slot 1.
		RaceTest.type(p, gc, gc.wordHistory.elementAt(0).toString());
		Phone.waitFor(() -> gc.playerScore == 5, 3000);
		gc.bombCount = 1;
		p.press("POUND", "0");
		assertEquals("1", gc.match.bombTargets.toString());
		String[] seen = Online.ask(poll + "0&d=30");
		// The other player's poll shows the bomb in field 13 and the sender in field 15; it polls
		// up to 12 times while the phone reports.
		for (int i = 0; i < 12 && seen[13].equals("0"); i++) {
			Phone.pause(1000);
			seen = Online.ask(poll + "0&d=30");
		}
		assertEquals("1", seen[13]);
		assertEquals("张三", seen[15]);
		Phone.waitFor(() -> gc.match.positions[1] == 30, 12000);

		// b=1&bp=0 sends an attack at slot 0, this phone; the stun names 李四 and character 4 and
		// wears off on its own.
		Online.ask(poll + "0&d=40&b=1&bp=0");
		Phone.waitFor(() -> gc.stunned, 12000);
		assertEquals("李四", gc.match.attackerNames[0]);
		assertEquals(4, gc.match.attackerCharacters[0]);
		Phone.waitFor(() -> !gc.stunned, 6000);

		// The other player finishes first; playerScore is pushed to 110 so this phone finishes
		// second, and state 8 is the result screen.
		Online.ask(poll + "1&d=100");
		gc.playerScore = 110;
		Phone.waitFor(() -> gc.match.resultReady && gc.state == 8, 12000); // the result screen takes the key
		assertEquals("李四", gc.match.rankingNames[0]);
		assertEquals("张三", gc.match.rankingNames[1]);
		p.press("SOFT2");
		Phone.waitFor(() -> p.current() instanceof MainCanvas, 3000);
		assertEquals(m.account, p.midlet.mainCanvas.account);
		assertEquals(3, p.midlet.mainCanvas.screenState);

		// The menu after a race carries the player id: a second room is created and raced.
		createRoom(p.midlet.mainCanvas, "房B");
		p.press("SOFT2");
		Phone.waitFor(() -> p.midlet.gameCanvas != null && p.midlet.gameCanvas.state == 6, 8000);
		Phone.pause(1000);
		assertEquals(8, p.midlet.network.state);
	}

	/** Moves the list's pointer to a room, paging forward as a player would. */
	private void pick(MainCanvas m, String room) {
		// Rooms come five per page: index at lies on page at/5+1, row at%5+1. Cursor 6 is 下一步, so
		// DOWN runs until it is reached and SOFT2 turns the page. Example: at=7 gives page 2, row
		// 3.
		int at = java.util.Arrays.asList(m.roomIds).indexOf(room);
		assertEquals(1, m.menuStage);
		for (int i = 0; i < 30 && m.menuStage < at / 5 + 1; i++)
			p.press(m.cursor == 6 ? "SOFT2" : "DOWN");
		for (int i = 0; i < 5 && m.cursor < at % 5 + 1; i++)
			p.press("DOWN");
		assertEquals(at % 5 + 1, m.cursor);
	}

	@Test
	public void roomListPagesJoinsAndRefusesAFullRoom() {
		SERVER.ads = false;
		// Seven open rooms plus one holding four players make at least eight rooms, more than one
		// page.
		for (int i = 0; i < 7; i++)
			Online.ask("create?rID=L" + i + "&pID=" + newPlayer("P" + i, i) + "&g=pr");
		Online.ask("create?rID=FULL&pID=" + newPlayer("满", 0) + "&g=pr");
		for (int i = 0; i < 3; i++)
			Online.ask("joinroom?rID=FULL&pID=" + newPlayer("满" + i, 0) + "&g=pr");
		MainCanvas m = login("张三");
		p.press("DOWN", "SOFT2");
		waitReply(m, 6, 12);
		assertTrue(m.roomCount >= 8);
		assertTrue(p.text().contains("所有的房间: " + m.roomCount));
		for (int i = 0; i < 5; i++)
			p.press("DOWN");
		p.text();
		// p.text() also fills p.ys with each string's y, so 下一步 must be drawn below row 5.
		assertTrue(p.ys.get("下一步") > p.ys.get("5: " + m.roomLabels[4]));
		p.press("SOFT2"); // 下一步
		assertEquals(2, m.menuStage);
		assertTrue(p.text().contains("|6: "));
		p.press("UP", "SOFT2"); // 返回 to page 1
		assertEquals(1, m.menuStage);

		pick(m, "FULL");
		p.press("SOFT2");
		waitReply(m, 12, 12);
		assertTrue(p.text().contains("游戏已经运行！"));
		p.press("SOFT2"); // lists again; back to the menu, then list from the first page
		waitReply(m, 6, 12);
		p.press("SOFT1");
		waitReply(m, 3, 12);
		p.press("DOWN", "SOFT2");
		waitReply(m, 6, 12);
		pick(m, "L3");
		p.press("SOFT2");
		waitReply(m, 7, 2);
		assertTrue(p.text().contains("1: P3|"));
		assertTrue(p.text().contains("2: 张三|"));
		p.press("SOFT1"); // back leaves the room
		waitReply(m, 3, 12);
		// After back, the count the listrooms reply gives for L3 is 1, so the phone left the room.
		assertEquals("1", Online.ask("listrooms?pID=x&set=0&g=pr")[2 * java.util.Arrays.asList(m.roomIds).indexOf("L3") + 1]);
	}

	@Test
	public void ranksShowRecordedWins() {
		SERVER.ads = false;
		// Two HTTP players race R1 to the end, so the total ranking lists one win for 王五 and the
		// weekly one lists this new phone at 0.
		String winner = newPlayer("王五", 2);
		String loser = newPlayer("赵六", 3);
		Online.ask("create?rID=R1&pID=" + winner + "&g=pr");
		Online.ask("joinroom?rID=R1&pID=" + loser + "&g=pr");
		Online.ask("startroom?rID=R1&pID=" + winner + "&g=pr");
		Online.ask("qgame?pID=" + winner + "&rID=R1&f=1&d=100&t=40&g=pr");
		Online.ask("qgame?pID=" + loser + "&rID=R1&f=1&d=100&t=50&g=pr");
		login("张三");
		p.press("DOWN", "DOWN", "SOFT2", "DOWN", "DOWN", "SOFT2"); // 排行榜 -> 总的前5名
		waitShown(". 王五 - 1|");
		p.press("SOFT1", "DOWN", "SOFT2"); // 本周周排名
		waitShown(". 张三 - 0");
	}

	@Test
	public void tournamentsListDetailAndRegister() {
		SERVER.ads = false;
		MainCanvas m = login("张三");
		p.press("DOWN", "DOWN", "DOWN", "SOFT2", "SOFT2"); // 竞赛查询 -> 当前竞赛
		waitShown("拼音赛跑周赛");
		p.press("SOFT1", "DOWN", "SOFT2"); // 即将来临的竞赛
		waitShown("1: 新春拼音大赛");
		p.press("DOWN", "SOFT2");
		waitShown("单人关卡计时赛"); // its detail
		// Registration needs each pair of entries to match: with different entries 下一步 stays on
		// stage 5 for the email or 6 for the password, and matching entries move on.
		p.press("SOFT1", "SOFT1", "DOWN", "DOWN", "SOFT2", "SOFT2"); // 注册 -> email
		assertEquals(5, m.menuStage);
		p.press("SOFT2");
		enter("a@b.cn");
		p.press("SOFT2");
		enter("x@b.cn");
		p.press("SOFT2"); // 下一步 with two different addresses stays
		assertEquals(5, m.menuStage);
		p.press("UP", "SOFT2");
		enter("a@b.cn");
		p.press("SOFT2");
		assertEquals(6, m.menuStage);
		p.press("SOFT2");
		enter("pw1");
		p.press("SOFT2");
		enter("pw2");
		p.press("SOFT2");
		assertEquals(6, m.menuStage);
		p.press("UP", "SOFT2");
		enter("pw1");
		p.press("SOFT2");
		waitShown("注册成功");
		assertEquals("pw1", SERVER.passwords.get("a@b.cn")); // sent in the form data, not the address

		String other = newPlayer("孙七", 1);
		// Another player registering the same address gets ie back.
		assertEquals("ie", Online.ask("tourn?s=r&pID=" + other + "&e=" + Online.esc("a@b.cn") + "&p=x&g=pr")[0]);
	}

	/** Fills the text box the current row opened, then moves to the next row. */
	private void enter(String text) {
		((TextBox) p.current()).setString(text);
		p.confirm("确定");
	}

	@Test
	public void registeredEmailIsRefused() {
		SERVER.ads = false;
		String other = newPlayer("周八", 1);
		Online.ask("tourn?s=r&pID=" + other + "&e=" + Online.esc("z@b.cn") + "&p=x&g=pr");
		login("张三");
		// The address is taken by another player first, so the phone's registration ends on the
		// already-exists message.
		p.press("DOWN", "DOWN", "DOWN", "SOFT2", "DOWN", "DOWN", "SOFT2", "SOFT2", "SOFT2");
		enter("z@b.cn");
		p.press("SOFT2");
		enter("z@b.cn");
		p.press("SOFT2", "SOFT2");
		enter("pw");
		p.press("SOFT2");
		enter("pw");
		p.press("SOFT2");
		waitShown("Email地址已存在");
	}

	@Test
	public void adAfterLoginReportsTheViewAndCanBeBrowsed() {
		// With ads on, login shows an ad Form; after 确定 the view is counted, so the next login
		// reply offers ad 2 in field 3.
		MainCanvas m = login("张三");
		Phone.waitFor(() -> p.current() instanceof Form, 5000);
		Form ad = (Form) p.current();
		assertTrue(ad.get(0) instanceof ImageItem);
		assertTrue(((StringItem) ad.get(1)).getText().startsWith("拼音赛跑合作伙伴广告"));
		p.command("确定");
		waitReply(m, 3, 12);
		// The view was reported: the next login offers the next ad.
		assertEquals("2", Online.ask("login?name=x&pID=" + m.account + "&aID=0&dAd=1&sW=176&sH=204&g=pr")[3]);

		p.press("DOWN", "DOWN", "DOWN", "DOWN", "SOFT2");
		Phone.waitFor(() -> p.current() instanceof GameMenuCanvas, 5000);
		MainCanvas again = Online.enter(p);
		p.press("SOFT2", "SOFT2");
		Phone.waitFor(() -> p.current() instanceof Form, 5000);
		// 浏览 moves to screenState 31, where SOFT2 ends the midlet.
		p.command("浏览");
		assertEquals(31, again.screenState);
		p.press("SOFT2");
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != p.midlet, 3000);
	}

	@Test
	public void firstPlaceUploadsTheTimeAndShowsItsRank() {
		GameCanvas gc = RaceTest.play(p);
		// A start 30 seconds back gives the upload a time; state 25 is the upload prompt, and the
		// rank arrives in an ad Form before state 10.
		gc.stageStartTime = System.currentTimeMillis() - 30000;
		RaceTest.playerWins(p, gc);
		Phone.waitFor(() -> gc.state == 25, 3000);
		p.press("SOFT2"); // 开启GPRS
		Phone.waitFor(() -> p.current() instanceof Form, 5000);
		Form ad = (Form) p.current();
		assertTrue(((StringItem) ad.get(0)).getText().contains("你的排名为第 1 名"));
		p.command("确定");
		Phone.waitFor(() -> gc.state == 10 && p.current() == gc, 5000);
		assertEquals(1, gc.rankNumber);
	}

	@Test
	public void firstPlaceUploadWithoutAnAdShowsTheRank() {
		GameCanvas gc = RaceTest.play(p);
		RaceTest.playerWins(p, gc);
		Phone.waitFor(() -> gc.state == 25, 3000);
		// With no ad in the fixed reply, its third field, 2, becomes rankNumber.
		Online.answering("1`1001`2", () -> {
			p.press("SOFT2"); // 开启GPRS
			Phone.waitFor(() -> gc.state == 10 && p.midlet.network.finished, 5000);
		});
		assertEquals(2, gc.rankNumber);
	}

	/** Wins stage 12, passes the upload prompt and the rankings, and lands on the GPRS prompt. */
	private MainCanvas gprsPromptAfterStageTwelve() {
		GameCanvas gc = RaceTest.play(p);
		gc.stage = 12;
		RaceTest.playerWins(p, gc);
		// The upload prompt (25) may come first and is declined with SOFT1 before the rankings and
		// the GPRS prompt.
		Phone.waitFor(() -> gc.state == 25 || gc.state == 10, 3000);
		if (gc.state == 25)
			p.press("SOFT1");
		p.press("SOFT2");
		Phone.waitFor(() -> gc.state == 5, 3000);
		p.press("SOFT2");
		return Online.opened(p);
	}

	@Test
	public void afterStageTwelveThePromotionIsShownAndItsCodeKept() throws Exception {
		MainCanvas m = gprsPromptAfterStageTwelve();
		assertTrue(p.text().contains("是否进行连接？ "));
		p.press("SOFT2");
		// On screenState 19 the code in promoResult[0] is shown as CODE:, and it is kept: a new
		// NetworkThread's loadPromotion builds promoPath from it.
		Phone.waitFor(() -> m.screenState == 19, 5000);
		String text = p.text();
		String code = p.midlet.network.promoResult[0];
		assertTrue(text, text.contains("CODE:" + code));
		p.press("DOWN");
		assertEquals(1, m.scrollOffset);
		p.press("SOFT1");
		assertTrue(p.current() instanceof GameMenuCanvas);

		NetworkThread again = new NetworkThread(p.midlet);
		again.loadPromotion();
		assertEquals("j2me/promotion.aspx?c=" + code, again.promoPath);
	}

	@Test
	public void promotionWordWiderThanALineIsShownWhole() {
		MainCanvas m = gprsPromptAfterStageTwelve();
		String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		Online.answering("7`" + word + " 拼音", () -> {
			p.press("SOFT2");
			Phone.waitFor(() -> m.screenState == 19 && !m.layoutDirty, 5000); // the paint has laid out the text
		});
		// The 52-letter word has no space to break at, yet all wrapped lines but the last must
		// join back to the whole text.
		assertEquals(word + " 拼音", String.join("", m.wrappedLines.subList(0, m.wrappedLines.size() - 1)));
	}

	@Test
	public void failedPromotionShowsItsError() {
		MainCanvas m = gprsPromptAfterStageTwelve();
		System.setProperty("http.proxyPort", "1");
		try {
			p.press("SOFT2");
			// screenState 20 is the promotion error screen.
			Phone.waitFor(() -> m.screenState == 20, 5000);
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(Online.SERVER.port()));
		}
		assertTrue(p.text().contains("与服务器连接发生错误"));
		p.press("SOFT1");
		assertTrue(p.current() instanceof GameMenuCanvas);
	}

	@Test
	public void clientRulesOnReplies() throws Exception {
		NetworkThread n = new NetworkThread(p.midlet);
		// Each of these one-field replies is invalid, as is null, while a reply led by 1 passes
		// even with empty fields; retryCount starts at 6.
		for (String bad : new String[] { "ioe", "iioe", "se", "cnfe", "false" })
			assertFalse(bad, n.isValid(new String[] { bad }));
		assertFalse(n.isValid(null));
		assertEquals(6, n.retryCount);
		assertTrue(n.isValid(Codec.split("1`x``", '`')));

		Method esc = NetworkThread.class.getDeclaredMethod("encodeUnicode", String.class);
		esc.setAccessible(true);
		// ASCII letters and digits stay; every other character becomes %5Cu plus four hex digits,
		// so 张 gives %5Cu5f20 and @ gives %5Cu0040, the same rule as Online.esc.
		assertEquals("ab9%5Cu5f20%5Cu0040%5Cu002e", esc.invoke(n, "ab9张@."));

		// An image sent without its length is still built.
		Online.answering("", () -> n.loadImage("http://ads.example/ad/1.png"));
		assertNotNull(n.promoImage);

		// A qgame reply with an attack stuns this player.
		p.midlet.gameCanvas = new GameCanvas(p.midlet);
		// A fresh GameCanvas gives handleResponse a canvas to stun and to move to state 8.
		GameData g = n.gameState;
		g.playerCount = 2;
		g.selfIndex = 0;
		g.playerNames = new String[] { "甲", "乙", "", "" };
		Method handle = NetworkThread.class.getDeclaredMethod("handleResponse", String[].class);
		handle.setAccessible(true);
		// From this reply slot 1's position becomes 100, 乙 ranks first, and one attack is queued
		// with character 7 and 3 stun seconds.
		handle.invoke(n, (Object) Codec.split("1`甲`10`5`乙`100`9```0```0`1`1`乙`7`3", '`'));
		assertEquals(100, g.positions[1]);
		assertEquals("乙", g.rankingNames[0]);
		assertEquals(1, g.attackCount);
		assertEquals(3, g.stunSeconds[0]);
		assertEquals(7, g.attackerCharacters[0]);
		assertTrue(p.midlet.gameCanvas.stunned);

		// The race-over reply gives the finishing order and ends the race.
		handle.invoke(n, (Object) Codec.split("0`1`乙`0`甲", '`'));
		assertTrue(g.resultReady && g.over);
		assertEquals("甲", g.rankingNames[1]);
		assertEquals(1, g.rankingCount);
		assertEquals(8, p.midlet.gameCanvas.state);
	}
}
