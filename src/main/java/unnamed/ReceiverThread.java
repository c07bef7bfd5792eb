/*
 * Runs the receive loop for a Transport. Each datagram on the shared socket is checked for length
 * and CRC-16, parsed into a Packet, answered at once with an empty reply packet whose flags carry
 * the verdict, and, if accepted, queued on the server's packetQueue for the processor thread. The
 * loop runs only while this thread is still the owner's receiver field, so replacing or clearing
 * that field ends it. The wire layout is session id, version, four token bytes, type, flags, two
 * length bytes, content, then two checksum bytes, with multi-byte values low byte first.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * The Thread ReceiverThread.
 */
public final class ReceiverThread extends Thread {

    /**
     * Field owner.
     */
    private Transport owner;

    /**
     * Constructor for ReceiverThread.
     *
     * @param trans Transport
     */
    public ReceiverThread(final Transport trans) {
        super();
        owner = trans;
    }

    /**
     * Method run.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Holds up to 512 bytes of a datagram; the DatagramPacket wrapping it is reused for every
        // receive.
        byte[] buf = new byte[512];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);

        while (currentThread() == owner.receiver) {
            try {
                // Blocks until a datagram arrives, so a change to owner.receiver takes effect only
                // after the next receive returns or throws.
                owner.socket.receive(dp);

                int len = dp.getLength();
                InetAddress remoteAddress = dp.getAddress();
                int remotePort = dp.getPort();

                // Twelve bytes is the minimum: ten header bytes plus the two checksum bytes, with
                // no content.
                boolean isValid = false;
                Packet received = new Packet();
                // check the package whether valid

                if (len >= 12) {
                    // get the received checksum
                    int header = buf[len - 1] & 0xff;
                    // The checksum sits low byte first in the last two bytes; trailing bytes 0x34,
                    // 0x12 give 0x1234, which must equal the CRC-16 of every byte before them.
                    int recvChecksum = header << 8;
                    recvChecksum += (buf[len - 2] & 0xff);
                    // calculate the checksum
                    int crc = Crc16.checksum(buf, len - 2);
                    // compare with received packet
                    if (crc != recvChecksum) {
                        isValid = false;
                    } else {
                        // A packet that passes the checksum counts as valid even when its version
                        // is unsupported, so it still gets a reply.
                        isValid = true;
                        int index = 0;
                        received.sessionId = buf[index++];
                        received.version = buf[index++];
                        // check authentication
                        switch (received.version) {
                            // Only version 2 carries a checked token; version 1 leaves authState
                            // at 0, and every other version is marked with versionStatus 4.
                            case 2:
                                int recvToken = 0;
                                // shift 8 bits left before 'or' one by one to get int from bytes
                                recvToken = recvToken << 8;
                                recvToken = recvToken | ((buf[index + 3] & 0xff));
                                recvToken = recvToken << 8;
                                recvToken = recvToken | ((buf[index + 2] & 0xff));                                
                                recvToken = recvToken << 8;                                
                                recvToken = recvToken | ((buf[index + 1] & 0xff)); 
                                recvToken = recvToken << 8;
                                // Assembles the token low byte first: token bytes 01 00 00 00 give
                                // 1, which is then compared with the static Transport.authToken.
                                recvToken = recvToken | (buf[index] & 0xff); 
                                // save token
                                System.arraycopy(buf, index, received.token, 0, 4);
                                if (recvToken == Transport.authToken) {
                                    received.authState = 1;
                                } else {
                                    received.authState = 2;
                                }
                                break;
                            case 1:
                                break;
                            default:
                                received.versionStatus = 4;
                                System.err.println("unsupport_version: version = "
                                                      + String.valueOf(received.version));
                                break;
                        }
                        // the token field is always present
                        index += 4;
                        received.type = buf[index++];
                        received.flags = buf[index++];
                        // The length field is read low byte first, but it only decides between
                        // null and a string; the content span comes from the datagram size.
                        received.length = (buf[index + 1] & 0xff) << 8;
                        received.length += (buf[index] & 0xff);
                        index += 2;
                        if (received.length == 0) {
                            received.content = null;
                        } else {
                            // The subtracted terms total 12, so a 15-byte datagram yields the 3
                            // bytes from offset 10, decoded as UTF-8.
                            received.content = new String(buf, index,
                                                          len - 1 - 1 - 4 
                                                                  - 1 - 1 - 2 
                                                                  - 2,
                                                          received.charset);
                        }
                        received.checksum = recvChecksum;
                    }
                } else { // packet too short
                    isValid = false;
                }

                if (isValid) {
                    Packet sent;
                    // Token mismatch: reply with flags 2, post status 6, and drop the packet
                    // without queueing it.
                    if (received.authState == 2) {
                        sent = new Packet(received.sessionId, (byte) 0,
                                          (byte) 2);
                        byte[] buf_sent = sent.toBytes();
                        DatagramPacket dgp_send = new DatagramPacket(buf_sent, buf_sent.length,
                                                                     remoteAddress, remotePort);
                        owner.socket.send(dgp_send);
                        owner.server.postStatus(6);
                        System.out.println("Packet-password_reject: id="
                                                  + String.valueOf(received.sessionId & 0xff)
                                                  + ", type=" + String.valueOf(received.type & 0xff)
                                                  + ", length=" + String.valueOf(received.length)
                                                  + ", content=" + received.content + ", chksum="
                                                  + String.valueOf(received.checksum));
                    } else if (received.versionStatus == 4) {
                        // Unsupported version: reply with flags 4, post status 30, and drop the
                        // packet.
                        sent = new Packet(received.sessionId, (byte) 0,
                                          (byte) 4);
                        byte[] buf_sent = sent.toBytes();
                        DatagramPacket dgp_send = new DatagramPacket(buf_sent, buf_sent.length,
                                                                     remoteAddress, remotePort);
                        owner.socket.send(dgp_send);
                        owner.server.postStatus(30);                                                                  
                        System.out.println("unsupport_version: id="
                                              + String.valueOf(received.sessionId & 0xff)
                                              + ", version="
                                              + String.valueOf(received.version & 0xff));
                    } else {
                        // Version 1 packets get flags 3 once the server's rxBytes counter reaches
                        // 50; all other accepted packets get flags 0. Either way, the reply is
                        // sent before queueing.
                        if ((received.version == 1)
                            && (owner.server.rxBytes >= 50)) {
                            sent = new Packet(received.sessionId, (byte) 0,
                                              (byte) 3);
                        } else {
                            sent = new Packet(received.sessionId, (byte) 0,
                                              (byte) 0);
                        }
                        byte[] buf_sent = sent.toBytes();
                        DatagramPacket dgp_send = new DatagramPacket(buf_sent, buf_sent.length,
                                                                     remoteAddress, remotePort);
                        owner.socket.send(dgp_send);
                        // queue the packet for further processing
                        received.address = remoteAddress;
                        received.port = remotePort;
                        // The queue is also used outside this thread, so offers are made while
                        // holding its monitor.
                        synchronized (owner.server.packetQueue) {
                            owner.server.packetQueue.offer(received);
                        }
                        owner.server.processorThread.interrupt(); // notify the processor to work
                    }
                } else {
                    // discard the invalid packet and do nothing
                    System.err.println("Receive invalid package from: "
                                          + dp.getAddress().getHostAddress() + ":"
                                          + String.valueOf(dp.getPort()));
                }
            } catch (IOException e) {
                System.err.println("RecevierThread: " + e.toString());
                // Clearing the field fails the loop condition, so any receive or send error,
                // including the socket being closed, ends this thread.
                owner.receiver = null;
            }
        }
    }
}
