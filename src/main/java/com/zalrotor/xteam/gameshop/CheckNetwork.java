/*
 * Reports whether the system's active network exists and is connected; a null active network
 * counts as no network.
 */
package com.zalrotor.xteam.gameshop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class CheckNetwork {

    private Context context;

    public CheckNetwork(Context c){
        this.context=c;
    }

    public boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
