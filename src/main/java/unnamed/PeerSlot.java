package unnamed;

import java.net.InetAddress;

/**
 * One phone client: where it sends from, and the window of four session ids
 * (the size of PadServer's rxKeys) that it may send next, from base on.
 * Ids are unsigned bytes and wrap at 256.
 */
public final class PeerSlot
{
  InetAddress address;
  int port;
  int retries;
  boolean active;
  /** the next session id expected, 0-255 */
  int base;
  /** received[k]: id base + k has arrived */
  private final boolean[] received = new boolean[4];

  final void setBase(byte id)
  {
    int shift = Transport.diffMod256(id & 0xFF, base);
    for (int k = 0; k < received.length; k++)
      received[k] = (k + shift < received.length) && received[k + shift];
    base = id & 0xFF;
  }

  final boolean containsID(int id)
  {
    return Transport.diffMod256(id, base) < received.length;
  }

  final boolean hasID(int id)
  {
    return containsID(id) && received[Transport.diffMod256(id, base)];
  }

  final void updateID(int id)
  {
    received[Transport.diffMod256(id, base)] = true;
  }

  /** base has just arrived: the last id of the run received without a gap from it */
  final int advance()
  {
    received[0] = true;
    int k = 0;
    while ((k + 1 < received.length) && received[k + 1])
      k++;
    return (base + k) & 0xFF;
  }
}
