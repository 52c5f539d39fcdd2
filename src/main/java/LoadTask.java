import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The pinyin table of one stage. /pinyin.txt holds one line per toneless syllable ("v" for u
 * umlaut): the syllable, a space, then its characters. loadFirstPart reads it into firstData;
 * loadSecondPart adds secondData, which maps every spelling that only begins a syllable ("zh",
 * "zho") to the characters of all syllables it begins, so each key press on the way to a syllable
 * still finds characters.
 */
public final class LoadTask {
	/** Loading is done when progress reaches this value. */
	private static final int DONE = 398;
	public int progress = 0;
	public Hashtable firstData = new Hashtable();
	public Hashtable secondData = new Hashtable();
	private final StringBuffer pool = new StringBuffer();

	public final void loadFirstPart() {
		try {
			InputStream in = getClass().getResourceAsStream("/pinyin.txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int ch;
			while ((ch = reader.read()) != -1) {
				if (ch != '\n') {
					line.append((char) ch);
					continue;
				}
				addLine(line.toString());
				line.setLength(0);
			}
			addLine(line.toString());
			reader.close();
		} catch (Exception e) {
		}
		progress = DONE / 2;
	}

	private void addLine(String line) {
		int space = line.indexOf(' ');
		if (space <= 0)
			return;
		String chars = line.substring(space + 1).trim();
		firstData.put(line.substring(0, space), chars);
		pool.append(chars);
	}

	public final void loadSecondPart() {
		try {
			for (Enumeration e = firstData.keys(); e.hasMoreElements();) {
				String syllable = (String) e.nextElement();
				for (int n = 1; n < syllable.length(); n++) {
					String prefix = syllable.substring(0, n);
					if (firstData.containsKey(prefix))
						continue;
					String known = (String) secondData.get(prefix);
					secondData.put(prefix, (known == null ? "" : known) + firstData.get(syllable));
				}
			}
		} catch (Exception e) {
		}
		progress = DONE;
	}

	/** The characters for a spelling, or "" when no syllable has it. */
	public final String lookup(String spelling) {
		Object chars = firstData.get(spelling);
		if (chars == null && secondData != null)
			chars = secondData.get(spelling);
		return chars == null ? "" : (String) chars;
	}

	/** Any character of the table; each one is typed under its own syllable. */
	public final String randomCharacter() {
		int i = Codec.random(0, pool.length());
		return String.valueOf(pool.charAt(i));
	}
}
