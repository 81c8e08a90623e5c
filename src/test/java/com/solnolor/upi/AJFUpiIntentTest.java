/*
 * Drives the plugin through ExampleHost with the same "Service action [args]" lines the host reads
 * from a file, and checks the exact text it returns: the plugin's answers first, then each
 * activity started. Each test starts its own host with a chosen set of installed payment apps.
 * Helper methods build the call lines and PNG images, and assertCode checks only an error code
 * prefix and that nothing was started. The capture tests also set the picture the shadow WebView
 * draws, and open a checkout page before capturing.
 */
package com.solnolor.upi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job through Cordova's PluginManager in the example host, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AJFUpiIntentTest {
    /**
     * Package that the tests install as a handler of the upi scheme, through start(PAYTM +
     * "=upi").
     */
    private static final String PAYTM = "net.one97.paytm";
    /**
     * A link with payee, name, amount and INR currency, which the tests pair with "10" as the
     * expected amount.
     */
    private static final String LINK = "upi://pay?pa=shop@bank&pn=Shop&am=10.00&cu=INR";
    /**
     * Output of every successful share or capture: an OK answer, then a chooser with no data, type
     * or package whose target is a SEND of image/png carrying a content URI for
     * payment_share/payment_qr.png in the app's cache folder.
     */
    private static final String SHARED = "OK {\"launched\":true,\"paymentVerified\":false,\"method\":\"qr_image_share_sheet\"}\n"
        + "started android.intent.action.CHOOSER data=null type=null package=null\n"
        + "  target android.intent.action.SEND data=null type=image/png package=null"
        + " stream=content://com.solnolor.upi.fileprovider/payment_share/payment_qr.png\n";

    /**
     * The arguments go in unescaped, so a link must not contain double quotes.
     */
    private static String open(String link, String app, String amount) {
        return String.format("AJFUpiIntent open [\"%s\",\"%s\",\"%s\"]", link, app, amount);
    }

    /**
     * Wraps the PNG bytes as a base64 data URL typed image/png; a test that needs another MIME
     * type rewrites this text.
     */
    private static String share(byte[] png) {
        return "AJFUpiIntent shareGPayQr [\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\"]";
    }

    /**
     * The viewport is fixed at 320 by 470, the size of the page picture that the capture test
     * draws, so only the QR rectangle varies.
     */
    private static String capture(int left, int top, int width, int height) {
        return String.format("AJFUpiIntent captureVisibleQr [{\"left\":%d,\"top\":%d,\"width\":%d,\"height\":%d,"
            + "\"viewportWidth\":320,\"viewportHeight\":470}]", left, top, width, height);
    }

    /**
     * Opens the URL in a new InAppBrowser window without a location bar; with no such window open,
     * a capture answers QR_VIEW_UNAVAILABLE.
     */
    private static String browse(String url) {
        return "InAppBrowser open [\"" + url + "\",\"_blank\",\"location=no\"]";
    }

    /**
     * Only the prefix of the error JSON is matched, so fields after the code are ignored; the
     * output is the failure message, and any "started" line fails the check because a refused call
     * must launch nothing.
     */
    private static void assertCode(String code, ExampleHost host, String call) throws Exception {
        String out = host.exec(call);
        assertTrue(out, out.startsWith("ERROR {\"code\":\"" + code + "\"") && !out.contains("started"));
    }

    /** Black and white modules of 5 px at random, as a QR code looks to the plugin's pixel check. */
    private static BufferedImage qr(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Seed 7 gives the same module pattern on every run, so the PNG bytes can be repeated.
        Random modules = new Random(7);
        for (int y = 0; y < size; y += 5) {
            for (int x = 0; x < size; x += 5) {
                boolean dark = modules.nextBoolean();
                for (int i = 0; i < 25; i++) {
                    // Each i from 0 to 24 fills one pixel of the 5 by 5 module, at column i % 5
                    // and row i / 5, so i = 7 sets (x + 2, y + 1); the bounds check clips edge
                    // modules when size is not a multiple of 5.
                    if (x + i % 5 < size && y + i / 5 < size) image.setRGB(x + i % 5, y + i / 5, dark ? 0 : 0xffffff);
                }
            }
        }
        return image;
    }

    /**
     * Serves both as an image with no QR pattern and as the blank page that the capture test draws
     * a QR onto.
     */
    private static BufferedImage white(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        return image;
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int[] pixels(BufferedImage image) {
        // The pixels are ARGB ints row by row, so two images compare equal only when their size
        // and colours match.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void openStartsThePaymentApp() throws Exception {
        // One installed app handles upi; with "auto" the intent carries no package, so Android
        // picks the handler.
        ExampleHost host = new ExampleHost().start(PAYTM + "=upi");
        assertEquals("OK {\"launched\":true,\"paymentVerified\":false,\"app\":\"auto\"}\n"
            + "started android.intent.action.VIEW data=" + LINK + " type=null package=null\n", host.exec(open(LINK, "auto", "10")));
    }

    @Test
    public void openChecksTheLinkAndTheApp() throws Exception {
        ExampleHost host = new ExampleHost().start(PAYTM + "=upi");
        // A scheme other than upi is refused, and so is a upi link without pa.
        assertCode("INVALID_LINK", host, open("https://pay?pa=shop@bank", "auto", ""));
        assertCode("INVALID_LINK", host, open("upi://pay?am=10", "auto", "10"));
        assertCode("INVALID_CURRENCY", host, open("upi://pay?pa=shop@bank&cu=USD", "auto", ""));
        // An expected amount of 10 against a link amount of 10.01 mismatches, and so does a link
        // with no am when an amount is expected.
        assertCode("AMOUNT_MISMATCH", host, open("upi://pay?pa=shop@bank&am=10.01", "auto", "10"));
        assertCode("AMOUNT_MISMATCH", host, open("upi://pay?pa=shop@bank", "auto", "10"));
        assertCode("INVALID_LINK", host, open("upi://pay?pa=shop@bank&am=ten", "auto", "10"));
        // Both the gpay app name and a tez link answer GPAY_QR_ONLY instead of starting anything.
        assertCode("GPAY_QR_ONLY", host, open(LINK, "gpay", "10"));
        assertCode("GPAY_QR_ONLY", host, open("tez://upi/pay?pa=shop@bank", "auto", ""));
        // An intent link for a package that is not installed, and the phonepe app name, answer
        // INVALID_APP rather than APP_NOT_INSTALLED.
        assertCode("INVALID_APP", host, open("intent://pay?pa=shop@bank#Intent;scheme=upi;package=com.other.pay;end", "auto", ""));
        assertCode("INVALID_APP", host, open(LINK, "phonepe", "10"));
        // Amounts compare as numbers, and an intent link starts its own package.
        assertTrue(host.exec(open("upi://pay?pa=shop@bank&am=10.0", "auto", "10.00")).startsWith("OK"));
        assertTrue(host.exec(open("intent://pay?pa=shop@bank#Intent;scheme=upi;package=" + PAYTM + ";end", "auto", ""))
            .endsWith("data=upi://pay?pa=shop@bank type=null package=" + PAYTM + "\n"));
    }

    @Test
    public void openRetriesPaytmWithUpiPay() throws Exception {
        ExampleHost host = new ExampleHost().start(PAYTM + "=upi");
        assertEquals("OK {\"launched\":true,\"paymentVerified\":false,\"app\":\"paytm\"}\n"
            + "started android.intent.action.VIEW data=upi://pay?pa=shop@bank&am=10 type=null package=" + PAYTM + "\n",
            host.exec(open("paytmmp://pay?pa=shop@bank&am=10", "paytm", "10")));
    }

    @Test
    public void openAnswersAppNotInstalled() throws Exception {
        // No payment apps are installed, only the chooser.
        ExampleHost host = new ExampleHost().start();
        assertCode("APP_NOT_INSTALLED", host, open(LINK, "auto", "10"));
        assertCode("APP_NOT_INSTALLED", host, open("paytmmp://pay?pa=shop@bank&am=10", "paytm", "10"));
    }

    @Test
    public void shareGPayQrSharesTheImageThroughFileProvider() throws Exception {
        ExampleHost host = new ExampleHost().start();
        // A 200 px image of 5 px modules is shared, while the same pattern at 100 px is refused
        // below.
        byte[] png = png(qr(200));
        assertEquals(SHARED, host.exec(share(png)));
        // The shared file holds exactly the decoded input bytes.
        assertArrayEquals(png, Files.readAllBytes(new File(host.activity.getCacheDir(), "payment_share/payment_qr.png").toPath()));
    }

    @Test
    public void shareGPayQrRefusesWhatIsNoQrPng() throws Exception {
        ExampleHost host = new ExampleHost().start();
        byte[] badSignature = png(qr(200));
        // Byte 1 of a PNG signature is 'P', and replacing it breaks the signature.
        badSignature[1] = 'J';
        // Valid PNG bytes are still refused under an image/jpeg data URL.
        assertCode("QR_INVALID", host, share(png(qr(200))).replace("image/png", "image/jpeg"));
        assertCode("QR_INVALID", host, share(badSignature));
        assertCode("QR_INVALID", host, share(png(qr(100))));
        // A white image is a real PNG but has no dark modules.
        assertCode("QR_INVALID", host, share(png(white(200, 200))));
    }

    @Test
    public void captureVisibleQrSharesTheCropOfTheCheckoutPage() throws Exception {
        ExampleHost host = new ExampleHost().start();
        BufferedImage page = white(320, 470);
        // The QR is drawn at (60, 100), so a capture rectangle of 60, 100, 200, 200 covers it
        // exactly.
        page.createGraphics().drawImage(qr(200), 60, 100, null);
        File pageFile = new File(host.activity.getCacheDir(), "page.png");
        Files.write(pageFile.toPath(), png(page));
        // This must follow start(), which resets page from the system property.
        ShadowPageWebView.page = pageFile.getPath();
        host.exec(browse("https://pay.wegateway.in/checkout"));
        assertEquals(SHARED, host.exec(capture(60, 100, 200, 200)));
        BufferedImage shared = ImageIO.read(new File(host.activity.getCacheDir(), "payment_share/payment_qr.png"));
        // The crop is compared pixel for pixel with the same region of the page, so any scaling or
        // offset in the capture fails here.
        assertArrayEquals(pixels(page.getSubimage(60, 100, 200, 200)), pixels(shared));
    }

    @Test
    public void captureVisibleQrRefusesWhatIsNoTrustedVisibleQr() throws Exception {
        ExampleHost host = new ExampleHost().start();
        // Each step below supplies one thing that the previous call lacked: a rectangle, one of
        // 200 px, a web view, and then an https page on the expected host.
        assertCode("QR_RECT_MISSING", host, "AJFUpiIntent captureVisibleQr []");
        assertCode("QR_RECT_INVALID", host, capture(60, 100, 100, 100));
        assertCode("QR_VIEW_UNAVAILABLE", host, capture(60, 100, 200, 200));
        // Both plain http and a host that merely begins with the expected name are untrusted.
        host.exec(browse("http://pay.wegateway.in/checkout"));
        assertCode("UNTRUSTED_QR_SOURCE", host, capture(60, 100, 200, 200));
        host.exec(browse("https://wegateway.in.other.com/checkout"));
        assertCode("UNTRUSTED_QR_SOURCE", host, capture(60, 100, 200, 200));
        // The page is trusted, but page stays null after start(), so the web view draws nothing
        // and no QR is found.
        host.exec(browse("https://wegateway.in/checkout"));
        assertCode("QR_EMPTY", host, capture(60, 100, 200, 200));
    }
}
