/*
 * Runs an online match session over a datagram channel and a one-off HTTP request helper. tick is
 * polled by the game and moves GameScreen.state through connecting, sending the login, waiting for
 * the reply with a retry countdown, and joining. handlePacket decodes each incoming datagram by
 * its type byte into the static side, table and player fields and into new game states. Outgoing
 * messages are built in the single outBuffer, which is reset before each use, and are then queued
 * on the connection. postAsync hands its arguments to a worker thread through static fields, and
 * log passes the reply text on only when logging was asked for.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class Logger
{

    /**
     * Null whenever no session is open; most senders check it and silently send nothing when it is
     * null.
     */
    public static DatagramChannel connection = null;
	/**
	 * Scratch buffer shared by every sender; connect creates or resets it and disconnect closes it
	 * and sets it to null.
	 */
	private static ByteArrayOutputStream outBuffer = null;

	/**
	 * Set by sendSeatRequest and sendReady; cleared by connect, sendLeave and the match-found
	 * packet.
	 */
	public static boolean requestSent = false;
	/**
	 * Gates the Screen2 pop-ups for packets 84 and 63; packet 80 turns it on, and connect,
	 * sendLeave and match found turn it off.
	 */
	public static boolean notifyEnabled = false;

	public static String errorMessage;
	public static int errorCode;
	public static String deviceId;

	public static String userName="";
	public static String statusText="";

	public static int playerSide = 0;
	public static String side0Name = "";
	public static String side1Name = "";
	public static String side0Title = "";
	public static String side1Title = "";
	public static String side0Status = "";
	public static String side1Status = "";
	public static int side0Rating = 0;
	public static int side1Rating = 0;
	/**
	 * The post-decrement test lets values 150 down to 0 pass, so the login is resent on the 152nd
	 * tick spent waiting; it is reset only on that expiry, so a later wait starts from the value
	 * the previous one stopped at.
	 */
	private static int retryCounter = 150;

	/**
	 * The table fields are all filled together by packet 26.
	 */
	public static String tableName;
	public static String tableRank;
	public static String tableInfo;
	public static int tableWins;
	public static int tableLosses;
	public static int tableDraws;
	private static Thread closeThread;

	/**
	 * Does nothing while sceneMode is 0; otherwise it ticks the channel first and then acts on the
	 * current state, where each case either sets a new state and returns or breaks.
	 */
	public static void tick()
	{
		if(GameScreen.sceneMode == 0) return;
		if(connection!=null) connection.tick();
		switch(GameScreen.state)
		{
		case -134211511:
			// connect also returns false when a connection already exists, so that case shows
			// error 124 too; showErrorCode disconnects and moves to the error state.
			if (connect())
			{
				Console.clear();
				GameScreen.state = -671082422;
				return;
			}
			else showErrorCode(124);
			break;
		case -134211509:
			// waiting for the login reply; send the login again when the counter runs out
			if (retryCounter-- < 0)
			{
				retryCounter = 150;
				GameScreen.state = -671082422;
				return;
			}
			break;
		case -671082422:
			// The result of sendLogin is ignored and the state always moves to waiting, so a
			// failed send, such as a name shorter than 6 characters, is only retried when the
			// counter expires.
			sendLogin();
			GameScreen.state = -134211509;
			return;
		
		case -134211507:
			// This state is entered from the accepted login reply and from sendLeave.
			if (connection != null) connection.queueControl((byte)10);
			GameScreen.state = -134211506;
			return;
			
		case -134211508:
			// Stays in this state, re-applying sceneMode 2 on every tick, until some other code
			// changes the state; packet 27 sets it.
			GameScreen.sceneMode = 2;
			break;
		case -134211463:
			GameScreen.sceneMode = 2;
			GameScreen.state = -134217697;
			disconnect();
			return;
		
		// Match setup: the active unit always gets the local side's name, so with playerSide 1 it
		// gets side1Name and the opponent gets side0Name.
		case 2150:
			Console.reset();
			Console.print(Strings.getEntryText(101));
			
			if(playerSide == 0)
			{
				GameScreen.getActiveUnit().name = side0Name;
				GameScreen.getOpponentUnit().name = side1Name;
			}
			else
			{
				GameScreen.getActiveUnit().name = side1Name;
				GameScreen.getOpponentUnit().name = side0Name;
			}
			
			// Formats a side as status, name, then title and rating in brackets; for example an
			// empty status, name "abcdef", title T and rating 1200 give "abcdef(T,1200)".
			String side0Info = side0Status + side0Name + "(" + side0Title + "," + Integer.toString(side0Rating) + ")";
			String side1Info = side1Status + side1Name + "(" + side1Title + "," + Integer.toString(side1Rating) + ")";
			Console.print(Strings.getEntryText(103) + side0Info + ", " + side1Info);
			GameScreen.state = 59496;
			return;
		
		default:
			break;
		}
	}
	
	/**
	 * Returns false without side effects if already connected; otherwise it resolves deviceId
	 * once, clears both flags and prepares outBuffer before opening the channel.
	 */
	private static boolean connect()
	{
		if (connection != null) return false;
		if(deviceId == null) deviceId = GameRegistry.getDeviceModel();
		requestSent = false;
		notifyEnabled = false;
		if (outBuffer == null)
		{
			try
			{
				outBuffer = new ByteArrayOutputStream();
			}
			catch (Throwable t)
			{
				return false;
			}
		}
		else outBuffer.reset();
		
		try
		{
			// the server address is a setting: the descriptor properties Server-Host and Server-Port
			connection = new DatagramChannel(GameMidlet.inst.getAppProperty("Server-Host"), Integer.parseInt(GameMidlet.inst.getAppProperty("Server-Port")));
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Safe to call repeatedly: the second call finds both fields null and does nothing.
	 */
	private static void disconnect()
	{
		if (outBuffer != null)
		{
			try
			{
				outBuffer.close();
			}
			catch (IOException ex){}
			outBuffer = null;
		}
		if (connection != null)
		{
			// the channel is closed on its own thread; the field is cleared at once, so no other
			// call uses the closing channel and a new connect can start
			final DatagramChannel closing = connection;
			connection = null;
			closeThread = new Thread()
			{
				public final void run()
				{
					closing.close();
				}
			};
			closeThread.start();
		}
	}
	
	/**
	 * Login layout: a header of short 0, int 0, byte 4, int -1 and int 0, then ints and
	 * length-prefixed UTF-16 strings, sent at once with send rather than queued. String lengths
	 * are byte counts, so the name "player" is written as length 12 followed by 12 bytes.
	 */
	private static boolean sendLogin()
	{
		if (connection == null) return false;
		if (!isValidName(userName)) return false;
		
		String key = null;
		try
		{
			outBuffer.reset();
			outBuffer.write(GameRegistry.shortToBytes(0));
			outBuffer.write(GameRegistry.intToBytes(0));
			outBuffer.write(4);
			outBuffer.write(GameRegistry.intToBytes(-1));
			outBuffer.write(GameRegistry.intToBytes(0));
			byte[] buf;
			if ((buf = stringToBytes(Midlet.inst.getAppProperty("MIDlet-Version") + ";"+deviceId,true)) == null) return false;
			outBuffer.write(GameRegistry.intToBytes(GameScreen.settings[2]));
			outBuffer.write(GameRegistry.intToBytes(buf.length));
			outBuffer.write(buf);
			outBuffer.write(GameRegistry.intToBytes(GameScreen.getChecksum()));
			outBuffer.write(GameRegistry.intToBytes(GameScreen.settings[1]));
			outBuffer.write(GameRegistry.intToBytes(GameScreen.settings[0]));		
			String locale, lang = "0";
			// The language flag is 1 only when the platform locale starts with "ru", and 0
			// otherwise or when the property is null.
			if ((locale = System.getProperty("microedition.locale")) != null && locale.startsWith("ru")) lang = "1";
			
			outBuffer.write(GameRegistry.intToBytes(Integer.parseInt(lang)));	
			outBuffer.write(GameRegistry.intToBytes(GameScreen.settings[7]));
			outBuffer.write(GameRegistry.intToBytes(GameCanvas2.hasPointer ? 1 : 0));
			// When the game code is null or empty, neither a length nor bytes are written, unlike
			// the key below, where an absent value is still written as length 0.
			if ((buf = stringToBytes(GameRegistry.gameCode,true)) != null)
			{
				outBuffer.write(GameRegistry.intToBytes(buf.length));
				outBuffer.write(buf);
			}		
			if ((buf = stringToBytes(userName,true)) == null) return false;
			outBuffer.write(GameRegistry.intToBytes(buf.length));
			outBuffer.write(buf);

			if ((buf = stringToBytes(key=RecordStorage.readString("localKey"),true)) != null)
			{
				outBuffer.write(GameRegistry.intToBytes(buf.length));
				outBuffer.write(buf);
			}
			else outBuffer.write(GameRegistry.intToBytes(0));
			
			outBuffer.write(GameRegistry.intToBytes(Screen.width));
			outBuffer.write(GameRegistry.intToBytes(Screen.height));
			// Any exception while building or sending is printed and turned into a false return.
			connection.send(outBuffer.toByteArray());
		}
		catch (Throwable e) {
			e.printStackTrace();
			
			return false;
		}
	return true;
	}

	public static final void sendKeepAlive()
	{
		if (connection != null) connection.queueControl((byte)6);
	}
	
	/**
	 * Clears both flags and moves to the state where the next tick queues control byte 10.
	 */
	public static void sendLeave()
	{
		requestSent = false;
		notifyEnabled = false;
		if (connection != null) connection.queueControl((byte)40);
		GameScreen.state = -134211507;
	}

	/**
	 * The text is echoed to the console only after it has been queued; null, empty text or a
	 * missing connection prints nothing.
	 */
	public static final void sendChat(String s)
	{
		if (connection == null) return;
		if (s == null || s.equals("")) return;
		try
		{
			outBuffer.reset();
			byte[] buf;
			if ((buf = stringToBytes(s,true)) == null) return;
			// The body is an int byte count followed by the UTF-16 bytes, the same layout that
			// readString expects on receipt.
			outBuffer.write(encodeInt(buf.length));
			outBuffer.write(buf);
			connection.queue(outBuffer.toByteArray(), (byte)41);
		}
		catch(Exception e) { return; }
		
		Console.printLine(s);
	}

	public static final void sendSeatRequest()
	{
		requestSent = true;
		if (connection != null) connection.queueControl((byte)42);
	}
	
	public static final void sendReady()
	{
		requestSent = true;
		if (connection != null) connection.queueControl((byte)8);
	}
	
	public static final void sendRaw(byte[] buffer, byte type)
	{
		if (connection != null) connection.queue(buffer,type);
	}

	/**
	 * Same length-prefixed body as sendChat, but with any message type and with no console echo.
	 */
	public static final void sendMessage(String s, byte type)
	{
		try
		{
			outBuffer.reset();
			byte[] buf;
			if ((buf = stringToBytes(s,true)) == null) return;
			outBuffer.write(encodeInt(buf.length));
			outBuffer.write(buf);
		}
		catch(Exception e) { return; }
			
		if (connection != null) connection.queue(outBuffer.toByteArray(), type);
	}

	/**
	 * Writes the round, then each counter as a player 0 and player 1 pair, in the same order that
	 * readPlayerState reads them back.
	 */
	public static final void sendPlayerInfo()
	{
		if (connection == null) return;
		
		try
		{
			outBuffer.reset();
			
			MapUnit p1 = GameScreen.level.map.players[0];
			MapUnit p2 = GameScreen.level.map.players[1];
			
			outBuffer.write(encodeInt(Navigator.round));
						
			outBuffer.write(encodeInt(p1.funds));
			outBuffer.write(encodeInt(p2.funds));
			outBuffer.write(encodeInt(p1.lives));
			outBuffer.write(encodeInt(p2.lives));
			outBuffer.write(encodeInt(p1.passedCount));
			outBuffer.write(encodeInt(p2.passedCount));
			outBuffer.write(encodeInt(p1.killedCount));
			outBuffer.write(encodeInt(p2.killedCount));
			outBuffer.write(encodeInt(p1.earned));
			outBuffer.write(encodeInt(p2.earned));
		}
		catch(Exception e) { e.printStackTrace(); return; }
		
		connection.queue(outBuffer.toByteArray(), (byte)83);
	}
	
	/**
	 * Reads the body in the order written by sendPlayerInfo; player 0 and player 1 are taken from
	 * the level map.
	 */
	private static void readPlayerState(Datagram gram) throws Throwable
	{
		MapUnit p1 = GameScreen.level.map.players[0];
		MapUnit p2 = GameScreen.level.map.players[1];
		
		Navigator.round = gram.readInt();
		
		// the two funds values are read but not taken over
		gram.readInt();
		gram.readInt();
		p1.lives = gram.readInt();
		p2.lives = gram.readInt();
		p1.passedCount = gram.readInt();
		p2.passedCount = gram.readInt();
		p1.killedCount = gram.readInt();
		p2.killedCount = gram.readInt();
		p1.earned = gram.readInt();
		p2.earned = gram.readInt();
	}
	
	/**
	 * Every datagram starts with a type byte and two ints; these are read only to step past the
	 * header. Each case then reads its body in a fixed order, so a field added on one side must be
	 * added at the same place on the other.
	 */
	public static void handlePacket(Datagram gram) throws Throwable
	{				
		if(gram == null || gram.getLength() == 0 || Logger.connection == null) return;
		
		byte type = gram.readByte();				
		int sessionId = gram.readInt();
		int packetsLost = gram.readInt();
		
		switch(type)
		{
			// login reply, only accepted while waiting for it
			case 22:
				// A login reply that arrives outside the waiting state is dropped without reading
				// its body.
				if (GameScreen.state != -134211509) break;
				switch(gram.readInt())
				{
				case 0:
					// Reply code 0 accepts the login and stores the channel and session ids from
					// the body; the next tick then queues control byte 10.
					GameScreen.state = -134211507;
					connection.connected = true;
					connection.channelId = gram.readShort();
					connection.sessionId = gram.readInt();
					break;
				// showErrorCode already disconnects, so the extra disconnect calls in these cases
				// find nothing left to close.
				case 3: showErrorCode(169); GameScreen.verifyKey("00000000"); GameScreen.saveSettings(); disconnect(); break;
				case 1: showErrorCode(120); disconnect(); break;
				case 2: showErrorCode(122); disconnect(); break;
				default: showError("Server said something strange..."); disconnect(); break;
				}
			break;
		
			case 23:
				showErrorCode(99);
			break;
			
			// match found: the local side, the map and both sides' players
			case 24:
				// Match-found body: the local side byte, a scene parameter int and a mode byte,
				// then for each side a name length, the name, a status index, a title index and a
				// rating.
				Logger.playerSide = gram.readByte();
				GameScreen.sceneParam = gram.readInt();
				GameScreen.sceneMode = 1;
				GameScreen.state = 158;
				
				notifyEnabled = false;
				requestSent = false;
				
				int mode = gram.readByte();
				int index = 0;
				int len = gram.readInt();				
				Logger.side0Name = readString(gram,len,true);	
				index = gram.readInt();			
				// Only status indexes 0, 1, 3 and 7 map to text; any other value keeps the status
				// left from an earlier match.
				switch (index)
				{
					case 0: Logger.side0Status = Strings.getEntryText(170); break;
					case 1: Logger.side0Status = Strings.getEntryText(171); break;
					case 3: Logger.side0Status = Strings.getEntryText(172); break;
					case 7: Logger.side0Status = Strings.getEntryText(173); break;
					default: break;
				}
				
				index = gram.readInt();
				// Title indexes 0 to 3 map to text; others keep the previous title.
				switch(index)
				{
					case 0: Logger.side0Title = Strings.getEntryText(148); break;
					case 1: Logger.side0Title = Strings.getEntryText(149); break;
					case 2: Logger.side0Title = Strings.getEntryText(150); break;
					case 3: Logger.side0Title = Strings.getEntryText(151); break;
					default: break;
				}		
				Logger.side0Rating = gram.readInt();
				
				len = gram.readInt();
				Logger.side1Name = readString(gram,len,true);	
				index = gram.readInt();
				switch (index)
				{
					case 0: Logger.side1Status = Strings.getEntryText(170); break;
					case 1: Logger.side1Status = Strings.getEntryText(171); break;
					case 3: Logger.side1Status = Strings.getEntryText(172); break;
					case 7: Logger.side1Status = Strings.getEntryText(173); break;
					default: break;
				}
				
				index = gram.readInt();
				switch(index)
				{
					case 0: Logger.side1Title = Strings.getEntryText(148); break;
					case 1: Logger.side1Title = Strings.getEntryText(149); break;
					case 2: Logger.side1Title = Strings.getEntryText(150); break;
					case 3: Logger.side1Title = Strings.getEntryText(151); break;
					default: break;
				}
				Logger.side1Rating = gram.readInt();
				break;
			
			case 25:
				// The server's text is shown after a prefix from string entry 117, and the session
				// is closed.
				len = gram.readInt();
				String str = Strings.getEntryText(117) + ": " + readString(gram,len,true);
				showError(str);
				disconnect();
			break;
			
			case 26:
				// Table body: the name, a rank index from 0 to 3, an info string and then the win,
				// loss and draw counts.
				Logger.tableName = readString(gram,gram.readInt(),true);
				
				index=0;
				index = gram.readInt();
				switch(index)
				{
					case 0: Logger.tableRank = Strings.getEntryText(148); break;
					case 1: Logger.tableRank = Strings.getEntryText(149); break;
					case 2: Logger.tableRank = Strings.getEntryText(150); break;
					case 3: Logger.tableRank = Strings.getEntryText(151); break;
					default: break;
				}
				Logger.tableInfo = readString(gram,gram.readInt(),true);			
				Logger.tableWins = gram.readInt();
				Logger.tableLosses = gram.readInt();
				Logger.tableDraws = gram.readInt();
				GameScreen.state = -134211475;
				MenuScreen.reload();
				break;
					
			case 27:
				String a1 = "" + gram.readInt();
				String a2 = "" + gram.readInt();
				String a3 = "" + gram.readInt();
				
				String str1 = Strings.getEntryText(108);
				// The placeholders are filled with the first, third and second ints in that order;
				// the ints 5, 7 and 9 give the arguments "5", "9" and "7".
				statusText = Strings.fillPlaceholders(str1, a1, a3,a2);
				// Entry 109 is overwritten with the server's string, so later lookups of that
				// entry return the new text.
				Strings.setEntry(109, readString(gram,gram.readInt(),true));
				
				GameScreen.state = -134211508;
				break;
			
			case 80:
				readPlayerState(gram);
	
				// State 511576065 keeps its state; any other state switches to 159, enables
				// pop-ups and starts MessageWriter.
				if(GameScreen.state != 511576065)
				{
					GameScreen.state = 159;	
					notifyEnabled = true;
					MessageWriter.start();
				}
			break;
			
			case 84:
				// The leading int is read only to step past it.
				gram.readInt();
				str = Strings.fillPlaceholders(Strings.getEntryText(106), GameScreen.getOpponentUnit().name, "", "");
				Console.print(str);
				if(notifyEnabled) Screen2.showMessage(str);
				
				switch(GameScreen.state)
				{
				// Only state 59496 advances, to 59497; in any other state the packet only prints
				// and may show a message.
				case 59496:
					GameScreen.state = 59497; 
				}				
			break;
					
			case 63:
				int type2 = gram.readInt();
				str = readString(gram,gram.readInt(),true);
				
				// A type of 0 or more is formatted as chat from the opponent; a negative type is
				// printed as plain console text, and print's return value is what gets shown.
				if(type2 > -1) str = Console.formatChat(str, GameScreen.getOpponentUnit().name);
				else str = Console.print(str);
				if(notifyEnabled) Screen2.showMessage(str);
			break;
			
			// next turn
			case 82:
				readPlayerState(gram);
				int side = 0;
				
				// Round 0 sets side to 1, so the round report is skipped only for round 0; for
				// every round the tick count resets to 1 and the event tick becomes 301.
				if(Navigator.round == 0) side = 1;
				GameScreen.level.map.tickCount = 1;
				Navigator.eventTick = GameScreen.level.map.tickCount + 300;
				Navigator.phase = 1;
				
				if(side==0)
				{
					TileMap.showOnlineRoundReport();
				}
				Screen2.showMessage(Strings.getEntryText(31) + (Navigator.round+1));
			break;
			
			// match over
			case 81:
			{
			// Match-over body: the winner id, the local score and then the player state; the scene
			// switches to mode 2 and the result state.
			int unitId = gram.readInt();
			int score = gram.readInt();
			readPlayerState(gram);
			
			TileMap map = GameScreen.level.map;
			
			map.winnerIndex = unitId;
			MapUnit p1 = GameScreen.getActiveUnit();
			p1.score = score;
			
			GameScreen.sceneMode = 2;
			GameScreen.state = -402651129;
			}
			break;
				
			case 20:
				len = gram.readInt();				
				str = readString(gram,len,true);
				showError(str);
				disconnect();
			break;

			case 21:
				showErrorCode(121);
				disconnect();
			break;

			// a unit type of -1 removes the unit at the given place
			case 90:
				int unitType = gram.readInt();
				int x = gram.readInt();
				int y = gram.readInt();
				int playerIndex = gram.readInt();
				int tick = gram.readInt();

				if(unitType != -1)
				{
					GameScreen.level.map.queueUnit(unitType, x, y, playerIndex, tick);
				}
				else
				{
					int unit = TileMap.unitAt(x,y);
					if (TileMap.units != null && unit >= 0 && unit < TileMap.units.length && TileMap.units[unit] != null)
					{
						TileMap.units[unit].release();
						TileMap.units[unit] = null;
					}
				}
			break;
			case 91:
				int id1 = gram.readInt();
				TileMap.upgradeAttack(id1);
				// Each upgrade sets the menu's refresh flag so the menu can show the new values.
				MenuScreen.refreshPending = true;
			break;
			case 92:
				id1 = gram.readInt();
				TileMap.upgradeRange(id1);
				MenuScreen.refreshPending = true;
			break;
			case 93:
				id1 = gram.readInt();
				TileMap.upgradeFireRate(id1);
				MenuScreen.refreshPending = true;
			break;
			
			case 94:
				// The id is read and nothing else is done with it.
				id1 = gram.readInt();
			break;
		}
	}
	
	/**
	 * len is a byte count; in UTF mode it must be even and each pass reads one two-byte char, so
	 * len 12 yields 6 chars. An invalid len returns "" without reading any of the string's bytes.
	 */
	private static String readString(DataInput in, int len, boolean utf) throws Throwable
	{
		if(in == null || len <= 0 || !(!utf || (utf && len % 2 == 0)) ) return "";
		StringBuffer tmp = new StringBuffer();
		int q=0;
		for(int i=0; i<len; i++,q++)
		{
			char c;
			if(utf)
			{
				i++;
				c = in.readChar();
			}
			else
			{
				// The byte is cast to char with sign extension, so a byte value of -1 becomes the
				// char 0xFFFF.
				c = (char)in.readByte();
			}
			tmp.append(c);
		}
		return tmp.toString();
	}
	
	public static String bytesToString(byte[] data, int ofs, int len, boolean utf)
	{
		// Array form of readString with a bounds check; in UTF mode the bytes 0x00, 0x41 decode
		// high byte first to "A".
		if(data == null || ofs < 0 || len <= 0 || ofs+len > data.length || !(!utf || (utf && len % 2 == 0)) ) return "";
		StringBuffer tmp = new StringBuffer();
		int q=0;
		for(int i=0; i<len; i++,q++)
		{
			char c;
			if(utf)
			{
				c = (char)( ((data[ofs+i] & 0xFF) << 8) + (data[ofs+(++i)] & 0xFF) );
			}
			else
			{
				c = (char)data[ofs+i];
			}
			tmp.append(c);
		}
		return tmp.toString();
	}
	
	/**
	 * Returns null for null or empty input. UTF mode writes each char as two bytes, high byte
	 * first, so "A" becomes 0x00, 0x41; the other mode uses the platform's default encoding.
	 */
	public static byte[] stringToBytes(String s, boolean utf)
	{
		if(s != null && !s.equals(""))
		{
			try { 
			if(utf)
			{
				byte[] buf = new byte[s.length()*2];
				int q=0;
				for(int i=0; i<s.length(); i++)
				{
					char c = s.charAt(i);
					if(q >= buf.length) break;
					buf[q++] = (byte)((c & 0xFF00) >> 8);
					buf[q++] = (byte)(c & 0xFF);
				}
				return buf;
			}
			else
			{
				return s.getBytes(); 
			}
			}
			catch(Throwable t) { t.printStackTrace(); }
		}
		return null;
	}
	
	public static final boolean isValidName(String name)
	{
		// A name counts as valid only with at least 6 characters, so null and empty both fail.
		return !(name == null || name.equals("") || name.length() < 6);
	}

	public static final void setUserName(String name)
	{
		MenuItem item = null;
		// The menu item with code 30 shows the name when it exists; the field is updated either
		// way.
		if((item = MenuScreen.findItemByCode(30)) != null) item.setText(name);
		userName = name;
	}
	
	private static String host = "";
	private static String postData = "";
	private static boolean binaryPost = false;
	private static boolean logEnabled = false;
	
	/**
	 * The post data and both flags go through static fields that the worker thread reads back
	 * through the getters, while the url is captured by the thread itself.
	 */
	public static void postAsync(final String url, String postData, boolean isBinary, boolean enableLog)
	{
		Logger.postData = postData;
		Logger.binaryPost = isBinary;
		Logger.logEnabled = enableLog;
		
		Thread thread = new Thread()
		{
			private final String address = url;
			public final void run()
			{
				HttpConnection connection = null;				
				DataOutputStream out = null;
				InputStream in = null;
				ByteArrayOutputStream byteOut = null;

				try
				{
					char badChar = ' ';
					String tmp = address;
					char tmp1;
					StringBuffer b = new StringBuffer();
					// Only spaces are escaped, each as %20, so "a b" becomes "a%20b"; other
					// characters pass through unchanged.
					for (int i = 0; i < tmp.length(); i++)
					{
						tmp1 = tmp.charAt(i);
						if (tmp1 == badChar)
						{
							b.append("%20");
						}
						else
						{
							b.append(tmp1);
						}
					}
					Logger.setHost(b.toString());
					connection = (HttpConnection) Connector.open(Logger.getHost(), Connector.READ_WRITE, true);
					if (Logger.getPostData() != null && !Logger.getPostData().equals(""))
					{
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setRequestMethod(HttpConnection.POST);
						out = connection.openDataOutputStream();
						// The non-binary path writes only the low byte of each char, while
						// writeChars writes two bytes per char; both send the form-urlencoded
						// content type.
						if (!Logger.isBinaryPost())
						{
							for (int i = 0; i < Logger.getPostData().length(); i++)
							{
								out.writeByte(Logger.getPostData().charAt(i));
							}
						}
						else
						{
							out.writeChars(Logger.getPostData());
						}

						out.close();
					}
					// Without logging the connection is closed right after the request and no
					// reply is read.
					if (!Logger.isLogEnabled())
					{
						connection.close();
						return;
					}
					in = connection.openInputStream();
					int ch;
					byteOut = new ByteArrayOutputStream();
					if (connection == null || in == null)
					{
						throw new Exception("Error 1");
					}
					while ((ch = in.read()) != -1)
					{
						byteOut.write(ch);
					}
					
					// The whole reply is collected byte by byte and decoded with the default
					// encoding before it is logged.
					Logger.log(byteOut.toString());
					byteOut.close();
					if (in != null)
					{
						in.close();
					}
					if (connection != null)
					{
						connection.close();
					}
				}
				catch (Exception err)
				{
					try
					{
						if (byteOut != null)
						{
							byteOut.close();
						}
						if (in != null)
						{
							in.close();
						}
						if (connection != null)
						{
							connection.close();
						}
					}
					catch (Exception ex)
					{}
					// Any failure closes whatever was opened and logs null.
					Logger.log(null);
				}
			}
		};

		thread.start();

	}
	
	public static void log(String result)
	{
		// Text is forwarded as command-queue entry 1 only when the last postAsync enabled logging.
		if (logEnabled)
		{
			CommandQueue.enqueueText(1, result);
		}
	}
	
	/**
	 * Returns the integer between the result tags, for example 0 from "<result>0</result>"; null
	 * input, or a substring or parse exception such as an absent closing tag, leaves the default
	 * 1.
	 */
	public static int parseResult(String responseXml)
	{
		int result = 1;
		if (responseXml == null)
		{
			return 1;
		}
		try
		{

			String index1 = "<result>";
			String index2 = "</result>";
			int startIndex = responseXml.indexOf(index1);
			int endIndex = responseXml.indexOf(index2);
			String resultStr = responseXml.substring(startIndex + index1.length(), endIndex);
			result = Integer.parseInt(resultStr);

		}
		catch (Throwable ex)
		{
		}
		return result;
	}

	/**
	 * Returns the raw text between the code tags, or null for null input or when substring throws.
	 */
	public static String parseCode(String responseXml)
	{
		if (responseXml == null)
		{
			return null;
		}
		String tUrl = null;
		try
		{

			String index1 = "<code>";
			String index2 = "</code>";
			int startIndex = responseXml.indexOf(index1);
			int endIndex = responseXml.indexOf(index2);
			String resultStr = responseXml.substring(startIndex + index1.length(), endIndex);
			tUrl = resultStr;

		}
		catch (Exception ex)
		{
		}
		return tUrl;
	}
	
	public static void paint(Graphics g)
	{
		// Draws the channel's statistics text at position 5, 5.
		Strings.drawText(g, DatagramChannel.stats, 5, 5,6,1);
	}

	/**
	 * errorMessage is null here, whereas showError sets errorCode to -1 to show that errorMessage
	 * holds the text instead; both disconnect and move to the same error state.
	 */
	public static void showErrorCode(int i)
	{
		errorMessage = null;
		errorCode = i;
		disconnect();
		GameScreen.state = -402646920;
	}
	
	public static void showError(String msg)
	{
		errorMessage = msg;
		errorCode = -1;
		disconnect();
		GameScreen.state = -402646920;
	}
	
	private static byte[] encodeInt(int x)
	{
		return GameRegistry.intToBytes(x);
	}
	
	public static String setHost(String newHost)
	{
		host = newHost;
		return host;
	}
	
	public static String getHost()
	{
		return host;
	}

	public static String getPostData()
	{
		return postData;
	}

	public static boolean isBinaryPost()
	{
		return binaryPost;
	}

	public static boolean isLogEnabled()
	{
		return logEnabled;
	}

}
