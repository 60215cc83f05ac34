package bxm.javaagent.instance.loader.support;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One field as read from class bytes, with the annotations and meta-annotations found on it.
 */
public class AnnotatedField {

	private int access;

	private String name;

	private String desc;

	private String signature;

	private Object value;

	private final Map<String, Set<String>> metaAnnotations = new HashMap<String, Set<String>>();

	private Map<String, Map<String, Object>> decorators = new HashMap<String, Map<String, Object>>();

	public AnnotatedField(int access, String name, String desc, String signature, Object value) {
		this.access = access;
		this.name = name;
		this.desc = desc;
		this.signature = signature;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Map<String, Set<String>> getMetaAnnotations() {
		return this.metaAnnotations;
	}

	public Map<String, Map<String, Object>> getDecorators() {
		return this.decorators;
	}

	/**
	 * Null when the field carries no annotation of this type.
	 */
	public Map<String, Object> getDecorator(String annotationType) {
		return this.decorators.get(annotationType);
	}

	public void setDecorator(String annotationType, Map<String, Object> attributes) {
		this.decorators.put(annotationType, attributes);
	}
}
