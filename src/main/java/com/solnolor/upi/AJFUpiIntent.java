/*
 * Hands a UPI payment to an external app in three ways: opening a checked payment link, sharing a
 * PNG QR image through the system chooser, or cropping the QR shown in the in-app browser page and
 * sharing that. The open action checks the link on a pool thread and starts the activity on the UI
 * thread. The capture action checks the rectangle, reads the browser WebView on the UI thread, and
 * copies pixels with PixelCopy or by drawing the view. It then encodes PNG on a pool thread and
 * feeds the result into the same sharing path. Results go back through the callback, errors as a
 * code and message from fail, and a success never marks the payment as verified.
 */
package com.solnolor.upi;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AJFUpiIntent extends CordovaPlugin {
    private static final String GPAY = "com.google.android.apps.nbu.paisa.user";
    private static final String PAYTM = "net.one97.paytm";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
        if ("shareGPayQr".equals(action)) {
            final String qrDataUrl = args.optString(0, "");
            // Decoding and file writing run on the thread pool rather than the calling thread.
            cordova.getThreadPool().execute(() -> shareGPayQr(qrDataUrl, cb));
            return true;
        }
        if ("captureVisibleQr".equals(action)) {
            // Only the rectangle is checked on this thread; the view work is posted to the UI
            // thread inside captureVisibleQr.
            captureVisibleQr(args.optJSONObject(0), cb);
            return true;
        }
        if (!"open".equals(action)) return false;

        final String link = args.optString(0, "").trim();
        // Normalized so "PayTM " matches "paytm"; any value other than gpay, paytm or auto is
        // rejected later in launch.
        final String app = args.optString(1, "auto").trim().toLowerCase(Locale.ROOT);
        final String expectedAmount = args.optString(2, "").trim();
        // The 4096-character bound is checked before any parsing.
        if (link.isEmpty() || link.length() > 4096) {
            fail(cb, "INVALID_LINK", "Invalid UPI link.");
            return true;
        }
        cordova.getThreadPool().execute(() -> {
            try { launch(link, app, expectedAmount, cb); }
            catch (Exception ignored) { fail(cb, "UPI_LAUNCH_FAILED", "Could not open the payment app."); }
        });
        return true;
    }

    /**
     * Runs a fixed sequence of checks: origin package, GPAY redirection, URI shape, paytm
     * compatibility form, pa, cu, amount, target app. Each ends with fail and a return on the
     * first problem. Only after all of them pass is the intent started on the UI thread.
     */
    private void launch(String link, String app, String expectedAmount, CallbackContext cb) {
        Intent intent = null;
        Uri data = null;
        Intent fallback = null;
        try {
            String requiredPackage = null;
            if (link.toLowerCase(Locale.ROOT).startsWith("intent://")) {
                intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
                requiredPackage = intent.getPackage();
                data = intent.getData();
                // A package named in the link must be one of the two constants; a link with no
                // package passes here and is limited later by the app choice.
                if (requiredPackage != null
                        && !requiredPackage.equals(GPAY)
                        && !requiredPackage.equals(PAYTM)) {
                    fail(cb, "INVALID_APP", "Unsupported payment app.");
                    return;
                }
            } else {
                data = Uri.parse(link);
            }
            if ("gpay".equals(app) || GPAY.equals(requiredPackage)
                || data != null && ("gpay".equalsIgnoreCase(data.getScheme())
                    || "tez".equalsIgnoreCase(data.getScheme()))) {
                // Google Pay links are not launched directly; the QR image share flow is used instead.
                fail(cb, "GPAY_QR_ONLY", "Use Google Pay QR image sharing.");
                return;
            }
            if (data == null || !validPayUri(data)) {
                fail(cb, "INVALID_LINK", "Checkout did not provide a valid UPI payment link.");
                return;
            }
            if ("paytm".equals(app) && ("paytmmp".equalsIgnoreCase(data.getScheme())
                    || "paytm".equalsIgnoreCase(data.getScheme()))) {
                final String query = data.getEncodedQuery();
                if (query == null || query.isEmpty()) {
                    fail(cb, "INVALID_LINK", "Checkout Paytm payment link is incomplete.");
                    return;
                }
                Uri compatible = Uri.parse("upi://pay?" + query);
                fallback = new Intent(Intent.ACTION_VIEW, compatible);
                fallback.addCategory(Intent.CATEGORY_BROWSABLE);
                fallback.setPackage(PAYTM);
            }

            // The pa parameter must be present, not blank, and at most 256 characters.
            String merchant = data.getQueryParameter("pa");
            if (merchant == null || merchant.trim().isEmpty() || merchant.length() > 256) {
                fail(cb, "INVALID_LINK", "Merchant UPI ID missing in the payment link.");
                return;
            }

            String currency = data.getQueryParameter("cu");
            // A missing or empty cu is accepted; a present value must be INR in any letter case.
            if (currency != null && !currency.isEmpty() && !"INR".equalsIgnoreCase(currency)) {
                fail(cb, "INVALID_CURRENCY", "Only INR UPI payments are supported.");
                return;
            }

            final String actualAmount = data.getQueryParameter("am");
            // Skipped when the caller passes no expected amount. BigDecimal.compareTo ignores
            // scale, so 10.5 and 10.50 match while 10.5 and 10.51 do not. A non-numeric value on
            // either side ends in INVALID_LINK.
            if (!expectedAmount.isEmpty()) {
                if (actualAmount == null || actualAmount.isEmpty()) {
                    fail(cb, "AMOUNT_MISMATCH", "Payment amount differs from the order. Please use the original QR checkout.");
                    return;
                }
                final BigDecimal linkAmount;
                final BigDecimal orderAmount;
                try {
                    linkAmount = new BigDecimal(actualAmount);
                    orderAmount = new BigDecimal(expectedAmount);
                } catch (Exception ignored) {
                    fail(cb, "INVALID_LINK", "Invalid payment link. Try QR payment instead.");
                    return;
                }
                if (linkAmount.compareTo(orderAmount) != 0) {
                    fail(cb, "AMOUNT_MISMATCH", "Payment amount differs from the order. Please use the original QR checkout.");
                    return;
                }
            }

            String targetPackage;
            if ("gpay".equals(app)) targetPackage = GPAY;
            else if ("paytm".equals(app)) targetPackage = PAYTM;
            else if ("auto".equals(app)) targetPackage = requiredPackage;
            else {
                fail(cb, "INVALID_APP", "Unsupported payment app.");
                return;
            }

            // A link locked to one package cannot be opened in a different selected app.
            if (requiredPackage != null && targetPackage != null && !requiredPackage.equals(targetPackage)) {
                fail(cb, "INVALID_APP", "Payment app link did not match the selected app.");
                return;
            }

            Intent launch = new Intent(Intent.ACTION_VIEW, data);
            // CATEGORY_BROWSABLE limits resolution to activities that accept links opened from a
            // browser.
            launch.addCategory(Intent.CATEGORY_BROWSABLE);
            if (targetPackage != null) {
                launch.setPackage(targetPackage);
            }

            // Effectively final copy for the UI-thread lambda, since fallback itself is reassigned
            // above.
            Intent compatibilityFallback = fallback;

            Activity activity = cordova.getActivity();
            activity.runOnUiThread(() -> {
                try {
                    try {
                        activity.startActivity(launch);
                    } catch (ActivityNotFoundException first) {
                        if (compatibilityFallback == null) throw first;
                        // Retry Paytm with the plain upi://pay form of the same link.
                        activity.startActivity(compatibilityFallback);
                    }
                    JSONObject response = new JSONObject();
                    response.put("launched", true);
                    // Launching the app does not confirm that the payment was made.
                    response.put("paymentVerified", false);
                    // Echoes the normalized app choice, not the package that actually opened.
                    response.put("app", app);
                    cb.success(response);
                } catch (ActivityNotFoundException ignored) {
                    // Reached when the first start fails with no fallback, or when the fallback
                    // start fails as well.
                    fail(cb, "APP_NOT_INSTALLED", "Selected UPI app is not installed or cannot handle this payment link.");
                } catch (SecurityException ignored) {
                    fail(cb, "APP_BLOCKED", "Android blocked the payment app launch.");
                } catch (JSONException ignored) {
                    fail(cb, "UPI_LAUNCH_FAILED", "Could not confirm UPI app launch.");
                } catch (Exception ignored) {
                    fail(cb, "UPI_LAUNCH_FAILED", "Could not open the selected UPI app.");
                }
            });
        } catch (Exception ignored) {
            fail(cb, "INVALID_LINK", "Invalid payment link. Try QR payment instead.");
        }
    }

    /**
     * Checks a PNG data URL, writes its bytes to a cache file and offers it through the chooser.
     * It is reached from execute with caller data and from finishQrScreenshot with a captured
     * crop, so both pass the same checks. It runs on a pool thread, and only the chooser start is
     * posted to the UI thread.
     */
    private void shareGPayQr(String qrDataUrl, CallbackContext cb) {
        try {
            Activity activity = cordova.getActivity();
            final String prefix = "data:image/png;base64,";
            // Caps the base64 text at 5,242,880 characters before decoding and accepts only this
            // exact prefix.
            if (qrDataUrl == null || !qrDataUrl.startsWith(prefix) || qrDataUrl.length() > 5_242_880) {
                fail(cb, "QR_INVALID", "Unable to share payment QR. Please try again.");
                return;
            }
            // Malformed base64 throws, which the outer catch reports as GPAY_SHARE_FAILED.
            byte[] png = Base64.decode(qrDataUrl.substring(prefix.length()), Base64.DEFAULT);
            // Decoded size must be 64 to 4,194,304 bytes and the first eight bytes must match the
            // PNG signature; png[0] and png[6] are masked with 0xff because Java bytes are signed.
            if (png.length < 64 || png.length > 4_194_304
                || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G'
                || png[4] != 13 || png[5] != 10 || (png[6] & 0xff) != 26 || png[7] != 10) {
                fail(cb, "QR_INVALID", "Unable to share payment QR. Please try again.");
                return;
            }
            // Decoding proves the bytes form an image and lets the pixel check run. The bitmap is
            // used only for checking and is recycled, while the original bytes are what get
            // written.
            Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (decoded == null || decoded.getWidth() < 120 || decoded.getHeight() < 120
                || !qrPixelsLookReal(decoded)) {
                fail(cb, "QR_INVALID", "QR image could not be generated. Please try again.");
                return;
            }
            decoded.recycle();

            File directory = new File(activity.getCacheDir(), "payment_share");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                fail(cb, "FILE_CREATE_FAILED", "Unable to share payment QR. Please try again.");
                return;
            }
            // Fixed name opened without append, so each share overwrites the previous image.
            File qrFile = new File(directory, "payment_qr.png");
            try (FileOutputStream stream = new FileOutputStream(qrFile, false)) {
                stream.write(png);
                stream.flush();
            }
            // FileProvider throws if no provider with this authority covers the cache path; that
            // case also ends in GPAY_SHARE_FAILED.
            Uri shareableImage = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                qrFile
            );
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, shareableImage);
            // Read grants apply to the intent's data and ClipData URIs, so the stream URI is also
            // placed in ClipData.
            share.setClipData(ClipData.newRawUri("Payment QR", shareableImage));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The receiving app is picked by the user from the system chooser.
            Intent chooser = Intent.createChooser(share, "Share payment QR");
            // The flag is repeated on the chooser wrapper so the grant reaches the target the user
            // picks.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Success means only that the chooser opened; which app receives the image is not
            // known here.
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivity(chooser);
                    JSONObject response = new JSONObject();
                    response.put("launched", true);
                    response.put("paymentVerified", false);
                    response.put("method", "qr_image_share_sheet");
                    cb.success(response);
                } catch (Exception ignored) {
                    fail(cb, "QR_SHARE_FAILED", "Unable to share payment QR. Please try again.");
                }
            });
        } catch (Exception ignored) {
            fail(cb, "GPAY_SHARE_FAILED", "Unable to share payment QR. Please try again.");
        }
    }

    /**
     * Takes a rectangle measured against a viewport of viewportWidth by viewportHeight, maps it
     * onto the in-app browser WebView's pixels, and copies that area into a bitmap for
     * finishQrScreenshot.
     */
    private void captureVisibleQr(JSONObject rect, CallbackContext cb) {
        if (rect == null) {
            fail(cb, "QR_RECT_MISSING", "QR code not found on payment page.");
            return;
        }
        // Missing keys default to -1, which the checks below reject, just as they reject NaN and
        // infinities.
        double left = rect.optDouble("left", -1);
        double top = rect.optDouble("top", -1);
        double width = rect.optDouble("width", -1);
        double height = rect.optDouble("height", -1);
        double viewportWidth = rect.optDouble("viewportWidth", -1);
        double viewportHeight = rect.optDouble("viewportHeight", -1);
        // The origin must not be negative. The box must be at least 135 by 135 with width/height
        // between 0.65 and 1.45 (160 by 260 gives about 0.62 and fails), and the viewport at least
        // 200 by 200. The box must lie inside the viewport, with one unit of slack for fractional
        // edges.
        if (!Double.isFinite(left) || !Double.isFinite(top)
            || !Double.isFinite(width) || !Double.isFinite(height)
            || !Double.isFinite(viewportWidth) || !Double.isFinite(viewportHeight)
            || left < 0 || top < 0 || width < 135 || height < 135 || viewportWidth < 200 || viewportHeight < 200
            || width / height < 0.65 || width / height > 1.45
            || width > viewportWidth || height > viewportHeight
            || left + width > viewportWidth + 1 || top + height > viewportHeight + 1) {
            fail(cb, "QR_RECT_INVALID", "QR code not found on payment page.");
            return;
        }

        cordova.getActivity().runOnUiThread(() -> {
            try {
                CordovaPlugin iab = webView.getPluginManager().getPlugin("InAppBrowser");
                // The exact class name is required because the fields read by reflection below are
                // looked up on that class.
                if (iab == null || !"org.apache.cordova.inappbrowser.InAppBrowser".equals(iab.getClass().getName())) {
                    fail(cb, "IAB_UNAVAILABLE", "QR code not found on payment page.");
                    return;
                }
                // Capture only the bundled InAppBrowser WebView, read through reflection.
                Field field = iab.getClass().getDeclaredField("inAppWebView");
                // setAccessible allows the read whatever the field's access modifier; a missing
                // field throws and ends in QR_CAPTURE_FAILED.
                field.setAccessible(true);
                WebView source = (WebView) field.get(iab);
                if (source == null || !source.isShown() || source.getWidth() < 200 || source.getHeight() < 200) {
                    fail(cb, "QR_VIEW_UNAVAILABLE", "QR code not found on payment page.");
                    return;
                }
                // A null URL becomes an empty URI, whose empty host fails the host check.
                final Uri pageUri = Uri.parse(source.getUrl() == null ? "" : source.getUrl());
                final String host = pageUri.getHost() == null ? "" : pageUri.getHost().toLowerCase(Locale.ROOT);
                final String path = pageUri.getPath() == null ? "" : pageUri.getPath();
                // On the partner host only the explicit process path counts as checkout.
                boolean trustedDirectWegateway = "partner.checkout.example".equals(host)
                    && "/Wegatway/process.php".equals(path);
                // Https is required for every accepted host, the partner path included; the dot in
                // endsWith means a host that ends in the same letters without a dot boundary does
                // not match.
                boolean trustedWegateway = "https".equalsIgnoreCase(pageUri.getScheme())
                    && ("wegateway.in".equals(host)
                        || host.endsWith(".wegateway.in")
                        || trustedDirectWegateway);
                if (!trustedWegateway) {
                    fail(cb, "UNTRUSTED_QR_SOURCE", "QR code not found on payment page.");
                    return;
                }

                // Each axis is scaled separately. A 1080-pixel view over a 360-wide viewport gives
                // scaleX 3, so left 100 and width 150 become cropLeft 300 and cropRight 750, a
                // 450-pixel span.
                float scaleX = (float) (source.getWidth() / viewportWidth);
                float scaleY = (float) (source.getHeight() / viewportHeight);
                int cropLeft = Math.max(0, Math.round((float) left * scaleX));
                int cropTop = Math.max(0, Math.round((float) top * scaleY));
                int cropRight = Math.min(source.getWidth(), Math.round((float) (left + width) * scaleX));
                int cropBottom = Math.min(source.getHeight(), Math.round((float) (top + height) * scaleY));
                // The 120-pixel minimum after scaling matches the minimum in finishQrScreenshot
                // and shareGPayQr.
                if (cropRight - cropLeft < 120 || cropBottom - cropTop < 120) {
                    fail(cb, "QR_TOO_SMALL", "QR code not found on payment page.");
                    return;
                }
                // Allocated before the copy; as the PixelCopy destination, its size fixes the
                // copied area.
                Bitmap qrBitmap = Bitmap.createBitmap(
                    cropRight - cropLeft,
                    cropBottom - cropTop,
                    Bitmap.Config.ARGB_8888
                );

                // The dialog window is optional: any reflection failure leaves it null and selects
                // the draw-based path.
                Window qrWindow = null;
                try {
                    Field dialogField = iab.getClass().getDeclaredField("dialog");
                    dialogField.setAccessible(true);
                    Dialog iabDialog = (Dialog) dialogField.get(iab);
                    if (iabDialog != null && iabDialog.isShowing()) {
                        qrWindow = iabDialog.getWindow();
                    }
                } catch (Exception ignored) {
                }
                Rect webCropBounds = new Rect(cropLeft, cropTop, cropRight, cropBottom);
                // PixelCopy from a Window needs API level 26 (O).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || qrWindow == null) {
                    captureFromWebView(source, webCropBounds, cb);
                    return;
                }
                // PixelCopy takes window coordinates, so the crop is shifted by the WebView's
                // position in its window. The unshifted rectangle stays for the draw path, which
                // works in view coordinates.
                int[] webViewWindowOffset = new int[2];
                source.getLocationInWindow(webViewWindowOffset);
                Rect windowCropBounds = new Rect(webCropBounds);
                windowCropBounds.offset(webViewWindowOffset[0], webViewWindowOffset[1]);
                // Runs on the main-looper handler passed below, so the fallback draw also runs on
                // the UI thread; a copy that succeeds but fails the pixel check falls back too.
                PixelCopy.OnPixelCopyFinishedListener listener = result -> {
                    if (result == PixelCopy.SUCCESS && qrPixelsLookReal(qrBitmap)) {
                        finishQrScreenshot(qrBitmap, cb);
                    } else {
                        captureFromWebView(source, webCropBounds, cb);
                    }
                };
                try {
                    // If the request itself throws, the draw path is tried instead.
                    PixelCopy.request(qrWindow, windowCropBounds, qrBitmap, listener, new Handler(Looper.getMainLooper()));
                } catch (Exception ignored) {
                    captureFromWebView(source, webCropBounds, cb);
                }
            } catch (Exception ignored) {
                fail(cb, "QR_CAPTURE_FAILED", "QR code not found on payment page.");
            }
        });
    }

    /**
     * Renders the WebView into a bitmap of the crop size. Translating by the negative crop origin
     * puts the crop's top-left at (0,0), and everything outside the crop falls off the bitmap. It
     * is called on the UI thread from captureVisibleQr and the PixelCopy listener.
     */
    private void captureFromWebView(WebView source, Rect crop, CallbackContext cb) {
        try {
            Bitmap qrBitmap = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(qrBitmap);
            canvas.translate(-crop.left, -crop.top);
            source.draw(canvas);
            finishQrScreenshot(qrBitmap, cb);
        } catch (Exception ignored) {
            fail(cb, "QR_CAPTURE_FAILED", "QR code not found on payment page.");
        }
    }

    /**
     * Moves checking and PNG encoding off the UI thread. The crop is then re-encoded as a data URL
     * so it goes through shareGPayQr's full checks and file sharing.
     */
    private void finishQrScreenshot(Bitmap crop, CallbackContext cb) {
        cordova.getThreadPool().execute(() -> {
            try {
                int width = crop.getWidth();
                int height = crop.getHeight();
                // Applies the same 120-pixel and pixel rules as shareGPayQr, so a blank crop
                // reports QR_EMPTY here.
                if (width < 120 || height < 120 || !qrPixelsLookReal(crop)) {
                    fail(cb, "QR_EMPTY", "QR image could not be generated. Please try again.");
                    return;
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                if (!crop.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                    fail(cb, "QR_ENCODE_FAILED", "Unable to convert QR to PNG.");
                    return;
                }
                byte[] pngBytes = png.toByteArray();
                if (pngBytes.length > 4_194_304) {
                    fail(cb, "QR_TOO_LARGE", "QR image was too large. Please try again.");
                    return;
                }
                // NO_WRAP keeps the base64 on one line, with no line breaks inside the data URL.
                String dataUrl = "data:image/png;base64,"
                    + Base64.encodeToString(pngBytes, Base64.NO_WRAP);
                // Runs shareGPayQr on this same pool thread.
                shareGPayQr(dataUrl, cb);
            } catch (Exception ignored) {
                fail(cb, "QR_ENCODE_FAILED", "Unable to share payment QR. Please try again.");
            }
        });
    }

    /**
     * Samples an evenly spread 48 by 48 grid (2,304 pixels). The bitmap is accepted when more than
     * 90 samples are dark, more than 360 are light and more than 65% (at least 1,498) are near
     * gray. A blank, single-color or strongly colored crop fails.
     */
    private boolean qrPixelsLookReal(Bitmap bitmap) {
        int dark = 0;
        int light = 0;
        int nearMonochrome = 0;
        int samples = 0;
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                // For a 120-pixel width, x=47 gives 47*120/48 = 117; min keeps the index in
                // bounds.
                int px = Math.min(bitmap.getWidth() - 1, x * bitmap.getWidth() / 48);
                int py = Math.min(bitmap.getHeight() - 1, y * bitmap.getHeight() / 48);
                int c = bitmap.getPixel(px, py);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Integer luma with weights 0.299, 0.587 and 0.114: white gives 255 and black 0.
                // Pure red gives 76, which counts as dark but not near gray, since its channel
                // spread is 255.
                int gray = (r * 299 + g * 587 + b * 114) / 1000;
                // Gray values from 100 to 175 count as neither dark nor light.
                if (gray < 100) dark++;
                if (gray > 175) light++;
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                if (max - min < 45) nearMonochrome++;
                samples++;
            }
        }
        return dark > 90 && light > 360 && nearMonochrome > samples * 0.65;
    }

    private static boolean validPayUri(Uri data) {
        String scheme = data.getScheme();
        String host = data.getHost();
        String path = data.getPath();
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        path = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if ("upi".equals(scheme)) return "pay".equals(host);
        if ("gpay".equals(scheme) || "tez".equals(scheme)) {
            return "upi".equals(host) && "/pay".equals(path);
        }
        if ("paytmmp".equals(scheme)) {
            // && binds tighter than ||, so host pay passes with any path.
            return "pay".equals(host) || "upi".equals(host) && "/pay".equals(path);
        }
        if ("paytm".equals(scheme)) return "upi".equals(host) && "/pay".equals(path);
        return false;
    }

    /**
     * Sends an object with code and message keys; the JSONException catch is empty, so cb.error
     * still runs with whatever was added.
     */
    private static void fail(CallbackContext cb, String code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
        } catch (JSONException ignored) {
        }
        cb.error(error);
    }
}
