/*
 * Stand-in for the Oracle JDBC driver (stubs/, tests and example only; the build keeps the real
 * ojdbc11 for real use). It answers the thin URLs Instance builds and hands the work on to an
 * embedded H2 database in Oracle mode, one file per service, kept under the directory named by
 * the system property oracle.standin.dir (or the environment variable ORACLE_STANDIN_DIR; default
 * <java.io.tmpdir>/oracle-stand-in), so separate runs see the same data.
 *   jdbc:oracle:thin:@host:port/service    the "listener" is a loopback host on the port named by
 *                                          oracle.standin.port (default 1521); else error 17002
 *   jdbc:oracle:thin:@service?TNS_ADMIN=d  cloud wallet: the unzipped wallet directory d must exist
 * Known services are listed in oracle.standin.services (default xe); another gives ORA-12514.
 * A new service's database starts with the user SYSTEM, password oracle.standin.password
 * (default oracle) and the data dictionary of dictionary.sql; a wrong user or password gives
 * ORA-01017. Connections come wrapped in StandInConnection, which speaks the Oracle-only SQL.
 */
package oracle.jdbc

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.SQLException
import java.sql.SQLFeatureNotSupportedException
import java.util.logging.Logger

class OracleDriver implements Driver {

    static final String PREFIX = 'jdbc:oracle:thin:@'

    static String setting(String name, String fallback) {
        System.getProperty("oracle.standin.${name}") ?: System.getenv("ORACLE_STANDIN_${name.toUpperCase()}") ?: fallback
    }

    Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null
        }
        String address = url.substring(PREFIX.length())
        String service
        def wallet = address =~ /^([^?]+)\?TNS_ADMIN=(.+)$/
        def basic = address =~ /^([^:\/]+):(\d+)\/(.+)$/
        if (wallet.matches()) {
            if (!new File(wallet.group(2)).isDirectory()) {
                throw new SQLException("IO Error: wallet directory ${wallet.group(2)} not found", '08006', 17002)
            }
            service = wallet.group(1)
        } else if (basic.matches()) {
            boolean loopback = basic.group(1) in ['localhost', '::1'] || basic.group(1).startsWith('127.')
            if (!loopback || basic.group(2) != setting('port', '1521')) {
                throw new SQLException("IO Error: The Network Adapter could not establish the connection (${basic.group(1)}:${basic.group(2)})", '08006', 17002)
            }
            service = basic.group(3)
        } else {
            throw new SQLException("Invalid connection string: ${url}", '08006', 17067)
        }
        if (!(service.toLowerCase() in setting('services', 'xe').toLowerCase().tokenize(','))) {
            throw new SQLException("ORA-12514: listener does not currently know of service requested: ${service}", '08006', 12514)
        }
        open(service.toLowerCase(), info.getProperty('user', '').toUpperCase(), info.getProperty('password', ''))
    }

    private static synchronized Connection open(String service, String user, String password) {
        File dir = new File(setting('dir', new File(System.getProperty('java.io.tmpdir'), 'oracle-stand-in').path))
        String h2 = "jdbc:h2:file:${new File(dir, service).absolutePath};MODE=Oracle"
        if (!new File(dir, "${service}.mv.db").exists()) {
            dir.mkdirs()
            org.h2.Driver.load().connect(h2, [user: 'SYSTEM', password: setting('password', 'oracle')] as Properties).withCloseable {
                it.createStatement().execute('create schema SYSTEM authorization SYSTEM')
                it.createStatement().execute("runscript from 'classpath:/oracle/jdbc/dictionary.sql'")
            }
        }
        try {
            return StandInConnection.wrap(org.h2.Driver.load().connect("${h2};IFEXISTS=TRUE;SCHEMA=${user};SCHEMA_SEARCH_PATH=SYS",
                    [user: user, password: password] as Properties))
        } catch (SQLException e) {
            if (e.errorCode == org.h2.api.ErrorCode.WRONG_USER_OR_PASSWORD) {
                throw new SQLException('ORA-01017: invalid username/password; logon denied', '72000', 1017)
            }
            throw e
        }
    }

    boolean acceptsURL(String url) {
        url?.startsWith(PREFIX)
    }

    DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        new DriverPropertyInfo[0]
    }

    int getMajorVersion() { 23 }

    int getMinorVersion() { 0 }

    boolean jdbcCompliant() { false }

    Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException()
    }
}
