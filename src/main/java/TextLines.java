/**
 * Text lines extractor
 * Provides number of lines, size and access functions
 */
public final class TextLines
{
    /**
     * Kept only when the constructor is asked to, so matches() has something to compare; otherwise
     * null.
     */
    private String text;
    // lines array
    public String[] lines;
    // width of each line
    private int[] lineWidths;
    // max line width in the high 16 bits, total height in the low 16 bits
    private int metrics;

    public TextLines(String text, boolean keepText)
    {
        if (keepText) this.text = text;
        else this.text = null;
        this.lines = splitLines(text);
        if (this.lines != null)
        {
            int maxWidth = 0;
            int lineWidth = 0;
            lineWidths = new int[this.lines.length];
            for (int i = 0; i < lineWidths.length; i++)
            {
                // find max width
                if ((lineWidth = stringWidth(this.lines[i])) > maxWidth) maxWidth = lineWidth;
                // write line width
                lineWidths[i] = lineWidth;
            }
            // calculate sizes
            metrics = maxWidth << 16;
            // Height goes in the low 16 bits, e.g. line height 12 over 3 lines gives 36; a total
            // above 0xffff would spill into the width bits.
            metrics |= ((Strings.getLineHeight() & 0xffff)  * this.lines.length);
        }
    }

    public final boolean matches(String string)
    {
        // Always false when the text was not kept, even for an equal string.
        if (this.text != null) return string.equals(this.text);
        return false;
    }

    // width
    public final int getWidth()
    {
        // The shift is arithmetic, so a width of 0x8000 or more comes back negative.
        return (metrics & 0xffff0000) >> 16;
    }

    // height
    public final int getHeight()
    {
        // lines count * line size
        return metrics & 0xffff;
    }

    // line[index] width
    public final int getLineWidth(int index)
    {
        // A negative index is not guarded and throws.
        if (index < lineWidths.length) return lineWidths[index];
        return 0;
    }


    /**
     * Split a string into lines
     * @param text string to split
     * @return array of lines in passed string
     */
    private static String[] splitLines(String text)
    {
        int maxWidth = 0, start = 0, newStart = 0, end = 0, count = 0;
        // A maxLineWidth of zero means no configured limit, so the screen width minus a 20 pixel
        // margin is used.
        if ((maxWidth = Strings.wrapWidth) == 0) maxWidth = Screen.width - 20;
        // At most 50 lines are kept; text beyond that is dropped.
        String[] result = new String[50];
        int length = text.length();
        for (int i = 0; i < length; i++)
        {
            char current = text.charAt(i);
            // Candidate break points are the two break characters and the first character;
            // symbols[0] forces a break wherever it appears.
            if (current == Strings.symbols[1] || i == 0 || current == Strings.symbols[0])
            {
                // find the next separator after the previous one
                int lineBreak1 = text.indexOf(Strings.separators[5], end + 1);
                int lineBreak2 = text.indexOf(Strings.separators[4], end + 1);

                end = -1;
                if (lineBreak1 > -1) end = lineBreak1;
                // When both separators are found, the nearer one wins.
                if (lineBreak2 > -1 && (lineBreak1 < 0 || lineBreak2 < lineBreak1)) end = lineBreak2;
                if (end > -1)
                {
                    // If the text up to the next separator would overflow, the line ends at the
                    // current character, which is left out of both lines.
                    if (substringWidth(text, start, end) > maxWidth || current == Strings.symbols[0])
                    {
                        if (count < 50)
                        {
                            result[count] = text.substring(start, i);
                            count++;
                            newStart = i + 1;
                            start = newStart;
                        } else break;
                    }
                } else
                {
                    if (substringWidth(text, start, length) > maxWidth || current == Strings.symbols[0])
                    {
                        if (count < 50)
                        {
                            result[count] = text.substring(start, i);
                            count++;
                            newStart = i + 1;
                            start = newStart;
                        } else break;

                    }
                    // The remainder after the last separator becomes the final line.
                    if (count < 50) result[count] = text.substring(start, length);
                    break;
                }
            }
        }

        // The remainder is kept when one was stored; empty text gives no line.
        if (count < 50 && result[count] != null) count++;
        String[] stringArray = new String[count];
        for (int i = 0; i < stringArray.length; i++) stringArray[i] = result[i];
        return stringArray;
    }

    private static final int stringWidth(String string)
    {
        return Strings.font.stringWidth(string);
    }

    private static final int substringWidth(String string, int start, int end)
    {
        return Strings.font.substringWidth(string, start, end - start);
    }
}
