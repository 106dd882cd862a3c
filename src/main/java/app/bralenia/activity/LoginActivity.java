/*
 * Collects a username and password, logs in against the stored config URL, and on success saves
 * the session and moves on to DemoActivity. On start the fields are filled in from UserDefaults,
 * or, when no username is stored, from a credentials file read after a storage permission prompt.
 * A login click runs attemptLogin, which makes sure a device id exists and is saved, and then
 * performLogin. The reply to performLogin drives saveServerLists, scheduleAutoLogout and
 * saveCredentialsFile in turn, and the last of these ends in navigateToDemo. Shared state is the
 * udid field, the lazily built progress dialog and the UserDefaults store, which each use opens
 * anew.
 */
package app.bralenia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.bralenia.Application;
import app.bralenia.requestHandler.ApiUtils;
import app.bralenia.vpn.R;
import app.utils.AutoLogout;
import app.utils.UserDefaults;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText usernameInput;
    EditText passwordInput;
    Button loginButton;
    TextView statusText;
    String udid;
    private ProgressDialog pDialog;

    public static String uniqueDeviceId(String serial) {
        // Builds a five-digit string from the length mod 10 of five build fields; for example,
        // lengths 7, 6, 5, 7 and 9 give "76579", so the value depends only on the device build and
        // not on any stored data.
        String id = "" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.PRODUCT.length() % 10;

        try {
            // The hash of the digit string becomes the high 64 bits and the hash of serial becomes
            // the low 64 bits, so the same build and serial always give the same UUID.
            return new UUID(id.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // Reached when serial.hashCode() throws, as it does for a null serial; the literal
            // "serial" then seeds the low bits so a UUID is still returned.
            return new UUID(id.hashCode(), "serial".hashCode()).toString();
        }
    }

    private String readFile() {
        // Looks under the app's internal files directory, unlike readFileForUDID, which uses
        // external storage.
        File folder = new File(getFilesDir().getAbsolutePath() + "/pron");
        if (!folder.exists()) {
            // Null, not an empty string, signals that no saved credentials exist; onCreate checks
            // for both.
            return null;
        }

        File file = new File(folder, "cred.txt");
        if (!file.exists()) {
            return null;
        }

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                // A newline is appended after every line, including the last, so onCreate strips
                // newlines before splitting.
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            // On an IOException the stack trace is printed and whatever text was read before the
            // failure is returned.
            e.printStackTrace();
        }

        return text.toString();
    }

    private String readFileForUDID() {
        // Reads from the external storage root, which is why onCreate calls it only after
        // READ_EXTERNAL_STORAGE is granted.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pron");
        if (!folder.exists()) {
            return null;
        }

        File file = new File(folder, "udid.txt");
        if (!file.exists()) {
            return null;
        }

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Trimming drops the trailing newline; a file holding only whitespace yields "", which
        // attemptLogin treats the same as having no id.
        return text.toString().trim();
    }

    final void scheduleAutoLogout() {
        // The AutoLogout worker runs 12 hours after the most recent successful login; if it asks
        // for a retry, the delay grows linearly from 10 seconds.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(AutoLogout.class)
                        .setInitialDelay(12, TimeUnit.HOURS)
                        .setConstraints(Constraints.NONE)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                        .addTag("AutoLogout")
                        .build();

        // Unique work with REPLACE means each new login restarts the 12-hour timer instead of
        // queueing a second worker.
        WorkManager
                .getInstance(getApplicationContext())
                .enqueueUniqueWork("AutoLogout", ExistingWorkPolicy.REPLACE, request);
    }

    public void createProgressDialog() {
        // The dialog is built once and reused, so repeated logins show the same instance.
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Getting Config...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
        }
    }

    /**
     * Splits the ip_bundle array into two comma-joined lists by the "network" field: 0 goes into
     * both lists, 1 only into etisalat, 2 only into du, and any other value is skipped.
     */
    void saveServerLists(String response) {
        String etisalat = "";
        String du = "";

        try {
            JSONArray servers = new JSONArray(response);

            for (int i = 0; i < servers.length(); i++) {
                JSONObject server_info = servers.getJSONObject(i);
                if (server_info != null) {
                    String ip = server_info.getString("ip");
                    int networkType = server_info.getInt("network");

                    // For example, [{ip:a, network:0}, {ip:b, network:1}, {ip:c, network:2}] gives
                    // etisalat "a,b" and du "a,c".
                    if (networkType == 0) {
                        etisalat = etisalat.isEmpty() ? ip : etisalat + "," + ip;
                        du = du.isEmpty() ? ip : du + "," + ip;
                    } else if (networkType == 1)
                        etisalat = etisalat.isEmpty() ? ip : etisalat + "," + ip;
                    else if (networkType == 2)
                        du = du.isEmpty() ? ip : du + "," + ip;
                }
            }

            // Reached only if every entry parsed; a missing "ip" or "network" key throws, and then
            // neither list is saved.
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setEtisalatServerList(etisalat);
            userDefaults.setDuServerList(du);
            userDefaults.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void saveCredentialsFile(String username, String password) {
        // Runs through the permissions library, so the callbacks fire only after the user answers
        // or when the permission is already held.
        Permissions.check(this, "android.permission.WRITE_EXTERNAL_STORAGE", null, new PermissionHandler() {
            @Override
            public void onGranted() {
                // The file write runs off the main thread, and navigateToDemo below does not wait
                // for it to finish.
                Application.getInstance().runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        Application.getInstance().writeCredentialsFile(username, password);
                    }
                });
                navigateToDemo();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                super.onDenied(context, deniedPermissions);
                // Denial does not block the flow; the user still reaches DemoActivity without the
                // file being written.
                navigateToDemo();
            }
        });
    }

    /**
     * Shows the progress dialog, calls the login API with the given URL, credentials and device
     * id, and handles the JSON reply on the main thread.
     */
    void performLogin(String url, String username, String password, String udid) {
        showProgressBar();

        DisposableObserver<String> observer = new DisposableObserver<String>() {
            @Override
            public void onNext(String response) {
                hideProgressBar();

                // A null or empty body is ignored after the dialog is hidden, so the user simply
                // stays on this screen.
                if (response != null && !response.equalsIgnoreCase("")) {
                    try {
                        final JSONObject object = new JSONObject(response);
                        // response_code is compared as a string, and any value other than "1" is
                        // treated as a failure that carries a "message" field.
                        String code = object.getString("response_code");

                        if (code.equals("1")) {
                            // expire_in_days, ip_bundle and validity_date are all required on
                            // success; a missing key jumps to the catch block and is shown to the
                            // user.
                            String remaining_days = object.getString("expire_in_days");
                            JSONArray bundle = object.getJSONArray("ip_bundle");
                            String validity = object.getString("validity_date");

                            // A successful code with an empty bundle saves nothing and does not
                            // navigate, leaving the user on the login screen.
                            if (bundle != null && bundle.length() > 0) {
                                UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                userDefaults.setUserName(username);
                                userDefaults.setPassword(password);
                                // saveServerLists opens and saves its own UserDefaults instance in
                                // the middle of this sequence, before the validity and login flags
                                // below are saved.
                                saveServerLists(bundle.toString());
                                userDefaults.setValidity(validity);
                                userDefaults.setRemainingDays(remaining_days);
                                userDefaults.setLoggedIn(true);
                                // Clearing the auto-logout flag matters because SplashActivity
                                // logs the user out when it finds the flag set.
                                userDefaults.setShouldAutoLogout(false);
                                userDefaults.save();
                                // Scheduled only after the session is saved, so each successful
                                // login resets the 12-hour logout timer.
                                scheduleAutoLogout();

                                runOnUiThread(() -> saveCredentialsFile(username, password));
                            }
                        } else {
                            String msg = object.getString("message");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText(msg);
                                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();

                                    if (!msg.isEmpty()) {
                                        // A message containing "cannot use" also wipes both server
                                        // lists and the logged-in flag, so the next SplashActivity
                                        // route goes back to login.
                                        if (msg.contains("cannot use")) {
                                            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                            userDefaults.setDuServerList("");
                                            userDefaults.setEtisalatServerList("");
                                            userDefaults.setLoggedIn(false);
                                            userDefaults.save();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Covers JSON parse errors and missing keys; the exception text is shown
                        // both in the status view and as a toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusText.setText(e.getLocalizedMessage());
                                Toast.makeText(LoginActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                hideProgressBar();

                // Setting the text directly here works because observeOn delivers onError on the
                // main thread.
                statusText.setText("Could not connect to server");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, "Could not connect to server", Toast.LENGTH_SHORT).show();
                    }
                });

                e.printStackTrace();
            }

            @Override
            public void onComplete() { }
        };

        // The request runs on the IO scheduler and its callbacks come back on the Android main
        // thread.
        ApiUtils.getAPIService().login(url, username, password, udid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    void attemptLogin() {
        // The fields are read again here rather than passed in, so what is sent is the trimmed
        // text at the moment of the click.
        final String username = usernameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();

        // A device id is created only when none was loaded from UserDefaults or from the udid file
        // in onCreate.
        if (udid == null || udid.length() == 0) {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Falls back to the build-derived UUID seeded with "bralenia" when the system gives no
            // ANDROID_ID.
            if (androidId == null)
                androidId = uniqueDeviceId("bralenia");

            udid = androidId;

            // The id is saved before the permission prompt, so it survives even if the user denies
            // external storage.
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();

            // Login goes ahead whether or not the permission is granted; only the write of the id
            // to external storage depends on the answer.
            Permissions.check(this, "android.permission.WRITE_EXTERNAL_STORAGE", null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().writeUDIDToSDFile(udid);
                        }
                    });
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    performLogin(userDefaults.getConfigURL(), username, password, udid);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);

                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    performLogin(userDefaults.getConfigURL(), username, password, udid);
                }
            });
        } else {
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            performLogin(userDefaults.getConfigURL(), username, password, udid);
        }
    }

    void navigateToDemo() {
        // The flag is set before DemoActivity starts so that screen can read it, and finish()
        // keeps the back button from returning to login.
        Application.isOpenConnect = true;
        Intent intent = new Intent(this, DemoActivity.class);
        startActivity(intent);
        finish();
    }

    public void hideProgressBar() {
        if (pDialog != null)
            pDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput = findViewById(R.id.et_username);

        statusText = findViewById(R.id.status);
        passwordInput = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // An empty stored username means no earlier login on this install, so the files are tried
        // instead of UserDefaults.
        if (userDefaults.getUserName().isEmpty()) {
            Permissions.check(this, "android.permission.READ_EXTERNAL_STORAGE", null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    final String cred = readFile();
                    // udid may stay null here if the folder or file is absent, and attemptLogin
                    // then generates a new one.
                    udid = readFileForUDID();
                    if (cred != null && !cred.isEmpty()) {
                        // The file is expected to hold "user~~password"; for example,
                        // "alice~~secret\n" becomes "alice" and "secret" once the newline is
                        // removed.
                        String[] split = cred.replace("\n","").split("~~");
                        usernameInput.setText(split[0]);
                        passwordInput.setText(split[1]);
                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                }
            });
        } else {
            // A returning user gets the saved device id, so attemptLogin skips id creation and the
            // permission prompt.
            udid = userDefaults.getUdid();
            usernameInput.setText(userDefaults.getUserName());
            passwordInput.setText(userDefaults.getPassword());
        }

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String username = usernameInput.getText().toString().trim();
                final String password = passwordInput.getText().toString().trim();

                // Clicks with either field blank after trimming are silently ignored.
                if (!username.isEmpty() && !password.isEmpty())
                    attemptLogin();
            }
        });

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/privacy_policy/"));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.btn_diclaimer).setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/disclaimer/")));
        });

        final ImageView showPassBtn = findViewById(R.id.show_pass_btn);

        showPassBtn.setOnClickListener(v -> {
            switch(v.getId()) {
                case R.id.show_pass_btn:
                    // The eye icon flips between hidden and plain text, and its image is swapped
                    // to match the new state.
                    if (passwordInput.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                        ((ImageView)(v)).setImageResource(R.drawable.hide);
                        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        ((ImageView)(v)).setImageResource(R.drawable.show);
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

                    // Move cursor to end of text.
                    final String text = passwordInput.getText().toString().trim();
                    // Setting the text again also trims any leading or trailing spaces in the
                    // password before the cursor is placed.
                    passwordInput.setText(text);
                    passwordInput.setSelection(text.length());
                    break;
            }
        });
    }

    public void showProgressBar() {
        // Creates the dialog on first use, so it is safe to call before any other dialog method.
        createProgressDialog();
        pDialog.show();
    }
}
