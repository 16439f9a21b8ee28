package manage;

/**
 * A java.net cookie manager; the app only creates one.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
}
