package com.sysafen.enhance.injection.tools;

/**
 * Where injected code goes in the target method.
 */
public enum InsertionLocation {
	/**
	 * Code goes either at the very start or after the super call.
	 */
	START_OF_METHOD, AFTER_SUPER
}
