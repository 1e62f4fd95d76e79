// Stand-in for the speechrecognitionview library's RecognitionProgressView: a row of rounded
// bars, one per colour, whose height follows the speech level (onRmsChanged). It listens to the
// SpeechRecognizer itself and passes every callback on to the listener given to it.
package com.github.zagum.speechrecognitionview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.view.View;

public class RecognitionProgressView extends View {

    // Relative height of each bar at full level, so the bars do not all move alike.
    private static final float[] SHAPE = {0.6f, 0.9f, 1f, 0.75f, 0.55f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final float density;
    private int[] colors = {Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY};
    private RecognitionListener listener;
    private boolean playing;
    private float level;       // level drawn now, 0 to 1
    private float targetLevel; // level the bars move towards

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            level += (targetLevel - level) * 0.35f;
            if (Math.abs(targetLevel - level) < 0.01f) {
                level = targetLevel;
            } else {
                postOnAnimation(this);
            }
            invalidate();
        }
    };

    public RecognitionProgressView(Context context) {
        this(context, null);
    }

    public RecognitionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Makes this view the recognizer's listener; callbacks go on to setRecognitionListener's. */
    public void setSpeechRecognizer(SpeechRecognizer recognizer) {
        recognizer.setRecognitionListener(new Forwarder());
    }

    public void setRecognitionListener(RecognitionListener listener) {
        this.listener = listener;
    }

    /** One bar per colour. */
    public void setColors(int[] colors) {
        this.colors = colors.clone();
        invalidate();
    }

    /** Lets the bars follow the speech level. */
    public void play() {
        // Only a flag is set here, so the bars stay flat until the first onRmsChanged; the
        // library's view starts an idle bouncing animation when play is called.
        playing = true;
        invalidate();
    }

    /** Puts the bars back at rest. */
    public void stop() {
        playing = false;
        moveTo(0f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(step);
        level = targetLevel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (colors.length * 12 * density) + getPaddingLeft() + getPaddingRight();
        int height = (int) (48 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = colors.length;
        if (n == 0) {
            return;
        }
        float barWidth = 6 * density;
        float gap = 6 * density;
        float total = n * barWidth + (n - 1) * gap;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float maxHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < n; i++) {
            float height = barWidth + (maxHeight - barWidth) * level * SHAPE[i % SHAPE.length];
            bar.set(left, centerY - height / 2, left + barWidth, centerY + height / 2);
            paint.setColor(colors[i]);
            canvas.drawRoundRect(bar, barWidth / 2, barWidth / 2, paint);
            left += barWidth + gap;
        }
    }

    private void moveTo(float newLevel) {
        targetLevel = newLevel;
        removeCallbacks(step);
        postOnAnimation(step);
    }

    /** Receives the recognizer's callbacks, updates the bars and hands each one on. */
    private class Forwarder implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {
            if (listener != null) listener.onReadyForSpeech(params);
        }

        @Override
        public void onBeginningOfSpeech() {
            if (listener != null) listener.onBeginningOfSpeech();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (playing) {
                // Speech levels run roughly from -2 dB (silence) to 10 dB (loud).
                moveTo(Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)));
            }
            if (listener != null) listener.onRmsChanged(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            if (listener != null) listener.onBufferReceived(buffer);
        }

        @Override
        public void onEndOfSpeech() {
            // The bars only sink back to rest here; the library's view changes to a rotating
            // animation after the end of speech.
            moveTo(0f);
            if (listener != null) listener.onEndOfSpeech();
        }

        @Override
        public void onError(int error) {
            moveTo(0f);
            if (listener != null) listener.onError(error);
        }

        @Override
        public void onResults(Bundle results) {
            moveTo(0f);
            if (listener != null) listener.onResults(results);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (listener != null) listener.onPartialResults(partialResults);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            if (listener != null) listener.onEvent(eventType, params);
        }

        @Override
        public void onSegmentResults(Bundle segmentResults) {
            if (listener != null) listener.onSegmentResults(segmentResults);
        }

        @Override
        public void onEndOfSegmentedSession() {
            if (listener != null) listener.onEndOfSegmentedSession();
        }

        @Override
        public void onLanguageDetection(Bundle results) {
            if (listener != null) listener.onLanguageDetection(results);
        }
    }
}
