package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The Class UpdateChecker: reads the newest version from the update address
 * (the setting update.url) off the Swing thread, and tells the user on the
 * frame when it is newer than this program's own.
 */
public final class UpdateChecker extends Thread {

    /**
     * Field VERSION: the program's own version.
     */
    public static final String VERSION = "1.0";

    /**
     * Field frame.
     */
    private final JFrame frame;

    /**
     * Field closed.
     */
    private volatile boolean closed;

    public UpdateChecker(final JFrame owner) {
        super("UpdateChecker");
        setDaemon(true);
        frame = owner;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        try {
            URLConnection connection = new URL(System.getProperty("update.url",
                    "http://vendor.example/version.txt")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final String newest;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                newest = reader.readLine().trim();
            }
            if (compare(newest, VERSION) > 0) {
                SwingUtilities.invokeLater(() -> {
                    if (!closed) {
                        JOptionPane.showMessageDialog(frame, "Version " + newest + " is available at vendor.example",
                                                      "Update", JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("UpdateChecker: " + e.toString());
        }
    }

    /**
     * Method shutdown: ends a check under way; it tells the user nothing more.
     */
    public final void shutdown() {
        closed = true;
    }

    /**
     * Method compare: compares two dotted version numbers part by part.
     *
     * @return int, above 0 when a is the newer
     */
    static int compare(final String a, final String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
