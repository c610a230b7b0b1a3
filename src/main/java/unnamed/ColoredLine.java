/*
 * Holds one styled entry: a label, a suffix whose first character is a code choosing a prefix
 * symbol and its color, and a pattern whose second bit picks the label color. toStyledText builds
 * color-markup text from these, and getParts parses it once into a cached ColoredText. The line
 * lists and height come from that cache, and toPlainText gives an uncolored line.
 */
package unnamed;

import java.util.Vector;

// A Special colored string.
public final class ColoredLine {
	public byte color = -1;
	public int level;
	private byte pattern;
	public String label;
	public String suffix;
	/**
	 * Filled by the first getParts call and never cleared, so later changes to label or suffix
	 * don't reach the line lists or height.
	 */
	public ColoredText lastText = null;
	public ColoredText[] texts = null;

	public final Vector getLinesLeft() {
		ColoredText lines;
		return ColoredText.listSpans(lines = getParts(), true);
	}

	public final Vector getLinesRight() {
		ColoredText lines;
		return ColoredText.listSpans(lines = getParts(), false);
	}

	public final int getHeight() {
		ColoredText lines;
		return ColoredText.getSpecialValue(lines = getParts());
	}

	public ColoredLine(String text, int level, String suffix, byte pattern) {
		if (text != null && text.indexOf("/b") >= 0) {
			text = StringTables.replace(text, "/b", "", true);
		}

		if (suffix != null) {
			// Moves the first '/' followed by a character whose code minus 106 is 0 to 15 out of
			// the suffix and into color, joining the halves with a space: 'ab/kcd' gives color 1
			// and 'ab cd'. Other '/' pairs stay.
			for (int i = 0; i < suffix.length(); i++) {
				char c = suffix.charAt(i);
				if (!(c == '/' && i + 1 < suffix.length())) {
					continue;
				}

				int val = suffix.charAt(i + 1);
				val -= 106;
				if (val >= 0 && val < 16) {
					this.color = (byte) val;
					String rest = suffix.substring(0, i);
					if (i + 2 < suffix.length()) {
						rest = new StringBuffer().append(rest).append(" ").append(suffix.substring(i + 2,
								suffix.length()))
								.toString();
					}

					suffix = rest;
					break;
				}
			}

		}

		this.label = text;
		this.suffix = suffix;
		this.pattern = pattern;
		this.level = level;
	}

	public static final int colorFor(int level) {
		return level == 1 ? 16751513 : 7529724;
	}

	public final int getFirstChar() {
		// 't' stands in when the suffix is null or empty.
		if (this.suffix == null || this.suffix.length() < 1) {
			return 't';
		}

		return this.suffix.charAt(0);
	}

	public final String toPlainText() {
		try {
			String labelText = "";
			if (this.label != null) {
				labelText = this.label;
			}

			String textPart = "";
			if (this.suffix != null && this.suffix.length() > 1) {
				textPart = this.suffix.substring(1);
			}

			int code = getFirstChar();
			String symbolText;
			// Here 'm' gets a fixed symbol instead of symbolFor's form with
			// GameCanvas.lastMessage; any exception yields an empty string.
			if (code == 'm') {
				symbolText = ".\u5bc6.";
			} else {
				symbolText = symbolFor(code);
			}
			if (symbolText == null) {
				symbolText = "";
			}

			StringBuffer sb = new StringBuffer();
			sb.append(symbolText);
			sb.append(labelText);
			sb.append(": ");
			sb.append(textPart);
			sb.append("\n");
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public final String toStyledText() {
		// Pattern 2 or 3 gives colorFor(1); 0 or 1 gives the other color.
		int colorLevel = pattern >> 1 & 1;
		String labelText = "";
		if (label != null && !label.equals("")) {
			int color = colorFor(colorLevel);
			labelText = ColoredText.wrapColor(new StringBuffer().append(label).append(": ").toString(),
					color);
		}

		int code = getFirstChar();
		String symbolText;
		if (code == 'm') {
			symbolText = ".\u5bc6.";
		} else {
			symbolText = symbolFor(code);
		}

		// Codes with no case keep color 0.
		int symbolColor = 0;
		switch (code) {
		case 'd':
			symbolColor = 65280;
			break;

		case 'x':
			symbolColor = 16711680;
			break;

		case 'k':
			symbolColor = 65535;
			break;

		case 't':
			symbolColor = 16750848;
			break;

		case 'q':
			symbolColor = 16185078;
			break;

		case 'l':
			symbolColor = 16776960;
			break;

		case 'm':
			symbolColor = 16751103;
			break;

		case 'g':
			symbolColor = 16768550;
			break;
		}

		symbolText = ColoredText.wrapColor(symbolText, symbolColor);
		String textPart = "";
		// Drops the code character itself.
		if (suffix != null && suffix.length() >= 1) {
			textPart = suffix.substring(1);
		}

		return new StringBuffer().append(symbolText).append(labelText).append(textPart).toString();
	}

	public final ColoredText getParts() {
		if (this.lastText != null) {
			return this.lastText;
		}

		this.lastText = ColoredText.of(toStyledText());
		return this.lastText;
	}

	public static final String symbolFor(int code) {
		// Codes are char values, so 116 is 't' as returned by getFirstChar; unknown codes get the
		// 't' glyph. 'l' and 'z' return text without dots, and 'm' ends with
		// GameCanvas.lastMessage and a space.
		int glyph = '\u533a';
		switch (code) {
		case 116:
			glyph = '\u533a';
			break;

		case 113:
			glyph = '\u4e16';
			break;

		case 107:
			glyph = '\u5ba2';
			break;

		case 108:
			return GameUtils.text(808);

		case 122:
			return "";

		case 100:
			glyph = '\u961f';
			break;

		case 103:
			glyph = '\u56fd';
			break;

		case 109:
			glyph = '\u5bc6';
			break;

		case 120:
			glyph = '\u7cfb';
			break;
		}

		if (code == 109) {
			return new StringBuffer().append(".").append((char) glyph).append(GameCanvas.lastMessage)
					.append(" ").toString();
		}

		return new StringBuffer().append(".").append((char) glyph).append(".").toString();
	}
}
