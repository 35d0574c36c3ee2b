/*
 * Drives the background refresh from end to end under Robolectric. Each test gets a fresh test
 * WorkManager and a new OpenMeteoStandIn server from Ortam, stores a summary with Ozet, and runs
 * the work through Ortam.yenile or the TestDriver. It then checks the server's request log, the
 * stored summary, the widget's text and the pending "gokyuzu-aksam" wake-up. Expected day values
 * are recomputed with Gunes and Puan from the server's constant series, so the checks follow any
 * change to those rules.
 */
package com.brirotra.altinsaat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import openmeteo.OpenMeteoStandIn;

@RunWith(RobolectricTestRunner.class)
public class GokyuzuWorkerTest {

    private Context c;
    /**
     * A new server is made before each test, so its request list counts only that test's calls.
     */
    private OpenMeteoStandIn sunucu;

    @Before
    public void basla() throws Exception {
        c = Ortam.baslat();
        sunucu = Ortam.sunucu();
    }

    @After
    public void bitir() {
        // Closed after every test; the next test starts a new server and sets the address property
        // again.
        sunucu.close();
    }

    /**
     * Replacing the unique work leaves the old entry listed as CANCELLED; filtering those out
     * leaves the wake-up that is still due or has already run.
     */
    private List<WorkInfo> bekleyenAksam() throws Exception {
        return Ortam.isler(c, "gokyuzu-aksam").stream()
            .filter(i -> i.getState() != WorkInfo.State.CANCELLED).collect(Collectors.toList());
    }

    @Test
    public void refreshStoresTheScoredForecastRedrawsAndSchedulesTheEvening() throws Exception {
        Ozet.yaz(c, Ortam.ozet(3.0).put("source", "app"));
        int widget = Ortam.widget(c);

        // The stored app summary has a place, so the refresh fetches: two forecast calls, then air
        // quality as the third.
        assertEquals(WorkInfo.State.SUCCEEDED, Ortam.yenile(c).getState());

        assertEquals(3, sunucu.requests.size());
        assertEquals(2, sunucu.requests.stream().filter(r -> r.startsWith("/v1/forecast?")).count());
        assertTrue(sunucu.requests.get(2).startsWith("/v1/air-quality?"));
        JSONObject yeni = Ozet.oku(c);
        // The fetched result replaces the app's summary: source switches from "app" to "native",
        // with the zone and eight days built from the server's answers.
        assertEquals("native", yeni.getString("source"));
        assertEquals("Etc/GMT-2", yeni.getString("timezone"));
        assertEquals(8, yeni.getJSONArray("days").length());

        // Day 0's times must equal Gunes.evening at the place for that day's noon, in the order
        // sunset, golden start, blue start.
        Ozet.Olay gun = Ozet.gun(yeni, 0);
        long[] aksam = Gunes.evening(gun.noon, 40.98, 29.03);
        assertEquals(aksam[0], gun.sunset);
        assertEquals(aksam[1], gun.goldenStart);
        assertEquals(aksam[2], gun.blueStart);
        // Every series on the server is one constant (see Ortam.sunucu), so all three horizon
        // samples get the same low and mid cover, and the stored score must equal Puan.score of
        // these values exactly.
        Puan.Hava hava = new Puan.Hava();
        hava.mid = 40;
        hava.high = 30;
        hava.humidity = 60;
        hava.visibility = 30_000;
        hava.rainProb = 0;
        hava.rain = 0;
        hava.rainBefore = 0;
        hava.aod = 0.2;
        hava.horizonLow = new double[] {0, 0, 0};
        hava.horizonMid = new double[] {40, 40, 40};
        double puan = Puan.score(hava);
        assertEquals(puan, gun.score, 0);
        assertEquals(Puan.verdict(puan)[0], gun.key);
        assertEquals(Gunes.azimuth(gun.sunset, 40.98, 29.03), gun.azimuth, 1e-9);

        // The widget shows the score of the evening that Ozet.siradaki picks at this moment.
        long simdi = System.currentTimeMillis();
        assertEquals(Ozet.puan(Ozet.siradaki(yeni, simdi).score),
            Ortam.metin(Ortam.gorunum(c, widget), R.id.puan));
        // The wake-up is planned 110 minutes before golden hour and must be at least 5 minutes
        // off, or else day 1 is used; the 60 000 ms tolerance covers the time between reading now
        // and scheduling.
        Ozet.Olay ilk = Ozet.gun(yeni, 0).goldenStart - 110 * Ortam.DK >= simdi + 5 * Ortam.DK
            ? Ozet.gun(yeni, 0) : Ozet.gun(yeni, 1);
        assertEquals(ilk.goldenStart - 110 * Ortam.DK - simdi,
            bekleyenAksam().get(0).getInitialDelayMillis(), 60_000);
    }

    @Test
    public void failingServerIsRetriedTwiceThenKeepsTheOldSummary() throws Exception {
        Ozet.yaz(c, Ortam.ozet(6.0));
        String eski = Ozet.oku(c).toString();
        // From here every request fails with 503.
        sunucu.status = 503;

        WorkInfo is = Ortam.yenile(c);
        TestDriver surucu = WorkManagerTestInitHelper.getTestDriver(c);
        UUID id = is.getId();
        // Each failed run goes back to ENQUEUED with its attempt count raised; the TestDriver
        // clears the backoff delay and constraints so the next attempt runs on this thread.
        for (int deneme = 1; deneme <= 2; deneme++) {
            assertEquals(WorkInfo.State.ENQUEUED, is.getState());
            assertEquals(deneme, is.getRunAttemptCount());
            surucu.setInitialDelayMet(id);
            surucu.setAllConstraintsMet(id);
            is = androidx.work.WorkManager.getInstance(c).getWorkInfoById(id).get();
        }

        // After the third failed attempt the work ends SUCCEEDED anyway. Each attempt made one
        // request, and the stored summary is unchanged to the character.
        assertEquals(WorkInfo.State.SUCCEEDED, is.getState());
        assertEquals(3, sunucu.requests.size());
        assertEquals(eski, Ozet.oku(c).toString());
    }

    @Test
    public void withoutSummaryOrPlaceNothingIsFetched() throws Exception {
        // With nothing stored, the refresh succeeds without a request.
        assertEquals(WorkInfo.State.SUCCEEDED, Ortam.yenile(c).getState());
        JSONObject yersiz = Ortam.ozet(6.0);
        yersiz.remove("place");
        Ozet.yaz(c, yersiz);
        // A summary without "place" is left alone as well; the request count stays 0 across both
        // runs.
        assertEquals(WorkInfo.State.SUCCEEDED, Ortam.yenile(c).getState());
        assertEquals(0, sunucu.requests.size());
    }

    @Test
    public void eveningWakeUpIsReplacedAndItsRunSchedulesNoOther() throws Exception {
        long simdi = System.currentTimeMillis();
        JSONObject ozet = Ortam.ozet(5.0, 6.0);
        Ozet.yaz(c, ozet);
        // Day 0's golden hour is 200 minutes away: the wake-up is 90 minutes from now.
        GokyuzuWorker.aksamiPlanla(c, ozet);
        assertEquals(90 * Ortam.DK, bekleyenAksam().get(0).getInitialDelayMillis(), 60_000);

        // A golden hour under 115 minutes away is too near: the next evening's replaces it.
        ozet.getJSONArray("days").getJSONObject(0).put("goldenStart", simdi + 112 * Ortam.DK);
        GokyuzuWorker.aksamiPlanla(c, ozet);
        List<WorkInfo> bekleyen = bekleyenAksam();
        assertEquals(1, bekleyen.size());
        // 112 minutes minus the 110-minute lead leaves 2, which is under the 5-minute minimum. Day
        // 1's golden hour is used instead, 200 minutes plus a day away, so the delay is GUN + 90
        // minutes, and only one wake-up stays pending.
        assertEquals(Ortam.GUN + 90 * Ortam.DK, bekleyen.get(0).getInitialDelayMillis(), 60_000);

        UUID id = bekleyen.get(0).getId();
        TestDriver surucu = WorkManagerTestInitHelper.getTestDriver(c);
        // Running the evening work refreshes the summary from the server, which is why its source
        // turns native.
        surucu.setInitialDelayMet(id);
        surucu.setAllConstraintsMet(id);

        assertEquals("native", Ozet.oku(c).getString("source"));
        List<WorkInfo> sonra = Ortam.isler(c, "gokyuzu-aksam");
        assertEquals(WorkInfo.State.SUCCEEDED,
            sonra.stream().filter(i -> i.getId().equals(id)).findFirst().get().getState());
        // Once it has run, no unfinished "gokyuzu-aksam" work is left, because the evening run
        // plans no further wake-up.
        assertEquals(0, sonra.stream().filter(i -> !i.getState().isFinished()).count());
    }
}
