package com.app.tbc.CrousalView;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Cover-flow look for a ViewPager: pages beside the current one are scaled down by {@code scale}
 * and moved towards it by {@code spaceSize} pixels.
 */
public class CoverFlow {

    private final float scale;
    private final float spaceSize;

    private CoverFlow(Builder builder) {
        scale = builder.scale;
        spaceSize = builder.spaceSize;
        builder.viewPager.setPageMargin((int) builder.pagerMargin);
        builder.viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float offset = Math.max(-1f, Math.min(1f, position));
                float factor = 1f - scale * Math.abs(offset);
                page.setScaleX(factor);
                page.setScaleY(factor);
                page.setTranslationX(-offset * spaceSize);
            }
        });
    }

    public static class Builder {
        private ViewPager viewPager;
        private float pagerMargin;
        private float scale;
        private float spaceSize;

        public Builder with(ViewPager viewPager) {
            this.viewPager = viewPager;
            return this;
        }

        public Builder pagerMargin(float pagerMargin) {
            this.pagerMargin = pagerMargin;
            return this;
        }

        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder spaceSize(float spaceSize) {
            this.spaceSize = spaceSize;
            return this;
        }

        public CoverFlow build() {
            return new CoverFlow(this);
        }
    }
}
