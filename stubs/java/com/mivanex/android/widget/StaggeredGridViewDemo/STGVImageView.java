/*
 * Stand-in for the image view of the bundled staggered-grid library (com.mivanex.android.widget),
 * which no registry serves: an ImageView that takes its column's width and the height that keeps
 * the mWidth:mHeight ratio the app sets before the image.
 */
package com.mivanex.android.widget.StaggeredGridViewDemo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class STGVImageView extends ImageView {
    public int mWidth;
    public int mHeight;

    public STGVImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mWidth > 0 && mHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, width * mHeight / mWidth);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
