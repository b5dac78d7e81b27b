package com.tallabex.charjane.ui.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tallabex.charjane.BillPayFragment;
import com.tallabex.charjane.ItemFragment;

/**
 * The two tabs of HomeActivity: the home menu (ItemFragment) first, then the bills
 * (BillPayFragment).
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TAB_TITLES = {"خانه", "قبض ها"};

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        // The titles are fixed Persian text, so the context is not needed.
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            return BillPayFragment.newInstance(1);
        }
        return ItemFragment.newInstance(1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TAB_TITLES[position];
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
}
