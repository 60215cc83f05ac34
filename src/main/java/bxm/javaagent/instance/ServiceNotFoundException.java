package bxm.javaagent.instance;

import bxm.javaagent.common.util.StringUtils;

/**
 * <b>
 * Being thrown if application does not contain requested
 * service by specify service name
 * </b>
 */

public class ServiceNotFoundException extends Exception {

    /** serialVersionUID */
    private static final long serialVersionUID = 877908856785382435L;

    /**
     * Message code
     */
    private final static String MESSAGE_CODE = "BXME2000";

    /**
     * Application name
     */
    private String applicationName;

    /**
     * Service name
     */
    private String serviceName;

    /**
     * Constructor
     * 
     * @param applicationName
     * @param serviceName
     */
    public ServiceNotFoundException(String applicationName, String serviceName) {
        this(applicationName, serviceName, null);
    }

    /**
     * Constructor
     * 
     * @param applicationName
     * @param serviceName
     * @param message
     */
    public ServiceNotFoundException(String applicationName, String serviceName, String message) {
        this(applicationName, serviceName, message, null);
    }

    /**
     * Constructor
     * 
     * @param applicationName
     * @param serviceName
     * @param message
     * @param th
     */
    public ServiceNotFoundException(String applicationName, String serviceName, String message, Throwable th) {
        // The message always names the service and application, and null names print as "null".
        // The extra message is appended only when it has text.
        super("requested service [" + serviceName + "] of application [" + applicationName + "]" + " is not defined or deployed. "
                + (StringUtils.hasText(message) ? message : ""), th);
        this.applicationName = applicationName;
        this.serviceName = serviceName;
    }

    /**
     * Getter for applicationName
     * 
     * @return the applicationName
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Getter for serviceName
     * 
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Every instance carries code BXME2000. getResolveArguments supplies the service name as its
     * only argument.
     */
    public String getMessageCode() {
        return MESSAGE_CODE;
    }

    public Object[] getResolveArguments() {
        return new Object[] { serviceName };
    }
}
