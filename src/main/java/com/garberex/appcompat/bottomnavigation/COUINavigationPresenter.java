/*
 * MenuPresenter that links a MenuBuilder to a COUINavigationMenuView. It turns menu changes into
 * full rebuilds or refreshes of the view and saves the selected item id across state restore.
 * menuView must be assigned before initForMenu, because initForMenu, updateMenuView, save and
 * restore all use it. Requests for action views, submenus and action items are declined by
 * returning false.
 */
package com.garberex.appcompat.bottomnavigation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.view.menu.SubMenuBuilder;

public class COUINavigationPresenter implements MenuPresenter {
    /**
     * Nothing in this class sets it; while it is true, menu changes do not reach menuView.
     */
    public boolean updatesSuspended = false;
    /** Set by the caller before the presenter is added to its menu. */
    public COUINavigationMenuView menuView;
    public MenuBuilder menu;
    public Callback callback;

    /**
     * Parcelable holding only the selected item id. The parcel constructor reads exactly the one
     * int that writeToParcel writes, so the two must change together.
     */
    public static class SavedState implements Parcelable {
        public static final Creator<SavedState>  CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public int selectedId;

        @Override
        public final int describeContents() {
            return 0;
        }

        public SavedState() {
        }

        public SavedState(Parcel parcel) {
            selectedId = parcel.readInt();
        }

        @Override
        public final void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(selectedId);
        }
    }

    @Override
    public final MenuView getMenuView(ViewGroup viewGroup) {
        return menuView;
    }

    @Override
    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public final int getId() {
        return 0;
    }

    @Override
    public final boolean expandItemActionView(MenuBuilder menuBuilder, MenuItemImpl menuItemImpl) {
        return false;
    }

    @Override
    public final boolean onSubMenuSelected(SubMenuBuilder subMenuBuilder) {
        return false;
    }

    @Override
    public final void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing) {
    }

    @Override
    public final boolean collapseItemActionView(MenuBuilder menuBuilder, MenuItemImpl menuItemImpl) {
        return false;
    }

    @Override
    public final boolean flagActionItems() {
        return false;
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState();
        // Stores whatever id the view reports as selected at save time.
        savedState.selectedId = menuView.getSelectedItemId();
        return savedState;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable parcelable) {
        // Other Parcelable types are ignored and the selection stays unchanged.
        if (parcelable instanceof SavedState) {
            SavedState savedState = (SavedState) parcelable;
            menuView.tryRestoreSelectedItemId(savedState.selectedId);
        }
    }

    @Override
    public final void initForMenu(Context context, MenuBuilder menuBuilder) {
        menu = menuBuilder;
        // The view is initialized with the same MenuBuilder stored in menu, so both refer to one
        // menu.
        menuView.initialize(menu);
    }

    @Override
    public final void updateMenuView(boolean cleared) {
        // The whole update is skipped while updates are suspended, whatever the value of cleared.
        if (!updatesSuspended) {
            // cleared triggers a full rebuild of the item views; otherwise the existing views are
            // refreshed in place.
            if (cleared) {
                menuView.buildMenuView();
            } else {
                menuView.updateMenuView();
            }
        }
    }
}
