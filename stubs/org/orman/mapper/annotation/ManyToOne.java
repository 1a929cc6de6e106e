// Stands in for the ORMAN mapper's ManyToOne annotation (a small replacement written from the app's calls).
package org.orman.mapper.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.orman.mapper.LoadingPolicy;

/**
 * The field is stored as an INTEGER column named after it, holding the referenced entity's primary
 * key (NULL for no reference); fetches load the referenced entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ManyToOne {
    LoadingPolicy load() default LoadingPolicy.EAGER;
}
