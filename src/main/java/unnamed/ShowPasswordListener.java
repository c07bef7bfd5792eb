/*
 * Keeps password visibility in step with the show-password check box: on every change event it
 * receives, the check box's current selection is read and applied through
 * MainWindow.setPasswordVisible.
 */
package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.teamprof.WifiHandwritePad.MainWindow;

/**
 * The Class ShowPasswordListener.
 *
 */
public final class ShowPasswordListener implements ChangeListener {
    
    /**
     * Field window.
     */
    private MainWindow window;
    
    public ShowPasswordListener(MainWindow window) {
        this.window = window;
    }

    /** {@inheritDoc} */
    @Override
    public final void stateChanged(final ChangeEvent event) {
        MainWindow.setPasswordVisible(window, MainWindow.getShowPasswordCheckBox(window).isSelected());
    }
}
