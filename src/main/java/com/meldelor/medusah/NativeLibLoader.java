package com.meldelor.medusah;

import android.content.Context;

public class NativeLibLoader {
    private Context context = null;

    public NativeLibLoader(Object context) {
        // The cast throws ClassCastException here unless the argument is a Context.
        this.context = (Context) context;
    }

    public void so(String serializationNumber){
        MedusahSo medusahSo = new MedusahSo();
        // A null context passes the constructor but fails here with NullPointerException.
        medusahSo.DecryptSoWithFixedkey(context.getApplicationInfo(), serializationNumber,  context.getApplicationInfo().packageName, context.getAssets());
    }

}
