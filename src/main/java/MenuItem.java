import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * One menu entry: a text id or a text, its place on the menu, highlight, pointer hit and the
 * action it runs.
 */
public final class MenuItem
{
	// bonuses one in-game SMS buys; GameScreen adds it to settings[6] once the SMS is sent
	public static int mode = 1;
	
	// the text when built from (or set to) a string; null draws the text id
	public String textKey;
	// the text id, -1 for an item built from a string
	public int textId;
	// alignment of the text at posX (0 left, 1 right, 2 centred)
	public int style;
	/**
	 * The action execute runs; -1 marks a caption line, which containsPoint never hits.
	 */
	public int action;
	public int posX;
	public int posY;
	/**
	 * Set by layout; it stays 0 until the item is positioned or its text is set.
	 */
	public int textHeight;
	
	private int width;
	private boolean active;
	
	public MenuItem(int textId, int action)
	{
		this.textId = textId;
		this.action = action;
		
		// Fills textKey only for the upgrade items; the measuring waits for setPosition.
		resetText();
	}
	
	public MenuItem(String text, int action)
	{
		// A textId of -1 makes resetText leave this string alone.
		this.textId = -1;
		this.textKey = text;
		this.action = action;
	}
	
	public final void activate(boolean on)
	{
		active = on;
	}
	
	public final void setText(String text)
	{
		textKey = text;
		
		// Measures again at once, so width and height match the new text.
		layout();
	}
	
	/**
	 * An item built from a text id draws that id again. The upgrade items add the price of the
	 * selected tower's next upgrade, since the upgrade menu refreshes its texts after each upgrade.
	 */
	public final void resetText()
	{
		if (textId < 0)
		{
			return;
		}
		
		textKey = null;
		
		// With no tower selected or its slot empty, the plain text id is drawn.
		if (action >= 73 && action <= 75 && CursorController.selectedIndex >= 0 && TileMap.units != null
				&& TileMap.units[CursorController.selectedIndex] != null)
		{
			MapUnit2 unit = TileMap.units[CursorController.selectedIndex];
			// 73 is damage, 74 range and 75 fire rate, the same split as upgrade().
			int price = action == 73 ? unit.damagePrice : (action == 74 ? unit.rangePrice : unit.fireRatePrice);
			
			// -1 marks an upgrade that is complete
			if (price > 0)
			{
				// The price is appended straight after the text, with no space added.
				textKey = Strings.getEntryText(textId) + price;
			}
		}
	}
	
	public final void layout()
	{
		if (textKey != null)
		{
			width = Strings.measureWidth(textKey);
			textHeight = Strings.measureHeight(textKey);
		}
		else if (textId >= 0)
		{
			width = Strings.getEntryWidth(textId);
			textHeight = Strings.getEntryHeight(textId);
		}
	}
	
	/**
	 * Also measures the text, so the size follows the current language and font.
	 */
	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
		
		layout();
	}
	
	public final void paint(Graphics graphics)
	{
		// Colour 1 is the selected item, 2 the others.
		int colour = active ? 1 : 2;
		int y = posY + MenuScreen.scrollY;
		
		if (textKey != null)
		{
			Strings.drawText(graphics, textKey, posX, y, colour, style);
		}
		else if (textId >= 0)
		{
			Strings.drawEntry(graphics, textId, posX, y, colour, style);
		}
	}
	
	/**
	 * Tested against the scroll target, so a key press during the scroll sees where the menu goes.
	 */
	public final boolean isOnScreen()
	{
		int y = posY + MenuScreen.targetScroll;
		
		// The whole item must fit; e.g. with target 0 on a 320 screen, posY 300 and height 20 is
		// on screen, posY 301 is not.
		return y >= 0 && y + textHeight <= Screen.height;
	}
	
	/**
	 * Only a press (event type 3) on the item's row counts; caption lines are never hit.
	 */
	public final boolean containsPoint(int type, int y)
	{
		int top = posY + MenuScreen.scrollY;
		
		return type == 3 && action != -1 && y >= top && y < top + textHeight;
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public final void execute()
	{
		switch (action)
		{
			// continue the saved game: not setScene, which clears settings[5], so loadMap restores it
			case 0:
				GameScreen.sceneParam = GameScreen.settings[5];
				GameScreen.sceneMode = 0;
				GameScreen.state = 158;
				break;
			case 1:
				GameScreen.state = -134217697;
				break;
			case 2:
				GameScreen.state = -134217696;
				break;
			case 3:
				GameScreen.state = -134217694;
				break;
			case 4:
				GameScreen.state = -134217692;
				break;
			case 5:
				GameScreen.state = -134217693;
				break;
			case 6:
				GameScreen.state = -133431255;
				break;
			case 7:
				// the dialog's callback 7 stores the name; a valid name connects
				if (!Logger.isValidName(Logger.userName))
				{
					TextInputDialog.showById(145, Logger.userName, 7, 16, TextField.ANY);
				}
				else
				{
					GameScreen.state = -134211511;
				}
				break;
			case 8:
			case 9:
			case 10:
				// a locked map does not start
				if (GameScreen.isMapOpen(action - 8))
				{
					GameScreen.setScene(action - 8, 0);
				}
				break;
			case 11:
				// Steps through the five languages; 4 wraps to 0.
				Strings.loadLanguage((GameScreen.settings[10] + 1) % 5);
				GameScreen.saveSettings();
				refresh();
				break;
			case 12:
				// -1 automatic, then the four fixed delays 0..3
				GameScreen.settings[9] = GameScreen.settings[9] >= 3 ? -1 : GameScreen.settings[9] + 1;
				Screen.autoFrameDelay = GameScreen.settings[9] < 0;
				if (GameScreen.settings[9] >= 0)
				{
					Screen.frameDelay = GameScreen.settings[9];
				}
				GameScreen.saveSettings();
				refresh();
				break;
			case 13:
				// Cycles 0..2, then reloads the current language so the texts follow the new
				// value.
				GameScreen.settings[19] = (GameScreen.settings[19] + 1) % 3;
				Strings.loadLanguage(GameScreen.settings[10]);
				GameScreen.saveSettings();
				refresh();
				break;
			case 14:
				// Cycles 0..2, then reloads the current language so the texts follow the new
				// value.
				GameScreen.settings[20] = (GameScreen.settings[20] + 1) % 3;
				Strings.loadLanguage(GameScreen.settings[10]);
				GameScreen.saveSettings();
				refresh();
				break;
			case 17:
				GameScreen.state = -134217690;
				break;
			case 18:
				GameScreen.state = -134217689;
				break;
			case 19:
				GameScreen.state = -134217688;
				break;
			case 20:
				GameScreen.state = -402653168;
				break;
			// the four entries of the games list open game page 1..4
			case 24:
			case 25:
			case 26:
			case 27:
				MenuScreen.openUrl(GameMidlet.inst.getAppProperty("Games-URL") + (action - 23), false);
				break;
			case 28:
				MenuScreen.quitGame();
				break;
			case 29:
				GameScreen.state = -134217698;
				break;
			case 32:
				Logger.sendSeatRequest();
				GameScreen.state = -134211483;
				break;
			case 33:
				GameScreen.state = -134211508;
				break;
			case 34:
				GameScreen.state = -134211463;
				break;
			case 35:
				Logger.sendLeave();
				break;
			case 36:
				GameScreen.state = 511576065;
				break;
			case 37:
				GameScreen.state = -402653175;
				break;
			case 38:
				GameScreen.showMainMenu();
				break;
			case 39:
				GameScreen.state = -401866744;
				break;
			case 40:
				// currentIndex < 0 means no country is chosen yet; action 97 picks one before the
				// offer.
				if (GameRegistry.currentIndex < 0)
				{
					GameScreen.state = -134217686;
				}
				else
				{
					offerFullVersion();
				}
				break;
			case 42:
				GameScreen.state = -134217681;
				break;
			case 44:
				GameScreen.state = -134217680;
				break;
			case 45:
				GameScreen.pendingAction = new SmsSender(GameRegistry.countryFields[5], GameRegistry.infoLine1);
				GameScreen.state = -134217683;
				break;
			case 46:
				// the reply comes back as text callback 1
				Logger.postAsync(GameMidlet.inst.getAppProperty("Activation-URL"), "code=" + GameRegistry.urlEncode(GameRegistry.buildCode1()), false, true);
				GameScreen.state = -134217677;
				break;
			case 47:
				GameScreen.state = -134217682;
				break;
			// full-version map of the level; Back returns to the pause menu
			case 61:
				GameScreen.state = -134215677;
				break;
			case 62:
				if (GameRegistry.currentIndex < 0)
				{
					GameScreen.state = -402653173;
				}
				else
				{
					GameRegistry.selectCountry();
					GameScreen.state = -402653174;
				}
				break;
			case 73:
			case 74:
			case 75:
				upgrade();
				break;
			case 88:
				if (GameScreen.state == -402653174)
				{
					GameScreen.state = -402653173;
				}
				else
				{
					GameScreen.state = -134217686;
				}
				break;
			case 89:
				TextInputDialog.showById(textId, "", 2, 8, TextField.ANY);
				break;
			case 90:
				MenuScreen.openUrl(GameMidlet.inst.getAppProperty("Purchase-URL"), false);
				break;
			case 91:
				GameScreen.state = -134217679;
				break;
			// back to the lobby as after a match: request 10, reply 27
			case 48:
				GameScreen.state = -134211507;
				break;
			// ask the server for the profile (again); its reply 26 shows it
			case 94:
			case 95:
				Logger.sendRaw(new byte[0], (byte) 26);
				GameScreen.state = -134211504;
				break;
			case 97:
				// Also stored in settings[8] and saved, so the choice outlasts the session.
				GameRegistry.currentIndex = MenuScreen.selected;
				GameScreen.settings[8] = MenuScreen.selected;
				GameScreen.saveSettings();
				
				if (GameScreen.state == -402653173)
				{
					GameRegistry.selectCountry();
					GameScreen.state = -402653174;
				}
				else
				{
					offerFullVersion();
				}
				break;
			case 99:
				// one SMS buys a pack of 3 bonuses
				mode = 3;
				GameScreen.pendingAction = new SmsSender(GameRegistry.countryFields[6], GameRegistry.infoLine2);
				GameScreen.state = -134217684;
				break;
			case 100:
				Strings.loadLanguage(MenuScreen.selected);
				GameScreen.saveSettings();
				GameScreen.state = 154;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Builds the SMS texts of the chosen country and shows the full-version offer: text, number
	 * and price.
	 */
	private static void offerFullVersion()
	{
		// Fills infoLine1 and countryFields before the header and footer read them.
		GameRegistry.selectCountry();
		
		MenuScreen.header = GameRegistry.infoLine1;
		MenuScreen.footer = GameRegistry.countryFields[5];
		
		GameScreen.state = -134217685;
	}
	
	/**
	 * Online, the server echoes the upgrade (91..93) to both players and Logger applies it there.
	 */
	private final void upgrade()
	{
		int index = CursorController.selectedIndex;
		
		if (GameScreen.sceneMode == 1)
		{
			// Actions 73..75 become packet types 91..93, with the tower index sent as four bytes.
			Logger.sendRaw(GameRegistry.intToBytes(index), (byte) (action + 18));
		}
		else if (action == 73)
		{
			TileMap.upgradeAttack(index);
		}
		else if (action == 74)
		{
			TileMap.upgradeRange(index);
		}
		else
		{
			TileMap.upgradeFireRate(index);
		}
		
		// The upgrade menu reads the prices again after an upgrade.
		MenuScreen.refreshPending = true;
	}
	
	/**
	 * Rebuilds the current menu for new texts or labels and keeps the same item selected.
	 */
	private static void refresh()
	{
		// Kept before reload, which resets the selection.
		int kept = MenuScreen.selected;
		
		MenuScreen.reload();
		
		// Skipped when the rebuilt menu has too few items for the kept index.
		if (MenuScreen.items != null && kept < MenuScreen.items.length)
		{
			// Moves the highlight from the item reload selected to the kept one.
			MenuScreen.items[MenuScreen.selected].activate(false);
			MenuScreen.selected = kept;
			MenuScreen.items[kept].activate(true);
		}
	}
}
