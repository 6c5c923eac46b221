/*
 * Connects the inherited instance, logs the schemas OracleDatabase reports for it and closes the
 * instance again; it takes no options of its own.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase
import org.gradle.api.tasks.TaskAction

import groovy.util.logging.Slf4j

/**
 * A Gradle task for connecting to a database and
 * returning a list of schemas available to the connection.
 */
@Slf4j
class GetSchemasTask extends InstanceTask {

    @TaskAction
    def taskAction() {

        // initialize the connection
        instance.connect()
        
        def db = new OracleDatabase(instance)
        
        log.info("Schemas: ${db.getSchemas()}")

        instance.close()
        
    }
}
