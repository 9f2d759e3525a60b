package eu.jaltador.heating;

/**
 * Global settings are kept in mutable static fields, so any code can reassign them while the app
 * runs.
 */
public class AppConfig {

    /**
     * The Google Cloud Messaging sender ID.
     */
    public static String gcmSenderId = "YOUR_GCM_SENDER_ID";

    /**
     * The push notification provider.
     */
    public static String pushProvider = "gcm";

    /**
     * The email to use for the demo user.
     */
    public static String demoEmail = "demo@sampleapp.example";

    /**
     * The password to use for the demo user.
     */
    public static String demoPassword = "YOUR_DEMO_PASSWORD";

    /**
     * The device key to use for demo mode.
     */
    public static String deviceKey = "YOUR_DEVICE_KEY";

    /**
     * The base URL of the cloud API that every request is sent to.
     */
    public static String apiBaseUrl = "https://api.service.example";

    /**
     * Skips the push token registration.
     */
    public static boolean SKIP_GCM_REGISTRATION = false;

    public static boolean verboseLogging = false;
    public static boolean debugBuild = false;
}
