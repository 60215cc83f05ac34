package example;

import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

/**
 * GreetingService after an edit, compiled on its own for the hot swap: hello's body has changed,
 * and, as in bytes that an IDE or debugger brings, there is no executeServiceOperation.
 */
@BxmService("greeting")
public class GreetingService {

	@BxmServiceOperation("hello")
	public String hello(String name) {
		return "Hi there, " + name + "!";
	}

	@BxmServiceOperation("length")
	public Integer length(String text) {
		return text.length();
	}
}
