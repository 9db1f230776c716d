/*
 * Exercises terminal-to-destination links through /device: adding, listing, moving, deleting one
 * or many, the connection query, the Excel template and import, and the error codes. Assertions
 * read link types straight from LinkDao and device ids from DeviceDao, since the API answers most
 * writes with a bare boolean. The tests show type 0 for "双向" rows and 1 for "单向". They also show
 * the first link of a mobile stored as 0, and a new type 0 link turning the mobile's existing type
 * 0 link into 1.
 */
package com.zw.tool.forward;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import com.zw.tool.forward.domain.device.LinkDO;
import com.zw.tool.forward.dto.LinkImportTemplateDTO;
import com.zw.tool.forward.repository.device.DeviceDao;
import com.zw.tool.forward.repository.device.LinkDao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class DeviceLinkTest extends WebTestSupport {

    /**
     * These read the stored link type and look up a device by mobile directly, bypassing the API.
     */
    @Autowired
    private LinkDao linkDao;

    @Autowired
    private DeviceDao deviceDao;

    @Test
    void addAndListLinks() throws Exception {
        long a = addDestination("add-a-" + unique(), nextPort(), 1);
        long b = addDestination("add-b-" + unique(), nextPort(), 1);
        String mobile = unique();
        // Both links ask for type 1, yet the first link of the mobile is stored as 0 and only the
        // second keeps 1.
        addLink(mobile, a, 1);
        addLink(mobile, b, 1);

        assertThat(typeOf(mobile, a)).isEqualTo(0);
        assertThat(typeOf(mobile, b)).isEqualTo(1);
        JsonNode rows = links(mobile);
        assertThat(rows).hasSize(2);
        assertThat(rows.get(0).path("destId").asLong()).isEqualTo(a);
        assertThat(rows.get(0).path("type").asInt()).isEqualTo(0);
        // No terminal connects in this test, so deviceLink holds the text 未连接.
        assertThat(rows.get(0).path("deviceLink").asText()).isEqualTo("未连接");
        assertThat(rows.get(1).path("destId").asLong()).isEqualTo(b);
        assertThat(rows.get(1).path("type").asInt()).isEqualTo(1);

        // The filter also matches destination names, so every returned row has a destName
        // containing the prefix, whatever its mobile.
        JsonNode byName = links("add-b-");
        assertThat(byName).isNotEmpty();
        assertThat(byName).allMatch(row -> row.path("destName").asText().contains("add-b-"));
    }

    @Test
    void newTwoWayLinkTurnsTheOldOneOneWay() throws Exception {
        long a = addDestination("bi-a-" + unique(), nextPort(), 1);
        long b = addDestination("bi-b-" + unique(), nextPort(), 1);
        String mobile = unique();
        // Both links ask for type 0: adding b takes type 0 and demotes a to 1.
        addLink(mobile, a, 0);
        addLink(mobile, b, 0);

        assertThat(typeOf(mobile, a)).isEqualTo(1);
        assertThat(typeOf(mobile, b)).isEqualTo(0);
        JsonNode rows = links(mobile);
        assertThat(rows).hasSize(2);
        // The type 0 link is listed first here, as it is in addAndListLinks.
        assertThat(rows.get(0).path("destId").asLong()).isEqualTo(b);
        assertThat(rows.get(0).path("type").asInt()).isEqualTo(0);
        assertThat(rows.get(1).path("destId").asLong()).isEqualTo(a);
        assertThat(rows.get(1).path("type").asInt()).isEqualTo(1);
    }

    @Test
    void updateMovesLinkAndMobile() throws Exception {
        long a = addDestination("upd-a-" + unique(), nextPort(), 1);
        long b = addDestination("upd-b-" + unique(), nextPort(), 1);
        String mobile = unique();
        String newMobile = unique();
        addLink(mobile, a, 0);
        // The device id comes from the DAO because adding a link answers only true or false.
        long deviceId = deviceDao.getDeviceByMobile(mobile).getId();

        // One PUT moves the link from oldDestId a to destId b and renames the device's mobile,
        // while the device keeps its id.
        JsonNode answer = authed(put("/device").param("deviceId", String.valueOf(deviceId)).param("mobile", newMobile)
                .param("destId", String.valueOf(b)).param("oldDestId", String.valueOf(a)).param("type", "0"));
        assertThat(answer.path("data").asBoolean()).isTrue();

        assertThat(deviceDao.getDeviceByMobile(mobile)).isNull();
        assertThat(links(mobile)).isEmpty();
        JsonNode rows = links(newMobile);
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0).path("destId").asLong()).isEqualTo(b);
        assertThat(rows.get(0).path("deviceId").asLong()).isEqualTo(deviceId);
    }

    @Test
    void deleteRemovesLinksAndTheDeviceWithItsLast() throws Exception {
        long a = addDestination("del-a-" + unique(), nextPort(), 1);
        long b = addDestination("del-b-" + unique(), nextPort(), 1);
        String mobile = unique();
        addLink(mobile, a, 0);
        addLink(mobile, b, 1);
        String deviceId = String.valueOf(deviceDao.getDeviceByMobile(mobile).getId());

        // Removing one of two links leaves the device in place; removing the last one deletes the
        // device row too.
        authed(delete("/device").param("deviceId", deviceId).param("destId", String.valueOf(b)));
        assertThat(links(mobile)).hasSize(1);
        assertThat(deviceDao.getDeviceByMobile(mobile)).isNotNull();

        authed(delete("/device").param("deviceId", deviceId).param("destId", String.valueOf(a)));
        assertThat(links(mobile)).isEmpty();
        assertThat(deviceDao.getDeviceByMobile(mobile)).isNull();
    }

    @Test
    void batchDeleteRemovesEachPair() throws Exception {
        long a = addDestination("batch-a-" + unique(), nextPort(), 1);
        String first = unique();
        String second = unique();
        addLink(first, a, 0);
        addLink(second, a, 0);
        long firstId = deviceDao.getDeviceByMobile(first).getId();
        long secondId = deviceDao.getDeviceByMobile(second).getId();

        // deleteLinks is a JSON array of deviceId/destId pairs sent as one request parameter.
        String pairs = "[{\"deviceId\":" + firstId + ",\"destId\":" + a + "},{\"deviceId\":" + secondId + ",\"destId\":" + a + "}]";
        assertThat(authed(delete("/device/batch").param("deleteLinks", pairs)).path("data").asBoolean()).isTrue();

        assertThat(linkDao.getLinkByDestId(a)).isEmpty();
        assertThat(links(first)).isEmpty();
        assertThat(links(second)).isEmpty();
    }

    @Test
    void batchDeleteWithBadJsonIsRefused() throws Exception {
        // JSONUtils.parseArray turns the unfinished array into IllegalArgumentException, answered
        // as HTTP 400 with code 400 and its message.
        expectCode(delete("/device/batch").param("deleteLinks", "[{"), 400)
                .andExpect(jsonPath("$.msg").value("JSON格式有误"));
    }

    @Test
    void connectionOfAnOfflineDeviceIsFalse() throws Exception {
        long a = addDestination("conn-a-" + unique(), nextPort(), 1);
        long b = addDestination("conn-b-" + unique(), nextPort(), 1);
        String mobile = unique();
        addLink(mobile, a, 0);
        addLink(mobile, b, 1);
        String deviceId = String.valueOf(deviceDao.getDeviceByMobile(mobile).getId());

        // Destination b is enabled and the device is offline, so the call succeeds with code 1 and
        // answers false rather than an error.
        JsonNode answer = authed(post("/device/connection").param("deviceId", deviceId).param("destId", String.valueOf(b)));
        assertThat(answer.path("code").asInt()).isEqualTo(1);
        assertThat(answer.path("data").asBoolean()).isFalse();
    }

    @Test
    void templateHoldsHeadersAndSample() throws Exception {
        byte[] xlsx = mvc.perform(get("/device/downloadImportTemplate").header("token", token()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // headRowNumber(0) makes the header row come back as data, so row 0 is the headers and row
        // 1 is the sample.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(xlsx)).headRowNumber(0).sheet().doReadSync();

        assertThat(rows.get(0).values()).containsExactly("*终端手机号", "*目的地名称", "*状态(单向/双向)");
        assertThat(rows.get(1).values()).containsExactly("00000000000", "目的地名称", "单向");
        assertThat(rows).hasSize(2);
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void importAddsValidRows(CapturedOutput output) throws Exception {
        String nameA = "imp-a-" + unique();
        String nameB = "imp-b-" + unique();
        long a = addDestination(nameA, nextPort(), 1);
        long b = addDestination(nameB, nextPort(), 1);
        String first = unique();
        String second = unique();
        String unknown = unique();
        List<LinkImportTemplateDTO> rows = new ArrayList<>();
        // Trace: first gets A two-way (0) and B one-way (1). second gets A, stored as 0 since it
        // is its first link, then B two-way (0), which demotes A to 1. The repeated second/B row
        // then fails and is logged.
        rows.add(row(first, nameA, "双向"));
        rows.add(row(first, nameB, "单向"));
        rows.add(row(second, nameA, "单向"));
        rows.add(row(second, nameB, "双向"));
        rows.add(row(second, nameB, "单向"));
        // A destination name that does not exist leaves no device for that mobile.
        rows.add(row(unknown, nameA + "-missing", "双向"));
        // A row with an empty mobile adds nothing, which the count of exactly two links on a
        // confirms.
        rows.add(row("", nameA, "双向"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcel.write(out, LinkImportTemplateDTO.class).sheet("模板").doWrite(rows);

        MockMultipartFile file = new MockMultipartFile("file", "links.xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray());
        // The spreadsheet is posted as the multipart part "file", and the reply must be HTTP 200
        // with data true even though some rows fail.
        mvc.perform(multipart("/device/import").file(file).header("token", token()))
                .andExpect(status().isOk()).andExpect(jsonPath("$.data").value(true));

        assertThat(typeOf(first, a)).isEqualTo(0);
        assertThat(typeOf(first, b)).isEqualTo(1);
        assertThat(typeOf(second, a)).isEqualTo(1);
        assertThat(typeOf(second, b)).isEqualTo(0);
        assertThat(deviceDao.getDeviceByMobile(unknown)).isNull();
        assertThat(linkDao.getLinkByDestId(a)).hasSize(2);
        // the repeated row is left out, and the log tells which
        assertThat(output).contains("导入终端[" + second + "]转发到目的地[" + nameB + "]失败");
    }

    @Test
    void deviceLinkErrors() throws Exception {
        long a = addDestination("err-a-" + unique(), nextPort(), 1);
        long b = addDestination("err-b-" + unique(), nextPort(), 0);
        String mobile = unique();
        String other = unique();
        addLink(mobile, a, 0);
        addLink(mobile, b, 1);
        addLink(other, a, 0);
        String deviceId = String.valueOf(deviceDao.getDeviceByMobile(mobile).getId());

        // An unknown destination id gives 1005, and an existing mobile/destination pair gives
        // 1006.
        expectCode(post("/device").param("mobile", mobile).param("destId", "999999").param("type", "1"), 1005);
        expectCode(post("/device").param("mobile", mobile).param("destId", String.valueOf(a)).param("type", "1"), 1006);
        // A blank mobile fails validation with 1001, and an unknown device id on update gives
        // 1010.
        expectCode(post("/device").param("mobile", " ").param("destId", String.valueOf(a)).param("type", "1"), 1001);
        expectCode(put("/device").param("deviceId", "999999").param("mobile", mobile).param("destId", String.valueOf(a))
                .param("oldDestId", String.valueOf(a)).param("type", "0"), 1010);
        // Renaming to a mobile that another device already uses gives 1011.
        expectCode(put("/device").param("deviceId", deviceId).param("mobile", other).param("destId", String.valueOf(a))
                .param("oldDestId", String.valueOf(a)).param("type", "0"), 1011);
        // Moving the link onto b, which this device already links to, gives 1006 as it does on
        // add.
        expectCode(put("/device").param("deviceId", deviceId).param("mobile", mobile).param("destId", String.valueOf(b))
                .param("oldDestId", String.valueOf(a)).param("type", "0"), 1006);
        // Here b is disabled (status 0), so the connection query refuses with 1013 instead of
        // answering false.
        expectCode(post("/device/connection").param("deviceId", deviceId).param("destId", String.valueOf(b)), 1013);
    }

    private static LinkImportTemplateDTO row(String mobile, String destName, String type) {
        LinkImportTemplateDTO row = new LinkImportTemplateDTO();
        row.setMobile(mobile);
        row.setDestName(destName);
        row.setType(type);
        return row;
    }

    private Integer typeOf(String mobile, long destId) {
        LinkDO link = linkDao.getLinkByMobileAndDest(mobile, destId);
        // Null means no link exists for the pair.
        return link == null ? null : link.getType();
    }
}
