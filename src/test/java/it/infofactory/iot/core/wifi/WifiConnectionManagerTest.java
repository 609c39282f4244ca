/*
 * Drives the Wi-Fi connection manager service under Robolectric, with a real UDP socket on
 * loopback standing in for the device. Incoming frames are fed straight into didReceivedMessage,
 * outgoing commands are read back from the device socket, and events() turns the service's
 * broadcasts into short strings. Command timeouts and the disconnected-device check run on the
 * main looper, so idle advances its clock instead of waiting. Cmd builds frames through
 * createCommand, and the last test pins down their layout.
 */
package it.infofactory.iot.core.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import it.infofactory.iot.core.ByteArrayUtils;
import it.infofactory.italyinnova.meter.wifi.command.ConnectCommand;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionManagerTest {
    /**
     * TYPE is both the device type written into frames and the type Svc reports, so frames
     * carrying another type byte are rejected. DISCOVERY is the command id that Svc treats as an
     * announcement.
     */
    static final byte TYPE = 0x21, DISCOVERY = 0x10;
    static final String IP = "127.0.0.1";
    Svc svc;
    DatagramSocket device;

    /** The manager as an app writes it: frames with command id 0x10 are discovery announcements. */
    public static class Svc extends AbstractWifiConnectionManagerService {
        @Override
        public void onCreate() {
            super.onCreate();
            mMessageResponseFactory = new MessageResponseFactory() {
                public IResponse getResponseParser(byte[] r) {
                    // Only the command-id byte is inspected; the other response members do nothing
                    // or return false or null.
                    boolean discovery = r[WifiProtocolConstants.POS_COMMAND_ID] == DISCOVERY;
                    return new IResponse() {
                        public void parse(byte[] response, DeviceInfo target) { }
                        public boolean updateModel() { return false; }
                        public boolean ack() { return false; }
                        public String nack() { return null; }
                        public boolean updateHistory() { return false; }
                        public boolean isDiscovery() { return discovery; }
                    };
                }
            };
        }
        protected byte getDeviceType() { return TYPE; }
        protected DeviceInfo createDeviceInfo(String address, int port) { return new DeviceInfo(address, port); }
    }

    static class Cmd extends WifiBaseCommand {
        final byte id; final byte[] data;
        Cmd(int id, byte... data) { this.id = (byte) id; this.data = data; }
        /**
         * Builds a frame with this id and data. TYPE lands at position 1 and the argument 1 at
         * position 2, as createCommandLaysOutTheFrame checks.
         */
        public byte[] getCommand() { return createCommand(id, data, 1, TYPE); }
        public String getCommandSuccess() { return "cmd.ok"; }
        public String getCommandFailed() { return "cmd.failed"; }
        public boolean notifyProgress() { return false; }
        public int getCurrCommandIndex() { return 1; }
        public int getNumOfCommandsToExecute() { return 1; }
        /**
         * The tests advance the looper by exactly these 1000 ms to trigger each timeout.
         */
        public long getCommandTimeout() { return 1000; }
    }

    /**
     * Gives the bytes of a one-off command, used both as device replies and as expected outgoing
     * frames.
     */
    static byte[] frame(int id, byte... data) { return new Cmd(id, data).getCommand(); }

    /** The receiver as an app writes it. */
    public static class Receiver extends AbstractUDPMessageReceiverService {
        /**
         * Returns null; the test hands the receiver a manager through setConnectionService
         * instead.
         */
        public AbstractWifiConnectionManagerService getConnectionManager() { return null; }
    }

    @Before
    public void setUp() throws Exception {
        svc = Robolectric.buildService(Svc.class).create().get();
        // Binds to a free loopback port with a 5 s receive timeout, so a frame that never comes
        // fails the test instead of hanging it.
        device = new DatagramSocket(0, InetAddress.getByName(IP));
        device.setSoTimeout(5000);
    }

    @After
    public void tearDown() { device.close(); }

    byte[] received() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        device.receive(p);
        // Trims the 512-byte buffer to the datagram's length, so an empty datagram gives an empty
        // array.
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    /**
     * Counts only broadcasts with the manager's action. Each becomes "msg address", followed by
     * the action extra and "index/total" when those extras are present.
     */
    List<String> events() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (!AbstractWifiConnectionManagerService.WIFI_CONNECTION_MANAGER.equals(i.getAction())) continue;
            String e = i.getStringExtra("msg") + " " + i.getStringExtra("address");
            if (i.hasExtra("action")) e += " " + i.getStringExtra("action");
            if (i.hasExtra("currCommandIndex")) e += " " + i.getIntExtra("currCommandIndex", -1) + "/" + i.getIntExtra("numOfCommandsToExecute", -1);
            out.add(e);
        }
        return out;
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, firing timers without
     * real waiting.
     */
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void validFrameDiscoversDeviceOnce() {
        // The second announcement from the same address adds no second deviceDiscovered event.
        svc.didReceivedMessage(IP, frame(DISCOVERY));
        svc.didReceivedMessage(IP, frame(DISCOVERY));
        assertEquals(Arrays.asList("deviceDiscovered " + IP), events());
        assertEquals(IP, svc.getDeviceInfo(IP).getAddress());
    }

    @Test
    public void silentDevicesAreDroppedByThePeriodicCheck() {
        String other = "127.0.0.2";
        svc.didReceivedMessage(IP, frame(DISCOVERY));
        svc.didReceivedMessage(other, frame(DISCOVERY));
        svc.setSelectedDevice(IP);
        // Dates IP 16 s in the past while other stays fresh. The first check runs at 10 s, so
        // nothing happens after 9999 ms and the drop comes at 10000.
        svc.getDeviceInfo(IP).setTimestamp(new Date(System.currentTimeMillis() - 16000));
        svc.startCheckDisconnectedDevices();
        idle(9999);
        assertEquals(2, events().size());
        idle(1);
        assertEquals("deviceDisconected " + IP, events().get(2));
        // Dropping the selected device also clears the selection.
        assertNull(svc.getDeviceInfo(IP));
        assertNull(svc.getSelectedDevice());
        assertNotNull(svc.getDeviceInfo(other));
        // The check repeats every 10 s.
        svc.getDeviceInfo(other).setTimestamp(new Date(System.currentTimeMillis() - 16000));
        idle(10000);
        assertEquals("deviceDisconected " + other, events().get(3));
        assertEquals(4, events().size());
    }

    @Test
    public void commandIsRetriedTwiceThenFailsAndTheNextOneIsSent() throws Exception {
        Cmd first = new Cmd(0x20, (byte) 7), second = new Cmd(0x22);
        int port = device.getLocalPort();
        // Both commands target the device socket's port. second is sent only after first has
        // ended.
        svc.enqueue(first, IP, port);
        svc.enqueue(second, IP, port);
        svc.setSelectedDevice(IP);
        assertArrayEquals(first.getCommand(), received());
        // Each frame with command id 0x15 is followed by first being sent again, unchanged.
        byte[] nak = frame(0x15);
        svc.didReceivedMessage(IP, nak);
        assertArrayEquals(first.getCommand(), received());
        svc.didReceivedMessage(IP, nak);
        assertArrayEquals(first.getCommand(), received());
        // The replies announce the device, but the two failures raise no error event yet.
        assertEquals(Arrays.asList("deviceDiscovered " + IP), events());
        idle(1000); // third failure: the timeout
        // After three attempts the command reports its failure text and the queue moves on to
        // second.
        assertEquals(Arrays.asList("deviceDiscovered " + IP, "onCommandError " + IP + " cmd.failed"), events());
        assertArrayEquals(second.getCommand(), received());
    }

    @Test
    public void aCommandWithNoDeviceSelectedStillTimesOutAndTheNextOneIsSent() throws Exception {
        Cmd first = new Cmd(0x20), second = new Cmd(0x22);
        svc.enqueue(first, IP, device.getLocalPort());
        svc.enqueue(second, IP, device.getLocalPort());
        assertArrayEquals(first.getCommand(), received());
        // With no device selected and no replies, each 1000 ms timeout alone causes a resend:
        // three sends, then the error and the next command. No frame arrives, so no
        // deviceDiscovered event appears.
        idle(1000);
        assertArrayEquals(first.getCommand(), received());
        idle(1000);
        assertArrayEquals(first.getCommand(), received());
        idle(1000);
        assertEquals(Arrays.asList("onCommandError " + IP + " cmd.failed"), events());
        assertArrayEquals(second.getCommand(), received());
    }

    @Test
    public void theReceiverListensOnceAndStopsWithItsService() throws Exception {
        // The receiver takes its port from the shared WifiConfiguration singleton. The old port is
        // saved here and put back at the end.
        WifiConfiguration settings = WifiConfiguration.getInstance();
        int port = settings.port;
        // Binds and closes a socket to pick a port that is free at this moment.
        try (DatagramSocket free = new DatagramSocket()) { settings.port = free.getLocalPort(); }
        List<String> delivered = new CopyOnWriteArrayList<>();
        // A Svc that only records the sender address of each delivered frame, so deliveries can be
        // counted.
        AbstractWifiConnectionManagerService counter = new Svc() {
            @Override
            public void didReceivedMessage(String address, byte[] msg) { delivered.add(address); }
        };
        // Started as the system starts a service: created, then given its start command.
        ServiceController<Receiver> controller = Robolectric.buildService(Receiver.class).create().startCommand(0, 1);
        Receiver receiver = controller.get();
        receiver.setConnectionService(counter);
        try (MulticastSocket sender = new MulticastSocket()) {
            sender.setTimeToLive(0); // this machine only
            // Goes to the configured broadcast address and port. The length 11 is that of a frame
            // with no data.
            DatagramPacket packet = new DatagramPacket(frame(DISCOVERY), 11, InetAddress.getByName(settings.broadcastIp), settings.port);
            // Resends until the receiver's thread is up and a first frame arrives, at most 100
            // tries 50 ms apart.
            for (int i = 0; i < 100 && delivered.isEmpty(); i++) {
                sender.send(packet);
                Thread.sleep(50);
            }
            // Lets late warm-up frames arrive and clears the list, then sends one frame, so
            // exactly one delivery is expected.
            Thread.sleep(200);
            delivered.clear();
            sender.send(packet);
            Thread.sleep(300);
        }
        assertEquals(1, delivered.size());

        // Destroying the service must end the receiver thread within 2 s.
        controller.destroy();
        receiver.UDPBroadcastThread.join(2000);
        assertFalse(receiver.UDPBroadcastThread.isAlive());
        settings.port = port;
    }

    @Test
    public void connectCommandReportsProgressThenSuccess() throws Exception {
        // ConnectCommand sends an empty datagram at the start and again after the first 0x30
        // reply. The second 0x30 completes it, with a 1/2 progress event in between.
        svc.enqueue(new ConnectCommand(), IP, device.getLocalPort());
        assertEquals(0, received().length);
        svc.didReceivedMessage(IP, frame(0x30));
        assertEquals(0, received().length);
        svc.didReceivedMessage(IP, frame(0x30));
        assertEquals(Arrays.asList("deviceDiscovered " + IP,
                "onCommandProgress " + IP + " " + ConnectCommand.class.getName() + " 1/2",
                "onCommandSuccessiful " + IP + " " + ConnectCommand.SUCCESS), events());
    }

    @Test
    public void invalidFramesAreDroppedAndAnAckWithoutPayloadReachesTheQueue() throws Exception {
        svc.enqueue(new Cmd(0x22), IP, device.getLocalPort());
        received();
        // 0xFF with no data gives an 11-byte ack. Index 9 lies in the checksum and index 10 holds
        // the end byte 3.
        byte[] ack = frame(0xFF);
        assertEquals(11, ack.length);
        byte[] badStart = ack.clone(); badStart[0] = 1; ByteArrayUtils.checkSum(badStart);
        byte[] badEnd = ack.clone(); badEnd[10] = 4;
        byte[] badSum = ack.clone(); badSum[9]++;
        // The 12-byte copy is checksummed, given an end byte 3 and checksummed again, so its
        // length is what is wrong.
        byte[] ackTooLong = ByteArrayUtils.checkSum(Arrays.copyOf(ack, 12)); ackTooLong[11] = 3;
        ByteArrayUtils.checkSum(ackTooLong);
        byte[] sizeTooBig = frame(0x20, (byte) 1, (byte) 2); sizeTooBig[6] = 3; ByteArrayUtils.checkSum(sizeTooBig);
        byte[] tooShort = ByteArrayUtils.checkSum(new byte[]{2, TYPE, 1, -1, -1, -1, 0, 0, 0, 3});
        byte[] otherType = ack.clone(); otherType[1] = 0x22; ByteArrayUtils.checkSum(otherType);
        // badStart changes the start byte, badEnd the end byte and badSum a checksum byte.
        // ackTooLong is one byte longer, sizeTooBig claims 3 data bytes where 2 follow, tooShort
        // has 10 bytes and otherType carries another device type.
        for (byte[] f : new byte[][]{badStart, badEnd, badSum, ackTooLong, sizeTooBig, tooShort, otherType}) {
            svc.didReceivedMessage(IP, f);
        }
        // None of the seven frames announces the device or reaches the queue.
        assertTrue(events().isEmpty());
        assertTrue(svc.getDiscoveredDevicesList().isEmpty());
        // The valid ack both discovers the device and completes the queued Cmd with its success
        // text.
        svc.didReceivedMessage(IP, ack);
        assertEquals(Arrays.asList("deviceDiscovered " + IP, "onCommandSuccessiful " + IP + " cmd.ok"), events());
    }

    @Test
    public void createCommandLaysOutTheFrame() throws Exception {
        // 300 data bytes need a two-byte length: 300 = 0x012C, stored low byte first as 0x2C, 0x01
        // at positions 6 and 7.
        byte[] data = new byte[300];
        data[0] = 0x55; data[299] = 0x66;
        byte[] f = frame(0x42, data);
        // 311 = 8 header bytes + 300 data bytes + 3 trailing bytes, so the last data byte sits at
        // 307 and the end byte 3 at 310.
        assertEquals(311, f.length);
        assertArrayEquals(new byte[]{2, TYPE, 1, -1, -1, 0x42, 0x2C, 0x01, 0x55}, Arrays.copyOf(f, 9));
        assertEquals(0x66, f[307]);
        assertEquals(3, f[310]);
        assertEquals(300, AbstractWifiConnectionManagerService.getMessageDataLenght(f));
        ByteArrayUtils.validateChecksumOrThrow(f, f.length);
        // Empty data gives a zero length field and a checksum that still validates.
        byte[] empty = frame(0x42);
        assertArrayEquals(new byte[]{2, TYPE, 1, -1, -1, 0x42, 0, 0}, Arrays.copyOf(empty, 8));
        ByteArrayUtils.validateChecksumOrThrow(empty, empty.length);
        // The service accepts what createCommand builds.
        svc.didReceivedMessage(IP, f);
        // 0x42 is not DISCOVERY, yet this first valid frame from the address still announces the
        // device.
        assertEquals(Arrays.asList("deviceDiscovered " + IP), events());
    }
}
