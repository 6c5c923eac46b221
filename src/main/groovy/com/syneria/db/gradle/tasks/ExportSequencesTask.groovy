/*
 * Exports the schema's sequences into the source base directory. It wraps the instance in an
 * OracleDatabase, connects, sets the schema configuration, exports and closes, in that fixed
 * order.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.TaskAction
import groovy.util.logging.Slf4j

/**
 * Gradle task class for exporting Oracle database sequences.
 */
@Slf4j
class ExportSequencesTask extends ExportTask {

    /**
     * Gradle task action to export sequences.
     */
    @TaskAction
    def taskAction() {
        def db = new OracleDatabase(instance)
        instance.connect()
        try {
            // Both the configuration and the export take the inherited schema, so they always act on
            // the same schema.
            db.setSchemaConfigs(schema)
            db.exportSequences(sourceBase.canonicalPath, schema)
        } finally {
            instance.close()
        }

    }

}
