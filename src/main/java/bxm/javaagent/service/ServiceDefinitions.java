/*
 * Holds shared constants: the attribute keys read when naming services and operations, where name
 * takes precedence over value, and the fully qualified dotted class names of the annotations.
 */
package bxm.javaagent.service;

public interface ServiceDefinitions {

	public static final String VALUE_ATTRIBUTE_NAME = "value";

	public static final String NAME_ATTRIBUTE_NAME = "name";

	public interface AnnotatedConfig {

		public static final String MANAGED_OBJECT_ANNOTATION_CLASSNAME = "bxm.container.annotation.Managed";

		public static final String BEAN_OBJECT_ANNOTATION_CLASSNAME = "bxm.container.annotation.BxmBean";

		public static final String SERVICE_OBJECT_ANNOTATION_CLASSNAME = "bxm.container.annotation.BxmService";

		public static final String SERVICEOPERATION_ANNOTATION_CLASSNAME = "bxm.container.annotation.BxmServiceOperation";

		public static final String TRANSACTIONALOPERATION_ANNOTATION_CLASSNAME = "bxm.transaction.annotation.TransactionalOperation";
	}
}
