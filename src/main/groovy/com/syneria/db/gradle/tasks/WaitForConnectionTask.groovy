/*
 * Retries the connection until it opens and closes cleanly. After any of three listed SQL error
 * codes it sleeps ten seconds; any other SQL error ends the task at once.
 */
package com.syneria.db.gradle.tasks

import groovy.util.logging.Slf4j

import java.sql.SQLException

import org.gradle.api.tasks.TaskAction

@Slf4j
class WaitForConnectionTask extends InstanceTask {

    @TaskAction
    def taskAction() {

        while (true) {

            logger.info "Waiting for database connection to be available..."
            // This stays 0 only when connect and close both succeed, since every listed code is
            // nonzero and keeps the loop running.
            int errorCode = 0

            try {
                instance.connect()
                instance.close()
            } catch (SQLException e) {
                // error codes that mean the database is not yet reachable
                def unreachableErrorCodes = [17002, 12514, 1109]
                if (! unreachableErrorCodes.contains(e.errorCode)) {
                    throw e
                }
                logger.debug "Database not available. Sleeping..."
                sleep(10000)
                errorCode = e.errorCode
            }

            if (errorCode == 0) { break }

        }

    }
}
