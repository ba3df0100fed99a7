/*
 * Checks DisplayFeaturesState.compute, which turns a fold and a window given in pixels into
 * segments divided by the density, and hasSameLayout, which decides whether a new state differs.
 */
package com.getcapacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.DisplayFeaturesState.Fold;

import org.junit.Test;

public class DisplayFeaturesStateTest {

    @Test
    public void aHorizontalFoldSplitsTopFromBottom() {
        // At density 2 the fold rows 480 to 520 give a top segment 480 / 2 = 240 high and a bottom
        // one starting at 520 / 2 = 260, also 240 high.
        DisplayFeaturesState state = DisplayFeaturesState.compute(new Fold(0, 480, 1000, 520, false, true, false), 0, 0, 1000, 1000, 2f);
        assertEquals(
            "{\"posture\":\"continuous\",\"segments\":[{\"left\":0,\"top\":0,\"width\":500,\"height\":240}," +
            "{\"left\":0,\"top\":260,\"width\":500,\"height\":240}]}",
            state.toJson()
        );
    }

    @Test
    public void aFoldTouchingAnEdgeLeavesOneSegment() {
        // The fold starts at the window's left edge, 100, so no segment lies before it.
        DisplayFeaturesState state = DisplayFeaturesState.compute(new Fold(100, 0, 140, 1000, true, true, false), 100, 0, 900, 1000, 1f);
        assertEquals(1, state.segments.size());
    }

    @Test
    public void aSingleSegmentResizeIsAChange() {
        DisplayFeaturesState small = DisplayFeaturesState.compute(null, 0, 0, 100, 100, 1f);
        // Both states have one segment and differ only in size, which still counts as a new
        // layout.
        assertFalse(small.hasSameLayout(DisplayFeaturesState.compute(null, 0, 0, 200, 300, 1f)));
    }
}
