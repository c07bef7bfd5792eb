/*
 * Runs a UDP server on port 18628 and reports to java.util.Observable observers. startServer
 * starts a PacketProcessor thread that consumes packetQueue and mutates clients, rxKeys and
 * rxBytes through the package-level methods here. Status codes and received text reach observers
 * as Notification objects. An InterfaceScanner thread keeps interfaceAddresses current, and
 * getStatus derives a summary code from the addresses, the socket and the peers. Threads stop when
 * their field is cleared and they are interrupted.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Observable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PadServer extends Observable
{
  /**
   * Also serves as the lock object for every read and replacement of the address list.
   */
  List<InetAddress> interfaceAddresses = new ArrayList<InetAddress>();
  public Queue<Packet> packetQueue = new ConcurrentLinkedQueue<Packet>();
  public PacketProcessor processorThread;
  private Transport handler;

  DatagramSocket socket;
  InterfaceScanner scannerThread;
  /**
   * Counts idle passes of the processor thread; it wraps to 0 at 5.
   */
  int idleCount = 0;
  PeerList clients = new PeerList();

  /**
   * Characters accepted so far from packets that are not version 2; limitPayload keeps the total
   * at 50 or below.
   */
  public int rxBytes = 0;
  /**
   * Four-slot reorder buffer indexed by the session-id offset from a peer's base; slot 0 is the
   * next text to post.
   */
  private String[] rxKeys = new String[4];

  public final int getStatus()
  {
    int status = 1;

    int iCount = 0;
    synchronized (interfaceAddresses)
    {
      iCount = interfaceAddresses.size();
    }
    // Checks run in priority order: with no interface the result is 1 even if the socket is open.
    if (iCount == 0)
      // no available interface
      status = 1;
    else if (socket == null)
      // server not ready
      status = 3;
    else if ((clients.size() > 0) && (!clients.allActive()))
      // client waiting for feedback
      status = 5;
    else
      // server listens
      status = 4;

    return status;
  }

  public final boolean startScanner()
  {
    scannerThread = new InterfaceScanner(this);
    scannerThread.start();
    return true;
  }

  public final void stopScanner()
  {
    if (scannerThread != null)
    {
      Thread t = scannerThread;
      scannerThread = null;
      t.interrupt();
    }
  }

  /**
   * Appends, without clearing, the IPv4 addresses of interfaces that are up and not loopback,
   * point-to-point or virtual. It returns false on SocketException, keeping any addresses already
   * appended.
   */
  public static boolean collectAddresses(List<InetAddress> addrs)
  {
    boolean result = false;
    try
    {
      Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
      for (NetworkInterface netint : Collections.list(nets))
      {
        if (netint.isUp() && !netint.isLoopback() && !netint.isPointToPoint() && !netint.isVirtual())
        {
          for (InetAddress i : Collections.list(netint.getInetAddresses()))
          {
            if (i instanceof Inet4Address)
              addrs.add(i);
          }
        }
      }
      result = true;
    }
    catch (SocketException e)
    {
      System.err.println(e.toString());
      result = false;
    }
    return result;
  }

  boolean storeRxKey(Packet pkt, int base)
  {
    boolean result = false;
    // The slot is the offset Transport.diffMod256 computes from the unsigned session id and the
    // base. Offsets outside 0..3 are logged and the text is dropped.
    int idx = Transport.diffMod256(pkt.sessionId & 0xFF, base);
    if ((idx >= 0) && (idx < 4))
    {
      rxKeys[idx] = pkt.content;
      result = true;
    }
    else
      System.err.println("addRxKeys error idx = " + String.valueOf(idx));
    return result;
  }

  void shiftRxKeys(byte n, byte old)
  {
    // Each step posts slot 0 if it is filled and shifts the rest down. Two steps over [A, B, null,
    // C] post A, then B, and leave [null, C, null, null].
    for (int i = Transport.diffMod256(n & 0xFF, old & 0xFF); i > 0; i--)
    {
      if (rxKeys[0] != null)
        postMessage(rxKeys[0]);
      for (int j = 0; j < 3; j++)
        rxKeys[j] = rxKeys[j + 1];
      rxKeys[3] = null;
    }
  }

  void limitPayload(Packet rxPkt)
  {
    if (rxPkt.content == null)
      return;
    
    int len = rxPkt.content.length();
    // With rxBytes at 45 and 8 characters of content, the limit is 5, the content is cut to 5
    // characters and rxBytes becomes 50. At 50 the content becomes null with length 0 and rxBytes
    // stays 50.
    int limit = 50 - rxBytes;
    if (len > limit)
    {
      len = limit;
      if (len > 0)
        rxPkt.content = rxPkt.content.substring(0, len);
      else
      {
        rxPkt.length = 0;
        rxPkt.content = null;
      }
    }

    rxBytes += len;
  }

  public final boolean startServer(String jHost)
  {
    // The processor starts before the bind; on failure, stopServer below stops it again.
    processorThread = new PacketProcessor(this);
    processorThread.start();

    // Create a socket to listen on the port.
    DatagramSocket sock = null;
    try
    {
      InetAddress hostAddress = InetAddress.getByName(jHost);
      // The socket is created unbound so that setReuseAddress takes effect, since that setting has
      // to be applied before bind.
      sock = new DatagramSocket((SocketAddress)null);
      SocketAddress socAddr = new InetSocketAddress(hostAddress, 18628);
      sock.setReuseAddress(true);
      sock.bind(socAddr);
      Transport h = new Transport(sock, this);
      h.receiver = new ReceiverThread(h);
      h.receiver.start();

      // The fields are set only after every step has succeeded, so a failed start leaves socket
      // null and getStatus reports 3.
      socket = sock;
      handler = h;

      return true;
    }
    catch (SocketException e)
    {
      System.err.println(e.toString());
    }
    catch (UnknownHostException e)
    {
      System.err.println(e.toString());
    }
    if (sock != null)
      sock.close();
    stopServer();
    return false;
  }

  public final void stopServer()
  {
    if (processorThread != null)
    {
      Thread t = processorThread;
      // The field is cleared before the interrupt, so the processor's loop test fails even if the
      // interrupt lands outside its sleep.
      processorThread = null;
      t.interrupt();
    }

    if (socket != null)
    {
      for (PeerSlot s : clients)
      {
        // Each peer is sent a Packet built from 0, 7 and 0 before the slot list is cleared and the
        // socket is closed.
        byte[] packetBytes = new Packet((byte)0, (byte)7, (byte)0).toBytes();
        DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length, s.address, s.port);
        try
        {
          socket.send(packet);
        }
        catch (IOException e)
        {
          System.err.println(e.toString());
        }
      }
      clients.clear();
      socket.close();
      socket = null;
    }

    if (handler != null)
    {
      Transport h = handler;
      if (h.receiver != null)
      {
        Thread t = h.receiver;
        h.receiver = null;
        t.interrupt();
      }
      handler = null;
    }
  }

  public final List<InetAddress> getAddresses()
  {
    synchronized (interfaceAddresses)
    {
      // Returns a copy made under the lock, so callers can iterate it while the scanner replaces
      // the list.
      return new ArrayList<InetAddress>(interfaceAddresses);
    }
  }

  public final String getClientAddress()
  {
    StringBuilder buf = new StringBuilder();
    // Builds a comma-separated list of peer addresses, with " <silent>" after inactive peers; it
    // returns "<no client>" when there are none.
    for (PeerSlot s : clients)
      buf.append(buf.length() == 0 ? "" : ", ").append(s.address.getHostAddress()).append(s.active ? "" : " <silent>");
    return buf.length() == 0 ? "<no client>" : buf.toString();
  }

  public final void postStatus(int stat)
  {
    // setChanged is required, because notifyObservers does nothing unless the object is marked
    // changed.
    setChanged();
    notifyObservers(new Notification(stat));
  }

  final void postMessage(String msg)
  {
    setChanged();
    notifyObservers(new Notification(msg));
  }
}
