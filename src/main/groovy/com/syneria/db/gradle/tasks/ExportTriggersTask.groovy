/*
 * Exports the schema's triggers into the source base directory. It connects the instance, applies
 * the schema configuration, writes the triggers and then closes the instance.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.TaskAction
import groovy.util.logging.Slf4j

/**
 * Gradle task class for exporting Oracle database triggers.
 */
@Slf4j
class ExportTriggersTask extends ExportTask {

    /**
     * Gradle task action to export triggers.
     */
    @TaskAction
    def taskAction() {
        def db = new OracleDatabase(instance)
        instance.connect()
        try {
            // Configuration precedes the export and uses the same schema value.
            db.setSchemaConfigs(schema)
            db.exportTriggers(sourceBase.canonicalPath, schema)
        } finally {
            instance.close()
        }

    }

}
