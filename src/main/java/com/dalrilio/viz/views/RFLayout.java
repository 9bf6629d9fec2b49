package com.dalrilio.viz.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.LayoutGestureListener;
import com.dalrilio.viz.listeners.RFPinchAndPanListener;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGPoint;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Root view for a layout widget; the widget is stored as the view tag, and drawing, zoom and touch
 * dispatch all go through it.
 */
public class RFLayout extends AbsoluteLayout implements RFWidgetHolder, RFFrameAndBounds
{
    protected        final String TAG       = "RFLayout";
    protected        final String TAG2      = "RFLayoutChild";
    protected        final String TAG3      = "RFLayoutOnMeasure";
    /**
     * Declared but never read in this class; scroll thresholds come from the listeners.
     */
    protected        final int    MIN_SCROLL     = 20;

    private   Rect                         mRect;

    protected TouchInterceptor             mTouchInterceptor;
    protected LayoutGestureListener        mLayoutGestureListener;
    protected RFPinchAndPanListener        mScaleListener;
    public    CGPoint                      contentOffset;
    public    CGSize                       contentSize;
    public    CGRect                       bounds;
    public    CGRect                       frame;
    public    boolean                      mfHasAppeared;
    /**
     * Static, so keyboard state is shared by every root layout; an event fires only when this flag
     * changes, not on every layout pass.
     */
    protected static boolean                                   sfKeyboardShown = false;

    protected boolean                      mfEnableVerticalScroll   = true;
    protected boolean                      mfEnableHorizontalScroll = true;

    public boolean                         scrollEnabled            = true;

    /**
     * The widget must be an RFLayoutWidget, or the cast for the gesture listener throws
     * ClassCastException. fInFloatLayer is accepted but not used here.
     */
    public RFLayout(RFWidget widget, Context context, boolean fInFloatLayer)
    {
        super(context);

        mRect = new Rect();

        setTag(widget);

        mTouchInterceptor           = new TouchInterceptor(widget, context);
        mLayoutGestureListener      = new LayoutGestureListener(widget.getActivity(), (RFLayoutWidget)widget);
        mScaleListener              = new RFPinchAndPanListener(context, this);
        contentOffset               = new CGPoint(0.0f, 0.0f);
        contentSize                 = new CGSize(0.0f, 0.0f);
        bounds                      = new CGRect(0.0f, 0.0f, 0.0f, 0.0f);
        frame                       = new CGRect(0.0f, 0.0f, 0.0f, 0.0f);

        // Without this the framework skips onDraw for a ViewGroup, and the zoom transform and
        // widget drawing would never run.
        setWillNotDraw(false);
        // Marks the view as resizable when the soft keyboard opens, which makes the keyboard check
        // in onLayout see the visible frame shrink.
        setScrollContainer(true);
        setStaticTransformationsEnabled(false);
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget)getTag();
    }

    /**
     * Get the bounds for this layout.
     * <p/>
     * @return The bounds for this view as a CGRect
     */
    @Override
    public CGRect getBounds()
    {
        return bounds;
    }

    /**
     * Get the frame for this layout.
     * <p/>
     * @return The frame for this view as a CGRect
     */
    @Override
    public CGRect getFrame()
    {
        return frame;
    }

    /**
     * Set the frame for this layout.
     * <p/>
     * @param frame The new frame for this view as a CGRect
     */
    @Override
    public void setFrame(CGRect frame)
    {
        this.frame = frame;
    }

    public boolean isScrollable()
    {
        // Same test as canScroll; the two must be kept in step if either changes.
        return mfEnableVerticalScroll || mfEnableHorizontalScroll;
    }

    /**
     * Get the mfEnableVerticalScroll attribute for this layout.
     * <p/>
     * @return The mfEnableVerticalScroll attribute for this view as a boolean
     */
    public boolean getEnableVerticalScroll()
    {
        return mfEnableVerticalScroll;
    }

    /**
     * Get the mfEnableHorizontalScroll attribute for this layout.
     * <p/>
     * @return The mfEnableHorizontalScroll attribute for this view as a boolean
     */
    public boolean getEnableHorizontalScroll()
    {
        return mfEnableHorizontalScroll;
    }

    /**
     * Set the mfEnableVerticalScroll attribute for this layout.
     */
    public void setEnableVerticalScroll(boolean fEnable)
    {
        this.mfEnableVerticalScroll = fEnable;
    }

    /**
     * Set the mfEnableHorizontalScroll attribute for this layout.
     */
    public void setEnableHorizontalScroll(boolean fEnable)
    {
        this.mfEnableHorizontalScroll = fEnable;
    }

    public boolean soleChild()
    {
        return RFView.soleChild(this);
    }

    public void resetZoomScale(float scale)
    {
        mScaleListener.resetZoomScale(scale);
    }

    public void setMinZoom(float minZoom)
    {
        mScaleListener.setMinZoom(minZoom);
    }

    public void setMaxZoom(float maxZoom)
    {
        mScaleListener.setMaxZoom(maxZoom);
    }

    public boolean isZoomedInAndCanScroll()
    {
        // Only a zoom above 1.0 leaves content larger than the view, so zoom of exactly 1.0 or
        // less reports no scrolling.
        return mScaleListener.getCurrentZoomScale() > 1.0f;
    }

    /**
     * Children are not positioned here; this override only detects the soft keyboard, and only for
     * the root layout (a widget with no parent).
     */
    @Override
    protected void onLayout(boolean fChanged, int l, int t, int r, int b)
    {
        RFLayoutWidget rfLayoutWidget = (RFLayoutWidget)getWidget();
        if (rfLayoutWidget.getParent() == null) {
            // this is the root Layout
            Configuration configuration = rfLayoutWidget.getActivity().getResources().getConfiguration();
            // Read but unused; detection relies on the visible frame, not the configuration.
            final int keyboardHidden = configuration.keyboardHidden;

            // Android Strategy for Detecting How much Height is Left After Keyboard is Shown
            mRect.set(0,0,0,0);

            // determine the VISIBLE area of the root Layout
            rfLayoutWidget.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(mRect);

            final RFActivityInterface activity = (RFActivityInterface)rfLayoutWidget.getActivity();
            LoadView loadView = activity.getLoadView();
            try {
                // the bottom of the layout will be lower than the bottom of the visible area when the keyboard is showing.
                final int delta = b - mRect.bottom;
                if (delta > RFConstants.KEYBOARD_HEIGHT) {
                    // remember that the keyboard is shown
                    if (!sfKeyboardShown) {
                        loadView.executeAllActions(loadView.getMainWidget(), "keyboard-shown");
                        sfKeyboardShown = true;
                    }
                }
                else if (sfKeyboardShown) {
                    loadView.executeAllActions(loadView.getMainWidget(), "keyboard-hidden");
                    sfKeyboardShown = false;
                }
            }
            catch (Exception ex) {
                Utility.LogException(TAG, ex);
            }
        }
    }

    private boolean canScroll()
    {
        return mfEnableVerticalScroll || mfEnableHorizontalScroll;
    }

    private boolean zoomEnabled()
    {
        // Read on every touch event, so toggling the "enable-zoom" property takes effect on the
        // next event.
        return getWidget().getBooleanProperty("enable-zoom", false);
    }

    RFLayout getScrollingLayout()
    {
        RFLayoutWidget rfLayoutWidget = (RFLayoutWidget)getWidget();
        return rfLayoutWidget.getScrollingLayout();
    }

    @Override
    // the gesture or zoom listener gets the event first; the touch interceptor handles whatever they leave.
    public boolean onTouchEvent(MotionEvent ev)
    {
        // A disabled layout consumes nothing and returns false.
        boolean fHandled = false;
        if (isEnabled()) {
            if (!zoomEnabled()) {
                // respond to double tap for backup navigation
                fHandled = mLayoutGestureListener.onTouchEvent(ev, this);
            }
            else {
                fHandled = mScaleListener.onTouchEvent(ev);
            }
            if (!fHandled) {
                fHandled = mTouchInterceptor.onTouchEvent(ev);
            }
        }
        return fHandled;
    }

    @Override
    // intercept when zooming, when the touch interceptor asks for it, or when the widget listens for swipes.
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean fHandled = false;

        if (isEnabled()) {
            // The gesture listener always sees ACTION_DOWN here, even when a child then takes the
            // gesture, so it can track a later double tap.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mLayoutGestureListener.onTouchEvent(ev, this);
            }
            if (zoomEnabled() && mScaleListener.onTouchEvent(ev)) {
                fHandled = true;
            }
            else {
                // hook into the touch interceptor, which in turn hooks into at least the behavior gesture detector
                fHandled = mTouchInterceptor.onInterceptTouchEvent(ev);
                if (!fHandled) {
                    // A widget listening for swipes takes the whole gesture from its children, so
                    // its children get no touches after the intercept.
                    fHandled = getWidget().isListeningForSwipeGestures();
                }
            }
        }
        return fHandled;
    }

    public TouchInterceptor getTouchInterceptor()
    {
        return mTouchInterceptor;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Order matters: the zoom transform is applied after the background is drawn, so only the
        // widget content below is scaled.
        super.onDraw(canvas);

        float scaleFactor = mScaleListener.getCurrentZoomScale();
        CGPoint pivotPoint = mScaleListener.getPivotPoint();

        /*
         * This code scales the canvas content inside the scrollview and the zoom
         * focus is determined based on the pinch center coordinates.
         */
        if(scaleFactor<=1){
            // At or below 1.0 the content shrinks about the view centre, and the pinch pivot and
            // pan offset are ignored.
            canvas.scale(scaleFactor, scaleFactor, getMeasuredWidth()/2, getMeasuredHeight()/2);
        } else {
            canvas.scale(scaleFactor, scaleFactor, pivotPoint.x,pivotPoint.y);
            CGPoint scaledTransPoint;

            scaledTransPoint = mScaleListener.getScaledTranslationPoint();
            if(scaledTransPoint!=null) {
                // The translation comes after scale, so it is in zoomed units; a null point means
                // there is no pan.
                canvas.translate(scaledTransPoint.x,scaledTransPoint.y);
            }
        }

        getWidget().draw(canvas);
    }

    public void setContentSize(CGSize contentSize)
    {
        this.contentSize = contentSize;
    }

    public CGSize getContentSize()
    {
        return contentSize;
    }

    /**
     * Takes the parent's sizes whatever the mode, so under UNSPECIFIED the size may be 0; children
     * are not measured here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

    }

}
