/*
 * Shows a swipeable tour whose dot row marks the current page, and saves the tour flag on creation
 * so the launch screen won't open it again. The "from" extra splits two uses. With the extra, a
 * header back button just closes the tour and Skip is hidden. Without it, Skip and Back both go on
 * to GetStartedScreen.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreVio.sharedpreference.SharedPreferenceWriter;

public class TourActivity extends Activity {

    LinearLayout mDotLayout;
    TextView mSkipTextView;
    private RelativeLayout mHeaderLayout;
    private TourPagerAdaper mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_activity);
        // Written here as well as in SplashScreen, so the flag is set however the tour was opened.
        SharedPreferenceWriter.getInstance(TourActivity.this).writeStringValue("tour", "1");
        mSkipTextView = (TextView) findViewById(R.id.skip_imageview_btn);
        mDotLayout = (LinearLayout) findViewById(R.id.dot_linearLayout);
        mHeaderLayout = (RelativeLayout) findViewById(R.id.rl_header_tour);


        // The extra's presence alone decides the mode; its value is never read.
        if(getIntent().hasExtra("from"))
        {
            mHeaderLayout.setVisibility(View.VISIBLE);
            mSkipTextView.setVisibility(View.GONE);
            findViewById(R.id.tv_header_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        initialisePaging();
        mSkipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip goes through onBackPressed, so it follows the same routing as Back.
                onBackPressed();

            }
        });
    }

    private void initialisePaging() {

        mPagerAdapter = new TourPagerAdaper(this);
        ViewPager pager = (ViewPager) super
                .findViewById(R.id.viewpager);
        pager.setAdapter(mPagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                changeIndicater(i);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Sets every dot to unpressed and then marks the dot at position. Every child of the dot
     * layout must be an ImageView, and there must be at least position + 1 children.
     */
    void changeIndicater(int position) {
        for (int i = 0; i < mDotLayout.getChildCount(); i++) {
            ImageView img = (ImageView) mDotLayout.getChildAt(i);
            img.setImageResource(R.drawable.bullet_unpressed);
        }
        ImageView img = (ImageView) mDotLayout.getChildAt(position);
        img.setImageResource(R.drawable.bullet_pressed);
    }

    @Override
    public void onBackPressed() {
        // Only a tour opened without "from" hands over to GetStartedScreen; otherwise it just
        // closes.
        if (!getIntent().hasExtra("from")) {
            Intent intent = new Intent(this, GetStartedScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        finish();
    }
}
