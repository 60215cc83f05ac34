/*
 * Runs example/run.sh as a child process, once with ATTACH 0 and once with 1, and reads the debug
 * port from its merged output. It checks one operation, then has jdb redefine GreetingService from
 * the edited class file. It then checks that the new hello body runs and that
 * executeServiceOperation still dispatches.
 */
package bxm.javaagent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Starts example/run.sh against the built agent jar, hot-swaps the edited service with jdb, as
 * README says, and types operations before and after.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HotSwapIT {

	@Test
	void agentLoadedAtStartRewritesTheHotSwappedService() throws Exception {
		hotSwap(false);
	}

	@Test
	void agentAttachedByInitializeRewritesTheHotSwappedService() throws Exception {
		hotSwap(true);
	}

	void hotSwap(boolean attach) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("example/run.sh").redirectErrorStream(true);
		builder.environment().put("PORT", "0");
		builder.environment().put("ATTACH", attach ? "1" : "0");
		Process app = builder.start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(app.getInputStream()));
			PrintStream in = new PrintStream(app.getOutputStream(), true);
			// The port is taken from the JDWP banner rather than fixed, so jdb attaches wherever
			// the JVM listens.
			String port = read(out, "Listening for transport dt_socket at address: ").trim();
			// Waits for Main's prompt so that input is not typed before the read loop starts.
			read(out, "ready");
			assertEquals("Hello, world", call(in, out, "hello world"));

			Process jdb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jdb").getPath(), "-attach", "127.0.0.1:" + port)
					.redirectErrorStream(true).redirectOutput(new File("target/jdb.log")).start();
			PrintStream commands = new PrintStream(jdb.getOutputStream(), true);
			commands.println("redefine example.GreetingService target/example/edited/example/GreetingService.class");
			commands.println("exit");
			// waitFor returns false on timeout, which fails the test instead of hanging.
			assertTrue(jdb.waitFor(60, TimeUnit.SECONDS));

			assertEquals("Hi there, world!", call(in, out, "hello world"));
			assertEquals("4", call(in, out, "length abcd"));
			// Main prints a caught exception through toString, which gives the class name, a colon
			// and the operation name.
			assertEquals("bxm.instance.ServiceNotFoundException: nope", call(in, out, "nope x"));
		} finally {
			// Runs even when an assertion fails, so no example process is left reading stdin.
			app.destroy();
		}
	}

	/** Reads up to the line that starts with prefix and returns the rest of it. */
	static String read(BufferedReader out, String prefix) throws Exception {
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length());
			}
		}
		throw new AssertionError("no line starting with " + prefix);
	}

	static String call(PrintStream in, BufferedReader out, String line) throws Exception {
		in.println(line);
		String answer = out.readLine();
		// Banner lines arrive on the same merged stream and are skipped so that the answer line is
		// returned.
		while (answer != null && answer.startsWith("Listening for transport")) {
			answer = out.readLine();
		}
		return answer;
	}
}
