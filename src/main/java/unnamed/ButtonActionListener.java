/*
 * Forwards each button action event to MainWindow.handleButton for the window given at
 * construction; the event itself is not inspected.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.teamprof.WifiHandwritePad.MainWindow;

/**
 * The Class ButtonActionListener.
 *
 */
public final class ButtonActionListener implements ActionListener {

    /**
     * Field window.
     */
    private MainWindow window;

    public ButtonActionListener(MainWindow window) {
        this.window = window;
    }

    /** {@inheritDoc} */
    @Override
    public final void actionPerformed(final ActionEvent event) {
        // The window is passed as an argument because handleButton is called statically.
        MainWindow.handleButton(window);
    }
}
