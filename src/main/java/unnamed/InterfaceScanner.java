/*
 * Polls the host's IPv4 interface addresses every five seconds through PadServer.collectAddresses.
 * When the list's hash differs from the server's copy, it replaces that copy under its lock and
 * posts status 2. The loop ends once server.scannerThread no longer names this thread; stopScanner
 * clears that field and interrupts the sleep.
 */
package unnamed;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class InterfaceScanner extends Thread
{
  private PadServer server;

  public InterfaceScanner(PadServer owner)
  {
    server = owner;
  }

  public final void run()
  {
    List<InetAddress> buf = new ArrayList<InetAddress>();

    while (Thread.currentThread() == server.scannerThread)
    {
      buf.clear();
      try
      {
        PadServer.collectAddresses(buf);
        int hash;
        synchronized (server.interfaceAddresses)
        {
          hash = server.interfaceAddresses.hashCode();
        }
        // Comparing hashes avoids holding the lock while the lists are compared element by
        // element, but only a changed hash triggers the update.
        if (hash != buf.hashCode())
        {
          synchronized (server.interfaceAddresses)
          {
            server.interfaceAddresses.clear();
            server.interfaceAddresses.addAll(buf);
          }
          server.postStatus(2);
        }
        sleep(5 * 1000);
      }
      catch (InterruptedException e)
      {
        System.err.println(e.toString());
      }
    }
  }
}
