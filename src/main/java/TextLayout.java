/*
 * Lays out a text of short character codes inside a box of given width and height, wrapping it by
 * words, splitting it into pages and drawing it glyph by glyph from a 12x12 one-bit bitmap font.
 * loadResources must run first, because the glyphs, charWidth and lineHeight are static and
 * setText divides by lineHeight. setText runs drawFrom twice without graphics: first to count
 * lines, then to record where each later page starts and which style is active there. drawFrom
 * then draws the current page from that record, while drawPage draws the whole text with vertical
 * scrolling. handleControl parses the '#' formatting codes during every pass.
 */
import java.io.IOException;

public final class TextLayout
{
	// characters that may follow '#' as a formatting code
	private static char[] controlChars =
		{ 'c', 'u', 'b', 's', 'n', 't', 'r' };

	/**
	 * Colours used for #b text; resetDrawState steps to the next entry on every draw call and
	 * wraps to 0 after the last.
	 */
	private static int[] palette = new int[]
		{
			0xFF0000, 0x00FF00, 0x0000FF, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0xF0F0F0, 0xFFFFFF, 0
		};

	private static int[] colorTable;

	public static int charWidth = 0;

	private static int lineHeight = 0;

	// per page: start position, colour, underline, colour cycling, shadow colour, outline colour
	private int[][] lineIndex;

	private int lineIndexCount = 0;

	/**
	 * True while setText is laying out. recordLine records only then, and drawFrom ignores
	 * pageFull so that the whole text is measured.
	 */
	private boolean firstPass = true;

	private int totalLines = 0;

	private int lineCount = 0;

	/**
	 * Index of the first line of the current page, moved in steps of linesPerPage by nextPage,
	 * tryNextPage and prevPage.
	 */
	private int pageOffset = 0;

	private int linesPerPage = 0;

	public int pageCount = 0;

	public int currentPage = 0;

	private short[] text = null;

	private int originX = 0;

	private int cursorY = 0;

	private int width = 0;

	private int height = 0;

	private int baseX = 0;

	private int baseY = 0;

	private int paletteIndex = 0;

	private int defaultColor = 0xFFFFFF;

	private int currentColor = 0xFFFFFF;

	private int xOffset = 0;

	private boolean underlined = false;

	private boolean colorCycling = false;

	private boolean shadowed = false;

	private int shadowColor = 0;

	private int outlineColor = 0;

	/**
	 * Number of characters in the word measureWord just collected; both draw loops reset it to 0
	 * after each word.
	 */
	private int pendingChars = 0;

	/**
	 * Pixel width of that word: half charWidth per character below 127, full charWidth for a
	 * character of 127 or above.
	 */
	private int charAdvance = 0;

	private boolean pageFull = false;

	private boolean autoScroll = false;

	/**
	 * Exclusive end of the characters drawFrom processes; with autoScroll it grows by one per
	 * call, otherwise it equals the text length.
	 */
	private int drawEnd = 0;

	/**
	 * Page number for which drawEnd was last reset, so the reveal restarts only when the page
	 * changes.
	 */
	private byte savedPageMark = -1;

	private boolean pageEnded = false;

	private int drawCalls = 0;

	/**
	 * Vertical pixel offset added to the start y; drawPage changes it while scrolling.
	 */
	private int scrollShift = 0;

	private boolean scrolledWrap = false;

	private static byte[][] glyphBitmaps;

	private static byte glyphBase = 0;

	private boolean ready = false;

	public TextLayout()
	{
	}

	/**
	 * The font file holds a short glyph count, one byte giving the bytes per glyph, one byte for
	 * glyphBase, then the bitmaps in order. On IOException the stack trace is printed and the
	 * colours and sizes are still set. charWidth and lineHeight become 14 whatever is passed in,
	 * so half-width characters advance 7 pixels.
	 */
	public static void loadResources(int[] colors, int charWidth, int glyphBaseOffset)
	{
		String path = "/mWord/mWord.dat";
		DataReader reader = new DataReader();
		try
		{
			reader.open(path);
			int glyphCount = reader.readShort();
			int bytesPerGlyph = reader.readByte();
			glyphBase = reader.readByte();
			glyphBitmaps = new byte[glyphCount][bytesPerGlyph];
			byte[][] glyphData = glyphBitmaps;

			int i = 0, j = 0;
			for (i = 0; i < glyphData.length; i++)
				for (j = 0; j < glyphData[i].length; j++)
					glyphData[i][j] = reader.readByte();
			reader.close();
		} catch (IOException error)
		{
			error.printStackTrace();
		}
		TextLayout.colorTable = colors;
		TextLayout.charWidth = 14;
		lineHeight = 14;
	}

	/**
	 * Returns false without change if text is already set, so clear must run first. It also
	 * returns false if any step throws, for example when the height holds no whole line and
	 * linesPerPage is 0.
	 */
	public final boolean setText(short[] text, int width, int height, boolean autoScroll,
	                             int scrollPos)
	{
		if (this.text != null) return false;
		try
		{
			this.text = text;
			this.width = width;
			// round the height down to whole lines
			this.height = (height / lineHeight) * lineHeight;
			this.autoScroll = autoScroll;

			savedPageMark = -1;
			drawEnd = 0;
			pageEnded = false;
			scrollShift = scrollPos;
			drawCalls = 0;
			scrolledWrap = false;

			TextLayout tl = this;
			tl.firstPass = true;
			if (tl.lineIndex != null)
			{
				for (int i = 0; i < tl.lineIndex.length; i++)
				{
					if (tl.lineIndex[i] != null)
					{
						tl.lineIndex[i] = null;
					}
				}
				tl.lineIndex = null;
			}
			// first layout pass counts the lines
			drawFrom(null, 0, 0);

			// lineCount now holds the number of lines the whole text needs.
			tl.totalLines = tl.lineCount;

			tl.linesPerPage = (short) ((tl.height) / lineHeight);
			// pageCount is totalLines divided by linesPerPage, rounded up: 7 lines at 3 per page
			// give 2 + 1 = 3 pages.
			tl.pageCount = (short) (tl.totalLines / tl.linesPerPage);
			tl.pageCount += tl.totalLines % tl.linesPerPage != 0 ? 1 : 0;

			tl.currentPage = 1;
			tl.pageOffset = 0;

			// Row k receives the start of page k + 2, since the first page always starts at
			// position 0.
			tl.lineIndex = new int[tl.pageCount + 1][6];
			tl.lineIndexCount = 0;
			// second pass records where each page starts
			drawFrom(null, 0, 0);
			tl.firstPass = false;
			return true;
		} catch (Exception err)
		{
			return false;
		}
	}

	public final void clear()
	{
		text = null;
		this.baseX = 0;
		this.baseY = 0;
	}

	/**
	 * Draws the whole text every call, clipped to the box, and moves it by scroll once more than
	 * scrollDelay calls have been made.
	 */
	public final void drawPage(GraphicsWrapper g, int startX, int startY, int scroll, int scrollDelay,
	                           boolean f)
	{
		// Unlike drawFrom, it ignores pages and lays out from the first character. It skips
		// drawing any word whose line lies outside the box.
		if (text == null) return;
		g.setClip(startX, startY, width, height);
		resetDrawState(g, startX, startY);

		for (int i = 0; i < text.length; i++)
		{
			int skip;
			if (text[i] == '#')
			{
				if ((skip = handleControl(i + 1)) != -1)
				{
					i = skip;
					continue;
				}
			} else if (text[i] == '\n')
			{
				newLine(i, true);
				continue;
			}
			if (i > text.length - 1)
			{
				break;
			}

			i = measureWord(i);
			if ((originX + xOffset + charAdvance) > (originX + width))
			{
				newLine(i, false);
			}

			// only draw lines inside the visible area
			if ((cursorY + lineHeight >= baseY) && cursorY <= baseY + height)
			{
				if (pendingChars > 1)
				{
					drawChars(g, i - pendingChars + 1, pendingChars);
				} else
				{
					drawChars(g, i, pendingChars);
				}
			}

			xOffset += charAdvance;
			pendingChars = 0;
		}

		// scroll the text and wrap around once it has left the area
		if (scroll != 0 && drawCalls > scrollDelay)
		{
			// Scrolling up wraps once the text has moved by its whole height: with 5 lines of 14
			// pixels, reaching -70 resets scrollShift to height, so the text re-enters from the
			// bottom. Scrolling down wraps once it passes height, back to -70, above the top.
			scrollShift += scroll;

			if (scroll < 0)
			{
				if (scrollShift < 0)
				{
					if (Math.abs(scrollShift) >= (totalLines * lineHeight))
					{
						scrollShift = height;
						scrolledWrap = true;
					}
				}
			} else if (scroll > 0)
			{
				if (scrollShift > 0)
				{
					if (scrollShift > height)
					{
						scrollShift = -totalLines * lineHeight;
						scrolledWrap = true;
					}
				}
			}
		}

		drawCalls++;

		g.resetClip();
	}

	/**
	 * On an unfinished page the first call reveals the rest by moving drawEnd to the text end. A
	 * later call moves to the next page, or back to page 1 after the last.
	 */
	public final void nextPage()
	{
		if (isAtEnd())
		{
			if ((pageOffset + linesPerPage) < totalLines)
			{
				pageOffset += linesPerPage;
				currentPage++;
			} else
			{
				pageOffset = 0;
				currentPage = 1;
			}
		} else
		{
			markEnd();
		}
	}

	/**
	 * Same as nextPage, but on the last page it stays there and returns true instead of wrapping.
	 */
	public final boolean tryNextPage()
	{
		if (isAtEnd())
		{
			if ((pageOffset + this.linesPerPage) < totalLines)
			{
				pageOffset += linesPerPage;
				currentPage++;
			} else
			{
				// already on the last page
				return true;
			}
		} else
		{
			markEnd();
		}
		return false;
	}

	public final void prevPage()
	{
		if (pageOffset > 0)
		{
			pageOffset -= linesPerPage;
			currentPage--;
		} else
		{
			// wrap to the last page
			if (pageOffset == 0)
			{
				// Going back from page 1 lands on the last page: 7 lines at 3 per page give offset
				// 6; 6 lines give 6 and then 3, because the last page is full.
				pageOffset = (short) ((totalLines / linesPerPage) * linesPerPage);
				currentPage = pageCount;
				if (totalLines % linesPerPage == 0)
				{
					pageOffset -= linesPerPage;
				}
			}
		}
	}

	/**
	 * True when every character has been handed to drawFrom, or when the last draw filled the box.
	 */
	private boolean isAtEnd()
	{
		if (drawEnd == text.length)
		{
			return true;
		}
		return pageEnded;
	}

	private void markEnd() { drawEnd = text.length; }

	private void resetDrawState(GraphicsWrapper g, int startX, int startY)
	{
		this.lineCount = 1;
		this.paletteIndex = ++paletteIndex > palette.length - 1 ? 0 : paletteIndex;
		this.underlined = false;
		this.colorCycling = false;
		this.shadowed = false;
		this.xOffset = 0;
		this.originX = startX;
		this.cursorY = startY + scrollShift;
		this.pendingChars = 0;
		this.pageFull = false;
		if (g != null)
		{
			// The graphics colour at the start of drawing becomes the default that #n restores.
			currentColor = defaultColor = g.graphics.getColor();
		}
		pageEnded = false;
		if (baseX != startX || baseY != startY)
		{
			baseX = startX;
			baseY = startY;
		}
	}

	// lays out (and, with a graphics object, draws) the current page
	public final void drawFrom(GraphicsWrapper g, int startX, int startY)
	{
		boolean draw = g != null;
		if (text == null) return;
		resetDrawState(g, startX, startY);

		int startPos = 0;
		TextLayout tl = this;
		int pos = -1;

		// Pages after the first resume at row currentPage - 2, restoring the colour, underline,
		// cycling and shadow state active where that page begins.
		if (tl.currentPage > 1)
		{
			if (!tl.firstPass)
			{
				int idx = tl.currentPage - 2;

				tl.currentColor = tl.lineIndex[idx][1];
				tl.underlined = tl.lineIndex[idx][2] == 1;
				tl.colorCycling = tl.lineIndex[idx][3] == 1;
				tl.shadowed = tl.lineIndex[idx][4] != -1;
				tl.shadowColor = tl.lineIndex[idx][4];
				tl.outlineColor = tl.lineIndex[idx][5];

				if (!tl.firstPass && tl.autoScroll)
				{
					if (tl.savedPageMark != tl.currentPage)
					{
						tl.savedPageMark = (byte) tl.currentPage;
						tl.drawEnd = tl.lineIndex[idx][0];
					}
				}
				pos = tl.lineIndex[idx][0];
			}
		}
		startPos = pos;
		startPos = (startPos == -1 ? 0 : startPos);

		// with auto scroll one more character is revealed per call
		if (!firstPass && autoScroll)
		{
			if (currentPage == 1)
			{
				if (savedPageMark != currentPage)
				{
					savedPageMark = (byte) currentPage;
					drawEnd = 0;
				}
			}
			// Page 1 restarts its reveal from 0; a later page restarts from its recorded start,
			// set above.
			if (drawEnd < text.length) drawEnd++;
		} else
		{
			drawEnd = text.length;
		}

		for (int i = startPos; i < drawEnd; i++)
		{
			int skip;
			// A '#' followed by a known code is consumed; otherwise handleControl returns -1 and
			// the '#' is laid out as an ordinary character.
			if (text[i] == '#')
			{
				if ((skip = handleControl(i + 1)) != -1)
				{
					i = skip;
					continue;
				}
			} else if (text[i] == '\n')
			{
				newLine(i, true);
				continue;
			}

			if (i > text.length - 1)
			{
				return;
			}

			i = measureWord(i);

			// A word that would cross the right edge moves to a new line before it is drawn, and
			// that new line may set pageFull.
			if ((originX + xOffset + charAdvance) > (originX + width))
			{
				newLine(i, false);
			}

			if (pageFull && !firstPass)
			{
				// Stops at the first word that starts below the box and leaves it for the next
				// page.
				return;
			}

			if (draw)
			{
				if (pendingChars > 1)
				{
					// i is the word's last index, so its first index is i - pendingChars + 1.
					drawChars(g, i - pendingChars + 1, pendingChars);
				} else
				{
					drawChars(g, i, pendingChars);
				}
			}

			xOffset += charAdvance;
			pendingChars = 0;
		}
		return;
	}

	/**
	 * Collects the word at wordStart and returns its last index. A run of characters below 127
	 * ends before the next wide character, newline or '#' code, while a following space or a '#'
	 * that is not a code stays as its last character. The run also stops before it grows wider
	 * than the box. For "ab c" at 0 with charWidth 14 the word is "ab ", the result 2 and
	 * charAdvance 21.
	 */
	private int measureWord(int wordStart)
	{
		// half-width characters are grouped into words
		if (text[wordStart] < 127)
		{
			int end = wordStart;
			for (end = wordStart; end < text.length; end++)
			{
				if (text[end] >= 127 || text[end] == ' ' || text[end] == '#' || text[end] == '\n')
				{
					if (text[end] >= 127 || text[end] == '\n')
					{
						end -= 1;
					} else if (text[end] == '#')
					{
						boolean isControl = false;
						if (end + 1 <= text.length - 1)
						{
							for (int j = 0; j < controlChars.length; j++)
							{
								if (text[end + 1] == controlChars[j])
								{
									isControl = true;
									end -= 1;
									break;
								}
							}
						}
						if (isControl)
						{
							break;
						}
						pendingChars++;
					} else
					{
						pendingChars++;
					}
					break;
				} else
				{
					if (pendingChars * (charWidth / 2) + (charWidth / 2) > width)
					{
						end -= 1;
						break;
					}
				}
				pendingChars++;
			}

			// When the run reaches the end of the text, end is one past it and is pulled back to
			// the last index.
			if (end > text.length - 1)
			{
				end -= 1;
			}
			wordStart = end;

			charAdvance = pendingChars * (charWidth / 2);

		} else
		{
			// full-width character
			pendingChars++;
			charAdvance = pendingChars * (charWidth);
		}

		return wordStart;
	}

	/**
	 * Returns the index of the last character the code uses, so the caller's i++ moves past it, or
	 * -1 when pos holds no known code. #c and #s take digits that index colorTable, so "#c2"
	 * selects colorTable[2].
	 */
	private int handleControl(int pos)
	{
		int result = -1;
		// a '#' at the end of the text is shown as text
		if (pos > text.length - 1) return result;
		switch (text[pos])
		{
			case 'c': // #cN: colour from the table
				currentColor = colorTable[text[pos + 1] - '0'];
				result = pos + 1;
				break;

			case 'u': // #u: toggle underline
				underlined = !underlined;
				result = pos;
				break;

			case 'b': // #b: toggle colour cycling
				colorCycling = !colorCycling;
				result = pos;
				break;

			case 's': // #sNM: toggle shadow with shadow and outline colours
				if (!shadowed)
				{
					shadowed = true;
					shadowColor = colorTable[text[pos + 1] - '0'];
					outlineColor = colorTable[text[pos + 2] - '0'];
					result = pos + 2;
				} else
				{
					// Turning the shadow off also consumes one character after the 's'.
					shadowed = false;
					shadowColor = -1;
					outlineColor = -1;
					result = pos + 1;
				}
				break;

			case 'n': // #n: reset all styles
				shadowed = false;
				colorCycling = false;
				underlined = false;
				shadowColor = -1;
				outlineColor = -1;
				currentColor = defaultColor;
				result = pos;
				break;

			case 't': // #t: tab
				// A tab advances one full character width plus one pixel.
				xOffset += charWidth + 1;
				result = pos;
				break;

			case 'r': // #r: line break
				result = newLine(pos, true);
				break;
		}
		return result;
	}

	private int newLine(int position, boolean include)
	{
		xOffset = 0;
		cursorY += lineHeight;
		lineCount++;

		if (include)
		{
			recordLine(position + 1);
		} else
		{
			recordLine(position);
		}

		// The page is full once the next line would reach past the box bottom: with baseY 0,
		// height 42 and lineHeight 14, the third call moves cursorY to 42, and 56 > 42.
		if ((cursorY + lineHeight) > baseY + height)
		{
			pageFull = true;
			pageEnded = true;
		}

		return position;
	}

	private void drawChars(GraphicsWrapper g, int startPos, int count)
	{
		int color = currentColor;
		// Colour cycling replaces the current colour with the palette entry chosen for this draw.
		if (colorCycling)
		{
			color = palette[paletteIndex];
		}
		g.setColor(color);

		if (shadowed)
		{
			int shadowX = originX + xOffset;
			int shadowY = cursorY;
			int shadowCol = shadowColor;
			int outlineCol = outlineColor;
			int startP = startPos;
			int offX = shadowX;
			int offY = shadowY;
			int shadowC = shadowCol;
			int outlineC = outlineCol;
			int px = offX;
			int py = offY;
			int sc = shadowC;
			int oc = outlineC;
			int pos = startP;
			int[][] outlinePoints = new int[][]
				{
					{ -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 }
				};
			GraphicsWrapper gg = g;
			int noShadowColor = g.graphics.getColor();
			// outline in the four directions, then the text itself
			g.setColor(oc);
			// The outline is drawn four times, one pixel left, up, right and down. The
			// shadow-colour copy then goes on top at the true position, and the previous colour is
			// restored afterwards.
			for (int i = 0; i < outlinePoints.length; i++)
			{
				drawRun(gg, pos, count, px + outlinePoints[i][0], py + outlinePoints[i][1]);
			}
			g.setColor(sc);
			drawRun(gg, pos, count, px, py);
			g.setColor(noShadowColor);
		} else
		{
			drawRun(g, startPos, count, originX + xOffset, cursorY);
		}

		if (underlined)
		{
			// The underline spans the word's advance on the bottom pixel row of the line.
			g.drawLine(originX + xOffset, cursorY + lineHeight - 1, originX + xOffset + charAdvance,
			    cursorY + lineHeight - 1);
		}
	}

	private void drawRun(GraphicsWrapper g, int startPos, int count, int startX,
	                     int y)
	{
		int xOff = 0;
		int endPos;
		// The run is clipped to the end of the text.
		if ((endPos = startPos + count) >= text.length) endPos = text.length;
		for (int i = startPos; i < endPos; i++)
		{
			drawGlyph(g, text[i], startX + xOff, y);
			if (text[i] < 127)
			{
				xOff += (charWidth / 2);
			} else
			{
				xOff += charWidth;
			}
		}

	}

	public static void drawString(GraphicsWrapper s, short[] txt, int x, int y,
	                              int anchor)
	{
		int xOff = 0;
		int charWidthSum = (txt.length) * TextLayout.charWidth;
		int charHeightSum = TextLayout.lineHeight;

		// The block is placed with alignToAnchor, using a width of charWidth per character and a
		// height of one line.
		int drawX = GraphicsWrapper.alignToAnchor(x, charWidthSum, anchor, 1, 8);
		int drawY = GraphicsWrapper.alignToAnchor(y, charHeightSum, anchor, 2, 32);

		for (int i = 0; i < txt.length; i++)
		{
			drawGlyph(s, txt[i], drawX + xOff, drawY);
			if (txt[i] < 127)
			{
				xOff += (TextLayout.charWidth / 2);
			} else
			{
				xOff += TextLayout.charWidth;
			}
		}
	}

	// draws one 12x12 glyph from its packed 1-bit bitmap
	private static void drawGlyph(GraphicsWrapper g, int ch, int x, int y)
	{
		// a space has no glyph and is left blank
		if (ch == ' ') return;
		int ptr = 0;
		int sh = 0;
		int mask = 0;
		int px = 0;
		int py = 0;
		int colorRGB = 0;
		int maskPixel = 0xFF000000;
		int[] pixels = new int[144];
		// Codes below 128 map to glyph code - 33, so '!' is glyph 0; codes from 128 up map to
		// glyphBase + code - 128.
		if (ch < 128)
		{
			ch -= 33;
		} else
		{
			ch = (ch - 128) + glyphBase;
		}

		byte[] gbm = glyphBitmaps[ch];
		// Each 3-byte group packs 24 pixels, or two 12-pixel rows, least significant bit first.
		// Six groups cover all 144 pixels, so a glyph uses 18 bytes.
		for (int j = 0; j < 12; j += 2)
		{
			sh = ((gbm[ptr++] & 0xFF)
					| (gbm[ptr++] & 0xFF) << 8
					| (gbm[ptr++] & 0xFF) << 16);

			for (int i = 0; i < 8 * 3; i++)
			{
				mask = py * 12 + px;
				if ((sh & 0x01) == 1)
				{
					colorRGB = g.graphics.getColor();
					// Set bits become opaque pixels in the current colour and clear bits fully
					// transparent ones, and drawRGB is called with alpha processing on.
					pixels[mask] = maskPixel | colorRGB;
				} else
				{
					pixels[mask] = 0x00000000;
				}
				sh >>= 1;
				px++;
				if (px >= 12)
				{
					px = 0;
					py++;
				}
			}
		}
		g.graphics.drawRGB(pixels, 0, 12, x, y, 12, 12, true);
	}

	// remembers the start position and style of each page during the first pass
	private void recordLine(int position)
	{
		int length = position;
		if (lineIndex != null && firstPass)
		{
			// Records only on the first line of each page after the first: with 3 lines per page,
			// at lineCount 4, 7 and so on.
			if ((lineCount - 1) % linesPerPage == 0)
			{
				// After a wrap, position is the last index of the word that moved down, so the
				// page starts pendingChars - 1 characters earlier.
				if (pendingChars > 1)
				{
					if (position == text.length)
					{
						length = position - pendingChars;
					} else
					{
						length = position - (pendingChars - 1);
					}
				}
				lineIndex[lineIndexCount][0] = length;
				lineIndex[lineIndexCount][1] = currentColor;
				lineIndex[lineIndexCount][2] = underlined ? 1 : -1;
				lineIndex[lineIndexCount][3] = colorCycling ? 1 : -1;
				lineIndex[lineIndexCount][4] = shadowed ? shadowColor : -1;
				lineIndex[lineIndexCount][5] = shadowed ? outlineColor : -1;
				lineIndexCount++;
			}
		}
	}

	/**
	 * Reads a short row count, then for each row a short length followed by that many shorts;
	 * returns null if reading fails.
	 */
	public static short[][] loadShortTable(String path)
	{
		DataReader reader = new DataReader();
		try
		{
			reader.open(path);
			int rows = reader.readShort();
			short[][] table = new short[rows][];
			int i, j;
			for (i = 0; i < table.length; i++)
			{
				table[i] = new short[reader.readShort()];
				for (j = 0; j < table[i].length; j++)
				{
					table[i][j] = reader.readShort();
				}
			}
			reader.close();
			return table;
		} catch (IOException error)
		{
			error.printStackTrace();
		}
		return null;
	}
}
