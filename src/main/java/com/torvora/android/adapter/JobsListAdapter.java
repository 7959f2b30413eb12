/*
 * List adapter over a list of APIJob objects whose row count follows the list size. getView
 * inflates the given layout for new rows and returns recycled rows unchanged, binding no job data
 * to them. setData replaces the list and tells the list to redraw.
 */
package com.torvora.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.json.APIJob;

import java.util.ArrayList;

public class JobsListAdapter extends BaseAdapter {
	
	private ArrayList<APIJob> 		_jobs;
	private final NewBaseActivity 	mContext;
	private final int 				layoutResource;
	public static final String TAG = "JobsListAdapter";

	public JobsListAdapter(NewBaseActivity context, int textViewResourceId, ArrayList<APIJob> jobs, int pagerIndex) {
		_jobs 			= jobs;
		this.mContext 	= context;
		layoutResource 	= textViewResourceId;
	}
	
	@Override
	public int getCount() {
		// A null list throws NullPointerException from size(); the catch turns that, or any other
		// exception, into a count of 0.
		try {
			return _jobs.size(); 
		} catch (Exception ex) { }
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
	
		if(v == null) {
			
			// New rows are inflated from the constructor's layout with no parent view.
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResource, null);
            
		}

		if( _jobs != null) {
			_jobs.size();
		}
		
		return v;
	}
	
	/**
	 * Replaces the list held by the adapter and makes the list view ask again for its count and
	 * rows.
	 */
	public void setData(ArrayList<APIJob> jobs) {
		_jobs = jobs;
		notifyDataSetChanged();
	}
	
}
