/*
 * Tells the owner when the recording service's work begins and ends; ReplayKit releases its
 * binding on the end.
 */
package com.priterex.replaykit.interfaces;

public interface IServiceTaskStatusListener {
    void onServiceTaskStarted();

    void onServiceTaskEnded();
}
