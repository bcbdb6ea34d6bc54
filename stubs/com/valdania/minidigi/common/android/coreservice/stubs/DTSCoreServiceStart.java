package com.valdania.minidigi.common.android.coreservice.stubs;

import android.content.Intent;
import android.os.Environment;

import com.valdania.minidigi.common.android.coreservice.api.DTSDevice;
import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.api.IBluetoothApiService;
import com.valdania.minidigi.common.android.coreservice.api.ICallback;
import com.valdania.minidigi.common.android.coreservice.logic.DTSCoreServiceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: under Robolectric, which stands in for Android, does what Android does for a client
 * app: builds and binds the service, then opens Bluetooth, lists the bonded devices, connects the
 * DTS unit's stand-in, reads resource 44018 and disconnects, printing each answer.
 * Run it with: mvn -q test -Dtest=DTSCoreServiceStart
 */
@RunWith(RobolectricTestRunner.class)
public class DTSCoreServiceStart {

    @Test
    public void start() throws Exception {
        try (DTSUnitStandIn unit = new DTSUnitStandIn()) {
            DTSCoreServiceApi service = Robolectric.buildService(DTSCoreServiceApi.class).create().get();
            IBluetoothApiService api = IBluetoothApiService.Stub.asInterface(service.onBind(new Intent()));
            final CountDownLatch answered = new CountDownLatch(1);
            api.registerCallback(new ICallback.Stub() {
                @Override
                public void doCallback(DTSResultSet result) {
                    System.out.println("callback " + result.getInt("callback_id") + ": COMMAND_IF_RESPONSE "
                            + result.getInt("COMMAND_IF_RESPONSE") + ", RESOURCE_IDS " + Arrays.toString(result.getIntArray("RESOURCE_IDS"))
                            + ", 44018 = " + Arrays.toString(result.getBytes("44018")));
                    answered.countDown();
                }
            }, "start");

            System.out.println("openBluetooth: BLUETOOTH_OPEN_RESULT " + api.openBluetooth().getInt("BLUETOOTH_OPEN_RESULT"));
            for (Object device : api.getBondedDevice().getList("BONDED_DEVICES")) {
                System.out.println("bonded: " + ((DTSDevice) device).getName() + " " + ((DTSDevice) device).getAddress());
            }
            api.connectDevice(DTSUnitStandIn.ADDRESS);
            long end = System.currentTimeMillis() + 10000;
            while (api.getConnectionStatus().getInt("CONNECTION_STATUS") != 4 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            System.out.println("connectDevice: CONNECTION_STATUS " + api.getConnectionStatus().getInt("CONNECTION_STATUS"));
            // The event watch starts about a second after the link and reads 44018 first.
            Thread.sleep(1500);
            System.out.println("readResource 44018: COMMAND_IF_STATUS " + api.readResource(7, 44018, "start").getInt("COMMAND_IF_STATUS"));
            answered.await(10, TimeUnit.SECONDS);
            api.disConnectDevice();
            System.out.println("disConnectDevice: CONNECTION_STATUS " + api.getConnectionStatus().getInt("CONNECTION_STATUS"));
            File log = new File(Environment.getExternalStorageDirectory(), "MiniDigiCoreServiceTTI/log/MiniDigiCoreServiceTTI.log");
            System.out.println("log: " + log + ", " + Files.readAllLines(log.toPath()).size() + " lines");
        }
    }
}
