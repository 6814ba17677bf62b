/*
 * Holds the base survey address and the query-parameter prefixes that Dashboard joins with stored
 * preference values to build the page URL.
 */
package app.prefs;

public class ServerUrls {

    public static String baseUrl = "https://service.example:8443/portal/Survey?";
    public static String languageParam = "language=";
    public static String organizationParam = "organization=";
    public static String timeStampParam = "time_stamp=";
    public static String deviceTokenParam = "device_token=";
}
