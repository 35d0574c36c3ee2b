/*
 * Solar geometry on epoch milliseconds in UTC, with latitude and longitude in degrees and east
 * longitude positive. solar gives declination and equation of time for a moment; azimuth turns
 * them into the sun's compass bearing, and evening finds event times around the nearest solar noon
 * by refining each one in event. destination projects a point along a bearing, and yon names a
 * bearing with one of 16 compass points.
 */
package com.brirotra.altinsaat;

/**
 * Güneşin konumu, akşam olaylarının zamanı ve pusula yönü hesapları.
 */
final class Gunes {

    private static final double RAD = Math.PI / 180;
    private static final double DEG = 180 / Math.PI;

    /** 16 pusula yönü, kuzeyden saat yönünde. */
    private static final String[] YONLER = {
        "kuzey", "kuzey-kuzeydoğu", "kuzeydoğu", "doğu-kuzeydoğu",
        "doğu", "doğu-güneydoğu", "güneydoğu", "güney-güneydoğu",
        "güney", "güney-güneybatı", "güneybatı", "batı-güneybatı",
        "batı", "batı-kuzeybatı", "kuzeybatı", "kuzey-kuzeybatı",
    };

    private Gunes() {}

    /** { declination deg, equation of time min }. */
    private static double[] solar(double t) {
        // Milliseconds become days, shifted to a Julian day and then to centuries since the
        // reference epoch; every series below is a polynomial in jc.
        double jd = t / 86400000.0 + 2440587.5;
        double jc = (jd - 2451545.0) / 36525.0;
        double geomLon = (280.46646 + jc * (36000.76983 + jc * 0.0003032)) % 360;
        double geomAnom = 357.52911 + jc * (35999.05029 - 0.0001537 * jc);
        double ecc = 0.016708634 - jc * (0.000042037 + 0.0000001267 * jc);
        double m = geomAnom * RAD;
        double eq = Math.sin(m) * (1.914602 - jc * (0.004817 + 0.000014 * jc))
            + Math.sin(2 * m) * (0.019993 - 0.000101 * jc)
            + Math.sin(geomAnom * 3 * RAD) * 0.000289;
        double trueLon = geomLon + eq;
        double omega = 125.04 - 1934.136 * jc;
        double app = trueLon - 0.00569 - 0.00478 * Math.sin(omega * RAD);
        double epsil = 23 + (26 + (21.448 - jc * (46.815 + jc * (0.00059 - jc * 0.001813))) / 60) / 60
            + 0.00256 * Math.cos(omega * RAD);
        // Declination follows from the obliquity epsil and the apparent longitude app.
        double dec = Math.asin(Math.sin(epsil * RAD) * Math.sin(app * RAD)) * DEG;
        double y = Math.pow(Math.tan(epsil / 2 * RAD), 2);
        double l0 = geomLon * RAD;
        // The series is in radians; DEG turns it into degrees and the factor 4 into minutes, at
        // four minutes per degree.
        double eot = 4 * DEG * (y * Math.sin(2 * l0)
            - 2 * ecc * Math.sin(m)
            + 4 * ecc * y * Math.sin(m) * Math.cos(2 * l0)
            - 0.5 * y * y * Math.sin(4 * l0)
            - 1.25 * ecc * ecc * Math.sin(2 * m));
        return new double[] { dec, eot };
    }

    /** Solar azimuth from north, degrees. */
    static double azimuth(long t, double lat, double lon) {
        double[] sun = solar(t);
        // Seconds since UTC midnight; floorMod keeps moments before 1970 in range as well.
        long secsOfDay = Math.floorMod(Math.floorDiv(t, 1000), 86400);
        // True solar time in minutes is UTC minutes plus the equation of time plus four minutes
        // per degree of longitude, wrapped into one day; 12:00 UTC at longitude 30 with eot 0
        // gives 840, so the hour angle is 30°.
        double tst = (secsOfDay / 60.0 + sun[1] + 4 * lon);
        tst = ((tst % 1440) + 1440) % 1440;
        double ha = tst / 4 < 0 ? tst / 4 + 180 : tst / 4 - 180;
        double latR = lat * RAD;
        double decR = sun[0] * RAD;
        double cosZen = Math.sin(latR) * Math.sin(decR)
            + Math.cos(latR) * Math.cos(decR) * Math.cos(ha * RAD);
        // Clamping stops a rounding error just past ±1 from turning acos into NaN.
        double zen = Math.acos(Math.min(1, Math.max(-1, cosZen)));
        double cosAz = Math.cos(latR) * Math.sin(zen);
        if (Math.abs(cosAz) <= 1e-9) return 180; // azimut tanımsız: güneş tepede ya da kutupta
        double az = Math.acos(Math.min(1, Math.max(-1,
            (Math.sin(latR) * Math.cos(zen) - Math.sin(decR)) / cosAz))) * DEG;
        // The sign of the hour angle picks the western or eastern half of the compass.
        return ha > 0 ? (az + 180) % 360 : (540 - az) % 360;
    }

    /** En yakın öğlenin akşam olayları, ms: güneş -0.833°, 6° ve -4° yüksekliğindeyken; olmayan -1. */
    static long[] evening(double afterMs, double lat, double lon) {
        double dayStart = Math.floor(afterMs / 86400000.0) * 86400000.0;
        // Solar noon is 720 minutes minus four per degree east minus eot; longitude 30 with eot 0
        // gives 10:00 UTC, and the two checks below move it by a day so it lies within 12 hours of
        // afterMs.
        double approxNoon = dayStart + (720 - 4 * lon - solar(afterMs)[1]) * 60000;
        if (approxNoon - afterMs > 43200000.0) approxNoon -= 86400000.0;
        if (afterMs - approxNoon > 43200000.0) approxNoon += 86400000.0;
        // The UTC day that the offset above was added to. Near the antimeridian noon itself falls on
        // the day before or after it, so the day is taken back from the offset without the eot.
        double noonDayStart = Math.round((approxNoon - (720 - 4 * lon) * 60000) / 86400000.0) * 86400000.0;
        // Noon is recomputed with eot taken at the estimated noon instead of at afterMs.
        double noon = noonDayStart + (720 - 4 * lon - solar(approxNoon)[1]) * 60000;
        return new long[] {
            event(noon, noonDayStart, lat, lon, -0.833),
            event(noon, noonDayStart, lat, lon,  6.0),
            event(noon, noonDayStart, lat, lon, -4.0),
        };
    }

    private static long event(double noon, double dayStart, double lat, double lon, double altDeg) {
        double t = noon;
        // Three passes refine t: each recomputes declination and eot at the previous estimate,
        // then solves for the hour angle at which the sun stands at altDeg.
        for (int i = 0; i < 3; i++) {
            double[] sun = solar(t);
            double latR = lat * RAD;
            double decR = sun[0] * RAD;
            double cosHa = (Math.sin(altDeg * RAD) - Math.sin(latR) * Math.sin(decR))
                / (Math.cos(latR) * Math.cos(decR));
            // A cosine outside ±1 means the sun stays entirely above or below altDeg that day,
            // reported as -1.
            if (cosHa < -1 || cosHa > 1) return -1;
            // An hour angle of H degrees lands 4·H minutes after the local solar noon of dayStart,
            // on the afternoon side.
            t = dayStart + (720 - (lon - Math.acos(cosHa) * DEG) * 4 - sun[1]) * 60000.0;
        }
        return Math.round(t);
    }

    static double[] destination(double lat, double lon, double bearingDeg, double km) {
        // Distance becomes an angle on a sphere of radius 6371 km.
        double r = km / 6371;
        double lat1 = lat * RAD;
        double lon1 = lon * RAD;
        double brg = bearingDeg * RAD;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(r)
            + Math.cos(lat1) * Math.sin(r) * Math.cos(brg));
        double lon2 = lon1 + Math.atan2(Math.sin(brg) * Math.sin(r) * Math.cos(lat1),
            Math.cos(r) - Math.sin(lat1) * Math.sin(lat2));
        // Longitude is wrapped to [-180, 180); for example 190 becomes -170.
        return new double[] { lat2 / RAD, (lon2 / RAD + 540) % 360 - 180 };
    }

    static String yon(double azimuth) {
        azimuth = (azimuth % 360 + 360) % 360;
        // Each point covers a 22.5° sector centred on it; 350° rounds to 16, which wraps to 0,
        // north.
        return YONLER[(int) (Math.round(azimuth / 22.5) % 16)];
    }
}
