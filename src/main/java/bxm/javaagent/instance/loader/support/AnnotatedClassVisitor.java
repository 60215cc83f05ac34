/*
 * Collects annotation data for one class file during an ASM pass, then answers queries about it.
 * Each visited field, method and class-level annotation gets its own sub-visitor. That sub-visitor
 * shares the AnnotatedClass record, one of the two annotation-type-to-member maps, and a weak
 * reference to the class loader. visitEnd then drops this visitor's handle on the loader. The
 * query methods only read those shared structures, so their answers depend on ClassReader.accept
 * having run with this visitor first. Most lookups that miss return a fresh empty collection, but
 * several pass a null from Map.get straight through.
 */
package bxm.javaagent.instance.loader.support;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * 注解类访问者实现
 *
 */
public class AnnotatedClassVisitor extends ClassVisitor implements AnnotationMetadata{

	/**
	 * 注解方法映射（注解类型，方法列表）
	 * 
	 */
	private final Map<String, List<Method>> annotatedMethods = new HashMap<String, List<Method>>();
	
	/**
	 * 注解字段映射（注解类型，字段列表）
	 * 
	 */
	private final Map<String, List<String>> annotatedFields = new HashMap<String, List<String>>();
	
	/**
	 * 带注解的类
	 * 
	 */
	private final AnnotatedClass decoratedClass;
	
	/**
	 * A weak reference does not keep the loader reachable, so the loader can be collected while
	 * this metadata lives on. The same reference object is handed to every sub-visitor.
	 */
	private WeakReference<ClassLoader> classLoader;
	/**
	 * The resource feeds both the base visitor and the class record. The loader is wrapped at
	 * once, so no strong reference to it is kept here.
	 */
	public AnnotatedClassVisitor(URL resource, ClassLoader classLoader){
		super(resource);
		this.decoratedClass = new AnnotatedClass(resource);
		this.classLoader =  new WeakReference<ClassLoader>(classLoader);
	}
	@Override
	public FieldVisitor visitField(int access, final String fieldName, final String fieldDesc,
			final String fieldSignature, final Object fieldValue) {
		// A new field record is made per visited field and handed to its visitor with the shared
		// class record and annotatedFields. This class never adds to that map itself, so entries
		// can arrive only through such visitors.
		return new AnnotatedClassFieldVisitor(this.decoratedClass, 
				new AnnotatedField(access, fieldName, fieldDesc, fieldSignature, fieldValue), 
				this.annotatedFields, this.classLoader);
	}

	@Override
	public MethodVisitor visitMethod(int access, final String methodName, final String methodDesc,
			final String methodSignature, final String[] methodExceptions) {
		// Mirrors visitField: one method record per visited method, with annotatedMethods passed
		// along as the only route for its entries.
		return new AnnotatedClassMethodVisitor(this.decoratedClass, 
				new AnnotatedMethod(access, methodName, methodDesc, methodSignature, methodExceptions), 
				this.annotatedMethods, this.classLoader);
	}

	@Override
	public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
		// desc is a JVM descriptor, so for example Lcom/example/Foo; becomes the dotted name
		// com.example.Foo here. The visible flag is not passed on, so runtime-visible and
		// invisible annotations are handled alike.
		String className = Type.getType(desc).getClassName();
		return new AnnotatedClassAnnotationVisitor(this.decoratedClass, 
				null, null, null, className, null, null, null, null, null, null, 
				this.classLoader, false);
	}
	
	@Override
	public void visitEnd() {
		// Only this visitor's handle is cleared. Sub-visitors already created keep the
		// WeakReference they were given, and a visit after this point would hand them null.
		this.classLoader = null;
	}

	public Set<String> getAnnotationTypes() {
		// The key set comes straight from the class record's decorator map rather than from a copy
		// made here.
		return this.decoratedClass.getDecorators().keySet();
	}

	public boolean hasAnnotation(String annotationType) {
		return this.decoratedClass.isDecorated(annotationType);
	}

	public Set<String> getMetaAnnotationTypes(String annotationType) {
		// This goes through Map.get, so an annotation type with no recorded entry yields null
		// rather than an empty set.
		return this.decoratedClass.getMetaAnnotations().get(annotationType);
	}

	public boolean hasMetaAnnotation(String metaAnnotationType) {
		
		// Scans the meta-annotation sets of the class-level annotations and stops at the first set
		// holding the type; an empty map gives false.
		Collection<Set<String>> allMetaTypes = this.decoratedClass.getMetaAnnotations().values();
		for(Set<String> metaTypes : allMetaTypes){
			if(metaTypes.contains(metaAnnotationType)){
				return true;
			}
		}
		return false;
	}

	public boolean hasFieldMetaAnnotation(String metaAnnotationType) {
		
		// Walks every field of the class record and answers true as soon as any annotation on any
		// field carries the meta-annotation.
		String[] names = this.decoratedClass.getFields();
		for(String name : names){
			AnnotatedField field = this.decoratedClass.getField(name);
			Collection<Set<String>> metaTypes = field.getMetaAnnotations().values();
			for(Set<String> metaType : metaTypes){
				if(metaType.contains(metaAnnotationType)){
					return true;
				}
			}
		}
		return false;
	}

	public Set<String> getFieldMetaAnnotationTypes(String annotationType, String fieldName) {
		
		// An unknown field gives a new empty set. A known field without that annotation type gives
		// null from Map.get.
		AnnotatedField field = this.decoratedClass.getField(fieldName);
		if(field != null){
			return field.getMetaAnnotations().get(annotationType);
		}
		return new HashSet<String>();
	}

	public boolean hasMethodMetaAnnotation(String metaAnnotationType) {
		
		// Same scan as for fields, but over the class record's methods.
		Method[] methods = this.decoratedClass.getMethods();
		for(Method method : methods){
			AnnotatedMethod annotatedMethod = this.decoratedClass.getMethod(method);
			Collection<Set<String>> metaTypes = annotatedMethod.getMetaAnnotations().values();
			for(Set<String> metaType : metaTypes){
				if(metaType.contains(metaAnnotationType)){
					return true;
				}
			}
		}
		return false;
	}

	public Set<String> getMethodMetaAnnotationTypes(String annotationType, Method method) {
		
		// As with fields, an unknown method gives an empty set, while a known method lacking the
		// type gives null.
		AnnotatedMethod amethod = this.decoratedClass.getMethod(method);
		if(amethod != null){
			return amethod.getMetaAnnotations().get(annotationType);
		}
		return new HashSet<String>();
	}

	public Map<String, Object> getAnnotationAttributes(String annotationType) {
		// Passes the class record's lookup through with no empty-map fallback, unlike the field
		// and method attribute getters below.
		return this.decoratedClass.getDecorator(annotationType);
	}

	public AnnotatedClass getAnnotatedClass() {
		return this.decoratedClass;
	}

	public String[] getAnnotatedFields(String annotationType) {
		// Copies the list into a new array, so changing the result leaves annotatedFields
		// untouched; an unknown type gives a zero-length array.
		List<String> fields = this.annotatedFields.get(annotationType);
		if(fields != null){
			return fields.toArray(new String[fields.size()]);
		}
		return new String[0];
	}

	public boolean hasAnnotatedField(String annotationType) {
		// True whenever the map has the key, whatever its list holds.
		return this.annotatedFields.containsKey(annotationType);
	}

	public Map<String, Object> getAnnotatedFieldAttributes(String annotationType, String name) {
		
		Map<String, Object> attributes = null;
		// Both an unknown field and a field lacking the annotation fall back to a new empty map.
		// For example, asking a field annotated only with A for B returns an empty map, never
		// null.
		AnnotatedField field = this.decoratedClass.getField(name);
		if(field != null){
			attributes = field.getDecorator(annotationType);
			if(attributes != null){
				return attributes;
			}
		}
		return new HashMap<String, Object>();
	}

	public Set<String> getAnnotatedFieldAnnotationTypes(String fieldName){

		AnnotatedField field = this.decoratedClass.getField(fieldName);
		if(field != null){
			// Returns the key view of the field's decorator map, or a new empty set for an unknown
			// field.
			return field.getDecorators().keySet();
		}
		return new HashSet<String>();
	}

	public Method[] getAnnotatedMethods(String annotationType) {
		// Same copying as getAnnotatedFields, over annotatedMethods.
		List<Method> mds = this.annotatedMethods.get(annotationType);
		if(mds != null){
			return mds.toArray(new Method[mds.size()]);
		}
		return new Method[0];
	}

	public boolean hasAnnotatedMethod(String annotationType) {
		return this.annotatedMethods.containsKey(annotationType);
	}

	public Map<String, Object> getAnnotatedMethodAttributes(String annotationType, Method method) {
		
		Map<String, Object> attributes = null;
		// Resolves the record through the Method lookup; the next overload resolves it by name and
		// descriptor. Both fall back to an empty map the same way.
		AnnotatedMethod md = this.decoratedClass.getMethod(method);
		if(md != null){
			attributes = md.getDecorator(annotationType);
			if(attributes != null){
				return attributes;
			}
		}
		return new HashMap<String, Object>();
	}

	public Map<String, Object> getAnnotatedMethodAttributes(String annotationType, String name, String description) {
		
		Map<String, Object> attributes = null;
		AnnotatedMethod md = this.decoratedClass.getMethod(name, description);
		if(md != null){
			attributes = md.getDecorator(annotationType);
			if(attributes != null){
				return attributes;
			}
		}
		return new HashMap<String, Object>();
	}

	public Set<String> getAnnotatedMethodAnnotationTypes(Method method) {
		
		AnnotatedMethod md = this.decoratedClass.getMethod(method);
		if(md != null){
			return md.getDecorators().keySet();
		}
		return new HashSet<String>();
	}

	public Set<String> getAnnotatedMethodAnnotationTypes(String name, String description){

		AnnotatedMethod md = this.decoratedClass.getMethod(name, description);
		if(md != null){
			return md.getDecorators().keySet();
		}
		return new HashSet<String>();
	}

	public Map<String, Object> getAnnotatedMethodParameterAttributes(String annotationType, Method method,
			Integer parameter) {
		
		// Returns an empty map when either the method or the parameter index is unknown. A known
		// parameter without this annotation type returns getDecorator's null.
		AnnotatedMethod annotatedMethod = this.decoratedClass.getMethod(method);
		if(annotatedMethod == null){
			return new HashMap<String, Object>();
		}
		AnnotatedParameter param = annotatedMethod.getParameter(parameter);
		if(param == null){
			return new HashMap<String, Object>();
		}
		return param.getDecorator(annotationType);
	}
	
	public Integer[] getAnnotatedMethodParameters(String annotationType, Method method){
		
		// An unknown method gives a zero-length array. Otherwise, a type recorded on parameters 0
		// and 2, for example, gives {0, 2}.
		AnnotatedMethod annotatedMethod = this.decoratedClass.getMethod(method);
		if(annotatedMethod == null){
			return new Integer[0];
		}
		return annotatedMethod.getAnnotatedParameters(annotationType);
	}
	
	public boolean hasAnnotatedMethodParameter(String annotationType) {
		
		// Tests the key set of each method's type-to-indices map; the first method holding the
		// type ends the scan.
		Method[] methods = this.decoratedClass.getMethods();
		for(Method method : methods){
			AnnotatedMethod annotatedMethod = this.decoratedClass.getMethod(method);
			if(annotatedMethod.getAnnotatedParameterMap().containsKey(annotationType)){
				return true;
			}
		}
		return false;
	}
	
	public Method[] getMethodsWithAnnotatedMethodParameter(String annotationType) {
		
		// Gathers, in the order getMethods returns them, every method whose parameter map has the
		// type; no match gives an empty array.
		List<Method> mds = new ArrayList<Method>();
		Method[] methods = this.decoratedClass.getMethods();
		for(Method method : methods){
			AnnotatedMethod annotatedMethod = this.decoratedClass.getMethod(method);
			if(annotatedMethod.getAnnotatedParameterMap().containsKey(annotationType)){
				mds.add(method);
			}
		}
		return mds.toArray(new Method[mds.size()]);
	}
	
	public boolean hasMethodParameterMetaAnnotation(String metaAnnotationType){
		
		// Runs three nested loops, over methods, their parameters by index, then each parameter's
		// meta-annotation sets, and returns true on the first hit.
		Method[] methods = this.decoratedClass.getMethods();
		for(Method method : methods){
			AnnotatedMethod annotatedMethod = this.decoratedClass.getMethod(method);
			Map<Integer, AnnotatedParameter> params = annotatedMethod.getParameters();
			for(Map.Entry<Integer, AnnotatedParameter> param : params.entrySet()){
				
				AnnotatedParameter annotatedParameter = param.getValue();
				Collection<Set<String>> metaTypes = annotatedParameter.getMetaAnnotations().values();
				for(Set<String> metaType : metaTypes){
					if(metaType.contains(metaAnnotationType)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * After this, method and field lookups through annotatedMethods and annotatedFields return
	 * empty results and the class record is emptied.
	 */
	public void clear(){
		this.annotatedMethods.clear();
		this.annotatedFields.clear();
		this.decoratedClass.clear();
	}
}
