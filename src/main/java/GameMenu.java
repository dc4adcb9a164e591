import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A paged text box for String texts drawn in the system font: the about page, the recommended
 * games, the payment offers and the score upload page. "#r" breaks the line, "#t" indents and
 * "#cN" takes colour N of colors. A text is laid out once; clear() (or reset/close) lets the next
 * setText lay out a new one.
 */
public final class GameMenu {
	static GameSettings settings;
	static int[] colors;
	static int cellWidth;
	static int lineHeight;

	String text;
	int pageCount;
	int currentPage;
	private Vector lines = new Vector();
	private int linesPerPage;

	public GameMenu() {
	}

	private static Font font() {
		return settings != null && settings.font != null ? settings.font : Font.getDefaultFont();
	}

	private static int lineHeight() {
		return lineHeight > 0 ? lineHeight : font().getHeight();
	}

	/** Lays the text out in lines of at most width pixels and pages of height pixels. */
	public final void setText(String text, int width, int height, boolean autoScroll, int scroll) {
		if (this.text != null || text == null) {
			return;
		}
		this.text = text;
		lines.removeAllElements();
		Font f = font();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '#' && i + 1 < text.length()) {
				char code = text.charAt(i + 1);
				if (code == 'r') {
					lines.addElement(line.toString());
					line = new StringBuffer();
					lineWidth = 0;
					i++;
					continue;
				}
				if (code == 't' || (code == 'c' && i + 2 < text.length())) {
					// codes stay in the line and are acted on when it is drawn
					line.append(text.substring(i, code == 't' ? i + 2 : i + 3));
					lineWidth += code == 't' ? f.charWidth('M') * 2 : 0;
					i += code == 't' ? 1 : 2;
					continue;
				}
			}
			int w = f.charWidth(c);
			if (lineWidth + w > width && line.length() > 0) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				lineWidth = 0;
			}
			line.append(c);
			lineWidth += w;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		linesPerPage = Math.max(1, height / lineHeight());
		pageCount = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
		currentPage = 1;
	}

	public final void showText(String text, int width, int height, boolean autoScroll, int scroll) {
		setText(text, width, height, autoScroll, scroll);
	}

	/** Draws the current page at (x, y) in the colour the graphics holds. */
	public final void draw(GraphicsWrapper g, int x, int y) {
		if (text == null) {
			return;
		}
		Graphics gr = g.graphics;
		Font f = font();
		int base = gr.getColor();
		int first = (currentPage - 1) * linesPerPage;
		for (int n = first; n < lines.size() && n < first + linesPerPage; n++) {
			String line = (String) lines.elementAt(n);
			int lx = x;
			int ly = y + (n - first) * lineHeight();
			int color = base;
			int start = 0;
			for (int i = 0; i <= line.length(); i++) {
				boolean code = i + 1 < line.length() && line.charAt(i) == '#'
						&& (line.charAt(i + 1) == 't' || (line.charAt(i + 1) == 'c' && i + 2 < line.length()));
				if (i == line.length() || code) {
					String part = line.substring(start, i);
					gr.setColor(color);
					gr.drawString(part, lx, ly, Graphics.TOP | Graphics.LEFT);
					lx += f.stringWidth(part);
					if (code) {
						if (line.charAt(i + 1) == 't') {
							lx += f.charWidth('M') * 2;
							i += 1;
						} else {
							int k = line.charAt(i + 2) - '0';
							color = colors != null && k >= 0 && k < colors.length ? colors[k] : base;
							i += 2;
						}
						start = i + 1;
					}
				}
			}
		}
		gr.setColor(base);
	}

	public final void drawHeader(GraphicsWrapper g, int x, int y) {
		draw(g, x, y);
	}

	public final void scrollUp() {
		if (text != null) {
			currentPage = currentPage > 1 ? currentPage - 1 : pageCount;
		}
	}

	public final void scrollDown() {
		if (text != null) {
			currentPage = currentPage < pageCount ? currentPage + 1 : 1;
		}
	}

	public final void clear() {
		text = null;
		lines.removeAllElements();
		pageCount = 0;
		currentPage = 0;
	}

	public final void reset() {
		clear();
	}

	public final void close() {
		clear();
	}
}
