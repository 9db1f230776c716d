-- One-time database setup, run as root through the local socket: mariadb -u root < db-setup.sql
CREATE DATABASE IF NOT EXISTS forward CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'forward'@'localhost' IDENTIFIED BY 'forward';
CREATE USER IF NOT EXISTS 'forward'@'127.0.0.1' IDENTIFIED BY 'forward';
GRANT ALL PRIVILEGES ON forward.* TO 'forward'@'localhost';
GRANT ALL PRIVILEGES ON forward.* TO 'forward'@'127.0.0.1';
-- the tests' own database, emptied at each test run
CREATE DATABASE IF NOT EXISTS forward_test CHARACTER SET utf8mb4;
GRANT ALL PRIVILEGES ON forward_test.* TO 'forward'@'localhost';
GRANT ALL PRIVILEGES ON forward_test.* TO 'forward'@'127.0.0.1';
