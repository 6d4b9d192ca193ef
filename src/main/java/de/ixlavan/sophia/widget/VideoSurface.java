package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A surface that keeps the aspect ratio of the video shown on it.
 */
public class VideoSurface extends SurfaceView {

    private int videoWidth;
    private int videoHeight;

    public VideoSurface(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {
            // Shrink one side so the surface fits the space with the video's proportions.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
