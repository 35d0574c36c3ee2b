/*
 * Checks what the home-screen widget draws from the stored summary: the empty state, the
 * next-evening line with its score strip, the narrow layout, the live golden- and blue-hour lines,
 * and how Ozet.siradaki and Ozet.etiket pick and name an evening. Widgets are placed with
 * Ortam.widget and read back with Ortam.gorunum and Ortam.metin. Summaries come from Ortam.ozet,
 * whose zone puts now between 12:00 and 13:00 local.
 */
package com.brirotra.altinsaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GunBatimiWidgetTest {

    private Context c;

    @Before
    public void basla() {
        c = Ortam.baslat();
    }

    /**
     * Formats an instant as a 24-hour clock in the given zone, so expectations follow whatever
     * zone Ortam.ozet chose.
     */
    private static String saat(String zone, long millis) {
        return DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of(zone))
            .format(java.time.Instant.ofEpochMilli(millis));
    }

    @Test
    public void placedWithoutSummaryShowsTheEmptyStateAndSchedulesWork() throws Exception {
        // Placing the widget draws it even with no summary stored.
        View v = Ortam.gorunum(c, Ortam.widget(c));

        assertEquals("—", Ortam.metin(v, R.id.puan));
        assertEquals("Gökyüzünü oku", Ortam.metin(v, R.id.karar));
        assertEquals("Tahmin için uygulamayı aç", Ortam.metin(v, R.id.zaman));
        assertEquals(View.GONE, v.findViewById(R.id.serit).getVisibility());
        // Placing it also leaves one "gokyuzu" entry and one "gokyuzu-simdi" entry in WorkManager.
        assertEquals(1, Ortam.isler(c, "gokyuzu").size());
        assertEquals(1, Ortam.isler(c, "gokyuzu-simdi").size());
    }

    @Test
    public void drawsTheNextEveningAndTheStripThenTheSmallLayoutAndOpensTheApp() throws Exception {
        // Day 2 is NaN, so it has no score and leaves a gap in the strip.
        JSONObject ozet = Ortam.ozet(7.4, 8.6, Double.NaN, 5.0);
        Ozet.yaz(c, ozet);
        int id = Ortam.widget(c);
        View v = Ortam.gorunum(c, id);

        String zone = ozet.getString("timezone");
        long sunset = Ozet.gun(ozet, 0).sunset;
        // Scores use a decimal comma. 7.4 falls in the 7.0–8.4 band that Puan.verdict calls great,
        // which selects both the verdict text and the background drawable.
        assertEquals("7,4", Ortam.metin(v, R.id.puan));
        assertEquals("Çok güzel", Ortam.metin(v, R.id.karar));
        assertEquals("Moda", Ortam.metin(v, R.id.yer));
        // Ortam.ozet puts golden hour 40 minutes before sunset.
        assertEquals("Bu akşam · altın saat " + saat(zone, sunset - 40 * Ortam.DK)
            + " · batış " + saat(zone, sunset), Ortam.metin(v, R.id.zaman));
        assertEquals(R.drawable.widget_arka_great,
            shadowOf(((ImageView) v.findViewById(R.id.arka)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, v.findViewById(R.id.serit).getVisibility());
        // Strip cells end with two spaces and the score; the unscored day's cell is hidden, not
        // left blank.
        assertTrue(Ortam.metin(v, R.id.gun1).endsWith("  8,6"));
        assertEquals(View.GONE, v.findViewById(R.id.gun2).getVisibility());
        assertTrue(Ortam.metin(v, R.id.gun3).endsWith("  5,0"));

        // A minimum width of 180 switches the widget to the small layout, which has no strip and
        // shows only the sunset time.
        Bundle dar = new Bundle();
        dar.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        AppWidgetManager.getInstance(c).updateAppWidgetOptions(id, dar);
        v = Ortam.gorunum(c, id);
        assertNull(v.findViewById(R.id.serit));
        assertEquals("Bu akşam · " + saat(zone, sunset), Ortam.metin(v, R.id.zaman));

        // Tapping the root view starts MainActivity.
        v.findViewById(R.id.kok).performClick();
        Intent acilan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), acilan.getComponent().getClassName());
    }

    @Test
    public void timeLineShowsGoldenHourNowThenBlueHourNow() throws Exception {
        long simdi = System.currentTimeMillis();
        JSONObject ozet = Ortam.ozet(6.0);
        JSONObject gun = ozet.getJSONArray("days").getJSONObject(0);
        // Golden hour began 10 minutes ago and sunset is 20 minutes off, so the line reads golden
        // hour now, followed by the sunset time.
        gun.put("goldenStart", simdi - 10 * Ortam.DK).put("sunset", simdi + 20 * Ortam.DK);
        Ozet.yaz(c, ozet);
        int id = Ortam.widget(c);
        assertEquals("Altın saat şimdi · batış " + saat(ozet.getString("timezone"), simdi + 20 * Ortam.DK),
            Ortam.metin(Ortam.gorunum(c, id), R.id.zaman));

        // Once the sun has set, the line switches to blue hour, even though blueStart is still 5
        // minutes off.
        gun.put("sunset", simdi - 5 * Ortam.DK).put("blueStart", simdi + 5 * Ortam.DK);
        Ozet.yaz(c, ozet);
        // The widget is redrawn explicitly after the new summary is written.
        GunBatimiWidget.hepsiniYenile(c);
        assertEquals("Mavi saat şimdi · batıya bak", Ortam.metin(Ortam.gorunum(c, id), R.id.zaman));
    }

    @Test
    public void siradakiSkipsEndedAndUnscoredEveningsAndEtiketNamesTheDay() throws Exception {
        long simdi = System.currentTimeMillis();
        JSONObject ozet = Ortam.ozet(5.0, Double.NaN, 6.0, 7.0);
        // Day 0: blue hour began 15 minutes ago, so its session ended 5 minutes ago.
        ozet.getJSONArray("days").getJSONObject(0).put("blueStart", simdi - 15 * Ortam.DK);
        // Day 1 has no score, so siradaki passes over it to day 2.
        assertEquals(2, Ozet.siradaki(ozet, simdi).index);

        // Without a blue hour the session lasts until 30 minutes after sunset.
        JSONObject gun0 = ozet.getJSONArray("days").getJSONObject(0);
        gun0.remove("blueStart");
        gun0.put("sunset", simdi - 25 * Ortam.DK);
        // Sunset 25 minutes ago plus 30 minutes ends the session 5 minutes from now, so day 0 is
        // still current.
        Ozet.Olay bu = Ozet.siradaki(ozet, simdi);
        assertEquals(0, bu.index);
        assertEquals("Bu akşam", bu.gun);
        // With no scored evening at all, siradaki returns null.
        assertNull(Ozet.siradaki(Ortam.ozet(Double.NaN), simdi));

        // Now is 12:00–13:00 in the summary's zone, so adding one day lands on tomorrow; the last
        // argument chooses between the long evening form and the short label.
        assertEquals("Yarın akşam", Ozet.etiket(ozet, simdi + Ortam.GUN, simdi, true));
        assertEquals("Yarın", Ozet.etiket(ozet, simdi + Ortam.GUN, simdi, false));
        // 2024-06-16 was a Sunday: weekday names start from Calendar.SUNDAY.
        long pazar = java.time.ZonedDateTime.of(2024, 6, 16, 12, 0, 0, 0,
            ZoneId.of(ozet.getString("timezone"))).toInstant().toEpochMilli();
        // Three days after the reference time is not tomorrow, so the weekday name is used: in
        // full with "akşamı", or in a three-letter short form.
        assertEquals("Pazar akşamı", Ozet.etiket(ozet, pazar, pazar - 3 * Ortam.GUN, true));
        assertEquals("Paz", Ozet.etiket(ozet, pazar, pazar - 3 * Ortam.GUN, false));
    }
}
