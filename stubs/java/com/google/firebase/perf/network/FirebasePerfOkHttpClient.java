// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf; not served here), written from the callers.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Hands calls on to OkHttp; nothing is measured.
 */
public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
