/*
 * Exports the schema's procedures into the source base directory. It opens the instance,
 * configures the schema, writes the procedures and closes the instance, all within the single task
 * action.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.TaskAction
import groovy.util.logging.Slf4j

/**
 * Gradle task class for exporting Oracle database procedures.
 */
@Slf4j
class ExportProceduresTask extends ExportTask {

    /**
     * Gradle task action to export procedures.
     */
    @TaskAction
    def taskAction() {

        def db = new OracleDatabase(instance)
        instance.connect()
        try {
            // The configuration step uses the same schema that is passed to the export on the next
            // line.
            db.setSchemaConfigs(schema)
            db.exportProcedures(sourceBase.canonicalPath, schema)
        } finally {
            instance.close()
        }

    }

}
