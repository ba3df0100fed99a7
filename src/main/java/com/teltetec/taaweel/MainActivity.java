/*
 * Registers the updater and files plugins, then draws the app behind the system bars.
 */
package com.teltetec.taaweel;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

/**
 * Registers the app's plugins and lays the app out edge to edge.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which sets up the bridge.
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(FilesPlugin.class);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
    }
}
