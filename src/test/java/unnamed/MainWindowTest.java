/*
 * GUI tests for MainWindow and the parts it starts: the single-instance lock, the button and
 * status lines, saved settings, the link label, the update check, and text entry through the
 * clipboard. Each test starts with the saved preferences cleared. After each test, every window
 * collected in windows is closed as a user would close it, the lock is released, and update.url is
 * cleared. onEdt runs a call on the Swing thread and hands back its result. waitFor polls a
 * condition on that thread until it holds or about 15 seconds pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.teamprof.WifiHandwritePad.MainWindow;

/** The window and what it starts; needs a display (xvfb-run). */
public class MainWindowTest {

    private final List<Window> windows = new ArrayList<Window>();

    @Before
    public void clearSettings() throws Exception {
        // Clears the settings saved by an earlier test or run, so each window starts from
        // defaults.
        Preferences.userNodeForPackage(PreferencesWindowListener.class).clear();
    }

    @After
    public void closeAll() throws Exception {
        for (Window w : windows) {
            // WINDOW_CLOSING goes through the window's listeners, as a user's close would, unlike
            // calling dispose directly.
            SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        }
        // Released so that the next test's acquireLock can succeed.
        SingleInstance.releaseLock();
        System.clearProperty("update.url");
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // A one-slot array carries the result out of the lambda, which cannot assign a local
        // variable.
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                // invokeAndWait rethrows this wrapped in an InvocationTargetException on the
                // calling thread, so the failure reaches the test.
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 150 polls 100 ms apart give a limit of about 15 seconds.
        for (int i = 0; i < 150; i++) {
            if (onEdt(() -> condition.getAsBoolean())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out: " + what);
    }

    private MainWindow open() throws Exception {
        MainWindow window = onEdt(() -> {
            MainWindow w = new MainWindow();
            w.setVisible(true);
            return w;
        });
        windows.add(window);
        // the scan found an address
        waitFor("server line", () -> window.isShowing() && window.server.getStatus() != 1);
        return window;
    }

    private void close(MainWindow window) throws Exception {
        windows.remove(window);
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        // close returns only after the window has marked itself closed.
        waitFor("closed", () -> MainWindow.isClosed(window));
    }

    private static JDialog dialog() {
        // Finds the first showing dialog, such as a JOptionPane message, or returns null.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private static String label(MainWindow window, int row) {
        // Row r's value label sits at index 2r+1: the server line at 1 and the client line at 3.
        return ((JLabel) window.getContentPane().getComponent(2 * row + 1)).getText();
    }

    @Test
    public void startSecondStartAndClose() throws Exception {
        // The test takes the lock itself, because main would exit the JVM if acquiring it failed.
        assertTrue(SingleInstance.acquireLock());
        SwingUtilities.invokeAndWait(new AppLauncher());
        MainWindow window = SingleInstance.window.window;
        windows.add(window);
        waitFor("window", () -> window.isShowing());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to see the line the running instance prints when a second
        // acquire tries it.
        System.setOut(new PrintStream(printed, true));
        try {
            assertFalse(SingleInstance.acquireLock());
            assertTrue(SingleInstance.getErrorMessage().startsWith("Another instance is already run!"));
            waitFor("signal", () -> printed.toString().contains("Signal from other instance"));
        } finally {
            System.setOut(out);
        }

        // Kept here because closing is expected to set SingleInstance.lockSocket to null.
        ServerSocket lock = SingleInstance.lockSocket;
        close(window);
        assertNull(SingleInstance.lockSocket);
        assertTrue("the lock is released", lock.isClosed());
        assertFalse(window.isDisplayable());
    }

    @Test
    public void buttonPasswordAndStatusLines() throws Exception {
        MainWindow window = open();
        waitFor("stopped", () -> label(window, 0).endsWith(" stopped"));

        onEdt(() -> {
            Document typed = MainWindow.getPasswordField(window).getDocument();
            // Seven characters are inserted one at a time, and the assertion below expects only
            // the first six to stay.
            for (char c : "1234567".toCharArray()) {
                typed.insertString(typed.getLength(), String.valueOf(c), null);
            }
            MainWindow.getShowPasswordCheckBox(window).setSelected(true);
            return null;
        });
        assertEquals("123456", new String(MainWindow.getPasswordField(window).getPassword()));
        assertEquals(0, MainWindow.getPasswordField(window).getEchoChar());
        onEdt(() -> { MainWindow.getShowPasswordCheckBox(window).setSelected(false); return null; });
        assertTrue(MainWindow.getPasswordField(window).getEchoChar() != 0);

        // Component 8 is the Start/Stop button; doClick runs handleButton synchronously, so the
        // label can be checked right after.
        onEdt(() -> { ((JButton) window.getContentPane().getComponent(8)).doClick(); return null; });
        assertTrue(label(window, 0).endsWith(" listening"));
        assertEquals("123456".hashCode(), Transport.authToken);
        assertEquals("<no client>", label(window, 1));

        // Each code pairs with the client line at the same position, for example 8 with "<client
        // over>".
        int[] codes = {6, 7, 8, 30};
        String[] lines = {"<password err>", "<eval expired>", "<client over>", "<ver error>"};
        for (int i = 0; i < codes.length; i++) {
            // Posted from the test thread; the assertion that follows expects the client line to
            // be set by the time postStatus returns.
            window.server.postStatus(codes[i]);
            assertEquals(lines[i], label(window, 1));
        }

        onEdt(() -> { ((JButton) window.getContentPane().getComponent(8)).doClick(); return null; });
        assertTrue(label(window, 0).endsWith(" stopped"));
    }

    @Test
    public void settingsComeBackAndAutoStart() throws Exception {
        MainWindow first = open();
        onEdt(() -> {
            // The location, password and both boxes are expected to come back in the next window
            // after this one closes.
            first.setLocation(123, 77);
            MainWindow.getPasswordField(first).setText("abc");
            MainWindow.getShowPasswordCheckBox(first).setSelected(true);
            MainWindow.getAutoStartCheckBox(first).setSelected(true);
            return null;
        });
        close(first);

        MainWindow second = open();
        assertEquals(new Point(123, 77), second.getLocation());
        assertEquals("abc", new String(MainWindow.getPasswordField(second).getPassword()));
        assertTrue(MainWindow.getShowPasswordCheckBox(second).isSelected());
        assertTrue(MainWindow.getAutoStartCheckBox(second).isSelected());
        // With auto-start saved as on, the second window starts listening without a click.
        waitFor("auto-start", () -> label(second, 0).endsWith(" listening"));
        close(second);
        // Status 3 after closing means the server was stopped while its address stayed known.
        assertEquals("closing stops the server", 3, second.server.getStatus());
    }

    @Test
    public void linkSaysItCantAndTurnsVisited() throws Exception {
        LinkLabel link = new LinkLabel("vendor.example", "http://vendor.example");
        // Posted with invokeLater, so a modal dialog the click opens does not block the test
        // thread; the polling loop closes any such dialog until the link shows its visited colour.
        SwingUtilities.invokeLater(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        waitFor("visited", () -> {
            if (dialog() != null) {
                dialog().dispose();
            }
            return link.getForeground().equals(link.visitedColor);
        });
    }

    @Test
    public void updateCheckTellsOfANewerVersionOnly() throws Exception {
        File version = File.createTempFile("version", ".txt");
        version.deleteOnExit();
        JFrame frame = onEdt(() -> new JFrame());
        // The first round offers the program's own version and must show no dialog; the second
        // offers 9.9, which compares as newer.
        for (String newest : new String[] {UpdateChecker.VERSION, "9.9"}) {
            Files.writeString(version.toPath(), newest + "\n");
            // A file URL keeps the check off the network.
            System.setProperty("update.url", version.toURI().toString());
            UpdateChecker checker = new UpdateChecker(frame);
            checker.start();
            checker.join();
            // An empty task queued behind the checker's invokeLater task, so by its return any
            // dialog is already showing.
            onEdt(() -> null);
            // The version is the assertion message, so a failure names the round.
            assertEquals(newest, newest.equals("9.9"), dialog() != null);
        }
        JDialog dialog = dialog();
        // The message pane is the dialog content pane's first component.
        assertTrue(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString().contains("9.9"));
        onEdt(() -> { dialog.dispose(); return null; });
    }

    @Test
    public void textsAreEnteredIntoTheFocusedField() throws Exception {
        JTextField field = onEdt(() -> {
            JFrame frame = new JFrame("field");
            JTextField f = new JTextField(30);
            frame.add(f);
            frame.pack();
            frame.setLocation(300, 300);
            frame.setVisible(true);
            windows.add(frame);
            return f;
        });
        waitFor("field", () -> field.isShowing());
        Robot robot = new Robot();
        Point at = onEdt(() -> field.getLocationOnScreen());
        // A real mouse click gives the field keyboard focus, which the pasted keystrokes need.
        robot.mouseMove(at.x + 10, at.y + 5);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor("focus", () -> field.isFocusOwner());

        TextEntryService service = new TextEntryService();
        PadServer server = new PadServer();
        server.addObserver(service);
        // The status-4 notice between the two texts is ignored by the service; the two texts must
        // land in order, and the non-Latin one must pass intact through the clipboard.
        server.postMessage("Hello ");
        server.postStatus(4);
        server.postMessage("你好");
        waitFor("text", () -> field.getText().equals("Hello 你好"));
        // Stops the service's worker thread so it does not outlive the test.
        service.stop();
    }
}
