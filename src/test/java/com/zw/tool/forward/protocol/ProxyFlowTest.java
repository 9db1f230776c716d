/*
 * Drives the running proxy end to end: each test starts it before and stops it after, creates
 * destinations and device links through the web test base's REST helpers, then plays the device
 * with Jt808Peer.device and the upstream platforms with Jt808Peer.Platform. A type-0 link is the
 * two-way platform, whose registration and authentication exchange passes between device and
 * platform. For a type-1 link, the proxy registers and authenticates with the platform on its own.
 * The tests follow connection state through the peers' frame queues and closedByPeer flags, and
 * through the link listing.
 */
package com.zw.tool.forward.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.zw.tool.forward.WebTestSupport;
import com.zw.tool.forward.protocol.Jt808Peer.Connection;
import com.zw.tool.forward.protocol.Jt808Peer.Frame;
import com.zw.tool.forward.protocol.Jt808Peer.Platform;
import com.zw.tool.forward.repository.device.DeviceDao;
import com.zw.tool.forward.schedule.ProxyCheckJob;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.zw.tool.forward.protocol.Jt808Peer.frame;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * The proxy behind the licence check: the test starts it itself and plays the device and the
 * platforms over 127.0.0.1.
 */
class ProxyFlowTest extends WebTestSupport {

    /**
     * The registration body contains 0x7e and 0x7d, so every frame carrying it must be escaped,
     * and the byte-for-byte relay checks also cover escaping.
     */
    private static final byte[] REGISTER = {0, 11, 0, 22, 'M', 'A', 'K', 'E', 'R', 0x7e, 0x7d, 1, 2, 3, 4, 5};

    @Autowired
    private ProxyStarter proxyStarter;

    @Autowired
    private DeviceDao deviceDao;

    @Autowired
    private ProxyCheckJob proxyCheckJob;

    @BeforeEach
    void startProxy() throws InterruptedException {
        // await retries startServer until it returns true.
        await(proxyStarter::startServer, "the proxy to bind");
    }

    @AfterEach
    void stopProxy() {
        // Stopped after every test so the next one binds the port afresh;
        // licenceCheckStopsARunningProxy leaves it already stopped.
        proxyStarter.stopServer();
    }

    @Test
    void deviceIsRelayedToItsTwoWayAndOneWayPlatforms() throws Exception {
        // Each platform listens on a fresh loopback port and answers with its own auth code, so
        // B's longer code shows that B is sent B's code and not A's.
        try (Platform a = new Platform("AUTH-A"); Platform b = new Platform("AUTH-B-LONGER")) {
            // The third argument is the destination status; the later PUT with status 0 disables
            // B.
            long destA = addDestination("proxy-a-" + unique(), a.port(), 1);
            String nameB = "proxy-b-" + unique();
            long destB = addDestination(nameB, b.port(), 1);
            String mobile = unique();
            // The same mobile gets link type 0 to A and type 1 to B.
            addLink(mobile, destA, 0);
            addLink(mobile, destB, 1);

            Connection device = Jt808Peer.device(PROXY_PORT);
            byte[] register = frame(0x0100, mobile, 1, REGISTER);
            device.send(register);

            // registration: passed on to A unchanged, A's answer back to the device
            assertThat(a.next(0x0100).wire()).isEqualTo(register);
            // A's 0x8100 reaches the device, and its body after the 2-byte serial and the result
            // byte is A's code.
            Frame answer = device.next(0x8100);
            assertThat(Arrays.copyOfRange(answer.body(), 3, answer.body().length)).isEqualTo("AUTH-A".getBytes());

            // B is registered and authenticated by the proxy on the device's behalf
            Frame bRegister = b.next(0x0100);
            // B's register frame is checked by mobile and body only, not by its wire bytes.
            assertThat(bRegister.mobile()).isEqualTo(mobile);
            assertThat(bRegister.body()).isEqualTo(REGISTER);
            // The proxy then authenticates with B using the code from B's own 0x8100.
            assertThat(authCode(b.next(0x0102))).isEqualTo("AUTH-B-LONGER".getBytes());

            // authentication: to A, and A's answer back to the device
            device.send(frame(0x0102, mobile, 2, Jt808Peer.auth2019("AUTH-A".getBytes())));
            assertThat(authCode(a.next(0x0102))).isEqualTo("AUTH-A".getBytes());
            // Byte 4 of the general answer is the result, and A answers 0.
            assertThat(device.next(0x8001).body()[4]).isEqualTo((byte) 0);
            // The device must still be connected after authenticating.
            assertThat(device.socket.isClosed() || device.closedByPeer).isFalse();

            // relay, byte for byte, both ways
            byte[] location = frame(0x0200, mobile, 3, new byte[]{0, 0, 0, 0, 0, 0, 0, 2, 0x7e, 0x7d, 9, 8});
            // The location body includes 0x7e and 0x7d, so the wire bytes both platforms receive
            // must match the escaped frame exactly.
            device.send(location);
            assertThat(a.next(0x0200).wire()).isEqualTo(location);
            assertThat(b.next(0x0200).wire()).isEqualTo(location);
            byte[] command = frame(0x8300, mobile, 4, new byte[]{1, 'h', 'i', 0x7e});
            // A command from the two-way platform A reaches the device unchanged.
            a.connection(0).send(command);
            assertThat(device.next(0x8300).wire()).isEqualTo(command);

            // Both links are listed: the device side must not show the not-connected label, the
            // server side must show connected, and both layouts are reported as 2019.
            JsonNode rows = links(mobile);
            assertThat(rows).hasSize(2);
            for (JsonNode row : rows) {
                assertThat(row.path("deviceLink").asText()).isNotEqualTo("未连接");
                assertThat(row.path("serverLink").asText()).isEqualTo("已连接");
                assertThat(row.path("deviceVersion").asText()).isEqualTo("2019");
                assertThat(row.path("serverVersion").asText()).isEqualTo("2019");
            }

            // B drops; reconnecting it authenticates with the stored code at once
            b.connection(0).close();
            // The connection endpoint takes the device id, so it is looked up by mobile.
            String deviceId = String.valueOf(deviceDao.getDeviceByMobile(mobile).getId());
            // The request to reconnect B is repeated until the endpoint reports success.
            await(() -> connect(deviceId, destB), "B to be connected again");
            // B's next 0x0102 carries the code kept from its first registration.
            assertThat(authCode(b.next(0x0102))).isEqualTo("AUTH-B-LONGER".getBytes());
            // Waiting for the second connection makes connection(1) below refer to the new socket.
            await(() -> b.connections.size() == 2, "B's second connection");

            // disabling B closes its connection
            authed(put("/destination").param("id", String.valueOf(destB)).param("name", nameB)
                    .param("address", "127.0.0.1").param("port", String.valueOf(b.port())).param("status", "0"));
            // The PUT resends B's name, address and port with status 0, after which the proxy
            // closes B's second connection.
            await(() -> b.connection(1).closedByPeer, "B's connection to close when disabled");

            // the device gone closes the two-way connection
            device.close();
            // Closing the device ends the proxy's connection to the two-way platform A.
            await(() -> a.connection(0).closedByPeer, "A's connection to close");
        }
    }

    @Test
    void twoWayPlatformGoneClosesTheDeviceAndOneWayConnections() throws Exception {
        try (Platform a = new Platform("AUTH-A"); Platform b = new Platform("AUTH-B")) {
            String mobile = unique();
            addLink(mobile, addDestination("gone-a-" + unique(), a.port(), 1), 0);
            addLink(mobile, addDestination("gone-b-" + unique(), b.port(), 1), 1);
            Connection device = Jt808Peer.device(PROXY_PORT);
            device.send(frame(0x0100, mobile, 1, REGISTER));
            // Waiting for A's register and B's auth means both upstream connections are up before
            // A is dropped.
            a.next(0x0100);
            b.next(0x0102);

            // Losing the two-way platform disconnects both the device and the one-way platform B.
            a.connection(0).close();
            await(() -> device.closedByPeer, "the device to be disconnected");
            await(() -> b.connection(0).closedByPeer, "B's connection to close");
        }
    }

    @Test
    void movingAOneWayLinkOfAnOnlineDeviceKeepsItListedAndConnected() throws Exception {
        try (Platform a = new Platform("AUTH-A"); Platform b = new Platform("AUTH-B"); Platform c = new Platform("AUTH-C")) {
            String mobile = unique();
            addLink(mobile, addDestination("move-a-" + unique(), a.port(), 1), 0);
            long destB = addDestination("move-b-" + unique(), b.port(), 1);
            long destC = addDestination("move-c-" + unique(), c.port(), 1);
            addLink(mobile, destB, 1);
            Connection device = Jt808Peer.device(PROXY_PORT);
            device.send(frame(0x0100, mobile, 1, REGISTER));
            // B's authentication shows the one-way link is live before it is moved.
            b.next(0x0102);

            String deviceId = String.valueOf(deviceDao.getDeviceByMobile(mobile).getId());
            // The PUT moves the type-1 link from B, given as oldDestId, to C for the same device.
            authed(put("/device").param("deviceId", deviceId).param("mobile", mobile).param("destId", String.valueOf(destC))
                    .param("oldDestId", String.valueOf(destB)).param("type", "1"));
            // C is authenticated by the proxy without the device reconnecting, and B's connection
            // is closed.
            c.next(0x0102);
            await(() -> b.connection(0).closedByPeer, "B's connection to close");

            JsonNode rows = links(mobile);
            assertThat(rows).hasSize(2);
            // The moved link is the second row and now points at C.
            assertThat(rows.get(1).path("destId").asLong()).isEqualTo(destC);
            for (JsonNode row : rows) {
                assertThat(row.path("deviceLink").asText()).isNotEqualTo("未连接");
                assertThat(row.path("serverLink").asText()).isEqualTo("已连接");
            }
            device.close();
        }
    }

    @Test
    void unknownDeviceAndEarlyAuthentication() throws Exception {
        Connection stranger = Jt808Peer.device(PROXY_PORT);
        stranger.send(frame(0x0200, "19" + unique(), 1, new byte[]{1, 2, 3}));
        // This device has no link, and the proxy closes its connection.
        await(() -> stranger.closedByPeer, "an unlinked device to be disconnected");

        try (Platform a = new Platform("AUTH")) {
            String mobile = unique();
            addLink(mobile, addDestination("early-" + unique(), a.port(), 1), 0);
            Connection device = Jt808Peer.device(PROXY_PORT);
            // An authentication with serial 7 is sent before any registration.
            device.send(frame(0x0102, mobile, 7, Jt808Peer.auth2019("AUTH".getBytes())));
            Frame refusal = device.next(0x8001);
            // The refusal acks serial 7 and id 0x0102 with result 1, and no connection to A is
            // opened.
            assertThat(refusal.body()).containsExactly(0, 7, 0x01, 0x02, 1);
            assertThat(a.connections).isEmpty();
            device.close();
        }
    }

    @Test
    void licenceCheckStopsARunningProxy() throws Exception {
        assertThat(proxyStarter.isServerStarted()).isTrue();
        // checkLicense stops the proxy that startProxy began; the port check shows the socket is
        // released, not only the flag cleared.
        proxyCheckJob.checkLicense();
        assertThat(proxyStarter.isServerStarted()).isFalse();
        await(() -> !listening(PROXY_PORT), "the proxy port to close");
    }

    /**
     * Wraps the checked exceptions of authed so the call fits inside an await condition, and
     * returns the data field as a boolean.
     */
    private boolean connect(String deviceId, long destId) {
        try {
            return authed(post("/device/connection").param("deviceId", deviceId)
                    .param("destId", String.valueOf(destId))).path("data").asBoolean();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a 2019 authentication body, where the first byte is the code length and the code
     * follows it.
     */
    private static byte[] authCode(Frame auth) {
        int length = auth.body()[0];
        return Arrays.copyOfRange(auth.body(), 1, 1 + length);
    }
}
