/*
 * Helpers that combine promises: one starts work on a dispatcher, the other waits for a whole
 * collection, and an empty collection gets the shared completed promise.
 */
package com.melvarix.common.promises;

import com.melvarix.common.dispatcher.Dispatcher;
import com.melvarix.common.util.Action1;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("FinalClass")
public final class PromiseUtils
{
	private PromiseUtils()
	{
	}

	public static Promise<None> startOnDispatcher(final Dispatcher dispatcher)
	{
		return SettablePromise.COMPLETED_NONE.thenOnDispatcher(dispatcher);
	}

	public static Promise<None> fromAll(final Collection<Promise> promises)
	{
		if (promises.size() == 0)
		{
			return SettablePromise.COMPLETED_NONE;
		}

		final SettablePromise<None> allCompletedPromise = SettablePromise.create();
		// Counts successes only; with three promises the third success takes it from 1 to 0 and
		// completes the result.
		final AtomicInteger         promisesRemaining   = new AtomicInteger(promises.size());

		for (final Promise promise : promises)
		{
			promise.then(new Action1<AsyncResult>()
			{
				@Override
				public void call(final AsyncResult result)
				{
					if (result.getThrowable() != null)
					{
						// A failure completes the result at once, and later outcomes are ignored
						// because the try methods refuse a second completion.
						allCompletedPromise.trySetException(result.getThrowable());
					}
					else if (promisesRemaining.decrementAndGet() == 0)
					{
						allCompletedPromise.trySet(None.INSTANCE);
					}
				}
			});
		}

		return allCompletedPromise;
	}
}
