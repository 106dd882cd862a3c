package app.bralenia.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

// The app's VPN service, bound by VPNConnector. It holds the connection state; the tunnel engine itself
// (OpenConnect) is not part of this project.
public class OpenVpnService extends VpnService {
    /**
     * Hands back the service object itself, so binding gives direct access only to clients in the
     * same process.
     */
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * stopVPN() puts this back to 0.
     */
    private int connectionState = 0;

    public int getConnectionState() {
        return connectionState;
    }

    public void stopVPN() {
        connectionState = 0;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
