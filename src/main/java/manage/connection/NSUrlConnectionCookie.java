package manage.connection;

/**
 * Cookie holder of NSURLConnection; cookies actually live in the WebView CookieManager.
 */
public class NSUrlConnectionCookie {
}
