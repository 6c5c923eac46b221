/*
 * Exports the schema's views into the source base directory, following the shared connect,
 * configure, export and close sequence.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.TaskAction
import groovy.util.logging.Slf4j

/**
 * Gradle task class for exporting Oracle views.
 */
@Slf4j
class ExportViewsTask extends ExportTask {

    /**
     * Gradle task action to export views.
     */
    @TaskAction
    def taskAction() {
        def db = new OracleDatabase(instance)
        instance.connect()
        try {
            // The schema is configured first, and the same schema then selects which views are
            // exported.
            db.setSchemaConfigs(schema)
            db.exportViews(sourceBase.canonicalPath, schema)
        } finally {
            instance.close()
        }
    }

}
