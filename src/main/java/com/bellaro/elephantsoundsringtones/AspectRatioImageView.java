/*
 * Sizes an image view from its drawable's intrinsic proportions, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor packs XML attributes into final fields: option
 * bits, an ancestor id and two ratio factors. onMeasure takes the space the parent offers minus
 * padding and clamps it to the ancestor bound when one applies. It then hands ImageView exact
 * specs derived from the drawable's aspect ratio. With no drawable, or a non-positive intrinsic
 * size on the axis it needs, measuring falls through to ImageView unchanged.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int options = a.getInt(R.styleable.AspectRatioImageView_aspectOptions, 0);
        // Bit 0x01 of aspectOptions turns on width fitting and bit 0x02 height fitting; a value of
        // 3 sets both, so onMeasure scales to fit inside both bounds.
        this.fitWidth = (options & 0x01) == 1;
        this.fitHeight = (options & 0x02) == 2;
        // -1 means no ancestor was given, and onMeasure then skips the ancestor search.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Every attribute must be read before recycle, since the TypedArray is returned to the
        // pool and cannot be used afterward.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horzPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();
        // The spec sizes minus padding serve as the content bounds whatever the spec mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horzPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
            - vertPadding;

        // The ancestor is looked up only when a ratio differs from 1; with both ratios at 1 no
        // ancestor bound applies. Example: ancestor width 400, widthRatio 0.5, padding 20 gives a
        // bound of 180, so a maxWidth of 300 drops to 180.
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parent = (View) (getParent());
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double parentWidth =
                            (params.width > 0 ? params.width : parent.getMeasuredWidth());
                        double parentMaxWidth = parentWidth * widthRatio
                            - horzPadding;
                        double parentHeight =
                            (params.height > 0 ? params.height :
                                parent.getMeasuredHeight());
                        double parentMaxHeight = parentHeight * heightRatio
                            - vertPadding;
                        // The ancestor bound only ever lowers a limit, and is ignored when it
                        // comes out zero or negative.
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }

                    // The search stops at the first ancestor carrying the id, even when it has no
                    // layout params.
                    break;
                }

                parent = (View) (parent.getParent());
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (fitWidth && fitHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0 && dHeight > 0) {
                    // Try to maintain aspect ratio.
                    double scale = Math.min(Math.abs(maxWidth / dWidth),
                        Math.abs(maxHeight / dHeight));
                    // Example: bounds 300x200 and a 100x50 drawable give scales 3 and 4; the
                    // smaller, 3, yields content 300x150, and +0.5 rounds before the int cast.
                    // Padding is added back because the specs describe the whole view.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(horzPadding +
                                (int) (dWidth * scale + 0.5),
                            MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(vertPadding +
                                (int) (dHeight * scale + 0.5),
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double width = d.getIntrinsicWidth();
                if (width > 0) {
                    // Calculate the ideal height.
                    double height = d.getIntrinsicHeight();
                    // Height is intrinsic height times maxWidth over intrinsic width: a 200x100
                    // drawable in 300 pixels of width gives 150.5, truncated to 150. The width
                    // spec passes through untouched.
                    height *= maxWidth;
                    height /= width;
                    height += 0.5;
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(vertPadding + (int) height,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double height = d.getIntrinsicHeight();
                if (height > 0) {
                    // Calculate the ideal width.
                    double width = d.getIntrinsicWidth();
                    // Width is intrinsic width times maxHeight over intrinsic height, rounded the
                    // same way; the height spec passes through untouched.
                    width *= maxHeight;
                    width /= height;
                    width += 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horzPadding +
                            (int) width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Either maintain aspect ratio or stretch - ImageView will
                // handle this logic.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
