package fsm1969;

import android.app.Application;
import android.content.Context;

/**
 * The application; its context serves code that has none of its own.
 */
public class App extends Application {
    public static Context AppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext = this;
    }
}
