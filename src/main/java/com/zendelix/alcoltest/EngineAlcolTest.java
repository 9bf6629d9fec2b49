/*
 * Activity that hosts a LoadView and forwards its lifecycle, back-key, menu, dialog, result and
 * configuration callbacks to it. onCreate builds the LoadView, optionally clears the text cache
 * and sets the app code, then checks whether the maps library can be loaded before handing the
 * activity classes and XML config to LoadView.onCreate. Every other callback dereferences
 * mLoadView, so onCreate must run before any of them.
 */
package com.zendelix.alcoltest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.interfaces.RFActivityInterface;

import dalvik.system.DexClassLoader;

@SuppressWarnings("deprecation")
public class EngineAlcolTest extends Activity implements RFActivityInterface 
{
	
	/**
	 * Created in onCreate and used by every forwarding callback below.
	 */
	public LoadView mLoadView;
	public final String APP_XML_FILE = "RFAppConfig.xml";
	String APP_XML_ROOT = "";
  
//  Application code passed to LoadView.setAppCode.
  String APP_CODE = "YOUR-APP-CODE";
  
  /**
   * Initialised to false, so both cache-clearing branches run only if this flag is changed.
   */
  public boolean fClearCache=false;
  public final String TAG = "EngineAlcolTest";
 	
	public LoadView getLoadView()
	{
		return mLoadView;
	}

    @Override
    public void onBackPressed() {
    	mLoadView.onBackPressed(this);
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle state) {
    	mLoadView.onRestoreInstanceState(this, state);
    } 
    
    public void onUserLeaveHint()
	{
    	mLoadView.onUserLeaveHint(this);
	}
    
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		mLoadView = new LoadView();
		// setAllowCaching and setAppCode are called statically in MapAlcolTest, so here they are
		// static calls made through the instance reference.
		if (mLoadView.isEmpty())
		{

// 		    Used for testing to delete all cached files 		    
		    
		    if (fClearCache)
		    {
		        int CACHE_REMOVE=5242880;
			    TextCache cache=new TextCache(this);
			    // CACHE_REMOVE is passed as the fourth argument to clearCache, and caching is then
			    // turned off for LoadView.
			    cache.clearCache(this, 0, 0, CACHE_REMOVE);	 
			    mLoadView.setAllowCaching(false);
		    	
		    }

		    mLoadView.setAppCode(APP_CODE);            
		}    
		
		

	    // Checks to see if mapping is available on the phone.
	    ClassLoader loader = getClassLoader();
	    String dexOutputDir = getFilesDir().getAbsolutePath();
	    // The loader reads the system maps jar, writes its optimised output into this app's files
	    // directory and delegates to the app's own class loader first.
	    ClassLoader googleMapLoader = new DexClassLoader("/system/framework/com.google.android.maps.jar", dexOutputDir, null, loader);

		
	    Class<MapAlcolTest> mapActivityClass = null;
	    Class<?> googleMapActivityClass = null;
	    // loadClass either returns a class or throws ClassNotFoundException, which is swallowed
	    // here, so a device without the maps library still starts.
	    try {
	        googleMapActivityClass = googleMapLoader.loadClass("com.google.android.maps.MapActivity");  
	        if (googleMapActivityClass!=null)
	        {
				// The map activity class is only handed on when MapActivity loads; otherwise
				// mapActivityClass stays null and LoadView gets no map activity.
				mapActivityClass=MapAlcolTest.class;

	        }
	    } catch (ClassNotFoundException e1) {    	
		}
	    	    
		// Passes this class as the plain activity, the possibly null map activity class, and the
		// config file name and root.
		mLoadView.onCreate(this, EngineAlcolTest.class, mapActivityClass, savedInstanceState,APP_XML_FILE, APP_XML_ROOT);
      
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
		mLoadView.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		mLoadView.onSaveInstanceState(this, outState);
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	    

	    // The cache is cleared again on resume only when the view stack depth is at most one.
	    if (LoadView.viewStackDepth()<=1)
	    {
			if (fClearCache)
			{
		        int CACHE_REMOVE=5242880;
			    TextCache cache=new TextCache(this);
			    cache.clearCache(this, 0, 0, CACHE_REMOVE);	 
			    mLoadView.setAllowCaching(false);
			    	
			}	    
	    }
	    
	    // super.onResume runs first, then LoadView resumes.
	    mLoadView.onResume(this);

	}
	
    public void onRestart()
	{
		super.onRestart();
		mLoadView.onRestart(this);
	}
	
    public void onStop()
	{
    	super.onStop();
    	mLoadView.onStop(this);
	}
    
    public void onDestroy()
    {
    	super.onDestroy();
    	mLoadView.onDestroy(this);
    	
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);
    	// Results go to the superclass first, then to LoadView with the same codes and data.
    	mLoadView.onActivityResult(this, requestCode, resultCode, data);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mLoadView.createMenu(menu); 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return mLoadView.onOptionsItemSelected(this, item);
    }    
    
    
 
    @Override
    public Dialog onCreateDialog(int id) {

     // The dialog for each id is built by LoadView.
     return mLoadView.onCreateDialog(this, id);
    }
    
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        mLoadView.onConfigurationChanged(this, newConfig);
    }
    

}
