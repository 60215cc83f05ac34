/*
 * Handles one field while ASM reads a class: each annotation on the field gets an
 * AnnotatedClassAnnotationVisitor that, when it ends, stores the values as a decorator of the
 * field under the annotation's type name, attaches the field to the class record and adds the
 * field name to annotatedFields.
 */
package bxm.javaagent.instance.loader.support;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Type;

public class AnnotatedClassFieldVisitor implements FieldVisitor
{
  private final AnnotatedField annotatedField;

  private final Map<String, List<String>> annotatedFields;

  private final AnnotatedClass decoratedClass;
  
  private WeakReference<ClassLoader> classLoader;

  public AnnotatedClassFieldVisitor(AnnotatedClass decoratedClass, AnnotatedField annotatedField,
      Map<String, List<String>> annotatedFields, WeakReference<ClassLoader> classLoader)
  {
    this.decoratedClass = decoratedClass;
    this.annotatedField = annotatedField;
    this.annotatedFields = annotatedFields;
    this.classLoader = classLoader;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible)
  {
    String classname = Type.getType(desc).getClassName();
    // visible is ignored, so annotations kept only in the class file are collected too. Passing
    // the type name as the attribute name sends the result to the field rather than to the class's
    // own decorators.
    return new AnnotatedClassAnnotationVisitor(decoratedClass, classname, null, null, classname, annotatedField,
        annotatedFields, null, null, null, null, classLoader, false);
  }

  @Override
  public void visitAttribute(Attribute attr)
  {
  }

  @Override
  public void visitEnd()
  {
    // Annotation visitors already created keep their own reference to the loader.
    classLoader = null;
  }
}
