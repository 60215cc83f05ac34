/*
 * Registers services by name and looks up services and their operations, reporting an unknown name
 * with a checked exception.
 */
package bxm.javaagent.app;

import bxm.javaagent.instance.ServiceNotFoundException;
import bxm.javaagent.instance.ServiceOperationNotFoundException;
import bxm.javaagent.service.Service;
import bxm.javaagent.service.ServiceOperation;

public interface ServiceRegistry {
	public Service lookupService(String serviceName) throws ServiceNotFoundException;
	
	public ServiceOperation lookupServiceOperation(String serviceName, String operationName) throws ServiceOperationNotFoundException;
	
	/**
	 * AnnotatedDefinitionReader calls this with the service name for each exposed definition.
	 */
	void registerService(String serviceName, Service service);
	
	boolean checkIfRegistered(String serviceName);
	
	int getServiceCount();
}
