/*
 * Stand-in for the service container's @TransactionAttributes, which is not to be had. Its members
 * are those named in TransactionDefinitions.AnnotatedConfig.TransactionAttributes, with the
 * defaults that TransactionDefinitions gives.
 */
package bxm.transaction.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TransactionAttributes {

	int propagation() default 0;

	int isolation() default -1;

	int timeout() default -1;

	boolean readOnly() default false;

	Class<? extends Throwable>[] rollbackFor() default {};

	Class<? extends Throwable>[] noRollbackFor() default {};

	String tmDataSource() default "";
}
