/*
 * Stand-in for the Oracle side of a JDBC connection (stubs/, see OracleDriver): a proxy over the
 * H2 connection that turns the Oracle-only statements the plugin sends into H2 ones. Users become
 * H2 users owning a schema of the same name; PL/SQL units and materialized views are kept as stored
 * source in SYS.SOURCE (a materialized view also as a table of its query's rows); the
 * DBMS_METADATA.set_transform_param block sets session variables read by DbmsMetadata; making a
 * column visible again moves it to the end of the column order kept in SYS.COLUMN_ORDER.
 * Everything else goes through to H2 unchanged.
 */
package oracle.jdbc

import groovy.sql.Sql

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.SQLException
import java.sql.Statement

class StandInConnection {

    static final String NAME = /("[^"]+"|\w+)/

    static Connection wrap(Connection h2) {
        proxy(Connection, h2) { String method, Object[] args, Closure call ->
            if (method == 'prepareStatement') {
                // Oracle keeps a CLOB when text is appended to it; H2 would make it a VARCHAR.
                args[0] = (args[0] as String).replaceAll(/(\w+\.\w+\([^()]*\)\s*\|\|\s*'[^']*')/, 'CAST($1 AS CLOB)')
            }
            def result = call(args)
            method == 'createStatement' ? statement(h2, result as Statement) : result
        }
    }

    private static Statement statement(Connection h2, Statement statement) {
        proxy(Statement, statement) { String method, Object[] args, Closure call ->
            if (method in ['execute', 'executeQuery', 'executeUpdate'] && args?.length == 1) {
                args[0] = translate(h2, args[0] as String)
                if (args[0] == null) {
                    return method == 'execute' ? false : 0
                }
            }
            call(args)
        }
    }

    private static <T> T proxy(Class<T> type, Object target, Closure handler) {
        Proxy.newProxyInstance(StandInConnection.classLoader, [type] as Class[]) { proxy, method, args ->
            try {
                handler(method.name, args ?: new Object[0]) { Object[] values -> method.invoke(target, values) }
            } catch (InvocationTargetException e) {
                throw e.cause
            }
        } as T
    }

    private static String name(String name) {
        name.startsWith('"') ? name[1..-2] : name.toUpperCase()
    }

    /**
     * Runs an Oracle-only statement on H2 and returns null, or returns the SQL that H2 should run.
     */
    static String translate(Connection h2, String sql) {
        def db = new Sql(h2)
        def m
        if ((m = sql =~ /(?is)^\s*create\s+user\s+${NAME}\s+identified\s+by\s+"([^"]*)"\s*$/)) {
            String user = name(m.group(1))
            db.execute("create user \"${user}\" password ?" as String, [m.group(2)])
            db.execute("create schema \"${user}\" authorization \"${user}\"" as String)
        } else if (sql =~ /(?is)^\s*grant\s.*\sto\s+${NAME}\s*$/) {
            // The owner of a schema may already create any object in it.
        } else if ((m = sql =~ /(?is)^\s*drop\s+user\s+${NAME}\s+cascade\s*$/)) {
            String user = name(m.group(1))
            db.execute('delete from SYS.SOURCE where OWNER = ?', [user])
            db.execute('delete from SYS.COLUMN_ORDER where OWNER = ?', [user])
            db.execute("drop schema if exists \"${user}\" cascade" as String)
            db.execute("drop user \"${user}\"" as String)
        } else if ((m = sql =~ /(?is)^\s*alter\s+session\s+set\s+current_schema\s*=\s*${NAME}\s*$/)) {
            return "set schema \"${name(m.group(1))}\""
        } else if ((m = sql =~ /(?is)^\s*begin\s+(.*)\s*end\s*;\s*$/)) {
            def call = /(?is)DBMS_METADATA\.set_transform_param\s*\(\s*DBMS_METADATA\.session_transform\s*,\s*'(\w+)'\s*,\s*(\w+)\s*\)\s*;/
            if (m.group(1).replaceAll(call, '').trim()) {
                throw new SQLException("PLS-00201: only DBMS_METADATA.set_transform_param calls are supported: ${sql}", '65000', 6550)
            }
            (m.group(1) =~ call).each { all, param, value -> db.execute("set @${param.toUpperCase()} = ${value}" as String) }
        } else if ((m = sql =~ /(?is)^\s*alter\s+table\s+(?:${NAME}\.)?${NAME}\s+modify\s+${NAME}\s+(visible|invisible)\s*$/)) {
            setVisible(db, m.group(1) ? name(m.group(1)) : db.firstRow('select current_schema s').s as String,
                    name(m.group(2)), name(m.group(3)), m.group(4).equalsIgnoreCase('visible'))
        } else if ((m = sql =~ /(?is)^\s*create\s+(or\s+replace\s+)?(?:(?:non)?editionable\s+)?(function|procedure|trigger)\s+(?:${NAME}\.)?${NAME}(.*)$/)) {
            String owner = m.group(3) ? name(m.group(3)) : db.firstRow('select current_schema s').s
            // The unit is only stored as source text in SYS.SOURCE; unlike Oracle, it is never
            // compiled, checked or made callable, and a trigger never fires.
            store(db, owner, name(m.group(4)), m.group(2).toUpperCase(), m.group(5).trim(), m.group(1) != null)
        } else if ((m = sql =~ /(?is)^\s*create\s+materialized\s+view\s+(?:${NAME}\.)?${NAME}.*?\sas\s(.*?)[;\s]*$/)) {
            String owner = m.group(1) ? name(m.group(1)) : db.firstRow('select current_schema s').s
            String view = name(m.group(2))
            if (db.firstRow("select 1 from SYS.SOURCE where OWNER = ? and NAME = ? and TYPE = 'MATERIALIZED VIEW'", [owner, view])) {
                throw new SQLException("ORA-12006: a materialized view with the same user.name already exists", '42000', 12006)
            }
            // The view becomes a plain table filled once from its query; unlike an Oracle
            // materialized view, it is never refreshed.
            db.execute("create table \"${owner}\".\"${view}\" as ${m.group(3)}" as String)
            store(db, owner, view, 'MATERIALIZED VIEW', m.group(3).trim(), false)
        } else if ((m = sql =~ /(?is)^\s*drop\s+materialized\s+view\s+(?:${NAME}\.)?${NAME}\s*$/)) {
            String owner = m.group(1) ? name(m.group(1)) : db.firstRow('select current_schema s').s
            String view = name(m.group(2))
            if (!db.executeUpdate("delete from SYS.SOURCE where OWNER = ? and NAME = ? and TYPE = 'MATERIALIZED VIEW'", [owner, view])) {
                throw new SQLException("ORA-12003: materialized view \"${owner}\".\"${view}\" does not exist", '42000', 12003)
            }
            db.execute("drop table \"${owner}\".\"${view}\"" as String)
        } else {
            return sql
        }
        null
    }

    private static void store(Sql db, String owner, String name, String type, String text, boolean replace) {
        def key = [owner, name, type]
        if (db.firstRow('select 1 from SYS.SOURCE where OWNER = ? and NAME = ? and TYPE = ?', key)) {
            if (!replace) {
                throw new SQLException('ORA-00955: name is already used by an existing object', '42000', 955)
            }
            db.execute('delete from SYS.SOURCE where OWNER = ? and NAME = ? and TYPE = ?', key)
        }
        db.execute('insert into SYS.SOURCE (OWNER, NAME, TYPE, TEXT) values (?, ?, ?, ?)', key + [text])
    }

    private static void setVisible(Sql db, String owner, String table, String column, boolean visible) {
        def hidden = db.firstRow('''select not IS_VISIBLE h from INFORMATION_SCHEMA.COLUMNS
                where TABLE_SCHEMA = ? and TABLE_NAME = ? and COLUMN_NAME = ?''', [owner, table, column])?.h
        db.execute("alter table \"${owner}\".\"${table}\" alter column \"${column}\" set ${visible ? '' : 'in'}visible" as String)
        if (visible && hidden) {
            def order = db.rows('''select COLUMN_NAME from SYS.ALL_TAB_COLUMNS where OWNER = ? and TABLE_NAME = ?
                    and COLUMN_ID is not null and COLUMN_NAME <> ? order by COLUMN_ID''', [owner, table, column])*.COLUMN_NAME + column
            db.execute('delete from SYS.COLUMN_ORDER where OWNER = ? and TABLE_NAME = ?', [owner, table])
            order.eachWithIndex { String name, int i ->
                db.execute('insert into SYS.COLUMN_ORDER values (?, ?, ?, ?)', [owner, table, name, i + 1])
            }
        }
    }
}
