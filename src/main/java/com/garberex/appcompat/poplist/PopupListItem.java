package com.garberex.appcompat.poplist;

import android.graphics.drawable.Drawable;

/** One popup list row: a icon, b title, c enabled, d checkable, e checked, f red dot (-1 none, 0 dot, n number). */
public class PopupListItem {
    public Drawable a;
    public String b;
    public boolean c;
    public boolean d;
    public boolean e;
    public int f;

    public PopupListItem(Drawable a, String b, boolean c, boolean d, boolean e, int f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
