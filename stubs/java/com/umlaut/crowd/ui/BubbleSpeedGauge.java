/*
 * Replaces the measurement SDK's speed gauge with a plain view: a ring for the overall progress,
 * an arc for the current speed, and the phase, the download, upload and ping values and the
 * connection label as text.
 */
package com.umlaut.crowd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class BubbleSpeedGauge extends View {

    public enum Mode {
        Connecting, Ping, Download, ConnectingUpload, Upload, Finished, Abort
    }

    public enum ConnectionType {
        Bluetooth, Ethernet, Mobile, Unknown, Wifi
    }

    /** The speed at the end of the arc, in bit/s; the arc grows with the logarithm of the speed. */
    private static final double FULL_SCALE_SPEED = 1e9;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSpeedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();

    /** Null until the first setPhase, so no phase word is shown before a test. */
    private Mode mMode;
    private ConnectionType mConnectionType = ConnectionType.Unknown;
    private String mConnectionLabel;
    private int mDownload;
    private int mUpload;
    private int mPing;
    private int mSpeed;
    private long mProgressStart;
    private long mProgressEnd;

    public BubbleSpeedGauge(Context context) {
        this(context, null);
    }

    public BubbleSpeedGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(12 * density);
        mRingPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        mProgressPaint.set(mRingPaint);
        mProgressPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        mSpeedPaint.set(mRingPaint);
        mSpeedPaint.setStrokeWidth(24 * density);
        mSpeedPaint.setColor(Color.rgb(0xC6, 0x28, 0x28));
        mLabelPaint.setColor(Color.DKGRAY);
        mLabelPaint.setTextSize(14 * density);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(Color.BLACK);
        mValuePaint.setTextSize(20 * density);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTypefaceLabels(Typeface typeface) {
        mLabelPaint.setTypeface(typeface);
        invalidate();
    }

    public void setTypefaceScale(Typeface typeface) {
        mValuePaint.setTypeface(typeface);
        invalidate();
    }

    /** The label names the network, e.g. the SSID or the radio technology; null for none. */
    public void setConnectionType(ConnectionType type, String label) {
        mConnectionType = type;
        mConnectionLabel = label;
        invalidate();
    }

    /** Download and upload in kbit/s, ping in ms. */
    public void setValues(int download, int upload, int ping) {
        mDownload = download;
        mUpload = upload;
        mPing = ping;
        invalidate();
    }

    /** Shows the phase; the current speed starts again from zero. */
    public void setPhase(Mode mode, int durationMs) {
        mMode = mode;
        mSpeed = 0;
        invalidate();
    }

    /** The current speed in bit/s. */
    public void addSpeed(int speed) {
        mSpeed = speed;
        invalidate();
    }

    /** The progress ring fills over the given time. */
    public void startOverallProgressAnimation(int durationMs) {
        mProgressStart = SystemClock.uptimeMillis();
        mProgressEnd = mProgressStart + durationMs;
        invalidate();
    }

    /** The progress ring is now to be full in the given time. */
    public void updateOverallProgressAnimation(int durationMs) {
        mProgressEnd = SystemClock.uptimeMillis() + durationMs;
        invalidate();
    }

    public Mode getPhase() {
        return mMode;
    }

    public int getDownload() {
        return mDownload;
    }

    public int getUpload() {
        return mUpload;
    }

    public int getPing() {
        return mPing;
    }

    public String getConnectionText() {
        return mConnectionLabel == null ? mConnectionType.name() : mConnectionType.name() + " " + mConnectionLabel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float inset = mSpeedPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        mArc.set(cx - size / 2 + inset, inset, cx + size / 2 - inset, size - inset);

        canvas.drawArc(mArc, 135, 270, false, mRingPaint);
        float progress = 0;
        if (mProgressEnd > mProgressStart) {
            long now = SystemClock.uptimeMillis();
            progress = mMode == Mode.Finished ? 1 : Math.min(1f, (now - mProgressStart) / (float) (mProgressEnd - mProgressStart));
            if (progress < 1 && mMode != Mode.Abort) {
                postInvalidateOnAnimation();
            }
        }
        if (mMode != Mode.Abort) {
            canvas.drawArc(mArc, 135, 270 * progress, false, mProgressPaint);
        }
        if (mSpeed > 0) {
            double share = Math.log10(Math.max(1, mSpeed)) / Math.log10(FULL_SCALE_SPEED);
            canvas.drawArc(mArc, 135, (float) (270 * Math.min(1, share)), false, mSpeedPaint);
        }

        float line = mValuePaint.getTextSize() * 1.4f;
        float y = mArc.centerY() - 2 * line;
        if (mMode != null) {
            canvas.drawText(mMode.name(), cx, y, mValuePaint);
        }
        canvas.drawText("Ping " + mPing + " ms", cx, y + line, mLabelPaint);
        canvas.drawText("Download " + mDownload + " kbit/s", cx, y + 2 * line, mLabelPaint);
        canvas.drawText("Upload " + mUpload + " kbit/s", cx, y + 3 * line, mLabelPaint);
        canvas.drawText(getConnectionText(), cx, y + 4 * line, mLabelPaint);
    }
}
