/*
 * Starts the DeltaWalker executable, found through the dw.path system property, with the given
 * files and folders, or hands them to an instance already listening on a localhost port. That port
 * is read from a file under the user's home directory and accepted only after a one-line handshake
 * succeeds; a port file that fails the check is deleted. getResourceArgs filters the arguments and
 * also sets wait and waitFor, so it must run before launchDeltaWalker or sendLaunchArguments reads
 * those fields. With -mi a new process is started even when an instance is running.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class Launcher {

	static {
		// Replaces System.out with a new stream written straight to the standard-output descriptor
		// before any other static setup prints.
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
	}

	public final class LaunchConst {

		public static final String APP_FILE_NAME = ".DeltaWalker";

		public static final String ARG_MERGED = "-merged=";

		public static final String ARG_MI = "-mi";

		public static final String ARG_WAIT = "-wait";

		public static final String ARG_WAIT_FOR = "-wait=";

		public static final int ASFW_ANY = -1;

		public static final int BIND_TO_PORT_ATTEMPT_COUNT = 10;

		public static final String DONE = "done";

		public static final String EMPTY = "";

		public static final String HANDSHAKE_REQUEST = "Hi, DeltaWalker, how are you doing?";

		public static final String HANDSHAKE_RESPONSE = "Doing well, thank you.";

		public static final int INVALID_PORT = -1;

		public static final String LOCAL_HOST = "localhost";

		public static final String OPEN_NEW_APP_WINDOW = "OPEN_NEW_APP_WINDOW";

		/**
		 * Joins resources in the message sent to a running instance; each item is followed by it,
		 * including the last.
		 */
		public static final String PATH_SEPARATOR = ":;:";

		public static final int STARTING_PORT = 7777;

		private LaunchConst() {
		}
	}

	/**
	 * Relative paths give false even when they exist relative to the working directory.
	 */
	public static boolean absolutelyExists(File file) {
		return file.isAbsolute() && file.exists();
	}

	public static boolean absolutelyExists(String path) {
		return absolutelyExists(new File(path));
	}

	public static String getSafeString(String string) {
		if (string == null) {
			return LaunchConst.EMPTY;
		} else {
			return string;
		}
	}

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	public static boolean isRemoteUri(String string) {
		if (isEmpty(string)) {
			return false;
		}
		string = string.toLowerCase().replace('\\', '/');

		return string.contains("ftp://") || string.contains("http://") || string.contains("https://")
				|| string.contains("webdav://") || string.contains("smb://");
	}

	public static void main(String[] args) {
		new Launcher().launch(args);
	}

	private static final String DW_PATH;

	private static final String DW_EXE;

	private static final String OS_NAME;

	private static final String USER_DIR;

	static {
		OS_NAME = System.getProperty("os.name");

		DW_PATH = System.getProperty("dw.path");

		// Ends with a separator, so a relative name can be appended directly.
		USER_DIR = System.getProperty("user.dir") + File.separator;

		DW_EXE = "DeltaWalker" + (OS_NAME.contains("Windows") ? ".exe" : "");
	}

	/**
	 * Holds a port only after it passed the handshake; later lookups return it without
	 * reconnecting.
	 */
	private int foundPort;

	ObjectInputStream in;
	ObjectOutputStream out;

	private File portFile;
	private long waitFor;
	private boolean wait;
	String message;

	{
		wait = false;
		foundPort = LaunchConst.INVALID_PORT;
		// Milliseconds before the first readiness check after starting a process; "-wait="
		// overrides it.
		waitFor = 1000;
	}

	private String[] argumentsAsArray(List<String> fileArgs) {
		// True when DW_PATH lacks a trailing separator, so "/opt/dw" becomes "/opt/dw/DeltaWalker"
		// on non-Windows systems.
		boolean isPathEndingWithFolder = !DW_PATH.endsWith(File.separator);
		String dwPath = DW_PATH + (isPathEndingWithFolder ? File.separator : LaunchConst.EMPTY) + DW_EXE;

		List<String> args = new ArrayList<String>();
		args.add(dwPath);

		for (String arg : fileArgs) {
			if (!isEmpty(arg)) {
				args.add(arg);
			}
		}

		return args.toArray(new String[args.size()]);
	}

	private int findServerPort() {
		if (foundPort != LaunchConst.INVALID_PORT) {
			return foundPort;
		}

		File pf = getPortFile();

		if (!absolutelyExists(pf)) {
			return LaunchConst.INVALID_PORT;
		}

		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(pf));
			// Only the first line is used, trimmed, so "7790\n" yields port 7790.
			String line = getSafeString(br.readLine()).trim();
			if (line.length() > 0) {
				int port = Integer.parseInt(line);
				if (isServerAlive(port)) {
					foundPort = port;
					return port;
				}
			}
		} catch (IOException iox) {
		} catch (NumberFormatException nfx) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException iox) {
				}
			}
		}

		// stale or unreadable port file
		pf.delete();

		// Reached when the file is empty, unreadable or non-numeric, or its port failed the
		// handshake.
		return LaunchConst.INVALID_PORT;
	}

	/**
	 * Built lazily once, as <home>/.deltawalker/.DeltaWalker.
	 */
	public File getPortFile() {
		if (portFile == null) {
			String home = System.getProperty("user.home");
			String dir = home + "/.deltawalker";
			portFile = new File(dir, LaunchConst.APP_FILE_NAME);
		}

		return portFile;
	}

	/**
	 * With removeMerge true a "-merged=" argument is kept like any resource; with false it is
	 * dropped. A non-numeric "-wait=" value throws NumberFormatException out to the caller.
	 */
	private List<String> getResourceArgs(String[] args, boolean removeMerge) {
		List<String> resources = new ArrayList<String>();

		for (String arg : args) {
			String item = arg.trim();

			if (item.contains(LaunchConst.ARG_WAIT_FOR)) {
				waitFor = Long.parseLong(item.substring(LaunchConst.ARG_WAIT_FOR.length(), item.length()).trim());
			} else if (item.equalsIgnoreCase(LaunchConst.ARG_MI)) {
				// handled in launch()
			} else if (item.equalsIgnoreCase(LaunchConst.ARG_WAIT)) {
				wait = true;
			} else if (removeMerge || !item.contains(LaunchConst.ARG_MERGED)) {
				// A relative name is rewritten only if it exists under the working directory:
				// "a.txt" run from /home/u becomes "/home/u/a.txt"; otherwise it is passed
				// unchanged.
				if (!isEmpty(item) && !isRemoteUri(item) && !absolutelyExists(item)) {
					String fileUri = USER_DIR + item;
					if (absolutelyExists(fileUri)) {
						item = fileUri;
					}
				}

				resources.add(item);
			}
		}

		return resources;
	}

	public boolean isDeltaWalkerRunning() {
		return findServerPort() != LaunchConst.INVALID_PORT;
	}

	private boolean isServerAlive(int port) {
		try (Socket dwSocket = new Socket(LaunchConst.LOCAL_HOST, port)) {
			// The handshake is one request line that must be answered by exactly the expected
			// response line, within five seconds, so a port now held by a program that never
			// answers counts as stale.
			dwSocket.setSoTimeout(5000);
			PrintWriter out = new PrintWriter(dwSocket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(dwSocket.getInputStream()));

			out.println(LaunchConst.HANDSHAKE_REQUEST);

			String response = getSafeString(in.readLine());

			out.close();
			in.close();

			dwSocket.close();

			// A closed stream yields "" through getSafeString, which fails the comparison.
			return response.equals(LaunchConst.HANDSHAKE_RESPONSE);
		} catch (ConnectException cx) {
		} catch (IOException iox) {
		}

		// Refused connections, timeouts and other I/O errors all count as no live server.
		return false;
	}

	public void launch(String[] args) {
		if (args == null || args.length == 0) {
			System.out.println("Launching DeltaWalker with no files and/or folders for comparison.");
		}

		// Without dw.path nothing is started or forwarded.
		if (isEmpty(DW_PATH)) {
			System.out.println("Please set the dw.path system property like so: "
					+ "\njava -Ddw.path=\"full_path_to_DeltaWalker_executable\" -jar dw.jar");
			return;
		}

		boolean isMultiInstance = false;

		for (String arg : args) {
			if (arg.equals(LaunchConst.ARG_MI)) {
				isMultiInstance = true;
				break;
			}
		}

		// Must precede the branch below, because it sets wait and waitFor used by both paths.
		List<String> fileArgs = getResourceArgs(args, true);
		// With -mi the running-instance check is skipped entirely.
		if (isMultiInstance || !isDeltaWalkerRunning()) {
			launchDeltaWalker(fileArgs);
		} else {
			sendLaunchArguments(fileArgs);
		}
	}

	private void launchDeltaWalker(List<String> fileArgs) {
		try {
			String[] execArgs = argumentsAsArray(fileArgs);
			// Stderr is merged into stdout, so that it can't fill a pipe of its own while stdout is
			// read.
			Process process = new ProcessBuilder(execArgs).redirectErrorStream(true).start();

			if (wait) {
				BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));

				String line = null;

				// Stdout, which also carries stderr, is read to its end, and the launcher then exits
				// with status 0.
				while ((line = input.readLine()) != null) {
					System.out.println(line);
				}

				// Exits with 0 whatever status the child process ends with.
				System.exit(0);
			} else {
				final int period = 501;
				final int checkAt = 10;

				final int[] counter = new int[] { 0 };

				java.util.Timer timer = new java.util.Timer();

				// exit once the started instance answers, or give up after a fixed number of ticks
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// Since && binds tighter than ||, the instance must answer on a tick where
						// counter is at least 4, or the tenth tick ends the wait. With waitFor
						// 1000, detection can first exit at 1000 + 4 × 501 = 3004 ms, and the wait
						// gives up at 1000 + 10 × 501 = 6010 ms.
						if (isDeltaWalkerRunning() && counter[0] >= 4 || counter[0] >= checkAt) {
							System.exit(0);
						}
						counter[0]++;
					}
				}, waitFor, period);
			}
		} catch (IOException iox) {
			System.out.println("Couldn't launch DeltaWalker: " + iox);
			iox.printStackTrace();
			// Any failure to start the executable ends the launcher with status -1.
			System.exit(-1);
		}
	}

	private void sendLaunchArguments(List<String> resources) {
		// Normally returns the port cached by the running check in launch.
		int dwPort = findServerPort();
		if (dwPort == LaunchConst.INVALID_PORT) {
			return;
		}

		try (Socket dwSocket = new Socket(LaunchConst.LOCAL_HOST, dwPort)) {
			PrintWriter out = new PrintWriter(dwSocket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(dwSocket.getInputStream()));

			if (resources.isEmpty()) {
				// No resources asks the running instance for an empty window instead.
				out.println(LaunchConst.OPEN_NEW_APP_WINDOW);
			} else {
				StringBuffer buffer = new StringBuffer();
				for (String item : resources) {
					if (!isEmpty(item)) {
						buffer.append(item).append(LaunchConst.PATH_SEPARATOR);
					}
				}

				if (wait) {
					// Appended after the trailing separator, giving for example "/a:;:/b:;:-wait".
					buffer.append(LaunchConst.ARG_WAIT);
				}

				out.println(buffer);
			}

			String response = null;
			// Blocks with no timeout until the server sends "done" or closes the connection.
			while ((response = in.readLine()) != null) {
				if (response.equals(LaunchConst.DONE)) {
					break;
				}
			}

			out.close();
			in.close();

			dwSocket.close();
		} catch (IOException iox) {
			// Errors are printed and not rethrown, so the launcher ends normally.
			System.out.println(iox.getMessage());
		}
	}
}
