package it.infofactory.iot.core.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.polidea.rxandroidble.RxBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.iot.core.CommandExecutionStatus;
import it.infofactory.italyinnova.meter.model.MeterGattConfiguration;

@RunWith(RobolectricTestRunner.class)
public class BleCommandQueueTest {
    static final String MAC = "AA:BB:CC:DD:EE:FF";
    final List<String> log = new ArrayList<>();
    BleConnectionManager manager;

    /** A library caller's command: one notification is one frame; a NAK (0x15) fails it. */
    static class Cmd implements ICommand {
        final String name; final long timeout; byte[] resp = new byte[0];
        Cmd(String name, long timeout) { this.name = name; this.timeout = timeout; }
        public byte[] getCommand() { return new byte[]{1}; }
        public String getCommandAction() { return name; }
        public String getCommandFailed() { return name + ".FAILED"; }
        public String getCommandSuccess() { return name + ".SUCCESS"; }
        public boolean notifyProgress() { return false; }
        public int getCurrCommandIndex() { return 1; }
        public int getNumOfCommandsToExecute() { return 1; }
        public long getCommandTimeout() { return timeout; }
        public boolean isFrameCompleted() { return resp.length > 0; }
        public void addNotification(byte[] b) { resp = b; }
        public byte[] getResponse() { return resp; }
        public void resetResponse() { resp = new byte[0]; }
        public CommandExecutionStatus notifyResponse(byte[] b, String s, int e) {
            return b[4] == 0x15 ? CommandExecutionStatus.FAILED : CommandExecutionStatus.SUCCESS;
        }
    }

    class Recorder implements UIMessageInterface {
        public void onCommandSuccessiful(String a, String c, byte[] r) { log.add("ok " + a + " " + c + " " + ByteArrayUtils.printBytesinHexStr(r)); }
        public void onCommandFailed(String a, String c, byte[] r) { log.add("fail " + a + " " + c + " " + ByteArrayUtils.printBytesinHexStr(r)); }
        public void onCommandProgress(String a, String c, byte[] r, int d, int t) { log.add("progress " + c); }
        public void onConnectionFailure(String d, Throwable t) { log.add("connection failed " + d); }
        public void onError(String d, Integer i, String m, Integer c) { }
        public void didUpdated(String m) { }
        public void didConnected(String a) { }
        public void didDisconnected(String a) { }
        public void connectionEstablished(RxBleDevice d) { }
    }

    /** A BLE frame: 02 proto dest src id [size payload] checksum(2) 03; an ACK (id FF) has no size byte. */
    static byte[] frame(int id, int... data) {
        boolean ack = id == 0xFF;
        byte[] f = new byte[ack ? 8 : 9 + data.length];
        f[0] = 2; f[1] = 1; f[2] = (byte) 0xCC; f[3] = (byte) 0xBB; f[4] = (byte) id;
        if (!ack) {
            f[5] = (byte) data.length;
            for (int i = 0; i < data.length; i++) f[6 + i] = (byte) data[i];
        }
        f[f.length - 1] = 3;
        return ByteArrayUtils.checkSum(f);
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new BleConnectionManager(activity, new Recorder(), 5, new MeterGattConfiguration());
    }

    /**
     * Gives the manager its device. A silent device leaves the link pending, so no failure comes
     * in the middle of a test; otherwise the link fails.
     */
    private void connect(boolean silent) {
        if (silent) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter.getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> { });
        }
        manager.connect(MAC);
    }

    @Test
    public void queueReportsSuccessFailureAndTimeoutAndMovesOn() {
        connect(true);
        manager.enqueue(new Cmd("a", 1000));
        manager.enqueue(new Cmd("b", 1000));
        manager.enqueue(new Cmd("c", 3000));
        byte[] ack = frame(0xFF), nak = frame(0x15);
        manager.notifyResponse(ack);
        manager.notifyResponse(nak);
        assertEquals(Arrays.asList("ok " + MAC + " a.SUCCESS " + ByteArrayUtils.printBytesinHexStr(ack),
                "fail " + MAC + " b.FAILED " + ByteArrayUtils.printBytesinHexStr(nak)), log);
        // Only c's own timeout is pending: earlier ones were cancelled by the responses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(2, log.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("fail " + MAC + " c.FAILED ", log.get(2));
        // The queue is empty now: a late response reaches nobody.
        manager.notifyResponse(ack);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, log.size());
    }

    @Test
    public void notificationsAreValidatedBeforeTheCommandSeesThem() {
        connect(true);
        manager.onNotificationReceived(frame(0xFF)); // no command waits for it: ignored
        manager.enqueue(new Cmd("p", 5000));
        manager.enqueue(new Cmd("q", 5000));
        byte[] badStart = frame(0xFF); badStart[0] = 1; ByteArrayUtils.checkSum(badStart);
        byte[] badEnd = frame(0xFF); badEnd[7] = 4;
        byte[] badSum = frame(0xFF); badSum[6]++;
        byte[] ackTooLong = ByteArrayUtils.checkSum(new byte[]{2, 1, (byte) 0xCC, (byte) 0xBB, (byte) 0xFF, 0, 0, 0, 3});
        byte[] sizeTooBig = frame(0x10, 0x55); sizeTooBig[5] = 2; ByteArrayUtils.checkSum(sizeTooBig);
        byte[] tooShort = {2, 1, (byte) 0xCC, (byte) 0xBB, (byte) 0xFF, 0, 3};
        for (byte[] f : new byte[][]{badStart, badEnd, badSum, ackTooLong, sizeTooBig, tooShort}) {
            manager.onNotificationReceived(f);
        }
        assertEquals(0, log.size());
        byte[] data = frame(0x10, 0x55);
        manager.onNotificationReceived(data);
        manager.onNotificationReceived(frame(0xFF));
        assertEquals(Arrays.asList("ok " + MAC + " p.SUCCESS " + ByteArrayUtils.printBytesinHexStr(data),
                "ok " + MAC + " q.SUCCESS " + ByteArrayUtils.printBytesinHexStr(frame(0xFF))), log);
    }

    @Test
    public void aFailingConnectionGivesUpAfterItsRetries() throws InterruptedException {
        connect(false);
        for (int i = 0; i < 100 && manager.getDevice() != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("connection failed " + MAC), log);
        assertNull(manager.getDeviceInfo());
        // With no device left, a read, a write or a command reports the failure with no address.
        manager.readCharacteristic(MeterGattConfiguration.level);
        manager.writeCharacteristic(MeterGattConfiguration.level, new byte[]{1});
        manager.execute((connection, listener, info) -> log.add("executed"));
        assertEquals(Arrays.asList("connection failed " + MAC, "connection failed null",
                "connection failed null", "connection failed null"), log);
    }
}
