package com.sysafen.enhance.injection.tools;

/**
 * The way injected code joins the target method.
 */
public enum InjectionMethod {
	/**
	 * The only constant, so every injection inserts or appends.
	 */
	INSERT_OR_APPEND
}
