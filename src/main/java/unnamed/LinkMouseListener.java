package unnamed;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * The mouse listener that will be attached to the label. This listener is
 * responsible for launching the web page.
 *
 */
final class LinkMouseListener extends MouseAdapter {

    /**
     * Field label.
     */
    private LinkLabel label;

    /**
     * Field uri.
     */
    private final URI uri;

    /**
     * Field text.
     */
    private final String text;

    /**
     * Constructor for LinkMouseListener.
     *
     * @param link LinkLabel
     * @param link_uri URI
     * @param link_text String
     */
    LinkMouseListener(final LinkLabel link, 
                      final URI link_uri,
                      final String link_text) {
        super();
        label = link;
        uri = link_uri;
        text = link_text;
    }

    /**
     * Method mouseExited.
     *
     * @param event MouseEvent
     *
     * @see java.awt.event.MouseListener#mouseExited(MouseEvent)
     */
    @Override
    public final void mouseExited(final MouseEvent event) {
        label.setText(text);
        label.hovered = false;
        label.repaint();

        if (label.handCursor) {
            label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Method mouseEntered.
     *
     * @param event MouseEvent
     *
     * @see java.awt.event.MouseListener#mouseEntered(MouseEvent)
     */
    @Override
    public final void mouseEntered(final MouseEvent event) {
        label.setText(text);
        label.hovered = true;
        label.repaint();

        if (label.handCursor) {
            label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        }
    }

    /**
     * Method mouseClicked.
     *
     * @param event MouseEvent
     *
     * @see java.awt.event.MouseListener#mouseClicked(MouseEvent)
     */
    @Override
    public final void mouseClicked(final MouseEvent event) {

        if (Desktop.isDesktopSupported()
            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(uri);
            } catch (IOException ex) {
                JOptionPane
                        .showMessageDialog(null,
                                           "Failed to launch the link, your "
                                                   + "computer is likely "
                                                   + "misconfigured.",
                                           "Cannot Launch Link",
                                           JOptionPane.WARNING_MESSAGE);
            }
        } else {
            JOptionPane
                    .showMessageDialog(null,
                                       "Java is not able to launch links on "
                                               + "your computer.",
                                       "Cannot Launch Link",
                                       JOptionPane.WARNING_MESSAGE);
        }
        label.setForeground(label.visitedColor);
    }
}
