package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import bxm.javaagent.BxmAgent;

/**
 * Reads lines "operation request" and prints what the service's executeServiceOperation returns
 * or throws, until end of input.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		BxmAgent.initialize();
		GreetingService service = new GreetingService();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("ready: type an operation and a request, e.g. hello world");
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split(" ", 2);
			try {
				System.out.println(service.executeServiceOperation(words[0], words.length > 1 ? words[1] : ""));
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}
}
