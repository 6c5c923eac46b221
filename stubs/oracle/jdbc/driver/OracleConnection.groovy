/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.driver.OracleConnection (stubs/, tests and
 * example only): just the connection property names that Instance reads.
 */
package oracle.jdbc.driver

class OracleConnection {

    static final String CONNECTION_PROPERTY_USER_NAME = 'user'
    static final String CONNECTION_PROPERTY_PASSWORD = 'password'
}
