/*
 * Imports functions by handing the type 'function' to the inherited importReplaceObject, which
 * does the work.
 */
package com.syneria.db.gradle.tasks

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

import groovy.util.logging.Slf4j

/**
 * A Gradle task to import all functions into a schema.
 */
@Slf4j
class ImportFunctionsTask extends ImportTask {

    @Internal
    String objectType = 'function'

    @TaskAction
    def taskAction() {
        // Call the function for each object type in its specific task class
        importReplaceObject(objectType)
    }

}
