/*
 * Tests the Launcher class by running it, mostly in a child JVM built by launcher(), against the
 * DeltaWalker executable found under dw.path, which startInstance also runs directly. Both the
 * test JVM and every child share user.home, so all of them resolve the same port file; readPort
 * and writePortFile read and plant that file. instances() finds the running application processes
 * by their command line, and stopInstances, run after each test and also within some tests, kills
 * them so that each test begins with no instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Runs the launcher against the stand-in in stubs/, with the scratch home and dw.path that the
 * surefire configuration sets. Paths that end in System.exit run the launcher in a child JVM.
 */
public class LauncherTest {

	/**
	 * Passed to every child JVM so the launcher there and this test look at the same port file.
	 */
	private static final String HOME = System.getProperty("user.home");

	/**
	 * Directory holding the DeltaWalker executable; also passed as the child's dw.path.
	 */
	private static final String STUBS = System.getProperty("dw.path");

	/**
	 * Expected echo for the relative argument "pom.xml", which the launcher is expected to pass on
	 * as this absolute path, while "missing.txt" goes through as given.
	 */
	private static final String POM = System.getProperty("user.dir") + File.separator + "pom.xml";

	/**
	 * Fails a test that blocks on readLine of a silent child after 60 seconds instead of hanging
	 * the build.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void startsTheApplicationWithNothingToCompare() throws Exception {
		Process launcher = launcher(STUBS);

		assertTrue(output(launcher).startsWith("Launching DeltaWalker with no files"));
		assertEquals(0, launcher.exitValue());
		// The instance started by the launcher outlives the launcher's exit.
		assertTrue(new Launcher().isDeltaWalkerRunning());
	}

	@Test
	public void startsTheApplicationWithItemsAndEchoesItsOutputWhileWaiting() throws Exception {
		// Neither wait flag shows up among the echoed items below, so a freshly started instance
		// is not expected to receive them.
		Process launcher = launcher(STUBS, "-wait=100", "-wait", "pom.xml", "missing.txt", "http://host/x", "-merged=out.txt");
		BufferedReader echo = lines(launcher);

		for (String item : new String[] { POM, "missing.txt", "http://host/x", "-merged=out.txt" }) {
			assertEquals("Opening " + item, echo.readLine());
		}
		// Killing the instance is what ends the launcher's wait; it must print nothing more and
		// still exit with 0.
		stopInstances();
		assertEquals("", output(launcher));
		assertEquals(0, launcher.exitValue());

		// an application that writes more to stderr than its pipe holds before it writes to stdout
		File noisy = new File(HOME, "noisy/DeltaWalker");
		noisy.getParentFile().mkdirs();
		// The script writes 20000 lines to stderr before anything to stdout, so a launcher that
		// reads only one stream at a time would block and hit the timeout.
		Files.writeString(noisy.toPath(), "#!/bin/sh\nseq 20000 >&2\necho finished\n");
		noisy.setExecutable(true);

		// The script's directory serves as dw.path.
		assertTrue(output(launcher(noisy.getParent(), "-wait")).endsWith("20000\nfinished\n"));
	}

	@Test
	public void handsItemsToARunningInstance() throws Exception {
		BufferedReader instance = startInstance();

		// Runs in this JVM, relying on main returning once a running instance answers.
		Launcher.main(new String[] { "-wait", "pom.xml", "http://host/x" });

		assertEquals("Opening " + POM, instance.readLine());
		assertEquals("Opening http://host/x", instance.readLine());
		// The wait flag reaches the instance after the items, as the last element of the message.
		assertEquals("The caller waits for this answer", instance.readLine());
	}

	@Test
	public void asksARunningInstanceForANewWindow() throws Exception {
		BufferedReader instance = startInstance();

		// With no arguments, the launcher asks the instance to open a new window.
		Launcher.main(new String[0]);

		assertEquals("Opening a new window", instance.readLine());
	}

	@Test
	public void startsANewInstanceEvenWhenOneRuns() throws Exception {
		startInstance();
		int port = readPort();

		Process launcher = launcher(STUBS, "-mi", "-wait", "c.txt");

		assertEquals("Opening c.txt", lines(launcher).readLine());
		// The application binds the first free port counting up from the starting port, so the
		// second instance takes the next one and rewrites the port file.
		assertEquals(port + 1, readPort());
		stopInstances();
		// waitFor rather than output(), because only the first line of the launcher's output was
		// read.
		assertEquals(0, launcher.waitFor());
	}

	@Test
	public void replacesAStalePortFileWithANewInstance() throws Exception {
		int port;
		// Binding port 0 and closing the socket leaves a port number that, most likely, nothing
		// listens on.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		writePortFile(String.valueOf(port));

		Process launcher = launcher(STUBS, "a.txt");

		output(launcher);
		assertEquals(0, launcher.exitValue());
		assertTrue(new Launcher().isDeltaWalkerRunning());
		assertEquals(1, instances().count());
	}

	@Test
	public void printsUsageWithoutDwPathAndFailsWithoutAnExecutable() throws Exception {
		Process usage = launcher(null, "a.txt");

		assertTrue(output(usage).startsWith("Please set the dw.path system property"));
		assertEquals(0, usage.exitValue());
		assertEquals(0, instances().count());

		Process missing = launcher(HOME, "a.txt");

		assertTrue(output(missing).startsWith("Couldn't launch DeltaWalker"));
		// Exit status 255 when dw.path has no executable.
		assertEquals(255, missing.exitValue());
	}

	@Test
	public void tellsWhetherAnInstanceRunsAndWhereItsPortFileLies() throws Exception {
		assertFalse(new Launcher().isDeltaWalkerRunning());

		startInstance();

		assertTrue(new Launcher().isDeltaWalkerRunning());
		assertTrue(new Launcher().getPortFile().getPath().startsWith(HOME));
	}

	@Test
	public void deletesAPortFileThatIsEmptyNotANumberOrAnsweredWrongly() throws Exception {
		// The server answers a single connection with a wrong reply; only the third content names
		// a port, so one accept is enough.
		try (ServerSocket wrong = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = wrong.accept()) {
					new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					new PrintWriter(socket.getOutputStream(), true).println("Who are you?");
				} catch (IOException iox) {
				}
			}).start();

			for (String content : new String[] { "", "not a port", String.valueOf(wrong.getLocalPort()) }) {
				File portFile = writePortFile(content);

				assertFalse(content, new Launcher().isDeltaWalkerRunning());
				assertFalse(content, portFile.exists());
			}
		}
	}

	@Test
	public void tellsRemoteUrisFromPaths() {
		assertTrue(Launcher.isRemoteUri("FTP://host/a"));
		// The scheme match ignores case and accepts the backslash form.
		assertTrue(Launcher.isRemoteUri("smb:\\\\host\\share"));
		assertFalse(Launcher.isRemoteUri("file:///tmp/a"));
		assertFalse(Launcher.isRemoteUri("a.txt"));
		assertFalse(Launcher.isRemoteUri(null));
	}

	@After
	public void stopInstances() {
		instances().forEach(instance -> {
			instance.destroy();
			// Waiting for each process to exit keeps the next test from finding its port file or
			// port still taken.
			instance.onExit().join();
		});
	}

	private static Stream<ProcessHandle> instances() {
		return ProcessHandle.allProcesses().filter(process -> {
			String commandLine = process.info().commandLine().orElse("");
			// Matching HOME limits this to instances started for this test run.
			return commandLine.contains("StandIn.java") && commandLine.contains("-Duser.home=" + HOME);
		});
	}

	private static BufferedReader startInstance() throws IOException {
		BufferedReader output = lines(new ProcessBuilder(STUBS + File.separator + "DeltaWalker").start());

		// printed once the port file is written
		assertEquals("Opening an empty window", output.readLine());
		return output;
	}

	private static Process launcher(String dwPath, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + HOME, "-cp", "target/classes"));
		if (dwPath != null) {
			command.add("-Ddw.path=" + dwPath);
		}
		command.add("Launcher");
		command.addAll(Arrays.asList(args));

		// Merged so that the launcher's usage and error text appear in the same stream the tests
		// read.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static BufferedReader lines(Process process) {
		return new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	private static String output(Process process) throws Exception {
		// Reads to end of stream before waiting, since waiting first could block on a child that
		// fills its pipe.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	private static int readPort() throws IOException {
		// Only the first line holds the port; the application writes it followed by a line
		// separator.
		return Integer.parseInt(Files.readAllLines(new Launcher().getPortFile().toPath()).get(0));
	}

	private static File writePortFile(String content) throws IOException {
		File portFile = new Launcher().getPortFile();
		// The scratch home may not yet contain the port file's folder.
		portFile.getParentFile().mkdirs();
		Files.writeString(portFile.toPath(), content);
		return portFile;
	}
}
