// Stands in for the phone maker's hidden platform wrapper com.oplus.inner.widget.AbsListViewWrapper,
// which sets a list's touch mode; here it sets AbsListView's own mTouchMode field by reflection.
package com.oplus.inner.widget;

import android.widget.AbsListView;

import java.lang.reflect.Field;

public class AbsListViewWrapper {
    public static void setTouchMode(AbsListView list, int mode) throws ReflectiveOperationException {
        Field field = AbsListView.class.getDeclaredField("mTouchMode");
        field.setAccessible(true);
        field.setInt(list, mode);
    }
}
