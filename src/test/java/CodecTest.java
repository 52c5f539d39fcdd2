/*
 * Checks Codec directly: UTF-8 round trips, split keeping empty fields, random bounds, and the
 * activation record that only a paid verification writes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under every job: record text, reply splitting, random ranges and the purchase gate. */
public class CodecTest {
	@Test
	public void textRoundTripsThroughRecordBytes() {
		String s = "张三 abc 1";
		byte[] b = Codec.encode(s);
		assertEquals(s, Codec.decode(b, 0, b.length));
		// Offset 1 with length 2 of "x12y" decodes only the two middle bytes.
		assertEquals("12", Codec.decode("x12y".getBytes(), 1, 2));
	}

	@Test
	public void splitKeepsEmptyFields() {
		assertArrayEquals(new String[] { "a", "", "b", "" }, Codec.split("a``b`", '`'));
		assertArrayEquals(new String[] { "ioe" }, Codec.split("ioe", '`'));
		assertArrayEquals(new String[] { "" }, Codec.split("", '`'));
	}

	@Test
	public void randomStaysInItsRange() {
		boolean[] seen = new boolean[12];
		// 2000 draws over 12 values leave a value unseen with vanishing odds, so every slot of
		// seen must end true.
		for (int i = 0; i < 2000; i++)
			seen[Codec.random(0, 12)] = true;
		for (boolean b : seen)
			assertTrue(b);
		for (int i = 0; i < 200; i++) {
			int r = Codec.random(1, 100);
			assertTrue(r >= 1 && r < 100);
		}
	}

	@Test
	public void purchaseGateOpensOnlyAfterAPaidVerification() {
		Phone p = Phone.start();
		assertFalse(Codec.isActivated());
		assertTrue(Codec.needsPurchase());
		p.midlet.playerName = "1234";
		p.midlet.authenticate();
		assertFalse(Codec.isActivated());
		// Only after answerForTest(0) does a second authenticate make isActivated true; the
		// finally sets the answer back to null so later tests start unpaid.
		handinfo.auth.client.a.answerForTest(0);
		try {
			p.midlet.authenticate();
		} finally {
			handinfo.auth.client.a.answerForTest(null);
		}
		assertTrue(Codec.isActivated());
		assertFalse(Codec.needsPurchase());
	}
}
