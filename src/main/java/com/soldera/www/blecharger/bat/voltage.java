package com.soldera.www.blecharger.bat;

/**
 * Rules over a pack's cell voltages; each reads the first n values of vol, in mV.
 */
public class voltage {

    public static int Bat_GetHighVol(int[] vol, int n) {
        int high = vol[0];
        for (int i = 1; i < n; i++) {
            high = Math.max(high, vol[i]);
        }
        return high;
    }

    public static int Bat_GetLowVol(int[] vol, int n) {
        int low = vol[0];
        for (int i = 1; i < n; i++) {
            low = Math.min(low, vol[i]);
        }
        return low;
    }

    public static int Bat_GetDiffVol(int[] vol, int n) {
        return Bat_GetHighVol(vol, n) - Bat_GetLowVol(vol, n);
    }
}
