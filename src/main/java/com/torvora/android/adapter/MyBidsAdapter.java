/*
 * Binds a job's bids to list rows: each row shows the provider name, price, a status label, a star
 * rating and up to five recent reviews. The constructor stores the job and bid list, `getCount`
 * and `getItem` expose that list, and `getView` inflates or reuses a row and fills it. Name,
 * price, rating and reviews come from `_bids`, while the accepted and system flags come from
 * `_job.bids` at the same position. Both lists must therefore be in the same order, and
 * `_job.bids` must be at least as long as `_bids`. `getValidToString` formats a bid's expiry
 * fields as zero-padded text.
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
import com.torvora.android.object.json.APIBid;
import com.torvora.android.object.json.APIJob;
import com.torvora.android.base.BaseConstants;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////
public class MyBidsAdapter extends BaseAdapter
{
    ////////////////////////////////////////////////////////////////
    public final static String TAG = "MyBidsAdapter";
    ////////////////////////////////////////////////////////////////
    private Context context;
    /**
     * Drives the row count and supplies name, price, rating and reviews; null means an empty list.
     */
    private ArrayList<APIBid> _bids;
    /**
     * Supplies the job status that picks the status label, plus the bid list read for the accepted
     * and system flags.
     */
    private APIJob _job;


    ////////////////////////////////////////////////////////////////
    public MyBidsAdapter(Context c, APIJob job, ArrayList<APIBid> bids)
    {
        // The constructor keeps the given references as they are, so later changes to those
        // objects show up on the next bind.
        context = c;
        _job = job;
        _bids = bids;
    }

    ////////////////////////////////////////////////////////////////
    @Override
    public int getCount()
    {
        // A null list reports zero rows, so `getView` is never asked for a position and never
        // reads the null list.
        return _bids != null ? _bids.size() : 0;
    }

    ////////////////////////////////////////////////////////////////
    @Override
    public Object getItem(int position)
    {
        // With a null list this returns null, but an out-of-range position still throws from
        // `ArrayList.get`.
        return _bids != null ? _bids.get(position) : null;
    }

    ////////////////////////////////////////////////////////////////
    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so an id follows the slot, not the bid, if the list is
        // reordered.
        return position;
    }

    ////////////////////////////////////////////////////////////////
    private class ViewHolder {
        /**
         * The holder caches one row's child views so that a reused row skips the `findViewById`
         * lookups.
         */
        public View llMain;
        public TextView content_name;
        public TextView content_price;
        public TextView tvReview1;
        public TextView tvReview2;
        public TextView tvReview3;
        public TextView tvReview4;
        public TextView tvReview5;
        public ImageView imgStar1, imgStar2, imgStar3, imgStar4, imgStar5;
        public TextView tvStatus;
        /**
         * This whole block is hidden for system bids, and its stars and review lines are filled
         * only for other bids.
         */
        public View LLReviewArea;
    }

    ////////////////////////////////////////////////////////////////
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // `convertView` is a previously shown row offered for reuse, so every field set below must
        // be set on each bind, or old values remain.
        View vi = convertView;
        ViewHolder holder;
        if(convertView == null)
        {
            // The row is inflated without a parent, so layout parameters from its root are not
            // resolved against the list here.
            vi = LayoutInflater.from(context).inflate(R.layout.list_row_item_bid, null);
            // The row view itself is made non-focusable.
            vi.setFocusable(false);
            holder = new ViewHolder();
            holder.content_name = (TextView) vi.findViewById(R.id.content_name);
            holder.content_price = (TextView) vi.findViewById(R.id.content_price);
            holder.tvReview1 = (TextView) vi.findViewById(R.id.tvReview1);
            holder.tvReview2 = (TextView) vi.findViewById(R.id.tvReview2);
            holder.tvReview3 = (TextView) vi.findViewById(R.id.tvReview3);
            holder.tvReview4 = (TextView) vi.findViewById(R.id.tvReview4);
            holder.tvReview5 = (TextView) vi.findViewById(R.id.tvReview5);
            // Review lines start hidden on a freshly inflated row; for non-system bids the review
            // code below resets them to `INVISIBLE` before filling them.
            holder.tvReview1.setVisibility(View.GONE);
            holder.tvReview2.setVisibility(View.GONE);
            holder.tvReview3.setVisibility(View.GONE);
            holder.tvReview4.setVisibility(View.GONE);
            holder.tvReview5.setVisibility(View.GONE);
            holder.llMain = vi.findViewById(R.id.llMain);
            holder.imgStar1 = (ImageView)vi.findViewById(R.id.imgStar1);
            holder.imgStar2 = (ImageView)vi.findViewById(R.id.imgStar2);
            holder.imgStar3 = (ImageView)vi.findViewById(R.id.imgStar3);
            holder.imgStar4 = (ImageView)vi.findViewById(R.id.imgStar4);
            holder.imgStar5 = (ImageView)vi.findViewById(R.id.imgStar5);
            holder.tvStatus = (TextView)vi.findViewById(R.id.tvStatus);
            holder.LLReviewArea = vi.findViewById(R.id.LLReviewArea);

            // Storing the holder as the tag is what lets the `else` branch recover the cached
            // views from a reused row.
            vi.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)vi.getTag();
        }

        holder.llMain.setBackgroundColor(context.getResources().getColor(R.color.white_bkgrd));
        // `_serviceProviderName` is dereferenced directly, so a null name throws
        // `NullPointerException` here.
        holder.content_name.setText(_bids.get(position)._serviceProviderName.toString());
        // Float.toString prints the float's own shortest form, so 10 shows as "10.0" and 21.3 as
        // "21.3", with no fixed number of decimals.
        holder.content_price.setText(context.getString(R.string.poundsign) + Float.toString(_bids.get(position)._price));

        // For statuses other than these three, `tvStatus` keeps whatever text and enabled state
        // the layout or the previously bound row left. The completed branch also leaves the
        // enabled state unchanged.
        if (_job._status == BaseConstants.JOB_STATUS_ACCEPTED) //already booked someone
        {
            // `Boolean.TRUE.equals` treats a null `_accepted` the same as false, so such a bid
            // gets the "book this instead" label.
            if (Boolean.TRUE.equals(_job.bids.get(position)._accepted)) { //this bid has been accepted
                // System bids get the `_rc` variant of the booked label.
                if (_job.bids.get(position)._systemBid)
                    holder.tvStatus.setText(context.getResources().getString(R.string.booked_rc));
                else
                    holder.tvStatus.setText(context.getResources().getString(R.string.booked));
                // The accepted bid's label is disabled, while every other bid stays enabled so
                // another provider can still be chosen.
                holder.tvStatus.setEnabled(false);

            }else {
                // On an accepted job, every bid not marked accepted is offered as a replacement
                // booking.
                holder.tvStatus.setText(context.getResources().getString(R.string.book_this_instead));
                holder.tvStatus.setEnabled(true);
            }

        } else if (_job._status == BaseConstants.JOB_STATUS_OPEN) {

            holder.tvStatus.setEnabled(true);
            // On an open job, system bids again get the `_rc` wording, and all labels are enabled.
            if (_job.bids.get(position)._systemBid)
                holder.tvStatus.setText(context.getResources().getString(R.string.book_it_now_rc));
            else
                holder.tvStatus.setText(context.getResources().getString(R.string.book_it_now));

        } else if (_job._status == BaseConstants.JOB_STATUS_COMPLETED) {
            // A completed job shows the same rating prompt on every row, whatever the bid.
            holder.tvStatus.setText(context.getResources().getString(R.string.rate_it));
        }

        // The check reads `_job.bids`, not `_bids`, so the two lists must match at this index.
        if (_job.bids.get(position)._systemBid)
            holder.LLReviewArea.setVisibility(View.GONE);
        else
        {
            holder.LLReviewArea.setVisibility(View.VISIBLE);

            // An average of exactly 0 is taken as "no rating" and hides all five stars, rather
            // than showing five empty ones.
            if (_bids.get(position)._avgRating == 0) {
                holder.imgStar1.setVisibility(View.GONE);
                holder.imgStar2.setVisibility(View.GONE);
                holder.imgStar3.setVisibility(View.GONE);
                holder.imgStar4.setVisibility(View.GONE);
                holder.imgStar5.setVisibility(View.GONE);
            }
            else
            {
                holder.imgStar1.setVisibility(View.VISIBLE);
                holder.imgStar2.setVisibility(View.VISIBLE);
                holder.imgStar3.setVisibility(View.VISIBLE);
                holder.imgStar4.setVisibility(View.VISIBLE);
                holder.imgStar5.setVisibility(View.VISIBLE);

                // The average is rounded up to whole stars: 0.4 gives one star, 2.5 fails the `<=
                // 2` test and passes `<= 3`, giving three stars, and 4.2 falls to the `else`
                // branch and gives five.
                if (_bids.get(position)._avgRating <= 1) {
                    holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar2.setImageResource(R.drawable.star_empty_white_matte);
                    holder.imgStar3.setImageResource(R.drawable.star_empty_white_matte);
                    holder.imgStar4.setImageResource(R.drawable.star_empty_white_matte);
                    holder.imgStar5.setImageResource(R.drawable.star_empty_white_matte);
                } else if (_bids.get(position)._avgRating <= 2) {
                    holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar2.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar3.setImageResource(R.drawable.star_empty_white_matte);
                    holder.imgStar4.setImageResource(R.drawable.star_empty_white_matte);
                    holder.imgStar5.setImageResource(R.drawable.star_empty_white_matte);
                } else if (_bids.get(position)._avgRating <= 3) {
                    holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar2.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar3.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar4.setImageResource(R.drawable.star_empty_white_matte);
                    holder.imgStar5.setImageResource(R.drawable.star_empty_white_matte);
                } else if (_bids.get(position)._avgRating <= 4) {
                    holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar2.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar3.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar4.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar5.setImageResource(R.drawable.star_empty_white_matte);
                } else {
                    holder.imgStar1.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar2.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar3.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar4.setImageResource(R.drawable.star_matte_purple);
                    holder.imgStar5.setImageResource(R.drawable.star_matte_purple);
                }
            }

            // `INVISIBLE` rather than `GONE` keeps all five lines' space reserved, and the reset
            // clears reviews left by a reused row.
            holder.tvReview1.setVisibility(View.INVISIBLE);
            holder.tvReview2.setVisibility(View.INVISIBLE);
            holder.tvReview3.setVisibility(View.INVISIBLE);
            holder.tvReview4.setVisibility(View.INVISIBLE);
            holder.tvReview5.setVisibility(View.INVISIBLE);

            // show the latest reviews first, up to five
            if (_bids.get(position)._customerReviews != null &&
                    _bids.get(position)._customerReviews.size() != 0 &&
                        _bids.get(position)._customerReviews.size() > 0) {
                if (_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 1) != null &&
                        _bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 1)._review != null
                        )
                {
                    holder.tvReview1.setVisibility(View.VISIBLE);
                    // Only the exact text "<br />" is removed; other line-break forms stay in the
                    // text.
                    holder.tvReview1.setText(_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 1)._review.replace("<br />", ""));
                }

                // Each `size() > n` guard keeps the index `size() - (n+1)` at 0 or above. A null
                // review or null text leaves its line invisible, and the next line keeps its own
                // fixed index rather than moving up.
                if (_bids.get(position)._customerReviews.size() > 1)
                {
                    if (_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 2) != null &&
                            _bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 2)._review != null
                            )
                    {
                        holder.tvReview2.setVisibility(View.VISIBLE);
                        holder.tvReview2.setText(_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 2)._review.replace("<br />", ""));
                    }
                }

                if (_bids.get(position)._customerReviews.size() > 2) {
                    if (_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 3) != null &&
                            _bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 3)._review != null
                            )
                    {
                        holder.tvReview3.setVisibility(View.VISIBLE);
                        holder.tvReview3.setText(_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 3)._review.replace("<br />", ""));
                    }
                }

                if (_bids.get(position)._customerReviews.size() > 3) {
                    if (_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 4) != null &&
                            _bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 4)._review != null
                            )
                    {
                        holder.tvReview4.setVisibility(View.VISIBLE);
                        holder.tvReview4.setText(_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 4)._review.replace("<br />", ""));
                    }
                }

                // Reviews older than the fifth newest are never shown.
                if (_bids.get(position)._customerReviews.size() > 4) {
                    if (_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 5) != null &&
                            _bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 5)._review != null
                            ) {
                        holder.tvReview5.setVisibility(View.VISIBLE);
                        holder.tvReview5.setText(_bids.get(position)._customerReviews.get(_bids.get(position)._customerReviews.size() - 5)._review.replace("<br />", ""));
                    }
                }
            }
        }

        return vi;
    }

    /**
     * Builds the `valid_to` label, a colon and a newline, then day/month/year hour:minute. Day,
     * month, hour and minute are padded to two digits and the year is printed as stored, so day 3,
     * month 7, hour 9 and minute 5 give "03/07/<year> 09:05".
     */
    private String getValidToString(APIBid bid) {
        String returnStr = context.getString(R.string.valid_to) + ":\n";
        // Padding only checks for values below 10, so two-digit values are appended unchanged.
        if (bid._validUntilDay < 10)
            returnStr += "0" + Integer.toString(bid._validUntilDay) + "/";
        else
            returnStr += Integer.toString(bid._validUntilDay) + "/";
        if (bid._validUntilMonth < 10)
            returnStr += "0" + Integer.toString(bid._validUntilMonth) + "/" + Integer.toString(bid._validUntilYear) + " ";
        else
            returnStr += Integer.toString(bid._validUntilMonth) + "/" + Integer.toString(bid._validUntilYear) + " ";
        if (bid._validUntilHour < 10)
            returnStr += "0" + Integer.toString(bid._validUntilHour) + ":";
        else
            returnStr += Integer.toString(bid._validUntilHour) + ":";
        if (bid._validUntilMin < 10)
            returnStr += "0" + Integer.toString(bid._validUntilMin);
        else
            returnStr += Integer.toString(bid._validUntilMin);

        return returnStr;
    }
}
