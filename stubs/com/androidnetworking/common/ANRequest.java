// Stand-in for Fast Android Networking's request and its builders (see stubs/com/androidnetworking/AndroidNetworking.java).
// A JSON object body is sent as JSON; otherwise the body parameters go as a form. A non-2xx answer goes to onError
// with its body and status code, a failed connection with errorCode 0.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    public void getAsString(final StringRequestListener listener) {
        execute(new Answer() {
            public void onSuccess(String body) {
                listener.onResponse(body);
            }

            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Answer() {
            public void onSuccess(String body) {
                JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    listener.onError(new ANError("parseError", 0, body, e));
                    return;
                }
                listener.onResponse(json);
            }

            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    private interface Answer {
        void onSuccess(String body);

        void onError(ANError error);
    }

    private void execute(final Answer answer) {
        final Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(() -> answer.onError(new ANError("connectionError", 0, null, e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body() != null ? response.body().string() : "";
                response.close();
                main.post(() -> {
                    if (code >= 200 && code < 300) {
                        answer.onSuccess(body);
                    } else {
                        answer.onError(new ANError("responseFromServerError", code, body, null));
                    }
                });
            }
        });
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        final String url;
        final Map<String, String> headers = new LinkedHashMap<>();

        Builder(String url) {
            this.url = url;
        }

        /**
         * The tag is dropped in this stub, so requests cannot be cancelled by tag, unlike the
         * library, which keeps the tag for AndroidNetworking.cancel.
         */
        public T setTag(Object tag) {
            return (T) this;
        }

        /**
         * Priority is ignored here; the library uses it to order requests waiting in its queue.
         */
        public T setPriority(Priority priority) {
            return (T) this;
        }

        public T addHeaders(String name, String value) {
            headers.put(name, value);
            return (T) this;
        }

        abstract RequestBody body();

        public ANRequest build() {
            Request.Builder builder = new Request.Builder().url(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
            RequestBody body = body();
            return new ANRequest(body == null ? builder.get().build() : builder.post(body).build());
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url);
        }

        RequestBody body() {
            return null;
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private JSONObject jsonBody;
        private MediaType contentType;

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addBodyParameter(String name, String value) {
            bodyParameters.put(name, value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject json) {
            jsonBody = json;
            return this;
        }

        // Like the library, the content type applies to a JSON body, not to form parameters
        public PostRequestBuilder setContentType(String type) {
            contentType = MediaType.parse(type);
            return this;
        }

        RequestBody body() {
            if (jsonBody != null) {
                return RequestBody.create(contentType != null ? contentType : JSON, jsonBody.toString());
            }
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
                form.add(parameter.getKey(), parameter.getValue() == null ? "" : parameter.getValue());
            }
            return form.build();
        }
    }
}
