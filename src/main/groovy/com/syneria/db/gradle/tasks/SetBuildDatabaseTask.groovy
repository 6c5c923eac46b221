/*
 * Gradle task that wraps the inherited instance in an OracleDatabase, connects the instance, runs
 * setBuildDatabase on it, then closes the instance, also when setBuildDatabase fails.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase
import org.gradle.api.tasks.TaskAction
import groovy.util.logging.Slf4j

@Slf4j
class SetBuildDatabaseTask extends InstanceTask {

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
