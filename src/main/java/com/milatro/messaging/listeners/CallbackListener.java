/*
 * Receives one typed result on success. onError does nothing unless a subclass overrides it.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

public abstract class CallbackListener<T> {

    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
