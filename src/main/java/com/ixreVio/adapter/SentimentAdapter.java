/*
 * Shows the sentiments that SetSentiments hands in through setSelectedList as a list of circled
 * names. Each tap flips the entry's selected flag in that same list, adjusts SetSentiments.count
 * and redraws the list, so the dark circle and tick follow the flag. SetSentiments reads the
 * outcome back through getSelectedList and getSelectedItemsCount.
 */
package com.ixreVio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeVel.R;
import com.talbeVel.SetSentiments;
import com.ixreVio.bean.CountryBean;

import java.util.ArrayList;

/**
 * Sentiment list for SetSentiments. The context must be a SetSentiments, and setSelectedList must
 * be called before the list is shown. Any number of sentiments can be selected.
 */
public class SentimentAdapter extends BaseAdapter {

	ArrayList<CountryBean> sentimentList;

	private Context mContext;

	public SentimentAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		// Until a list is set, the list view shows no rows.
		return sentimentList != null ? sentimentList.size() : 0;
	}

	public Object getItem(int position) {
		return sentimentList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/* Inflates a view for each sentiment */

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.selanguageinflate, null);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.sentimentName.setText(sentimentList.get(position).getCountryName().trim());

		if (sentimentList.get(position).isCountrySelected()) {
			holder.sentimentName.setBackgroundResource(R.drawable.circle_dark_trans);
			holder.tickImageLayout.setVisibility(View.VISIBLE);
		} else {
			holder.sentimentName.setBackgroundResource(R.drawable.circle);
			// INVISIBLE rather than GONE keeps the tick's space, so the layout does not shift when
			// the tick appears.
			holder.tickImageLayout.setVisibility(View.INVISIBLE);
		}

		// The click handler reads the row's position back from this id, which is rewritten on
		// every bind. The text view is looked up by its layout id only at inflation, before this
		// id replaces it.
		holder.sentimentName.setId(position);
		holder.sentimentName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = v.getId();
				// A tap toggles the entry. SetSentiments.count is only adjusted here, so it must
				// start equal to the number of preselected entries.
				if (sentimentList.get(pos).isCountrySelected()) {
					sentimentList.get(pos).setCountrySelected(false);
					((SetSentiments) mContext).count--;
				} else {
					sentimentList.get(pos).setCountrySelected(true);
					((SetSentiments) mContext).count++;
				}
				notifyDataSetChanged();
			}
		});

		return v;
	}

	/**
	 * Returns SetSentiments' running counter rather than counting the flags in the list.
	 */
	public int getSelectedItemsCount() {
		return ((SetSentiments) mContext).count;
	}

	public void setSelectedList(ArrayList<CountryBean> sentimentList) {

		this.sentimentList = sentimentList;

	}

	/**
	 * Returns the whole list, selected or not; the selections are the entries' flags, which taps
	 * change in place.
	 */
	public ArrayList<CountryBean> getSelectedList() {

		return sentimentList;

	}

	class ViewHolder {
		TextView sentimentName;
		RelativeLayout tickImageLayout;

		public ViewHolder(View convertView) {
			super();
			sentimentName = (TextView) convertView.findViewById(R.id.tv_country_name);
			tickImageLayout = (RelativeLayout) convertView.findViewById(R.id.tick);
		}

	}
}
