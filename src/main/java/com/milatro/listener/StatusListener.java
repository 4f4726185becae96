/*
 * Reports the outcome of one request. onError does nothing unless a subclass overrides it.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

public abstract class StatusListener {

    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }
}
