package com.zw.tool.forward;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zw.tool.forward.repository.destination.DestinationDao;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The whole program against MariaDB, driven through HTTP. The tests run on their own database,
 * forward_test, emptied of destinations, devices and links when the context starts. Tests share it
 * and LinkManager's static cache, so each one makes its own names and mobiles with unique().
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/forward_test",
        "spring.sql.init.schema-locations=classpath:reset-test-data.sql,classpath:schema.sql"})
@AutoConfigureMockMvc
public abstract class WebTestSupport {

    /** Free 127.0.0.1 ports for the proxy and the licence server stand-in. */
    protected static final int PROXY_PORT = freePort();
    protected static final int LICENSE_PORT = freePort();

    @DynamicPropertySource
    static void ports(DynamicPropertyRegistry registry) {
        registry.add("proxy.port", () -> PROXY_PORT);
        registry.add("license.server", () -> "http://127.0.0.1:" + LICENSE_PORT);
    }

    protected static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether something accepts connections on this 127.0.0.1 port. */
    protected static boolean listening(int port) {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits up to 10 s for the condition. */
    protected static void await(BooleanSupplier condition, String what) throws InterruptedException {
        await(condition, Duration.ofSeconds(10), what);
    }

    protected static void await(BooleanSupplier condition, Duration timeout, String what) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L);

    protected final ObjectMapper json = new ObjectMapper();

    @Autowired
    protected MockMvc mvc;

    @Autowired
    private DestinationDao destinationDao;

    /** A digit string unique to this run, usable as a mobile or a name suffix. */
    protected static String unique() {
        return RUN + String.format("%02d", SEQ.incrementAndGet());
    }

    /** A port number no other test's destination uses (the database is emptied at each run). */
    protected static int nextPort() {
        return 20000 + SEQ.incrementAndGet();
    }

    protected String token() throws Exception {
        return call(post("/login").param("username", "admin").param("password", "admin123"))
                .path("data").path("token").asText();
    }

    /** Sends the request and answers the JSON body. */
    protected JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString();
        return json.readTree(body);
    }

    /** Sends the request with a token from /login and answers the JSON body. */
    protected JsonNode authed(MockHttpServletRequestBuilder request) throws Exception {
        return call(request.header("token", token()));
    }

    /** Sends the request with a token and expects HTTP 400 with this code in the body. */
    protected ResultActions expectCode(MockHttpServletRequestBuilder request, int code) throws Exception {
        return mvc.perform(request.header("token", token()))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value(code));
    }

    /** The device link rows that /device/list gives for this filter on mobile or destination name. */
    protected JsonNode links(String filter) throws Exception {
        return authed(post("/device/list").param("page", "1").param("limit", "1000")
                .param("simpleQueryParam", filter)).path("records");
    }

    /** Adds a device link through the API. */
    protected void addLink(String mobile, long destId, int type) throws Exception {
        JsonNode answer = authed(post("/device").param("mobile", mobile).param("destId", String.valueOf(destId))
                .param("type", String.valueOf(type)));
        assertThat(answer.path("data").asBoolean()).as(answer.toString()).isTrue();
    }

    /** Adds a destination through the API and answers its id. */
    protected long addDestination(String name, int port, int status) throws Exception {
        JsonNode answer = authed(post("/destination").param("name", name).param("address", "127.0.0.1")
                .param("port", String.valueOf(port)).param("status", String.valueOf(status)));
        assertThat(answer.path("data").asBoolean()).as(answer.toString()).isTrue();
        return destinationDao.findByName(name).getId();
    }
}
