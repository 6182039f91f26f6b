/*
 * Runs calibration commands on the IntentService worker thread, reading an int "command" extra.
 * Each service instance creates its own recorder in the constructor.
 */
package es.zaltaren.sdk.calibration.internal;

import android.app.IntentService;
import android.content.Intent;

import es.zaltaren.sdk.internal.ArConfig;
import es.zaltaren.sdk.internal.CalibrationRecorder;
import es.zaltaren.sdk.internal.ScanNotification;
import es.zaltaren.sdk.internal.SdkUtils;

public class CalibrationService extends IntentService {

    public static final String SERVICE_NAME = "CalibrationService";

    public CalibrationRecorder calibrator;

    public CalibrationService() {
        super(SERVICE_NAME);
        calibrator = ArConfig.createCalibrationRecorder();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent or a missing extra leaves command at 0, which matches no case and does
        // nothing.
        int command = 0;
        if(intent != null)
            command = intent.getIntExtra("command", 0);
        // 1 starts the calibration, 2 stops it
        switch (command){
            case 1:
                // Start is ignored while the recorder is already STARTED, so it is not reset
                // mid-recording.
                if(!calibrator.state.equals(CalibrationRecorder.State.STARTED)) {
                    calibrator.reset();
                    ScanNotification.notification = SdkUtils.buildForegroundNotification(this);
                    calibrator.start();
                }
                break;
            case 2:
                // An IllegalStateException from reset or stop is only printed, so a stop command
                // never crashes the service.
                try {
                    calibrator.reset();
                    calibrator.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

}
