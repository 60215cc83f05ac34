/*
 * Holds one service operation's description: operation and method names, method descriptor, ASM
 * argument and return types with their derived class names, a description and an exposed flag. The
 * setters derive inputTypeName and outputTypeName from the Type values. equals, hashCode and
 * toString cover every field, so two operations are equal only when all nine fields match.
 */
package bxm.javaagent.service;

import java.util.Arrays;

import org.objectweb.asm.Type;

public class ServiceOperation {

	protected String operationName;

	protected String methodName;

	protected String methodDescription;

	protected String inputTypeName;

	protected Type[] argumentTypes;

	protected String outputTypeName;

	protected Type returnType;

	/**
	 * Nothing in this class or in DeployedServiceOperation assigns description, so it stays null
	 * there.
	 */
	protected String description;

	protected boolean exposed;

	public ServiceOperation() {

	}

	/**
	 * methodName stays null here.
	 */
	public ServiceOperation(String operationName, String methodDescription) {
		this.operationName = operationName;
		this.methodDescription = methodDescription;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getInputTypeName() {
		return inputTypeName;
	}

	public String getOutputTypeName() {
		return outputTypeName;
	}

	public String getDescription() {
		return description;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getMethodDescription() {
		return methodDescription;
	}

	public Type[] getArgumentTypes() {
		return argumentTypes;
	}

	public Type getReturnType() {
		return returnType;
	}

	public boolean isExposed() {
		return exposed;
	}

	public void setArgumentTypes(Type[] t) {
		this.argumentTypes = t;
		if (t != null && t.length > 0) {
			// getClassName gives the Java-style name, such as java.lang.String or int, and only
			// the first argument is recorded.
			this.inputTypeName = t[0].getClassName();
		}
	}

	public void setReturnType(Type r) {
		this.returnType = r;
		if (r != null) {
			this.outputTypeName = r.getClassName();
		}
	}

	/**
	 * Every field that equals compares also feeds the hash, so equal operations hash alike. The
	 * fields are mutable, so changing one after storing the object in a hash-based collection
	 * leaves it unreachable by lookup.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(argumentTypes);
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (exposed ? 1231 : 1237);
		result = prime * result
				+ ((inputTypeName == null) ? 0 : inputTypeName.hashCode());
		result = prime
				* result
				+ ((methodDescription == null) ? 0 : methodDescription
						.hashCode());
		result = prime * result
				+ ((methodName == null) ? 0 : methodName.hashCode());
		result = prime * result
				+ ((operationName == null) ? 0 : operationName.hashCode());
		result = prime * result
				+ ((outputTypeName == null) ? 0 : outputTypeName.hashCode());
		result = prime * result
				+ ((returnType == null) ? 0 : returnType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because runtime classes are compared, a DeployedServiceOperation never equals a plain
		// ServiceOperation, even when every field matches.
		if (getClass() != obj.getClass())
			return false;
		ServiceOperation other = (ServiceOperation) obj;
		// Arrays.equals compares element by element and treats two null arrays as equal.
		if (!Arrays.equals(argumentTypes, other.argumentTypes))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (exposed != other.exposed)
			return false;
		if (inputTypeName == null) {
			if (other.inputTypeName != null)
				return false;
		} else if (!inputTypeName.equals(other.inputTypeName))
			return false;
		if (methodDescription == null) {
			if (other.methodDescription != null)
				return false;
		} else if (!methodDescription.equals(other.methodDescription))
			return false;
		if (methodName == null) {
			if (other.methodName != null)
				return false;
		} else if (!methodName.equals(other.methodName))
			return false;
		if (operationName == null) {
			if (other.operationName != null)
				return false;
		} else if (!operationName.equals(other.operationName))
			return false;
		if (outputTypeName == null) {
			if (other.outputTypeName != null)
				return false;
		} else if (!outputTypeName.equals(other.outputTypeName))
			return false;
		if (returnType == null) {
			if (other.returnType != null)
				return false;
		} else if (!returnType.equals(other.returnType))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[ServiceOperation:");
		buffer.append(" operationName: ");
		buffer.append(this.operationName);
		buffer.append(" methodName: ");
		buffer.append(this.methodName);
		buffer.append(" methodDescription: ");
		buffer.append(this.methodDescription);
		buffer.append(" inputTypeName: ");
		buffer.append(this.inputTypeName);
		buffer.append(" { ");
		// The null check in the loop condition lets a missing argument array print as an empty
		// pair of braces.
		for (int i = 0; this.argumentTypes != null && i < this.argumentTypes.length; i++) {
			buffer.append(" argumentTypes[" + i + "]: ");
			buffer.append(this.argumentTypes[i]);
		}
		buffer.append(" } ");
		buffer.append(" outputTypeName: ");
		buffer.append(this.outputTypeName);
		buffer.append(" returnType: ");
		buffer.append(this.returnType);
		buffer.append(" description: ");
		buffer.append(this.description);
		buffer.append(" exposed: ");
		buffer.append(this.exposed);
		buffer.append("]");
		return buffer.toString();
	}

}
