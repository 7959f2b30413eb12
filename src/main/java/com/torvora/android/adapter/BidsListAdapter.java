/*
 * Shows the bids of one APIJob as list rows, sorted by ascending price when the adapter is built.
 * Each row shows the provider name and a whole-pound price, plus a status label that depends on
 * the job status and on whether the bid is accepted or a system bid. Rows can also carry a
 * best-price badge, a five-star rating and up to five customer reviews. Rows are recycled through
 * a ViewHolder in the view tag, so getView resets each piece of state it uses. setData swaps in a
 * new job and refreshes the list without sorting it.
 */
package com.torvora.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.base.BaseConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BidsListAdapter extends BaseAdapter {
	
	/**
	 * Layout inflated for each new row; it must contain every id looked up in getView.
	 */
	private final int layoutResource;
	private final NewBaseActivity 	context;
	private APIJob 					_job;
	public static final String TAG = "BidsListAdapter";
	
	/**
	 * The job must not be null because job.bids is read at once. Collections.sort sorts the list
	 * it is given and sortList returns that same list, so the job's own bids list ends up
	 * reordered by price.
	 */
	public BidsListAdapter(NewBaseActivity context, int textViewResourceId, APIJob job) {
		_job = job;
		if(job.bids != null){
			_job.bids = sortList(job.bids);
		}
		this.context = context;
		this.layoutResource = textViewResourceId;
	}

	// Sorts the bids by ascending price
	private ArrayList<APIBid> sortList(ArrayList<APIBid> items)
	{
	    // Collections.sort is stable, so bids with equal prices keep their incoming order.
	    Collections.sort(items, new CustomComparator());
	    return items;
	}

	class CustomComparator implements Comparator<APIBid> {
	    @Override
	    public int compare(APIBid o1, APIBid o2) {
	        // Ascending order: a bid priced 120 comes before one priced 150.
	        return Double.compare(o1._price, o2._price);
	    }
	}
	
	@Override
	public int getCount() {
		// No job or no bids gives zero rows.
		if(_job != null && _job.bids != null){
			return _job.bids.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the APIBid, so callers must index _job.bids themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		ViewHolder holder;
		
		// Inflate and look up views only for a new row; a recycled row reuses the holder stored in
		// its tag.
		if(convertView==null)
		{
			vi = LayoutInflater.from(context).inflate(layoutResource, null);
			vi.setFocusable(false);
			holder = new ViewHolder();
			holder.content_name 	= (TextView) vi.findViewById(R.id.content_name);
			holder.content_price 	= (TextView) vi.findViewById(R.id.content_price);

			holder.tvReview1 			= (TextView)	vi.findViewById(R.id.tvReview1);
			holder.tvReview2 			= (TextView)	vi.findViewById(R.id.tvReview2);
			holder.tvReview3 			= (TextView)	vi.findViewById(R.id.tvReview3);
			holder.tvReview4 			= (TextView)	vi.findViewById(R.id.tvReview4);
			holder.tvReview5 			= (TextView)	vi.findViewById(R.id.tvReview5);
			
			// A new row starts with all review lines hidden; non-system bids reset them again
			// before filling any.
			holder.tvReview1.setVisibility(View.GONE);
			holder.tvReview2.setVisibility(View.GONE);
			holder.tvReview3.setVisibility(View.GONE);
			holder.tvReview4.setVisibility(View.GONE);
			holder.tvReview5.setVisibility(View.GONE);
			
			holder.llMain 				= vi.findViewById(R.id.llMain);
			holder.imgStar1 			= (ImageView) vi.findViewById(R.id.imgStar1);
			holder.imgStar2 			= (ImageView) vi.findViewById(R.id.imgStar2);
			holder.imgStar3 			= (ImageView) vi.findViewById(R.id.imgStar3);
			holder.imgStar4 			= (ImageView) vi.findViewById(R.id.imgStar4);
			holder.imgStar5 			= (ImageView) vi.findViewById(R.id.imgStar5);

		    holder.tvStatus 			= (TextView) vi.findViewById(R.id.tvStatus);
		    
		    holder.LLReviewsAndRatingArea 	= vi.findViewById(R.id.LLReviewArea);
			holder.LLReviewsArea 	= vi.findViewById(R.id.LLReviewsArea);
			
			holder.imageBestPrice 	= (ImageView) vi.findViewById(R.id.imageBestPrice);

			vi.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)vi.getTag();
		}
		
		// Background is set on each bind so every row, recycled or not, gets the white background.
		holder.llMain.setBackgroundColor(context.getResources().getColor(R.color.white_bkgrd));
		holder.content_name.setText(_job.bids.get(position)._serviceProviderName.toString());
		
		// The pattern groups thousands and has no fraction digits, so a price of 1234.6 is rounded
		// to "1,235" and the pound sign string is put in front.
		DecimalFormat formatter = new DecimalFormat("#,###,###");

		holder.content_price.setText(context.getString(R.string.poundsign)+formatter.format(_job.bids.get(position)._price));
		
		// For an accepted job, the accepted bid reads booked (booked_rc for a system bid) and
		// every other bid reads book_this_instead. An open job shows details for both kinds of
		// bid, and a completed job shows rate_it. Any other status leaves tvStatus as it was on
		// the last bind.
		if(_job._status==BaseConstants.JOB_STATUS_ACCEPTED)
		{
			// Boolean.TRUE.equals treats a null _accepted the same as false.
			if(Boolean.TRUE.equals(_job.bids.get(position)._accepted))
			{
				if(_job.bids.get(position)._systemBid)
					holder.tvStatus.setText(context.getResources().getString(R.string.booked_rc));
				else
					holder.tvStatus.setText(context.getResources().getString(R.string.booked));
			}
			else
			{
				holder.tvStatus.setText(context.getResources().getString(R.string.book_this_instead));
			}	
		}
		else if(_job._status==BaseConstants.JOB_STATUS_OPEN)
		{
			if(_job.bids.get(position)._systemBid)
				holder.tvStatus.setText(context.getResources().getString(R.string.details));
			else
				holder.tvStatus.setText(context.getResources().getString(R.string.details));
		}			
		else if(_job._status==BaseConstants.JOB_STATUS_COMPLETED)
		{
			holder.tvStatus.setText(context.getResources().getString(R.string.rate_it));
		}
		
		// The badge follows the bid's own _lowestBid flag, not its place after sorting.
		if(_job.bids.get(position)._lowestBid)
		{
			holder.imageBestPrice.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.imageBestPrice.setVisibility(View.GONE);
		}
			
		// System bids hide the rating and review area with INVISIBLE, which keeps its space so row
		// heights line up. This path does not touch the stars or the reviews.
		if(_job.bids.get(position)._systemBid)
		{
			holder.LLReviewsAndRatingArea.setVisibility(View.INVISIBLE); // to preserve space
		}
		else
		{
		
		
			holder.LLReviewsAndRatingArea.setVisibility(View.VISIBLE);
			
			// An average of 0 is treated as no rating; the area is hidden but keeps its space, and
			// the reviews below are still refilled.
			if(_job.bids.get(position)._avgRating==0)
			{
				holder.LLReviewsAndRatingArea.setVisibility(View.INVISIBLE); // to preserve space
			}
			else
			{
				holder.LLReviewsAndRatingArea.setVisibility(View.VISIBLE);
				
				holder.imgStar1.setVisibility(View.VISIBLE);
				holder.imgStar2.setVisibility(View.VISIBLE);
				holder.imgStar3.setVisibility(View.VISIBLE);
				holder.imgStar4.setVisibility(View.VISIBLE);
				holder.imgStar5.setVisibility(View.VISIBLE);
				
				// Filled stars equal the rating rounded up: 3.2 fails the <=3 test and passes <=4,
				// giving four purple stars. Anything above 4 gives five, and any value up to 1
				// gives one.
				if(_job.bids.get(position)._avgRating<=1)
				{
					holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar2.setImageResource(R.drawable.star_empty_white_matte);
					holder.imgStar3.setImageResource(R.drawable.star_empty_white_matte);
					holder.imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					holder.imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				}
				else if(_job.bids.get(position)._avgRating<=2)
				{
					holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar2.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar3.setImageResource(R.drawable.star_empty_white_matte);
					holder.imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					holder.imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				}
				else if(_job.bids.get(position)._avgRating<=3)
				{
					holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar2.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar3.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar4.setImageResource(R.drawable.star_empty_white_matte);
					holder.imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				}
				else if(_job.bids.get(position)._avgRating<=4)
				{
					holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar2.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar3.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar4.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar5.setImageResource(R.drawable.star_empty_white_matte);
				}
				else
				{
					holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar2.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar3.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar4.setImageResource(R.drawable.star_matte_purple);
					holder.imgStar5.setImageResource(R.drawable.star_matte_purple);
				}
			}
			
			// Clear all five review lines first, because a recycled row may still show the
			// previous bid's reviews.
			holder.tvReview1.setVisibility(View.GONE);
			holder.tvReview2.setVisibility(View.GONE);
			holder.tvReview3.setVisibility(View.GONE);
			holder.tvReview4.setVisibility(View.GONE);
			holder.tvReview5.setVisibility(View.GONE);
			
			// Show up to the five most recent reviews, newest first
			if(_job.bids.get(position)._customerReviews!=null && _job.bids.get(position)._customerReviews.size()!=0)
			{
				if(_job.bids.get(position)._customerReviews.size()>0)
				{
					holder.LLReviewsArea.setVisibility(View.VISIBLE);
					
					if(_job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-1)!=null && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-1)._review!=null)
					{
						holder.tvReview1.setVisibility(View.VISIBLE);
						holder.tvReview1.setText(_job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-1)._review.replace("<br />", ""));
					}
					
					if(_job.bids.get(position)._customerReviews.size()>1 && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-2)!=null && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-2)._review!=null)
					{
						holder.tvReview2.setVisibility(View.VISIBLE);
						holder.tvReview2.setText(_job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-2)._review.replace("<br />", ""));
					}
					
					if(_job.bids.get(position)._customerReviews.size()>2 && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-3)!=null && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-3)._review!=null)
					{
						holder.tvReview3.setVisibility(View.VISIBLE);
						holder.tvReview3.setText(_job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-3)._review.replace("<br />", ""));
					}
					
					if(_job.bids.get(position)._customerReviews.size()>3 && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-4)!=null && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-4)._review!=null)
					{
						holder.tvReview4.setVisibility(View.VISIBLE);
						holder.tvReview4.setText(_job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-4)._review.replace("<br />", ""));
					}
					
					if(_job.bids.get(position)._customerReviews.size()>4 && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-5)!=null && _job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-5)._review!=null)
					{
						holder.tvReview5.setVisibility(View.VISIBLE);
						holder.tvReview5.setText(_job.bids.get(position)._customerReviews.get(_job.bids.get(position)._customerReviews.size()-5)._review.replace("<br />", ""));
					}
				}
				else
				{
					holder.LLReviewsArea.setVisibility(View.INVISIBLE); // to preserve space	
				}
			}
		}
		
		return vi;
	}
	
	/**
	 * The new job's bids are shown in the order they come in, because only the constructor sorts.
	 */
	public void setData(APIJob job) {
		_job = job;
		notifyDataSetChanged();
	}
	
	/**
	 * Caches one row's child views; one instance per inflated row, kept in that row's tag.
	 */
	private class ViewHolder {
		public View LLReviewsAndRatingArea;
		public View LLReviewsArea;
		public TextView content_name;
		public TextView content_price;
		public TextView tvReview1;
		public TextView tvReview2;
		public TextView tvReview3;
		public TextView tvReview4;
		public TextView tvReview5;
	    public TextView tvStatus;
	    public ImageView imageBestPrice;
	    public ImageView imgStar1;
	    public ImageView imgStar2;
	    public ImageView imgStar3;
	    public ImageView imgStar4;
	    public ImageView imgStar5;
	    public View llMain;
	}
}
