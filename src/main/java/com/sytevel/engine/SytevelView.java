package com.sytevel.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.Vector;

/**
 * The SytevelView is a View component which can be inserted into an Android
 * application by XML configuration or called directly. A listener is used to
 * provide hooks to the native functionality.
 */
public class SytevelView extends SurfaceView {
    /** Extra loadUrl flag for standard URL loading */
    public final static int LOAD_DEFAULT = 0;

    /** Extra loadUrl flag for URL loads that should be excluded from history */
    public final static int LOAD_NO_HISTORY = 0x0001;

    private static final String TAG = "SytevelView";

	private SytevelViewHistory mViewHistory = new SytevelViewHistory();

    private SytevelViewListener mViewListener;

    private SurfaceHolderCallback mSurfaceHolderCallback;

    private boolean mPlatformThreadStarted = false;
    
    // settings
    private ScrollingBehaviour mScrollBehaviour = ScrollingBehaviour.FINGER_SCROLLING;

    private volatile boolean mReadyForMove = true;
    private int mLastX;
    private int mLastY;
    private long mLastMoveTimeMillis = -1;

    private String mUrl;
    private int mLoadUrlFlags = LOAD_DEFAULT;
    
    private int mViewTop = 0;

    private double mZoomFactor = 1.0;
    private TextZoomValue mTextZoomValue = TextZoomValue.NORMAL;

    private Vector<String> mPreloadedPlugins;

    private boolean mPlatformThreadBlocked = false;

    private boolean mConfirmResponse = false;
    private String mPromptResponse;
	private int mSelectResponse;
    private SytevelAuthResponse mAuthResponse;

    private boolean mLastCharWasAlt = false;

    private SytevelLocation mLocation;
    
    private String mHTTPProxy;
    private String mHTTPSProxy;
    private String mNoHTTPProxy;

    private String mICUDataPath = null;

    private String mConfigFilePath = "sytevel.cfg";

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {

        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated");

            handleSurfaceCreated(holder.getSurface());
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged format " + format + " size " + width + "x" + height);

            onSizeChangedNative(width, height);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed");

            onSurfaceDestroyedNative();
        }
    }

    private class SytevelGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        // How much the visible height must shrink to assume that the keyboard is displayed.
        private final static int KEYBOARD_HEIGHT_THRESHOLD = 150;

        private View mView;

        SytevelGlobalLayoutListener(View view) {
            mView = view;
        }

        public void onGlobalLayout() {
            if (!mPlatformThreadStarted) {
                return;
            }

            // Figure out the amount of height used by the keyboard
            Rect visibleRect = new Rect();
            mView.getWindowVisibleDisplayFrame(visibleRect);
            int visibleHeight = visibleRect.height();
            int viewHeight = mView.getHeight();
            // The keyboard is assumed shown when more than 150 pixels of the view's height are
            // hidden; smaller gaps such as a status bar are ignored.
            boolean keyboardDisplayed = (viewHeight - visibleHeight) > KEYBOARD_HEIGHT_THRESHOLD;
            // The height passed is measured from mViewTop, the top offset last reported through
            // onSizeChanged(int, int).
            onKeyboardNative(keyboardDisplayed, visibleRect.width(), visibleHeight - mViewTop);            
        }
    }

    /**
     * Initialisation of the Sytevel native library
     */
    static {
        loadLibrary("eklibrary");
        loadLibrary("webkit_sytevel");
        loadLibrary("ekiohplatform");
    }

    /**
     * Initialise the engine with the given window and configuration file and a
     * list of preloaded plugins and the dpi for creation of a static dpi media query
     */
    private native boolean initialiseEngineNative(Surface surface, String file, String[] plugins,
        String extDataDir, String icuDir, int dpi);

    /**
     * Is the engine already running
     */
    private native boolean isEngineRunningNative();

    /**
     * Add a preloaded plugin for the given MIME type
     */
    private native void addPreloadedPluginNative(String mimeType);

    /**
     * Load the given URL
     */
    private native void onLoadUrlNative(String url);

    /**
     * Resize the engine window
     */
    private native void onSizeChangedNative(int width, int height);

    /**
     * Notification of touch event (screen-pixel co-ordinates)
     */
    private native void onTouchEventDownNative(int x, int y, boolean shift, boolean alt);
    private native void onTouchEventMoveNative(int x, int y, boolean shift, boolean alt);
    private native void onTouchEventUpNative(int x, int y, boolean shift, boolean alt);

    /**
     * Notification of hardware key event
     */
    private native void onKeyNative(int code, int unicode, boolean shift, boolean alt,
        boolean down);
    
    /**
     * Notification of on-screen keyboard visibility and visible-height-of-view change
     */
    private native void onKeyboardNative(boolean keyboardDisplayed, int width, int height);

    /**
     * Notification of callback
     */
    private native void onCallbackNative(String name);

    /**
     * Notification of surface creation
     */
    private native void onSurfaceCreatedNative(Surface surface);

    /**
     * Notification of surface destruction
     */
    private native void onSurfaceDestroyedNative();

    /**
     * Notification of location error
     */
    private native void onLocationErrorNative(int code, String message);

    /**
     * Notification of location update
     */
    private native void onLocationUpdateNative(SytevelLocation location);

    /**
     * Set the scroll mode for subsequent touch events
     */
    private native void onSetScrollBehaviourNative(int type);
    
    /**
     * Set the HTTP proxy for subsequent HTTP requests 
     */
    private native void onSetHTTPProxyNative(String url);    
    
    /**
     * Set the HTTPS proxy for subsequent HTTPS requests 
     */
    private native void onSetHTTPSProxyNative(String url);
    
    /**
     * Set the no-HTTP proxy for subsequent HTTP and HTTPS requests 
     */
    private native void onSetNoHTTPProxyNative(String url);    

    /**
     * Set the given value for the given engine config
     * 
     * @param name
     * @param value
     * @return true if the value was accepted
     */
    private native boolean onSetConfigNative(String name, String value);

    /**
     * Construct the Sytevel view
     */
    public SytevelView(Context context) {
        super(context);
    }

    /**
     * Construct the Sytevel view from an XML element
     */
    public SytevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Construct the Sytevel view from an XML element with a style
     */
    public SytevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Add a preloaded plugin for the given MIME type
     * 
     * @param mimeType
     */
    public synchronized void addPreloadedPlugin(String mimeType) {
        Log.i(TAG, "addPreloadedPlugin " + mimeType);

        if (mPreloadedPlugins == null)
        {
        	mPreloadedPlugins = new Vector<String>();
        }

        mPreloadedPlugins.add(mimeType);
    }

    /**
     * Set an engine configuration key-value pair
     *
     * @param key
     * @param value
     * @throws SytevelConfigException if the engine rejects the pair
     */
    public synchronized void setConfig(String key, String value)
        throws SytevelConfigException
    {
        Log.i(TAG, "setConfig " + key + ":" + value);

        if (false == onSetConfigNative(key, value))
        {
            throw new SytevelConfigException(key + ":" + value);
        }
    }
    
    /**
     * Specify the configuration file
     * 
     * @param file
     */
    public synchronized void setConfigFile(String file) {
    	Log.i(TAG, "loadConfigFile " + file);
    	mConfigFilePath = file;
    }
    
    /**
     * Specify the data directory where the ICU library .dat file
     * resides
     * 
     * @param icuDir
     */
    public synchronized void setICUDataPath(String icuDir) {
        Log.i(TAG, "setICUDataPath " + icuDir);
        mICUDataPath = icuDir;
    }

    /**
     * Specify the HTTP proxy to use for subsequent HTTP requests
     * 
     * @param url
     */
    public synchronized void setHTTPProxy(String url) {
    	Log.i(TAG, "setHTTPProxy " + url);
    	mHTTPProxy = url;
    	if (mPlatformThreadStarted) {
    		onSetHTTPProxyNative(url);
    	}
    }
    
    /**
     * Specify the HTTPS proxy to use for subsequent HTTPS requests
     * 
     * @param url
     */
    public synchronized void setHTTPSProxy(String url) {
    	Log.i(TAG, "setHTTPSProxy " + url);
    	mHTTPSProxy = url;
    	if (mPlatformThreadStarted) {
    		onSetHTTPSProxyNative(url);
    	}
    }
    
    /**
     * Specify the no-proxy hosts and domains
     * 
     * @param hosts
     */
    public synchronized void setNoHTTPProxy(String hosts) {
    	Log.i(TAG, "setHTTPProxy " + hosts);
    	mNoHTTPProxy = hosts;
    	if (mPlatformThreadStarted) {
    		onSetNoHTTPProxyNative(hosts);
    	}
    }

    /**
     * Set the listener for view events
     * 
     * @param listener
     */
    public synchronized void setViewListener(SytevelViewListener listener) {
        mViewListener = listener;
    }

    /**
     * Set the scrolling behaviour
     * 
     * @param type
     */
    public synchronized void setScrollingBehaviour(ScrollingBehaviour type) {
        mScrollBehaviour = type;
        if (mPlatformThreadStarted) {
            onSetScrollBehaviourNative(type.ordinal());
        }
    }

    /**
     * Get the scrolling behaviour
     * 
     * @return type
     */
    public synchronized ScrollingBehaviour getScrollingBehaviour() {
        return mScrollBehaviour;
    }

    /**
     * Load the given URL
     * 
     * @param url
     */
    public synchronized void loadUrl(String url, int flags) {
        Log.i(TAG, "loadUrl " + url + " flags " + flags);

        if (!ensurePlatformThreadStarted()) {
        	return;
        }

        boolean handled = false;
        try {
            // see if it's a javascript fragment and if so use the callback
            // instead
            if (url.substring(0, 11).toLowerCase().equals("javascript:")) {
                // Script URLs go through the callback channel and do not update mLoadUrlFlags, so
                // they never touch history handling.
                onCallbackNative("javascript:"  + url.substring(11));
                handled = true;
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        } finally {
            if (!handled) {
                // Flags are kept until the page ends or fails, when onLoadEnd or onLoadError
                // resets them to LOAD_DEFAULT.
                mLoadUrlFlags = flags;
                onLoadUrlNative(url);
            }
            // grab focus
            requestFocus();
        }
    }
    
    /**
     * Load the given URL
     * 
     * @param url
     */
    public synchronized void loadUrl(String url) {
        loadUrl(url, LOAD_DEFAULT);
    }
    
    /**
     * Reload the current page
     * 
     * @param fromCache 
     *            currently not passed on to the engine
     */
    public synchronized void reload(boolean fromCache)
    {
        Log.i(TAG, "reload");
        
        if (!ensurePlatformThreadStarted()) {
        	return;
        }
        
        onCallbackNative("reload");
    }

    /**
     * Stop loading the currently loading URL
     */
    public synchronized void stop() {
        Log.i(TAG, "stop");
        if (!ensurePlatformThreadStarted()) {
        	return;
        }
        onCallbackNative("stop");
    }

    /**
     * Return to the previous page in the history
     * 
     * @return true if there was a previous page
     */
    public synchronized boolean back() {
        Log.i(TAG, "back");

        if (!ensurePlatformThreadStarted()) {
        	return false;
        }
        
        // History navigation loads through onLoadUrlNative directly, leaving mLoadUrlFlags
        // unchanged.
        String url = mViewHistory.back();
        if (url != null) {
        	onLoadUrlNative(url);
            return true;
        }
        return false;
    }

    /**
     * Move forward to the next page in the history
     * 
     * @return true if there was a next page
     */
    public synchronized boolean forward() {
        Log.i(TAG, "forward");
        String url = mViewHistory.forward();
        if (url != null) {
        	onLoadUrlNative(url);
            return true;
        }
        return false;
    }

    /**
     * Set the zoom factor
     * 
     * @param factor
     */
    public synchronized void setZoom(double factor) {
        Log.i(TAG, "set zoom " + factor);

        if (!ensurePlatformThreadStarted()) {
        	return;
        }
        
        mZoomFactor = factor;
        // The engine receives a whole percentage; for example a factor of 1.25 becomes "zoom:125",
        // and the fraction is truncated, so 0.333 becomes 33.
        onCallbackNative("zoom:" + (int)(100.0 * factor));
    }

    /**
     * Get the zoom factor
     * 
     * @return factor
     */
    public synchronized double getZoom() {
        return mZoomFactor;
    }
    
    /** 
     * Possible text zoom values for setTextZoom
     */
    public static enum TextZoomValue {
    	SMALLEST,    		// 50%
    	SMALLER,			// 75%
    	NORMAL,				// 100%
    	BIGGER,				// 133%
    	BIGGEST;			// 200%
    };

    /**
     * Set the text zoom level
     * 
     * @param textZoomValue
     */
    public synchronized void setTextZoom(TextZoomValue textZoomValue) {
        Log.i(TAG, "set text zoom");

        if (!ensurePlatformThreadStarted()) {
        	return;
        }
        
        mTextZoomValue = textZoomValue;
        int textZoomValueAsPercentage = 100;
		switch(mTextZoomValue)
		{
		case SMALLEST:
			textZoomValueAsPercentage = 50;
			break;
			
		case SMALLER:
			textZoomValueAsPercentage = 75;
			break;
			
		case BIGGER:
			textZoomValueAsPercentage = 133;
			break;
			
		case BIGGEST:
			textZoomValueAsPercentage = 200;
			break;
			
		default:
			// keep the initial value of 100
			break;
		}
        // Sends "zoomText:" with a percentage; for example BIGGER becomes "zoomText:133".
        onCallbackNative("zoomText:" + textZoomValueAsPercentage);
    }

    /**
     * Get the text zoom level
     * 
     * @return textZoomValue
     */
    public synchronized TextZoomValue getTextZoom() {
        return mTextZoomValue;
    }
    
    /**
     * Start the engine. The engine itself is initialised once the surface
     * has been created
     */
    public synchronized void startEngine()
    {
        // A second call only requests focus again, so the layout listener and surface callback are
        // registered once.
        if (!mPlatformThreadStarted)
        {
            Log.i(TAG, "startEngine");

    	   // Set a default environment.
            if (null == mICUDataPath)
            {
                // Default ICU path is the app's data directory plus "/lib", used only when
                // setICUDataPath was not called before starting.
                mICUDataPath = getContext().getApplicationInfo().dataDir + "/lib";
                Log.i(TAG, "setting default ICU_DIR " + mICUDataPath);
            }
    	    
            // notifications when we need to put the keyboard up that fits
            // within the view rather than overlaying the view

            SytevelGlobalLayoutListener listener = new SytevelGlobalLayoutListener(this);
            getViewTreeObserver().addOnGlobalLayoutListener(listener);

            // helper for surface creation

            assert (mSurfaceHolderCallback == null);

            mSurfaceHolderCallback = new SurfaceHolderCallback();
            SurfaceHolder holder = getHolder();
            holder.addCallback(mSurfaceHolderCallback);

            // 32-bit surface with an alpha channel
            
            holder.setFormat(PixelFormat.RGBA_8888);
        }

        requestFocus();
    }

    /**
     * Notification of alert handled
     */
    public synchronized void alertHandled() {
        setPlatformThreadUnblocked();
    }

    /**
     * Notification of auth request response 
     */
    public synchronized void authRequestHandled(String username, String password) {
        mAuthResponse = new SytevelAuthResponse(username, password);
        setPlatformThreadUnblocked();
    }

    /**
     * Notification of confirm response 
     */
    public synchronized void confirmHandled(boolean ok) {
        mConfirmResponse = ok;
        setPlatformThreadUnblocked();
    }

    /**
     * Notification of prompt response
     */
    public synchronized void promptHandled(String response) {
        mPromptResponse = response;
        setPlatformThreadUnblocked();
    }
    
    /**
     * @param selectedIndex If -1 then the user cancelled the select box
     */
    public synchronized void selectHandled(int selectedIndex)
    {
        mSelectResponse = selectedIndex;
        setPlatformThreadUnblocked();
    }

    /**
     * Notification of location error
     */
    public synchronized void locationError(LocationErrorCode code, String message) {
        Log.i(TAG, "location error " + code.ordinal() + " - " + message);
        onLocationErrorNative(code.ordinal(), message);
    }

    /**
     * Notification of location update
     */
    public synchronized void locationUpdate(SytevelLocation location) {
        onLocationUpdateNative(location);
    }
    
    /**
     * Notification of multimedia playback stopping
     */
    public synchronized void mediaStopped() {
    	Log.i(TAG, "media stopped");
    	onCallbackNative("mediaStopped");
    }

    public void onSizeChanged(int top, int height)
    {
        Log.i(TAG, "onSizeChanged top " + top + " height " + height);

        mViewTop = top;            
    }

    /**
     * Check the engine is running
     * 
     * @return the result of the check
     * @throws RuntimeException
     *             if not running
     */
    private boolean ensurePlatformThreadStarted() throws RuntimeException {
        // Never returns false; callers' false branches are unreachable because a not-started
        // engine throws instead.
        if (!mPlatformThreadStarted)
        {
            throw new RuntimeException("Sytevel platform thread not started");
        }

        return true;
    }

    /** 
     * Inspect the Android external storage and log its state.
     */
	private void verifyExternalStorage(String externalStorageDir)
	{
		boolean available = false;
		boolean writeable = false;
		
	    String state = Environment.getExternalStorageState();
	    
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        // We can read and write the media
	        available = true;
	        writeable = true;
	    }
	    
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        // We can only read the media
	        available = true;
	        writeable = false;
	    } 
	    
	    else
	    {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        available = false;
	        writeable = false;
	    }
	    
	    Log.i(TAG, "ext storage dir: " + externalStorageDir);
	    if (available && writeable)
	    {
	    	Log.i(TAG, "ext storage available and writeable" + available + " writeable: " + writeable);
	    }
	    else
	    {
	    	Log.e(TAG, "ext storage available:" + available + " writeable: " + writeable);	    	
	    }
	}

    /**
     * Handle the creation of the surface by initialising the engine against it
     */
    private synchronized void handleSurfaceCreated(Surface surface) {
        Log.i(TAG, "handleSurfaceCreated");

        // Three cases: the surface was recreated for a running view, the engine survived from an
        // earlier view instance, or this is the first start and the engine is initialised against
        // this surface.
        if (mPlatformThreadStarted)
        {
            Log.i(TAG, "calling onSurfaceCreatedNative");
            onSurfaceCreatedNative(surface);
        }
        else if (isEngineRunningNative())
        {
            Log.i(TAG, "platform thread already running");
            mPlatformThreadStarted = true;
            onSurfaceCreatedNative(surface);
            onPlatformThreadStarted();
        }
        else
        {
            String[] plugins = null;
            Context context = getContext();

            // Inspect storage.
            String extDataDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            verifyExternalStorage(extDataDir);
            
            if (mPreloadedPlugins != null)
            {
                plugins = new String[mPreloadedPlugins.size()];
                mPreloadedPlugins.toArray(plugins);
            }

            DisplayMetrics display = new DisplayMetrics();

            Object window = context.getSystemService(Context.WINDOW_SERVICE);
            if (window != null) {
            	((WindowManager)window).getDefaultDisplay().getMetrics(display);
            }

            Log.i(TAG, "calling initialiseEngineNative extDatadir:" + extDataDir + " DPI:" + display.densityDpi);
            // A null plugins array is passed when addPreloadedPlugin was never called. densityDpi
            // stays at the DisplayMetrics default if no window service is available.
            boolean initialised = initialiseEngineNative(surface, mConfigFilePath, plugins, extDataDir, mICUDataPath, display.densityDpi);
            if (!initialised) {
            	Log.e(TAG, "failed to initialise engine");
            }
        }

        setFocusable(true);
        setFocusableInTouchMode(true);

        Log.i(TAG, "done handleSurfaceCreated");
    }

    /**
     * Dispatch a call onto the Android message queue
     * 
     * @param r
     */
    private void postToMessageQueue(Runnable r) {
        boolean success = post(r);
        if (!success) {
            Log.e(TAG, "post to main thread failed, callback lost");
        }
    }

    /**
     * Block the engine thread
     */
    private void setPlatformThreadBlocked() {
        assert !mPlatformThreadBlocked;
        mPlatformThreadBlocked = true;
    }

    /**
     * Unblock the engine thread
     */
    private synchronized void setPlatformThreadUnblocked() {
        // Each blocking callback must be answered exactly once; an answer with no pending request
        // throws.
        if (!mPlatformThreadBlocked) {
            throw new RuntimeException("unexpected callback");
        }
        mPlatformThreadBlocked = false;
        // notify rather than notifyAll is enough because only one engine-thread request can be
        // blocked at a time, enforced by the assert in setPlatformThreadBlocked.
        notify();
    }

    /**
     * Wait for the engine thread to unblock
     */
    private synchronized void waitForPlatformThreadUnblocked() {
        // Loops on the flag so spurious wakeups and interrupts go back to waiting; an interrupt is
        // swallowed and the thread keeps blocking.
        while (mPlatformThreadBlocked) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
    }

    /**
     * Inject a key event to the engine. The menu, search and volume keys are
     * not passed to the engine
     * 
     * @param code
     * @param unicode
     * @param shift
     * @param alt
     * @param down
     */
    private boolean injectKey(int code, int unicode, boolean shift, boolean alt, boolean down) {
        boolean handled = false;

        switch (code) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            // left to the system
            break;

        default:
            if (mPlatformThreadStarted) {
                Log.i(TAG, "inject code " + code + " unicode " + unicode + " shift " + shift
                        + " alt " + alt + " down " + down);
                onKeyNative(code, unicode, shift, alt, down);
                handled = true;
            }
            break;
        }
        return handled;
    }

    /**
     * Ask the user for authentication
     * 
     * @param realm
     * @return the authentication response
     */
    private SytevelAuthResponse onAuthRequired(final String host, final String port,
            final String realm) {
        Log.i(TAG, "onAuthRequred " + host + " " + port + " " + realm);

        // The blocked flag must be set before posting, otherwise the UI thread could answer and
        // call setPlatformThreadUnblocked before the flag is set, which throws "unexpected
        // callback".
        setPlatformThreadBlocked();
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onAuthRequired(SytevelView.this, host, port, realm);
                }
            }
        });

        // Runs on the engine thread and parks it in wait() until the listener answers through
        // authRequestHandled; if there is no listener nothing ever unblocks it.
        waitForPlatformThreadUnblocked();

        SytevelAuthResponse response = null;
        // A null username or password is reported to the engine as no credentials; mAuthResponse
        // is cleared so the next request starts fresh.
        if ((mAuthResponse.mUsername != null) && (mAuthResponse.mPassword != null)) {
            response = mAuthResponse;
        }
        mAuthResponse = null;

        return response;
    }

    /**
     * Notification of load start
     * 
     * @param url
     */
    @SuppressWarnings("unused")
    private void onLoadStart(final String url, final long timestamp, final long transactionId) {
        Log.i(TAG, "onLoadStart " + timestamp + '/' + transactionId + ' ' + url);

        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                mUrl = url;

                if (mViewListener != null) {
                    mViewListener.onLoadStart(SytevelView.this, url, timestamp, transactionId);
                }
            }
        });
    }

    /**
     * Notification of load progress
     * 
     * @param transactionId
     * @param size
     */
    @SuppressWarnings("unused")
    private void onLoadProgress(final long transactionId, final long size) {
        Log.i(TAG, "onLoadProgress " + transactionId + '/' + size);

        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onLoadProgress(SytevelView.this, transactionId, size);
                }
            }
        });
    }

    /**
     * Notification of load end
     * 
     * @param url
     * @param timestamp
     * @param transactionId
     */
    @SuppressWarnings("unused")
    private void onLoadEnd(final String url, final long timestamp, final long transactionId) {
        Log.i(TAG, "onLoadEnd " + timestamp + '/' + transactionId + ' ' + url);

        postToMessageQueue(new Runnable() {
            public synchronized void run() {

                // update history
                mViewHistory.add(mUrl, (mLoadUrlFlags & LOAD_NO_HISTORY) != 0);
                mLoadUrlFlags = LOAD_DEFAULT;

                if (mViewListener != null) {
                    mViewListener.onLoadEnd(SytevelView.this, url, timestamp, transactionId);
                }
            }
        });
    }

    /**
     * Notification of load error
     */
    @SuppressWarnings("unused")
    private void onLoadError() {
        Log.i(TAG, "onLoadError");

        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                mLoadUrlFlags = LOAD_DEFAULT;

                if (mViewListener != null) {
                    mViewListener.onLoadError(SytevelView.this);
                }
            }
        });
    }

    /**
     * Notification of alert
     * 
     * @param s
     * @return
     */
    @SuppressWarnings("unused")
    private boolean onAlert(final String s) {
        setPlatformThreadBlocked();
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onAlert(SytevelView.this, s);
                }
            }
        });
        waitForPlatformThreadUnblocked();
        return true;
    }

    /**
     * Notification of confirm
     * 
     * @param s
     * @return true if clicked ok
     */
    @SuppressWarnings("unused")
    private boolean onConfirm(final String s) {
        setPlatformThreadBlocked();
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onConfirm(SytevelView.this, s);
                }
            }
        });
        waitForPlatformThreadUnblocked();
        return mConfirmResponse;
    }

    /**
     * Notification of prompt
     * 
     * @param message
     * @param defaultValue
     * @return the response
     */
    @SuppressWarnings("unused")
    private String onPrompt(final String message, final String defaultValue) {
        setPlatformThreadBlocked();
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onPrompt(SytevelView.this, message, defaultValue);
                }
            }
        });
        waitForPlatformThreadUnblocked();
        return mPromptResponse;
    }
    
    /**
     * @param items
     * @param selectedIndex
     * @return selectedIndex
     */
    @SuppressWarnings("unused")
	private int onSelect(final String[] items, final int selectedIndex) {
		setPlatformThreadBlocked();
		postToMessageQueue(new Runnable() {
			public synchronized void run() {
				if (mViewListener != null) {
					mViewListener.onSelect(SytevelView.this, items, selectedIndex);
				}
			}
		});
		waitForPlatformThreadUnblocked();
		return mSelectResponse;
	}

    /**
     * Notification of javascript console
     * 
     * @param message
     * @return
     */
    @SuppressWarnings("unused")
    private boolean onConsole(final String message) {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onConsole(SytevelView.this, message);
                }
            }
        });
        return true;
    }

    /**
     * Notification of media play
     * 
     * @param url
     */
    @SuppressWarnings("unused")
    private void onMediaPlay(final String url) {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onPlayMedia(SytevelView.this, url);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onMeta(final String httpEquiv, final String content, final int discard,
        final int refresh) {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onMeta(SytevelView.this, httpEquiv, content, discard, refresh);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onMetaEnd() {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onMetaEnd(SytevelView.this);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private boolean onStatus(final String message) {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onStatus(SytevelView.this, message);
                }
            }
        });
        return true;
    }

    @SuppressWarnings("unused")
    private boolean onTitle(final String s) {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onTitle(SytevelView.this, s);
                }
            }
        });
        return true;
    }

    /**
     * Called from the engine to re-arm move delivery; onTouchEvent clears mReadyForMove after each
     * forwarded ACTION_MOVE, so at most one move is outstanding and intermediate moves are dropped
     * rather than queued.
     */
    @SuppressWarnings("unused")
    private synchronized void onMoveReady() {
        mReadyForMove = true;
    }

    /**
     * Also reached from handleSurfaceCreated when the engine was already running; the posted work
     * pushes the saved scroll mode and proxies, which setters only forward once the thread has
     * started.
     */
    @SuppressWarnings("unused")
    private synchronized void onPlatformThreadStarted() {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                mPlatformThreadStarted = true;
                onSetScrollBehaviourNative(mScrollBehaviour.ordinal());
                if (mHTTPProxy != null) {
                	onSetHTTPProxyNative(mHTTPProxy);
                }
                if (mHTTPSProxy != null) {
                	onSetHTTPSProxyNative(mHTTPSProxy);
                }
                if (mNoHTTPProxy != null) {
                	onSetNoHTTPProxyNative(mNoHTTPProxy);
                }

                if (mViewListener != null) {
                    mViewListener.onEngineStarted(SytevelView.this);
                }
            }
        });
    }

    /**
     * Notification of opening or closing of input method editor (IME)
     * 
     * @param opened Whether it was opened or closed
     * @param inputType that the IME make best effort to use
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    @SuppressWarnings("unused")
    private void onInputMethod(final boolean opened, final String inputType,
        final int left, final int top, final int right, final int bottom) {
        final Rect rect = new Rect(left, top, right, bottom);
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.onInputMethod(SytevelView.this, opened, inputType, rect);
                }
            }
        });
    }

    /**
     * Notification to retrieve cached location
     * @return location or null
     */
    @SuppressWarnings("unused")
    private SytevelLocation onGetCachedLocation() {
        // Blocks the engine thread until the listener's location has been read; with no
        // listener mLocation keeps its previous value.
        setPlatformThreadBlocked();
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mLocation = mViewListener.getCachedLocation(SytevelView.this);
                }
                setPlatformThreadUnblocked();
            }
        });
        waitForPlatformThreadUnblocked();
        return mLocation;
    }

    /**
     * Notification to start location updates
     * @param highAccuracy whether high accuracy updates are requested
     */
    @SuppressWarnings("unused")
    private void onStartLocationUpdates(final boolean highAccuracy) {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.startLocationUpdates(SytevelView.this, highAccuracy);
                }
            }
        });
    }

    /**
     * Notification to stop location updates
     */
    @SuppressWarnings("unused")
    private void onStopLocationUpdates() {
        postToMessageQueue(new Runnable() {
            public synchronized void run() {
                if (mViewListener != null) {
                    mViewListener.stopLocationUpdates(SytevelView.this);
                }
            }
        });
    }

    @Override
    public void scrollBy(int x, int y) {
        Log.i(TAG, "scrollBy x:" + x + " y:" + y);

        super.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        Log.i(TAG, "scrollTo x:" + x + " y:" + y);

        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        Log.i(TAG, "onScrollChanged oldl:" + oldl + " oldt:" + oldt + " l:" + l + " t:" + t);

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i(TAG, "onSizeChanged oldw:" + oldw + " oldh:" + oldh + " w:" + w + " h:" + h);

        // Zero or negative sizes are not forwarded, nor are resizes before the engine thread has
        // started.
        if ((mPlatformThreadStarted) && (w > 0) && (h > 0)) {
            onSizeChangedNative(w, h);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        Log.i(TAG, "dispatchKeyEvent " + e);
        boolean handled = super.dispatchKeyEvent(e);
        if (!handled) {
			int code = e.getKeyCode();
			int unicode = e.getUnicodeChar();
			boolean shiftDown = e.isShiftPressed();
			boolean altDown = e.isAltPressed();
			boolean action = (e.getAction() == KeyEvent.ACTION_DOWN);
			
			if (KeyEvent.ACTION_MULTIPLE == e.getAction()) {
				if (e.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
					// input method event - inject each character
					String str = e.getCharacters();
					Log.i(TAG, "ACTION_MULTIPLE/KEYCODE_UNKNOWN");
					// Each committed character is sent as a down then up pair, with the character
					// used as both key code and unicode value.
					for (int j = 0; j < str.length(); j++) {
						int c = str.charAt(j);
						handled |= injectKey(c, c, shiftDown, altDown, true);
						handled |= injectKey(c, c, shiftDown, altDown, false);
					}
				} else {
					Log.i(TAG, "ACTION_MULTIPLE");
					// A repeated key is sent as getRepeatCount down events with no matching up
					// events.
					for (int r = e.getRepeatCount(); r > 0; r--) {
						handled |= injectKey(code, unicode, shiftDown, altDown, true);
					}
				}
			} else { // a normal down or up
				// After a shift or alt key event, both modifiers are cleared for the next key, so
				// a modifier applies to at most one following key.
				if (mLastCharWasAlt) {
					Log.i(TAG, "removed alt");
					altDown = false;
					shiftDown = false;
					mLastCharWasAlt = false;
				}
				if (code == KeyEvent.KEYCODE_ALT_LEFT || code == KeyEvent.KEYCODE_ALT_RIGHT
						|| code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT) {
					Log.i(TAG, "KEYCODE_ALT/SHIFT_LEFT/RIGHT");
					mLastCharWasAlt = true;
				}
				handled = injectKey(code, unicode, shiftDown, altDown, action);
			}
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events are reported as handled even before the engine starts, so they are not
        // passed on.
        boolean handled = true;
        if (mPlatformThreadStarted) {
            int metaState = event.getMetaState();
            boolean shift = ((metaState & KeyEvent.META_SHIFT_MASK) != 0);
            boolean alt = ((metaState & KeyEvent.META_ALT_MASK) != 0);
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "ACTION_DOWN " + x + "x" + y);

                if (!hasFocus()) {
                    requestFocus();
                }

                onTouchEventDownNative(x, y, shift, alt);

                mLastX = x;
                mLastY = y;
                mLastMoveTimeMillis = -1;

                break;

            case MotionEvent.ACTION_UP:
                Log.i(TAG, "ACTION_UP " + x + "x" + y);

                onTouchEventUpNative(x, y, shift, alt);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves are forwarded only when the engine has signalled readiness and the
                // position has changed; a move to the same integer point as the last one sent is
                // ignored.
                if (mReadyForMove && ((x != mLastX) || (y != mLastY))) {
                    mReadyForMove = false;
                    long now = System.currentTimeMillis();
                    // -1 marks the first move after ACTION_DOWN, so the logged round trip for that
                    // move is 0 rather than the time since an earlier gesture.
                    if (mLastMoveTimeMillis == -1) {
                        mLastMoveTimeMillis = now;
                    }
                    Log.i(TAG, "ACTION_MOVE " + x + "x" + y + " rtt " + (now - mLastMoveTimeMillis));
                    mLastX = x;
                    mLastY = y;
                    mLastMoveTimeMillis = now;
                    onTouchEventMoveNative(x, y, shift, alt);
                }
                break;

            default:
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Load the given Sytevel engine support library
     * 
     * @param name
     *            the library to load
     */
    private static void loadLibrary(String name) {
        try {
            Log.i(TAG, "Loading library " + name);
            // Load failures are only logged; a missing library then shows up when the first native
            // method is called.
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed (link): " + e.getMessage(), e);
        } catch (SecurityException e) {
            Log.e(TAG, "Failed (security): " + e.getMessage(), e);
        }
    }

    public enum ScrollingBehaviour {
        FINGER_SCROLLING, NO_SCROLLING
    }

    /**
     * Location error codes from an SytevelView
     */
    public enum LocationErrorCode {
        UNKNOWN_ERROR, PERMISSION_DENIED, POSITION_UNAVAILABLE, TIMEOUT
    }
}
