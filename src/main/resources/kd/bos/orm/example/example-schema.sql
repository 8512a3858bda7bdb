-- Tables of the example entities (kd.bos.orm.example.OrmExample).
-- Base data ex_customer.
CREATE TABLE IF NOT EXISTS t_ex_customer (
    fid bigint PRIMARY KEY,
    fnumber varchar(50),
    fname varchar(100)
);
-- Bill ex_bill: fname holds the general-language text of the multi-language name.
CREATE TABLE IF NOT EXISTS t_ex_bill (
    fid bigint PRIMARY KEY,
    fbillno varchar(50),
    famount numeric(19, 4),
    fname varchar(100),
    fcustomerid bigint
);
-- Translations of the bill's name, one row per bill and locale.
CREATE TABLE IF NOT EXISTS t_ex_bill_l (
    fpkid varchar(36) PRIMARY KEY,
    fid bigint,
    flocaleid varchar(10),
    fname varchar(100)
);
-- Entry rows of a bill: fid is the bill's key, fseq the row's position.
CREATE TABLE IF NOT EXISTS t_ex_bill_entry (
    fentryid bigint PRIMARY KEY,
    fid bigint,
    fseq int,
    fqty numeric(19, 4),
    fnote varchar(100)
);
