/*
 * Stand-in for the service container's ServiceNotFoundException, which is not to be had. The
 * dispatcher that the agent generates throws it, with the operation name, for an unknown name.
 */
package bxm.instance;

public class ServiceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceNotFoundException(String message) {
		super(message);
	}
}
