// Stand-in for Google Play services maps: a framework fragment whose view is a plain light panel
// and whose GoogleMap keeps what it is given and draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xffe8e4da);
		return view;
	}

	/**
	 * The same map for the life of this fragment.
	 */
	public final GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap();
		return map;
	}
}
