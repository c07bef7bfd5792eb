/*
 * Receives Notification objects from an Observable and maps each code onto a MainWindow change:
 * refreshing server or client status, showing a client address, writing an error marker into the
 * client label, or closing the window. Data that is not a Notification, and codes with no case,
 * are ignored.
 */
package unnamed;

import java.awt.event.WindowEvent;
import java.util.Observable;
import java.util.Observer;

import net.teamprof.WifiHandwritePad.MainWindow;

/**
 * The Class StatusObserver.
 *
 */
public final class StatusObserver implements Observer {

    /**
     * Field window.
     */
    private MainWindow window;

    /**
     * Constructor for StatusObserver.
     *
     * @param observer MainWindow
     */
    public StatusObserver(MainWindow observer) {
        this.window = observer;
    }

    /** {@inheritDoc} */
    @Override
    public final void update(Observable observable, Object data) {
        if (data instanceof Notification) {
            Notification notification = (Notification) data;
            switch (notification.code) {
                case 2:
                    MainWindow.updateServerStatus(window);
                    MainWindow.updateClientStatus(window);
                    break;
                case 3:
                    // The payload must be a String here, or the cast throws ClassCastException.
                    MainWindow.showClient(window, (String) notification.payload);
                    break;
                case 4:
                    // Unlike code 3, the address is read from the window's server rather than from
                    // the payload.
                    MainWindow.showClient(window, window.server.getClientAddress());
                    break;
                case 5:
                    MainWindow.updateClientStatus(window);
                    break;
                case 6:
                    MainWindow.getClientLabel(window).setText("<password err>");
                    break;
                case 7:
                    MainWindow.getClientLabel(window).setText("<eval expired>");
                    break;
                case 8:
                    MainWindow.getClientLabel(window).setText("<client over>");
                    break;
                case 30:
                    MainWindow.getClientLabel(window).setText("<ver error>");
                    break;
                case 10:
                    // Dispatching WINDOW_CLOSING sends the request through the window's normal
                    // close handling instead of disposing of it here.
                    window.dispatchEvent(
                                 new WindowEvent(
                                     window, 
                                     WindowEvent.WINDOW_CLOSING));
                    break;
            }
        }
    }
}
