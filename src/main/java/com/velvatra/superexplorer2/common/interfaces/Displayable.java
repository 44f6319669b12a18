package com.velvatra.superexplorer2.common.interfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Something shown in a panel that can replay its latest display state, e.g. when a panel
 * attaches to it again.
 */
public interface Displayable {

	/**
	 * The runnable that restores the latest display state, or null if nothing was shown yet.
	 */
	SerialRunnable getRecent();

	/**
	 * Runs runMain() and then every runnable added since, in the order they were added.
	 */
	public static abstract class SerialRunnable implements Runnable {

		private final List<Runnable> runnables = new ArrayList<Runnable>();

		public abstract void runMain();

		@Override
		public void run() {
			runMain();
			Runnable[] added;
			synchronized (runnables) {
				added = runnables.toArray(new Runnable[runnables.size()]);
			}
			for (Runnable r : added) {
				r.run();
			}
		}

		public void addRunnable(Runnable runnable) {
			synchronized (runnables) {
				runnables.add(runnable);
			}
		}

		/**
		 * Drops the added runnables; runMain() stays.
		 */
		public void clear() {
			synchronized (runnables) {
				runnables.clear();
			}
		}
	}
}
