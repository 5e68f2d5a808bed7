/*
 * Stand-in for the game acceleration app's AccService (another app). Its binder is the factory the
 * service hands out on bind: queryLocalInterface("com.oplus.acc.gac.bean.IBinderFactory") gives a
 * factory whose getBinder() is a local AccServiceInterface that records each call and can call the
 * registered listeners back. Hand binder to Robolectric's bindService for this component.
 */
package com.oplus.acc.gac;

import android.content.ComponentName;
import android.os.IBinder;

import acc.ipc.AccActionListener;
import acc.ipc.AccServiceInterface;
import acc.ipc.BinderFactory;

import com.oplus.acc.gac.bean.LinkboostInfo;
import com.oplus.acc.gac.bean.LinkboostInfoBack;

import java.util.ArrayList;
import java.util.List;

public class AccService {
    public static final ComponentName COMPONENT = new ComponentName("com.oplus.acc.gac", "com.oplus.acc.gac.AccService");

    /** What registerListener answers. */
    public boolean registerResult = true;
    public int registerCount = 0;
    public int unregisterCount = 0;
    public final List<Integer> events = new ArrayList<>();
    public final List<LinkboostInfo> infos = new ArrayList<>();
    public final List<AccActionListener> listeners = new ArrayList<>();

    public final AccServiceInterface.Stub service = new AccServiceInterface.Stub() {
        {
            attachInterface(this, "com.oplus.acc.gac.bean.AccServiceInterface");
        }

        @Override
        public void dispatchInfo(int index, LinkboostInfo linkboostInfo) {
            events.add(index);
            infos.add(linkboostInfo);
        }

        @Override
        public boolean registerListener(AccActionListener listener) {
            registerCount++;
            if (registerResult) {
                listeners.add(listener);
            }
            return registerResult;
        }

        @Override
        public void unregisterListener(AccActionListener listener) {
            unregisterCount++;
            listeners.remove(listener);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    public final IBinder binder = new BinderFactory.Stub() {
        {
            attachInterface(this, "com.oplus.acc.gac.bean.IBinderFactory");
        }

        @Override
        public IBinder getBinder() {
            return service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    /** Calls every registered listener back with an action and its info. */
    public void callBack(int action, LinkboostInfoBack info) {
        for (AccActionListener listener : new ArrayList<>(listeners)) {
            listener.doAccActionListener(action, info);
        }
    }
}
