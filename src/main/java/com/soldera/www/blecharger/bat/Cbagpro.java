package com.soldera.www.blecharger.bat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One frame of the charger's state, as HomeFragment and DashboardFragment read it.
 *
 * A frame is one notification of FRAME_SIZE (76) bytes, little-endian signed 16-bit values:
 * batmsg1's 18 values, batmsg2's 18 values, then charger.temp_ex1 and charger.temp_ex2. Each batmsg
 * holds, in this order: current (mA), mah_persent, power (W), time (minutes), rest_time (minutes),
 * vol_all (mV), vol[0..3] (mV), temp, cycle, over_current, rec_num, ovtm_charge, ovtm_discharge,
 * ovtm_temp, ovtm_cur.
 */
public class Cbagpro {
    public static final int FRAME_SIZE = 76;

    public Batmsg batmsg1 = new Batmsg();
    public Batmsg batmsg2 = new Batmsg();
    public Charger charger = new Charger();

    /** The state of one channel. */
    public static class Batmsg {
        public int current, mah_persent, power, time;
        /** The remaining time as text, such as "95min". */
        public String rest_time;
        public int vol_all;
        public int[] vol = new int[4];
        public int temp, cycle, over_current, rec_num, ovtm_charge, ovtm_discharge, ovtm_temp, ovtm_cur;

        void read(ByteBuffer in) {
            current = in.getShort();
            mah_persent = in.getShort();
            power = in.getShort();
            time = in.getShort();
            rest_time = in.getShort() + "min";
            vol_all = in.getShort();
            for (int i = 0; i < vol.length; i++) {
                vol[i] = in.getShort();
            }
            temp = in.getShort();
            cycle = in.getShort();
            over_current = in.getShort();
            rec_num = in.getShort();
            ovtm_charge = in.getShort();
            ovtm_discharge = in.getShort();
            ovtm_temp = in.getShort();
            ovtm_cur = in.getShort();
        }
    }

    /** The charger's own sensors. */
    public static class Charger {
        public int temp_ex1, temp_ex2;
    }

    /**
     * Decodes one frame. A frame shorter than FRAME_SIZE gives null, so that it changes nothing.
     */
    public static Cbagpro decode(byte[] frame) {
        if (frame == null || frame.length < FRAME_SIZE) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        Cbagpro m = new Cbagpro();
        m.batmsg1.read(in);
        m.batmsg2.read(in);
        m.charger.temp_ex1 = in.getShort();
        m.charger.temp_ex2 = in.getShort();
        return m;
    }
}
