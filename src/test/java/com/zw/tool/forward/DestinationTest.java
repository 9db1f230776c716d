/*
 * Drives destinations end to end through the HTTP API: create, list, read, update, delete and the
 * statistic counts, plus the error codes for duplicates, missing fields and a destination still in
 * use. Each test builds fresh names and ports with unique() and nextPort(), and counts are
 * compared as changes from a first reading because the database is shared. One test also checks
 * that editing a destination shows up in the device link list.
 */
package com.zw.tool.forward;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class DestinationTest extends WebTestSupport {

    @Test
    void loginTitleIsSetAndRead() throws Exception {
        String title = "title-" + unique();
        authed(put("/personalized/login/title/edit").param("title", title));
        // Read without a token, so the title must be readable before login.
        mvc.perform(get("/personalized/login/title"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data").value(title));
        // A blank title is refused with code 1001.
        expectCode(put("/personalized/login/title/edit").param("title", " "), 1001);
    }

    @Test
    void destinationLifecycle() throws Exception {
        JsonNode before = authed(get("/destination/statistic")).path("data");
        String name = "dest-" + unique();
        long id = addDestination(name, nextPort(), 1);

        // A length of 100000 puts every row on page 1, so totalRecords must equal the number of
        // records returned.
        JsonNode list = authed(post("/destination/list").param("page", "1").param("length", "100000"));
        assertThat(list.path("totalRecords").asLong()).isEqualTo(list.path("records").size());
        JsonNode row = find(list, id);
        assertThat(row.path("key").asLong()).isEqualTo(id);
        assertThat(row.path("name").asText()).isEqualTo(name);

        JsonNode info = authed(get("/destination/info").param("id", String.valueOf(id))).path("data");
        assertThat(info.path("address").asText()).isEqualTo("127.0.0.1");
        assertThat(info.path("status").asInt()).isEqualTo(1);

        JsonNode after = authed(get("/destination/statistic")).path("data");
        // Adding an enabled destination raises count and connection by one and leaves closeNum
        // alone; say 5/3/2 before becomes 6/4/2.
        assertThat(after.path("count").asInt()).isEqualTo(before.path("count").asInt() + 1);
        assertThat(after.path("connection").asInt()).isEqualTo(before.path("connection").asInt() + 1);
        assertThat(after.path("closeNum").asInt()).isEqualTo(before.path("closeNum").asInt());

        authed(put("/destination").param("id", String.valueOf(id)).param("name", name + "x")
                .param("address", "127.0.0.2").param("port", String.valueOf(nextPort())).param("status", "0"));
        info = authed(get("/destination/info").param("id", String.valueOf(id))).path("data");
        assertThat(info.path("name").asText()).isEqualTo(name + "x");
        assertThat(info.path("status").asInt()).isEqualTo(0);
        JsonNode disabled = authed(get("/destination/statistic")).path("data");
        // Disabling moves the destination from connection to closeNum, so 6/4/2 becomes 6/3/3,
        // checked against the first reading.
        assertThat(disabled.path("connection").asInt()).isEqualTo(before.path("connection").asInt());
        assertThat(disabled.path("closeNum").asInt()).isEqualTo(before.path("closeNum").asInt() + 1);

        assertThat(authed(delete("/destination").param("id", String.valueOf(id))).path("data").asBoolean()).isTrue();
        assertThat(authed(get("/destination/info").param("id", String.valueOf(id))).path("data").isNull()).isTrue();
    }

    @Test
    void destinationErrors() throws Exception {
        String name = "dup-" + unique();
        int port = nextPort();
        long id = addDestination(name, port, 1);

        // The same name on another port gives 1012. The next request reuses the address and port
        // under a new name and gives 1003.
        expectCode(post("/destination").param("name", name)
                .param("address", "127.0.0.1").param("port", String.valueOf(port + 1)).param("status", "1"), 1012);
        expectCode(post("/destination").param("name", name + "other")
                .param("address", "127.0.0.1").param("port", String.valueOf(port)).param("status", "1"), 1003);
        // Without a port, validation answers code 1001 and the field message with a "!" appended.
        expectCode(post("/destination").param("name", name + "other")
                .param("address", "127.0.0.1").param("status", "1"), 1001)
                .andExpect(jsonPath("$.msg").value("转发目的地端口号不能为空!"));

        // A link to the destination makes the delete fail with 1009.
        addLink(unique(), id, 0);
        expectCode(delete("/destination").param("id", String.valueOf(id)), 1009);
    }

    @Test
    void destinationUpdateReachesCachedLinks() throws Exception {
        String name = "cached-" + unique();
        long id = addDestination(name, nextPort(), 1);
        String mobile = unique();
        addLink(mobile, id, 0);

        authed(put("/destination").param("id", String.valueOf(id)).param("name", name + "new")
                .param("address", "127.0.0.3").param("port", "40001").param("status", "1"));

        // The list built from cached links must carry the new name, address and port without the
        // link being added again.
        JsonNode rows = links(mobile);
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0).path("destName").asText()).isEqualTo(name + "new");
        assertThat(rows.get(0).path("address").asText()).isEqualTo("127.0.0.3");
        assertThat(rows.get(0).path("port").asInt()).isEqualTo(40001);
    }

    private static JsonNode find(JsonNode list, long id) {
        for (JsonNode row : list.path("records")) {
            if (row.path("id").asLong() == id) {
                return row;
            }
        }
        // Fails the test when the id is not on the page.
        throw new AssertionError("no row " + id);
    }
}
