/*
 * Stand-in for the web renderer, which this machine does not have: Robolectric's WebView draws no page
 * and ignores its frame, so it never gets a size. This shadow lays the WebView out like any other View
 * and draws, as the page's pixels, the PNG file that the run names in `page` (nothing when none is
 * named). Everything else about the WebView stays Robolectric's.
 */
package com.solnolor.upi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    /** The path of the PNG file drawn as the page, or null for a blank page. */
    public static String page;

    @RealObject private WebView realView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // As Chromium's WebView does, so that its parent draws it too.
        realView.setWillNotDraw(false);
        return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) throws IOException {
        if (page == null) return;
        byte[] png = Files.readAllBytes(Paths.get(page));
        canvas.drawBitmap(BitmapFactory.decodeByteArray(png, 0, png.length), 0, 0, null);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
