package android.support.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** Stand-in for the support library's PercentRelativeLayout: a framework RelativeLayout. */
public class PercentRelativeLayout extends RelativeLayout {

	/**
	 * Percent layout attributes have no effect here, unlike the support library's
	 * PercentRelativeLayout.
	 */
	public PercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
