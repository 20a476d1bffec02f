/*
 * Shows the live state of two battery packs side by side, using four arc gauges and a block of
 * labelled text fields. onCreateView inflates the layout. init_ui sizes the gauges from the screen
 * width in dp, gives them colour bands, binds every text view and fills in placeholders via
 * initData. It then registers an observer on the "notify_change" bus, and each Cbagpro event
 * refreshes everything. Channel 1 (ch1) fields and gauges 1 and 2 read batmsg2, while channel 2
 * (ch2) fields and gauges 3 and 4 read batmsg1. Cell voltages are integer millivolts turned into
 * volt strings by formatBatU.
 */
package com.soldera.www.blecharger.ui.home;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.soldera.www.blecharger.R;
import com.soldera.www.blecharger.bat.Cbagpro;
import com.soldera.www.blecharger.bat.voltage;
import com.soldera.www.blecharger.util.StringUtil;
import com.soldera.www.blecharger.views.DashboardView;
import com.soldera.www.blecharger.views.HighlightCR;
import com.soldera.www.blecharger.views.dppx;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    View root;
    /**
     * Gauges 1 and 3 show mah_persent of batmsg2 and batmsg1. Gauges 2 and 4 show the absolute
     * current of the same two packs, and their negative flag carries the sign.
     */
    DashboardView dashboardView1, dashboardView2, dashboardView3, dashboardView4;

    /**
     * Every ch1 view is written from batmsg2. The ch2 views below are written from batmsg1 in the
     * same pattern.
     */
    TextView tv_ch1_nowtime, tv_ch1_power, tv_ch1_resttime;
    TextView tv_ch1_bat1, tv_ch1_bat2, tv_ch1_bat3, tv_ch1_bat4;
    TextView tv_ch1_volall, tv_ch1_voldiff, tv_ch1_volhigh, tv_ch1_vollow, tv_ch1_temp;
    TextView tv_ch1_cycle, tv_ch1_curmax, tv_ch1_log, tv_ch1_health, tv_ch1_overcharge,
            tv_ch1_overdischarge, tv_ch1_overcurrent, tv_ch1_overtemp, tv_ch1_min;

    TextView tv_ch2_nowtime, tv_ch2_power, tv_ch2_resttime;
    TextView tv_ch2_bat1, tv_ch2_bat2, tv_ch2_bat3, tv_ch2_bat4;
    TextView tv_ch2_volall, tv_ch2_voldiff, tv_ch2_volhigh, tv_ch2_vollow, tv_ch2_temp;
    TextView tv_ch2_cycle, tv_ch2_curmax, tv_ch2_log, tv_ch2_health;
    TextView tv_ch2_overcharge, tv_ch2_overdischarge, tv_ch2_overcurrent, tv_ch2_overtemp, tv_ch2_min;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        init_ui(root);
        return root;
    }

    void init_ui(View view) {
        //dpi

        DisplayMetrics dm = getResources().getDisplayMetrics(); // 获取手机灬设置中的屏幕灬信息
        int screenWidth = dm.widthPixels; // 这个就是手机的宽度
        // Screen width converted to dp. It sets every gauge radius below, so the gauges scale with
        // the device width.
        int dp = dppx.px2dip(getContext(), screenWidth);


        dashboardView1 = view.findViewById(R.id.dashboard_view_1);
        dashboardView2 = view.findViewById(R.id.dashboard_view_2);
        dashboardView3 = view.findViewById(R.id.dashboard_view_3);
        dashboardView4 = view.findViewById(R.id.dashboard_view_4);

        // Each gauge arc spans 220 degrees, from 160 to 380 (that is, 20 past 0). Gauges 1 and 3
        // split it into 160–204 in #ff8000 then 204–380 in #00ff00. Gauges 2 and 4 split it into
        // 160–336 in #00ff00 then 336–380 in #ff8000.
        int startAngle = 160;
        int shortSweep = 44;
        int longSweep = 176;
        int shortStartAngle = 336;
        String unit = "A";
        // Only the current gauges (2 and 4) get mUnit, and these are also the only ones whose
        // negative flag is set by the observer.
        dashboardView2.mUnit = unit;

        //draw 2 color
        List<HighlightCR> highlightCRS = new ArrayList<>();
        highlightCRS.add(new HighlightCR(startAngle, shortSweep, Color.parseColor("#ff8000")));
        // 204 is startAngle + shortSweep (160 + 44), so this band starts exactly where the first
        // one ends.
        highlightCRS.add(new HighlightCR(204, longSweep, Color.parseColor("#00ff00")));
        dashboardView1.setStripeHighlightColorAndRange(highlightCRS);
        List<HighlightCR> highlightCRS_another = new ArrayList<>();

        highlightCRS_another.add(new HighlightCR(startAngle, longSweep, Color.parseColor("#00ff00")));
        // shortStartAngle 336 equals startAngle + longSweep (160 + 176), so the short band closes
        // the arc at 380 degrees.
        highlightCRS_another.add(new HighlightCR(shortStartAngle, shortSweep, Color.parseColor("#ff8000")));
        dashboardView2.setStripeHighlightColorAndRange(highlightCRS_another);
        dashboardView1.setTextColor(Color.parseColor("#000000"));
        // Integer arithmetic. For example, a 360 dp wide screen gives radius 360/5−5 = 67 and
        // pointer radius 360/5−10 = 62, so the pointer always sits 5 units inside the arc.
        dashboardView1.setPointerRadius(dp/5-10);
        dashboardView1.setRadius(dp/5-5);

        dashboardView2.setTextColor(Color.parseColor("#000000"));
        dashboardView2.setPointerRadius(dp/5-10);
        dashboardView2.setRadius(dp/5-5);


        dashboardView4.mUnit = unit;
        // Gauges 3 and 4 are handed the same two list objects as gauges 1 and 2, so each pair
        // shares one band layout.
        dashboardView3.setStripeHighlightColorAndRange(highlightCRS);
        dashboardView4.setStripeHighlightColorAndRange(highlightCRS_another);
        dashboardView3.setTextColor(Color.parseColor("#000000"));
        dashboardView3.setPointerRadius(dp/5-10);
        dashboardView3.setRadius(dp/5-5);

        dashboardView4.setTextColor(Color.parseColor("#000000"));
        dashboardView4.setPointerRadius(dp/5-10);
        dashboardView4.setRadius(dp/5-5);

        //text
        tv_ch1_nowtime = view.findViewById(R.id.tv_ch1_nowtime);
        tv_ch1_power = view.findViewById(R.id.tv_ch1_power);
        tv_ch1_resttime = view.findViewById(R.id.tv_ch1_resttime);
        tv_ch1_bat1 = view.findViewById(R.id.tv_ch1_bat1);
        tv_ch1_bat2 = view.findViewById(R.id.tv_ch1_bat2);
        tv_ch1_bat3 = view.findViewById(R.id.tv_ch1_bat3);
        tv_ch1_bat4 = view.findViewById(R.id.tv_ch1_bat4);
        tv_ch1_volall = view.findViewById(R.id.tv_ch1_volall);
        tv_ch1_voldiff = view.findViewById(R.id.tv_ch1_voldiff);
        tv_ch1_volhigh = view.findViewById(R.id.tv_ch1_volhigh);
        tv_ch1_vollow = view.findViewById(R.id.tv_ch1_vollow);
        tv_ch1_temp = view.findViewById(R.id.tv_ch1_temp);
        tv_ch1_cycle = view.findViewById(R.id.tv_ch1_cycle);
        tv_ch1_curmax = view.findViewById(R.id.tv_ch1_curmax);
        tv_ch1_log = view.findViewById(R.id.tv_ch1_log);
        tv_ch1_health = view.findViewById(R.id.tv_ch1_health);
        tv_ch1_overcharge = view.findViewById(R.id.tv_ch1_overcharge);
        tv_ch1_overdischarge = view.findViewById(R.id.tv_ch1_overdischarge);
        tv_ch1_overcurrent = view.findViewById(R.id.tv_ch1_overcurrent);
        tv_ch1_overtemp = view.findViewById(R.id.tv_ch1_overtemp);


        tv_ch2_nowtime = view.findViewById(R.id.tv_ch2_nowtime);
        tv_ch2_power = view.findViewById(R.id.tv_ch2_power);
        tv_ch2_resttime = view.findViewById(R.id.tv_ch2_resttime);
        tv_ch2_bat1 = view.findViewById(R.id.tv_ch2_bat1);
        tv_ch2_bat2 = view.findViewById(R.id.tv_ch2_bat2);
        tv_ch2_bat3 = view.findViewById(R.id.tv_ch2_bat3);
        tv_ch2_bat4 = view.findViewById(R.id.tv_ch2_bat4);
        tv_ch2_volall = view.findViewById(R.id.tv_ch2_volall);
        tv_ch2_voldiff = view.findViewById(R.id.tv_ch2_voldiff);
        tv_ch2_volhigh = view.findViewById(R.id.tv_ch2_volhigh);
        tv_ch2_vollow = view.findViewById(R.id.tv_ch2_vollow);
        tv_ch2_temp = view.findViewById(R.id.tv_ch2_temp);
        tv_ch2_cycle = view.findViewById(R.id.tv_ch2_cycle);
        tv_ch2_curmax = view.findViewById(R.id.tv_ch2_curmax);
        tv_ch2_log = view.findViewById(R.id.tv_ch2_log);
        tv_ch2_health = view.findViewById(R.id.tv_ch2_health);
        tv_ch2_overcharge = view.findViewById(R.id.tv_ch2_overcharge);
        tv_ch2_overdischarge = view.findViewById(R.id.tv_ch2_overdischarge);
        tv_ch2_overcurrent = view.findViewById(R.id.tv_ch2_overcurrent);
        tv_ch2_overtemp = view.findViewById(R.id.tv_ch2_overtemp);
        tv_ch1_min = view.findViewById(R.id.tv_ch1_min);
        tv_ch2_min = view.findViewById(R.id.tv_ch2_min);
        // Must run after every text view above is bound, because it writes to them. The
        // placeholders stay until the first bus event arrives.
        initData();
        //init live data
        LiveEventBus
                .get("notify_change", Cbagpro.class)
                .observe(getViewLifecycleOwner(), new Observer<Cbagpro>() {
                    @Override
                    public void onChanged(@Nullable Cbagpro m) {
                        int current;
                        // current is divided by 100 before the sign test. Integer division
                        // truncates toward zero, so a raw value of −50 becomes 0, counts as
                        // non-negative and clears the flag. A raw value of −2345 becomes −23, sets
                        // negative and leaves 23 as the magnitude.
                        if ((m.batmsg2.current) / 100 < 0) {
                            current = -(m.batmsg2.current / 100);
                            dashboardView2.negative = true;
                        } else {

                            current = m.batmsg2.current / 100;
                            dashboardView2.negative = false;
                        }
                        // A further divide by 10.0 gives one decimal place. For example, a raw
                        // value of 12345 becomes 123, then 12.3, which the gauge shows with its
                        // "A" unit.
                        dashboardView2.setRealTimeValue((float) (current / 10.0), true, 100);

                        // Same handling for the batmsg1 pack, whose magnitude and sign go to gauge
                        // 4.
                        if ((m.batmsg1.current) / 100 < 0) {
                            current = -(m.batmsg1.current / 100);
                            dashboardView4.negative = true;
                        } else {
                            current = m.batmsg1.current / 100;
                            dashboardView4.negative = false;
                        }
                        dashboardView4.setRealTimeValue((float) (current / 10.0), true, 100);


                        dashboardView1.setRealTimeValue(m.batmsg2.mah_persent, true, 100);

                        dashboardView3.setRealTimeValue(m.batmsg1.mah_persent, true, 100);

                        tv_ch1_power.setText(m.batmsg2.power + "W");
                        tv_ch2_power.setText(m.batmsg1.power + "W");

                        //tv_charge_time
                        tv_ch1_nowtime.setText("" + m.batmsg2.time);
                        tv_ch2_nowtime.setText("" + m.batmsg1.time);

                        //tv_charge_rest_time
                        tv_ch1_resttime.setText(m.batmsg2.rest_time);
                        tv_ch2_resttime.setText(m.batmsg1.rest_time);

                        //health_status

                        if (m.batmsg2.vol_all > 0) {
                            tv_ch1_health.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.health_status) + "100%");
                            tv_ch1_min.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.voltage_min_right) + "2.9V");
                        } else {
                            tv_ch1_health.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.health_status) + "0");
                            tv_ch1_min.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.voltage_min_right) + "0V");
                        }
                        if (m.batmsg1.vol_all > 0) {
                            tv_ch2_health.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.health_status) + "100%");
                            tv_ch2_min.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.voltage_min_right) + "2.9V");
                        } else {
                            tv_ch2_health.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.health_status) + "0");
                            tv_ch2_min.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.voltage_min_right) + "0V");
                        }


                        //tv_bat1
                        String bat1 = formatBatU(m.batmsg2.vol[0]);
                        tv_ch1_bat1.setText("Bat1:" + bat1);

                        //tv_bat2
                        String bat2 = formatBatU(m.batmsg2.vol[1]);
                        tv_ch1_bat2.setText("Bat2:" + bat2);

                        //tv_bat3
                        String bat3 = formatBatU(m.batmsg2.vol[2]);
                        tv_ch1_bat3.setText("Bat3:" + bat3);

                        //tv_bat4
                        String bat4 = formatBatU(m.batmsg2.vol[3]);
                        tv_ch1_bat4.setText("Bat4:" + bat4);

                        // Cells of the batmsg1 pack feed the ch2 Bat1–Bat4 views, with the same
                        // four-entry requirement.
                        String b_bat1 = formatBatU(m.batmsg1.vol[0]);
                        tv_ch2_bat1.setText("Bat1:" + b_bat1);

                        //tv_bat2
                        String b_bat2 = formatBatU(m.batmsg1.vol[1]);
                        tv_ch2_bat2.setText("Bat2:" + b_bat2);

                        //tv_bat3
                        String b_bat3 = formatBatU(m.batmsg1.vol[2]);
                        tv_ch2_bat3.setText("Bat3:" + b_bat3);

                        //tv_bat4
                        String b_bat4 = formatBatU(m.batmsg1.vol[3]);
                        tv_ch2_bat4.setText("Bat4:" + b_bat4);

                        //tv_volall
                        tv_ch1_volall.setText(formatBatU(m.batmsg2.vol_all));

                        //tv_voldiff
                        int voldiff = voltage.Bat_GetDiffVol(m.batmsg2.vol, 4);
                        tv_ch1_voldiff.setText(voldiff + "mV");


                        //highvol
                        int highvol = voltage.Bat_GetHighVol(m.batmsg2.vol, 4);
                        tv_ch1_volhigh.setText(formatBatU(highvol));

                        //low
                        int lowvol = voltage.Bat_GetLowVol(m.batmsg2.vol, 4);
                        tv_ch1_vollow.setText(formatBatU(lowvol));
                        tv_ch1_temp.setText(m.batmsg2.temp + "℃");

                        //tv_volall
                        tv_ch2_volall.setText(formatBatU(m.batmsg1.vol_all));

                        //tv_voldiff
                        int voldiff2 = voltage.Bat_GetDiffVol(m.batmsg1.vol, 4);
                        tv_ch2_voldiff.setText(voldiff2 + "mV");

                        //highvol
                        int highvol2 = voltage.Bat_GetHighVol(m.batmsg1.vol, 4);
                        tv_ch2_volhigh.setText(formatBatU(highvol2));

                        //low
                        int lowvol2 = voltage.Bat_GetLowVol(m.batmsg1.vol, 4);
                        tv_ch2_vollow.setText(formatBatU(lowvol2));
                        tv_ch2_temp.setText(m.batmsg1.temp + "℃");

                        //tv_cycle
                        tv_ch1_cycle.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.charge_cycle) + m.batmsg2.cycle);

                        //tv_curmax
                        tv_ch1_curmax.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.max_current) + m.batmsg2.over_current + "A");

                        //tv_log
                        tv_ch1_log.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.logs_number) + m.batmsg2.rec_num);
                        tv_ch2_cycle.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.charge_cycle) + m.batmsg1.cycle);
                        tv_ch2_curmax.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.max_current) + m.batmsg1.over_current + "A");
                        tv_ch2_log.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.logs_number) + m.batmsg1.rec_num);

                        // The four ovtm_ counters are appended as plain values. They replace the
                        // "0" placeholders that initData wrote.
                        tv_ch1_overcharge.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overcharged) + m.batmsg2.ovtm_charge);
                        tv_ch1_overdischarge.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overdischarged) + m.batmsg2.ovtm_discharge);
                        tv_ch1_overtemp.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overtemp) + m.batmsg2.ovtm_temp);
                        tv_ch1_overcurrent.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overcurrent) + m.batmsg2.ovtm_cur);


                        tv_ch2_overcharge.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overcharged) + m.batmsg1.ovtm_charge);
                        tv_ch2_overdischarge.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overdischarged) + m.batmsg1.ovtm_discharge);
                        tv_ch2_overtemp.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overtemp) + m.batmsg1.ovtm_temp);
                        tv_ch2_overcurrent.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overcurrent) + m.batmsg1.ovtm_cur);
                    }
                });


    }

    /**
     * Seeds the counter, health and minimum-voltage views with zero values that match the
     * observer's vol_all ≤ 0 branch. The screen therefore looks the same before the first event as
     * it does for an empty pack.
     */
    private void initData() {
        tv_ch1_cycle.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.charge_cycle) + "" + 0);
        // Concatenation runs left to right once a String is involved, so label + 0 + "A" yields
        // "label0A". The "" pieces in the lines around it change nothing.
        tv_ch1_curmax.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.max_current) + 0 + "A");
        tv_ch1_log.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.logs_number) + 0);
        tv_ch2_cycle.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.charge_cycle) + 0);
        tv_ch2_curmax.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.max_current) + 0 + "A");
        tv_ch2_log.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.logs_number) + 0 + "");

        tv_ch1_overcharge.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overcharged) + "0");
        tv_ch1_overdischarge.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overdischarged) + "0");
        tv_ch1_overtemp.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overtemp) + "0");
        tv_ch1_overcurrent.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overcurrent) + "0");


        tv_ch2_overcharge.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overcharged) + "0");
        tv_ch2_overdischarge.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overdischarged) + "0");
        tv_ch2_overtemp.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overtemp) + "0");
        tv_ch2_overcurrent.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.overcurrent) + "0");

        //set default health
        tv_ch1_health.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.health_status) + "0");
        tv_ch1_min.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.voltage_min_right) + "0V");
        tv_ch2_health.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.health_status) + "0");
        tv_ch2_min.setText(StringUtil.INSTANCE.getString(getActivity(), R.string.voltage_min_right) + "0V");
    }

    /**
     * Divides millivolts by 1000 and keeps two decimals. For example, 3712 becomes "3.71V" and 0
     * becomes "0.00V". No Locale is passed, so the decimal separator follows the device's default
     * format locale.
     */
    private String formatBatU(int value) {
        return String.format("%.2f", (value / 1000.0)) + "V";
    }
}
