/*
 * Stand-in for the local control server that ServerControlClient reports to, which can't be had
 * here. Run it as `java stubs/ControlServer.java`: it listens on 127.0.0.1:7008, takes one
 * connection after another and prints each target-app state (one boolean) it reads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ControlServer {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(7008, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Control server stand-in listening on 127.0.0.1:7008");
            while (true) {
                try (Socket client = server.accept();
                     DataInputStream in = new DataInputStream(client.getInputStream())) {
                    System.out.println("Client connected");
                    while (true) {
                        System.out.println("targetApp=" + in.readBoolean());
                    }
                } catch (IOException e) {
                    System.out.println("Client disconnected");
                }
            }
        }
    }
}
