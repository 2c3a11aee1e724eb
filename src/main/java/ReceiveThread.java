/*
 * Background loop that reads datagrams for one DatagramChannel, updates its receive time and
 * sequence state, acknowledges data packets and hands accepted ones to CommandQueue. A new
 * Datagram is allocated for each receive because an accepted one is passed on as it is.
 * DatagramChannel.stopReceiver sets the flags through the static setters and waits on finished,
 * which is set only after the loop and the owner's close have completed.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Datagram;

public final class ReceiveThread extends Thread
{
    private boolean running;
    /**
     * Per packet: cleared for acknowledgements, repeats, out-of-order packets and failures, so
     * only packets still marked reach CommandQueue.
     */
    private boolean receiving;
    /**
     * True only while blocked in receive, so stopReceiver knows the connection must be closed to
     * unblock it.
     */
    private boolean inReceive;
    public boolean finished;
    private final DatagramChannel owner;

    public ReceiveThread(DatagramChannel owner)
    {
        this.owner = owner;
        this.running = true;
        this.receiving = true;
        this.inReceive = false;
        this.finished = false;
    }

    public final void run()
    {
        Datagram packet = null;

        while (running)
        {            
            receiving = true;
            try
            {
                packet = DatagramChannel.getConnection(owner).newDatagram(owner.maxPacketSize);
                inReceive = true;
                try
                {
                    DatagramChannel.getConnection(owner).receive(packet);
                }
                catch (InterruptedIOException e2)
                {
                    // An interrupted receive ends the loop.
                    receiving = false;
                    running = false;
                }
                catch (IOException e3)
                {
                    // a failed receive (the server's port unreachable) is no word from the server,
                    // so it does not put off the time-out
                    inReceive = false;
                    continue;
                }
                catch (Throwable t2)
                {
                    running = false;
                }
                inReceive = false;

                if (!running)
                {
                    break;
                }

                // Every received packet, acknowledgement or data, restarts the 25 s time-out and
                // counts into bytesSent.
                DatagramChannel.setLastRecv(owner,System.currentTimeMillis());
                DatagramChannel.bytesSent += packet.getLength();

                int seq;
                // Packets too short to carry a sequence skip the ordering checks and go to
                // CommandQueue as they are.
                if ((seq = DatagramChannel.extractSeq(owner, packet.getData())) > -1)
                {
                    // Type 3 is an acknowledgement: it removes the queue head only when it matches
                    // expectedAck, and is never passed on.
                    if (packet.getData()[0] == 3)
                    {
                        if (DatagramChannel.getExpectedAck(owner) ==seq)
                        {
                            DatagramChannel.getSendQueue(owner).removeElementAt(0);
                            DatagramChannel.setExpectedAck(owner,-1);
                            if (owner.awaitingSeq == seq)
                            {
                                GameScreen.state =DatagramChannel.getRecvSeq(owner);
                                owner.awaitingSeq = -2;
                            }
                        }
                        receiving = false;
                    }
                    else if (seq ==DatagramChannel.getRemoteSeq(owner))
                    {
                        // With remoteSeq 4, packet 4 is a repeat and is acknowledged again, 3 or
                        // lower is dropped, 6 or higher is dropped, and 5 is accepted,
                        // acknowledged and queued.
                        owner.sendAck(seq);
                        receiving = false;
                    }
                    else if (seq <DatagramChannel.getRemoteSeq(owner))
                    {
                        receiving = false;
                    }
                    else if (seq >DatagramChannel.getRemoteSeq(owner) + 1)
                    {
                        receiving = false;
                    }
                    else if (seq ==DatagramChannel.getRemoteSeq(owner) + 1)
                    {
                        DatagramChannel.setRemoteSeq(owner,seq);
                        owner.sendAck(seq);
                    }
                }
            }
            catch (Throwable t)
            {               
                receiving = false;
            }

            if (packet != null && receiving == true && running)
            {
                try { CommandQueue.enqueuePacket(0, packet); }
                catch (Throwable t1) { t1.printStackTrace(); }
                packet = null;
            }              
            
            if (running)
            {
                Thread.yield();
            }
        }
        
        // When the loop ends on its own, the owner is closed on this thread before finished is
        // set.
        owner.close();
        
        finished = true;
    }
    
    public static boolean setRunning(ReceiveThread thread, boolean value)
    {
            return thread.running = value;
    }
    
    public static boolean setReceiving(ReceiveThread thread, boolean value)
    {
            return thread.receiving = value;
    }
    
    public static boolean isInReceive(ReceiveThread thread)
    {
            return thread.inReceive;
    }
}
