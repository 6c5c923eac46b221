/*
 * Exports a schema's functions into the source base directory. It builds an OracleDatabase over
 * the task's instance, connects, applies the schema's configuration, writes the functions and then
 * closes the instance.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.TaskAction
import groovy.util.logging.Slf4j

/**
 * Gradle task class for exporting Oracle database functions.
 */
@Slf4j
class ExportFunctionsTask extends ExportTask {

    /**
     * Gradle task action to export functions.
     */
    @TaskAction
    def taskAction() {

        def db = new OracleDatabase(instance)
        instance.connect()
        try {
            db.setSchemaConfigs(schema)
            // canonicalPath hands the export an absolute, normalized form of the source base
            // directory.
            db.exportFunctions(sourceBase.canonicalPath, schema)
        } finally {
            instance.close()
        }

    }

}
