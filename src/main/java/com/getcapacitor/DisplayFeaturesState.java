/*
 * Splits the WebView area into one or two content segments around a separating fold and tags the
 * result with a posture string. Along the way it converts physical window pixels into CSS pixels
 * relative to the WebView. compute is the only way to build a state. hasSameLayout lets the caller
 * decide whether a new state is worth sending, and toJson gives the form the page receives.
 * Instances do not change after construction: the fields are final and the segment list is wrapped
 * as unmodifiable.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebView's view of the fold, expressed in CSS pixels relative to the top-left of
 * the WebView.
 */
final class DisplayFeaturesState {

    /**
     * Posture values sent to the page. FOLDED is chosen only for a half-opened fold, whatever its
     * direction and whether or not it separates.
     */
    static final String CONTINUOUS = "continuous";
    static final String FOLDED = "folded";

    /** A region the posture allows content in, in CSS pixels, relative to the web contents. */
    static final class Segment {

        final double left;
        final double top;
        final double width;
        final double height;

        Segment(double left, double top, double width, double height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    /** The fold, in physical pixels relative to the window. */
    static final class Fold {

        final int left;
        final int top;
        final int right;
        final int bottom;
        final boolean vertical;
        final boolean separating;
        final boolean halfOpened;

        Fold(int left, int top, int right, int bottom, boolean vertical, boolean separating, boolean halfOpened) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.vertical = vertical;
            this.separating = separating;
            this.halfOpened = halfOpened;
        }
    }

    final String posture;
    final List<Segment> segments;

    private DisplayFeaturesState(String posture, List<Segment> segments) {
        this.posture = posture;
        this.segments = Collections.unmodifiableList(segments);
    }

    /**
     * @param contentX  left edge of the web contents, in physical pixels, relative to the window
     * @param contentY  top edge of the web contents, in physical pixels, relative to the window
     * @param density   physical pixels per CSS pixel
     */
    static DisplayFeaturesState compute(
        Fold fold,
        int contentX,
        int contentY,
        int contentWidth,
        int contentHeight,
        float density
    ) {
        String posture = fold != null && fold.halfOpened ? FOLDED : CONTINUOUS;
        int contentRight = contentX + contentWidth;
        int contentBottom = contentY + contentHeight;
        List<Segment> segments = new ArrayList<>();
        // A vertical fold splits the content into left and right only when it lies strictly inside
        // the content horizontally; a fold touching or past an edge falls through to one segment.
        // Example: content at 0,0 sized 2000 by 1000, fold from x 980 to 1020, density 2, gives
        // segments 0,0,490,500 and 510,0,490,500.
        if (fold != null && fold.separating && fold.vertical && fold.left > contentX && fold.right < contentRight) {
            segments.add(toCss(contentX, contentY, fold.left, contentBottom, contentX, contentY, density));
            segments.add(toCss(fold.right, contentY, contentRight, contentBottom, contentX, contentY, density));
        } else if (fold != null && fold.separating && !fold.vertical && fold.top > contentY && fold.bottom < contentBottom) {
            segments.add(toCss(contentX, contentY, contentRight, fold.top, contentX, contentY, density));
            segments.add(toCss(contentX, fold.bottom, contentRight, contentBottom, contentX, contentY, density));
        } else {
            // No fold, a fold that does not separate, or a fold outside the content gives the
            // whole WebView as one segment at 0,0.
            segments.add(toCss(contentX, contentY, contentRight, contentBottom, contentX, contentY, density));
        }
        return new DisplayFeaturesState(posture, segments);
    }

    /**
     * Shifts a window-pixel rectangle by the content origin and divides by density. A density of
     * zero would give non-finite values, which toJson turns into an IllegalStateException.
     */
    private static Segment toCss(
        int left,
        int top,
        int right,
        int bottom,
        int contentX,
        int contentY,
        float density
    ) {
        return new Segment(
            (left - contentX) / density,
            (top - contentY) / density,
            (right - left) / density,
            (bottom - top) / density
        );
    }

    /**
     * Compares posture and segment geometry, so that a resize of a single segment counts as a
     * change too.
     */
    boolean hasSameLayout(DisplayFeaturesState other) {
        if (!posture.equals(other.posture) || segments.size() != other.segments.size()) {
            return false;
        }
        for (int i = 0; i < segments.size(); i++) {
            Segment a = segments.get(i);
            Segment b = other.segments.get(i);
            // Exact double comparison works here because every value comes from integer pixels
            // divided by a density, so an unchanged geometry at the same density gives identical
            // doubles.
            if (a.left != b.left || a.top != b.top || a.width != b.width || a.height != b.height) {
                return false;
            }
        }
        return true;
    }

    /**
     * Produces an object with posture and an array of segments, each holding left, top, width and
     * height. refresh passes this object to the page's update function.
     */
    String toJson() {
        try {
            JSONArray segmentsJson = new JSONArray();
            for (Segment segment : segments) {
                segmentsJson.put(
                    new JSONObject()
                        .put("left", segment.left)
                        .put("top", segment.top)
                        .put("width", segment.width)
                        .put("height", segment.height)
                );
            }
            return new JSONObject().put("posture", posture).put("segments", segmentsJson).toString();
        } catch (JSONException e) {
            // Only non-finite numbers make this fail.
            throw new IllegalStateException("Unable to serialize display features state", e);
        }
    }
}
