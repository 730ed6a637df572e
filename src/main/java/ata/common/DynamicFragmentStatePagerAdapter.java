/*
 * Drives a ViewPager with fragments held in a FragmentManager. instantiateItem and destroyItem
 * queue add, attach, remove and detach operations on one shared transaction, and finishUpdate
 * commits it at the end of each pager update. setPrimaryItem moves menu visibility and the
 * user-visible hint to the current page's fragment, and getItemPosition decides after a data
 * change which fragments keep their place.
 */
package ata.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter for pages that come and go: each page's fragment is added under the tag
 * getTag(position), and a page that leaves the pager is only detached, so getItem may find it
 * again by its tag. mFragments holds the fragment in place at each position (null where none).
 * After notifyDataSetChanged a fragment keeps its page only while its tag is still that page's.
 */
public abstract class DynamicFragmentStatePagerAdapter extends PagerAdapter {
    protected final FragmentManager mFragmentManager;
    protected final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    public DynamicFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * Example: position 2 gives the class name followed by ":2". instantiateItem and
     * getItemPosition both depend on these tags, so an override must be used by both.
     */
    public String getTag(int position) {
        return DynamicFragmentStatePagerAdapter.class.getName() + ":" + position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment still in place for this position is returned as it is, with no transaction
        // work.
        if (position < mFragments.size() && mFragments.get(position) != null) {
            return mFragments.get(position);
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        String tag = getTag(position);
        // There are three cases. getItem returned the fragment already under this tag and it is
        // detached, so it is reattached. It returned a different fragment, so the old one is
        // removed and the new one added under the tag. Or it returned the attached fragment under
        // the tag, which needs nothing.
        Fragment old = mFragmentManager.findFragmentByTag(tag);
        if (old != null && old != fragment) {
            mCurTransaction.remove(old);
        }
        if (old == fragment && fragment.isDetached()) {
            mCurTransaction.attach(fragment);
        } else if (old != fragment) {
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        // Pages other than the primary one start with no menu items and marked as not visible to
        // the user.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        // Padding with nulls lets any position be set; for example, size 1 and position 3 adds
        // three nulls.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Clearing the slot makes the next instantiateItem for this position go through getItem
        // again instead of returning the detached fragment.
        int index = mFragments.indexOf(fragment);
        if (index >= 0) {
            mFragments.set(index, null);
        }
        mCurTransaction.detach(fragment);
    }

    @Override
    public int getItemPosition(Object object) {
        int index = mFragments.indexOf(object);
        // Example: a fragment at index 1 tagged ":1" keeps position 1 while getCount is at least
        // 2. Once the count drops to 1 it gets POSITION_NONE and the pager destroys it.
        if (index >= 0 && index < getCount() && getTag(index).equals(((Fragment) object).getTag())) {
            return index;
        }
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // The commit is synchronous, so the queued fragments are in place when this returns,
            // and allowing state loss means it does not throw after the state is saved.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
