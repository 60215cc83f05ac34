/*
 * Records the annotations found on one method parameter: its index, a descriptor string, each
 * annotation type's attribute map, and the meta-annotation types of each annotation. The maps are
 * returned live and filled in place by whoever holds the record. Equality and hashing are computed
 * over all four fields.
 */
package bxm.javaagent.instance.loader.support;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 带注解的参数实现类
 *
 */
public class AnnotatedParameter {

	/**
	 * The parameter's position within its method. It takes part in equals and hashCode, so
	 * parameters with identical annotations at different positions are unequal.
	 */
	private int parameter;
	
	private String desc;
	
	private final Map<String, Set<String>> metaAnnotations = new HashMap<String, Set<String>>();
	
	//注解类与注解类属性值映射
	private Map<String, Map<String, Object>> decorators = new HashMap<String, Map<String, Object>>();
	
	public AnnotatedParameter(int parameter, String desc){
		this.parameter = parameter;
		this.desc = desc;
	}

	public int getParameter() {
		return parameter;
	}

	public void setParameter(int parameter) {
		this.parameter = parameter;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isDecorated(String annotationType){
		return this.decorators.containsKey(annotationType);
	}

	public Map<String, Object> getDecorator(String annotationType){
		// Returns null when the parameter lacks the type.
		// AnnotatedClassVisitor.getAnnotatedMethodParameterAttributes hands that null straight to
		// its callers.
		return this.decorators.get(annotationType);
	}

	public Map<String, Map<String, Object>> getDecorators() {
		return this.decorators;
	}
	
	/**
	 * Replaces any attribute map already stored for the type.
	 */
	public void setDecorator(String annotationType, Map<String, Object> attributes){
		this.decorators.put(annotationType, attributes);
	}

	public Map<String, Set<String>> getMetaAnnotations(){
		return this.metaAnnotations;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((decorators == null) ? 0 : decorators.hashCode());
		result = prime * result + ((desc == null) ? 0 : desc.hashCode());
		result = prime * result + ((metaAnnotations == null) ? 0 : metaAnnotations.hashCode());
		result = prime * result + parameter;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AnnotatedParameter other = (AnnotatedParameter) obj;
		if (decorators == null) {
			if (other.decorators != null)
				return false;
		} else if (!decorators.equals(other.decorators))
			return false;
		if (desc == null) {
			if (other.desc != null)
				return false;
		} else if (!desc.equals(other.desc))
			return false;
		if (metaAnnotations == null) {
			if (other.metaAnnotations != null)
				return false;
		} else if (!metaAnnotations.equals(other.metaAnnotations))
			return false;
		if (parameter != other.parameter)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append("AnnotatedParameter:");
		buffer.append(" parameter: ");
		buffer.append(this.parameter);
		buffer.append(" desc: ");
		buffer.append(this.desc);
		buffer.append(" metaAnnotations: ");
		buffer.append(this.metaAnnotations);
		buffer.append(" decorators: ");
		buffer.append(this.decorators);
		buffer.append("]");
		return buffer.toString();
	}
	
}
