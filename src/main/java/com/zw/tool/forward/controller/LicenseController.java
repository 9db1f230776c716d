/*
 * REST endpoints under /license that expose the machine code and the current license, and that
 * accept updated or renewed licenses. A successful update also starts the proxy server through
 * ProxyStarter if it is not already running, so a newly licensed system begins forwarding without
 * a restart.
 */
package com.zw.tool.forward.controller;

import com.zw.tool.forward.domain.common.ResultEntity;
import com.zw.tool.forward.license.LicenseManager;
import com.zw.tool.forward.license.LinuxServerInfo;
import com.zw.tool.forward.protocol.ProxyStarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/license")
public class LicenseController {
    private final static Logger log = LoggerFactory.getLogger(LicenseController.class);
    private final LicenseManager licenseManager;
    private final ProxyStarter proxyStarter;

    public LicenseController(LicenseManager licenseManager, ProxyStarter proxyStarter) {
        this.licenseManager = licenseManager;
        this.proxyStarter = proxyStarter;
    }

    @GetMapping("/code")
    public ResultEntity<?> machineCode() {
        // Served from a static value on LinuxServerInfo. /license/code is excluded from the token
        // interceptor in WebConfig, so it works before login.
        return new ResultEntity<>(LinuxServerInfo.MACHINE_CODE);
    }


    @GetMapping("/info")
    public ResultEntity<?> license() {
        return new ResultEntity<>(licenseManager.getLicense());
    }

    @PostMapping("/update")
    public ResultEntity<?> update(String licenseContent) {
        int result = licenseManager.updateLicense(licenseContent);
        // Any non-negative result counts as authorized. A negative result is returned to the
        // client without touching the proxy.
        if (result >= 0) {
            log.info("更新授权证书状态: 已授权");
            // This check stops the server from being started a second time when an
            // already-licensed system updates its license.
            if (!proxyStarter.isServerStarted()) {
                proxyStarter.startServer();
            }
        }
        return new ResultEntity<>(result);
    }

    @PostMapping("/renew")
    public ResultEntity<?> renew() {
        return new ResultEntity<>(licenseManager.renewLicense());
    }

}
