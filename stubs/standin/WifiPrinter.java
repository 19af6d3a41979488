// Stands in for the Wi-Fi label printer (T10 protocol over TCP): listens on the port given first on the
// command line and writes every byte it receives to the file given second.
// Start: java stubs/standin/WifiPrinter.java <port> <file>
package standin;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiPrinter {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		OutputStream out = new FileOutputStream(args[1]);
		System.out.println("Wi-Fi printer on port " + server.getLocalPort() + ", writing to " + args[1]);
		while (true) {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					out.flush();
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}
}
