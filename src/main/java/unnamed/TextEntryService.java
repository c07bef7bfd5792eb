package unnamed;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Class TextEntryService: enters each text that reaches the window
 * (status code 3) into the application that has the keyboard focus, through
 * the system clipboard and Ctrl+V, so that any script goes through.
 */
public final class TextEntryService implements Observer {

    /**
     * Field worker: enters the texts one after another, in order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** {@inheritDoc} */
    @Override
    public final void update(final Observable observable, final Object data) {
        if (data instanceof Notification) {
            final Notification notification = (Notification) data;
            if ((notification.code == 3) && (notification.payload != null)) {
                worker.execute(() -> enter((String) notification.payload));
            }
        }
    }

    /**
     * Method enter.
     *
     * @param text String
     */
    private void enter(final String text) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            // the focused application reads the clipboard after the keystroke
            robot.delay(200);
        } catch (AWTException | RuntimeException e) {
            System.err.println("TextEntryService: " + e.toString());
        }
    }

    /**
     * Method stop: enters no more texts.
     */
    public final void stop() {
        worker.shutdownNow();
    }
}
