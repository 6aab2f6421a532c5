// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no registry here serves:
// only the members this app calls. Real HTTP through OkHttp; answers reach the listeners on the main looper.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
