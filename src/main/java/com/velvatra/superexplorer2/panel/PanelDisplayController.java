/*
 * Connects display requests to the panel UI by posting each request to a Handler, so view work
 * runs on the thread that built the controller; it then either forwards the request to the
 * DisplayReceiver or builds a dialog anchored to the bottom of the panel. Dialog views are kept on
 * a stack: showing one fades out the previous top and dims the panel, and popping slides the top
 * away, then fades the next one back in or undims. Each dialog listener pops its dialog before
 * calling the ResultReceiver. showLoadingIndicator and revert share the animator, the fadingOut
 * flag and refreshRunnable: the list fades out, and a second later the refresh spinner shows
 * unless revert has removed that pending runnable.
 */
package com.velvatra.superexplorer2.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.interfaces.DisplayController;
import com.velvatra.superexplorer2.common.interfaces.DisplayController.Input;
import com.velvatra.superexplorer2.common.interfaces.DisplayController.ResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.DisplayReceiver;
import com.velvatra.superexplorer2.common.interfaces.Displayable.SerialRunnable;
import com.velvatra.superexplorer2.common.security.fingerprint.Fingerprint;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.explorer.Explorer.DirectoryInfo;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;
import java.util.Stack;

public class PanelDisplayController extends DisplayController {

	/**
	 * The top entry is the dialog in front; every entry is a view attached to the receiver's view
	 * until popDialog or popAllDialogs removes it.
	 */
	Stack<View> dialogStack=new Stack<>();
	/**
	 * Kept in a field so that removeCallbacks in revert matches the same instance that
	 * showLoadingIndicator posts with a delay.
	 */
	Runnable refreshRunnable=new Runnable() {
		@Override
		public void run() {
			displayReceiver.setRefreshing(true);
		}
	};
	/**
	 * Created without a Looper argument, so it binds to the Looper of the constructing thread;
	 * fadingOut and animator are only touched in runnables posted here.
	 */
	Handler handler;
	Animator animator;
	/**
	 * Set when a fade-out starts and cleared in onAnimationEnd, which Android also calls after
	 * cancel(), so a cancelled fade clears it too.
	 */
	boolean fadingOut;

	public PanelDisplayController(DisplayReceiver displayReceiver) {
		super(displayReceiver);
		handler=new Handler();
	}

	@Override
	public void showInitializationProgress(final CharSequence message, final ResultReceiver resultReceiver) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				SEDialogBuilder builder=new SEDialogBuilder(getContext(), R.layout.dialog_panel);
				builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popDialog();
						// Cancel reports false with no input; otherwise this dialog stays until
						// showData clears every dialog through popAllDialogs.
						resultReceiver.result(false, null);
					}
				});
				CircularProgressButton circular=(CircularProgressButton) View.inflate(getContext(), R.layout.progress_circle, null);
				builder.setMessage(message);
				builder.setView(circular);
				showDialog(builder.build());
			}
		});
	}

	@Override
	public void showMessageWithRetry(final CharSequence message, final ResultReceiver resultReceiver) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				SEDialogBuilder builder=new SEDialogBuilder(getContext(), R.layout.dialog_panel);
				builder.setMessage(message);
				View.OnClickListener listener=new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popDialog();
						// Both buttons share one listener; the result is true only when the
						// clicked view's id is button1.
						resultReceiver.result(v.getId()==R.id.button1, null);
					}
				};
				builder.setPositiveButton(R.string.retry, listener);
				builder.setNegativeButton(R.string.cancel, listener);
				showDialog(builder.build());
			}
		});
	}

	@Override
	public void showMessage(final CharSequence message, final int okString, final ResultReceiver resultReceiver) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				SEDialogBuilder builder=new SEDialogBuilder(getContext(), R.layout.dialog_panel);
				builder.setMessage(message);
				builder.setPositiveButton(okString, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popDialog();
						resultReceiver.result(true, null);
					}
				});
				showDialog(builder.build());
			}
		});
	}

	@Override
	public void showPasswordInput(final CharSequence message, final boolean fingerprint, final ResultReceiver resultReceiver) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater=LayoutInflater.from(getContext());
				View view=inflater.inflate(R.layout.password_input, null);
				final MaterialEditText editText=(MaterialEditText) view.findViewById(R.id.password);
				editText.setTransformationMethod(new PasswordTransformationMethod());
				editText.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				final CheckBox checkBox=(CheckBox) view.findViewById(R.id.fingerprint);
				// The checkbox is read at result time even when the fingerprint UI is not applied,
				// so its checked state is passed on as it is.
				if(fingerprint) Fingerprint.applyUI((TextView) view.findViewById(R.id.hint), checkBox);
				final View.OnClickListener listener=new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.hideKeyboard(editText);
						popDialog();
						// The recent SerialRunnable is cleared on both OK and cancel, before the
						// receiver gets the result.
						SerialRunnable recent=displayReceiver.getDisplayable().getRecent();
						if(recent!=null) recent.clear();
						// Input is built on cancel as well, carrying the typed text and the
						// checkbox state.
						resultReceiver.result(v.getId()==R.id.button1, new Input(editText.getText().toString(), checkBox.isChecked()));
					}
				};
				SEDialogBuilder builder=new SEDialogBuilder(getContext(), R.layout.dialog_panel);
				builder.setPositiveButton(android.R.string.ok, listener);
				builder.setNegativeButton(android.R.string.cancel, listener);
				builder.setMessage(message);
				builder.setView(view);
				// Kept so the Done action below can find button1 inside the built dialog.
				final View dialogView=builder.build();
				showDialog(dialogView);
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done acts like a tap on button1, so it hides the keyboard, pops the
						// dialog and reports true.
						if(actionId==EditorInfo.IME_ACTION_DONE) {
							listener.onClick(dialogView.findViewById(R.id.button1));
							return true;
						}
						return false;
					}
				});
				editText.requestFocus();
				Utils.showKeyboard(editText, 500);
			}
		});
	}

	@Override
	public void showData(final DirectoryInfo directoryInfo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The file list is set in the callback given to setListType, while popAllDialogs
				// runs as soon as setListType returns.
				displayReceiver.setListType(directoryInfo.listType, false, new Runnable() {
					@Override
					public void run() {
						displayReceiver.setFileList(directoryInfo);
					}
				});
				popAllDialogs();
			}
		});
		// Logs on the calling thread right away, not when the posted work runs.
		SELog.v();
	}

	@Override
	public void appendData(final List<SEFile> files) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				displayReceiver.appendToFileList(files);
			}
		});
		SELog.v();
	}

	@Override
	public void updateData(final SEFile old, final SEFile newfile) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				displayReceiver.updateFile(old, newfile);
			}
		});
	}

	@Override
	public void removeData(final List<SEFile> files) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				displayReceiver.removeFromFileList(files);
			}
		});
		SELog.v();
	}

	@Override
	public void showLoadingIndicator() {
		SELog.v();
		// The list view is fetched on the caller's thread; only the animation work is posted.
		final AbsListView listView=displayReceiver.getListView();
		// Skips a second fade while one is still running. The check runs in the post, on the
		// handler's thread.
		if(listView!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(fadingOut) return;
					// Cancels a fade-in still run by revert, so two alpha animations never drive
					// the list at once.
					if(animator!=null&&animator.isRunning()) animator.cancel();
					fadingOut=true;
					animator=ObjectAnimator.ofFloat(listView, View.ALPHA, 1, 0).setDuration(300);
					animator.setInterpolator(new DecelerateInterpolator(2));
					animator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							fadingOut=false;
							// This also runs when revert cancels the fade; revert makes the list
							// visible again right after its cancel.
							listView.setVisibility(View.INVISIBLE);
						}
					});
					animator.start();
					// The spinner appears one second after the fade starts, which is 700 ms after
					// a full 300 ms fade ends.
					handler.postDelayed(refreshRunnable, 1000);
				}
			});
		}
	}

	@Override
	public void revert() {
		// Removed right away and again in the post, so a refresh queued before this call, or by a
		// fade posted before it, never shows after the revert.
		handler.removeCallbacks(refreshRunnable);
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(refreshRunnable);
				displayReceiver.setRefreshing(false);
				// Cancelling a fade-out here fires its onAnimationEnd, which resets fadingOut and
				// hides the list before the next line shows it.
				if(animator!=null&&animator.isRunning()) animator.cancel();
				final AbsListView listView=displayReceiver.getListView();
				if(listView!=null) {
					listView.setVisibility(View.VISIBLE);
					// The duration scales with the alpha still to recover: alpha 0.4 gives
					// 300-120=180 ms, and alpha 1 gives 0 ms.
					animator=ObjectAnimator.ofFloat(listView, View.ALPHA, 1).setDuration((long) (300-300*listView.getAlpha()));
					animator.setInterpolator(new DecelerateInterpolator(2));
					animator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
						}
					});
					animator.start();
				}
			}
		});
	}

	@Override
	public Context getContext() {
		return displayReceiver.getContext();
	}

	@Override
	public int getIndex() {
		return displayReceiver.getIndex();
	}

	final void showDialog(final View view) {
		// Full width, height set by content, pinned to the bottom of the receiver's view.
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.BOTTOM;
		displayReceiver.getView().addView(view, params);
		if(dialogStack.size()>0) {
			// The previous top is only faded, not removed, so popDialog can fade it back in.
			ViewUtils.fadeOut(dialogStack.peek());
		}
		dialogStack.push(view);
		displayReceiver.dim(true);
		// The slide-up waits for the first pre-draw, when the view is laid out; the listener
		// removes itself and is stored as the tag so a pop before drawing can detach it.
		ViewTreeObserver.OnPreDrawListener listener=new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				// Skips the slide if popAllDialogs already removed the view before its first draw.
				if(view.getParent()!=null) ViewUtils.slideUp(view);
				return true;
			}
		};
		view.setTag(listener);
		view.getViewTreeObserver().addOnPreDrawListener(listener);
	}

	final void popDialog() {
		final View view;
		// Popping an empty stack does nothing, including no change to dimming.
		if(dialogStack.size()==0) view=null;
		else view=dialogStack.pop();
		if(view!=null) {
			// The stack is updated at once, but the view stays attached until the slide-down
			// finishes.
			ViewUtils.slideDown(view, new Runnable() {
				@Override
				public void run() {
					if(view.getTag()!=null) view.getViewTreeObserver().removeOnPreDrawListener((ViewTreeObserver.OnPreDrawListener) view.getTag());
					displayReceiver.getView().removeView(view);
				}
			});
			// Undims only once the last dialog is popped.
			if(dialogStack.size()>0) ViewUtils.fadeIn(dialogStack.peek());
			else displayReceiver.dim(false);
		}
	}

	/**
	 * Removes every dialog at once without animation and always undims, even when the stack was
	 * already empty.
	 */
	void popAllDialogs() {
		while(!dialogStack.isEmpty()) {
			View view=dialogStack.pop();
			if(view.getTag()!=null) view.getViewTreeObserver().removeOnPreDrawListener((ViewTreeObserver.OnPreDrawListener) view.getTag());
			displayReceiver.getView().removeView(view);
		}
		displayReceiver.dim(false);
	}

}
