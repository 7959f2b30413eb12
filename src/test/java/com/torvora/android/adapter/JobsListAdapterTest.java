/*
 * Checks JobsListAdapter inside a NewBaseActivity: the row count follows the job list it is given,
 * getView inflates the layout passed to the constructor, and a convertView is handed back again.
 * Setting the data to null leaves a count of zero.
 */
package com.torvora.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;
import com.torvora.android.object.json.APIJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JobsListAdapterTest {

	@Test
	public void eachJobGetsARowFromTheGivenLayoutAndRecycledRowsAreKept() {
		NewBaseActivity activity = Robolectric.buildActivity(NewBaseActivity.class).setup().get();
		JobsListAdapter adapter = new JobsListAdapter(activity, R.layout.list_row_address_item,
				new ArrayList<>(List.of(new APIJob(), new APIJob())), 0);
		assertEquals(2, adapter.getCount());

		View row = adapter.getView(0, null, null);
		assertNotNull(row.findViewById(R.id.content_title));
		// Passing the first row back as convertView for position 1 returns that same view instance
		// and does not inflate a new one.
		assertSame(row, adapter.getView(1, row, null));

		// Null data gives an empty adapter, not an exception.
		adapter.setData(null);
		assertEquals(0, adapter.getCount());
	}
}
