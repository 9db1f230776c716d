package com.zw.tool.forward.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * JT808 peers that the proxy tests play over 127.0.0.1: a device that connects to the proxy, and a
 * platform that answers registration and authentication. Frames are built and read here with the
 * 2019 head, independently of the program's own codec.
 */
final class Jt808Peer {

    private Jt808Peer() {
    }

    /** A whole frame, 0x7e flags included, with a 2019 head (version 1, BCD[10] mobile). */
    static byte[] frame(int msgId, String mobile, int sn, byte[] body) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(msgId >> 8);
        raw.write(msgId);
        int props = 0x4000 | body.length;
        raw.write(props >> 8);
        raw.write(props);
        raw.write(1);
        String digits = "0".repeat(20 - mobile.length()) + mobile;
        for (int i = 0; i < 20; i += 2) {
            raw.write((digits.charAt(i) - '0') << 4 | (digits.charAt(i + 1) - '0'));
        }
        raw.write(sn >> 8);
        raw.write(sn);
        raw.writeBytes(body);
        byte[] plain = raw.toByteArray();
        byte check = 0;
        for (byte b : plain) {
            check ^= b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7e);
        for (byte b : plain) {
            escape(out, b);
        }
        escape(out, check);
        out.write(0x7e);
        return out.toByteArray();
    }

    private static void escape(ByteArrayOutputStream out, byte b) {
        if (b == 0x7e || b == 0x7d) {
            out.write(0x7d);
            out.write(b == 0x7e ? 0x02 : 0x01);
        } else {
            out.write(b);
        }
    }

    /** One received frame: its bytes as sent (with flags) and its unescaped head fields and body. */
    record Frame(byte[] wire, int msgId, int version, String mobile, int sn, byte[] body) {

        static Frame parse(byte[] wire) {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int i = 1; i < wire.length - 1; i++) {
                if (wire[i] == 0x7d) {
                    plain.write(wire[++i] == 0x02 ? 0x7e : 0x7d);
                } else {
                    plain.write(wire[i]);
                }
            }
            byte[] p = plain.toByteArray();
            int msgId = (p[0] & 0xff) << 8 | (p[1] & 0xff);
            int props = (p[2] & 0xff) << 8 | (p[3] & 0xff);
            boolean v2019 = (props & 0x4000) != 0;
            int pos = 4;
            int version = v2019 ? p[pos++] : 0;
            int mobileLength = v2019 ? 10 : 6;
            StringBuilder mobile = new StringBuilder();
            for (int i = 0; i < mobileLength; i++) {
                mobile.append(String.format("%02x", p[pos++] & 0xff));
            }
            int sn = (p[pos] & 0xff) << 8 | (p[pos + 1] & 0xff);
            pos += 2;
            byte[] body = Arrays.copyOfRange(p, pos, pos + (props & 0x3ff));
            String trimmed = mobile.toString().replaceFirst("^0+", "");
            return new Frame(wire, msgId, version, trimmed, sn, body);
        }
    }

    /** Reads 0x7e-delimited frames from a stream into a queue until the stream ends. */
    static class Connection implements AutoCloseable {
        final Socket socket;
        final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
        volatile boolean closedByPeer;

        Connection(Socket socket) {
            this.socket = socket;
            Thread reader = new Thread(this::read, "jt808-peer-reader");
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            try (InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream current = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    if (b != 0x7e) {
                        current.write(b);
                        continue;
                    }
                    if (current.size() > 0) {
                        byte[] inner = current.toByteArray();
                        byte[] wire = new byte[inner.length + 2];
                        wire[0] = 0x7e;
                        System.arraycopy(inner, 0, wire, 1, inner.length);
                        wire[wire.length - 1] = 0x7e;
                        received(Frame.parse(wire));
                        current.reset();
                    }
                }
            } catch (IOException ignored) {
                // the connection is gone
            }
            closedByPeer = true;
        }

        void received(Frame frame) {
            frames.add(frame);
        }

        void send(byte[] wire) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(wire);
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        Frame next(int msgId) throws InterruptedException {
            return Jt808Peer.next(frames, msgId);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** A device connected to the proxy. */
    static Connection device(int proxyPort) throws IOException {
        return new Connection(new Socket(InetAddress.getLoopbackAddress(), proxyPort));
    }

    /**
     * A platform: answers 0x0100 with 0x8100 result 0 and its own auth code, and 0x0102 with 0x8001
     * result 0; keeps every frame and every connection it accepts.
     */
    static class Platform implements AutoCloseable {
        private static final Set<Integer> PORTS = ConcurrentHashMap.newKeySet();

        final ServerSocket server;
        final byte[] authCode;
        final List<Connection> connections = new CopyOnWriteArrayList<>();
        final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

        Platform(String authCode) throws IOException {
            this.authCode = authCode.getBytes();
            ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            // an earlier test's destination keeps its port in the database, and a destination on
            // the same address and port is refused, so each platform takes a port not seen before
            while (!PORTS.add(socket.getLocalPort())) {
                ServerSocket other = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
                socket.close();
                socket = other;
            }
            this.server = socket;
            Thread acceptor = new Thread(this::accept, "jt808-platform");
            acceptor.setDaemon(true);
            acceptor.start();
        }

        int port() {
            return server.getLocalPort();
        }

        private void accept() {
            try {
                while (true) {
                    Socket socket = server.accept();
                    connections.add(new Connection(socket) {
                        @Override
                        void received(Frame frame) {
                            // answered before it is recorded, so a test that sees a frame knows
                            // that the answer is on its way
                            answer(this, frame);
                            Platform.this.frames.add(frame);
                        }
                    });
                }
            } catch (IOException ignored) {
                // closed
            }
        }

        private void answer(Connection connection, Frame frame) {
            if (frame.msgId() == 0x0100) {
                byte[] body = new byte[3 + authCode.length];
                body[0] = (byte) (frame.sn() >> 8);
                body[1] = (byte) frame.sn();
                System.arraycopy(authCode, 0, body, 3, authCode.length);
                connection.send(frame(0x8100, frame.mobile(), 1, body));
            } else if (frame.msgId() == 0x0102) {
                connection.send(frame(0x8001, frame.mobile(), 2, ack(frame, 0)));
            }
        }

        Connection connection(int index) {
            return connections.get(index);
        }

        Frame next(int msgId) throws InterruptedException {
            return Jt808Peer.next(frames, msgId);
        }

        @Override
        public void close() throws IOException {
            server.close();
            for (Connection connection : connections) {
                connection.close();
            }
        }
    }

    /** The next frame with this id from the queue, skipping others; fails after 10 s. */
    static Frame next(BlockingQueue<Frame> frames, int msgId) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            Frame frame = frames.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null && frame.msgId() == msgId) {
                return frame;
            }
        }
        throw new AssertionError(String.format("no 0x%04x within 10 s", msgId));
    }

    /** A general answer body: the acked serial and id, then the result. */
    static byte[] ack(Frame frame, int result) {
        return new byte[]{(byte) (frame.sn() >> 8), (byte) frame.sn(),
                (byte) (frame.msgId() >> 8), (byte) frame.msgId(), (byte) result};
    }

    /** A 2019 authentication body: code length, code, 15-byte IMEI, 20-byte software version. */
    static byte[] auth2019(byte[] code) {
        byte[] body = new byte[1 + code.length + 35];
        body[0] = (byte) code.length;
        System.arraycopy(code, 0, body, 1, code.length);
        return body;
    }
}
