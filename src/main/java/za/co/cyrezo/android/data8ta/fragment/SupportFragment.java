/*
 * Shows a fixed help message as the whole screen. The message sits in a TextView built in code
 * rather than inflated, padded equally on all four sides by the content padding and styled as
 * large text.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.cyrezo.android.data8ta.R;

/**
 * The support screen: how to reach the operator for help.
 */
public class SupportFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView supportView = new TextView(getActivity());
		// getDimension gives pixels for this screen as a float, and the cast truncates any
		// fraction.
		int padding = (int) getResources().getDimension(R.dimen.content_padding);
		supportView.setPadding(padding, padding, padding, padding);
		supportView.setTextAppearance(getActivity(), R.style.text_large);
		supportView.setText("Need help? Visit one of our stores (see Store Locator) or call customer care on 180 from your mobile.");
		return supportView;
	}
}
