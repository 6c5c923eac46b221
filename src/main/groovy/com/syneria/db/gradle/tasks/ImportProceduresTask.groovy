/*
 * Imports procedures by passing the type 'procedure' to the inherited importReplaceObject; any
 * exception it raises propagates and fails the task.
 */
package com.syneria.db.gradle.tasks

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * A Gradle task to import all procedures into a schema.
 */
class ImportProceduresTask extends ImportTask {

    @Internal
    String objectType = 'procedure'

    @TaskAction
    def taskAction() {
        // Call the function for each object type in its specific task class
        importReplaceObject(objectType)
    }

}
