/*
 * Bound service that holds a binding to MainService for as long as a client is bound to it. onBind
 * and onRebind bind MainService. If that connection drops, the callback unbinds, sets rebinding
 * and binds again; rebinding stays set until onServiceConnected clears it. When a client unbinds
 * while rebinding is not set, the service unbinds MainService, stops itself and kills its own
 * process.
 */
package com.lansator.sublauncher.controller;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class MainHelperService extends Service {

    /**
     * Set while reconnecting after a disconnect, which makes onUnbind skip the shutdown.
     */
    boolean rebinding = false;

    public class LocalBinder extends Binder {
    }

    /**
     * Guards against repeat calls so bindService and unbindService alternate, since unbinding a
     * connection that is not registered throws.
     */
    private boolean bound = false;

    private final IBinder binder = new LocalBinder();

    void bindMainService(){
        if (!bound) {
            this.bindService(new Intent(getApplicationContext(), MainService.class),
                    connection, Context.BIND_AUTO_CREATE);
            Logger.logWithCaller(Log.ERROR,"MainHelperService bindMainService");
            bound = true;
        }
    }

    void unbindMainService(){
        if (bound) {
            this.unbindService(connection);
            Logger.logWithCaller(Log.ERROR,"MainHelperService unbindMainService");
            bound = false;
        }
    }


    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logWithCaller(Log.ERROR,"MainHelperService Activity:onServiceConnected:"+name);
            rebinding = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logWithCaller(Log.ERROR,"MainHelperService Activity:onServiceDisconnected:"+name);
            // Unbinding first resets bound to false; without it, bindMainService would do nothing.
            unbindMainService();
            rebinding = true;
            bindMainService();
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        Logger.logWithCaller(Log.ERROR,"MainHelperService#onBind");
        bindMainService();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logWithCaller(Log.ERROR,"MainHelperService#onUnbind: "+intent);
        if(!rebinding) {
            unbindMainService();
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return true; // allows subsequent Rebinding
    }

    @Override
    public void onDestroy() {
        Logger.logWithCaller(Log.ERROR,"MainHelperService#onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.logWithCaller(Log.ERROR,"MainHelperService#onRebind");
        bindMainService();
    }

}
