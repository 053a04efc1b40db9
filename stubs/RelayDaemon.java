/*
 * Stand-in for the relay daemon that MibQuery.querySNMP(target, req, agentIp) talks to; the real
 * daemon cannot be had here. It does the relaying for real: it listens on UDP port 65403 of a
 * loopback address, takes "DaemonRequest", a type byte and the target's IPv4 address in front of
 * an SNMP message, sends that message to the target's port 161 and answers with "DaemonRespons",
 * the same type byte and address, and the target's reply. No reply from the target, no answer.
 *
 * Run it as a single source file:  java stubs/RelayDaemon.java [listenAddress]   (default 127.0.0.1)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class RelayDaemon {
    public static void main(String[] args) throws Exception {
        String listen = args.length > 0 ? args[0] : "127.0.0.1";
        DatagramSocket s = new DatagramSocket(65403, InetAddress.getByName(listen));
        System.out.println("relay listening on " + listen + ":65403");
        while (true) {
            DatagramPacket req = new DatagramPacket(new byte[65536], 65536);
            s.receive(req);
            byte[] in = Arrays.copyOf(req.getData(), req.getLength());
            if (in.length > 18 && new String(in, 0, 13, "ISO-8859-1").equals("DaemonRequest")) {
                new Thread(() -> relay(s, req.getSocketAddress(), in)).start();
            }
        }
    }

    static void relay(DatagramSocket s, java.net.SocketAddress from, byte[] in) {
        try (DatagramSocket out = new DatagramSocket()) {
            out.setSoTimeout(2000);
            InetAddress target = InetAddress.getByAddress(Arrays.copyOfRange(in, 14, 18));
            out.send(new DatagramPacket(in, 18, in.length - 18, target, 161));
            DatagramPacket rsp = new DatagramPacket(new byte[65536], 65536);
            out.receive(rsp);
            byte[] answer = new byte[18 + rsp.getLength()];
            System.arraycopy("DaemonRespons".getBytes("ISO-8859-1"), 0, answer, 0, 13);
            System.arraycopy(in, 13, answer, 13, 5);
            System.arraycopy(rsp.getData(), 0, answer, 18, rsp.getLength());
            s.send(new DatagramPacket(answer, answer.length, from));
        } catch (Exception e) {
            System.out.println("relay: " + e);
        }
    }
}
