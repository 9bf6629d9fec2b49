/*
 * Implements an invisible widget that fires its "timer-fired" actions after an interval, once or
 * repeatedly, using TimerTasks scheduled on the shared timer from Config.getTimer().
 * setPropertiesInternal stores the interval (in milliseconds), enabled and repeat values, then
 * cancels, keeps or reschedules the task to match. The "start" and "stop" functions do the same on
 * demand. mTimerTask is shared between this widget and the running task, whose run fires the
 * actions only while the field is non-null. For a one-shot task the load view's refresh count is
 * raised when it is scheduled and lowered exactly once, either when it runs or when a cancel stops
 * it first.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class RFTimerWidget extends RFWidget
{
    /**
     * Current scheduled task, or null when no timer is running; a TimerTask cannot be rescheduled,
     * so a fresh one is created on each start.
     */
    protected TimerTask     mTimerTask;
    /**
     * Interval in milliseconds, used both as the first delay and as the repeat period.
     */
    protected int           mTimerInterval  = 1000;
    protected boolean       mRepeat         = false;
    protected boolean       mEnabled        = true;
    
    
    /**
     * Passes only the activity and type to the superclass; the widget has no view.
     */
    public RFTimerWidget(Activity activity, boolean fAssignTagValues, String actualType)
    {
        super(activity, actualType);
        
        // No UI associated with this object
        mView = null ;
        
    }
    

    /**
     * Intentionally does nothing because there is no view to build.
     */
    public void createView(Context context)
    {
    }


    @Override
    public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList)
    {
        List<TagValue> unprocessedTagValueList = super.getPropertiesInternal(tagValueList);
        
        ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>() ;
        for (int iProp = 0 ; iProp < unprocessedTagValueList.size() ; ++ iProp)
        {
            TagValue tagValue = unprocessedTagValueList.get(iProp) ;

            // Fills the caller's TagValue objects in place; for example 1500 ms is reported as
            // "1.5".
            if (tagValue.mTag.equals("interval-in-seconds"))
            {
                // Note that the interval is stored in millis
                tagValue.mValue = Float.toString(mTimerInterval / 1000.0F);
            }
            else if (tagValue.mTag.equals("enabled"))
            {
                tagValue.mValue = Utility.toYesNo(mEnabled) ;
            }
            else if (tagValue.mTag.equals("repeat"))
            {
                tagValue.mValue = Utility.toYesNo(mRepeat) ;
            }
            else
            {
                unprocessedTagValues.add(tagValue) ;
            }
        }
        
        return unprocessedTagValues ;
    }

    
    
    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox)  throws RFShortcodeException
    {
        // Remembers the previous interval and repeat so a change can be detected after the loop.
        List<TagValue> unprocessedTagValueList = super.setPropertiesInternal(tagValueList, sandbox);

        // Process changes that require anything other than just an assignment of the property value
        int originalTimerInterval = mTimerInterval ;
        boolean originalRepeat = mRepeat ;
        
        ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>() ;
        for (int iProp = 0 ; iProp < unprocessedTagValueList.size() ; ++ iProp)
        {
            TagValue tagValue = unprocessedTagValueList.get(iProp) ;
            // Tags with a null value are dropped entirely, neither applied nor returned as
            // unprocessed.
            if (tagValue.mValue != null)
            {
                // Seconds are multiplied by 1000 and truncated, so "0.25" becomes 250 ms.
                if (tagValue.mTag.equals("interval-in-seconds"))
                {
                    // Note that the interval is stored in millis
                    mTimerInterval = (int)(Utility.parseFloat(tagValue.mValue) * 1000);
                }
                else if (tagValue.mTag.equals("enabled"))
                {
                    mEnabled = Utility.getBoolean(tagValue.mValue) ;
                }
                else if (tagValue.mTag.equals("repeat"))
                {
                    mRepeat = Utility.getBoolean(tagValue.mValue) ;
                }
                else
                {
                    unprocessedTagValues.add(tagValue) ;
                }
            }
        }
        
        
        // TODO check for null mTag handling. May have to be explicit about the enable change
        if (!mEnabled)
        {
            // Turn off the timer if there is one running
            if (mTimerTask != null)
            {
                // Cancelling a one-shot before it runs also lowers the refresh count, through
                // RFTimerTask.cancel.
                mTimerTask.cancel() ;
                mTimerTask = null ;
            }
        }
        else if (mEnabled)
        {
            // Note that if disabled, no timer would be running but if enabling, the timer is started
            // because it was disabled before this change.
            if (mTimerInterval != originalTimerInterval || mRepeat != originalRepeat || mTimerTask == null)
            {
                // Stop the old timer before creating a new one
                if (mTimerTask != null)
                {
                    mTimerTask.cancel() ;
                }
                    
                // Reached when the interval or repeat changed, or no task exists; the repeating
                // form uses the interval as both the initial delay and the period.
                if (mRepeat)
                {
                    mTimerTask = new RFTimerTask(true);
                    Config.getTimer().schedule(mTimerTask, mTimerInterval, mTimerInterval);
                }
                else
                {
                    mTimerTask = new RFTimerTask(false);
                    // Raised before scheduling and balanced by the task's run or by a successful
                    // cancel.
                    getLoadView().incrementActionRefreshCount(getId(), "timer-fired") ;
                    Config.getTimer().schedule(mTimerTask, mTimerInterval);
                }
            }
        }
        
        return unprocessedTagValues ;
    }

    
    
    public boolean execute()
    {
        return true;
    }

    
    /**
     * Returns true only when a running task was cancelled and cleared.
     */
    public boolean stop()
    {
        boolean fResult = false;

        if (mTimerTask != null)
        {
            mTimerTask.cancel();
            mTimerTask = null;
            fResult = true;
        }

        return fResult;
    }
    
    

    /**
     * Superclass functions take precedence; "start" reschedules using the current settings even if
     * the widget is disabled, and unknown names return false.
     */
    public boolean applyFunction(String functionName, RFPropertiesImpl functionPropertiesImpl)
            throws RFActionException, RFShortcodeException, Exception
    {
        boolean fResult;

        // Try super class functions first
        if (super.applyFunction(functionName, functionPropertiesImpl))
        {
            fResult = true;
        }
        else if (functionName.equals("start"))
        {
            // Reset the old timer settings
            stop();
            fResult = true;

            if (mRepeat)
            {
                mTimerTask = new RFTimerTask(true);
                Config.getTimer().schedule(mTimerTask, mTimerInterval, mTimerInterval);
            }
            else
            {
                mTimerTask = new RFTimerTask(false);
                getLoadView().incrementActionRefreshCount(getId(), "timer-fired") ;
                Config.getTimer().schedule(mTimerTask, mTimerInterval);
            }
        }
        else if (functionName.equals("stop"))
        {
            fResult = true;

            if (mTimerTask != null)
            {
                mTimerTask.cancel();
                mTimerTask = null;
            }
        }
        else
        {
            fResult = false;
        }

        return fResult;
    }

    
    private class RFTimerTask extends TimerTask
    {
        /**
         * Decides whether this task owns a refresh-count increment it must release.
         */
        boolean mfRepeat = false ;
        
        public RFTimerTask(boolean fRepeat)
        {
            mfRepeat = fRepeat ;
        }
        
        /**
         * Runs on the timer's thread; a one-shot releases its refresh count after firing whether
         * or not actions ran.
         */
        @Override
        public void run()
        {
            // A stopped timer might get executed anyway so don't fire the actions if stopped.
            if (mTimerTask != null)
            {
                executeMatchingActions("timer-fired");
            }
        
            if (!mfRepeat)
            {
                getLoadView().decrementActionRefreshCount(getId(), "timer-fired") ;
            }
        }

        /** A one-shot cancelled before it ran lowers the refresh count its scheduling raised. */
        @Override
        public boolean cancel()
        {
            // TimerTask.cancel returns true only if it prevented an execution that had not yet
            // happened, so the count is lowered at most once per one-shot.
            boolean fCancelled = super.cancel();
            if (fCancelled && !mfRepeat)
            {
                getLoadView().decrementActionRefreshCount(getId(), "timer-fired") ;
            }
            return fCancelled;
        }
        
    }
    
    
}
