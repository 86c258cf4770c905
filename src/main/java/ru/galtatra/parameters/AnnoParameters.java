/*
 * A runtime-visible field annotation that describes a parameter: a required name, a type string
 * defaulting to "Integer", a show flag defaulting to true, and an order defaulting to GENERAL.
 */
package ru.galtatra.parameters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnoParameters {
    /**
     * These constants supply the defaults for show() and type().
     */
    public static final boolean TYPE_PARAM_SHOW = true;
    public static final String TYPE_PARAM_STRING = "String";
    public static final String TYPE_PARAM_INTEGER = "Integer";

    String name();

    String type() default TYPE_PARAM_INTEGER;

    boolean show() default TYPE_PARAM_SHOW;

    PARAM_ORDER order() default PARAM_ORDER.GENERAL;

    public enum PARAM_ORDER {
        HIGHEST,
        PARAM_DEPENDENT,
        GENERAL
    }
}
