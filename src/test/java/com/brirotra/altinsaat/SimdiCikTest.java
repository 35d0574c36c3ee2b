/*
 * Tests the notification that a refresh posts when a place's score rises shortly before golden
 * hour. Each test stores an app summary for a place from Ortam.yer whose golden hour is a set
 * number of minutes away, changes the server's low cloud, runs Ortam.yenile and counts what was
 * posted. The time window, the permission, a reminder already scheduled for that day, and a day
 * already notified each keep it from posting.
 */
package com.brirotra.altinsaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import openmeteo.OpenMeteoStandIn;

@RunWith(RobolectricTestRunner.class)
public class SimdiCikTest {

    private Context c;
    private OpenMeteoStandIn sunucu;

    @Before
    public void basla() throws Exception {
        c = Ortam.baslat();
        sunucu = Ortam.sunucu();
    }

    @After
    public void bitir() {
        sunucu.close();
    }

    /**
     * Counts notifications still shown; cancelAll empties this count.
     */
    private int bildirimler() {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().size();
    }

    private void izinVer() {
        shadowOf((Application) c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Stores an app summary for a place whose golden hour begins in that many minutes. */
    private void ozetYaz(int dakika) throws Exception {
        // Source "app" lets the refresh replace the summary with fetched values.
        Ozet.yaz(c, Ortam.ozet(5.0).put("place", Ortam.yer(dakika)).put("source", "app"));
    }

    @Test
    public void clearingSkyBeforeGoldenHourPostsOneNotification() throws Exception {
        izinVer();
        ozetYaz(80);
        // Full low cloud keeps the first refresh's score low, and nothing is posted.
        sunucu.set("cloud_cover_low", 100);
        Ortam.yenile(c);
        assertEquals(0, bildirimler());
        double onceki = Ozet.gun(Ozet.oku(c), 0).score;

        // Clearing the low cloud raises the score on the next refresh, which posts the
        // notification.
        sunucu.set("cloud_cover_low", 0);
        Ortam.yenile(c);

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 3000.
        Notification n = shadowOf(nm).getNotification(3000);
        JSONObject ozet = Ozet.oku(c);
        Ozet.Olay gun = Ozet.gun(ozet, 0);
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.of(ozet.getString("timezone")));
        assertEquals(1, bildirimler());
        assertEquals("gokyuzu", n.getChannelId());
        assertEquals("Şimdi çık: gökyüzü yanacak", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Moda · " + Ozet.puan(gun.score) + "/10 · Altın saat " + hhmm.format(Instant.ofEpochMilli(gun.goldenStart))
            + "\u2019te başlıyor.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String uzun = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // The long text adds the sunset time and the direction from Gunes.yon of the stored
        // azimuth, and ends with the earlier score that the forecast rose from.
        assertTrue(uzun, uzun.contains(" Güneş " + hhmm.format(Instant.ofEpochMilli(gun.sunset))
            + "\u2019te " + Gunes.yon(gun.azimuth) + " yönünde batacak."));
        assertTrue(uzun, uzun.endsWith(" Bulutlar açıldı: tahmin " + Ozet.puan(onceki) + "\u2019den yükseldi."));
        ShadowPendingIntent dokunus = shadowOf(n.contentIntent);
        // The tap opens MainActivity through a PendingIntent with request code 1.
        assertEquals(1, dokunus.getRequestCode());
        assertEquals(MainActivity.class.getName(), dokunus.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void windowPermissionScheduledReminderAndTheDaySuppressIt() throws Exception {
        // Golden hour 200 minutes away: before the window.
        izinVer();
        ozetYaz(200);
        Ortam.yenile(c);
        assertEquals(0, bildirimler());

        // Without the permission nothing is posted and the day stays unmarked.
        shadowOf((Application) c).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ozetYaz(80);
        Ortam.yenile(c);
        assertEquals(0, bildirimler());
        // The "simdiCik" preference stays unset, so a later refresh for the same day can still
        // post.
        assertFalse(Ozet.prefs(c).contains("simdiCik"));

        // A scheduled reminder for that day's noon takes its place.
        izinVer();
        JSONObject ozet = Ozet.oku(c);
        // A reminder scheduled for day 0's noon, with reminders on, suppresses the notification
        // for that day.
        ozet.put("remind", new JSONObject().put("smart", true).put("on", true))
            .put("scheduled", new JSONArray().put(Ozet.gun(ozet, 0).noon));
        Ozet.yaz(c, ozet);
        Ortam.yenile(c);
        assertEquals(0, bildirimler());

        Ozet.yaz(c, ozet.put("scheduled", new JSONArray()));
        Ortam.yenile(c);
        // With the schedule removed, the notification posts once.
        assertEquals(1, bildirimler());
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After cancelling, another refresh posts nothing, because the day is now remembered as
        // notified.
        Ortam.yenile(c);
        assertEquals(0, bildirimler());
    }
}
