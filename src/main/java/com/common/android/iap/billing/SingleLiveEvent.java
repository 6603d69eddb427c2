package com.common.android.iap.billing;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData for events: each value set reaches the observer once, and an observer that comes later does not get
 * the last event again.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T>
{
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observeForever(@NonNull Observer<? super T> observer)
    {
        super.observeForever(t -> {
            if (pending.compareAndSet(true, false))
            {
                observer.onChanged(t);
            }
        });
    }

    @MainThread
    @Override
    public void setValue(T t)
    {
        pending.set(true);
        super.setValue(t);
    }
}
