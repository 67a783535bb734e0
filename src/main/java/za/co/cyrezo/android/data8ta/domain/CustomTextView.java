package za.co.cyrezo.android.data8ta.domain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;

/**
 * A TextView in the app's FSAlbert font, made from code or from a layout.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
		setTypeface(AuthenticationHelper.getFont(context, "FSAlbert"));
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(AuthenticationHelper.getFont(context, "FSAlbert"));
	}
}
