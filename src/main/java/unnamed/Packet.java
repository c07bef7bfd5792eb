package unnamed;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The Class Packet.
 */
public final class Packet {

    /**
     * Field sessionId.
     */
    public byte sessionId;

    /**
     * Field version.
     */
    public byte version;

    /**
     * Field token.
     */
    public byte[] token;

    /**
     * Field type.
     */
    public byte type;

    /**
     * Field flags.
     */
    public byte flags;
    
    public int length;

    /**
     * Field content.
     */
    public String content;

    /**
     * Field checksum.
     */
    public int checksum;

    /**
     * Field charset.
     */
    final Charset charset = Charset.forName("UTF-8");

    /**
     * Field authState: 0 - nothing; 1 - valid; 2 - invalid
     */
    public int authState = 0;

    public int versionStatus = 0;

    /**
     * Field address.
     */
    public InetAddress address;

    /**
     * Field port.
     */
    public int port;

    /**
     * Constructor for Packet.
     */
    public Packet() {
        super();
        sessionId = 0;
        version = 3;
        token = new byte[4];
        byte fillValue = 0;
        Arrays.fill(token, fillValue);
        type = 0;
        flags = 0;
        length = 0;
        content = null;
        checksum = 0;
        authState = 0;
        versionStatus = 0;
        address = null;
        port = -1; // a invalid value for port
    }

    /**
     * Constructor for Packet.
     *
     * @param session_id byte
     *  @param packet_type byte
     * @param packet_flags byte
     */
    public Packet(byte session_id, byte packet_type, byte packet_flags) {
        super();
        sessionId = session_id;
        version = 3;
        token = new byte[4];
        byte fillValue = 0;
        Arrays.fill(token, fillValue);
        type = packet_type;
        flags = packet_flags;
        length = 0;
        content = null;
        checksum = 0;
        authState = 0;
        versionStatus = 0;
        address = null;
        port = -1; // a invalid value for port
    }

    /**
     * Method toBytes.
     * 
     * @return byte[]
     */
    public final byte[] toBytes() {

        byte[] buf_content = null;
        if (content != null) {
            buf_content = content.getBytes(charset);
            length = buf_content.length;
        } else { // no content
            length = 0;
        }
        byte[] buf = new byte[10 + length + 2];
        int index = 0;
        buf[index++] = sessionId;
        buf[index++] = version;
        System.arraycopy(token, 0, buf, index, 4);
        index += 4;        
        buf[index++] = type;
        buf[index++] = flags;
        buf[index++] = (byte) (length & 0xff);
        buf[index++] = (byte) ((length >> 8) & 0xff);
        if (length > 0) {
            System.arraycopy(buf_content, 0, buf, index, length);
            index += length;
        }
        // append the checksum of the preceding bytes
        int crc = Crc16.checksum(buf, index);
        buf[index++] = (byte) (crc & 0xff);
        buf[index++] = (byte) ((crc >> 8) & 0xff);

        return buf;
    }
}
