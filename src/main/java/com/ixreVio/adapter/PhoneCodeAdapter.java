package com.ixreVio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeVel.R;
import com.talbeVel.SetCountryCode;
import com.ixreVio.bean.CountryBean;

import java.util.ArrayList;

/**
 * Country list for SetCountryCode: one row per country with its name and dialling code. A tap
 * returns the country through SetCountryCode.setPhoneCode. The context must be a SetCountryCode,
 * and setSelectedList must be called before the list is shown.
 */
public class PhoneCodeAdapter extends BaseAdapter {

	ArrayList<CountryBean> countryList;

	private Context mContext;

	public PhoneCodeAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return countryList != null ? countryList.size() : 0;
	}

	public Object getItem(int position) {
		return countryList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.phone_code_row, parent, false);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final CountryBean bean = countryList.get(position);
		holder.countryName.setText(bean.getCountryName());
		// countries.json holds the dialling code without "+", e.g. "44".
		String phoneCode = bean.getPhoneCode() == null ? "" : bean.getPhoneCode().trim();
		holder.phoneCode.setText(phoneCode.startsWith("+") ? phoneCode : "+" + phoneCode);

		View.OnClickListener pick = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((SetCountryCode) mContext).setPhoneCode(bean.getPhoneCode(), bean.getCountryName(),
						bean.getCountryCode());
			}
		};
		// The whole row and each of its texts pick the country.
		v.setOnClickListener(pick);
		holder.countryName.setOnClickListener(pick);
		holder.phoneCode.setOnClickListener(pick);

		return v;
	}

	public void setSelectedList(ArrayList<CountryBean> countryList) {

		this.countryList = countryList;

	}

	class ViewHolder {
		TextView countryName;
		TextView phoneCode;

		public ViewHolder(View convertView) {
			super();
			countryName = (TextView) convertView.findViewById(R.id.country_name);
			phoneCode = (TextView) convertView.findViewById(R.id.phone_code);
		}

	}
}
