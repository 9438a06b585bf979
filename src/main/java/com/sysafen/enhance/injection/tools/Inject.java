package com.sysafen.enhance.injection.tools;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation that specifies how code should be injected into the annotated method.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
	/**
	 * Target class.  If unspecified, defaults to TargetClass.ACTIVITY
	 * @return the TargetClass
	 */
	public TargetClass targetClass() default TargetClass.ACTIVITY;
	/**
	 * Where the emulated code should be injected on the target method.  If unspecified, defaults to InsertionLocation.START_OF_METHOD.
	 * @return the InsertionLocation
	 */
	public InsertionLocation insertion() default InsertionLocation.START_OF_METHOD;
	/**
	 * The injection method to use.  If unspecified, defaults to InjectionMethod.INSERT_OR_APPEND. 
	 * @return the InjectionMethod
	 */
	public InjectionMethod method() default InjectionMethod.INSERT_OR_APPEND;
}
