/*
 * Hosts property pages in a ViewPager under a collapsing header: a picture header, a logo, sliding
 * tabs and a transparent toolbar. Pages report their scroll position through the ScrollTabHolder
 * callbacks, and only the current page's reports move the header. The header slides up by the
 * scroll amount until it reaches scrollLimit, while the logo fades out and the title fades in.
 * When a page drag starts after the pager was idle, every other page gets the current header
 * height so that switching pages does not make the header jump.
 */
package com.velvatra.superexplorer2.files.stats.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.gui.tabstrip.SlidingTabLayout;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.Utils;
import com.flaviofaria.kenburnsview.KenBurnsView;

public abstract class ScrollViewPagerActivity extends BaseActivity
		implements ViewPager.OnPageChangeListener, ScrollTabHolder {

	/**
	 * A single interpolator shared by all instances, used to ease the logo fade.
	 */
	private static AccelerateDecelerateInterpolator sSmoothInterpolator = new AccelerateDecelerateInterpolator();
	private AlphaForegroundColorSpan titleSpan;
	private TypedValue typedValue = new TypedValue();
	private SlidingTabLayout tabLayout;
	private SpannableString title;
	private View headerView;
	/**
	 * True while the pager is idle. The first onPageScrolled call after that syncs the other pages
	 * and clears it.
	 */
	private boolean pendingScrollSync = true;

	private int minHeaderHeight;
	private int headerHeight;
	private int actionBarHeight;
	/**
	 * The farthest the header may move up, as a negative translation. For example, a minimum
	 * header height of 200 px and an action bar height of 80 px give -120.
	 */
	private int scrollLimit;

	protected KenBurnsView headerPicture;
	protected ImageView logoView;
	protected ViewPager viewPager;

	/** Creates the layout and makes the toolbar transparent with handlers **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if (Utils.isLollipop()) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		minHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.parallax_min_header_height);
		headerHeight = getResources().getDimensionPixelSize(
				R.dimen.parallax_header_height);
		// getActionBarHeight resolves a theme attribute rather than a view, so it can be called
		// here, before setContentView.
		scrollLimit = -minHeaderHeight + getActionBarHeight();

		setContentView(R.layout.activity_file_properties);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		headerPicture = (KenBurnsView) findViewById(R.id.header_picture);
		logoView = (ImageView) findViewById(R.id.header_logo);
		headerView = findViewById(R.id.header);
		tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 4 keeps the neighbouring pages alive, so they can take scroll adjustments
		// while off screen.
		viewPager.setOffscreenPageLimit(4);

		// The adapter is given this activity before it is attached, so the pages it creates can
		// report their scrolling here.
		getAdapter().setTabHolderScrollingContent(this);
		viewPager.setAdapter(getAdapter());
		tabLayout.setOnPageChangeListener(this);
		tabLayout.setCustomTabView(R.layout.panel_breadcrumb_text, R.id.text);
		tabLayout.setDistributeEvenly(false);
		tabLayout.setSelectedIndicatorColors(Color.WHITE);
		tabLayout.setViewPager(viewPager);

		titleSpan = new AlphaForegroundColorSpan(Color.WHITE);
		// Clearing the background leaves the toolbar transparent over the header picture.
		getSupportActionBar().setBackgroundDrawable(null);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title is stored as a SpannableString so setTitleAlpha can later span it. A null
		// title shows as an empty title and leaves the stored one unchanged.
		if (title != null) {
			this.title = new SpannableString(title);
			super.setTitle(this.title);
		} else {
			super.setTitle("");
		}
	}

	@Override
	protected int getThemeResource() {
		return SEResources.getNoActionbarTheme();
	}

	@Override
	protected int getStatusBarColor() {
		return 0;
	}

	@Override
	protected void setWindowBackground() {
		if (Utils.isLollipop()) {
			super.setWindowBackground();
		}
		if (Utils.isTablet(this)) {
			getWindow().setBackgroundDrawable(
					new ColorDrawable(SEResources.getDarkerBackgroundColor()));
		}

	}

	/** Gets the {@code ParallaxPagerAdapter} registered with the pager **/
	protected abstract ParallaxPagerAdapter getAdapter();

	/** Get the head image used for the parallax **/
	public KenBurnsView getHeaderPicture() {
		return headerPicture;
	}

	@Override
	public void onPageScrollStateChanged(int position) {
		if (position == ViewPager.SCROLL_STATE_IDLE) {
			pendingScrollSync = true;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// A height of 0 means the header has not been laid out yet, so the sync waits until it has
		// a size.
		if (pendingScrollSync && headerView.getHeight() > 0) {
			final SparseArray<PropertiesFragment> items = getAdapter()
					.getFragments();
			for (int i = 0; i < items.size(); i++) {
				if (i != viewPager.getCurrentItem()) {
					// Each non-current page gets the visible header height, which is the height
					// plus the negative translation. The flag is true only when the header sits
					// exactly at scrollLimit.
					items.get(i).adjustScroll(
							(int) (headerView.getHeight() + headerView
									.getTranslationY()),
							headerView.getTranslationY() == scrollLimit);
				}
			}

			pendingScrollSync = false;
		}
	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void adjustScroll(int scrollHeight, boolean isVisible) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {
		if (viewPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			// Math.max stops the header at scrollLimit. With scrollLimit -120, a scrollY of 60
			// gives -60, and a scrollY of 300 gives -120.
			headerView.setTranslationY(Math.max(-scrollY, scrollLimit));
			// Both values are negative, so the ratio runs from 0 when the header is fully shown to
			// 1 when it is fully collapsed. A translation of -60 against -120 gives 0.5.
			float ratio = clamp(headerView.getTranslationY() / scrollLimit,
					0.0f, 1.0f);
			interpolate(logoView, sSmoothInterpolator.getInterpolation(ratio));
			// The title fades in only over the last fifth of the collapse: ratios of 0.8 or less
			// give alpha 0, a ratio of 0.9 gives 0.5, and a ratio of 1 gives 1.
			setTitleAlpha(clamp(5.0F * ratio - 4.0F, 0.0F, 1.0F));
		}
	}

	@Override
	public void onScroll(ScrollView view, int x, int y, int oldX, int oldY,
			int pagePosition) {

		if (viewPager.getCurrentItem() == pagePosition) {
			int scrollY = view.getScrollY();
			headerView.setTranslationY(Math.max(-scrollY, scrollLimit));
			float ratio = clamp(headerView.getTranslationY() / scrollLimit,
					0.0f, 1.0f);
			interpolate(logoView, sSmoothInterpolator.getInterpolation(ratio));
			setTitleAlpha(clamp(5.0F * ratio - 4.0F, 0.0F, 1.0F));
		}

	}

	public static float clamp(float value, float min, float max) {
		return Math.max(Math.min(value, max), min);
	}

	/** Gets the action bar height **/
	public int getActionBarHeight() {
		// A value of 0 means not yet computed. After the first call, the result is cached in the
		// field.
		if (actionBarHeight != 0) {
			return actionBarHeight;
		}
		getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue,
				true);
		actionBarHeight = TypedValue.complexToDimensionPixelSize(
				typedValue.data, getResources().getDisplayMetrics());

		// On KitKat and later, the status bar height dimension is added, so the limit also clears
		// the status bar that sits under the translucent toolbar.
		if (Utils.isKitKat()) {
			actionBarHeight += getResources().getDimensionPixelSize(
					R.dimen.statusBarHeight);
		}
		return actionBarHeight;
	}

	private void setTitleAlpha(float alpha) {
		if (title != null) {
			titleSpan.setAlpha(alpha);
			// The span covers the whole title. Setting the title again makes the action bar draw
			// the new alpha.
			title.setSpan(titleSpan, 0, title.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			getSupportActionBar().setTitle(title);
		}
	}

	/**
	 * Estimates how far a list has scrolled from its first visible child. It treats row 0 as a
	 * header of headerHeight and sizes the rows above by the visible child's height. For example,
	 * first position 3, top -20 and row height 50 give headerHeight + 20 + 150.
	 */
	public int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		int scrollY = 0;
		// An empty list, or one not yet laid out, counts as not scrolled.
		if (c == null) {
			return 0;
		}
		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();
		if (firstVisiblePosition >= 1) {
			scrollY += headerHeight;
		}
		scrollY += -top + firstVisiblePosition * c.getHeight();
		return scrollY;
	}

	private void interpolate(View view, float interpolation) {
		// The logo is fully opaque when the header is expanded (interpolation 0) and fully
		// transparent when it is collapsed (interpolation 1).
		view.setAlpha(Math.max(0, 1.0f - interpolation));
	}
}
