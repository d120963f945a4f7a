/*
 * Shows a purchase history in which each row lists coins, a rupee amount prefixed by the currency
 * string resource, a formatted date and an order id. The list is supplied through add, which
 * replaces any earlier list rather than appending to it, and getCount treats a null or empty list
 * as zero rows. The context must be an Activity, because the constructor takes the inflater from
 * it.
 */
package com.ixreVio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeVel.R;
import com.ixreVio.bean.MyCreditsBean;
import com.ixreVio.utils.Utils;

import java.util.ArrayList;

public class CreditAdapter extends BaseAdapter 
{

	private Context mContext;
	private LayoutInflater mInflator;
	private ArrayList<MyCreditsBean> mycreatedbeans;

	public CreditAdapter(Context context)
	{
		mContext = context;
		mInflator=((Activity) mContext).getLayoutInflater();
	}

	public int getCount() 
	{
		return (mycreatedbeans == null || mycreatedbeans.isEmpty() ?  0:mycreatedbeans.size());

	}

	public void add(ArrayList<MyCreditsBean> mycreatedbeans)
	{
		this.mycreatedbeans = mycreatedbeans;
	}
	public Object getItem(int arg0) 
	{

		return null;
	}

	public long getItemId(int arg0) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) 
	{

		Holderview holderview = null;
		if (convert == null)
		{
			// Passing parent with false lets the layout params come from the list, while the list
			// itself attaches the row.
			convert = mInflator.inflate(R.layout.inflate_my_credits, parent,false);
			holderview = new Holderview(convert);
			convert.setTag(holderview);
		}
		else
		{
			holderview = (Holderview) convert.getTag();
		}

		// A null entry leaves a recycled row showing the values it had before.
		if(mycreatedbeans.get(position)!=null)
		{
			holderview.credits.setText( ""+mycreatedbeans.get(position).getCoins());
			holderview.rupess.setText(mContext.getString(R.string.rs)+ mycreatedbeans.get(position).getRupess());
			// The date is turned into a string by concatenation before Utils.getDateInFormat
			// formats it.
			String   date = Utils.getDateInFormat(""+ mycreatedbeans.get(position).getDate());  
			holderview.date.setText(date);
			holderview.ordrerid.setText("Order Id: "+ mycreatedbeans.get(position).getOrderID());
		}
		return convert;
	}

	private class Holderview
	{

		TextView credits;
		TextView rupess;

		TextView date;
		TextView ordrerid;

		public Holderview(View v)
		{

			credits = (TextView) v.findViewById(R.id.coins_txt);
			rupess=(TextView)v.findViewById(R.id.et_buyrupess);
			date=(TextView)v.findViewById(R.id.tv_calender_date);
			ordrerid=(TextView)v.findViewById(R.id.ordered);

		}
	}
}
