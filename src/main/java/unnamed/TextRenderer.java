/*
 * Lays out and draws text stored as an array of character codes, using a 12-by-12 bitmap font that
 * loadFont reads once into shared static state. Codes below 127 take half a character width and
 * others a full width, and a '#' followed by a command letter changes colour, underline, rainbow,
 * highlight, line breaks or horizontal gaps in the middle of the text. setText runs two layout
 * passes to split the text into pages and record the formatting state at each page start. drawPage
 * then draws one page, optionally revealing one more character per call, while drawText draws the
 * whole text scrolling through a clipped box. nextPage, advancePage and prevPage move between
 * pages, and clear must run before setText accepts new text.
 */
package unnamed;

import java.io.IOException;

public final class TextRenderer
{
    /**
     * These are the same seven letters applyCommand handles, so measureWord ends a run just before
     * any '#' that starts a command.
     */
    private static char[] commandChars = new char[] { 'c', 'u', 'b', 's', 'n', 't', 'r'};
    
    /**
     * Reads a short glyph count, a byte giving bytes per glyph, a byte added to wide codes to find
     * their glyph, then every glyph's bytes in order. Narrow codes then advance 7 pixels and wide
     * codes 14. An IOException is only printed, and the palette and sizes are still set.
     */
    public static void loadFont(int[] palette, int w, int h)
    {
        String path = "/mWord/mWord.dat";
     
        
        DataReader reader = new DataReader();
        
        try
        {
            reader.open(path);
            short charCount = reader.readShort();
            byte bytesPerChar = reader.readByte();
            glyphBase = reader.readByte();
            glyphBitmaps = new byte[charCount][bytesPerChar];
            for (int i = 0; i < glyphBitmaps.length; i++)
            {
                for (int j = 0; j < glyphBitmaps[i].length; j++)
                {
                    glyphBitmaps[i][j] = reader.readByte();
                }
            }
            reader.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }   
        
        TextRenderer.palette = palette;
        charWidth = 14;
        lineHeight = 14;
    }
    
    /**
     * Colours cycled by rainbow text; beginFrame moves to the next entry on every layout pass, so
     * a rainbow run changes colour each frame.
     */
    private static int[] colorTable = new int[] { 16711680, 65280, 255, 16711935, 16776960, 65535, 15790320, 16777215, 0};   
    public static int charWidth = 0;
    private static int lineHeight = 0;
    /**
     * One row per page after the first, filled in setText's second pass: start index, colour,
     * underline and rainbow as 1 or -1, and highlight foreground and background or -1. Row k
     * describes page k+2.
     */
    public int[][] lineInfo;
    private int recordIndex = 0;
    private boolean firstPass = true;
    /**
     * Number of laid-out lines, not pixels.
     */
    private int totalHeight = 0;
    private int lineCounter = 0;
    /**
     * Line index of the current page's first line, stepped by pageStep.
     */
    private int pageOffset = 0;
    private int pageStep = 0;
    public int pageCount = 0;
    public int currentPage = 0;
    public short[] text = null;
    private int originX = 0;
    private int drawY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int paletteIndex = 0;
    private int defaultColor = 16777215;
    private int currentColor = 16777215;
    private int xCursor = 0;
    private boolean underline = false;
    private boolean rainbow = false;
    private boolean highlight = false;
    private int highlightFg = 0;
    private int highlightBg = 0;
    private int pendingChars = 0;
    private int pendingWidth = 0;
    private boolean pageFull = false;
    private boolean autoAdvance = false;
    /**
     * How far drawPage lays out; with auto advance it grows by one per call, otherwise it is the
     * text length.
     */
    private int charPos = 0;
    private byte lastPageShown = -1;
    private boolean endOfPage = false;
    private int frameCount = 0;
    private int scrollOffset = 0;
    private boolean wrapped = false;
    private static byte[][] glyphBitmaps;
    private static byte glyphBase = 0;
    private static int[] palette;    
    private boolean initialized = false;

    /**
     * Accepts text only when none is set and returns false otherwise or if layout throws. The
     * height is rounded down to whole lines. For example, a height of 50 with 14-pixel lines gives
     * 42, so pageStep is 3, and 7 lines of text give pageCount 2 + 1 = 3.
     */
    public final boolean setText(short[] chars, int width, int height, boolean advance, int scrollY)
    {
        if (text != null)
        {
            return false;
        }
        else 
        {
            try
            {
                text = chars;
                viewWidth = width;
                viewHeight = height / lineHeight * lineHeight;
                autoAdvance = advance;
                lastPageShown = -1;
                charPos = 0;
                endOfPage = false;
                scrollOffset = scrollY;
                frameCount = 0;
                wrapped = false;
                firstPass = true;
                // Dropping the old rows makes the first pass record nothing, so it never takes a
                // remainder by a pageStep that is not set yet.
                if (this.lineInfo != null)
                {
                    for (int i = 0; i < this.lineInfo.length; i++)
                    {
                        if (this.lineInfo[i] != null)
                        {
                            this.lineInfo[i] = null;
                        }
                    }
                    
                    this.lineInfo = null;
                }
             
                
                // first pass only counts lines, the second records where each page starts
                drawPage((Painter)null, 0, 0);
                totalHeight = lineCounter;
                pageStep = (short)(viewHeight / lineHeight);
                pageCount = (short)(totalHeight / pageStep);
                pageCount += totalHeight % pageStep != 0 ? 1 : 0;
                currentPage = 1;
                pageOffset = 0;
                // pageCount + 1 rows covers the pageCount - 1 page starts the second pass records.
                lineInfo = new int[this.pageCount + 1][6];
                recordIndex = 0;
                this.drawPage((Painter)null, 0, 0);
                // From here on drawPage stops at a full page and no more rows are recorded.
                firstPass = false;
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
    }

    /**
     * lineInfo is kept until the next setText replaces it.
     */
    public final void clear()
    {           
        text = null;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Draws the whole text on each call, starting from drawY shifted by scrollOffset and clipped
     * to the box. After more than frameLimit calls, scrollOffset moves by scrollSpeed each call.
     * Once the text has fully left the box it jumps to the far side and wrapped is set.
     */
    public final void drawText(Painter painter, int drawX, int drawY, int scrollSpeed, int frameLimit, boolean loop)
    {
        if (text == null)
        {
            return;
        }

        painter.setClip(drawX, drawY, viewWidth, viewHeight);
        beginFrame(painter, drawX, drawY);

        
        int startIndex;
        
        for (startIndex = 0; startIndex < text.length; startIndex++)
        {
            if (text[startIndex] == 35)
            {
                int newIndex;

                if ((newIndex = applyCommand(startIndex + 1)) != -1)
                {
                    startIndex = newIndex;
                    continue;
                }
            }
            else if (text[startIndex] == 10)
            {
                newLine(startIndex, true);
                continue;
            }

            if (startIndex > text.length - 1)
            {
                break;
            }

            startIndex = measureWord(startIndex);

            // A run that would pass the right edge moves to the next line first, so words wrap
            // whole unless measureWord split one for being wider than the view.
            if (originX + xCursor + pendingWidth > originX + viewWidth)
            {
                newLine(startIndex, false);
            }

            // only lines inside the visible area are drawn
            if (this.drawY + lineHeight >= offsetY && this.drawY <= offsetY + viewHeight)
            {
                // startIndex points at the run's last character, so a longer run starts
                // pendingChars - 1 earlier.
                if (pendingChars > 1)
                {
                    drawChars(painter, startIndex - pendingChars + 1, pendingChars);
                }
                else
                {
                    drawChars(painter, startIndex, pendingChars);
                }
            }

            xCursor += pendingWidth;
            pendingChars = 0;
        }

        if (scrollSpeed != 0 && frameCount > frameLimit)
        {
            scrollOffset += scrollSpeed;

            if (scrollSpeed < 0)
            {
                // Scrolling up: once the text has moved up by its full height, it restarts just
                // below the box; e.g. 5 lines of 14 pixels wrap at -70.
                if (scrollOffset < 0 && Math.abs(scrollOffset) >= totalHeight * lineHeight)
                {
                    scrollOffset = viewHeight;
                    wrapped = true;
                }
            }
            else if (scrollSpeed > 0)
            {
                // Scrolling down: once the offset passes the box height, the text restarts wholly
                // above the box.
                if (scrollOffset > 0 && scrollOffset > viewHeight)
                {
                    scrollOffset = -totalHeight * lineHeight;
                    wrapped = true;
                }
            }
        }

        ++frameCount;
        painter.resetClip();
    }

    /**
     * If the page is fully revealed or the box is full, moves to the next page, wrapping from the
     * last to the first; otherwise the rest of the page is revealed at once. E.g. with 7 lines and
     * pageStep 3, offsets go 0, 3, 6, then back to 0.
     */
    public final void nextPage()
    {
        if (isEndOfText())
        {
            if (pageOffset + pageStep < totalHeight)
            {
                pageOffset += pageStep;
                currentPage++;
            }
            else
            {
                pageOffset = 0;
                currentPage = 1;
            }
        }
        else
        {
            markEnd();
        }
    }

    /**
     * Works like nextPage, but returns true instead of wrapping when the last page is already
     * shown, and false in every other case.
     */
    public final boolean advancePage()
    {
        if (isEndOfText())
        {
            if (pageOffset + pageStep < totalHeight)
            {
                pageOffset += pageStep;
                currentPage++;
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            markEnd();
            return false;
        }
    }

    /**
     * From the first page it jumps to the last, whose first line is the largest multiple of
     * pageStep below totalHeight: with pageStep 3, 7 lines give 6 and 6 lines give 6 - 3 = 3.
     */
    public final void prevPage()
    {
        if (pageOffset > 0)
        {
            pageOffset -= pageStep;
            currentPage--;
        }
        else if (pageOffset == 0)
        {
            pageOffset = (short)(totalHeight / pageStep * pageStep);
            currentPage = pageCount;
       
            if (totalHeight % pageStep == 0)
            {
                pageOffset -= pageStep;
            }
        }
    }

    private boolean isEndOfText()
    {
        if (charPos == text.length)
        {
            return true;
        }
        else
        {
            return endOfPage;
        }
    }

    private void markEnd()
    {
        charPos = text.length;
    }

    /**
     * Resets layout state before each pass: line count to 1, cursor to the left edge and styles
     * off. When a painter is given, its current colour becomes the default that '#n' restores.
     */
    private void beginFrame(Painter painter, int drawX, int drawY)
    {
        lineCounter = 1;
        ++paletteIndex;
        paletteIndex = paletteIndex > colorTable.length - 1 ? 0 : paletteIndex;
        underline = false;
        rainbow = false;
        highlight = false;
        xCursor = 0;
        originX = drawX;
        this.drawY = drawY + scrollOffset;
        pendingChars = 0;
        pageFull = false;

        if (painter != null)
        {
            defaultColor = painter.graphics.getColor();
            currentColor = defaultColor;
        }

        endOfPage = false;

        if (offsetX != drawX || offsetY != drawY)
        {
            offsetX = drawX;
            offsetY = drawY;
        }
    }

    /**
     * Lays out the current page from its recorded start, drawing only when a painter is given.
     * setText calls it with a null painter just to measure.
     */
    public final void drawPage(Painter painter, int drawX, int drawY)
    {
        boolean hasPainter = painter != null;
        int startIndex = 0;
        
        if (text == null)
        {
            return;
        }
        
        beginFrame(painter, drawX, drawY);     

        // restore the formatting state recorded at the start of the current page
        if (currentPage > 1 && !firstPass)
        {
            // Rows begin at page 2, so page n reads row n-2.
            startIndex = currentPage - 2;
            currentColor = lineInfo[startIndex][1];
            underline = lineInfo[startIndex][2] == 1;
            rainbow = lineInfo[startIndex][3] == 1;
            highlight = lineInfo[startIndex][4] != -1;
            highlightFg = lineInfo[startIndex][4];
            highlightBg = lineInfo[startIndex][5];

            // The first time a page is shown with auto advance, revealing restarts at that page's
            // first character.
            if (!firstPass && autoAdvance && lastPageShown != currentPage)
            {
                lastPageShown = (byte)currentPage;
                charPos = lineInfo[startIndex][0];
            }
            
            startIndex = lineInfo[startIndex][0];
        }
        else
        {
            startIndex = -1;
        }

        startIndex = startIndex != -1 ? startIndex : 0;
             
        // with auto advance one more character is revealed per call
        if (!firstPass && autoAdvance)
        {
            if (currentPage == 1 && lastPageShown != currentPage)
            {
                lastPageShown = (byte)currentPage;
                charPos = 0;
            }
            
            if (charPos < text.length)
            {
                charPos++;
            }
        }
        else
        {
            charPos = text.length;
        }
        
        for (; startIndex < charPos; startIndex++)
        {
            if (text[startIndex] == 35)
            {
                int newIndex;

                if ((newIndex = applyCommand(startIndex + 1)) != -1)
                {
                    startIndex = newIndex;
                    continue;
                }
            }
            else if (text[startIndex] == 10)
            {
                newLine(startIndex, true);
                continue;
            }

            if (startIndex > text.length - 1)
            {
                break;
            }
            
            startIndex = measureWord(startIndex);

            if (originX + xCursor + pendingWidth > originX + viewWidth)
            {
                newLine(startIndex, false);
            }

            // Stops at a full page, but never in setText's passes, which must cover the whole
            // text.
            if (pageFull && !firstPass)
            {
                return;
            }

            if (hasPainter)
            {
                if (pendingChars > 1)
                {
                    drawChars(painter, startIndex - pendingChars + 1, pendingChars);
                }
                else
                {
                    drawChars(painter, startIndex, pendingChars);
                }
            }
            
            xCursor += pendingWidth;
            pendingChars = 0;
        }
    }

    // Returns the index of the last character of the run starting at baseIndex and sets its width.
    private int measureWord(int baseIndex)
    {
        // A narrow run ends after a space or a '#' that starts no command, both included. It ends
        // before a wide character, a newline or a command '#'. It also stops before the character
        // that would make it wider than the view: a 100-pixel view holds 14 narrow characters.
        if (text[baseIndex] < 127)
        {
            int baseNum = baseIndex; 

            for (baseIndex = baseNum; baseIndex < text.length; baseIndex++)
            {
                if (text[baseIndex] >= 127 || 
                    text[baseIndex] == 32 || 
                    text[baseIndex] == 35 ||
                    text[baseIndex] == 10)
                {
                    if (text[baseIndex] >= 127 || text[baseIndex] == 10)
                    {
                        baseIndex--;
                        break;
                    }

                    if (text[baseIndex] == 35)
                    {
                        boolean validCommand = false;

                        if (baseIndex + 1 <= text.length - 1)
                        {
                            for (int i = 0; i < commandChars.length; i++)
                            {
                                if (text[baseIndex + 1] == commandChars[i])
                                {
                                    baseIndex--;
                                    validCommand = true;
                                    break;
                                }
                            }
                        }

                        if (validCommand)
                        {
                            break;
                        }
                    }

                    this.pendingChars++;
                    break;
                }

                if (this.pendingChars * (charWidth / 2) + charWidth / 2 > viewWidth)
                {
                    baseIndex--;
                    break;
                }

                this.pendingChars++;
            }

            // A run that reaches the end of the text returns its last character.
            if (baseIndex > text.length - 1)
            {
                baseIndex--;
            }

            this.pendingWidth = this.pendingChars * (charWidth / 2);
        }
        else
        {
            // pendingChars is 0 on entry, so a wide character is a run of its own, 14 pixels wide.
            this.pendingChars++;
            this.pendingWidth = this.pendingChars * charWidth;
        }
        
        return baseIndex;
    }

    // Handles the command character following a '#'; returns the last index consumed or -1.
    private int applyCommand(int offset)
    {
        // A '#' at the end of the text is drawn as a literal character.
        if (offset > text.length - 1)
        {
            return -1;
        }

        short command = text[offset];
        int newOffset = -1;

        // Arguments are single ASCII digits indexing the palette, e.g. '#c3' selects palette[3].
        // '#s' with two digits turns highlight on, and '#s' while it is on turns it off and also
        // consumes the next character. Any other letter returns -1.
        switch (command)
        {
            case 99: 
                ++offset;
                currentColor = palette[text[offset] - 48];
                newOffset = offset;
                break;
            case 98: 
                newOffset = offset;
                rainbow = !rainbow;
                break;
            case 117: 
                newOffset = offset;
                underline = !underline;
                break;
            case 115: 
                ++offset;
                if (!highlight)
                {
                    highlight = true;
                    highlightFg = palette[text[offset] - 48];
                    highlightBg = palette[text[offset + 1] - 48];
                    ++offset;
                    newOffset = offset;
                }
                else
                {
                    highlight = false;
                    highlightFg = -1;
                    highlightBg = -1;
                    newOffset = offset;
                }
                break;
            case 110: 
                newOffset = offset;
                highlight = false;
                rainbow = false;
                underline = false;
                highlightFg = -1;
                highlightBg = -1;
                currentColor = defaultColor;
                break;
            case 114: 
                // newLine returns the index of the 'r', so layout continues after it.
                newOffset = newLine(offset, true);
                break;
            case 116: 
                newOffset = offset;
                // A gap of one full width plus a pixel, 15 pixels with the loaded font.
                xCursor += charWidth + 1;
                break;
        }

        return newOffset;
    }

    /**
     * Moves to the start of the next line and counts it. For an explicit break the next line
     * starts after the break character. A wrap passes the run's last index, which recordLine turns
     * back to the run's first. Passing the bottom of the box marks the page full.
     */
    private int newLine(int nextIndex, boolean halt)
    {
        xCursor = 0;
        drawY += lineHeight;
        lineCounter++;
        
        if (halt)
        {
            recordLine(nextIndex + 1);
        }
        else
        {
            recordLine(nextIndex);
        }

        if (drawY + lineHeight > offsetY + viewHeight)
        {
            pageFull = true;
            endOfPage = true;
        }

        return nextIndex;
    }

    private void recordLine(int nextIndex)
    {
        int correctedIndex = nextIndex;
        
        if (lineInfo != null && firstPass)
        {
            // store the state at the first line of each page
            if ((lineCounter - 1) % pageStep == 0)
            {
                // A wrapped run starts pendingChars - 1 before its last character; e.g. a word at
                // 10..14 is recorded as 14 - 4 = 10.
                if (pendingChars > 1)
                {
                    if (nextIndex == text.length)
                    {
                        correctedIndex = nextIndex - pendingChars;
                    }
                    else
                    {
                        correctedIndex = nextIndex - (pendingChars - 1);
                    }
                }
                
                lineInfo[recordIndex][0] = correctedIndex;
                lineInfo[recordIndex][1] = currentColor;
                lineInfo[recordIndex][2] = underline ? 1 : -1;
                lineInfo[recordIndex][3] = rainbow ? 1 : -1;
                lineInfo[recordIndex][4] = highlight ? highlightFg : -1;
                lineInfo[recordIndex][5] = highlight ? highlightBg : -1;
                ++recordIndex;
            }
        }
    }

    private void drawChars(Painter painter, int startIndex, int count)
    {
        int color = currentColor;
        
        if (rainbow)
        {
            color = colorTable[paletteIndex];
        }

        painter.setColor(color);

        // The run is drawn four times in the background colour, shifted one pixel left, up, right
        // and down. It is drawn once more in the foreground on top, and then the colour read
        // before the outline is set back.
        if (highlight)
        {
        
            int baseX = originX + xCursor;
            int baseY = drawY;
   
            color = painter.graphics.getColor();
            painter.setColor(highlightBg);

            int[][] drawOffsets = new int[][]
            {
                new int[]{ -1, 0 },
                new int[]{ 0, -1 },
                new int[]{ 1, 0 },
                new int[]{ 0, 1}
            };

            for (int i = 0; i < drawOffsets.length; i++)
            {
                drawRun(painter, startIndex, count, baseX + drawOffsets[i][0], baseY + drawOffsets[i][1]);
            }


            painter.setColor(highlightFg);
            drawRun(painter, startIndex, count, baseX, baseY);
            painter.setColor(color);
        }
        else
        {
            drawRun(painter, startIndex, count, originX + xCursor, drawY);
        }

        if (underline)
        {
            // The underline lies on the bottom pixel row of the line and spans the run's measured
            // width.
            painter.drawLine(originX + xCursor, drawY + lineHeight - 1, originX + xCursor + pendingWidth, drawY + lineHeight - 1);
        }
    }

    private void drawRun(Painter painter, int startIndex, int count, int x, int y)
    {
        int xOffset = 0;
        int endIndex;

        // Clamped so a run near the end never reads past the text.
        if ((endIndex = startIndex + count) >= text.length)
        {
            endIndex = text.length;
        }

 
        for (int i = startIndex; i < endIndex; i++)
        {
            drawGlyph(painter, text[i], x + xOffset, y);

            if (text[i] < 127)
            {
                xOffset += charWidth / 2;
            }
            else
            {
                xOffset += charWidth;
            }
        }
    }

    /**
     * Draws one line with no commands or wrapping, placed by Painter.alignToAnchor.
     */
    public static void drawString(Painter painter, short[] chars, int x, int y, int anchor)
    {
        int xOffset = 0;
        int totalWidth = chars.length * charWidth;

        int drawX = Painter.alignToAnchor(x, totalWidth, anchor, 1, 8);
        int drawY = Painter.alignToAnchor(y, lineHeight, anchor, 2, 32);

        for (int i = 0; i < chars.length; i++)
        {
            drawGlyph(painter, chars[i], drawX + xOffset, drawY);

            if (chars[i] < 127)
            {
                xOffset += charWidth / 2;
            }
            else
            {
                xOffset += charWidth;
            }
        }
    }

    private static void drawGlyph(Painter painter, int glyph, int x, int y)
    {
        // Each glyph is 12 by 12 pixels from 18 bytes; set bits become opaque pixels in the
        // painter's current colour and clear bits become 0.
        int glyphSize = 12;
        int bitRow = 0;
        int bitColumn = 0;
        int offset = 0;

        int[] pixels = new int[glyphSize * glyphSize];
        int b0;
        int b1;
        int b2; 

        int index;

        // A space has no glyph and is left blank.
        if (glyph == 0x20)
        {
            return;
        }
        
        // Narrow codes count from '!', so 'A' (0x41) is glyph 32; wide codes add glyphBase, so
        // 0x85 with glyphBase 94 is glyph 99.
        if (glyph < 0x80)
        {
            index = glyph - 0x21;
        }
        else 
        {
            index = (glyph - 0x80) + glyphBase;
        }
        
        byte[] bitmap = glyphBitmaps[index];
        
        // every three bytes hold 24 pixels (two rows), least significant bit first
        for (int row = 0; row < 12; row += 2)
        {
            b0 = bitmap[offset++] & 255;
            b1 = bitmap[offset++] & 255;
            b2 = bitmap[offset++] & 255;
         
            int bits = b0 | b1 << 8 | b2 << 16;
            
            for (int i = 0; i < 24; ++i)
            {
                int pixel = bitRow * glyphSize + bitColumn;

                if ((bits & 1) == 1)
                {
                    pixels[pixel] = 0xff000000 | painter.graphics.getColor();
                }
                else
                {
                    pixels[pixel] = 0;
                }
                
                bits >>= 1;
                ++bitColumn;

                if (bitColumn >= glyphSize)
                {
                    bitColumn = 0;
                    ++bitRow;
                }
            }
        }

        painter.graphics.drawRGB(pixels, 0, glyphSize, x, y, glyphSize, glyphSize, true);
    }

    /**
     * Reads a short count of strings, then for each a short length and that many shorts; an
     * IOException is printed and null returned.
     */
    public static short[][] loadTable(String path)
    {
        DataReader reader = new DataReader();

        try
        {
            reader.open(path);
            short count;
            short[][] strings = new short[count = reader.readShort()][];

            for (int i = 0; i < strings.length; i++)
            {
                short stringLength;
                strings[i] = new short[stringLength = reader.readShort()];

                for (int j = 0; j < strings[i].length; j++)
                {
                    strings[i][j] = reader.readShort();
                }
            }

            reader.close();
            return strings;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
