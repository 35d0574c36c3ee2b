/*
 * Pins Gunes, Puan and Tahmin to fixed cases. It covers known sunsets and azimuths within minute
 * or degree tolerances, exact scores for single-factor changes to a default Puan.Hava, and the
 * verdict band edges. It also runs a fetch from an OpenMeteoStandIn server whose alternating
 * hourly series show how Tahmin.yenile samples the hours around sunset. The fetch test recomputes
 * its expected scores through Puan.score, so only the sampling is under test there.
 */
package com.brirotra.altinsaat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONObject;
import org.junit.Test;

import openmeteo.OpenMeteoStandIn;

/** The rules that the refresh rests on: sun times, score and verdict, and Tahmin's sampling. */
public class HesapTest {

    private static final long DK = 60_000L;

    @Test
    public void gunesGivesEveningTimesDirectionsAndDestinations() {
        // Istanbul on the June solstice: sunset near 17:39 UTC, towards the west-northwest.
        long gunesli = ZonedDateTime.of(2024, 6, 21, 9, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        // evening returns {sunset, golden start, blue start} in epoch milliseconds for the evening
        // of the given instant.
        long[] aksam = Gunes.evening(gunesli, 41.01, 28.98);
        long batis = ZonedDateTime.of(2024, 6, 21, 17, 39, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals(batis, aksam[0], 3 * DK);
        // Golden hour must begin 30 to 70 minutes before sunset, and blue hour 10 to 30 minutes
        // after it.
        assertTrue(aksam[0] - aksam[1] > 30 * DK && aksam[0] - aksam[1] < 70 * DK);
        assertTrue(aksam[2] - aksam[0] > 10 * DK && aksam[2] - aksam[0] < 30 * DK);
        double azimut = Gunes.azimuth(aksam[0], 41.01, 28.98);
        assertEquals(302, azimut, 2);
        // 302° lies in the west-northwest sector. yon also wraps angles outside 0–360: 355 gives
        // north and -90 gives west.
        assertEquals("batı-kuzeybatı", Gunes.yon(azimut));
        assertEquals("kuzey", Gunes.yon(355));
        assertEquals("batı", Gunes.yon(-90));

        // Taveuni, Fiji, near the antimeridian: noon falls before 00:00 UTC, and sunset stays on the
        // evening after it, near 06:05 UTC.
        long fiji = ZonedDateTime.of(2024, 11, 3, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals(fiji + 365 * DK, Gunes.evening(fiji, -16.8, 179.9)[0], 5 * DK);

        // Midsummer in Svalbard: the sun never gets that low.
        assertArrayEquals(new long[] {-1, -1, -1}, Gunes.evening(gunesli, 78.2, 15.6));

        // 111.195 km is one degree of arc on a 6371 km sphere. Going due east (bearing 90) from
        // 0,0 reaches longitude 1, and from 179.5 the result wraps to -179.5.
        assertArrayEquals(new double[] {0, 1}, Gunes.destination(0, 0, 90, 111.195), 1e-3);
        assertArrayEquals(new double[] {0, -179.5}, Gunes.destination(0, 179.5, 90, 111.195), 1e-3);
    }

    @Test
    public void puanScoresTheSkyAndVerdictsFollowTheThresholds() {
        // A default Hava scores 4.6; each case below changes one factor from that baseline.
        assertEquals(4.6, Puan.score(new Puan.Hava()), 0);

        Puan.Hava ufuk = new Puan.Hava();
        // Low cloud on the horizon drops the score to 2.1; full mid cloud there drops it to 3.1.
        ufuk.horizonLow = new double[] {80, 80, 80};
        assertEquals(2.1, Puan.score(ufuk), 0);
        ufuk.horizonLow = new double[] {0, 0, 0};
        ufuk.horizonMid = new double[] {100, 100, 100};
        assertEquals(3.1, Puan.score(ufuk), 0);

        Puan.Hava yagmur = new Puan.Hava();
        // More rain lowers the score further: 1.0 gives 3.3 and 0.5 gives 4.1. Rain in the hours
        // before (rainBefore 0.5) instead raises it to 4.9.
        yagmur.rain = 1.0;
        assertEquals(3.3, Puan.score(yagmur), 0);
        yagmur.rain = 0.5;
        assertEquals(4.1, Puan.score(yagmur), 0);

        Puan.Hava cephe = new Puan.Hava();
        cephe.rainBefore = 0.5;
        assertEquals(4.9, Puan.score(cephe), 0);

        Puan.Hava renkli = new Puan.Hava();
        renkli.mid = 40;
        renkli.high = 30;
        renkli.aod = 0.2;
        // Mid and high cloud with some aerosol together reach 10.0.
        assertEquals(10.0, Puan.score(renkli), 0);

        // Neighbouring scores pin the band edges: 8.5 is fire, 8.4 and 7.0 are great, 6.9 and 5.5
        // are good, 4.0 is soft, 2.5 is dull, and 2.4 and NaN are grey; the score is the failure
        // message.
        double[] puanlar = {8.5, 8.4, 7.0, 6.9, 5.5, 4.0, 2.5, 2.4, Double.NaN};
        String[] anahtarlar = {"fire", "great", "great", "good", "good", "soft", "dull", "grey", "grey"};
        for (int i = 0; i < puanlar.length; i++) {
            assertEquals(String.valueOf(puanlar[i]), anahtarlar[i], Puan.verdict(puanlar[i])[0]);
        }
    }

    @Test
    public void yenileInterpolatesSkipsNullNeighboursAndDropsAerosolPastItsHorizon() throws Exception {
        try (OpenMeteoStandIn sunucu = new OpenMeteoStandIn(0)) {
            // High cloud alternates 0 and 100 hour by hour, and humidity alternates missing and
            // 95, so the scores reveal both interpolation between hours and the skipping of
            // missing values.
            sunucu.set("cloud_cover_low", 0).set("cloud_cover_mid", 40)
                .set("cloud_cover_high", 0, 100)
                .set("relative_humidity_2m", Double.NaN, 95)
                .set("aerosol_optical_depth", 0.6);
            System.setProperty("altinsaat.openmeteo", sunucu.address());
            JSONObject eski = new JSONObject()
                .put("place", new JSONObject().put("lat", 40.98).put("lng", 29.03));

            // Only lat and lng are given; yenile builds the whole summary from the server.
            JSONObject yeni = Tahmin.yenile(eski);

            // Hourly series start at the first day's local midnight; air quality covers five GMT days.
            long basS = Ozet.gun(yeni, 0).noon / 1000 - 12 * 3600;
            // The last hourly air-quality point is 5 × 24 − 1 = 119 hours after today's UTC
            // midnight.
            long aodSonS = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
                + (5 * 24 - 1) * 3600;
            for (int i : new int[] {0, 7}) {
                Ozet.Olay gun = Ozet.gun(yeni, i);
                double s = gun.sunset / 1000.0;
                // Example: a sunset 17.75 hours after the series start gives saat 17 and kesir
                // 0.75. Hour 17 is odd, so high cloud runs from 100 down to 0 and is 25 at sunset.
                int saat = (int) ((s - basS) / 3600);
                double kesir = (s - basS) / 3600 - saat;
                Puan.Hava hava = new Puan.Hava();
                hava.mid = 40;
                hava.high = saat % 2 == 0 ? 100 * kesir : 100 * (1 - kesir);
                // Humidity is 95 whichever neighbouring hour was missing, because the missing
                // value is skipped.
                hava.humidity = 95;
                // Aerosol past the last air-quality hour counts as NaN; the two checks after the
                // loop confirm that day 0 lies inside that range and day 7 outside it.
                hava.aod = s <= aodSonS ? 0.6 : Double.NaN;
                hava.horizonLow = new double[] {0, 0, 0};
                hava.horizonMid = new double[] {40, 40, 40};
                assertEquals("day " + i, Puan.score(hava), gun.score, 0);
            }
            assertTrue(Ozet.gun(yeni, 0).sunset / 1000.0 <= aodSonS);
            assertTrue(Ozet.gun(yeni, 7).sunset / 1000.0 > aodSonS);
        }
    }
}
