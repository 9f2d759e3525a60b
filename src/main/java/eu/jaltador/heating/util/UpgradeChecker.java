/*
 * Opens and at once closes the shared DatabaseManager on a worker thread, so any work that opening
 * the database does stays off the main thread. It then notifies a listener on the main thread.
 * checkForUpgrade stores the listener and starts this run.
 */
package eu.jaltador.heating.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.database.DatabaseManager;

public class UpgradeChecker {
    private UpgradeListener upgradeListener;
    /**
     * The logger is created per instance, with the checker itself passed as its argument.
     */
    private Logger logger = Logger.getLogger(this);

    public void checkForUpgrade(Context context, UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
        runDbUpgrade(context);
    }

    public void setUpgradeListener(UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }

    private void runDbUpgrade(final Context context) {
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("startCheckForUpgrade: Triggering DB upgrade ..");
                        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
                        databaseManager.openDatabase();
                        databaseManager.closeDatabase();

                        logger.debug("startCheckForUpgrade: Done");
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The field is read only at delivery, so a listener set or
                                        // cleared through setUpgradeListener before then decides
                                        // who gets onDone.
                                        if (upgradeListener != null) {
                                            upgradeListener.onDone();
                                        }
                                    }
                                }
                        );

                    }
                }
        ).start();
    }

    public interface UpgradeListener {
        void onDone();
    }
}
