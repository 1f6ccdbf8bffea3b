/*
 * Global mutable settings filled by SdkInitializer; the report interval defaults to 60000 ms.
 */
package app.monitor;

public final class ApiConfig {

    public static String baseUrl;
    public static String apiKey;
    public static long reportIntervalMs = 60000;

    static {
        baseUrl = "";
        apiKey = "";
    }
}
