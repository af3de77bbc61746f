CREATE DATABASE IF NOT EXISTS tp_servlet_003;
USE tp_servlet_003;
CREATE TABLE IF NOT EXISTS chat (
    user_IPcode1 INT,
    user_IPcode2 INT,
    Message TEXT,
    temps VARCHAR(19)
);
