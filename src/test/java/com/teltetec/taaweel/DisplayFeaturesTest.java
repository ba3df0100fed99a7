/*
 * Drives fold changes into the running app through the window-layout testing rule and checks the
 * display-feature state both ways: pulled by the page from the __osDisplayFeaturesNative
 * interface, and pushed as update scripts that the app evaluates in the WebView. Each reported
 * layout needs the main looper idled before the app has handled it.
 */
package com.teltetec.taaweel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.testing.layout.DisplayFeatureTesting;
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule;
import androidx.window.testing.layout.WindowLayoutInfoTesting;

import com.getcapacitor.DisplayFeatures;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * xhdpi sets density 2, so the 640 by 940 pixel WebView comes to 320 by 470 in the reported
 * segments.
 */
@Config(qualifiers = "xhdpi")
public class DisplayFeaturesTest extends AppTest {

    private static final String UPDATE = "window.__osDisplayFeatures && window.__osDisplayFeatures.update(";

    @Rule
    public final WindowLayoutInfoPublisherRule device = new WindowLayoutInfoPublisherRule();

    /** The WebView fills the window: 640 by 940 pixels at density 2, laid out after onCreate. */
    @Test
    public void thePagePullsTheContinuousState() throws Exception {
        JSONObject state = pulled();
        assertEquals("continuous", state.getString("posture"));
        assertEquals("[{\"left\":0,\"top\":0,\"width\":320,\"height\":470}]", state.getJSONArray("segments").toString());
    }

    @Test
    public void foldsReachThePageUntilStop() throws Exception {
        fold(FoldingFeature.State.FLAT);
        JSONObject state = pushed();
        assertEquals("continuous", state.getString("posture"));
        // The fold is 20 pixels wide and centred on x 320, so it covers pixels 310 to 330: the
        // left segment is 310 / 2 = 155 wide and the right one starts at 330 / 2 = 165.
        assertEquals(
            "[{\"left\":0,\"top\":0,\"width\":155,\"height\":470},{\"left\":165,\"top\":0,\"width\":155,\"height\":470}]",
            state.getJSONArray("segments").toString()
        );
        assertEquals(state.toString(), pulled().toString());

        // A half-opened fold turns the posture to folded.
        fold(FoldingFeature.State.HALF_OPENED);
        assertEquals("folded", pushed().getString("posture"));

        // With no features reported, the window is one segment again.
        report(List.of());
        assertEquals(1, pushed().getJSONArray("segments").length());

        // After stop the app must evaluate no more updates, so the count taken before stopping
        // must still hold after a new fold.
        int pushes = updates().size();
        controller.pause().stop();
        fold(FoldingFeature.State.FLAT);
        assertEquals(pushes, updates().size());
    }

    private void fold(FoldingFeature.State state) {
        report(List.of(DisplayFeatureTesting.createFoldingFeature(activity, 320, 20, state, FoldingFeature.Orientation.VERTICAL)));
    }

    private void report(List<DisplayFeature> features) {
        device.overrideWindowLayoutInfo(WindowLayoutInfoTesting.createWindowLayoutInfo(features));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The state as the page pulls it. */
    private JSONObject pulled() throws Exception {
        return new JSONObject(((DisplayFeatures) shadowOf(webView).getJavascriptInterface("__osDisplayFeaturesNative")).getState());
    }

    private List<String> updates() {
        return scripts().stream().filter(script -> script.startsWith(UPDATE)).toList();
    }

    private JSONObject pushed() throws Exception {
        List<String> updates = updates();
        String last = updates.get(updates.size() - 1);
        return new JSONObject(last.substring(UPDATE.length(), last.length() - 1));
    }
}
