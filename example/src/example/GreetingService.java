package example;

import bxm.common.util.Assert;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;
import bxm.instance.ServiceNotFoundException;

/**
 * The service in the form in which the container would have loaded it: the container generates
 * executeServiceOperation when it first loads a service, and here it is written out by hand. A JVM
 * cannot add a method in a hot swap, so the class must hold it from the start; the edited class in
 * example/edited lacks it, and the agent adds it back.
 */
@BxmService("greeting")
public class GreetingService {

	@BxmServiceOperation("hello")
	public String hello(String name) {
		return "Hello, " + name;
	}

	@BxmServiceOperation("length")
	public Integer length(String text) {
		return text.length();
	}

	public Object executeServiceOperation(String operationName, Object request) throws Exception {
		Assert.hasText(operationName, "operationName can not be null or empty.");
		if ("hello".equals(operationName)) {
			return hello((String) request);
		}
		if ("length".equals(operationName)) {
			return length((String) request);
		}
		throw new ServiceNotFoundException(operationName);
	}
}
