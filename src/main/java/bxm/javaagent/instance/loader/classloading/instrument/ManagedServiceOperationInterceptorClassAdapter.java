/*
 * ASM class adapter that rewrites a service class on its way to a ClassWriter. Unless the class
 * already carries a runtime-visible Spring @Component, it adds one whose value is the managed
 * name. It also makes sure the class has a public executeServiceOperation(String, Object) that
 * dispatches by operation name to the method behind each exposed operation. The annotation is
 * emitted before the first field, method or inner class, or at visitEnd, because ASM requires
 * class annotations before members. The dispatcher is generated at visitEnd when the class lacks
 * one, or in place of an existing one when the bxm.enable.support.ide.debug property is true.
 * Interfaces receive neither.
 */
package bxm.javaagent.instance.loader.classloading.instrument;

import static org.objectweb.asm.Opcodes.*;

import bxm.javaagent.common.util.Assert;
import bxm.javaagent.service.ServiceOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ManagedServiceOperationInterceptorClassAdapter extends ClassAdapter  {

	private String managedName;
	
    /**
     * Internal name of the visited class, set in visit; used as the owner of each dispatched call
     * and as the type of "this" in the local variable table.
     */
    private String owner;
    private boolean isInterface;
    /**
     * Set when the class already declares the dispatcher, so visitEnd does not add a second one.
     */
    private boolean executorExist;
    private boolean springComponentAnnotationPresent;
    /**
     * Holds only the exposed operations from the constructor argument.
     */
    private Map<String,ServiceOperation> operations;
    private boolean enableSupportIdeDebug = false;
	
	private static final String SPRING_COMPONENT_ANNOTATION_DESC = "Lorg/springframework/stereotype/Component;"; 

	private static final char PACKAGE_SEPARATOR = '.';
	
	private static final char INNER_CLASS_SEPARATOR = '$';
	
	public static final String CGLIB_CLASS_SEPARATOR = "$$";

	/**
	 * A null or empty ops map leaves operations empty, and the generated dispatcher then always
	 * throws.
	 */
	public ManagedServiceOperationInterceptorClassAdapter(ClassVisitor cv, String managedName, Map<String,ServiceOperation> ops) {
		super(cv);
		this.managedName = managedName;
		this.operations = new HashMap<String, ServiceOperation>();
		if(ops != null && ops.size() > 0) {
			for (Iterator<Entry<String, ServiceOperation>> iterator = ops.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, ServiceOperation> operation = iterator.next();
				if(operation.getValue().isExposed()) {
					operations.put(operation.getKey(), operation.getValue());
				}
			}
		}
		// Boolean.valueOf is true only for "true" in any letter case, so any other value leaves
		// the debug path off.
		enableSupportIdeDebug = Boolean.valueOf(System.getProperty("bxm.enable.support.ide.debug", "false"));
	}
	
	@Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		try {
			// class file major version: 48 = 1.4, 49 = 1.5, 50 = 1.6 
			int v = (version & 0xFF) < V1_5 ? V1_5 : version;
			cv.visit(v, access, name, signature, superName, interfaces);
			this.owner = name;
			this.isInterface =  (access & ACC_INTERFACE) != 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// The annotation has to be visited before the first method reaches the writer.
		if (!isInterface) {
			addSpringComponentAnnotation();
		}
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // Both name and descriptor must match; an overload with another descriptor is copied as an
        // ordinary method.
        if ("executeServiceOperation".equals(name) && "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;".equals(desc)) {
            this.executorExist = true;
            // Without the property the existing method is copied unchanged and no dispatcher is
            // generated.
            if(enableSupportIdeDebug) {
            	// The generated body takes the place of the original code, which is not visited.
            	generateBodyOfExecuteServiceOperation(mv);
            	return null;
            }
        }
        return mv;
    }
	
	/**
	 * Operations are grouped by String.hashCode of their name. Each group compares
	 * operationName.hashCode() with a constant. A single-entry group checks its one name with
	 * equals, while colliding groups compare each name with equals in turn. Example: "Aa" and
	 * "BB" both hash to 2112, so they share one group.
	 */
	private void generateBodyOfExecuteServiceOperation(MethodVisitor mv) {
		if(mv != null) {
			// Keys are String.hashCode values, so names that collide end up in one list.
			Map<Integer, List<ServiceOperation>> hashedOps = new HashMap<Integer, List<ServiceOperation>>();
			for(String opName : operations.keySet()) {
				int hashcd = opName.hashCode();
				if(hashedOps.containsKey(hashcd)) {
					hashedOps.get(hashcd).add(operations.get(opName));
				} else {
					List<ServiceOperation> ops = new ArrayList<ServiceOperation>();
					ops.add(operations.get(opName));
					hashedOps.put(hashcd, ops);
				}
			}
			mv.visitCode();
            Label startLabel = new Label();
            Label notFoundLabel = new Label();
            mv.visitLabel(startLabel);
            // Local 1 is operationName and local 2 is request; the name is checked for text before
            // any dispatch.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn("operationName can not be null or empty.");
            mv.visitMethodInsn(INVOKESTATIC, "bxm/common/util/Assert", "hasText", "(Ljava/lang/String;Ljava/lang/String;)V");
            Label afterAssertLabel = new Label();
            mv.visitLabel(afterAssertLabel);
            // With no operations, control falls straight through to notFoundLabel.
            if(hashedOps.size() > 0) {
            	Label nextLabel = null;
	            	int i = 0;
	            	for (Iterator<Integer> iterator = hashedOps.keySet().iterator(); iterator.hasNext();) {
	            		Integer hashedKey = iterator.next();
	            		List<ServiceOperation> opList = hashedOps.get(hashedKey);
	            		// Each group after the first begins at the label the previous group jumps
	            		// to on a mismatch; F_SAME fits because the locals are unchanged and the
	            		// stack is empty there.
	            		if (nextLabel != null) {
	                        mv.visitLabel(nextLabel);
	                        mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
	            		}
	                    mv.visitVarInsn(ALOAD, 1);
	                    mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "hashCode", "()I");
	        			
	                    if(opList.size() == 1) {
	                    	ServiceOperation operation = opList.get(0);
	                    	// The hash is computed now and stored as a constant; String.hashCode
	                    	// is defined by the string's characters, so the runtime value is the
	                    	// same.
	                    	mv.visitLdcInsn(operation.getOperationName().hashCode());
	                        i++;
	                        // Only the last group sends a hash mismatch straight to notFoundLabel.
	                        if (i < hashedOps.size()) {
	                            nextLabel = new Label();
	                            mv.visitJumpInsn(IF_ICMPNE, nextLabel); // 부정 조건을 건다. 아래에 조건을 결정하는 코드가 있는 경우..
	                        } else {
	                            mv.visitJumpInsn(IF_ICMPNE, notFoundLabel); // 부정 조건을 건다. 아래에 조건을 결정하는 코드가 있는 경우..
	                        }
	                        // Another name with the same hash is not this operation.
	                        mv.visitVarInsn(ALOAD, 1);
	                        mv.visitLdcInsn(operation.getOperationName());
	                        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
	                        mv.visitJumpInsn(IFEQ, i < hashedOps.size() ? nextLabel : notFoundLabel);
	        				// Only the request is passed, cast to the operation's input type
	        				// converted to internal form (a.b.Req becomes a/b/Req), so the target
	        				// method must take exactly one parameter.
	        				mv.visitVarInsn(ALOAD, 0);
	                        mv.visitVarInsn(ALOAD, 2);
	                        mv.visitTypeInsn(CHECKCAST, operation.getInputTypeName().replace(PACKAGE_SEPARATOR, '/'));
	                        
	                        // invokevirtual on the visited class, so overriding subclasses receive
	                        // the call.
	                        mv.visitMethodInsn(INVOKEVIRTUAL, this.owner, operation.getMethodName(), operation.getMethodDescription());
	                        
	                        // Void methods push null and primitive results are boxed, so that ARETURN
	                        // always has an object to return.
	                        if(Type.VOID_TYPE == operation.getReturnType() || Type.VOID_TYPE.equals(operation.getReturnType())) {
	                        	mv.visitInsn(ACONST_NULL);
	                        }
	                        // After a void call the null from ACONST_NULL is left as it is,
	                        // because box ignores VOID.
	                        box(mv, operation.getReturnType());
	                        mv.visitInsn(ARETURN);
	                    } else {
	                    	mv.visitInsn(POP); // the hash is not compared here; equals tells the names apart
	                    	Label nextEq = null;
	                    	int eqCount = 0;
	                    	for (Iterator<ServiceOperation> iterator2 = opList.iterator(); iterator2.hasNext();) {
	                			// Each name after the first begins at the label the previous
	                			// failed equals jumped to.
	                			if (nextEq != null) {
	                                mv.visitLabel(nextEq);
	                                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
	                    		}
	                			ServiceOperation listedOp = iterator2.next();
	        					mv.visitVarInsn(ALOAD, 1);        			    
	        			        mv.visitLdcInsn(listedOp.getOperationName());
	        			        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z"); 
	        			        
	                            eqCount++;
	                            // Example for the group "Aa", "BB": "BB" fails equals with "Aa",
	                            // jumps to the next check, matches "BB" and calls its method; a
	                            // name matching neither goes to the next group or to
	                            // notFoundLabel.
	                            if (eqCount < opList.size()) {
	                                nextEq = new Label();
	                                mv.visitJumpInsn(IFEQ, nextEq); // 부정 조건을 건다. 아래에 조건을 결정하는 코드가 있는 경우..
	                            } else {
	                                i++;
	                                if (i < hashedOps.size()) {
	                                    nextLabel = new Label();
	                                    mv.visitJumpInsn(IFEQ, nextLabel); // 부정 조건을 건다. 아래에 조건을 결정하는 코드가 있는 경우..
	                                } else {
	                                    mv.visitJumpInsn(IFEQ, notFoundLabel); // 부정 조건을 건다. 아래에 조건을 결정하는 코드가 있는 경우..
	                                }
	                            }
	                            // 하위 메소드 호출하기
	        					mv.visitVarInsn(ALOAD, 0);
	        			        mv.visitVarInsn(ALOAD, 2);
	        			        mv.visitTypeInsn(CHECKCAST, listedOp.getInputTypeName().replace(PACKAGE_SEPARATOR, '/'));
	        					mv.visitMethodInsn(INVOKEVIRTUAL, owner, listedOp.getMethodName(), listedOp.getMethodDescription());
	        					
	        					if(Type.VOID_TYPE == listedOp.getReturnType() || Type.VOID_TYPE.equals(listedOp.getReturnType())) {
			                    	mv.visitInsn(ACONST_NULL);
			                    }	
			                    box(mv, listedOp.getReturnType());
	        		            mv.visitInsn(ARETURN); // 하위 메소드를 호출하고 리턴하는 코드 추가하기
	                    	}
	                    }
	        			
	                }
            }
            // Reached when no name matches; the exception is built from operationName and thrown.
            mv.visitLabel(notFoundLabel);
            mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            
            mv.visitTypeInsn(NEW, "bxm/instance/ServiceNotFoundException");
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKESPECIAL, "bxm/instance/ServiceNotFoundException", "<init>", "(Ljava/lang/String;)V");
            
            mv.visitInsn(ATHROW);
            Label endLabel = new Label();
            mv.visitLabel(endLabel);
            // The local variable table lets debuggers show the three locals; request gets the
            // signature TR; to match the method's generic signature.
            mv.visitLocalVariable("this", "L" + this.owner + ";", null, startLabel, endLabel, 0);
            mv.visitLocalVariable("operationName", "Ljava/lang/String;", null, startLabel, endLabel, 1);
            mv.visitLocalVariable("request", "Ljava/lang/Object;", "TR;", startLabel, endLabel, 2);
            // ClassWriter(0) computes nothing, so the sizes are given here: three locals (this,
            // operationName, request) and a stack of three, as in NEW, DUP, ALOAD.
            mv.visitMaxs(3, 3);
            mv.visitEnd();
		}
	}
	
	/**
	 * Boxes a primitive value on the stack with its wrapper's valueOf, e.g. I with
	 * Integer.valueOf. Void, object and array types are left as they are.
	 */
	private static void box(MethodVisitor mv, Type type) {
		String wrapper;
		switch (type.getSort()) {
		case Type.BOOLEAN: wrapper = "java/lang/Boolean"; break;
		case Type.CHAR: wrapper = "java/lang/Character"; break;
		case Type.BYTE: wrapper = "java/lang/Byte"; break;
		case Type.SHORT: wrapper = "java/lang/Short"; break;
		case Type.INT: wrapper = "java/lang/Integer"; break;
		case Type.FLOAT: wrapper = "java/lang/Float"; break;
		case Type.LONG: wrapper = "java/lang/Long"; break;
		case Type.DOUBLE: wrapper = "java/lang/Double"; break;
		default: return;
		}
		// Example: for int this emits Integer.valueOf with descriptor (I)Ljava/lang/Integer;.
		mv.visitMethodInsn(INVOKESTATIC, wrapper, "valueOf", "(" + type.getDescriptor() + ")L" + wrapper + ";");
	}

	@Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        AnnotationVisitor av = cv.visitAnnotation(desc, visible);
        // Only a runtime-visible @Component counts. It is seen before members, so the addition in
        // addSpringComponentAnnotation is skipped.
        if (visible && SPRING_COMPONENT_ANNOTATION_DESC.equals(desc)) {
            this.springComponentAnnotationPresent = true;
        }
        return av;
    }
	
    /**
     * Same rule as visitMethod: the annotation has to precede inner class entries.
     */
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        if (!this.isInterface) {
            addSpringComponentAnnotation();
        }
        cv.visitInnerClass(name, outerName, innerName, access);
    }

    /**
     * Fields count as members too, so the annotation is emitted first.
     */
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        if (!this.isInterface) {
            addSpringComponentAnnotation();
        }
        return cv.visitField(access, name, desc, signature, value);
    }
    
    @Override
    public void visitEnd() {
    	// Covers classes with no fields, methods or inner classes, where no earlier member emitted
    	// the annotation.
    	if (!this.isInterface) {
            addSpringComponentAnnotation();
        }
        // The added method declares type parameters S and R and throws Exception.
        if (!this.isInterface && !this.executorExist) {
            MethodVisitor mv = cv.visitMethod(ACC_PUBLIC,
                    "executeServiceOperation",
                    "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;",
                    "<S:Ljava/lang/Object;R:Ljava/lang/Object;>(Ljava/lang/String;TR;)TS;", new String[]{"java/lang/Exception"});
            if(mv != null) {
            	generateBodyOfExecuteServiceOperation(mv);
            }
        }
        cv.visitEnd();
    }
    
    /**
     * Runs at most once per class, because the flag is set even when the writer returns no
     * AnnotationVisitor.
     */
    private void addSpringComponentAnnotation() {
        if (!this.springComponentAnnotationPresent) {
            if (SPRING_COMPONENT_ANNOTATION_DESC != null) {
                AnnotationVisitor av = cv.visitAnnotation(SPRING_COMPONENT_ANNOTATION_DESC, true);
                if (av != null) {
                	av.visit("value", managedName);
                	av.visitEnd();
                }
            }
            this.springComponentAnnotationPresent = true;
        }
    }
    
    /**
     * Example: "com.x.Foo$Bar$$EnhancerByCGLIB$$1" is cut at the first "$$" to "Foo$Bar", and "$"
     * becomes ".", giving "Foo.Bar".
     */
    public static String getShortName(String className) {
		Assert.hasLength(className, "Class name must not be empty.");
		int lastDotIndex = className.lastIndexOf(PACKAGE_SEPARATOR);
		int nameEndIndex = className.indexOf(CGLIB_CLASS_SEPARATOR);
		if (nameEndIndex == -1) {
			nameEndIndex = className.length();
		}
		String shortName = className.substring(lastDotIndex + 1, nameEndIndex);
		shortName = shortName.replace(INNER_CLASS_SEPARATOR, PACKAGE_SEPARATOR);
		return shortName;
	}

}
