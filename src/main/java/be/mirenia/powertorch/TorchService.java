/*
 * Drives the camera flash as a steady torch or a strobe. The static start, stop and query calls
 * act on the single running service instance and do nothing while it is not running. startTorch
 * and stopTorch set torchOn and mode first and only then switch the flash, because the registered
 * torch callback reads both on every flash change: in TORCH mode it mirrors the flash state and
 * broadcasts STARTED or STOPPED, and in STROBE mode it flips the flash back each time to keep it
 * blinking.
 */
package be.mirenia.powertorch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;

public class TorchService extends Service {

    // Hold the instance of this service, so that we can check if this service is running or not
    private static TorchService instance = null;

    CameraManager cameraManager = null;
    /**
     * True from a start request until a stop, a failed start or loss of the flash; in TORCH mode
     * the callback also syncs it to the real flash state.
     */
    private boolean torchOn = false;
    /**
     * Reset to TORCH on every stop or failed start, so the callback treats the next off event as a
     * plain stop.
     */
    private int mode = TorchMode.TORCH;

    /**
     * torch modes
     */
    public static final class TorchMode {
        public final static int TORCH = 1;
        public final static int STROBE = 2;
        public final static int SOS = 3;
        public final static int BLINK = 4;
        public final static int PULSE = 5;
        private final static int[] modes = {TORCH, STROBE, SOS, BLINK, PULSE};
    }

    /**
     * actions of the broadcasts sent when the torch has started or stopped
     */
    static final class TorchBroadcast {
        final static String STARTED = "be.mirenia.powertorch.TORCH_STARTED";
        final static String STOPPED = "be.mirenia.powertorch.TORCH_STOPPED";
    }

    /**
     * Function to stop the torch from anywhere inside the app when the service is running
     */
    static void stopTorch() {
        // Mode is reset to TORCH before the flash is switched off, so the callback's off event
        // takes the TORCH branch, ending any strobe loop and broadcasting STOPPED.
        if (instance != null) {
            try {
                instance.torchOn = false;
                instance.mode = TorchMode.TORCH;
                instance.cameraManager.setTorchMode(instance.getCameraId(), false);
            } catch (CameraAccessException | IllegalArgumentException ex) {
                // IllegalArgumentException: no camera has a flash, so the id is ""
                ex.printStackTrace();
            }
        }
    }

    static void startTorch(int initialMode) {
        if (instance != null) {
            // A flash that is already on, steady or strobing, is switched off first before the new
            // mode takes over.
            if (instance.torchOn) {
                try {
                    instance.cameraManager.setTorchMode(instance.getCameraId(), false);
                } catch (CameraAccessException ex) {
                    ex.printStackTrace();
                }
            }
            // State is set before the flash is switched on, because the callback triggered by that
            // change reads torchOn and mode.
            instance.torchOn = true;
            instance.mode = initialMode;
            try {
                instance.cameraManager.setTorchMode(instance.getCameraId(), true);
            } catch (Exception ex) {
                // unable to start the torch: the state goes back to off and nothing is broadcast
                ex.printStackTrace();
                instance.torchOn = false;
                instance.mode = TorchMode.TORCH;
                return;
            }
            // A TORCH start needs no broadcast here because the callback sends STARTED when the
            // flash turns on; the strobe branch of the callback never broadcasts, so this is its
            // only start signal.
            if (instance.mode != TorchMode.TORCH) {
                instance.sendBroadcast(new Intent(TorchBroadcast.STARTED));
            }
        }
    }

    static void toggleTorch() {
        if (instance.torchOn) {
            stopTorch();
        } else {
            startTorch(TorchMode.TORCH);
        }
    }

    /**
     * True only when the torch is on in exactly the given mode; false while the service is not
     * running.
     */
    static boolean isInMode(int modeId) {
        if (instance == null) return false;
        return instance.torchOn && instance.mode == modeId;
    }

    static boolean isTorchOn() {
        if (instance == null) return false;
        return instance.torchOn;
    }

    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            if (mode == TorchMode.TORCH) {
                torchOn = enabled;
                sendBroadcast(new Intent(enabled ? TorchBroadcast.STARTED : TorchBroadcast.STOPPED));
            } else if (mode == TorchMode.STROBE && torchOn) {
                // Each flash change requests the opposite one and then sleeps on the thread
                // delivering these callbacks, which delays handling of the next event: 90 ms after
                // requesting off and 10 ms after requesting on, so a cycle takes roughly 100 ms
                // with the flash lit for about 10 ms of it. The loop ends once torchOn is false or
                // mode leaves STROBE.
                try {
                    if (enabled) {
                        cameraManager.setTorchMode(getCameraId(), false);
                        Thread.sleep(90);
                    } else {
                        cameraManager.setTorchMode(getCameraId(), true);
                        Thread.sleep(10);
                    }
                } catch (CameraAccessException | InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            // The flash became unavailable to this app, so the torch is marked off and STOPPED is
            // sent whatever the mode.
            torchOn = false;
            sendBroadcast(new Intent(TorchBroadcast.STOPPED));
        }
    };

    /**
     * Looks up the first camera whose characteristics report a flash; every torch call repeats
     * this lookup.
     */
    private String getCameraId() throws CameraAccessException {
        for (String camId : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(camId);
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                return camId;
            }
        }
        // no camera with a flash was found
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        cameraManager = getSystemService(CameraManager.class);
        // A null handler delivers the callbacks on the current thread's looper, the one onCreate
        // runs on.
        cameraManager.registerTorchCallback(torchCallback, null);
    }

    @Override
    public void onDestroy() {
        cameraManager.unregisterTorchCallback(torchCallback);
        super.onDestroy();
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * A static (no outside instance required) broadcast to start the torch in some mode
     */
    public static class StartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these two actions start the torch; any other action is ignored.
            switch (intent.getAction()) {
                case "be.mirenia.powertorch.ACTION_START_TORCH":
                    startTorch(TorchMode.TORCH);
                    break;
                case "be.mirenia.powertorch.ACTION_START_STROBE":
                    startTorch(TorchMode.STROBE);
                    break;
            }
        }
    }

    /**
     * A static (no outside instance required) broadcast to stop the torch
     */
    public static class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopTorch();
        }
    }
}
