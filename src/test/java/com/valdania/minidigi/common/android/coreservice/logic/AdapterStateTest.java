package com.valdania.minidigi.common.android.coreservice.logic;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The adapter switched on and off by the system, in a JVM of its own: DTSBluetooth registers its
 * adapter receiver once, with the first Application it is handed.
 */
public class AdapterStateTest extends ServiceTestBase {

    @Test
    public void adapterSwitchedOffAndOnIsBroadcast() throws Exception {
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        assertEquals(Arrays.asList(2, 1), states());
    }
}
