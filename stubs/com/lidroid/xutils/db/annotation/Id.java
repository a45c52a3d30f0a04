/*
 * Small working replacement of xUtils 2 (com.lidroid.xutils): marks the primary key field of an
 * entity (without it a field named "id" or "_id" is the key). An int/long key is autoincrement.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
