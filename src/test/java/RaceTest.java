import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The single-player race, from 单人模式 behind a verified purchase, and the rules it rests on. */
public class RaceTest {
	private static final String KEYS = "abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9";

	static Phone paidPhone() {
		Phone p = Phone.start();
		handinfo.auth.client.a.answerForTest(0);
		p.midlet.authenticate();
		handinfo.auth.client.a.answerForTest(null);
		p.midlet.showMenuCanvas();
		Phone.pause(100);
		return p;
	}

	/** Character select, name, stage intro and loading, up to play. */
	static GameCanvas play(Phone p) {
		p.press("SOFT2");
		Phone.waitFor(() -> p.midlet.gameCanvas != null && p.midlet.gameCanvas.state == 1, 3000);
		GameCanvas gc = p.midlet.gameCanvas;
		p.press("RIGHT");
		assertEquals(1, gc.characterIndex);
		p.press("LEFT", "LEFT");
		assertEquals(11, gc.characterIndex);
		p.press("SOFT2");
		assertEquals(3, gc.state);
		p.press("SOFT1");
		assertEquals(1, gc.state);
		p.press("SOFT2", "SOFT2");
		assertTrue(p.current() instanceof TextBox);
		p.confirm("确定"); // an empty name is ignored
		assertTrue(p.current() instanceof TextBox);
		((TextBox) p.current()).setString("李四");
		p.command("确定");
		Phone.waitFor(() -> gc.state == 6 && gc.wordHistory.size() > 0, 5000);
		assertEquals("李四", gc.saveText);
		assertEquals(398, gc.loader.progress);
		return gc;
	}

	static String syllableOf(LoadTask loader, String ch) {
		for (Enumeration e = loader.firstData.keys(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			if (((String) loader.firstData.get(s)).indexOf(ch) >= 0)
				return s;
		}
		throw new AssertionError(ch);
	}

	/** Types a character as a player would: its letters' keys, * to its spelling, arrows to it. */
	static void type(Phone p, GameCanvas gc, String ch) {
		String syllable = syllableOf(gc.loader, ch);
		spell(p, gc, syllable);
		int at = gc.candidateValues.elementAt(gc.rowIndex).toString().indexOf(ch);
		while (gc.charIndex < at)
			p.press("RIGHT");
		p.press("SOFT2");
	}

	/** Presses the keys of a syllable's letters, then * until that spelling is chosen. */
	static void spell(Phone p, GameCanvas gc, String syllable) {
		for (char c : syllable.toCharArray())
			p.press(digit(c));
		for (int i = 0; i < 40 && !gc.candidates.elementAt(gc.rowIndex).equals(syllable); i++)
			p.press("ASTERISK");
	}

	static String digit(char c) {
		int i = KEYS.indexOf(c);
		while (!Character.isDigit(KEYS.charAt(i)))
			i++;
		return String.valueOf(KEYS.charAt(i));
	}

	@Test
	public void selectNameAndPlayAHit() throws Exception {
		Phone p = paidPhone();
		GameMenuCanvas menu = p.midlet.menuCanvas;
		GameCanvas gc = play(p);
		// The menu's worker stops once the game has started.
		java.lang.reflect.Field worker = GameMenuCanvas.class.getDeclaredField("worker");
		worker.setAccessible(true);
		Thread t = (Thread) worker.get(menu);
		Phone.waitFor(() -> !t.isAlive(), 3000);
		String target = gc.wordHistory.elementAt(0).toString();
		type(p, gc, target);
		Phone.waitFor(() -> gc.playerScore == 5, 3000);
		Phone.waitFor(() -> !gc.wordHistory.contains(target), 3000);
	}

	@Test
	public void keysBuildStepBackAndMissWithoutScoring() {
		Phone p = paidPhone();
		GameCanvas gc = play(p);
		p.press("9", "4");
		assertTrue(gc.candidates.contains("zh"));
		assertEquals(2, gc.stackDepth);
		p.press("SOFT1");
		assertEquals(1, gc.stackDepth);
		assertTrue(gc.candidates.contains("z"));
		gc.wordHistory.removeAllElements();
		gc.wordHistory.addElement("中");
		gc.wordHistory.addElement("国");
		p.press("SOFT1");
		spell(p, gc, "hao");
		assertEquals("hao", gc.candidates.elementAt(gc.rowIndex));
		p.press("SOFT2"); // 好 is not in the row
		Phone.pause(300);
		assertEquals(0, gc.playerScore);
		assertEquals(0, gc.stackDepth);
	}

	@Test
	public void winRecordsTheTimeAndGoesOnToTheNextStage() {
		Phone p = paidPhone();
		GameCanvas gc = play(p);
		gc.stageStartTime = System.currentTimeMillis() - 42000;
		playerWins(p, gc);
		Phone.waitFor(() -> gc.state == 25, 3000); // a first place asks to upload
		p.press("SOFT1");
		assertEquals(10, gc.state);
		assertEquals(1, gc.rank);
		String[] scores = gc.loadDefaultScores();
		assertTrue(gc.elapsedSeconds >= 42);
		assertEquals(String.valueOf(gc.elapsedSeconds), scores[0]);
		assertEquals("李四", scores[1]);
		p.press("SOFT2");
		Phone.waitFor(() -> gc.state == 6, 5000);
		assertEquals(2, gc.stage);
		assertEquals(1, gc.theme);
		assertEquals(4, gc.stepValue);
	}

	/** The player's own hit takes it past the end: from the end of the bar, which no paint clamps. */
	static void playerWins(Phone p, GameCanvas gc) {
		gc.playerScore = 110;
		type(p, gc, gc.wordHistory.elementAt(0).toString());
	}

	/**
	 * The computer's own next move takes it past the end: from the pause menu, where the game
	 * thread leaves the race alone, its position is set to the end of the bar (which no paint
	 * clamps) and its draws to ones that always move it, then play goes on.
	 */
	static void computerWins(Phone p, GameCanvas gc) {
		for (int i = 0; i < 20 && gc.state != 7; i++)
			p.press("SOFT1"); // the menu opens only once the history is drawn
		assertEquals(7, gc.state);
		gc.opponentScore = 110;
		Phone.setStatic(Codec.class, "random", new Random() {
			public int nextInt() { // Codec.random(1, 100) gives 99, other ranges still vary
				return 2 * (99 * super.nextInt(10000) + 98);
			}
		});
		try {
			p.press("SOFT1"); // 返回
			Phone.waitFor(() -> gc.state == 8, 8000); // its turn comes within 4.75 s
		} finally {
			Phone.setStatic(Codec.class, "random", new Random());
		}
	}

	@Test
	public void opponentReachingTheEndLosesAndRetryRestartsTheStage() {
		Phone p = paidPhone();
		GameCanvas gc = play(p);
		computerWins(p, gc);
		assertFalse(gc.won);
		p.press("SOFT2");
		Phone.waitFor(() -> gc.state == 6, 5000);
		assertEquals(0, gc.opponentScore);
		assertEquals(1, gc.stage);
		computerWins(p, gc); // then the rankings from a loss
		p.press("SOFT1");
		Phone.waitFor(() -> gc.state == 5, 3000);
	}

	@Test
	public void eightSealedCellsLose() {
		Phone p = paidPhone();
		GameCanvas gc = play(p);
		gc.progress = 24;
		Phone.waitFor(() -> gc.state == 8, 3000);
	}

	@Test
	public void sealedCellsDoNotScore() {
		Phone p = paidPhone();
		GameCanvas gc = play(p);
		gc.stopped = true;
		Phone.pause(100);
		gc.wordHistory = new Vector();
		for (String s : new String[] { "一", "二", "三" })
			gc.wordHistory.addElement(s);
		gc.progress = 3; // cell 0 sealed
		gc.playerScore = 0;
		assertFalse(gc.checkAnswer("一"));
		assertEquals(0, gc.playerScore);
		assertTrue(gc.checkAnswer("二"));
		assertEquals(5, gc.playerScore);
	}

	@Test
	public void rankingPlacesFirstSecondAndThird() throws Exception {
		Phone p = paidPhone();
		GameCanvas gc = new GameCanvas(p.midlet);
		gc.loadDefaultScores(); // an empty store: three "0"/"无" places per stage
		gc.recordSlots = new Vector();
		Method rank = GameCanvas.class.getDeclaredMethod("updateRanking");
		rank.setAccessible(true);
		int[] times = { 50, 40, 45, 60, 48 };
		String[] names = { "A", "B", "C", "D", "E" };
		for (int i = 0; i < times.length; i++) {
			gc.elapsedSeconds = times[i];
			gc.rank = 0;
			rank.invoke(gc);
			gc.saveRecords(names[i]);
		}
		assertArrayEquals(new String[] { "40", "B", "45", "C", "48", "E" }, gc.loadScores());
	}

	@Test
	public void saveAndContinueRestoresTheStage() {
		Phone p = paidPhone();
		GameCanvas gc = play(p);
		gc.playerScore = 35;
		gc.stageStartTime -= 20000;
		Phone.pause(200);
		Vector history = (Vector) gc.wordHistory.clone();
		p.press("SOFT1"); // pause menu
		assertEquals(7, gc.state);
		p.press("DOWN", "SOFT2"); // 保存游戏
		Phone.waitFor(() -> p.current() instanceof GameMenuCanvas, 3000);
		assertTrue(p.text().contains("继续游戏"));
		p.press("SOFT2");
		Phone.waitFor(() -> p.midlet.gameCanvas != null && p.midlet.gameCanvas.state == 6, 5000);
		GameCanvas resumed = p.midlet.gameCanvas;
		assertNotSame(gc, resumed);
		assertEquals(35, resumed.playerScore);
		assertEquals(11, resumed.characterIndex);
		assertEquals("李四", resumed.saveText);
		assertEquals(history, new Vector(resumed.wordHistory.subList(0, history.size())));
		assertTrue(resumed.elapsedSeconds >= 20);
	}

	@Test
	public void leavingDuringPlaySaves() {
		Phone p = paidPhone();
		play(p);
		assertFalse(p.midlet.loadSaveFlag());
		p.midlet.destroyApp(true);
		assertTrue(p.midlet.loadSaveFlag());
	}

	@Test
	public void menuRankingsShowRecordedNamesAndTimes() {
		Phone p = paidPhone();
		GameCanvas gc = new GameCanvas(p.midlet);
		gc.loadDefaultScores();
		gc.recordSlots = new Vector();
		gc.recordSlots.addElement("1");
		gc.recordSlots.addElement("75");
		gc.saveRecords("王五");
		for (int i = 0; i < 5; i++)
			p.press("RIGHT");
		p.press("SOFT2");
		Phone.waitFor(() -> p.midlet.menuCanvas.state == 4, 3000);
		assertTrue(p.text().contains("|1|01:15|王五|"));
	}

	@Test
	public void lookupFindsEveryPrefixAndLoadingEndsAt398() {
		LoadTask t = new LoadTask();
		t.loadFirstPart();
		assertTrue(t.progress < 398);
		t.loadSecondPart();
		assertEquals(398, t.progress);
		for (String s : new String[] { "z", "zh", "zho", "zhon", "zhong" })
			assertTrue(s, t.lookup(s).indexOf('中') >= 0);
		assertEquals("", t.lookup("zz"));
		assertTrue(t.lookup("lv").indexOf('绿') >= 0);
		java.util.Set<String> seen = new java.util.HashSet<>();
		for (int i = 0; i < 200; i++) {
			String c = t.randomCharacter();
			assertNotEquals("0", c);
			assertTrue(t.lookup(syllableOf(t, c)).contains(c));
			seen.add(c);
		}
		assertTrue(seen.size() > 50);
	}
}
