/*
 * Bridges Zaltaren SDK positioning to a Capacitor JavaScript app. startLocationListening turns on
 * remote config and then either starts positioning at once, if the needed permissions are already
 * granted, or saves the call and asks for them. handleRequestPermissionsResult later starts
 * positioning only if every permission was granted. Once registered with the SDK location manager,
 * this plugin receives location, status and error callbacks and forwards each as a JavaScript
 * event until stopLocationListening unregisters it.
 */
package app.scount.scount.plugins.zaltaren;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.Location;

@CapacitorPlugin(name = "SitLocationListener")
public class SitLocationListener extends Plugin implements LocationListener {
    /**
     * These are the event names given to notifyListeners, so JavaScript listeners must subscribe
     * with exactly these strings.
     */
    private static final String LOCATION_CHANGED_EVENT_NAME = "SitLocationUpdate";
    private static final String STATUS_CHANGED_EVENT_NAME = "SitLocationState";
    private static final String ERROR_EVENT_NAME = "SitLocationError";

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged() called with: location = [" + location + "]");
        // The SDK location object is flattened into a JSObject of plain values before it reaches
        // JavaScript.
        this.notifyListeners(LOCATION_CHANGED_EVENT_NAME, mapZaltarenLocationData(location));
    }

    @Override
    public void onStatusChanged(LocationStatus status) {
        Log.i(TAG, "onStatusChanged() called with: status = [" + status + "]");
        final JSObject data = new JSObject();
        data.put("state", status);
        this.notifyListeners(STATUS_CHANGED_EVENT_NAME, data);
    }

    @Override
    public void onError(Error error) {
        Log.e(TAG, "onError() called with: error = [" + error + "]");
        final JSObject data = new JSObject();
        // Error events carry both the SDK message and its numeric code.
        data.put("error", error.getMessage());
        data.put("code", error.getCode());
        this.notifyListeners(ERROR_EVENT_NAME, data);
    }

    /**
     * From Android 12 (API 31, VERSION_CODES.S) Bluetooth scan and connect are runtime
     * permissions, so all three must be granted there; older versions only check fine location.
     */
    private boolean hasPermissions() {
        boolean locationGranted = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return locationGranted && getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            return locationGranted;
        }
    }

    private void startPositioning() {
        // Dead reckoning is enabled on the default request before registration; passing this as
        // the listener routes SDK callbacks to the three on* methods above.
        LocationRequest request = new LocationRequest.Builder().build();
        request.useDeadReckoning();
        ZaltarenSdk.locationManager().requestLocationUpdates(request, this);
        Log.i(TAG, "started Zaltaren LocationListener");
    }

    @PluginMethod
    public void startLocationListening(PluginCall call) {
        // Remote config is switched on before either branch, so it is already set when positioning
        // starts, immediately or after the permission dialog.
        ZaltarenSdk.configuration().setUseRemoteConfig(true);
        call.setKeepAlive(true);
        if (hasPermissions()) {
            startPositioning();
        } else {
            // This list matches exactly what hasPermissions checks for the same API level.
            String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            // The call is saved so that handleRequestPermissionsResult can fetch it with
            // getSavedCall.
            saveCall(call);
            // This request code must equal the one compared in handleRequestPermissionsResult, or
            // positioning is never started after the grant.
            ActivityCompat.requestPermissions(getActivity(), perms, 12341234);
        }
        // Both branches resolve here, before the user has answered any permission dialog.
        call.resolve();
    }

    @PluginMethod
    public void stopLocationListening(PluginCall call) {
        // Removes the same instance that startPositioning registered.
        ZaltarenSdk.locationManager().removeUpdates(this);
        Log.i(TAG, "stopped Zaltaren LocationListener");
        call.resolve();
    }

    /**
     * Angles are sent as degrees, quality as its string form, and latitude and longitude come from
     * the position's coordinate.
     */
    private static JSObject mapZaltarenLocationData(final Location location) {
        JSObject locationData = new JSObject();
        locationData.put("provider", location.getProvider());
        locationData.put("isOutdoor", location.getPosition().isOutdoor());
        locationData.put("timestamp", location.getTime());
        locationData.put("quality", location.getQuality().toString());
        locationData.put("bearing", location.getBearing().degrees());
        locationData.put("cartesianBearing", location.getCartesianBearing().degrees());
        locationData.put("pitch", location.getPitch().degrees());
        locationData.put("roll", location.getRoll().degrees());
        locationData.put("floorIdentifier", location.getFloorIdentifier());
        locationData.put("buildingIdentifier", location.getBuildingIdentifier());
        locationData.put("accuracy", location.getAccuracy());
        locationData.put("latitude", location.getPosition().getCoordinate().getLatitude());
        locationData.put("longitude", location.getPosition().getCoordinate().getLongitude());
        return locationData;
    }


    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("Received permissions result with code "+requestCode);
        System.out.println("and permissions "+permissions.toString());
        System.out.println("and results "+grantResults.toString());
        System.out.println("handling request perms result");

        // Get the plugin call from where the permission request was initiallz started
        PluginCall savedCall = getSavedCall();

        // If no call was saved, there is nothing to report to, and positioning is not started.
        if (savedCall == null) {
            System.out.println("No stored plugin call for permissions request result");
            return;
        }
      
        // A single denied entry fails the call and returns before positioning. For example,
        // [GRANTED, DENIED, GRANTED] stops at the second entry, while an empty array passes the
        // loop.
        for (int result: grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall .error("User denied permission");
                return;
            }
          }
      
          // Positioning starts only for the request code sent by startLocationListening.
          if (requestCode==12341234) {
            startPositioning();
          }
      }

}
