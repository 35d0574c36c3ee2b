/*
 * Keeps one JSON summary string in private shared preferences and reads days, labels and times out
 * of it. uygulamadan merges a packet arriving from the app with what is stored, so a newer
 * natively refreshed summary for the same spot is not overwritten. gun turns one entry of the days
 * array into an Olay, and siradaki walks those entries to find the first evening whose session is
 * still ahead. etiket, saat, gunAnahtari and puan format instants and scores, using the summary's
 * own time zone where it has one.
 */
package com.brirotra.altinsaat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paylaşımlı tercihlerde tutulan özet JSON'unun okuma, yazma ve biçimlendirme
 * yardımcıları.
 */
final class Ozet {

    /**
     * Package-visible, so code outside this class can open the same preference file.
     */
    static final String PREFS = "altin_saat";
    private static final String ANAHTAR = "ozet";

    static final Locale TR = Locale.forLanguageTag("tr-TR");
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so slot 0
     * is an unused placeholder.
     */
    private static final String[] KISA = {"", "Paz", "Pzt", "Sal", "Çar", "Per", "Cum", "Cmt"};
    private static final String[] UZUN = {
        "", "Pazar", "Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi"
    };

    /** Bir günün batış zamanları ve varsa kararı. */
    static final class Olay {
        int index;
        long noon;
        /**
         * Stays -1 when the day entry has no sunset value, as read in gun.
         */
        long sunset;
        long goldenStart;
        long blueStart;
        /**
         * The defaults of score -1, azimuth 270 and key grey describe a day without a set object,
         * and siradaki skips any day whose score stays negative.
         */
        double score = -1;
        double azimuth = 270;
        String key = "grey";
        String tag = "";
        /**
         * Filled only by siradaki, with the evening form of the day label.
         */
        String gun;
    }

    private Ozet() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONObject oku(Context c) {
        // Returns null both when nothing is stored and when the stored text is not valid JSON, so
        // callers need only one null check.
        String raw = prefs(c).getString(ANAHTAR, null);
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    static void yaz(Context c, JSONObject o) {
        // apply writes to disk asynchronously, but the in-memory preferences return the new value
        // at once.
        prefs(c).edit().putString(ANAHTAR, o.toString()).apply();
    }

    /**
     * Uygulamadan gelen paketi depoya yazar. Depodaki özet native tazelemeden
     * geliyorsa, aynı noktaysa ve daha yeniyse korunur; yalnızca yer ve
     * hatırlatma alanları gelen paketten alınır.
     */
    static void uygulamadan(Context c, JSONObject gelen) throws JSONException {
        JSONObject mevcut = oku(c);
        // The stored summary wins only when all three hold: it came from the native refresh, it is
        // for the same place, and its fetchedAt is strictly later. For example, a stored native
        // summary at 2000 and an incoming one at 1500 keeps the stored days. A missing fetchedAt
        // reads as 0.
        if (mevcut != null
            && "native".equals(mevcut.optString("source"))
            && ayniYer(mevcut, gelen)
            && mevcut.optLong("fetchedAt") > gelen.optLong("fetchedAt")) {
            // Only these three fields come from the incoming packet, so place and reminder
            // settings follow the app while the newer days array stays.
            mevcut.put("remind", gelen.opt("remind"));
            mevcut.put("scheduled", gelen.opt("scheduled"));
            mevcut.put("place", gelen.opt("place"));
            yaz(c, mevcut);
            return;
        }
        // Tags and stores the incoming object itself, so the caller's object is modified.
        gelen.put("source", "app");
        yaz(c, gelen);
    }

    static boolean ayniYer(JSONObject a, JSONObject b) {
        JSONObject yerA = a.optJSONObject("place");
        JSONObject yerB = b.optJSONObject("place");
        // A summary without a place never matches. A missing lat or lng reads as NaN, which makes
        // the comparison false as well.
        if (yerA == null || yerB == null) return false;
        // Yaklaşık 1 km tolerans.
        return Math.abs(yerA.optDouble("lat") - yerB.optDouble("lat")) < 0.01
            && Math.abs(yerA.optDouble("lng") - yerB.optDouble("lng")) < 0.01;
    }

    static TimeZone saatDilimi(JSONObject ozet) {
        String tz = ozet.optString("timezone", "");
        // An empty or absent timezone falls back to the device's default zone.
        return tz.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
    }

    /** days dizisindeki bir günü, varsa kararıyla birlikte döndürür. */
    static Olay gun(JSONObject ozet, int i) {
        JSONArray days = ozet.optJSONArray("days");
        // Out-of-range indexes and non-object entries give null rather than an exception.
        if (days == null || i < 0 || i >= days.length()) return null;
        JSONObject g = days.optJSONObject(i);
        if (g == null) return null;
        Olay e = new Olay();
        e.index = i;
        e.noon = g.optLong("noon");
        e.sunset = g.optLong("sunset", -1);
        e.goldenStart = g.optLong("goldenStart", -1);
        e.blueStart = g.optLong("blueStart", -1);
        JSONObject set = g.optJSONObject("set");
        // Without a set object the Olay keeps its defaults, which marks the day as unscored.
        if (set != null) {
            e.score = set.optDouble("score", -1);
            e.key = set.optString("key", "grey");
            e.tag = set.optString("tag", "");
            e.azimuth = set.optDouble("azimuth", 270);
        }
        return e;
    }

    /**
     * Mavi saatin başından 10 dk sonrasını (yoksa batıştan 30 dk sonrasını)
     * henüz geçmemiş ilk günü döndürür.
     */
    static Olay siradaki(JSONObject ozet, long simdi) {
        if (ozet == null) return null;
        JSONArray days = ozet.optJSONArray("days");
        if (days == null) return null;
        for (int i = 0; i < days.length(); i++) {
            Olay e = gun(ozet, i);
            // Days with no sunset or no score are skipped, so a later day can still be returned
            // after an unscored one.
            if (e == null || e.sunset <= 0 || e.score < 0) continue;
            // The session ends 10 minutes after blue hour begins, or 30 minutes after sunset when
            // blueStart is missing. For example, a blueStart of 19:40 ends the session at 19:50,
            // and until then this day is returned.
            long oturumSonu = e.blueStart > 0 ? e.blueStart + 10 * 60_000L : e.sunset + 30 * 60_000L;
            if (simdi < oturumSonu) {
                e.gun = etiket(ozet, e.noon, simdi, true);
                return e;
            }
        }
        return null;
    }

    /** İki an arasındaki takvim günü farkı; en çok 10 gün sayılır. */
    private static int gunFarki(TimeZone tz, long simdi, long hedef) {
        Calendar a = Calendar.getInstance(tz);
        a.setTimeInMillis(simdi);
        Calendar b = Calendar.getInstance(tz);
        b.setTimeInMillis(hedef);
        // Moves a one day at a time toward b until the calendar dates match, so the result is
        // negative when hedef is earlier. The cap means any gap of 10 days or more reports 10 or
        // -10.
        int gun = 0;
        while (gun < 10 && (a.get(Calendar.YEAR) != b.get(Calendar.YEAR)
                        || a.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR))) {
            if (a.before(b)) {
                a.add(Calendar.DAY_OF_YEAR, 1);
                gun++;
            } else {
                a.add(Calendar.DAY_OF_YEAR, -1);
                gun--;
            }
        }
        return gun;
    }

    /** Gün etiketi: bugün, yarın veya haftanın günü. */
    static String etiket(JSONObject ozet, long noon, long simdi, boolean aksam) {
        TimeZone tz = saatDilimi(ozet);
        int gun = gunFarki(tz, simdi, noon);
        // Only differences of 0 and 1 get words. Any other difference, including negative ones,
        // falls through to the weekday of noon.
        if (gun == 0) return aksam ? "Bu akşam" : "Bugün";
        if (gun == 1) return aksam ? "Yarın akşam" : "Yarın";
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(noon);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // For example, a noon on a Friday gives Cuma akşamı when aksam is set and Cum otherwise.
        return aksam ? UZUN[dow] + " akşamı" : KISA[dow];
    }

    static String saat(JSONObject ozet, long millis) {
        Calendar cal = Calendar.getInstance(saatDilimi(ozet));
        cal.setTimeInMillis(millis);
        // Uses a zero-padded 24-hour clock, so five past seven in the evening prints 19:05.
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    static String puan(double score) {
        // The Turkish locale uses a decimal comma, so 7.5 prints as 7,5.
        return String.format(TR, "%.1f", score);
    }

    static String gunAnahtari(JSONObject ozet, long millis) {
        Calendar cal = Calendar.getInstance(saatDilimi(ozet));
        cal.setTimeInMillis(millis);
        // Calendar.MONTH starts at 0, hence the +1, so a day in March gets month 03.
        return String.format(Locale.US, "%d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    static String yerAdi(JSONObject ozet) {
        JSONObject yer = ozet.optJSONObject("place");
        // Returns an empty string, not null, when place or its name is absent.
        return yer == null ? "" : yer.optString("name", "");
    }
}
