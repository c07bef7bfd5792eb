package unnamed;

/**
 * The Class Crc16: CRC-16/CCITT-FALSE (polynomial 0x1021, initial value
 * 0xFFFF, no reflection, no final xor), the checksum that ends each packet.
 */
public final class Crc16 {

    /**
     * Method checksum.
     *
     * @param buf byte[]
     * @param len the number of leading bytes of buf to check
     *
     * @return int, the 16-bit CRC
     */
    public static int checksum(final byte[] buf, final int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
