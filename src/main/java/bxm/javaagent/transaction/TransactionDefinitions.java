/*
 * Collects the transaction constants. These are the annotation class names, the attribute key that
 * holds transaction settings, and a default timeout. They also include numeric propagation and
 * isolation codes and the attribute names inside a transaction-attributes annotation. It holds no
 * logic, and callers compare against or look up these values.
 */
package bxm.javaagent.transaction;

public interface TransactionDefinitions {

	// -------------------------------------------------------------
	// Transaction Annotation Constants
	// -------------------------------------------------------------
	public static final String TRANSACTION_ANNOTATION_CLASSNAME = "bxm.transaction.annotation.TransactionAttributes";

	/**
	 * Holds the same class name as TRANSACTION_ANNOTATION_CLASSNAME, so matching on either
	 * constant selects the same annotation.
	 */
	public static final String TRANSACTION_ATTRIBUTE_ANNOTATION_CLASSNAME = "bxm.transaction.annotation.TransactionAttributes";

	public static final String TRANSACTION_ATTRIBUTE_ATTRIBUTENAME = "transaction";

	public static final int TIMEOUT_DEFAULT = -1;

	// -------------------------------------------------------------
	// Propagation Constants
	// -------------------------------------------------------------
	public interface Propagation {

		/**
		 * Propagation codes run from 0 to 6, one distinct value per mode.
		 */
		public static final int REQUIRED = 0;

		public static final int SUPPORTS = 1;

		public static final int MANDATORY = 2;

		public static final int REQUIRES_NEW = 3;

		public static final int NOT_SUPPORTED = 4;

		public static final int NEVER = 5;

		public static final int NESTED = 6;
	}

	// -------------------------------------------------------------
	// Isolation Constants
	// -------------------------------------------------------------
	public interface Isolation {

		/**
		 * DEFAULT is -1, outside the powers of two used for the explicit levels, so it cannot
		 * collide with any of them.
		 */
		public static final int DEFAULT = -1;

		public static final int READ_UNCOMMITTED = 1;

		public static final int READ_COMMITTED = 2;

		public static final int REPEATABLE_READ = 4;

		public static final int SERIALIZABLE = 8;

	}

	public interface AnnotatedConfig {

		public static interface TransactionAttributes {

			public static final String PROPAGATION_ATTRIBUTE_NAME = "propagation";

			public static final String ISOLATION_ATTRIBUTE_NAME = "isolation";

			public static final String TIMEOUT_ATTRIBUTE_NAME = "timeout";

			public static final String READONLY_ATTRIBUTE_NAME = "readOnly";

			public static final String ROLLBACKFOR_ATTRIBUTE_NAME = "rollbackFor";

			public static final String NOROLLBACKFOR_ATTRIBUTE_NAME = "noRollbackFor";

			public static final String TMDATASOURCE_ATTRIBUTE_NAME = "tmDataSource";
		}
	}

}
