/*
 * Thrown by the ServicePlugin constructor when a plugin class lacks its Responsibility annotation.
 */
package com.ixmedex.plugins;

public class NoResponsibilityException extends RuntimeException {

	public NoResponsibilityException(String msg) {
		super(msg);
	}
}
