package es.zaltaren.sdk.calibration.internal;

import android.app.IntentService;
import android.content.Intent;

import es.zaltaren.sdk.internal.ArConfig;
import es.zaltaren.sdk.internal.ArErrorHandler;
import es.zaltaren.sdk.internal.ScanNotification;
import es.zaltaren.sdk.internal.SdkUtils;

public class CalibrationService extends IntentService {

    public static final String SERVICE_NAME = "CalibrationService";

    public ArErrorHandler calibrator;

    public CalibrationService() {
        super(SERVICE_NAME);
        calibrator = ArConfig.createErrorHandler();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        int id = 0;
        if(intent != null)
            id = intent.getIntExtra("command", 0);
        // 1 starts the calibration, 2 stops it
        switch (id){
            case 1:
                if(!calibrator.state.equals(ArErrorHandler.State.STARTED)) {
                    calibrator.reset();
                    ScanNotification.notification = SdkUtils.buildForegroundNotification(this);
                    calibrator.start();
                }
                break;
            case 2:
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
