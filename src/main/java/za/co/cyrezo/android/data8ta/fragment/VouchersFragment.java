/*
 * Provides a form that redeems a voucher against a mobile number; the number field is prefilled
 * from the host's getOnnetMsisdn. The redeem button checks the inputs on the device and only then
 * shows a progress dialog and starts RedeemVoucherAsyncTask. updateView clears the voucher field,
 * for instance after a redemption.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.asynctask.RedeemVoucherAsyncTask;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.DummyCallbacks;

public class VouchersFragment extends Fragment {
	
	private Callbacks mCallbacks;
	
   /**
    * Shared by all instances and assigned on detach in place of the host activity.
    */
   private static DummyCallbacks sDummyCallbacks = new DummyCallbacks();
	
	protected static VouchersFragment newInstance() {
		return new VouchersFragment();
	}
	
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

        final View voucherView = inflater.inflate(R.layout.vouchers, container, false);
        
        TextView mobileNumber = (TextView)voucherView.findViewById(R.id.mobile_number);
        // onAttach runs before onCreateView, so mCallbacks is the host activity here.
        mobileNumber.setText(mCallbacks.getOnnetMsisdn());        

        Button redeem = (Button) voucherView.findViewById(R.id.redeem_voucher_button);
        redeem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order and each stops at the first failure: a leading "0", then
				// a length of 10 or 14, then a voucher length of exactly 16. Only length and the
				// first character are tested, so "+2712345678" fails on the zero check.
				String msisdn = ((EditText)voucherView.findViewById(R.id.mobile_number)).getText().toString();
				String voucherNum = ((EditText)voucherView.findViewById(R.id.name)).getText().toString();
				
				if(!msisdn.startsWith("0")) {	
					Toast.makeText(getActivity(), "Mobile Number start with a zero (0)", Toast.LENGTH_LONG).show();
					return;
				}
				if(msisdn.length() != 10 && msisdn.length() != 14) {						
					Toast.makeText(getActivity(), "Mobile Number must be 10 or 14 digits", Toast.LENGTH_LONG).show();
					return;
				}
				
				if(voucherNum.length() != 16) {
					Toast.makeText(getActivity(), "Voucher Number must be 16 digits", Toast.LENGTH_LONG).show();
					return;
				}
	            // The progress dialog opens before the task starts and has no message.
	            AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_PROGRESS, null);
				new RedeemVoucherAsyncTask().execute(getActivity(), msisdn, voucherNum );

			}
		});
        
		return voucherView;

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	
		// force update onResume on backPress
		outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
		
		super.onSaveInstanceState(outState);
		
		// Forces update data on backpress
		setUserVisibleHint(true);	
	
	}	
	
	/**
	 * Clears only the voucher field and keeps the mobile number; it does nothing if the view does
	 * not exist yet.
	 */
	public void updateView() {

        View contentView = this.getView();
        if (contentView != null) {
        	EditText voucherNumber = (EditText)contentView.findViewById(R.id.name);
            voucherNumber.setText("");         
        }
	}

}
