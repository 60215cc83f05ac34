package bxm.javaagent.instance.loader.support;

/**
 * Plain metadata of one class, read from its bytes.
 */
public interface ClassMetadata {

	/**
	 * The dotted class name, e.g. "a.b.C".
	 */
	String getClassName();
}
