/*
 * Relays the boot-completed broadcast, when received as the system user, to SVIService as a start
 * request that carries its own boot-completed action.
 */
package com.qualcomm.svi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

public class SVIReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent sviIntent = new Intent(context, SVIService.class);
        String action = intent.getAction();
        // The null check comes before equals; any other action, or a call from another user,
        // starts nothing.
        if ((action != null)
                && (action.equals(Intent.ACTION_BOOT_COMPLETED)) && (UserHandle.getCallingUserId() == UserHandle.USER_SYSTEM)) {
            sviIntent.setAction("com.qualcomm.svi.intent.action.BOOT_COMPLETED");
            context.startService(sviIntent);
        }
    }

}
