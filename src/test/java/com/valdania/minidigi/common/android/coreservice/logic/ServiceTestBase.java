package com.valdania.minidigi.common.android.coreservice.logic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.api.IBluetoothApiService;
import com.valdania.minidigi.common.android.coreservice.api.ICallback;
import com.valdania.minidigi.common.android.coreservice.stubs.DTSUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Binds the service as a client app does, with the DTS unit's stand-in bonded and the adapter on;
 * collects callbacks and the service's broadcasts, and leaves each test disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected static final String PACKAGE = "com.example.client";
    protected static final String STATE_CHANGED = "com_valdania_dts_connection_state_changed";

    protected DTSUnitStandIn unit;
    protected DTSCoreServiceApi service;
    protected IBluetoothApiService api;
    /**
     * Filled from the binder callback and drained by answer(), so results wait in order until a
     * test asks for them.
     */
    protected final BlockingQueue<DTSResultSet> answers = new LinkedBlockingQueue<DTSResultSet>();
    /**
     * The receiver appends on the main looper while states() iterates; copy-on-write iteration
     * works on a snapshot.
     */
    protected final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();

    protected final ICallback callback = new ICallback.Stub() {
        @Override
        public void doCallback(DTSResultSet result) {
            answers.add(result);
        }
    };

    @Before
    public void bind() throws Exception {
        unit = new DTSUnitStandIn();
        // Enabled before the service is created, so the service starts with Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntentFilter filter = new IntentFilter(STATE_CHANGED);
        filter.addAction("com_valdania_dts_found");
        filter.addAction("com_valdania_dts_search_complete");
        // Registered before the service is built so that broadcasts sent during creation are also
        // recorded.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(DTSCoreServiceApi.class).create().get();
        api = IBluetoothApiService.Stub.asInterface(service.onBind(new Intent()));
        api.registerCallback(callback, PACKAGE);
    }

    @After
    public void unbind() throws Exception {
        api.disConnectDevice();
        unit.refusing = false;
        waitFor(() -> unit.listening, "stand-in listening");
        unit.close();
    }

    /** Connects the stand-in and waits until the event watch has read its interval from it. */
    protected void connect() throws Exception {
        // The count before connecting, so the wait below only passes on a request sent after this
        // connect.
        int requests = unit.commands.size();
        api.connectDevice(DTSUnitStandIn.ADDRESS);
        waitFor(() -> unit.commands.size() > requests, "event watch's first read");
        waitFor(() -> EventDataRcvService.thread != null && EventDataRcvService.thread.getEventDataRcvTime() != null, "first event");
    }

    protected DTSResultSet answer() throws InterruptedException {
        // Gives null after 20 seconds with no callback, and the assert below then fails the test.
        DTSResultSet result = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    /** The connection states broadcast so far. */
    protected List<Integer> states() {
        // Delivers pending broadcasts first, so states sent before this call are included.
        idle();
        List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : broadcasts) {
            if (STATE_CHANGED.equals(intent.getAction())) {
                // A state broadcast without the extra shows up as -1.
                states.add(intent.getIntExtra("com_valdania_dts_connection_state", -1));
            }
        }
        return states;
    }

    protected int status() throws Exception {
        return api.getConnectionStatus().getInt("CONNECTION_STATUS");
    }

    protected void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Each pass runs queued main-looper work and then sleeps 20 ms, for at most 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Checks the condition again, so it still passes if the condition became true just as the
        // deadline ran out.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
