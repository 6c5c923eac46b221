/*
 * Opens a Groovy Sql connection to an Oracle database and later closes it. connect picks between a
 * plain host, port and service URL and a cloud wallet, where a zipped configuration is unzipped
 * into a sibling directory, used for TNS_ADMIN and the wallet location while connecting, then
 * deleted. The sql field is the shared state: connect fills it, callers run statements through it,
 * and close releases it or only logs when it was never set.
 */
package com.syneria.db

import groovy.sql.Sql
import groovy.util.logging.Slf4j
import java.sql.Driver
import java.sql.SQLException
import oracle.jdbc.driver.OracleConnection
import org.gradle.api.Project

@Slf4j
class Instance {

    Project project
    String dbSoftware
    String userName
    String password
    String connectionType
    String configurationFile
    String host
    String port
    String service
    /**
     * Null until connect succeeds; close tests for that case.
     */
    Sql sql

    // Messages
    String successMsg = "Database connection successful." // success message
    String errorMsg = "Database connection failed. Error:" // error message

    // constructor
    Instance(Project project, String dbSoftware, String connectionType, String host, String port, String configurationFile, String service, String userName, String password) {
        this.dbSoftware = dbSoftware
        this.connectionType = connectionType
        this.project = project
        this.host = host
        this.port = port
        this.configurationFile = configurationFile
        this.service = service
        this.userName = userName
        this.password = password
    }

    // method to connect
    def connect() {

        // Any other dbSoftware makes connect return without connecting or raising an error, so sql
        // stays null.
        if (dbSoftware == "oracle") {
            if (connectionType == "basic") {
                // E.g. host db1, port 1521, service orcl gives jdbc:oracle:thin:@db1:1521/orcl.
                String url = "jdbc:oracle:thin:@${host}:${port}/${service}"

                log.info("JDBC URL: ${url}")

                // get a driver and connection
                def driver = Class.forName("oracle.jdbc.OracleDriver").newInstance() as Driver

                // create the properties
                def properties = new Properties()
                properties.setProperty(OracleConnection.CONNECTION_PROPERTY_USER_NAME, userName)
                properties.setProperty(OracleConnection.CONNECTION_PROPERTY_PASSWORD, password)

                def connection = driver.connect(url, properties)

                // create the Groovy SQL instance
                sql = new Sql(connection)

                log.info(successMsg)

            } else if (connectionType == "cloud-wallet") {

                // get the full config directory and zip file
                def configurationDir = new File(configurationFile).getCanonicalPath().replace('.zip', '')


                // The wallet directory is the zip's canonical path with '.zip' removed, e.g.
                // /cfg/wallet.zip becomes /cfg/wallet, and it serves as unzip target, TNS_ADMIN
                // and wallet location.
                def ant = new AntBuilder()

                // JDBC connection to Oracle Cloud
                String url = "jdbc:oracle:thin:@${service}?TNS_ADMIN=${configurationDir}"

                try {
                    // unzip into the config Dir, overwrite existing
                    ant.unzip(src: "${new File(configurationFile).getCanonicalPath()}", dest: "${configurationDir}", overwrite: "true")

                    log.info("JDBC URL: ${url}")

                    // get a driver and connection
                    def driver = Class.forName("oracle.jdbc.OracleDriver").newInstance() as Driver

                    // create the properties
                    def properties = new Properties()
                    properties.setProperty(OracleConnection.CONNECTION_PROPERTY_USER_NAME, userName)
                    properties.setProperty(OracleConnection.CONNECTION_PROPERTY_PASSWORD, password)
                    // The unzipped files must still exist while driver.connect runs, which is why
                    // the directory is removed only after the connection is made.
                    properties.setProperty("oracle.net.wallet_location", "${configurationDir}")

                    def connection = driver.connect(url, properties)

                    // create the Groovy SQL instance
                    sql = new Sql(connection)

                    // remove expanded directory
                    ant.delete(dir: configurationDir)

                    log.info(successMsg)

                } catch(SQLException e) {
                    // The SQLException goes up unchanged; other exceptions also propagate, and the
                    // finally block runs either way.
                    throw e
                } finally {
                    // Removes the unzipped wallet on success or failure, so the directory never
                    // outlives connect; on success it repeats the earlier delete.
                    ant.delete(dir: configurationDir)
                }

            } else {
                // Only basic and cloud-wallet are handled for oracle.
                throw new Exception ("connectionType: ${connectionType} not supported.")

            }
        }

    }

    /**
     * May be called when connect never set sql; it then only logs.
     */
    def close() {
        if (sql == null) {
            log.info("Null sql instance.")
        } else {
            sql.close()
            log.info("Connection to database closed.")
        }
    }

}
