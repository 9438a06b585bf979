/*
 * An empty public class with no members or behavior.
 */
package com.sysafen.placeholder;

public class Class9 {

}
