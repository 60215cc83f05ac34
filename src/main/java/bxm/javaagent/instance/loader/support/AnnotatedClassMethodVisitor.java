package bxm.javaagent.instance.loader.support;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;
import org.objectweb.asm.commons.Method;

/**
 * Sends each annotation on one method, and on its parameters, to an
 * AnnotatedClassAnnotationVisitor, which records it on the AnnotatedMethod or its
 * AnnotatedParameter. Parameter annotations are indexed in the method's annotated parameter map.
 */
public class AnnotatedClassMethodVisitor extends EmptyVisitor
{
  private final AnnotatedMethod annotatedMethod;

  private final Map<String, List<Method>> annotatedMethods;

  private final AnnotatedClass decoratedClass;

  private WeakReference<ClassLoader> classLoader;

  public AnnotatedClassMethodVisitor(AnnotatedClass decoratedClass, AnnotatedMethod annotatedMethod,
      Map<String, List<Method>> annotatedMethods, WeakReference<ClassLoader> classLoader)
  {
    this.decoratedClass = decoratedClass;
    this.annotatedMethod = annotatedMethod;
    this.annotatedMethods = annotatedMethods;
    this.classLoader = classLoader;
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible)
  {
    String classname = Type.getType(desc).getClassName();
    return new AnnotatedClassAnnotationVisitor(decoratedClass, classname, null, null, classname, null, null,
        annotatedMethod, annotatedMethods, null, null, classLoader, false);
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible)
  {
    String classname = Type.getType(desc).getClassName();
    String parameterDesc = Type.getArgumentTypes(annotatedMethod.getDesc())[parameter].getDescriptor();
    return new AnnotatedClassAnnotationVisitor(decoratedClass, classname, null, null, classname, null, null,
        annotatedMethod, null, new AnnotatedParameter(parameter, parameterDesc),
        annotatedMethod.getAnnotatedParameterMap(), classLoader, false);
  }

  @Override
  public void visitEnd()
  {
    // Drops the loader reference once the method is done.
    classLoader = null;
  }
}
