/*
 * Carries a small reliable message protocol over a UDP datagram connection to one server. queue
 * and queueControl frame messages with channel id, session id, type byte, sequence number and the
 * current game tick, then append them to sendQueue. tick is the only caller of the send path: it
 * sends the head of sendQueue when something was just queued or 800 ms have passed. The head stays
 * in the queue until ReceiveThread sees an acknowledgement with its sequence, so only one queued
 * message is in flight at a time. ReceiveThread reaches the private state it shares with this
 * channel through the static accessors at the end, while tick also sends keep-alives and raises
 * the receive time-out.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.UDPDatagramConnection;

public final class DatagramChannel
{
    /**
     * Single datagram reused for every send; transmit points it at each outgoing byte array, and
     * its capacity comes from the connection's nominal length.
     */
    private Datagram packet = null;
    private UDPDatagramConnection connection = null;
    /**
     * Outgoing framed messages in order; element 0 is the one sent and resent until its
     * acknowledgement arrives.
     */
    private Vector sendQueue = null;
    private ReceiveThread receiver = null;
    /**
     * Scratch stream shared by queue, queueControl, sendAck and sendClose; each resets it before
     * framing, so the bytes are copied out with toByteArray before the next use.
     */
    private ByteArrayOutputStream buffer = null;
    /**
     * Grows by each sent datagram's length in transmit and by each received packet's length in
     * ReceiveThread.
     */
    public static int bytesSent = 0;
    // the traffic line Logger.paint draws: bytesSent as text, renewed on every tick
    public static String stats = "0";
    /**
     * -1 until the first packet arrives, which keeps the 25 s time-out in tick from firing before
     * any reply.
     */
    private long lastRecvTime = -1;    
    /**
     * Sequence for the next queued message, from 0 upward by one per queued message;
     * acknowledgements carry the received sequence instead.
     */
    private int sendSeq = 0;
    /**
     * Sequence of the head last sent by checkRetransmit, set back to -1 by ReceiveThread once the
     * matching acknowledgement arrives.
     */
    private int expectedAck = -1;    
    /**
     * Last in-order sequence accepted from the server; -1 means the first accepted data packet
     * must carry 0.
     */
    private int remoteSeq = -1;    
    private long lastSendTime = -1;
    /**
     * Set by queueing so the next tick sends at once instead of waiting out the 800 ms resend
     * interval.
     */
    private boolean hasPending = false;
    /**
     * -2 means nothing is awaited; when ReceiveThread matches an acknowledgement for this sequence
     * it copies recvSeq into GameScreen.state and resets this to -2.
     */
    public int awaitingSeq = -2;
    /**
     * Fallback datagram size when the connection reports no nominal length, and the buffer size of
     * each receive in ReceiveThread.
     */
    public int maxPacketSize = 512;
    private int recvSeq;     
    public int sessionId = 0;
    public int channelId = 0;
    public boolean connected = false;
    private boolean closed = false;

    public DatagramChannel(String host, int port) throws Exception
    {
        // Stays 1 unless an opening step fails; checked with the null tests at the end.
        int result = 1;
        
        String url = "datagram://" + host + ":" + port;

        connected = false;
        closed = false;

        try
        {
            connection = (UDPDatagramConnection) Connector.open(url);
        }
        catch (IllegalArgumentException e2)
        {
            result = 0;
        }
        catch (ConnectionNotFoundException e3)
        {
            result = 0;
            App.log("Connection not found.");
        }
        catch (IOException e4)
        {
            result = 0;
        }
        catch (SecurityException e5)
        {
            result = 0;
        }

        // Datagram capacity: the connection's nominal length, falling back to maxPacketSize (512)
        // when the connection is missing or reports 0 or less.
        int nominal = maxPacketSize;
        if (connection != null)
        {
            nominal = connection.getNominalLength();
        }
        if (nominal <= 0)
        {
            nominal = maxPacketSize;
        }

        try
        {
            packet = connection.newDatagram(nominal);
        }
        catch (IOException e6)
        {
            result = 0;
        }
        catch (IllegalArgumentException e7)
        {
            result = 0;
        }

        try
        {
            buffer = new ByteArrayOutputStream();
        }
        catch (Throwable t)
        {
            result = 0;
        }

        sendQueue = new Vector();
        // The receive thread starts before the success check, so close can stop it when
        // construction fails.
        startReceiver();

        // Every failure above is collected into result so the caller gets a single exception
        // instead of a half-built channel; what was opened is closed first.
        if (
            result == 0 ||
            connection == null ||
            packet == null ||
            sendQueue == null ||
            receiver == null)
        {
            close();
            throw new Exception("Failed to create connection");
        }
    }

    public final void close()
    {
        // Makes close run once; later calls return at once.
        if (closed) return;

        // The close notice goes out while the connection is still open and before closed is set.
        sendClose();        
        
        closed = true;
        connected = false;
        
        // Waits until the receive thread has finished; stopReceiver closes the connection itself
        // only when the thread is blocked in receive.
        stopReceiver();

        if (buffer != null)
        {
            try { buffer.close(); } catch (IOException ignored) { }
            buffer = null;
        }

        if (packet != null)
        {
            packet.reset();
            packet = null;
        }

        if (sendQueue != null)
        {
            sendQueue.removeAllElements();
            sendQueue = null;
        }

        // The connection is closed here even if stopReceiver already closed it; an IOException
        // from that is ignored.
        try
        {
            connection.close();
            connection = null;
        }
        catch (IOException ignored) { }

        System.gc();
    }

    /**
     * Sends data through the shared datagram, stamps lastSendTime and adds the datagram length to
     * bytesSent. Failures are swallowed, so callers are not told; a queued message still stays in
     * sendQueue and is resent.
     */
    private void transmit(byte[] data)
    {
        try
        {            
            if(packet != null && data != null)
            packet.setData(data, 0, data.length);
            if(connection != null) connection.send(packet);
            lastSendTime = System.currentTimeMillis();
            if(packet != null)
            bytesSent += packet.getLength();
        }
        catch (Exception e)
        {
        }
    }
    
    public final void send(byte[] data)
    {
        transmit(data);
    }

    /**
     * Frames data behind the header and appends it to sendQueue, returning true; returns false for
     * a repeated type 91 to 93 or when framing fails. Example: queueing 92 while an earlier 92 is
     * still the last element of sendQueue keeps only the earlier one, but 92 then 91 queues both.
     */
    public final boolean queue(byte[] data, byte type)
    {
        try
        {
            switch (type)
            {
                case 91:
                case 92:
                case 93:
                    // Do not queue the same kind of message twice in a row
                    byte[] lastData;
                    // lastElement throws on an empty queue; the catch lets the message be queued.
                    try
                    {
                        if ((lastData = (byte[]) sendQueue.lastElement()) != null)
                        {
                            byte lastType = typeOf(lastData);
                            if (lastType == type)
                            {
                                return false;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    break;
            }

            // The current game tick rides in every header, 0 when no level is loaded.
            int ping = 0;
            if(GameScreen.level != null)
            ping = GameScreen.level.info.tick;
            
            buffer.reset();
            buffer.write(GameRegistry.shortToBytes(channelId));
            buffer.write(GameRegistry.intToBytes(sessionId));
            buffer.write(type);
            buffer.write(GameRegistry.intToBytes(sendSeq));
            buffer.write(GameRegistry.intToBytes(ping));
            buffer.write(data);

            byte[] queued = buffer.toByteArray();
            sendQueue.addElement(queued);
            hasPending = true;
            // sendSeq advances only after the message is in the queue, so a framing failure uses
            // up no number.
            sendSeq++;
            return true;
        }
        catch (Throwable t)
        {
        }
        return false;
    }

    /**
     * Same header as queue with no payload; tick uses it for keep-alives (type 2). Repeats are
     * never dropped, and with no buffer it returns true without queueing anything.
     */
    public final boolean queueControl(byte type)
    {
        try
        {
            int ping = 0;
            if(GameScreen.level != null)
            ping = GameScreen.level.info.tick;
            
            if(buffer != null) {
            buffer.reset();
            buffer.write(GameRegistry.shortToBytes(channelId));
            buffer.write(GameRegistry.intToBytes(sessionId));
            buffer.write(type);
            buffer.write(GameRegistry.intToBytes(sendSeq));
            buffer.write(GameRegistry.intToBytes(ping));

            byte[] control = buffer.toByteArray();
            
            if(sendQueue != null)
            sendQueue.addElement(control);
            hasPending = true;
            sendSeq++;}
            return true;
        }
        catch (Throwable t)
        {
        }
        return false;
    }

    /**
     * Sends an acknowledgement (type 3) for the given sequence at once, bypassing sendQueue, so it
     * is never resent; if a repeated packet with that sequence arrives, ReceiveThread calls this
     * again.
     */
    public final void sendAck(int seq)
    {
        try
        {
            int ping = 0;
            if(GameScreen.level != null)
            ping = GameScreen.level.info.tick;

            byte[] ack;
            if (buffer != null)
            {
                buffer.reset(); 
                buffer.write(GameRegistry.shortToBytes(channelId));
                buffer.write(GameRegistry.intToBytes(sessionId));
                buffer.write(3);
                buffer.write(GameRegistry.intToBytes(seq));
                buffer.write(GameRegistry.intToBytes(ping));

                ack = buffer.toByteArray();
                transmit(ack);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Sends the head of sendQueue when a message was just queued or at least 800 ms have passed
     * since the last send. Example: last send at 10000 ms with nothing newly queued, a call at
     * 10500 returns while a call at 10800 resends the head. The head's sequence goes into
     * expectedAck for ReceiveThread to match.
     */
    private void checkRetransmit(long now)
    {
        if (!hasPending && now - lastSendTime < 800) return;

        // Cleared whenever the guard passes, even if the queue then turns out empty.
        hasPending = false;
        
        if (sendQueue == null || sendQueue.isEmpty()) return;

        try
        {
            byte[] data = (byte[]) sendQueue.elementAt(0);
            transmit(data);
            int seq = parseAckSeq(data);
            expectedAck = seq;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Each call refreshes stats, sends or resends the queue head, then checks keep-alive and
     * time-out; nothing happens once closed.
     */
    public final void tick()
    {
        if (closed) return;
        
        long now = System.currentTimeMillis();
        stats = Integer.toString(bytesSent);
        checkRetransmit(now);        

        // Keep-alive: after more than 7000 ms without a send while connected, and only with an
        // empty queue, a payload-free type 2 message is queued; lastSendTime -1 means nothing was
        // ever sent and skips this.
        if (now - lastSendTime > 7000 && lastSendTime != -1 && connected)
        {
            if (sendQueue != null && sendQueue.isEmpty())
            {
                queueControl((byte) 2);
            }
        }
        // After 25 s without any incoming packet, error 139 is shown unless the game already shows
        // the error screen.
        if (now - lastRecvTime > 25000 && lastRecvTime != -1)
        {
            if(GameScreen.state != -402646920) Logger.showErrorCode(139);
        }
    }

    private void startReceiver()
    {
        // At most one ReceiveThread per channel; a second call does nothing while one exists.
        if (receiver == null)
        {
            receiver = new ReceiveThread(this);
            ReceiveThread.setRunning(receiver, true);
            receiver.start();
        }
    }

    /**
     * Tells the thread to stop, unblocks a pending receive by closing the connection, then polls
     * finished every 100 ms and returns only once the thread's run has ended.
     */
    private void stopReceiver()
    {
        if (receiver != null)
        {
            ReceiveThread.setRunning(receiver, false);
            ReceiveThread.setReceiving(receiver, false);
            
            if (ReceiveThread.isInReceive(receiver))
            {
                // Closing the connection ends the pending receive(); the connection is bound to the
                // server's address, so a packet sent from another port would never reach it
                try
                {
                    connection.close();
                }
                catch (Exception ignored)
                {
                }
            }
            
            while (!receiver.finished)
            {
                try { Thread.sleep(100L); }
                catch (InterruptedException e) { }
            }
            receiver = null;
        }
    }

    /**
     * The close notice is the single byte 5 with no channel header, sent directly rather than
     * queued, so it goes out once and is never acknowledged.
     */
    private void sendClose()
    {
        try
        {
            byte[] closeData;
            if (buffer != null)
            {
                buffer.reset();
                buffer.write(5);
                closeData = buffer.toByteArray();
                send(closeData);
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Reads an incoming packet's sequence from bytes 1 to 4, after the type byte at 0; packets
     * under 9 bytes give -1, which ReceiveThread treats as unsequenced.
     */
    private static int parseSeq(byte[] data)
    {
        if (data == null || data.length < 9) return -1;
        return GameRegistry.bytesToInt(data[1], data[2], data[3], data[4]);
    }

    /**
     * Reads the sequence of an outgoing framed message from bytes 7 to 10; messages under 15 bytes
     * give -1.
     */
    private static int parseAckSeq(byte[] data)
    {
        if (data == null || data.length < 15) return -1;
        return GameRegistry.bytesToInt(data[7], data[8], data[9], data[10]);
    }

    /**
     * Reads the type byte at offset 6 of an outgoing framed message, or 0 for one under 15 bytes,
     * which matches none of the types queue deduplicates.
     */
    private static byte typeOf(byte[] data)
    {
        if (data == null || data.length < 15) return 0;
        return data[6];
    }

//Accessors for the receive thread-----------------------
    public static UDPDatagramConnection getConnection(DatagramChannel channel)
    {
        return channel.connection;
    }

    public static long setLastRecv(DatagramChannel channel, long time)
    {
        // Set by ReceiveThread for every received packet; tick compares it against 25000 ms.
        return channel.lastRecvTime = time;
    }

    public static int extractSeq(DatagramChannel channel, byte[] data)
    {
        return parseSeq(data);
    }

    public static int getExpectedAck(DatagramChannel channel)
    {
        return channel.expectedAck;
    }

    public static Vector getSendQueue(DatagramChannel channel)
    {
        return channel.sendQueue;
    }

    public static int setExpectedAck(DatagramChannel channel, int value)
    {
        return channel.expectedAck = value;
    }

    public static int getRecvSeq(DatagramChannel channel)
    {
        return channel.recvSeq;
    }

    public static int getRemoteSeq(DatagramChannel channel)
    {
        return channel.remoteSeq;
    }

    public static int setRemoteSeq(DatagramChannel channel, int value)
    {
        return channel.remoteSeq = value;
    }
//-------------------------------------------------------
}
