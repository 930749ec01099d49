/*
 * Runs the database update for DatabaseHelper.databaseName when the application process starts,
 * before super.onCreate(); onLowMemory only defers to the framework.
 */
package mag.com.control.headsetanswer;

import android.app.Application;

import mag.com.control.headsetanswer.database.DatabaseHelper;
import mag.com.control.headsetanswer.database.DatabaseUpdater;

public class App extends Application {
    @Override
    public void onCreate() {
        DatabaseUpdater.update(getApplicationContext(), DatabaseHelper.databaseName);
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
