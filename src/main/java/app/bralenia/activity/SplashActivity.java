/*
 * Shows the version, makes sure a config URL exists, and then decides whether to open DemoActivity
 * or LoginActivity. On first run the URL comes from a Firestore document, and routing follows
 * directly from it. When a URL is already stored, a VPNConnector is bound instead, and its first
 * update decides the route. That update opens the demo for an active connection, and otherwise
 * applies a pending auto-logout or checks the logged-in flag. onPause unbinds the connector when
 * one was created.
 */
package app.bralenia.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.VPNConnector;
import app.bralenia.Application;
import app.bralenia.service.OpenVpnService;
import app.bralenia.vpn.R;
import app.utils.UserDefaults;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

public class SplashActivity extends AppCompatActivity {
    private VPNConnector mConn;

    void openDemoActivity() {
        Intent intent = new Intent(this, DemoActivity.class);
        startActivity(intent);
        finish();
    }

    void routeAfterSplash() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // The demo screen opens only when the username, the password and both server lists are all
        // non-empty and the logged-in flag is set; any other state goes to login.
        if (!(userDefaults.getUserName().isEmpty()) && !(userDefaults.getPassword().isEmpty())) {
            if (userDefaults.getEtisalatServerList().length() > 0 && userDefaults.getDuServerList().length() > 0 && userDefaults.isLoggedIn()) {
                openDemoActivity();
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                // CLEAR_TOP together with finish() keeps the splash screen off the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    void fetchConfigUrl() {
        // Reads the config document held by Application; its "so_url" and "showads" fields are
        // stored for later logins.
        Application.getInstance().ref.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    String url = documentSnapshot.getString("so_url");
                    // A missing or null showads field counts as false.
                    boolean ads = Boolean.TRUE.equals(documentSnapshot.getBoolean("showads"));

                    // A document without a usable URL neither saves nor routes, so the app stays
                    // on the splash screen.
                    if (url != null && !url.isEmpty()) {
                        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                        userDefaults.setConfigURL(url);
                        userDefaults.setShowAds(ads);
                        userDefaults.save();

                        routeAfterSplash();
                    }
                }
                else
                    Toast.makeText(getApplicationContext(), "Somethings wrong with google.", Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Somethings wrong with google.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView tvVersion = findViewById(R.id.tv_version);
        try {
            String verName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            tvVersion.setText("Version: " + verName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // Without a stored URL the config is fetched and no VPN binding happens, which leaves
        // mConn null for onPause.
        if (userDefaults.getConfigURL().isEmpty()) {
            fetchConfigUrl();
        } else {
            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    // A connection state of exactly 5 marks the app as connected and skips the
                    // login checks entirely.
                    if (service.getConnectionState() == 5) {
                        Application.isOpenConnect = true;
                        Application.isConnected = true;

                        openDemoActivity();
                    } else {
                        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                        // A pending auto-logout stops the VPN, clears the session fields, resets
                        // the flag and then routes, which sends the user to login because the
                        // logged-in flag is now false.
                        if (userDefaults.shouldAutoLogout()) {
                            try {
                                mConn.service.stopVPN();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            userDefaults.setLoggedIn(false);
                            userDefaults.setValidity("");
                            userDefaults.setEtisalatServerList("");
                            userDefaults.setDuServerList("");
                            userDefaults.setRemainingDays("");
                            userDefaults.setShouldAutoLogout(false);
                            userDefaults.save();

                            routeAfterSplash();
                        }  else if (!userDefaults.isLoggedIn())
                            routeAfterSplash();
                        else
                            openDemoActivity();
                    }
                }
            };
        }
    }

    @Override
    protected void onPause() {
        // mConn is null when the config fetch path was taken, so there is nothing to unbind.
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }
}
