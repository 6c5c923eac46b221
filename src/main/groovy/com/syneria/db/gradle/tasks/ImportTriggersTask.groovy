/*
 * Imports triggers by passing the type 'trigger' to the inherited importReplaceObject, which
 * performs the import.
 */
package com.syneria.db.gradle.tasks

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * A Gradle task to import all triggers into a schema.
 */
class ImportTriggersTask extends ImportTask {

    @Internal
    String objectType = 'trigger'

    @TaskAction
    def taskAction() {
        // Call the function for each object type in its specific task class
        importReplaceObject(objectType)
    }

}
