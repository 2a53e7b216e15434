/*
 * Builds the confirm dialog in code as a white vertical layout: title, content text, then a
 * right-aligned row with the negative button before the positive one; each listener gets this
 * dialog when its button is clicked.
 */
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ColorDialog library's confirm dialog: a title, a text and two buttons, built
 * in code.
 */
public class ColorDialog extends Dialog {

	public interface OnPositiveListener {
		void onClick(ColorDialog dialog);
	}

	public interface OnNegativeListener {
		void onClick(ColorDialog dialog);
	}

	private final TextView titleView;
	private final TextView contentView;
	private final Button positiveButton;
	private final Button negativeButton;

	public ColorDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(32, 24, 32, 24);
		titleView = new TextView(context);
		titleView.setTextColor(Color.rgb(0x2E, 0x5E, 0x8C));
		titleView.setTextSize(18);
		contentView = new TextView(context);
		contentView.setTextColor(Color.DKGRAY);
		contentView.setPadding(0, 16, 0, 16);
		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.END);
		negativeButton = new Button(context);
		positiveButton = new Button(context);
		buttons.addView(negativeButton);
		buttons.addView(positiveButton);
		root.addView(titleView);
		root.addView(contentView);
		root.addView(buttons);
		setContentView(root);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	/** The stand-in shows the dialog without animation either way. */
	public ColorDialog setAnimationEnable(boolean enable) {
		return this;
	}

	public ColorDialog setContentText(CharSequence text) {
		contentView.setText(text);
		return this;
	}

	public ColorDialog setPositiveListener(CharSequence text, final OnPositiveListener listener) {
		positiveButton.setText(text);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(ColorDialog.this);
			}
		});
		return this;
	}

	public ColorDialog setNegativeListener(CharSequence text, final OnNegativeListener listener) {
		negativeButton.setText(text);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(ColorDialog.this);
			}
		});
		return this;
	}
}
