package com.velvatra.superexplorer2.util;

import java.util.Comparator;
import java.util.List;

/**
 * Stable merge sort of a list in place; stops with InterruptedException when the calling thread
 * is interrupted.
 */
public final class MergeSort {

	private MergeSort() {
	}

	@SuppressWarnings("unchecked")
	public static <T> void sort(List<T> list, Comparator<? super T> comparator) throws InterruptedException {
		Object[] src = list.toArray();
		Object[] tmp = new Object[src.length];
		mergeSort(src, tmp, 0, src.length, (Comparator<Object>) comparator);
		for (int i = 0; i < src.length; i++) {
			list.set(i, (T) src[i]);
		}
	}

	private static void mergeSort(Object[] a, Object[] tmp, int from, int to, Comparator<Object> c)
			throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		int len = to - from;
		if (len < 2) {
			return;
		}
		int mid = (from + to) >>> 1;
		mergeSort(a, tmp, from, mid, c);
		mergeSort(a, tmp, mid, to, c);
		// already in order
		if (c.compare(a[mid - 1], a[mid]) <= 0) {
			return;
		}
		System.arraycopy(a, from, tmp, from, len);
		int i = from, j = mid, k = from;
		while (i < mid && j < to) {
			// take from the left run on ties to keep the sort stable
			if (c.compare(tmp[j], tmp[i]) < 0) {
				a[k++] = tmp[j++];
			} else {
				a[k++] = tmp[i++];
			}
		}
		while (i < mid) {
			a[k++] = tmp[i++];
		}
		while (j < to) {
			a[k++] = tmp[j++];
		}
	}
}
