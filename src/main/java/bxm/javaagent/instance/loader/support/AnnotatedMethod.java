/*
 * Records one method: its access flags, name, descriptor, generic signature and thrown types, plus
 * annotation data at two levels. Method annotations sit in decorators, mapping each annotation
 * type to its attribute map, with meta-annotation sets in metaAnnotations. Parameter annotations
 * sit in parameters, keyed by index. annotatedParameters indexes the other way, from annotation
 * type to the indices carrying it. The getters return the live maps, so whoever holds them fills
 * them in place. Equality and hashing cover every field, maps included.
 */
package bxm.javaagent.instance.loader.support;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 带注解的方法实现类
 *
 */
public class AnnotatedMethod {

	private int access;
	
	private String name;
	
	private String desc;

	private String signature;

	private String[] exceptions;
	
	/**
	 * Nothing in this class adds to this map; it is filled through the live map from
	 * getAnnotatedParameterMap.
	 */
	private final Map<String, List<Integer>> annotatedParameters = new HashMap<String, List<Integer>>();
	
	/**
	 * Maps a parameter index to its record; getParameter returns null for an index with no entry.
	 */
	private Map<Integer, AnnotatedParameter> parameters = new HashMap<Integer, AnnotatedParameter>(); 

	/**
	 * Maps an annotation type to the set of meta-annotation types found on it, filled through
	 * getMetaAnnotations.
	 */
	private final Map<String, Set<String>> metaAnnotations = new HashMap<String, Set<String>>();
	
	//注解类与注解类属性值映射
	private Map<String, Map<String, Object>> decorators = new HashMap<String, Map<String, Object>>();

	public AnnotatedMethod(int access, String name, String desc, String signature, String[] exceptions){

		this.access = access;
		this.name = name;
		this.desc  = desc;
		this.signature = signature;
		this.exceptions = exceptions;
	}

	public Map<Integer, AnnotatedParameter> getParameters(){
		return this.parameters;
	}

	public Map<String, Set<String>> getMetaAnnotations(){
		return this.metaAnnotations;
	}

	public Map<String, Map<String, Object>> getDecorators() {
		return decorators;
	}

	public boolean isDecorated(String annotationType){
		return this.decorators.containsKey(annotationType);
	}

	public Map<String, Object> getDecorator(String annotationType){
		return this.decorators.get(annotationType);
	}

	/**
	 * Replaces any attribute map already stored for the type instead of merging into it.
	 */
	public void setDecorator(String annotationType, Map<String, Object> attributes){
		this.decorators.put(annotationType, attributes);
	}

	/**
	 * Creates the attribute map for a type on first use, so attributes can be added one at a time,
	 * and a repeated name overwrites the earlier value. For example, calls for type A with names x
	 * and then y leave A mapped to {x, y}.
	 */
	public void addDecoratorAttribute(String annotationType, String name, Object value){

		if(!this.decorators.containsKey(annotationType)){
			this.decorators.put(annotationType, new HashMap<String, Object>());
		}
		this.decorators.get(annotationType).put(name, value);
	}

	/**
	 * Returns null both when the type is absent and when it lacks the attribute;
	 * hasDecoratorAttribute tells a stored null apart.
	 */
	public Object getDecoratorAttribute(String annotationType, String name){

		Object value = null;
		if(decorators.containsKey(annotationType)){
			value = decorators.get(annotationType).get(name);
		}
		return value;
	}

	public boolean hasDecoratorAttribute(String annotationType, String name){
		// The containsKey test runs first, so an absent type returns false instead of calling
		// containsKey on a null map.
		return this.decorators.containsKey(annotationType) && this.decorators.get(annotationType).containsKey(name);
	}

	public boolean hasParamter(Integer parameter){
		return this.parameters.containsKey(parameter);
	}

	public AnnotatedParameter getParameter(Integer parameter){
		return this.parameters.get(parameter);
	}

	public void setParameter(Integer parameter, AnnotatedParameter param){
		this.parameters.put(parameter, param);
	}
	
	public Map<String, List<Integer>> getAnnotatedParameterMap(){
		return this.annotatedParameters;
	}
	
	/**
	 * Copies the index list into a new array; an unrecorded type gives a zero-length array.
	 */
	public Integer[] getAnnotatedParameters(String annotationType) {
		
		List<Integer> params = this.annotatedParameters.get(annotationType);
		if(params != null){
			return params.toArray(new Integer[params.size()]);
		}
		return new Integer[0];
	}

	public boolean hasAnnotatedParameter(String annotationType) {
		return this.annotatedParameters.containsKey(annotationType);
	}
	
	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String[] getExceptions() {
		return exceptions;
	}

	public void setExceptions(String[] exceptions) {
		this.exceptions = exceptions;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + access;
		result = prime * result + ((annotatedParameters == null) ? 0 : annotatedParameters.hashCode());
		result = prime * result + ((decorators == null) ? 0 : decorators.hashCode());
		result = prime * result + ((desc == null) ? 0 : desc.hashCode());
		// Arrays.hashCode works on contents and gives 0 for a null array.
		result = prime * result + Arrays.hashCode(exceptions);
		result = prime * result + ((metaAnnotations == null) ? 0 : metaAnnotations.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
		result = prime * result + ((signature == null) ? 0 : signature.hashCode());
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
		AnnotatedMethod other = (AnnotatedMethod) obj;
		if (access != other.access)
			return false;
		if (annotatedParameters == null) {
			if (other.annotatedParameters != null)
				return false;
		} else if (!annotatedParameters.equals(other.annotatedParameters))
			return false;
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
		// Arrays.equals compares element by element, so distinct arrays holding the same names in
		// the same order match, and two nulls match.
		if (!Arrays.equals(exceptions, other.exceptions))
			return false;
		if (metaAnnotations == null) {
			if (other.metaAnnotations != null)
				return false;
		} else if (!metaAnnotations.equals(other.metaAnnotations))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		if (signature == null) {
			if (other.signature != null)
				return false;
		} else if (!signature.equals(other.signature))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append("AnnotatedMethod:");
		buffer.append(" access: ");
		buffer.append(this.access);
		buffer.append(" name: ");
		buffer.append(this.name);
		buffer.append(" desc: ");
		buffer.append(this.desc);
		buffer.append(" signature: ");
		buffer.append(this.signature);

		buffer.append(" { ");
		// The null check sits in the loop condition, so a method with no exceptions array prints
		// empty braces.
		for (int i = 0; this.exceptions != null && i < this.exceptions.length; i++) {

			buffer.append(" exceptions[" + i + "]: ");
			buffer.append(this.exceptions[i]);
		}
		buffer.append(" } ");

		buffer.append(" annotatedParameters: ");
		buffer.append(this.annotatedParameters);

		buffer.append(" parameters: ");
		buffer.append(this.parameters);

		buffer.append(" metaAnnotations: ");
		buffer.append(this.metaAnnotations);

		buffer.append(" decorators: ");
		buffer.append(this.decorators);

		buffer.append("]");
		return buffer.toString();
	}
}
