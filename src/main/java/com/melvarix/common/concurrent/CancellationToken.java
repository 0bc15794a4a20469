/*
 * Signals cancellation through a settable promise. requestCancel completes the promise,
 * isCancelled reads its completion, and onCancel runs callbacks when it succeeds.
 */
package com.melvarix.common.concurrent;

import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.promises.SettablePromise;
import com.melvarix.common.util.Action1;

public class CancellationToken
{
    private final SettablePromise<None> cancelPromise;

    public CancellationToken()
    {
        cancelPromise = SettablePromise.create();
    }

    public void requestCancel()
    {
        cancelPromise.trySet(None.INSTANCE);
    }

    public boolean isCancelled()
    {
        return cancelPromise.isCompleted();
    }

    public void onCancel(final Runnable runnable)
    {
        cancelPromise.thenOnSuccess(new Action1<None>()
        {
            @Override
            public void call(None none)
            {
                runnable.run();
            }
        });
    }

    /**
     * Package-private so that Timer can chain on completion of the promise itself rather than only
     * on success.
     */
    Promise<None> getCancelPromise()
    {
        return cancelPromise;
    }
}
