/*
 * Stand-in for the game's online UDP server (the address the client reads from the descriptor
 * properties Server-Host / Server-Port, here 127.0.0.1:27030). Plain Java SE, run on its own:
 *   java -cp <classes> server.GameServer [port]
 * It logs players in, answers status and profile requests, pairs two players asking for a seat,
 * starts the match when both are ready, relays placements, upgrades and chat, holds each round
 * until both round reports are in, and ends the match (lives 0, wave 25, a player leaving).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class GameServer implements Runnable
{
    public static final int DEFAULT_PORT = 27030;
    private static final long RESEND_MS = 500;
    private static final long EXPIRE_MS = 30000;
    private static final int LAST_ROUND = 25;
    private static final String MOTD = "Local game server";
    // the maps the game ships (map0..map2.tmx); matches take them in turn
    private static final int MAPS = 3;

    private final DatagramSocket socket;
    private int nextMap;
    private final Map<SocketAddress, Session> sessions = new HashMap<SocketAddress, Session>();
    // wins, losses and draws by player name, for the profile
    private final Map<String, int[]> records = new HashMap<String, int[]>();
    private Session waiting;
    private int nextChannel = 1;
    private int nextSession = 1;
    private volatile boolean running;
    private Thread thread;

    /** One logged-in client, known by its address and port. */
    private static final class Session
    {
        final SocketAddress address;
        int channelId;
        int sessionId;
        String name = "";
        int inNext;
        int outSeq;
        final LinkedList<byte[]> out = new LinkedList<byte[]>();
        long sentAt;
        long heardAt;
        Match match;
        int side;
        boolean ready;
        int[] report;

        Session(SocketAddress address)
        {
            this.address = address;
        }
    }

    /** Two players on one map; state is the 11-int block of packets 80..83. */
    private static final class Match
    {
        final Session[] players = new Session[2];
        boolean started;
        // round, funds, lives, passed, killed, earned (each for side 0 and 1),
        // starting from the client's MapUnit defaults
        final int[] state = {0, 350, 350, 30, 30, 0, 0, 0, 0, 0, 0};
    }

    public GameServer(int port) throws SocketException
    {
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.socket.setSoTimeout(100);
    }

    public int getPort()
    {
        return socket.getLocalPort();
    }

    public synchronized void start()
    {
        if (thread != null) return;
        running = true;
        thread = new Thread(this, "GameServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop()
    {
        running = false;
        socket.close();
        Thread t = thread;
        if (t != null && t != Thread.currentThread())
        {
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GameServer server = new GameServer(port);
        server.start();
        log("listening on 127.0.0.1:" + server.getPort());
        server.thread.join();
    }

    public void run()
    {
        byte[] buf = new byte[2048];
        while (running)
        {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try
            {
                socket.receive(packet);
                handle(packet.getSocketAddress(), Arrays.copyOf(packet.getData(), packet.getLength()));
            }
            catch (SocketTimeoutException e)
            {
                // no datagram: only the timers below
            }
            catch (IOException e)
            {
                if (!running) break;
                log("receive failed: " + e);
            }
            catch (RuntimeException e)
            {
                log("bad datagram from " + packet.getSocketAddress() + ": " + e);
            }
            timers(System.currentTimeMillis());
        }
    }

    // ---------------------------------------------------------------- transport

    private void handle(SocketAddress from, byte[] data) throws IOException
    {
        Session s = sessions.get(from);
        if (s != null) s.heardAt = System.currentTimeMillis();

        if (data.length == 1 && data[0] == 5)
        {
            if (s != null)
            {
                log(s.name + " closed");
                drop(s);
            }
            return;
        }
        if (data.length < 15) return;
        int type = data[6];
        int seq = readInt(data, 7);

        if (type == 4)
        {
            login(from, s, data);
            return;
        }
        if (s == null) return;
        if (type == 3)
        {
            if (!s.out.isEmpty() && readInt(s.out.getFirst(), 1) == seq)
            {
                s.out.removeFirst();
                if (!s.out.isEmpty()) transmit(s, s.out.getFirst());
            }
            return;
        }
        if (seq < 0) return;

        // every sequenced message is acked, a repeat again, but only the next one is processed
        byte[] ack = new byte[9];
        ack[0] = 3;
        writeInt(ack, 1, seq);
        socket.send(new DatagramPacket(ack, ack.length, s.address));
        if (seq != s.inNext) return;
        s.inNext++;
        onMessage(s, type, new Reader(data, 15));
    }

    private void transmit(Session s, byte[] packet) throws IOException
    {
        socket.send(new DatagramPacket(packet, packet.length, s.address));
        s.sentAt = System.currentTimeMillis();
    }

    /** Queues a sequenced packet (type, seq, 0, payload); the head is resent until acked. */
    private void send(Session s, int type, byte[] payload) throws IOException
    {
        byte[] packet = new byte[9 + payload.length];
        packet[0] = (byte) type;
        writeInt(packet, 1, s.outSeq++);
        System.arraycopy(payload, 0, packet, 9, payload.length);
        s.out.addLast(packet);
        if (s.out.size() == 1) transmit(s, packet);
    }

    private void timers(long now)
    {
        List<Session> all = new ArrayList<Session>(sessions.values());
        for (Session s : all)
        {
            try
            {
                if (now - s.heardAt > EXPIRE_MS)
                {
                    log(s.name + " timed out");
                    drop(s);
                }
                else if (!s.out.isEmpty() && now - s.sentAt >= RESEND_MS)
                {
                    transmit(s, s.out.getFirst());
                }
            }
            catch (IOException e)
            {
                if (running) log("send failed: " + e);
            }
        }
    }

    private void drop(Session s) throws IOException
    {
        sessions.remove(s.address);
        if (waiting == s) waiting = null;
        leave(s);
    }

    // ---------------------------------------------------------------- messages

    private void login(SocketAddress from, Session s, byte[] data) throws IOException
    {
        // a repeated login of a known session: the pending reply is resent by the timer
        if (s != null) return;
        s = new Session(from);
        s.heardAt = System.currentTimeMillis();
        s.channelId = nextChannel;
        nextChannel = nextChannel % 255 + 1;
        s.sessionId = nextSession++;
        s.name = loginName(data);
        sessions.put(from, s);
        log(s.name + " logged in from " + from);

        Packet p = new Packet();
        p.writeInt(0);
        p.out.writeShort(s.channelId);
        p.writeInt(s.sessionId);
        send(s, 22, p.bytes());
    }

    /**
     * Login payload: installId, version string, checksum, launch count, unlock bits, language, low
     * memory, pointer; then an optional game code, the user name, the key and the screen size.
     */
    private static String loginName(byte[] data)
    {
        Reader r = new Reader(data, 15);
        r.readInt();
        r.readString();
        for (int i = 0; i < 6; i++) r.readInt();
        int mark = r.pos;
        try
        {
            r.readString();
            String name = r.readString();
            r.readString();
            r.readInt();
            r.readInt();
            if (r.pos == data.length) return name;
        }
        catch (RuntimeException e)
        {
            // fewer fields: no game code
        }
        r.pos = mark;
        return r.readString();
    }

    private void onMessage(Session s, int type, Reader r) throws IOException
    {
        switch (type)
        {
        case 2:
        case 6:
            // keepalive: the ack is all
            break;
        case 10:
            if (waiting == s) waiting = null;
            leave(s);
            status(s);
            break;
        case 40:
            if (waiting == s) waiting = null;
            leave(s);
            break;
        case 42:
            seat(s);
            break;
        case 8:
            ready(s);
            break;
        case 41:
            chat(s, r.rest());
            break;
        case 83:
            report(s, r);
            break;
        case 90:
        case 91:
        case 92:
        case 93:
            if (s.match != null)
            {
                byte[] payload = r.rest();
                for (Session p : s.match.players) send(p, type, payload);
            }
            break;
        case 26:
            if (s.match == null) profile(s);
            break;
        default:
            log(s.name + ": type " + type + " ignored");
            break;
        }
    }

    private void status(Session s) throws IOException
    {
        int playing = 0;
        for (Session p : sessions.values()) if (p.match != null) playing++;
        Packet p = new Packet();
        p.writeInt(sessions.size());
        p.writeInt(waiting != null ? 1 : 0);
        p.writeInt(playing);
        p.writeString(MOTD);
        send(s, 27, p.bytes());
    }

    private void profile(Session s) throws IOException
    {
        int[] rec = record(s.name);
        Packet p = new Packet();
        p.writeString(s.name);
        p.writeInt(rankAndRating(rec)[0]);
        p.writeString(MOTD);
        p.writeInt(rec[0]);
        p.writeInt(rec[1]);
        p.writeInt(rec[2]);
        send(s, 26, p.bytes());
    }

    private void seat(Session s) throws IOException
    {
        if (s.match != null || waiting == s) return;
        if (waiting == null)
        {
            waiting = s;
            log(s.name + " waits for an opponent");
            return;
        }
        Match m = new Match();
        m.players[0] = waiting;
        m.players[1] = s;
        waiting = null;
        for (int side = 0; side < 2; side++)
        {
            Session p = m.players[side];
            p.match = m;
            p.side = side;
            p.ready = false;
            p.report = null;
        }
        int map = nextMap;
        nextMap = (nextMap + 1) % MAPS;
        log("match " + m.players[0].name + " vs " + m.players[1].name + " on map " + map);
        for (Session p : m.players)
        {
            Packet pk = new Packet();
            pk.out.writeByte(p.side);
            pk.writeInt(map);
            pk.out.writeByte(1);
            for (Session q : m.players)
            {
                int[] standing = rankAndRating(record(q.name));
                pk.writeString(q.name);
                // status 1 (player), rank, rating
                pk.writeInt(1);
                pk.writeInt(standing[0]);
                pk.writeInt(standing[1]);
            }
            send(p, 24, pk.bytes());
        }
    }

    private void ready(Session s) throws IOException
    {
        Match m = s.match;
        if (m == null || s.ready) return;
        s.ready = true;
        Packet p = new Packet();
        p.writeInt(s.side);
        send(m.players[1 - s.side], 84, p.bytes());
        if (!m.started && m.players[0].ready && m.players[1].ready)
        {
            m.started = true;
            for (Session q : m.players)
            {
                send(q, 80, state(m));
                send(q, 82, state(m));
            }
        }
    }

    private void chat(Session s, byte[] text) throws IOException
    {
        if (s.match == null) return;
        Packet p = new Packet();
        p.writeInt(0);
        p.out.write(text);
        send(s.match.players[1 - s.side], 63, p.bytes());
    }

    /** Round report: the next round (82) goes out once both sides reported the same round. */
    private void report(Session s, Reader r) throws IOException
    {
        Match m = s.match;
        if (m == null || !m.started) return;
        int[] rep = new int[11];
        for (int i = 0; i < rep.length; i++) rep[i] = r.readInt();
        s.report = rep;
        Session o = m.players[1 - s.side];
        if (o.report == null || o.report[0] != rep[0]) return;

        // each side's values come from that side's own report
        m.state[0] = rep[0];
        for (int i = 1; i < 11; i++) m.state[i] = m.players[(i - 1) % 2].report[i];
        m.players[0].report = null;
        m.players[1].report = null;

        int lives0 = m.state[3];
        int lives1 = m.state[4];
        if (lives0 <= 0 || lives1 <= 0 || m.state[0] >= LAST_ROUND)
        {
            endMatch(m, lives0 > lives1 ? 0 : lives1 > lives0 ? 1 : -1, null);
            return;
        }
        for (Session q : m.players) send(q, 82, state(m));
    }

    /** A player leaving (40, 10, close, time-out) loses; the opponent is told with 81. */
    private void leave(Session s) throws IOException
    {
        if (s.match == null) return;
        log(s.name + " left the match");
        endMatch(s.match, 1 - s.side, s);
    }

    /** Sends 81 {winner, score, state} to the players still there (not to skip); both return to the lobby. */
    private void endMatch(Match m, int winner, Session skip) throws IOException
    {
        log("match over, winner side " + winner);
        for (Session p : m.players)
        {
            int[] rec = record(p.name);
            if (winner < 0) rec[2]++;
            else if (winner == p.side) rec[0]++;
            else rec[1]++;
            p.match = null;
            p.ready = false;
            p.report = null;
        }
        for (Session p : m.players)
        {
            if (p == skip || sessions.get(p.address) != p) continue;
            Packet pk = new Packet();
            pk.writeInt(winner);
            // the score is the player's remaining lives
            pk.writeInt(Math.max(0, m.state[3 + p.side]));
            pk.out.write(state(m));
            send(p, 81, pk.bytes());
        }
    }

    private static byte[] state(Match m) throws IOException
    {
        Packet p = new Packet();
        for (int v : m.state) p.writeInt(v);
        return p.bytes();
    }

    private int[] record(String name)
    {
        int[] rec = records.get(name);
        if (rec == null)
        {
            rec = new int[3];
            records.put(name, rec);
        }
        return rec;
    }

    /**
     * Rating: 3 points a win, 1 a draw; rank: 0 Recruit before the first win, 1 Soldier from 1 win,
     * 2 Veteran from 5, 3 Commander from 10.
     */
    private static int[] rankAndRating(int[] rec)
    {
        int wins = rec[0];
        int rank = wins >= 10 ? 3 : wins >= 5 ? 2 : wins >= 1 ? 1 : 0;
        return new int[] { rank, 3 * wins + rec[2] };
    }

    // ---------------------------------------------------------------- bytes

    private static int readInt(byte[] b, int off)
    {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /** Big-endian reader; strings are an int byte length and UTF-16BE chars. */
    private static final class Reader
    {
        final byte[] data;
        int pos;

        Reader(byte[] data, int pos)
        {
            this.data = data;
            this.pos = pos;
        }

        int readInt()
        {
            if (pos + 4 > data.length) throw new IllegalArgumentException("short packet");
            int v = GameServer.readInt(data, pos);
            pos += 4;
            return v;
        }

        String readString()
        {
            int len = readInt();
            if (len < 0 || len % 2 != 0 || pos + len > data.length) throw new IllegalArgumentException("bad string");
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < len; i += 2) b.append((char) (((data[pos + i] & 0xFF) << 8) | (data[pos + i + 1] & 0xFF)));
            pos += len;
            return b.toString();
        }

        byte[] rest()
        {
            byte[] r = Arrays.copyOfRange(data, pos, data.length);
            pos = data.length;
            return r;
        }
    }

    private static final class Packet
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        void writeInt(int v) throws IOException
        {
            out.writeInt(v);
        }

        void writeString(String s) throws IOException
        {
            out.writeInt(s.length() * 2);
            out.writeChars(s);
        }

        byte[] bytes()
        {
            return bytes.toByteArray();
        }
    }

    private static void log(String line)
    {
        System.out.println("[server] " + line);
    }
}
