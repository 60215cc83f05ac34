/*
 * Collects the values of one annotation, or of one array or nested annotation inside it, while ASM
 * reads a class file, and files the result under the class, field, method or parameter it belongs
 * to. Each nested annotation or array gets a child visitor that writes its finished map or list
 * into this visitor's collections when its own visitEnd runs, so the value tree is built
 * bottom-up. Class literals and enum constants become live Class and enum objects, looked up
 * through the parent of the supplied loader first and the loader second. When an annotation ends,
 * attributes left out in the source are filled from the annotation type's defaults, its
 * meta-annotations are recorded and the owner's index maps are updated.
 */
package bxm.javaagent.instance.loader.support;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;

public class AnnotatedClassAnnotationVisitor implements AnnotationVisitor
{
  /**
   * Key under which the finished values go into the parent map; null only for an annotation on the
   * class itself. When the field visitor creates this visitor, it is the annotation type name.
   */
  private final String attributeName;

  /**
   * Filled only when isArray is false: visited values in class-file order, then any defaults.
   */
  private Map<String, Object> attributesMap = new LinkedHashMap<String, Object>();

  /**
   * Filled only when isArray is true, in the element order of the class file.
   */
  private List<Object> attributesList = new LinkedList<Object>();

  /**
   * Collection of the enclosing visitor that receives this visitor's result; null for annotations
   * on the class or a member.
   */
  private final Map<String, Object> parentMap;

  /**
   * Set only for a nested annotation that is an element of an array value.
   */
  private final List<Object> parentList;

  private final AnnotatedField field;

  private final Map<String, List<String>> annotatedFields;

  private final AnnotatedMethod method;

  private final Map<String, List<org.objectweb.asm.commons.Method>> annotatedMethods;

  private final AnnotatedParameter parameter;

  /**
   * Annotation type name → parameter indices that carry it.
   */
  private final Map<String, List<Integer>> annotatedParameters;

  private final AnnotatedClass decoratedClass;

  /**
   * True for a visitor of an array value; its values go into attributesList instead of
   * attributesMap.
   */
  private final boolean isArray;

  /**
   * Null for array visitors, which makes visitEnd skip default filling, meta-annotations and
   * indexing.
   */
  private final String annotationClassName;

  /**
   * Cleared at the end of visitEnd, so no visit call may follow visitEnd.
   */
  private WeakReference<ClassLoader> classLoader;

  public AnnotatedClassAnnotationVisitor(AnnotatedClass decoratedClass, String attributeName,
      Map<String, Object> parentAttributes, List<Object> parentList, String annotationClassName, AnnotatedField field,
      Map<String, List<String>> annotatedFields, AnnotatedMethod method,
      Map<String, List<org.objectweb.asm.commons.Method>> annotatedMethods, AnnotatedParameter parameter,
      Map<String, List<Integer>> annotatedParameters, WeakReference<ClassLoader> classLoader, boolean isArray)
  {
    this.attributeName = attributeName;
    this.parentMap = parentAttributes;
    this.parentList = parentList;
    this.field = field;
    this.annotatedFields = annotatedFields;
    this.method = method;
    this.annotatedMethods = annotatedMethods;
    this.parameter = parameter;
    this.annotatedParameters = annotatedParameters;
    this.decoratedClass = decoratedClass;
    this.isArray = isArray;
    this.annotationClassName = annotationClassName;
    this.classLoader = classLoader;
  }

  @Override
  public void visit(String name, Object value)
  {
    // A class literal arrives as an ASM Type and is replaced by the loaded Class; if neither
    // loader finds it, the Type itself is stored after the stack trace is printed.
    if( value instanceof Type )
    {
      try
      {
        value = classLoader.get().getParent().loadClass(((Type)value).getClassName());
      }
      catch (ClassNotFoundException th)
      {
        try
        {
          value = classLoader.get().loadClass(((Type)value).getClassName());
        }
        catch (ClassNotFoundException ce)
        {
          ce.printStackTrace();
        }
      }
    }
    if( isArray )
    {
      attributesList.add(value);
    }
    else
    {
      attributesMap.put(name, value);
    }
  }

  @Override
  public void visitEnum(String name, String desc, String value)
  {
    // Enum constants are public static fields of their enum class, so the constant is read by name
    // from that field; a failure here is printed and the value left out.
    Type enumType = Type.getType(desc);
    try
    {
      Class<?> enumClass = null;
      try
      {
        enumClass = classLoader.get().getParent().loadClass(enumType.getClassName());
      }
      catch (ClassNotFoundException ce)
      {}
      if( enumClass == null )
      {
        try
        {
          enumClass = classLoader.get().loadClass(enumType.getClassName());
        }
        catch (ClassNotFoundException ce)
        {
          // An enum class that neither loader can find leaves the attribute out without printing
          // anything.
          return;
        }
      }
      Field field = enumClass.getDeclaredField(value);
      field.setAccessible(true);
      Object enumValue = field.get(null);
      if( !isArray )
      {
        attributesMap.put(name, enumValue);
      }
      else
      {
        attributesList.add(enumValue);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public AnnotationVisitor visitAnnotation(String name, String desc)
  {
    AnnotationVisitor result = null;
    String classname = Type.getType(desc).getClassName();
    // Outside an array, the child writes its map into attributesMap under the member name. Inside
    // an array, the child also gets this visitor's list and appends its map there; the copy it
    // puts into attributesMap is never passed upward, since an array visitor only hands on its
    // list. Children get no field, method or parameter, so nested values are not indexed.
    if( !isArray )
    {
      result = new AnnotatedClassAnnotationVisitor(decoratedClass, name, attributesMap, null, classname, null, null,
          null, null, null, null, classLoader, false);
    }
    else
    {
      result = new AnnotatedClassAnnotationVisitor(decoratedClass, attributeName, attributesMap, attributesList,
          classname, null, null, null, null, null, null, classLoader, false);
    }
    return result;
  }

  @Override
  public AnnotationVisitor visitArray(String name)
  {
    // The array visitor gets no annotation type, field, method or parameter, so its list only
    // reaches this visitor's attributesMap.
    return new AnnotatedClassAnnotationVisitor(decoratedClass, name, attributesMap, null, null, null,
        null, null, null, null, null, classLoader, true);
  }

  @Override
  public void visitEnd()
  {
    // Runs only for an annotation; array visitors skip straight to handing their list to the
    // parent.
    if( annotationClassName != null )
    {
      try
      {
        Class<?> annotationClass = null;
        try
        {
          // If the loader itself then throws ClassNotFoundException, defaults and meta-annotations
          // are skipped, but the index updates after this try still run.
          annotationClass = classLoader.get().getParent().loadClass(annotationClassName);
        }
        catch (ClassNotFoundException ce)
        {}
        if( annotationClass == null )
        {
          annotationClass = classLoader.get().loadClass(annotationClassName);
        }
        // getMethods also returns methods from Annotation and Object; those have no default value,
        // so only attributes that declare a default get past the next check.
        java.lang.reflect.Method[] annotationAttributes = annotationClass.getMethods();
        for (java.lang.reflect.Method attribute : annotationAttributes)
        {
          String name = attribute.getName();
          Object defaultValue = attribute.getDefaultValue();
          if( defaultValue != null )
          {
            // A value visited from the class file wins; defaults only fill names not seen.
            // Example: an attribute int[] codes() default {1, 2} left out in the source has an
            // array return type with a non-annotation component, so toList stores [1, 2].
            if( !attributesMap.containsKey(name) )
            {
              if( !attribute.getReturnType().isArray() )
              {
                if( attribute.getReturnType().isAnnotation() )
                {
                  Map<String, Object> annotationAttrs = new LinkedHashMap<String, Object>();
                  generateAnnotationDefaultValues((Annotation)defaultValue, annotationAttrs);
                  attributesMap.put(name, annotationAttrs);
                }
                else if( defaultValue.getClass().isArray() )
                {
                  attributesMap.put(name, Arrays.asList((Object[])defaultValue));
                }
                else
                {
                  attributesMap.put(name, defaultValue);
                }
              }
              else if( attribute.getReturnType().getComponentType().isAnnotation() )
              {
                // Each default annotation in the array becomes its own attribute map, built
                // recursively.
                Annotation[] annotationValues = (Annotation[])defaultValue;
                List<Map<String, Object>> annotationValueList = new LinkedList<Map<String, Object>>();

                for (Annotation attrAnnotation : annotationValues)
                {
                  Map<String, Object> annotationAttrs = new LinkedHashMap<String, Object>();
                  annotationValueList.add(annotationAttrs);
                  generateAnnotationDefaultValues(attrAnnotation, annotationAttrs);
                }
                attributesMap.put(name, annotationValueList);
              }
              else if( defaultValue.getClass().isArray() )
              {
                attributesMap.put(name, toList(defaultValue));
              }
              else
              {
                attributesMap.put(name, defaultValue);
              }
            }
          }
        }
        // getAnnotations returns only the runtime-visible annotations on the annotation type; they
        // are stored by type name.
        Annotation[] metaAnnotations = annotationClass.getAnnotations();
        Set<String> metaTypes = new HashSet<String>();
        for (Annotation metaAnnotation : metaAnnotations)
        {
          metaTypes.add(metaAnnotation.annotationType().getName());
        }
        if( field != null )
        {
          field.getMetaAnnotations().put(annotationClassName, metaTypes);
        }
        // A parameter visitor also carries its method, so the parameter check keeps parameter
        // meta-annotations off the method.
        if( method != null && parameter == null )
        {
          method.getMetaAnnotations().put(annotationClassName, metaTypes);
        }
        if( parameter != null )
        {
          parameter.getMetaAnnotations().put(annotationClassName, metaTypes);
        }
        // Only a class-level annotation has no attribute name. A nested annotation is a value
        // inside another annotation, not an annotation of the class.
        if( attributeName == null )
        {
          decoratedClass.getMetaAnnotations().put(annotationClassName, metaTypes);
        }
      }
      catch (ClassNotFoundException th)
      {
        th.printStackTrace();
      }
      // Each index appends the owner once per finished annotation, without a duplicate check.
      if( annotatedFields != null && field != null )
      {
        if( annotatedFields.containsKey(annotationClassName) )
        {
          annotatedFields.get(annotationClassName).add(field.getName());
        }
        else
        {
          List<String> fds = new LinkedList<String>();
          fds.add(field.getName());
          annotatedFields.put(annotationClassName, fds);
        }
      }
      if( annotatedMethods != null && method != null )
      {
        // Methods are indexed by name plus descriptor, the same key AnnotatedClass uses.
        org.objectweb.asm.commons.Method target = new org.objectweb.asm.commons.Method(method.getName(),
            method.getDesc());
        if( annotatedMethods.containsKey(annotationClassName) )
        {
          annotatedMethods.get(annotationClassName).add(target);
        }
        else
        {
          List<org.objectweb.asm.commons.Method> mds = new LinkedList<org.objectweb.asm.commons.Method>();
          mds.add(target);
          annotatedMethods.put(annotationClassName, mds);
        }
      }
      if( annotatedParameters != null && parameter != null )
      {
        if( annotatedParameters.containsKey(annotationClassName) )
        {
          annotatedParameters.get(annotationClassName).add(parameter.getParameter());
        }
        else
        {
          List<Integer> params = new LinkedList<Integer>();
          params.add(parameter.getParameter());
          annotatedParameters.put(annotationClassName, params);
        }
      }
    }
    if( attributeName != null )
    {
      if( parentMap != null )
      {
        if( !isArray )
        {
          // An empty map or list is stored as null, so a nested annotation with no attributes and
          // no defaults appears as name → null.
          parentMap.put(attributeName, attributesMap.size() > 0 ? attributesMap : null);
        }
        else
        {
          parentMap.put(attributeName, attributesList.size() > 0 ? attributesList : null);
        }
      }
      if( parentList != null )
      {
        if( !isArray )
        {
          parentList.add(attributesMap.size() > 0 ? attributesMap : null);
        }
        else
        {
          parentList.add(attributesList.size() > 0 ? attributesList : null);
        }
      }
      if( field != null )
      {
        AnnotatedField annotatedField = null;
        // A field the class already holds is reused so its earlier decorators stay; otherwise the
        // field passed in becomes the class's record.
        if( decoratedClass.hasField(field.getName()) )
        {
          annotatedField = decoratedClass.getField(field.getName());
        }
        else
        {
          annotatedField = field;
        }
        annotatedField.setDecorator(attributeName, attributesMap);
        decoratedClass.setField(field.getName(), annotatedField);
      }
      if( method != null && parameter == null )
      {
        org.objectweb.asm.commons.Method target = new org.objectweb.asm.commons.Method(method.getName(),
            method.getDesc());
        AnnotatedMethod annotatedMethod = null;
        if( decoratedClass.hasMethod(target) )
        {
          annotatedMethod = decoratedClass.getMethod(target);
        }
        else
        {
          annotatedMethod = method;
        }
        annotatedMethod.setDecorator(attributeName, attributesMap);
        decoratedClass.setMethod(target, annotatedMethod);
      }
      if( parameter != null && method != null )
      {
        org.objectweb.asm.commons.Method target = new org.objectweb.asm.commons.Method(method.getName(),
            method.getDesc());
        // A parameter annotation alone is enough to make its method appear in the class's method
        // map.
        if( !decoratedClass.hasMethod(target) )
        {
          decoratedClass.setMethod(target, method);
        }
        AnnotatedParameter annotatedParameter = null;
        // A parameter record already on the method is reused, so several annotations on one
        // parameter accumulate on one object.
        if( method.hasParamter(parameter.getParameter()) )
        {
          annotatedParameter = method.getParameter(parameter.getParameter());
        }
        else
        {
          annotatedParameter = parameter;
        }
        annotatedParameter.setDecorator(attributeName, attributesMap);
        method.setParameter(annotatedParameter.getParameter(), annotatedParameter);
      }
    }
    else
    {
      // Class-level annotation, stored under its type name; a second annotation of the same type
      // replaces the first map.
      decoratedClass.setDecorator(annotationClassName, attributesMap);
    }
    // Only this visitor's field is cleared; the WeakReference object, shared with the other
    // visitors, stays intact.
    classLoader = null;
  }

  /**
   * Turns an annotation instance into an attribute map by invoking each declared attribute method,
   * recursing into annotation and annotation-array values with the same rules as visitEnd. Keys
   * already present are kept; an attribute whose call throws is skipped after its trace is
   * printed.
   */
  private void generateAnnotationDefaultValues(Annotation annotation, Map<String, Object> attributes)
  {
    java.lang.reflect.Method[] annotationAttributes = annotation.annotationType().getDeclaredMethods();
    for (java.lang.reflect.Method attribute : annotationAttributes)
    {
      String name = attribute.getName();
      Object value = null;
      try
      {
        value = attribute.invoke(annotation, (Object[])null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      if( value != null )
      {
        if( !attributes.containsKey(name) )
        {
          if( !attribute.getReturnType().isArray() )
          {
            if( attribute.getReturnType().isAnnotation() )
            {
              Map<String, Object> attrAttributes = new LinkedHashMap<String, Object>();
              attributes.put(name, attrAttributes);
              generateAnnotationDefaultValues((Annotation)value, attrAttributes);
            }
            else if( value.getClass().isArray() )
            {
              attributes.put(name, Arrays.asList((Object[])value));
            }
            else
            {
              attributes.put(name, value);
            }
          }
          else if( attribute.getReturnType().getComponentType().isAnnotation() )
          {
            Annotation[] attrAnnotations = (Annotation[])value;
            List<Map<String, Object>> attrAnnotationValues = new LinkedList<Map<String, Object>>();
            for (Annotation attrAnnotation : attrAnnotations)
            {
              Map<String, Object> attrAttributes = new LinkedHashMap<String, Object>();
              attrAnnotationValues.add(attrAttributes);
              generateAnnotationDefaultValues(attrAnnotation, attrAttributes);
            }
            attributes.put(name, attrAnnotationValues);
          }
          else if( value.getClass().isArray() )
          {
            attributes.put(name, toList(value));
          }
          else
          {
            attributes.put(name, value);
          }
        }
      }
    }
  }

  /**
   * Copies an array of any component type, primitive ones included, into a List.
   */
  private static List<Object> toList(Object array)
  {
    List<Object> list = new LinkedList<Object>();
    for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++)
    {
      list.add(java.lang.reflect.Array.get(array, i));
    }
    return list;
  }
}
