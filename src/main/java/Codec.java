import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers shared by every screen: record-store text (UTF-8), reply splitting, random
 * numbers, sprite cutting and the purchase mark.
 */
public final class Codec {
	private static final String ACTIVATION_STORE = "Activation";
	private static Random random = new Random();
	private static boolean ready = false;

	private Codec() {
	}

	public static byte[] encode(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			return s.getBytes();
		}
	}

	public static String decode(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8");
		} catch (IOException e) {
			return new String(data, offset, length);
		}
	}

	/**
	 * Splits on sep and keeps every field, empty ones included: "a``b`" gives "a", "", "b", "".
	 */
	public static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		int i;
		while ((i = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	/** A number from lo (included) to hi (excluded). */
	public static int random(int lo, int hi) {
		return lo + (random.nextInt() >>> 1) % (hi - lo);
	}

	public static Image loadImagePart(String path, int x, int y, int w, int h) {
		try {
			return Image.createImage(Image.createImage(path), x, y, w, h, Sprite.TRANS_NONE);
		} catch (IOException e) {
			return null;
		}
	}

	/** True once this phone has verified a purchase code. */
	public static boolean isActivated() {
		try {
			RecordStore rs = RecordStore.openRecordStore(ACTIVATION_STORE, true);
			boolean activated = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return activated;
		} catch (Exception e) {
			return false;
		}
	}

	/** Marks the purchase as verified; called only after the billing client answered 0. */
	public static void reset() {
		try {
			RecordStore rs = RecordStore.openRecordStore(ACTIVATION_STORE, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(encode("1"), 0, 1);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static boolean needsPurchase() {
		return !isActivated();
	}

	/** One-time set-up before a networked race: a fresh random source for the race. */
	public static void init() {
		random = new Random(System.currentTimeMillis());
		ready = true;
	}

	public static boolean isReady() {
		return ready;
	}
}
