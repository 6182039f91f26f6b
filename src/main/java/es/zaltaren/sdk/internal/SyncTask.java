package es.zaltaren.sdk.internal;

import java.util.Collections;
import java.util.List;

/**
 * Loads the next batch of stored measurements after idFrom and hands it to the manager to send.
 */
public class SyncTask implements Runnable {
    // Scans per upload.
    public static final int BATCH_SIZE = 50;

    private final RealtimeLocationManager manager;
    private final long idFrom;

    public SyncTask(RealtimeLocationManager manager, long idFrom) {
        this.manager = manager;
        this.idFrom = idFrom;
    }

    @Override
    public void run() {
        MeasurementDao database = manager.database;
        List<MeasurementEntity> batch = Collections.emptyList();
        if (database != null) {
            // The batch ends at the BATCH_SIZE-th stored sequence after idFrom.
            long last = -1;
            int count = 0;
            for (long sequence : database.getStoredIds()) {
                if (sequence <= idFrom) continue;
                last = sequence;
                if (++count == BATCH_SIZE) break;
            }
            if (last != -1) {
                batch = database.findByRange(manager.requestId, idFrom, last);
            }
        }
        // An empty batch ends the chain.
        manager.syncPositions(batch, idFrom);
    }
}
