/*
 * Robolectric tests that drive SplashActivity and LoginActivity against the in-memory settings
 * document and a MockWebServer that answers the stored login URL. Each test gets a fresh
 * Application. UserDefaults on the same preferences file lets a test seed state the activities
 * will read and check what they wrote. The helpers wait for main-looper callbacks, drain the app's
 * background executor, register OpenVpnService for binding, and store a logged-in session that
 * points at the mock server.
 */
package app.bralenia.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.bralenia.Application;
import app.bralenia.service.OpenVpnService;
import app.bralenia.vpn.R;
import app.utils.UserDefaults;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashAndLoginTest {
    private Application app;
    private UserDefaults defaults;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric creates a new Application for each test, and its onCreate sets the instance
        // returned here.
        app = Application.getInstance();
        // Writes the same preferences file the activities read, so values saved here act as stored
        // session state.
        defaults = new UserDefaults(app);
        // A new server per test; tearDown shuts it down whether or not it received requests.
        server = new MockWebServer();
        // WorkManager keeps its instance in static fields; let each test's Application make its own.
        WorkManagerImpl.setDelegate(null);
        // The private field is looked up by name, so getDeclaredField throws if WorkManagerImpl
        // has no field with that name. Clearing it makes the next getInstance build from this
        // test's getWorkManagerConfiguration.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls for up to 400 × 25 ms = 10 s, idling the main looper each round so posted callbacks
     * run. It returns silently on timeout, so the assertion that follows reports the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void awaitBackground() throws InterruptedException {
        // The latch counts down only after every task queued earlier on the single background
        // thread has finished. The wait is capped at 5 s and its result is ignored.
        CountDownLatch latch = new CountDownLatch(1);
        Application.getInstance().runInBackground(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
    }

    private String nextActivity(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // reported once and null means none is left.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private void storeSession() {
        // Points the login URL at this test's mock server so login requests reach it.
        defaults.setConfigURL(server.url("/login").toString());
        defaults.setUserName("bob");
        defaults.setPassword("secret");
        defaults.setEtisalatServerList("10.0.0.1");
        defaults.setDuServerList("10.0.0.2");
        defaults.setLoggedIn(true);
        defaults.save();
    }

    private OpenVpnService bindVpnService() {
        // setupService creates the service and runs onCreate. Registering its binder below makes a
        // bindService call for this component connect with this instance.
        OpenVpnService service = Robolectric.setupService(OpenVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(null));
        return service;
    }

    private LoginActivity startLogin(String username, String password) {
        // setup() runs create, start and resume, and the test then sets the activity's input
        // fields directly, so those fields must stay accessible.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.usernameInput.setText(username);
        activity.passwordInput.setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    // The version is shown; no document -> toast; then so_url/showads are stored and Login follows.
    @Test
    public void splashFirstStartReadsConfigDocument() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling runs the document callbacks that the splash posted to the main looper.
        shadowOf(getMainLooper()).idle();
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("Somethings wrong with google.", ShadowToast.getTextOfLatestToast());
        // With the document missing, the splash starts no activity.
        assertEquals(null, nextActivity(splash));

        // Goes through app.ref because FirebaseFirestore.getInstance() returns a new empty store
        // on every call. Only the kept reference reaches the document the second splash reads.
        app.ref.set(Map.of("so_url", "http://localhost:8080/login", "showads", true));
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("http://localhost:8080/login", defaults.getConfigURL());
        // Reads the raw key, since UserDefaults has a setter for show_ads but no getter.
        assertTrue(app.getSharedPreferences("UserDefaults", 0).getBoolean("show_ads", false));
        assertEquals(LoginActivity.class.getName(), nextActivity(splash));
    }

    // A logged-in user with both server lists goes straight to Demo (a document without showads).
    @Test
    public void splashRoutesLoggedInUserToDemo() {
        storeSession();
        // Empties the stored URL, so unlike the next test the splash starts with no config URL and
        // the document's so_url is the only one available.
        defaults.setConfigURL("");
        defaults.save();
        // The document has no showads field, so its getBoolean yields null.
        app.ref.set(Map.of("so_url", "http://localhost:8080/login"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(DemoActivity.class.getName(), nextActivity(splash));
    }

    // With a config URL the VPN service is bound; logged in -> Demo; onPause unbinds.
    @Test
    public void splashWithConfigUrlBindsServiceAndOpensDemo() {
        storeSession();
        // Bound before the splash starts, so the connector the splash creates receives this
        // service.
        bindVpnService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(DemoActivity.class.getName(), nextActivity(splash));
        splash.onPause();
        // Exactly one connection has been unbound, namely the splash's own.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    // 12 h after login the AutoLogout work runs; the next splash stops the VPN and logs out.
    @Test
    public void autoLogoutAfterTwelveHoursLogsOutOnNextSplash() throws Exception {
        storeSession();
        // scheduleAutoLogout enqueues unique work named "AutoLogout", which the next line looks
        // up.
        Robolectric.buildActivity(LoginActivity.class).setup().get().scheduleAutoLogout();
        // Because setUp cleared the default instance, this builds WorkManager from the current
        // test's Application.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        String id = workManager.getWorkInfosForUniqueWork("AutoLogout").get().get(0).getId().toString();
        // 12 hours pass: the work counts as enqueued that long ago (Room refuses the main thread).
        Thread clock = new Thread(() -> {
            // Now minus 12 × 3,600,000 = 43,200,000 ms, so a 12-hour delay counts as already
            // elapsed.
            long enqueued = System.currentTimeMillis() - Duration.ofHours(12).toMillis();
            workManager.getWorkDatabase().workSpecDao().setLastEnqueuedTime(id, enqueued);
            // Asks the scheduler to run any work that is now due. join() below makes sure this
            // happened before polling starts.
            workManager.rescheduleEligibleWork();
        });
        clock.start();
        clock.join();
        // The worker runs off the main thread, so this polls until its saved flag is visible.
        await(defaults::shouldAutoLogout);
        assertTrue(defaults.shouldAutoLogout());

        // The splash needs a bound service to stop, and isStoppedBySelf then confirms that stopVPN
        // ran stopSelf.
        OpenVpnService service = bindVpnService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(defaults.isLoggedIn() || defaults.shouldAutoLogout());
        // Concatenating the two lists checks in one assertion that both were cleared.
        assertEquals("", defaults.getEtisalatServerList() + defaults.getDuServerList());
        assertEquals(LoginActivity.class.getName(), nextActivity(splash));
    }

    // The form is filled from stored values, else from pron/cred.txt and udid.txt when they may be read.
    @Test
    public void loginFormIsPrefilled() {
        // With the permission held, the Permissions check calls onGranted; without it the stored
        // files would not be read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both files are written synchronously here, not on the background executor, so they exist
        // before the activity starts.
        app.writeCredentialsFile("carol", "pass1");
        app.writeUDIDToSDFile("device-1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("carol", login.usernameInput.getText().toString());
        assertEquals("pass1", login.passwordInput.getText().toString());
        assertEquals("device-1", login.udid);

        // Once a session is stored, its values replace those from the files.
        storeSession();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("bob", login.usernameInput.getText().toString());
        assertEquals("secret", login.passwordInput.getText().toString());
    }

    // A good answer stores the session and lists, schedules AutoLogout, writes cred.txt, opens Demo.
    @Test
    public void loginStoresSessionAndOpensDemo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        defaults.setConfigURL(server.url("/login").toString());
        defaults.save();
        server.enqueue(new MockResponse().setBody("{\"response_code\":\"1\",\"expire_in_days\":\"30\","
                + "\"validity_date\":\"2027-01-01\",\"ip_bundle\":[{\"ip\":\"1.1.1.1\",\"network\":0},"
                + "{\"ip\":\"2.2.2.2\",\"network\":1},{\"ip\":\"3.3.3.3\",\"network\":2}]}"));

        LoginActivity login = startLogin("bob", "secret");
        // Uses peek so that nextActivity below can still consume the intent.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(DemoActivity.class.getName(), nextActivity(login));
        // The form body follows the parameter order of the login method, with the udid the
        // activity stored.
        assertEquals("username=bob&password=secret&udid=" + defaults.getUdid(),
                server.takeRequest().getBody().readUtf8());
        assertEquals("bob", defaults.getUserName());
        assertEquals("1.1.1.1,2.2.2.2", defaults.getEtisalatServerList());
        assertEquals("1.1.1.1,3.3.3.3", defaults.getDuServerList());
        assertTrue(defaults.isLoggedIn());
        // Still ENQUEUED because the 12-hour delay has not passed.
        assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("AutoLogout").get().get(0).getState());
        // cred.txt is written on the background executor, so the test waits for it before checking
        // files.
        awaitBackground();
        // The password stays in the app's own storage, out of other apps' reach.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "pron/cred.txt").exists());
        File cred = new File(app.getFilesDir(), "pron/cred.txt");
        assertEquals("bob~~secret", new String(Files.readAllBytes(cred.toPath())));
    }

    // Login error paths: "cannot use" logs out, no server, and an empty field sends nothing.
    @Test
    public void loginErrorPaths() throws Exception {
        storeSession();
        // Code "0" carries the message the activity is expected to show as its status.
        server.enqueue(new MockResponse().setBody("{\"response_code\":\"0\",\"message\":\"You cannot use this account\"}"));
        LoginActivity login = startLogin("bob", "secret");
        await(() -> !login.statusText.getText().toString().isEmpty());
        assertEquals("You cannot use this account", login.statusText.getText().toString());
        // This answer also clears the logged-in flag and both lists that storeSession saved.
        assertFalse(defaults.isLoggedIn());
        assertEquals("", defaults.getEtisalatServerList() + defaults.getDuServerList());

        login.passwordInput.setText("");
        login.loginButton.performClick();
        // The request count is still 1, so an empty password sent no second request.
        assertEquals(1, server.getRequestCount());

        // With the server down, the next request cannot connect, which produces the "Could not
        // connect to server" status.
        server.shutdown();
        login.passwordInput.setText("secret");
        login.loginButton.performClick();
        await(() -> login.statusText.getText().toString().startsWith("Could"));
        assertEquals("Could not connect to server", login.statusText.getText().toString());
    }

    // The eye button shows the password and back, swapping its drawable.
    @Test
    public void showPasswordButtonTogglesPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView eye = login.findViewById(R.id.show_pass_btn);
        EditText password = login.passwordInput;
        password.setText("secret");
        eye.performClick();
        // HideReturnsTransformationMethod shows the text in plain form, and the eye then shows the
        // "hide" drawable.
        assertEquals(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(R.drawable.hide, shadowOf(eye.getDrawable()).getCreatedFromResId());
        // 6 is the length of "secret", so the cursor is placed at the end of the text.
        assertEquals(6, password.getSelectionEnd());
        eye.performClick();
        // A second click restores the masking and the "show" drawable.
        assertEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(R.drawable.show, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    // The privacy policy and disclaimer buttons open their pages in the browser.
    @Test
    public void privacyAndDisclaimerOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_privacy).performClick();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // Only the end of the path is checked, so the page's host can change without breaking this
        // test.
        assertTrue(privacy.getDataString().endsWith("/privacy_policy/"));
        login.findViewById(R.id.btn_diclaimer).performClick();
        assertTrue(shadowOf(login).getNextStartedActivity().getDataString().endsWith("/disclaimer/"));
    }
}
