/*
 * Identifies a method by name and descriptor with value equality, so it can key maps such as a
 * service's transaction methods.
 */
package bxm.javaagent.instance.loader.support;

/**
 * A method's key: its name and descriptor, e.g. "find" and "(Ljava/lang/String;)V".
 */
public class TargetMethodDefinition {

	private final String name;

	private final String desc;

	public TargetMethodDefinition(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	@Override
	public int hashCode() {
		// Mixes both hashes to stay consistent with equals; a null name or descriptor throws here.
		return 31 * name.hashCode() + desc.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TargetMethodDefinition)) {
			return false;
		}
		TargetMethodDefinition other = (TargetMethodDefinition) obj;
		return name.equals(other.name) && desc.equals(other.desc);
	}
}
