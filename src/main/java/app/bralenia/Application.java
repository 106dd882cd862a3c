/*
 * Application subclass that keeps a static reference to itself, opens the "settings/config"
 * Firestore document at start and runs queued tasks one at a time on a single background thread.
 * Its file helpers write one text file into a "pron" folder under a given root. As the
 * Configuration.Provider, it gives WorkManager a default configuration whenever WorkManager
 * creates its instance from this class.
 */
package app.bralenia;

import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application extends android.app.Application implements Configuration.Provider {
    /**
     * Set in onCreate, so getInstance returns null before the app has been created.
     */
    private static Application instance;
    public static boolean isOpenConnect = false;
    public static boolean isConnected = false;

    // The document holding the login server's URL (so_url) and whether ads show (showads).
    public DocumentReference ref;
    /**
     * One thread runs tasks in submission order, so a task queued after another starts only once
     * the earlier one is done; the tests rely on this to wait for writes.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ref = FirebaseFirestore.getInstance().document("settings/config");
    }

    public void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    // Read back by LoginActivity.readFile() as "user~~password"; kept in the app's own storage, which
    // other apps can't read, as it holds the password.
    public void writeCredentialsFile(String user, String password) {
        // For user "bob" and password "secret", the file holds "bob~~secret" at
        // filesDir/pron/cred.txt.
        writeFile(getFilesDir(), "cred.txt", user + "~~" + password);
    }

    // Read back by LoginActivity.readFileForUDID().
    public void writeUDIDToSDFile(String udid) {
        writeFile(Environment.getExternalStorageDirectory(), "udid.txt", udid);
    }

    private void writeFile(File root, String name, String text) {
        // For example, root "/data/files" gives the folder "/data/files/pron".
        File folder = new File(root.getAbsolutePath() + "/pron");
        // Creates the folder and any missing parents, and does nothing if the folder already
        // exists.
        folder.mkdirs();

        try {
            // FileWriter truncates an existing file, so each call replaces the earlier contents
            // rather than appending to them.
            FileWriter writer = new FileWriter(new File(folder, name));
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            // Failures are only printed, so the caller gets no sign that the file was not written.
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
