/*
 * Runs the sign-in stage before the Data8ta activity. It logs off and authenticates against the
 * network first. It then either fetches app details and launches that activity, or shows the
 * welcome screen so the user can register. Registration is a chain of async tasks whose completion
 * callbacks land here, each starting the next: send an email OTP, verify it, register and
 * associate the user, change the number's security level, then fetch app details. The number,
 * security level and session token wait in fields between callbacks and are handed over in a
 * Bundle at launch. A back stack listener shows or hides the action bar for each fragment and
 * closes the activity once no fragment remains.
 */
package za.co.cyrezo.android.data8ta.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ArrayAdapter;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.asynctask.ChangeMsisdnSecurityLevelAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.GetAppDetailAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.LogoffAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.NetworkAuthenticationAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.RegisterUserAndAssociateAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.SendRegistrationOtpAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.VerifyRegistrationOtpAsyncTask;
import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;
import za.co.cyrezo.android.data8ta.fragment.WelcomeFragment;
import za.co.cyrezo.android.data8ta.interfaces.AuthenticationCallbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.vo.RegisterUserDetailsVO;

public class AuthenticationActivity extends ActionBarActivity implements WelcomeFragment.OnWelcomeWindowListener, SendRegistrationOtpAsyncTask.OnSendRegistrationOtpListener, RegisterUserFragment.OnRegisterWindowListener, GetAppDetailAsyncTask.OnGetAppDetailListener, NetworkAuthenticationAsyncTask.OnNetworkAuthenticationListener, AuthenticationCallbacks, VerifyRegistrationOtpAsyncTask.OnVerifyRegistrationOtpListener, RegisterUserAndAssociateAsyncTask.OnRegisterUserAndAssociateListener, ChangeMsisdnSecurityLevelAsyncTask.OnChangeMsisdnSecurityLevelListener, LogoffAsyncTask.OnLogOffListener {
	/**
	 * Number reported by network authentication; it prefills the registration form and goes to the
	 * launched activity.
	 */
	private String mOnnetMsisdn;
	/**
	 * Set by network authentication and overwritten when the security level is changed, so
	 * launchApp always sends the latest value.
	 */
	private int mSecurityLevel;
	/**
	 * Set by network authentication and replaced through updateSessionDetails; read only when
	 * launching.
	 */
	private String mSessionToken;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar stays hidden on the splash and welcome screens and is shown again by the
		// back stack listener for other fragments.
		getSupportActionBar().hide();
		setContentView(R.layout.splash);
		
		// The twoPane resource locks wide layouts to landscape and all others to portrait.
		if(getResources().getBoolean(R.bool.twoPane)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		
		getSupportActionBar().setTitle("");
		// After every back stack change this looks at whichever fragment now fills the content
		// container and adjusts the action bar to match.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				if(getSupportFragmentManager()!=null){
					Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.content);
					if(currentFrag!=null){
						if(currentFrag instanceof WelcomeFragment) {
							getSupportActionBar().hide();
						} else {
							getSupportActionBar().show();
							getSupportActionBar().setDisplayHomeAsUpEnabled(true);
						}
					} else {
						// An empty container means the user backed out of every fragment, so the
						// activity closes instead of showing a blank splash.
						finish();
					}
				}
					
			}
		});
		// The loading dialog stays up until either the welcome screen appears or app details
		// arrive and the next activity starts.
		AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_LOADING, "Loading. Please wait...");
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_splash);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// Both tasks take this activity as parameter and report back through the listener methods
		// below; network authentication is the one that drives the rest of the flow.
		new LogoffAsyncTask().execute(this);
		new NetworkAuthenticationAsyncTask().execute(this);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Up behaves like back and pops the fragment stack; the back stack listener then finishes
		// the activity when nothing is left.
		onBackPressed();
		return super.onSupportNavigateUp();
	}
	
	@Override
	public void onNetworkAuthenticationComplete(String msisdn,
			int securityLevel, String sessionToken) {
		Log.d("telkom mobile","AuthenticationActivity - network authentication complete");
		mOnnetMsisdn = msisdn;
		mSecurityLevel = securityLevel;
		mSessionToken = sessionToken;
		// With an undefined security level the user stays here on the welcome screen; any other
		// level goes straight to fetching app details and launching.
		if(securityLevel==AuthenticationHelper.MSISDN_SECURITY_UNDEFINED){
			AuthenticationHelper.displayWelcomeFragment(this, mOnnetMsisdn, mSecurityLevel);
			AuthenticationHelper.hideDialog(this);
		} else {
			new GetAppDetailAsyncTask().execute(this);
		}
		
		
	}
	@Override
	public void OnGetAppDetailComplete(String dynamicMenus, String contentPortal, String msisdnDetail) {
		// Relies on the fields stored by earlier callbacks, so they must be set before this task
		// completes.
		launchApp(dynamicMenus, mOnnetMsisdn, mSecurityLevel, mSessionToken, contentPortal, msisdnDetail);
		
	}

	@Override
	public void onVerifyEmailAddressClicked(String emailAddress) {
		AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, "Sending OTP...");
		new SendRegistrationOtpAsyncTask().execute(this, emailAddress);
		
	}

	@Override
	public void onSendRegistrationOtpComplete(String emailAddress) {
		// The OTP entry dialog is shown for the address the code was just sent to.
		AuthenticationHelper.displayOtpDialogFragment(this, emailAddress);

		
	}

	@Override
	public void onVerifyRegistrationOtpComplete(String otp, String process) {
		// The register fragment is found by the tag constant from AuthenticationHelper; if it is
		// no longer present the verified OTP is simply dropped.
		RegisterUserFragment frag = (RegisterUserFragment) getSupportFragmentManager().findFragmentByTag(AuthenticationHelper.TAG_REGISTER_USER_FRAGMENT);
		if(frag!=null){
			try{
				frag.updateRegisterUserView(process);
				frag.setOtp(otp);
			} catch(IllegalStateException iex){
				//fragment not resumed. No action needed.
			}
		}
		
	}

	@Override
	public void onSubmitRegistrationDetailClicked(RegisterUserDetailsVO registerUserDetailsVO) {
		// A null message is passed, unlike the other progress dialogs here.
		AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, null);
		new RegisterUserAndAssociateAsyncTask().execute(this, registerUserDetailsVO);
		
	}

	@Override
	public void onRegisterUserAndAssociateComplete(String msisdn, int securityLevel) {
		Log.d("telkom mobile","Authentication Activity - register & associate complete");
		AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, "Updating security...");
		// Completion arrives in onChangeMsisdnSecurityLevelComplete, which then fetches app
		// details and leads to launchApp.
		new ChangeMsisdnSecurityLevelAsyncTask().execute(this, msisdn, securityLevel, false);
		
	}

	@Override
	public void onChangeMsisdnSecurityLevelComplete(String msisdn,
			int securityLevel) {
		// Only the level is taken from the result; the stored number stays as it was and is sent
		// at launch once app details arrive.
		mSecurityLevel = securityLevel;
		new GetAppDetailAsyncTask().execute(this);
		
	}

	@Override
	public void onLogOffComplete() {
		Log.d("telkom mobile","AuthenticationActivity - logoff complete");
		
	}

	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public MenuItemWrapper getMenuItem(String location) {
		return null;
	}

	@Override
	public ArrayAdapter<MenuItemWrapper> getMenuAdapter() {
		return null;
	}

	@Override
	public String getMenuJSON() {
		return null;
	}

	@Override
	public String getContentPortalJSON() {
		return null;
	}

	@Override
	public String getMsisdnDetailsJSON() {
		return null;
	}

	@Override
	public void updateSessionDetails(String sessionToken) {
		// Lets other components replace the token so the later launch passes the current one.
		mSessionToken = sessionToken;
		
	}
	@Override
	public String getUsername() {
		return null;
	}
	@Override
	public String getProfile() {
		return null;
	}
	@Override
	public void onChangeMsisdnSecurityLevelClick(String msisdn, int securityLevel) {
		AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, null);
		new ChangeMsisdnSecurityLevelAsyncTask().execute(this, msisdn, securityLevel, false);
		
	}
	
	@Override
	public void onRegisterUserClicked() {
		// The registration form gets the number stored by network authentication.
		AuthenticationHelper.displayRegisterUserFragment(this, mOnnetMsisdn);
	}
	
	@Override
	public boolean isAppInBackground() {
		return true;
	}
	
	/**
	 * Packs everything under fixed extra keys, which the Data8ta activity must read with the same
	 * names. It then finishes, so going back from there doesn't return to this splash.
	 */
	private void launchApp(String dynamicMenus, String msisdnOnnet, int securityLevel, String sessionToken, String contentPortal, String msisdnDetails){
		Log.d("telkom mobile","launch");
		Bundle extras = new Bundle();
		extras.putString("menus", dynamicMenus);
		extras.putString("onnetMsisdn", msisdnOnnet);
		extras.putInt("securityLevel", securityLevel);
		extras.putString("sessionToken", sessionToken);
		extras.putString("contentPortal", contentPortal);
		extras.putString("msisdnDetails", msisdnDetails);
		Intent intent = new Intent(this, Data8ta.class);
		intent.putExtras(extras);
        startActivity(intent);
        finish();
	}
	
	@Override
	public void onMenuItemSelected(MenuItemWrapper menuItem) {
		//Not required - no menu available for authentication view
		
	}
	@Override
	public String getOnnetMsisdn() {
		return mOnnetMsisdn;
	}
	@Override
	public int getSecurityLevel() {
		return mSecurityLevel;
	}
	@Override
	public String getSessionToken() {
		return mSessionToken;
	}
	@Override
	public void openPromo(String url) {
		//do nothing
		
	}

}
