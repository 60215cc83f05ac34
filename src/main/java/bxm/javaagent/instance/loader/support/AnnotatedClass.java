/*
 * Holds what an annotation scan recorded for one class: the class's own annotations as attribute
 * maps keyed by annotation type name, the meta-annotation names of each, and per-field and
 * per-method records keyed by field name and by ASM name plus descriptor. The annotation visitors
 * in this package fill it while a class file is read, and reuse a member record already stored
 * here when another annotation on that member is visited. Getters hand out the live maps, so a
 * caller that modifies them changes this object.
 */
package bxm.javaagent.instance.loader.support;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

public class AnnotatedClass
{
  /**
   * May stay null when the URL or no-argument constructor is used; equals and hashCode handle that
   * case.
   */
  private String className;

  /**
   * Annotation type name → (attribute name → value). A value may be a Class, an enum constant, a
   * List for arrays or a nested Map for a nested annotation.
   */
  private Map<String, Map<String, Object>> decorators = new HashMap<String, Map<String, Object>>();

  /**
   * Annotation type name → names of the annotations present on that annotation type.
   */
  private final Map<String, Set<String>> metaAnnotations = new HashMap<String, Set<String>>();

  /**
   * Keyed by ASM Method, whose equality is name plus descriptor, so overloads get separate entries
   * and the reflective, string and Type lookups below all resolve to the same key.
   */
  private Map<org.objectweb.asm.commons.Method, AnnotatedMethod> methods = new HashMap<org.objectweb.asm.commons.Method, AnnotatedMethod>();

  private Map<String, AnnotatedField> fields = new HashMap<String, AnnotatedField>();

  /**
   * Not part of equals, hashCode or toString, and clear() leaves it in place.
   */
  private URL resource;
  
  public AnnotatedClass()
  {
    super();
  }

  public AnnotatedClass(URL resource)
  {
    super();
    this.resource = resource;
  }

  public AnnotatedClass(String className)
  {
    super();
    this.className = className;
  }

  public URL getResource()
  {
    return resource;
  }

  public void setResource(URL resource)
  {
    this.resource = resource;
  }

  public Map<String, Map<String, Object>> getDecorators()
  {
    return decorators;
  }

  public boolean isDecorated(String type)
  {
    return decorators.containsKey(type);
  }

  public Map<String, Object> getDecorator(String type)
  {
    return decorators.get(type);
  }

  /**
   * Replaces any earlier map for the type; the map is stored as given, so later edits to it show
   * here.
   */
  public void setDecorator(String type, Map<String, Object> attributes)
  {
    decorators.put(type, attributes);
  }

  /**
   * Creates the attribute map on first use, so after this call isDecorated(type) is true even for
   * a type never set before.
   */
  public void addDecoratorAttribute(String type, String name, Object value)
  {
    if( !decorators.containsKey(type) )
    {
      decorators.put(type, new HashMap<String, Object>());
    }
    decorators.get(type).put(name, value);
  }

  /**
   * Returns null when the type is absent, when the attribute is missing and when it holds null;
   * hasDecoratorAttribute tells these cases apart.
   */
  public Object getDecoratorAttribute(String type, String name)
  {
    Object value = null;
    if( decorators.containsKey(type) )
    {
      value = decorators.get(type).get(name);
    }
    return value;
  }

  public boolean hasDecoratorAttribute(String type, String name)
  {
    return decorators.containsKey(type) && decorators.get(type).containsKey(name);
  }

  public Map<String, Set<String>> getMetaAnnotations()
  {
    return metaAnnotations;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  public String getClassName()
  {
    return className;
  }

  /**
   * Returns a snapshot array of field names in HashMap order, which is unspecified; later setField
   * calls do not change it.
   */
  public String[] getFields()
  {
    return fields.keySet().toArray(new String[fields.size()]);
  }

  public boolean hasField(String name)
  {
    return fields.containsKey(name);
  }

  public AnnotatedField getField(String name)
  {
    return fields.get(name);
  }

  public void setField(String name, AnnotatedField annotatedField)
  {
    this.fields.put(name, annotatedField);
  }

  public org.objectweb.asm.commons.Method[] getMethods()
  {
    return methods.keySet().toArray(new org.objectweb.asm.commons.Method[methods.size()]);
  }

  public boolean hasMethod(org.objectweb.asm.commons.Method method)
  {
    return methods.containsKey(method);
  }

  /**
   * desc is a JVM method descriptor: name "run" with "(Ljava/lang/String;)V" matches void
   * run(String).
   */
  public boolean hasMethod(String name, String desc)
  {
    return methods.containsKey(new org.objectweb.asm.commons.Method(name, desc));
  }

  public boolean hasMethod(String name, Type[] argTypes, Type returnType)
  {
    return methods.containsKey(new org.objectweb.asm.commons.Method(name, returnType, argTypes));
  }

  /**
   * Builds the descriptor from the reflective signature, so a java.lang.reflect.Method for void
   * run(String) looks up the key ("run", "(Ljava/lang/String;)V"), the same form read from a class
   * file.
   */
  public boolean hasMethod(java.lang.reflect.Method method)
  {
    String desc = Type.getMethodDescriptor(method);
    return methods.containsKey(new org.objectweb.asm.commons.Method(method.getName(), desc));
  }

  public AnnotatedMethod getMethod(org.objectweb.asm.commons.Method method)
  {
    return methods.get(method);
  }

  public AnnotatedMethod getMethod(String name, String desc)
  {
    return methods.get(new org.objectweb.asm.commons.Method(name, desc));
  }

  public AnnotatedMethod getMethod(String name, Type[] argTypes, Type returnType)
  {
    return methods.get(new org.objectweb.asm.commons.Method(name, returnType, argTypes));
  }

  public AnnotatedMethod getMethod(java.lang.reflect.Method method)
  {
    String desc = Type.getMethodDescriptor(method);
    return methods.get(new org.objectweb.asm.commons.Method(method.getName(), desc));
  }

  public void setMethod(org.objectweb.asm.commons.Method method, AnnotatedMethod annotatedMethod)
  {
    this.methods.put(method, annotatedMethod);
  }

  public void setMethod(String name, String desc, AnnotatedMethod annotatedMethod)
  {
    this.methods.put(new org.objectweb.asm.commons.Method(name, desc), annotatedMethod);
  }

  /**
   * Empties the four maps but keeps className and resource.
   */
  public void clear()
  {
    decorators.clear();
    methods.clear();
    fields.clear();
    metaAnnotations.clear();
  }

  /**
   * The hash changes whenever any of the maps is modified, so an instance kept in a hash-based
   * collection must not be modified while there.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((className == null) ? 0 : className.hashCode());
    result = prime * result + ((decorators == null) ? 0 : decorators.hashCode());
    result = prime * result + ((fields == null) ? 0 : fields.hashCode());
    result = prime * result + ((metaAnnotations == null) ? 0 : metaAnnotations.hashCode());
    result = prime * result + ((methods == null) ? 0 : methods.hashCode());
    return result;
  }

  /**
   * Compares the same five members hashCode uses; resource is ignored, so two records loaded from
   * different URLs with equal content are equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    AnnotatedClass other = (AnnotatedClass)obj;
    if( className == null )
    {
      if( other.className != null )
        return false;
    }
    else if( !className.equals(other.className) )
      return false;
    if( decorators == null )
    {
      if( other.decorators != null )
        return false;
    }
    else if( !decorators.equals(other.decorators) )
      return false;
    if( fields == null )
    {
      if( other.fields != null )
        return false;
    }
    else if( !fields.equals(other.fields) )
      return false;
    if( metaAnnotations == null )
    {
      if( other.metaAnnotations != null )
        return false;
    }
    else if( !metaAnnotations.equals(other.metaAnnotations) )
      return false;
    if( methods == null )
    {
      if( other.methods != null )
        return false;
    }
    else if( !methods.equals(other.methods) )
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[AnnotatedClass:");
    buffer.append(" className: ");
    buffer.append(this.className);
    buffer.append(" decorators: ");
    buffer.append(this.decorators);
    buffer.append(" metaAnnotations: ");
    buffer.append(this.metaAnnotations);
    buffer.append(" methods: ");
    buffer.append(this.methods);
    buffer.append(" fields: ");
    buffer.append(this.fields);
    buffer.append("]");
    return buffer.toString();
  }
}
