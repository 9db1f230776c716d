package com.zw.tool.forward.license;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The setting license.server: the address of the licence server that renewLicense asks.
 */
@Component
@ConfigurationProperties(prefix = "license")
public class LicenseConfig {

    private String server;

    public String getServer() {
        return server;
    }

    public void setServer(final String server) {
        this.server = server;
    }
}
