// Stands in for the ORMAN mapper's PrimaryKey annotation (a small replacement written from the app's calls).
package org.orman.mapper.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With autoIncrement the column becomes INTEGER PRIMARY KEY AUTOINCREMENT, is left out of inserts
 * and gets the generated id written back. Without it the column is a plain one with no uniqueness.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
    boolean autoIncrement() default false;
}
