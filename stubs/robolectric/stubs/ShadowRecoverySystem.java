/*
 * Stand-in for recovery, a device part behind android.os.RecoverySystem, as a Robolectric shadow
 * (listed in robolectric.properties). It is no part of the app.
 */
package stubs;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * installPackage asks for the reboot into recovery as the device does, with the recovery-update
 * reason, instead of writing the device's recovery command files.
 */
@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

    @Implementation
    protected static void installPackage(Context context, File packageFile) {
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        powerManager.reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
    }
}
