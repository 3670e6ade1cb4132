package org.lorlerix.config.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The key prefix whose resolveDependencies flag the resolver's recommendationHandler may switch on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableRecommendation {
    /**
     * Runtime retention, and allowed on types only. Putting it on a method fails to compile.
     */
    String prefix();
}
