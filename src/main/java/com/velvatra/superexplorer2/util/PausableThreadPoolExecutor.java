/*
 * Thread pool whose workers can be held back before each task starts. pause() and resume() change
 * a flag under a lock, and beforeExecute() waits on that lock's condition while the flag is set.
 * resume() wakes every waiting worker. A pause never stops a task that is already running; it only
 * delays tasks that have not yet started.
 */
package com.velvatra.superexplorer2.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

	private ReentrantLock lock;
	private Condition pausedCondition;
	private boolean paused;
	/**
	 * Tasks are added before the pause wait and removed after they finish, so this list also holds
	 * tasks that are parked by a pause.
	 */
	private List<Runnable> runningTasks;

	public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		lock = new ReentrantLock();
		pausedCondition = lock.newCondition();
		runningTasks = Collections.synchronizedList(new ArrayList<Runnable>());
	}

	/**
	 * Returns the live synchronized list, so iterating it needs a synchronized block on the list.
	 */
	public List<Runnable> getRunningTasks() {
		return runningTasks;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		runningTasks.add(r);

		lock.lock();
		try {
			while (paused)
				pausedCondition.await();

		} catch (InterruptedException ie) {
			// An interrupt ends the wait and restores the thread's interrupt flag, but the task
			// still runs.
			t.interrupt();

		} finally {
			lock.unlock();
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		runningTasks.remove(r);
	}

	public void pause() {
		lock.lock();

		try {
			paused = true;

		} finally {
			lock.unlock();
		}
	}

	public void resume() {
		lock.lock();

		try {
			paused = false;
			pausedCondition.signalAll();

		} finally {
			lock.unlock();
		}
	}

	public boolean isPaused() {
		return paused;
	}

}
