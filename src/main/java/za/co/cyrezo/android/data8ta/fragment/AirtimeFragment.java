/*
 * Inflates the airtime layout and makes its credit-card button open a URL, read from string
 * resources, through an ACTION_VIEW intent, so the system picks the app that shows it.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import za.co.cyrezo.android.data8ta.R;

public class AirtimeFragment extends Fragment {
	
	/**
	 * Factory method for this fragment
	 * @return a new instance of AirtimeFragment
	 */
	protected static AirtimeFragment newInstance() {
		return new AirtimeFragment();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("telkom mobile", "Airtime - onCreateView");
		View contentView = inflater.inflate(R.layout.airtime, container, false);
		// wire up button
		Button button = (Button) contentView.findViewById(R.id.airtime_button_creditcards);
    	button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// start browser intent
				String url = getString(R.string.airtime_creditcards_url);
				// No component is named, so any installed app that handles the parsed URI can be
				// chosen.
				Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(url));
	            startActivity(i);

			}
    	});
		return contentView;
	}
	
	/**
	 * Workaround for a compatibility library bug.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Adds a placeholder entry so the bundle is never empty when the superclass saves its
	    // state.
	    outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
	    super.onSaveInstanceState(outState);
	    // Runs after super.onSaveInstanceState and marks the fragment as visible to the user
	    // again.
	    setUserVisibleHint(true);
	}
	
}
