/*
 * Wraps construction of a NotificationChannel in a class marked for API 26 and up, so callers
 * reach that type only behind a version check.
 */
package com.GarmeTra.SGControl;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O)
final class ApiModelHelper {
    private ApiModelHelper() {}
    public static @NonNull
    NotificationChannel createChannel(@NonNull String id, @NonNull CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
