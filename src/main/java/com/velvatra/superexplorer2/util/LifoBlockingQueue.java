package com.velvatra.superexplorer2.util;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Blocking queue whose insertions go to the head, so the newest element is taken first.
 */
public class LifoBlockingQueue<E> extends LinkedBlockingDeque<E> {

	@Override
	public boolean offer(E e) {
		return offerFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		return offerFirst(e, timeout, unit);
	}

	@Override
	public boolean add(E e) {
		addFirst(e);
		return true;
	}

	@Override
	public void put(E e) throws InterruptedException {
		putFirst(e);
	}
}
