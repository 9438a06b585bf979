package com.sysafen.enhance.injection.tools;

/**
 * No-op markers that delimit the block of code to be injected.
 */
public class InjectionUtils {
	/**
	 * Empty bodies; these calls only mark where injected code begins and ends.
	 */
	public static void START_INJECTION(){}
	public static void END_INJECTION(){}
}
