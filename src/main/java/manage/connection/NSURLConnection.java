/*
 * Runs one HTTP request per instance on an AsyncTask background thread and reports the outcome to
 * an NSURLConnectionReceiver. startDownload sets up the method, the Android CookieManager cookies,
 * timeouts and the static shared header map, and writes the query as the body for every type
 * except GET. It then drains the error stream into onFailure, or reads the whole body into
 * onSuccess and saves any Set-Cookie values back into CookieManager. Exceptions and 301/302
 * replies lead to recursive calls that share one per-instance retry counter. onFinish is only
 * reached when the run ends without error while started is still true.
 */
package manage.connection;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import manage.Utility;

import org.apache.commons.io.IOUtils;

public class NSURLConnection{
    /**
     * POST_MULTIPART goes out as a plain POST, and its body is written the same way as for POST.
     */
    public enum RequestType{
        GET, POST, PUT, DELETE, POST_MULTIPART
    }

    /**
     * Set by start() and cleared by stop() and by the retry path; startDownload checks it at the
     * end before calling onFinish.
     */
    public boolean started = false;
    /**
     * Taken just before the connection is opened; totalTime is measured from it once startDownload
     * ends.
     */
    public long startTime;
    public long totalTime;

    static final String COOKIES_HEADER = "Set-Cookie";
    static CookieStore rawCookieStore;

    public static NSUrlConnectionCookie static_cookie = new NSUrlConnectionCookie();

    public NSUrlConnectionCookie cookie;

    private NSURLConnectionReceiver delegate;
    private RequestType requestType;
    private String query;

    /**
     * Counts every startDownload call on this instance, including retries and redirect follow-ups,
     * and is never reset: with MAX_RETRY 10, the 11th call returns at once and fires no callback.
     */
    int retry = 0;
    static int MAX_RETRY = 10;

    private String connection_url;
    private Thread connection;

    /**
     * With start false nothing is sent until start() is called.
     */
    public NSURLConnection(String url, NSURLConnectionReceiver receiver, RequestType _requestType, String _query, boolean start){
        this.delegate = receiver;
        this.requestType = _requestType;
        this.connection_url = url;
        this.query = _query;
        Utility.Log("URL -> "+url);
        if(start){
            this.start();
        }
    }

    // Header manager
    public static HashMap<String,String> headers = new HashMap<>();


    /**
     * The flag guards against a second launch, but after stop() clears it another call starts a
     * new task that keeps the old retry count.
     */
    public void start(){
        if(!started){
            started = true;
            new Connection().execute();
        }
    }

    /**
     * Does not interrupt a running task; clearing the flag only stops onFinish from being called
     * when startDownload ends.
     */
    public void stop(){
        if(started){
            started = false;
        }
    }

    /**
     * Turns off automatic redirects and recurses on each 301/302 Location, returning the first URL
     * that answers with another status; an IOException from getInputStream propagates to the
     * caller.
     */
    public static String getFinalURL(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL( url ).openConnection();
        con.setInstanceFollowRedirects( false );
        con.connect();
        con.getInputStream();
        if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            String redirectUrl = con.getHeaderField("Location");
            return getFinalURL(redirectUrl);
        }
        return url;
    }

    /**
     * Runs on the AsyncTask thread, so every delegate callback fires off the UI thread.
     */
    public void startDownload(){
        retry++;
        if(retry > MAX_RETRY){
            return;
        }

        boolean connected = false;
        boolean error = false;
        HttpURLConnection conn = null;

        try {

            Utility.Log("CONNECTION URL -> " + connection_url);
            URL url = new URL(connection_url);
            startTime = System.currentTimeMillis();

            // A static, process-wide setting that affects every HttpURLConnection opened
            // afterwards.
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection) url.openConnection();
            connected = true;

            // Defino el tipo de request por el afluente..
            if (requestType == RequestType.GET) {
                conn.setRequestMethod("GET");
            } else if (requestType == RequestType.POST) {
                conn.setRequestMethod("POST");
            } else if (requestType == RequestType.PUT) {
                conn.setRequestMethod("PUT");
            } else if (requestType == RequestType.DELETE) {
                conn.setRequestMethod("DELETE");
            } else if (requestType == RequestType.POST_MULTIPART) {
                conn.setRequestMethod("POST");
            }

            CookieManager cookieManager = CookieManager.getInstance();
            // Uses the cookies the WebView cookie store holds for this URL, so browser and HTTP
            // sessions share state.
            String tmp_cookies = cookieManager.getCookie(conn.getURL().toString());
            if(tmp_cookies!=null) {
                conn.setRequestProperty("Cookie", tmp_cookies);
            }

            // Both limits are 60 seconds.
            conn.setReadTimeout(60000); /* milliseconds */
            conn.setConnectTimeout(60000); /* milliseconds */
            conn.setUseCaches(false);

            // Habilito la lectura del request
            conn.setDoInput(true);
            // Deshabilito la escritura del request.
            conn.setDoOutput(false);
            // NO habilito el cache
            conn.setRequestProperty("Cache-Control", "no-cache");

            HttpURLConnection.setFollowRedirects(true);

            // If headers are not null put them in request
            if (headers != null) {
                // The map is static, so headers set once are sent by every instance until removed.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Check is query is JSON to add content type
            if (query != null && isJSONValid(query)) {
                conn.setRequestProperty("Content-Type", "application/json");
            }

            // For GET the query is never sent, because this method does not append it to the URL.
            if (requestType != RequestType.GET) {
                // Send an empty body if query is null
                if (query == null) {
                    // A null query becomes an empty body, so POST, PUT and DELETE still open and
                    // write the output stream.
                    query = "";
                }

                // Habilito la escritura del request.
                conn.setDoOutput(true);

                OutputStream os = null;
                try {
                    os = conn.getOutputStream();
                    os.write(query.getBytes(Charset.forName("UTF-8")));
                } finally {
                    if(os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {}
                    }
                }
            }

            // A 5 KB chunk buffer for draining the error stream.
            int length_response = 5 * 1024;

            // Reading the status sends the request, so the error stream below is there whatever
            // the HttpURLConnection implementation.
            conn.getResponseCode();

            try {
                // Non-null only when the server answered with an error status; its body is passed
                // to onFailure and the method returns. With a null delegate it falls through to
                // the normal read.
                InputStream eis = conn.getErrorStream();
                byte[] buff = new byte[length_response];
                if (eis != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int count;
                    while ((count = eis.read(buff)) > 0) {
                        bos.write(buff, 0, count);
                    }

                    eis.close();
                    bos.close();
                    if (this.delegate != null) {
                        // toString decodes the bytes with the platform default charset.
                        this.delegate.onFailure(conn.getResponseCode(), bos.toString());
                        if (conn != null && connected) {
                            conn.disconnect();
                            connected = false;
                        }
                        return;
                    }
                }

                // Start listening...
                if(this.delegate != null) {
                    this.delegate.onStart();
                }

            } catch (Exception ex) {
                // Any exception here triggers a retry after 300 ms. Clearing started means a
                // retried run never calls onFinish, even when it succeeds.
                Utility.Log("EX " + ex);
                // Retry after a short pause
                started = false;
                try {
                    Thread.sleep(300);
                    Utility.Log("Dwn Retry???");
                    startDownload();
                    return;
                } catch (InterruptedException e) {
                    Utility.Log("On failure unkown");
                    // Reached only if the pause is interrupted; -2 marks this case for the
                    // receiver.
                    delegate.onFailure(-2, "unkown");
                    return;
                }
            }

            InputStream is;
            conn.getContentLength();

            try {
                is = conn.getInputStream();
                // Detector de redirección
                if(conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // Handles a 301/302 that reaches here unfollowed by pointing connection_url at
                    // Location and recursing; the hop uses up one retry.
                    String redirectUrl = conn.getHeaderField("Location");
                    // Guardo la url de redirección.
                    connection_url = redirectUrl;
                    conn.disconnect();
                    startDownload();
                    return;
                }

            }catch(Exception e){
                // Every failure to open the body is reported as 404, whatever the real status.
                // Nulling the delegate stops any further callbacks from this run.
                delegate.onFailure(HttpURLConnection.HTTP_NOT_FOUND, e.toString());
                Utility.Log("Predisconnect...");

                if (conn != null && connected) {
                    conn.disconnect();
                    connected = false;
                }

                this.delegate = null;
                return;
            }

            if(this.delegate != null) {
                // The whole body is read into memory before the cookies below are saved.
                this.delegate.onSuccess(IOUtils.toByteArray(is));
            }

            // Guardo la url base para guardar las cookies
            String n_url = null;
            try {
                // Cookies are stored under the connection's final URL; if the URI conversion
                // fails, n_url stays null.
                n_url = conn.getURL().toURI().toString();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            Map<String, List<String>> headerFields = conn.getHeaderFields();

            if (headerFields.containsKey(COOKIES_HEADER)) {
                Collection cookies = headerFields.get(COOKIES_HEADER);
                // Each Set-Cookie value is stored separately under the same URL.
                for (Iterator iterator = cookies.iterator(); iterator.hasNext(); ) {
                    String tmp_cookie = (String) iterator.next();
                    Utility.Log("SAVING COOKIES "+n_url);
                    CookieManager.getInstance().setCookie(n_url, tmp_cookie);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

            // Stays -1 when no status can be read, for example when the connect itself failed.
            int code = -1;

            if(conn != null) {
                try {
                    code = conn.getResponseCode();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            // Marks the run as failed so the onFinish check below is skipped.
            error = true;
            if(this.delegate != null) {
                Utility.Log("Failure??? "+connection_url);
                this.delegate.onFailure(code, e.toString());
            }
        }catch(NullPointerException e){

        }finally{
            // Runs on every exit, including the early returns in the inner blocks.
            if (conn != null && connected)
                conn.disconnect();
        }

        totalTime = System.currentTimeMillis() - startTime;

        // For example, a 200 reply with a delegate set and no stop() ends here with onSuccess and
        // then onFinish.
        if(this.delegate != null && started && !error) {
            this.delegate.onFinish();
        }
    }

    /**
     * Parses with Jackson's tree reader; any parse exception means not JSON.
     */
    private boolean isJSONValid(String jsonInString) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(jsonInString);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Raw AsyncTask whose only job is to call startDownload on its background thread.
     */
    private class Connection extends AsyncTask {
        @Override
        protected Void doInBackground(Object... objects) {
            startDownload();
            return null;
        }
    }

}
