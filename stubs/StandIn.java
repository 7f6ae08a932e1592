// Stand-in for the application that the launcher starts, not the application: it plays the
// application's side of the launcher's protocol and prints what it is asked to open.
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class StandIn {

	public static void main(String[] args) throws IOException {
		ServerSocket server = null;

		for (int i = 0; server == null && i < Launcher.LaunchConst.BIND_TO_PORT_ATTEMPT_COUNT; i++) {
			try {
				server = new ServerSocket(Launcher.LaunchConst.STARTING_PORT + i, 50, InetAddress.getLoopbackAddress());
			} catch (IOException iox) {
			}
		}

		if (server == null) {
			System.out.println("No free port from " + Launcher.LaunchConst.STARTING_PORT);
			System.exit(1);
		}

		File portFile = new Launcher().getPortFile();
		portFile.getParentFile().mkdirs();
		Files.writeString(portFile.toPath(), server.getLocalPort() + System.lineSeparator());

		if (args.length == 0) {
			System.out.println("Opening an empty window");
		} else {
			open(args);
		}

		while (true) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				String line = Launcher.getSafeString(in.readLine());

				if (line.equals(Launcher.LaunchConst.HANDSHAKE_REQUEST)) {
					out.println(Launcher.LaunchConst.HANDSHAKE_RESPONSE);
				} else {
					if (line.equals(Launcher.LaunchConst.OPEN_NEW_APP_WINDOW)) {
						System.out.println("Opening a new window");
					} else {
						open(line.split(Launcher.LaunchConst.PATH_SEPARATOR));
					}
					out.println(Launcher.LaunchConst.DONE);
				}
			} catch (IOException iox) {
				System.out.println(iox.getMessage());
			}
		}
	}

	private static void open(String[] items) {
		for (String item : items) {
			if (item.equals(Launcher.LaunchConst.ARG_WAIT)) {
				System.out.println("The caller waits for this answer");
			} else {
				System.out.println("Opening " + item);
			}
		}
	}
}
