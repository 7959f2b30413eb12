/*
 * Builds one ViewPager page per booking (APIJob) from the pager_item layout. Each page shows
 * either the open-booking panel with its list of bids, or the accepted-booking panel with the
 * chosen bid's operator details. instantiateItem fills the shared header and stores the from/to/at
 * and flight strings in fields. It then calls displayNonAcceptedBooking or displayAcceptedBooking,
 * which read those fields, so both must run after it within the same call. Taps on cancel, bids
 * and contact details, and pull-to-refresh, are passed to the NewBaseActivity. Because every page
 * reports POSITION_NONE, setData makes the pager rebuild all pages.
 */
package com.torvora.android.adapter;

import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.base.BaseConstants;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Each page's key object is its own inflated root view, so no separate model object is tracked per
 * position.
 */
public class MyPagerAdapter extends PagerAdapter
{

	static final String TAG = "MyPagerAdapter";
	/**
	 * Supplies the inflater, string resources and context, and receives every user action from the
	 * pages.
	 */
	private NewBaseActivity activity;
	/**
	 * May be null; getCount then reports zero pages and instantiateItem builds an empty layout.
	 */
	private ArrayList<APIJob> _jobs;
	/**
	 * Replaced each time an open-booking page is built, so it refers only to the most recently
	 * built page's bid adapter.
	 */
	private BidsListAdapter listAdapter;
	/**
	 * strFlight and the three strTitle fields hold values for the page currently being built.
	 * instantiateItem writes them and the display methods read them during the same call. Building
	 * the next page overwrites them, so they are not valid outside that call.
	 */
	private String strFlight;
	private String strTitleAt;
	private String strTitleFrom;
	private String strTitleTo;
	
	public MyPagerAdapter(NewBaseActivity newBaseActivity,ArrayList<APIJob> jobs) {
		activity = newBaseActivity;
		_jobs = jobs;
	}
	
	/**
	 * Swaps in the new list by reference and notifies the pager; with getItemPosition returning
	 * POSITION_NONE, every existing page is destroyed and rebuilt from the new list.
	 */
	public void setData(ArrayList<APIJob> jobs){
		Log.d(TAG, "setData");
		_jobs = jobs;
		this.notifyDataSetChanged();
	}

	//returns the number of pages
	@Override
	public int getCount() {
		return ((_jobs != null) ? _jobs.size() : 0);
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes notifyDataSetChanged recreate all pages instead of
		// keeping stale ones whose job may have changed or moved.
		return POSITION_NONE;
	}
	
	//returns true if the key object is associated with the page view
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view itself as the key.
		return object == view;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Fallback title, kept when the list is null or the position is out of range, since the
		// resulting exception is caught and ignored.
		String s = "No bookings recorded";
		try {
			// Unpadded day/month/year, unlike getDateTimeString: day 5, month 3 give "5/3/"
			// followed by the year.
			s = Integer.toString(_jobs.get(position)._jobDateTimeDay) + "/" + Integer.toString(_jobs.get(position)._jobDateTimeMonth) + "/" + Integer.toString(_jobs.get(position)._jobDateTimeYear);
		} catch (Exception e) {
			
		}
		return s;
	}

	//creates the page for the given position; adds the page to the container and returns the page
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflating with attachToRoot false lets the container supply layout params without
		// attaching the view. addView then attaches it exactly once; the view is added even when
		// no job exists for the position.
		view = inflater.inflate(R.layout.pager_item, container, false);
		//add the view to the pager container and then return the view
		container.addView(view);

		final TextView tvBookingTitleFrom = (TextView) view.findViewById(R.id.tvBookingTitleFrom);
		final TextView tvBookingTitleTo = (TextView) view.findViewById(R.id.tvBookingTitleTo);
		final TextView tvBookingTitleAt = (TextView) view.findViewById(R.id.tvBookingTitleAt);
		final TextView tvBookingTitleNumber = (TextView) view.findViewById(R.id.tvBookingTitleNumber);
		final TextView tvBookingId = (TextView) view.findViewById(R.id.tvBookingId);
		Button btnCancelBooking = (Button) view.findViewById(R.id.btnCancelBooking);
		
		// When the list is empty or the position is past its end, the page stays as inflated, with
		// no text, listeners or panel choice applied.
		if ((_jobs != null) && (_jobs.size() > 0) && (position < _jobs.size())) {
			final APIJob job = _jobs.get(position);
			
			// Fires each time a page is built, which is not necessarily when that page becomes
			// visible.
			activity.onJobSelected(job);
			
			btnCancelBooking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onCancelBookingSelected(job);
				}
			});
			
			tvBookingId.setText("#" + job._id);
			strTitleFrom = activity.getResources().getString(R.string.from) + ": " + job._displayName;
			tvBookingTitleFrom.setText(strTitleFrom);
			strTitleTo = activity.getResources().getString(R.string.to) + " " + job._toDisplayName;
			tvBookingTitleTo.setText(strTitleTo);
			strTitleAt = activity.getResources().getString(R.string.at) + " " + getDateTimeString(job);
			tvBookingTitleAt.setText(strTitleAt);
			if (_jobs.size() > 1){
				tvBookingTitleNumber.setVisibility(View.VISIBLE);
				// The counter appears only when there are two or more bookings, e.g. position 1 of
				// 3 reads "Booking" then "2/3" on the next line.
				tvBookingTitleNumber.setText("Booking\n" + Integer.toString(position + 1) + "/" + Integer.toString(_jobs.size()));
			} else {
				tvBookingTitleNumber.setVisibility(View.GONE);
			}

			// Must be reset here because the field still holds the previous page's value.
			strFlight = "";
			// Each flight part is trimmed and used only if non-blank. The parts are joined with no
			// separator, and an empty result later hides the flight row.
			if ((job._flightPart1 != null) && (!job._flightPart1.trim().equals(""))){
				strFlight = job._flightPart1.trim();
			}
			if ((job._flightPart2 != null) && (!job._flightPart2.trim().equals(""))){
				strFlight = strFlight + job._flightPart2.trim();
			}

			// Any status other than accepted shows the bids panel. An accepted job whose
			// getAcceptedBid returns null gets neither panel set up, leaving the layout's default
			// visibility.
			if (job != null && job._status != BaseConstants.JOB_STATUS_ACCEPTED){
				displayNonAcceptedBooking(view, job);
			} else if (job != null){
					APIBid bid = _jobs.get(position).getAcceptedBid();
					if (bid != null){
						displayAcceptedBooking(view, job, bid);
					} 
			}
		}

		return (view);
	}
	
	/**
	 * Zero-pads day, month, hour and minute to two digits but leaves the year as is. For example,
	 * day 5, month 11, hour 9 and minute 7 give "05/11/<year> 09:07".
	 */
	private String getDateTimeString(APIJob job){
		String returnStr;
		if (job._jobDateTimeDay < 10){
			returnStr = "0"+job._jobDateTimeDay+"/";
		} else {
			returnStr = job._jobDateTimeDay+"/";
		}
		if (job._jobDateTimeMonth < 10){
			returnStr += "0"+job._jobDateTimeMonth+"/"+job._jobDateTimeYear+" ";
		} else {
			returnStr += job._jobDateTimeMonth+"/"+job._jobDateTimeYear+" ";
		}
		if (job._jobDateTimeHour < 10){
			returnStr += "0"+job._jobDateTimeHour+":";
		} else {
			returnStr += job._jobDateTimeHour+":";
		}
		if (job._jobDateTimeMin < 10){
			returnStr += "0"+job._jobDateTimeMin;
		} else {
			returnStr += job._jobDateTimeMin;
		}
		return returnStr;
	}
	
	/**
	 * Same formatting as getDateTimeString but reads the return-trip fields; it is called only
	 * when _returnRide is true.
	 */
	private String getReturnDateTimeString(APIJob job){
		String returnStr;
		if (job._returnDateTimeDay < 10){
			returnStr = "0"+job._returnDateTimeDay+"/";
		} else {
			returnStr = job._returnDateTimeDay+"/";
		}
		if (job._returnDateTimeMonth < 10){
			returnStr += "0"+job._returnDateTimeMonth+"/"+job._returnDateTimeYear+" ";
		} else {
			returnStr += job._returnDateTimeMonth+"/"+job._returnDateTimeYear+" ";
		}
		if (job._returnDateTimeHour < 10){
			returnStr += "0"+job._returnDateTimeHour+":";
		} else {
			returnStr += job._returnDateTimeHour+":";
		}
		if (job._returnDateTimeMin < 10){
			returnStr += "0"+job._returnDateTimeMin;
		} else {
			returnStr += job._returnDateTimeMin;
		}
		return returnStr;
	}


	//removes the page from the container for the given position
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key is the view returned by instantiateItem, so it can be cast and removed directly.
		container.removeView((View) object);
	}

	/**
	 * Shows the accepted panel and hides the open one, then fills route, price, operator, extras,
	 * rating and contact rows from the job and its accepted bid. It relies on the strTitle fields
	 * and strFlight already being set for this job.
	 */
	private void displayAcceptedBooking(View view, final APIJob job, final APIBid bid) {
		View LLBookingDetails = view.findViewById(R.id.LLBookingDetails);
		View LLAcceptedBookingDetails = view.findViewById(R.id.LLAcceptedBookingDetails);
		
		LLBookingDetails.setVisibility(View.GONE);
		LLAcceptedBookingDetails.setVisibility(View.VISIBLE);

		TextView tvFrom_confirmed = (TextView) view.findViewById(R.id.tvFrom_confirmed);
		TextView tvTo_confirmed = (TextView) view.findViewById(R.id.tvTo_confirmed);
		TextView tvAt_confirmed = (TextView) view.findViewById(R.id.tvAt_confirmed);
		TextView tvReturn_confirmed = (TextView) view.findViewById(R.id.tvReturn_confirmed);

		TextView tvInstructions_confirmed = (TextView) view.findViewById(R.id.tvInstructions_confirmed);
		TextView tvFlightDetails_confirmed = (TextView) view.findViewById(R.id.tvFlightDetails_confirmed);

		TextView tvPrice_confirmed = (TextView) view.findViewById(R.id.tvPrice_confirmed);
		TextView tvCompanyName_confirmed = (TextView) view.findViewById(R.id.tvCompanyName_confirmed);

		tvFrom_confirmed.setText(strTitleFrom);
		tvTo_confirmed.setText(strTitleTo);
		tvAt_confirmed.setText(strTitleAt);
		// The return row is hidden unless _returnRide is exactly true.
		if (job._returnRide != true){
			tvReturn_confirmed.setVisibility(View.GONE);
		} else {
			tvReturn_confirmed.setVisibility(View.VISIBLE);
			tvReturn_confirmed.setText(activity.getResources().getString(R.string.return_word) + "  " + getReturnDateTimeString(job));
		}


		tvInstructions_confirmed.setText(job._instructions);
		if (strFlight.equals("")){
			tvFlightDetails_confirmed.setVisibility(View.GONE);
		} else {
			tvFlightDetails_confirmed.setVisibility(View.VISIBLE);
			tvFlightDetails_confirmed.setText(strFlight);
		}
		
		// Groups thousands with commas and shows no decimal places, so a price of 1234.6 displays
		// as "1,235" after the pound-sign string.
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		tvPrice_confirmed.setText(activity.getString(R.string.poundsign)+formatter.format(bid._price));
		tvCompanyName_confirmed.setText(bid._serviceProviderName);
		// A tap on the accepted operator or its price opens the bid's details, as the bids list does.
		View.OnClickListener showDetails = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onBookItSelected(job, bid);
			}
		};
		tvCompanyName_confirmed.setOnClickListener(showDetails);
		tvPrice_confirmed.setOnClickListener(showDetails);
		
		final TextView tvContactNumber_confirmed = (TextView) view.findViewById(R.id.tvContactNumber_confirmed);
		final TextView tvContactEmail_confirmed = (TextView) view.findViewById(R.id.tvContactEmail_confirmed);
		
		View LLRatingArea_confirmed = view.findViewById(R.id.LLRatingArea_confirmed);
		View LLContactDetailsArea_confirmed = view.findViewById(R.id.LLContactDetailsArea_confirmed);

		ImageView imgStar1_confirmed = (ImageView) view.findViewById(R.id.imgStar1_confirmed);
		ImageView imgStar2_confirmed = (ImageView) view.findViewById(R.id.imgStar2_confirmed);
		ImageView imgStar3_confirmed = (ImageView) view.findViewById(R.id.imgStar3_confirmed);
		ImageView imgStar4_confirmed = (ImageView) view.findViewById(R.id.imgStar4_confirmed);
		ImageView imgStar5_confirmed = (ImageView) view.findViewById(R.id.imgStar5_confirmed);

		ImageView image_airconditioning_confirmed = (ImageView) view.findViewById(R.id.image_airconditioning_confirmed);
		ImageView image_childseat_confirmed = (ImageView) view.findViewById(R.id.image_childseat_confirmed);
		ImageView image_wheelchair_confirmed = (ImageView) view.findViewById(R.id.image_wheelchair_confirmed);
		ImageView image_pet_confirmed = (ImageView) view.findViewById(R.id.image_pet_confirmed);
		ImageView image_executivecar_confirmed = (ImageView) view.findViewById(R.id.image_executivecar_confirmed);

		// _specialServices packs five extras as 16, 8, 4, 2 and 1, checked from highest to lowest
		// and subtracted as each is found. For example, 13 shows pet (leaving 5), then wheelchair
		// (leaving 1), then air conditioning. With 0 the whole area is hidden and the individual
		// icons are left untouched.
		int sp = job._specialServices;
		// If none selected, no need to display anything
		if (sp == 0) {
			view.findViewById(R.id.LL_sp_area_confirmed).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.LL_sp_area_confirmed).setVisibility(View.VISIBLE);
			// Decode the special services bit flags, highest first
			if (sp >= 16) {
				image_executivecar_confirmed.setVisibility(View.VISIBLE);
				sp = sp - 16;
			} else {
				image_executivecar_confirmed.setVisibility(View.GONE);
			}
			if (sp >= 8) {
				image_pet_confirmed.setVisibility(View.VISIBLE);
				sp = sp - 8;
			} else {
				image_pet_confirmed.setVisibility(View.GONE);
			}
			if (sp >= 4) {
				image_wheelchair_confirmed.setVisibility(View.VISIBLE);
				sp = sp - 4;
			} else {
				image_wheelchair_confirmed.setVisibility(View.GONE);
			}
			if (sp >= 2) {
				image_childseat_confirmed.setVisibility(View.VISIBLE);
				sp = sp - 2;
			} else {
				image_childseat_confirmed.setVisibility(View.GONE);
			}
			if (sp == 1) {
				image_airconditioning_confirmed.setVisibility(View.VISIBLE);
			} else {
				image_airconditioning_confirmed.setVisibility(View.GONE);
			}
		}
		
		// For a system bid the rating row becomes INVISIBLE, so it still takes up space, while the
		// contact area is GONE and takes none; no contact listeners are attached.
		if (bid._systemBid == true) {
			LLRatingArea_confirmed.setVisibility(View.INVISIBLE);
			LLContactDetailsArea_confirmed.setVisibility(View.GONE);
		} else {
			LLRatingArea_confirmed.setVisibility(View.VISIBLE);
			LLContactDetailsArea_confirmed.setVisibility(View.VISIBLE);
			// The number and email are underlined and made tappable. Each tap passes the raw bid
			// value to the activity's call or email handler.
			tvContactNumber_confirmed.setText(activity.getString(R.string.contact_number)+": "+bid._serviceProviderContactNumber);
			tvContactEmail_confirmed.setText(activity.getString(R.string.contact_email)+": "+bid._serviceProviderEmail);
			tvContactNumber_confirmed.setPaintFlags(tvContactNumber_confirmed.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvContactEmail_confirmed.setPaintFlags(tvContactEmail_confirmed.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			tvContactNumber_confirmed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.callSP(bid._serviceProviderContactNumber);
				}
			});
			tvContactEmail_confirmed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.emailSP(bid._serviceProviderEmail);
				}
			});
			
			// A zero average rating hides the stars while keeping their space; the later branches
			// always make all five star views visible before choosing images.
			if (bid._avgRating == 0){ //then hide ratings
				LLRatingArea_confirmed.setVisibility(View.INVISIBLE);
			} else {
				LLRatingArea_confirmed.setVisibility(View.VISIBLE);
				imgStar1_confirmed.setVisibility(View.VISIBLE);
				imgStar2_confirmed.setVisibility(View.VISIBLE);
				imgStar3_confirmed.setVisibility(View.VISIBLE);
				imgStar4_confirmed.setVisibility(View.VISIBLE);
				imgStar5_confirmed.setVisibility(View.VISIBLE);
				// Ratings are bucketed by upper bound, so filled stars equal the first bound the
				// rating does not exceed. A rating of 3 fills three stars and anything above 4
				// fills all five.
				if (bid._avgRating <= 1) {
					imgStar1_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar2_confirmed.setImageResource(R.drawable.star_empty_white_matte);
					imgStar3_confirmed.setImageResource(R.drawable.star_empty_white_matte);
					imgStar4_confirmed.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5_confirmed.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 2) {
					imgStar1_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar2_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar3_confirmed.setImageResource(R.drawable.star_empty_white_matte);
					imgStar4_confirmed.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5_confirmed.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 3) {
					imgStar1_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar2_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar3_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar4_confirmed.setImageResource(R.drawable.star_empty_white_matte);
					imgStar5_confirmed.setImageResource(R.drawable.star_empty_white_matte);
				} else if (bid._avgRating <= 4) {
					imgStar1_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar2_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar3_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar4_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar5_confirmed.setImageResource(R.drawable.star_empty_white_matte);
				} else {
					imgStar1_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar2_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar3_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar4_confirmed.setImageResource(R.drawable.star_matte_purple);
					imgStar5_confirmed.setImageResource(R.drawable.star_matte_purple);
				}
			}
		}
		
	}

	/**
	 * Shows the open panel and hides the accepted one, fills route, passengers, flight,
	 * instructions and extras, then binds the bid list. Like displayAcceptedBooking, it depends on
	 * fields set by instantiateItem.
	 */
	private void displayNonAcceptedBooking(View view, final APIJob job) {
		View LLBookingDetails = view.findViewById(R.id.LLBookingDetails);
		View LLAcceptedBookingDetails = view.findViewById(R.id.LLAcceptedBookingDetails);
		
		LLBookingDetails.setVisibility(View.VISIBLE);
		LLAcceptedBookingDetails.setVisibility(View.GONE);
		
		
		TextView tvFrom = (TextView) view.findViewById(R.id.tvFrom);
		TextView tvTo = (TextView) view.findViewById(R.id.tvTo);
		TextView tvAt = (TextView) view.findViewById(R.id.tvAt);
		TextView tvReturn = (TextView) view.findViewById(R.id.tvReturn);
		TextView tvPassengersLuggage = (TextView) view.findViewById(R.id.tvPassengersLuggage);
		TextView etFlight = (TextView) view.findViewById(R.id.etFlight);
		TextView etInstructions = (TextView) view.findViewById(R.id.etInstructions);
		
		tvFrom.setText(strTitleFrom);
		tvTo.setText(strTitleTo);
		tvAt.setText(strTitleAt);
		if (job._returnRide != true){
			tvReturn.setVisibility(View.GONE);
		} else {
			tvReturn.setVisibility(View.VISIBLE);
			tvReturn.setText(activity.getResources().getString(R.string.return_word) + "  " + getReturnDateTimeString(job));
		}

		// Built from counts and localized words, e.g. 2 passengers and 1 luggage give "2
		// <passengers> <and> 1 <luggage>".
		tvPassengersLuggage.setText(job._passengers + " " + activity.getResources().getString(R.string.passengers) + " " + activity.getResources().getString(R.string.and_word) + " " + job._luggage + " " + activity.getResources().getString(R.string.luggage));
		if (strFlight.equals("")){
			etFlight.setVisibility(View.GONE);
		} else {
			etFlight.setVisibility(View.VISIBLE);
			etFlight.setText(strFlight);
		}
		
		// Instructions are shown only when non-blank, whereas the accepted panel sets them without
		// this check.
		if ((job._instructions != null) && (!job._instructions.trim().equals(""))){
			etInstructions.setVisibility(View.VISIBLE);
			etInstructions.setText(job._instructions);
		} else {
			etInstructions.setVisibility(View.GONE);
		}
		
		ImageView image_airconditioning = (ImageView) view.findViewById(R.id.image_airconditioning);
		ImageView image_childseat = (ImageView) view.findViewById(R.id.image_childseat);
		ImageView image_wheelchair = (ImageView) view.findViewById(R.id.image_wheelchair);
		ImageView image_pet = (ImageView) view.findViewById(R.id.image_pet);
		ImageView image_executivecar = (ImageView) view.findViewById(R.id.image_executivecar);
		int sp = job._specialServices;
		// If none selected, no need to display anything
		if (sp == 0) {
			view.findViewById(R.id.LL_sp_area).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.LL_sp_area).setVisibility(View.VISIBLE);
			// Decode the special services bit flags, highest first
			if (sp >= 16) {
				image_executivecar.setVisibility(View.VISIBLE);
				sp = sp - 16;
			} else {
				image_executivecar.setVisibility(View.GONE);
			}
			if (sp >= 8) {
				image_pet.setVisibility(View.VISIBLE);
				sp = sp - 8;
			} else {
				image_pet.setVisibility(View.GONE);
			}
			if (sp >= 4) {
				image_wheelchair.setVisibility(View.VISIBLE);
				sp = sp - 4;
			} else {
				image_wheelchair.setVisibility(View.GONE);
			}
			if (sp >= 2) {
				image_childseat.setVisibility(View.VISIBLE);
				sp = sp - 2;
			} else {
				image_childseat.setVisibility(View.GONE);
			}
			if (sp == 1) {
				image_airconditioning.setVisibility(View.VISIBLE);
			} else {
				image_airconditioning.setVisibility(View.GONE);
			}
		}

	    // Load the bids into list view
		
	    /*
	     * Lowest Bid
	     */
	    if (job != null && job.bids != null && job.bids.size() > 0) {
	    	// Because the comparison is <=, the last bid among equal lowest prices is chosen.
	    	// Prices 30, 25, 25 mark index 2. Only that bid's _lowestBid is set to true; flags on
	    	// other bids are not cleared here.
	    	float lowestBidPrice = job.bids.get(0)._price;
	    	int lowestBidNIndex = 0;
		    for (int i=0; i<job.bids.size(); i++) {
		    	APIBid b = job.bids.get(i);
		    	if (b._price <= lowestBidPrice) {
		    		lowestBidPrice = b._price;
		    		lowestBidNIndex = i;
		    	}
		    }
		    job.bids.get(lowestBidNIndex)._lowestBid = true;
	    }
			
		// Pull-to-refresh asks the activity to reload rides. It then ends the refresh animation
		// straight away, without waiting for new data to arrive.
		final PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listViewBids);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(activity, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				activity.getMyRides(false);
				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();
			}
		});
		
		// Add an end-of-list listener
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Nothing to do
			}
		});
	    
		// The list inside the pull-to-refresh wrapper is what holds the adapter and click listener
		// and is registered for the context menu.
		ListView actualListView = mPullRefreshListView.getRefreshableView();
	    activity.registerForContextMenu(actualListView);
		// The adapter receives the whole job, including the _lowestBid flag set above.
		listAdapter = new BidsListAdapter(activity, R.layout.list_row_item_bid, job);
		actualListView.setAdapter(listAdapter);
	    
	    AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View clickedView, int listItem,
					long id) { // account for the header in the list
				try {
					// The list's header takes position 0, so list position 1 maps to bids index 0.
					// A click the bids list cannot resolve is caught and only its stack trace
					// printed.
					activity.onBookItSelected(job, job.bids.get(listItem-1));
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		};
			
		actualListView.setOnItemClickListener(listListener );
	}



}
