/*
 * Exports a schema's tables, indexes, constraints and referential constraints into one source base
 * directory. All four exports share a single connection, opened before the first and closed after
 * the last.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.TaskAction
import groovy.util.logging.Slf4j

/**
 * Gradle task class for exporting Oracle tables. This includes all table scripts, indexes, constraints
 * and referential constraints.
 */
@Slf4j
class ExportTablesTask extends ExportTask {

    /**
     * Gradle task action to export tables.
     */
    @TaskAction
    def taskAction() {

        def db = new OracleDatabase(instance)
        instance.connect()
        try {
            db.setSchemaConfigs(schema)

            // Exports run one after another on the open connection, with tables first and referential
            // constraints last.
            db.exportTables(sourceBase.canonicalPath, schema)
            db.exportIndexes(sourceBase.canonicalPath, schema)
            db.exportConstraints(sourceBase.canonicalPath, schema)
            db.exportRefConstraints(sourceBase.canonicalPath, schema)
        } finally {
            instance.close()
        }

    }

}
