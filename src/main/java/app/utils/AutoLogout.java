package app.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

// Runs 12 hours after a login; the next start of SplashActivity then logs the user out.
public class AutoLogout extends Worker {
    public AutoLogout(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Saved through its own editor, so it doesn't touch edits staged elsewhere.
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setShouldAutoLogout(true);
        userDefaults.save();
        // Always success, so WorkManager never retries this work.
        return Result.success();
    }
}
