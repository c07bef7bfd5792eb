/*
 * Drains PadServer.packetQueue on its own thread and tracks up to five peers in server.clients. A
 * packet from an unknown peer creates a slot, or gets a refusal reply when all slots are taken.
 * From a known peer, a packet either removes the slot (type 3) or is checked against the slot's
 * session ids, with type-4 text buffered in the server's rxKeys until the slot's base advances. A
 * pass that handles no packet sleeps one second and ages every peer. The loop runs while
 * server.processorThread names this thread.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

public final class PacketProcessor extends Thread
{
  private PadServer server;

  public PacketProcessor(PadServer owner)
  {
    server = owner;
  }

  public final void run()
  {
    Packet rxPkt;
    byte oldBase;
    boolean fEmpty;
    PeerSlot s;
    int i;
    boolean doIdleProcess;

    while (Thread.currentThread() == server.processorThread)
    {
      doIdleProcess = true;

      synchronized (server.packetQueue)
      {
        fEmpty = server.packetQueue.isEmpty();
      }
      while (!fEmpty)
      {
        try
        {
          synchronized (server.packetQueue)
          {
            rxPkt = server.packetQueue.poll();
          }
          if ((i = server.clients.findIndex(rxPkt.address, rxPkt.port)) < 0)
          {
            // A type-3 packet from a peer with no slot is dropped without a reply.
            if (rxPkt.type != 3)
            {
              if (server.clients.size() < 5)
              {
                PeerSlot slot = new PeerSlot();
                slot.address = rxPkt.address;
                slot.port = rxPkt.port;
                // The base starts one past the first packet's id and wraps as a byte: an id of 127
                // gives -128, and an id of -1 gives 0.
                slot.setBase((byte)(rxPkt.sessionId + 1));
                slot.retries = 0;
                slot.active = true;
                server.clients.add(slot);
                server.postStatus(4);
                if (rxPkt.type == 4)
                {
                  // Version-2 text is posted in full and bypasses the 50-character rxBytes budget;
                  // other text is refused with status 7 once the budget is spent, or else
                  // truncated to what remains.
                  if (rxPkt.version == 2)
                    server.postMessage(rxPkt.content);
                  else if (server.rxBytes >= 50)
                    server.postStatus(7);
                  else
                  {
                    server.limitPayload(rxPkt);
                    if (rxPkt.content != null)
                      server.postMessage(rxPkt.content);
                  }
                }
              }
              else
              {
                // Once five slots are taken, the sender gets a Packet built from 0, 8 and its own
                // session id, and observers get status 8.
                byte[] packetBytes = new Packet((byte)0, (byte)8, rxPkt.sessionId).toBytes();
                DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length, rxPkt.address, rxPkt.port);
                try
                {
                  server.socket.send(packet);
                }
                catch (IOException e)
                {
                  System.err.println(e.toString());
                }
                server.postStatus(8);
              }
            }
          }
          else
          {
            switch (rxPkt.type)
            {
            case 3:
              server.clients.remove(i);
              server.postStatus(4);
              break;
            default:
              s = server.clients.get(i);
              // The id is masked to 0..255, so slot checks see it unsigned while the base test
              // further down compares signed bytes.
              if (s.containsID(rxPkt.sessionId & 0xFF))
              {
                if (s.hasID(rxPkt.sessionId & 0xFF) == false)
                {
                  // Any accepted packet resets the aging counter and revives a silent peer.
                  s.retries = 0;
                  if (s.active == false)
                  {
                    s.active = true;
                    server.postStatus(4);
                    System.out.println("ServerThread/Active: " + rxPkt.address.getHostName());
                  }
                  if (rxPkt.type == 4)
                  {
                    // Text from a known peer is not posted at once: it is parked in rxKeys by its
                    // offset from the base, so shiftRxKeys can post it in order.
                    if (rxPkt.version == 2)
                      server.storeRxKey(rxPkt, s.base);
                    else if (server.rxBytes >= 50)
                      server.postStatus(7);
                    else
                    {
                      server.limitPayload(rxPkt);
                      if (rxPkt.content != null)
                        server.storeRxKey(rxPkt, s.base);
                    }
                  }
                  // Only a packet carrying exactly the base id advances the base; shiftRxKeys then
                  // posts one buffered slot for each step the base moved. Other ids are recorded
                  // through updateID.
                  if ((byte)s.base == rxPkt.sessionId)
                  {
                    oldBase = (byte)s.base;
                    byte newBase = (byte)(s.advance() + 1);
                    s.setBase(newBase);
                    server.shiftRxKeys(newBase, oldBase);
                    doIdleProcess = false;
                  }
                  else
                    s.updateID(rxPkt.sessionId & 0xFF);
                }
              }
              break;
            }
          }
          doIdleProcess = false;
        }
        catch (NoSuchElementException e)
        {
          System.err.println("NoSuchElementException: " + e.toString());
        }
        synchronized (server.packetQueue)
        {
          fEmpty = server.packetQueue.isEmpty();
        }
      }
      // A pass is idle only when the queue held nothing to process at its start.
      if (doIdleProcess)
      {
        server.idleCount++;
        // Peers are aged once per five idle passes, about every five seconds when no traffic
        // arrives.
        if (server.idleCount >= 5)
        {
          server.idleCount = 0;
          // The loop walks backwards, so remove(i) never skips the next slot.
          for (i = server.clients.size() - 1; i >= 0; i--)
          {
            s = server.clients.get(i);
            // A peer that stays quiet from retries 0 is marked silent on the round that sees 11,
            // about 60 seconds in. It is removed on the round that sees 37, about 190 seconds in.
            if (s.retries > 36)
            {
              server.clients.remove(i);
              server.postStatus(4);
            }
            else if (s.retries > 10)
            {
              s.active = false;
              s.retries++;
              server.postStatus(4);
            }
            else
              s.retries++;
          }
        }
        try
        {
          sleep(1000);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }
}
