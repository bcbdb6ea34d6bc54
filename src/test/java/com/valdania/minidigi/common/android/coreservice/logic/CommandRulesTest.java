/*
 * Tests the rules the service's jobs rest on: the checks made before anything is sent, the
 * unconnected and timeout paths, CommandLogic's read-resource reply parsing, and
 * EventDataRcvListener's filtering. Statuses returned at once are read from COMMAND_IF_STATUS: 2
 * for a parameter mistake, 3 when not connected, 1 when accepted; the later answer carries
 * COMMAND_IF_RESPONSE. The listener tests call EventDataRcvListener directly with frames built by
 * event, without any link.
 */
package com.valdania.minidigi.common.android.coreservice.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.valdania.minidigi.common.android.coreservice.api.DTSResultSet;
import com.valdania.minidigi.common.android.coreservice.stubs.DTSUnitStandIn;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * The rules the jobs rest on: CommandLogic's parameter and connection checks, the reply layouts,
 * the record timeout, and the event listener's filtering.
 */
public class CommandRulesTest extends ServiceTestBase {

    private static final String IF_STATUS = "COMMAND_IF_STATUS";

    /**
     * Nothing is connected in this test, so a 2 proves the parameter check runs before the
     * connection check; each pair pins a limit, e.g. 255 resource ids still reach the connection
     * check (3) while 256 are refused.
     */
    @Test
    public void parameterMistakesAnswerStatus2BeforeTheConnectionIsChecked() throws Exception {
        assertEquals(2, api.readResource(1, 0, PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.readResources(1, new int[] {0, -2}, PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.readResources(1, ids(256), PACKAGE).getInt(IF_STATUS));
        assertEquals(3, api.readResources(1, ids(255), PACKAGE).getInt(IF_STATUS));
        // Resource values must hold 1 to 248 bytes: 0 and 249 are refused, 248 passes on to status
        // 3.
        assertEquals(2, api.writeResource(1, 17, new byte[0], PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.writeResource(1, 17, new byte[249], PACKAGE).getInt(IF_STATUS));
        assertEquals(3, api.writeResource(1, 17, new byte[248], PACKAGE).getInt(IF_STATUS));
        // Resource id 0 is refused.
        assertEquals(2, api.writeResource4Wait(0, new byte[1]).getInt(IF_STATUS));
        assertEquals(2, api.writeResources(1, new HashMap<Integer, byte[]>(), PACKAGE).getInt(IF_STATUS));
        // At most two 100-byte values pass in one writeResources; three are refused, as are an
        // empty map and a zero-length value.
        assertEquals(2, api.writeResources(1, values(3, 100), PACKAGE).getInt(IF_STATUS));
        assertEquals(3, api.writeResources(1, values(2, 100), PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.writeResources4Wait(values(1, 0)).getInt(IF_STATUS));
        // Record type 4 and type -1 are refused, as is type 0 with code 0, and type 3 with 249
        // data bytes.
        assertEquals(2, api.writeRecord(1, 4, 1, new byte[1], PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.writeRecord(1, 0, 0, new byte[1], PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.writeRecord(1, 3, 1, new byte[249], PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.writeRecord4Wait(-1, 1, new byte[1]).getInt(IF_STATUS));
        // writeRecords refuses 255 bytes and an empty array.
        assertEquals(2, api.writeRecords(1, new byte[255], PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.writeRecords4Wait(new byte[0]).getInt(IF_STATUS));
        // readUserFile refuses an offset of five bytes, an offset starting with 4, and a length of
        // 0 or 254, while a three-byte offset starting with 3 and length 253 pass to status 3.
        assertEquals(2, api.readUserFile(1, new byte[] {4, 0, 0}, 1, PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.readUserFile(1, new byte[5], 1, PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.readUserFile(1, new byte[1], 254, PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.readUserFile(1, new byte[1], 0, PACKAGE).getInt(IF_STATUS));
        assertEquals(3, api.readUserFile(1, new byte[] {3, (byte) 0xFF, (byte) 0xFF}, 253, PACKAGE).getInt(IF_STATUS));
        // sendCommand refuses 255 data bytes and sendEventData refuses 20 bytes, where 19 pass.
        assertEquals(2, api.sendCommand(1, 0x205, new byte[255], PACKAGE).getInt(IF_STATUS));
        assertEquals(2, api.sendEventData(new byte[20]).getInt(IF_STATUS));
        // The timeout takes 1 to 10 and the retry count 0 to 5; SETTING_STATUS is 1 when kept, 2
        // when refused.
        assertEquals(2, api.setTimeOut(0).getInt("SETTING_STATUS"));
        assertEquals(2, api.setTimeOut(11).getInt("SETTING_STATUS"));
        assertEquals(1, api.setTimeOut(10).getInt("SETTING_STATUS"));
        assertEquals(2, api.setRetryCount(-1).getInt("SETTING_STATUS"));
        assertEquals(2, api.setRetryCount(6).getInt("SETTING_STATUS"));
        assertEquals(1, api.setRetryCount(0).getInt("SETTING_STATUS"));
        // No refused call leaves an answer behind.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void callsWhileNotConnectedAnswerStatus3AndRecordsAreRefused() throws Exception {
        assertEquals(3, api.readResource(1, DTSUnitStandIn.EVENT_CHECK_RESOURCE, PACKAGE).getInt(IF_STATUS));
        assertEquals(3, api.writeResource4Wait(17, new byte[1]).getInt(IF_STATUS));
        assertEquals(3, api.writeResources4Wait(values(1, 1)).getInt(IF_STATUS));
        assertEquals(3, api.sendCommand(1, 0x205, new byte[0], PACKAGE).getInt(IF_STATUS));
        assertEquals(3, api.sendEventData(new byte[19]).getInt(IF_STATUS));
        assertEquals(3, api.getEventData().getInt(IF_STATUS));
        assertTrue(answers.isEmpty());

        // writeRecord is accepted (1) even while unconnected, and its later answer reports
        // response 4; writeRecords4Wait returns that 4 directly.
        assertEquals(1, api.writeRecord(9, 1, 1, new byte[1], PACKAGE).getInt(IF_STATUS));
        assertEquals(4, answer().getInt("COMMAND_IF_RESPONSE"));
        assertEquals(4, api.writeRecords4Wait(new byte[1]).getInt("COMMAND_IF_RESPONSE"));
    }

    @Test
    public void unansweredRecordFinallyTimesOutAndLeavesTheTable() throws Exception {
        // A one-second timeout keeps the test short; with the unit silent the record is sent once,
        // answered with response 2, and its row leaves the Record table.
        api.setTimeOut(1);
        connect();
        unit.answering = false;
        api.writeRecord(9, 1, 1, new byte[] {1}, PACKAGE);
        DTSResultSet result = answer();
        assertEquals(2, result.getInt("COMMAND_IF_RESPONSE"));
        assertEquals(1, unit.records.size());
        assertEquals(0, DatabaseUtils.queryNumEntries(DTSCommunication.db, "Record"));
    }

    @Test
    public void recordsQueuedBackToBackEachKeepTheirRow() throws Exception {
        connect();
        unit.answering = false;
        for (int i = 0; i < 50; i++) {
            RcvFrame record = new RcvFrame();
            record.setControlId(5);
            record.setData(new byte[] {3, 0, (byte) i});
            // All fifty records queued back to back while the unit is silent must each keep a row
            // of their own.
            assertTrue(DTSCommunication.getInstance().sendRecordDataBlock(record, null));
        }
        assertEquals(50, DatabaseUtils.queryNumEntries(DTSCommunication.db, "Record"));
    }

    @Test
    public void readResourceRepliesKeepTheirStatusOrFail() {
        CommandLogic logic = new CommandLogic();
        // Reply {4} keeps status 4, {0,0,0} gives response_status 1, and both the longer reply and
        // null come back failed.
        assertEquals(4, logic.analysisReadResourceResponseData(new byte[] {4}).getInt("response_status"));
        assertEquals(1, logic.analysisReadResourceResponseData(new byte[] {0, 0, 0}).getInt("response_status"));
        assertTrue(logic.analysisReadResourceResponseData(new byte[] {0, 0, 12, 0, 0, 0, 1, 0, 2, 0, 17, 1, 5}).isFailed());
        assertTrue(logic.analysisReadResourceResponseData(null).isFailed());
    }

    @Test
    public void eventListenerSkipsRepeatsAndBadTimesAndKeepsTwentyViolations() throws Exception {
        EventDataRcvListener listener = new EventDataRcvListener();
        listener.getEventData4Buf(new DTSResultSet());
        // The repeated sequence 0x7001 is dropped, so the latest event keeps mark 0xAA; the 0x7002
        // event with time byte 0xFF is skipped; of the 21 violations with sub-info 0xF902 the
        // oldest is dropped, so 20 remain and the first is i = 1, hex 0623F9020101.
        listener.onRecive(event(0x7001, 0xF901, 1, 0xAA));
        listener.onRecive(event(0x7001, 0xF901, 1, 0xBB));
        listener.onRecive(event(0x7002, 0xF901, 0xFF, 0xCC));
        for (int i = 0; i <= 20; i++) {
            listener.onRecive(event(0x7100 + i, 0xF902, 1, i));
        }
        DTSResultSet result = new DTSResultSet();
        listener.getEventData4Buf(result);
        assertEquals((byte) 0xAA, result.getBytes("EVENT_DATAS")[5]);
        String[] violations = result.getStringArray("VIOLATE_EVENT_DATAS");
        assertEquals(20, violations.length);
        assertEquals("0623F9020101", violations[0]);
    }

    @Test
    public void eventsArrivingDuringAReadAreKeptForTheNext() throws Exception {
        EventDataRcvListener listener = new EventDataRcvListener();
        listener.getEventData4Buf(new DTSResultSet());
        // One thread feeds 200 distinct violations while the main thread keeps reading; because
        // last is taken before each read, one more read follows the thread's end, and the total
        // must be exactly 200, so none is lost or returned twice between concurrent reads.
        Thread receiver = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                listener.onRecive(event(0x7200 + i, 0xF902, 1, i));
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        receiver.start();
        int returned = 0;
        boolean last = false;
        while (!last) {
            last = !receiver.isAlive();
            DTSResultSet result = new DTSResultSet();
            listener.getEventData4Buf(result);
            String[] violations = result.getStringArray("VIOLATE_EVENT_DATAS");
            returned += violations == null ? 0 : violations.length;
        }
        assertEquals(200, returned);
    }

    /**
     * Builds an event frame: control id 14, the sequence in commandNo, and data 0x06 0x23, two
     * sub-info bytes, a time byte and a mark byte.
     */
    private static RcvFrame event(int sequence, int subInfo, int time, int mark) {
        RcvFrame frame = new RcvFrame();
        frame.setControlId(14);
        frame.setCommandNo(sequence);
        frame.setData(new byte[] {0x06, 0x23, (byte) (subInfo >> 8), (byte) subInfo, (byte) time, (byte) mark});
        return frame;
    }

    private static int[] ids(int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = i + 1;
        }
        return ids;
    }

    private static Map<Integer, byte[]> values(int count, int size) {
        Map<Integer, byte[]> values = new HashMap<Integer, byte[]>();
        for (int i = 1; i <= count; i++) {
            values.put(i, new byte[size]);
        }
        return values;
    }
}
