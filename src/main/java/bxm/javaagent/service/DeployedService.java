/*
 * Builds a service record for a class and gives it a managed name from annotation attributes.
 * Operations, the exposed and instrumentable flags, and per-method transaction attributes are then
 * filled into fields inherited from Service. Instances come only from annotatedService, because
 * the constructor is private.
 */
package bxm.javaagent.service;

import bxm.javaagent.common.util.Assert;
import bxm.javaagent.common.util.StringUtils;
import bxm.javaagent.instance.loader.support.TargetMethodDefinition;

import java.util.Map;

public class DeployedService extends Service {

	private DeployedService() {

	}

	public void registerOperation(String serviceOperationName,
			ServiceOperation serviceOperation) {
		this.operations.put(serviceOperationName, serviceOperation);
	}

	public void setExposed(boolean exposed) {
		this.exposed = exposed;
	}

	public void setInstrumentable(boolean instrumentable) {
		this.instrumentable = instrumentable;
	}

	public void addTransactionInstrumentableMethod(
			TargetMethodDefinition method, Map<String, Object> attributes) {
		// Adding the same method definition again replaces its attribute map, as Map.put does. The
		// getter below returns this live map, not a copy.
		this.transactionInstrumentableMethods.put(method, attributes);
	}

	public Map<TargetMethodDefinition, Map<String, Object>> getTransactionInstrumentableMethods() {
		return this.transactionInstrumentableMethods;
	}

	public static DeployedService annotatedService(String className,
			Map<String, Object> attributes) {
		Assert.hasText(className, "className can not be null or empty");
		DeployedService targetDeployableObject = new DeployedService();
		targetDeployableObject.className = className;
		// The class name is also the fallback, so a class with no usable value or name attribute
		// is managed under its own class name.
		targetDeployableObject.serviceName = determineManagedName(attributes,
				className);
		return targetDeployableObject;
	}

	public static String determineManagedName(Map<String, Object> attributes,
			String substitueName) {
		String managedName;
		if (attributes == null || attributes.size() == 0) {
			// no annotation hit.consider substitute name as managed object name
			return substitueName;
		} else {
			Object value = null;
			managedName = null;
			if (attributes.containsKey(ServiceDefinitions.VALUE_ATTRIBUTE_NAME)) {
				value = attributes.get(ServiceDefinitions.VALUE_ATTRIBUTE_NAME);
			}
			// The value attribute is kept only if it is a String with text. Otherwise managedName
			// starts out null.
			managedName = (value != null && (value instanceof String && StringUtils
					.hasText(value.toString())) ? value.toString() : null);

			// If name is absent, value still holds the value attribute, so the next step
			// recomputes the same result. If name is present with text, it wins. For example,
			// value "a" with name "b" gives "b", and value "a" with name "" gives "a".
			if (attributes.containsKey(ServiceDefinitions.NAME_ATTRIBUTE_NAME)) {
				value = attributes.get(ServiceDefinitions.NAME_ATTRIBUTE_NAME);
			}
			managedName = (value != null && (value instanceof String && StringUtils
					.hasText(value.toString())) ? value.toString()
					: managedName);

			managedName = managedName != null
					&& StringUtils.hasText(managedName) ? managedName
					: substitueName;
		}
		return managedName;
	}

}
