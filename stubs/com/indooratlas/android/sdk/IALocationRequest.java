// Stand-in for the IndoorAtlas SDK's IALocationRequest: the priority of location updates.
package com.indooratlas.android.sdk;

/**
 * How location updates are wanted.
 */
public final class IALocationRequest {
    private int priority;

    private IALocationRequest() {
    }

    /**
     * @return a new request
     */
    public static IALocationRequest create() {
        return new IALocationRequest();
    }

    /**
     * @param priority the priority of the updates
     * @return this request
     */
    public IALocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
