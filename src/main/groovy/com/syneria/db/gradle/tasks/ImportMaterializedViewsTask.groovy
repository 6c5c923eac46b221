/*
 * Imports materialized views through the inherited importReplaceObject with the type
 * 'materialized-view', tolerating one Oracle error.
 */
package com.syneria.db.gradle.tasks

import java.sql.SQLException

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * A Gradle task to import all materialized views into a schema.
 */
class ImportMaterializedViewsTask extends ImportTask {

    @Internal
    String objectType = 'materialized-view'

    @TaskAction
    def taskAction() {

        try {
            // Call this function for materialized views
            importReplaceObject(objectType)
        }
        catch (SQLException e) {
            // An SQLException whose text contains ORA-12006 is swallowed so the task still
            // succeeds; any other SQLException is rethrown unchanged and fails the task.
            if (e.toString().contains("ORA-12006")) {
                // Ignore if the materialized view already exists.
            }
            else {
                throw e
            }
        }

    }

}
