/*
 * Builds and runs the game's menu screens from the static `layouts` table, keyed by the current
 * `GameScreen.state`. Each time the state or the screen width changes, `update` calls `rebuild`.
 * That method resets the geometry, creates the title and items from the matching table row,
 * applies fixes for particular states, sizes a tiled background frame to the widest text and
 * stacks the items down it. `handleKey` and `handlePointer` either move the item selection (on
 * list screens) or move a 4-column grid cursor (on the screen that has no items), and they execute
 * the chosen entry. `render` draws the same shared static state. Input and drawing are ignored
 * until `update` has built the layout for the current state.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	/**
	 * Created by the static initializer; `clearCache` drops it.
	 */
	public static GameRegistry registry;
	
	/**
	 * Text entry id of the title, used only while `title` is null; a negative value draws no
	 * title.
	 */
	public static int titleId;
	/**
	 * Literal title text; when set it takes priority over `titleId` both for drawing and for the
	 * frame width.
	 */
	public static String title;
	/**
	 * `header` and `footer` are substituted, together with a country field, into the title of
	 * state -134217685.
	 */
	public static String footer;
	public static String header;
	
	/**
	 * Null on the grid screen, which makes the keys move `cursorRow` and `cursorCol` instead of a
	 * selection.
	 */
	public static MenuItem[] items;
	
	public static int cursorRow;
	/**
	 * Highest row the grid cursor may reach and the last row drawn in the reward grid; on list
	 * screens `insertAt` and `removeItemByCode` move it by one.
	 */
	public static int lastIndex;
	public static int cursorCol;
	/**
	 * Highest column; left and right wrap between 0 and this value.
	 */
	public static int lastColumn;
	
	/**
	 * Index into `items` of the highlighted entry.
	 */
	public static int selected = -1;
	
	/**
	 * Track last started by `updateSound`, so a track is reloaded only when the cursor lands on a
	 * cell with a different one.
	 */
	private static int lastMusic;
	
	/**
	 * State the current layout was built for; -1 forces a build on the first `update`.
	 */
	private static int screenState = -1;
	/**
	 * State entered on the back key; -1 keeps the current screen (see `resolveBackState`).
	 */
	private static int backState = -1;
	
	/**
	 * When true, `rebuild` removes the item with action 4 from state -134217698 and the item with
	 * action 42 from state -134217679.
	 */
	public static boolean hideOptions = false;
	
	/**
	 * Soft-key label ids read from the table; a negative value draws no label.
	 */
	private static int leftLabel;
	private static int rightLabel;
	
	/**
	 * Only consumed in state -33552379, where it re-resolves and re-lays out every actionable
	 * item's text once.
	 */
	public static boolean refreshPending = false;
	
	/**
	 * Last `CursorController.changeCount` seen in state -33552379; a different count triggers a
	 * rebuild.
	 */
	private static int lastCursorChange;
	
	// hit areas of the reward grid cells
	private static Rect[] cellRects;
	
	public static int titleX = -1;
	/**
	 * Title anchor; the title is drawn at `scrollY + titleY`, so it scrolls with the items.
	 */
	public static int titleY = -1;
	/**
	 * Left edge of the background frame, which is always centred on `centerX` after a rebuild.
	 */
	public static int gridX;
	/**
	 * Vertical offset added to everything drawn; it eases towards `targetScroll` in `update`.
	 */
	public static int scrollY;
	public static int gridCols;
	public static int gridRows;
	public static int bannerX;
	public static int gridHeight;
	public static int gridWidth;
	public static int cellSize;
	/**
	 * Animation frame of sprite 26; it counts down once per update and wraps to the last frame.
	 */
	public static int bgFrame = 0;
	public static int targetScroll;
	/**
	 * Pixels moved per update while scrolling: height/32, so 10 on a 320-pixel screen.
	 */
	public static int scrollStep = Screen.height >> 5;
	/**
	 * Half the screen width; `update` compares it with the live width to detect a resize.
	 */
	public static int centerX;
	/**
	 * Vertical spacing between items; `resetLayout` replaces this with height/8 (40 on a 320-pixel
	 * screen).
	 */
	public static int gap = Screen.height <= 200 ? 18 : 23;
	public static int topMargin = Screen.height >> 4;
	
	static
	{
		String[] countries = {"USA", "Germany", "Spain", "Turkey", "Russia"};
		// The registry is built once, when the class is loaded.
		registry = new GameRegistry();
		// the country lists and the SMS offers need the countries loaded
		registry.initRegistration();
	}
	
	// per screen: {state, next state}, {title, last column}, {left icon, right icon}, then {text, action} per item
	public static final int[][][] layouts = 
	{
		{{-402653155, -1}, {-1, 1}, {-1, -1}},
		{{-134217698, -1}, {-1, 1}, {-1, -1}, {8, 1}, {89, 91}, {178, 47}, {12, 2}, {18, 4}, {13, 5}},
		{{-134217697, -134217698}, {-1, 1}, {-1, 34}, {10, 6}, {9, 7}},
		{{-133431255, -134217698}, {49, 0}, {-1, 34}, {50, 8}, {51, 9}, {52, 10}},
		{{-134217696, -134217698}, {-1, 1}, {-1, 34}, {128, 11}, {69, 12}, {166, 13}, {167, 14}, {164, 44},
		{14, 3}}, {{-134217694, -134217696}, {-1, 1}, {-1, 34}, {20, 17}, {21, 18}, {156, 20}, {22, 19}},
		{{-134217692, -134217698}, {-1, 1}, {-1, 34}, {23, 24}, {24, 25}, {25, 26}, {26, 27}},
		{{-134217693, -134217698}, {17, 1}, {-1, 34}, {15, 28}, {16, 29}},
		{{-134217690, -134217694}, {27, 1}, {-1, 34}}, {{-134217689, -134217694}, {28, 1}, {-1, 34}},
		{{-134217688, -134217694}, {29, 1}, {-1, 34}, {62, -1}}, {{-402653168, -134217694}, {157, 1}, {-1, 34}},
		{{-401866744, 511576065}, {-1, 1}, {-1, 34}, {30, 36}, {60, 62}, {82, 61}, {11, 37}},
		{{-402653175, -401866744}, {17, 1}, {-1, 34}, {15, 38}, {16, 39}},
		{{-134215677, -401866744}, {82, 0}, {-1, 34}},
		{{-32765948, 511576065}, {-1, 3}, {-1, -1}},
		{{-33552379, 511576065}, {-1, 1}, {-1, 34}, {1, 73}, {3, 74}, {2, 75}, {48, -1}},
		{{-402653178, -1}, {-1, 0}, {-1, -1}, {11, 38}}, {{-402651129, -1}, {-1, 0}, {-1, -1}, {33, 35}},
		{{-134217686, -134217698}, {80, 0}, {-1, 34}},
		{{-402653174, -401866744}, {83, 0}, {-1, 34}, {85, 99}, {81, 88}},
		{{-402653173, -401866744}, {80, 0}, {-1, 34}},
		{{-134217679, -134217698}, {-1, 0}, {-1, 34}, {153, 40}, {174, 42}, {154, 44}},
		{{-134217685, -134217679}, {84, 0}, {-1, 34}, {85, 45}, {81, 88}},
		{{-134217671, -134217679}, {175, 0}, {-1, 34}}, {{-134217670, -134217679}, {176, 0}, {-1, 34}},
		{{-134217684, -401866744}, {90, 0}, {-1, 34}}, {{-134217683, -134217698}, {90, 0}, {-1, 34}},
		{{-134217682, -134217698}, {87, 0}, {165, 34}, {86, 89}, {159, 46}},
		{{-134217677, -134217682}, {90, 0}, {-1, 34}},
		{{-134217681, -134217679}, {158, 0}, {-1, 34}, {177, 90}},
		{{-134217680, -134217679}, {88, 0}, {-1, 34}, {86, 89}}, {{-134217676, -134217682}, {160, 0}, {-1, 34}},
		{{-134217675, -134217682}, {161, 0}, {-1, 34}}, {{-134217674, -134217682}, {162, 0}, {-1, 34}},
		{{-134217673, -134217682}, {168, 0}, {-1, 34}}, {{-134211503, -134217697}, {163, 0}, {-1, 34}},
		{{-134217672, -134217698}, {110, 0}, {-1, 111}}, {{-134217716, -1}, {92, 0}, {-1, -1}, {11, 38}},
		{{-134217715, -1}, {92, 0}, {-1, -1}, {11, 38}}, {{-134217714, -1}, {92, 0}, {-1, -1}, {11, 38}},
		{{-134217669, -134217698}, {180, 0}, {-1, 34}}, {{-134211511, -134211463}, {95, 0}, {-1, 34}},
		{{-671082422, -134211463}, {125, 0}, {-1, 34}}, {{-134211509, -134211463}, {125, 0}, {-1, 34}},
		{{-134211506, -134211463}, {97, 0}, {-1, 34}}, {{-134211504, -134211507}, {90, 0}, {-1, 34}},
		{{-134211508, -134211505}, {11, 0}, {-1, 34}, {114, 32}, {116, 95}},
		{{-134211505, -1}, {17, 0}, {-1, -1}, {16, 33}, {15, 34}},
		{{-134211475, -134211507}, {116, 0}, {-1, 34}, {145, 94}, {142, -1}, {143, -1}, {144, -1}, {146, -1},
		{147, -1}, {181, 48}}, {{-134211476, 511576065}, {134, 0}, {-1, 13}, {16, 36}, {15, 35}},
		{{-134211483, -134211507}, {152, 0}, {-1, 34}}, {{-402646920, -134217697}, {119, 0}, {-1, 34}}
	};
	
	/**
	 * Rebuilds the current screen. It resets the geometry, copies the first table row whose state
	 * matches, and applies per-state changes to the title and items. It then sizes the frame: its
	 * width follows the widest text, and its height follows the stacked items (except on the fixed
	 * 4x3 grid). Finally it selects the first actionable item. Rows are matched on their first
	 * value only. If no row matches, `items` stays null, and `titleId`, `backState` and `selected`
	 * keep the values they had before, because `resetLayout` does not clear them.
	 */
	private static final void rebuild()
	{
		resetLayout();
		
		int posY;
		// The title sits one line below the top, and items are stacked from there.
		titleY = posY = Strings.getLineHeight();
		
		for (int index = 0; index < layouts.length; index++)
		{
			if (layouts[index][0][0] != GameScreen.state) continue;
			
			titleId = layouts[index][1][0];
			
			backState = layouts[index][0][1];
			lastColumn = layouts[index][1][1];
			
			leftLabel = layouts[index][2][0];
			rightLabel = layouts[index][2][1];
			
			// The first three pairs are the header. A row with only the header leaves `items`
			// null, so the keys drive the grid cursor.
			if (layouts[index].length - 3 > 0)
			{
				items = new MenuItem[layouts[index].length - 3];
				
				for (int entry = 3; entry < layouts[index].length; ++entry)
				{
					int itemIndex = entry - 3;
					int textId = layouts[index][entry][0];
					
					items[itemIndex] = new MenuItem(textId, layouts[index][entry][1]);
				}
			}
			
			break;
		}
		
		switch (GameScreen.state)
		{
			case -402653178:
				// A win shows entries 4 and 138, and a loss shows entry 5. The inserted items have
				// action -1, so the valid-index helpers never select them.
				if (GameScreen.level != null && GameScreen.level.map.winnerIndex == GameScreen.level.map.currentSide)
				{
					insertItemCode(0, 4, -1);
					insertItemCode(1, 138, -1);
				}
				else
				{
					insertItemCode(0, 5, -1);
				}
				break;
			case -402653174:
				// Entry 83 with `settings[6]` filled in as its first placeholder.
				title = Strings.fillPlaceholders(Strings.getEntryText(83), "" + GameScreen.settings[6], null, null);
				break;
			case -402653173:
			case -134217686:
				// The list is the registry's own array, so the deactivation and style changes
				// below are applied to those shared objects.
				items = GameRegistry.countries;
				
				for (int index = 0; index < items.length; index++)
				{
					items[index].activate(false);
					items[index].style = 2;
				}
				break;
			case -402653168:
				title = Strings.fillPlaceholders(Strings.getEntryText(157), Midlet.Version, "gzrbd agoner " + GameRegistry.encodeSyllables(GameScreen.storageKey), null);
				break;
			case -402653155:
			{
				// The language picker uses fixed English labels, with action 100 on every entry.
				title = "Select language:";
				String[] languages = {"English", "Russian", "Bahasa", "Vietnamese", "Farsi"};
				items = new MenuItem[5];
				
				for (int index = 0; index < 5; index++)
				{
					items[index] = new MenuItem(languages[index], 100);
				}
				
				selected = 0;
				break;
			}
			case -402651129:
				if (GameScreen.level != null)
				{
					TileMap map = GameScreen.level.map;
					
					if (map.winnerIndex == map.currentSide)
					{
						insertItemCode(0, 4, -1);
					}
					else
					{
						insertItemCode(0, 5, -1);
					}
					
					insertText(1, Strings.fillPlaceholders(Strings.getEntryText(141), Integer.toString(GameScreen.getActiveUnit().score), null, null), -1);
					selected = nextValidIndex();
				}
				break;
			case -402646920:
				// An error message takes priority over an error code. Both are cleared afterwards,
				// so an error is shown only on the first build after it is set.
				if (Logger.errorMessage != null)
				{
					title = Logger.errorMessage;
				}
				else if (Logger.errorCode >= 0)
				{
					titleId = Logger.errorCode;
				}
				
				Logger.errorMessage = null;
				Logger.errorCode = -1;
				break;
			case -401866744:
				// The item with action 61 is dropped unless `settings[16]` equals `settings[12]`.
				if (GameScreen.settings[16] != GameScreen.settings[12])
				{
					removeItemByCode(61);
				}
				break;
			case -134217716:
			case -134217715:
			case -134217714:
				// Clearing `settings[5]` here means that state -134217698 will not insert its
				// action-30 item, since it does so only when `settings[5]` >= 0.
				GameScreen.settings[5] = -1;
				break;
			case -134217698:
				if (GameScreen.settings[15] == GameScreen.settings[11])
				{
					removeItemByCode(91);
				}
				
				if (hideOptions)
				{
					removeItemByCode(4);
				}
				
				if (GameScreen.settings[5] >= 0)
				{
					// Inserted with action 0 at the top, ahead of the table items.
					insertItemCode(0, 30, 0);
				}
				break;
			case -134217696:
				// The action-11 item becomes entry 128 followed by a suffix entry chosen by
				// `settings[10]` (0→130, 1→129, 2→131, 3→132, 4→133); other values keep the table
				// text.
				switch (GameScreen.settings[10])
				{
					case 0:
						findItemByCode(11).setText(Strings.getEntryText(128) + Strings.getEntryText(130));
						break;
					case 1:
						findItemByCode(11).setText(Strings.getEntryText(128) + Strings.getEntryText(129));
						break;
					case 2:
						findItemByCode(11).setText(Strings.getEntryText(128) + Strings.getEntryText(131));
						break;
					case 3:
						findItemByCode(11).setText(Strings.getEntryText(128) + Strings.getEntryText(132));
						break;
					case 4:
						findItemByCode(11).setText(Strings.getEntryText(128) + Strings.getEntryText(133));
						break;
					default:
						break;
				}
				
				// `settings[9]` picks the text for the action-12 item in reverse order: -1→69,
				// 0→73, 1→72, 2→71, 3→70.
				switch (GameScreen.settings[9])
				{
					case -1:
						findItemByCode(12).textId = 69;
						break;
					case 0:
						findItemByCode(12).textId = 73;
						break;
					case 1:
						findItemByCode(12).textId = 72;
						break;
					case 2:
						findItemByCode(12).textId = 71;
						break;
					case 3:
						findItemByCode(12).textId = 70;
						break;
					default:
						break;
				}
				break;
			case -134217685:
				title = Strings.fillPlaceholders(Strings.getEntryText(84), header, footer, GameRegistry.countryFields[7]);
				break;
			case -134217679:
				if (hideOptions)
				{
					removeItemByCode(42);
				}
				break;
			case -134211508:
				title = Strings.getEntryText(109) + "\n" + Logger.statusText;
				break;
			case -134211475:
				// These items are found by text id because most of them carry action -1 in the
				// table; each one gets a value from `Logger` appended to its label.
				findItemByTag(145).setText(Strings.getEntryText(145) + Logger.tableName);
				findItemByTag(142).setText(Strings.getEntryText(142) + Logger.tableRank);
				findItemByTag(143).setText(Strings.getEntryText(143) + Logger.tableInfo);
				findItemByTag(144).setText(Strings.getEntryText(144) + Integer.toString(Logger.tableWins));
				findItemByTag(146).setText(Strings.getEntryText(146) + Integer.toString(Logger.tableLosses));
				findItemByTag(147).setText(Strings.getEntryText(147) + Integer.toString(Logger.tableDraws));
				break;
			case -32765948:
				// A fixed 4x3 grid. Setting `gridRows` here also skips the vertical stacking step
				// below.
				gridCols = 4;
				gridRows = 3;
				gridWidth = gridCols * cellSize;
				gridHeight = gridRows * cellSize;
				gridX = centerX - (gridWidth >> 1);
				break;
			default:
				break;
		}
		
		switch (GameScreen.state)
		{
			case -32765948:
				break;
			default:
			{
				// the frame is as wide as the widest text
				int widest = 0;
				
				if (title != null)
				{
					widest = Strings.measureWidth(title);
				}
				else if (titleId >= 0)
				{
					widest = Strings.getEntryWidth(titleId);
				}
				
				if (items != null)
				{
					for (int index = 0; index < items.length; index++)
					{
						int textWidth = 0;
						
						if (items[index].textKey != null)
						{
							textWidth = Strings.measureWidth(items[index].textKey);
						}
						else if (items[index].textId >= 0)
						{
							textWidth = Strings.getEntryWidth(items[index].textId);
						}
						
						if (textWidth > widest)
						{
							widest = textWidth;
						}
					}
				}
				
				if (widest > 0)
				{
					// Adds two cells of margin to the width. For example, widest 100 and cellSize
					// 24 gives 100/24+2 = 6 columns, or 144 pixels.
					gridCols = widest / cellSize + 2;
					gridWidth = gridCols * cellSize;
				}
				else
				{
					gridCols = 1;
					gridWidth = gridCols * cellSize;
				}
				
				gridX = centerX - (gridWidth >> 1);
				break;
			}
		}
		
		// `gridRows` is still -1 from `resetLayout` on every screen except the fixed grid.
		if (gridRows < 0)
		{
			if (title != null)
			{
				posY += Strings.measureHeight(title) + gap;
			}
			else if (titleId >= 0)
			{
				posY += Strings.getEntryHeight(titleId) + gap;
			}
			
			if (items != null)
			{
				for (int index = 0; index < items.length; index++)
				{
					if (items[index] != null)
					{
						items[index].style = 2;
						items[index].setPosition(centerX, posY);
						
						// Each item advances `posY` by `gap` plus whatever its text is taller than
						// one line. With gap 40, a two-line item 32 high and a line height of 16,
						// that is 56.
						posY += gap + items[index].textHeight - Strings.getLineHeight();
					}
				}
			}
			
			// Still 0 unless an insert or removal changed it; in that case it becomes the number
			// of actionable items minus one.
			if (lastIndex == 0)
			{
				lastIndex = lastValidIndex();
			}
			
			gridHeight = posY;
			// Rounds the height up to whole cells, always adding one. With posY 250 and cellSize
			// 24, that gives 11 rows, or 264 pixels.
			gridRows = gridHeight / cellSize + 1;
			gridHeight = cellSize * gridRows;
		}
		
		// Starting above `targetScroll` (which is `topMargin`) makes `update` slide the menu into
		// place.
		scrollY = -20;
		
		selected = firstValidIndex();
		
		if (items != null && items[selected] != null)
		{
			items[selected].activate(true);
		}
		else
		{
			selected = 0;
		}
	}
	
	/**
	 * Restores the default geometry from the screen size and sprite sizes. It clears `items` and
	 * `title`, puts the cursor at the origin, and marks the grid height as not yet computed
	 * (`gridRows` -1). `titleId`, `backState` and `selected` are left for `rebuild` to set.
	 */
	private static final void resetLayout()
	{
		gap = Screen.height >> 3;
		
		// Cells take the height of sprite 26, the tile that `drawGrid` repeats.
		cellSize = Sprites.height(26);
		
		centerX = Screen.width >> 1;
		
		// Centres sprite 35, which `render` draws at the top of the backdrop.
		bannerX = centerX - (Sprites.width(35) >> 1);
		
		if (GameCanvas2.smallScreen)
		{
			topMargin = Sprites.height(25) + 3;
		}
		else
		{
			topMargin = Screen.height >> 4;
		}
		
		items = null;
		title = null;
		targetScroll = topMargin;
		
		cursorRow = 0;
		lastIndex = 0;
		cursorCol = 0;
		lastColumn = 1;
		
		titleX = centerX;
		
		gridRows = -1;
		gridHeight = -1;
		gridCols = Screen.width / cellSize + 1;
		
		gridWidth = Screen.width;
		gridX = 0;
		
		leftLabel = -1;
		rightLabel = -1;
		
		scrollStep = Screen.height >> 5;
	}
	
	private static void insertItemCode(int index, int textId, int action)
	{
		insertAt(index, textId, null, action);
	}

	private static void insertText(int index, String text, int action)
	{
		insertAt(index, 0, text, action);
	}
	
	/**
	 * Inserts a new item at `index` and shifts later items down by one. Example: [A,B] with index
	 * 1 becomes [A,new,B]. `items` must be non-null and `index` must be between 0 and its length.
	 * A non-null `text` is used in preference to `textId`. The selection resets to 0, and
	 * `lastIndex` grows by one.
	 */
	private static final void insertAt(int index, int textId, String text, int action)
	{
		MenuItem[] oldItems = items;
		
		items = new MenuItem[oldItems.length + 1];
		
		for (int itemIndex = 0; itemIndex < oldItems.length + 1; itemIndex++)
		{
			if (itemIndex == index)
			{
				if (text == null)
				{
					items[itemIndex] = new MenuItem(textId, action);
				}
				else 
				{
					items[itemIndex] = new MenuItem(text, action);
				}
			}
			else if (itemIndex < index)
			{
				items[itemIndex] = oldItems[itemIndex];
			}
			else 
			{
				items[itemIndex] = oldItems[itemIndex - 1];
			}
		}
		
		lastIndex++;
		
		selected = 0;
	}
	
	/**
	 * Removes the first item whose action matches and closes the gap. Example: [A,B,C] without B
	 * becomes [A,C]. It does nothing on a null or empty list or when no item matches.
	 */
	private static void removeItemByCode(int action)
	{
		if (items == null)
		{
			return;
		}
		
		if (items.length <= 0)
		{
			return;
		}
		
		int found = -1;
		
		for (int index = 0; index < items.length; index++)
		{
			if (items[index].action == action)
			{
				found = index;
				
				break;
			}
		}
		
		if (found < 0)
		{
			return;
		}
		
		MenuItem[] oldItems = items;
		
		items = new MenuItem[oldItems.length - 1];
		
		for (int index = 0; index < oldItems.length - 1; index++)
		{
			if (index < found)
			{
				items[index] = oldItems[index];
			}
			else if (index != oldItems.length) 
			{
				items[index] = oldItems[index + 1];
			}
		}
		
		// Keeps `lastIndex` in step with `insertAt`, which increments it.
		lastIndex--;
		
		selected = 0;
	}
	
	/**
	 * Returns the first item with the given action, or null when there is none or the list is null
	 * or empty. Callers in `rebuild` dereference the result directly.
	 */
	public static MenuItem findItemByCode(int action)
	{
		if (items == null)
		{
			return null;
		}
		
		if (items.length <= 0)
		{
			return null;
		}
		
		int found = -1;
		
		for (int index = 0; index < items.length; index++)
		{
			if (items[index].action == action)
			{
				found = index;
				
				break;
			}
		}
		
		if (found < 0)
		{
			return null;
		}
		
		return items[found];
	}
	
	/**
	 * Matches on textId, not on action.
	 */
	public static MenuItem findItemByTag(int tag)
	{
		if (items == null)
		{
			return null;
		}
		
		if (items.length <= 0)
		{
			return null;
		}
		
		int found = -1;
		
		for (int index = 0; index < items.length; index++)
		{
			if (items[index].textId == tag)
			{
				found = index;
				
				break;
			}
		}
		
		if (found < 0)
		{
			return null;
		}
		
		return items[found];
	}
	
	/**
	 * Only in state -134217697: the viewport pans to one of three fixed points, chosen by whether
	 * item 0, item 1 or a later item is selected.
	 */
	public static final void updateCamera()
	{
		if (GameScreen.state == -134217697)
		{
			if (selected == 0)
			{
				Viewport.scrollTo(0, 0, false);
			}
			else if (selected == 1)
			{
				Viewport.scrollTo(220, 220, false);
			}
			else 
			{
				Viewport.scrollTo(0, 500, false);
			}
		}
	}
	
	/**
	 * Key codes come in pairs: 2/12 up, 4/15 left, 5/16 select, 6/13 right and 8/14 down. Code 17
	 * acts on the left soft label, and 18 goes back. On list screens, up and down move between
	 * actionable items and scroll by `gap` once the selection cannot move further. Without items,
	 * they move the grid cursor.
	 */
	public static final void handleKey(int key)
	{
		if (GameScreen.state != screenState)
		{
			return;
		}
		
		// During play, once more than 11 plays have been counted, a key press diverts to another
		// screen when GameRegistry.randomRange returns 0 and the two settings differ. The key itself is
		// then dropped.
		// Play counts are settings[1]; single-player play is sceneMode 0.
		if (GameScreen.level != null && GameScreen.sceneMode == 0 && GameScreen.settings[1] > 11
				&& GameRegistry.randomRange(0, 10) == 0 && GameScreen.settings[14] != GameScreen.settings[18])
		{
			GameScreen.state = -134217715;
			return;
		}
		
		switch (key)
		{
			case 2:
			case 12:
				if (items != null)
				{
					// An item that cannot be selected or is off screen scrolls the view down
					// instead, but only while the content is scrolled up (`targetScroll` < 0).
					int previous = prevValidIndex();
					
					if (items[previous] != null && items[previous].isOnScreen())
					{
						if (selected != previous)
						{
							items[selected].activate(false);
							selected = previous;
							items[selected].activate(true);
							break;
						}
						
						if (targetScroll < 0)
						{
							targetScroll += gap;
							break;
						}
					}
					else if (targetScroll < 0)
					{
						targetScroll += gap;
					}
					
					return;
				}
				
				// The grid row is clamped at 0; the view also scrolls back towards 0 while it is
				// above it.
				cursorRow--;
				
				if (cursorRow < 0)
				{
					cursorRow = 0;
				}
				
				if (targetScroll < 0)
				{
					targetScroll += gap;
					return;
				}
				break;
				
			case 4:
			case 15:
				cursorCol--;
				
				if (cursorCol < 0)
				{
					// Wraps from column 0 to the last column.
					cursorCol = lastColumn;
					return;
				}
				break;
				
			case 5:
			case 16:
				if (items != null)
				{
					items[selected].execute();
					return;
				}
				
				switch (GameScreen.state)
				{
					case -32765948:
					{
						Sound.stop();
						
						int coins = GameScreen.getActiveUnit().funds;
						
						// Cells are numbered col + 4*row, which matches the `lastColumn + 1` used
						// in `render`, because the grid state's table row sets `lastColumn` to 3.
						// Cells 0–4 cost 65, 100, 130, 150 and 1000. For example, row 1, column 0
						// is cell 4 and needs 1000 funds. Without enough funds the press is
						// ignored. Otherwise the cursor controller gets state 10–14 and the game
						// moves to state 510658562.
						switch (cursorCol + 4 * cursorRow)
						{
							case 0:
								if (coins < 65)
								{
									return;
								}
								CursorController.setState((byte) 10);
								GameScreen.state = 510658562;
								return;
							case 1:
								if (coins < 100)
								{
									return;
								}
								CursorController.setState((byte) 11);
								GameScreen.state = 510658562;
								return;
							case 2:
								if (coins < 130)
								{
									return;
								}
								CursorController.setState((byte) 12);
								GameScreen.state = 510658562;
								return;
							case 3:
								if (coins < 150)
								{
									return;
								}
								CursorController.setState((byte) 13);
								GameScreen.state = 510658562;
								return;
							case 4:
								if (coins < 1000)
								{
									return;
								}
								CursorController.setState((byte) 14);
								GameScreen.state = 510658562;
								return;
							default:
								return;
						}
					}
					default:
						return;
				}
				
			case 6:
			case 13:
				cursorCol++;
				
				if (cursorCol > lastColumn)
				{
					cursorCol = 0;
					return;
				}
				break;
				
			case 8:
			case 14:
				if (items != null)
				{
					// If `nextValidIndex` finds no later item, it returns `selected` itself. The
					// content then scrolls up by `gap`, unless its bottom is already above the
					// screen's bottom edge.
					int next = nextValidIndex();
					
					if (items[next] != null && items[next].isOnScreen())
					{
						if (selected != next)
						{
							items[selected].activate(false);
							selected = next;
							items[selected].activate(true);
							break;
						}
						
						if (targetScroll + gridHeight < Screen.height)
						{
							return;
						}
					}
					
					targetScroll -= gap;
					return;
				}
				
				cursorRow++;
				
				// The grid row is clamped at `lastIndex`. The view scrolls while the frame's
				// bottom reaches the screen's bottom edge or beyond.
				if (cursorRow > lastIndex)
				{
					cursorRow = lastIndex;
				}
				
				if (targetScroll + gridHeight >= Screen.height)
				{
					targetScroll -= gap;
					return;
				}
				break;
				
			case 17:
				// Only label 165 has an action, which opens state -134217681; any other label
				// ignores the key.
				switch (leftLabel)
				{
					case 165:
						GameScreen.state = -134217681;
						break;
					default:
						break;
				}
				return;
				
			case 18:
				GameScreen.state = resolveBackState();
				Sound.stop();
				return;
				
			default:
				break;
		}
	}
	
	/**
	 * Called every frame. It rebuilds when the state changes or the screen width no longer matches
	 * `centerX`, clearing the pointer hit areas first so they are recomputed. It then runs the
	 * sound and camera hooks, eases `scrollY` towards `targetScroll` and advances the background
	 * animation.
	 */
	public static final void update()
	{
		if (GameScreen.state != screenState || centerX != Screen.width >> 1)
		{
			cellRects = null;
			rebuild();
			screenState = GameScreen.state;
		}
		
		// Re-resolves and re-lays out the text of every actionable item, in this state only.
		if (refreshPending && GameScreen.state == -33552379)
		{
			refreshPending = false;
			
			if (items != null)
			{
				for (int index = 0; index < items.length; index++)
				{
					if (items[index] != null && items[index].action != -1)
					{
						items[index].resetText();
						items[index].layout();
					}
				}
			}
		}
		
		updateSound();
		updateCamera();
		
		switch (GameScreen.state)
		{
			case -134217698:
				Viewport.scrollTo(0, 0, false);
				break;
			case -33552379:
				if (lastCursorChange != CursorController.changeCount)
				{
					rebuild();
					lastCursorChange = CursorController.changeCount;
				}
				break;
			default:
				break;
		}
		
		if (scrollY != targetScroll)
		{
			// The grid state and state -33552379 jump straight to the target scroll instead of
			// easing, fixing `lastIndex` at 1 and 2 respectively. Right after a rebuild `scrollY`
			// is -20 while the target is `topMargin`, so this runs on the first update of those
			// screens.
			if (GameScreen.state == -32765948)
			{
				lastIndex = 1;
				scrollY = targetScroll;
				return;
			}
			
			if (GameScreen.state == -33552379)
			{
				lastIndex = 2;
				scrollY = targetScroll;
				return;
			}
		}
		
		// scroll smoothly towards the target
		if (scrollY != targetScroll)
		{
			// Moves by `scrollStep` per update and snaps once the remaining distance is smaller
			// than one step. Example: step 10 from -20 to 20 goes -10, 0, 10, 20.
			if (scrollStep > GameRegistry.abs(scrollY - targetScroll))
			{
				scrollY = targetScroll;
			}
			else
			{
				if (scrollY < targetScroll)
				{
					scrollY += scrollStep;
				}
				
				if (scrollY > targetScroll)
				{
					scrollY -= scrollStep;
				}
			}
		}
		
		if (bgFrame > 0)
		{
			bgFrame--;
			return;
		}
		
		// Restarts the countdown at the last frame, so the tile cycles from its last frame down to
		// frame 0.
		bgFrame = Sprites.frameCount(26) - 1;
	}
	
	public static final void quitGame()
	{
		// The state is set to 0 before the MIDlet is asked to quit.
		GameScreen.state = 0;
		Midlet.inst.quit();
	}
	
	public static final void openUrl(String url, boolean quitAlways)
	{
		boolean mustQuit;
		
		try
		{
			// In MIDP, `platformRequest` returns true when the MIDlet must exit before the request
			// can be handled. If it throws, the method returns without quitting, even when
			// `quitAlways` is set.
			mustQuit = Midlet.inst.platformRequest(url);
		}
		catch (Exception e)
		{
			return;
		}
		
		if (mustQuit || quitAlways)
		{
			quitGame();
		}
	}
	
	/**
	 * Tiles sprite 26 over `gridCols` × `gridRows` cells at the current scroll. At detail level 2
	 * or above, it also draws a border from sprite 27 frames: 0, 1 and 2 along the top row, 3 and
	 * 4 down the left and right sides, and 5, 6 and 7 along the bottom row. The border is spaced
	 * by sprite 27's width.
	 */
	private static final void drawGrid(Graphics graphics)
	{
		for (int row = 0; row < gridRows; row++)
		{
			for (int col = 0; col < gridCols; col++)
			{
				int x = gridX + col * cellSize;
				int y = scrollY + row * cellSize;
				
				Sprites.drawSprite(graphics, 26, bgFrame, x, y);
			}
		}
		
		if (Screen.detailLevel < 2)
		{
			return;
		}
		
		int step = Sprites.width(27);
		
		int right = gridX + (gridCols - 1) * step;
		int left = gridX;
		
		int y = scrollY + step;
		int top = scrollY;
		
		for (int row = 1; row < gridRows - 1; row++)
		{
			Sprites.drawSprite(graphics, 27, 3, left, y);
			Sprites.drawSprite(graphics, 27, 4, right, y);
			
			y += step;
		}
		
		int x = left + step;
		int bottom = scrollY + (gridRows - 1) * step;
		
		for (int col = 1; col < gridCols - 1; col++)
		{
			Sprites.drawSprite(graphics, 27, 1, x, top);
			Sprites.drawSprite(graphics, 27, 6, x, bottom);
			
			x += step;
		}
		
		Sprites.drawSprite(graphics, 27, 0, left, top);
		Sprites.drawSprite(graphics, 27, 2, right, top);
		Sprites.drawSprite(graphics, 27, 5, left, bottom);
		Sprites.drawSprite(graphics, 27, 7, right, bottom);
	}
	
	/**
	 * Draws, in order: the backdrop and banner (scene mode 2 at detail above 1), the cursor
	 * selection in state -33552379, the background frame when a level exists, the title, the
	 * items, state-specific extras and the soft-key labels. Nothing is drawn until `update` has
	 * built the current state.
	 */
	public static final void render(Graphics graphics)
	{
		if (GameScreen.state != screenState)
		{
			return;
		}
		
		if (GameScreen.sceneMode == 2 && Screen.detailLevel > 1)
		{
			if (GameScreen.level != null)
			{
				Sprites.drawTiled(graphics, GameScreen.level.map.screenRect, 31);
			}
			
			Sprites.drawSprite(graphics, 35, 0, bannerX, 0);
		}
		
		if (GameScreen.state == -33552379)
		{
			CursorController.renderSelection(graphics);
		}
		
		if (GameScreen.level != null)
		{
			drawGrid(graphics);
		}
		
		if (title == null)
		{
			if (titleId >= 0)
			{
				Strings.drawEntry(graphics, titleId, titleX, scrollY + titleY, 2, 2);
			}
		}
		else 
		{
			Strings.drawText(graphics, title, titleX, scrollY + titleY, 2, 2);
		}
		
		if (items != null)
		{
			for (int index = 0; index < items.length; index++)
			{
				items[index].paint(graphics);
			}
		}
		
		switch (GameScreen.state)
		{
			case -134215677:
				TileMap.drawMinimap(graphics);
				break;
			case -401866744:
			{
				int value = GameScreen.settings[6];
				int labelWidth = Strings.getEntryWidth(60);
				
				// Draws the value of `settings[6]` just to the right of the centred label of item
				// 1.
				Strings.drawNumber(graphics, value, (Screen.width >> 1) + (labelWidth >> 1), items[1].posY + scrollY, 2, 2);
				break;
			}
			case -133431255:
				// When `isMapOpen` is true for the selected index, a sprite 37 marker is drawn on
				// each side of that item's text.
				if (GameScreen.isMapOpen(selected))
				{
					int itemWidth = items[selected].getWidth();
					int y = items[selected].posY + scrollY;
					
					Sprites.drawSprite(graphics, 37, 0, centerX - (itemWidth >> 1) - Sprites.width(37), y);
					Sprites.drawSprite(graphics, 37, 0, centerX + (itemWidth >> 1), y);
				}
				break;
			case -32765948:
			{
				int price = 0;
				int coins = GameScreen.getActiveUnit().funds;
				
				switch (cursorCol + cursorRow * (lastColumn + 1))
				{
					case 0:
						price = 65;
						break;
					case 1:
						price = 100;
						break;
					case 2:
						price = 130;
						break;
					case 3:
						price = 150;
						break;
					case 4:
						price = 1000;
						break;
					default:
						break;
				}
				
				int cursorFrame = 2;
				
				// Cursor frame 2 marks an affordable cell and frame 0 one the unit cannot pay for;
				// cells without a price count as affordable.
				if (price > coins)
				{
					cursorFrame = 0;
				}
				
				int half = cellSize >> 1;
				
				Sprites.drawFrameCentered(graphics, 24, cursorFrame, gridX + cellSize * cursorCol + half, scrollY + cellSize * cursorRow + half);
				
				int baseX = gridX + (cellSize >> 1);
				int baseY = scrollY + (cellSize >> 1);
				
				int frameSprite = 49;
				
				// Team 0 gets sprite 50 behind the icons; other teams get sprite 49.
				if (GameScreen.getActiveUnit().team == 0)
				{
					frameSprite = 50;
				}
				
				for (int col = 0; col <= lastColumn; col++)
				{
					for (int row = 0; row <= lastIndex; row++)
					{
						int icon;
						
						switch (row * (lastColumn + 1) + col)
						{
							case 0:
								icon = 16;
								break;
							case 1:
								icon = 17;
								break;
							case 2:
								icon = 11;
								break;
							case 3:
								icon = 18;
								break;
							case 4:
								icon = 19;
								break;
							default:
								// Only cells 0–4 have icons; the rest of the rows up to
								// `lastIndex` stay empty.
								icon = -1;
								break;
						}
						
						if (icon >= 0)
						{
							int x = baseX + cellSize * col;
							int y = baseY + cellSize * row;
							
							Sprites.drawFrameCentered(graphics, frameSprite, 0, x, y + 3);
							Sprites.drawFrameCentered(graphics, icon, 0, x, y);
						}
					}
				}
				
				if (price > 0)
				{
					int color = 2;
					
					if (price > coins)
					{
						color = 0;
					}
					
					// The price line sits one row below the last grid row: entry 32 followed by
					// the price, in colour 0 when the price exceeds the unit's funds.
					int textY = baseY + cellSize * (lastIndex + 1);
					
					Strings.drawEntry(graphics, 32, baseX, textY, 2, 0);
					Strings.drawNumber(graphics, price, baseX + Strings.getEntryWidth(32), textY, 1, color);
				}
				break;
			}
			default:
				break;
		}
		
		if (leftLabel >= 0)
		{
			Sprites.drawLeftLabel(graphics, leftLabel);
		}

		if (rightLabel >= 0)
		{
			Sprites.drawRightLabel(graphics, rightLabel);
		}
	}
	
	/**
	 * With no back state in the table, the back key keeps the current screen.
	 */
	private static final int resolveBackState()
	{
		if (backState != -1)
		{
			return backState;
		}
		
		return screenState;
	}
	
	/**
	 * Type 6 events are ignored. On list screens, `containsPoint` receives the event type and the
	 * y coordinate, but not x. Tapping the selected item executes it, and tapping any other item
	 * selects it.
	 */
	public static final void handlePointer(int type, int x, int y)
	{
		if (GameScreen.state != screenState)
		{
			return;
		}
	
		if (type == 6)
		{
			return;
		}
		
		if (items != null)
		{
			for (int index = 0; index < items.length; index++)
			{
				if (items[index].containsPoint(type, y))
				{
					if (selected == index)
					{
						items[selected].execute();
						return;
					}
					
					items[selected].activate(false);
					selected = index;
					cursorRow = index;
					items[selected].activate(true);
					return;
				}
			}
			
			return;
		}
		
		if (GameScreen.state == -32765948)
		{
			if (cellRects == null)
			{
				// Built lazily from the current `scrollY`. The grid state snaps its scroll to the
				// target in `update`, so these boxes stay valid until `update` clears them on the
				// next rebuild. Boxes 0–3 form the top row and box 4 starts the second row.
				cellRects = new Rect[5];
				
				cellRects[0] = new Rect(gridX, scrollY, gridX + cellSize, scrollY + cellSize);
				cellRects[1] = new Rect(gridX + cellSize, scrollY, gridX + 2 * cellSize, scrollY + cellSize);
				cellRects[2] = new Rect(gridX + 2 * cellSize, scrollY, gridX + 3 * cellSize, scrollY + cellSize);
				cellRects[3] = new Rect(gridX + 3 * cellSize, scrollY, gridX + 4 * cellSize, scrollY + cellSize);
				cellRects[4] = new Rect(gridX, scrollY + cellSize, gridX + cellSize, scrollY + 2 * cellSize);
			}
			
			// Only type 3 events act on the grid. Tapping the current cell acts like select key
			// 16. Tapping another cell moves the cursor there; for example, box 4 becomes column
			// 0, row 1.
			if (type == 3)
			{
				int current = cursorCol + cursorRow * 4;
				
				for (int index = 0; index < 5; index++)
				{
					if (cellRects[index].contains(x, y))
					{
						if (current == index)
						{
							handleKey(16);
						}
						else 
						{
							cursorCol = index % 4;
							cursorRow = index / 4;
						}
					}
				}
			}
		}
	}
	
	/**
	 * On the grid screen, and not on small screens, each priced cell 0–4 has its own track, 40–44.
	 * A new track is stopped, loaded and played when the cursor reaches a cell with a different
	 * track. Cells without a track stop the sound.
	 */
	private static final void updateSound()
	{
		if (GameScreen.state == -32765948 && !GameCanvas2.smallScreen)
		{
			int cell = cursorCol + cursorRow * 4;
			int track = -1;
			
			switch (cell)
			{
				case 0:
					track = 40;
					break;
				case 1:
					track = 41;
					break;
				case 2:
					track = 42;
					break;
				case 3:
					track = 43;
					break;
				case 4:
					track = 44;
					break;
				default:
					break;
			}
			
			if (track >= 0)
			{
				if (lastMusic != track)
				{
					lastMusic = track;
					
					Sound.stop();
					Sound.load(track);
					Sound.play(4, 10000, false);
				}
			}
			else
			{
				Sound.stop();
			}
		}
	}
	
	/**
	 * Counts items whose action is not -1; display-only entries are excluded.
	 */
	private static final int countItems()
	{
		if (items != null)
		{
			int count = 0;
	
			for (int index = 0; index < items.length; ++index)
			{
				if (items[index].action != -1)
				{
					count++;
				}
			}
			
			return count;
		}
		else 
		{
			return 0;
		}
	}
	
	/**
	 * Falls back to index 0 when no item is actionable or the list is null.
	 */
	private static final int firstValidIndex()
	{
		if (items != null)
		{
			for (int index = 0; index < items.length; index++)
			{
				if (items[index].action != -1)
				{
					return index;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns the number of actionable items minus one, floored at 0; it is a count, not a search
	 * for the last index.
	 */
	private static final int lastValidIndex()
	{
		if (items != null)
		{
			int last = countItems() - 1;
			
			if (last < 0)
			{
				last = 0;
			}
			
			return last;
		}
		else 
		{
			return 0;
		}
	}
	
	/**
	 * Forces a rebuild without waiting for a state change.
	 */
	public static void reload()
	{
		rebuild();
	}
	
	/**
	 * Returns the first actionable index after `selected`, or `selected` itself when there is
	 * none. For example, in [A(-1), B, C(-1)] with B selected, it returns B's index, 1.
	 */
	private static final int nextValidIndex()
	{
		if (items != null)
		{
			for (int index = selected + 1; index < items.length; index++)
			{
				if (index >= 0 && index < items.length && items[index].action != -1)
				{
					return index;
				}
			}
			
			return selected;
		}
		else 
		{
			return 0;
		}
	}
	
	/**
	 * Returns the last actionable index before `selected`, or 0 when there is none, even if item 0
	 * has action -1.
	 */
	private static final int prevValidIndex()
	{
		if (items != null)
		{
			for (int index = selected - 1; index >= 0; index--)
			{
				if (index >= 0 && index < items.length && items[index].action != -1)
				{
					return index;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Drops the registry and the cached texts, items and hit areas. `screenState` is kept, so
	 * `update` does not rebuild until the state or the screen width changes.
	 */
	public static final void clearCache()
	{
		registry = null;
		title = null;
		footer = null;
		header = null;
		items = null;
		cellRects = null;
	}
	
	public MenuScreen()
	{
	}
}
