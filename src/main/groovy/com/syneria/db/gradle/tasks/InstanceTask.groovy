/*
 * Base Gradle task that holds a database instance and reads its settings from the project's db
 * extension, so each subclass action gets paths, schema and flags from one place.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.Instance

import groovy.util.logging.Slf4j

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal

@Slf4j
class InstanceTask extends DefaultTask {

    @Internal Instance instance

    @Internal
    def getSourceBase() {
        return project.file("${project.extensions.db.sourceBase}")
    }

    @Internal
    def getSchema() {
        return project.extensions.db.schema.toLowerCase()
    }

    @Internal
    def getEnableImportExecution() {
        return project.extensions.db.enableImportExecution
    }

    @Internal
    def getBuildDir() {
        return project.file("${project.extensions.db.buildDir}")
    }

    /**
     * Set once per task object: a UUID with dashes removed, cut to 24 characters and uppercased,
     * so the build schema name is 30 characters long.
     */
    @Internal String buildId = UUID.randomUUID().toString().replace('-', '').substring(0, 24).toUpperCase()

    @Internal
    def getBuildSchema() {
        return "BUILD_${buildId}"
    }
}
