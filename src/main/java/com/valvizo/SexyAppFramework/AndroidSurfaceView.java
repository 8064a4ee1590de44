/*
 * Hosts the app's OpenGL ES drawing surface: it installs an EGL context factory, a config chooser
 * and a renderer whose surface-created, surface-changed and per-frame callbacks call native
 * methods once SexyAppFrameworkActivity reports its libraries loaded. Touches pass through a scale
 * detector, a gesture detector and the UI event manager, and soft-keyboard input flows through one
 * lazily created EditInputConnection. A focus flag set by SetFocusState gates drawing and is
 * cleared when the surface is destroyed. The Graphics_ methods report screen size, density and
 * cutout insets, and store a view scale factor and frame rate; init must run before
 * Graphics_SetFramerate, because init creates the renderer.
 */
package com.valvizo.SexyAppFramework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class AndroidSurfaceView extends GLSurfaceView {
	static String LogTAG = "SexyEGL";

	 private AndroidRenderer mAndroidRenderer;
	 
	 /**
	  * Highest GLES version passed to the constructor; init hands it to GraphicsConfigChooser.
	  */
	 private int mGLESVersionSupported = 0; // 0 means not determined
	
	 /**
	  * Read by the renderer in onDrawFrame, which draws only while it is true; set by
	  * SetFocusState and reset to false in surfaceDestroyed.
	  */
	 private boolean mbFocusState = false;
	
	 private WindowManager mWindowManager;
	 private GestureDetector mGestureDetector;
	// Scale factor for the GL view.
	private float mViewScaleFactor = 0.5f;
	
	 private AndroidUIEventManager mUIEventManager;
	
	private SexyAppFrameworkActivity m_activity;
	/**
	 * Pixel size returned by Graphics_GetScreenSizeInPixels; both values stay 0 until
	 * SetScreenSizeInPixels is called.
	 */
	private int mOrigAppWidth;
	private int mOrigAppHeight;
	private Boolean mUseNumericKeyboard = false;
	private EditInputConnection mInputConnection;
	
	public AndroidSurfaceView(Context context)
	{
		super(context);
	}
	
	private native void Native_onSurfaceCreated();
	private native void Native_onSurfaceChanged(int width, int height);
	private native void Native_onDrawFrame();
	private ScaleGestureDetector mScaleGestureDetector;
	
	/**
	 * Stores the collaborators and routes every touch through the detectors; no renderer is set
	 * here, so init must follow before the view can draw.
	 */
	public AndroidSurfaceView(Context context, 
							  WindowManager wmgr,
						      AndroidUIEventManager uiEventManager, 
						      int maxGLESVersion,
                              SexyAppFrameworkActivity activity)
	{   
		super(context);	
		mWindowManager = wmgr;	
		mUIEventManager = uiEventManager;
		mGLESVersionSupported = maxGLESVersion;
		
		m_activity = activity;
	    setFocusable(true);
	    setFocusableInTouchMode(true);
	    mOrigAppWidth = 0;
	    mOrigAppHeight = 0;

	    mGestureDetector = new GestureDetector(context,mUIEventManager);
	    mGestureDetector.setIsLongpressEnabled(true);
	    mScaleGestureDetector = new ScaleGestureDetector(context, mUIEventManager);

	    this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				// Touches are returned unhandled while no activity instance exists or while the
				// splash screen is showing.
				if (SexyAppFrameworkActivity.instance() == null) {
					return false;
				}
				
				if (SexyAppFrameworkActivity.instance().SplashScreenShowing()) {
					return false;
				}				
				
				// The non-short-circuit | makes all three handlers see every event even when an
				// earlier one consumes it; the result is true if any of them handled it.
				return (mScaleGestureDetector.onTouchEvent(event) | mGestureDetector.onTouchEvent(event) | mUIEventManager.HandleTouchEvent(event));		
			}});		
	}

	public Activity GetActivity() {
		return m_activity;
	}

	public SexyAppFrameworkActivity GetAppFrameworkActivity() {
		return m_activity;
	}
	
	// needed for soft keyboard
	// doesn't work for physical
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		// Created once and reused, so every later keyboard session gets the same connection
		// object.
		if(mInputConnection == null)
		{
			mInputConnection = new EditInputConnection(this, false, mUIEventManager);
		}
		
		outAttrs.actionLabel = null;
		// The flag is read each time a keyboard connects, so setUseNumericKeyboard takes effect on
		// the next onCreateInputConnection call.
		if(mUseNumericKeyboard) 
		{
			outAttrs.inputType = EditorInfo.TYPE_CLASS_NUMBER;
		}
		else	
		{
			outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
		}
		
		outAttrs.imeOptions = 0x10080090;
		
		return mInputConnection;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			// consume the event by signaling that we handled it
			return true;
		}
		
		// let the base class handle the rest of the events
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// Back is caught before the IME sees it: down and up go to this view's own key handlers,
		// and on release the activity is told the keyboard was dismissed; returning false still
		// lets normal dispatch continue.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				onKeyDown(keyCode, event);
			} else if (event.getAction() == KeyEvent.ACTION_UP)
			{
				onKeyUp(keyCode, event);
				SexyAppFrameworkActivity.instance().onKeyboardDismissedWithBackButton();
			}
			return false;
		}
		else
		{
			return super.onKeyPreIme(keyCode, event);
		}
	}
	
	public void setUseNumericKeyboard(Boolean useNumericKeyboard)
	{
		mUseNumericKeyboard = useNumericKeyboard;
	}

	/**
	 * Forwards to GLSurfaceView.onPause, which pauses the render thread; Resume undoes it.
	 */
	public void Pause() {
		onPause();		
	}
	
	public void Resume() {
		onResume();
	}
	
	/**
	 * Must run before the surface exists, because GLSurfaceView requires the context factory and
	 * config chooser to be set before setRenderer.
	 */
	public void init() {
		
        setEGLContextFactory(new AndroidEGLContextFactory());
		setEGLConfigChooser(new GraphicsConfigChooser(8, 8, 8, 0, 16, 0, mGLESVersionSupported));
		mAndroidRenderer = new AndroidRenderer(this); 
		setRenderer(mAndroidRenderer);
	}
	
	/*
	** Graphics_GetScreenSizeInPixels
	** 
	** Populates width and height with the size in pixels of the screen. 
	*/
	private void Graphics_GetScreenSizeInPixels(int[] a)
	{
		// Returns the stored size, not a measured one.
		synchronized(this) {
			a[0] = mOrigAppWidth;
			a[1] = mOrigAppHeight;
		}
	}
	
	/**
	 * Fills a[0] and a[1] with the display's real width and height in pixels, as reported by
	 * getRealSize.
	 */
	private void Graphics_GetScreenSizeInPoints(int[] a)
	{
		synchronized(this) {					

			Display display = mWindowManager.getDefaultDisplay();
						
			// Full size of the display, including any navigation bar.
			Point size = new Point();
			display.getRealSize(size);
			a[0] = size.x;
			a[1] = size.y;
		}		
	}
	
	/**
	 * Returns DisplayMetrics.density, the pixels per density-independent point; for example, a 320
	 * dpi screen gives 2.0.
	 */
	private float Graphics_GetPointSizeInPixels() {
		synchronized(this) {
			Display display = mWindowManager.getDefaultDisplay();

			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
						
			return metrics.density;
		}
	}

	private void Graphics_GetSafeRect(int inset[])
	{
		synchronized (this) {
            // Below API 28 the array is left untouched, so callers see whatever values they passed
            // in.
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            {    
                final DisplayCutout displayCutout = getRootWindowInsets().getDisplayCutout();
                    
                if (displayCutout == null) {
                    inset[0] = 0;
                    inset[1] = 0;
                    inset[2] = 0;
                    inset[3] = 0;
                } else
                {                   
                    // Both sides get half of the larger inset: a 120 px left cutout with 0 on the
                    // right yields 60 for left and 60 for right.
                    int maxInsetSide = Math.max(displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetRight());
					// Split the larger side inset evenly across the left and right sides.
					inset[0] = maxInsetSide/2;
					inset[1] = maxInsetSide/2;
                    inset[2] = displayCutout.getSafeInsetTop();
                    inset[3] = displayCutout.getSafeInsetBottom();
                }                   
            }			
		}

	}

	/**
	 * Always 0, the default framebuffer of the current EGL surface.
	 */
	private int Graphics_GetGLViewSysFBO() {		
		return 0;
	}

	
	private boolean Graphics_CanSetGLViewScaleFactor() {
		return true;
	}
	
	/**
	 * Stored for Graphics_GetGLViewScaleFactor to return; the default is 0.5.
	 */
	private void Graphics_SetGLViewScaleFactor(float gInputScaleFactor) {	
		mViewScaleFactor = gInputScaleFactor;			
	}

	/*
	** Graphics_GetGLViewScaleFactor
	** 
	** Returns the scale factor the GL view is drawn at.
	*/
	private float Graphics_GetGLViewScaleFactor(){
		return mViewScaleFactor;
	}

	/*
	 ** Graphics_SetFramerate
	 **
	 ** Sets the target frames per second of the renderer.
	 */
	
	private void Graphics_SetFramerate(int newFramerate)
	{
		mAndroidRenderer.SetFramerate(newFramerate);
	}
	
	
	/**
	 * Called on the GL thread; each callback calls a native method of the owning view only after
	 * the activity reports its libraries loaded, so callbacks that arrive earlier make no native
	 * call.
	 */
	private static class AndroidRenderer implements GLSurfaceView.Renderer{
	       // Set a timer, so we can determine how long to sleep between frames.
	      long mStartTime = 0l;

	      /*
	       ** mFramerate -
	       **
	       ** Desired FPS of the application rendering.  Note that this value is
	       ** an upper bound, rather than a fixed number.
	       */
	      int mFramerate = 60;
	    	 
	      AndroidSurfaceView mGLView;
	      
	      AndroidRenderer(AndroidSurfaceView glView) {		    	  
	    	    mGLView = glView;		    	    
	            mStartTime = System.currentTimeMillis();
	      }
	      
	      public void SetFramerate(int newFramerate) {
	    	  mFramerate = newFramerate;
	      }
	      
	      @Override
	      public void onDrawFrame(GL10 gl) {			  
	    	
	    	  if (mGLView.mbFocusState){
                	  // Sleep a small amount if the current frame rate exceeds the specified target rate.
                      long currentTime = System.currentTimeMillis();
                      // Integer frame length in ms, so mFramerate must be above zero: 60 fps gives
                      // 16, and 30 gives 33.
                      long frameTime = 1000/mFramerate;                     
                      long intervalTime = currentTime - mStartTime;
                      
                      // set 100 as the largest sleep time
                      long sleepTime = 100;
                      // Sleeps only when the last frame ended early and the target frame is under
                      // 100 ms, which means above 10 fps; at 60 fps, with frameTime 16 and
                      // intervalTime 10, it sleeps 6 ms.
                      if (intervalTime < frameTime & frameTime < sleepTime){
                      	long delta = (frameTime - intervalTime);
                      	sleepTime = (delta > sleepTime) ? sleepTime : delta;
                      	if (sleepTime > 0)
                      		SystemClock.sleep(sleepTime);
                      }
                      
                      // Reset after the sleep, so the next interval covers this frame's drawing
                      // and the wait until the next callback.
                      mStartTime = System.currentTimeMillis();                      
                  	
                  	// Checked again because SetFocusState may have cleared the flag during the
                  	// sleep.
                  	if (mGLView.mbFocusState)
                  	{
                  		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                  		
                  		if(SexyAppFrameworkActivity.getLoadedLibraries())
                  		{
                  		  mGLView.Native_onDrawFrame();                  		             		  
                  		}
                  	}
	    	  }
	      }
	      
	      @Override
	      public void onSurfaceChanged(GL10 gl, int width, int height) {
				// The native resize is skipped until libraries are loaded; width and height are
				// the new surface size in pixels.
				mGLView.GetAppFrameworkActivity().StartTracing("onSurfaceChanged");

				if(SexyAppFrameworkActivity.getLoadedLibraries())
				{
					mGLView.Native_onSurfaceChanged(width, height);		
				}
				mGLView.GetAppFrameworkActivity().StopTracing("onSurfaceChanged");

	      }
	      
	      @Override
	      public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// Same pattern as onSurfaceChanged: the native setup runs only once the libraries
				// are loaded.
				mGLView.GetAppFrameworkActivity().StartTracing("onSurfaceCreated");

				if(SexyAppFrameworkActivity.getLoadedLibraries())
				{
					mGLView.Native_onSurfaceCreated();
				}
				mGLView.GetAppFrameworkActivity().StopTracing("onSurfaceCreated");

	      }

	}
	
	/**
	 * Turns frame drawing on or off; with false, onDrawFrame returns without clearing or drawing.
	 */
	public void SetFocusState(boolean newFocusState)
	{
		mbFocusState = newFocusState;		
	}
	
	public void SetScreenSizeInPixels(int inWidth, int inHeight){
		mOrigAppWidth = inWidth;
		mOrigAppHeight = inHeight;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		Log.i("SurfaceView", "surfaceCreated");
		// The base class is told first, so GLSurfaceView has the surface before the activity is
		// notified.
		super.surfaceCreated(holder);

		m_activity.onSurfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("SurfaceView", "surfaceDestroyed");
		super.surfaceDestroyed(holder);

		// Drawing stays off until SetFocusState(true) is called again, so no frames are drawn
		// after the surface is gone.
		mbFocusState = false;

		m_activity.onSurfaceDestroyed();
	}

	/**
	 * Always requests client version 2, so every context is GLES 2; mGLESVersionSupported affects
	 * only the config chooser.
	 */
	private static class AndroidEGLContextFactory implements GLSurfaceView.EGLContextFactory {
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		public AndroidEGLContextFactory() {
		}

		private static void checkEglError(String prompt, EGL10 egl) {
			int error;
			// Loops until EGL_SUCCESS because eglGetError returns one error per call, logging each
			// one in hex.
			while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
				
				Log.e(LogTAG, String.format("%s: EGL error: 0x%x", prompt, error));
			}
		}

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

			checkEglError("Before eglCreateContext", egl);
			EGLContext context =  egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			// Errors are logged only on failure, and EGL_NO_CONTEXT is still returned to
			// GLSurfaceView.
			if (context == EGL10.EGL_NO_CONTEXT) 
				checkEglError("After eglCreateContext", egl);
			return context;
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			// Skips the no-context sentinel, for example after createContext has failed.
			if (context != EGL10.EGL_NO_CONTEXT) {
				egl.eglDestroyContext(display, context);
			}
		}
	}
    
}
