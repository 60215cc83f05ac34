/*
 * Stand-in for the service container's @BxmService, which is not to be had: the annotation that
 * service classes carry. The agent reads value and name as the service name.
 */
package bxm.container.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BxmService {

	String value() default "";

	String name() default "";
}
