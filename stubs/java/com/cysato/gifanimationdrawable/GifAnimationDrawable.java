/*
 * Stand-in for the bundled GIF animation library (com.cysato.gifanimationdrawable), which no
 * registry serves. Plain: the GIF file's decoded image as the one frame of an AnimationDrawable,
 * with the size setters the app calls.
 */
package com.cysato.gifanimationdrawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

public class GifAnimationDrawable extends AnimationDrawable {
    private static final int FRAME_DURATION = 100;

    private int mMinimumWidth;
    private int mMinimumHeight;
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;

    public GifAnimationDrawable() throws IOException {
    }

    public GifAnimationDrawable(File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file);
        }
        // This stub adds one decoded image as a single 100 ms frame, so an animated GIF stays
        // still; the library decodes every frame with its own delay.
        addFrame(new BitmapDrawable(Resources.getSystem(), bitmap), FRAME_DURATION);
        mMinimumWidth = mIntrinsicWidth = bitmap.getWidth();
        mMinimumHeight = mIntrinsicHeight = bitmap.getHeight();
    }

    public void setMinimumWidth(int width) {
        mMinimumWidth = width;
    }

    public void setMinimumHeight(int height) {
        mMinimumHeight = height;
    }

    public void setIntrinsicWidth(int width) {
        mIntrinsicWidth = width;
    }

    public void setIntrinsicHeight(int height) {
        mIntrinsicHeight = height;
    }

    @Override
    public int getMinimumWidth() {
        return mMinimumWidth;
    }

    @Override
    public int getMinimumHeight() {
        return mMinimumHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }
}
