/*
 * Draws one small circle per page of a bound ViewPager, laid out in a row or a column, plus a
 * larger ring around the current page's circle. setViewPager installs this view as the pager's
 * page-change listener. The scroll callbacks update currentPage, pageOffset and snapPage, which
 * onDraw reads, and each event is then passed on to a listener set through
 * setOnPageChangeListener. Touch input drives the pager back: a horizontal drag becomes a fake
 * drag, and a tap on an outer third steps one page. Until a pager is bound, nothing is drawn and
 * setCurrentItem throws.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.viewpager.widget.ViewPager;

import com.mobile.android.grptalk.R;

public class CirclePageIndicator extends View implements PageIndicator {
    /**
     * Fills the circles of pages other than the current one.
     */
    private final Paint pagePaint = new Paint(1);
    /**
     * Outline of each page circle; a width of zero turns outlines off.
     */
    private final Paint strokePaint = new Paint(1);
    /**
     * Set to STROKE style in the constructor, so it draws the current-page ring rather than a
     * solid dot.
     */
    private final Paint fillPaint = new Paint(1);
    /**
     * Receives each pager event after this view has handled it, because this view takes the
     * pager's own listener slot.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private ViewPager viewPager;
    /**
     * Page the ring is drawn from; during a scroll it is the left-hand page reported by
     * onPageScrolled.
     */
    private int currentPage;
    private int scrollState;
    /**
     * 0 lays circles out horizontally and 1 vertically; setOrientation rejects other values.
     */
    private int orientation;
    /**
     * Fraction from 0 towards 1 of the way the ring has moved from currentPage towards the next
     * page.
     */
    private float pageOffset;
    private float radius;
    /**
     * When true, the ring stays at snapPage and ignores scroll offsets.
     */
    private boolean snap;
    private int snapPage;
    /**
     * Stays -1 until a touch goes down; after that it is the x position the next drag delta is
     * measured from.
     */
    private float lastMotionX = -1;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    private boolean centered;
    /**
     * Distance in pixels a finger must travel before a touch counts as a drag.
     */
    private int touchSlop;
    /**
     * Stays false until movement passes touchSlop; on release it decides whether the gesture was a
     * tap.
     */
    private boolean isDragging;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inside the layout editor no resources or attributes are read, so the paints keep their
        // defaults and radius stays 0.
        if (isInEditMode()) {
            return;
        }

        //Load defaults from resources
        final Resources res = getResources();
        // Resource defaults, used for any attribute that the layout and the style leave unset.
        int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
        int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
        int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
        int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
        float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

        //Retrieve styles attributes: orientation, background, centered, fill color, page color,
        //radius, snap, stroke color, stroke width
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);

        // aapt sorts the styleable array by attribute id, so each value is read at its R.styleable
        // index.
        centered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
        orientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a
            .getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
        strokePaint.setStrokeWidth(a
            .getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth));
        // The current-page ring is a 4-pixel outline, and onDraw draws it at radius + 3 so it sits
        // just outside the page circle.
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(4);
        fillPaint.setColor(a
            .getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
        radius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
        snap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);

        // An android:background attribute, when present, becomes the view background.
        Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
        if (background != null) {
            setBackgroundDrawable(background);
        }

        // Recycled only after the last read, because the TypedArray must not be used once
        // recycled.
        a.recycle();

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Uses the paging touch slop, the platform threshold for page-swipe gestures.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public float getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    /**
     * Measure the width in pixels required to draw
     */
    private int measureWidth(int measureSpec) {
        // Circles are 2 * radius wide with one radius of gap between them. Three circles of radius
        // 10 with no padding need 60 + 20 + 1 = 81 pixels.
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (viewPager != null) {
            //Calculate the width according the views count
            final int count = viewPager.getAdapter().getCount();
            result = (int) (getPaddingLeft() + getPaddingRight()
                + (count * 2 * radius) + (count - 1) * radius + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST the computed width is capped at the parent's limit.
                result = Math.min(result, specSize);
            }
        } else {
            // With no pager bound, the view takes whatever size the parent passes, which can be 0
            // under UNSPECIFIED.
            result = specSize;
        }
        return result;
    }

    /**
     * Measure the height in pixels required to draw
     */
    private int measureHeight(int measureSpec) {
        // One circle diameter plus padding plus 1: radius 10 with 4 pixels above and below gives
        // 20 + 8 + 1 = 29.
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            //Respect AT_MOST value if that was that is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onPageSelected(int position) {
        // Outside snap mode a running scroll already moves currentPage through onPageScrolled. The
        // selection is therefore applied here only in snap mode or once the pager is idle.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
            invalidate();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager reports the left-hand page and the fraction towards the next, so position 1
        // with offset 0.5 puts the ring halfway between circles 1 and 2.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Kept so that onPageSelected can tell whether a scroll is still running.
        scrollState = state;

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager is bound and its adapter has pages.
        if (viewPager == null) {
            return;
        }
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // If the adapter shrank below the current page, the pager moves to the last page and this
        // frame is skipped. setCurrentItem invalidates, so the next pass draws.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        // The long axis runs along the row of circles and the short axis across it, so one layout
        // computation serves both orientations.
        int longSize;
        int longPaddingBefore;
        int longPaddingAfter;
        int shortPaddingBefore;
        // Orientation 0 is horizontal, 1 is vertical
        if (orientation == 0) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        final float threeRadius = radius * 3;
        final float shortOffset = shortPaddingBefore + radius;
        float longOffset = longPaddingBefore + radius;
        // Centering adds half the free space minus half of count * 3 * radius. Width 200, no
        // padding, 3 pages and radius 10 give 10 + 100 - 45 = 65, so the centres fall at 65, 95
        // and 125.
        if (centered) {
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
        }

        float dX;
        float dY;

        // The fill shrinks by half the stroke width so it sits inside the outline: radius 10 with
        // stroke 2 fills to 9.
        float pageFillRadius = radius;
        if (strokePaint.getStrokeWidth() > 0) {
            pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;
        }

        //Draw stroked circles
        for (int iLoop = 0; iLoop < count; iLoop++) {
            float drawLong = longOffset + (iLoop * (threeRadius));
            if (orientation == 0) {
                dX = drawLong;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = drawLong;
            }
            //Only paint fill if not completely transparent
            if (pagePaint.getAlpha() > 0 && currentPage != iLoop) {
                // The current page's circle gets no fill, leaving only its outline and the ring.
                canvas.drawCircle(dX, dY, pageFillRadius, pagePaint);
            }

            //Only paint stroke if a stroke width was non-zero
            if (pageFillRadius != radius) {
                // pageFillRadius differs from radius only when the stroke width is positive, so a
                // width of 0 skips outlines.
                canvas.drawCircle(dX, dY, radius, strokePaint);
            }
        }

        //Draw the filled circle according to the current scroll
        float cx = (snap ? snapPage : currentPage) * threeRadius;
        // In snap mode the ring sits exactly on snapPage; otherwise the offset is added.
        // currentPage 1 with offset 0.5 and radius 10 gives cx = 30 + 15 = 45.
        if (!snap) {
            cx += (pageOffset * threeRadius);
        }
        if (orientation == 0) {
            dX = longOffset + cx;
            dY = shortOffset;
        } else {
            dX = shortOffset;
            dY = longOffset + cx;
        }
        // Drawn after the page circles so the ring lies on top of them.
        canvas.drawCircle(dX, dY, radius + 3, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        // Vertical layout swaps roles: the row length is measured along the height, and one circle
        // diameter across the width.
        if (orientation == 0) {
            width = measureWidth(widthMeasureSpec);
            height = measureHeight(heightMeasureSpec);
        } else {
            width = measureHeight(widthMeasureSpec);
            height = measureWidth(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the Parcelable came from onSaveInstanceState below.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.savedPage;
        snapPage = savedState.savedPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only the page index is saved; on restore, snapPage is rebuilt from it.
        savedState.savedPage = currentPage;
        return savedState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The base View gets the event first, and pager handling runs only when it returns false.
        if (super.onTouchEvent(ev)) {
            return true;
        }
        if (viewPager == null || viewPager.getAdapter().getCount() == 0) {
            return false;
        }

        // Masking strips the pointer index bits so multi-touch actions match the cases below.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                lastMotionX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                // Only x movement is tracked, in either orientation.
                final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, activePointerIndex);
                final float deltaX = x - lastMotionX;

                // lastMotionX moves only while dragging, so small moves add up from the down
                // position until their total passes touchSlop.
                if (!isDragging) {
                    if (Math.abs(deltaX) > touchSlop) {
                        isDragging = true;
                    }
                }

                if (isDragging) {
                    lastMotionX = x;
                    // beginFakeDrag returns false while the user is dragging the pager itself, and
                    // then this move is dropped.
                    if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
                        viewPager.fakeDragBy(deltaX);
                    }
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A release without a drag is a tap. With width 300, x below 100 steps back and x
                // above 200 steps forward, as long as a page exists in that direction.
                if (!isDragging) {

                    final int count = viewPager.getAdapter().getCount();
                    final int width = getWidth();
                    final float halfWidth = width / 2f;
                    final float sixthWidth = width / 6f;

                    if ((currentPage > 0) && (ev.getX() < halfWidth - sixthWidth)) {
                        // A cancelled gesture still returns here, but without changing page.
                        if (action != MotionEvent.ACTION_CANCEL) {
                            viewPager.setCurrentItem(currentPage - 1);
                        }
                        return true;
                    } else if ((currentPage < count - 1) && (ev.getX() > halfWidth + sixthWidth)) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            viewPager.setCurrentItem(currentPage + 1);
                        }
                        return true;
                    }
                }

                // Reached after drags and after taps in the middle third; ending the fake drag
                // lets the pager settle on a page.
                isDragging = false;
                activePointerId = -1;
                if (viewPager.isFakeDragging()) {
                    viewPager.endFakeDrag();
                }
                break;

            // A new finger becomes the tracked pointer, and the drag continues from its position.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                final float pointerX = MotionEventCompat.getX(ev, index);
                lastMotionX = pointerX;
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:

                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                if (pointerId == activePointerId) {
                    // When the tracked finger lifts, tracking moves to the other of the first two
                    // pointers. lastMotionX is then reset so the drag does not jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                break;
        }

        // Every event is consumed, so the rest of the gesture keeps reaching this view.
        return true;
    }

    /**
     * Set whether or not the indicator should be centered.
     *
     * @param centered Centered status
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // currentPage is set at once, so the ring moves before the pager's callbacks arrive.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    /**
     * Set the fill-color.
     *
     * @param fillColor Color to set
     */
    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Set the indicator orientation.
     *
     * @param orientation 0 for horizontal or 1 for vertical
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case 0:
            case 1:
                this.orientation = orientation;
                // A layout pass is needed because onMeasure swaps width and height with
                // orientation.
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    /**
     * Set the page color.
     *
     * @param pageColor Color to set
     */
    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    /**
     * Set the circle radius.
     *
     * @param radius Radius in pixels
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * Sets whether the filled circle jumps to the selected page or follows the scrolling.
     *
     * @param snap True to move only once a page is selected, false to move during scrolling.
     */
    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    /**
     * Set the stroke color.
     *
     * @param strokeColor Color to set
     */
    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    /**
     * Set the stroke width.
     *
     * @param strokeWidth Stroke width to set
     */
    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view ViewPager to bind
     */
    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager changes nothing.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            //Clear us from the old pager
            viewPager.setOnPageChangeListener(null);
        }
        // An adapter is required up front because measure, draw and touch handling call
        // getAdapter().getCount() without null checks.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = view;
        // From here on, the pager's events reach this view first.
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    /**
     * Carries the current page index through state saves, together with the base View state.
     */
    static class SavedState extends BaseSavedState {
        /**
         * Parcelable needs a static CREATOR; its two helper methods only delegate.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
            = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcelHelper(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArrayHelper(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel in) {
                return createFromParcelHelper(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return newArrayHelper(size);
            }
        };
        int savedPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the order writeToParcel writes: base state first, then the page index.
         */
        private SavedState(Parcel in) {
            super(in);
            savedPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedPage);
        }
    }

}
