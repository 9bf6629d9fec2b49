/*
 * MapActivity counterpart that EngineAlcolTest passes to LoadView when the maps library loads. It
 * forwards the same kinds of callbacks to its own LoadView, which it creates in onCreate. A static
 * flag shared by every instance in the process controls the first-time cache and app-code setup.
 */
package com.zendelix.alcoltest;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.MapActivity;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.interfaces.RFActivityInterface;

public class MapAlcolTest extends MapActivity implements RFActivityInterface
{
	
	public LoadView mLoadView;
	public final String APP_XML_FILE = "RFAppConfig.xml";
	String APP_XML_ROOT = "";
  
//  Application code passed to LoadView.setAppCode.
  String APP_CODE = "YOUR-APP-CODE";
  
  public boolean fClearCache=false;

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
    
    public final String TAG = "MapAlcolTest";
    /**
     * Static, so it persists across instances, but it is cleared only inside the fClearCache
     * branch. With fClearCache false, setAppCode runs on every onCreate.
     */
    static boolean first=true;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		
		if (first) {
		    if (fClearCache)
		    {
		        int CACHE_REMOVE=5242880;
			    TextCache cache=new TextCache(this);
			    cache.clearCache(this, 0, 0, CACHE_REMOVE);	 
			    first = false;
			    // setAllowCaching and setAppCode are static calls, so they take effect before this
			    // instance's LoadView exists.
			    LoadView.setAllowCaching(false);

		    	
		    }
		    
    	 LoadView.setAppCode(APP_CODE); 		
		}
	   
		mLoadView = new LoadView();

		// Both activity classes are passed, the same pair that EngineAlcolTest passes when the map
		// class is available.
		mLoadView.onCreate(this, EngineAlcolTest.class, MapAlcolTest.class, savedInstanceState,APP_XML_FILE, APP_XML_ROOT);
      
    }
    
    

	@Override
	protected boolean isRouteDisplayed() {
		return false;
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
		// LoadView writes the state that onRestoreInstanceState later hands back to it.
		mLoadView.onSaveInstanceState(this, outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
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
    
    public boolean onCreateOptionsMenu(Menu menu) {
        return mLoadView.createMenu(menu); 
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return mLoadView.onOptionsItemSelected(this, item);
    }    
    
    
    
	@Override    
    public Dialog onCreateDialog(int id) {

     return mLoadView.onCreateDialog(this, id);
    
    }
	
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        mLoadView.onConfigurationChanged(this, newConfig);
    }

    

}
