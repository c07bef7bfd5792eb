/*
 * Builds the Swing window that shows the server and client status lines, holds the password and
 * the two check boxes, and drives a PadServer through a start/stop button. The button and the
 * auto-start path both go through startServer, which sets Transport.authToken from the password
 * before starting the server on the first address found. The server reports to a StatusObserver
 * and to the TextEntryService, in that order of registration. The window's state lives in instance
 * fields but is read and changed only through static helpers that take the window as an argument.
 * main lets one instance run; if the lock is held, it shows the error and exits with status 1.
 */
package net.teamprof.WifiHandwritePad;

import java.awt.GridLayout;
import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import unnamed.AppLauncher;
import unnamed.ButtonActionListener;
import unnamed.LimitedDocument;
import unnamed.LinkLabel;
import unnamed.PadServer;
import unnamed.PreferencesWindowListener;
import unnamed.ShowPasswordListener;
import unnamed.SingleInstance;
import unnamed.StatusObserver;
import unnamed.TextEntryService;
import unnamed.Transport;
import unnamed.UpdateChecker;

/**
 * The main window: the server's and the client's state, the password, the
 * settings and the start/stop button. Its main method starts the program.
 */
public final class MainWindow extends JFrame {

    /**
     * Field server.
     */
    public final PadServer server = new PadServer();

    /**
     * updateServerStatus sets this line: "<no network>" for status 1, otherwise the comma-joined
     * addresses followed by " listening" (status above 3) or " stopped".
     */
    private final JLabel serverLabel = new JLabel();

    private final JLabel clientLabel = new JLabel();

    private final JPasswordField passwordField = new JPasswordField(new LimitedDocument(), "", 6);

    /**
     * Captured once at construction, so setPasswordVisible can put the field's default echo
     * character back after showing the password with 0.
     */
    private final char echoChar = passwordField.getEchoChar();

    private final JCheckBox showPasswordCheckBox = new JCheckBox("Show password");

    private final JCheckBox autoStartCheckBox = new JCheckBox("Start server automatically");

    private final JButton button = new JButton("Start");

    private final TextEntryService service = new TextEntryService();

    private UpdateChecker updateChecker;

    /**
     * Limits auto-start to one attempt per window, so a later status update does not restart a
     * server the user has stopped.
     */
    private boolean autoStarted;

    private boolean closed;

    public MainWindow() {
        super("Handwriting Pad");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Two columns, as many rows as needed, filled in add order; this makes the value labels
        // components 1 and 3 and the button component 8, which the tests rely on.
        setLayout(new GridLayout(0, 2, 8, 4));
        add(new JLabel("Server:"));
        add(serverLabel);
        add(new JLabel("Client:"));
        add(clientLabel);
        add(new JLabel("Password:"));
        add(passwordField);
        add(showPasswordCheckBox);
        add(autoStartCheckBox);
        add(button);
        add(new LinkLabel("vendor.example", "http://vendor.example"));
        showPasswordCheckBox.addChangeListener(new ShowPasswordListener(this));
        button.addActionListener(new ButtonActionListener(this));
        addWindowListener(new PreferencesWindowListener(this));
        // Both observers receive every notification; the status observer is registered first.
        server.addObserver(new StatusObserver(this));
        server.addObserver(service);
        pack();
    }

    public static void main(final String[] args) {
        // A false result means another instance holds the lock.
        if (SingleInstance.acquireLock()) {
            SwingUtilities.invokeLater(new AppLauncher());
        } else {
            JOptionPane.showMessageDialog(null, SingleInstance.getErrorMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Method handleButton: starts the server on the address shown, or stops it.
     */
    public static void handleButton(final MainWindow window) {
        int status = window.server.getStatus();
        // Status 3 is the state that updateServerStatus labels " stopped" with an address known,
        // so only then can a start begin; status 1 (no network) or 2 leaves the server alone and
        // just refreshes the lines.
        if (status == 3) {
            startServer(window, window.server.getAddresses());
        } else if (status > 3) {
            window.server.stopServer();
        }
        // Both lines are refreshed after either action, so the button text flips between Start and
        // Stop at once.
        updateServerStatus(window);
        updateClientStatus(window);
    }

    private static void startServer(final MainWindow window, final List<InetAddress> addresses) {
        // With no address, nothing starts and the status stays as it was.
        if (!addresses.isEmpty()) {
            // a version-2 client sends the password's hash code as its token
            Transport.authToken = new String(window.passwordField.getPassword()).hashCode();
            // Only the first address is used, even when several are shown.
            window.server.startServer(addresses.get(0).getHostAddress());
        }
    }

    /**
     * Method updateServerStatus: the addresses, and whether the server
     * listens; with the auto-start box on, starts it once an address is there.
     */
    public static void updateServerStatus(final MainWindow window) {
        List<InetAddress> shown = window.server.getAddresses();
        if ((window.server.getStatus() == 3) && window.autoStartCheckBox.isSelected() && !window.autoStarted) {
            // Set even when the address list turns out empty, so auto-start is tried only once.
            window.autoStarted = true;
            startServer(window, shown);
        }
        // Read again after a possible auto-start, so the label and button reflect the new state.
        int status = window.server.getStatus();
        String addresses = shown.stream().map(InetAddress::getHostAddress).collect(Collectors.joining(", "));
        window.serverLabel.setText(status == 1 ? "<no network>" : addresses + (status > 3 ? " listening" : " stopped"));
        window.button.setText(status > 3 ? "Stop" : "Start");
    }

    public static void updateClientStatus(final MainWindow window) {
        showClient(window, window.server.getClientAddress());
    }

    public static void showClient(final MainWindow window, final String text) {
        window.clientLabel.setText(text);
    }

    public static void setPasswordVisible(final MainWindow window, final boolean visible) {
        // An echo character of 0 shows the typed text in plain form.
        window.passwordField.setEchoChar(visible ? 0 : window.echoChar);
    }

    public static JCheckBox getShowPasswordCheckBox(final MainWindow window) {
        return window.showPasswordCheckBox;
    }

    public static JPasswordField getPasswordField(final MainWindow window) {
        return window.passwordField;
    }

    public static JCheckBox getAutoStartCheckBox(final MainWindow window) {
        return window.autoStartCheckBox;
    }

    public static JLabel getClientLabel(final MainWindow window) {
        return window.clientLabel;
    }

    public static void setUpdateChecker(final MainWindow window, final UpdateChecker checker) {
        window.updateChecker = checker;
    }

    public static UpdateChecker getUpdateChecker(final MainWindow window) {
        return window.updateChecker;
    }

    public static TextEntryService getService(final MainWindow window) {
        return window.service;
    }

    public static boolean isClosed(final MainWindow window) {
        return window.closed;
    }

    public static void beforeClose(final MainWindow window) {
        // Only sets the flag; tests poll it through isClosed to know that closing has finished.
        window.closed = true;
    }
}
