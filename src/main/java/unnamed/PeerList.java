package unnamed;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PadServer's phone clients, in the order they came; safe to walk while the
 * packet processor changes it.
 */
public final class PeerList extends CopyOnWriteArrayList<PeerSlot>
{
  public final int findIndex(InetAddress address, int port)
  {
    int i = 0;
    for (PeerSlot s : this)
    {
      if (s.address.equals(address) && (s.port == port))
        return i;
      i++;
    }
    return -1;
  }

  public final boolean allActive()
  {
    for (PeerSlot s : this)
      if (!s.active)
        return false;
    return true;
  }
}
