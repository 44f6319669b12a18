/*
 * Passes one AsyncResult from a producing thread to a waiting thread. getResult blocks on the
 * private lock until setResult, directly or through a send method, stores a result, then returns
 * what AsyncResult.getResult yields.
 */
package com.velvatra.superexplorer2.common.interfaces;

/**
 * This object will block on {@link #getResult()} call until
 * someone calls {@linkplain #setResult(AsyncResult)} with a
 * result object
 */
public class SynchronousBrace<T> {

    private final Object lock = new Object();
    private AsyncResult<T> result;

    public T getResult() throws Exception {
        synchronized (lock) {
            // The loop re-checks after every wake, so a spurious wakeup keeps waiting while no
            // result is stored.
            while (result == null) {
                lock.wait();
            }
        }
        return result.getResult();
    }

    public void sendSuccess(T result) {
        setResult(new AsyncResult<>(result));
    }

    public void sendFail(Exception exception) {
        setResult(new AsyncResult<>(exception));
    }

    public void sendFail() {
        sendFail(new InterruptedException());
    }

    public void setResult(AsyncResult<T> result) {
        this.result = result;

        synchronized (lock) {
            lock.notify();
        }
    }

}
