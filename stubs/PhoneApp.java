/*
 * Stand-in for the phone app, which is not part of this project. It sends
 * texts to the PC over UDP in the packet layout that ReceiverThread reads
 * (Packet.toBytes of the program's own jar), one packet per text from one
 * socket with the session id counting up, and prints each packet that comes
 * back: the answers, and type-7 or type-8 packets. A packet that gets no
 * answer within a second is sent again, three times in all.
 *
 *   java -cp target/handwrite-pad.jar stubs/PhoneApp.java HOST PORT VERSION PASSWORD FIRST_ID WAIT TEXT...
 *
 * The token is the password's String.hashCode(), as the PC expects it.
 * A TEXT of --bye sends a type-3 packet (the client leaves); --bad sends a
 * text with a broken checksum and takes no session id. After the last text
 * the stand-in listens WAIT seconds more.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import unnamed.Packet;

public final class PhoneApp {

    public static void main(final String[] args) throws IOException {
        InetAddress host = InetAddress.getByName(args[0]);
        int port = Integer.parseInt(args[1]);
        int token = args[3].hashCode();
        int id = Integer.parseInt(args[4]);
        DatagramSocket socket = new DatagramSocket();
        for (int i = 6; i < args.length; i++) {
            boolean bye = args[i].equals("--bye");
            Packet packet = new Packet((byte) id, (byte) (bye ? 3 : 4), (byte) 0);
            packet.version = Byte.parseByte(args[2]);
            for (int k = 0; k < 4; k++) {
                packet.token[k] = (byte) (token >> (8 * k));
            }
            packet.content = bye ? null : args[i];
            byte[] bytes = packet.toBytes();
            if (args[i].equals("--bad")) {
                bytes[bytes.length - 1] ^= 0x5a;
            } else {
                id++;
            }
            System.out.println("sent id=" + (packet.sessionId & 0xff) + " type=" + packet.type + " " + args[i]);
            boolean answered = false;
            for (int tries = 0; (tries < 3) && !answered; tries++) {
                socket.send(new DatagramPacket(bytes, bytes.length, host, port));
                answered = receive(socket, 1000, packet.sessionId & 0xff);
            }
            if (!answered) {
                System.out.println("no answer");
            }
        }
        receive(socket, Integer.parseInt(args[5]) * 1000, -1);
        socket.close();
    }

    /** Prints what arrives within ms milliseconds; true once the answer to id has come. */
    private static boolean receive(final DatagramSocket socket, final int ms, final int id) throws IOException {
        byte[] buf = new byte[512];
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            socket.setSoTimeout((int) left);
            try {
                socket.receive(dp);
            } catch (SocketTimeoutException e) {
                return false;
            }
            System.out.println("received id=" + (buf[0] & 0xff) + " type=" + buf[6] + " flags=" + (buf[7] & 0xff));
            if ((buf[6] == 0) && ((buf[0] & 0xff) == id)) {
                return true;
            }
        }
        return false;
    }
}
