-- Stand-in for Oracle's data dictionary and its DBMS_METADATA packages (stubs/, see OracleDriver),
-- run once when a service's H2 database is created. SYS keeps the source of stored PL/SQL units
-- and materialized views, and the column order that making a column visible again leaves behind;
-- the ALL_* views read H2's INFORMATION_SCHEMA and are found through the schema search path.
create schema SYS;
create table SYS.SOURCE (OWNER varchar not null, NAME varchar not null, TYPE varchar not null, TEXT varchar,
    primary key (OWNER, NAME, TYPE));
create table SYS.COLUMN_ORDER (OWNER varchar not null, TABLE_NAME varchar not null, COLUMN_NAME varchar not null,
    POSITION int, primary key (OWNER, TABLE_NAME, COLUMN_NAME));
create view SYS.ALL_USERS as select USER_NAME USERNAME from INFORMATION_SCHEMA.USERS;
create view SYS.ALL_TAB_COLUMNS as
    select c.TABLE_SCHEMA OWNER, c.TABLE_NAME, c.COLUMN_NAME, case when c.IS_VISIBLE then row_number() over (
        partition by c.TABLE_SCHEMA, c.TABLE_NAME, c.IS_VISIBLE order by o.POSITION nulls last, c.ORDINAL_POSITION) end COLUMN_ID
    from INFORMATION_SCHEMA.COLUMNS c left join SYS.COLUMN_ORDER o
        on o.OWNER = c.TABLE_SCHEMA and o.TABLE_NAME = c.TABLE_NAME and o.COLUMN_NAME = c.COLUMN_NAME
    where c.TABLE_SCHEMA <> 'INFORMATION_SCHEMA';
create view SYS.ALL_OBJECTS as
    select TABLE_SCHEMA OWNER, TABLE_NAME OBJECT_NAME, case TABLE_TYPE when 'VIEW' then 'VIEW' else 'TABLE' end OBJECT_TYPE
    from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA <> 'INFORMATION_SCHEMA'
    union all select SEQUENCE_SCHEMA, SEQUENCE_NAME, 'SEQUENCE' from INFORMATION_SCHEMA.SEQUENCES
    union all select OWNER, NAME, TYPE from SYS.SOURCE;
create view SYS.ALL_CONSTRAINTS as
    select TABLE_SCHEMA OWNER, TABLE_NAME, CONSTRAINT_NAME, case CONSTRAINT_TYPE when 'PRIMARY KEY' then 'P'
        when 'UNIQUE' then 'U' when 'CHECK' then 'C' else 'R' end CONSTRAINT_TYPE
    from INFORMATION_SCHEMA.TABLE_CONSTRAINTS;
create view SYS.ALL_INDEXES as
    select INDEX_SCHEMA OWNER, TABLE_NAME, INDEX_NAME from INFORMATION_SCHEMA.INDEXES where not IS_GENERATED;
create schema DBMS_METADATA;
create alias DBMS_METADATA.GET_DDL for 'oracle.jdbc.DbmsMetadata.getDdl';
create schema DBMS_METADATA_DIFF;
create alias DBMS_METADATA_DIFF.COMPARE_ALTER for 'oracle.jdbc.DbmsMetadata.compareAlter';
