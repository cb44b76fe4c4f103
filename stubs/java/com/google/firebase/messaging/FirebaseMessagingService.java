// Stand-in for Firebase's FirebaseMessagingService, the service that receives push messages. No
// messages arrive here; it is a service that nothing binds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
