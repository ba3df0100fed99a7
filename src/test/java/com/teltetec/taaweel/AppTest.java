package com.teltetec.taaweel;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does and talks to it as the page does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.ServiceWorkers.class, AppTest.Page.class})
public abstract class AppTest {

    private static final String ANSWER = "window.Capacitor.fromNative(";

    /** The host's part: Robolectric's WebView has no provider to give a service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * The page's side of the WebView: keeps every script the app evaluates in it. As a WebView
     * provider does, it takes the size its parent offers.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {

        final List<String> scripts = new CopyOnWriteArrayList<>();
        @RealObject
        WebView real;

        @Implementation
        protected void onMeasure(int width, int height) {
            real.new PrivateAccess().setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return real.new PrivateAccess().super_setFrame(left, top, right, bottom);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    private int calls;

    @Before
    public void start() {
        // Each test is a new process on a device: FileProvider's roots are learnt again.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    protected List<String> scripts() {
        return ((Page) Shadow.extract(webView)).scripts;
    }

    /** Posts a call as the page does and returns the id the answers carry. */
    protected String post(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(
            new JSONObject()
                .put("callbackId", id)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .put("type", "message")
                .toString()
        );
        return id;
    }

    /** Posts a call and waits for its answer. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options));
    }

    /** Waits for the answer to a posted call. */
    protected JSONObject answer(String id) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<JSONObject> found = answers(id);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
        }
        throw new AssertionError("no answer to call " + id);
    }

    /** What the app has sent the page so far for one call. */
    protected List<JSONObject> answers(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts()) {
            if (script.startsWith(ANSWER)) {
                JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                if (id.equals(answer.getString("callbackId"))) {
                    found.add(answer);
                }
            }
        }
        return found;
    }
}
