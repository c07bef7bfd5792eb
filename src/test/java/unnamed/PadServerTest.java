/*
 * Tests PadServer's UDP side on the loopback address, with sockets made here acting as phone
 * clients. Before each test, an observer that queues every Notification is added and the server is
 * started; afterwards, the server is stopped and every phone socket is closed. packet builds
 * datagrams through Packet.toBytes. receive checks the CRC-16 in each answer's last two bytes.
 * next discards queued notifications until it finds the wanted status code. sendText expects an
 * answer of type 0 that echoes the session id, and returns its flags byte.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The UDP side, PadServer on 127.0.0.1 against phone clients made here. */
public class PadServerTest {

    private final PadServer server = new PadServer();
    private final BlockingQueue<Notification> notes = new LinkedBlockingQueue<Notification>();
    private final List<DatagramSocket> phones = new ArrayList<DatagramSocket>();

    @Before
    public void start() throws Exception {
        server.addObserver((o, data) -> notes.add((Notification) data));
        // startServer returns true once it is listening on the given address.
        assertTrue(server.startServer("127.0.0.1"));
    }

    @After
    public void stop() {
        server.stopServer();
        phones.forEach(DatagramSocket::close);
    }

    private DatagramSocket phone() throws Exception {
        // Port 0 takes a free port; the 2-second timeout makes a missing answer fail the test
        // instead of hanging it.
        DatagramSocket phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        phone.setSoTimeout(2000);
        phones.add(phone);
        return phone;
    }

    private static byte[] packet(int id, int version, int type, int token, String text) {
        Packet packet = new Packet((byte) id, (byte) type, (byte) 0);
        packet.version = (byte) version;
        for (int k = 0; k < 4; k++) {
            // The token goes low byte first: 0x12345678 becomes 78 56 34 12.
            packet.token[k] = (byte) (token >> (8 * k));
        }
        packet.content = text;
        return packet.toBytes();
    }

    private static void send(DatagramSocket phone, byte[] bytes) throws Exception {
        // Every packet goes to the server's port 18628 on loopback.
        phone.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 18628));
    }

    private static byte[] receive(DatagramSocket phone) throws Exception {
        DatagramPacket dp = new DatagramPacket(new byte[512], 512);
        phone.receive(dp);
        byte[] bytes = new byte[dp.getLength()];
        System.arraycopy(dp.getData(), 0, bytes, 0, bytes.length);
        // The CRC covers all bytes but the last two and is stored low byte first.
        assertEquals(Crc16.checksum(bytes, bytes.length - 2), (bytes[bytes.length - 2] & 0xff) | (bytes[bytes.length - 1] & 0xff) << 8);
        return bytes;
    }

    /** Sends a text and returns the answer's flags. */
    private static int sendText(DatagramSocket phone, int id, int version, int token, String text) throws Exception {
        send(phone, packet(id, version, 4, token, text));
        byte[] answer = receive(phone);
        assertEquals(id & 0xff, answer[0] & 0xff);
        assertEquals(0, answer[6]);
        // Byte 6 is the answer's type and byte 7 its flags.
        return answer[7];
    }

    private Notification next(int code) throws InterruptedException {
        // Each poll waits up to 10 seconds; the test fails once a poll comes back empty.
        for (Notification n = notes.poll(10, TimeUnit.SECONDS); n != null; n = notes.poll(10, TimeUnit.SECONDS)) {
            if (n.code == code) {
                return n;
            }
        }
        throw new AssertionError("no status " + code);
    }

    private List<String> texts(int count) throws InterruptedException {
        List<String> texts = new ArrayList<String>();
        while (texts.size() < count) {
            texts.add((String) next(3).payload);
        }
        return texts;
    }

    @Test
    public void textsArriveInOrderOnceAcrossIdWraps() throws Exception {
        // Set before any packet, so version-2 packets carrying "pw".hashCode() are accepted.
        Transport.authToken = "pw".hashCode();
        DatagramSocket phone = phone();
        List<String> expected = new ArrayList<String>();
        for (int k = 0; k < 140; k++) {
            expected.add("t" + k + " 你好");
        }
        // ids 120..259 pass 127 and 255; each pair arrives swapped, the later one twice
        assertEquals(0, sendText(phone, 120, 2, "pw".hashCode(), expected.get(0)));
        for (int k = 1; k + 1 < 140; k += 2) {
            // For k = 1 this sends ids 122, 122, then 121, so the server must hold a text until
            // the gap before it fills, and must drop the repeat.
            assertEquals(0, sendText(phone, 120 + k + 1, 2, "pw".hashCode(), expected.get(k + 1)));
            assertEquals(0, sendText(phone, 120 + k + 1, 2, "pw".hashCode(), expected.get(k + 1)));
            assertEquals(0, sendText(phone, 120 + k, 2, "pw".hashCode(), expected.get(k)));
        }
        // 120 + 139 = 259, which the byte cast in packet turns into session id 3.
        assertEquals(0, sendText(phone, 120 + 139, 2, "pw".hashCode(), expected.get(139)));
        // All 140 texts must come out once each, in their original order, despite the swaps and
        // repeats.
        assertEquals(expected, texts(140));
        Thread.sleep(500);
        // After a 500 ms wait, no further text may have been delivered.
        assertFalse("a repeat was delivered", notes.stream().anyMatch(n -> n.code == 3));
        assertEquals("127.0.0.1", server.getClientAddress());
    }

    @Test
    public void droppedOrRefusedPackets() throws Exception {
        assertEquals("CRC-16/CCITT-FALSE check value", 0x29B1, Crc16.checksum("123456789".getBytes(), 9));
        DatagramSocket phone = phone();
        byte[] broken = packet(1, 1, 4, 0, "x");
        // Flipping the low bit of the last CRC byte breaks the checksum.
        broken[broken.length - 1] ^= 1;
        send(phone, broken);
        // Eleven zero bytes stand for a packet too short or malformed to be read.
        send(phone, new byte[11]);
        try {
            receive(phone);
            throw new AssertionError("a broken packet was answered");
        } catch (SocketTimeoutException expected) {
            // dropped
        }
        // Version 5 is answered with flags 4 and reported as status 30.
        assertEquals(4, sendText(phone, 1, 5, 0, "x"));
        next(30);
        Transport.authToken = "secret".hashCode();
        // A wrong token gets flags 2 and status 6, and the refused phone is not added as a client.
        assertEquals(2, sendText(phone, 2, 2, "wrong".hashCode(), "x"));
        next(6);
        assertEquals(0, server.clients.size());
        // The same phone with the right token is accepted and its text delivered.
        assertEquals(0, sendText(phone, 3, 2, "secret".hashCode(), "ok"));
        assertEquals("ok", next(3).payload);
    }

    @Test
    public void versionOneGetsFiftyCharactersInAll() throws Exception {
        DatagramSocket phone = phone();
        String ten = "0123456789";
        // Version 1 delivers 45 characters and then only 5 of the next 10, for 50 in all; a third
        // text gets flags 3 and status 7.
        assertEquals(0, sendText(phone, 1, 1, 0, ten + ten + ten + ten + "abcde"));
        assertEquals(0, sendText(phone, 2, 1, 0, ten));
        assertEquals(List.of(ten + ten + ten + ten + "abcde", "01234"), texts(2));
        assertEquals(3, sendText(phone, 3, 1, 0, "more"));
        next(7);
    }

    @Test
    public void fiveClientsThenOverRemoveAndStop() throws Exception {
        List<DatagramSocket> five = new ArrayList<DatagramSocket>();
        for (int i = 0; i < 5; i++) {
            five.add(phone());
            // A null text still registers the phone, and each new client brings a status-4 notice.
            assertEquals(0, sendText(five.get(i), 7, 1, 0, null));
            next(4);
        }
        DatagramSocket sixth = phone();
        // The sixth phone is answered normally, then gets a packet of type 8 with status 8, and
        // the list stays at five.
        assertEquals(0, sendText(sixth, 9, 1, 0, null));
        assertEquals(8, receive(sixth)[6]);
        next(8);
        assertEquals(5, server.clients.size());

        // A type-3 packet removes its sender, which is answered and followed by status 4.
        send(five.get(0), packet(8, 1, 3, 0, null));
        assertEquals(0, receive(five.get(0))[6]);
        next(4);
        assertEquals(4, server.clients.size());

        server.stopServer();
        // Stopping sends each remaining client a packet of type 7.
        for (int i = 1; i < 5; i++) {
            assertEquals(7, receive(five.get(i))[6]);
        }
        // A shorter wait, since nothing is expected to arrive for the removed phone.
        five.get(0).setSoTimeout(300);
        try {
            receive(five.get(0));
            throw new AssertionError("a removed client got a packet");
        } catch (SocketTimeoutException expected) {
            // removed before
        }
    }

    @Test
    public void silentClientsAreMarkedThenDropped() throws Exception {
        DatagramSocket phone = phone();
        sendText(phone, 1, 1, 0, null);
        sendText(phone(), 1, 1, 0, null);
        next(4);
        next(4);
        server.clients.get(0).retries = 11;
        server.clients.get(1).retries = 37;
        next(4);
        next(4);
        assertEquals(1, server.clients.size());
        assertFalse(server.clients.get(0).active);
        assertEquals("127.0.0.1 <silent>", server.getClientAddress());
    }
}
