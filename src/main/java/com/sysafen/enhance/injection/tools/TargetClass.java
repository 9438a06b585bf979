package com.sysafen.enhance.injection.tools;

/**
 * The class of the game that receives the injected code.
 */
public enum TargetClass {
	/**
	 * Injected code targets either the game's Activity or its Application.
	 */
	ACTIVITY, APPLICATION
}
