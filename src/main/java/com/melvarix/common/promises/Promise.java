package com.melvarix.common.promises;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Func1;

/**
 * A single-assignment result with continuations. Each then variant returns a new promise that
 * completes once its callback finishes, and a callback that throws fails that promise. The
 * OnSuccess variants skip the callback on failure and forward the throwable instead. The
 * dispatcher variants change only where the returned promise runs its own continuations.
 */
public interface Promise<T>
{
	/**
	 * @return Returns a completed result. If the promise is not completed, the
	 * calling thread is blocked.
	 */
	AsyncResult<T> getAsyncResult();

	/**
	 * @return Returns a result. Throws an exception if there was one.
	 */
	T getResult();

	/**
	 * @return True if the promise is completed
	 */
	boolean isCompleted();

	/**
	 * Thens.
	 *
	 * @param callback the callback
	 * @return the promise
	 */
	Promise<None> then(Action1<AsyncResult<T>> callback);

	/**
	 * Thens.
	 *
	 * @param <T2>     the generic type
	 * @param callback the callback
	 * @return the promise
	 */
	<T2> Promise<T2> then(Func1<AsyncResult<T>, T2> callback);

	/**
	 * Then async.
	 *
	 * @param callback the callback
	 * @return the promise
	 */
	<T2> Promise<T2> thenAsync(Func1<AsyncResult<T>, Promise<T2>> callback);

	/**
	 * Then async on success.
	 *
	 * @param callback the callback
	 * @return the promise
	 */
	<T2> Promise<T2> thenAsyncOnSuccess(Func1<T, Promise<T2>> callback);

	/**
	 * Then on dispatcher.
	 *
	 * @param dispatcher the dispatcher
	 * @return the promise
	 */
	Promise<T> thenOnDispatcher(Dispatcher dispatcher);

	/**
	 * Then on success.
	 *
	 * @param callback the callback
	 * @return the promise
	 */
	Promise<None> thenOnSuccess(Action1<T> callback);

	/**
	 * Then on success.
	 *
	 * @param <T2>         the generic type
	 * @param onResultFunc the on result func
	 * @return the promise
	 */
	<T2> Promise<T2> thenOnSuccess(Func1<T, T2> onResultFunc);

	/**
	 * Then post on dispatcher. Dispatched asynchronously.
	 *
	 * @param dispatcher the dispatcher
	 * @return the promise
	 */
	Promise<T> thenPostOnDispatcher(Dispatcher dispatcher);

	/**
	 * Finally on failure.
	 *
	 * @param callback the action, called only on failure
	 */
	void finallyOnFailure(Action1<Throwable> callback);
}
