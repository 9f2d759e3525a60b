package eu.jaltador.heating;

import android.content.Context;

/**
 * Created and started once from the application's onCreate.
 */
public class AppStarter {

    /**
     * Creates a new instance.
     *
     * @param context The application context
     */
    public AppStarter(Context context) {

    }

    public void start() {

    }
}
