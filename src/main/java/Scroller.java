import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text box. The text is word-wrapped to the box with the current Gfx font when the
 * bounds are set; "\n" breaks a line and "%b" toggles bold. scrollLine is the first visible line.
 */
final class Scroller {
	int scrollLine;
	int contentHeight;
	int viewHeight;
	private StringBuffer text = new StringBuffer();
	private Vector lines = new Vector();
	private int left;
	private int top;
	private int rows;

	void reset() {
		text.setLength(0);
		lines.removeAllElements();
		scrollLine = 0;
	}

	void addText(String s) {
		text.append(s);
	}

	/** Right and bottom are coordinates; the fifth argument is 0 at every call and unused. */
	void setBounds(int left, int top, int right, int bottom, int unused) {
		this.left = left;
		this.top = top;
		Font f = Font.getDefaultFont();
		int lineHeight = Gfx.fontHeight(f);
		lines.removeAllElements();
		String s = text.toString();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			// greedy word wrap of one paragraph; a word wider than the box stays on its own line
			String line = "";
			int wordStart = start;
			while (wordStart <= end) {
				int wordEnd = s.indexOf(' ', wordStart);
				if (wordEnd < 0 || wordEnd > end) {
					wordEnd = end;
				}
				String word = s.substring(wordStart, wordEnd);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() == 0 || width(f, joined) <= right - left) {
					line = joined;
				} else {
					lines.addElement(line);
					line = word;
				}
				wordStart = wordEnd + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		contentHeight = lines.size() * lineHeight;
		viewHeight = bottom - top;
		rows = viewHeight / lineHeight;
	}

	/** Width of a line without its "%b" marks. */
	private static int width(Font f, String s) {
		int w = 0;
		int start = 0;
		int end;
		while ((end = s.indexOf("%b", start)) >= 0) {
			w += Gfx.stringWidth(f, s.substring(start, end));
			start = end + 2;
		}
		return w + Gfx.stringWidth(f, s.substring(start));
	}

	/** Draws the visible lines; the two flags are accepted as the callers pass them and unused. */
	void drawText(Graphics g, boolean unused1, boolean unused2) {
		Font f = Font.getDefaultFont();
		int lineHeight = Gfx.fontHeight(f);
		boolean outer = Gfx.bold;
		boolean bold = outer;
		for (int i = 0; i < lines.size() && i < scrollLine + rows; i++) {
			String line = (String) lines.elementAt(i);
			int x = left;
			int start = 0;
			int end;
			do {
				end = line.indexOf("%b", start);
				String part = line.substring(start, end < 0 ? line.length() : end);
				if (i >= scrollLine) {
					Gfx.setBold(bold);
					Gfx.drawString(g, part, x, top + (i - scrollLine) * lineHeight, 0);
				}
				x += Gfx.stringWidth(f, part);
				if (end >= 0) {
					bold = !bold;
				}
				start = end + 2;
			} while (end >= 0);
		}
		Gfx.setBold(outer);
	}

	void scroll(int d) {
		scrollLine = Math.max(0, Math.min(scrollLine + d, lines.size() - rows));
	}

	void pageUp() {
		scroll(-rows);
	}

	void pageDown() {
		scroll(rows);
	}

	boolean isAtEnd() {
		return scrollLine + rows >= lines.size();
	}
}
