/*
 * Refreshes the saved forecast in the background, redraws every home-screen widget and may post
 * one "go out now" notification per day. planla keeps a single three-hourly periodic job, simdi
 * queues an immediate one-off run, and aksamiPlanla queues a delayed run under its own unique
 * name. Every run goes through doWork: it reads the saved forecast, refreshes it over the network,
 * saves it, redraws the widgets and then checks the notification window. Runs other than the
 * evening run also reschedule the evening wake-up from the fresh forecast, which Ozet stores for
 * the worker and the widget to share.
 */
package com.brirotra.altinsaat;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arka planda tahmini tazeleyen, widget'ı güncelleyen ve gerektiğinde
 * "şimdi çık" bildirimi gösteren işçi.
 *
 * İki akışta çalışır:
 *  1) Periyodik (3 saatte bir): Ağdan tahmini tazeler, widget'ı günceller.
 *  2) Tek seferlik "akşam": Altın saat başlamadan 110 dk önce.
 */
public class GokyuzuWorker extends Worker {

    /**
     * Unique work names keep the periodic, immediate and evening jobs from colliding, so each kind
     * can have at most one queued instance.
     */
    private static final String PERIYODIK = "gokyuzu";
    private static final String TEK = "gokyuzu-simdi";
    private static final String AKSAM = "gokyuzu-aksam";
    private static final String KANAL = "gokyuzu";
    /**
     * A fixed id means a later notification replaces one that is still showing instead of stacking
     * beside it.
     */
    private static final int BILDIRIM_ID = 3000;
    /**
     * One minute in milliseconds, used for every offset from golden-hour and sunset times.
     */
    private static final long DK = 60_000L;

    public GokyuzuWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Every request waits for a connected network, because each run fetches a new forecast.
     */
    private static Constraints ag() {
        return new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    }

    /** 3 saatte bir tahmini tazeleyen periyodik işi kurar. */
    static void planla(Context context) {
        PeriodicWorkRequest istek = new PeriodicWorkRequest.Builder(
            GokyuzuWorker.class, 3, TimeUnit.HOURS)
            .setConstraints(ag())
            .build();
        // KEEP leaves an already queued periodic job and its timing untouched, so calling this on
        // every widget update does not restart the three-hour cycle.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIYODIK, ExistingPeriodicWorkPolicy.KEEP, istek);
    }

    /** Bir kerelik: periyodik işi beklemeden hemen tazele. */
    static void simdi(Context context) {
        OneTimeWorkRequest istek = new OneTimeWorkRequest.Builder(GokyuzuWorker.class)
            .setConstraints(ag())
            .build();
        // With KEEP, a second call while an immediate run is still pending does not queue another
        // one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            TEK, ExistingWorkPolicy.KEEP, istek);
    }

    /**
     * İlk uygun akşamın altın saatinden 110 dk önce uyanacak işi kurar.
     * Önceden kurulmuş akşam işinin yerini alır.
     */
    static void aksamiPlanla(Context context, JSONObject tahmin) {
        if (tahmin == null) return;
        long simdi = System.currentTimeMillis();
        JSONArray gunler = tahmin.optJSONArray("days");
        if (gunler == null) return;
        for (int i = 0; i < gunler.length(); i++) {
            Ozet.Olay o = Ozet.gun(tahmin, i);
            // Days without a positive golden-hour start cannot be targeted and are passed over.
            if (o == null || o.goldenStart <= 0) continue;
            // Altın saatten 110 dk önce uyan
            long hedef = o.goldenStart - 110 * DK;
            // Example: golden hour at 18:00 gives a target of 16:10; if it is already 16:07, the
            // target is less than five minutes away and the next day is tried.
            if (hedef < simdi + 5 * DK) continue; // çok yakın, atlıyoruz
            // The target lies 110 minutes before golden hour, inside simdiCik's window of 150 to
            // 20 minutes before it, so the evening run can still post the notification.
            OneTimeWorkRequest istek = new OneTimeWorkRequest.Builder(GokyuzuWorker.class)
                .setConstraints(ag())
                .setInitialDelay(hedef - simdi, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putBoolean("aksam", true).build())
                .build();
            // REPLACE drops any evening run queued earlier, so only the schedule from the newest
            // forecast remains.
            WorkManager.getInstance(context).enqueueUniqueWork(
                AKSAM, ExistingWorkPolicy.REPLACE, istek);
            return; // yalnızca ilk uygun akşam
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        JSONObject eski = Ozet.oku(context);
        // Without a saved forecast or a place in it there is nothing to refresh, and success ends
        // the run without retrying.
        if (eski == null || eski.optJSONObject("place") == null) return Result.success();

        JSONObject yeni;
        // getRunAttemptCount is 0 on the first run and 1 on the first retry, so a failing refresh
        // is retried at most twice and the third failure ends as success, leaving the old forecast
        // on screen.
        try {
            // The new forecast is built from the old one, which carries the place.
            yeni = Tahmin.yenile(eski);
        } catch (IOException | JSONException hata) {
            // İnternet yok / sunucu meşgul: widget son veriyi göstersin.
            GunBatimiWidget.hepsiniYenile(context);
            // İkinci denemeye kadar beklet, ondan sonra pes et.
            return getRunAttemptCount() < 2 ? Result.retry() : Result.success();
        }

        // The forecast is saved before the redraw, because the widget reads it back through
        // Ozet.oku.
        Ozet.yaz(context, yeni);
        GunBatimiWidget.hepsiniYenile(context);

        // The old forecast goes along so the notification can say when the score has risen since
        // the last refresh.
        simdiCik(context, eski, yeni);

        // Akşam işinin kendisi yeni bir akşam işi kurmaz.
        if (!getInputData().getBoolean("aksam", false)) aksamiPlanla(context, yeni);
        return Result.success();
    }

    /**
     * Sıradaki akşamın puanı eşiği geçiyorsa, altın saatten 150–20 dk önceki
     * pencerede günde bir kez "şimdi çık" bildirimi gösterir.
     */
    private static void simdiCik(Context context, JSONObject eski, JSONObject yeni) {
        // The "remind" settings gate the feature; if "smart" is absent it counts as on.
        JSONObject hat = yeni.optJSONObject("remind");
        if (hat == null || !hat.optBoolean("smart", true)) return;

        long simdi = System.currentTimeMillis();
        Ozet.Olay bu = Ozet.siradaki(yeni, simdi);
        if (bu == null || bu.goldenStart <= 0) return;

        // Altın saatten 150 dk ile 20 dk öncesi arasındaki pencere
        if (simdi < bu.goldenStart - 150 * DK) return; // daha çok erken
        if (simdi > bu.goldenStart - 20 * DK) return;  // geç kaldık

        // The threshold defaults to 7.0, so a score of 6.9 stops here and 7.0 passes.
        double esik = hat.optDouble("threshold", 7.0);
        if (bu.score < esik) return;

        // Bu gün için bir kez
        SharedPreferences p = Ozet.prefs(context);
        // The day key written after a successful post makes every later run for the same day
        // return here.
        String anahtar = Ozet.gunAnahtari(yeni, bu.noon);
        if (anahtar.equals(p.getString("simdiCik", ""))) return;

        // Kurulu hatırlatıcıyla çakışmasın (kullanıcı ikisini birden istemiş olabilir)
        JSONArray kurulu = yeni.optJSONArray("scheduled");
        // When the regular reminder is on and already scheduled for this day's noon, the smart
        // notification stays silent for that day.
        if (hat.optBoolean("on", false) && kurulu != null) {
            for (int i = 0; i < kurulu.length(); i++) {
                if (kurulu.optLong(i) == bu.noon) return;
            }
        }

        // Without permission the day key is not stored, so a later run inside the window tries
        // again.
        if (!izinVar(context)) return;

        NotificationManager tepsi =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the channel is created once and reused by later
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tepsi != null
            && tepsi.getNotificationChannel(KANAL) == null) {
            NotificationChannel kanal = new NotificationChannel(
                KANAL, "Gökyüzü uyarıları", NotificationManager.IMPORTANCE_HIGH);
            kanal.setDescription("Gökyüzü güzel olacaksa altın saatten önce haber verir");
            tepsi.createNotificationChannel(kanal);
        }

        // Eski tahminde aynı günün puanı (yoksa -1)
        Ozet.Olay simdiki = eski == null ? null : Ozet.siradaki(eski, simdi);
        // -1 marks that the old forecast had no score for the same day, which suppresses the
        // "clouds cleared" sentence.
        double onceki = (simdiki != null && simdiki.noon == bu.noon) ? simdiki.score : -1;

        String baslik;
        // Any key other than fire or great gets the generic title.
        if ("fire".equals(bu.key)) baslik = "Şimdi çık: gökyüzü yanacak";
        else if ("great".equals(bu.key)) baslik = "Şimdi çık: bu akşam çok güzel";
        else baslik = "Şimdi çık: güzel bir gökyüzü var";

        String yer = Ozet.yerAdi(yeni);
        // The place prefix is left out when the place name is empty.
        String kisa = (yer.isEmpty() ? "" : yer + " · ") + Ozet.puan(bu.score)
            + "/10 · Altın saat " + Ozet.saat(yeni, bu.goldenStart) + "\u2019te başlıyor.";
        // The extra sentence appears only when an old score existed below the threshold the new
        // score now meets, for example 5.8 rising to 7.4 with a threshold of 7.0.
        String uzun = kisa + " Güneş " + Ozet.saat(yeni, bu.sunset)
            + "\u2019te " + Gunes.yon(bu.azimuth) + " yönünde batacak."
            + (onceki >= 0 && onceki < esik
                ? " Bulutlar açıldı: tahmin " + Ozet.puan(onceki) + "\u2019den yükseldi." : "");

        Intent git = new Intent(context, MainActivity.class);
        git.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 keeps this PendingIntent apart from the widget's, which uses 0 for the
        // same activity.
        PendingIntent tap = PendingIntent.getActivity(context, 1, git,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The timeout is sunset plus 30 minutes minus now, at least one minute; at 17:00 with
        // sunset at 18:30 it is 120 minutes.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, KANAL)
            .setSmallIcon(R.drawable.ic_stat_sun)
            .setColor(0xFFF2B25C)
            .setContentTitle(baslik)
            .setContentText(kisa)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(uzun))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(tap)
            .setAutoCancel(true)
            // Gün batımından yarım saat sonra kendiliğinden kalksın
            .setTimeoutAfter(Math.max(DK, bu.sunset + 30 * DK - simdi));

        try {
            NotificationManagerCompat.from(context).notify(BILDIRIM_ID, b.build());
            // The day is marked only after notify succeeds, so a SecurityException leaves it
            // unmarked and a later run may post again.
            p.edit().putString("simdiCik", anahtar).apply();
        } catch (SecurityException ignored) {
            // İzin aniden geri alındı: son karar kullanıcıda, hata değil.
        }
    }

    /**
     * From Android 13 the runtime POST_NOTIFICATIONS grant is required; on every version the user
     * can also turn the app's notifications off, which the final check covers.
     */
    private static boolean izinVar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
