package com.fenravex.xgpstracker;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager whose pages are the fragment instances in mFragmentList. A page is identified by its
 * instance, not by its position.
 */
public  class HistoryPagerAdapter extends FragmentStatePagerAdapter{
	private final List<Fragment> mFragmentList = new ArrayList<>();
	private int viewPagerId;
	private long baseId = 0;

	public HistoryPagerAdapter(FragmentManager fm, int viewPagerId) {
		// Only the visible page is resumed. The other pages stay at most STARTED.
		super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.viewPagerId = viewPagerId;

	}

	
	public void removeAllFragment(){
		mFragmentList.clear();
		notifyDataSetChanged();
	}

	public void removeLastFragment(){
		// The list must not be empty, or remove(-1) throws IndexOutOfBoundsException.
		mFragmentList.remove(mFragmentList.size()-1);
		notifyDataSetChanged();
	}

	public void addFragment(Fragment fragment){
		mFragmentList.add(fragment);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = mFragmentList.get(position);
		// Adds viewPagerId to the arguments the fragment already carries (a new bundle if none).
		Bundle b = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
		b.putInt("viewPagerId",viewPagerId);
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}
	/**
	 * Overridden so the pager refreshes after fragments are added or removed.
	 * @param object the fragment
	 * @return the fragment position, or POSITION_NONE if the fragment was removed.
	 */
	@Override
	public int getItemPosition(@NonNull Object object) {
		int index = mFragmentList.indexOf (object);
		if (index == -1)
			return POSITION_NONE;
		else
			return index;
	}
}
