/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils): names the table an entity class is
 * stored in (without it the table is the class name with '.' replaced by '_').
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name() default "";
}
