/*
 * Stand-in for the service container's @BxmServiceOperation, which is not to be had: the
 * annotation on a service's operations. value and name give the operation name.
 */
package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import bxm.transaction.annotation.TransactionAttributes;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BxmServiceOperation {

	String value() default "";

	String name() default "";

	TransactionAttributes transaction() default @TransactionAttributes;
}
