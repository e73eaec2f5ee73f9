/*
 * Runs the app's React Native modules under Robolectric with no JavaScript side: the modules of
 * RummyCulturePackage are created against a ReactApplicationContext and called directly as Java
 * methods. Before each test the module map is filled, MainActivity is built and resumed, and the
 * context is told that activity is current, so modules that start screens or change the window
 * have one to act on. Promise answers land in the one-slot resolved array, which the tests then
 * read. UPI apps are faked by registering activities with upi intent filters in the shadow package
 * manager.
 */
package com.fenvorio.rummyculture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.clevertap.android.sdk.pushnotification.PushConstants;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fenvorio.rummyculture.modules.MiPushModule;
import com.fenvorio.rummyculture.utils.AppUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    private final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Holds the last answer. The promise's resolve stores its first argument and reject stores the
     * string "rejected"; the openUpiApp callbacks write here too, so each call overwrites the one
     * before. JUnit builds a new test instance per test, so it starts as null.
     */
    private final Object[] resolved = new Object[1];
    private final PromiseImpl promise = new PromiseImpl(args -> resolved[0] = args[0], args -> resolved[0] = "rejected");
    private Activity activity;

    /** The modules of the app's package, as the Application's React Native host lists it. */
    static Map<String, NativeModule> modules(Application app, ReactApplicationContext reactContext) throws Exception {
        // getPackages is protected on ReactNativeHost, so it is found by reflection and made
        // accessible; invoking the abstract declaration dispatches to the app's own host.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        Map<String, NativeModule> modules = new HashMap<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(((ReactApplication) app).getReactNativeHost())) {
            // Only modules from RummyCulturePackage are kept, keyed by getName(), which is the
            // name the tests look them up by; a later module with the same name would replace an
            // earlier one.
            if (reactPackage instanceof RummyCulturePackage) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    modules.put(module.getName(), module);
                }
            }
        }
        return modules;
    }

    @Before
    public void startApp() throws Exception {
        modules.putAll(modules(app, reactContext));
        // setup() takes MainActivity through create, start and resume; the modules are made before
        // this, while the context has no activity yet.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Makes the activity the context's current activity, the one the UPI, navigation and exit
        // tests then inspect.
        reactContext.onHostResume(activity);
    }

    private static ComponentName installUpiApp(Application app, String packageName) throws Exception {
        // The fake app's component is named after its package plus ".Pay", e.g.
        // com.example.upi.Pay; the filter lets an ACTION_VIEW, CATEGORY_DEFAULT intent with a upi:
        // URI resolve to it.
        ComponentName pay = new ComponentName(packageName, packageName + ".Pay");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(pay);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(pay, filter);
        return pay;
    }

    @Test
    public void onMessageReceivedShowsThePush() throws Exception {
        ((NotificationManager) modules.get("NotificationManager")).onMessageReceived(
                "{\"enableCustomNotification\":\"true\",\"type\":\"Notify\",\"title\":\"From JS\",\"wzrk_pid\":\"js-1\"}");
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The count is rechecked through PushNotificationsTest.await rather than asserted once.
        PushNotificationsTest.await(() -> shadowOf(manager).size() == 1);
    }

    @Test
    public void onMessageReceivedTakesAnEmptyPayload() {
        ((NotificationManager) modules.get("NotificationManager")).onMessageReceived("{}");
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Asserted at once: an empty JSON object must leave no notification by the time
        // onMessageReceived returns.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void fetchInstalledUPIAppsListsThem() throws Exception {
        installUpiApp(app, "com.example.upi");
        ((RNInstalledApps) modules.get("RNInstalledApps")).fetchInstalledUPIApps(promise);
        // The promise resolves with a JSON array string of package names; with one fake UPI app
        // installed it holds just that package.
        assertEquals("[\"com.example.upi\"]", resolved[0]);
    }

    @Test
    public void getInstalledAppsDataJoinsPackageNames() throws Exception {
        installUpiApp(app, "com.example.upi");
        String apps = ((RNInstalledApps) modules.get("RNInstalledApps")).getInstalledAppsData();
        // Padding with commas matches whole entries: for "a,com.example.upi" the check finds
        // ",com.example.upi," in ",a,com.example.upi,", while a name like com.example.upi2 would
        // not count. apps is the failure message.
        assertTrue(apps, ("," + apps + ",").contains(",com.example.upi,"));
    }

    @Test
    public void openUpiAppAnswersWithTheResult() throws Exception {
        RNInstalledApps upi = (RNInstalledApps) modules.get("RNInstalledApps");
        // No activity is registered for this package, so the callback gets a FAILURE JSON string
        // before the call returns.
        upi.openUpiApp("com.example.none", "upi://pay?pa=a@b", args -> resolved[0] = args[0]);
        assertEquals("{\"message\":\"UPI supporting app not installed\",\"status\":\"FAILURE\"}", resolved[0]);

        installUpiApp(app, "com.example.upi");
        upi.openUpiApp("com.example.upi", "upi://pay?pa=a@b", args -> resolved[0] = args[0]);
        // Once the package has a upi activity, the module starts it for a result, aimed at the
        // requested package.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.upi", started.getPackage());
        // The result is fed back through the context under request code 59 with RESULT_OK; the
        // module answers with a SUCCESS JSON whose data array carries the response extra
        // unchanged.
        reactContext.onActivityResult(activity, 59, Activity.RESULT_OK, new Intent().putExtra("response", "txnId=1&Status=SUCCESS"));
        assertEquals("{\"status\":\"SUCCESS\",\"data\":[\"txnId=1&Status=SUCCESS\"]}", resolved[0]);
    }

    @Test
    public void navigationHideAndShowSetTheSystemUi() {
        RNSystemNavigation navigation = (RNSystemNavigation) modules.get("RNSystemNavigation");
        navigation.navigationHide(promise);
        // The main looper is drained before each check so that work the module posted to the UI
        // thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", resolved[0]);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        navigation.navigationShow(promise);
        shadowOf(Looper.getMainLooper()).idle();
        // Showing clears every flag, leaving SYSTEM_UI_FLAG_VISIBLE, which is zero.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void sharedPreferencesKeysAddReadAndRemove() {
        SharedPreferencesManager preferences = (SharedPreferencesManager) modules.get("SharedPreferencesManager");
        preferences.addNewKey("seat", "7");
        assertEquals("7", preferences.getValueForKey("seat"));
        preferences.removeKey("seat");
        // A removed key reads back as null, not as an empty string.
        assertNull(preferences.getValueForKey("seat"));
    }

    @Test
    public void onExitAppFinishesTheActivityAndExits() {
        // Turns any System.exit into a SecurityException so the test JVM keeps running;
        // checkPermission is emptied so every other check passes, including clearing the manager
        // in finally.
        SecurityManager blockExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(blockExit);
        try {
            ((Utilities) modules.get("Utilities")).onExitApp();
        } finally {
            // Cleared in finally so later tests run without the exit block even if onExitApp
            // throws.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void miPushRegisterHandsTheTokenToCleverTap() {
        ((MiPushModule) modules.get("MiPushModule")).register();
        // register() must lead to a MiPush registration ID, and that same ID must become
        // CleverTap's XPS push token for this context.
        String regId = MiPushClient.getRegId(app);
        assertTrue(regId != null);
        assertEquals(regId, AppUtil.getClevertapInstancefromContext(app).getDevicePushToken(PushConstants.PushType.XPS));
    }
}
