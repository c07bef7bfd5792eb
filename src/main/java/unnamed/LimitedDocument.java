package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The LimitedDocument is an extension to javax.swing.text.PlainDocument which
 * allows a maximum number of characters to be applied to it.
 */
public final class LimitedDocument extends PlainDocument {

    /**
     * Field maxLength.
     */
    private int maxLength;

    /**
     * Default constructor which sets the max length to 6.
     */
    public LimitedDocument() {
        super();
        maxLength = 6;
    }

    /**
     * Override the insertString of javax.swing.text.PlainDocument to only
     * insert there are less than the maximum allowed characters in the
     * document.
     *
     * @param offset
     *            the offset to insert into.
     * @param string
     *            the string to insert.
     * @param attributes
     *            the attributes of the string to insert.
     *
     * {@inheritDoc}
     *
     *
     * @throws BadLocationException
     *
     */
    @Override
    public void insertString(final int offset, final String string,
                             final AttributeSet attributes)
            throws BadLocationException {

        if (string == null) {
            return;
        }

        if ((getLength() + string.length()) <= maxLength) {
            super.insertString(offset, string, attributes);
        }
    }
}
