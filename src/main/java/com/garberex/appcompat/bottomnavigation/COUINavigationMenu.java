/*
 * Menu builder that refuses submenus and makes each item exclusive-checkable as it is added.
 * Within a group, checking one item therefore unchecks the others, as a bottom navigation
 * selection needs.
 */
package com.garberex.appcompat.bottomnavigation;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

/**
 * Built with the caller's context. Submenus are rejected.
 */
public final class COUINavigationMenu extends MenuBuilder {
    protected COUINavigationMenu(Context context) {
        super(context);
    }

    @Override
    public final SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("BottomNavigationView does not support submenus");
    }

    @Override
    public final MenuItem addInternal(int groupId, int itemId, int order, CharSequence title) {
        // Dispatch is paused so listeners hear about the item only after it is
        // exclusive-checkable, in one update on restart.
        stopDispatchingItemsChanged();
        MenuItem item = super.addInternal(groupId, itemId, order, title);
        if (item instanceof MenuItemImpl) {
            ((MenuItemImpl) item).setExclusiveCheckable(true);
        }
        startDispatchingItemsChanged();
        return item;
    }
}
