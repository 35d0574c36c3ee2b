/*
 * Rebuilds the stored summary from forecast data for its saved place. yenile downloads hourly
 * weather at the place, cloud cover at three points toward the first evening's sunset, and aerosol
 * depth. For each forecast day it then gets the evening times from Gunes, samples every channel at
 * the sunset instant with sampleAt and sumBetween, and passes the values to Puan. The horizon and
 * aerosol downloads may fail without aborting: their data is simply left out and Puan uses its
 * fallbacks. The result is a copy of the old summary with days, timezone, fetchedAt and source
 * replaced.
 */
package com.brirotra.altinsaat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open-Meteo tahminlerinden her akşam için puan hesaplayıp özeti yeniler.
 */
final class Tahmin {

    private Tahmin() {}

    private static final String FORECAST =
        "https://api.open-meteo.com/v1/forecast";
    private static final String AIR =
        "https://air-quality-api.open-meteo.com/v1/air-quality";

    /** Batış yönünde ufuk noktalarının uzaklıkları (km). */
    private static final double[] UFUK_KM = {50.0, 150.0, 300.0};

    private static String formatDecimal(double value, int decimals) {
        // Locale.US gives a dot as the decimal separator in the query numbers, whatever the device
        // locale.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    private static String indir(String urlText) throws IOException {
        // The system property altinsaat.openmeteo (such as http://127.0.0.1:8080) takes the place
        // of the Open-Meteo hosts; unset, the addresses above stay.
        String host = System.getProperty("altinsaat.openmeteo");
        // Only the scheme and host prefix is replaced; the path and query are kept.
        if (host != null) urlText = urlText.replaceFirst("^https://[^/]+", host);
        HttpURLConnection con = (HttpURLConnection) URI.create(urlText).toURL().openConnection();
        // Connecting may take up to 15 s and each read up to 20 s. A timeout reaches the caller as
        // an IOException.
        con.setConnectTimeout(15_000);
        con.setReadTimeout(20_000);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("User-Agent", "AltinSaat-Android/2");
        try {
            int code = con.getResponseCode();
            // Any status other than 200 becomes an IOException, so network and HTTP failures
            // surface as a single exception type.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // The whole body is buffered and then decoded as UTF-8 before JSON parsing.
                return out.toString("UTF-8");
            }
        } finally {
            // disconnect runs after a success and on every failure path.
            con.disconnect();
        }
    }

    /** Saatlik diziyi zamana göre doğrusal interpole eder. */
    private static double sampleAt(JSONObject hourly, String kanal, double at) {
        JSONArray ts = hourly.optJSONArray("time");
        JSONArray vs = hourly.optJSONArray(kanal);
        if (vs == null || ts == null || ts.length() == 0) return Double.NaN;
        // Times are epoch seconds. Before the first sample the first value is returned, and after
        // the last sample the last value, with no extrapolation.
        if (at <= ts.optDouble(0)) return valueAt(vs, 0);
        for (int i = 1; i < ts.length(); i++) {
            double t1 = ts.optDouble(i);
            if (at <= t1) {
                double v0 = valueAt(vs, i - 1), v1 = valueAt(vs, i);
                // A null neighbour is bridged by using the other value. The result stays NaN only
                // when both are missing.
                if (Double.isNaN(v0)) return v1;
                if (Double.isNaN(v1)) return v0;
                double t0 = ts.optDouble(i - 1);
                // For example, samples of 20 at t=3600 and 40 at t=7200 give 30 at t=5400.
                return v0 + (at - t0) / (t1 - t0) * (v1 - v0);
            }
        }
        return valueAt(vs, vs.length() - 1);
    }

    private static double valueAt(JSONArray arr, int idx) {
        // Indexes past the end and JSON nulls both become NaN.
        return idx < arr.length() && !arr.isNull(idx) ? arr.optDouble(idx) : Double.NaN;
    }

    /** Epoch saniye aralığındaki değerlerin toplamı. */
    private static double sumBetween(JSONObject hourly, String kanal, double from, double to) {
        JSONArray ts = hourly.optJSONArray("time");
        JSONArray vs = hourly.optJSONArray(kanal);
        if (ts == null || vs == null) return 0;
        double sum = 0;
        for (int i = 0; i < ts.length(); i++) {
            double t = ts.optDouble(i);
            // The window is half-open, so a sample exactly at to is excluded. Nulls are skipped,
            // and a missing channel sums to 0.
            if (t >= from && t < to && !vs.isNull(i)) sum += vs.optDouble(i);
        }
        return sum;
    }

    private static double orZero(double value) {
        return Double.isNaN(value) ? 0 : value;
    }

    /**
     * Eski özetin yerine göre tahminleri indirir, her gün için batış zamanlarını
     * ve kararı hesaplar ve yeni özeti döndürür.
     */
    static JSONObject yenile(JSONObject eski) throws IOException, JSONException {
        // getJSONObject and getDouble throw when place, lat or lng is missing, so a summary
        // without coordinates cannot be refreshed.
        JSONObject yer = eski.getJSONObject("place");
        double lat = yer.getDouble("lat"), lng = yer.getDouble("lng");

        // Of the three downloads, only a failure in this one makes yenile throw; its IOException
        // or JSONException propagates to the caller.
        JSONObject f = new JSONObject(indir(FORECAST + "?latitude=" + formatDecimal(lat, 4) +
            "&longitude=" + formatDecimal(lng, 4) +
            "&hourly=cloud_cover_low,cloud_cover_mid,cloud_cover_high,relative_humidity_2m,visibility,precipitation_probability,precipitation" +
            "&daily=sunset&timezone=auto&timeformat=unixtime&forecast_days=8"));
        JSONObject hourly = f.getJSONObject("hourly");
        JSONArray dailyTimes = f.getJSONObject("daily").getJSONArray("time");

        // Ufuk noktaları ilk günün batış azimutuna göre seçilir.
        long noon0 = dailyTimes.getLong(0) * 1000L + 12L * 3_600_000L;
        // noon0 is the day start plus 12 h, in milliseconds. Index 0 of the result is what gets
        // stored as sunset below.
        long[] evening0 = Gunes.evening(noon0, lat, lng);
        // A non-positive sunset means there is no sunset time, and due west at 270° is used
        // instead.
        double bati = evening0[0] > 0 ? Gunes.azimuth(evening0[0], lat, lng) : 270.0;

        StringBuilder lats = new StringBuilder(), lngs = new StringBuilder();
        for (int i = 0; i < UFUK_KM.length; i++) {
            // Each point lies along the sunset bearing at 50, 150 and 300 km. Its coordinates are
            // written with three decimals and joined by commas into one multi-location request.
            double[] nokta = Gunes.destination(lat, lng, bati, UFUK_KM[i]);
            if (i > 0) { lats.append(','); lngs.append(','); }
            lats.append(formatDecimal(nokta[0], 3));
            lngs.append(formatDecimal(nokta[1], 3));
        }
        JSONArray horizonRaw;
        JSONObject[] horizon;
        try {
            // With several coordinates, the response is parsed as an array holding one object per
            // point, in request order.
            horizonRaw = new JSONArray(indir(FORECAST + "?latitude=" + lats + "&longitude=" + lngs +
                "&hourly=cloud_cover_low,cloud_cover_mid&timeformat=unixtime&forecast_days=8"));
            horizon = new JSONObject[horizonRaw.length()];
            for (int i = 0; i < horizon.length; i++) {
                horizon[i] = horizonRaw.getJSONObject(i).getJSONObject("hourly");
            }
            // Any count other than three discards all horizon data, which keeps index h aligned
            // with UFUK_KM.
            if (horizon.length != UFUK_KM.length) horizon = null;
        } catch (IOException | JSONException e) {
            horizon = null; // ufuk verisi alınamazsa yerel alçak örtü kullanılır
        }

        JSONObject aerosol = null;
        try {
            JSONObject a = new JSONObject(indir(AIR + "?latitude=" + formatDecimal(lat, 4) +
                "&longitude=" + formatDecimal(lng, 4) +
                "&hourly=aerosol_optical_depth&timeformat=unixtime&forecast_days=5"));
            aerosol = a.optJSONObject("hourly");
        } catch (IOException | JSONException e) {
            aerosol = null;
        }
        // Negative infinity makes the later sunsetS <= aerosolHorizon test false when no aerosol
        // times exist.
        double aerosolHorizon = Double.NEGATIVE_INFINITY;
        if (aerosol != null && aerosol.optJSONArray("time") != null && aerosol.optJSONArray("time").length() > 0) {
            JSONArray at = aerosol.optJSONArray("time");
            // The last timestamp marks how far the shorter five-day aerosol request reaches.
            aerosolHorizon = at.optDouble(at.length() - 1);
        }

        JSONArray days = new JSONArray();
        for (int i = 0; i < dailyTimes.length(); i++) {
            // The daily time is treated as the day start in epoch seconds. It is converted to
            // milliseconds, and 12 hours is added.
            long noon = dailyTimes.getLong(i) * 1000L + 12L * 3_600_000L;
            long[] evening = Gunes.evening(noon, lat, lng);
            JSONObject day = new JSONObject();
            // Ozet.etiket uses this midday value to label the day.
            day.put("noon", noon);
            day.put("sunset", evening[0]);
            day.put("goldenStart", evening[1]);
            day.put("blueStart", evening[2]);
            // Days with a non-positive sunset get the times but no set object, so Ozet.siradaki
            // skips them.
            if (evening[0] > 0) {
                double sunsetS = evening[0] / 1000.0;
                Puan.Hava weather = new Puan.Hava();
                // The cloud layers default to 0 when missing. The other channels keep NaN so that
                // Puan can apply its own defaults.
                weather.low = orZero(sampleAt(hourly, "cloud_cover_low", sunsetS));
                weather.mid = orZero(sampleAt(hourly, "cloud_cover_mid", sunsetS));
                weather.high = orZero(sampleAt(hourly, "cloud_cover_high", sunsetS));
                weather.humidity = sampleAt(hourly, "relative_humidity_2m", sunsetS);
                weather.visibility = sampleAt(hourly, "visibility", sunsetS);
                weather.rainProb = sampleAt(hourly, "precipitation_probability", sunsetS);
                weather.rain = sampleAt(hourly, "precipitation", sunsetS);
                // Covers the window from six hours up to one hour before sunset. A sample exactly
                // one hour before sunset is excluded.
                weather.rainBefore = sumBetween(hourly, "precipitation", sunsetS - 21600, sunsetS - 3600);
                if (horizon != null) {
                    weather.horizonLow = new double[horizon.length];
                    weather.horizonMid = new double[horizon.length];
                    for (int h = 0; h < horizon.length; h++) {
                        weather.horizonLow[h] = orZero(sampleAt(horizon[h], "cloud_cover_low", sunsetS));
                        weather.horizonMid[h] = orZero(sampleAt(horizon[h], "cloud_cover_mid", sunsetS));
                    }
                }
                // Aerosol tahmini yalnızca kapsadığı saatler için kullanılır; ötesinde nötr kalır.
                if (aerosol != null && sunsetS <= aerosolHorizon) {
                    weather.aod = sampleAt(aerosol, "aerosol_optical_depth", sunsetS);
                }
                double puan = Puan.score(weather);
                String[] verdict = Puan.verdict(puan);
                JSONObject set = new JSONObject();
                set.put("score", puan);
                set.put("key", verdict[0]);
                set.put("tag", verdict[1]);
                // This azimuth is each day's own sunset bearing, whereas the horizon points above
                // all follow day 0's bearing.
                set.put("azimuth", Gunes.azimuth(evening[0], lat, lng));
                day.put("set", set);
            }
            days.put(day);
        }

        // Copying through toString leaves eski unchanged and carries over its other fields, such
        // as place.
        JSONObject sonuc = new JSONObject(eski.toString());
        sonuc.put("days", days);
        // Keeps the old timezone when the response has none.
        sonuc.put("timezone", f.optString("timezone", eski.optString("timezone")));
        sonuc.put("fetchedAt", System.currentTimeMillis());
        // Marking the result as native lets Ozet.uygulamadan keep it over an older packet from the
        // app for the same place.
        sonuc.put("source", "native");
        return sonuc;
    }
}
