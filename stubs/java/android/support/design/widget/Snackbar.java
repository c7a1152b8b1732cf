// Stand-in for the design library's Snackbar: a bar at the bottom of the view's window with the
// message and an action button. A click on the action calls its listener and hides the bar. Only
// LENGTH_INDEFINITE is used here, so the bar stays until its action is clicked.
package android.support.design.widget;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
	public static final int LENGTH_INDEFINITE = -2;

	private final View mView;
	private final LinearLayout mBar;

	private Snackbar(View view, CharSequence text) {
		mView = view;
		mBar = new LinearLayout(view.getContext());
		mBar.setOrientation(LinearLayout.HORIZONTAL);
		mBar.setGravity(Gravity.CENTER_VERTICAL);
		mBar.setBackgroundColor(Color.rgb(50, 50, 50));

		TextView cMessage = new TextView(view.getContext());
		cMessage.setText(text);
		cMessage.setTextColor(Color.WHITE);
		mBar.addView(cMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
	}

	public static Snackbar make(View view, CharSequence text, int nDuration) {
		return new Snackbar(view, text);
	}

	public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
		Button cAction = new Button(mView.getContext());
		cAction.setText(text);
		cAction.setTextColor(Color.rgb(255, 200, 0));
		cAction.setBackgroundColor(Color.rgb(80, 80, 80));
		cAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(view);
				dismiss();
			}
		});
		mBar.addView(cAction);
		return this;
	}

	/** Like the real one, it may be called from any thread: the bar is added on the main thread. */
	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ViewGroup cContent = (ViewGroup) mView.getRootView().findViewById(android.R.id.content);
				cContent.addView(mBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			}
		});
	}

	public void dismiss() {
		ViewGroup cParent = (ViewGroup) mBar.getParent();
		if (cParent != null) {
			cParent.removeView(mBar);
		}
	}
}
