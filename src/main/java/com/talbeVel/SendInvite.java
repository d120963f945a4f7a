/*
 * Offers to share an invitation text or to skip to the calling screen. Keeps a static reference to
 * its running instance so that other screens can close it.
 */
package com.talbeVel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sinch.android.rtc.sample.calling.MakeCallActivity;

public class SendInvite extends Activity implements View.OnClickListener{
	
	/**
	 * Set in onCreate and cleared in onDestroy only when it still points to this instance, so a
	 * newer screen's reference is not wiped.
	 */
	private static SendInvite instance = null;
	public static SendInvite getInstance(){
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_contacts);
		
		instance = this;
		findViewById(R.id.continue_btn).setOnClickListener(this);
		findViewById(R.id.skip_btn).setOnClickListener(this);
	}
	


	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.continue_btn:

			// Opens the system share sheet with a plain-text subject and message; this screen
			// stays open.
			Intent sendIntent = new Intent();
					        sendIntent.setAction(Intent.ACTION_SEND);
					        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Invitation from IUV");
					        sendIntent.putExtra(Intent.EXTRA_TEXT, "Let Destiny Connect You With People Randomly To Talk Without Revealing Your Identity. Download iOS: http://apple.co/1l6nq5z, Android: http://bit.ly/1OppTj3");
					        sendIntent.setType("text/plain");
					        startActivity(sendIntent);
			break;
		case R.id.skip_btn:
			// After the call screen starts, the verify, get-started and invite screens are
			// finished through their static instances so back does not return to them; any of them
			// that is null is skipped.
			Intent intent2 = new Intent(SendInvite.this, MakeCallActivity.class);
			startActivity(intent2);
			
			if(VerifyCodeScreen.getInstance() != null)
				VerifyCodeScreen.getInstance().finish();
			
			if(GetStartedScreen.getInstance() != null)
				GetStartedScreen.getInstance().finish();
			
			if(SendInvite.getInstance() != null)
				SendInvite.getInstance().finish();
			
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
