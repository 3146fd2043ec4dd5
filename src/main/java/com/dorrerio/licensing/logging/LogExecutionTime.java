/*
 * Marker annotation for methods that is kept in class files only, so reflection cannot see it at
 * run time.
 */
package com.dorrerio.licensing.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface LogExecutionTime
{

}
