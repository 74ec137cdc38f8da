package org.bralevo.runnersFramework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.bralevo.internals.Globals;

/**
 * This annotation is used by the Runner to determine how to start the application.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApplicationType {
	Globals.JobType type() default Globals.JobType.RIGID;	
}
