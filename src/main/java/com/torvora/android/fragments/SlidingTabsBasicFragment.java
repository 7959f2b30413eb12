package com.torvora.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvora.android.R;
import com.torvora.android.adapter.MyPagerAdapter;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.json.APIJob;

import java.util.ArrayList;

/**
 * Shows the rides one page each in a ViewPager, the tabs titled by MyPagerAdapter. Rides given
 * before the view exists are shown once it is created.
 */
public class SlidingTabsBasicFragment extends Fragment {

	private ArrayList<APIJob> _jobs;
	private MyPagerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sliding_tabs, container, false);
		adapter = new MyPagerAdapter((NewBaseActivity) getActivity(), _jobs);
		((ViewPager) view.findViewById(R.id.viewpager)).setAdapter(adapter);
		return view;
	}

	public void setData(ArrayList<APIJob> jobs) {
		_jobs = jobs;
		if (adapter != null)
			adapter.setData(jobs);
	}
}
