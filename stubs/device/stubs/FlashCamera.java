// Stand-in for the phone's camera, a device: a Robolectric shadow of CameraManager with one camera
// whose characteristics report a flash, unless removeFlash took it away. As a device does, it
// delivers each torch callback later, posted on the callback's handler, not inside setTorchMode.
package stubs;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@Implements(CameraManager.class)
public class FlashCamera {

    public static final String CAMERA_ID = "0";

    private final Map<CameraManager.TorchCallback, Handler> torchCallbacks = new LinkedHashMap<>();
    private boolean torchOn;
    private boolean flash = true;

    /** Makes this a device whose camera has no flash. */
    public void removeFlash() {
        flash = false;
    }

    /** Whether the flash is lit now. */
    public boolean isTorchOn() {
        return torchOn;
    }

    @Implementation
    protected String[] getCameraIdList() {
        return new String[] {CAMERA_ID};
    }

    @Implementation
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // An unknown id gets characteristics without a flash here, where the real CameraManager
        // throws IllegalArgumentException.
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash && CAMERA_ID.equals(cameraId));
        return characteristics;
    }

    @Implementation
    protected void setTorchMode(String cameraId, boolean enabled) {
        if (!CAMERA_ID.equals(cameraId)) {
            throw new IllegalArgumentException("no camera with a flash has the id '" + cameraId + "'");
        }
        // Lights even after removeFlash, where CameraManager throws IllegalArgumentException for a
        // camera without a flash unit.
        torchOn = enabled;
        torchCallbacks.forEach((callback, handler) -> handler.post(() -> {
            // a callback unregistered in the meantime hears nothing more
            if (torchCallbacks.get(callback) == handler) {
                callback.onTorchModeChanged(cameraId, enabled);
            }
        }));
    }

    @Implementation
    protected void registerTorchCallback(CameraManager.TorchCallback callback, Handler handler) {
        // Registering calls nothing back, unlike CameraManager, which reports each flash camera's
        // torch status at once.
        torchCallbacks.put(callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }

    @Implementation
    protected void unregisterTorchCallback(CameraManager.TorchCallback callback) {
        torchCallbacks.remove(callback);
    }
}
