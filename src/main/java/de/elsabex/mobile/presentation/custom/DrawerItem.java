package de.elsabex.mobile.presentation.custom;

/**
 * Entry of the navigation drawer: a name and an icon.
 */
public class DrawerItem {

    public String mName;
    public int mIconRes;

    public DrawerItem(String name, int iconRes) {
        mName = name;
        mIconRes = iconRes;
    }
}
