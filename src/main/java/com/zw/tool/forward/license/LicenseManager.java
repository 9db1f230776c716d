/*
 * Keeps the current license in memory, loading it from a fixed file at startup and replacing it
 * through renewal or direct update. init runs after construction and leaves the license null if
 * the file is missing or anything fails while decoding it. verify checks the machine code and
 * expiry and returns either a negative AuthResult code or the whole days remaining. renewLicense
 * fetches new license text over HTTP from the configured server and passes it to updateLicense.
 * updateLicense decodes and verifies the text, backs up the old file, writes the new one and only
 * then swaps the field.
 */
package com.zw.tool.forward.license;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {

    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

    private static final String LICENSE_FILE_PATH = "/home/forward/license/license.lic";

    private final LicenseConfig licenseConfig;

    private final LicenseDecoder licenseDecoder;

    /**
     * Set by init and updateLicense; null means no usable license, which verify reports as EMPTY.
     */
    private License license;

    public LicenseManager(LicenseConfig licenseConfig, LicenseDecoder licenseDecoder) {
        this.licenseConfig = licenseConfig;
        this.licenseDecoder = licenseDecoder;
    }

    public License getLicense() {
        return license;
    }

    @PostConstruct
    public void init() {
        try {
            Path path = Path.of(LICENSE_FILE_PATH);
            if (Files.notExists(path)) {
                this.license = null;
            } else {
                byte[] data = Files.readAllBytes(path);
                this.license = licenseDecoder.doDecode(data);
            }
        } catch (Exception e) {
            this.license = null;
        }
    }

    /**
     * Returns EMPTY for null, INVALID when the machine code differs from this host's, EXPIRED once
     * now reaches the expiry millis, otherwise the days left, which is 0 on the final day.
     */
    public int verify(License licenseToVerify) {
        if (licenseToVerify == null) {
            return AuthResult.EMPTY.getCode();
        } else if (!Objects.equals(licenseToVerify.getMachineCode(), LinuxServerInfo.MACHINE_CODE)) {
            return AuthResult.INVALID.getCode();
        }
        long time = System.currentTimeMillis();
        long expireDate = licenseToVerify.getExpireDate();
        if (time >= expireDate) {
            return AuthResult.EXPIRED.getCode();
        }
        // Expiry is epoch milliseconds, truncated to seconds and read as UTC+8 local time;
        // DAYS.between counts whole days only, so 36 hours left gives 1.
        LocalDateTime date = LocalDateTime.ofEpochSecond(expireDate / 1000, 0, ZoneOffset.ofHours(8));
        return (int)ChronoUnit.DAYS.between(LocalDateTime.now(), date);
    }

    public boolean isValid() {
        // A license with under a day left still counts as valid, because verify returns 0 for it.
        return verify(this.license) >= 0;
    }

    /**
     * Synchronized, so two renewals on this instance cannot overlap; the machine code goes in the
     * query string and the response body is taken as the license text.
     */
    public synchronized int renewLicense() {
        String requestUrl;
        requestUrl = licenseConfig.getServer() + "/license?code=" + LinuxServerInfo.MACHINE_CODE;
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().header("Content-Type", "text/plain; charset=UTF-8")
                .uri(URI.create(requestUrl))
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-200 status or an empty body reports EMPTY, whereas a thrown exception such as
            // a connection failure reports INVALID.
            if (response.statusCode() != 200) {
                log.info("更新证书请求失败: {}", response);
                return AuthResult.EMPTY.getCode();
            }
            String result = response.body();
            if (StringUtils.isEmpty(result)) {
                log.info("更新证书请求失败: 返回证书信息为空");
                return AuthResult.EMPTY.getCode();
            }
            return updateLicense(result);
        } catch (Exception e) {
            return AuthResult.INVALID.getCode();
        }
    }

    /**
     * @param licenseContent 证书内容
     * @return 返回证书更新结果, 大于等于0代表更新成功, 返回值的数字代表证书的剩余天数<br> 小于0代, 代表更新失败
     */
    public int updateLicense(String licenseContent) {
        try {
            byte[] data = licenseContent.getBytes(StandardCharsets.UTF_8);
            License newLicense = licenseDecoder.doDecode(data);
            // Verification runs before any file change, so a rejected license leaves both the file
            // and the field untouched.
            int result = verify(newLicense);
            if (result >= 0) { // 验证通过, 则更新证书内容并替换字段
                Path pathLicense = Path.of(LICENSE_FILE_PATH);
                if (Files.exists(pathLicense)) {
                    // The previous file is kept as a .bk copy, overwriting any older backup.
                    Files.move(pathLicense, Path.of(LICENSE_FILE_PATH + ".bk"), StandardCopyOption.REPLACE_EXISTING);
                }
                // After the move the path no longer exists, so this creates a fresh file rather
                // than writing over old bytes.
                Files.writeString(pathLicense, licenseContent, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                // The in-memory license changes only after the file write has succeeded.
                this.license = newLicense;
            }
            return result;
        } catch (Exception e) {
            log.info("更新证书内容失败: {}", e.getMessage());
            return AuthResult.INVALID.getCode();
        }
    }

}
