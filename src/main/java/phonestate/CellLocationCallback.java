package phonestate;

import android.telephony.CellLocation;
import android.telephony.TelephonyCallback;

import java.util.function.Consumer;

/**
 * Hands each cell location on. Written in Java because a host may send null, which the platform's
 * annotation rules out, and a Kotlin override would throw on it.
 */
final class CellLocationCallback extends TelephonyCallback implements TelephonyCallback.CellLocationListener {

    private final Consumer<CellLocation> consumer;

    CellLocationCallback(Consumer<CellLocation> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        if (location != null) {
            consumer.accept(location);
        }
    }
}
