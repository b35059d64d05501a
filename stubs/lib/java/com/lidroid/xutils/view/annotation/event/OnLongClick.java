/* Stand-in for xUtils 2 (not served anywhere): marks a method as the OnLongClick handler of the view with this id. */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnLongClick {
    /**
     * One id; xUtils 2 takes int[] ids and parentId.
     */
    int value();
}
