package com.melvarix.common.promises;

/**
 * A job result
 *
 * @param <T> Type of the job result
 */
@SuppressWarnings("FinalClass")
public final class AsyncResult<T>
{
	private final T         result;
	private final Throwable throwable;

	/**
	 * Success result; getThrowable returns null, so a null value still counts as success.
	 */
	public AsyncResult(final T result)
	{
		this.result     = result;
		this.throwable  = null;
	}

	/**
	 * Failure result; getResult returns null.
	 */
	public AsyncResult(final Throwable throwable)
	{
		this.result     = null;
		this.throwable  = throwable;
	}

	/**
	 * @return Job's result
	 */
	public T getResult()
	{
		return result;
	}

	/**
	 * @return Job's exception or null if no exception occurred
	 */
	public Throwable getThrowable()
	{
		return throwable;
	}
}
