/*
 * Runs the accept loop on the single-instance lock socket. Each connection is read for one line,
 * and if that line matches the token another launch sends, the registered window is raised and
 * repainted. The loop ends once listenerThread no longer names this thread, or once the socket is
 * null or closed.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

final class InstanceListener implements Runnable
{
  public final void run()
  {
    Socket socket;
    String line;

    while (Thread.currentThread() == SingleInstance.listenerThread)
    {
      if ((SingleInstance.lockSocket == null) || SingleInstance.lockSocket.isClosed())
      {
        SingleInstance.listenerThread = null;
        break;
      }
      socket = null;
      try
      {
        socket = SingleInstance.lockSocket.accept();
        BufferedReader reader;
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        line = reader.readLine();
        // Both sides are trimmed, so a line read without its trailing newline still matches the
        // newline-terminated token.
        if (line != null && "8c8f382e-1fff-3690-9888-f31f9f97291f\n".trim().equals(line.trim()))
        {
          if (SingleInstance.window != null)
          {
            WindowHolder w = SingleInstance.window;
            System.out.println("Signal from other instance");
            w.window.toFront();
            w.window.repaint();
          }
        }
        reader.close();
        socket.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // A failed accept with no connection, as after releaseLock closes the socket, ends the
        // loop by clearing listenerThread; a failure after accepting only closes that connection.
        if (socket == null)
          SingleInstance.listenerThread = null;
        else
          try
          {
            socket.close();
          }
          catch (IOException ex)
          {
          }
      }
    }
  }
}
