// Plain stand-in for the engraver (a device, not rebuilt). It speaks the frames that the core's
// replacement (stubs/native/lasercore.c) describes: it answers the core's requests, keeps what is
// set, runs a mark job or a firmware update to its end over a few seconds with progress, honours
// pause, resume and stop, and reports the fault that it was started with, as far as the fault-check
// mask lets it. Its logic takes bytes in (receive) and gives bytes out (the consumer), on one thread
// of its own; serve() puts it behind TCP port 8000 and announces it to UDP port 1234.
//
// Run on its own: java -cp target/classes engraver.EngraverStandIn NAME ADDRESS [FAULT]
package engraver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class EngraverStandIn {
    public static final int TCP_PORT = 8000;
    public static final int SCAN_PORT = 1234;
    private static final int TICK_MS = 100;
    private static final int MARKING = 1, PREVIEWING = 2, PAUSED = 3, IDLE = 0;

    private final String name;
    private final String address;
    private final int fault;
    private final Consumer<byte[]> out;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private String firmware = "1.0.0";
    private String ssid;
    private String password = "12345678";
    private int faultMask, switchCode, markMode;
    private int[] markRange = new int[4];
    private int status = IDLE;

    private ByteArrayOutputStream job = new ByteArrayOutputStream();
    private int jobSize = -1, jobObjects, jobEstimate;
    private ScheduledFuture<?> run;
    private int ticksDone, ticksTotal;

    private byte[] firmwareHeader;
    private ByteArrayOutputStream firmwareData;

    public EngraverStandIn(String name, String address, int fault, Consumer<byte[]> out) {
        this.name = name;
        this.address = address;
        this.fault = fault;
        this.out = out;
        this.ssid = name;
    }

    /** Bytes from the core; handled in order on the engraver's own thread. */
    public void receive(byte[] data, int offset, int length) {
        byte[] copy = Arrays.copyOfRange(data, offset, offset + length);
        worker.execute(() -> {
            rx.write(copy, 0, copy.length);
            byte[] buf = rx.toByteArray();
            int at = 0;
            while (buf.length - at >= 7) {
                if ((buf[at] & 0xff) != 0xA5 || (buf[at + 1] & 0xff) != 0x5A) {
                    at++;
                    continue;
                }
                int n = le(buf).getInt(at + 3);
                if (buf.length - at < 7 + n) break;
                handle(buf[at + 2] & 0xff, Arrays.copyOfRange(buf, at + 7, at + 7 + n));
                at += 7 + n;
            }
            rx.reset();
            rx.write(buf, at, buf.length - at);
        });
    }

    public void close() {
        worker.shutdownNow();
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void send(int cmd, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(7 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 0xA5).put((byte) 0x5A).put((byte) cmd).putInt(payload.length).put(payload);
        out.accept(frame.array());
    }

    private void sendInts(int cmd, int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        send(cmd, b.array());
    }

    private void sendText(int cmd, String text) {
        send(cmd, text.getBytes(StandardCharsets.UTF_8));
    }

    private void setStatus(int newStatus) {
        status = newStatus;
        sendInts(0x90, status);
    }

    private void handle(int cmd, byte[] p) {
        ByteBuffer in = le(p);
        switch (cmd) {
            case 0x01:
                sendText(0x81, "{\"name\":\"" + name + "\",\"address\":\"" + address + "\",\"model\":\"SL2\",\"firmware\":\""
                        + firmware + "\",\"markMode\":" + markMode + ",\"switchCode\":" + switchCode
                        + ",\"markRange\":" + markRange[2] + "}");
                break;
            case 0x02:
                sendText(0x82, ssid + "," + password);
                break;
            case 0x03: {
                String text = new String(p, StandardCharsets.UTF_8);
                int nul = text.indexOf('\0');
                ssid = text.substring(0, nul);
                password = text.substring(nul + 1);
                sendText(0x82, ssid + "," + password);
                break;
            }
            case 0x04:
                sendInts(0x84, fault & faultMask);
                break;
            case 0x05:
                faultMask = in.getInt();
                if ((fault & faultMask) != 0) sendInts(0x84, fault & faultMask);
                break;
            case 0x06:
                switchCode = in.getInt();
                break;
            case 0x07:
                markMode = in.getInt();
                break;
            case 0x08:
                // Mark mode, switch code and range are only stored and echoed back by 0x01, which
                // sends only range element 2. They change nothing about a run.
                for (int i = 0; i < 4; i++) markRange[i] = in.getInt();
                break;
            case 0x10:
                stopRun();
                if (status != IDLE) setStatus(IDLE);
                jobSize = in.getInt();
                jobObjects = in.getInt();
                jobEstimate = in.getInt();
                job = new ByteArrayOutputStream();
                break;
            case 0x11:
                job.write(p, 0, p.length);
                break;
            case 0x12:
            case 0x16:
                // The job bytes are never read. A run starts only when their count matches the
                // size announced by 0x10 and at least one object was announced. The run is a
                // timer, not marking. Commands 0x12 and 0x16 both start it.
                if (jobSize >= 0 && job.size() == jobSize && jobObjects > 0 && status == IDLE) startRun();
                break;
            case 0x13:
                if (status != IDLE) {
                    stopRun();
                    setStatus(IDLE);
                }
                break;
            case 0x14:
                if (status == MARKING) setStatus(PAUSED);
                break;
            case 0x15:
                if (status == PAUSED) setStatus(MARKING);
                break;
            case 0x17:
                if (status == IDLE) setStatus(PREVIEWING);
                break;
            case 0x18:
                if (status == PREVIEWING) setStatus(IDLE);
                break;
            case 0x20:
                firmwareHeader = p;
                firmwareData = new ByteArrayOutputStream();
                sendInts(0xA1, 0);
                break;
            case 0x21:
                if (firmwareData == null) break;
                firmwareData.write(p, 0, p.length);
                sendInts(0xA1, (int) (firmwareData.size() * 50L / Math.max(1, le(firmwareHeader).getInt(36))));
                break;
            case 0x22:
                finishFirmware();
                break;
            default:
                break;
        }
    }

    private void startRun() {
        ticksDone = 0;
        // a few seconds at most, whatever the estimate
        ticksTotal = Math.max(1, Math.min(jobEstimate, 3)) * 1000 / TICK_MS;
        setStatus(MARKING);
        sendInts(0x91, 0, 0);
        run = worker.scheduleAtFixedRate(() -> {
            if (status != MARKING) return;
            ticksDone++;
            int seconds = (ticksDone * TICK_MS + 999) / 1000;
            sendInts(0x91, ticksDone * 100 / ticksTotal, seconds);
            if (ticksDone >= ticksTotal) {
                stopRun();
                setStatus(IDLE);
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void stopRun() {
        if (run != null) run.cancel(false);
        run = null;
    }

    private void finishFirmware() {
        if (firmwareData == null) return;
        ByteBuffer head = le(firmwareHeader);
        byte[] data = firmwareData.toByteArray();
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        firmwareData = null;
        if (data.length != head.getInt(36) || sum != head.getInt(40)) {
            sendInts(0xA1, -1);
            return;
        }
        String version = new String(firmwareHeader, 4, 16, StandardCharsets.UTF_8).replace("\0", "");
        int[] step = {0};
        ScheduledFuture<?>[] writing = new ScheduledFuture<?>[1];
        // The write to flash is only imitated. Ten ticks raise the progress from 55 to 100. After
        // that, only the version text from header bytes 4 to 19 is kept, and the image itself is
        // dropped.
        writing[0] = worker.scheduleAtFixedRate(() -> {
            step[0]++;
            sendInts(0xA1, 50 + step[0] * 5);
            if (step[0] == 10) {
                firmware = version;
                writing[0].cancel(false);
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** The engraver on the network: TCP on ADDRESS:8000, and "DEVINFO;NAME;ADDRESS" to the scan port. */
    public static Closeable serve(String name, String address, int fault) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, TCP_PORT));
        DatagramSocket announcer = new DatagramSocket();
        String scanAddress = System.getProperty("lasercore.scanAddress", "255.255.255.255");
        announcer.setBroadcast(true);
        ScheduledExecutorService announce = Executors.newSingleThreadScheduledExecutor();
        byte[] info = ("DEVINFO;" + name + ";" + address).getBytes(StandardCharsets.UTF_8);
        announce.scheduleAtFixedRate(() -> {
            try {
                announcer.send(new DatagramPacket(info, info.length, InetAddress.getByName(scanAddress), SCAN_PORT));
            } catch (IOException ignored) {
                // nobody listening yet
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
        Socket[] current = new Socket[1];
        // one engraver, which keeps what it was set across reconnects, writing to the connected client
        EngraverStandIn engraver = new EngraverStandIn(name, address, fault, bytes -> {
            try {
                OutputStream os = current[0].getOutputStream();
                os.write(bytes);
                os.flush();
            } catch (IOException ignored) {
                // the app went away
            }
        });
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    current[0] = client;
                    InputStream is = client.getInputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) > 0; ) engraver.receive(buf, 0, n);
                } catch (IOException ignored) {
                    // the next client
                }
            }
        }, "engraver-" + name);
        acceptor.setDaemon(true);
        acceptor.start();
        return () -> {
            announce.shutdownNow();
            announcer.close();
            server.close();
            engraver.close();
            if (current[0] != null) current[0].close();
        };
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Sielux-SL2-A";
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        int fault = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        serve(name, address, fault);
        System.out.println("engraver " + name + " on " + address + ":" + TCP_PORT);
        Thread.currentThread().join();
    }
}
