/*
 * Runs login in a WebView that loads a protected profile URL, sending a fixed "agent" header. If
 * the page that finishes loading is that URL, the user counts as logged in: the WebView is hidden
 * and the host activity is notified. Other pages, such as a login form, stay visible.
 * ExtendedWebViewClient adds the header to every link navigation and shows a progress dialog while
 * pages load. After each load, a javascript: URL writes the page's first pre element to the
 * console, and the WebChromeClient parses it as JSON. The host activity must implement
 * OnLoginWindowListener.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.DummyLoginCallbacks;

public class LoginFragment extends Fragment {
    public static final String ARG_VIEW = "webview";

    // JSON url for getting the user profile (used to check whether the user is logged in)
    private static String sProtectedJsonUrl;

    /**
     * Set in onAttach and swapped for the shared DummyLoginCallbacks in onDetach, so WebView
     * callbacks that arrive after detach do not reach the detached activity.
     */
    private OnLoginWindowListener mCallbacks;
    private static DummyLoginCallbacks sDummyCallbacks = new DummyLoginCallbacks();
    /**
     * Becomes true the first time the protected URL finishes loading. It makes onLoginSuccessful
     * fire only once and opens the JSON check in onConsoleMessage.
     */
    private boolean mIsLoggedIn = false;
    /**
     * Becomes true once a console message parses as JSON with resultCode "0"; after that, no
     * further console messages are parsed.
     */
    private boolean onceOffIndicator = false;
    /**
     * Kept in a field so onDestroyView can dismiss the progress dialog this client may still be
     * showing.
     */
    private ExtendedWebViewClient mWebViewClient;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of login
     * and registration events.
     */
    public interface OnLoginWindowListener extends Callbacks {
        /**
         * Callback for when the user has logged in
         */
        public void onLoginSuccessful(String username, String password);

        public void onRegisterUserClicked();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof OnLoginWindowListener)) {
            throw new IllegalStateException("Activity must implement Callbacks");
        }

        // The cast is safe here because of the check above; a host that does not implement the
        // interface fails at attach time, not at its first callback.
        mCallbacks = (OnLoginWindowListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View loginView = inflater.inflate(R.layout.login_window, container, false);

        // The URL is stored in a static field, shared by all instances, because the WebViewClient
        // compares every navigated and finished URL against it.
        sProtectedJsonUrl = getActivity().getString(
                R.string.platform_url_protected_getMyProfile);

        ////////////////////////////////////////////////////
        // The button to register a new user
        View offNet = loginView.findViewById(R.id.register_content);
        // When the host reports no on-net number, the registration section is shown; otherwise it
        // is hidden.
        if (mCallbacks.getOnnetMsisdn() == null) {
            offNet.setVisibility(View.VISIBLE);
        } else {
            offNet.setVisibility(View.GONE);
        }
        Button buttonRegister = (Button) loginView.findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onRegisterUserClicked();
            }
        });

        ////////////////////////////////////////////////////
        // The button that opens a web browser with the reset password website
        final TextView resetPassword = (TextView) loginView
                .findViewById(R.id.text_reset_password);
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = getString(R.string.platform_url_reset_password);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // Opens the reset-password page in whatever app handles ACTION_VIEW. With none
                    // installed, the user sees a toast instead.
                    startActivity(i);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No browser available on device",
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any other failure is only logged, so a click never crashes the fragment.
                    Log.d("telkom mobile",
                            "Error while trying to reset password: " + e.getMessage());
                }
            }
        });

        ////////////////////////////////////////////////////
        // The WebView that shows the JSON / login window
        final WebView webView = (WebView) loginView.findViewById(R.id.webview_login);
        mWebViewClient = new ExtendedWebViewClient();
        webView.setWebViewClient(mWebViewClient);
        // JavaScript must be on, or the javascript: URLs that log the page body would not run.
        webView.getSettings().setJavaScriptEnabled(true);
        // The cache is cleared, disk files included, before the first load, so the login state
        // comes from the server and not from a stored copy.
        webView.clearCache(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d("telkom mobile", "LoginFragment - console: "+ cmsg.message());

                if (cmsg.message().contains("ODA8877763")) {
                    Log.d("telkom mobile", "onConsoleMessage - ODA Login page: "+ cmsg.message());
                }

                // Worked case: the message {"resultCode":"0"} sets onceOffIndicator. A message
                // with resultCode "1" leaves it false, so the next message is tried again. Text
                // that is not JSON, or JSON without resultCode, lands in the catch, is logged and
                // changes nothing.
                if (mIsLoggedIn && !onceOffIndicator) {
                    // The logged page content is expected to be a JSON result
                    try {
                        JSONObject resultJson = new JSONObject(cmsg.message());
                        String successValue = resultJson.getString("resultCode");
                        if (successValue.equalsIgnoreCase("0")) {
                            Log.d("telkom mobile", "onConsoleMessage - Login successful");
                            onceOffIndicator = true;
                        }
                    } catch (JSONException e) {
                        Log.d("telkom mobile", "Not a JSON response: " + cmsg.message());
                    }
                }
                // Returning true marks the console message as handled by the app.
                return true;
            }
        });

        Map<String, String> requestHeaders = new HashMap<String, String>();
        // The initial load sends the header directly; shouldOverrideUrlLoading adds it to every
        // link navigation after this one.
        requestHeaders.put("agent", "loginODA");
        webView.loadUrl(sProtectedJsonUrl, requestHeaders);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.requestFocusFromTouch();
        // On press or release the WebView takes focus if it lacks it. Returning false still lets
        // the WebView handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        return loginView;
    }

    @Override
    public void onDestroyView() {
        // A page still loading leaves its progress dialog up; it goes with the view.
        if (mWebViewClient.dialog != null) {
            mWebViewClient.dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    private class ExtendedWebViewClient extends WebViewClient {
        /**
         * Null whenever no load is in progress. onPageStarted only creates a dialog while this is
         * null, so at most one is on screen.
         */
        ProgressDialog dialog;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put("agent", "loginODA");
            // The URL is loaded again here with the header, and returning true stops the WebView
            // from also loading it without the header.
            view.loadUrl(url, requestHeaders);

            if (url.equals(sProtectedJsonUrl)) {
                Log.d("telkom mobile", "User login successful");
            }

            // Loaded above, with the header; the WebView does not load it again.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            try {
                // The dialog is indeterminate and not cancelable. If the fragment is detached
                // there is no context, so no dialog is shown.
                if (dialog == null) {
                    Context con = getActivity();
                    if (con != null) {
                        dialog = ProgressDialog.show(con, null, "Loading...", true, false);
                    }
                }
            } catch (Exception e) {
                Log.d("telkom mobile", "Exception on LoginFragment - onPageStarted: " + e.getMessage());
            }
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);

            if (dialog != null) {
                dialog.dismiss();
                // Clearing the field lets the next page start show a fresh dialog.
                dialog = null;
            }

            // Reaching the protected JSON page means the user is already logged in
            if (url.equals(sProtectedJsonUrl)) {
                Log.d("telkom mobile", "user is logged in");
                view.setVisibility(View.INVISIBLE); // the raw JSON page is not shown to the user

                if (!mIsLoggedIn) {
                    // The flag is set before the JavaScript call, so the console message it
                    // produces passes the check in onConsoleMessage.
                    mIsLoggedIn = true;
                    Log.d("telkom mobile", "LoginFragment - javascript:console.log call");
                    // Logs the inner HTML of the first pre element, which holds the JSON text as
                    // the browser renders it; onConsoleMessage then receives it.
                    view.loadUrl("javascript:console.log(document.body.getElementsByTagName('pre')[0].innerHTML);");

                    // Passes nulls because this fragment never sees the credentials; only the
                    // outcome is reported.
                    mCallbacks.onLoginSuccessful(null, null);
                }

            } else {
                Log.d("telkom mobile", "user not logged in");
                Log.d("telkom mobile", "LoginFragment - javascript:console.log call");
                // The body of pages that are not the protected URL is also logged. While
                // mIsLoggedIn is false, onConsoleMessage only logs it and does not parse it.
                view.loadUrl("javascript:console.log(document.body.getElementsByTagName('pre')[0].innerHTML);");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Make sure the dialog is not null before dismiss is called.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            // Any dialog the activity is showing through the helper is closed too, so no spinner
            // stays up after a failed load.
            AuthenticationHelper.hideDialog(getActivity());

            // Send the user back one page
            if (view.canGoBack()) {
                // On a load error the WebView returns to the previous page. With no history the
                // error is only logged and the failed page stays.
                view.goBack();
            } else {
                Log.d("telkom mobile", "Login error: " + description);
            }
        }
    }
}
