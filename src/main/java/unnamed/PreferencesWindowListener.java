/*
 * Restores the saved window position, password options and auto-start choice from user Preferences
 * when the main window opens, then starts the scanner and the update checker. On close it stops
 * those services and writes the same keys back. Both methods use the preference node for this
 * class's package, so the keys read on open are the ones written on close.
 */
package unnamed;

import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import net.teamprof.WifiHandwritePad.MainWindow;

/**
 * The Class PreferencesWindowListener.
 */
public final class PreferencesWindowListener extends WindowAdapter {

    /**
     * Field window.
     */
    private MainWindow window;

    public PreferencesWindowListener(MainWindow window) {
        super();
        this.window = window;
    }

    /** {@inheritDoc} */
    @Override
    public final void windowOpened(final WindowEvent event) {
        // restore saved setting
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        // -1 is the default when no position was saved; a saved negative coordinate is treated the
        // same way, and the window keeps its initial location.
        int x = preferences.getInt("FORM_POSITION_X", -1);
        int y = preferences.getInt("FORM_POSITION_Y", -1);
        if (x >= 0 && y >= 0) {
            window.setLocation(x, y);
        }

        boolean isSelected = preferences.getBoolean("SHOW_PASSWORD", false);
        MainWindow.getShowPasswordCheckBox(window).setSelected(isSelected);
        MainWindow.setPasswordVisible(window, isSelected);
        MainWindow.getPasswordField(window).setText(preferences.get("PASSWORD", ""));

        isSelected = preferences.getBoolean("AUTO_START_SERVER", false);
        MainWindow.getAutoStartCheckBox(window).setSelected(isSelected);

        MainWindow.updateServerStatus(window);

        window.server.startScanner();
        MainWindow.updateClientStatus(window);

        // The checker is stored on the window before it starts so that windowClosed can later
        // fetch it and shut it down.
        MainWindow.setUpdateChecker(window, new UpdateChecker(window));
        MainWindow.getUpdateChecker(window).start();
    }

    /** {@inheritDoc} */
    @Override
    public final void windowClosed(final WindowEvent event) {
        
        // already be called before, return and do nothing
        if (MainWindow.isClosed(window) == true) {
            // When the window already reports closed, services are not stopped and settings are
            // not saved a second time.
            return;
        }
        
        // Services are stopped before the settings are written, and the lock is released only at
        // the end, after the save.
        MainWindow.beforeClose(window);
        window.server.stopServer();
        window.server.stopScanner();
        MainWindow.getService(window).stop();
        MainWindow.getUpdateChecker(window).shutdown();

        // save settings for next session
        Point point = window.getLocation();
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        preferences.putInt("FORM_POSITION_X", point.x);
        preferences.putInt("FORM_POSITION_Y", point.y);
        preferences.putBoolean("SHOW_PASSWORD", MainWindow.getShowPasswordCheckBox(window).isSelected());
        char[] password = MainWindow.getPasswordField(window).getPassword();
        preferences.put("PASSWORD", password == null ? "" : new String(password));
        preferences.putBoolean("AUTO_START_SERVER", MainWindow.getAutoStartCheckBox(window).isSelected());

        // release the single-instance lock
        SingleInstance.releaseLock();
    }
}
