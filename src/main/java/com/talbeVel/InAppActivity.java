package com.talbeVel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.android.inappbiling3.InAppConstants;
import standin.billing.Store;

/**
 * Buys the product named by InAppConstants.INAPP_SKU_ID from the store and returns the outcome
 * to the caller: always RESULT_OK with "INAPP_SKU_ID", the int "response_code" and, when the
 * purchase was consumed (50007), its "orderId".
 */
public class InAppActivity extends Activity {

	private static final int CONSUMED = 50007;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp);
		String sku = InAppConstants.INAPP_SKU_ID;
		((TextView) findViewById(R.id.inapp_status)).setText("Purchasing " + sku + " ...");
		Store.Purchase purchase = Store.buy(sku);
		Intent data = new Intent();
		data.putExtra("INAPP_SKU_ID", sku);
		data.putExtra("response_code", purchase.responseCode);
		if (purchase.responseCode == CONSUMED)
			data.putExtra("orderId", purchase.orderId);
		setResult(RESULT_OK, data);
		finish();
	}
}
