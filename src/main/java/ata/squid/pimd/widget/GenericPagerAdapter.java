/*
 * Serves a fixed list of page fragments to a FragmentStatePagerAdapter: getItem returns the list
 * entry at the position and getCount returns the list size. The list therefore decides both which
 * pages exist and their order, and it is held as passed in rather than copied.
 */
package ata.squid.pimd.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager over a list of ready-made page fragments, one page per list entry.
 */
public class GenericPagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {
    private final List<T> fragments;

    public GenericPagerAdapter(List<T> fragments, FragmentManager fragmentManager) {
        super(fragmentManager);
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
