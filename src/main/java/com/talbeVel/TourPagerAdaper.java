/*
 * Supplies the nine tour pages to a ViewPager. Each page is a view inflated from one layout and
 * filled from three arrays that share an index. The image array fixes the page count, and headings
 * and descriptions are loaded once from string resources in the constructor. Each page view serves
 * as its own key, so isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.talbeVel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TourPagerAdaper extends PagerAdapter {

    Context mContext;
    LayoutInflater inflater;

    /**
     * The page count comes from this array, so its length must not exceed the nine entries of
     * mHeading and mDesc.
     */
    int[] mTourImage = {R.drawable.intro1, R.drawable.intro2,R.drawable.intro5,R.drawable.intro6,R.drawable.intro7,R.drawable.intro3,
            R.drawable.intro9,R.drawable.intro8,R.drawable.intro4};

    /**
     * Filled by index in the constructor; entry i is the heading for page i.
     */
    String[] mHeading = new String[9];

    String[] mDesc = new String[9];

    public TourPagerAdaper(Context context) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mHeading[0] = mContext.getResources()
                .getString(R.string.tour_profile);
        mHeading[1] = mContext.getResources()
                .getString(R.string.tour_touchtocall);
        mHeading[2] = mContext.getResources()
                .getString(R.string.tour_language);
        mHeading[3] = mContext.getResources()
                .getString(R.string.tour_sentiment);
        mHeading[4] = mContext.getResources()
                .getString(R.string.tour_time);
        mHeading[5] = mContext.getResources()
                .getString(R.string.tour_connectedcall);
        mHeading[6] = mContext.getResources()
                .getString(R.string.to_call_back);
        mHeading[7] = mContext.getResources()
                .getString(R.string.wish_list);
        mHeading[8] = mContext.getResources()
                .getString(R.string.tour_setting);


        mDesc[0] = mContext.getResources().getString(R.string.tour_profile_desc);
        mDesc[1] = mContext.getResources().getString(R.string.tour_touchtocall_desc);
        mDesc[2] = mContext.getResources().getString(R.string.tour_explore_language);
        mDesc[3] = mContext.getResources().getString(R.string.tour_sentiment_desc);
        mDesc[4] = mContext.getResources().getString(R.string.tour_time_desc);
        mDesc[5] = mContext.getResources().getString(R.string.tour_connectedcall_desc);
        mDesc[6] = mContext.getResources().getString(R.string.to_call_back_desc);
        mDesc[7] = mContext.getResources().getString(R.string.wish_list_desc);
        mDesc[8] = mContext.getResources().getString(R.string.tour_setting_desc);
    }

    @Override
    public int getCount() {
        // Nine pages, one per image.
        return mTourImage.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is enough here.
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent; the view is added to the pager by hand below.
        View itemView = inflater.inflate(R.layout.tour_image, null);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.tour_imageview);
        TextView heading = (TextView) itemView.findViewById(R.id.tut_text_heading);
        TextView desc = (TextView) itemView.findViewById(R.id.tut_text_description);

        heading.setText(mHeading[position]);
        desc.setText(mDesc[position]);
        // Set as the background, so the image fills the view's bounds.
        imageView.setBackgroundResource(mTourImage[position]);

        ((ViewPager) container).addView(itemView, 0);

        // The returned view is the key that the pager later passes to isViewFromObject and
        // destroyItem.
        return itemView;
    }
}
