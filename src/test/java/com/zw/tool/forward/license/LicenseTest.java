/*
 * Exercises the licence endpoints and LicenseManager.verify through the web test base, which
 * supplies the mock MVC client, the token-carrying authed helper, the await helper and the
 * port-listening check. Most tests expect that no licence is held, so a refused update or renewal
 * must leave the manager empty and the proxy unstarted. The verify test builds License objects
 * directly and checks each result code.
 */
package com.zw.tool.forward.license;

import com.zw.tool.forward.WebTestSupport;
import com.zw.tool.forward.protocol.ProxyStarter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class LicenseTest extends WebTestSupport {

    @Autowired
    private LicenseManager licenseManager;

    @Autowired
    private ProxyStarter proxyStarter;

    @Test
    void machineCodeNeedsNoToken() throws Exception {
        // The machine code must be non-empty, and the endpoint, called without the authed helper,
        // must return that same value.
        assertThat(LinuxServerInfo.MACHINE_CODE).isNotBlank();
        mvc.perform(get("/license/code"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data").value(LinuxServerInfo.MACHINE_CODE));
    }

    @Test
    void noLicenceIsHeld() throws Exception {
        assertThat(authed(get("/license/info")).path("data").isNull()).isTrue();
    }

    @Test
    void unsignedContentIsRefused() throws Exception {
        // The payload is a Base64 JSON licence for this machine with a far-future expiry but no
        // signature.
        String content = Base64.getEncoder().encodeToString(
                ("{\"machineCode\":\"" + LinuxServerInfo.MACHINE_CODE + "\",\"expireDate\":4102444800000}").getBytes());
        assertThat(authed(post("/license/update").param("licenseContent", content)).path("data").asInt()).isEqualTo(-3);
        // A refused update must not write the licence file, load a licence or start the proxy.
        assertThat(Files.exists(Path.of("/home/forward/license/license.lic"))).isFalse();
        assertThat(licenseManager.getLicense()).isNull();
        assertThat(proxyStarter.isServerStarted()).isFalse();
    }

    @Test
    void renewalRefusedByTheServerStandIn() throws Exception {
        // Runs the stub licence server source file in a separate JVM on the licence port, with its
        // output going to the test's console.
        Process server = new ProcessBuilder("java", "stubs/LicenseServer.java", String.valueOf(LICENSE_PORT))
                .inheritIO().start();
        try {
            await(() -> listening(LICENSE_PORT), Duration.ofSeconds(30), "the licence server stand-in to start");
            // Renewal against that server yields -1 and leaves the manager without a licence.
            assertThat(authed(post("/license/renew")).path("data").asInt()).isEqualTo(-1);
            assertThat(licenseManager.getLicense()).isNull();
        } finally {
            // Destroyed in finally so the port is freed even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    void verifyRules() {
        assertThat(licenseManager.verify(null)).isEqualTo(-1);
        long now = System.currentTimeMillis();
        // A null licence gives -1, and a licence for another machine gives -3 even though it has
        // not expired.
        assertThat(licenseManager.verify(license("ANOTHER-MACHINE", now + Duration.ofDays(30).toMillis()))).isEqualTo(-3);
        // A licence for this machine that expired a second ago gives -2.
        assertThat(licenseManager.verify(license(LinuxServerInfo.MACHINE_CODE, now - 1000))).isEqualTo(-2);
        // Five days and twelve hours is 475,200,000 ms, yet verify returns 5, so the remaining
        // time is counted in whole days with the part day dropped; the few milliseconds between
        // now and verify cannot change that.
        long fiveDaysAndAHalf = Duration.ofDays(5).plusHours(12).toMillis();
        assertThat(licenseManager.verify(license(LinuxServerInfo.MACHINE_CODE, now + fiveDaysAndAHalf))).isEqualTo(5);
    }

    /**
     * Builds a License with only the machine code and the expiry set.
     */
    private static License license(String machineCode, long expireDate) {
        License license = new License();
        license.setMachineCode(machineCode);
        license.setExpireDate(expireDate);
        return license;
    }
}
