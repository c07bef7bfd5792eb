package unnamed;

import java.net.DatagramSocket;

/**
 * The class Transport.
 *
 */
public final class Transport {

    /**
     * Field socket.
     */
    DatagramSocket socket;

    /**
     * Field receiver.
     */
    ReceiverThread receiver;

    /**
     * Field server.
     */
    PadServer server;

    /**
     * Field authToken.
     */
    public static int authToken;

    /**
     * Constructor for Transport.
     *
     * @param sock DatagramSocket
     *  @param svr PadServer
     */
    public Transport(DatagramSocket sock, PadServer svr) {
        super();
        socket = sock;
        server = svr;
    }

    /**
     * Method diffMod256.
     *
     * @param bigger int
     * @param smaller int
     *
     * @return int
     */
    public static int diffMod256(int bigger, int smaller) {
        return (bigger < smaller ? 0x100 : 0) + (bigger - smaller);
    }
}
