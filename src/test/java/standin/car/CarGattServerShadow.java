package standin.car;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Robolectric's BluetoothGattServer shadow drops notifications (the framework method needs the
 * Bluetooth service). This one hands them to the central linked by CarModuleLink. A test that
 * uses a CarModule declares it: @Config(shadows = CarGattServerShadow.class).
 */
@Implements(BluetoothGattServer.class)
public class CarGattServerShadow extends ShadowBluetoothGattServer {
    @RealObject
    private BluetoothGattServer real;

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
            boolean confirm, byte[] value) {
        return CarModuleLink.notify(real, characteristic, value)
                ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
    }
}
