/*
 * Checked exception for a named service that has no such operation, carrying both names and a
 * fixed message code.
 */
package bxm.javaagent.instance;

import bxm.javaagent.common.util.StringUtils;

/**
 * Service operation not found
 */
public class ServiceOperationNotFoundException extends Exception {

    /** serialVersionUID */
    private static final long serialVersionUID = -8212258918428978928L;

    /**
     * Message code
     */
    private final static String MESSAGE_CODE = "BXME3000";

    /**
     * Service name
     */
    private String serviceName;

    /**
     * Operation name
     */
    private String serviceOperationName;

    public ServiceOperationNotFoundException(String serviceName, String serviceOperationName) {
        this(serviceName, serviceOperationName, null);
    }

    public ServiceOperationNotFoundException(String serviceName, String serviceOperationName, String message) {
        this(serviceName, serviceOperationName, message, null);
    }

    public ServiceOperationNotFoundException(String serviceName, String serviceOperationName, String message,
            Throwable th) {
        // Example: serviceName "acct" and operation "open" give "requested service [acct]
        // operation [open] is not defined or created."; a message with text is appended directly
        // after the period, with no space.
        super("requested service [" + serviceName + "] operation [" + serviceOperationName + "]" + " is not defined or created."
                + (StringUtils.hasText(message) ? message : ""), th);
        this.serviceName = serviceName;
        this.serviceOperationName = serviceOperationName;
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
     * Getter for serviceOperationName
     * 
     * @return the serviceOperationName
     */
    public String getServiceOperationName() {
        return serviceOperationName;
    }

    /**
     * Same code for every instance, whichever constructor was used.
     */
    public String getMessageCode() {
        return MESSAGE_CODE;
    }

    /**
     * Arguments come in the order service name, then operation name.
     */
    public Object[] getResolveArguments() {
        return new Object[] { serviceName, serviceOperationName };
    }
}
