/*
 * Holds the MainWindow that InstanceListener raises when another copy signals.
 */
package unnamed;

import net.teamprof.WifiHandwritePad.MainWindow;

public final class WindowHolder
{
  final MainWindow window;

  WindowHolder(MainWindow w)
  {
    window = w;
  }
}
