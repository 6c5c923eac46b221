/*
 * Gradle task action that opens a connection on the task's instance, wraps it in an
 * OracleDatabase, logs the object owners it returns, then closes the instance.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase
import groovy.util.logging.Slf4j
import org.gradle.api.tasks.TaskAction

@Slf4j
class GetObjectOwnersTask extends InstanceTask {

    @TaskAction
    def taskAction() {
        instance.connect()
        def db = new OracleDatabase(instance)
        log.info "Schemas: ${db.getObjectOwners()} "
        instance.close()
    }
}
