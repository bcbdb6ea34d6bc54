package com.valdania.minidigi.common.android.coreservice.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the DTS unit, a Bluetooth device that these machines do not have. It is not the
 * unit's firmware: it is a bonded device named 12345678 on Robolectric's shadow adapter and the far
 * end of the shadow RFCOMM socket. It reads the service's frames, answers each request (control
 * ID 5) with a reply (control ID 6, same sequence) computed from its resource table, record list
 * and user file, keeps the event notifications (0xD) it gets, and sends event frames (14) while
 * linked. While the adapter discovers, it plays the radio. Tests can make it fall silent, stop
 * answering, refuse a connect or drop the link.
 */
public class DTSUnitStandIn implements Closeable {

    public static final String NAME = "12345678";
    public static final String ADDRESS = "00:11:22:33:44:55";
    /** The seconds between the service's event checks. */
    public static final int EVENT_CHECK_RESOURCE = 44018;
    public static final int EVENT_INTERVAL_MS = 200;

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    /** Event sequence numbers go on across tests: the service remembers those it has seen. */
    private static int eventSequence = 0x8000;

    public final BluetoothDevice device;
    public final Map<Integer, byte[]> resources = new ConcurrentHashMap<Integer, byte[]>();
    /** Each record request's data after its command ID, in the order received. */
    public final List<byte[]> records = new CopyOnWriteArrayList<byte[]>();
    /** The data of each event notification received. */
    public final List<byte[]> notifications = new CopyOnWriteArrayList<byte[]>();
    /** The command ID of each request received. */
    public final List<Integer> commands = new CopyOnWriteArrayList<Integer>();
    /** Other devices the radio hears. */
    public final List<BluetoothDevice> neighbours = new CopyOnWriteArrayList<BluetoothDevice>();
    public final byte[] userFile = new byte[256];

    /** false: requests go unanswered. */
    public volatile boolean answering = true;
    /** false: no more events. */
    public volatile boolean sendingEvents = true;
    /** true: connects fail. */
    public volatile boolean refusing = false;
    /** true while a fresh socket waits for the service's connect. */
    public volatile boolean listening = false;

    private final Queue<Integer> violations = new ConcurrentLinkedQueue<Integer>();
    private volatile boolean dropping = false;
    private volatile boolean closed = false;
    private final Thread linkThread;
    private final Thread radioThread;

    public DTSUnitStandIn() {
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        resources.put(EVENT_CHECK_RESOURCE, new byte[] {0x00, 0x03});
        for (int i = 0; i < userFile.length; i++) {
            userFile[i] = (byte) i;
        }
        linkThread = new Thread(this::runLinks, "DTSUnitStandIn-link");
        radioThread = new Thread(this::runRadio, "DTSUnitStandIn-radio");
        linkThread.setDaemon(true);
        radioThread.setDaemon(true);
        linkThread.start();
        radioThread.start();
    }

    /** Sends an event with this sub-info (not 0xF901) with the next event. */
    public void queueViolation(int subInfo) {
        violations.add(subInfo);
    }

    /** Ends the link from this side. */
    public void dropLink() {
        dropping = true;
    }

    @Override
    public void close() {
        closed = true;
        try {
            linkThread.join(2000);
            radioThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runLinks() {
        UUID uuid = UUID.randomUUID();
        while (!closed) {
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
                listening = true;
                while (!closed && !refusing && !socket.isConnected()) {
                    Thread.sleep(10);
                }
                listening = false;
                if (socket.isConnected()) {
                    serve(socket);
                } else if (refusing) {
                    socket.close();
                    while (!closed && refusing) {
                        Thread.sleep(10);
                    }
                }
                socket.close();
                ShadowBluetoothDevice.reset();
                dropping = false;
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /** Answers the service until it closes the link, or until this side drops it. */
    private void serve(BluetoothSocket socket) throws IOException, InterruptedException {
        InputStream fromService = shadowOf(socket).getOutputStreamSink();
        OutputStream toService = shadowOf(socket).getInputStreamFeeder();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        long nextEvent = System.currentTimeMillis() + EVENT_INTERVAL_MS;
        while (!closed && !dropping && socket.isConnected()) {
            int available = fromService.available();
            if (available > 0) {
                byte[] chunk = new byte[available];
                int read = fromService.read(chunk);
                pending.write(chunk, 0, read);
                byte[] rest = handleFrames(pending.toByteArray(), toService);
                pending.reset();
                pending.write(rest);
            }
            if (System.currentTimeMillis() >= nextEvent) {
                nextEvent += EVENT_INTERVAL_MS;
                if (sendingEvents) {
                    Integer violation = violations.poll();
                    toService.write(event(violation == null ? 0xF901 : violation));
                    toService.flush();
                }
            }
            Thread.sleep(5);
        }
        toService.close();
    }

    /** Handles each whole frame in buffer and returns the bytes after the last one. */
    private byte[] handleFrames(byte[] buffer, OutputStream toService) throws IOException {
        int pos = 0;
        while (true) {
            while (pos < buffer.length && buffer[pos] != STX) {
                pos++;
            }
            if (buffer.length - pos < 3) {
                break;
            }
            int size = number(buffer, pos + 1, 2) + 6;
            if (buffer.length - pos < size) {
                break;
            }
            int sequence = number(buffer, pos + 5, 2);
            int controlId = number(buffer, pos + 11, 2);
            byte[] data = Arrays.copyOfRange(buffer, pos + 13, pos + size - 2);
            pos += size;
            if (controlId == 0xD) {
                notifications.add(data);
            } else if (controlId == 5) {
                commands.add(number(data, 0, 2));
                byte[] reply = reply(data);
                if (answering) {
                    toService.write(frame(sequence, 6, reply));
                    toService.flush();
                }
            }
        }
        return Arrays.copyOfRange(buffer, Math.min(pos, buffer.length), buffer.length);
    }

    /** The reply data to one request, in the layout CommandLogic's analysis methods read. */
    private byte[] reply(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (number(request, 0, 2)) {
            case 0x224: {
                int count = number(request, 4, 2);
                ByteArrayOutputStream entries = new ByteArrayOutputStream();
                int found = 0;
                for (int i = 0; i < count; i++) {
                    int id = number(request, 6 + i * 2, 2);
                    byte[] value = resources.get(id);
                    if (value != null) {
                        found++;
                        put(entries, id, 2);
                        entries.write(value.length);
                        entries.write(value, 0, value.length);
                    }
                }
                out.write(0);
                put(out, 2 + 4 + 2 + entries.size(), 2);
                put(out, 1, 4);
                put(out, found, 2);
                out.write(entries.toByteArray(), 0, entries.size());
                break;
            }
            case 0x223: {
                int count = number(request, 8, 2);
                int pos = 10;
                for (int i = 0; i < count; i++) {
                    int length = request[pos + 2] & 0xFF;
                    resources.put(number(request, pos, 2), Arrays.copyOfRange(request, pos + 3, pos + 3 + length));
                    pos += 3 + length;
                }
                out.write(0);
                break;
            }
            case 0x300:
                records.add(Arrays.copyOfRange(request, 2, request.length));
                out.write(0);
                break;
            case 0x204: {
                int offset = number(request, 2, 4);
                int size = number(request, 6, 2);
                if (offset + size > userFile.length) {
                    out.write(1);
                } else {
                    out.write(0);
                    put(out, size + 2, 2);
                    out.write(userFile, offset, size);
                }
                break;
            }
            default:
                out.write(request, 0, request.length);
                break;
        }
        return out.toByteArray();
    }

    /** An event frame: 0x0623, sub-info, a time byte, then the rest, 40 bytes in all. */
    private static byte[] event(int subInfo) {
        byte[] data = new byte[40];
        data[0] = 0x06;
        data[1] = 0x23;
        data[2] = (byte) (subInfo >> 8);
        data[3] = (byte) subInfo;
        data[4] = (byte) (System.currentTimeMillis() / 1000 % 0xFF);
        synchronized (DTSUnitStandIn.class) {
            eventSequence = eventSequence == 0xFFFF ? 0x8000 : eventSequence + 1;
            data[5] = (byte) (eventSequence >> 8);
            data[6] = (byte) eventSequence;
            return frame(eventSequence, 14, data);
        }
    }

    /** STX, length, cdg, sequence, serial, control ID, data, BCC, ETX. */
    private static byte[] frame(int sequence, int controlId, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 9 + data.length;
        out.write(STX);
        put(out, length, 2);
        put(out, 0x10000 - length, 2);
        put(out, sequence, 2);
        put(out, 0, 4);
        put(out, controlId, 2);
        out.write(data, 0, data.length);
        byte[] body = out.toByteArray();
        int sum = 0;
        for (int i = 1; i < body.length; i++) {
            sum += body[i] & 0xFF;
        }
        out.write((0x100 - (sum & 0xFF)) & 0xFF);
        out.write(ETX);
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >> (i * 8)) & 0xFF);
        }
    }

    private static int number(byte[] bytes, int start, int length) {
        int value = 0;
        for (int i = start; i < start + length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** Plays the radio while the adapter discovers: itself and its neighbours found, then done. */
    private void runRadio() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        while (!closed) {
            if (adapter.isDiscovering()) {
                List<BluetoothDevice> heard = new ArrayList<BluetoothDevice>();
                heard.add(device);
                heard.addAll(neighbours);
                for (BluetoothDevice found : heard) {
                    Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, found);
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                }
                adapter.cancelDiscovery();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
