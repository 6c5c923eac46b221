/*
 * Gradle task that connects the inherited instance, applies database properties through an
 * OracleDatabase wrapping it, then closes the connection.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import groovy.util.logging.Slf4j

import org.gradle.api.tasks.TaskAction

@Slf4j
class SetDbPropertiesTask extends InstanceTask {

    @TaskAction
    def taskAction() {
        def db = new OracleDatabase(instance)

        instance.connect()

        try {
            db.setDbProperties()
        } finally {
            instance.close()
        }

    }
}
