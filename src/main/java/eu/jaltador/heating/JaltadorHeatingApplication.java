package eu.jaltador.heating;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.util.FontManager;

public class JaltadorHeatingApplication extends Application {

    private AppStarter starter;

    public static Bus defaultBus = new Bus(ThreadEnforcer.MAIN);
    private boolean started;

    private Object currentItem;

    public Object getCurrentItem() {
        return currentItem;
    }

    /**
     * Clears the current item object if it is of the specified type.
     */
    public void clearCurrentItem(Class clazz) {
        // Matching is on the exact canonical class name, so an instance of a subclass of clazz is
        // left in place. Nothing happens when no item is held.
        if (getCurrentItem() != null) {
            String targetName = clazz.getCanonicalName();
            String currentName = getCurrentItem().getClass().getCanonicalName();
            if (TextUtils.equals(targetName, currentName)) {
                setCurrentItem(null);
            }
        }
    }

    /**
     * Sets the current active object.
     * Note that only one object can be used at the same time.
     */
    public void setCurrentItem(Object currentItem) {
        // Only one item is held at a time; setting a new one replaces the previous one, and
        // passing null clears it.
        this.currentItem = currentItem;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // set the logging level
        Logger.setLevel(Log.VERBOSE);

        // build and start the app
        starter = new AppStarter(this);
        starter.start();

        // async pre-load fonts
        final Logger logger = Logger.getLogger(JaltadorHeatingApplication.this
                .getClass().getSimpleName());
        // Fonts load on a background thread so onCreate does not wait for them. Adapters call
        // FontManager.getInstance themselves and do not wait for this thread.
        Thread fontLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.debug("sampleappv2 font preload started");
                FontManager.getInstance(JaltadorHeatingApplication.this);
                logger.debug("sampleappv2 font preload done");
            }
        });
        fontLoader.start();

        // done!
        logger.debug("sampleapp-heating-android app started");
    }
}
