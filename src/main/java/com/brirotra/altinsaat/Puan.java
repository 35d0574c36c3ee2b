/*
 * Turns sunset-time weather into a 0 to 10 score and a verdict. score maps each input through a
 * piecewise linear table to a factor, multiplies the factors, clamps the product and rescales it
 * with a 0.9 power. verdict then picks the first row of VERDICTS whose threshold the score
 * reaches. Missing Hava values fall back to neutral defaults instead of failing.
 */
package com.brirotra.altinsaat;

/**
 * Akşam gün batımı puanı: hava verisinden 0..10 arası puan ve karar üretir.
 */
final class Puan {

    /** Toplam bulut örtüsüne göre çarpan. */
    private static final double[][] CANVAS = {
        {0.00, 0.42}, {0.10, 0.55}, {0.25, 0.82}, {0.40, 0.97},
        {0.55, 1.00}, {0.70, 0.90}, {0.85, 0.72}, {1.00, 0.55},
    };
    /** Yerel alçak bulut çarpanı. */
    private static final double[][] LOCAL_LOW = {
        {0.00, 1.00}, {0.15, 0.97}, {0.30, 0.85}, {0.50, 0.62},
        {0.70, 0.40}, {0.90, 0.20}, {1.00, 0.12},
    };
    /**
     * Factor for low cloud toward the sunset, or for local low cover when horizon data is absent.
     */
    private static final double[][] HORIZON = {
        {0.00, 1.00}, {0.20, 0.95}, {0.40, 0.80}, {0.60, 0.60}, {0.80, 0.42}, {1.00, 0.30},
    };
    /** Yağış olasılığı çarpanı. */
    private static final double[][] RAIN = {
        {0.00, 1.00}, {0.20, 0.97}, {0.40, 0.88}, {0.60, 0.72}, {0.80, 0.55}, {1.00, 0.45},
    };
    /** Görüş mesafesi (km) çarpanı. */
    private static final double[][] VISIBILITY = {
        {0.0, 0.30}, {2.0, 0.45}, {5.0, 0.68}, {10.0, 0.86}, {20.0, 0.96}, {30.0, 1.00}, {50.0, 1.02},
    };
    /** Bağıl nem çarpanı. */
    private static final double[][] HUMIDITY = {
        {0.0, 1.00}, {65.0, 1.00}, {80.0, 0.97}, {90.0, 0.90}, {97.0, 0.78}, {100.0, 0.70},
    };
    /** Aerosol optik derinliği çarpanı. */
    private static final double[][] AEROSOL = {
        {0.00, 0.98}, {0.08, 1.00}, {0.20, 1.04}, {0.35, 1.00}, {0.60, 0.88}, {1.00, 0.72}, {2.0, 0.55},
    };

    /** Bilinmeyen değerler NaN kalır ve puanlamada varsayılan değere düşer. */
    static final class Hava {
        /**
         * Cloud cover percentages. Unlike the other fields these default to 0, not NaN.
         */
        double low, mid, high;
        double visibility = Double.NaN;
        double rainProb = Double.NaN;
        double rain = Double.NaN;
        double rainBefore = Double.NaN;
        double humidity = Double.NaN;
        double aod = Double.NaN;
        /** 50 / 150 / 300 km; null ise yerel alçak örtü kullanılır. */
        double[] horizonLow;
        double[] horizonMid;
    }

    private Puan() {}

    private static double clamp(double value, double lo, double hi) {
        return Math.min(hi, Math.max(lo, value));
    }

    /** 0..1 aralığına sıkıştırır. */
    private static double clamp(double value) {
        return clamp(value, 0, 1);
    }

    private static double or(double value, double fallback) {
        return Double.isNaN(value) ? fallback : value;
    }

    /** Parçalı doğrusal interpolasyon. */
    private static double curve(double x, double[][] pivots) {
        // Below the first pivot and above the last, the end values hold, so inputs never
        // extrapolate. With CANVAS, for example, x 0.5 lies between 0.40 and 0.55 and gives 0.97 +
        // 0.1 / 0.15 × 0.03 = 0.99.
        if (x <= pivots[0][0]) return pivots[0][1];
        for (int i = 1; i < pivots.length; i++) {
            if (x <= pivots[i][0]) {
                double x0 = pivots[i - 1][0], y0 = pivots[i - 1][1];
                return y0 + (x - x0) / (pivots[i][0] - x0) * (pivots[i][1] - y0);
            }
        }
        return pivots[pivots.length - 1][1];
    }

    private static double weigh(double[] horizon) {
        // Needs exactly three values, ordered 50, 150 and 300 km. Anything else gives NaN, which
        // score treats as having no horizon data.
        if (horizon == null || horizon.length != 3) return Double.NaN;
        return horizon[0] * 0.45 + horizon[1] * 0.35 + horizon[2] * 0.20;
    }

    static double score(Hava w) {
        double low = clamp(w.low / 100.0);
        double mid = clamp(w.mid / 100.0);
        double high = clamp(w.high / 100.0);
        // Mid cloud counts three quarters as much as high cloud, and only where high cloud does
        // not already cover it. For example, mid 50 and high 20 give 0.75 × 0.5 × 0.8 + 0.2 = 0.5.
        double open = 0.75 * mid * (1 - high) + high;
        double canvas = curve(clamp(open), CANVAS);
        // When mid cloud outweighs high cloud the canvas shrinks by up to 35 %. With 0.5 and 0.2
        // the factor is 1 − 0.3 × 0.35 = 0.895.
        if (mid > high) {
            canvas *= 1 - clamp(mid - high) * 0.35;
        }

        double localLow = curve(low, LOCAL_LOW);

        double guardLow = weigh(w.horizonLow);
        double guardMid = weigh(w.horizonMid);
        // Ufuktaki orta kat bulut 0.55 ağırlıkla sayılır; ufuk verisi yoksa yerel alçak örtü kullanılır.
        double guard = Double.isNaN(guardLow)
            ? low
            : clamp(Math.max(guardLow / 100.0, or(guardMid, 0.0) * 0.55 / 100.0));
        double horizon = curve(guard, HORIZON);

        double rainProb = clamp(or(w.rainProb, 0.0) / 100.0);
        double rainGate = curve(rainProb, RAIN);
        double rain = or(w.rain, 0.0);
        // Only one band applies: 1.0 or more cuts the gate by 30 %, and 0.2 up to 1.0 cuts it by
        // 12 %.
        if (rain >= 1.0) rainGate *= 0.7;
        else if (rain >= 0.2) rainGate *= 0.88;

        // Visibility arrives in metres while the table is in km. A missing value defaults to 30
        // km, which maps to the factor 1.00.
        double visibility = curve(or(w.visibility, 30_000) / 1000.0, VISIBILITY);
        double humidity = curve(or(w.humidity, 60), HUMIDITY);
        // A missing aerosol value gives a neutral 1.0, whereas curve(0) would give 0.98.
        double aerosol = Double.isNaN(w.aod) ? 1.0 : curve(w.aod, AEROSOL);

        // Öncesinde yağış olup batışta açık hava bekleniyorsa küçük bir bonus.
        boolean freshFront = or(w.rainBefore, 0.0) >= 0.5 && rainProb < 0.3 && rain < 0.1;
        double frontBonus = freshFront ? 1.08 : 1.0;

        double raw = canvas * localLow * horizon * rainGate * visibility * humidity * aerosol * frontBonus;
        // The upper bound of 1.2 leaves room for factors above 1 before rescaling.
        raw = clamp(raw, 0, 1.2);

        // 0.9 üssüyle 0..10 ölçeğine taşınır ve bir ondalığa yuvarlanır.
        double scaled = 10.0 * Math.pow(raw, 0.9);
        double capped = clamp(scaled, 0.0, 10.0);
        // For example, raw 0.5 gives 10 × 0.5^0.9 ≈ 5.36, which rounds to 5.4. Raw 1.2 gives about
        // 11.8 and is capped at 10.
        return Math.round(capped * 10.0) / 10.0;
    }

    /**
     * Karar tablosu: {eşik, anahtar, etiket}.
     */
    static final String[][] VERDICTS = {
        {"8.5", "fire", "Yanacak"},
        {"7", "great", "Çok güzel"},
        {"5.5", "good", "Güzel"},
        {"4", "soft", "Sade"},
        {"2.5", "dull", "Sönük"},
        {"-1", "grey", "Kapalı"},
    };

    static String[] verdict(double score) {
        for (String[] row : VERDICTS) {
            // Rows are in descending threshold order and the first match wins, so 6.0 yields good.
            // The -1 row catches every score from -1 upward.
            if (score >= Double.parseDouble(row[0])) {
                return new String[] {row[1], row[2]};
            }
        }
        // Reached only when no threshold is met, for example for a NaN score.
        return new String[] {"grey", "Kapalı"};
    }
}
