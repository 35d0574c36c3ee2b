/*
 * Capacitor host activity whose only addition is registering WidgetPlugin with the bridge when the
 * activity is created.
 */
package com.brirotra.altinsaat;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Eklentiyi super.onCreate'ten önce kaydet.
        registerPlugin(WidgetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
