package com.tallabex.charjane;

import java.util.Calendar;

/**
 * Today's date in the solar Hijri (Jalali) calendar, taken from the device clock when the object
 * is created.
 *
 * The conversion goes through the Julian day number. Jalali leap years follow the 33-year cycle
 * (a year is leap when year mod 33 is 1, 5, 9, 13, 17, 22, 26 or 30), which agrees with the
 * official calendar for the years this app deals with. Day counts are anchored on
 * 1 Farvardin 1400 = 21 March 2021.
 */
public class CalendarTool {

    private int iranianYear;
    private int iranianMonth;
    private int iranianDay;

    public CalendarTool() {
        Calendar now = Calendar.getInstance();
        int gy = now.get(Calendar.YEAR);
        int gm = now.get(Calendar.MONTH) + 1;
        int gd = now.get(Calendar.DAY_OF_MONTH);
        int[] j = gregorianToJalali(gy, gm, gd);
        iranianYear = j[0];
        iranianMonth = j[1];
        iranianDay = j[2];
    }

    public int getIranianYear() {
        return iranianYear;
    }

    public int getIranianMonth() {
        return iranianMonth;
    }

    public int getIranianDay() {
        return iranianDay;
    }

    /**
     * The date as "yyyy/MM/dd", month and day zero-padded to two digits.
     */
    public String getIranianDate() {
        return iranianYear + "/" + (iranianMonth < 10 ? "0" : "") + iranianMonth + "/"
                + (iranianDay < 10 ? "0" : "") + iranianDay;
    }

    // ---- conversion ----

    /** Julian day number of 21 March 2021, which is 1 Farvardin 1400. */
    private static final long ANCHOR_JDN = gregorianToJdn(2021, 3, 21);
    private static final long ANCHOR_DAYS = jalaliDays(1400, 1, 1);

    /** True when the solar Hijri year has 366 days (Esfand has 30 days). */
    static boolean isJalaliLeap(int jy) {
        int r = floorMod(jy, 33);
        return r == 1 || r == 5 || r == 9 || r == 13 || r == 17 || r == 22 || r == 26 || r == 30;
    }

    private static int floorMod(int a, int b) {
        int m = a % b;
        return m < 0 ? m + b : m;
    }

    /** Number of leap years among the years 1 .. jy-1. */
    private static long leapsBefore(int jy) {
        long n = jy - 1;
        long cycles = n >= 0 ? n / 33 : -((-n + 32) / 33);
        int rest = (int) (n - cycles * 33);
        long leaps = cycles * 8;
        for (int r = 1; r <= rest; r++) {
            if (isJalaliLeap(r)) leaps++;
        }
        return leaps;
    }

    /** Days counted from an arbitrary origin to the given Jalali date. */
    private static long jalaliDays(int jy, int jm, int jd) {
        long days = 365L * (jy - 1) + leapsBefore(jy);
        days += (jm <= 7) ? 31 * (jm - 1) : 186 + 30 * (jm - 7);
        return days + jd - 1;
    }

    /** Julian day number of a proleptic Gregorian date. */
    private static long gregorianToJdn(int gy, int gm, int gd) {
        long a = (14 - gm) / 12;
        long y = gy + 4800 - a;
        long m = gm + 12 * a - 3;
        return gd + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    /** Returns {year, month, day} in the solar Hijri calendar. */
    static int[] gregorianToJalali(int gy, int gm, int gd) {
        long days = gregorianToJdn(gy, gm, gd) - ANCHOR_JDN + ANCHOR_DAYS;
        // First guess of the year, then corrected so that days falls inside it.
        int jy = (int) Math.floor(days / 365.24219) + 1;
        while (jalaliDays(jy + 1, 1, 1) <= days) jy++;
        while (jalaliDays(jy, 1, 1) > days) jy--;
        int dayOfYear = (int) (days - jalaliDays(jy, 1, 1));
        int jm, jd;
        if (dayOfYear < 186) {
            jm = dayOfYear / 31 + 1;
            jd = dayOfYear % 31 + 1;
        } else {
            dayOfYear -= 186;
            jm = dayOfYear / 30 + 7;
            jd = dayOfYear % 30 + 1;
        }
        return new int[]{jy, jm, jd};
    }
}
