package com.soldera.www.blecharger.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A dial gauge for values from 0 to MAX_VALUE. The dial starts at START_ANGLE and sweeps
 * SWEEP_ANGLE degrees clockwise, with the coloured arcs of setStripeHighlightColorAndRange over it,
 * a pointer at the value and the value as text: a minus sign first when negative is set, the unit
 * mUnit after it. The text is also the view's content description.
 */
public class DashboardView extends View {
    private static final float START_ANGLE = 160;
    private static final float SWEEP_ANGLE = 220;
    private static final float MAX_VALUE = 100;

    /** The unit shown after the value, such as "A". */
    public String mUnit = "";
    /** True when the reading is below zero; setRealTimeValue takes its magnitude. */
    public boolean negative;

    private List<HighlightCR> mHighlights = new ArrayList<>();
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mRadius;
    private int mPointerRadius;
    private float mValue;
    private String mText;
    private ValueAnimator mAnimator;

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = dppx.dip2px(context, 60);
        mPointerRadius = dppx.dip2px(context, 55);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(dppx.dip2px(context, 6));
        mTextPaint.setStrokeWidth(dppx.dip2px(context, 3));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        setRealTimeValue(0, false, 0);
    }

    public void setStripeHighlightColorAndRange(List<HighlightCR> highlights) {
        mHighlights = highlights;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setPointerRadius(int dp) {
        mPointerRadius = dppx.dip2px(getContext(), dp);
        invalidate();
    }

    public void setRadius(int dp) {
        mRadius = dppx.dip2px(getContext(), dp);
        requestLayout();
    }

    /**
     * Shows value as text and moves the pointer to it, over ms milliseconds when animate is set.
     */
    public void setRealTimeValue(float value, boolean animate, long ms) {
        mText = (negative ? "-" : "") + new DecimalFormat("0.#").format(value)
                + (mUnit == null ? "" : mUnit);
        setContentDescription(mText);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float target = Math.max(0, Math.min(value, MAX_VALUE));
        if (animate) {
            mAnimator = ValueAnimator.ofFloat(mValue, target).setDuration(ms);
            mAnimator.addUpdateListener(animation -> {
                mValue = (float) animation.getAnimatedValue();
                invalidate();
            });
            mAnimator.start();
        } else {
            mValue = target;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = 2 * mRadius + (int) mArcPaint.getStrokeWidth();
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mOval.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
        mArcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, START_ANGLE, SWEEP_ANGLE, false, mArcPaint);
        for (HighlightCR highlight : mHighlights) {
            mArcPaint.setColor(highlight.color);
            canvas.drawArc(mOval, highlight.startAngle, highlight.sweepAngle, false, mArcPaint);
        }
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * mValue / MAX_VALUE);
        canvas.drawLine(cx, cy, cx + (float) (mPointerRadius * Math.cos(angle)),
                cy + (float) (mPointerRadius * Math.sin(angle)), mTextPaint);
        canvas.drawCircle(cx, cy, mArcPaint.getStrokeWidth(), mTextPaint);
        canvas.drawText(mText, cx, cy + mRadius / 2f, mTextPaint);
    }
}
