package com.velvatra.superexplorer2.common.interfaces;

import android.content.Context;

import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.explorer.Explorer;

import java.util.List;

/**
 * Turns an explorer's state changes into what its DisplayReceiver shows: prompts, progress,
 * messages and the file list. Methods may be called from any thread.
 */
public abstract class DisplayController {

	/**
	 * Answer of a prompt. success is false when the prompt was cancelled.
	 */
	public interface ResultReceiver {
		void result(boolean success, Input input);
	}

	/**
	 * Text entered in a password prompt and whether the user chose to keep the password.
	 * keepPassword, remember and save all hold that same choice.
	 */
	public static class Input {
		public final String password;
		public final boolean keepPassword;
		public final boolean remember;
		public final boolean save;

		public Input(String password, boolean keepPassword) {
			this.password = password;
			this.keepPassword = keepPassword;
			this.remember = keepPassword;
			this.save = keepPassword;
		}

		@Override
		public String toString() {
			return password;
		}
	}

	protected DisplayReceiver displayReceiver;

	public DisplayController(DisplayReceiver displayReceiver) {
		this.displayReceiver = displayReceiver;
	}

	public abstract void showInitializationProgress(CharSequence message, ResultReceiver resultReceiver);

	public abstract void showMessageWithRetry(CharSequence message, ResultReceiver resultReceiver);

	public abstract void showMessage(CharSequence message, int okString, ResultReceiver resultReceiver);

	public abstract void showPasswordInput(CharSequence message, boolean fingerprint, ResultReceiver resultReceiver);

	public abstract void showLoadingIndicator();

	public abstract void showData(Explorer.DirectoryInfo directoryInfo);

	public abstract void appendData(List<SEFile> files);

	public abstract void removeData(List<SEFile> files);

	public abstract void updateData(SEFile oldFile, SEFile newFile);

	public abstract void revert();

	public abstract Context getContext();

	public abstract int getIndex();

	public void showInitializationProgress(int title, CharSequence message, ResultReceiver resultReceiver) {
		showInitializationProgress(withTitle(title, message), resultReceiver);
	}

	public void showMessageWithRetry(int title, CharSequence message, ResultReceiver resultReceiver) {
		showMessageWithRetry(withTitle(title, message), resultReceiver);
	}

	public void showMessage(int title, CharSequence message, int okString, ResultReceiver resultReceiver) {
		showMessage(withTitle(title, message), okString, resultReceiver);
	}

	public void resetView() {
		displayReceiver.resetView();
	}

	public boolean tryOpenWithPlugin(SEFile file, boolean showSpecific) {
		return displayReceiver.tryOpenWithPlugin(file, showSpecific);
	}

	/**
	 * The title on its own line above the message; a title of 0 leaves the message alone.
	 */
	private CharSequence withTitle(int title, CharSequence message) {
		if (title == 0) {
			return message;
		}
		String titleText = getContext().getString(title);
		return message == null ? titleText : titleText + "\n" + message;
	}
}
