/*
 * Turns class metadata read from bytecode into a DeployedService description.
 * defineAnnotatedResource starts a definition when the class carries @BxmService. It then passes
 * that definition through defineServiceOperations and then defineTransactionalMethods. Either step
 * creates the definition itself when none exists yet and it finds a matching annotated method, and
 * each returns the object it may have created, so callers must use the returned value. An exposed
 * result is registered in the registry when one is given.
 */
package bxm.javaagent.app;

import bxm.javaagent.common.util.StringUtils;
import bxm.javaagent.instance.loader.support.AnnotationMetadata;
import bxm.javaagent.instance.loader.support.ClassMetadata;
import bxm.javaagent.instance.loader.support.MetadataReader;
import bxm.javaagent.instance.loader.support.TargetMethodDefinition;
import bxm.javaagent.service.DeployedService;
import bxm.javaagent.service.DeployedServiceOperation;

import java.io.IOException;
import java.util.Map;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

public abstract class AnnotatedDefinitionReader {
	
	public static DeployedService defineAnnotatedResource(MetadataReader reader, ServiceRegistry registry) throws IOException {
		ClassMetadata classmeta = reader.getClassMetadata();
		AnnotationMetadata annotationmeta = reader.getAnnotationMetadata();
		
		String classname = classmeta.getClassName();
		
		DeployedService serviceDef = null;
		if(annotationmeta.hasAnnotation("bxm.container.annotation.BxmService")) {
			Map<String, Object> attributes = annotationmeta.getAnnotationAttributes("bxm.container.annotation.BxmService");
			determineManagedName(attributes, classname);
			serviceDef = DeployedService.annotatedService(classname, attributes);
			serviceDef.setExposed(true);
		}
		
		// This step must run before defineTransactionalMethods, which looks for transactional
		// methods among the operations registered here.
		serviceDef = defineServiceOperations(reader, serviceDef, annotationmeta);
		
		serviceDef = defineTransactionalMethods(reader, serviceDef, annotationmeta);
		
		// The registry may be null; the transformer passes null, so there the definition is only
		// returned.
		if(serviceDef != null && serviceDef.isExposed() && registry != null) {
			registry.registerService(serviceDef.getServiceName(), serviceDef);
		}
		return serviceDef;
	}
	
	private static DeployedService defineServiceOperations(MetadataReader reader, DeployedService serviceDef, AnnotationMetadata annotationmeta) {
		DeployedService def = serviceDef;
		Method[] operations = annotationmeta.getAnnotatedMethods("bxm.container.annotation.BxmServiceOperation");
		if( operations != null && operations.length > 0) {
			if(def == null) {
				def = DeployedService.annotatedService(reader.getClassMetadata().getClassName(), 
						annotationmeta.getAnnotationAttributes("bxm.container.annotation.BxmService"));
			}
			for(Method operation : operations) {
				Map<String, Object> annotationAttributes = annotationmeta.getAnnotatedMethodAttributes("bxm.container.annotation.BxmServiceOperation", operation);
				DeployedServiceOperation serviceOperationDef = DeployedServiceOperation.annotatedServiceOperation(operation.getName(), operation.getDescriptor(), annotationAttributes);
				
				Type[] argTypes = operation.getArgumentTypes();
				serviceOperationDef.setArgumentTypes(argTypes);
				serviceOperationDef.setReturnType(operation.getReturnType());
				
				// Operations without parameters are still registered but are not marked exposed,
				// and the interceptor adapter keeps only exposed operations.
				if(argTypes != null && argTypes.length > 0 ) {
					serviceOperationDef.setExposed(true);
				}
				
				// A nested "transaction" attribute map records the method for transaction
				// instrumentation and marks the whole service instrumentable.
				Object tranAttrs = annotationAttributes.get("transaction");
				if(tranAttrs != null && tranAttrs instanceof Map) {
					TargetMethodDefinition md = new TargetMethodDefinition(operation.getName(), operation.getDescriptor());
					def.addTransactionInstrumentableMethod(md, (Map)tranAttrs);
					def.setInstrumentable(true);
				}
				
				def.registerOperation(serviceOperationDef.getOperationName(), serviceOperationDef);
				// The service becomes exposed once it has any operation, even if that operation
				// itself is not exposed.
				def.setExposed(true);
				
			}
		}
		return def;
	}
	
	private static DeployedService defineTransactionalMethods(MetadataReader reader, DeployedService serviceDef, AnnotationMetadata annotationmeta) {
		DeployedService def = serviceDef;
		Method[] transactionalMethods = annotationmeta.getAnnotatedMethods("bxm.transaction.annotation.TransactionAttributes");
		
		if(transactionalMethods != null && transactionalMethods.length > 0) {
			if(def == null) {
				def = DeployedService.annotatedService(reader.getClassMetadata().getClassName(), 
						annotationmeta.getAnnotationAttributes("bxm.container.annotation.BxmService"));
			}
				
			for(Method transactionalMethod : transactionalMethods) {
				// The operations are copied into an array so that registering while looping does
				// not walk the live map.
				DeployedServiceOperation[] opDefs = def.getOperations().values().toArray(new DeployedServiceOperation[def.getOperations().size()]);
				for (DeployedServiceOperation deployedOperation : opDefs) {
					// Name and descriptor must both match, so overloads stay apart; a
					// transactional method with no matching operation is still recorded below but
					// never registered as an operation.
					if (transactionalMethod.getName().equals(deployedOperation.getMethodName()) && transactionalMethod.getDescriptor().equals(deployedOperation.getMethodDescription())) {
						// transactional method is already declared as operation
						def.registerOperation(deployedOperation.getOperationName(), deployedOperation);
						break;
					}
				}
				
				TargetMethodDefinition md = new TargetMethodDefinition(transactionalMethod.getName(), transactionalMethod.getDescriptor());
				def.addTransactionInstrumentableMethod(md, annotationmeta.getAnnotatedMethodAttributes("bxm.transaction.annotation.TransactionAttributes", transactionalMethod));
				
				def.setInstrumentable(true);
			}
		}
		return def;
	}
	
	
	/**
	 * Example: {value:"acct", name:""} gives "acct", {name:"ledger"} gives "ledger", and an empty
	 * or null map gives substitueName.
	 */
	public static String determineManagedName(Map<String, Object> attributes, String substitueName) {
		if(attributes != null && attributes.size() != 0) {
			Object value = null;
			String managedName = null;
			if(attributes.containsKey("value")) {
				value = attributes.get("value");
			}
			managedName = (value != null && value instanceof String && StringUtils.hasText(value.toString())) ? value.toString() : null;
			
			if(attributes.containsKey("name")) {
				value = attributes.get("name");
			}
			managedName = (value != null && value instanceof String && StringUtils.hasText(value.toString())) ? value.toString() : managedName;
			
			managedName = (managedName != null && StringUtils.hasText(managedName)) ? managedName : substitueName;
			
			return managedName;
		} else {
			return substitueName;
		}
	}
	
}
