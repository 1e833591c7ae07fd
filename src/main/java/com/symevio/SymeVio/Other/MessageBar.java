package com.symevio.SymeVio.Other;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar at the bottom of the activity's content with a message and one button; the button hides
 * the bar and calls the listener. One bar per activity, kept as the tag of its content view.
 * Callers may be on worker threads: the views are touched on the UI thread.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		void onMessageClick();
	}

	private final Activity activity;
	private boolean isSmall;
	private LinearLayout bar;
	private TextView message, button;
	private OnMessageClickListener listener;

	private MessageBar(Activity activity) {
		this.activity = activity;
	}

	public static MessageBar getInstance(Activity activity) {
		View content = activity.findViewById(android.R.id.content);
		// Any other tag on the content view is replaced.
		if (!(content.getTag() instanceof MessageBar))
			content.setTag(new MessageBar(activity));
		return (MessageBar) content.getTag();
	}

	public void init(Activity activity, boolean isSmall) {
		// The text size is 14sp when small, 18sp otherwise, set at the next show.
		this.isSmall = isSmall;
	}

	public void show(String message) {
		// No icon and no listener: the button only hides the bar.
		show(message, "OK", -1, null);
	}

	public void show(final String text, final String buttonText, final int icon, final OnMessageClickListener listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Built on the first show, on the UI thread.
				if (bar == null) build();
				// Each show replaces the listener; the button calls the newest one.
				MessageBar.this.listener = listener;
				message.setText(text);
				message.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSmall ? 14 : 18);
				button.setText(buttonText);
				// -1 means no icon; 0 clears any icon left by an earlier show.
				button.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
				// Re-added each time so it stays over the content, even after a new setContentView
				if (bar.getParent() != null) ((ViewGroup) bar.getParent()).removeView(bar);
				((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar,
						new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
				bar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void build() {
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		bar = new LinearLayout(activity);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xEE323232);
		bar.setPadding(pad, pad, pad, pad);
		// Clickable so taps on the bar do not reach the views under it.
		bar.setClickable(true);
		message = new TextView(activity);
		message.setTextColor(Color.WHITE);
		// Width 0 with weight 1: the message takes the room the button leaves.
		bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		button = new TextView(activity);
		button.setTextColor(0xFF90CAF9);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setPadding(pad, pad / 2, 0, pad / 2);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hidden before the listener runs, so the listener may show the bar again.
				bar.setVisibility(View.GONE);
				if (listener != null) listener.onMessageClick();
			}
		});
		bar.addView(button);
	}
}
