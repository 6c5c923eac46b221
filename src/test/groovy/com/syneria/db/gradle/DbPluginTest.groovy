package com.syneria.db.gradle

import java.sql.SQLException
import org.gradle.api.Project
import org.gradle.internal.UncheckedException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

/**
 * Applies the plugin by its id to a real Project, as Gradle does, and runs its tasks against the
 * Oracle stand-in from stubs/.
 */
class DbPluginTest {

    @TempDir
    static File dataDir

    @TempDir
    File projectDir

    @BeforeAll
    static void standIn() {
        System.setProperty('oracle.standin.dir', dataDir.path)
    }

    Project project(Map<String, String> properties = [:]) {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        ([userName: 'system', password: 'oracle'] + properties).each { key, value ->
            project.extensions.extraProperties.set("db.${key}".toString(), value)
        }
        project.apply plugin: 'com.syneria.db'
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        project
    }

    static void run(Project project, String taskName) {
        def task = project.tasks.getByName(taskName)
        try {
            task.actions.each { it.execute(task) }
        } catch (UncheckedException e) {
            throw e.cause
        }
    }

    @Test
    void testConnectionConnectsAndRefusesAWrongPassword() {
        run(project(), 'testConnection')

        def error = assertThrows(SQLException) { run(project(password: 'wrong'), 'testConnection') }
        assertEquals(1017, error.errorCode)
    }
}
