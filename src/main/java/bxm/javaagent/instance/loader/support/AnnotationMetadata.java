package bxm.javaagent.instance.loader.support;

import java.util.Map;
import java.util.Set;

import org.objectweb.asm.commons.Method;

/**
 * 注解类元数据接口类
 *
 */
public interface AnnotationMetadata extends ClassMetadata {

	/**
	 * 获取带注解的类
	 * @return
	 */
	AnnotatedClass getAnnotatedClass();
	
	/**
	 * 获取类注解列表
	 * @return
	 */
	Set<String> getAnnotationTypes();

	/**
	 * 判断是否有类注解
	 * @param annotationType
	 * @return
	 */
	boolean hasAnnotation(String annotationType);

	/**
	 * 获取类元注解列表
	 * @param metaAnnotationType
	 * @return
	 */
	Set<String> getMetaAnnotationTypes(String metaAnnotationType);

	/**
	 * 判断是否有类元注解
	 * @param metaAnnotationType
	 * @return
	 */
	boolean hasMetaAnnotation(String metaAnnotationType);

	/**
	 * 获取类注解属性
	 * @param annotationType
	 * @return
	 */
	Map<String, Object> getAnnotationAttributes(String annotationType);

	/**
	 * 获取带注解的字段列表
	 * @param annotationType
	 * @return
	 */
	String[] getAnnotatedFields(String annotationType);

	/**
	 * 获取字段注解列表
	 * @param fieldName
	 * @return
	 */
	Set<String> getAnnotatedFieldAnnotationTypes(String fieldName);

	/**
	 * 判断是否有带注解的字段
	 * @param annotationType
	 * @return
	 */
	boolean hasAnnotatedField(String annotationType);

	/**
	 * 获取字段元注解列表
	 * @param annotationType
	 * @param fieldName
	 * @return
	 */
	Set<String> getFieldMetaAnnotationTypes(String annotationType, String fieldName);

	/**
	 * 获取字段注解属性
	 * @param annotationType
	 * @param fieldName
	 * @return
	 */
	Map<String, Object> getAnnotatedFieldAttributes(String annotationType, String fieldName);

	/**
	 * 判断是否有带注解的方法
	 * @param annotationType
	 * @return
	 */
	boolean hasAnnotatedMethod(String annotationType);

	/**
	 * 获取方法元注解列表
	 * @param annotationType
	 * @param method
	 * @return
	 */
	Set<String> getMethodMetaAnnotationTypes(String annotationType, Method method);

	/**
	 * 获取带注解的方法列表 
	 * @param annotationType
	 * @return
	 */
	Method[] getAnnotatedMethods(String annotationType);

	/**
	 * 获取方法注解列表
	 * @param method
	 * @return
	 */
	Set<String> getAnnotatedMethodAnnotationTypes(Method method);

	/**
	 * 获取方法注解列表
	 * @param methodName
	 * @param methoDesc
	 * @return
	 */
	Set<String> getAnnotatedMethodAnnotationTypes(String methodName, String methoDesc);

	/**
	 * 获取方法注解属性 
	 * @param annotationType
	 * @param method
	 * @return
	 */
	Map<String, Object> getAnnotatedMethodAttributes(String annotationType, Method method);

	/**
	 * 获取方法注解属性
	 * @param annotationType
	 * @param methodName
	 * @param methodDesc
	 * @return
	 */
	Map<String, Object> getAnnotatedMethodAttributes(String annotationType, String methodName, String methodDesc);

	/**
	 * 获取带注解参数的索引号
	 * @param annotationType
	 * @param method
	 * @return
	 */
	Integer[] getAnnotatedMethodParameters(String annotationType, Method method);
	
	/**
	 * 判断是否有带注解的方法参数
	 * @param annotationType
	 * @return
	 */
	boolean hasAnnotatedMethodParameter(String annotationType);
	
	/**
	 * 获取带注解参数的方法列表
	 * @param annotationType
	 * @return
	 */
	Method[] getMethodsWithAnnotatedMethodParameter(String annotationType);
	
	/**
	 * 获取方法参数注解属性
	 * @param annotationType
	 * @param method
	 * @param parameter
	 * @return
	 */
	Map<String, Object> getAnnotatedMethodParameterAttributes(String annotationType, Method method, Integer parameter);

	/**
	 * 判断是否有字段元注解
	 * @param metaAnnotationType
	 * @return
	 */
	boolean hasFieldMetaAnnotation(String metaAnnotationType);

	/**
	 * 判断是否有方法元注解
	 * @param metaAnnotationType
	 * @return
	 */
	boolean hasMethodMetaAnnotation(String metaAnnotationType);

	/**
	 * 判断方法参数是否有元注解
	 * @param metaAnnotationType
	 * @return
	 */
	boolean hasMethodParameterMetaAnnotation(String metaAnnotationType);
	
}
