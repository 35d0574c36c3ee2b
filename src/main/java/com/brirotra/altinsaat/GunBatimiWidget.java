/*
 * Draws the home-screen widget from the forecast saved by Ozet: the next evening's score, verdict,
 * place and timing, plus up to three following days when the widget is wide. All drawing goes
 * through ciz, which runs for one widget on system updates and resizes, and for every placed
 * widget through hepsiniYenile after the worker refreshes the forecast. onUpdate and onEnabled
 * also make sure the periodic refresh job exists, and placing the first widget triggers an
 * immediate fetch.
 */
package com.brirotra.altinsaat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Ana ekran widget'ı: sıradaki akşamın gökyüzü puanı ve kararı, geniş
 * düzende sonraki üç gün. Dar widget'larda küçük düzen kullanılır.
 */
public class GunBatimiWidget extends AppWidgetProvider {

    /** Sonraki günlerin satırları. */
    private static final int[] GUNLER = {R.id.gun1, R.id.gun2, R.id.gun3};

    @Override
    public void onUpdate(Context context, AppWidgetManager yonetici, int[] ids) {
        // Each system update redraws from the saved forecast without fetching; planla's KEEP
        // policy means this does not restart the refresh cycle.
        for (int id : ids) ciz(context, yonetici, id);
        GokyuzuWorker.planla(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager yonetici,
                                          int id, Bundle options) {
        // Kullanıcı boyutu değiştirdi: o widget'ı yeniden çiz.
        ciz(context, yonetici, id);
    }

    /**
     * Runs when the first widget of this provider is placed.
     */
    @Override
    public void onEnabled(Context context) {
        GokyuzuWorker.planla(context);
        GokyuzuWorker.simdi(context); // ilk dolumu periyodik işi beklemeden getir
    }

    /** Tüm widget'ları yeniden çizer. */
    static void hepsiniYenile(Context context) {
        AppWidgetManager yonetici = AppWidgetManager.getInstance(context);
        // Returns the ids of every placed instance; with none, the loop draws nothing.
        int[] idler = yonetici.getAppWidgetIds(
            new ComponentName(context, GunBatimiWidget.class));
        for (int id : idler) ciz(context, yonetici, id);
    }

    /**
     * An unrecognised or new event key falls back to the empty background.
     */
    private static int arka(String anahtar) {
        switch (anahtar) {
            case "fire": return R.drawable.widget_arka_fire;
            case "great": return R.drawable.widget_arka_great;
            case "good": return R.drawable.widget_arka_good;
            case "soft": return R.drawable.widget_arka_soft;
            case "dull": return R.drawable.widget_arka_dull;
            case "grey": return R.drawable.widget_arka_grey;
            default: return R.drawable.widget_arka_bos;
        }
    }

    /**
     * Builds a fresh RemoteViews for one widget from the saved forecast and the current time, then
     * pushes it with updateAppWidget.
     */
    static void ciz(Context context, AppWidgetManager yonetici, int id) {
        Bundle opt = yonetici.getAppWidgetOptions(id);
        // Without options the width defaults to 250, which selects the wide layout.
        int genislik = opt != null ? opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) : 250;
        // A width of 0 counts as wide; for example 180 picks the small layout, while 200 or more
        // picks the wide one.
        boolean kucuk = genislik > 0 && genislik < 200; // dar widget: küçük düzen

        RemoteViews views = new RemoteViews(context.getPackageName(),
            kucuk ? R.layout.widget_kucuk : R.layout.widget_gunbatimi);

        JSONObject tahmin = Ozet.oku(context);
        long simdi = System.currentTimeMillis();
        Ozet.Olay bu = Ozet.siradaki(tahmin, simdi);

        // Placeholder state: the hint tells apart having no saved forecast at all from a forecast
        // with no event to show.
        if (bu == null) {
            views.setImageViewResource(R.id.arka, R.drawable.widget_arka_bos);
            views.setTextViewText(R.id.puan, "—");
            views.setTextViewText(R.id.karar, "Gökyüzünü oku");
            views.setTextViewText(R.id.zaman, tahmin == null
                ? "Tahmin için uygulamayı aç" : "Tahmini yenilemek için dokun");
            views.setTextViewText(R.id.yer, tahmin == null ? "" : Ozet.yerAdi(tahmin));
            if (!kucuk) views.setViewVisibility(R.id.serit, View.GONE);
        } else {
            views.setImageViewResource(R.id.arka, arka(bu.key));
            views.setTextViewText(R.id.puan, Ozet.puan(bu.score));
            views.setTextViewText(R.id.karar, bu.tag);
            views.setTextViewText(R.id.yer, Ozet.yerAdi(tahmin));

            String zaman;
            // Checked in order: during golden hour, from its start until sunset, the sunset time
            // is shown; at or after sunset the blue-hour text; otherwise the day label with only
            // sunset in the small layout, or golden-hour start and sunset in the wide one, with a
            // dash when there is no golden-hour start.
            if (bu.goldenStart > 0 && simdi >= bu.goldenStart && simdi < bu.sunset)
                zaman = "Altın saat şimdi · batış " + Ozet.saat(tahmin, bu.sunset);
            else if (simdi >= bu.sunset)
                zaman = "Mavi saat şimdi · batıya bak";
            else if (kucuk)
                zaman = bu.gun + " · " + Ozet.saat(tahmin, bu.sunset);
            else
                zaman = bu.gun + " · altın saat "
                    + (bu.goldenStart > 0 ? Ozet.saat(tahmin, bu.goldenStart) : "—")
                    + " · batış " + Ozet.saat(tahmin, bu.sunset);
            views.setTextViewText(R.id.zaman, zaman);

            if (!kucuk) {
                int gosterilen = 0;
                for (int i = 0; i < GUNLER.length; i++) {
                    // Following days are looked up by index after the current event, so with
                    // bu.index 2 the rows show days 3, 4 and 5; a missing day or a negative score
                    // hides its row.
                    Ozet.Olay o = Ozet.gun(tahmin, bu.index + 1 + i);
                    if (o == null || o.score < 0) {
                        views.setViewVisibility(GUNLER[i], View.GONE);
                        continue;
                    }
                    SpannableStringBuilder s = new SpannableStringBuilder();
                    // Nokta rengi puanı gösterir
                    s.append("● ");
                    // Only the dot at index 0 takes the score colour, and the score text after the
                    // label is set to white.
                    s.setSpan(new ForegroundColorSpan(renk(o.score)),
                        0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.append(Ozet.etiket(tahmin, o.noon, simdi, false)).append("  ");
                    int bas = s.length();
                    s.append(Ozet.puan(o.score));
                    s.setSpan(new ForegroundColorSpan(0xFFFFFFFF),
                        bas, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    views.setTextViewText(GUNLER[i], s);
                    views.setViewVisibility(GUNLER[i], View.VISIBLE);
                    gosterilen++;
                }
                // The strip is hidden when none of the three rows had data.
                views.setViewVisibility(R.id.serit, gosterilen > 0 ? View.VISIBLE : View.GONE);
            }
        }

        // Dokununca uygulama açılsın
        Intent git = new Intent(context, MainActivity.class);
        git.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same request code.
        PendingIntent tap = PendingIntent.getActivity(context, 0, git,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.kok, tap);

        yonetici.updateAppWidget(id, views);
    }

    /**
     * Colour bands for the dot start at 8.5, 7.0, 5.5 and 4.0, with grey below; a score of 7.2
     * gets the second band.
     */
    private static int renk(double score) {
        if (score >= 8.5) return 0xFFFF8F6B;
        if (score >= 7.0) return 0xFFFFAB70;
        if (score >= 5.5) return 0xFFF6C177;
        if (score >= 4.0) return 0xFFE8D3AD;
        return 0xFFB9B6B0;
    }
}
