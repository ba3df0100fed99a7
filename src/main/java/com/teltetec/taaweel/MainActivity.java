/*
 * Registers the updater and files plugins, then draws the app behind the system bars and keeps the
 * page told of folds while the activity is started.
 */
package com.teltetec.taaweel;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.DisplayFeatures;

/**
 * Registers the app's plugins, lays the app out edge to edge and reports folds to the page.
 */
public class MainActivity extends BridgeActivity {

    private DisplayFeatures displayFeatures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which sets up the bridge.
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(FilesPlugin.class);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        displayFeatures = new DisplayFeatures(this, bridge.getWebView());
    }

    @Override
    public void onStart() {
        super.onStart();
        displayFeatures.start();
    }

    @Override
    public void onStop() {
        displayFeatures.stop();
        super.onStop();
    }
}
