package device;

import android.content.pm.SigningInfo;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's part that Robolectric lacks: reading an APK's v2/v3 signers with
 * Android's own verifier, as getPackageArchiveInfo(GET_SIGNING_CERTIFICATES) does on a device.
 */
public final class DeviceShadows {
    private DeviceShadows() {
    }

    /** Makes the verifier read the APK file instead of memory-mapping it. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class IncrementalManagerShadow {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            // Always true in this stub; on Android it is true only for descriptors on an
            // incremental file system.
            return true;
        }
    }

    /** Lets the real SigningInfo keep the parsed signers; Robolectric's own shadow drops them. */
    @Implements(value = SigningInfo.class, minSdk = 28)
    public static class SigningInfoShadow {
    }
}
