/*
 * Plays a whole online session of the real game over loopback UDP. A local GameServer is started
 * on a free port, and a copy of the descriptor is made that names that port. The phone is brought
 * to the main menu once for the whole class. The methods run in name order and share the phone,
 * the server, the Rival and side, so each one starts on the screen the one before it left: login,
 * pairing, ready, placements, chat, rounds, surrender, profile, a second match, disconnect and
 * server loss. The last method drives a DatagramChannel against a bare socket to check sequencing
 * and acks packet by packet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs: an online match of the real MIDlet against a scripted second player, both through the
 * game-server stand-in on a port of this test (the game reads it from the descriptor).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
    /**
     * Values of GameScreen.state that the methods below wait for or assert on; they are only ever
     * compared, never computed.
     */
    static final int LANGUAGES = -402653155, SPLASH = 65693, MAIN_MENU = -134217698, PLAY_MENU = -134217697,
            LOBBY = -134211508, PROFILE = -134211475, SEEKING = -134211483, PRE_MATCH = 59496, MATCH = 511576065,
            CONSOLE = 268494951, LEAVE_CONFIRM = -134211476, RESULT = -402651129, QUIT_CONFIRM = -134211505,
            ERROR = -402646920;

    /**
     * Shared by every method; stopped on purpose in k_ and again, if still set, in stopServer.
     */
    static server.GameServer server;
    /**
     * The UDP port of the server, read by Rival.raw and written into the descriptor copy.
     */
    static int port;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        // Binding to port 0 makes the system pick a free UDP port. The probe is closed again so
        // that GameServer can bind that same number.
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        port = probe.getLocalPort();
        probe.close();
        server = new server.GameServer(port);
        server.start();
        // The copy replaces only the exact text "Server-Port: 27030"; if that text is absent,
        // replace leaves the descriptor unchanged.
        File jad = new File("target/online-test.jad");
        String text = new String(Files.readAllBytes(new File("src/main/jad/game.jad").toPath()), "UTF-8");
        FileWriter w = new FileWriter(jad);
        w.write(text.replace("Server-Port: 27030", "Server-Port: " + port));
        w.close();
        // A new home directory for each run, from nanoTime, so record stores such as a saved
        // nickname start empty.
        Phone.start(new File("target/online-home-" + System.nanoTime()), jad);
        // The first screen may be the language chooser or the splash. FIRE on the chooser takes
        // its current selection and leads to the splash.
        Phone.waitFor(new Phone.Check() { public boolean ok() {
            return GameScreen.state == LANGUAGES || GameScreen.state == SPLASH; } }, 20000);
        // Each key press follows a short pause after the awaited state, so the key falls on the
        // newly shown screen.
        Thread.sleep(300);
        if (GameScreen.state == LANGUAGES) Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(SPLASH, 20000));
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(MAIN_MENU, 20000));
        Thread.sleep(300);
    }

    @AfterClass
    public static void stopServer()
    {
        // server is still null if startPhone failed before constructing it.
        if (server != null) server.stop();
    }

    /** The second player: raw UDP in the client's wire format. */
    static final class Rival implements Runnable
    {
        /**
         * A loopback socket on a system-chosen port; the server tells this player apart from the
         * phone by the address it sends from.
         */
        final DatagramSocket socket;
        /**
         * Filled by the receive thread, in server order only, and drained by expect; each buffer
         * is positioned at its payload.
         */
        final LinkedBlockingQueue<ByteBuffer> in = new LinkedBlockingQueue<ByteBuffer>();
        /**
         * Written by the receive thread and read by the send loop, hence volatile; -1 until the
         * first ack arrives.
         */
        volatile int acked = -1;
        /**
         * remoteNext is the next server sequence number that will be accepted, and sendSeq is the
         * number the next send uses. channel and session come from the login reply and go into
         * every header.
         */
        int remoteNext, sendSeq, channel, session;

        Rival() throws Exception
        {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            // A daemon thread, so the blocking receive loop never keeps the JVM alive after the
            // tests.
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        public void run()
        {
            byte[] buf = new byte[2048];
            try
            {
                while (true)
                {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    // The bytes are copied because buf is reused by the next receive.
                    ByteBuffer b = ByteBuffer.wrap(java.util.Arrays.copyOf(buf, p.getLength()));
                    // Server packets have no channel or session: the type is byte 0, the sequence
                    // number is bytes 1 to 4, and the payload begins at byte 9.
                    int type = b.get(0), seq = b.getInt(1);
                    // Type 3 is an ack of one of our sends; it is recorded and never queued.
                    if (type == 3) { acked = seq; continue; }
                    // Any sequence number up to the expected one is acked again, so a duplicate
                    // resent after a lost ack is still confirmed. With remoteNext 5, seq 4 is
                    // acked and dropped, 5 is acked and queued, and 6 gets no ack, so the server
                    // must resend it.
                    if (seq <= remoteNext) raw(header(3, seq));
                    // Only the exact next number is queued. position(9) makes relative reads start
                    // at the payload, while get(0) still reads the type.
                    if (seq == remoteNext) { remoteNext++; b.position(9); in.add(b); }
                }
            }
            catch (Exception e) { }
        }

        /**
         * Builds the 15-byte client header: short channel, int session, byte type, int seq, then a
         * zero int; callers append their payload to the same stream.
         */
        ByteArrayOutputStream header(int type, int seq) throws Exception
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(channel);
            d.writeInt(session);
            d.writeByte(type);
            d.writeInt(seq);
            d.writeInt(0);
            return bytes;
        }

        /**
         * Sends the bytes once to the server port, with no resend or ack handling.
         */
        void raw(ByteArrayOutputStream bytes) throws Exception
        {
            byte[] b = bytes.toByteArray();
            socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        }

        /** A sequenced message, resent until the server acks it. */
        void send(int type, int... ints) throws Exception
        {
            // The bytes are built once and resent unchanged, so every copy carries the same
            // sequence number.
            ByteArrayOutputStream b = header(type, sendSeq);
            DataOutputStream d = new DataOutputStream(b);
            for (int v : ints) d.writeInt(v);
            // Resends about every 300 ms, from the 30 waits of 10 ms, until acked holds this
            // number or 5 s pass. The assertion then fails if no ack came; sendSeq is bumped
            // either way.
            long end = System.currentTimeMillis() + 5000;
            while (acked != sendSeq && System.currentTimeMillis() < end)
            {
                raw(b);
                for (int i = 0; i < 30 && acked != sendSeq; i++) Thread.sleep(10);
            }
            assertEquals("ack of " + type, sendSeq++, acked);
        }

        void sendText(int type, String s) throws Exception
        {
            // Payload: the length in bytes (chars × 2), then the UTF-16 chars packed two per int,
            // high half first. "hi you" gives 12 followed by three ints, 'h'<<16|'i', ' '<<16|'y'
            // and 'o'<<16|'u'. With an odd length the last low half stays 0.
            int[] ints = new int[1 + (s.length() + 1) / 2];
            ints[0] = s.length() * 2;
            for (int i = 0; i < s.length(); i++) ints[1 + i / 2] |= s.charAt(i) << (i % 2 == 0 ? 16 : 0);
            send(type, ints);
        }

        /** The next server packet of this type (others are skipped), positioned at its payload. */
        ByteBuffer expect(int type) throws Exception
        {
            long end = System.currentTimeMillis() + 8000;
            // Each poll waits only for what is left of the 8 s; once that runs out, poll returns
            // null and the loop ends. Packets of other types are taken off the queue and lost to
            // later expects.
            for (ByteBuffer b; (b = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
                if (b.get(0) == type) return b;
            throw new AssertionError("no packet " + type);
        }

        void login(String name) throws Exception
        {
            // The login is unsequenced (seq -1) and sent only once, with no resend.
            ByteArrayOutputStream b = header(4, -1);
            DataOutputStream d = new DataOutputStream(b);
            // Payload in order: 7, a 2-byte string "v", six zero ints, the name as a byte length
            // and chars, a zero int, then 240 and 320.
            d.writeInt(7);
            d.writeInt(2);
            d.writeChars("v");
            for (int i = 0; i < 6; i++) d.writeInt(0);
            d.writeInt(name.length() * 2);
            d.writeChars(name);
            d.writeInt(0);
            d.writeInt(240);
            d.writeInt(320);
            raw(b);
            // Reply 22 must start with 0, then gives the short channel and int session that every
            // later header carries.
            ByteBuffer r = expect(22);
            assertEquals(0, r.getInt());
            channel = r.getShort();
            session = r.getInt();
            // The first sequenced message, seq 0; the login counts as finished once a type 27
            // arrives.
            send(10);
            expect(27);
        }
    }

    /**
     * Reads a string as writeChars and sendText lay it out: an int byte length, halved to get the
     * char count, then big-endian chars.
     */
    static String text(ByteBuffer b)
    {
        char[] c = new char[b.getInt() / 2];
        for (int i = 0; i < c.length; i++) c[i] = b.getChar();
        return new String(c);
    }

    static Rival rival;
    /**
     * The rival's side, from the pairing packet in b_; the phone's own side is 1 - side.
     */
    static int side;

    static String ok()
    {
        // Entry 91 is the label of the confirm command on the game's text forms, so Phone.enter
        // picks that command by its exact label.
        return Strings.getEntryText(91);
    }

    static java.util.Vector console() throws Exception
    {
        // lines is a private static Vector of Console, read through reflection.
        java.lang.reflect.Field f = Console.class.getDeclaredField("lines");
        f.setAccessible(true);
        return (java.util.Vector) f.get(null);
    }

    /** Taps the middle of a tile twice: the cursor goes there, and the second tap is FIRE. */
    static void tapTile(int x, int y) throws Exception
    {
        // The screen pixel of the tile centre, found by subtracting the scroll. With tileSize 16,
        // x 3 and scroll.x 10 it gives 48 + 8 - 10 = 46.
        int sx = x * TileMap.tileSize + TileMap.tileSize / 2 - Viewport.scroll.x;
        int sy = y * TileMap.tileSize + TileMap.tileSize / 2 - Viewport.scroll.y;
        Phone.tap(sx, sy);
        Phone.tap(sx, sy);
    }

    /** A free build slot near the middle of the screen. */
    static int[] freeSlot() throws Exception
    {
        // The tile under the centre of the screen is the starting point.
        int cx = (Viewport.scroll.x + Screen.width / 2) / TileMap.tileSize;
        int cy = (Viewport.scroll.y + Screen.height / 2) / TileMap.tileSize;
        // Searches squares of radius 0 to 5 around that tile, x outer and y inner. The first
        // in-bounds build slot with no unit on it (unitAt < 0) wins.
        for (int r = 0; r < 6; r++)
            for (int x = cx - r; x <= cx + r; x++)
                for (int y = cy - r; y <= cy + r; y++)
                    if (TileMap.bounds.contains(x, y) && TileMap.isBuildSlot(x, y) && TileMap.unitAt(x, y) < 0)
                        return new int[] { x, y };
        throw new AssertionError("no free build slot");
    }

    @Test
    public void a_nicknameUnderSixIsRefusedThenLoginReachesLobby() throws Exception
    {
        // FIRE on the main menu opens the play menu; DOWN then FIRE opens the nickname form.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(PLAY_MENU, 3000));
        Thread.sleep(300);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The five-letter name "abcde" is refused: the form stays and no connection exists.
        assertTrue(Phone.enter("abcde", ok()));
        assertTrue("short name refused: the form stays", GameMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Form);
        assertNull(Logger.connection);
        assertTrue(Phone.enter("player1", ok()));
        assertTrue(Phone.waitState(LOBBY, 8000));
        assertEquals("player1", Logger.userName);
        assertEquals("Local game server", Strings.getEntryText(109).trim());
        // one player online, none playing, none waiting
        assertEquals(Strings.getEntryText(108).replace("~1", "1").replace("~2", "0").replace("~3", "0"), Logger.statusText);
    }

    @Test
    public void b_findOpponentWaitsForASecondPlayerThenBothGetTheSameMap() throws Exception
    {
        rival = new Rival();
        rival.login("rival22");
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertEquals(SEEKING, GameScreen.state);
        // While the rival has not asked for a match, the phone stays seeking for 1.5 s.
        Thread.sleep(1500);
        assertEquals("alone, nobody is paired", SEEKING, GameScreen.state);
        // Type 42 from the rival asks for a match. The pairing reply 24 holds a side byte, a map
        // int, one skipped byte and the opponent's name.
        rival.send(42);
        ByteBuffer m = rival.expect(24);
        side = m.get();
        assertEquals("the first to wait is side 0", 1, side);
        int map = m.getInt();
        assertEquals("matches take the maps in turn from 0", 0, map);
        m.get();
        assertEquals("player1", text(m));
        assertTrue(Phone.waitState(PRE_MATCH, 8000));
        // The phone loads the same map index that was sent to the rival.
        assertEquals(map, GameScreen.sceneParam);
        assertEquals(1, GameScreen.sceneMode);
        assertEquals("player1", GameScreen.getActiveUnit().name);
        assertEquals("rival22", GameScreen.getOpponentUnit().name);
    }

    @Test
    public void c_readyOnBothSidesStartsTheMatch() throws Exception
    {
        Thread.sleep(300);
        // FIRE on the pre-match screen makes the server send the rival a type 84; the phone still
        // waits until the rival's own type 8 arrives.
        Phone.press(Phone.FIRE);
        rival.expect(84);
        Thread.sleep(500);
        assertEquals("waits for the opponent", PRE_MATCH, GameScreen.state);
        rival.send(8);
        // The rival must then see 80 and 82, and the phone enters the match in phase 1.
        rival.expect(80);
        rival.expect(82);
        assertTrue(Phone.waitState(MATCH, 8000));
        assertEquals(1, Navigator.phase);
    }

    @Test
    public void d_placementsAndUpgradesAppearOnBothSides() throws Exception
    {
        Thread.sleep(500);
        int[] a = freeSlot();
        // Type 90 payload: tower kind, x, y, side and tick. A tick 48 ahead of the phone's own
        // lets the check below see that the tower appears only once the phone's tick reaches it.
        rival.send(90, 11, a[0], a[1], side, GameScreen.level.map.tickCount + 48);
        Thread.sleep(300);
        assertTrue("placed at the sender's tick, not before", TileMap.unitAt(a[0], a[1]) < 0);
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return TileMap.unitAt(a[0], a[1]) >= 0; } }, 3000));
        final int ia = TileMap.unitAt(a[0], a[1]);
        assertSame(GameScreen.getOpponentUnit(), TileMap.units[ia].owner);
        // The server echoes the placement back to the rival with the same kind.
        assertEquals(11, rival.expect(90).getInt());

        int[] b = freeSlot();
        tapTile(b[0], b[1]);
        Thread.sleep(300);
        assertEquals("a build slot opens the towers", -32765948, GameScreen.state);
        // Two FIRE presses on the tower menu send the rival a type 90 of kind 10 at that tile,
        // carrying the phone's side, 1 - side.
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        ByteBuffer mine = rival.expect(90);
        assertEquals(10, mine.getInt());
        assertEquals(b[0], mine.getInt());
        assertEquals(b[1], mine.getInt());
        assertEquals(1 - side, mine.getInt());
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return TileMap.unitAt(b[0], b[1]) >= 0; } }, 3000));
        final int ib = TileMap.unitAt(b[0], b[1]);
        assertSame(GameScreen.getActiveUnit(), TileMap.units[ib].owner);

        final int speed = TileMap.units[ia].damageLevel;
        // Type 91 upgrades the unit with that index; on the phone its damageLevel rises by exactly
        // one, and the server echoes the index.
        rival.send(91, ia);
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return TileMap.units[ia].damageLevel == speed + 1; } }, 3000));
        assertEquals(ia, rival.expect(91).getInt());
        final int own = TileMap.units[ib].damageLevel;
        tapTile(b[0], b[1]);
        Thread.sleep(300);
        // Tapping an own tower opens its upgrade menu, and FIRE sends 91 with that unit's index
        // before the level rises locally.
        assertEquals("an own tower opens its upgrades", -33552379, GameScreen.state);
        Phone.press(Phone.FIRE);
        assertEquals(ib, rival.expect(91).getInt());
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return TileMap.units[ib].damageLevel == own + 1; } }, 3000));
    }

    @Test
    public void da_towerRemovedByTheOpponentFreesItsUnitSlot() throws Exception
    {
        final int[] a = freeSlot();
        // Tick is the phone's current tick, so the tower appears at once.
        rival.send(90, 11, a[0], a[1], side, GameScreen.level.map.tickCount);
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return TileMap.unitAt(a[0], a[1]) >= 0; } }, 3000));
        int index = TileMap.unitAt(a[0], a[1]);
        Mover mover = GameScreen.getOpponentUnit().mover;
        // used and first are private fields of Mover, read by reflection; slot index = unit index
        // - first.
        java.lang.reflect.Field used = Mover.class.getDeclaredField("used"), first = Mover.class.getDeclaredField("first");
        used.setAccessible(true);
        first.setAccessible(true);
        final boolean[] slots = (boolean[]) used.get(mover);
        final int slot = index - first.getInt(mover);
        assertTrue(slots[slot]);
        // Kind -1 at the same tile removes the tower, and the opponent's slot in used must turn
        // false again.
        rival.send(90, -1, a[0], a[1], side, 0);
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return TileMap.unitAt(a[0], a[1]) < 0; } }, 3000));
        assertTrue("the slot is free again", Phone.waitFor(new Phone.Check() { public boolean ok() { return !slots[slot]; } }, 1000));
    }

    @Test
    public void e_chatLineReachesTheOpponent() throws Exception
    {
        // RIGHT_SOFT and a wait for MATCH come first, so the console is opened from the match
        // screen.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(MATCH, 2000);
        // LEFT_SOFT opens the console; LEFT_SOFT there opens its text form.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitState(CONSOLE, 2000));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.enter("hello there", ok()));
        // The phone's chat reaches the rival as type 63: an int 0, then the text.
        ByteBuffer chat = rival.expect(63);
        assertEquals(0, chat.getInt());
        assertEquals("hello there", text(chat));
        // A type 41 text from the rival shows in the console as "name: text".
        rival.sendText(41, "hi you");
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { try {
            return console().contains("rival22: hi you"); } catch (Exception e) { return false; } } }, 3000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(MATCH, 2000));
    }

    @Test
    public void f_roundsAdvanceTogether() throws Exception
    {
        // the first round is over once no walker is alive in phase 2: the client reports it (83)
        Navigator.phase = 2;
        // Setting phase to 2 directly ends the round: round becomes 1, and phase stays 0 while the
        // rival has not reported.
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return Navigator.round == 1; } }, 3000));
        Thread.sleep(1000);
        assertEquals("the next round waits for the opponent's report", 0, Navigator.phase);
        // The rival's own type 83 report of round 1. Only after both reports does the server send
        // 82 with the new round number, and the phone goes back to phase 1 at eventTick 301.
        rival.send(83, 1, 350, 350, 30, 30, 0, 0, 0, 0, 0, 0);
        assertEquals(1, rival.expect(82).getInt());
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return Navigator.phase == 1; } }, 3000));
        assertEquals(1, Navigator.round);
        assertEquals(301, Navigator.eventTick);
    }

    @Test
    public void g_surrenderCountsAsLossAndReturnsToLobby() throws Exception
    {
        // RIGHT_SOFT opens the leave confirmation; DOWN and FIRE choose its second option.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(LEAVE_CONFIRM, 2000));
        Thread.sleep(300);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The rival gets type 81 carrying its own side, and the phone returns to the lobby.
        ByteBuffer over = rival.expect(81);
        assertEquals(side, over.getInt());
        assertTrue(Phone.waitState(LOBBY, 8000));
    }

    @Test
    public void h_profileShowsTheRecord() throws Exception
    {
        Thread.sleep(300);
        // The second lobby item opens the profile, which shows the loss from the surrender in g_.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(PROFILE, 5000));
        assertEquals("player1", Logger.tableName);
        assertEquals(1, Logger.tableLosses);
        assertEquals(0, Logger.tableWins);
        Thread.sleep(300);
        // Steps down at most 8 times to the item with action 48 and chooses it.
        for (int i = 0; i < 8 && MenuScreen.items[MenuScreen.selected].action != 48; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("Back to lobby", Phone.waitState(LOBBY, 5000));
    }

    @Test
    public void i_opponentLeavingShowsTheWinAndReturnsToLobby() throws Exception
    {
        Thread.sleep(300);
        // UP and FIRE go back to the first lobby item and seek again.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Thread.sleep(1000);
        rival.send(42);
        // Absolute offset 10 skips type, seq, four more bytes and the side byte to reach the map
        // int; the second match takes map 1.
        assertEquals("the next map in turn", 1, rival.expect(24).getInt(10));
        assertTrue(Phone.waitState(PRE_MATCH, 8000));
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        rival.send(8);
        assertTrue(Phone.waitState(MATCH, 8000));
        // Type 40 from the rival leaves the match, and the phone shows the result with its own
        // side as winner.
        rival.send(40);
        assertTrue(Phone.waitState(RESULT, 5000));
        assertEquals(GameScreen.level.map.currentSide, GameScreen.level.map.winnerIndex);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(LOBBY, 5000));
    }

    @Test
    public void j_disconnectReturnsToPlayMenu() throws Exception
    {
        Thread.sleep(300);
        // From the lobby, RIGHT_SOFT opens the quit confirmation; its second option drops the
        // connection and returns to the play menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(QUIT_CONFIRM, 2000));
        Thread.sleep(300);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(PLAY_MENU, 3000));
        assertTrue(Phone.waitFor(new Phone.Check() { public boolean ok() { return Logger.connection == null; } }, 3000));
    }

    @Test
    public void k_silentServerLeadsToErrorScreen() throws Exception
    {
        Thread.sleep(300);
        // a phone that tells no locale logs in all the same
        System.clearProperty("microedition.locale");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The name saved by the first login skips the form.
        assertTrue("the name is kept: straight to the lobby", Phone.waitState(LOBBY, 8000));
        server.stop();
        // no datagram for 25 s, while the client's keepalive finds the port closed
        assertFalse(Phone.waitState(ERROR, 20000));
        // The error screen must appear between 20 s and 30 s after the stop.
        assertTrue(Phone.waitState(ERROR, 10000));
        Thread.sleep(300);
        // RIGHT_SOFT on the error screen leads to the play menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(PLAY_MENU, 3000));
    }

    static ByteBuffer receive(DatagramSocket s) throws Exception
    {
        // A 600-byte buffer, so longer datagrams are cut; last keeps the sender for reply.
        DatagramPacket p = new DatagramPacket(new byte[600], 600);
        s.receive(p);
        last = p;
        return ByteBuffer.wrap(java.util.Arrays.copyOf(p.getData(), p.getLength()));
    }

    /**
     * The address of the most recent datagram, so replies reach the channel's own socket.
     */
    static DatagramPacket last;

    static void reply(DatagramSocket s, int type, int seq) throws Exception
    {
        // Server format: type byte, seq, two zero ints, 13 bytes in all. An ack (type 3) is cut to
        // its first 9 bytes.
        byte[] b = ByteBuffer.allocate(13).put((byte) type).putInt(seq).putInt(0).putInt(0).array();
        s.send(new DatagramPacket(b, type == 3 ? 9 : 13, last.getSocketAddress()));
    }

    @Test
    public void l_channelSendsOneMessageAtATimeUntilAckedAndTakesServerPacketsInOrder() throws Exception
    {
        DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A 400 ms timeout, so receive fails fast when the channel is expected to stay silent.
        s.setSoTimeout(400);
        DatagramChannel ch = new DatagramChannel("127.0.0.1", s.getLocalPort());
        try
        {
            ch.queueControl((byte) 42);
            ch.tick();
            ByteBuffer b = receive(s);
            // Client packets carry the type at byte 6 and the seq at byte 7, after the short
            // channel and the int session.
            assertEquals(42, b.get(6));
            assertEquals(0, b.getInt(7));
            ch.queueControl((byte) 8);
            // A second message queued while 42 is unacked does not go out; the tick sends 42
            // again.
            ch.tick();
            assertEquals("only the unacked head goes out", 42, receive(s).get(6));
            Thread.sleep(900);
            ch.tick();
            assertEquals("resent after 800 ms", 0, receive(s).getInt(7));
            // After the ack of seq 0, the next tick sends the queued 8 as seq 1.
            reply(s, 3, 0);
            Thread.sleep(900);
            ch.tick();
            b = receive(s);
            assertEquals(8, b.get(6));
            assertEquals(1, b.getInt(7));

            // Server seq 1 before seq 0 is neither acked nor kept.
            reply(s, 94, 1);
            try { receive(s); fail("a packet out of order is not acked"); } catch (java.net.SocketTimeoutException e) { }
            // Seq 0, then a duplicate 0, then 1: each is acked with type 3 and its own number.
            for (int seq : new int[] { 0, 0, 1 })
            {
                reply(s, 94, seq);
                b = receive(s);
                assertEquals(3, b.get(6));
                assertEquals(seq, b.getInt(7));
            }
        }
        finally
        {
            ch.close();
        }
        // close sends a single datagram of one byte, 5.
        ByteBuffer close = receive(s);
        assertEquals(1, close.limit());
        assertEquals(5, close.get(0));
        s.close();
    }
}
