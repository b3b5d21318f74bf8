// Stand-in for the pen SDK's stroke surface (com.input.PenNative.DrawInputViewBase).
package com.input.PenNative;

/*
 * Touch rules of this stand-in:
 * - A touch that leaves no stroke (a tap) is offered to a(MotionEvent) with its down and its up
 *   event; when that accepts the down event the touch is the host's.
 * - A single straight stroke drawn right to left on an empty pad, at least three times as wide
 *   as high and a quarter of the pad wide, is the delete gesture: b(); when b() declines, it is
 *   kept as a stroke.
 * - Every other stroke is kept and drawn; the first one of a word calls a(float, float). G ms after
 *   the last stroke ends, the kept strokes are read by the recogniser (NativeFunctionsHolder),
 *   its letters are put in E and e() is called; the ink goes away. With the word accumulator (k)
 *   and a pane content (e) other than 3, the best word becomes the text before the cursor.
 * - With the preview on (i), the letters read last are shown on the pad (moved right by h() when
 *   the preview moves) between i() and j(), for d.e ms.
 * - f() false: the pad takes no touches; g() false: no ink is drawn; k(): the label drawn in the
 *   pad's corner. The hooks c() and a(String) are not called by this stand-in.
 */

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public abstract class DrawInputViewBase extends View {
    /** The text around the cursor of the field written into. */
    protected PrefixListManager b = new PrefixListManager();
    /** Pane content (3: letters are written in, not accumulated) and x-shift setting of the host. */
    protected short e, j;
    /** i preview on, k word accumulator, l dictionary function, m pen dictionary present,
     *  n pen down, o preview shown, p reading pending, q second finger down, r long press. */
    protected boolean i, k, l, m, n, o, p, q, r;
    /** Guards the kept strokes. */
    protected Object w = new Object();
    /** Ink colour and width. */
    protected int t = Color.BLUE, u = 12;
    /** F wait of the recogniser, G wait before reading (ms). */
    public int F = 1000;
    protected int G = 1000;
    /** How far the current touch has moved from where it went down. */
    protected float y;
    /** The kept strokes (points {x, y}). */
    protected Collection<List<float[]>> v = new ArrayList<>();
    protected final Handler H = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1112) {
                hidePreview();
            }
        }
    };
    /** z reading, A end of the preview. */
    protected Task z, A;
    /** The stroke being drawn. */
    protected List<float[]> s;
    protected final Preview d = new Preview();
    /** The letters read last. */
    protected String E;
    private MotionEvent down;
    private boolean previewShift;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawInputViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drops the strokes, the waits and the ink. */
    protected void a() {
        s();
        q();
        p();
    }

    /** A stroke starts: a new word when no strokes are kept. */
    protected boolean a(float fromX, float fromY) {
        if (!v.isEmpty()) {
            return false;
        }
        hidePreview();
        return true;
    }

    protected abstract void a(String path);

    protected abstract boolean a(MotionEvent event);

    protected abstract boolean b();

    protected abstract void c();

    protected abstract void d();

    protected abstract void e();

    public abstract boolean f();

    protected abstract boolean g();

    public abstract float h();

    protected abstract void i();

    protected abstract void j();

    protected abstract String k();

    /** Whether the delete gesture applies to a language of this script (LanguageParametersBase.d). */
    protected boolean d(char script) {
        return script == 'L';
    }

    /** Label of a supported language: its code in capitals. */
    protected String b(String iso) {
        return PenReaderSupportedLangsClass.isLanguageSupported(iso) ? iso.toUpperCase(Locale.ROOT) : "";
    }

    /** Text before the cursor (flags 1) or, with flags 0, more text at its end. */
    public void a(char[] text, short flags, short position) {
        b.setBefore(((flags & 1) != 0 ? "" : b.getBefore()) + text(text));
    }

    /** Text after the cursor. */
    public void a(char[] text) {
        b.setAfter(text(text));
    }

    /** A character typed before the cursor. */
    public void a(char c) {
        b.append(c);
    }

    public void a(int width) {
        u = width;
    }

    public void b(boolean usePreview) {
        i = usePreview;
    }

    public void c(boolean shift) {
        previewShift = shift;
    }

    /** A new language: nothing written so far counts. */
    public void x() {
        a();
    }

    /** The letters read last, null before. */
    public String y() {
        return E;
    }

    /** Reads the kept strokes now. */
    public void o() {
        if (z != null) {
            z.cancel();
        }
        read();
    }

    public void p() {
        hidePreview();
        invalidate();
    }

    public void q() {
        if (z != null) {
            z.cancel();
        }
        if (A != null) {
            A.cancel();
        }
    }

    public void s() {
        synchronized (w) {
            v.clear();
        }
        s = null;
    }

    public View z() {
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!f()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (z != null) {
                    z.cancel();
                }
                n = true;
                q = false;
                y = 0;
                a(event.getX(), event.getY());
                down = MotionEvent.obtain(event);
                s = new ArrayList<>();
                s.add(new float[]{event.getX(), event.getY()});
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                q = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (s != null) {
                    s.add(new float[]{event.getX(), event.getY()});
                    y = Math.max(y, (float) Math.hypot(event.getX() - down.getX(), event.getY() - down.getY()));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                n = false;
                if (s == null) {
                    return false;
                }
                r = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
                if (a(down)) {
                    a(event);
                    return true;
                }
                endStroke(s);
                break;
            default:
                break;
        }
        return true;
    }

    private void endStroke(List<float[]> stroke) {
        s = null;
        float[] box = NativeFunctionsHolder.bounds(stroke);
        float width = box[2] - box[0];
        if (v.isEmpty() && stroke.get(0)[0] - stroke.get(stroke.size() - 1)[0] >= getWidth() / 4f
                && width >= 3 * (box[3] - box[1]) && b()) {
            invalidate();
            return;
        }
        synchronized (w) {
            v.add(stroke);
        }
        p = true;
        if (i && !o) {
            o = true;
            i();
        }
        z = new Task() {
            @Override
            public void run() {
                read();
            }
        }.start(G);
        invalidate();
    }

    private void read() {
        List<List<float[]>> strokes;
        synchronized (w) {
            strokes = new ArrayList<>(v);
            v.clear();
        }
        p = false;
        if (strokes.isEmpty()) {
            return;
        }
        E = NativeFunctionsHolder.recognize(strokes, b.getBefore(), b.getAfter(), l && m);
        if (k && e != 3) {
            b.setBefore(new String(NativeFunctionsHolder.crGetBestWord()));
        }
        invalidate();
        e();
        if (A != null) {
            A.cancel();
        }
        A = new Task() {
            @Override
            public void run() {
                hidePreview();
                invalidate();
            }
        }.start(d.e);
    }

    private void hidePreview() {
        if (o) {
            o = false;
            j();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(t);
        paint.setStrokeWidth(u);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if (g()) {
            synchronized (w) {
                for (List<float[]> stroke : v) {
                    draw(canvas, stroke);
                }
            }
            if (s != null) {
                draw(canvas, s);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(getResources().getDisplayMetrics().density * 16);
        if (i && o && E != null) {
            canvas.drawText(E, (previewShift ? h() : 0) + paint.getTextSize(), paint.getTextSize() * 2, paint);
        }
        String label = k();
        canvas.drawText(label, getWidth() - paint.measureText(label) - paint.getTextSize(), paint.getTextSize() * 2, paint);
    }

    private void draw(Canvas canvas, List<float[]> stroke) {
        for (int index = 1; index < stroke.size(); index++) {
            canvas.drawLine(stroke.get(index - 1)[0], stroke.get(index - 1)[1], stroke.get(index)[0], stroke.get(index)[1], paint);
        }
    }

    private static String text(char[] text) {
        int length = 0;
        while (length < text.length && text[length] != 0) {
            length++;
        }
        return new String(text, 0, length);
    }

    /** A wait on the pad's handler. */
    protected abstract class Task implements Runnable {
        Task start(long delayMs) {
            H.postDelayed(this, delayMs);
            return this;
        }

        public void cancel() {
            H.removeCallbacks(this);
        }
    }

    /** How long (ms) the preview stays. */
    public static final class Preview {
        public int e = 1000;
    }
}
