/*
 * Calls the AltinSaatWidget plugin's update method through the bridge as the web layer would. It
 * checks the stored summary, the widget redraw, the enqueued work and the error answers. It then
 * tests Ozet.uygulamadan, which decides whether an incoming app summary replaces the stored one.
 */
package com.brirotra.altinsaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ortam.ShadowServiceWorkerController.class)
public class WidgetPluginTest {

    private Context c;

    @Before
    public void basla() {
        c = Ortam.baslat();
    }

    @Test
    public void updateStoresRedrawsSchedulesAndResolves() throws Exception {
        // The widget is placed before the call so that the redraw can be checked.
        int widget = Ortam.widget(c);
        MainActivity a = Ortam.ac();
        JSONObject ozet = Ortam.ozet(7.4, 5.0);

        // The summary travels as a JSON string in the "json" option.
        String cevap = Ortam.cagir(a, new JSONObject().put("json", ozet.toString()));

        assertTrue(cevap, cevap.contains("\"success\":true"));
        JSONObject kayit = Ozet.oku(c);
        // It is stored with source set to "app" and the days unchanged.
        assertEquals("app", kayit.getString("source"));
        assertEquals(ozet.getJSONArray("days").toString(), kayit.getJSONArray("days").toString());
        assertEquals("7,4", Ortam.metin(Ortam.gorunum(c, widget), R.id.puan));
        // Both the "gokyuzu" work and the evening wake-up are enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, Ortam.isler(c, "gokyuzu").get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, Ortam.isler(c, "gokyuzu-aksam").get(0).getState());
    }

    @Test
    public void updateRejectsMissingAndMalformedJson() throws Exception {
        MainActivity a = Ortam.ac();

        String yok = Ortam.cagir(a, new JSONObject());
        String bozuk = Ortam.cagir(a, new JSONObject().put("json", "{days: ["));

        assertTrue(yok, yok.contains("\"success\":false") && yok.contains("json yok"));
        assertTrue(bozuk, bozuk.contains("\"success\":false") && bozuk.contains("Özet kaydedilemedi"));
        // Neither failed call stored anything.
        assertEquals(null, Ozet.oku(c));
    }

    @Test
    public void uygulamadanKeepsOnlyANewerNativeSummaryOfTheSamePlace() throws Exception {
        JSONObject yerli = Ortam.ozet(8.0).put("source", "native").put("fetchedAt", 2000);
        // The incoming summary has an older fetchedAt (1000 against 2000), smart reminders off,
        // another name, and lat moved by 0.005°.
        JSONObject gelen = Ortam.ozet(3.0).put("fetchedAt", 1000)
            .put("remind", new JSONObject().put("smart", false));
        gelen.getJSONObject("place").put("name", "Kadıköy").put("lat", 40.985);

        // Newer, native, within 0.01°: days stay, remind, scheduled and place come from the app.
        Ozet.yaz(c, yerli);
        // Each call gets a fresh copy, so nothing a call does to its argument carries into the
        // next case.
        Ozet.uygulamadan(c, new JSONObject(gelen.toString()));
        JSONObject kayit = Ozet.oku(c);
        assertEquals("native", kayit.getString("source"));
        assertEquals(8.0, Ozet.gun(kayit, 0).score, 0);
        assertFalse(kayit.getJSONObject("remind").getBoolean("smart"));
        assertEquals("Kadıköy", Ozet.yerAdi(kayit));

        // Every other case is overwritten: an older native summary, another place, an app summary.
        JSONObject[] digerleri = {
            new JSONObject(yerli.toString()).put("fetchedAt", 500),
            new JSONObject(yerli.toString()).put("place", new JSONObject().put("lat", 41.2).put("lng", 29.03)),
            new JSONObject(yerli.toString()).put("source", "app"),
        };
        // An older fetchedAt (500 < 1000), a place 0.22° away and an app source each lose to the
        // incoming summary.
        for (JSONObject mevcut : digerleri) {
            Ozet.yaz(c, mevcut);
            Ozet.uygulamadan(c, new JSONObject(gelen.toString()));
            kayit = Ozet.oku(c);
            assertEquals("app", kayit.getString("source"));
            assertEquals(3.0, Ozet.gun(kayit, 0).score, 0);
        }
    }
}
