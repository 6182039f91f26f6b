/*
 * Decides whether Wi-Fi scans are throttled by combining the API level, foreground status and a
 * throttle state from ThrottleChecker. The state is read from WifiManager only on API 30 and
 * newer.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

object WifiScanThrottle {

    private val checker = ThrottleChecker()

    @JvmStatic
    internal fun isScanThrottled(context: Context, isActivityInForeground: Boolean): Boolean =
        with(checker) {
            // On Android 10+ an app in foreground is not limited unless throttling is active
            val foregroundExempt = getThrottleState(context) != ThrottleState.ACTIVATED
                    && isAndroid10OrNewer() && (!isAndroid10OrNewer() || isActivityInForeground)
            // Traces: API 27 gives false; API 28 is ACTIVATED, so true; API 29 gives UNKNOWN, so
            // true in background and false in foreground; API 30+ follows WifiManager alone.
            !foregroundExempt && isAndroid9OrNewer()
                    && getThrottleState(context) != ThrottleState.DEACTIVATED
        }

    internal class ThrottleChecker {
        internal fun isAndroid9OrNewer() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        /**
         * Strictly greater than P, which means API 29 and newer.
         */
        internal fun isAndroid10OrNewer() = Build.VERSION.SDK_INT > Build.VERSION_CODES.P

        /**
         * Below 28 is DEACTIVATED, exactly 28 is ACTIVATED, 30+ asks the system, and 29 falls
         * through to UNKNOWN.
         */
        internal fun getThrottleState(context: Context) = when {
            !isAndroid9OrNewer() -> ThrottleState.DEACTIVATED
            isAndroid9OrNewer() && !isAndroid10OrNewer() -> ThrottleState.ACTIVATED
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {

                val wifiManager = context
                    .applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager

                if (wifiManager.isScanThrottleEnabled)
                    ThrottleState.ACTIVATED
                else
                    ThrottleState.DEACTIVATED
            }
            else -> ThrottleState.UNKNOWN
        }
    }

    enum class ThrottleState {
        ACTIVATED,
        DEACTIVATED,
        UNKNOWN
    }
}
