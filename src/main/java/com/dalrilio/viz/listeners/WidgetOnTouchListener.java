package com.dalrilio.viz.listeners;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

public class WidgetOnTouchListener implements View.OnTouchListener {
    protected final String TAG = "WidgetOnTouchListener";
    protected float mDownX;
    protected float mDownY;
    /**
     * A touch up must move more than this in both X and Y to count as a fling.
     */
    protected int MOVE_THRESHOLD_PIXELS = 20;

    public WidgetOnTouchListener() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only views implementing RFWidgetHolder can carry this listener; any other view fails the
        // cast.
        RFWidget widget = ((RFWidgetHolder)v).getWidget();

        // record touch motion event if recording macro
        Config.RecordMotionEvent(widget, event);

        // remember where the touch started
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        }

        // if the widget is registered as listening for swipes, see if it's a swipe.
        // if it is, don't process this widget as a touch or touchup - the listener has taken care of
        // it. Otherwise, fall through.
        if (widget.isListeningForSwipeGestures()) {
            // A swipe consumed by the gesture listener ends handling before any touch action runs.
            boolean rc = widget.mGestureDetector.onTouchEvent(event);
            if (rc) return true; // swipe was processed
        }

        // a touch up that moved more than the threshold in both directions from the touch down
        // is not handled here
        boolean flinging = event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) > MOVE_THRESHOLD_PIXELS
                && Math.abs(event.getY() - mDownY) > MOVE_THRESHOLD_PIXELS;
        // Returning false leaves the movement to other listeners such as the layout's scrolling.
        if (flinging) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN && Config.getTouchDebugging()) {
            Toast t = Toast.makeText(widget.getActivity(), widget.toString(), Toast.LENGTH_LONG);
            t.show();
        }

        if (widget.handlesEvents()) {
            // the widget handles its own events
            return false;
        }
        // widget should not respond to touch if not enabled or not visible
        if (!v.isEnabled() || v.getVisibility() != View.VISIBLE)
            return false;

        // With no touch actions anywhere up the hierarchy, the widget only decides whether to
        // consume the event.
        if (!widget.hasActionsInHierarchy("touch") && !widget.hasActionsInHierarchy("touch-up")) {
            if (widget instanceof RFWidgetContainer) {
                RFWidget[] subwidgets = ((RFWidgetContainer)widget).getSubwidgets();
                Rect frame = new Rect();
                // allow the event to go to the subwidgets first.
                for (RFWidget w : subwidgets) {
                    View childView = w.getView();
                    if (childView != null) {
                        childView.getHitRect(frame);
                        // Hit rects are in the parent's coordinates, which match the event
                        // coordinates relative to this container.
                        if (frame.contains((int)event.getX(), (int)event.getY())) {
                            return false;
                        }
                    }
                }
                // The motion event happened in an area of this widget not covered by the widgets,
                // or there are no widgets, so, eat it.
                return (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_DOWN);
            }
            else {
                // eat touch down and touch up events
                return event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_DOWN;

            }
        }

        // a touch up close to the touch down runs the touch actions, unless navigating or waiting on actions
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) < 40 &&
                Math.abs(event.getY() - mDownY) < 40 && RFNavigateAction.inNavigation() == false
                && widget.getActionWaitCount() <= 0) {

            widget.getLoadView().initRefresh("Widget Touch " + widget.getId());

            // Inside a list, the tapped row becomes the selection before any action runs, so
            // actions see the new item.
            RFListDataWidget listData = RFListDataWidget.getParentListData(widget);
            if (listData != null) {
                int index = RFListDataWidget.getListDataIndex(widget);
                listData.setSelectedItem(index);
            }

            // look for a "touch" action registered in the parent hierarchy for this widget.
            List<RFAction> parsedActions = widget.getActionsInHierarchy("touch");
            if (parsedActions != null && !parsedActions.isEmpty()) {
                // Actions run on the widget that declared them, not on the touched descendant.
                RFWidget actionOwner = widget.getWidgetInHierarchyWithActions("touch");

                // execute the touch action for the parent hierarchy that has the action registered.
                actionOwner.executeActions(parsedActions);
            }

            List<RFAction> parsedUpActions = widget.getActionsInHierarchy("touch-up");
            if (parsedUpActions != null && !parsedUpActions.isEmpty()) {
                RFWidget actionOwner = widget.getWidgetInHierarchyWithActions("touch-up");
                // execute the touch-up action for the parent hierarchy that has the action registered.
                actionOwner.executeActions(parsedUpActions);
            }

        }

        // eat touch down and touch up events
        return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
    }

}
