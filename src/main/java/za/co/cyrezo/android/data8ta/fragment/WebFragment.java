/*
 * Hosts a WebView that loads the address passed under ARGUMENT_URL, with JavaScript enabled.
 * ExtendedWebViewClient intercepts each navigation: custom-scheme links launch installed apps,
 * store links open externally, and everything else loads in the same view. A progress dialog
 * covers each load from start to finish. On a load error the view goes back, or with no history it
 * leaves the screen on one pane or selects the first menu item on two panes.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.DummyCallbacks;

public class WebFragment extends Fragment {
	
	private Callbacks mCallbacks;
    /**
     * Argument key holding the address to load when the view is created.
     */
    public static final String ARGUMENT_URL = "url";
    private static DummyCallbacks sDummyCallbacks = new DummyCallbacks();
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    if (!(activity instanceof Callbacks)) {
	        throw new IllegalStateException("Activity must implement Callbacks");
	    }
	
	    mCallbacks = (Callbacks) activity;
	
	}	
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    mCallbacks = sDummyCallbacks;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WebView webView = (WebView) inflater.inflate(R.layout.web, container, false);
		webView.setWebViewClient(new ExtendedWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		// allow JavaScript to open new windows
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new WebChromeClient());
		// With no such argument the view is returned blank.
		if (getArguments() != null && getArguments().containsKey(ARGUMENT_URL)) {
			webView.loadUrl(getArguments().getString(ARGUMENT_URL));
		}		
		webView.setBackgroundColor(Color.TRANSPARENT);

		return webView;
	}

	private class ExtendedWebViewClient extends WebViewClient {
		
		/**
		 * One dialog per client, replaced at each page start.
		 */
		ProgressDialog dialog;
	
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Always returns true, so the WebView never handles a link by itself; each link is
			// either handed to appLaunch or reloaded through loadUrl here.
			if(appLaunch(url)) {
				
				Log.d("telkom mobile", "app launched - " + url);
				
			} else {
				view.loadUrl(url);
			}
			
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// instantiate progress dialog, in place of the one of a load that did not finish
			try {
				// Any dialog left over from an unfinished load is dismissed before a new one is
				// shown, so only one is ever on screen.
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = ProgressDialog.show(getActivity(), null, "Loading...", true, false);
			} catch(Exception ex1) {
				Log.d("telkom mobile", "Exception on WebFragment - onPageStarted: " + ex1.getMessage());
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
		  super.onPageFinished(view, url);

		  // Dismiss loading progress dialog
		  if(dialog != null) {
			  dialog.dismiss();    
		  }
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// Dismiss loading progress dialog
			if(dialog != null) {
				dialog.dismiss();    
			}

			// Going back keeps the user inside the web content when there is history to return to.
			if(view.canGoBack()) {
        		view.goBack();
			} else {
                Toast.makeText(getActivity(), "Error occurred during load", Toast.LENGTH_LONG).show();
                // The twoPane resource flag chooses between closing the screen and resetting the
                // menu to its first item.
                if(!getResources().getBoolean(R.bool.twoPane)) {
     				Log.d("telkom mobile", "Error occurred while loading page - " + description);
     				getActivity().onBackPressed();
                } else {
                	// reset to the initial 
                	mCallbacks.onMenuItemSelected(mCallbacks.getMenuAdapter().getItem(0));
                }
			}			
		}

	}
	
	/**
	 * Returns true when the link was handed outside the WebView. The first custom-scheme check
	 * rewrites the link to a store page before trying to launch the app, so if launching fails the
	 * fallback opens that store page. For other custom links the package is the text after the
	 * first "=", for example "x=com.example.app" gives "com.example.app".
	 */
	private boolean appLaunch(String url) {
		boolean isAppLaunch = false;
		
		Context con = getActivity();
		Intent launchIntent = null;
		
		try {
			String appName = "";
			if(url.contains("telkom://mainPage")) {
				appName = "co.wds.telkom.deviceclient.help";
				url = "market://details?id=" + appName;
				launchIntent = con.getPackageManager().getLaunchIntentForPackage(appName);
				startActivity(launchIntent);		
				isAppLaunch = true;
			} else if(url.startsWith("telkom://")) {
				appName = url.substring(url.indexOf("=") + 1, url.length());
				launchIntent = con.getPackageManager().getLaunchIntentForPackage(appName);	
				startActivity(launchIntent);		
				isAppLaunch = true;				
			} else if(url.startsWith("market://")) {
				// Store links are thrown deliberately so that they reach the fallback below, which
				// opens them with ACTION_VIEW.
				throw new Exception("open play store");
			}
		} catch(Exception ex1) {
			// fall back to opening the url externally
			launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse(url));            
            try {
         		startActivity(launchIntent);
	        } catch (ActivityNotFoundException activityException) {	Log.d("telkom mobile",
	                        "Could not open Android Market Place");
	        		Toast.makeText(
	                        	getActivity(),"Could not open Android Market Place",
	        				Toast.LENGTH_SHORT).show();
	        }
            // Any link that reaches the fallback counts as handled, even when no activity could
            // open it; ordinary web links return false.
            isAppLaunch = true;
		}
		
		return isAppLaunch;
	}		
	

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	
		// force update onResume on backPress
		outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
		
		super.onSaveInstanceState(outState);
		
		// Forces update data on backpress
		setUserVisibleHint(true);	
	
	}
}
