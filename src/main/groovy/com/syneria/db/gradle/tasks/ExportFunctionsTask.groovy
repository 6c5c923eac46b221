/*
 * Exports a schema's functions into the source base directory. It builds an OracleDatabase over
 * the task's instance, connects, applies the schema's configuration, writes the functions and then
 * closes the instance.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Gradle task class for exporting Oracle database functions.
 */
class ExportFunctionsTask extends ExportTask {

    private static final transient Logger log = LoggerFactory.getLogger(ExportFunctionsTask.name)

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
