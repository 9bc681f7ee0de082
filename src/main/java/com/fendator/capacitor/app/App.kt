/*
 * Prepares process-wide state at startup: it builds and starts the session extractor that
 * MainActivity later hands to the migrator, enables cookies, and configures Parse and Firebase
 * from a config loaded from assets. After Parse and Firebase are initialized, the Firebase
 * instance token is fetched asynchronously. On success, the token is stored on the current Parse
 * installation and saved in the background, and only after a successful save is a push
 * subscription made. A missing android config or firebase object surfaces as a JSONException,
 * which is caught and logged. A missing required key fails a check with an IllegalStateException,
 * which is not caught here.
 */
package com.fendator.capacitor.app

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import com.getcapacitor.CapConfig
import com.getcapacitor.Logger
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.parse.Parse
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.fendator.capacitor.app.migration.CapacitorWebViewDataProvider
import com.fendator.capacitor.app.migration.CookieFileParser
import com.fendator.capacitor.app.migration.FileBasedTriggerMigrationChecker
import com.fendator.capacitor.app.migration.LocalStorageSessionFinder
import com.fendator.capacitor.app.migration.MigrationPreferencesProvider
import com.fendator.capacitor.app.migration.PackageManagerVersionCodeProvider
import com.fendator.capacitor.app.migration.SessionExtractor
import com.fendator.capacitor.app.migration.SharedPrefsMigrationPreferencesProvider
import com.fendator.capacitor.app.migration.FendatorCookieFileParser
import com.fendator.capacitor.app.migration.FendatorLocalStorageSessionFinder
import com.fendator.capacitor.app.migration.FendatorSessionExtractor
import com.fendator.capacitor.app.migration.TriggerMigrationChecker
import com.fendator.capacitor.app.migration.VersionCodeProvider
import com.fendator.capacitor.app.migration.WebViewDataProvider
import com.fendator.capacitor.plugin.Parse.ParseInitializationListener
import com.fendator.capacitor.plugin.Parse.FendatorParseConfig
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Application class that sets up session extraction, cookies and Parse push on startup.
 */
class App : Application() {

    /**
     * The session extractor started on app creation for session migration.
     */
    internal var sessionExtractor: SessionExtractor? = null

    /**
     * The three steps run synchronously in this order. Any exception they raise, other than the
     * JSONException handled in initializeParse, propagates out of onCreate.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialize session extractor for migration detection
        initializeSessionExtractor()
        // Initialize cookie manager
        initializeCookieManager()
        // Initialize Parse for push notifications
        initializeParse()
    }

    /**
     * Initializes the session extractor on app startup to detect migration trigger.
     */
    private fun initializeSessionExtractor() {
        // Create file-based web view provider for the app's data directory
        val webViewProvider: WebViewDataProvider =
            CapacitorWebViewDataProvider(applicationInfo.dataDir)

        // Create migration checker that monitors app's files directory for the trigger
        val migrationChecker: TriggerMigrationChecker =
            FileBasedTriggerMigrationChecker(applicationInfo.dataDir, filesDir ?: File(applicationInfo.dataDir))

        // Create version code provider to get the app's version code
        val versionCodeProvider: VersionCodeProvider = PackageManagerVersionCodeProvider(applicationContext)

        // Create migration preferences provider for tracking migration state
        val migrationPrefs: MigrationPreferencesProvider = SharedPrefsMigrationPreferencesProvider(
            DefaultSharedPreferenceWrapper(applicationContext),
            versionCodeProvider,
            CapConfig.loadDefault(applicationContext)
        )

        // Create cookie file parser
        val cookieDbParser: CookieFileParser = FendatorCookieFileParser()

        // Create local storage session finder
        val localStorageSessionFinder: LocalStorageSessionFinder = FendatorLocalStorageSessionFinder()

        // Create the session extractor
        val extractor: SessionExtractor = FendatorSessionExtractor(
            webViewProvider,
            migrationChecker,
            migrationPrefs,
            cookieDbParser,
            localStorageSessionFinder
        )

        // Store reference and start monitoring for the migration trigger
        sessionExtractor = extractor
        // The reference is stored before start is called, so MainActivity.onStart later reads the
        // same instance that is running.
        extractor.start()
    }

    private fun initializeCookieManager() {
        // This static setting only takes effect if made before any CookieManager instance exists,
        // which is why it precedes the getInstance call on the next line.
        CookieManager.setAcceptFileSchemeCookies(true)
        CookieManager.getInstance().setAcceptCookie(true)
    }

    /**
     * Initializes Parse for push notifications.
     * Loads the Parse configuration from the assets and initializes Firebase and Parse SDK.
     */
    private fun initializeParse() {
        // The config is loaded outside the try, so anything load throws is not handled by the
        // JSONException catch below. Both builders then read the loaded config.
        FendatorParseConfig.load(assets)
        try {
            Logger.debug("$TAG onApplicationCreate")

            // Parse is initialized before Firebase. If building the Parse configuration fails,
            // Firebase is never initialized.
            val parseConfig = createParseConfig(FendatorParseConfig, applicationContext)
            Parse.initialize(parseConfig)
            Logger.info("$TAG start initialization of firebase")

            val firebaseOptions = createFirebaseOptions(FendatorParseConfig)
            FirebaseApp.initializeApp(applicationContext, firebaseOptions)

            // The token request is asynchronous, so this method returns before the listener runs
            // and before any device token is stored.
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener { task ->
                    try {
                        // Reading the result of a failed task throws RuntimeExecutionException,
                        // which the catch below logs. A null result is logged and ends the
                        // listener early.
                        val result = task.result
                        if (result == null) {
                            Logger.error("$TAG task result is null.")
                            return@addOnCompleteListener
                        }
                        val deviceToken = result.token
                        Logger.debug("$TAG obtained deviceToken: $deviceToken")
                        updateDeviceToken(deviceToken)
                        // This is reached only after a token was obtained. Because
                        // updateDeviceToken merely starts a background save, the listener is
                        // marked initialized before that save completes.
                        ParseInitializationListener.setInitialized()
                    } catch (e: RuntimeExecutionException) {
                        Logger.error("$TAG unable to obtain deviceToken: $e")
                    }
                }
        } catch (e: JSONException) {
            // Reached when the android config or its firebase object is absent. In that case
            // Firebase is not initialized and no token is requested.
            e.printStackTrace()
            Logger.error("$TAG onApplicationCreate failed: $e")
        }
    }

    private fun createFirebaseOptions(parseConfig: FendatorParseConfig): FirebaseOptions {
        // A null android object is converted into a JSONException so that it lands in the caller's
        // catch.
        val androidConfig: JSONObject? = parseConfig.getObject("android")
        if (androidConfig == null) {
            throw JSONException("failed to parse android config")
        }
        // getJSONObject throws JSONException itself when the firebase key is absent.
        val firebaseConfig: JSONObject = androidConfig.getJSONObject("firebase")
        // All three keys are checked before any is read. A missing one raises
        // IllegalStateException naming its path, for example 'android.firebase.apiKey' is missing.
        listOf("apiKey", "applicationId", "projectId").forEach { key ->
            check(firebaseConfig.has(key)) {
                "'android.firebase.$key' is missing"
            }
        }

        Logger.debug("$TAG Firebase config set as:$firebaseConfig")

        // The builder receives exactly the three values that were just checked.
        return FirebaseOptions.Builder()
            .setApplicationId(firebaseConfig.getString("applicationId"))
            .setProjectId(firebaseConfig.getString("projectId"))
            .setApiKey(firebaseConfig.getString("apiKey"))
            .build()
    }

    private fun createParseConfig(parseConfig: FendatorParseConfig, appContext: Context): Parse.Configuration {
        // Each required top-level key is checked before building. As above, a failure is an
        // IllegalStateException.
        listOf("server", "applicationId", "clientKey").forEach { key ->
            check(parseConfig.has(key)) { "'$key'' is missing" }
        }

        val parseServerUrl = parseConfig.getString("server")
        Logger.debug("$TAG building parse configuration for $parseServerUrl")
        return Parse.Configuration.Builder(appContext)
            .server(parseServerUrl)
            .applicationId(parseConfig.getString("applicationId"))
            .clientKey(parseConfig.getString("clientKey"))
            .build()
    }

    /**
     * Sets the token on the current installation and saves it in the background. Subscription
     * happens only inside the save callback, so it waits for a successful save.
     */
    private fun updateDeviceToken(deviceToken: String) {
        Logger.debug("$TAG update device token")
        val installation = ParseInstallation.getCurrentInstallation()
        installation.deviceToken = deviceToken
        // The callback receives a non-null exception on failure. In that case the chain stops and
        // no subscription is attempted.
        installation.saveInBackground { e ->
            if (e != null) {
                Logger.error("$TAG failed to initialize: ${e.localizedMessage}")
                e.printStackTrace()
                return@saveInBackground
            }
            // The installation is read again after the save, and the chain stops if it holds no
            // device token.
            val currentInstDeviceToken = ParseInstallation.getCurrentInstallation().deviceToken
            if (currentInstDeviceToken == null) {
                Logger.error("$TAG deviceToken is null.")
                return@saveInBackground
            }
            Logger.info("$TAG initialized successfully, deviceToken: $currentInstDeviceToken")

            val defaultChannel = ""
            // Subscription failures are only logged, with no retry.
            ParsePush.subscribeInBackground(defaultChannel) { parseException ->
                if (parseException != null) {
                    Logger.error("$TAG failed to subscribe for push: ${parseException.localizedMessage}")
                    parseException.printStackTrace()
                    return@subscribeInBackground
                }
                Logger.info("$TAG successfully subscribed to the broadcast channel.")
            }
        }
        // This log runs as soon as the save is started, before either callback has fired.
        Logger.info("$TAG Initializing Parse and subscribing to default channel ...")
    }

    companion object {
        private const val TAG = "com.parse.push"
    }
}
