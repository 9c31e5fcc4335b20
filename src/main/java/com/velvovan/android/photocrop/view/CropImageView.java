package com.velvovan.android.photocrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvovan.android.photocrop.callback.CropBoundsChangeListener;
import com.velvovan.android.photocrop.callback.OverlayViewChangeListener;

/**
 * Shows a bitmap fitted inside its padding with a crop rectangle over it. Dragging a corner
 * resizes the rectangle (to any shape with free style, else keeping its ratio) and dragging inside
 * moves it. The rectangle is kept as fractions of the image, so it holds for any size of the image.
 */
public class CropImageView extends View implements CropBoundsChangeListener {

    private static final int NONE = -1;
    private static final int MOVE = 4;
    // Corners in clockwise order from the top left.
    private static final int TOP_LEFT = 0;
    private static final int TOP_RIGHT = 1;
    private static final int BOTTOM_RIGHT = 2;
    private static final int BOTTOM_LEFT = 3;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private final float minCropSize;

    private Bitmap bitmap;
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF(0, 0, 1, 1);
    private boolean freeStyleCrop;
    private float lockedRatio;
    private OverlayViewChangeListener overlayViewChangeListener;

    private int dragMode = NONE;
    private float downX;
    private float downY;
    private final RectF downRect = new RectF();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minCropSize = 32 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public void setFreeStyleCropEnabled(boolean enabled) {
        freeStyleCrop = enabled;
    }

    public void setOverlayViewChangeListener(OverlayViewChangeListener listener) {
        overlayViewChangeListener = listener;
    }

    /**
     * Shows an upright bitmap with the crop rectangle over the whole image.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateImageRect();
        setCropRect(new RectF(0, 0, 1, 1));
        lockedRatio = (float) bitmap.getWidth() / bitmap.getHeight();
    }

    /**
     * Gives the rectangle the ratio (width / height in pixels): the largest such rectangle,
     * centred on the image. Without free style the rectangle then keeps this ratio.
     */
    @Override
    public void onCropAspectRatioChanged(float cropRatio) {
        float imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        float width = 1;
        float height = 1;
        if (cropRatio > imageRatio) {
            height = imageRatio / cropRatio;
        } else {
            width = cropRatio / imageRatio;
        }
        float left = (1 - width) / 2;
        float top = (1 - height) / 2;
        setCropRect(new RectF(left, top, left + width, top + height));
        lockedRatio = cropRatio;
    }

    private void setCropRect(RectF fractions) {
        cropRect.set(fractions);
        if (overlayViewChangeListener != null) {
            overlayViewChangeListener.onCropRectUpdated(new RectF(cropRect));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect();
    }

    private void updateImageRect() {
        if (bitmap == null) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float left = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2;
        float top = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2;
        imageRect.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
    }

    private RectF toView(RectF fractions) {
        return new RectF(imageRect.left + fractions.left * imageRect.width(),
                imageRect.top + fractions.top * imageRect.height(),
                imageRect.left + fractions.right * imageRect.width(),
                imageRect.top + fractions.bottom * imageRect.height());
    }

    private RectF toFractions(RectF rect) {
        return new RectF((rect.left - imageRect.left) / imageRect.width(),
                (rect.top - imageRect.top) / imageRect.height(),
                (rect.right - imageRect.left) / imageRect.width(),
                (rect.bottom - imageRect.top) / imageRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        RectF crop = toView(cropRect);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, crop.top, dimPaint);
        canvas.drawRect(imageRect.left, crop.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, imageRect.right, crop.bottom, dimPaint);
        canvas.drawRect(crop, framePaint);
        float handle = touchRadius / 2;
        for (int corner = TOP_LEFT; corner <= BOTTOM_LEFT; corner++) {
            float x = isLeft(corner) ? crop.left : crop.right;
            float y = isTop(corner) ? crop.top : crop.bottom;
            canvas.drawRect(x - handle / 2, y - handle / 2, x + handle / 2, y + handle / 2, framePaint);
        }
    }

    private static boolean isLeft(int corner) {
        return corner == TOP_LEFT || corner == BOTTOM_LEFT;
    }

    private static boolean isTop(int corner) {
        return corner == TOP_LEFT || corner == TOP_RIGHT;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downRect.set(toView(cropRect));
                dragMode = findDragMode(downX, downY);
                return dragMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    moveTo(event.getX() - downX, event.getY() - downY);
                } else if (dragMode != NONE) {
                    resizeTo(event.getX() - downX, event.getY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = NONE;
                return true;
        }
        return false;
    }

    /**
     * The nearest corner within the touch radius, else MOVE inside the rectangle, else NONE.
     */
    private int findDragMode(float x, float y) {
        int found = NONE;
        float nearest = touchRadius;
        for (int corner = TOP_LEFT; corner <= BOTTOM_LEFT; corner++) {
            float cornerX = isLeft(corner) ? downRect.left : downRect.right;
            float cornerY = isTop(corner) ? downRect.top : downRect.bottom;
            float distance = (float) Math.hypot(x - cornerX, y - cornerY);
            if (distance <= nearest) {
                nearest = distance;
                found = corner;
            }
        }
        if (found == NONE && downRect.contains(x, y)) {
            found = MOVE;
        }
        return found;
    }

    private void moveTo(float dx, float dy) {
        dx = Math.max(imageRect.left - downRect.left, Math.min(dx, imageRect.right - downRect.right));
        dy = Math.max(imageRect.top - downRect.top, Math.min(dy, imageRect.bottom - downRect.bottom));
        RectF moved = new RectF(downRect);
        moved.offset(dx, dy);
        setCropRect(toFractions(moved));
    }

    /**
     * Moves the dragged corner by dx, dy from where it was at the touch down; the opposite corner
     * stays.
     */
    private void resizeTo(float dx, float dy) {
        boolean left = isLeft(dragMode);
        boolean top = isTop(dragMode);
        float anchorX = left ? downRect.right : downRect.left;
        float anchorY = top ? downRect.bottom : downRect.top;
        float cornerX = (left ? downRect.left : downRect.right) + dx;
        float cornerY = (top ? downRect.top : downRect.bottom) + dy;
        float maxWidth = left ? anchorX - imageRect.left : imageRect.right - anchorX;
        float maxHeight = top ? anchorY - imageRect.top : imageRect.bottom - anchorY;
        float width = Math.max(minCropSize, left ? anchorX - cornerX : cornerX - anchorX);
        float height = Math.max(minCropSize, top ? anchorY - cornerY : cornerY - anchorY);
        if (freeStyleCrop) {
            width = Math.min(width, maxWidth);
            height = Math.min(height, maxHeight);
        } else {
            if (width / height > lockedRatio) {
                height = width / lockedRatio;
            } else {
                width = height * lockedRatio;
            }
            if (width > maxWidth) {
                width = maxWidth;
                height = width / lockedRatio;
            }
            if (height > maxHeight) {
                height = maxHeight;
                width = height * lockedRatio;
            }
        }
        RectF resized = new RectF(
                left ? anchorX - width : anchorX,
                top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width,
                top ? anchorY : anchorY + height);
        setCropRect(toFractions(resized));
    }
}
