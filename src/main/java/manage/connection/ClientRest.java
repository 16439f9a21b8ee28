/*
 * Sends one HTTP request through NSURLConnection, with the string map turned into a JSON body, and
 * hands the answer text to a callback. The callback runs through a Handler on the shared
 * instance's looper. setLooper replaces that looper for later requests, and the main looper is
 * used until then.
 */
package manage.connection;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * REST calls through NSURLConnection with a JSON body; the answer text is delivered on the looper
 * set with setLooper (the main looper by default).
 */
public class ClientRest {
    private static final ClientRest instance = new ClientRest();
    private Looper looper = Looper.getMainLooper();

    public interface InterfaceFunctionHttp {
        void ready(String result, Integer code, String error);
    }

    public static ClientRest getInstance() {
        return instance;
    }

    public void setLooper(Looper l) {
        looper = l;
    }

    /**
     * Success gives (body, 200, null); failure gives (error body, code, error body).
     */
    public static void request(String url, HashMap<String, String> params, NSURLConnection.RequestType type, InterfaceFunctionHttp cb) {
        // The Handler is built when the request starts, so a setLooper call made afterwards does
        // not move this request's callback.
        Handler handler = new Handler(instance.looper);
        // A null params map passes a null body, while an empty map still sends the JSON text {}.
        new NSURLConnection(url, new NSURLConnectionReceiver() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(byte[] data) {
                String body = new String(data, StandardCharsets.UTF_8);
                handler.post(() -> cb.ready(body, 200, null));
            }

            @Override
            public void onFailure(int code, String body) {
                handler.post(() -> cb.ready(body, code, body));
            }

            @Override
            public void onFinish() {
            }
        }, type, params == null ? null : toJson(params), true);
    }

    private static String toJson(HashMap<String, String> params) {
        try {
            return new ObjectMapper().writeValueAsString(params);
        } catch (JsonProcessingException e) {
            // The exception is rethrown unchecked, and since toJson runs while the constructor's
            // arguments are built, no connection is made.
            throw new IllegalStateException(e);
        }
    }
}
