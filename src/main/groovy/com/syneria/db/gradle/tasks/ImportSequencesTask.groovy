/*
 * Imports sequences by passing the type 'sequence' to an inherited import method.
 */
package com.syneria.db.gradle.tasks

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

import groovy.util.logging.Slf4j

/**
 * A Gradle task to import sequences into a schema.
 */
@Slf4j
class ImportSequencesTask extends ImportTask {

    @Internal
    String objectType = 'sequence'

    @TaskAction
    def taskAction() {

        // Unlike the other import tasks, this goes through importAlterObject rather than
        // importReplaceObject.
        importAlterObject(objectType)

    }

}
