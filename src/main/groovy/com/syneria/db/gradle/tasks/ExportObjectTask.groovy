/*
 * Exports one named object of a caller-chosen type, driven by command-line options. The directory
 * and schema each fall back to inherited defaults when their option is unset, and the resolved
 * values feed both the schema configuration and the export call.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import groovy.util.logging.Slf4j

/**
  Task class for exporting any supported Oracle database object type
 */
@Slf4j
class ExportObjectTask extends ExportTask {

    /**
     * By Groovy truth, a null or empty value here selects sourceBase instead.
     */
    @Input @Optional @Option(description = "The base directory to export content to. Default: 'src/main/schema/objectType'.", option = "source-dir")
    String sourceDir

    @Input @Optional @Option(description = 'The target schema.', option = 'schema')
    String tgtSchema

    @Input @Option(description = 'The object type to export.', option = 'object-type')
    String objectType

    @Input @Option(description = 'The object name to export.', option = 'object-name')
    String objectName

    @OutputDirectory
    File getExportDir() {
        sourceDir ? project.file(sourceDir) : sourceBase
    }

    @Internal
    def getTargetSchema() {
        tgtSchema ? tgtSchema : schema
    }

    @TaskAction
    def taskAction() {

        def db = new OracleDatabase(instance)
        instance.connect()
        try {
            db.setSchemaConfigs(targetSchema)

            db.exportObject(exportDir.canonicalPath, objectName, objectType, targetSchema)
        } finally {
            instance.close()
        }
    }

}
