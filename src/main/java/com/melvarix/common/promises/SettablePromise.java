/*
 * Promise completed once by a producer through set, setException or their try forms, after which
 * its result never changes. Callbacks registered before completion are queued and run by the
 * completing thread, while later ones run at once, both through runOnDispatcher. Each chaining
 * method returns a fresh promise that the callback's runnable completes with a value or error, so
 * failures flow down a chain. getAsyncResult blocks readers on this object's monitor until
 * completion.
 */
package com.melvarix.common.promises;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.exceptions.WrappedException;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.Func1;

import java.util.ArrayList;
import java.util.List;

public class SettablePromise<T> implements Promise<T>
{
	/**
	 * Shared already-finished promise with no dispatcher; PromiseUtils returns it for empty input
	 * and chains from it.
	 */
	public static final SettablePromise<None> COMPLETED_NONE = SettablePromise.createFinished(None.INSTANCE);

	/**
	 * Null until completion; once set it is never replaced, and callback runnables read it only
	 * after it is set.
	 */
	private AsyncResult<T>  completedResult     = null;
	/**
	 * Runnables waiting for completion, created on first registration and set back to null after
	 * they run.
	 */
	private List<Runnable>  listeners           = null;
	/**
	 * When non-null, completion callbacks of this promise go through this dispatcher instead of
	 * running on the completing thread.
	 */
	private Dispatcher      completionDispatcher  = null;
	/**
	 * Selects Dispatcher.post instead of dispatch; only thenPostOnDispatcher sets it.
	 */
	private boolean         postOnDispatcher      = false;

	/**
	 * Instantiates a new settable promise.
	 */
	public SettablePromise()
	{
	}

	/**
	 * Instantiates a new settable promise.
	 *
	 * @param result the result
	 */
	SettablePromise(final AsyncResult<T> result)
	{
		this.completedResult = result;
	}

	/**
	 * Creates the.
	 *
	 * @param <T2> the generic type
	 * @return the settable promise
	 */
	public static <T2> SettablePromise<T2> create()
	{
		return new SettablePromise<>();
	}

	/**
	 * Creates the finished.
	 *
	 * @param <T2> the generic type
	 * @param t    the t
	 * @return the settable promise
	 */
	public static <T2> SettablePromise<T2> createFinished(final T2 t)
	{
		return new SettablePromise<>(new AsyncResult<>(t));
	}

	/**
	 * Creates the failed.
	 *
	 * @param <T2> the generic type
	 * @param t    the t
	 * @return the settable promise
	 */
	public static <T2> SettablePromise<T2> createFailed(final Throwable t)
	{
		return new SettablePromise<>(new AsyncResult<T2>(t));
	}

	/**
	 * Sets the.
	 *
	 * @param result the result
	 */
	public void set(final T result)
	{
		// Unlike trySet, a second completion is treated as a caller error and throws.
		if(!trySet(result))
		{
			throw new IllegalStateException("Promise already completed");
		}
	}

	/**
	 * Sets the.
	 *
	 * @param result the result
	 */
	public void setAsyncResult(final AsyncResult<T> result)
	{
		if(!trySetAsyncResult(result))
		{
			throw new IllegalStateException("Promise already completed");
		}
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#getAsyncResult()
	 */
	@Override
	public AsyncResult<T> getAsyncResult()
	{
		synchronized(this)
		{
			// The loop rechecks after each wake so a spurious wakeup cannot return a null result;
			// trySetAsyncResult calls notifyAll after setting it.
			while(completedResult == null)
			{
				try
				{
					wait();
				}
				catch (final InterruptedException e)
				{
					WrappedException.rethrow(e);
				}
			}

			return completedResult;
		}
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#getResult()
	 */
	@Override
	public T getResult()
	{
		final AsyncResult<T> asyncResult = getAsyncResult();
		final Throwable      throwable   = asyncResult.getThrowable();

		if (throwable != null)
		{
			// A failed promise's throwable is passed through WrappedException.wrap and thrown, so
			// callers of getResult need not check getThrowable.
			throw WrappedException.wrap(throwable);
		}

		return asyncResult.getResult();
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#isCompleted()
	 */
	@Override
	public boolean isCompleted()
	{
		synchronized(this)
		{
			return (completedResult != null);
		}
	}

	/**
	 * Try set.
	 *
	 * @param result the result
	 * @return true, if successful
	 */
	public boolean trySet(final T result)
	{
		return trySetAsyncResult(new AsyncResult<>(result));
	}

	/**
	 * Sets the exception.
	 *
	 * @param exception the exception
	 */
	public void setException(final Throwable exception)
	{
		if(!trySetException(exception))
		{
			throw new IllegalStateException("Promise already completed");
		}
	}

	/**
	 * Try set.
	 *
	 * @param exception the exception
	 * @return true, if successful
	 */
	public boolean trySetException(final Throwable exception)
	{
		return trySetAsyncResult(new AsyncResult<T>(exception));
	}

	/**
	 * Try set.
	 *
	 * @param result the result
	 * @return true, if successful
	 */
	public boolean trySetAsyncResult(final AsyncResult<T> result)
	{
		synchronized(this)
		{
			// First completion wins; fromAll relies on this returning false rather than throwing.
			if(completedResult != null)
			{
				// Already completed
				return false;
			}

			completedResult = result;
			notifyAll();
		}

		// Listeners run after leaving the lock, so callbacks never hold this promise's monitor;
		// registrations from now on see completedResult and run directly instead of joining the
		// list.
		if(listeners != null)
		{
			final Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					for(final Runnable runnable : listeners)
					{
						try
						{
							runnable.run();
						}
						catch(final Throwable e)
						{
							// A throwing listener is reported to ExceptionManager and the loop
							// continues, so the remaining followers still complete.
							ExceptionManager.INSTANCE.raiseUnhandled(e);
						}
					}

					listeners = null;
				}
			};

			// All queued listeners run as one batch, inline or as a single task on the dispatcher.
			runOnDispatcher(r);
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#then(com.melvarix.common.util.Action1)
	 */
	@Override
	public Promise<None> then(final Action1<AsyncResult<T>> callback)
	{
		final SettablePromise<None> nextPromise = SettablePromise.create();

		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Runs only after completion, so completedResult is non-null; the callback
					// sees both success and failure.
					callback.call(completedResult);
					nextPromise.set(None.INSTANCE);
				}
				catch(final Throwable e)
				{
					// If the callback throws, the returned promise fails with that throwable
					// instead of completing with None.
					nextPromise.setException(e);
				}
			}
		};

		synchronized(this)
		{
			// Check and append happen under the same monitor as completion, so a callback is
			// either queued before completion or finds it complete, and is never skipped.
			if(completedResult == null)
			{
				if(listeners == null)
				{
					listeners = new ArrayList<>(1);
				}

				listeners.add(r);
				return nextPromise;
			}
		}

		runOnDispatcher(r);
		return nextPromise;
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#thenOnSuccess(com.melvarix.common.util.Action1)
	 */
	@Override
	public Promise<None> thenOnSuccess(final Action1<T> callback)
	{
		final SettablePromise<None> nextPromise = SettablePromise.create();

		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A failure skips the callback and passes the same throwable on, so in a chain
					// of thenOnSuccess calls the first error reaches the last promise.
					if (completedResult.getThrowable() != null)
					{
						nextPromise.setException(completedResult.getThrowable());
					}
					else
					{
						callback.call(completedResult.getResult());
						nextPromise.set(None.INSTANCE);
					}
				}
				catch(final Throwable e)
				{
					nextPromise.setException(e);
				}
			}
		};

		synchronized(this)
		{
			if(completedResult == null)
			{
				if(listeners == null)
				{
					listeners = new ArrayList<>(1);
				}

				listeners.add(r);
				return nextPromise;
			}
		}

		runOnDispatcher(r);
		return nextPromise;
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#thenOnDispatcher(com.melvarix.common.dispatcher.Dispatcher)
	 */
	@Override
	public Promise<T> thenOnDispatcher(final Dispatcher dispatcher)
	{
		final SettablePromise<T> nextPromise  = SettablePromise.create();
		// The follower carries the dispatcher, so its own listeners and later callbacks run
		// through dispatcher.dispatch.
		nextPromise.completionDispatcher    = dispatcher;

		then(new Action1<AsyncResult<T>>()
		{
			@Override
			public void call(final AsyncResult<T> result)
			{
				// Relays this promise's result unchanged; the relay itself runs with this
				// promise's settings.
				nextPromise.setAsyncResult(result);
			}
		});

		return nextPromise;
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#thenPostOnDispatcher(com.melvarix.common.dispatcher.Dispatcher)
	 */
	@Override
	public Promise<T> thenPostOnDispatcher(final Dispatcher dispatcher)
	{
		final SettablePromise<T> nextPromise  = SettablePromise.create();
		nextPromise.completionDispatcher    = dispatcher;
		// Same relay as thenOnDispatcher, but the follower hands its callbacks to dispatcher.post.
		nextPromise.postOnDispatcher        = true;

		then(new Action1<AsyncResult<T>>()
		{
			@Override
			public void call(final AsyncResult<T> result)
			{
				nextPromise.setAsyncResult(result);
			}
		});

		return nextPromise;
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#finallyOnFailure(com.melvarix.common.util.Action1)
	 */
	@SuppressWarnings("PMD.AvoidCatchingGenericException")
	@Override
	public void finallyOnFailure(final Action1<Throwable> callback)
	{
		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (completedResult.getThrowable() != null)
					{
						// Only failures reach the callback; success does nothing and no follower
						// promise is created.
						callback.call(completedResult.getThrowable());
					}
				}
				catch(final Throwable e)
				{
					// A throwing failure handler is only printed to standard error, with no
					// promise to pass it to.
					e.printStackTrace();
				}
			}
		};

		runOnCompletion(r);
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#thenAsync(com.melvarix.common.util.Func1)
	 */
	@Override
	public <T2> Promise<T2> thenAsync(final Func1<AsyncResult<T>, Promise<T2>> callback)
	{
		final SettablePromise<T2> nextPromise = SettablePromise.create();

		final Runnable r = new Runnable()
		{
			@SuppressWarnings("PMD.AvoidCatchingGenericException")
			@Override
			public void run()
			{
				try
				{
					// The callback gets the full result, success or failure, and returns a
					// promise; nextPromise completes only when that inner promise does.
					final Promise<T2> innerPromise = callback.call(completedResult);

					innerPromise.then(new Action1<AsyncResult<T2>>()
					{
						@Override
						public void call(final AsyncResult<T2> result)
						{
							// Copies the inner promise's outcome: its throwable fails nextPromise,
							// otherwise its value completes it.
							if (result.getThrowable() != null)
							{
								nextPromise.setException(result.getThrowable());
							}
							else
							{
								nextPromise.set(result.getResult());
							}
						}
					});
				}
				catch (final Throwable e)
				{
					// Covers a callback that throws, or one that returns null, since calling then
					// on null throws NullPointerException here.
					nextPromise.setException(e);
				}
			}
		};

		synchronized (this)
		{
			if (completedResult == null)
			{
				if (listeners == null)
				{
					listeners = new ArrayList<>(1);
				}

				listeners.add(r);
				return nextPromise;
			}
		}

		runOnDispatcher(r);
		return nextPromise;
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#thenAsyncOnSuccess(com.melvarix.common.util.Func1)
	 */
	@Override
	public <T2> Promise<T2> thenAsyncOnSuccess(final Func1<T, Promise<T2>> callback)
	{
		final SettablePromise<T2> nextPromise = create();

		final Runnable r = new Runnable()
		{
			@SuppressWarnings("PMD.AvoidCatchingGenericException")
			@Override
			public void run()
			{
				try
				{
					// A failure bypasses the callback and the inner promise; the throwable goes
					// straight to nextPromise.
					if (completedResult.getThrowable() != null)
					{
						nextPromise.setException(completedResult.getThrowable());
					}
					else
					{
						final Promise<T2> innerPromise = callback.call(completedResult.getResult());

						innerPromise.then(new Action1<AsyncResult<T2>>()
						{
							@Override
							public void call(final AsyncResult<T2> result)
							{
								if (result.getThrowable() != null)
								{
									nextPromise.setException(result.getThrowable());
								}
								else
								{
									nextPromise.set(result.getResult());
								}
							}
						});
					}
				}
				catch (final Throwable e)
				{
					nextPromise.setException(e);
				}
			}
		};

		synchronized (this)
		{
			if (completedResult == null)
			{
				if (listeners == null)
				{
					listeners = new ArrayList<>(1);
				}

				listeners.add(r);
				return nextPromise;
			}
		}

		runOnDispatcher(r);
		return nextPromise;
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#then(com.melvarix.common.util.Func1)
	 */
	@Override
	public <T2> Promise<T2> then(final Func1<AsyncResult<T>, T2> callback)
	{
		final SettablePromise<T2> nextPromise = new SettablePromise<>();

		final Runnable r = new Runnable()
		{
			@SuppressWarnings("PMD.AvoidCatchingGenericException")
			@Override
			public void run()
			{
				try
				{
					// The callback's return value becomes the follower's result, so it may map a
					// failure to a value; a throw fails the follower.
					nextPromise.set(callback.call(completedResult));
				}
				catch(final Throwable e)
				{
					nextPromise.setException(e);
				}
			}
		};

		// Registers through runOnCompletion, which keeps the same queue-or-run rule as the other
		// chaining methods.
		runOnCompletion(r);
		return nextPromise;
	}

	/* (non-Javadoc)
	 * @see com.melvarix.common.promises.Promise#thenOnSuccess(com.melvarix.common.util.Func1)
	 */
	@Override
	public <T2> Promise<T2> thenOnSuccess(final Func1<T, T2> callback)
	{
		final SettablePromise<T2> nextPromise = create();

		final Runnable r = new Runnable()
		{
			@SuppressWarnings("PMD.AvoidCatchingGenericException")
			@Override
			public void run()
			{
				try
				{
					if (completedResult.getThrowable() != null)
					{
						// Failure passes through unchanged; for a success of 3 and a callback
						// doubling it, the follower completes with 6.
						nextPromise.setException(completedResult.getThrowable());
					}
					else
					{
						nextPromise.set(callback.call(completedResult.getResult()));
					}
				}
				catch(final Throwable e)
				{
					nextPromise.setException(e);
				}
			}
		};

		synchronized (this)
		{
			if (completedResult == null)
			{
				if (listeners == null)
				{
					listeners = new ArrayList<>(1);
				}

				listeners.add(r);
				return nextPromise;
			}
		}

		runOnDispatcher(r);
		return nextPromise;
	}

	/**
	 * Run on completion.
	 *
	 * @param r the r
	 */
	private void runOnCompletion(final Runnable r)
	{
		synchronized (this)
		{
			// Queue while incomplete; trySetAsyncResult runs the list on completion.
			if (completedResult == null)
			{
				if (listeners == null)
				{
					listeners = new ArrayList<>(1);
				}

				listeners.add(r);
				return;
			}
		}

		runOnDispatcher(r);
	}

	/**
	 * Run on dispatcher.
	 *
	 * @param r the r
	 */
	private void runOnDispatcher(final Runnable r)
	{
		// Reads this promise's own dispatcher, so callbacks on a relay from thenOnDispatcher run
		// there while those on the source follow the source's settings.
		final Dispatcher dispatcher = this.completionDispatcher;

		if (dispatcher != null)
		{
			if (postOnDispatcher)
			{
				dispatcher.post(r);
			}
			else
			{
				dispatcher.dispatch(r);
			}
		}
		else
		{
			// With no dispatcher the runnable runs on the calling thread, either the completing or
			// the registering one.
			r.run();
		}
	}
}
