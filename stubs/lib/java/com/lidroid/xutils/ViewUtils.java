/*
 * Stand-in for xUtils 2's ViewUtils (not served anywhere): sets the @ViewInject fields of a holder
 * to the views of a view tree, and wires its @OnClick, @OnLongClick and @OnTouch methods.
 */
package com.lidroid.xutils;

import android.view.MotionEvent;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnLongClick;
import com.lidroid.xutils.view.annotation.event.OnTouch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {

    public static void inject(final Object holder, View root) {
        try {
            for (Field f : holder.getClass().getDeclaredFields()) {
                ViewInject vi = f.getAnnotation(ViewInject.class);
                if (vi != null) {
                    f.setAccessible(true);
                    // A view id that is not found sets the field to null here; xUtils 2 sets only
                    // the fields whose view it finds.
                    f.set(holder, root.findViewById(vi.value()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        for (final Method m : holder.getClass().getDeclaredMethods()) {
            m.setAccessible(true);
            OnClick click = m.getAnnotation(OnClick.class);
            if (click != null) {
                // A missing view throws here and ends the injection; xUtils 2 logs such a failure
                // and goes on.
                root.findViewById(click.value()).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        call(m, holder, v);
                    }
                });
            }
            OnLongClick longClick = m.getAnnotation(OnLongClick.class);
            if (longClick != null) {
                root.findViewById(longClick.value()).setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return Boolean.TRUE.equals(call(m, holder, v));
                    }
                });
            }
            OnTouch touch = m.getAnnotation(OnTouch.class);
            if (touch != null) {
                root.findViewById(touch.value()).setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return Boolean.TRUE.equals(call(m, holder, v, event));
                    }
                });
            }
        }
    }

    private static Object call(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
