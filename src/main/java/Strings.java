import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Strings
{
	// singleton instance
	private static Strings instance;
	
	// colors for fonts(light)
	private static final int[] colorAlert = new int[]{200,50,50};
	private static final int[] colorNormal = new int[]{209,229,150};
	private static final int[] colorHighlight = new int[]{151,177,72};
	
	// powers of ten for formatting integers
	private static final int[] powersOfTen = new int[] {10000000,1000000,100000,10000,1000,100,10,1};
	
	// each entry's strings (split into multiple lines)
	private static TextLines[] entries;
	
	// cache of the last 15 arbitrary texts
	private static TextLines[] cache;
	private static int cacheNext;

	// read position in the language file while parsing
	private static int readPos;

	private static int lineHeight;
	
	// the maximum width used when wrapping text
	public static int wrapWidth = 0;
	
	// characters for text parsing/joining
	public static final String[] separators = 
	{
		"~",
		"$",
		"(",
		")",
		"\n",
		" ",
		",",
		"\""
	};
	
	// the width of each separator
	public static byte[] separatorWidths;
	
	// symbols that are drawn as single characters
	public static final char[] symbols =
	{
		separators[4].charAt(0),
		" ".charAt(0),
		"b".charAt(0),
		"$".charAt(0),
		"(".charAt(0),
		")".charAt(0)
	};

	// the width of each symbol
	public static byte[] symbolWidths;	
	
	
	
	// fonts to use for the UI
	public static Font font = Font.getFont(0, 0, 0);

	// digits
	private static final char[] digits = 
	{
			new String("0").charAt(0),
			new String("1").charAt(0),
			new String("2").charAt(0),
			new String("3").charAt(0),
			new String("4").charAt(0),
			new String("5").charAt(0),
			new String("6").charAt(0),
			new String("7").charAt(0),
			new String("8").charAt(0),
			new String("9").charAt(0)
	};
	
	// widths of the digits
	private static byte[] digitWidths;

	/**
	 * build/load fonts
	 */
	static
	{
		lineHeight = font.getHeight();

		// get the string widths of the separators
		separatorWidths = new byte[separators.length];
		for(int i = 0; i < separators.length; i++)
		{
			separatorWidths[i] = (byte)font.stringWidth(separators[i]);
		}

		// get the string widths of the symbols
		symbolWidths = new byte[symbols.length];
		for(int i = 0; i < symbols.length; i++)
		{
			symbolWidths[i] = (byte)font.charWidth(symbols[i]);
		}

		// get the string widths of the digits
		digitWidths = new byte[digits.length];
		for(int i = 0; i < digits.length; i++)
		{
			digitWidths[i] = (byte)font.charWidth(digits[i]);
		}
		
		cache = new TextLines[15];
	}
	
	/**
	 * singleton - private ctor
	 */
	private Strings()
	{

	}

	/*
	 * clears the loaded entries and the cache
	 */
	public static final void reset()
	{
		// Keeps the font and the width tables, unlike releaseMetrics.
		Strings.instance = null;
		entries = null;
		cache = null;
		readPos = 0;
		lineHeight = 0;
	}
	
	/*
	 * loads the font from the settings and the text for a language
	 */
	public static final void loadLanguage(int language)
	{
		// ensure we have a fillable setting array
		if(GameScreen.settings == null)
		{
			return;
		}
		
		font = null;
		
		try
		{
			int fontSize = 0;
			int fontStyle = Font.STYLE_BOLD;
			
			// translate the font style setting to a font constant
			switch(GameScreen.settings[19])
			{
				// 0 = bold, 1 = plain, 2 = italic
				case 0 :
				{
					fontStyle = Font.STYLE_BOLD;
					break;
				}
				case 1 :
				{
					fontStyle = Font.STYLE_PLAIN;
					break;
				}
				case 2 :
				{
					fontStyle = Font.STYLE_ITALIC;
					break;
				}
				// invalid setting: keep bold and reset the setting
				default :
				{
					GameScreen.settings[19] = 0;
					break;
				}
			}
			
			// translate the font size setting to a font constant
			switch(GameScreen.settings[20])
			{
				// 0 = small, 1 = medium, 2 = large
				case 0 :
				{
					fontSize = Font.SIZE_SMALL;
					break;
				}
				case 1 :
				{
					fontSize = Font.SIZE_MEDIUM;
					break;
				}
				case 2 :
				{
					fontSize = Font.SIZE_LARGE;
					break;
				}
				// invalid setting: keep medium and reset the setting
				default :
				{
					GameScreen.settings[20] = 1;
					break;
				}
			}
			
			// now instantiate the font
			font = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
		}
		catch (Throwable t)
		{
			// fall back to a bold system font
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		
		if(font == null)
		{
			font = Font.getDefaultFont();
		}
		
		if(font != null)
		{
			lineHeight = font.getHeight();
		}
		
		// if this is a pointless call, just ignore it!
		if (language < 0 || language >= 5)
		{
			return;
		}

		// a fresh cache: texts cached before were measured and wrapped in the old font
		cache = new TextLines[15];
		
		// wider than 320 pixels? then use a fixed wrap width
		wrapWidth = (Screen.width > 320 ? 278 : Screen.width / 36 * 36 - 10);

		// save the setting
		GameScreen.settings[10] = language;

		// create the instance, retrying while memory is short
		do
		{
			try
			{
				instance = null;
				instance = new Strings();
			}
			catch (Throwable ignored) // potentially out of memory
			{
				instance = null;
				System.gc();
				
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException ignored2)
				{
				}
			}
		}
		while (instance == null);
		
		readPos = 0;

		entries = new TextLines[182];
		cacheNext = 0;

		// read the resource for the selected language
		readResource("/lang.csv", GameScreen.settings[10]);
	}

	/*
	 * returns the raw text of an entry, lines joined by spaces
	 */
	public static final String getEntryText(int entry)
	{
		String str = "";
		for(int k = 0; k < entries[entry].lines.length; k++)
		{
			// Every line, the last included, is followed by a space, so {"a","b"} gives "a b ".
			str = str + entries[entry].lines[k] + " ";
		}		
		return str;		
	}
	
	/*
	 * read appropriate language from resource
	 */
	private static final void readResource(String filename, int language)
	{
		InputStream is = null;
		int nread = 0;
		
		// read the resource
		try
		{
			is = instance.getClass().getResourceAsStream(filename);
			
			// skip the first three bytes of the file
			is.read();
			is.read();
			is.read();
			
			// read the values
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bufferIn = new byte[256];
			while((nread = is.read(bufferIn)) > 0)
			{
				baos.write(bufferIn, 0, nread);
			}
			
			String data = new String(baos.toByteArray(), "UTF-8");
			
			// extract individual strings from the CSV file
			for(int i = -1; i < entries.length; i++)
			{
				if(i >= 0)
				{
					String str = parseField(language, data);
					entries[i] = new TextLines(str, false);
				}
				else
				{
					// the first line is skipped
					parseField(language, data);
				}
			}
			// close the resource
			is.close();
		}
		catch (Exception ignored)
		{
			try
			{
				is.close();
			}
			catch(Exception ignored2)
			{

			}
		}
		System.gc();
	}
	
	/**
	 * Pulls column fieldNo + 1 from the next line of data and advances readPos past that line's
	 * "\n"; the first column is never returned. Example: for the line id,"a","b" and fieldNo 1,
	 * the working line becomes id,"a","b", and the field found is b. Every line, the last
	 * included, must end with "\n", and no text may contain "," followed by a quote or a quote
	 * followed by ",".
	 */
	private static final String parseField(int fieldNo, String data)
	{
		// get one line of input CSV text
		String line = data.substring(readPos, data.indexOf(separators[4], readPos) - separators[4].length() + 1);
		
		// cut after the last quote and close the last field with a quote and comma
		line = line.substring(0, line.lastIndexOf(separators[7].charAt(0)));
		line = line + separators[7] + separators[6];
		
		// increment read pos to be ready for the next call
		readPos = data.indexOf(separators[4], readPos) + separators[4].length();
		
		int position = 0;
		
		// find the string for the field we are after
		for(int k = 0; k <= fieldNo; k++)
		{	
			position = line.indexOf(separators[6] + separators[7], position);				
			// Steps over the two-character comma-quote pair, so position lands on the field's
			// first character.
			position = position + separators[6].length() + 1;
		}
		
		// return that string
		return line.substring(position, line.indexOf(separators[7] + separators[6], position));
	}
	
	/*
	 * used to set text at runtime
	 */
	public static final void setEntry(int index, String str)
	{
		entries[index] = new TextLines(str, false);
	}
	
	/*
	 * returns the height of a line as used by this class
	 */
	public static final int getLineHeight()
	{
		// Rows are spaced one pixel closer than the font height. After reset this returns -1 until
		// a language is loaded.
		return lineHeight - 1;
	}

	/*
	 * replace-all
	 */
	private static final String replaceAll(String aStr, String aOld, String aNew)
	{
		String newString = null;
		int oldSLen = aOld.length();
		int srcPos = 0;
		int index = aStr.indexOf(aOld, srcPos);
		while(index >= 0)
		{
			newString = aStr.substring(0,index);
			newString += aNew;
			newString += aStr.substring(index + oldSLen);
			aStr = newString;
			// the search goes on after the inserted text, which may hold the token itself
			srcPos = index + aNew.length();
			index = aStr.indexOf(aOld, srcPos);
		}
		return aStr;
	}

	/*
	 * returns the width of a specific entry
	 */
	public static final int getEntryWidth(int index)
	{
		if(index < entries.length)
		{
			return entries[index].getWidth();
		}
		return 0;
	}
	
	/*
	 * returns the width of an arbitrary textstring (use rather than Font.stringWidth()
	 * because that won't handle wrapping)
	 */
	public static final int measureWidth(String str)
	{
		if(str == null || str.equals(""))
		{
			return 0;
		}

		TextLines entry = findEntry(str);
		
		if(entry != null)
		{
			return entry.getWidth();
		}
		
		return 0;
	}
	
	/*
	 * returns the height of a specific entry
	 */
	public static final int getEntryHeight(int index)
	{
		if(index < entries.length && index >= 0)
		{
			return entries[index].getHeight();
		}
		return 0;
	}

	/*
	 * returns the height of an arbitrary textstring
	 */
	public static final int measureHeight(String str)
	{
		if(str == null || str.equals(""))
		{
			return 0;
		}

		TextLines entry = findEntry(str);
		
		if(entry != null)
		{
			return entry.getHeight();
		}
		
		return 0;
	}
	
	/*
	 * draws a string to a graphics context, wrapping as necessary
	 * can handle multiline strings (ie. containing \n's)
	 */
	public static final int drawText(Graphics graphics, String str, int x, int y, int colour, int alignment)
	{
		TextLines entry = Strings.findEntry(str);
		
		if(entry == null)
		{
			return 0;
		}

		int len;
		int tempX;

		graphics.setFont(font);

		int startY = 0;

		int lineHeight = getLineHeight();

		for(int row = 0; row < entry.lines.length; row++)
		{
			// calculate X coordinate offset based on alignment
			tempX = x;
			len = entry.getLineWidth(row);

			// right aligned
			if(alignment == 1)
			{
				tempX -= len;
			}
			// centred
			else if (alignment == 2)
			{
				tempX -= (len) >> 1;
			}

			// set the colour
			switch (colour)
			{
				case 0:
				{
					graphics.setColor(colorAlert[0], colorAlert[1], colorAlert[2]);
					break;
				}
				case 1:
				{
					graphics.setColor(colorHighlight[0], colorHighlight[1], colorHighlight[2]);
					break;
				}
				default:
				{
					graphics.setColor(colorNormal[0], colorNormal[1], colorNormal[2]);
					break;
				}
			}

			// In MIDP an anchor of 0 is treated as TOP | LEFT, so x is the left edge after the
			// alignment shift.
			graphics.drawString(entry.lines[row], tempX, y, 0);

			// add the height of this line
			y += lineHeight;
		}

		// Returns the y just below the last row, which is the starting y plus the row count times
		// getLineHeight().
		return y;
	}

	/*
	 * draws a number and any prefix/postfix specified to the graphics context specified
	 */
	public static final int drawNumber(Graphics graphics, int number, int x, int y, int symbols, int colour)
	{
		// no language loaded
		if(instance == null)
		{
			return 0;
		}

		int startX = x;

		graphics.setFont(font);
		graphics.setColor(colorNormal[0], colorNormal[1], colorNormal[2]);

		// draw any open bracket
		if((symbols & 2) == 2)
		{
			drawSymbol(graphics, Strings.symbols[4], x, y, colour);
			x += Strings.symbolWidths[4];
		}

		// draw any prefix
		if((symbols & 1) == 1)
		{
			drawSymbol(graphics, Strings.symbols[3], x, y, colour);
			x += Strings.symbolWidths[3];
		}

		// leading zeroes are not drawn unless preceeded by a non-zero
		boolean leadingDigitsRemoved = false;

		// draw the digits
		for(int digit = 0; digit < powersOfTen.length; digit++)
		{
			if(number >= powersOfTen[digit])
			{
				// get the figure and reduce number
				int val = number / powersOfTen[digit];
				number = number % powersOfTen[digit];
				// only draw once a non-zero digit has been seen
				if(val > 0)
				{
					leadingDigitsRemoved = true;
				}
				if(leadingDigitsRemoved)
				{
					x += drawDigit(graphics, val, x, y, colour);
				}
			}
			else if(leadingDigitsRemoved)
			{
				x += drawDigit(graphics, 0, x, y, colour);
			}
		}
		// Zero, and any negative number, draw as a single 0.
		if(!leadingDigitsRemoved)
		{
			x += drawDigit(graphics, 0, x, y, colour);
		}
				
		// draw any postfix
		if((symbols & 4) == 4)
		{
			drawSymbol(graphics, Strings.symbols[2], x, y, colour);
			x += Strings.symbolWidths[2];
		}
		// draw any closing bracket
		if((symbols & 2) == 2)
		{
			drawSymbol(graphics, Strings.symbols[5], x, y, colour);
			x += Strings.symbolWidths[5];
		}

		// The return value is the total width drawn, symbols included.
		return x - startX;
	}

	/*
	 * draws a single digit and returns it's width
	 */
	private static final int drawDigit(Graphics graphics, int value, int x, int y, int colour)
	{
		// no language loaded
		if(instance == null)
		{
			return 0;
		}

		if(value < 0 || value >= digits.length)
		{
			return 0;
		}

		drawSymbol(graphics, digits[value], x, y, colour);

		return digitWidths[value];
	}

	/*
	 * draws a single character in the given colour
	 */
	private static void drawSymbol(Graphics graphics, char symbol, int x, int y, int colour)
	{
		// no language loaded
		if(instance == null)
		{
			return;
		}

		// set the colour
		if(colour == 0)
		{
			graphics.setColor(colorAlert[0], colorAlert[1], colorAlert[2]);
		}
		else
		{
			graphics.setColor(colorNormal[0], colorNormal[1], colorNormal[2]);
		}
		graphics.drawChar(symbol, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * finds the text in the cache, or creates and caches it
	 */
	private static final TextLines findEntry(String str)
	{
		// check the cache for this entry
		TextLines entry = null;
		
		// The cache must not be null, so loadLanguage has to run again after reset or
		// releaseMetrics.
		for(int f = 0; f < cache.length; f++)
		{
			if(cache[f] != null && cache[f].matches(str))
			{
				entry = cache[f];
				break;
			}
		}
		
		// if this entry is not in the cache, create it on the fly, replacing the oldest cached item
		if(entry == null)
		{
			entry = new TextLines(str, true);
			// The cache is a ring of 15 slots, and cacheNext always points at the oldest one to
			// overwrite.
			cache[cacheNext] = entry;
			cacheNext++;
			if (cacheNext >= cache.length)
			{
				cacheNext = 0;
			} 
		}
		
		return entry;
	}
	
	public static final String fillPlaceholders(String str, String value1, String value2, String value3)
	{
		// Tokens are replaced in the order ~1, ~2, ~3, so a "~2" inside value1 is replaced by
		// value2. A null value leaves its token in place.
		if(str.indexOf(separators[0]) >= 0)
		{
			if(value1 != null)
			{
				str = replaceAll(str, separators[0] + "1", value1);
			}
			
			if(value2 != null)
			{
				str = replaceAll(str, separators[0] + "2", value2);
			}
			
			if(value3 != null)
			{
				str = replaceAll(str, separators[0] + "3", value3);
			}
		}
		return str;
	}
	
	/*
	 * draws a string to a graphics context, wrapping as necessary
	 * can handle multiline strings (ie. containing \n's)
	 * this deals only with predefined strings so no need to check the cache
	 */
	public static final void drawEntry(Graphics graphics, int index, int x, int y, int colour, int alignment)
	{
		if(entries == null || index >= entries.length || entries[index] == null)
		{
			return;
		}

		int len;
		int tempX;

		graphics.setFont(font);
		
		TextLines entry = entries[index];

		int startY = 0;

		int lineHeight = getLineHeight();

		for(int row = 0; row < entry.lines.length; row++)
		{
			// calculate X coordinate offset based on alignment
			tempX = x;

			// right aligned
			if(alignment == 1)
			{
				tempX -= entry.getLineWidth(row);
			}
			// centred
			else if (alignment == 2)
			{
				tempX -= (entry.getLineWidth(row)) >> 1;
			}

			// set the colour
			switch (colour)
			{
				// red text
				case 0:
				{
					graphics.setColor(colorAlert[0], colorAlert[1], colorAlert[2]);
					break;
				}
				// highlight colour text
				case 1:
				{
					graphics.setColor(colorHighlight[0], colorHighlight[1], colorHighlight[2]);
					break;
				}
				// normal colour text
				default:
				{
					graphics.setColor(colorNormal[0], colorNormal[1], colorNormal[2]);
					break;
				}
			}

			graphics.drawString(entry.lines[row], tempX, y, 0);

			// add the height of this line
			y += lineHeight;
		}
	}
	
	public static final void releaseMetrics()
	{
		// Drops the font and the width tables as well as the text.
		instance = null;
		entries = null;
		cache = null;
		separatorWidths = null;
		symbolWidths = null;
		font = null;
		digitWidths = null;
	}
}
