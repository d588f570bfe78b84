package com.app.tbc.CrousalView;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself so the neighbouring pages show at its sides. Touches
 * anywhere in the container drive the pager.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private boolean mNeedsRedraw = false;
    private boolean mOverlapEnabled = false;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the side pages are drawn outside the pager's bounds
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewPager) {
                mPager = (ViewPager) getChildAt(i);
                mPager.addOnPageChangeListener(this);
                break;
            }
        }
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    /** When enabled, the page nearest the centre is drawn above the neighbours it overlaps. */
    public void setOverlapEnabled(boolean overlapEnabled) {
        mOverlapEnabled = overlapEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // hand the touch to the pager in its own coordinates
        ev.offsetLocation(-mPager.getLeft(), -mPager.getTop());
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOverlapEnabled) {
            int width = mPager.getMeasuredWidth() - mPager.getPaddingLeft() - mPager.getPaddingRight();
            for (int i = 0; i < mPager.getChildCount() && width > 0; i++) {
                View page = mPager.getChildAt(i);
                float offset = (page.getLeft() - mPager.getScrollX() - mPager.getPaddingLeft()) / (float) width;
                ViewCompat.setTranslationZ(page, -Math.abs(offset));
            }
        }
        // the parts drawn outside the pager belong to this view's drawing
        if (mNeedsRedraw) {
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
    }
}
