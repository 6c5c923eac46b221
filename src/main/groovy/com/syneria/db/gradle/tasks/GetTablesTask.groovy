/*
 * Connects the inherited instance, logs the table objects OracleDatabase finds in the configured
 * schema, then closes it.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase
import org.gradle.api.tasks.TaskAction

import groovy.util.logging.Slf4j

/**
 * A Gradle task for connecting to a database and
 * returning a list of tables in the schema.
 */
@Slf4j
class GetTablesTask extends InstanceTask {

    @TaskAction
    def taskAction() {

        // initialize the connection
        instance.connect()

        def db = new OracleDatabase(instance)
        
        log.info("Schema: ${schema.toUpperCase()}")
        
        // getObjects receives the schema as configured, not the upper-cased form logged above,
        // with 'table' as the object type.
        log.info("Tables: ${db.getObjects(schema, 'table')} ")

        instance.close()
        
    }
}
