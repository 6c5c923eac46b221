/*
 * Connects to the instance and sets the session schema. It logs the table's current columns, then
 * reorders that table's columns to match the comma-separated list and closes the connection.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import groovy.util.logging.Slf4j

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

@Slf4j
class MetadataOrderColumnsTask extends InstanceTask {

    @Input @Option(description = 'The target table name.', option = 'table-name')
    String table

    @Input @Option(description = 'The columns list in format: col1,col2,col3,col4,col5.', option = 'column-list')
    String colList

    @TaskAction
    def taskAction() {

        instance.connect()
        def db = new OracleDatabase(instance)
        try {
            // apply the schema to the session
            db.alterSession(schema)

            log.info "Schema: ${schema.toUpperCase()}"
            log.info "Table: ${table}"
            // The columns are read before the reorder, so the log shows the order as it stands.
            log.info "Columns: ${db.getColumns(schema, table)}"

            db.metadataOrderColumns(table, colList)
        } finally {
            instance.close()
        }
    }

}
