/*
 * Gradle task that wraps the inherited instance in an OracleDatabase, connects the instance, runs
 * setBuildDatabase on it, then closes the instance, also when setBuildDatabase fails.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SetBuildDatabaseTask extends InstanceTask {

    // a static logger for this task
    private static final transient Logger log = LoggerFactory.getLogger('com.syneria.db.gradle.tasks.SetBuildDatabaseTask')

    @TaskAction
    def taskAction() {

        def db = new OracleDatabase(instance)

        instance.connect()

        try {
            db.setBuildDatabase()
        } finally {
            instance.close()
        }
        
    }

}
