/*
 * Shows one bitmap in a view that the user can pan, zoom and turn in 90-degree steps. The source
 * bitmap is kept as given. A separate display bitmap is rebuilt from it through a matrix of the
 * accumulated rotation followed by the current scale whenever zoom or rotation changes. The first
 * draw computes the fit scale from the measured view size, so setImageBitmap only stores the
 * source and asks for a redraw. One-finger drags feed move, which clamps the offsets and redraws,
 * while two-finger spreads call enlarge or narrow for one 0.1 step per move event.
 */
package com.jalvilio.views.scanpicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * 
 * 这种方式继承于view，view可以使用方法onDraw(Canvas canvas)来绘制自己内容
 */
public class ComplexImageView extends View
{
    /**
     * Source bitmap as handed in; it is never scaled or recycled here, and every display bitmap is
     * derived from it.
     */
    private Bitmap mOriginBitmap = null;
    /**
     * Rotated and scaled copy that is drawn; it is recycled on replacement unless it is the same
     * object as the source, which Bitmap.createBitmap can return for an identity transform.
     */
    private Bitmap mDisplayBitmap = null;
    private Matrix mMatrix = new Matrix();
    private Matrix mMatrix2 = new Matrix();
    /**
     * -1 marks "not yet fitted": isDisplayBitmapInitialized tests mScale > 0, so onDraw fits the
     * image on its first draw.
     */
    private float mScale = -1.0f;
    /**
     * Scale at which the whole image fits the view, capped at 1; narrow stops stepping down once
     * mScale is no longer above it.
     */
    private float mFitScale = -1.0f;

    /**
     * Top-left of the display bitmap in view pixels; move keeps each offset within [viewSize -
     * bitmapSize, 0].
     */
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    private static final int MODE_DRAG = 1; // 拖动
    private static final int MODE_ZOOM = 2; // 缩放

    private int mTouchMode; // 0: none; 1:drag ; 2:zoom
    private float mLastTouchX, mLastTouchY;
    private double oldDist, newDist;
    /**
     * Total degrees turned so far (90, 180, 270, 360, ...); updateDisplayBitmap rebuilds its
     * matrix from this value.
     */
    private int rotated;

    public ComplexImageView(Context context)
    {
        super(context);
    }

    public ComplexImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ComplexImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setImageBitmap(Bitmap image)
    {
        mOriginBitmap = image;
        invalidate();
    }

    public void move(int offsetX, int offsetY)
    {
        if (mDisplayBitmap != null)
        {
            mOffsetX += offsetX;
            mOffsetY += offsetY;

            if (mOffsetX + mDisplayBitmap.getWidth() < getMeasuredWidth())
            {
                mOffsetX = getMeasuredWidth() - mDisplayBitmap.getWidth();
            }
            // Checked after the lower bound, so a bitmap narrower than the view ends at 0, which
            // onDraw reads as centered; e.g. view 1080, bitmap 800: 280, then 0, drawn at 140.
            if (mOffsetX > 0)
            {
                mOffsetX = 0;
            }

            if (mOffsetY + mDisplayBitmap.getHeight() < getMeasuredHeight())
            {
                mOffsetY = getMeasuredHeight() - mDisplayBitmap.getHeight();
            }
            if (mOffsetY > 0)
            {
                mOffsetY = 0;
            }

            invalidate();
        }
    }

    public void enlarge()
    {
        // Growth stops once either side exceeds 2048 px or the scale passes 2.0, which bounds the
        // copy createBitmap must allocate.
        if (mDisplayBitmap != null
                && !(mDisplayBitmap.getWidth() > 2048
                        || mDisplayBitmap.getHeight() > 2048 || mScale > 2.0F))

        {
            mScale += 0.1;
            updateDisplayBitmap();
            // move(0, 0) only re-clamps the offsets for the new bitmap size and redraws.
            move(0, 0);
        }
    }

    public void narrow()
    {
        if (mDisplayBitmap != null)
        {
            // The scale steps down only while above the fit scale, but the rebuild below runs
            // either way.
            if (mScale > mFitScale)
            {
                mScale -= 0.1;
            }
            updateDisplayBitmap();
            move(0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        switch (e.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
            mLastTouchX = e.getX();
            mLastTouchY = e.getY();
            mTouchMode = MODE_DRAG;
            break;

        // A second finger switches to zoom only if the fingers are more than 10 px apart; oldDist
        // stays the reference for the rest of the gesture.
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(e);
            if (oldDist > 10.0f)
            {
                mTouchMode = MODE_ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mTouchMode == MODE_DRAG)
            {
                // Moves under 5 px on both axes are ignored without updating the last point, so
                // slow drags add up until they pass the threshold.
                if (Math.abs(e.getX() - mLastTouchX) < 5.0f
                        && Math.abs(e.getY() - mLastTouchY) < 5.0f)
                {
                    break;
                }

                move((int) (e.getX() - mLastTouchX),
                        (int) (e.getY() - mLastTouchY));
                mLastTouchX = e.getX();
                mLastTouchY = e.getY();
            } else
            {
                // Compared with the spacing at the second touch-down, not the previous move, so
                // every move event while wider gives another enlarge step and every one while
                // closer gives a narrow step.
                float newDist = spacing(e);
                if (newDist > 10.0f)
                {
                    double scale = newDist / oldDist;
                    if (scale > 1)
                    {
                        enlarge();
                    } else
                    {
                        narrow();
                    }
                }
            }
            break;
        }

        // Returns true for every event without calling View's own onTouchEvent, so the whole
        // gesture stays here.
        return true;
    }

    /**
     * 计算两个触点间的距离，捕获多点触控时可能抛出的IllegalArgumentException
     */
    private float spacing(MotionEvent event)
    {
        // If reading the second pointer fails, x and y stay 0 and spacing returns 0, which fails
        // both 10 px checks.
        float x = 0;
        float y = 0;
        try
        {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        } catch (IllegalArgumentException exception)
        {
            Log.i("ecception", "捕获到了Exception，这个是4.0的bug，这样可以保证程序正常运行");
        }

        return FloatMath.sqrt(x * x + y * y);
    }

    public void rotateDisplayBitmap()
    {
        // rotated is kept so updateDisplayBitmap, which rebuilds the matrix, keeps the turn.
        // Without a picture (still loading, or it failed) there is nothing to turn.
        if (mOriginBitmap == null)
        {
            return;
        }
        // Appending 90 degrees to the current rotate-then-scale matrix matches a rebuild with
        // rotated + 90, since the scale is uniform.
        mMatrix.postRotate(90);
        rotated += 90;

        if (mDisplayBitmap != null && !mDisplayBitmap.isRecycled()
                && !mDisplayBitmap.equals(mOriginBitmap))
        {
            mDisplayBitmap.recycle();
        }

        mDisplayBitmap = Bitmap.createBitmap(mOriginBitmap, 0, 0,
                mOriginBitmap.getWidth(), mOriginBitmap.getHeight(), mMatrix,
                false);
        // Width and height swap after a turn, so the offsets are re-clamped; move also triggers
        // the redraw.
        move(0, 0);
    }

    private void updateDisplayBitmap()
    {
        // Rotation first, then uniform scale; createBitmap sizes the result to the transformed
        // bounds, e.g. 4000x3000 at 0.27 gives 1080x810, or 810x1080 after one turn.
        mMatrix.reset();
        mMatrix.setRotate(rotated);
        mMatrix.postScale(mScale, mScale);

        if (mDisplayBitmap != null && !mDisplayBitmap.isRecycled()
                && !mDisplayBitmap.equals(mOriginBitmap))
        {
            mDisplayBitmap.recycle();
        }

        // mOriginBitmap must be non-null here; enlarge and narrow ensure it by requiring a display
        // bitmap, and initializeDisplayBitmap checks it itself.
        mDisplayBitmap = Bitmap.createBitmap(mOriginBitmap, 0, 0,
                mOriginBitmap.getWidth(), mOriginBitmap.getHeight(), mMatrix,
                false);
    }

    private boolean isDisplayBitmapInitialized()
    {
        return mScale > 0.0f;
    }

    /**
     * Needs the measured view size, which is why it runs from onDraw rather than from
     * setImageBitmap.
     */
    private void initializeDisplayBitmap()
    {
        if (mOriginBitmap != null)
        {
            int imageWidth = mOriginBitmap.getWidth();
            int imageHeight = mOriginBitmap.getHeight();
            int viewWidth = getMeasuredWidth();
            int viewHeight = getMeasuredHeight();

            // Takes the smaller ratio so both sides fit, capped at 1 so small images are not blown
            // up; e.g. 4000x3000 in 1080x1920 gives min(0.27, 0.5625, 1) = 0.27.
            mScale = mFitScale = Math.min(
                    Math.min((float) viewWidth / (float) imageWidth,
                            (float) viewHeight / (float) imageHeight), 1.0f);

            updateDisplayBitmap();
        }

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // mScale stays -1 while no source is set, so this is retried on each draw until a bitmap
        // arrives.
        if (!isDisplayBitmapInitialized())
        {
            initializeDisplayBitmap();
        }
        if (mDisplayBitmap != null && !mDisplayBitmap.isRecycled())
        {
            int offsetX = mOffsetX;
            int offsetY = mOffsetY;

            // A zero offset on an axis where the bitmap is smaller than the view becomes
            // centering; move keeps such offsets at 0.
            if (offsetX == 0 && mDisplayBitmap.getWidth() < getMeasuredWidth())
            {
                offsetX = (getMeasuredWidth() - mDisplayBitmap.getWidth()) / 2;
            }

            if (offsetY == 0
                    && mDisplayBitmap.getHeight() < getMeasuredHeight())
            {
                offsetY = (getMeasuredHeight() - mDisplayBitmap.getHeight()) / 2;
            }

            Paint paint = new Paint();
            canvas.drawBitmap(mDisplayBitmap, offsetX, offsetY, paint);
        }
    }
}
