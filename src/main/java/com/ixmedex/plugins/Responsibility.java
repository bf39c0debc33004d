package com.ixmedex.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A plugin needs to be credited either the host or the pattern check. This 
 * check can be done in a case-insensitive manner. The plugin will then be 
 * activated for all urls matching either the host or pattern check (or both).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Responsibility {
	
	/** 
	 * Display name for the plugin
	 * @return Display name
	 */
	String name();

	/**
	 * Host the plugin is responsible for
	 * @return Array of responsible host
	 */
	String[] host() default "NULL_RESP";
	
	/** 
	 * The pattern this plugin is responsible for
	 * @return The pattern
	 */
	String pattern() default "NULL_RESP";
	
	/**
	 * The service icon.
	 * Icon has to be placed in the icons directory
	 * inside the plugins directory. 
	 * @return the icon name
	 */
	String icon() default "NULL_RESP";

}
