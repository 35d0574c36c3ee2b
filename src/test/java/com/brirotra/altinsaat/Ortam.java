/*
 * Gives every test the same host: a test WorkManager that runs work on the calling thread, a
 * launched MainActivity with calls into its Capacitor bridge, and widgets placed from the
 * manifest's provider info. It also builds summaries, places and an OpenMeteoStandIn server
 * relative to the current time. Every time it builds reads System.currentTimeMillis, so a test
 * that reads its own now must allow about a minute of slack. The usual order is baslat, then
 * sunucu or ozet, then widget or ac, then yenile.
 */
package com.brirotra.altinsaat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;
import org.xmlpull.v1.XmlPullParser;

import openmeteo.OpenMeteoStandIn;

/** The host's part under Robolectric (what Android and a device give the app) and test summaries. */
final class Ortam {

    /**
     * A minute and a day in milliseconds, the unit the summaries store times in.
     */
    static final long DK = 60_000L;
    static final long GUN = 24 * 60 * DK;

    private Ortam() {}

    /** A device has a service worker controller; Robolectric's getInstance throws. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller hands out no settings and ignores the client, which is
            // enough for the bridge to start.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Starts WorkManager as Android's start-up provider would, running work on the calling thread. */
    static Context baslat() {
        Context c = RuntimeEnvironment.getApplication();
        // The synchronous executor makes each run finish inside the TestDriver call that releases
        // it, so tests can assert right after that call.
        WorkManagerTestInitHelper.initializeTestWorkManager(c,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return c;
    }

    /** Starts the activity that the manifest's launcher entry names. */
    static MainActivity ac() throws Exception {
        // Robolectric's WebView shadow is given a current WebView package before the activity and
        // its bridge are built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context c = RuntimeEnvironment.getApplication();
        // The activity comes from resolving the launcher intent, which exercises the manifest; the
        // cast to MainActivity fails if the entry names another activity.
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> cls =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through create, start and resume.
        return (MainActivity) Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** Sends a plugin call the way the web layer does and returns the answer that reached the WebView. */
    static String cagir(MainActivity a, JSONObject options) throws Exception {
        WebView wv = a.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge");
        // A per-call callback id lets the answer be picked out of the JavaScript the bridge
        // evaluates.
        String id = "cb" + System.nanoTime();
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "AltinSaatWidget")
            .put("methodName", "update").put("options", options).toString());
        // Up to 1000 rounds of about 10 ms each: idle the main looper so posted tasks run, then
        // look for the id in the last script evaluated in the WebView.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("the plugin call was not answered");
    }

    /** Places the widget as a launcher does, from the receiver's provider info in the manifest. */
    static int widget(Context c) throws Exception {
        ComponentName cn = new ComponentName(c, GunBatimiWidget.class);
        ActivityInfo receiver = c.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
        XmlResourceParser xml = c.getResources().getXml(
            receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips to the first start tag, the provider element; its initialLayout is read, and is 0
        // if the attribute is absent.
        while (xml.next() != XmlPullParser.START_TAG) { }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        info.initialLayout = xml.getAttributeResourceValue(
            "http://schemas.android.com/apk/res/android", "initialLayout", 0);
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(c));
        launcher.addInstalledProvider(info);
        // The provider is read back from the installed list, as a launcher would, and its class is
        // instantiated by name.
        AppWidgetProviderInfo placed = AppWidgetManager.getInstance(c).getInstalledProviders().get(0);
        // createWidget returns the new widget id, and by then the provider has drawn its views, so
        // gorunum can read them.
        return launcher.createWidget(
            Class.forName(placed.provider.getClassName()).asSubclass(GunBatimiWidget.class),
            placed.initialLayout);
    }

    static View gorunum(Context c, int widget) {
        // Returns the views last pushed for this widget id, so it must be called again after any
        // redraw.
        return shadowOf(AppWidgetManager.getInstance(c)).getViewFor(widget);
    }

    static String metin(View v, int id) {
        // Fails if the view has no such id or if that view is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static List<WorkInfo> isler(Context c, String ad) throws Exception {
        // Lists every entry under the unique name, including finished and cancelled ones.
        return WorkManager.getInstance(c).getWorkInfosForUniqueWork(ad).get();
    }

    /** The zone in which now is between 12:00 and 13:00. */
    static String ogleBolgesi() {
        // UTC hour 9 gives GMT+03:00 and hour 20 gives GMT-08:00. %+03d writes the sign and two
        // digits, and the result ranges from +12 at hour 0 to -11 at hour 23.
        int saat = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.UTC).getHour();
        return String.format("GMT%+03d:00", 12 - saat);
    }

    /**
     * A summary from the app in the zone of ogleBolgesi: one evening per score, day 0's sunset four
     * hours from now with golden hour 40 minutes before it and blue hour 20 after; NaN: no verdict.
     */
    static JSONObject ozet(double... puanlar) throws Exception {
        long simdi = System.currentTimeMillis();
        JSONArray days = new JSONArray();
        for (int i = 0; i < puanlar.length; i++) {
            // Day i's sunset is now + 4 h + i days; for example, day 1's sunset is at now + 28 h
            // and its golden start at now + 27 h 20 min.
            long sunset = simdi + 4 * 60 * DK + i * GUN;
            // noon is now shifted by whole days; the ogleBolgesi zone is what makes it midday
            // local.
            JSONObject day = new JSONObject().put("noon", simdi + i * GUN).put("sunset", sunset)
                .put("goldenStart", sunset - 40 * DK).put("blueStart", sunset + 20 * DK);
            // NaN days get no "set" object, which is what leaves them unscored.
            if (!Double.isNaN(puanlar[i])) {
                String[] karar = Puan.verdict(puanlar[i]);
                day.put("set", new JSONObject().put("score", puanlar[i]).put("key", karar[0])
                    .put("tag", karar[1]).put("azimuth", 250));
            }
            days.put(day);
        }
        // No "source" is set here; tests add one when they need it.
        return new JSONObject()
            .put("place", new JSONObject().put("name", "Moda").put("lat", 40.98).put("lng", 29.03))
            .put("timezone", ogleBolgesi())
            .put("days", days)
            .put("remind", new JSONObject().put("smart", true))
            .put("scheduled", new JSONArray());
    }

    /** Starts the Open-Meteo stand-in with a clear evening sky and points the app at it. */
    static OpenMeteoStandIn sunucu() throws Exception {
        // Every series is a single constant, so each hour and each sample point of a request reads
        // the same value.
        OpenMeteoStandIn sunucu = new OpenMeteoStandIn(0)
            .set("cloud_cover_low", 0).set("cloud_cover_mid", 40).set("cloud_cover_high", 30)
            .set("relative_humidity_2m", 60).set("visibility", 30_000)
            .set("precipitation_probability", 0).set("precipitation", 0)
            .set("aerosol_optical_depth", 0.2);
        // The app reads the server address from this system property.
        System.setProperty("altinsaat.openmeteo", sunucu.address());
        return sunucu;
    }

    /** A place whose golden hour begins the given number of minutes from now. */
    static JSONObject yer(int dakika) throws Exception {
        long hedef = System.currentTimeMillis() + dakika * DK;
        double lat = 10, lng = 0;
        // Four rounds correct the longitude by the golden-hour error. evening gets an instant 6
        // hours before the target, which selects the evening near it. A golden start 20 minutes
        // late moves the place 5° east.
        for (int i = 0; i < 4; i++) {
            // Each degree east brings the sun's events four minutes earlier.
            lng += (Gunes.evening(hedef - 6 * 60 * DK, lat, lng)[1] - hedef) / (4.0 * DK);
            // Wraps the longitude to -180..180; for example, 190 gives (730 % 360) − 180 = −170.
            lng = ((lng + 540) % 360) - 180;
        }
        return new JSONObject().put("name", "Moda").put("lat", lat).put("lng", lng);
    }

    /** Runs the immediate refresh through WorkManager once its constraints are met. */
    static WorkInfo yenile(Context c) throws Exception {
        // simdi enqueues the immediate refresh under "gokyuzu-simdi". It waits for its
        // constraints, which the TestDriver marks as met, so it runs here.
        GokyuzuWorker.simdi(c);
        WorkInfo is = isler(c, "gokyuzu-simdi").get(0);
        TestDriver surucu = WorkManagerTestInitHelper.getTestDriver(c);
        surucu.setAllConstraintsMet(is.getId());
        // Reads a fresh WorkInfo, because the one taken before the run still shows ENQUEUED.
        return WorkManager.getInstance(c).getWorkInfoById(is.getId()).get();
    }
}
