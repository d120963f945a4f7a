/*
 * Backs a list of selectable languages in which each row shows a name and a tick when selected,
 * and tapping a row toggles that selection. The count of selected rows lives in the hosting
 * SetLanguage activity's mcount field, which the click handler reads and updates, so the context
 * passed in must be that activity. setSelectedList must be called before the list is shown,
 * because getCount and getView read the list directly.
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
import com.talbeVel.SetLanguage;
import com.ixreVio.bean.CountryBean;

import java.util.ArrayList;

public class CountryAdapter extends BaseAdapter {

	ArrayList<CountryBean> countryList;

	private Context mContext;

	public CountryAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return countryList.size() > 0 ? countryList.size() : 0;
	}

	public Object getItem(int position) {
		return countryList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/* Inflates a view for each country */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view, and the ViewHolder kept in
		// its tag saves repeated findViewById calls.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.selanguageinflate, null);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		String cname = countryList.get(position).getCountryName().trim();
		// Only a row named "English" gets its code appended, trimmed and upper-cased, so a code of
		// " us" shows as "English US".
		if (cname.equalsIgnoreCase("English")) {
			String countryCode = countryList.get(position).getCountryCode().trim().toUpperCase();
			holder.countryname.setText(cname + " " + countryCode);
		} else
			holder.countryname.setText(cname);

		if ((countryList.get(position).isCountrySelected())) {
			holder.countryname.setBackgroundResource(R.drawable.circle_dark_trans);
			holder.tickImageLayout.setVisibility(View.VISIBLE);
		} else {
			holder.countryname.setBackgroundResource(R.drawable.circle);
			holder.tickImageLayout.setVisibility(View.INVISIBLE);
		}

		// The row position is stored as the view id so the click handler can find its entry, and
		// it is reset on every bind because rows are recycled.
		holder.countryname.setId(position);
		holder.countryname.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = v.getId();
				if (countryList.get(pos).isCountrySelected()) {

					// A selected English row cannot be deselected, so the tap does nothing and no
					// redraw is triggered.
					if (countryList.get(position).getCountryName().equalsIgnoreCase("English")) {
						return;
					}

					else {
						countryList.get(position).setCountrySelected(false);
						((SetLanguage) mContext).mcount--;
					}
				} else {

					// At most five languages can be selected: with mcount already at 5 the tap
					// selects nothing and the activity's language dialog is shown instead.
					if (((SetLanguage) mContext).mcount < 5) {
						countryList.get(position).setCountrySelected(true);
						((SetLanguage) mContext).mcount++;

					} else if (((SetLanguage) mContext).mcount >= 5)
						((SetLanguage) mContext).showLanguageDialog(((SetLanguage) mContext).mcount);
				}
				// Redraws every row so the background and tick reflect the changed flag.
				notifyDataSetChanged();
			}
		});

		return v;
	}

	/**
	 * Returns the activity's counter, not a count of the selected flags in the list.
	 */
	public int getSelectedItemsCount() {
		return ((SetLanguage) mContext).mcount;
	}

	public void setSelectedList(ArrayList<CountryBean> countryList) {

		this.countryList = countryList;

	}

	public ArrayList<CountryBean> getSelectedList() {

		return countryList;

	}

	class ViewHolder {
		TextView countryname;
		RelativeLayout tickImageLayout;

		public ViewHolder(View convertView) {
			super();
			countryname = (TextView) convertView.findViewById(R.id.tv_country_name);
			tickImageLayout = (RelativeLayout) convertView.findViewById(R.id.tick);
		}

	}
}
