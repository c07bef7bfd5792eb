/*
 * Builds and shows the main window, then hands it to SingleInstance wrapped in a WindowHolder; if
 * construction fails, the single-instance lock is released and the error message is shown in a
 * dialog titled with the error's type.
 */
package unnamed;

import javax.swing.JOptionPane;

import net.teamprof.WifiHandwritePad.MainWindow;

public final class AppLauncher implements Runnable {
    @Override
    public final void run() {
        try {
            MainWindow mainWindow = new MainWindow();
            mainWindow.setVisible(true);
            // Registered only after the window is visible, so a failure in the constructor or in
            // setVisible never reaches this line.
            SingleInstance.setWindow(new WindowHolder(mainWindow));
        }
        catch (UnsatisfiedLinkError error) {
            SingleInstance.releaseLock();
            JOptionPane.showMessageDialog(null, error.getMessage(), "UnsatisfiedLinkError", JOptionPane.ERROR_MESSAGE);
        }
        catch (NoClassDefFoundError error) {
            SingleInstance.releaseLock();
            JOptionPane.showMessageDialog(null, error.getMessage(), "NoClassDefFoundError", JOptionPane.ERROR_MESSAGE);
        }
        catch (NullPointerException error) {
            SingleInstance.releaseLock();
            JOptionPane.showMessageDialog(null, error.getMessage(), "NullPointerException", JOptionPane.ERROR_MESSAGE);
        }          
        catch (Exception error) {
            SingleInstance.releaseLock();
            JOptionPane.showMessageDialog(null, error.getMessage(), error.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
        }        
    }    
}
