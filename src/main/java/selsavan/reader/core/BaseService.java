/*
 * A Service base whose onBind returns null, so it can be started but not bound.
 */
package selsavan.reader.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
