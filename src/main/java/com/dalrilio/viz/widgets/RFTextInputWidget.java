/*
 * An editable text widget built on RFEditText that turns configuration tags into input type, hint,
 * length limit, background, auto-grow and save-value settings, and hands back any tag it does not
 * recognise. setPropertiesInternal and getPropertiesInternal each let the superclass take its tags
 * first and then handle the rest. addActions and the "auto-grow-size" tag share
 * mfAddedTextChangedListener, so at most one RFTextWatcher is added; that watcher refreshes the
 * view and runs "text-changed" actions. setText clears mfTextWatcherUserEntry around a
 * programmatic change so no refresh is started for it, and layout measures the EditText in device
 * units before converting back.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFEditText;

import java.util.ArrayList;
import java.util.List;

public class RFTextInputWidget extends RFTextWidget
{
	/**
	 * Set once a watcher is added so that a later call from addActions or a repeated
	 * "auto-grow-size" tag does not add a second one.
	 */
	protected boolean mfAddedTextChangedListener = false;
	/**
	 * Read by the watcher, which asks for a top-level refresh after each change, and by layout,
	 * which may switch to multi-line when the text is wider than the given width.
	 */
	protected boolean mfAutoGrowSize = true;
	/**
	 * -1 means no limit; any other value from "max-length" is installed as a LengthFilter and
	 * reported back by getPropertiesInternal.
	 */
	protected int mMaxLength = -1;
	protected boolean mfSaveValue = false;
	/**
	 * False only while setText runs, so the watcher skips initRefresh for text the app sets; the
	 * "text-changed" actions still run in that case.
	 */
	protected boolean mfTextWatcherUserEntry = true;
	
	public RFTextInputWidget(Activity activity, boolean fAssignTagValues, String widgetName)
	{
		super(activity, widgetName);
		mDefaultTagValues.add(new TagValue("color", "#000000ff"));
		mName = widgetName;
		// When false, no view is made here and the casts of mView in the other methods need
		// createView to have run first.
		if (fAssignTagValues)
		{
			createView(activity);
		}
		// Given in layout units; getPreferredSizeForLayoutSize converts it to device pixels before
		// it becomes view padding.
		layoutInfo.leftPadding = 10;
	}
	
	@Override
	public void createView(Context context)
	{
		mView = new RFEditText(this, context);
		EditText editText = (EditText) mView;
		// Returning false below leaves the default editor handling in place, so clearing focus is
		// the only added effect.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		    	// For soft keyboard actions the event may be null, so only a hardware Enter key is
		    	// checked here; the action id is checked separately.
		    	if (event != null)
		    	{
		    		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		    		{
		    			mView.clearFocus();//Clearing focus forces the hide of the keyboard
		    		}
		    	}
		    	
		    	if (actionId == EditorInfo.IME_ACTION_DONE) 
		        {
		    		mView.clearFocus();
	        	}

		        return false;
		    }
		});
		
		// Runs last because the listeners it may add are attached to the mView just created.
		addActions();
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> propertyValues, RFSandbox rfSandbox) throws RFShortcodeException
	{
		// Only the tags the superclass leaves are checked below; a tag that matches none of these
		// branches is passed on in the returned list.
		List<TagValue> tagValues = super.setPropertiesInternal(propertyValues, rfSandbox);

		EditText editText = (EditText) mView;

		List<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		for (int iProp = 0; iProp < tagValues.size(); iProp++)
		{
			TagValue tagValue = tagValues.get(iProp);
			if (tagValue.mTag.equals("save-value"))
			{
				mfSaveValue = Utility.getBoolean(tagValue.mValue);
			}
			else if (tagValue.mTag.equals("protected"))//protected text field
			{
				boolean fProtected = Utility.getBoolean(tagValue.mValue);
				if (fProtected)
				{
					// Later "protected" or "keyboard-type" tags overwrite the input type again. The
					// result therefore depends on the order the tags arrive in.
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editText.setTransformationMethod(new PasswordTransformationMethod());
				}
				else
				{
					editText.setTransformationMethod(null);
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}
			else if (tagValue.mTag.equals("style"))
			{
				// Any other style value is still consumed, so it never reaches the returned list.
				if (tagValue.mValue.equals("clear"))
				{
					editText.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			else if (tagValue.mTag.equals("keyboard-type"))
			{
				// An unknown value is consumed with no effect, and "default" changes only the key
				// listener, leaving any earlier input type in place.
				if (tagValue.mValue.equals("number"))
				{
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				else if (tagValue.mValue.equals("email"))
				{
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
				else if (tagValue.mValue.equals("url"))
				{
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				}
				else if (tagValue.mValue.equals("default"))
				{	
					editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, true));
				}
			}
			else if (tagValue.mTag.equals("max-length"))
			{
				// A value that is not an integer makes parseInt throw NumberFormatException, which
				// is not caught here.
				mMaxLength = Integer.parseInt(tagValue.mValue);
				if (mMaxLength != -1)
				{
					// This replaces every existing filter; for example "20" leaves exactly one
					// filter, LengthFilter(20).
					InputFilter[] filterArray = new InputFilter[1];
					filterArray[0] = new InputFilter.LengthFilter(mMaxLength);
					editText.setFilters(filterArray);
				}
				else //remove the length filter if it exists
				{
					InputFilter[] filterArray = editText.getFilters();
					if (filterArray != null && filterArray.length != 0)
					{
						int iInputFilterCount = 0;
						// Compacts in place: filters [A, LengthFilter, B] become [A, B, B] with a
						// count of 2, and the copy below keeps [A, B].
						for (int i = 0; i < filterArray.length; i++)
						{
							if (!(filterArray[i] instanceof InputFilter.LengthFilter))
							{
								filterArray[iInputFilterCount] = filterArray[i];
								iInputFilterCount++;
							}
						}
						
						//resize the filterArray
						InputFilter[] resizedFilterArray = new InputFilter[iInputFilterCount];
						for (int i = 0; i < resizedFilterArray.length; i++)
						{
							resizedFilterArray[i] = filterArray[i];
						}
						editText.setFilters(resizedFilterArray);
					}
				}
			}
			else if (tagValue.mTag.equals("placeholder-text"))
			{
				editText.setHint(tagValue.mValue);
			}			
			else if (tagValue.mTag.equals("auto-grow-size"))
			{
				// Both true and false turn off single-line mode and make sure the watcher exists;
				// the value only changes what the watcher and layout do.
				mfAutoGrowSize = Utility.getBoolean(tagValue.mValue);
				editText.setSingleLine(false);
				if (!mfAddedTextChangedListener)
				{
					RFTextWatcher textChangedListener = new RFTextWatcher(this);
					((RFEditText)mView).addTextChangedListener(textChangedListener);
					mfAddedTextChangedListener = true;
				}
			}
			else
			{
				unprocessedTagValues.add(tagValue);
			}
		}		
		
		return unprocessedTagValues;
	}
	
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> propertyValues)
	{
		// The TagValue objects are changed in place, so the caller reads the new values through
		// its own list; unmatched tags are returned.
		List<TagValue> tagValues = super.getPropertiesInternal(propertyValues);
		List<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		
		EditText editText = (EditText) mView;
		for (int iProp = 0; iProp < tagValues.size(); iProp++)
		{
			TagValue tagValue = tagValues.get(iProp);
			if (tagValue.mTag.equals("placeholder-text"))
			{
				// Without a hint, the value coming from the superclass is left as it was.
				if (editText.getHint() != null)
				{
					tagValue.mValue = editText.getHint().toString();
				}
			}
			else if (tagValue.mTag.equals("max-length"))
			{
				// With no limit set, the value from the superclass is kept unchanged.
				if (mMaxLength != -1)
				{
					tagValue.mValue = Integer.toString(mMaxLength);
				}
			}
			else
			{
				unprocessedTagValues.add(tagValue);
			}
		}
		
		return unprocessedTagValues;
	}
	
	public void addActions()
	{
		// The focus listener is set only when at least one focus action exists, and it runs
		// whichever of the two matches the new focus state.
		if (countMatchingActions("lost-focus") > 0 || countMatchingActions("got-focus") > 0)
		{
			mView.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) 
	            {
	                if(hasFocus) 
	                {
	                	executeMatchingActions("got-focus");
	                }
	                else
	                {
	                	executeMatchingActions("lost-focus");
	                }
	            }
	        });   		
		}

		// If an "auto-grow-size" tag already added a watcher, the flag keeps a second one from
		// being added.
		if (countMatchingActions("text-changed") > 0 && !mfAddedTextChangedListener)
		{
			RFTextWatcher textChangedListener = new RFTextWatcher(this);
			((RFEditText)mView).addTextChangedListener(textChangedListener);
			mfAddedTextChangedListener = true;
		}
	}
	
	@Override
	public void setOnTouchListener()
	{
		//no listener setup here
	}
	
	/**
	 * As an inner class it reads the enclosing widget's mfTextWatcherUserEntry and mfAutoGrowSize
	 * fields directly, while actions run through the stored widget reference.
	 */
	public class RFTextWatcher implements TextWatcher
	{
		protected RFTextInputWidget mRFTextInputWidget;
		
		public RFTextWatcher(RFTextInputWidget rfTextInputWidget)
		{
			mRFTextInputWidget = rfTextInputWidget;
		}
		
		@Override
		public void afterTextChanged(Editable s) 
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (mfTextWatcherUserEntry)//let's not call refresh if user entry is false, means the app sent the data in
			{
				getLoadView().initRefresh("Text Changed");
			}
			mRFTextInputWidget.executeMatchingActions("text-changed");
			if (mfAutoGrowSize)
			{
				// Hands the widget and its current tags to the load view so that its size can be
				// worked out again after the text changed.
				getLoadView().setTopLevelRefreshWidget(mRFTextInputWidget, mRFTextInputWidget.getTagValues());
			}
		}

		/**
		 * Not part of TextWatcher; any exception from the refresh or the touch actions is logged
		 * and not rethrown.
		 */
		public void onClick(View v) 
		{
			try
			{
				mRFTextInputWidget.getLoadView().initRefresh("Text Clicked");
				mRFTextInputWidget.executeMatchingActions("touch");
				mRFTextInputWidget.executeMatchingActions("touch-up");
			}
			catch (Exception ex)
			{
				Utility.LogException("RFTextWidget", ex);
			}
		}
	}
	
	@Override
	public void setText(String text)
	{
		EditText editText = (EditText) mView;
		// EditText.setText notifies its watchers during the call, so the flag must be false before
		// it and set back to true after it.
		mfTextWatcherUserEntry = false;
		editText.setText(text);
		mfTextWatcherUserEntry = true;
	}

	@Override
	public String getText()
	{
		EditText editText = (EditText) mView;
		return editText.getText().toString();
	}
	
	@Override	
	public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize)
	{
		RFEditText editText = (RFEditText) mView;
		
		CGSize ulPadding = new CGSize(layoutInfo.leftPadding, layoutInfo.topPadding);
		CGSize ulPaddingDevice = ulPadding.sizeToDevice();
		
		CGSize lrPadding = new CGSize(layoutInfo.rightPadding, layoutInfo.bottomPadding);
		CGSize lrPaddingDevice = lrPadding.sizeToDevice();
		// Padding is set before measuring so that the measured size includes it.
		mView.setPadding((int)ulPaddingDevice.width, (int)ulPaddingDevice.height, (int)lrPaddingDevice.width, (int)lrPaddingDevice.height);
		CGSize requestedScreenSize = requestedSize.sizeToDevice();
	    
		Paint paint = editText.getPaint();
		float textWidth = paint.measureText(getText());
		// Multi-line is turned on only when the text is wider than the space, auto-grow is on, the
		// width is fixed and the height is free to grow.
		if (textWidth > requestedScreenSize.width && mfAutoGrowSize && layoutInfo.widthIsDefined() && !layoutInfo.heightIsDefined())
		{
			editText.setSingleLine(false);
		}
		
		// makeMeasureSpec keeps the size out of the mode bits, so an unbounded size becomes the
		// largest one. Width is EXACTLY unless the requested width is FLT_MAX, where it becomes an
		// upper bound; height is always an upper bound.
		int widthMeasureMode = (requestedSize.width == RFLayoutWidget.FLT_MAX) ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
		int heightMeasureMode = View.MeasureSpec.AT_MOST;
		int preferredWidthSpec = View.MeasureSpec.makeMeasureSpec((int)requestedScreenSize.width, widthMeasureMode);
		
		int preferredHeightSpec = View.MeasureSpec.makeMeasureSpec((int)requestedScreenSize.height, heightMeasureMode);
		
		mView.measure(preferredWidthSpec, preferredHeightSpec);
		Log.d("RFTextWidget", "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() + ")");
		CGSize deviceSize = new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight());
		
		// Converts the measured pixels back into layout units, the same units as requestedSize.
		return deviceSize.sizeFromDevice();
	}

	@Override
	public String getFormValue() 
	{
		return ((RFEditText) mView).getText().toString();
	}

	@Override
	public boolean isFormValueValid() 
	{
		if(mfIsRequired)
		{
			String formValue = getFormValue();
			// Only an empty string fails; a value of just spaces counts as filled in.
			if(formValue == null || formValue.equalsIgnoreCase(""))
			{
				return false;
			}
		}
		return true;
	}
	
	public boolean getSaveValue()
	{
		return mfSaveValue;
	}
	
	@Override
	public void retainValue()
	{
		// Stores mText rather than what the EditText holds now, tagged as "text".
		TagValue tagValue = new TagValue("text", mText);
		addTagValue(tagValue);
	}
	
	@Override
	public boolean applyFunction(String functionName, RFPropertiesImpl evalContext) throws RFActionException, RFShortcodeException, Exception
	{
		// Names the superclass handles never reach the keyboard cases below.
		boolean fApplied = super.applyFunction(functionName, evalContext);
		if (fApplied)
		{
			return true;
		} 
		Log.d("RFTextWidget", "applying function " + functionName + " to " + getId());
		if (functionName.equals("hide-keyboard"))
		{
			fApplied = true;
			RFEditText rfEditText = (RFEditText) mView;
			// The window token ties the hide request to the window that holds this field.
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rfEditText.getWindowToken(), 0);
		}
		else if (functionName.equals("show-keyboard"))
		{
			fApplied = true;
			RFEditText rfEditText = (RFEditText) mView;
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(rfEditText, 0);
		}
		
		// False for any name that neither the superclass nor these two cases handle.
		return fApplied;
	}	
}
