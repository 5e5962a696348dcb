/*
 * Stand-in for Firebase Performance's FirebasePerfOkHttpClient, which no registry here serves.
 * The real class times the call before queueing it; this one only queues it with OkHttp.
 */
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
