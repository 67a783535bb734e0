/*
 * Loads start-up data on a background thread. This covers the dynamic menu model for this app
 * version and device type, and the subscription details of the on-net number when one is known.
 * Driven by the menu entries, it also loads the content portal data and the promotion images
 * cached in private storage. Results go into fields and failures into except. onPostExecute then
 * runs on the UI thread and either shows a dialog for the stored failure or passes the three
 * strings to the calling Context, which must implement OnGetAppDetailListener.
 */
package za.co.cyrezo.android.data8ta.asynctask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.SessionExpiredDialogFragment;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions.BusinessException;
import za.co.cyrezo.android.data8ta.util.Exceptions.LoginRequiredException;
import za.co.cyrezo.android.data8ta.util.Exceptions.OldContextException;
import za.co.cyrezo.android.data8ta.util.Exceptions.TechnicalException;

public class GetAppDetailAsyncTask extends AsyncTask<Object, Integer, Void> {
	private Context mCon;
	private OnGetAppDetailListener mCallbacks;
	
	/**
	 * Holds the failure stored by doInBackground for onPostExecute. It stays null on success,
	 * including when optional steps swallowed their own errors.
	 */
	private Exception except;
	/**
	 * Name of the private file that holds the downloaded promotion list; it is read from resources
	 * before downloadPromotions uses it.
	 */
	private String mFileName;
	
	private String mDynamicMenus;
	/**
	 * Stays null unless a menu location contains ContentPortal; when several entries match, the
	 * last fetch wins.
	 */
	private String mContentPortal;
	/**
	 * Stays null when there is no on-net number, or when its lookup failed with
	 * LoginRequiredException or TechnicalException.
	 */
	private String mMsisdnDetail;
	
	public interface OnGetAppDetailListener extends Callbacks {
		public void OnGetAppDetailComplete(String dynamicMenus, String contentPortal, String detail);
	}
	
	@Override
	protected void onPreExecute() {	
		except = null;
		super.onPreExecute();
	}
	
	@Override	
	protected Void doInBackground(Object... arg0) {
		try {
			if (!isCancelled()) {
				mCon = (Context)arg0[0];
				if (mCon instanceof OnGetAppDetailListener) {
					mCallbacks = (OnGetAppDetailListener)mCon; //Checks for context that represents the calling of the flow.
				} else {
					throw new IllegalStateException("Activity must implement Callbacks");
				}
				
				// Set up the file name to be used for the promotions screens
				mFileName = mCon.getString(R.string.promo_info_file_name);
				
				// Retrieve the application version number
				int versionCode = 0;			
				try {
					PackageInfo pInfo = mCon.getPackageManager().getPackageInfo(mCon.getPackageName(), 0);
					versionCode = pInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					// A missing package entry is reported as a connection failure, so the user
					// sees the enable-data dialog.
					throw new IOException();
				}
				
				String deviceType = null;
				// The twoPane resource selects the device type sent to the server, tablet or
				// phone.
				if (mCon.getResources().getBoolean(R.bool.twoPane)) {
					deviceType = "tablet";
				} else {
					deviceType = "phone";
				}
				
				// Download menu model from the server
				List<NameValuePair> params = new ArrayList<NameValuePair>(4);
				params.add(new BasicNameValuePair("os", "android"));
				params.add(new BasicNameValuePair("appName", "telkom mobile"));
				params.add(new BasicNameValuePair("version", String.valueOf(versionCode)));	
				params.add(new BasicNameValuePair("deviceType", deviceType));	
				params.add(new BasicNameValuePair("OSVersion", String.valueOf(Build.VERSION.SDK_INT)));
				// This is the only download that must succeed here; a failure ends the task before
				// the menus are walked.
				mDynamicMenus = AuthenticationHelper.getDetail(mCon, mCon.getString(R.string.platform_url_dynamicMenus), params);
				
				if (mCallbacks.getOnnetMsisdn() != null) {
					try {
						List<NameValuePair> subParams = new ArrayList<NameValuePair>();
						subParams.add(new BasicNameValuePair("Accept-Encoding", "gzip"));		
						subParams.add(new BasicNameValuePair("msisdn", mCallbacks.getOnnetMsisdn()));	
						JSONObject json = new JSONObject();
						JSONArray jsonObjectArr = new JSONArray();
						JSONObject jsonObject = new JSONObject();
						
						// The raw response is wrapped as
						// {"resultCode":"0","result":[{"subscriptionDetails":{...}}]}, the same
						// wrapper shape GetEligibleBundlesAsyncTask builds.
						JSONObject subDetail = new JSONObject(AuthenticationHelper.
								getDetail(mCon, mCon.getString(R.string.platform_url_getSubscriptionDetails), subParams));
						
						jsonObject.put("subscriptionDetails", subDetail);
						jsonObjectArr.put(jsonObject);
						json.put("resultCode", "0");
						json.put("result", jsonObjectArr);
						
						mMsisdnDetail = json.toString();
					} catch (LoginRequiredException e) {
						//Do nothing
					} catch (TechnicalException e) {
						//Do nothing
					}						
				}
				
				// Menu entries are parsed from the downloaded model and handled in order; each
				// entry's location string decides whether anything is preloaded for it.
				ArrayList<MenuItemWrapper> menus = AuthenticationHelper.generateMenus(mDynamicMenus);
				Iterator<MenuItemWrapper> itr = menus.iterator();
				
				MenuItemWrapper menuItem;
				String location;
				
				while (itr.hasNext()) {
					// Checked once per entry, so a cancel stops further downloads between items,
					// but a download already running still completes.
					if (isCancelled()) {//If cancelled, stop the flow.
						return null;
					}
					publishProgress(1);
					menuItem = itr.next();
					location = menuItem.getLocation();
					// The tests run in this order, so a location containing both ViewBalances and
					// PromotionsView is skipped and never preloads promotions.
					if (location.contains("ViewBalances") 
							|| location.contains("PurchaseBundle")){
						// Balances and bundles are not preloaded
					} else if (location.contains("PromotionsView")) {
						// Only JSON errors in the promotion list are ignored here; an IOException
						// still ends the whole task with the enable-data dialog.
						try {
							downloadPromotions(); //Download the promotions images if necessary.
						} catch (JSONException e) {
							//Do nothing, simply won't download the pictures.
						}
					} else if (location.contains("ContentPortal")) {
						List<NameValuePair> subParams = new ArrayList<NameValuePair>();
						subParams.add(new BasicNameValuePair("Accept-Encoding", "gzip"));		
						// Sends the on-net number as it is, which may be null when none is known.
						subParams.add(new BasicNameValuePair("msisdn", mCallbacks.getOnnetMsisdn()));	
						mContentPortal = AuthenticationHelper.getDetail(mCon, mCon.getString(R.string.platform_url_content_portal), subParams);
					}
				}	
			}
		} catch (IOException e) {
			except = e;
		} catch (TechnicalException e) {
			except = e;
		} catch (JSONException e) {
			except = e;
		} catch (BusinessException e) {
			except = e;
		} catch (OldContextException e) {
			except = e;
		} catch (LoginRequiredException e) {
			except = e;
		}
		
		return null;
	}

	protected void onPostExecute(Void param) {
		if (!isCancelled()) {	
			super.onPostExecute(param);
			// A LoginRequiredException gets no dialog and no callback, so the listener hears
			// nothing from that run; on success, the content portal and detail strings may still
			// be null.
			if (except != null) {
				if (except instanceof BusinessException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON, null);
				} else if (except instanceof OldContextException) {
					SessionExpiredDialogFragment confirm = new SessionExpiredDialogFragment(mCon, except.getMessage());
					confirm.show(((FragmentActivity) mCon).getSupportFragmentManager(), "confirm");
				} else if (except instanceof LoginRequiredException) {
					//Do nothing
				} else if (except instanceof IOException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_ENABLE_3G, null);				
				} else if (except instanceof TechnicalException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON, except.getMessage());
				} else if (except instanceof JSONException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON, null);
				}
			} else {
				//All was successful
				mCallbacks.OnGetAppDetailComplete(mDynamicMenus, mContentPortal, mMsisdnDetail);
			}			
		}		
	}
	
	/**
	 * Refreshes the promotion list file on every call and reads it back. It then fetches only the
	 * images not already cached under the last path segment of their URL.
	 */
	private void downloadPromotions() throws JSONException, IOException {
		downloadFile(mCon.getString(R.string.promo_info_url), mFileName);	
		BufferedReader in = new BufferedReader(new InputStreamReader(mCon.openFileInput(mFileName)));
		StringBuilder builder = new StringBuilder();
		String tmp;
		// Lines are joined without separators; valid JSON allows newlines only between tokens, so
		// the parsed array is unchanged.
		while ((tmp = in.readLine()) != null) {
			builder.append(tmp);
		}
		in.close();
		String promoInfo = builder.toString();
		
		JSONArray jsonPromos = new JSONArray(promoInfo);
		String imageUrl = null;
		File file;		
		// A JSONException for one entry leaves the loop, so the images after it are not fetched on
		// this run.
		for (int i = 0; i < jsonPromos.length(); i++) {
			try {
				JSONObject promo = jsonPromos.getJSONObject(i);
				imageUrl = promo.getString(mCon.getString(R.string.json_image));
				file = mCon.getFileStreamPath(getFilenameFromUrl(imageUrl));
				// An image already on disk is reused, so a changed image under the same file name
				// is not downloaded again.
				if (!file.exists()) {
					downloadFile(imageUrl, getFilenameFromUrl(imageUrl));
				}
			} catch (IOException e) {
				// Removes the partly written image so that the exists check above does not treat
				// it as cached next time.
				if (imageUrl != null) {
					file = mCon.getFileStreamPath(getFilenameFromUrl(imageUrl));
					file.delete();
				}
				throw new IOException("Promo image failed to download completely. Attempted to clean up the broken file.");
			}
		}
	}
	
	/**
	 * Copies the body at the URL into a private app file, replacing any earlier content with that
	 * name.
	 */
	private void downloadFile(String urlString, String outputFile) throws IOException {		
		URL url = new URL(urlString);
		URLConnection ucon = url.openConnection();
		if (ucon == null) {
			throw new IOException("URL Connection is null");
		}
		// The same 30000 ms limit applies to opening the connection and to each read wait.
		int timeout = 30000;
		ucon.setReadTimeout(timeout); //If nothing happens for 30s, kill the connection.
		ucon.setConnectTimeout(timeout);
		InputStream is = ucon.getInputStream();
		BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
		FileOutputStream outStream;
		try {
			outStream = mCon.openFileOutput(outputFile, Context.MODE_PRIVATE);
		} catch (NullPointerException e) {
			throw new IOException();
		}
		byte[] buff = new byte[5 * 1024];				
		int len;				
		try {
			while((len = inStream.read(buff)) != -1 ) {							
				outStream.write(buff, 0, len);
			}			
			outStream.flush();
		} finally {
			outStream.close();
			inStream.close();
		}
	}
	
	/**
	 * Takes everything after the last slash. For example, "img/promo/a.png" gives "a.png", and a
	 * string with no slash comes back whole because lastIndexOf returns -1.
	 */
	private String getFilenameFromUrl(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
