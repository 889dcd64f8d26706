package de.elsabex.mobile.presentation.custom;

/**
 * Cell of an image grid: an image and its title.
 */
public class ImageGridViewItem {

    public int mImageRes;
    public String mTitle;

    public ImageGridViewItem(int imageRes, String title) {
        mImageRes = imageRes;
        mTitle = title;
    }
}
