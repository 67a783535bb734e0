/*
 * Talks to the platform over one shared Apache HTTP client and drives the app's login,
 * registration and dialog screens. bootstrap fetches a session token with checkApp and turns it
 * into an on-net number with createOnnetSession. getDetail posts form requests; on certain
 * expired-session codes it bootstraps again, checks that the number and security level still match
 * what the Callbacks context holds, and resends once. getProtectedDetail sends GET requests
 * carrying the WebView cookie for the URL. Responses are JSON whose resultCode or errorCode is "0"
 * for success, "1" for a business error and "-1" for a technical one. The other helpers turn
 * profile and menu JSON into adapters and lists, cache fonts, and swap fragments in the activity's
 * content container.
 */
package za.co.cyrezo.android.data8ta.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.asynctask.VerifyRegistrationOtpAsyncTask;
import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.LoginFragment;
import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;
import za.co.cyrezo.android.data8ta.fragment.WelcomeFragment;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.Exceptions.BusinessException;
import za.co.cyrezo.android.data8ta.util.Exceptions.LoginRequiredException;
import za.co.cyrezo.android.data8ta.util.Exceptions.OldContextException;
import za.co.cyrezo.android.data8ta.util.Exceptions.TechnicalException;
import za.co.cyrezo.android.data8ta.util.Exceptions.UserOffNetException;
import za.co.cyrezo.android.data8ta.vo.MsisdnDetailVO;

public class AuthenticationHelper 
{
	/**
	 * Fragment tags; the login, welcome, register and OTP tags are used below to add or look up
	 * those fragments.
	 */
	public static final String TAG_LOGIN_FRAGMENT = "fragmentLogin";
	public static final String TAG_SETTINGS_FRAGMENT = "fragmentSettings";
	public static final String TAG_VOUCHER_FRAGMENT = "fragmentVoucher";
	public static final String TAG_REGISTER_USER_FRAGMENT = "fragmentRegisterUser";
	public static final String TAG_OTP_FRAGMENT = "fragmentOtp";
	public static final String TAG_WELCOME_FRAGMENT = "fragmentWelcome";
	
	/**
	 * Security levels of a number, compared with Callbacks.getSecurityLevel and with the
	 * securityLevel fields of the bootstrap and profile JSON. A protected number is listed only
	 * from the profile, which must then be present.
	 */
	public static final int MSISDN_SECURITY_UNDEFINED = -1;
	public static final int MSISDN_SECURITY_UNPROTECTED = 0;
	public static final int MSISDN_SECURITY_PROTECTED = 1; 
	
	/**
	 * Values of a menu item's protectionState: only 1 marks the item as protected, and any other
	 * value leaves it unprotected.
	 */
	public static final int MENU_ITEM_STATE_UNPROTECTED = 0;
	public static final int MENU_ITEM_STATE_PROTECTED = 1;
	
	/**
	 * Exact location strings, each starting with "^", that canDisplayItem lets through; the static
	 * block fills it once.
	 */
	private static final Set<String> SUPPORTED_ITEMS = new HashSet<String>();
	
	/**
	 * Built on first use by getHttpClient, then shared with its cookie store by every request in
	 * this class.
	 */
	private static DefaultHttpClient httpClient;

	/**
	 * Connect and read timeouts for the shared client: 30000 ms, which is 30 s each.
	 */
	public static final int TIMEOUT_CONNECTION = 30000;	// ms
	public static final int TIMEOUT_SOCKET = 30000;		// ms 

	static
	{
		SUPPORTED_ITEMS.add("^ViewBalancesController");
		SUPPORTED_ITEMS.add("^RedeemVoucherController");
		SUPPORTED_ITEMS.add("^PurchaseBundleController");
		SUPPORTED_ITEMS.add("^SupportViewController");
		SUPPORTED_ITEMS.add("^GetAirtimeController");
		SUPPORTED_ITEMS.add("^PromotionsViewController");
		SUPPORTED_ITEMS.add("^StoreLocatorViewController");
		SUPPORTED_ITEMS.add("^ContentPortalController");
		SUPPORTED_ITEMS.add("^ManageSecurityViewController");
	}
	
	/**
	 * Returns the checkApp JSON with an added msisdn field when the device is on-net ("0"). "-1"
	 * raises UserOffNetException and any other response value raises TechnicalException.
	 */
	public static String bootstrap(Context con) throws IOException, JSONException, UserOffNetException, TechnicalException
	{
		// A status of 300 or above makes BasicResponseHandler throw an IOException, so only a
		// received body is parsed.
		JSONObject json = new JSONObject(checkApp(con));
		JSONObject check = json.getJSONObject("check");
		
		// Only msisdn is added here, so fields such as securityLevel, which getDetail reads from
		// this result, must come from the checkApp body itself.
		if (check.getString("response").equalsIgnoreCase("0"))
		{
			String msisdn = createOnnetSession(con, check.getString("sessionToken"));
			json.put("msisdn",msisdn);
			return json.toString();
		}
		else if (check.getString("response").equalsIgnoreCase("-1"))
		{
			throw new UserOffNetException();
		}
		else
		{
			throw new TechnicalException();
		}
	}
	
	/**
	 * GETs the checkApp URL from string resources through the shared client and returns the body
	 * as text.
	 */
	private static String checkApp(Context con) throws IOException
	{
		HttpGet httpGet = new HttpGet(con.getString(R.string.platform_url_checkApp));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		return getHttpClient().execute(httpGet,responseHandler);
	}
	
	/**
	 * Posts the session token as form field sid. Only resultCode "0" yields the msisdn; any other
	 * code is a TechnicalException.
	 */
	private static String createOnnetSession(Context con, String sessionToken) throws IOException, JSONException, TechnicalException 
	{
		HttpPost httpPost = new HttpPost(con.getString(R.string.platform_url_createOnnetSession));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("sid", sessionToken));
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		// Execute HTTP Post Request
		HttpClient httpclient = getHttpClient();
		String jsonResponse = httpclient.execute(httpPost, new BasicResponseHandler());
		JSONObject json = new JSONObject(jsonResponse);
		
		if (json.getString("resultCode").equalsIgnoreCase("0"))
		{
			return json.getString("msisdn");
		}
		else
		{
			throw new TechnicalException();
		}
	}
	
	/**
	 * Posts the form pairs to url and returns the body when its code is "0". Code "1" with message
	 * code PM1 raises LoginRequiredException. The listed session codes trigger one bootstrap and
	 * resend. Any other "1" is a BusinessException, "-1" is a TechnicalException with the message,
	 * and other codes are a TechnicalException without one. nameValuePairs may be changed in place
	 * on the reg-ru-004 path.
	 */
	public static String getDetail(Context con,String url, List<NameValuePair> nameValuePairs) throws IOException, JSONException, TechnicalException, BusinessException, OldContextException, LoginRequiredException
	{
		String resultCode;
		String resultMessage;
		String resultMsgCode;

		// Get the shared HttpClient and create the Post request
		HttpClient httpClient = getHttpClient();
		HttpPost httpPost = new HttpPost(url);

		// Convert the response to a string
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Store the response
		String responseString = httpClient.execute(httpPost,responseHandler);
		

		JSONObject response = new JSONObject(responseString);

		// Some responses carry errorCode instead of resultCode; when both are present, resultCode
		// wins.
		if (response.has("resultCode"))
		{
			resultCode = response.getString("resultCode");
		}
		else
		{
			resultCode = response.getString("errorCode");
		}
		
		if (!resultCode.equalsIgnoreCase("0"))
		{
			// The message code prefers resultMsgCode, then errorCode when both status fields
			// exist, else "". For example, {"resultCode":"1","errorCode":"PM1","errorMessage":"x"}
			// gives "PM1" and so a LoginRequiredException with message "x".
			resultMsgCode = "";
			if (response.has("resultMsgCode"))
			{
				resultMsgCode = response.getString("resultMsgCode");
			}
			else if (response.has("resultCode") && response.has("errorCode"))
			{
				resultMsgCode = response.getString("errorCode");
			}
			if (response.has("errorMessage"))
			{
				resultMessage = response.getString("errorMessage");
			}
			else
			{
				resultMessage = response.getString("resultMessage");
			}

			if (resultCode.equalsIgnoreCase("1"))
			{
				if (resultMsgCode.equalsIgnoreCase("PM1"))
				{
					throw new LoginRequiredException(resultMessage);
				}
				else if (resultMsgCode.equalsIgnoreCase("LO1")
						|| resultMsgCode.equalsIgnoreCase("GB3")
						|| resultMsgCode.equalsIgnoreCase("GEB3")
						|| resultMsgCode.equalsIgnoreCase("GFR3")
						|| resultMsgCode.equalsIgnoreCase("GSD3")
						|| resultMsgCode.equalsIgnoreCase("PB5")
						|| resultMsgCode.equalsIgnoreCase("reg-ru-004")
						|| resultMsgCode.equalsIgnoreCase("SSL4"))
				{

					// Defaults used when bootstrap throws UserOffNetException: an empty number and
					// PROTECTED. The comparison below then throws OldContextException unless the
					// stored number is also empty and its level is PROTECTED.
					String newMsisdn = "";
					int newSecurityLevel = AuthenticationHelper.MSISDN_SECURITY_PROTECTED;
					String sessionToken = "";

					// need to create a new sid as the current has expired
					try
					{
						String jsonString = bootstrap(con);
						JSONObject json = new JSONObject(jsonString);
						newMsisdn = json.getString("msisdn");
						newSecurityLevel = json.getInt("securityLevel");
						JSONObject check = json.getJSONObject("check");
						sessionToken = check.getString("sessionToken");
					}
					catch (UserOffNetException e) 
					{
					}


					// con must implement Callbacks, or these casts throw ClassCastException. A
					// changed number or security level stops the retry and surfaces as
					// OldContextException.
					String onnetMsisdn = ((Callbacks) con).getOnnetMsisdn();
					int onnetSecurityLevel = ((Callbacks) con).getSecurityLevel();
					if (!onnetMsisdn.equalsIgnoreCase(newMsisdn)
							|| newSecurityLevel != onnetSecurityLevel )
					{
						throw new OldContextException("It appears your mobile number and/or security settings has changed since opening the app " +
								"(You may have changed between a wifi and mobile connection)." +
								" You are currently connected on "+ newMsisdn +". The application are about to reload...");
					}
					((Callbacks) con).updateSessionDetails(sessionToken);

					// Only reg-ru-004 swaps the sid form field for the new token before resending.
					// For the other codes, the same entity is resent after updateSessionDetails
					// has stored the token.
					if (resultMsgCode.equalsIgnoreCase("reg-ru-004"))
					{
						// need to update the nvps with new sid
						for (ListIterator<NameValuePair> litr = nameValuePairs.listIterator(); litr.hasNext();)
						{
							NameValuePair element = litr.next();

							if (element.getName().equalsIgnoreCase("sid"))
							{
								if (nameValuePairs.contains(element))
								{
									// The replacement sid goes to the end of the list. The break
									// right after changing the list stops the iterator from
									// advancing over a modified ArrayList.
									nameValuePairs.remove(element);
									nameValuePairs.add(new BasicNameValuePair("sid", sessionToken));
									httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
									break;
								}
							}
						}
					}

					// repeat the initial request
					responseString = httpClient.execute(httpPost, responseHandler);
					// The resend happens once. Its codes map to exceptions as before, except that
					// any "1" is now a BusinessException with no further retry.
					response = new JSONObject(responseString);

					if (response.has("resultCode"))
					{
						resultCode = response.getString("resultCode");
					}
					else
					{
						resultCode = response.getString("errorCode");
					}

					if (!resultCode.equalsIgnoreCase("0"))
					{
						if (response.has("errorMessage"))
						{
							resultMessage = response.getString("errorMessage");
						}
						else
						{
							resultMessage = response.getString("resultMessage");
						}

						if (resultCode.equalsIgnoreCase("1"))
						{
							throw new BusinessException(resultMessage);
						}
						else if (resultCode.equalsIgnoreCase("-1"))
						{
							throw new TechnicalException(resultMessage);
						}
						else
						{
							throw new TechnicalException();
						}
					}
				}
				else
				{
					throw new BusinessException(resultMessage);
				}
			}
			else if (resultCode.equalsIgnoreCase("-1"))
			{
				throw new TechnicalException(resultMessage);
			}
			else
			{
				throw new TechnicalException();
			}
		}

		// The body is returned unparsed; after a retry it is the resent request's body.
		return responseString;
	}

	/**
	 * GETs url with the WebView cookie for it, so a session set up in a web view applies. A
	 * non-JSON reply is classified before any JSON parsing. Codes map as in getDetail, with
	 * errorMessage preferred over resultMessage.
	 */
	public static String getProtectedDetail(Context con,String url) throws IOException, JSONException, LoginRequiredException, TechnicalException, BusinessException
	{
		String resultCode;
		
		// Get the shared HttpClient and create the Get request
		HttpClient httpClient = getHttpClient();
		HttpGet httpGet = new HttpGet(url);

		// Get the cookiesString and add to get header
		String cookie = getCookieFromAppCookieManager(con,url);
		
		if (cookie != null)
		{
			// Added only when CookieManager holds a cookie for this URL.
			httpGet.addHeader("Cookie", cookie);
		}
		
		HttpResponse responseObj = httpClient.execute(httpGet);
		
		// The type, without parameters such as "; charset=UTF-8", is compared case-insensitively
		// against "application/json". A response with no Content-Type header skips this check and
		// is parsed as JSON.
		if (responseObj.containsHeader("Content-Type") && !responseObj.getFirstHeader("Content-Type").getValue().split(";")[0].trim().equalsIgnoreCase("application/json"))
		{
			// Releases the connection, which the unread page would otherwise hold.
			responseObj.getEntity().consumeContent();
			// A non-JSON reply whose Content-Location points at the login page means the session
			// is gone. Any other non-JSON reply fails as a JSONException.
			if (responseObj.containsHeader("Content-Location") && responseObj.getFirstHeader("Content-Location").getValue().contains("login/public/login"))
			{
				throw new LoginRequiredException("Login session has expired");
			}
			else
			{
				throw new JSONException("Not a JSON response");
			}
		}
		
		// handleResponse reads the body and throws HttpResponseException, an IOException, for a
		// status of 300 or above.
		String responseString = new BasicResponseHandler().handleResponse(responseObj);
		JSONObject response = new JSONObject(responseString);

		if (response.has("resultCode"))
		{
			resultCode = response.getString("resultCode");
		}
		else
		{
			resultCode = response.getString("errorCode");
		}
				
		if (resultCode.equalsIgnoreCase("0"))
		{
			return responseString;
		}
		else if (resultCode.equalsIgnoreCase("1"))
		{
			if (response.has("errorMessage"))
			{
				throw new BusinessException(response.getString("errorMessage"));
			}
			else
			{
				throw new BusinessException(response.getString("resultMessage"));
			}
		}
		else if (resultCode.equalsIgnoreCase("-1"))
		{
			if (response.has("errorMessage"))
			{
				throw new TechnicalException(response.getString("errorMessage"));
			}
			else
			{
				throw new TechnicalException(response.getString("resultMessage"));
			}
		}
		else
		{
			throw new TechnicalException();
		}
	}

	/**
	 * Synchronized, so concurrent first calls build only one client. The thread-safe connection
	 * manager lets several threads share it, and its cookie store carries cookies from one call to
	 * the next.
	 */
	public synchronized static HttpClient getHttpClient() {
	    if (httpClient != null) return httpClient;
	    HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
	    HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

	     SchemeRegistry registry = new SchemeRegistry();
	     // Plain HTTP on port 80, and HTTPS on port 443 with the default SSL socket factory.
	     registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	     SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
	    registry.register(new Scheme("https", sslSocketFactory, 443));
	    ClientConnectionManager manager = new ThreadSafeClientConnManager(
	                                       httpParameters, registry);

	    httpClient = new DefaultHttpClient(manager, httpParameters);
	            
	    // the client's cookie store
	    CookieStore cookieStore = httpClient.getCookieStore();
	    HttpContext localContext = new BasicHttpContext();

	    // bind the cookie store to a local execution context
	    localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	            
	    return httpClient;
	}

	/**
	 * Returns the cookie header value the WebView CookieManager holds for the URL, or null when
	 * there is no manager or no cookie.
	 */
	public static String getCookieFromAppCookieManager(Context con, String url) throws MalformedURLException
	{
		CookieManager cookieManager = CookieManager.getInstance();
		CookieSyncManager.createInstance(con);
		
		if (cookieManager == null)
		{
			return null;
		}
		else
		{
			return cookieManager.getCookie(url);
		}
	}

	/**
	 * Shows a DialogHelperFragment of the given type and text under the tag "dialogHelp", which
	 * both hideDialog methods look up.
	 */
	public static void displayDialog(Context con, int messageType, String operation)
	{
		DialogFragment newFragment;

		FragmentTransaction ft = ((FragmentActivity) con).getSupportFragmentManager().beginTransaction();
		Fragment prev = ((FragmentActivity) con).getSupportFragmentManager().findFragmentByTag("dialogHelp");

		// Removing the old dialog in the same transaction that shows the new one keeps at most one
		// under "dialogHelp".
		if (prev != null)
		{
			ft.remove(prev);
		}

		try
		{
			newFragment = DialogHelperFragment.newInstance(messageType,operation);
			// show commits the transaction. Running pending transactions at once makes the dialog
			// findable, so an immediate hideDialog can dismiss it. Any failure, including a
			// context that is not a FragmentActivity, is swallowed and no dialog shows.
			newFragment.show(ft, "dialogHelp");
			((FragmentActivity) con).getSupportFragmentManager().executePendingTransactions();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Dismisses the "dialogHelp" dialog if present; an IllegalStateException from dismiss is
	 * ignored.
	 */
	public static void hideDialog(Context con)
	{
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) con).getSupportFragmentManager().findFragmentByTag("dialogHelp");
		if (dialog != null)
		{
			try
			{
				dialog.dismiss();
			}
			catch (IllegalStateException e)
			{

			}
		}
	}

	public static void hideDialog(Context con,String fragmentTag)
	{
		String dialogTag = "";
		// A null or empty tag falls back to "dialogHelp"; for example, hideDialog(con, "") acts
		// like hideDialog(con).
		if (fragmentTag == null || fragmentTag.equalsIgnoreCase(""))
		{
			dialogTag = "dialogHelp";
		}
		else
		{
			dialogTag = fragmentTag;
		}

		DialogFragment dialog = (DialogFragment) ((FragmentActivity) con).getSupportFragmentManager().findFragmentByTag(dialogTag);
		if (dialog != null)
		{
			try
			{
				dialog.dismiss();
			}
			catch (IllegalStateException e)
			{

			}
		}
	}

	/**
	 * Puts the login fragment into the content container and on the back stack; errors are only
	 * logged.
	 */
	public static void displayLoginFragment(Context con)
	{
		try
		{

			FragmentTransaction ft;
			ft = ((FragmentActivity) con).getSupportFragmentManager().beginTransaction();

			LoginFragment frag = (LoginFragment) ((FragmentActivity) con).getSupportFragmentManager().findFragmentByTag(TAG_LOGIN_FRAGMENT);
			if (frag != null)
			{
				// A login fragment already visible is left alone. An existing hidden one is reused
				// rather than recreated.
				if (!frag.isVisible())
				{
					ft.replace(R.id.content, frag,TAG_LOGIN_FRAGMENT);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
			else
			{
				frag = LoginFragment.newInstance();

				ft.replace(R.id.content, frag,TAG_LOGIN_FRAGMENT);
				ft.addToBackStack(null);
				ft.commit();
			}
		}
		catch (Exception e) 
		{
			Log.d("telkom mobile", "displayLoginFragment: Error - " + e.getMessage());
		}
	}

	/**
	 * Always creates a new welcome fragment for the number and security level, replacing the
	 * content container and adding to the back stack; errors are only logged.
	 */
	public static void displayWelcomeFragment(Context con, String onnetMsisdn, int onnetSecurityLevel)
	{
		try
		{ 
			FragmentTransaction ft;
			ft = ((FragmentActivity) con).getSupportFragmentManager().beginTransaction();

			WelcomeFragment frag = WelcomeFragment.newInstance(onnetMsisdn,onnetSecurityLevel);

			ft.replace(R.id.content, frag,TAG_WELCOME_FRAGMENT);
			ft.addToBackStack(null);
			ft.commit();			 
		}
		catch (Exception e) 
		{
			Log.d("telkom mobile", "displayWelcomeFragment: Error - " + e.getMessage());
		}		
	}

	public static void displayRegisterUserFragment(Context con,String msisdn)
	{

		try
		{
			// A register fragment found under this id is switched to the create-account process
			// instead of adding another.
			RegisterUserFragment frag = (RegisterUserFragment) ((FragmentActivity) con).getSupportFragmentManager().findFragmentById(R.layout.register_user);
			if (frag != null)
			{
				frag.updateRegisterUserView(RegisterUserFragment.PROCESS_CREATE_ACCOUNT);
			}
			else
			{
				FragmentTransaction ft;
				ft = ((FragmentActivity) con).getSupportFragmentManager().beginTransaction();
				RegisterUserFragment fragRegisterUser = RegisterUserFragment.newInstance(msisdn);

				// The process argument makes the new fragment start in create-account mode.
				Bundle args = new Bundle();
				args.putString(RegisterUserFragment.ARG_PROCESS, RegisterUserFragment.PROCESS_CREATE_ACCOUNT);
				fragRegisterUser.setArguments(args);

				ft.replace(R.id.content, fragRegisterUser,TAG_REGISTER_USER_FRAGMENT);
				ft.addToBackStack(null);
				ft.commit();
			}
		}
		catch (Exception e) 
		{
			Log.d("telkom mobile", "displayRegisterUserFragment: Error - " + e.getMessage());
		}
	}
	
	/**
	 * Shows the OTP dialog for the email, then dismisses the "dialogHelp" dialog whether or not
	 * showing succeeded.
	 */
	public static void displayOtpDialogFragment(Context con,String email)
	{
		try
		{
			OtpDialogFragment frag = new OtpDialogFragment(email);
			frag.show(((FragmentActivity) con).getSupportFragmentManager(), TAG_OTP_FRAGMENT);
		}
		catch (Exception e) 
		{
			Log.d("telkom mobile", e.getMessage());
		}
		hideDialog(con);
	}
	
	/**
	 * Returns myProfile.username from a profile with resultCode "0". It returns null for a null
	 * profile, another code or malformed JSON.
	 */
	public static String getUsername(String profile)
	{
		String username = null;
				
		if (profile != null)
		{
			try 
			{
				JSONObject detail = new JSONObject(profile);
				if (detail.getString("resultCode").equals("0"))
				{
					username = detail.getJSONObject("myProfile").getString("username");
				}
			}
			catch (JSONException e) 
			{
				Log.d("telkom mobile", "error while trying to retrieve username");
			} 
		}
		
		return username;
	}
	
	/**
	 * On-net details take name from the first result's subscriptionDetails, which needs its own
	 * resultCode "0"; otherwise myProfile.firstname is used. Any failure yields "" instead of
	 * null.
	 */
	public static String getFirstname(String details,boolean onnet)
	{
		String firstname = null;
		if (details != null)
		{
				
				try 
				{
					JSONObject detail = new JSONObject(details);
					if (detail.getString("resultCode").equals("0"))
					{
						if (onnet)
						{
							JSONObject subDetails = detail.getJSONArray("result").getJSONObject(0).getJSONObject("subscriptionDetails");
							if (subDetails.getString("resultCode").equals("0"))
							{
								firstname = subDetails.getString("name");
							}
						}
						else
						{
							firstname = detail.getJSONObject("myProfile").getString("firstname");
						}
					}
				}
				catch (JSONException e) 
				{
					Log.d("telkom mobile", "error while trying to retrieve firstname");
				} 
		}
		
		if (firstname == null) 
		{
			firstname = "";
		}
		return firstname;
	}

	/**
	 * Keeps only the items canDisplayItem accepts and sorts them by MenuItemWrapper's natural
	 * order. Each item's position is its row in that sorted list, as the menu shows it. Null input
	 * throws JSONException; an errorCode other than "0" throws TechnicalException.
	 */
	public static ArrayList<MenuItemWrapper> generateMenus(String jsonString) throws JSONException, TechnicalException 
	{
		ArrayList<MenuItemWrapper> menus = new ArrayList<MenuItemWrapper>();

		if (jsonString != null)
		{
			JSONObject json = new JSONObject(jsonString);
			// Menu responses report status in errorCode, not resultCode.
			if (json.getString("errorCode").equalsIgnoreCase("0"))
			{		
				JSONArray menusJson = json.getJSONArray("menuItems");

				for (int i=0 ; i< menusJson.length(); i++)
				{
					JSONObject item = menusJson.getJSONObject(i);
					String title = item.getString("title");
					String location = item.getString("value");
					int rank = item.getInt("itemOrder");
					int protectionState = item.getInt("protectionState");

					boolean isProtected = false;

					if (protectionState == MENU_ITEM_STATE_PROTECTED)
					{
						isProtected = true;
					}
					// Rejected items are dropped before sorting, so the positions given below stay
					// contiguous.
					if (canDisplayItem(location))
					{
						MenuItemWrapper itemWrapper = new MenuItemWrapper(title,location,rank,isProtected);

						menus.add(itemWrapper);  
					}
				}
				
				Collections.sort(menus);
				// For example, four items with one dropped get positions 0, 1 and 2.
				for (int i = 0; i < menus.size(); i++)
				{
					menus.get(i).setPosition(i);
				}
			}
			else
			{
				throw new TechnicalException();
			}
		}
		else
		{
			throw new JSONException("json in put string is null");
		}

		return menus;
	}

	/**
	 * Locations not starting with "^" always pass. "^" locations pass only on an exact,
	 * case-sensitive match, e.g. "^ViewBalancesController" passes and "^OtherController" does not.
	 */
	public static boolean canDisplayItem(String location)
	{
		if (location.startsWith("^") == false)
		{
			return true;
		}
		else if (SUPPORTED_ITEMS.contains(location))
		{
			return true;
		}
		else
		{
			return false;
		}      
	}  
	
	/**
	 * Builds spinner labels for the numbers the user may pick. It returns null when con is not a
	 * Callbacks, and throws LoginRequiredException when a needed profile is missing.
	 */
	public static ArrayAdapter<CharSequence> getMsisdnStringList(Context con) throws LoginRequiredException
	{
		Callbacks callbacks = null;
		boolean isLoggedIn;
		int securityLevel;
		ArrayAdapter<CharSequence> adapter = null;
		
		try
		{
			// A context that fails the cast is only logged, so callbacks stays null and the method
			// returns null.
			callbacks = (Callbacks) con;
		}
		catch (Exception e) 
		{
			Log.d("telkom mobile", e.getMessage());
		}
		
		if (callbacks == null)
		{
			adapter = null;
		}
		else
		{
			securityLevel = callbacks.getSecurityLevel();
			isLoggedIn = callbacks.isLoggedIn();

			adapter = new ArrayAdapter<CharSequence>((FragmentActivity) callbacks, android.R.layout.simple_spinner_item);

			try
			{
				// A logged-in user or a protected number needs the profile. JSON errors are logged
				// and leave the adapter with the entries added so far.
				if (isLoggedIn || callbacks.getSecurityLevel() == AuthenticationHelper.MSISDN_SECURITY_PROTECTED) 			// we have profile details
				{
					String profile = callbacks.getProfile();
					if (profile == null) throw new LoginRequiredException();

					JSONObject json = new JSONObject(profile);
					if (json.getString("resultCode").equalsIgnoreCase("0"))
					{
						JSONArray result = json.getJSONObject("myProfile").getJSONArray("mySubscriptions");
						for (int i=0; i < result.length(); i++)
						{
							JSONObject obj = result.getJSONObject(i);
							String friendlyName = obj.getString("friendlyName");
							String msisdn = obj.getString("msisdn");
							String product = obj.getString("product");
							// Label rule: an empty friendlyName, or one equal to the msisdn, shows
							// the product. For example, product "P" with msisdn "M" gives "P - M",
							// while friendlyName "Work" gives "Work - M".
							if (friendlyName.equals(""))
							{
								adapter.add(product + " - " + msisdn);
							}
							else
							{
								if (friendlyName.equals(msisdn))
								{
									adapter.add(product + " - " + msisdn);
								}
								else
								{
									adapter.add(friendlyName + " - " + msisdn);
								}
							}
						}
					}
				}
				else 			// we don't have profile details
				{
					// Not logged in: only an unprotected on-net number is listed; any other level
					// leaves the adapter empty.
					if(securityLevel == AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED)
					{
						adapter.add(callbacks.getOnnetMsisdn());
					}
					else
					{
						Log.d("telkom mobile","Not logged on and MSISDN is protected");
					}
				}
			}
			catch (JSONException e) 
			{
				Log.d("telkom mobile", e.getMessage());
			}
			catch (LoginRequiredException e) 
			{
				throw e;
			}
			catch (Exception e) 
			{
				Log.d("telkom mobile", e.getMessage());
			}
		}
		return adapter;
	}
	
	/**
	 * Same selection rules as getMsisdnStringList, but each entry is a MsisdnDetailVO carrying the
	 * friendly name, number, product and security level.
	 */
	public static ArrayAdapter<MsisdnDetailVO> getMsisdnObjList(Context con) throws LoginRequiredException
	{		
		String profile;
		Callbacks callbacks = null;
		boolean isLoggedIn;
		int securityLevel;
		ArrayAdapter<MsisdnDetailVO> adapter = null;
		
		try
		{
			callbacks = (Callbacks) con;
		}
		catch (Exception e) 
		{
			Log.d("telkom mobile", e.getMessage());
		}
			
		if (callbacks == null)
		{
			adapter = null;
		}
		else
		{
			profile = callbacks.getProfile();
			securityLevel = callbacks.getSecurityLevel();
			isLoggedIn = callbacks.isLoggedIn();
			
			adapter = new ArrayAdapter<MsisdnDetailVO>((FragmentActivity) callbacks, android.R.layout.simple_spinner_item);
			
			try
			{
				if (isLoggedIn || securityLevel == AuthenticationHelper.MSISDN_SECURITY_PROTECTED)
				{
					if (profile == null) throw new LoginRequiredException();
					
					JSONObject json = new JSONObject(profile);
					if (json.getString("resultCode").equalsIgnoreCase("0"))
					{
						JSONObject myProfile = json.getJSONObject("myProfile");
						JSONArray result = myProfile.getJSONArray("mySubscriptions");
						for (int i=0; i < result.length(); i++)
						{
							MsisdnDetailVO detailObject = new MsisdnDetailVO();

							JSONObject obj = result.getJSONObject(i);								
							detailObject.setFriendlyName(obj.getString("friendlyName"));
							String msisdn = obj.getString("msisdn");
							// securityLevel arrives as a string. A non-integer value throws
							// NumberFormatException, caught below, which ends the list at the
							// entries already added.
							String sl = obj.getString("securityLevel");
							String product = obj.getString("product");
							detailObject.setSecurityLevel(Integer.parseInt(sl));
							detailObject.setMsisdn(msisdn);
							// The id is the subscription's index in mySubscriptions.
							detailObject.setId(i);
							detailObject.setProduct(product);
							adapter.add(detailObject);							
						}
					}
				}
				else if (securityLevel == MSISDN_SECURITY_UNPROTECTED) 			// not logged on and the on-net MSISDN is unprotected
				{
					// A single entry uses the on-net number as both name and msisdn; its id and
					// product are not set here.
					MsisdnDetailVO detailObject = new MsisdnDetailVO();
					detailObject.setFriendlyName(callbacks.getOnnetMsisdn());
					detailObject.setMsisdn(callbacks.getOnnetMsisdn());
					detailObject.setSecurityLevel(callbacks.getSecurityLevel());
					adapter.add(detailObject);
				}
			}
			catch (LoginRequiredException e) 
			{
				throw e;
			}
			catch (Exception e) 
			{
				Log.d("telkom mobile", e.getMessage());
			}				
		}
		return adapter;
	}
	
	/**
	 * Typefaces loaded from assets, kept by name so each font file is read once.
	 */
	static private final Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();
	
	/**
	 * Loads fonts/<name>.otf from assets on first request; for example, name "Bold" reads
	 * fonts/Bold.otf. Holding the cache lock across the check and the put keeps two threads from
	 * loading the same font.
	 */
	public static Typeface getFont(Context context, String name) {
	    synchronized(fontCache) {
	        if(!fontCache.containsKey(name)) {
	            Typeface t = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s.otf", name));
	            fontCache.put(name, t);
	        }
	        return fontCache.get(name);
	    }
	}
	
	/**
	 * Reads a one-time password and passes it, with the email from its arguments, to
	 * VerifyRegistrationOtpAsyncTask.
	 */
	public static class OtpDialogFragment extends DialogFragment 
	{
		public OtpDialogFragment() 
		{
			// Empty constructor, so the fragment can be recreated; the email is in the arguments.
		}
		
		/**
		 * Keeps the email in the arguments bundle, which the framework restores when it recreates
		 * the fragment through the empty constructor.
		 */
		public OtpDialogFragment(String email) 
		{
			super();
			Bundle args = new Bundle();
			args.putString("email", email);
			setArguments(args);
		}

	    @Override
	    public Dialog onCreateDialog(final Bundle savedInstanceState) 
	    {
	    	Dialog dialog = null;	    	

	    	final Context con = getActivity();
	    	// Not attached to an activity: returns null and builds no dialog.
	    	if (con == null)
	    	{
	    		dialog = null;
	    	}
	    	else
	    	{
		        final Dialog otpDialog = new Dialog(getActivity());
		        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        otpDialog.setContentView(R.layout.otp_dialog);
		        // A transparent window background, so only the layout's own drawing shows.
		        otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 		        
		        
		        final EditText otp = (EditText) otpDialog.findViewById(R.id.text_otp);
		        otp.requestFocus();

		        Button buttonSubmit = (Button) otpDialog.findViewById(R.id.button_submit);
		        buttonSubmit.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
				    	
						TextView textView = (TextView) otpDialog.findViewById(R.id.text_otp);
						String otpString = textView.getText().toString();
						
						// toString never yields null, so in practice only empty input is rejected,
						// with a toast.
						if ((otpString == null || otpString.equalsIgnoreCase("")))
						{
							Toast.makeText(con, "Enter One Time Password", Toast.LENGTH_LONG).show();
						}
						else
						{
							otp.clearFocus();
							// The progress dialog shows before the task starts. The task receives
							// the context, the email and the OTP, in that order.
							AuthenticationHelper.displayDialog(con, DialogHelperFragment.DIALOG_PROGRESS,"verifying OTP...");
							VerifyRegistrationOtpAsyncTask task = new VerifyRegistrationOtpAsyncTask();
							task.execute(con,getArguments().getString("email"),otpString);
						}
					}
		        });
		        dialog = otpDialog;
	    	}
	    	return dialog;
	    }
	 }


}
