/*
 * Shows one file operation's details and live progress as labelled rows in a grid, with
 * pause/resume and cancel buttons that send commands to the operation executor. State changes come
 * in through onOperationStateChanged, which calls a handler for each state. Those handlers add
 * rows to the grid, remember the row indices the layout manager hands back, and later rewrite
 * single cells by those indices. A repeating updater refreshes the progress rows from the
 * executor's foreground operation until there is none. Row indices rely on call order: the basic
 * rows (prepare) must exist before the progress rows (start), and updateInformation needs both.
 */
package com.velvatra.superexplorer2.operations.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.GridLayoutManager;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationState;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.util.BezierInterpolator;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;

public class ProgressSummaryControl {
	/**
	 * Set by a pause or a BLOCKED state. It makes the next RUNNING state only restore the status
	 * cell and button, instead of adding the progress rows a second time.
	 */
	private boolean paused;
	private boolean verifying;
	/**
	 * Row indices returned by the layout manager. They stay meaningful only until clear or
	 * clearAfter removes those rows.
	 */
	private int progressHeaderRow;
	private int progressRow;
	private int speedRow;
	private int timeRemainingRow;
	private int statusRow;
	private int elapsedTimeRow;
	private int descriptionRow;
	private TextView pauseButtonText;
	private Drawable pauseIcon;
	private Drawable resumeIcon;

	/**
	 * Last summary passed to onOperationStateChanged; both buttons act on its operationId. While
	 * it is null, clicks do nothing.
	 */
	Summary summary;

	ViewGroup rootView;
	private GridLayoutManager layoutManager;
	private ViewGroup buttonPanel;
	private View cancelButton;
	private View pauseButton;
	private Handler handler = SEApp.handler();
	OperationWindowController2 controller;
	OperationExecutor executor;

	/**
	 * Periodic refresh built with 1000L. It reads the executor's current foreground operation
	 * rather than the stored summary, and cancels itself once that is null.
	 */
	private ScheduledRunnable progressUpdater = new ScheduledRunnable(1000L) {
		@Override public void runBitchRun() {
			Summary summary = executor.getForegroundOperation();
			if (summary == null) {
				cancel();
			} else {
				updateInformation(summary);
			}
		}
	};

	public ProgressSummaryControl(ViewGroup root, OperationWindowController2 controller) {
		this.controller = controller;
		this.executor = controller.getOperationExecutor();
		rootView = root;
		GridLayout gridLayout = (GridLayout) root.findViewById(R.id.grid);
		buttonPanel = (ViewGroup) root.findViewById(R.id.buttonPanel);
		cancelButton = root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (summary != null) { executor.stop(summary.operationId); }
			}
		});
		pauseButton = root.findViewById(R.id.pause_button);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (summary != null) {
					// The toggle is decided by the summary's own state, not by the paused field.
					if (summary.getState() == OperationState.PAUSED) {
						executor.resume(summary.operationId);
					} else {
						executor.pause(summary.operationId);
					}
				}
			}
		});
		layoutManager = new GridLayoutManager(gridLayout);
		// Assumes the pause button is a ViewGroup whose first child is its TextView label.
		pauseButtonText = (TextView) ((ViewGroup) pauseButton).getChildAt(0);
		pauseIcon = SEResources.getDrawableFromTheme(R.attr.ic_action_pause);
		resumeIcon = SEResources.getDrawableFromTheme(R.attr.ic_action_resume);
	}

	/**
	 * State codes: 0 shows, 1 vanishes at once, 2 hides; any other value is ignored. With
	 * autohide, showing waits 500 ms and then slide-fades in over 300 ms.
	 */
	public void setWindowState(int state, boolean autohide) {
		switch (state) {
			case 0: { // show
				if (autohide) {
					handler.postDelayed(new Runnable() {
						@Override public void run() { ViewUtils.slideFadeIn(rootView, 300).start(); }
					}, 500L);
				} else {
					ViewUtils.fadeIn(rootView, 0L);
				}
				break;
			}
			case 1: { // vanish
				ViewUtils.fadeOut(rootView, 0L);
				break;
			}
			case 2: { // hide
				if (controller.isMinimized()) {
					ViewUtils.fadeOut(rootView, 0L);
				} else {
					ViewUtils.slideDown(rootView, new Runnable() {
						// After the 900 ms slide-down, the view is made invisible and its offset
						// reset, so the next show starts from its normal position.
						@Override public void run() {
							rootView.setVisibility(View.INVISIBLE);
							rootView.setTranslationY(0f);
						}
					})
						.setDuration(900L)
						.setInterpolator(new BezierInterpolator())
						.start();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Rebuilds the grid for an operation already in some state. PAUSED through FAILED need the
	 * progress rows before their own handler runs. Example for PAUSED: prepare builds the basic
	 * rows and clears paused, start adds the progress rows and triggers the updater, then the
	 * dispatch below calls onOperationPause. PREPARING and other states are left to the dispatch
	 * alone.
	 */
	void restoreState(OperationState state, Summary summary) {
		switch (state) {
			// RUNNING is rebuilt by the state dispatch below, so it only gets the basic rows here.
			case RUNNING: {
				onOperationPrepare(summary);
			} break;
			case PAUSED:
			case BLOCKED:
			case VERIFYING:
			case COMPLETED:
			case FAILED: {
				onOperationPrepare(summary);
				onOperationStart(summary);
			} break;
			default: break;
		}

		onOperationStateChanged(state, summary);
	}

	public void onOperationStateChanged(OperationState newState, Summary summary) {
		this.summary = summary;

		switch (newState) {
			case PREPARING:
				onOperationPrepare(summary);
				break;
			case RUNNING:
				onOperationStart(summary);
				break;
			case PAUSED:
				onOperationPause(summary);
				break;
			case BLOCKED:
				// BLOCKED only sets the flag; rows and button text stay as they were.
				paused = true;
				break;
			case VERIFYING:
				onOperationVerify(summary);
				break;
			case COMPLETED:
				onOperationComplete(summary);
				break;
			case FAILED:
				onOperationFailed(summary);
				break;
			default:
				break;
		}
	}

	private void onOperationPrepare(Summary summary) {
		paused = false;
		verifying = false;
		// Wipes rows from any earlier operation before new row indices are stored.
		layoutManager.clear();
		cancelButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.INVISIBLE);

		int headerRow = layoutManager.addHeader(ResUtils.getString(R.string.operation_information),
			R.layout.textview_header_with_arrow);
		TextView header = (TextView) layoutManager.getHeader(headerRow);
		header.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { controller.close(); }
		});
		// Index 2 is the right-hand compound drawable; its level is set to 5000 (drawable levels
		// run 0 to 10000). This relies on the header layout supplying that drawable.
		header.getCompoundDrawables()[2].setLevel(5000);
		descriptionRow = layoutManager.addRow(ResUtils.getString(R.string.description), summary.subtitle);
		layoutManager.addRow(ResUtils.getString(R.string.file_source), summary.source);
		// The target row is optional, so later indices such as statusRow depend on whether a
		// target exists.
		if (summary.target != null) { layoutManager.addRow(ResUtils.getString(R.string.file_target), summary.target); }
		statusRow = layoutManager.addRow(ResUtils.getString(R.string.status), summary.status);
		buttonPanel.setVisibility(View.VISIBLE);
	}

	private void onOperationStart(Summary summary) {
		// Coming back from a pause or block, the progress rows already exist, so only the status
		// cell and the button face are reset.
		if (paused) {
			layoutManager.updateCell(statusRow, 1, summary.status);

			paused = false;
			pauseButtonText.setText(R.string.pause);
			pauseButtonText.setCompoundDrawablesWithIntrinsicBounds(pauseIcon, null, null, null);
		} else {
			pauseButton.setVisibility(View.VISIBLE);
			progressHeaderRow = layoutManager.addHeader(ResUtils.getString(R.string.progress_information));
			// For a size-based operation, sizes are formatted. Otherwise processedBytes is the
			// numerator over the item count, for example 3 and 10 give "3/10".
			String progress = summary.sizeBased
				? Utils.formatSize(summary.processedBytes) + "/" + Utils.formatSize(summary.getFilesInfo().totalSize)
				: (summary.processedBytes + "/" + summary.getTotalCount());
			progressRow = layoutManager.addRow(ResUtils.getString(R.string.progress), progress);
			speedRow = layoutManager.addRow(ResUtils.getString(R.string.speed), formatSpeed(summary));
			timeRemainingRow = layoutManager.addRow(ResUtils.getString(R.string.time_remaining),
				Utils.formatTime(summary.remainingTime));
			elapsedTimeRow = layoutManager.addRow(ResUtils.getString(R.string.elapsed_time),
				Utils.formatTime((int) ((System.currentTimeMillis() - summary.startTime) / 1000L)));
			layoutManager.updateCell(descriptionRow, 1, summary.subtitle);

			// Triggers the updater right away, so the new rows are refreshed from the executor.
			progressUpdater.run();
		}
	}

	private void onOperationPause(Summary summary) {
		paused = true;

		layoutManager.updateCell(statusRow, 1, summary.status);
		pauseButtonText.setText(R.string.resume);
		pauseButtonText.setCompoundDrawablesWithIntrinsicBounds(resumeIcon, null, null, null);
	}

	private void onOperationVerify(Summary summary) {
		verifying = true;
	}

	private void onOperationComplete(Summary summary) {
		pauseButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		progressUpdater.cancel();
		// Drops the rows after the progress header; summary rows replace them below.
		// progressHeaderRow must have been set by onOperationStart, which restoreState ensures for
		// COMPLETED and FAILED.
		layoutManager.clearAfter(progressHeaderRow);

		String speed = summary.sizeBased
			? Utils.formatSize(summary.getAverageSpeed())
			: ResUtils.getQuantity(R.plurals.item_count, (int) summary.getAverageSpeed());
		layoutManager.addRow(ResUtils.getString(R.string.average_speed), speed + "/s");
		// The total duration in milliseconds becomes whole seconds, for example 125,400 gives 125.
		layoutManager.addRow(ResUtils.getString(R.string.total_time),
			Utils.formatTime((int) (summary.getTotalDuration() / 1000L)));
		layoutManager.updateCell(statusRow, 1, summary.status);
		buttonPanel.setVisibility(View.GONE);
	}

	/**
	 * Shared by onOperationStart and updateInformation so the speed cell keeps one format: a
	 * formatted size or a plural item count, plus "/s".
	 */
	private static String formatSpeed(Summary summary) {
		String speed = summary.sizeBased
			? Utils.formatSize(summary.currentSpeed)
			: ResUtils.getQuantity(R.plurals.item_count, summary.currentSpeed);
		return speed + "/s";
	}

	private void onOperationFailed(Summary summary) {
		// A failure reuses the completed layout, then appends the operation's warning as an error
		// row.
		onOperationComplete(summary);
		layoutManager.addRow(ResUtils.getString(R.string.error), summary.warning);
	}

	/**
	 * Called on each updater tick. It rewrites the cells by the indices stored in
	 * onOperationStart, so it must not run before those rows exist. Status is refreshed too, since
	 * the operation may change it while running.
	 */
	final void updateInformation(Summary summary) {
		String progress = summary.sizeBased
			? Utils.formatSize(summary.processedBytes) + "/" + Utils.formatSize(summary.getFilesInfo().totalSize)
			: (summary.processedBytes + "/" + summary.getTotalCount());
		layoutManager.updateCell(progressRow, 1, progress);
		layoutManager.updateCell(speedRow, 1, formatSpeed(summary));
		layoutManager.updateCell(timeRemainingRow, 1, Utils.formatTime(summary.remainingTime));
		layoutManager.updateCell(statusRow, 1, summary.status);
		layoutManager.updateCell(elapsedTimeRow, 1,
			Utils.formatTime((int) ((System.currentTimeMillis() - summary.startTime) / 1000L)));
	}
}
