/*
 * Keeps one running copy per user by binding a local ServerSocket on port 18638, which
 * InstanceListener then serves. A later launch that fails to bind connects to that port and sends
 * a token line, so the first copy raises its window. If neither the bind nor the connect works, a
 * per-user lock file in the temp directory is used instead. Any failure leaves a message for
 * getErrorMessage.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SingleInstance
{
  /**
   * Set through setWindow and read by the listener thread when a signal arrives; while it is null,
   * signals are only consumed.
   */
  static WindowHolder window = null;
  static volatile Thread listenerThread = null;
  static volatile ServerSocket lockSocket = null;
  private static String errorMessage = "";

  public static boolean acquireLock()
  {
    boolean result = false;

    String filename = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "WifiHandwritePad." + System.getProperty("user.name") + ".lock";
    File file = new File(filename);
    // An existing lock file means an earlier copy fell back to the file, so the socket check is
    // skipped.
    if (file.exists() == false)
    {
      try
      {
        // The backlog of 3 limits pending connections, and binding to the local host address keeps
        // the port off other hosts' reach only as far as that address does.
        lockSocket = new ServerSocket(18638, 3, InetAddress.getLocalHost());
        listenerThread = new Thread(new InstanceListener());
        listenerThread.start();
        result = true;
      }
      catch (UnknownHostException e)
      {
        e.printStackTrace();
        errorMessage = "UnknownHostException!\nPlease contact vendor.example\nPress Ok to exit.";
      }
      catch (IOException e)
      {
        // Reaching this point means the port is taken, most likely by a running copy, so it is
        // signalled instead.
        try (Socket localSocket = new Socket())
        {
          InetSocketAddress socAddr;
          socAddr = new InetSocketAddress(InetAddress.getLocalHost(), 18638);
          localSocket.connect(socAddr, 500);
          OutputStream out = localSocket.getOutputStream();
          // This is the same token InstanceListener compares against.
          out.write("8c8f382e-1fff-3690-9888-f31f9f97291f\n".getBytes());
          out.flush();
          out.close();
          localSocket.close();
          System.out.println("Notified first instance.");

          errorMessage = "Another instance is already run!\nPress Ok to exit.";
        }
        catch (IllegalArgumentException ex)
        {
          ex.printStackTrace();
          errorMessage = "IllegalArgumentException!\nPlease contact vendor.example\nPress Ok to exit.";
        }
        catch (UnknownHostException ex)
        {
          ex.printStackTrace();
          errorMessage = "UnknownHostException!\nPlease contact vendor.example\nPress Ok to exit.";
        }
        catch (IOException ex)
        {
          // The connect failed or timed out (a timeout is also an IOException), so the lock file
          // takes over; deleteOnExit removes it at normal JVM exit.
          try
          {
            file.createNewFile();
            file.deleteOnExit();
            result = true;
          }
          catch (IOException ex2)
          {
            ex2.printStackTrace();
            errorMessage = "IOException!\nPlease contact vendor.example\nPress Ok to exit.";
          }
          catch (SecurityException ex2)
          {
            ex2.printStackTrace();
            errorMessage = "SecurityException!\nPlease contact vendor.example\nPress Ok to exit.";
          }
        }
      }
      catch (SecurityException e)
      {
        e.printStackTrace();
        errorMessage = "SecurityException!\nPlease contact vendor.example\nPress Ok to exit.";
      }
    }
    else
    {
      // The message names the file, so a stale one left by an abnormal exit can be found and
      // deleted.
      errorMessage = "Another instance is already run!\nTemp filename = " + filename + "\nPress Ok to exit.";
      System.err.println(errorMessage);
    }

    return result;
  }

  public static void releaseLock()
  {
    if (lockSocket != null)
    {
      try
      {
        // The socket is closed first because an interrupt does not unblock ServerSocket.accept.
        // The close makes accept throw, and with no connection the listener then clears
        // listenerThread itself.
        lockSocket.close();
      }
      catch (IOException e)
      {
      }
      lockSocket = null;
    }
    if (listenerThread != null)
    {
      Thread t = listenerThread;
      listenerThread = null;
      t.interrupt();
    }
  }

  public static void setWindow(WindowHolder w)
  {
    window = w;
  }

  public static String getErrorMessage()
  {
    return errorMessage;
  }
}
