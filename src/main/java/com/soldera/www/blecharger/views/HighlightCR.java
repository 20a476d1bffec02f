package com.soldera.www.blecharger.views;

/**
 * One coloured arc of a DashboardView's dial: it starts at startAngle (degrees, clockwise from
 * three o'clock) and sweeps sweepAngle degrees.
 */
public class HighlightCR {
    int startAngle;
    int sweepAngle;
    int color;

    public HighlightCR(int startAngle, int sweepAngle, int color) {
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.color = color;
    }
}
