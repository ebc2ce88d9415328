import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The text table. The file is UTF-8: the first line holds the language ids separated by TAB,
 * each further non-empty line is a key, TAB, and the text for each language, TAB-separated, with
 * backslash-n for a line break. The first language is active after loading.
 */
final class Strings {
	private static Vector languages = new Vector();
	private static Hashtable texts = new Hashtable();
	private static int language;

	Strings(String path) {
		try {
			Vector lines = split(new String(Gfx.loadBytes(path), "UTF-8"), '\n');
			languages = split((String) lines.elementAt(0), '\t');
			for (int i = 1; i < lines.size(); i++) {
				Vector fields = split((String) lines.elementAt(i), '\t');
				if (fields.size() > 1) {
					String[] values = new String[fields.size() - 1];
					for (int j = 0; j < values.length; j++) {
						values[j] = Gfx.decodeText((String) fields.elementAt(j + 1));
					}
					texts.put(fields.elementAt(0), values);
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
	}

	private static Vector split(String s, char c) {
		Vector v = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(c, start)) >= 0) {
			v.addElement(s.substring(start, end));
			start = end + 1;
		}
		v.addElement(s.substring(start));
		return v;
	}

	/** A missing key yields the key itself. */
	static String get(String key) {
		String[] values = (String[]) texts.get(key);
		return values == null ? key : values[language];
	}

	static int count() {
		return languages.size();
	}

	static Vector list() {
		return languages;
	}

	static void select(String id) {
		language = languages.indexOf(id);
	}
}
