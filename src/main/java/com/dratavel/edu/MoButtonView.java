/*
 * Draws a menu image button whose size is fixed from outside through setSize, with optional top,
 * right and bottom border lines and a caption at its bottom. onMeasure forces the set size once
 * both dimensions are positive, and setImageBitmap ignores bitmaps until then, so setSize must
 * come before setImageBitmap. In normal mode the bitmap is scaled to fit inside the padding,
 * capped at half the screen width. In fill mode, chosen by fillButton before setImageBitmap, the
 * padding is rebuilt from gAD's menu border width by button type and the bitmap is drawn unscaled
 * from the top left. The caption wraps to the button width minus padding as known when setCaption
 * runs.
 */
package com.dratavel.edu;

import static com.dratavel.edu.StartActivity.gAD;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.ScalingUtilities;

/**
 * Menu image button with an optional caption and borders.
 */
public class MoButtonView extends AppCompatImageButton {

    private static final String mClass = "MoButtonView";

    private int mButWidth, mButHeight;
    private String mCaption;
    private int mCaptionFontSize;
    private float mTextWidth, mTextHeight;
    private int mTextColour;

    MoMenuItem mCurrMenuItem;
    private TextPaint mTextPaint;
    private int mBorderColour;

    private int mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom;
    private TextPaint tPaint = new TextPaint();
    /**
     * Stays -1 until setIndex assigns a position.
     */
    private int mIndex = -1;
    /**
     * Set from gAD only in fill mode, where it drives the padding in setImageBitmap.
     */
    private float mSingleBorderWidth;
    private boolean mShowBottomBorder = false;
    private boolean mShowTopBorder = false;
    private boolean mShowRightBorder = false;
    private boolean mFillButton = false;

    /**
     * Paint for the border lines: a 4-pixel stroke whose colour is reset to mBorderColour on each
     * draw.
     */
    Paint paint = new Paint();

    final Logger drawlogger = new Logger(mClass, "onDraw");

    public MoButtonView(Context context) {
        super(context);
        init(null, 0);
    }

    public MoButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MoButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void showTopBorder() {
        Logger logger = new Logger(mClass, "showTopBorder");
        logger.info("true");
        mShowTopBorder = true;
    }

    public void showRightBorder() {
        Logger logger = new Logger(mClass, "showRightBorde");
        logger.info("true");
        mShowRightBorder = true;
    }

    public void showBottomBorder() {
        mShowBottomBorder = true;
    }

    public void fillButton() {
        mFillButton = true;
    }

    public void setTextColour(int textColour) {
        mTextColour = textColour;
    }

    public void setBorderColour(int borderColour) {
        mBorderColour = borderColour;
    }

    /**
     * The height comes first, then the width. The menu item is read in fill mode when gAD gives a
     * border width, so it must be supplied before setImageBitmap. The max limits also bound the
     * image the base class shows.
     */
    public void setSize(int butH, int butW, MoMenuItem currMenuItem, int opt) {
        Logger logger = new Logger(mClass, "setSize (W,H,B)");
        mCurrMenuItem = currMenuItem;
        mButHeight = butH;
        mButWidth = butW;

        super.setMinimumWidth(butW);
        super.setMaxHeight(mButHeight);
        super.setMaxWidth(mButWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger logger;
        logger = new Logger(mClass, "onMeasure");

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int pl = getPaddingLeft();
        int pr = getPaddingRight();

        // While either size is still 0 the base measurement stays, so the button sizes itself from
        // image and layout until setSize runs.
        if ( (mButWidth > 0) && (mButHeight > 0) ) {
            setMeasuredDimension(mButWidth, mButHeight);
        } else {
            logger.warn("Zero width or height, BW "+mButWidth+" BH "+mButHeight);
        }
    }


    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MoButtonView, defStyle, 0);

        mBorderColour = Color.BLACK;
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4);

        paint.setStyle(Paint.Style.STROKE);


        // Padding from the layout at construction; fill mode in setImageBitmap overwrites these
        // values.
        mPaddingLeft = getPaddingLeft();
        mPaddingTop = getPaddingTop();
        mPaddingRight = getPaddingRight();
        mPaddingBottom = getPaddingBottom();

        mButWidth = 0;
        mButHeight = 0;

        mCaption = null;

        mShowBottomBorder = false;
        mShowRightBorder = false;
        mShowTopBorder = false;
        mFillButton = false;

        mCaption = a.getString(R.styleable.MoButtonView_caption); // caption

        int w = getResources().getDisplayMetrics().widthPixels;
        // Integer division: a 1080-pixel screen gives f = 2 and a default caption size of 36.
        // Screens narrower than 960 pixels give 0 or 1, raised to 1, so they keep 18.
        float f = w / 480;
        if (f < 1.0) f = 1.0f;
        mTextColour = Color.BLACK;
        mCaptionFontSize = a.getInt(R.styleable.MoButtonView_captionFontSize, (int) (18.0f * f)); // captionFontSize

        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(mCaptionFontSize);
        mTextPaint.setColor(mTextColour);

        if (mCaption != null) {
            // Uses mButWidth at call time. Before setSize this is 0 or less, and onDraw then skips
            // the caption, so setCaption must run after setSize for a caption to show. A width of
            // 300 with padding 10 on each side gives 280.
            mTextWidth = mButWidth - (mPaddingLeft + mPaddingRight);
        } else {
            mTextWidth = 0.0f;
        }

        // mTextPaint only supplies this descent; onDraw draws the caption with tPaint.
        mTextHeight = mTextPaint.getFontMetrics().bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int h;
        h = getHeight();
        paint.setColor(mBorderColour);

        if (mShowTopBorder) {
            canvas.drawLine(0, 0, getWidth(), 0, paint);

            drawlogger.info("Draw top border stopY " + getWidth());
        }

        // The right border is inset at both ends by twice the vertical margin: margin 5 on a
        // 100-pixel button draws from 10 to 90.
        if ( (gAD != null) && mShowRightBorder && !mFillButton) {
            float f2Margin = gAD.getMenuBorderVertMargin() * 2f;
            canvas.drawLine( getWidth(), f2Margin, getWidth(), getHeight() - f2Margin, paint);
        }

        if (mShowBottomBorder) {
            canvas.drawLine( 0, getHeight(), getWidth(), getHeight(), paint);
        }

        // Fill mode never shows the caption.
        if (mCaption != null && !mCaption.isEmpty() && !mFillButton) {
            int textHeight = mCaptionFontSize;      // estimate when no width

            tPaint.setColor(mTextColour);
            tPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (mTextWidth > 0) {
                tPaint.setTextSize(mCaptionFontSize);

                // The caption wraps to mTextWidth pixels, centred, and the layout height grows
                // with the number of lines.
                StaticLayout textLayout = StaticLayout.Builder.obtain(mCaption, 0, mCaption.length(), tPaint, (int)mTextWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
                textHeight = textLayout.getHeight();

                // place the caption at the bottom of the button
                int textY = (int) (h - textHeight * 1.1);
                canvas.translate(mPaddingLeft, textY);
                textLayout.draw(canvas);
            }
        }
    }

    /**
     * Gets the caption text.
     *
     * @return The caption text.
     */
    public String getCaption() {
        return mCaption;
    }

    /**
     * Sets the caption text and updates the text measurements.
     *
     * @param caption The caption text to use.
     */
    public void setCaption(String caption) {
        mCaption = caption;

        invalidateTextPaintAndMeasurements();
    }


    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Logger logger = new Logger(mClass, "setImageBitmap");
        int w = 0, h = 0;

        // Returning before super.setImageBitmap leaves any earlier image in place.
        if (mButWidth < 1) {
            logger.warn("But Width is zero - ignore");
            return;
        }

        if (mButHeight < 1) {
            logger.warn("But height is zero - ignore");
            return;
        }

        Bitmap newBM = null;

        if (mFillButton) {
            // no padding if filling button
            mPaddingLeft=mPaddingTop=mPaddingBottom=mPaddingRight=0;    // no padding for the icon
        }

        w = (mButWidth - (mPaddingLeft+mPaddingRight));
        h = (mButHeight - (mPaddingTop+mPaddingBottom));

        if (bitmap == null) {
            // A null bitmap is replaced by the refresh placeholder image.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clicktorefresh);
        }

        // Both sides are capped to half the screen width: on a 1080-pixel screen a 600-pixel inner
        // width becomes 540.
        int maxW = getResources().getDisplayMetrics().widthPixels / 2;
        int maxH = maxW;
        if (w > maxW) {
            w = maxW;
        }
        if (h > maxH) {
            h = maxH;
        }

        if (mFillButton) {

            int sbw = 0;
            if ( (gAD != null) && (gAD.getMenuBorderWidth() > 0) ) {
                mSingleBorderWidth = gAD.getMenuBorderWidth();
                // With a border width of 3, a double button gets 6 left, 6 right and 6 top; a
                // right button gets 3 left, 6 right and 3 top; any other button gets 6 left, 3
                // right and 3 top.
                if (mCurrMenuItem.getButType() == MoMenuItem.ButType.BUT_DOUBLE) {
                    sbw = (int)mSingleBorderWidth;
                    mPaddingLeft = (int) (2 * mSingleBorderWidth);
                    mPaddingRight = mPaddingLeft;

                    mPaddingTop = 2 * sbw;
                } else {
                if (mCurrMenuItem.getButType() == MoMenuItem.ButType.BUT_RIGHT) {
                    sbw = (int) mSingleBorderWidth;
                    mPaddingRight = 2 * sbw;
                    mPaddingLeft = sbw;
                    mPaddingTop = sbw;
                } else {
                    sbw = (int) mSingleBorderWidth;
                    mPaddingLeft = 2 * sbw;
                    mPaddingRight = sbw;
                    mPaddingTop = sbw;
                }
                }


            }
            mPaddingBottom = 0;
            // The padding goes to the view itself so FIT_START places the unscaled bitmap at the
            // top left of the padded area.
            super.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
            super.setScaleType(ImageView.ScaleType.FIT_START);
            newBM = bitmap;
        } else {
            if ((w > 0) && (h > 0)) {
                // Scaling runs only for positive sizes; otherwise newBM stays null, the error is
                // logged and the original bitmap is shown.
                newBM = ScalingUtilities.createScaledBitmap(bitmap, w, h, ScalingUtilities.ScalingLogic.FIT);
            }
        }
        if (newBM == null) {
            logger.error("Failed to rescale BM ");
        } else {
            bitmap = newBM;
        }

        super.setImageBitmap(bitmap);
    }
}
