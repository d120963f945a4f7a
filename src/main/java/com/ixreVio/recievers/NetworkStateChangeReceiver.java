/*
 * Keeps the online-status socket service in step with connectivity. When the network is available,
 * it restarts OnlineStatusCallService if a client name is stored; when the network is not
 * available, it stops the service.
 */
package com.ixreVio.recievers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ixreVio.services.OnlineStatusCallService;
import com.ixreVio.sharedpreference.PreferenceUtil;
import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

public class NetworkStateChangeReceiver extends WakefulBroadcastReceiver {

	PreferenceUtil mPref;
	private Context mContext;

	@Override
	public void onReceive( Context context, Intent intent) {
		mPref = new PreferenceUtil(context);
		mContext = context;
		if(Utils.isNetworkAvailable(context)){
			String clientName = SharedPreferenceWriter.getInstance(context).getString("client_name");
			// Stopping first means the start below runs the service's socket setup again for the
			// new connection.
			if (Utils.isMyServiceRunning(OnlineStatusCallService.class,context)) {
				context.stopService(new Intent(context, OnlineStatusCallService.class));
			}

			// Without a stored client name there is no user to announce, so the service stays
			// stopped.
			if(clientName!=null && !clientName.equals("")){
				context.startService(new Intent(context, OnlineStatusCallService.class));
			}
		} else { 
			context.stopService(new Intent(context, OnlineStatusCallService.class));
		}
		
	}

	private void syncApis() {
	}

}
