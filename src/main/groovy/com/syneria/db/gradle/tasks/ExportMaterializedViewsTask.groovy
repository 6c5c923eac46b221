/*
 * Exports the schema's materialized views into the source base directory, using the same
 * construct, connect, configure, export and close sequence as the other export tasks here.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.TaskAction
import groovy.util.logging.Slf4j

/**
 * Gradle task class for exporting Oracle materialized views.
 */
@Slf4j
class ExportMaterializedViewsTask extends ExportTask {

    /**
     * Gradle task action to export materialized views.
     */
    @TaskAction
    def taskAction() {

        def db = new OracleDatabase(instance)
        instance.connect()
        try {
            // Schema configuration is applied before the export call, the same order every sibling
            // task uses.
            db.setSchemaConfigs(schema)
            db.exportMaterializedViews(sourceBase.canonicalPath, schema)
        } finally {
            instance.close()
        }

    }

}
