/*
 * Builds a Robolectric activity with chosen payment apps and a chooser installed, loads the
 * plugins from its config.xml into a Cordova web view, and runs plugin calls one line at a time.
 * start() must come before exec(). Each exec() sends one call through the PluginManager, waits for
 * the work that call queues on the pool thread and the main looper, then prints the collected
 * PluginResults followed by every activity started since the previous call. run() reads the lines
 * from the calls file and prints each one with its output.
 */
package com.solnolor.upi;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does Cordova's part under Robolectric: the app's activity, its config.xml plugins and
 * {@code PluginManager.exec} as {@code cordova.exec} calls it. Surefire runs it only when named:
 * {@code mvn test -Dtest=ExampleHost -Dcalls=FILE [-Dapps="package=scheme,scheme ..."] [-Dpage=PNG]}.
 * The tests start the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * A single worker thread for the plugins' background work; exec() waits on it by submitting an
     * empty task.
     */
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Filled by the web view's sendPluginResult override, and cleared at the start of each exec().
     */
    final List<PluginResult> results = new ArrayList<>();
    AppCompatActivity activity;
    CordovaWebViewImpl webView;
    /**
     * Incremented on each call, so every call gets a distinct callback id such as AJFUpiIntent1.
     */
    private int callbackId;

    /** Starts the app on a phone that has the given payment apps, "package=scheme,scheme" each. */
    ExampleHost start(String... apps) throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        for (String app : apps) {
            // "pkg=upi,intent" gives package pkg with the schemes upi and intent; an entry without
            // '=' has no parts[1] and throws.
            String[] parts = app.split("=", 2);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            for (String scheme : parts[1].split(",")) filter.addDataScheme(scheme);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            // The activity is named after the package plus ".Pay".
            install(packages, new ComponentName(parts[0], parts[0] + ".Pay"), filter);
        }
        // The chooser activity lets share calls resolve even when no payment app is installed.
        install(packages, new ComponentName("android", "android.ChooserActivity"), new IntentFilter(Intent.ACTION_CHOOSER));
        // Android throws ActivityNotFoundException when no installed activity takes an intent.
        shadowOf(activity.getApplication()).checkActivities(true);
        // FileProvider caches each authority's paths, while each test gets a new cache folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Reset on every start, so a test that sets page must do so after this call.
        ShadowPageWebView.page = System.getProperty("page");

        ConfigXmlParser config = new ConfigXmlParser();
        // Reads the plugin entries and preferences from the activity's config.xml resource.
        config.parse(activity);
        CordovaPreferences preferences = config.getPreferences();
        // Robolectric has no ServiceWorkerController.
        preferences.set("ResolveServiceWorkerRequests", false);
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String id) {
                // Recorded before being passed on, so exec() can print every answer in the order
                // it was sent.
                results.add(result);
                super.sendPluginResult(result, id);
            }
        };
        // pool becomes the executor that plugins run their background work on.
        webView.init(new CordovaInterfaceImpl(activity, pool), config.getPluginEntries(), preferences);
        return this;
    }

    private static void install(ShadowPackageManager packages, ComponentName component, IntentFilter filter) throws Exception {
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so a filter without that category
        // would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Runs a "Service action [args]" line to its end; returns its answers, then the activities it started. */
    String exec(String line) throws Exception {
        // The limit of 3 keeps JSON arguments that contain spaces in one piece as service, action
        // and arguments; with no arguments, "[]" is passed.
        String[] call = line.trim().split("\\s+", 3);
        // Only the answers from this call are printed.
        results.clear();
        webView.getPluginManager().exec(call[0], call[1], call[0] + ++callbackId, call.length > 2 ? call[2] : "[]");
        // The plugin hops between the pool and the UI thread.
        for (int hop = 0; hop < 4; hop++) {
            // Each round waits for all queued pool work, then runs the due main-looper tasks;
            // results produced after the fourth round are left out of the output.
            pool.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder out = new StringBuilder();
        for (PluginResult result : results) {
            // getStatus() is an ordinal of PluginResult.Status, which gives names such as OK or
            // ERROR.
            out.append(PluginResult.Status.values()[result.getStatus()]).append(' ').append(result.getMessage()).append('\n');
        }
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // printed once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("started ").append(describe(started)).append('\n');
            // A chooser carries its real intent as EXTRA_INTENT, which is printed indented along
            // with the stream it shares.
            Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (target != null) {
                out.append("  target ").append(describe(target)).append(" stream=")
                    .append((Object) target.getParcelableExtra(Intent.EXTRA_STREAM)).append('\n');
            }
        }
        return out.toString();
    }

    private static String describe(Intent intent) {
        return intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType() + " package=" + intent.getPackage();
    }

    @Test
    public void run() throws Exception {
        String apps = System.getProperty("apps", "").trim();
        // Apps come as space-separated package=scheme entries; with none, only the chooser is
        // installed.
        start(apps.isEmpty() ? new String[0] : apps.split("\\s+"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines in the calls file are skipped.
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            System.out.print(exec(line));
        }
    }
}
