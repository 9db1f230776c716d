CREATE TABLE IF NOT EXISTS destination (
    id      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name    VARCHAR(64)  NOT NULL,
    address VARCHAR(255) NOT NULL,
    port    INT          NOT NULL,
    status  INT          NOT NULL DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS device (
    id     BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    mobile VARCHAR(32) NOT NULL UNIQUE
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS link (
    device_id BIGINT NOT NULL,
    dest_id   BIGINT NOT NULL,
    type      INT    NOT NULL DEFAULT 1,
    PRIMARY KEY (device_id, dest_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS personalized (
    id          BIGINT       NOT NULL PRIMARY KEY,
    login_title VARCHAR(255) NULL
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS `user` (
    id       BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(64)  NOT NULL UNIQUE,
    password VARCHAR(128) NOT NULL
) DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO personalized (id, login_title) VALUES (1, NULL);

INSERT IGNORE INTO `user` (id, username, password) VALUES (1, 'admin', 'admin123');
