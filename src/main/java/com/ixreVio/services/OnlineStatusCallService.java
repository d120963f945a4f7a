/*
 * Keeps a Socket.IO connection open while the device has network and announces the stored client
 * name on it. On connect it emits adduser; on disconnect it emits updateusers and reconnects if
 * the network is still up. The name is read once in onCreate. onDestroy detaches the disconnect
 * listener before closing so that the service does not reconnect itself.
 */
package com.ixreVio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixreVio.sharedpreference.SharedPreferenceWriter;
import com.ixreVio.utils.Utils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

public class OnlineStatusCallService extends Service {

    Socket socket;
    private String userName;

    @Override
    public void onCreate() {
        Log.w("Service", "OnCreate");
        userName=SharedPreferenceWriter.getInstance(getApplicationContext()).getString("client_name");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(userName+" required **** ",userName.toString());
        // Without network no socket is created; the connectivity receiver starts the service again
        // when the network returns.
        if(Utils.isNetworkAvailable(OnlineStatusCallService.this)) {
            initialiseSocket();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void initialiseSocket() {
        try {
            // Each start command builds a new socket into the field, using the iuv.socket property
            // when it is set and the default otherwise.
            socket = IO.socket(System.getProperty("iuv.socket", "http://203.0.113.1:3000/"));
            socket.on(Socket.EVENT_CONNECT,new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("OnlineStatusCallService","EVENT_CONNECT socket call");
                    // Sends adduser with the name on every connection, including the reconnects
                    // made by the disconnect listener.
                    socket.emit("adduser",userName);

                }
            }).on(Socket.EVENT_DISCONNECT,new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("OnlineStatusCallService","disconnect socket call");
                    socket.emit("updateusers",userName);

                    // Reconnects only while the network is up; when it is lost, the connectivity
                    // receiver stops the service instead.
                    if(Utils.isNetworkAvailable(OnlineStatusCallService.this)) {
                        socket.connect();
                    }
                }
            });
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if(socket!=null && socket.connected()){
            socket.off(Socket.EVENT_DISCONNECT); // its listener would connect again
            socket.disconnect();
        }
        super.onDestroy();
    }
}
