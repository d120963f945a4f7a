/*
 * Binds the favourites list to rows of the fav_user_item layout and reuses inflated rows through a
 * view holder. Each row shows the name, the age and gender, an initial letter on a circle coloured
 * by position, and a background tinted by the two block flags. Taps on the row's front and on its
 * bottom wrapper are passed back by position to the OnItemClickListener. The list itself is handed
 * out through getList, so the activity edits it in place.
 */
package com.talbeVel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FavUserAdapter extends BaseAdapter {

	private Context ctx;

	/**
	 * Kept by reference, not copied; when it is null or empty the adapter shows no rows.
	 */
	private ArrayList<FavUserBean.FavUserInfo> list;
    private OnItemClickListener onItemClickListener;
	public FavUserAdapter(Context ctx, ArrayList<FavUserBean.FavUserInfo> list,OnItemClickListener listener ) {
		this.ctx = ctx;
		this.list = list;
        onItemClickListener = listener;
	}

	public ArrayList<FavUserBean.FavUserInfo> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return ((list != null && !list.isEmpty()) ? list.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// Always null, so callers read rows through getList instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled one is offered, and its child views are cached
        // in the tag so lookups are not repeated while scrolling.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fav_user_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.name);
            holder.age = (TextView) convertView
                    .findViewById(R.id.age);
            holder.userImage = (TextView)convertView.findViewById(R.id.user_image);
            holder.frontlayout = (RelativeLayout)convertView.findViewById(R.id.fron_item);
            holder.deleteLayout = (LinearLayout)convertView.findViewById(R.id.bottom_wrapper);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        // Recoloured on every bind, because a recycled row may have shown another position.
        setIconBackGroundColor(holder.userImage, false, position);
        holder.name.setText(list.get(position).getDisplay_name());
        holder.age.setText(list.get(position).getAge() + ", " + list.get(position).getGender());

        // A null or empty name leaves the circle blank; a name such as "anna" shows "A".
        if(list.get(position).getDisplay_name() != null && !list.get(position).getDisplay_name().isEmpty()) {
            Character t = list.get(position).getDisplay_name().toUpperCase().charAt(0);
            holder.userImage.setText(t.toString() + "");
        }
        else
            holder.userImage.setText("");

        // is_block takes precedence, so a row with both flags set to "1" is tinted grey1.
        if(list.get(position).getIs_block().equalsIgnoreCase("1"))
        {
            holder.frontlayout.setBackgroundColor(ctx.getResources().getColor(R.color.grey1));
        }
        else if(list.get(position).getIs_block_other().equalsIgnoreCase("1"))
        {
            holder.frontlayout.setBackgroundColor(ctx.getResources().getColor(R.color.grey2));
        }
        else{
            holder.frontlayout.setBackgroundColor(ctx.getResources().getColor(android.R.color.white));
        }
        // Listeners are set again on each bind, so the captured position matches the row now
        // shown.
        holder.frontlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener!= null)
                onItemClickListener.onItemClicked(position);
            }
        });

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener!= null)
                onItemClickListener.onDeleteClicked(position);
            }
        });
		return convertView;
	}

	private void setIconBackGroundColor(TextView v, boolean isBlank, int mPosition) {
		// mutate() gives this view its own drawable state, so setting the colour does not change
		// the shared background of other rows.
		GradientDrawable bgShape = (GradientDrawable) v.getBackground().mutate();
		if (isBlank)
			bgShape.setColor(Color.WHITE);
		else {
			int aa[] = getColorArray(mPosition);
			bgShape.setColor(Color.rgb(aa[0], aa[1], aa[2]));
		}

	}

	private int[] getColorArray(int mPosition) {
		int rgb[] = {0,0,0};
		// Multiples of 3 are checked first, so positions 0, 3 and 6 get the first colour.
		// Positions 2, 4 and 8 get the second, and 1, 5 and 7 get the third.
		if (mPosition%3 == 0) {
			rgb[0] = 127;
			rgb[1] = 149;
			rgb[2] = 229;
		} else if (mPosition%2 == 0) {
			rgb[0] = 235;
			rgb[1] = 200;
			rgb[2] = 143;
		} else {
			rgb[0] = 219;
			rgb[1] = 192;
			rgb[2] = 43;
		}
		return rgb;
	}

	/**
	 * Caches one row's child views so that getView can rebind a recycled row without looking them
	 * up again.
	 */
	private class ViewHolder {
		public TextView name;
		public TextView age;
		public TextView userImage;
        private RelativeLayout frontlayout;
        private LinearLayout deleteLayout;
	}

    /**
     * Implemented by the activity: onItemClicked comes from the row front and onDeleteClicked from
     * the bottom wrapper.
     */
    public interface OnItemClickListener
    {
        public  void onItemClicked(int position);
        public void onDeleteClicked(int position);
    }

}
