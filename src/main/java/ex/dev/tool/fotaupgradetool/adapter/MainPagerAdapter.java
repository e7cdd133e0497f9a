/*
 * Pager adapter for the main screen's tabs. The constructor fetches both fragments once through
 * their getmInstance accessors, and getItem hands back those same objects: position 0 is the
 * upgrade page, 1 the diff FOTA page. getCount returns the tab count given to the constructor, so
 * any count above 2 gives null for the extra positions.
 */
package ex.dev.tool.fotaupgradetool.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ex.dev.tool.fotaupgradetool.fragment.DiffFotaFragment;
import ex.dev.tool.fotaupgradetool.fragment.FotaFragment;
import ex.dev.tool.fotaupgradetool.fragment.UpgradeFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private UpgradeFragment mUpgradeFragment;
    private FotaFragment mFotaFragment;
    private DiffFotaFragment mDiffFotaFragment;
    public int mNumOfTabs;

    public MainPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;

        mUpgradeFragment = UpgradeFragment.getmInstance();
        mDiffFotaFragment = DiffFotaFragment.getmInstance();
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return mUpgradeFragment;
            case 1:
                return mDiffFotaFragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
