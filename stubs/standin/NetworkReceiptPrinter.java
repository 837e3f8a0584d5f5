// Stand-in for a network receipt printer (raw TCP, port 9100) with a card reader, as the network
// printer classes of com.belberen.deviceutils drive it. It listens on 127.0.0.1 only, keeps every
// byte it is sent (text(), bytes()), and sends back what its reader would send (answer()).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkReceiptPrinter {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Socket client;

    public NetworkReceiptPrinter(int port) throws IOException {
        // The printer port is fixed, so another run on this machine may hold it for a while.
        ServerSocket bound = null;
        for (int attempt = 0; bound == null; attempt++) {
            ServerSocket candidate = new ServerSocket();
            candidate.setReuseAddress(true);
            try {
                candidate.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                bound = candidate;
            } catch (java.net.BindException e) {
                candidate.close();
                if (attempt == 300) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server = bound;
        Thread accept = new Thread("NetworkReceiptPrinter") {
            public void run() {
                byte[] buffer = new byte[1024];
                while (!server.isClosed()) {
                    try {
                        client = server.accept();
                        InputStream in = client.getInputStream();
                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            synchronized (received) {
                                received.write(buffer, 0, count);
                            }
                        }
                    } catch (IOException e) {
                        // connection closed; wait for the next one
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** What was printed: the bytes received, as text. */
    public String text() {
        return new String(bytes());
    }

    public boolean isConnected() {
        return client != null && !client.isClosed();
    }

    /** Sends bytes to the connected host, as the printer's card reader does after a swipe. */
    public void answer(byte[] data) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(data);
        out.flush();
    }

    public void close() throws IOException {
        if (client != null) {
            client.close();
        }
        server.close();
    }
}
