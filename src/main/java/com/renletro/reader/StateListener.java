package com.renletro.reader;

/**
 * Receives the reader's and the server connection's states.
 */
public interface StateListener {
    void stateChanged(int state);
}
