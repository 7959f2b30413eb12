/*
 * Adapter that turns a list of APIAddress items into list rows inflated from
 * list_row_address_item. getView inflates a row only when no recycled view is passed in, caches
 * its child views in a ViewHolder kept in the view's tag, and then rebinds every row on every
 * call. Each item is shown in one of three ways: its favourite name alone, a full four-line
 * address, or its display name alone. An optional image resource given to the constructor replaces
 * the default arrow on every row.
 */
package com.torvora.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvora.android.R;
import com.torvora.android.object.json.APIAddress;

import java.util.ArrayList;

public class AddressAdapter extends BaseAdapter {

	public static final String TAG = "AddressAdapter";
	private Context context;
	private ArrayList<APIAddress> addresses;
	/**
	 * 0 means no custom image was passed; the two-argument constructor leaves it at 0 and getView
	 * then shows the arrow drawable.
	 */
	private int imageResource = 0;
	
	public AddressAdapter(Context context, ArrayList<APIAddress> addresses) {
		this.context 	= context;
		this.addresses 	= addresses;
	}
	
	public AddressAdapter(Context context, ArrayList<APIAddress> addresses, int imageResource) {
		this.context 		= context;
		this.addresses 		= addresses;
		this.imageResource 	= imageResource;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list shows empty instead of asking getView for
		// items.
		if(addresses != null)
			return addresses.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		if(addresses != null)
			return addresses.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Only new rows pay for inflation and findViewById; a recycled row still holds the
		// previous item's text and visibility, so every branch below must set them again.
		if(convertView==null)
		{
			vi = LayoutInflater.from(context).inflate(R.layout.list_row_address_item, null);
			holder = new ViewHolder();
			
			// Content
			holder.content_icon 		= (ImageView) vi.findViewById(R.id.content_icon);
			holder.selected_image 		= (ImageView) vi.findViewById(R.id.selected_image);
			holder.content_title 		= (TextView)	vi.findViewById(R.id.content_title);
			holder.content_subtitle 	= (TextView)	vi.findViewById(R.id.content_subtitle);
			holder.content_additional1 	= (TextView)	vi.findViewById(R.id.content_additional1);
			holder.content_additional2 	= (TextView)	vi.findViewById(R.id.content_additional2);
			
			vi.setTag(holder);
		} else {
			holder = (ViewHolder)vi.getTag();
		}
		
		// Use the custom image if one was given, otherwise the default arrow
		if(imageResource != 0) {
			holder.selected_image.setImageResource(imageResource);
		} else {
			holder.selected_image.setImageResource(R.drawable.arrow);
		}
		
		// Precedence is a non-empty favourite name, then a non-empty house, then the display name;
		// for example, favourite "" and house "12" gives the title "12 " plus the street, with
		// town, postcode and country on the lines below.
		if(addresses.get(position)._favouriteName != null && !addresses.get(position)._favouriteName.equals("")) {
			// Display favourite
			holder.content_title.setText(addresses.get(position)._favouriteName);
			
			holder.content_subtitle.setVisibility(View.GONE);
			holder.content_additional1.setVisibility(View.GONE);
			holder.content_additional2.setVisibility(View.GONE);
			
		} else if(addresses.get(position)._house != null && !addresses.get(position)._house.equals("")) {
			// Display address
			holder.content_title.setText(addresses.get(position)._house + " " + addresses.get(position)._street);
			holder.content_subtitle.setText(addresses.get(position)._town);
			holder.content_additional1.setText(addresses.get(position)._postcode);
			holder.content_additional2.setText(addresses.get(position)._country);

			// A recycled row may have these hidden
			holder.content_subtitle.setVisibility(View.VISIBLE);
			holder.content_additional1.setVisibility(View.VISIBLE);
			holder.content_additional2.setVisibility(View.VISIBLE);
		} else {
			// Display display name
			holder.content_title.setText(addresses.get(position)._displayName);

			// Same hiding as the favourite branch, so a row recycled from a full address does not
			// keep its extra lines.
			holder.content_subtitle.setVisibility(View.GONE);
			holder.content_additional1.setVisibility(View.GONE);
			holder.content_additional2.setVisibility(View.GONE);
		}
			
		
		return vi;
	}
	
	/**
	 * Holds the row's child views so rebinding a recycled row skips the lookups; one instance per
	 * inflated row, stored in that row's tag.
	 */
	private class ViewHolder {
		public ImageView content_icon;
		public ImageView selected_image;
		public TextView content_title;
		public TextView content_subtitle;
		public TextView content_additional1;
		public TextView content_additional2;
	}
}
