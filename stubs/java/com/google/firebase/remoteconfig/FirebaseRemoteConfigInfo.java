// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config; not served here), written from the callers.
package com.google.firebase.remoteconfig;

/**
 * State of the remote config instance.
 */
public interface FirebaseRemoteConfigInfo {

    /**
     * Time of the last fetch in epoch milliseconds, 0 if there was none yet.
     */
    long getFetchTimeMillis();
}
