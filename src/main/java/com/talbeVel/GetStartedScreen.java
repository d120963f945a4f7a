package com.talbeVel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixreVio.services.PushRegisterService;

/**
 * First screen for a user without a token. It registers for push messages and leads to Signup.
 * It stays in the back stack until a later onboarding step finishes it through getInstance().
 */
public class GetStartedScreen extends Activity implements View.OnClickListener {

	private static GetStartedScreen instance;

	public static GetStartedScreen getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_started);
		instance = this;
		startService(new Intent(getApplicationContext(), PushRegisterService.class));
		findViewById(R.id.btn_get_started).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_get_started) {
			startActivity(new Intent(GetStartedScreen.this, Signup.class));
			overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
