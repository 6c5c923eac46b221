/*
 * Imports views by giving 'view' to the inherited importReplaceObject; the type string is the only
 * thing this class defines.
 */
package com.syneria.db.gradle.tasks

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * A Gradle task to import all views into a schema.
 */
class ImportViewsTask extends ImportTask {

    @Internal
    String objectType = 'view'

    @TaskAction
    def taskAction() {
        // Call the function for each object type in its specific task class
        importReplaceObject(objectType)
    }

}
