package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

/**
 * A JLabel configured to look and act like an HTML style link. When the user
 * "clicks" on it, the link is launched in the default web browser.
 */
public final class LinkLabel extends JLabel {

    /**
     * Field hovered.
     */
    boolean hovered;

    /**
     * Field underlined.
     */
    private boolean underlined;

    /**
     * Field handCursor.
     */
    boolean handCursor;

    /**
     * Field normalColor.
     */
    private Color normalColor;

    /**
     * Field visitedColor.
     */
    Color visitedColor;

    /**
     * Creates a new <code>LinkLabel</code> with the text for the label and the
     * URL to launch.
     *
     * @param text text of the label
     * @param url URL to associate with the label
     */
    public LinkLabel(final String text, final String url) {
        super();
        hovered = false;
        underlined = true;
        handCursor = true;
        normalColor = Color.blue;
        visitedColor = new Color(102, 14, 122);
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
        setText(text);
        setToolTipText(uri.toString());
        setForeground(normalColor);
        addMouseListener(new LinkMouseListener(this, uri, text));
    }

    /**
     * Method paint.
     *
     * @param graphics Graphics
     */
    @Override
    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        if ((underlined == true) && (hovered == true)) {
            Rectangle rectangle = graphics.getClipBounds();
            graphics.drawLine(0, rectangle.height
                                     - getFontMetrics(getFont()).getDescent(),
                              getFontMetrics(getFont()).stringWidth(getText()),
                              rectangle.height
                                      - getFontMetrics(getFont())
                                              .getDescent());
        }
    }
}
