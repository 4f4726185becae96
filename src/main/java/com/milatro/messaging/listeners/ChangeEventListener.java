/*
 * A single callback that receives each MilatroChange to a stored conversation or message.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

public interface ChangeEventListener {

    void onChangeEvent(MilatroChange change);
}
