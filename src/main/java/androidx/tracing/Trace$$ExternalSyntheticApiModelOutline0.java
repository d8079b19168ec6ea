/*
 * Groups static helpers that each make one Android platform call: three return new builders for
 * media editing-ended events, media item info and WebView tracing config, one forwards styleable
 * attribute data to a RecyclerView, and one sets a bitmap decode color space. They share no state.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.metrics.EditingEndedEvent;
import android.media.metrics.MediaItemInfo;
import android.util.AttributeSet;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static EditingEndedEvent.Builder m(int finalState) {
        return new EditingEndedEvent.Builder(finalState);
    }

    public static MediaItemInfo.Builder m() {
        return new MediaItemInfo.Builder();
    }

    /**
     * Forwards all six arguments unchanged and in the same order.
     */
    public static void m(RecyclerView _this, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        _this.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * Needs a name other than m because the no-argument m() already exists.
     */
    public static TracingConfig.Builder m_2() {
        return new TracingConfig.Builder();
    }

    /**
     * Writes the field on the caller's options object in place.
     */
    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }
}
