package com.syverio.smartscreenonoff.activity.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The guide's six pages in the order of their pictures: tap to lock (hd1), notification (hd2),
 * home key (hd3), volume (hd5), shake (hd6), double tap (hd7).
 */
public class GuidePagerAdapter extends FragmentPagerAdapter {

    public GuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case GuideActivity.PAGE_0:
                return new TapToLockGuideFragment();
            case GuideActivity.PAGE_1:
                return new NotificationLockGuideFragment();
            case GuideActivity.PAGE_2:
                return new HomeKeyGuideFragment();
            case GuideActivity.PAGE_3:
                return new VolumeGuideFragment();
            case GuideActivity.PAGE_4:
                return new ShakeToUnlockGuideFragment();
            default:
                return new DoubleTapGuideFragment();
        }
    }

    @Override
    public int getCount() {
        return GuideActivity.PAGE_5 + 1;
    }
}
