package com.miraro.chatbot.PhotoView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private ScaleGestureDetector scaleDetector;
    private boolean pinching;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Switches on pinch-to-zoom, from the picture's own size up to five times it.
    public void enableZoom() {
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(PhotoView.this.getScaleX() * detector.getScaleFactor(), 5f));
                PhotoView.this.setScaleX(scale);
                PhotoView.this.setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.scaleDetector != null) {
            this.scaleDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) this.pinching = false;
            if (event.getPointerCount() > 1) this.pinching = true;
            // a pinch ends without a tap
            if (this.pinching && event.getActionMasked() == MotionEvent.ACTION_UP) event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(event);
    }
}
