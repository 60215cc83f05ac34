/*
 * Builds one method's service operation from its name, descriptor and annotation attributes. The
 * operation name follows the same rule as in DeployedService. Once the setters run, the input and
 * output type names are derived from ASM types.
 */
package bxm.javaagent.service;

import bxm.javaagent.common.util.Assert;
import bxm.javaagent.common.util.StringUtils;

import java.util.Map;

import org.objectweb.asm.Type;

public class DeployedServiceOperation extends ServiceOperation {

	private DeployedServiceOperation() {

	}

	public static DeployedServiceOperation annotatedServiceOperation(
			String name, String desc, Map<String, Object> attributes) {
		// Attributes must be non-null, so an empty map is the only case that takes the early
		// fallback in determineManagedName. With no value or name text, name "run" and desc "()V"
		// give the operation name "run()V".
		Assert.notNull(attributes, "attributes can not be null.");
		DeployedServiceOperation deployedServiceOperation = new DeployedServiceOperation();
		deployedServiceOperation.operationName = determineManagedName(attributes,
				name + desc);
		deployedServiceOperation.methodName = name;
		deployedServiceOperation.methodDescription = desc;
		return deployedServiceOperation;
	}

	public void setArgumentTypes(Type[] t) {
		super.argumentTypes = t;
		// Only the first argument's class name becomes the input type. A null or empty array
		// leaves any earlier inputTypeName in place.
		if (t != null && t.length > 0) {
			super.inputTypeName = t[0].getClassName();
		}
	}

	public void setReturnType(Type r) {
		super.returnType = r;
		// A null return type likewise leaves outputTypeName unchanged.
		if (r != null) {
			super.outputTypeName = r.getClassName();
		}
	}

	public void setExposed(boolean exposed) {
		super.exposed = exposed;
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
			managedName = (value != null && (value instanceof String && StringUtils
					.hasText(value.toString())) ? value.toString() : null);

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
