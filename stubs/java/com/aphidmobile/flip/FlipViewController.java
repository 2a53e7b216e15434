package com.aphidmobile.flip;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for the page-flip view of the aphidmobile flip library, whose real view draws the page
 * turn with OpenGL. This one shows the adapter's view of the selected page, without animation; the
 * view is a child as soon as setAdapter returns.
 */
public class FlipViewController extends FrameLayout {

	public static final int HORIZONTAL = 1;

	public interface ViewFlipListener {
		void onViewFlipped(View view, int position);
	}

	private Adapter adapter;
	private ViewFlipListener listener;
	private View current;
	private int selected = 0;

	/**
	 * flipMode is ignored here, unlike the real view, which sets its flip direction by it.
	 */
	public FlipViewController(Context context, int flipMode) {
		super(context);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		setSelection(0);
	}

	public void setOnViewFlipListener(ViewFlipListener listener) {
		this.listener = listener;
	}

	public int getSelectedItemPosition() {
		return selected;
	}

	public int getRowsCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	public void setSelection(int position) {
		if (position < 0 || position >= getRowsCount()) {
			return;
		}
		selected = position;
		showSelected();
	}

	public void refreshPage(int position) {
		if (position == selected && getRowsCount() > 0) {
			showSelected();
		}
	}

	/** Turns one page on or back and tells the listener, as a finished flip does. */
	public void onToPageEvent(boolean next) {
		int position = selected + (next ? 1 : -1);
		if (position < 0 || position >= getRowsCount()) {
			return;
		}
		setSelection(position);
		if (listener != null) {
			listener.onViewFlipped(current, position);
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	private void showSelected() {
		View view = adapter.getView(selected, null, this);
		removeAllViews();
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		current = view;
	}
}
