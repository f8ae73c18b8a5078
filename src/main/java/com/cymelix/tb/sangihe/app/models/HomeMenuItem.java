/*
 * Describes one menu entry: a title, a subtitle, an icon resource id and the Fragment class tied
 * to it, all final and set once in the constructor.
 */
package com.cymelix.tb.sangihe.app.models;

import androidx.fragment.app.Fragment;

public class HomeMenuItem {
    private final String title;
    private final String subtitle;
    private final int iconResId;
    /**
     * A Class token is stored rather than an instance, so creating the item builds no Fragment.
     */
    private final Class<? extends Fragment> fragmentClass;

    public HomeMenuItem(String title, String subtitle, int iconResId, Class<? extends Fragment> fragmentClass) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconResId = iconResId;
        this.fragmentClass = fragmentClass;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }
}
