/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, using attributes read once in the
 * constructor. onMeasure first takes the room that the measure specs offer, minus padding. When an
 * ancestor id and a non-unit ratio are set, it may shrink that room to a fraction of that
 * ancestor's size. It then scales the drawable's intrinsic size into the room and passes exact
 * specs to ImageView.onMeasure. With no drawable, no adjust flag, or a zero or unknown intrinsic
 * size, ImageView measures from the original specs.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int adjustDimens = typedArray.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0);
        // adjustDimensions is read as a bit mask: bit 1 sets adjustWidth and bit 2 sets
        // adjustHeight, so 3 turns on both and the default 0 leaves all measuring to ImageView.
        adjustWidth = (adjustDimens & 1) == 1;
        adjustHeight = (adjustDimens & 2) == 2;
        // NO_ID means no ancestor was given, which turns off the ancestor cap below.
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        // Both ratios default to 1.0, and when both stay at 1.0 the ancestor cap in onMeasure is
        // skipped even if parentViewId is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasuredSpec, int heightMeasuredSpec) {
        double paddingSizeW = this.getPaddingLeft() + this.getPaddingRight();
        double paddingSizeH = this.getPaddingTop() + this.getPaddingBottom();
        // Content room is the spec size minus padding; under an UNSPECIFIED spec the size can be
        // 0, which scales the drawable down to nothing.
        double limitSizeW = MeasureSpec.getSize(widthMeasuredSpec) - paddingSizeW;
        double limitSizeH = MeasureSpec.getSize(heightMeasuredSpec) - paddingSizeH;

        double width;
        double height;
        if (parentViewId != View.NO_ID && !(widthRatio == 1.0 && heightRatio == 1.0)) {
            // The walk ends at the top view, whose parent (the window's view root) is not a view.
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams vgParamsParent = parentView.getLayoutParams();
                    if (vgParamsParent != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: width 1000, widthRatio 0.5, padding 20 gives 480.
                        if (vgParamsParent.width > 0) {
                            width = vgParamsParent.width * widthRatio - paddingSizeW;
                        } else {
                            width = parentView.getMeasuredWidth() * widthRatio - paddingSizeW;
                        }
                        if (vgParamsParent.height > 0) {
                            height = vgParamsParent.height * heightRatio - paddingSizeH;
                        } else {
                            height = parentView.getMeasuredHeight() * heightRatio - paddingSizeH;
                        }

                        // The cap only ever shrinks the room, and a non-positive result (padding
                        // larger than the scaled ancestor) is ignored.
                        if (width > 0 && limitSizeW > width) {
                            limitSizeW = width;
                        }
                        if (height > 0 && limitSizeH > height) {
                            limitSizeH = height;
                        }
                    }
                    // Only the nearest ancestor with the matching id is used.
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                width = d.getIntrinsicWidth();
                height = d.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // Math.abs keeps the scale non-negative when padding exceeds the spec size and
                    // the room comes out negative.
                    double ratioW = Math.abs(limitSizeW / width);
                    double ratioH = Math.abs(limitSizeH / height);
                    // The smaller scale keeps both sides in the room. Example: drawable 200x100 in
                    // 300x300 gives ratioW 1.5 and ratioH 3, so the scale is 1.5 and the result is
                    // 300x150 plus padding.
                    double ratio = Math.min(ratioW, ratioH);
                    // Adding 0.5 before the int cast rounds to the nearest pixel rather than down.
                    final int w = (int) (width * ratio + 0.5);
                    final int h = (int) (height * ratio + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + (int) paddingSizeW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h + (int) paddingSizeH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasuredSpec, heightMeasuredSpec);
                }
            } else if (adjustWidth) {
                width = d.getIntrinsicWidth();
                if (width > 0) {
                    // Width comes from the spec unchanged and height follows the drawable's
                    // proportions. Example: room 300 wide and drawable 200x100 give 150 plus
                    // vertical padding.
                    final int h = (int) (limitSizeW * d.getIntrinsicHeight() / width + 0.5) + (int) paddingSizeH;
                    super.onMeasure(widthMeasuredSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasuredSpec, heightMeasuredSpec);
                }
            } else if (adjustHeight) {
                height = d.getIntrinsicHeight();
                if (height > 0) {
                    // Mirror of the width case: height comes from the spec and width is derived
                    // from it. Example: room 150 high and drawable 200x100 give 300 plus
                    // horizontal padding.
                    final int w = (int) (limitSizeH * d.getIntrinsicWidth() / height + 0.5) + (int) paddingSizeW;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasuredSpec);
                } else {
                    super.onMeasure(widthMeasuredSpec, heightMeasuredSpec);
                }
            } else {
                super.onMeasure(widthMeasuredSpec, heightMeasuredSpec);
            }
        } else {
            super.onMeasure(widthMeasuredSpec, heightMeasuredSpec);
        }
    }
}
