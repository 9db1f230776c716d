/*
 * Keeps the forwarding server in step with the license. A valid license starts the server if it is
 * not already running; an invalid one stops it if it is running. The same check runs once at
 * startup and again every day.
 */
package com.zw.tool.forward.schedule;

import com.zw.tool.forward.license.LicenseManager;
import com.zw.tool.forward.protocol.ProxyStarter;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ProxyCheckJob {

    private static final Logger log = LoggerFactory.getLogger(ProxyCheckJob.class);

    private final LicenseManager licenseManager;
    private final ProxyStarter proxyStarter;

    public ProxyCheckJob(LicenseManager licenseManager, ProxyStarter proxyStarter) {
        this.licenseManager = licenseManager;
        this.proxyStarter = proxyStarter;
    }

    /**
     * Runs once after the bean is constructed, so the server is started at boot if the license is
     * valid.
     */
    @PostConstruct
    public void checkLicense() {
        if (!licenseManager.isValid()) {
            log.info("检查授权证书状态: 未授权");
            if (proxyStarter.isServerStarted()){
                proxyStarter.stopServer();
                log.info("关闭转发服务");
            }
            return;
        } else {
            log.info("检查授权证书状态: 已授权");
            if (!proxyStarter.isServerStarted()){
                // The check runs again only at the next scheduled time, so a failed start stays
                // failed until then.
                if (proxyStarter.startServer()) {
                    log.info("转发服务启动成功");
                } else {
                    log.info("转发服务启动失败");
                }
            }
        }

    }

    /**
     * Spring cron fields are second, minute, hour, so this runs daily at 23:59:59 server time.
     */
    @Scheduled(cron = "59 59 23 * * *")
    public void scheduleCheck() {
        checkLicense();
    }

}
