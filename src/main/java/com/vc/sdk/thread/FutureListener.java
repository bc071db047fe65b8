/*
 * Told by ThreadPool when a submitted job has finished (normally, with an exception, or cancelled).
 */
package com.vc.sdk.thread;

import java.util.concurrent.Future;

public interface FutureListener<T> {

    void onFutureDone(Future<T> future);
}
