package de.elsabex.mobile.presentation.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.elsabex.mobile.presentation.activities.MainActivity;

/**
 * Endless pager adapter with three pages: [0] previous, [1] shown, [2] next. The pages keep their
 * containers; when the pager settles on an outer page, the contents move one place, the page that
 * dropped out is replaced by a freshly built one on the far side and the page now shown is redrawn
 * (see InfiniteViewPager).
 */
public abstract class InfinitePagerAdapter<T> extends PagerAdapter {

    private static final String STATE_INDICATOR = "indicator";

    protected MainActivity mActivity;

    protected PageModel<T>[] mPageModels;

    private T mCurrentIndicator;

    @SuppressWarnings("unchecked")
    public InfinitePagerAdapter(MainActivity activity, T initValue) {
        mActivity = activity;
        mCurrentIndicator = initValue;
        mPageModels = new PageModel[3];
    }

    public T getCurrentIndicator() {
        return mCurrentIndicator;
    }

    /**
     * Takes effect when the pager next builds the pages: on setAdapter, or on notifyDataSetChanged
     * while attached.
     */
    public void setCurrentIndicator(T indicator) {
        mCurrentIndicator = indicator;
    }

    public abstract ViewGroup instantiateItem(T indicator);

    protected abstract T getNextIndicator();

    protected abstract T getPreviousIndicator();

    protected abstract String getStringRepresentation(T indicator);

    protected abstract T convertToIndicator(String representation);

    public abstract void refreshCurrentView();

    protected abstract void refreshViewAt(View view, T indicator);

    /**
     * Called by the pager once it has settled on page 0 or 2: that page's indicator becomes the
     * current one and the pages shift so that it is shown at [1] again.
     */
    public void shiftTo(int position) {
        mCurrentIndicator = mPageModels[position].getIndicator();
        mPageModels[2 - position].take(mPageModels[1]);
        mPageModels[1].take(mPageModels[position]);
        // a new content view: refreshViewAt leaves some fields of a reused one untouched
        T indicator = position == 2 ? getNextIndicator() : getPreviousIndicator();
        mPageModels[position].set(instantiateItem(indicator), indicator);
        // the page now shown was drawn before; its data may have changed since
        refreshViewAt(mPageModels[1].getParentView(), mCurrentIndicator);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T indicator = position == 1 ? mCurrentIndicator
                : position == 0 ? getPreviousIndicator() : getNextIndicator();
        PageModel<T> model = new PageModel<T>(new FrameLayout(mActivity));
        model.set(instantiateItem(indicator), indicator);
        mPageModels[position] = model;
        container.addView(model.getParentView());
        return model;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((PageModel<?>) object).getParentView());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((PageModel<?>) object).getParentView();
    }

    /** Every page is rebuilt on notifyDataSetChanged. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putString(STATE_INDICATOR, getStringRepresentation(mCurrentIndicator));
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // The pager passes null if no adapter was attached when its state was saved.
        if (state != null) {
            mCurrentIndicator = convertToIndicator(((Bundle) state).getString(STATE_INDICATOR));
        }
    }

    /** A page: a fixed container holding the content view bound to an indicator. */
    public static class PageModel<T> {

        private final ViewGroup mParentView;
        private T mIndicator;

        PageModel(ViewGroup parentView) {
            mParentView = parentView;
        }

        public ViewGroup getParentView() {
            return mParentView;
        }

        public T getIndicator() {
            return mIndicator;
        }

        void set(View content, T indicator) {
            mParentView.removeAllViews();
            mParentView.addView(content);
            mIndicator = indicator;
        }

        /** Moves the content and indicator of the other page into this one. */
        void take(PageModel<T> other) {
            View content = other.mParentView.getChildAt(0);
            other.mParentView.removeAllViews();
            set(content, other.mIndicator);
        }
    }
}
