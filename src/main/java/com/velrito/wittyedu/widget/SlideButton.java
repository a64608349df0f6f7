/*
 * Draws an on/off switch as a rounded track with a white knob at the left when off and at the
 * right when on. performClick runs the normal click handling, then, if enabled, flips checked and
 * calls the listener with the new value; setChecked alone only redraws. The constructor makes the
 * view clickable, so View's own touch handling turns a tap into performClick.
 */
package com.velrito.wittyedu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velrito.wittyedu.R;

/**
 * Toggle switch. A tap flips it and tells the listener; setChecked only changes what is shown and
 * tells nobody. A touch listener that consumes the touch keeps it from flipping by itself.
 */
public class SlideButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SlideButton view, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int onColor;
    private final int offColor = Color.parseColor("#DCDFE6");
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onColor = ContextCompat.getColor(context, R.color.colorTheme);
        // Without this, View's touch handling would not call performClick on a tap.
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Returns early on no change so redundant calls skip a redraw.
        if (this.checked == checked) return;
        this.checked = checked;
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any OnClickListener first, so such a listener still sees the old
        // checked value.
        boolean handled = super.performClick();
        // A disabled switch keeps its state and tells the listener nothing.
        if (!isEnabled()) return handled;
        setChecked(!checked);
        if (listener != null) listener.onCheckedChanged(this, checked);
        // Reports the click as handled even when no OnClickListener is set.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Default size is 44x24 dp plus padding on each axis.
        int width = resolveSize((int) (44 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (24 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float h = bottom - top;
        // When padding leaves no room, nothing is drawn.
        if (right - left <= 0 || h <= 0) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checked ? onColor : offColor);
        // Half alpha marks a disabled track; setColor also sets alpha, so this has to come after
        // it.
        paint.setAlpha(isEnabled() ? 255 : 128);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);

        // The knob inset is 10% of the track height: at 24 dp the inset is 2.4 dp and the knob
        // radius 9.6 dp.
        float inset = h * 0.1f;
        float radius = h / 2 - inset;
        // The knob centre sits inset plus radius from the right edge when checked and from the
        // left edge otherwise, so the knob touches neither end.
        float cx = checked ? right - inset - radius : left + inset + radius;
        paint.setColor(Color.WHITE);
        // Restores full alpha after a disabled track so the knob stays opaque.
        paint.setAlpha(255);
        canvas.drawCircle(cx, top + h / 2, radius, paint);
    }
}
