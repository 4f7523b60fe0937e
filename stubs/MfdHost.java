// A stand-in for the PC-side host program, which can't be had here: it answers the app's
// discovery datagram on UDP port 7368 and accepts its TCP link on the same port, one client at a
// time, printing each block it receives.
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class MfdHost {
    static final int PORT = 7368;

    public static void main(String[] args) throws Exception {
        DatagramSocket udp = new DatagramSocket(PORT);
        Thread discovery = new Thread(() -> {
            byte[] buffer = new byte[4096];
            byte[] reply = "SC_MFD_HOST_HERE".getBytes();
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    if (new String(packet.getData(), 0, packet.getLength()).equals("SC_MFD_DISCOVERY")) {
                        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        discovery.setDaemon(true);
        discovery.start();
        try (ServerSocket server = new ServerSocket(PORT)) {
            System.out.println("MFD host on UDP and TCP port " + PORT);
            while (true) {
                try (Socket client = server.accept()) {
                    String who = client.getRemoteSocketAddress().toString();
                    System.out.println(who + " connected");
                    InputStream in = client.getInputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        System.out.println(who + ": " + new String(buffer, 0, n));
                    }
                    System.out.println(who + " left");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
