package bxm.javaagent.service;

import bxm.javaagent.instance.loader.support.TargetMethodDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * A service as the container knows it: its class, its name and its operations keyed by operation
 * name.
 */
public class Service {

	protected String className;

	protected String serviceName;

	protected Map<String, ServiceOperation> operations = new HashMap<String, ServiceOperation>();

	protected boolean exposed;

	protected boolean instrumentable;

	protected Map<TargetMethodDefinition, Map<String, Object>> transactionInstrumentableMethods = new HashMap<TargetMethodDefinition, Map<String, Object>>();

	public String getServiceName() {
		return serviceName;
	}

	public Map<String, ServiceOperation> getOperations() {
		return operations;
	}

	public boolean isExposed() {
		return exposed;
	}

	public boolean isInstrumentable() {
		return instrumentable;
	}
}
