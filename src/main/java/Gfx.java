import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Drawing, image and bitmap-font helpers, the text layout of the Scroller, JAD text decoding and
 * the one-record RMS stores.
 *
 * drawImage/drawString flags (not MIDP anchors): 0 top-left at (x, y); bit 1 centres
 * horizontally, bit 2 vertically, on the screen, or about (x, y) when bit 4 is set too; bit 128
 * makes drawString use the Graphics' system font and colour instead of the bitmap font.
 *
 * A bitmap font is a PNG of one row of 95 equal-width cells for the characters 32 to 126; the
 * glyph height is the image height. Other characters draw nothing but advance one cell.
 */
final class Gfx {
	private static Canvas canvas;
	private static Vector fonts = new Vector();
	private static Image glyphs;
	private static boolean bitmap;
	static boolean bold;

	static void init(Canvas c) {
		canvas = c;
	}

	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] loadBytes(String path) {
		try {
			InputStream in = ResourceLoader.open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** pal holds from-R,G,B, to-R,G,B sextets of sign-extended bytes; other pixels stay. */
	static Image loadPaletteImage(String path, short[] pal) {
		Image img = loadImage(path);
		int w = img.getWidth();
		int h = img.getHeight();
		int[] pixels = new int[w * h];
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			for (int j = 0; j < pal.length; j += 6) {
				if ((pixels[i] & 0xFFFFFF) == rgb(pal, j)) {
					pixels[i] = pixels[i] & 0xFF000000 | rgb(pal, j + 3);
					break;
				}
			}
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	private static int rgb(short[] pal, int i) {
		return (pal[i] & 0xFF) << 16 | (pal[i + 1] & 0xFF) << 8 | pal[i + 2] & 0xFF;
	}

	static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	static void setColor(Graphics g, int r, int gr, int b) {
		g.setColor(r, gr, b);
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static void fillRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah) {
		g.fillRoundRect(x, y, w, h, aw, ah);
	}

	private static int align(int p, int size, int screen, int flags, int bit) {
		if ((flags & bit) == 0) {
			return p;
		}
		return (flags & 4) != 0 ? p - size / 2 : (screen - size) / 2;
	}

	static void drawImage(Graphics g, Image img, int x, int y, int flags) {
		g.drawImage(img, align(x, img.getWidth(), canvas.getWidth(), flags, 1),
				align(y, img.getHeight(), canvas.getHeight(), flags, 2), Graphics.TOP | Graphics.LEFT);
	}

	static void drawString(Graphics g, String s, int x, int y, int flags) {
		Font f = g.getFont();
		boolean system = !bitmap || (flags & 128) != 0;
		x = align(x, system ? f.stringWidth(s) : stringWidth(f, s), canvas.getWidth(), flags, 1);
		y = align(y, system ? f.getHeight() : fontHeight(f), canvas.getHeight(), flags, 2);
		if (system) {
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int cell = glyphs.getWidth() / 95;
		for (int i = 0; i < s.length(); i++, x += cell) {
			int c = s.charAt(i) - 32;
			if (c >= 0 && c < 95) {
				g.drawRegion(glyphs, c * cell, 0, cell, glyphs.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
				if (bold) {
					g.drawRegion(glyphs, c * cell, 0, cell, glyphs.getHeight(), Sprite.TRANS_NONE, x + 1, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	static void drawChar(Graphics g, char c, int x, int y, int flags) {
		drawString(g, String.valueOf(c), x, y, flags);
	}

	static Font createFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	static Font getFont(Graphics g) {
		return g.getFont();
	}

	static void setFont(Graphics g, Font f) {
		g.setFont(f);
	}

	/** The metrics are those of the bitmap font while it is active. */
	static int fontHeight(Font f) {
		return bitmap ? glyphs.getHeight() : f.getHeight();
	}

	static int stringWidth(Font f, String s) {
		return bitmap ? s.length() * (glyphs.getWidth() / 95) : f.stringWidth(s);
	}

	static int charWidth(Font f, char c) {
		return bitmap ? glyphs.getWidth() / 95 : f.charWidth(c);
	}

	static void prepareText() {
	}

	/** Returns a handle for setFont(int). */
	static int loadFont(String path) {
		fonts.addElement(loadImage(path));
		return fonts.size() - 1;
	}

	static void setFont(int font) {
		glyphs = (Image) fonts.elementAt(font);
	}

	static void loadBitmapFont(String path) {
		glyphs = loadImage(path);
	}

	static void setBitmapFont(boolean on) {
		bitmap = on;
	}

	static void setBold(boolean on) {
		bold = on;
	}

	static void layoutText(Scroller s, int w, int h) {
		s.setBounds(0, 0, w, h, 0);
	}

	/** Un-escapes JAD text: backslash-n becomes a line break. Null stays null. */
	static String decodeText(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\\' && s.startsWith("n", i + 1)) {
				b.append('\n');
				i++;
			} else {
				b.append(s.charAt(i));
			}
		}
		return b.toString();
	}

	/** The first record of the store, or null when there is none. */
	static byte[] readRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	static void writeRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}
}
