/*
 * Plays a movie inside a frame view, either from a packaged asset or device resource, or from a
 * remote URL; http and https links can instead be handed to an external viewer. Properties applied
 * by setPropertiesInternal store the source and flags. execute then resets the player, sets the
 * source and creates a SurfaceView once the frame has a measured size. Playback starts at once if
 * the surface already exists, or in surfaceCreated if it does not. Local sources are prepared
 * synchronously, while remote ones are prepared asynchronously and started by the prepared
 * listener. The class also serves as the MediaPlayerControl behind an optional MediaController,
 * and every control call returns a neutral value once stopMediaPlayer has released the player.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.WidgetOnTouchListener;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFSimpleFrame;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the surface holder callback in createSizedSurface, and as the control target of
 * the MediaController built in setHolderAndController.
 */
public class RFMovieWidget extends RFWidget implements SurfaceHolder.Callback,  MediaController.MediaPlayerControl
{
    protected final String TAG = "RFMovieWidget";
    protected MediaController mController = null;
    private SurfaceHolder mHolder = null;
    private SurfaceView mVideoView = null;
    /**
     * Set true in surfaceCreated and cleared in stopMediaPlayer; execute uses it to choose between
     * starting now and deferring the start.
     */
    private boolean mfSurfaceCreated = false;
    private ProgressBar mProgress = null;
    protected boolean mOpenLinksExternally = false;
    protected MediaPlayer mMediaPlayer;
    protected boolean mfSized = false;
    protected int mVideoWidth = 0;
    protected int mVideoHeight = 0;
    /**
     * Tracks whether mHolder has been passed to setDisplay; it is cleared whenever a new surface
     * is created so that the new holder gets attached.
     */
    protected boolean mfHolderAssigned = false;
    protected boolean mfBringToFront = false;
    protected boolean mfHideControls = false;
    /**
     * Last percentage reported by the buffering listener, served to the MediaController through
     * getBufferPercentage.
     */
    protected int mBufferPercentage = 0;
    /**
     * The constructor forces this to false, so auto-play stays off until an "auto-play" property
     * turns it on.
     */
    protected boolean mAutoPlay = true;
    protected boolean mSourceSet = false;
    protected String mDataSource = null;
    protected boolean mfLoop = false;
    /**
     * True after setSource took the URL path. It decides whether the prepared listener starts
     * playback, or whether execute and surfaceCreated do.
     */
    protected boolean mfRemoteSource = false;
    /**
     * mfWasPlaying and mCurrentPositionMsec are recorded by release and stopMediaPlayer;
     * wasPlaying exposes only the flag.
     */
    protected boolean mfWasPlaying = false;
    protected int mCurrentPositionMsec = 0;
    /**
     * Set by setFrame when the frame really changed, and consumed and cleared by applyLayout.
     */
    protected boolean mfFrameChanged = false;
    /**
     * Set by execute when playback was requested before the surface existed; surfaceCreated
     * finishes the start and clears it.
     */
    protected boolean mfDeferredStart = false;
    /**
     * Side length in pixels of the square loading indicator.
     */
    public final static int PROGRESS_BAR_SIZE = 64;

    /**
     * The view and player are created here only when fAssignTagValues is true; otherwise
     * createView must run before any method that touches mView or mMediaPlayer.
     */
    public RFMovieWidget(Activity activity, boolean fAssignTagValues, String widgetName)
    {
        super(activity, fAssignTagValues, widgetName);
        if (fAssignTagValues) createView(activity);
        mAutoPlay = false;
    }

    @Override
    public void createView(Context context) {
        // RFSimpleFrame is the container that every later ViewGroup cast relies on for adding the
        // surface and the spinner.
        mView = new RFSimpleFrame(this, context);
        initializeMediaPlayer(context);
    }

    public MediaPlayer getMediaPlayer(){
        return mMediaPlayer;
    }

    /**
     * Attaches the holder to the player at most once per surface. Unless "hide-controls" is set,
     * it builds one controller anchored on the video surface, and that controller then calls back
     * into this class's control methods.
     */
    public void setHolderAndController(){
        if (!mfHolderAssigned){
            mMediaPlayer.setDisplay( mHolder);
            mfHolderAssigned = true;
        }
        if (!mfHideControls) {
            if (mController == null) {
                mController = new MediaController(getActivity());
                mController.setMediaPlayer(this);
                mController.setAnchorView(mVideoView);
                mController.setEnabled(true);
            }
        }
    }

    /**
     * The first call creates the player and registers all four listeners on it. Later calls only
     * reset the player to its idle state, so a data source must be set again before playback.
     */
    public void initializeMediaPlayer(Context context){
        if ( mMediaPlayer == null){
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener( new RFMovieWidgetOnPreparedListener());
            mMediaPlayer.setOnBufferingUpdateListener(new RFMovieWidgetBufferingUpdateListener());
            mMediaPlayer.setOnVideoSizeChangedListener(new RFMovieWidgetVideoSizeChangedListener());
            mMediaPlayer.setOnErrorListener(new RFMovieWidgetErrorListener());
        } else {
            mMediaPlayer.reset();
        }
    }

    public void onControllerHide() {
        if (mController != null) mController.hide();
    }

    /**
     * Both this callback and surfaceDestroyed only log; teardown of the surface is done by
     * stopMediaPlayer.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,  int height) {
        Log.d(TAG, "surfaceChanged called id = " + getId() + " width = " + width + " height = " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d(TAG, "surfaceDestroyed called id " + getId());
    }

    /**
     * A start requested before the surface existed is finished here. The source is set again
     * because initializeMediaPlayer just reset the player; a remote one starts once prepared.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated id " + getId());
        initializeMediaPlayer (mActivity);
        setHolderAndController();
        mfSurfaceCreated = true;
        if (mfDeferredStart){
            setSource(mDataSource);
            if (!mfRemoteSource) mMediaPlayer.start();
            mfDeferredStart = false;
        }
    }

    /**
     * Centres a fixed 64 by 64 spinner in the measured container. For example, a 320x180 container
     * gives a centre of (160, 90) and bounds from (128, 58) to (192, 122).
     */
    public void layoutLoadingIndicator() {
        if (mProgress != null) {
            int measureWidth = View.MeasureSpec.makeMeasureSpec( PROGRESS_BAR_SIZE, View.MeasureSpec.EXACTLY);
            int measureHeight = View.MeasureSpec.makeMeasureSpec( PROGRESS_BAR_SIZE, View.MeasureSpec.EXACTLY);
            mProgress.measure( measureWidth, measureHeight);
            int centerX = mView.getMeasuredWidth()/2;
            int centerY = mView.getMeasuredHeight()/2;
            mProgress.layout(centerX - PROGRESS_BAR_SIZE/2, centerY - PROGRESS_BAR_SIZE/2,
                             centerX + PROGRESS_BAR_SIZE/2, centerY + PROGRESS_BAR_SIZE/2);
        }
    }

    /**
     * Needs mView to be measured already; otherwise the spinner is centred around (0, 0).
     */
    public void createLoadingIndicator() {
        mProgress = new ProgressBar( mView.getContext());
        mProgress.setIndeterminate(true);
        ((ViewGroup) mView).addView(mProgress);
        layoutLoadingIndicator();
    }

    /**
     * Builds the surface only once, and only after the container has a non-zero measured width and
     * height. It returns true only when a new surface was created, whose callback later triggers
     * surfaceCreated.
     */
    public boolean createSizedSurface( Context context) {
        boolean fSetDisplay = false;
        if (((mVideoView == null) && (mView.getMeasuredWidth() != 0) && (mView.getMeasuredHeight() != 0))) {
            mVideoView = new SurfaceView( context);
            // Z-order is set before the view is added to the container.
            if (mfBringToFront) {
                mVideoView.setZOrderOnTop(true);
            }
            mVideoView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            ((ViewGroup) mView).addView(mVideoView);
            // The surface is measured and laid out right away to fill the container, so it does
            // not wait for a later layout pass.
            int measureWidth = View.MeasureSpec.makeMeasureSpec( mView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int measureHeight = View.MeasureSpec.makeMeasureSpec( mView.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
            mVideoView.measure(measureWidth, measureHeight);
            mVideoView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
            mHolder = mVideoView.getHolder();
            mHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mHolder.addCallback(this);
            // The new holder has not been given to the player yet, so the flag is cleared;
            // setHolderAndController or the remote branch of setSource attaches it.
            mfHolderAssigned = false;
            fSetDisplay = true;
        }
        return fSetDisplay;
    }

    /**
     * Can be called repeatedly; it does nothing once the spinner is gone.
     */
    public void removeLoadingIndicator() {
        if (mProgress != null) {
            ((ViewGroup) mView).removeView(mProgress);
            mProgress = null;
        }
    }

    /**
     * Records the playing state and position before stopMediaPlayer stops the player and possibly
     * releases it.
     */
    public void release() {
        Log.d(TAG, "release id " + this.getId());
        if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())){
            mfWasPlaying = true;
            mCurrentPositionMsec = mMediaPlayer.getCurrentPosition();
        }
        stopMediaPlayer();
    }

    /**
     * Both autoExecute and executeOnLoad report the auto-play flag, so the widget starts itself
     * only when "auto-play" is on.
     */
    @Override
    public boolean autoExecute( List<TagValue> tagValues) {
        return mAutoPlay;
    }

    @Override
    public boolean executeOnLoad() {
        return mAutoPlay;
    }

    @Override
    public boolean execute( RFObject callerObject) throws Exception {
        boolean fSuccess = true;
        if ( mDataSource == null || mDataSource.length() == 0) {
            fSuccess = false;
        } else if (mDataSource.startsWith( "http://") || mDataSource.contains( "https://") || mOpenLinksExternally){
            Intent eventIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(mDataSource));
            // Once set, this flag makes applyFunction ignore every later widget function.
            mOpenLinksExternally = true;
            getActivity().startActivity( eventIntent);
            executeMatchingActions( "playback-started");
        }else{
            // setSource runs before the surface exists so that createSizedSurface can proceed.
            // When the surface is already there a local source is set again and playback starts
            // at once, and a remote one starts once prepared; otherwise the start waits for
            // surfaceCreated.
            initializeMediaPlayer( mActivity);
            setSource( mDataSource);
            createSizedSurface( mActivity);
            if (mfSurfaceCreated) {
                if (!mfRemoteSource) {
                    setSource(mDataSource);
                    mMediaPlayer.start();
                }
            } else {
                mfDeferredStart = true;
            }
        }
        return fSuccess;
    }

    /**
     * A device resource or a name that opens as an asset is played from the APK through a file
     * descriptor; any other string is resolved by LoadView.getDownloadUrl and streamed. Exceptions
     * are not thrown to the caller: they fire "error" actions and are logged.
     */
    protected synchronized void setSource(String dataSource) {
        String mediaFileName = null;
        if (Utility.isDeviceResource( dataSource)) {
            mediaFileName = Utility.getDeviceResourceName( dataSource);
        } else {
            InputStream is = openAsset( dataSource);
            if (is != null) {
                mediaFileName = dataSource;
                // The stream is opened only to test that the asset exists, and is closed at once.
                try{
                    is.close();
                } catch( IOException ex){}
            }
        }

        if (mediaFileName != null) {
            try {
                mfRemoteSource = false;
                AssetManager assetManager = mView.getContext().getAssets();
                String fullPath = getAssetPath(mediaFileName);
                AssetFileDescriptor assetFd;
                assetFd = assetManager.openFd(fullPath);
                long length = assetFd.getLength();
                long start = assetFd.getStartOffset();
                // A reset is needed because execute may call this twice on the same player, and
                // setDataSource is only allowed from the idle state.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(assetFd.getFileDescriptor(), start, length);
                assetFd.close();
                // Synchronous prepare, so a local source can be started immediately after this
                // returns.
                mMediaPlayer.prepare();
                mMediaPlayer.setLooping( mfLoop);
                mSourceSet = true;
            } catch (Exception ex) {
                executeMatchingActions("error");
                Utility.LogException(TAG, ex);
            }
        } else {
            try {
                mfRemoteSource = true;
                String sourceURL = LoadView.getDownloadUrl(this, dataSource);
                mMediaPlayer.setDataSource( sourceURL);
                mSourceSet = true;
                // If no surface exists yet, mHolder is still null here. createSizedSurface clears
                // the flag afterwards, so the real holder is attached later.
                if (!mfHolderAssigned){
                    getMediaPlayer().setDisplay( mHolder);
                    mfHolderAssigned = true;
                }
                // Prepares asynchronously; RFMovieWidgetOnPreparedListener starts playback when
                // preparing completes.
                getMediaPlayer().prepareAsync();
                mMediaPlayer.setLooping( mfLoop);
                mSourceSet = true;
            } catch (Exception ex) {
                executeMatchingActions("error");
                Utility.LogException(TAG, ex);
            }
        }
    }

    public boolean wasPlaying() {
        return mfWasPlaying;
    }

    /**
     * The spinner is always removed and the player stopped. Full teardown happens only when a
     * surface holder exists: the controller is dropped, the display is detached, the player is
     * released and nulled, the surface is removed and "playback-stopped" fires. Without a holder,
     * the player is kept for reuse.
     */
    public void stopMediaPlayer(){
        removeLoadingIndicator();
        if ( mMediaPlayer != null){
            if ( mMediaPlayer.isPlaying()) mfWasPlaying = true;
            mMediaPlayer.stop();
            if (mHolder != null) {
                if (mController != null) {
                    mController.setEnabled(false);
                    mController.hide();
                    mController = null;
                }
                // The display is detached before release, and the surface view is then removed
                // from the container.
                mMediaPlayer.setDisplay(null);
                mMediaPlayer.release();
                ((ViewGroup) mView).removeView(mVideoView);
                mMediaPlayer = null;
                mVideoView = null;
                mHolder = null;
                // Clearing these flags makes the next execute build a new surface and wait for its
                // surfaceCreated.
                mfSurfaceCreated = false;
                mfHolderAssigned = false;
                executeMatchingActions("playback-stopped");
            }
        }
    }

    /**
     * The superclass handles a function first. In external-links mode, every remaining function is
     * ignored but still reported as a success. Unknown names return false.
     */
    @Override
    public boolean applyFunction( String functionName, RFPropertiesImpl properties) throws RFActionException, RFShortcodeException, Exception {
        boolean fSuccess = true;
        if (super.applyFunction( functionName, properties)) {
        } else if (mOpenLinksExternally) {
            // do nothing
        } else if (functionName.equals( "start")) {
            execute(null);
        } else if (functionName.equals( "stop") )  {
            stopMediaPlayer();
        } else if (functionName.equals( "pause"))  {
            if ( mMediaPlayer != null) {
                mMediaPlayer.pause();
                executeMatchingActions( "playback-paused");
            }
        } else if (functionName.equals( "toggle-pause")) {
            if ( mMediaPlayer != null){
                // Starts when no source has been set yet or when the player is not playing;
                // otherwise it pauses.
                if (!mSourceSet || !mMediaPlayer.isPlaying()){
                    mMediaPlayer.start();
                } else {
                    mMediaPlayer.pause();
                    executeMatchingActions( "playback-paused");
                }
            }
        } else if (functionName.equals( "seek-to") ) {
            if ( mMediaPlayer != null) {
                // "seconds" must be a whole number, because parseInt throws on input such as
                // "1.5". For example, "90" seeks to 90000 ms, and a missing value seeks to 0.
                String seconds = properties.getStringProperty("seconds", "0");
                int iSeconds = Integer.parseInt( seconds);
                int iMilliSeconds = iSeconds * 1000;
                mMediaPlayer.seekTo(iMilliSeconds);
            }
        } else {
            fSuccess = false;
        }
        return fSuccess;
    }

    /**
     * Compares against mFrame before the superclass replaces it, so the flag reflects a real
     * change that applyLayout will act on.
     */
    @Override
    public void setFrame(CGRect newFrame) {
        mfFrameChanged = !mFrame.equals(newFrame);
        super.setFrame(newFrame);
        if ( mfFrameChanged && fNeedsLayout) {
            int measureWidth = View.MeasureSpec.makeMeasureSpec(mView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int measureHeight = View.MeasureSpec.makeMeasureSpec(mView.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
            if (mVideoView != null) {
                mVideoView.measure(measureWidth, measureHeight);
            }
            // set progress bar size
            if (mProgress != null) {
                mProgress.measure(measureWidth, measureHeight);
                // The spinner is 64 pixels when either side of the container is smaller than that;
                // otherwise it takes the shorter side, so a 320x180 container gives 180.
                if ((mView.getMeasuredWidth() < PROGRESS_BAR_SIZE) || (mView.getMeasuredHeight() < PROGRESS_BAR_SIZE)) {
                    measureWidth = View.MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, View.MeasureSpec.EXACTLY);
                    measureHeight = View.MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, View.MeasureSpec.EXACTLY);
                    mProgress.measure(measureWidth, measureHeight);
                } else {
                    int progressSize = Math.min( mView.getMeasuredWidth(), mView.getMeasuredHeight());
                    measureWidth = View.MeasureSpec.makeMeasureSpec( progressSize, View.MeasureSpec.EXACTLY);
                    measureHeight = View.MeasureSpec.makeMeasureSpec( progressSize, View.MeasureSpec.EXACTLY);
                    mProgress.measure(measureWidth, measureHeight);
                }

            }
        }
    }

    /**
     * Converts the virtual frame to device coordinates, lays out the container and re-centres the
     * spinner, but only after a real frame change. The surface creation attempt runs on every
     * call, because the container may only now have a measured size.
     */
    @Override
    public void applyLayout() {
        if ( mfFrameChanged && fNeedsLayout) {
            CGRect deviceFrame = mFrame.sizeToDevice();
            Log.d(TAG, "applyLayout virtual " + getId() + " " + mFrame.toString());
            Log.d(TAG, "applyLayout device " + getId() + " " + deviceFrame.toString());
            // The right and bottom edges are origin plus size, truncated to int. For example, x
            // 10.7 and width 100 give a right edge of 110.
            int right = (int)(deviceFrame.origin.x + deviceFrame.size.width);
            int bottom = (int)(deviceFrame.origin.y + deviceFrame.size.height);
            mView.layout((int)deviceFrame.origin.x, (int)deviceFrame.origin.y, right, bottom);
            layoutLoadingIndicator();
            mfFrameChanged = false;
        }
        createSizedSurface(mActivity);
    }

    /**
     * Each side comes from an explicit layout setting, then from the reported video size, and
     * otherwise from a default. The result is measured onto mView so that createSizedSurface later
     * sees a non-zero size.
     */
    @Override
    public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize) {
        float contentWidth;
        if (layoutInfo.widthIsDefined()){
            contentWidth = layoutInfo.getSizeSetting("width", requestedSize.width, 0);
        } else if ( mVideoWidth != 0){
            contentWidth = CGSize.widthFromDevice( mVideoWidth);
        } else {
            contentWidth = requestedSize.width;
        }
        float contentHeight;
        if (layoutInfo.heightIsDefined()){
            contentHeight = layoutInfo.getSizeSetting("height", requestedSize.height, 0);
        } else if ( mVideoHeight != 0){
            contentHeight = CGSize.heightFromDevice( mVideoHeight);
        } else {
            // With no height setting and no video size, a requested width of 320 gives a height of
            // 180.
            contentHeight = contentWidth * .5625f;        // default to 16:9 ratio
        }
        CGSize returnedSize = new CGSize( contentWidth, contentHeight);
        returnedSize.constrainProportionally(requestedSize);

        int measureWidth = (int)CGSize.widthToDevice(returnedSize.width);
        int measureHeight = (int)CGSize.heightToDevice(returnedSize.height);

        measureWidth = View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY);
        measureHeight = View.MeasureSpec.makeMeasureSpec(measureHeight, View.MeasureSpec.EXACTLY);
        mView.measure(measureWidth, measureHeight);
        return returnedSize;
    }

    /**
     * The passed view is ignored; visibility is applied to the container and, if present, the
     * surface. Hiding uses GONE rather than INVISIBLE.
     */
    @Override
    public void applyVisibility(View v, boolean fVisible) {
        if (fVisible) {
            mView.setVisibility(View.VISIBLE);
            if (mVideoView != null) {
                mVideoView.setVisibility(View.VISIBLE);
            }
        } else {
            mView.setVisibility(View.GONE);
            if (mVideoView != null) {
                mVideoView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int applyAlphaToView( float alpha) {
        // The alpha is scaled to 0–255 and truncated, so 0.5 gives 127.
        int pixelAlpha = (int) (alpha * 255f);
        if (mView != null) {
            RFSimpleFrame container = (RFSimpleFrame) mView;
        }
        return pixelAlpha;
    }

    /**
     * Consumes the movie properties after the superclass has processed its own, and returns the
     * remaining tags unprocessed. A source counts as changed when the location differs from the
     * stored one, or when auto-play turns from off to on.
     */
    @Override
    public List<TagValue> setPropertiesInternal( List<TagValue> tagValueList,  RFSandbox sandbox) throws RFShortcodeException {
        List<TagValue> inheritedProperties = super.setPropertiesInternal(tagValueList, sandbox);
        boolean fSourceChanged = false;
        ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
        for ( int iProp=0; iProp < inheritedProperties.size(); iProp++) {
            TagValue tagValue = inheritedProperties.get(iProp);
            if (tagValue.mTag.equals("movie-location")) {
                // When a previous location was already set, any spinner is removed whenever a
                // location arrives, even an unchanged one.
                if (mDataSource != null){
                    removeLoadingIndicator();
                }
                if (((mDataSource == null) || (!mDataSource.equals( tagValue.mValue)))){
                    mDataSource = tagValue.mValue;
                    fSourceChanged = true;
                }
            } else if (tagValue.mTag.equals("open-links-externally")){
                mOpenLinksExternally = Utility.getBoolean( tagValue.mValue);
            } else if (tagValue.mTag.equals("bring-to-front")){
                mfBringToFront = Utility.getBoolean( tagValue.mValue);
            } else if (tagValue.mTag.equals("hide-controls")){
                mfHideControls = Utility.getBoolean( tagValue.mValue);
            } else if (tagValue.mTag.equals("loop")){
                mfLoop = Utility.getBoolean( tagValue.mValue);
            } else if (tagValue.mTag.equals("auto-play")){
                boolean fAutoPlay = Utility.getBoolean( tagValue.mValue);
                // For example, "auto-play" true while mAutoPlay is false marks the source as
                // changed, so the surface is prepared again below.
                if (fAutoPlay && !mAutoPlay) fSourceChanged = true;
                mAutoPlay = fAutoPlay;
            } else {
                unprocessedTagValues.add( tagValue);
            }
        }
        if (fSourceChanged){
            // A playing player is stopped first, and with a surface holder this releases it;
            // execute creates a new player later.
            if (( mMediaPlayer != null) && (mMediaPlayer.isPlaying()))  stopMediaPlayer();
            if (mDataSource != null) createSizedSurface( mActivity);
        }
        return unprocessedTagValues;
    }

    @Override
    public void setOnTouchListener() {
        // Replaces the generic touch handling with one that also shows the media controls.
        setOnTouchListener( this.new VideoOnTouchListener());
    }

    /**
     * Shows the controller only when a player, a surface and a controller all exist. Any failure
     * in show is logged and swallowed, and the return value of WidgetOnTouchListener decides
     * whether the touch is consumed.
     */
    public class VideoOnTouchListener implements View.OnTouchListener {
        private WidgetOnTouchListener mTouchListener= new WidgetOnTouchListener();

        @Override
        public boolean onTouch(View view, MotionEvent event) { // showing media controls
            if ((mMediaPlayer != null) && (mVideoView != null) && (mController != null)) {
                try{
                    mController.show();
                } catch ( Exception ex) {
                    Log.e(TAG, "The media Controller threw an exception " + ex.getMessage());
                }
            }
            return mTouchListener.onTouch(view, event);
        }
    }

    /**
     * Only starts playback when mfRemoteSource is set, for a source prepared asynchronously; local
     * files prepared synchronously are started by execute instead.
     */
    protected class RFMovieWidgetOnPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared( MediaPlayer mp) {
            // The spinner is removed for both local and remote sources.
            removeLoadingIndicator();
            if (mfRemoteSource ) {
                mMediaPlayer.setLooping( mfLoop);
                mMediaPlayer.start();
                executeMatchingActions("playback-started");
            }
        }
    }

    /**
     * The first update below 100 fires "started-buffering" once for this listener instance. At 100
     * the listener unregisters itself and fires "finished-buffering" followed by "load-playable".
     */
    protected class RFMovieWidgetBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
        protected boolean mStarted = false;
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.d(TAG, "buffering " + percent);
            mBufferPercentage = percent;
            if (percent == 100) {
                mMediaPlayer.setOnBufferingUpdateListener(null);
                executeMatchingActions("finished-buffering");
                executeMatchingActions("load-playable");
            } else if (!mStarted) {
                executeMatchingActions("started-buffering");
                mStarted = true;
            }
        }
    }

    /**
     * The reported size feeds getPreferredSizeForLayoutSize, and refreshAncestorList is then
     * called with the widget's current tag values.
     */
    protected class RFMovieWidgetVideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.d(TAG, "video size is " + width + ", " + height);
            mVideoWidth = width;
            mVideoHeight = height;
            refreshAncestorList( getTagValues());
        }
    }

    /**
     * For a non-empty source, a device resource only fires "error" actions. Any other source stops
     * the player and offers the source to external apps through a chooser. Returning false tells
     * MediaPlayer that the error was not handled.
     */
    protected class RFMovieWidgetErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError( MediaPlayer mp, int what, int extra) {
            String error = "media player error what = " + what + " extra = " + extra;
            Log.e(TAG, error);
            if (( mDataSource != null) && (!mDataSource.equals(""))){
                if (Utility.isDeviceResource( mDataSource)) {
                    executeMatchingActions( "error");
                } else{
                    stopMediaPlayer();
                    Intent eventIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(mDataSource));
                    getActivity().startActivity( Intent.createChooser( eventIntent, "Movie Player"));
                }
            }

            return false;
        }
    }

    /**
     * The controller is always allowed to pause and to seek in both directions.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Each control method returns 0 or false, or does nothing, when stopMediaPlayer has already
     * released and nulled the player.
     */
    @Override
    public int getAudioSessionId() {
        return (mMediaPlayer != null) ? mMediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        // Returns the last value stored by the buffering listener, not a fresh query to the
        // player.
        return (mMediaPlayer != null) ? mBufferPercentage : 0;
    }

    @Override
    public int getCurrentPosition() {
        return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return (mMediaPlayer != null) ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    public void pause() {
        if ( mMediaPlayer != null) mMediaPlayer.pause();
    }

    @Override
    public void seekTo( int pos) {
        if (mMediaPlayer != null) mMediaPlayer.seekTo( pos);
    }

    @Override
    public void start() {
        if ( mMediaPlayer != null) mMediaPlayer.start();
    }
}
