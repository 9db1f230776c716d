package com.zw.tool.forward.license;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * This host's machine code, which a licence must name. It is worked out once, from the systemd
 * machine id (or the host name where there is none), as the upper-case hex SHA-256 of that text.
 */
public class LinuxServerInfo {

    public static final String MACHINE_CODE = machineCode();

    private LinuxServerInfo() {
    }

    private static String machineCode() {
        String source = readFirst(Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"), Path.of("/etc/hostname"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readFirst(Path... paths) {
        for (Path path : paths) {
            try {
                String text = Files.readString(path).trim();
                if (!text.isEmpty()) {
                    return text;
                }
            } catch (Exception ignored) {
                // try the next source
            }
        }
        return "";
    }
}
