/*
 * ClassFileTransformer that applies ManagedServiceOperationInterceptorClassAdapter to @BxmService
 * classes, and only while a class is being redefined; first loads and other classes come back as
 * the given bytes. For a service class it builds a DeployedService through
 * AnnotatedDefinitionReader without a registry. It stores that definition's operations and service
 * name on the transformer and rewrites the class with them. The rewritten bytes are returned only
 * if no operation takes more than one argument; otherwise an AssertionError is thrown.
 */
package bxm.javaagent.instance.loader.classloading.instrument;

import bxm.javaagent.app.AnnotatedDefinitionReader;
import bxm.javaagent.common.util.StringUtils;
import bxm.javaagent.instance.loader.support.AnnotationMetadata;
import bxm.javaagent.instance.loader.support.MetadataReader;
import bxm.javaagent.service.DeployedService;
import bxm.javaagent.service.ServiceOperation;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ManagedServiceOperationTransfomer implements ClassFileTransformer, Opcodes {

    private Instrumentation instrumentation;
    private String managedName;
    /**
     * Shared across calls: each service class overwrites it, and the adapter reads it right after.
     */
    private Map<String,ServiceOperation> serviceOperations = new HashMap<String, ServiceOperation>();
    
    public void setServiceOperations(Map<String,ServiceOperation> operations) {
		this.serviceOperations = operations;
	}
	
	public void setManagedName(String managedName) {
		this.managedName = managedName;
	}

	public ManagedServiceOperationTransfomer(Instrumentation inst){
        this.instrumentation = inst;
    }

    public synchronized byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        // Classes loaded for the first time skip to the last return and are left unchanged.
        if (classBeingRedefined != null) {
            // Flag 0 makes the writer compute neither frames nor max sizes; the generated
            // dispatcher supplies both itself.
            ClassWriter cw = new ClassWriter(0);
            ClassReader cr = new ClassReader(classfileBuffer);
            
            MetadataReader reader = new MetadataReader(null, cr, loader, Long.valueOf(0));
            DeployedService cdef = null;
            AnnotationMetadata annotationmeta = reader.getAnnotationMetadata();
    		// For @BxmService classes, the operations and managed name are stored on this
    		// transformer, hence transform is synchronized. Other classes come back unchanged.
    		if(annotationmeta.hasAnnotation("bxm.container.annotation.BxmService")) {
    			try{
    				cdef = AnnotatedDefinitionReader.defineAnnotatedResource(reader, null);
    			} catch (Throwable e) {
    				// After this failure cdef stays null, which leads to the
    				// IllegalArgumentException below.
    				System.err.println(String.format("annotated resource [%s] definition reading is failed.", className));
    				e.printStackTrace();
    			}
    			
    			if(cdef != null) {
    				// If the definition is neither instrumentable nor exposed, the operations and
    				// name from an earlier call stay in place and are used for this class.
    				if(cdef.isInstrumentable() || cdef.isExposed()) {
	    				this.setServiceOperations(cdef.getOperations());
	    				this.setManagedName(cdef.getServiceName());
    				}
    			} else {
    				System.err.println(String.format("%s is not service but managed resource(ex: BxmBean)", className));
    				throw new IllegalArgumentException(String.format("%s is not service but managed resource(ex: BxmBean)", className));
    			}
    		} else {
    			return classfileBuffer;
    		}
            
            ClassVisitor cv = new ManagedServiceOperationInterceptorClassAdapter(cw, this.managedName, this.serviceOperations);
            cr.accept(cv, 0);
            
            // This runs after the class has been rewritten, so a thrown error discards the new
            // bytes.
            if(this.serviceOperations != null) {
    			for (Iterator<Entry<String, ServiceOperation>> iterator = this.serviceOperations.entrySet().iterator(); iterator.hasNext();) {
    				Entry<String, ServiceOperation> entry = iterator.next();
    				String methodName = entry.getKey();
    				ServiceOperation operation = entry.getValue();
    				
    				Type[] types = operation.getArgumentTypes();
    				// Example: arguments (String, int) give typesStr "Ljava/lang/String;I" in the
    				// error message.
    				if(types.length > 1) {
    					String typesStr = "";
    					for (int i = 0; i < types.length; i++) {
    						Type type = types[i];
    						typesStr += type.getDescriptor();
    					}
    					throw new AssertionError("Too many service operation's input parameters - "
    							+ String.format("method name : %s, method arguments : %s", methodName, typesStr));
    				}
    			}   			
    		}

            return cw.toByteArray();
        }
        return classfileBuffer;
    }
    
    /**
     * Returns the "name" attribute if it has text, otherwise the "value" attribute,
     * otherwise the substitute name.
     * @param attributes
     * @param substitueName
     * @return the managed name
     */
	public static String determineManagedName(Map<String, Object> attributes, String substitueName) {
		if(attributes != null && attributes.size() != 0) {
			Object value = null;
			String managedName = null;
			if(attributes.containsKey("value")) {
				value = attributes.get("value");
			}
			managedName = (value != null && value instanceof String && StringUtils.hasText(value.toString())) ? value.toString() : null;
			
			// When "name" is absent, value still holds the "value" attribute, so the next line
			// gives the same result again.
			if(attributes.containsKey("name")) {
				value = attributes.get("name");
			}
			managedName = (value != null && value instanceof String && StringUtils.hasText(value.toString())) ? value.toString() : managedName;
			
			// Example: {value:"", name:""} gives no text, so substitueName is returned.
			managedName = (managedName != null && StringUtils.hasText(managedName)) ? managedName : substitueName;
			
			return managedName;
		} else {
			return substitueName;
		}
	}
}
