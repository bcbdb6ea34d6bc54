/*
 * Runs each job of the service end to end, calling api as a bound client would, against
 * DTSUnitStandIn, whose fields (resources, records, commands, notifications, answering, refusing,
 * sendingEvents) each test sets and then checks. A call's immediate status comes back in the
 * returned DTSResultSet, while the later answer is taken with answer(). Connection statuses are
 * compared through states() and status() with the numbers 0, 3, 4, 5 and 6, and waitFor polls
 * until a condition holds. Record rows are counted straight from DTSCommunication.db.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Parcel;

import com.valdania.minidigi.common.android.coreservice.R;
import com.valdania.minidigi.common.android.coreservice.api.DTSDevice;
import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.api.ICallback;
import com.valdania.minidigi.common.android.coreservice.common.DataBaseHelper;
import com.valdania.minidigi.common.android.coreservice.common.IniReader;
import com.valdania.minidigi.common.android.coreservice.stubs.DTSUnitStandIn;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One test a job of the service, through the bound service as a client app calls it, against the
 * DTS unit's stand-in.
 */
public class ServiceJobsTest extends ServiceTestBase {

    private static final byte[] RECORD = {1, 2, 3};

    /**
     * The service must run in the foreground with a notification titled app_name, with text
     * app_detail, icon ic_tti and FLAG_NO_CLEAR set, and log4j must write an onCreate entry to
     * MiniDigiCoreServiceTTI/log/MiniDigiCoreServiceTTI.log.
     */
    @Test
    public void serviceStartShowsItsNotificationAndLogs() throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.app_detail), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_tti, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);

        // The file appender is picked from the root logger's appenders by type, since other
        // appenders may come first.
        FileAppender log = (FileAppender) Collections.list(Logger.getRootLogger().getAllAppenders()).stream()
                .filter(appender -> appender instanceof FileAppender).findFirst().get();
        assertTrue(log.getFile().endsWith("MiniDigiCoreServiceTTI/log/MiniDigiCoreServiceTTI.log"));
        assertTrue(new String(Files.readAllBytes(new File(log.getFile()).toPath())).contains("DTSCoreServiceApi#onCreate"));
    }

    @Test
    public void callbacksGoToTheNamedPackageUntilItUnregisters() throws Exception {
        final BlockingQueue<DTSResultSet> other = new LinkedBlockingQueue<DTSResultSet>();
        // This callback throws after keeping its result, so the service must go on answering after
        // a client fault during delivery.
        ICallback otherCallback = new ICallback.Stub() {
            @Override
            public void doCallback(DTSResultSet result) {
                other.add(result);
                throw new IllegalStateException("client fault");
            }
        };
        api.registerCallback(otherCallback, "com.example.other");
        connect();

        // Answer 11 goes to the package named in the call; after unregistering, answer 12 goes
        // nowhere while 13 still reaches PACKAGE, and the 200 ms pause gives a stray 12 time to
        // show up.
        api.readResource(11, DTSUnitStandIn.EVENT_CHECK_RESOURCE, "com.example.other");
        assertEquals(11, other.poll(20, TimeUnit.SECONDS).getInt("callback_id"));
        api.unregisterCallback(otherCallback, "com.example.other");
        api.readResource(12, DTSUnitStandIn.EVENT_CHECK_RESOURCE, "com.example.other");
        api.readResource(13, DTSUnitStandIn.EVENT_CHECK_RESOURCE, PACKAGE);
        assertEquals(13, answer().getInt("callback_id"));
        Thread.sleep(200);
        assertTrue(other.isEmpty());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void openBluetoothTellsWhetherItWasOnOrTurnedOn() throws Exception {
        // 0 means the adapter was already on; once it is switched off, 2 means the service turned
        // it on, and the adapter must be enabled afterwards.
        assertEquals(0, api.openBluetooth().getInt("BLUETOOTH_OPEN_RESULT"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(2, api.openBluetooth().getInt("BLUETOOTH_OPEN_RESULT"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void searchBroadcastsOnlyDtsDevicesThenCompletes() throws Exception {
        // The neighbour named Headset must not be broadcast; only the unit itself is found before
        // the search-complete broadcast.
        unit.neighbours.add(device("66:55:44:33:22:11", "Headset"));
        api.searchBluetoothDevice();
        waitFor(() -> actions().contains("com_valdania_dts_search_complete"), "search complete");

        List<String> found = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ("com_valdania_dts_found".equals(intent.getAction())) {
                DTSDevice device = intent.getParcelableExtra("com_valdania_dts_device");
                found.add(device.getName() + "/" + device.getAddress());
            }
        }
        assertEquals(Arrays.asList(DTSUnitStandIn.NAME + "/" + DTSUnitStandIn.ADDRESS), found);

        // A second search cancelled at once returns 0 and leaves discovery stopped.
        api.searchBluetoothDevice();
        assertEquals(0, api.cancelSearchBluetoothDevice().getInt("BLUETOOTH_CANCEL_SEARCH_RESULT"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void bondedDevicesAreTheDtsNamedOnes() throws Exception {
        // Of four bonded devices only the unit and DTS-42 come back; Headset and 123456789 are
        // left out.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
                unit.device, device("01:02:03:04:05:06", "DTS-42"), device("66:55:44:33:22:11", "Headset"),
                device("66:55:44:33:22:12", "123456789"))));
        // as a client in another process reads it
        Parcel parcel = Parcel.obtain();
        // Rebuilding the set through DTSResultSet.CREATOR makes the DTSDevice list pass through
        // the Bundle's class-loader lookup.
        api.getBondedDevice().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        List<String> names = new ArrayList<String>();
        for (Object device : DTSResultSet.CREATOR.createFromParcel(parcel).getList("BONDED_DEVICES")) {
            names.add(((DTSDevice) device).getName() + "/" + ((DTSDevice) device).getAddress());
        }
        // Sorting keeps the check independent of the bonded set's order.
        Collections.sort(names);
        assertEquals(Arrays.asList(DTSUnitStandIn.NAME + "/" + DTSUnitStandIn.ADDRESS, "DTS-42/01:02:03:04:05:06"), names);
    }

    @Test
    public void connectBroadcastsStatesStoresTheAddressAndStartsCommunication() throws Exception {
        // After connect the status is 4, the broadcast states were 3 then 4, the first command the
        // unit saw is 0x224, and the address is stored under BluetoothSetting/deviceAddress in the
        // file the event watch reads.
        connect();
        assertEquals(4, status());
        assertEquals(Arrays.asList(3, 4), states());
        assertEquals(Integer.valueOf(0x224), unit.commands.get(0));
        String ini = EventDataRcvService.mainFilePath + File.separator + EventDataRcvService.bluetoothSettingFile;
        assertEquals(DTSUnitStandIn.ADDRESS, new IniReader(ini).getStrValue("BluetoothSetting", "deviceAddress", null));
    }

    @Test
    public void refusedConnectFailsAndDroppedLinkIsLost() throws Exception {
        // With the unit refusing, connecting ends in status 5; after a good link, dropLink must
        // lead to 6, and calls then answer status 3.
        unit.refusing = true;
        waitFor(() -> !unit.listening, "stand-in refusing");
        api.connectDevice(DTSUnitStandIn.ADDRESS);
        waitFor(() -> states().contains(5), "connection failed");
        assertEquals(5, status());

        unit.refusing = false;
        waitFor(() -> unit.listening, "stand-in listening");
        connect();
        unit.dropLink();
        waitFor(() -> states().contains(6), "connection lost");
        assertEquals(6, status());
        assertEquals(3, api.readResource(1, DTSUnitStandIn.EVENT_CHECK_RESOURCE, PACKAGE).getInt("COMMAND_IF_STATUS"));
    }

    @Test
    public void disconnectClosesTheLinkAndStopsCommunication() throws Exception {
        connect();
        // disConnect sets 0 at once, so the states end 3, 4, 0 with no 6; the unit goes back to
        // listening, calls answer 3, and the ProcessThread must end.
        api.disConnectDevice();
        assertEquals(0, status());
        waitFor(() -> unit.listening, "link closed");
        assertEquals(Arrays.asList(3, 4, 0), states());
        assertEquals(3, api.readResource(1, DTSUnitStandIn.EVENT_CHECK_RESOURCE, PACKAGE).getInt("COMMAND_IF_STATUS"));
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DTSCommunication.ProcessThread),
                "process thread ended");
    }

    @Test
    public void readResourcesAnswerEachValueUnderItsId() throws Exception {
        // Values come back keyed by the id as a string; for readResources, the repeated id 17
        // still gives one entry in RESOURCE_IDS, which is sorted so the check does not rely on its
        // order.
        unit.resources.put(17, new byte[] {5, 6});
        connect();
        assertEquals(1, api.readResource(1, 17, PACKAGE).getInt("COMMAND_IF_STATUS"));
        DTSResultSet one = answer();
        assertEquals(1, one.getInt("COMMAND_IF_RESPONSE"));
        assertEquals(0, one.getInt("response_status"));
        assertArrayEquals(new byte[] {5, 6}, one.getBytes("17"));

        assertEquals(1, api.readResources(2, new int[] {17, DTSUnitStandIn.EVENT_CHECK_RESOURCE, 17}, PACKAGE).getInt("COMMAND_IF_STATUS"));
        DTSResultSet both = answer();
        assertEquals(2, both.getInt("callback_id"));
        assertArrayEquals(new byte[] {5, 6}, both.getBytes("17"));
        assertArrayEquals(new byte[] {0, 3}, both.getBytes("44018"));
        int[] ids = both.getIntArray("RESOURCE_IDS");
        Arrays.sort(ids);
        assertArrayEquals(new int[] {17, DTSUnitStandIn.EVENT_CHECK_RESOURCE}, ids);
    }

    @Test
    public void writeResourcesAreStoredByTheUnit() throws Exception {
        connect();
        // writeResource and writeResources answer response 1 with response_status 0, and the unit
        // then holds the bytes under each id.
        assertEquals(1, api.writeResource(3, 17, new byte[] {9, 8}, PACKAGE).getInt("COMMAND_IF_STATUS"));
        DTSResultSet result = answer();
        assertEquals(1, result.getInt("COMMAND_IF_RESPONSE"));
        assertEquals(0, result.getInt("response_status"));
        assertArrayEquals(new byte[] {9, 8}, unit.resources.get(17));

        Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
        values.put(18, new byte[] {1});
        values.put(19, new byte[] {2, 3, 4});
        assertEquals(1, api.writeResources(3, values, PACKAGE).getInt("COMMAND_IF_STATUS"));
        assertEquals(0, answer().getInt("response_status"));
        assertArrayEquals(new byte[] {1}, unit.resources.get(18));
        assertArrayEquals(new byte[] {2, 3, 4}, unit.resources.get(19));
    }

    @Test
    public void writeResourcesForWaitAnswerInTheReturnedSet() throws Exception {
        connect();
        // The 4Wait forms block until the answer and return the response in the same set as the
        // status.
        DTSResultSet one = api.writeResource4Wait(20, new byte[] {7});
        assertEquals(1, one.getInt("COMMAND_IF_STATUS"));
        assertEquals(1, one.getInt("COMMAND_IF_RESPONSE"));
        assertEquals(0, one.getInt("response_status"));
        assertArrayEquals(new byte[] {7}, unit.resources.get(20));

        Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
        values.put(21, new byte[] {1, 1});
        values.put(22, new byte[] {2});
        DTSResultSet many = api.writeResources4Wait(values);
        assertEquals(1, many.getInt("COMMAND_IF_RESPONSE"));
        assertArrayEquals(new byte[] {1, 1}, unit.resources.get(21));
        assertArrayEquals(new byte[] {2}, unit.resources.get(22));

        // blocking calls at once, unanswered: each waits for its own timeout
        api.setTimeOut(1);
        unit.answering = false;
        BlockingQueue<DTSResultSet> waited = new LinkedBlockingQueue<DTSResultSet>();
        for (int i = 0; i < 3; i++) {
            new Thread(() -> {
                try {
                    waited.add(api.writeResource4Wait(23, new byte[] {1}));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            // The 300 ms gaps start the three calls inside one timeout window; each must still
            // come back with response 2 within 20 seconds.
            Thread.sleep(300);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(2, waited.poll(20, TimeUnit.SECONDS).getInt("COMMAND_IF_RESPONSE"));
        }
    }

    @Test
    public void recordsGoInOrderAndLeaveTheTableWhenAnswered() throws Exception {
        connect();
        assertEquals(1, api.writeRecord(4, 1, 0x0102, RECORD, PACKAGE).getInt("COMMAND_IF_STATUS"));
        // The 2 ms pause keeps the two records' queue times apart before their order at the unit
        // is checked.
        Thread.sleep(2);
        assertEquals(1, api.writeRecords(5, new byte[] {(byte) 0xAA, (byte) 0xBB}, PACKAGE).getInt("COMMAND_IF_STATUS"));
        DTSResultSet first = answer();
        DTSResultSet second = answer();
        assertEquals(1, first.getInt("COMMAND_IF_RESPONSE"));
        assertEquals(0, first.getInt("response_status"));
        assertEquals(1, second.getInt("COMMAND_IF_RESPONSE"));

        // version 1, type, identification code, length + 4, data, checksum from the code on
        byte[] record = {0, 1, 1, 1, 2, 7, 1, 2, 3, (byte) (1 + 2 + 7 + 1 + 2 + 3)};
        // writeRecord sends the record laid out as shown, while writeRecords sends its bytes as
        // given.
        assertArrayEquals(record, unit.records.get(0));
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, unit.records.get(1));
        // Answered rows leave the Record table, and the database in use is the file DataBaseHelper
        // names.
        waitFor(() -> recordRows() == 0, "Record table emptied");
        assertEquals(DataBaseHelper.getDatabaseFile(service).getPath(), DTSCommunication.db.getPath());
    }

    @Test
    public void recordsForWaitAnswerInTheReturnedSet() throws Exception {
        connect();
        // The 4Wait record calls return the response in the returned set; the unit keeps both
        // records, the second exactly as given.
        DTSResultSet one = api.writeRecord4Wait(2, 0x0203, RECORD);
        assertEquals(1, one.getInt("COMMAND_IF_STATUS"));
        assertEquals(1, one.getInt("COMMAND_IF_RESPONSE"));
        assertEquals(0, one.getInt("response_status"));
        Thread.sleep(2);
        DTSResultSet many = api.writeRecords4Wait(new byte[] {0x11});
        assertEquals(1, many.getInt("COMMAND_IF_RESPONSE"));
        assertEquals(2, unit.records.size());
        assertArrayEquals(new byte[] {0x11}, unit.records.get(1));
    }

    @Test
    public void recordsLeftInTheTableAreResentOnTheNextLink() throws Exception {
        // A ten-second timeout keeps the unanswered record pending past the disconnect, so its row
        // remains and is sent again, byte for byte, on the next link.
        api.setTimeOut(10);
        connect();
        unit.answering = false;
        api.writeRecord(4, 1, 0x0102, RECORD, PACKAGE);
        waitFor(() -> unit.records.size() == 1, "record sent");
        api.disConnectDevice();
        assertEquals(1, recordRows());

        unit.answering = true;
        waitFor(() -> unit.listening, "stand-in listening");
        connect();
        waitFor(() -> unit.records.size() == 2, "record resent");
        assertArrayEquals(unit.records.get(0), unit.records.get(1));
        waitFor(() -> recordRows() == 0, "Record table emptied");
    }

    @Test
    public void unsentRecordsAreCountedHeldAndDumped() throws Exception {
        connect();
        // doControlWriteRecords(true) holds records back: both stay unsent and are counted as
        // NOWRITE_COUNT 2.
        assertEquals(1, api.doControlWriteRecords(true).getInt("COMMAND_IF_STATUS"));
        api.writeRecord(4, 1, 0x0102, RECORD, PACKAGE);
        Thread.sleep(2);
        api.writeRecords(5, new byte[] {0x22}, PACKAGE);
        Thread.sleep(300);
        assertEquals(2, api.getNoWriteRecordsNum().getInt("NOWRITE_COUNT"));
        assertTrue(unit.records.isEmpty());

        // recordRemainPath is private and static in CommandLogic, so it is read by reflection to
        // find the dump file.
        File dump = new File((String) field(CommandLogic.class, "recordRemainPath"), "NoWriteRecordsInfo.txt");
        dump.delete();
        // deleteNoWriteRecords writes one line per held record to the dump and empties the Record
        // table and the count.
        assertEquals(1, api.deleteNoWriteRecords().getInt("COMMAND_IF_STATUS"));
        List<String> lines = Files.readAllLines(dump.toPath());
        assertEquals(2, lines.size());
        // date : each frame in hex, its record data before BCC and ETX
        assertTrue(lines.get(0), lines.get(0).matches(".* : 02.*030000010101020701020310..03"));
        assertTrue(lines.get(1), lines.get(1).matches(".* : 02.*030022..03"));
        assertEquals(0, api.getNoWriteRecordsNum().getInt("NOWRITE_COUNT"));
        assertEquals(0, recordRows());

        // A record written after the dump is held too and counted as 1, then sent once holding is
        // switched off with false.
        api.writeRecords(5, new byte[] {0x33}, PACKAGE);
        assertEquals(1, api.getNoWriteRecordsNum().getInt("NOWRITE_COUNT"));
        api.doControlWriteRecords(false);
        waitFor(() -> unit.records.size() == 1, "held record sent");
        assertArrayEquals(new byte[] {0x33}, unit.records.get(0));
    }

    @Test
    public void timeoutAndRetrySettingsAreKeptAndApplied() throws Exception {
        // The timeout starts at 3; the retry count is kept in the user preferences under
        // retry_count. With timeout 1 and retry 2, an unanswered read goes out 1 + 2 = 3 times
        // before response 2.
        assertEquals(3, api.getTimeOut().getInt("SETTING_VALUE"));
        assertEquals(1, api.setTimeOut(1).getInt("SETTING_STATUS"));
        assertEquals(1, api.setRetryCount(2).getInt("SETTING_STATUS"));
        assertEquals(1, api.getTimeOut().getInt("SETTING_VALUE"));
        assertEquals(2, api.getRetryCount().getInt("SETTING_VALUE"));
        assertEquals(2, service.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("retry_count", -1));

        connect();
        unit.answering = false;
        int sent = unit.commands.size();
        api.readResource(6, 17, PACKAGE);
        DTSResultSet result = answer();
        assertEquals(2, result.getInt("COMMAND_IF_RESPONSE"));
        assertEquals(3, unit.commands.size() - sent);
    }

    @Test
    public void readUserFileAnswersTheBytesAtTheOffset() throws Exception {
        connect();
        // Offset 0x10 and length 4 give the four bytes 0x10 to 0x13 under USER_FILE_VALUE.
        assertEquals(1, api.readUserFile(7, new byte[] {0x10}, 4, PACKAGE).getInt("COMMAND_IF_STATUS"));
        DTSResultSet result = answer();
        assertEquals(0, result.getInt("response_status"));
        assertArrayEquals(new byte[] {0x10, 0x11, 0x12, 0x13}, result.getBytes("USER_FILE_VALUE"));
    }

    @Test
    public void sendCommandAnswersTheWholeReply() throws Exception {
        connect();
        // The whole reply comes back: the command number 0x0205 as two bytes followed by the three
        // data bytes.
        assertEquals(1, api.sendCommand(8, 0x0205, new byte[] {1, 2, 3}, PACKAGE).getInt("COMMAND_IF_STATUS"));
        DTSResultSet result = answer();
        assertEquals(1, result.getInt("COMMAND_IF_RESPONSE"));
        assertArrayEquals(new byte[] {0x02, 0x05, 1, 2, 3}, result.getBytes("simpleapi_response_data"));
    }

    @Test
    public void sendEventDataGoesAsThreeNotifications() throws Exception {
        connect();
        // The 19 bytes reach the unit three times, each prefixed by 0x06 0x24.
        byte[] gps = new byte[19];
        gps[0] = 0x47;
        gps[18] = 0x53;
        assertEquals(1, api.sendEventData(gps).getInt("COMMAND_IF_STATUS"));
        waitFor(() -> unit.notifications.size() == 3, "three notifications");
        byte[] expected = new byte[21];
        expected[0] = 0x06;
        expected[1] = 0x24;
        System.arraycopy(gps, 0, expected, 2, 19);
        for (byte[] notification : unit.notifications) {
            assertArrayEquals(expected, notification);
        }
    }

    @Test
    public void eventDataReturnsTheLatestEventAndQueuedViolationsOnce() throws Exception {
        connect();
        // A first read takes what was already buffered; after three event intervals the latest
        // event starts 06 23 F9 01, the queued 0xF902 violation comes back once, and the next read
        // has none.
        api.getEventData();
        unit.queueViolation(0xF902);
        Thread.sleep(3 * DTSUnitStandIn.EVENT_INTERVAL_MS);
        DTSResultSet result = api.getEventData();
        assertEquals(1, result.getInt("COMMAND_IF_STATUS"));
        byte[] latest = result.getBytes("EVENT_DATAS");
        assertArrayEquals(new byte[] {0x06, 0x23, (byte) 0xF9, 0x01}, Arrays.copyOf(latest, 4));
        String[] violations = result.getStringArray("VIOLATE_EVENT_DATAS");
        assertEquals(1, violations.length);
        assertTrue(violations[0].startsWith("0623F902"));
        assertNull(api.getEventData().getStringArray("VIOLATE_EVENT_DATAS"));
    }

    @Test
    public void silentUnitIsDroppedAndReconnected() throws Exception {
        // With {0, 1} in the event-check resource and the unit no longer sending events, the watch
        // drops the link (0) and reconnects (3, 4).
        unit.resources.put(DTSUnitStandIn.EVENT_CHECK_RESOURCE, new byte[] {0, 1});
        connect();
        unit.sendingEvents = false;
        waitFor(() -> states().equals(Arrays.asList(3, 4, 0, 3, 4)), "reconnect");
        assertEquals(4, status());
    }

    @Test
    public void linkRestoredWhileTheWatchWaitsIsKept() throws Exception {
        // With {0, 10} instead, a link lost and restored by hand while the watch waits is kept:
        // 1.5 seconds later the states are still 3, 4, 6, 3, 4.
        unit.resources.put(DTSUnitStandIn.EVENT_CHECK_RESOURCE, new byte[] {0, 10});
        connect();
        unit.sendingEvents = false;
        unit.dropLink();
        waitFor(() -> states().contains(6), "connection lost");
        waitFor(() -> unit.listening, "stand-in listening");
        api.connectDevice(DTSUnitStandIn.ADDRESS);
        waitFor(() -> states().size() == 5, "link restored");
        Thread.sleep(1500);
        assertEquals(Arrays.asList(3, 4, 6, 3, 4), states());
        assertEquals(4, status());
    }

    private long recordRows() {
        return DatabaseUtils.queryNumEntries(DTSCommunication.db, "Record");
    }

    private List<String> actions() {
        idle();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Makes a Robolectric BluetoothDevice with the given address and name.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * get(null) reads only static fields, so owner's field must be static.
     */
    private static Object field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
