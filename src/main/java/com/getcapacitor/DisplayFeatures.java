/*
 * Turns the window's fold report and the WebView's position and size into a DisplayFeaturesState,
 * then publishes it to the page in two ways: the page can pull it through getState, and this class
 * pushes it with a script call. Fold reports arrive on the main executor between start and stop.
 * WebView layout changes arrive through a layout listener added in the constructor. Both paths end
 * in refresh, which recomputes from the last stored fold and the live WebView geometry, and only a
 * change in layout is pushed.
 */
package com.getcapacitor;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

/**
 * Keeps the page's view of posture and fold segments in sync with the real fold.
 * <p>
 * The page can read the current state through the JavaScript interface registered
 * under {@link #NATIVE_INTERFACE_NAME}, and this class pushes a new state to
 * {@code window.__osDisplayFeatures} whenever the fold or the WebView layout changes.
 */
public class DisplayFeatures {

    /** Name under which this object is exposed to the page. */
    static final String NATIVE_INTERFACE_NAME = "__osDisplayFeaturesNative";

    private final Activity activity;
    private final WebView webView;
    private final WindowInfoTrackerCallbackAdapter windowInfoTracker;
    /**
     * Kept as a field so that stop passes the same listener instance that start added.
     */
    private final Consumer<WindowLayoutInfo> layoutInfoListener = this::onWindowLayoutInfo;
    private final View.OnLayoutChangeListener webViewLayoutListener = (v, l, t, r, b, ol, ot, or_, ob) -> refresh();

    /**
     * The last computed state, which refresh compares against; it starts as the state with no fold
     * known.
     */
    private DisplayFeaturesState current;
    /** The serialized {@link #current}, read by the page through {@link #getState()}. */
    private volatile String state;
    /**
     * The most recent fold reported. It is null before any report and after a report that holds no
     * folding feature. compute reads it on every refresh.
     */
    private FoldingFeature foldingFeature;

    public DisplayFeatures(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.windowInfoTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
        // Both current and state are filled before the interface is registered, so the page never
        // reads an unset state.
        this.current = compute();
        this.state = current.toJson();
        webView.addJavascriptInterface(this, NATIVE_INTERFACE_NAME);
        webView.addOnLayoutChangeListener(webViewLayoutListener);
    }

    /** Called by the page to read the current state. */
    @JavascriptInterface
    public String getState() {
        return state;
    }

    public void start() {
        // Fold reports are delivered on the main thread, the same thread that runs layout
        // callbacks, so foldingFeature and current are only touched there; state is also read from
        // the page's calls, hence volatile.
        windowInfoTracker.addWindowLayoutInfoListener(activity, ContextCompat.getMainExecutor(activity), layoutInfoListener);
    }

    public void stop() {
        windowInfoTracker.removeWindowLayoutInfoListener(layoutInfoListener);
    }

    private void onWindowLayoutInfo(WindowLayoutInfo info) {
        // Reset first, so that a report without a folding feature clears the previous fold; only
        // the first folding feature in the list is kept.
        foldingFeature = null;
        for (DisplayFeature feature : info.getDisplayFeatures()) {
            if (feature instanceof FoldingFeature) {
                foldingFeature = (FoldingFeature) feature;
                break;
            }
        }
        refresh();
    }

    private void refresh() {
        DisplayFeaturesState next = compute();
        // Skips the push when posture and segments match.
        if (next.hasSameLayout(current)) {
            return;
        }
        current = next;
        state = current.toJson();
        // The guard makes the call do nothing until the page defines window.__osDisplayFeatures.
        // The JSON text is inserted as an object literal argument.
        webView.evaluateJavascript(
            "window.__osDisplayFeatures && window.__osDisplayFeatures.update(" + state + ")",
            null
        );
    }

    private DisplayFeaturesState compute() {
        int[] location = new int[2];
        // The position is relative to the window, the same frame as the fold bounds, so compute
        // can compare them directly.
        webView.getLocationInWindow(location);
        float density = activity.getResources().getDisplayMetrics().density;
        return DisplayFeaturesState.compute(
            toFold(foldingFeature),
            location[0],
            location[1],
            webView.getWidth(),
            webView.getHeight(),
            density
        );
    }

    /**
     * Copies only what DisplayFeaturesState uses: the bounds in physical pixels, whether the fold
     * runs vertically, whether it separates, and whether it is half-opened. A null feature passes
     * through as no fold.
     */
    private static DisplayFeaturesState.Fold toFold(FoldingFeature feature) {
        if (feature == null) {
            return null;
        }
        Rect bounds = feature.getBounds();
        return new DisplayFeaturesState.Fold(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            feature.getOrientation() == FoldingFeature.Orientation.VERTICAL,
            feature.isSeparating(),
            feature.getState() == FoldingFeature.State.HALF_OPENED
        );
    }
}
