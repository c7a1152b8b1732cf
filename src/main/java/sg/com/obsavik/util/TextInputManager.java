/*
 * Lays a native EditText over the activity, placed by fractions of the screen size, and reports
 * the keyboard's Done action to NativeMain.OnTextChangeCallback. All views live in static fields:
 * a full-screen RelativeLayout added once to the activity content, a 1x1 focusable dummy layout
 * that holds focus while no input is shown, and one reused EditText. Opening and closing post
 * their view work to the UI thread, while GetText reads the field directly. onDestroy drops these
 * references so the next activity rebuilds them through AttachMainLayout.
 */
package sg.com.obsavik.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sg.com.obsavik.monsterraiders.MainActivity;

/**
 * Instances serve only as the shared focus listener, whose callback does nothing.
 */
public class TextInputManager implements View.OnFocusChangeListener
{

	/**
	 * Full-screen parent of both other views, created in AttachMainLayout.
	 */
	private static RelativeLayout	s_cTextInputLayout		= null;
	private static RelativeLayout	s_cDummyfocusLayout		= null;
	private static EditText			s_cMainInput			= null;
	private static TextInputManager	s_cFocusChangeListener	= null;

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
	}

	public static void onDestroy()
	{
		MainActivity cMain = MainActivity.GetActivity();
		if (null == cMain)
		{
			return;
		}

		// Detaches the input from the outgoing activity's container.
		if (s_cMainInput != null && s_cMainInput.getParent() != null)
		{
			s_cTextInputLayout.removeView(s_cMainInput);
		}
		// Dropped even when closed and detached, so the next activity builds its own.
		s_cMainInput = null;

		if (s_cDummyfocusLayout != null && s_cDummyfocusLayout.getParent() != null)
		{
			s_cTextInputLayout.removeView(s_cDummyfocusLayout);
			s_cDummyfocusLayout = null;
		}
		// The container stays in the old activity; dropping the reference makes AttachMainLayout
		// create and add a new one.
		s_cTextInputLayout = null;
		s_cFocusChangeListener = null;
	}

	/**
	 * Ratios are fractions of the display, e.g. on 1080x1920 fXRatio 0.1 gives a left margin of
	 * 108 px and fHeightRatio 0.05 a height of 96 px with 72 px text; nLenAllowed caps the
	 * character count.
	 */
	public static void OpenTextInput(final float fXRatio, final float fYRatio, final float fWidthRatio, final float fHeightRatio, final int nLenAllowed, final String szDefaultText, final boolean bEmailEntry)
	{
		try
		{
			MainActivity cMain = MainActivity.GetActivity();
			if (null == cMain)
			{
				return;
			}

			cMain.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						MainActivity cMain = MainActivity.GetActivity();
						if(cMain == null)
							return;

						// Must run before the views are used: it makes sure the container and
						// dummy exist and parks focus on the dummy.
						AttachMainLayout();

						// access the width and height of the screen
						WindowManager w = cMain.getWindowManager();
						Point size = new Point();
						w.getDefaultDisplay().getSize(size);

						int nW = size.x;
						int nH = size.y;

						int nX = (int) (nW * fXRatio);
						int nY = (int) (nH * fYRatio);
						int nWidth = (int) (nW * fWidthRatio);
						int nHeight = (int) (nH * fHeightRatio);
						// Created once and reused, so its styling and listeners are set only on
						// first open.
						if (s_cMainInput == null)
						{
							s_cMainInput = new EditText(cMain);
							s_cMainInput.setTextColor(Color.YELLOW);
							s_cMainInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
							s_cMainInput.setPadding(0, 0, 0, 0);
							s_cMainInput.setBackgroundColor(Color.TRANSPARENT);
							s_cMainInput.setOnFocusChangeListener(s_cFocusChangeListener);
							s_cMainInput.setGravity(Gravity.CENTER);
							s_cMainInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
							{
								@Override
								public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
								{
									if (actionId == EditorInfo.IME_ACTION_DONE)
									{
										NativeMain.OnTextChangeCallback();

									}
									// Returning false does not consume the action, so the system's
									// default Done handling still runs.
									return false; 
								}
							});
						}

						// Text height is 75% of the box height, in pixels.
						s_cMainInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, nHeight * 0.75f);

						RelativeLayout.LayoutParams childLayout = new RelativeLayout.LayoutParams(
								nWidth, nHeight);
						childLayout.leftMargin = nX;
						childLayout.topMargin = nY;

						// A view can have only one parent, so it is detached before being added
						// again with the new layout.
						if (s_cMainInput.getParent() != null)
						{
							s_cTextInputLayout.removeView(s_cMainInput);
						}

						int inputType = InputType.TYPE_CLASS_TEXT;
						if (bEmailEntry)
							inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; 

						s_cMainInput.setInputType(inputType);				

						// Replaces any earlier filter; a length of 0 blocks all typing.
						s_cMainInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nLenAllowed) });

						s_cTextInputLayout.addView(s_cMainInput, childLayout);

						// Focus leaves the dummy before the input requests it.
						s_cDummyfocusLayout.clearFocus();

						// The EditText is reused, so clearing first keeps text from an earlier
						// opening out of the box.
						s_cMainInput.setText("");
						s_cMainInput.append(szDefaultText);						

						s_cMainInput.requestFocus();

						InputMethodManager imm = (InputMethodManager) cMain.getSystemService(Context.INPUT_METHOD_SERVICE);
						// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as
						// CloseTextInput does.
						imm.showSoftInput(s_cMainInput, InputMethodManager.SHOW_FORCED);

					}
					catch (Exception cE)
					{
					}
				}
			});
		}
		catch (Exception cE)
		{
		}
	}

	private static void AttachMainLayout()
	{
		// Touches views, so it must run on the UI thread, as it does from OpenTextInput's
		// Runnable.
		if (s_cFocusChangeListener == null)
		{
			s_cFocusChangeListener = new TextInputManager();
		}

		MainActivity cMaster = MainActivity.GetActivity();
		if (cMaster != null)
		{
			if (s_cTextInputLayout == null)
			{
				s_cTextInputLayout = new RelativeLayout(cMaster);
				// addContentView layers the container above the activity's existing content.
				cMaster.addContentView(s_cTextInputLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}

			if (s_cDummyfocusLayout == null)
			{
				s_cDummyfocusLayout = new RelativeLayout(cMaster);
				s_cDummyfocusLayout.setFocusable(true);
				s_cDummyfocusLayout.setFocusableInTouchMode(true);
				// 1x1 pixels, so it stays out of sight yet can take focus.
				s_cDummyfocusLayout.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
				s_cDummyfocusLayout.setOnFocusChangeListener(s_cFocusChangeListener);

				s_cTextInputLayout.addView(s_cDummyfocusLayout);
			}

			// put focus on the dummy layout
			s_cDummyfocusLayout.requestFocus();
		}
	}

	public static void CloseTextInput()
	{
		try
		{
			MainActivity cMain = MainActivity.GetActivity();
			if (null == cMain)
			{
				return;
			}

			cMain.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (s_cMainInput != null )
						{
							MainActivity cMaster = MainActivity.GetActivity();
							if(cMaster == null)
								return;
							
							InputMethodManager imm = (InputMethodManager) cMaster.getSystemService(Context.INPUT_METHOD_SERVICE);
							// The keyboard is hidden and focus cleared before the view is
							// detached, then focus returns to the dummy.
							imm.hideSoftInputFromWindow(s_cMainInput.getWindowToken(), 0);

							s_cMainInput.clearFocus();

							if (s_cMainInput.getParent() != null)
							{
								s_cTextInputLayout.removeView(s_cMainInput);
							}
							s_cDummyfocusLayout.requestFocus();
						}
					}
					catch (Exception cE)
					{
					}
				}
			});
		}
		catch (Exception cE)
		{
		}
	}

	/**
	 * Runs on the caller's thread; returns null before the first open or after onDestroy, and the
	 * last text after a close because the view is kept.
	 */
	public static String GetText()
	{
		if (s_cMainInput != null) {
			try { return s_cMainInput.getText().toString(); } catch (Exception cE){}
		}
		return null;
	}

}
