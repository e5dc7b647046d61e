/*
 * Supplies a ViewPager with one TutorialSectionView per TutorialSection, in list order. Each page
 * is created when the pager asks for it, added to the container and returned as its own key.
 * isViewFromObject matches that key by identity, and destroyItem removes the same view from the
 * container.
 */
package com.dorromex.traceusmon.tutorial;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dorromex.traceusmon.customviews.TutorialSectionView;
import com.dorromex.traceusmon.persintence.model.TutorialSection;

import java.util.List;

public class CustomPagerAdapter extends PagerAdapter {

    private final List<TutorialSection> mData;
    private final TutorialActivity mActivity;

    public CustomPagerAdapter(TutorialActivity activity, List<TutorialSection> data) {
        this.mActivity = activity;
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        TutorialSection section = mData.get(position);
        TutorialSectionView view = new TutorialSectionView(mActivity, section);
        container.addView(view);


        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
