/*
 * The task succeeds only if a connection opens; it is closed at once, and any failure is rethrown
 * and fails the build.
 */
package com.syneria.db.gradle.tasks

import groovy.util.logging.Slf4j

import org.gradle.api.tasks.TaskAction

@Slf4j
class VerifyConnectionTask extends InstanceTask {

    @TaskAction
    def taskAction() {
        // the connect will fail if it can't be established
        try {
            instance.connect()
            instance.close()
        } catch (Exception e) {
            throw e
        }
    }

}
