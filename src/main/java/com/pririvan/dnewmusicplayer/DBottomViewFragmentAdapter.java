/*
 * Serves a fixed list of fragments to a view pager, one page per list entry in list order, by
 * returning the entry at each position and the list size as the page count.
 */
package com.pririvan.dnewmusicplayer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class DBottomViewFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public DBottomViewFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
