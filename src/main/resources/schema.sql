-- Database of the trap mailer and the TelnoRa classes, as DatabaseConnection connects to it.
-- Load it as root:  mariadb < src/main/resources/schema.sql   (it can be loaded again)
CREATE DATABASE IF NOT EXISTS intravue;
CREATE USER IF NOT EXISTS 'netvue'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'netvue'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON intravue.* TO 'netvue'@'127.0.0.1';
GRANT ALL ON intravue.* TO 'netvue'@'localhost';
USE intravue;

CREATE TABLE IF NOT EXISTS properties (
  propID INT AUTO_INCREMENT PRIMARY KEY,
  refType VARCHAR(32), refName VARCHAR(64), Name VARCHAR(64), value VARCHAR(255));
CREATE TABLE IF NOT EXISTS looplink (
  descid INT, port INT, descid2 INT, port2 INT, parent INT,
  ifdesc VARCHAR(255), ifdesc2 VARCHAR(255), isloop INT);
CREATE TABLE IF NOT EXISTS ifdesc (descid INT, ipaddress VARCHAR(64));
CREATE TABLE IF NOT EXISTS desclink (parent INT, child INT);

-- a row in aamarker: the database is online; a row in zzmarker: it is not being restored
CREATE TABLE IF NOT EXISTS aamarker (id INT);
CREATE TABLE IF NOT EXISTS zzmarker (id INT);
INSERT INTO aamarker SELECT 1 FROM DUAL WHERE NOT EXISTS (SELECT * FROM aamarker);
INSERT INTO zzmarker SELECT 1 FROM DUAL WHERE NOT EXISTS (SELECT * FROM zzmarker);

-- events are kept in memory and archived to disk; eventidmax holds the highest archived id
-- and is empty after a server restart, when the memory tables must be restored
CREATE TABLE IF NOT EXISTS event (
  eventid INT AUTO_INCREMENT PRIMARY KEY, descid INT, occurred DATETIME,
  ipaddress VARCHAR(64), description VARCHAR(255), type INT) ENGINE=MEMORY;
CREATE TABLE IF NOT EXISTS event_archive (
  eventid INT PRIMARY KEY, descid INT, occurred DATETIME,
  ipaddress VARCHAR(64), description VARCHAR(255), type INT);
CREATE TABLE IF NOT EXISTS eventidmax (emax INT) ENGINE=MEMORY;

DELIMITER //
CREATE OR REPLACE PROCEDURE update_event_archive()
BEGIN
  INSERT INTO event_archive SELECT * FROM event
    WHERE eventid > (SELECT IFNULL(MAX(emax), 0) FROM eventidmax);
  DELETE FROM eventidmax;
  INSERT INTO eventidmax SELECT IFNULL(MAX(eventid), 0) FROM event_archive;
END //
CREATE OR REPLACE PROCEDURE restore_memory_tables()
BEGIN
  DELETE FROM event;
  INSERT INTO event SELECT * FROM event_archive;
  DELETE FROM eventidmax;
  INSERT INTO eventidmax SELECT IFNULL(MAX(eventid), 0) FROM event_archive;
END //
DELIMITER ;
