/*
 * Stand-in for Oracle's DBMS_METADATA.GET_DDL and DBMS_METADATA_DIFF.COMPARE_ALTER (stubs/, see
 * OracleDriver and dictionary.sql, which binds them as H2 functions). The DDL is built from what
 * H2's INFORMATION_SCHEMA holds and, for stored PL/SQL units and materialized views, from the source
 * that StandInConnection keeps in SYS.SOURCE. The session settings SQLTERMINATOR, CONSTRAINTS and
 * REF_CONSTRAINTS (set through DBMS_METADATA.set_transform_param) are honoured; other settings have
 * nothing to leave out here.
 */
package oracle.jdbc

import groovy.sql.GroovyRowResult
import groovy.sql.Sql

import java.sql.Clob
import java.sql.Connection
import java.sql.SQLException

class DbmsMetadata {

    static final List<String> PLSQL = ['TRIGGER', 'FUNCTION', 'PROCEDURE']

    static Clob getDdl(Connection connection, String type, String name, String schema) {
        def db = new Sql(connection)
        String ddl
        switch (type) {
            case 'TABLE':
                ddl = table(db, schema, name)
                break
            case ['CONSTRAINT', 'REF_CONSTRAINT']:
                def c = constraint(db, schema, name)
                if (c && (c.foreign == (type == 'REF_CONSTRAINT'))) {
                    ddl = "ALTER TABLE \"${schema}\".\"${c.table}\" ADD CONSTRAINT \"${name}\" ${c.clause}"
                }
                break
            case 'INDEX':
                ddl = index(db, schema, name)
                break
            case 'SEQUENCE':
                def options = sequence(db, schema, name)
                // Oracle's GET_DDL puts START WITH before CACHE and also prints ORDER or NOORDER.
                // This stub puts START WITH last and has no ORDER clause.
                ddl = options ? "CREATE SEQUENCE \"${schema}\".\"${name}\" ${options.findAll { it.key != 'start' }.values().join(' ')} START WITH ${options.start}" : null
                break
            case 'VIEW':
                def view = db.firstRow('select VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS where TABLE_SCHEMA = ? and TABLE_NAME = ?', [schema, name])
                // Oracle's GET_DDL for a view lists the view's columns in parentheses after its
                // name. This stub goes straight to AS and the stored query.
                ddl = view ? "CREATE OR REPLACE FORCE VIEW \"${schema}\".\"${name}\" AS \n${view.VIEW_DEFINITION}" : null
                break
            default:
                String text = source(db, schema, name, type.replace('_', ' '))
                if (text != null) {
                    // For a trigger, Oracle's GET_DDL adds an ALTER TRIGGER ... ENABLE statement
                    // after the CREATE. This stub returns the CREATE alone.
                    ddl = type in PLSQL ? "CREATE OR REPLACE ${type} \"${schema}\".\"${name}\" ${text}"
                            : "CREATE MATERIALIZED VIEW \"${schema}\".\"${name}\" AS ${text}"
                }
        }
        if (ddl == null) {
            throw missing(type, name, schema)
        }
        if (setting(db, 'SQLTERMINATOR', false)) {
            ddl += type in PLSQL ? '\n/' : ';'
        }
        clob(connection, ddl)
    }

    static Clob compareAlter(Connection connection, String type, String name1, String name2, String schema1, String schema2) {
        def db = new Sql(connection)
        String target = "\"${schema1}\".\"${name1}\""
        def statements = []
        switch (type) {
            case 'TABLE':
                Map before = columnsOf(db, schema1, name1), after = columnsOf(db, schema2, name2)
                check(before && after, type, name1, schema1)
                after.each { String column, GroovyRowResult row ->
                    def old = before[column]
                    if (!old) {
                        statements << "ALTER TABLE ${target} ADD (\"${column}\" ${definition(row)})"
                        return
                    }
                    if (typeOf(old) != typeOf(row) || old.COLUMN_DEFAULT != row.COLUMN_DEFAULT) {
                        statements << "ALTER TABLE ${target} MODIFY \"${column}\" ${typeOf(row)} DEFAULT ${row.COLUMN_DEFAULT ?: 'NULL'}"
                    }
                    if (old.IS_NULLABLE != row.IS_NULLABLE) {
                        statements << "ALTER TABLE ${target} MODIFY \"${column}\" ${row.IS_NULLABLE == 'YES' ? 'NULL' : 'NOT NULL'}"
                    }
                }
                (before.keySet() - after.keySet()).each { statements << "ALTER TABLE ${target} DROP COLUMN \"${it}\"" }
                break
            case 'SEQUENCE':
                Map before = sequence(db, schema1, name1), after = sequence(db, schema2, name2)
                check(before && after, type, name1, schema1)
                def changed = after.findAll { key, value -> key != 'start' && before[key] != value }
                if (changed) {
                    statements << "ALTER SEQUENCE ${target} ${changed.values().join(' ')}"
                }
                break
            case 'MATERIALIZED_VIEW':
                String before = source(db, schema1, name1, 'MATERIALIZED VIEW'), after = source(db, schema2, name2, 'MATERIALIZED VIEW')
                check(before != null && after != null, type, name1, schema1)
                if (before.replaceAll(/\s+/, ' ') != after.replaceAll(/\s+/, ' ')) {
                    statements << "DROP MATERIALIZED VIEW ${target}" << "CREATE MATERIALIZED VIEW ${target} AS ${after.replaceAll(/\s+/, ' ')}"
                }
                break
            default:
                // Oracle's COMPARE_ALTER accepts further object types, such as INDEX. This stub
                // refuses everything except TABLE, SEQUENCE and MATERIALIZED_VIEW.
                throw new SQLException("ORA-31600: invalid input value ${type} for parameter OBJECT_TYPE in function COMPARE_ALTER", '99999', 31600)
        }
        clob(connection, statements.join('\n  '))
    }

    private static boolean setting(Sql db, String name, boolean fallback) {
        def value = db.firstRow("select @${name} v" as String).v
        value == null ? fallback : value as boolean
    }

    private static SQLException missing(String type, String name, String schema) {
        new SQLException("ORA-31603: object \"${name}\" of type ${type} not found in schema \"${schema}\"", '99999', 31603)
    }

    private static void check(boolean found, String type, String name, String schema) {
        if (!found) {
            throw missing(type, name, schema)
        }
    }

    private static Clob clob(Connection connection, String text) {
        Clob clob = connection.createClob()
        clob.setString(1, text)
        clob
    }

    private static String source(Sql db, String schema, String name, String type) {
        db.firstRow('select TEXT from SYS.SOURCE where OWNER = ? and NAME = ? and TYPE = ?', [schema, name, type])?.TEXT
    }

    private static Map<String, GroovyRowResult> columnsOf(Sql db, String schema, String table) {
        db.rows('''select c.* from INFORMATION_SCHEMA.COLUMNS c
                join INFORMATION_SCHEMA.TABLES t on t.TABLE_SCHEMA = c.TABLE_SCHEMA and t.TABLE_NAME = c.TABLE_NAME
                join SYS.ALL_TAB_COLUMNS o on o.OWNER = c.TABLE_SCHEMA and o.TABLE_NAME = c.TABLE_NAME and o.COLUMN_NAME = c.COLUMN_NAME
                where c.TABLE_SCHEMA = ? and c.TABLE_NAME = ? and t.TABLE_TYPE = 'BASE TABLE'
                order by o.COLUMN_ID nulls last, c.ORDINAL_POSITION''', [schema, table]).collectEntries { [it.COLUMN_NAME, it] }
    }

    private static String typeOf(Map column) {
        switch (column.DATA_TYPE) {
            case 'CHARACTER VARYING': return "VARCHAR2(${column.CHARACTER_MAXIMUM_LENGTH})"
            case 'CHARACTER': return "CHAR(${column.CHARACTER_MAXIMUM_LENGTH})"
            case 'NUMERIC': return "NUMBER(${column.NUMERIC_PRECISION},${column.NUMERIC_SCALE})"
            case 'DECFLOAT': return 'NUMBER'
            // H2 keeps an Oracle DATE as TIMESTAMP(0)
            case 'TIMESTAMP': return column.DATETIME_PRECISION == 0 ? 'DATE' : "TIMESTAMP(${column.DATETIME_PRECISION})"
            case 'CHARACTER LARGE OBJECT': return 'CLOB'
            case 'BINARY LARGE OBJECT': return 'BLOB'
            default: return column.DATA_TYPE
        }
    }

    private static String definition(Map column) {
        typeOf(column) + (column.IS_VISIBLE ? '' : ' INVISIBLE') + (column.COLUMN_DEFAULT != null ? " DEFAULT ${column.COLUMN_DEFAULT}" : '') +
                (column.IS_NULLABLE == 'NO' ? ' NOT NULL' : '')
    }

    /**
     * Oracle's default table DDL also carries segment, storage and tablespace clauses. This stub
     * emits only the columns and constraints.
     */
    private static String table(Sql db, String schema, String table) {
        def columns = columnsOf(db, schema, table)
        if (!columns) {
            return null
        }
        def items = columns.collect { name, row -> "\"${name}\" ${definition(row)}" }
        db.rows('select CONSTRAINT_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where TABLE_SCHEMA = ? and TABLE_NAME = ?', [schema, table]).each {
            def c = constraint(db, schema, it.CONSTRAINT_NAME as String)
            if (setting(db, c.foreign ? 'REF_CONSTRAINTS' : 'CONSTRAINTS', true)) {
                items << " CONSTRAINT \"${it.CONSTRAINT_NAME}\" ${c.clause}"
            }
        }
        "CREATE TABLE \"${schema}\".\"${table}\" \n   (\t${items.join(', \n\t')}\n   )"
    }

    private static Map keys(Sql db, String schema, String constraint) {
        def rows = db.rows('''select TABLE_NAME, COLUMN_NAME from INFORMATION_SCHEMA.KEY_COLUMN_USAGE
                where CONSTRAINT_SCHEMA = ? and CONSTRAINT_NAME = ? order by ORDINAL_POSITION''', [schema, constraint])
        [table: rows[0]?.TABLE_NAME, columns: rows.collect { "\"${it.COLUMN_NAME}\"" }.join(', ')]
    }

    private static Map constraint(Sql db, String schema, String name) {
        def c = db.firstRow('''select TABLE_NAME, CONSTRAINT_TYPE from INFORMATION_SCHEMA.TABLE_CONSTRAINTS
                where CONSTRAINT_SCHEMA = ? and CONSTRAINT_NAME = ?''', [schema, name])
        switch (c?.CONSTRAINT_TYPE) {
            case null:
                return null
            case 'CHECK':
                def check = db.firstRow('select CHECK_CLAUSE from INFORMATION_SCHEMA.CHECK_CONSTRAINTS where CONSTRAINT_SCHEMA = ? and CONSTRAINT_NAME = ?', [schema, name])
                return [table: c.TABLE_NAME, foreign: false, clause: "CHECK (${check.CHECK_CLAUSE})"]
            case 'FOREIGN KEY':
                def r = db.firstRow('''select UNIQUE_CONSTRAINT_SCHEMA, UNIQUE_CONSTRAINT_NAME, DELETE_RULE from INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS
                        where CONSTRAINT_SCHEMA = ? and CONSTRAINT_NAME = ?''', [schema, name])
                def parent = keys(db, r.UNIQUE_CONSTRAINT_SCHEMA as String, r.UNIQUE_CONSTRAINT_NAME as String)
                return [table: c.TABLE_NAME, foreign: true, clause: "FOREIGN KEY (${keys(db, schema, name).columns}) REFERENCES " +
                        "\"${r.UNIQUE_CONSTRAINT_SCHEMA}\".\"${parent.table}\" (${parent.columns})" +
                        (r.DELETE_RULE in ['CASCADE', 'SET NULL'] ? " ON DELETE ${r.DELETE_RULE}" : '')]
            default:
                return [table: c.TABLE_NAME, foreign: false, clause: "${c.CONSTRAINT_TYPE} (${keys(db, schema, name).columns})"]
        }
    }

    private static String index(Sql db, String schema, String name) {
        def index = db.firstRow('select TABLE_NAME, INDEX_TYPE_NAME from INFORMATION_SCHEMA.INDEXES where INDEX_SCHEMA = ? and INDEX_NAME = ?', [schema, name])
        if (!index) {
            return null
        }
        def columns = db.rows('''select COLUMN_NAME, ORDERING_SPECIFICATION from INFORMATION_SCHEMA.INDEX_COLUMNS
                where INDEX_SCHEMA = ? and INDEX_NAME = ? order by ORDINAL_POSITION''', [schema, name])
        "CREATE ${index.INDEX_TYPE_NAME == 'UNIQUE INDEX' ? 'UNIQUE ' : ''}INDEX \"${schema}\".\"${name}\" ON \"${schema}\".\"${index.TABLE_NAME}\" (" +
                columns.collect { "\"${it.COLUMN_NAME}\"${it.ORDERING_SPECIFICATION == 'DESC' ? ' DESC' : ''}" }.join(', ') + ')'
    }

    private static Map sequence(Sql db, String schema, String name) {
        def s = db.firstRow('select * from INFORMATION_SCHEMA.SEQUENCES where SEQUENCE_SCHEMA = ? and SEQUENCE_NAME = ?', [schema, name])
        s ? [min: "MINVALUE ${s.MINIMUM_VALUE}", max: "MAXVALUE ${s.MAXIMUM_VALUE}", increment: "INCREMENT BY ${s.INCREMENT}",
             cache: s.CACHE > 1 ? "CACHE ${s.CACHE}" : 'NOCACHE', cycle: s.CYCLE_OPTION == 'YES' ? 'CYCLE' : 'NOCYCLE', start: s.BASE_VALUE] : null
    }
}
