/*
 * Draws a circular status indicator behind a vertical LinearLayout's children: a surface-coloured
 * disc with an accent outline when connected or a border-coloured outline otherwise, a soft accent
 * glow when connected, and a 100-degree accent arc while pending. onSizeChanged builds the glow
 * shader for the current size, and dispatchDraw paints the glow, disc and outline, then the
 * children, then the arc. The arc keeps moving by asking for another frame after each draw.
 */
package com.ixdaza.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.widget.LinearLayout;

final class ConnectionRingLayout extends LinearLayout {
    private final int accent;
    private final int surface;
    private final int border;
    private final boolean connected;
    private final boolean pending;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float inset;
    private RadialGradient glow;

    ConnectionRingLayout(Context context, boolean pending, boolean connected,
                         int accent, int surface, int border) {
        super(context);
        this.pending = pending;
        this.connected = connected;
        this.accent = accent;
        this.surface = surface;
        this.border = border;
        float density = getResources().getDisplayMetrics().density;
        // An inset of 19 dp separates the ring from the view edge; the ring radius, glow stops and
        // arc bounds all use it.
        inset = 19f * density;
        setOrientation(VERTICAL);
        paint.setColor(accent);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float radius = Math.min(width, height) / 2f;
        // A zero-sized view leaves glow null, and dispatchDraw then skips the glow.
        if (radius <= 0f) return;
        // Transparent at the centre and the edge, a faint accent where the ring lies.
        glow = new RadialGradient(width / 2f, height / 2f, radius,
                new int[]{accent & 0x00FFFFFF, (accent & 0x00FFFFFF) | 0x26000000, accent & 0x00FFFFFF},
                new float[]{0f, Math.max(0.1f, (radius - inset) / radius), 1f},
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Clamped at zero so a view smaller than twice the inset draws nothing rather than using a
        // negative radius.
        float ringRadius = Math.max(0f, Math.min(centerX, centerY) - inset);
        paint.setStyle(Paint.Style.FILL);
        if (connected && glow != null) {
            paint.setShader(glow);
            canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), paint);
            paint.setShader(null);
        }
        // The shader is cleared first so the solid colour applies; paint is shared, so style and
        // colour are reset before each shape.
        paint.setColor(surface);
        canvas.drawCircle(centerX, centerY, ringRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(connected ? accent : border);
        canvas.drawCircle(centerX, centerY, ringRadius, paint);
        // Children are drawn after the disc and outline so they sit on top of them, and before the
        // arc so the arc stays visible.
        super.dispatchDraw(canvas);
        if (pending) {
            paint.setColor(accent);
            boolean animate = ValueAnimator.areAnimatorsEnabled();
            // 0.3 degrees per millisecond makes one turn every 1200 ms; -90 starts the arc at the
            // top, and it stays there when system animations are off.
            float start = animate ? ((SystemClock.uptimeMillis() % 1_200L) * 0.3f) - 90f : -90f;
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset,
                    start, 100f, false, paint);
            // A new frame is requested only while the view is attached and shown, so the redraw
            // loop stops by itself when hidden or detached.
            if (animate && isAttachedToWindow() && isShown()) postInvalidateOnAnimation();
        }
    }
}
