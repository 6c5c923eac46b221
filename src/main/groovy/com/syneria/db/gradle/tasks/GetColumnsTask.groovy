/*
 * Connects the inherited database instance, wraps it in an OracleDatabase, logs the schema, the
 * table given by --table-name and the columns reported for that pair, then closes the instance.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

import groovy.util.logging.Slf4j

/**
 * A Gradle task for connecting to a database and
 * returning a list of table columns.
 */
@Slf4j
class GetColumnsTask extends InstanceTask {

    /**
     * The '--table-name' option to define the table name on the command-line.
     */
    @Input
    @Option(description = 'The target table name.', option = 'table-name')
    String table

    @TaskAction
    def taskAction() {

        // initialize the connection
        instance.connect()
        
        def db = new OracleDatabase(instance)
        
        // Only the logged schema is upper-cased; getColumns receives schema and table exactly as
        // configured.
        log.info("Schema: ${schema.toUpperCase()}")
        log.info("Table: ${table}")
        log.info("Columns: ${db.getColumns(schema, table)}")
        
        instance.close()
        
    }
}
