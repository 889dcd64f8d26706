package de.elsabex.mobile.presentation.custom;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import de.elsabex.mobile.presentation.adapter.InfinitePagerAdapter;

/**
 * View pager for an InfinitePagerAdapter: it always shows page 1 of three. Once a swipe has
 * settled on page 0 or 2, the adapter shifts its pages and the pager jumps back to page 1
 * without animation.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Keeps all three pages alive, so a shift only moves their contents.
        setOffscreenPageLimit(2);

        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int position = getCurrentItem();
                if (state == SCROLL_STATE_IDLE && position != 1 && getAdapter() != null) {
                    ((InfinitePagerAdapter<?>) getAdapter()).shiftTo(position);
                    setCurrentItem(1, false);
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            setCurrentItem(1, false);
        }
    }
}
