/*
 * Draws and measures text with a bitmap font whose glyphs sit side by side in one strip image,
 * with a companion .dat file of metrics read in load. drawText and measureText use the same
 * advance rules, so offsets computed from measureText match what is drawn. Both fall back to the
 * device default font when the text has characters outside a small digit-and-symbol set, unless
 * fallbackFont or GameState.showHints is set. load must run before drawText, measureText or
 * getLineHeight, which read glyphImages[0]. A static helper also compares a platform property
 * against a decoded list and records a signed value in a Hashtable.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {

	public static int colorLight = 0xF3B011;

	public static int colorBlack = 0;

	public static int colorShadow = 0x3A1F02;

	public static int colorGold = 0xFFF000;

	public static int colorBrown = 0x533D19;

	public static int colorSand = 0xAC9452;

	public static int colorWhite = 0xffffff;

	public static int colorDarkBrown = 0x201803;

	public boolean fallbackFont = false;

	public int textColor = 0;

	public int outlineColor = 0xffffff;

	/**
	 * Left edge of each glyph in its page's strip image, with one extra entry for the end
	 * position, built as a running sum of the advances.
	 */
	private int[][] glyphX;

	private Image[] glyphImages;

	private byte[][] glyphAdvance;

	private String[] glyphChars;

	public int charSpacing = 0;

	/**
	 * Counts only pages whose metrics were read in full; the lookup loops scan just these pages,
	 * so a page that failed to load is never drawn from.
	 */
	private int pageCount = 0;

	private int spaceWidth = 2;

	public int baseline = 2;

	/**
	 * The arrays are sized for a single page, so only font_0 is read. The .dat layout is glyph
	 * count, char spacing, space width and baseline, then a UTF string and a signed advance byte
	 * for each glyph. Failures are swallowed: if the image fails, glyphChars stays null and
	 * pageCount is not raised; if parsing fails midway, the page keeps its partial chars but is
	 * not counted.
	 */
	public final void load(String baseName, boolean asOutline) {
		pageCount = 0;
		glyphChars = new String[1];
		glyphImages = new Image[1];
		glyphX = new int[glyphImages.length][];
		glyphAdvance = new byte[glyphImages.length][];

		for (int page = 0; page < glyphImages.length; ++page) {
			try {
				glyphImages[page] = Image.createImage(baseName + "font_" + page + ".png");
				StringBuffer charsBuf = new StringBuffer();
				DataInputStream dis = new DataInputStream(ResourceLoader.getResourceStream(baseName + "font_" + page + ".dat"));
				try {
					int count = dis.readByte() & 0xff;
					charSpacing = dis.readByte();
					spaceWidth = dis.readByte() & 0xff;
					baseline = dis.readByte();
					glyphX[page] = new int[count + 1];
					glyphAdvance[page] = new byte[count + 1];
					int idx = 0;
					while (idx < count) {
						charsBuf.append(dis.readUTF());
						glyphAdvance[page][idx] = dis.readByte();
						// Running sum: advances 5 and 7 give left edges 0, 5 and 12.
						glyphX[page][idx + 1] = glyphX[page][idx] + glyphAdvance[page][idx];
						++idx;
					}
					dis.close();
					++pageCount;
				} catch (Exception ex) {
				}
				glyphChars[page] = charsBuf.toString();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * True when every character is in the allowed set, e.g. "12/30" passes but "Score" fails; an
	 * empty string passes.
	 */
	private static boolean isNumericText(String str) {
		String allowed = "0123456789K/[]$:X+ ";
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			if (allowed.indexOf(str.charAt(i)) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Align bits follow the MIDP Graphics anchors: 1 horizontal centre, 8 right, 2 vertical
	 * centre, 32 bottom, 64 baseline; with none of them the point is the top-left corner.
	 */
	public final void drawText(String input, int x, int y, int align) {
		boolean useCustom = true;
		if (!fallbackFont && !GameState.showHints) {
			useCustom = isNumericText(input);
		}
		Graphics graphics = GameState.getGraphics2();
		if (!useCustom) {
			try {
				int h = Font.getDefaultFont().getHeight();
				if ((align & 1) == 1) {
					x -= measureText(input) >> 1;
				}
				if ((align & 8) == 8) {
					x -= measureText(input);
				}
				if ((align & 64) == 64) {
					y -= h >> 1;
				}
				if ((align & 32) == 32) {
					y -= h;
				}
				if ((align & 2) == 2) {
					y -= h >> 1;
				}
				// Drawing the string in outlineColor at the four one-pixel offsets, then in
				// textColor on top, gives a one-pixel outline.
				graphics.setColor(outlineColor);
				graphics.drawString(input, x - 1, y, 20);
				graphics.drawString(input, x, y - 1, 20);
				graphics.drawString(input, x + 1, y, 20);
				graphics.drawString(input, x, y + 1, 20);
				graphics.setColor(textColor);
				graphics.drawString(input, x, y, 20);
			} catch (Exception ignore) {
			}
			return;
		}

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();

		if ((align & 1) == 1) {
			x -= measureText(input) >> 1;
		}
		if ((align & 2) == 2) {
			y -= getLineHeight() >> 1;
		}
		if ((align & 8) == 8) {
			x -= measureText(input);
		}
		if ((align & 64) == 64) {
			y -= getLineHeight() - baseline;
		}
		if ((align & 32) == 32) {
			y -= getLineHeight();
		}

		int i = x;
		int pos = 0;

		for (int idx = 0; idx < input.length(); ++idx) {
			// Spaces and '|' advance by spaceWidth only, without charSpacing; a character found in
			// no page is skipped and adds no width, and measureText does the same.
			if (input.charAt(idx) == ' ' || input.charAt(idx) == '|') {
				i += spaceWidth;
			} else {
				for (pos = 0; pos < pageCount; ++pos) {
					int index = glyphChars[pos].indexOf(input.charAt(idx));
					if (index != -1) {
						int height = glyphImages[pos].getHeight();
						// Copies the glyph's slice of the strip, starting at its left edge and as
						// wide as its advance, at full image height.
						graphics.drawRegion(glyphImages[pos], glyphX[pos][index], 0, glyphAdvance[pos][index], height, 0, i, y, 0);
						i += glyphAdvance[pos][index] + charSpacing;
						break;
					}
				}
			}
		}
	}

	public final int getLineHeight() {
		if (!fallbackFont && !GameState.showHints) {
			// When default-font text may be mixed in, the line is as tall as the taller of the two
			// fonts.
			return Math.max(javax.microedition.lcdui.Font.getDefaultFont().getHeight(), glyphImages[0].getHeight());
		}
		return glyphImages[0].getHeight();
	}

	public final int measureText(String input) {
		boolean useFont = true;
		if (!fallbackFont && !GameState.showHints) {
			useFont = isNumericText(input);
		}
		if (!useFont) {
			return Font.getDefaultFont().stringWidth(input);
		}

		int width = 0;
		int idx = 0;
		while (true) {
			if (idx >= input.length()) {
				break;
			}
			if (input.charAt(idx) == ' ' || input.charAt(idx) == '|') {
				width += spaceWidth;
			} else {
				for (int i = 0; i < pageCount; i++) {
					int pos = glyphChars[i].indexOf(input.charAt(idx));
					if (pos != -1) {
						width += glyphAdvance[i][pos] + charSpacing;
						break;
					}
				}
			}
			idx++;
		}
		return width;
	}

	static int validateAppProperty(MIDlet midlet, Hashtable state, String key, int current) {
		// The value is the magnitude of a random id, capped at a quarter of GameState.timeoutMs.
		int random = Math.min(Math.abs(PlayersScreen.randomId()), GameState.timeoutMs >> 2);
		try {
			String platform = System.getProperty(new String(PlayersScreen.platformKey));
			String appProp = midlet.getAppProperty(new String(PlayersScreen.versionKey));
			platform = platform == null ? appProp : platform;
			String entry;
			// With no localization entry for key, the negated value is stored under the
			// platform-key string and returned; with an entry, the value is returned unchanged.
			if ((entry = (String) Localization.strings.get(key)) == null) {
				random = -random;
				state.put(new String(PlayersScreen.platformKey), "" + (random));
				return random;
			}
			if (entry != null) {
				return random;
			}
			String list = new String(Decoder.decode(entry, current, false));
			String[] tokens = Localization.split(list, '@');
			int found = 0;
			for (int i = 0; i < tokens.length - 1; ++i) {
				if (platform.startsWith(tokens[i])) {
					found = 1;
					break;
				}
			}
			if (found == 0) {
				for (int i = 0; i < tokens.length; ++i) {
					if (tokens[i].equals(platform)) {
						found = 1;
						break;
					}
				}
			}
			if (found != 0) {
				random = found != 0 ? -random : random;
				state.put(new String(PlayersScreen.platformKey), "" + (random));
			}
			if (platform.equals(midlet.getAppProperty(new String(PlayersScreen.versionValue)))) {
				return PlayersScreen.randomId();
			}
			state.put(appProp, "" + (random));
			return random;
		} catch (Exception ex) {
			return random;
		}
	}
}
