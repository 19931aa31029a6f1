/*
 * Shares one location-services GoogleApiClient among subscribers and relays its connection events
 * to them. connect records a subscriber, answers at once with the cached bundle if the client is
 * already connected, and otherwise queues it until onConnected; it also starts connecting when the
 * client is idle. disconnect removes the subscriber and drops the client connection once none
 * remain connected.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class GPSHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static volatile GPSHelper instance;
    private GoogleApiClient googleApiClient;
    private Bundle bundle;
    private int cause;
    /**
     * Every current subscriber; a suspension is reported to all of these.
     */
    private ArrayList < GPSCallbacks > connectedCallbackList;
    /**
     * Subscribers still waiting for onConnected; emptied once a connection succeeds, and the only
     * ones told of a failure.
     */
    private ArrayList < GPSCallbacks > waitingCallbacksList;

    public interface GPSCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);

        void onConnectionFailed(@NonNull ConnectionResult connectionResult);
    }

    private GPSHelper(Context context){

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        connectedCallbackList = new ArrayList<>();
        waitingCallbacksList = new ArrayList<>();
    }

    /**
     * Double-checked locking on a volatile field. Only the first caller's application context
     * builds the client; later contexts are ignored.
     */
    static GPSHelper getInstance(Context context){

        // Copying the volatile field into a local keeps the common path to a single volatile read.
        GPSHelper localInstance = instance;

        if(localInstance == null) {
            synchronized (GPSHelper.class) {
                // Read again under the lock because another thread may have built the instance
                // between the first check and entering the block.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GPSHelper(context.getApplicationContext());
                }
            }
        }

        return localInstance;
    }

    void connect(GPSCallbacks pCallbacks){

        // The contains checks keep a subscriber from being listed twice, so a repeated connect
        // does not queue a second notification.
        if(!connectedCallbackList.contains(pCallbacks))
            connectedCallbackList.add(pCallbacks);

        if(!googleApiClient.isConnected()){
            if(!waitingCallbacksList.contains(pCallbacks))
                waitingCallbacksList.add(pCallbacks);
        }else{
            pCallbacks.onConnected(bundle);
        }


        // Starts a connection only when idle; a subscriber arriving mid-connection just waits in
        // the queue.
        if(!googleApiClient.isConnected() && !googleApiClient.isConnecting())
            googleApiClient.connect();
    }

    void disconnect(GPSCallbacks pCallbacks){

        if(connectedCallbackList.contains(pCallbacks))
            connectedCallbackList.remove(pCallbacks);
        waitingCallbacksList.remove(pCallbacks);

        // Disconnects when the last subscriber leaves a connected client, and also whenever a
        // connection attempt is in progress, regardless of who remains.
        if((connectedCallbackList.isEmpty() && googleApiClient.isConnected()) || googleApiClient.isConnecting())
            googleApiClient.disconnect();

    }

    GoogleApiClient getClient(){
        return googleApiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Cached so subscribers that call connect later receive the same bundle.
        this.bundle = bundle;

        for(GPSCallbacks g : waitingCallbacksList){
            g.onConnected(bundle);
        }

        // Cleared after the loop rather than during it, so the list is not changed while being
        // iterated.
        waitingCallbacksList.clear();
    }

    @Override
    public void onConnectionSuspended(int cause) {

        this.cause = cause;

        for(GPSCallbacks g : connectedCallbackList){
            g.onConnectionSuspended(cause);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // Waiting subscribers are not removed here, so they stay queued and are notified again on
        // a later success or failure.
        for(GPSCallbacks g : waitingCallbacksList){
            g.onConnectionFailed(connectionResult);
        }
    }
}
