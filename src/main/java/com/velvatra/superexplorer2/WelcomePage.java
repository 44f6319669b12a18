/*
 * Runs a five-page welcome pager whose window background blends from one page color to the next as
 * the user swipes, and lets the user leave only after ticking a license checkbox. onCreate fills
 * the colors array and wires the indicator to the pager. It then registers a listener on the
 * indicator that recolors the background and swaps the next/done label and the skip button. The
 * next and skip buttons move through the pager, and only next on the last page with the box
 * checked stores the acceptance and opens the main activity. applySpan turns quoted text into a
 * web link or into a tap that opens the license dialog, whose HTML comes from a raw resource.
 */
package com.velvatra.superexplorer2;

import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.gui.CirclePageIndicator;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;
import com.prolificinteractive.parallaxpager.ParallaxContainer;
import com.prolificinteractive.parallaxpager.ParallaxContextWrapper;

import java.io.IOException;

public class WelcomePage extends BaseActivity implements View.OnClickListener{
	ArgbEvaluator argbEvaluator;
	ParallaxContainer pager;
	int[] colors;
	Button nextButton;
	ColorDrawable backgroundDrawable;
	private CheckBox licenseCheckBox;

	public WelcomePage() {
		super();
		this.argbEvaluator = new ArgbEvaluator();
		// Six slots for five pages, because onPageScrolled reads colors[position + 1].
		this.colors = new int[6];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		colors[0] = getResources().getColor(R.color.md_light_blue_700);
		colors[1] = getResources().getColor(R.color.md_light_blue_300);
		colors[2] = getResources().getColor(R.color.md_teal_700);
		colors[3] = getResources().getColor(R.color.md_amber_700);
		colors[4] = getResources().getColor(R.color.md_green_800);
		// Duplicating the last color means a scroll at page 4 reads colors[5] and keeps the same
		// color.
		colors[5] = colors[4];
		// The drawable is kept in a field so that each scroll changes its color in place instead
		// of setting a new background.
		backgroundDrawable = new ColorDrawable(colors[0]);
		getWindow().setBackgroundDrawable(backgroundDrawable);

		setContentView(R.layout.activity_welcome_page);

		pager = (ParallaxContainer) findViewById(R.id.pager);
		pager.setupChildren(getLayoutInflater(), new int[]{
				R.layout.welcome_page_1, R.layout.welcome_page_2, R.layout.welcome_page_3, R.layout.welcome_page_4, R.layout.welcome_page_5,
		});

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPagerWithoutListener(pager.getViewPager());
		pager.setOnPageChangeListener(indicator);

		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);

		final View skipButton = findViewById(R.id.btn_skip);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				int startColor = colors[position];
				int endColor = colors[position + 1];
				// For example, position 1 with offset 0.5 gives the color halfway between
				// colors[1] and colors[2].
				int color = (Integer) argbEvaluator.evaluate(positionOffset, startColor, endColor);
				backgroundDrawable.setColor(color);
			}

			@Override
			public void onPageSelected(int position) {
                if (isAtLastPage()) {
                    nextButton.setText(R.string.done);
                    ViewUtils.fadeOut(skipButton, 300L);
                } else {
                    nextButton.setText(R.string.next);
                    ViewUtils.fadeIn(skipButton, 300L);
                }
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewPager viewPager = pager.getViewPager();
				// Jumps to the last page without animation; skipping does not accept the license,
				// so the prompt is shown as well.
				viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1, false);
                SEApp.toast(getString(R.string.accept_license_prompt));
			}
		});

		TextView subtitle = (TextView) findViewById(R.id.subtitle_with_user_guide);
		applySpan(new URLSpan("http://vendor.example/index.php/category/user-guide/"), subtitle);

		licenseCheckBox = (CheckBox) findViewById(R.id.cb_license);
		applySpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				showLicense();
			}
		}, licenseCheckBox);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setWindowBackground() {

	}

	// Turns the quoted part of the view's text into the given span and drops the quotes
	private void applySpan(ClickableSpan span, TextView view) {
		String text = view.getText().toString();

		// With text "Read \"guide\" now", index1 is 5 and index2 is 11.
		int index1 = text.indexOf("\"");
		int index2 = text.lastIndexOf("\"");
		if(index1 >= 0) {
			SpannableStringBuilder builder = new SpannableStringBuilder(text);
			// After the first quote is removed, the closing quote sits one place earlier, at
			// index2 - 1 (10).
			builder.delete(index1, index1 + 1);
			builder.delete(index2 - 1, index2);
			// The span then covers positions 5 to 10, which is exactly "guide". Text without a
			// quote is left unchanged.
			builder.setSpan(span, index1, index2 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(builder);
			// Without LinkMovementMethod, taps on the span would not reach it.
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	boolean isAtLastPage() {
		ViewPager viewPager = pager.getViewPager();
		// The adapter count is used, so this stays correct if the number of pages changes.
		return viewPager.getAdapter().getCount() - 1 == viewPager.getCurrentItem();
	}

	void showLicense() {
		try {
			// Any exception while showing the dialog is logged instead of crashing the welcome
			// screen.
			new EULADialog().show(getFragmentManager(), "license");
		}
		catch(Exception e) {
			SELog.e(e);
		}
	}

	public static class EULADialog extends RetainedDialogFragment {
		/**
		 * Built in onCreate so that onCreateDialog only reads a ready message.
		 */
		CharSequence message;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				String data = Utils.readStream(getResources().openRawResource(R.raw.eula));
				message = Html.fromHtml(data);
			} catch(IOException e) {
				// On a read failure an alert is shown, and the dialog falls back to the exception
				// text as its message.
				Dialogs.showAlertDialog(getActivity(), e);
				message = e.getMessage();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new SEDialogBuilder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.got_it, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dismiss();
						}
					}
				)
				.promotePositiveButton()
				.buildDialog();
		}
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected int getStatusBarColor() {
		return 0;
	}

	@Override
	protected int getThemeResource() {
		return R.style.Theme_SE_Dark_Colored_NoActionBar;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context for the parallax library, so layouts inflated by this activity go
		// through its context wrapper.
		super.attachBaseContext(new ParallaxContextWrapper(newBase));
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btn_next:
				if (isAtLastPage()) {
					if (licenseCheckBox.isChecked()) {
						// The acceptance is stored before the activity finishes and the main
						// activity starts.
						Preferences.put("license_accepted_v2", true, false);
						finish();
						startActivity(new Intent(this, SolidExplorer.class));
					} else {
                        SEApp.toast(getString(R.string.accept_license_prompt));
					}
				} else {
					ViewPager viewPager = pager.getViewPager();
					// Otherwise next advances one page with animation, which triggers the same
					// page listener as a swipe.
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
				}
				break;
		}
	}
}
