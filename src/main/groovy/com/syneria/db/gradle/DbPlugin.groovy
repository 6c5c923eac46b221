package com.syneria.db.gradle

import com.syneria.db.Instance
import com.syneria.db.gradle.containers.BuildGroupContainer
import com.syneria.db.gradle.tasks.ExportFunctionsTask
import com.syneria.db.gradle.tasks.ExportMaterializedViewsTask
import com.syneria.db.gradle.tasks.ExportObjectTask
import com.syneria.db.gradle.tasks.ExportProceduresTask
import com.syneria.db.gradle.tasks.ExportSequencesTask
import com.syneria.db.gradle.tasks.ExportTablesTask
import com.syneria.db.gradle.tasks.ExportTriggersTask
import com.syneria.db.gradle.tasks.ExportViewsTask
import com.syneria.db.gradle.tasks.GetColumnsTask
import com.syneria.db.gradle.tasks.GetObjectOwnersTask
import com.syneria.db.gradle.tasks.GetSchemasTask
import com.syneria.db.gradle.tasks.GetTablesTask
import com.syneria.db.gradle.tasks.ImportDirTask
import com.syneria.db.gradle.tasks.ImportFunctionsTask
import com.syneria.db.gradle.tasks.ImportMaterializedViewsTask
import com.syneria.db.gradle.tasks.ImportProceduresTask
import com.syneria.db.gradle.tasks.ImportSequencesTask
import com.syneria.db.gradle.tasks.ImportTablesTask
import com.syneria.db.gradle.tasks.ImportTriggersTask
import com.syneria.db.gradle.tasks.ImportViewsTask
import com.syneria.db.gradle.tasks.MetadataOrderColumnsTask
import com.syneria.db.gradle.tasks.VerifyConnectionTask
import com.syneria.db.gradle.tasks.WaitForConnectionTask
import groovy.util.logging.Slf4j
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Gradle plugin that adds a 'db' extension and a set of named build groups, and for each group
 * creates tasks that connect to, inspect, export from and import into one database described by
 * the extension's settings.
 */
@Slf4j
class DbPlugin implements Plugin<Project> {

    /**
     * Only the plugins, the extension and the 'default' group are set up right away. Settings are
     * read and tasks are created later in afterEvaluate, so values assigned in the build script or
     * in properties files are already in place when they are read.
     */
    void apply(Project project) {

        // add the base lifecycle plugin
        project.apply plugin: 'base'
        // This plugin supplies the project.pluginProps object that afterEvaluate uses to copy
        // properties into the 'db' extension, so it must be applied before that closure runs.
        project.apply plugin: 'com.syneria.gradle-properties'

        // add the extension
        project.configure(project) {
            // The extension is registered under the name 'db'. Every later read goes through
            // project.extensions.db or project.db, so renaming it here would break all of those
            // lookups.
            extensions.create('db', DbPluginExtension)
        }

        // add the container to the 'db' extension
        project.db.extensions.buildGroups = project.container(BuildGroupContainer)

        // create a 'default' buildGroup
        project.extensions.db.buildGroups.add(new BuildGroupContainer('default'))

        // The 'db' settings are read only once, here. A value changed after evaluation is not seen
        // by the Instance or by the tasks built below.
        project.afterEvaluate {

            // set parameters from the pluginProperties
            project.pluginProps.setParameters(project, 'db')

            // establish local vars
            String taskGroup = project.extensions.db.taskGroup

            // db variables
            def dbSoftware = project.extensions.db.dbSoftware
            // Each setting is copied into a local variable and logged at debug level, so running
            // with --debug shows the settings the plugin actually used after any property
            // overrides.
            log.debug("dbSoftware: ${dbSoftware}")

            def connectionType = project.extensions.db.connectionType
            log.debug("connectionType: ${connectionType}")

            // allows db.userName override in local gradle.properties file
            def userName = project.extensions.db.userName
            log.debug("userName: $userName")

            // allows db.password override in local gradle.properties file
            def password = project.extensions.db.password
            // A truthy password is logged as asterisks. A null password is logged as its own
            // value, which shows it was never set without exposing a real one.
            log.debug("password: ${password ? '********' : password}")

            // allows db.configurationFile override in local gradle.properties file
            def configurationFile = project.extensions.db.configurationFile
            log.debug("configurationFile: $configurationFile")

            // allows db.host override in local gradle.properties file
            def host = project.extensions.db.host
            log.debug("host: $host")

            // allows db.port override in local gradle.properties file
            def port = project.extensions.db.port
            log.debug("port: $port")

            // allows db.service override in local gradle.properties file
            def service = project.extensions.db.service
            log.debug("service: $service")

            // allows db.schema override in local gradle.properties file
            def schema = project.extensions.db.schema
            log.debug("schema: $schema")

            // verify the database software selected is valid
            assert ["oracle", "snowflake"].contains(dbSoftware)

            // Both checks are Groovy power asserts that stop configuration with an AssertionError
            // before any Instance or task exists. The match is exact and case-sensitive, so a
            // dbSoftware of 'Oracle' fails while 'oracle' passes.
            assert ["basic", "cloud-wallet"].contains(connectionType)

            // One Instance is built and handed to every task of every build group, so all groups
            // talk to the same host, service and schema with the same credentials.
            def dbInstance = new Instance(
                    project,
                    dbSoftware,
                    connectionType,
                    host,
                    port,
                    configurationFile,
                    service,
                    userName,
                    password
            )

            // all runs this closure for each group already in the container, including 'default',
            // and again for any group added later. Each task name comes from the group's
            // getTaskName, so two groups only avoid a name clash if that method gives them
            // different names.
            project.db.buildGroups.all { bg ->

                project.task(bg.getTaskName("testConnection"), type: VerifyConnectionTask) {
                    // group sets the Gradle task group that lists these tasks. instance passes the
                    // shared Instance to the task, and description is the text shown by 'gradle
                    // tasks'.
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Test the connection with the database."
                }

                // This task has the same shape as the others and differs only in its task type.
                // Per its description, it is meant to be run before other tasks in pipelines where
                // the database may not be up yet.
                project.task(bg.getTaskName("waitForConnection"), type: WaitForConnectionTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Wait for a database connection to be available. Helpful in CI/CD pipelines."
                }

                project.task(bg.getTaskName("getSchemas"), type: GetSchemasTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Return the existing schemas in the database."
                }

                project.task(bg.getTaskName("getObjectOwners"), type: GetObjectOwnersTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Return the owners of the objects in the database."
                }

                project.task(bg.getTaskName("getTables"), type: GetTablesTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Return the existing tables in the schema."
                }

                project.task(bg.getTaskName("getColumns"), type: GetColumnsTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Return the existing columns in the specified table."
                }

                // Unlike the read-only get tasks above it, this task's description says it changes
                // the database by running an alter table.
                project.task(bg.getTaskName("metadataOrderColumns"), type: MetadataOrderColumnsTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Executes an alter table order columns."

                }

                // The aggregate export task has no type, no instance and no action of its own. It
                // does work only through the dependsOn links added below, so with every enable
                // flag false it runs nothing.
                project.task(bg.getTaskName("export")) {
                    group       taskGroup
                    description = "Executes all configured 'export' tasks."
                }

                // exportObject is never linked to the aggregate export task below, so running
                // export does not run it; it must be called by name.
                project.task(bg.getTaskName("exportObject"), type: ExportObjectTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Export the object from the database to the source directory."
                }

                project.task(bg.getTaskName("exportTables"), type: ExportTablesTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Export the tables from the database to the source directory."
                }

                project.task(bg.getTaskName("exportViews"), type: ExportViewsTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Export the views from the database to the source directory."
                }

                project.task(bg.getTaskName("exportMaterializedViews"), type: ExportMaterializedViewsTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Export the materialized views from the database to the source directory."
                }

                project.task(bg.getTaskName("exportTriggers"), type: ExportTriggersTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Export the triggers from the database to the source directory."
                }

                project.task(bg.getTaskName("exportFunctions"), type: ExportFunctionsTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Export the functions from the database to the source directory."
                }

                project.task(bg.getTaskName("exportProcedures"), type: ExportProceduresTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Export the procedures from the database to the source directory."
                }

                project.task(bg.getTaskName("exportSequences"), type: ExportSequencesTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Export the sequences from the database to the source directory."
                }

                // Unlike export, the aggregate import is a typed ImportDirTask with its own
                // instance. No dependsOn or ordering links to the per-type import tasks are made
                // in this file.
                project.task(bg.getTaskName("import"), type: ImportDirTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Executes all configured 'import' tasks."
                }

                // The per-type import tasks are created for every group, but nothing here orders
                // them against one another. Running several of them in one build gives them no
                // order from this plugin.
                project.task(bg.getTaskName("importTables"), type: ImportTablesTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Import the tables from the source directory to the database."
                }

                project.task(bg.getTaskName("importSequences"), type: ImportSequencesTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Import the sequences from the source directory to the database."
                }

                project.task(bg.getTaskName("importViews"), type: ImportViewsTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Import the views from the source directory to the database."
                }

                project.task(bg.getTaskName("importMaterializedViews"), type: ImportMaterializedViewsTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Import the materialized views from the source directory to the database."
                }

                project.task(bg.getTaskName("importTriggers"), type: ImportTriggersTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Import the triggers from the source Directory to the database."
                }

                project.task(bg.getTaskName("importFunctions"), type: ImportFunctionsTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Import the functions from the source directory to the database."
                }

                project.task(bg.getTaskName("importProcedures"), type: ImportProceduresTask) {
                    group                               taskGroup
                    instance                            dbInstance
                    description                         = "Import the procedures from the source directory to the database."
                }

                //Handle task dependencies
                if (project.extensions.db.enableTable) {
                    // Each flag adds its type's task to export's dependencies and makes the next
                    // type in the chain run after it: tables, sequences, views, materialized
                    // views, procedures, triggers, functions. The tasks are found by name through
                    // dynamic properties, which works because they were created just above.
                    // mustRunAfter only orders tasks that are both scheduled and never pulls a
                    // task in. For example, with only enableTable and enableView true, export runs
                    // exportTables and exportViews with no order set between them, because the
                    // link from sequences to views is added only when enableSequence is true.
                    project."${bg.getTaskName("export")}".dependsOn project."${bg.getTaskName("exportTables")}"
                    project."${bg.getTaskName("exportSequences")}".mustRunAfter project."${bg.getTaskName("exportTables")}"
                }

                if (project.extensions.db.enableSequence) {
                    // With enableSequence true, exportSequences joins export and exportViews is
                    // ordered after it. Whether exportSequences follows exportTables depends only
                    // on enableTable in the block above.
                    project."${bg.getTaskName("export")}".dependsOn project."${bg.getTaskName("exportSequences")}"
                    project."${bg.getTaskName("exportViews")}".mustRunAfter project."${bg.getTaskName("exportSequences")}"
                }

                if (project.extensions.db.enableView) {
                    // With enableView true, exportViews joins export and exportMaterializedViews
                    // is ordered after it when both are scheduled.
                    project."${bg.getTaskName("export")}".dependsOn project."${bg.getTaskName("exportViews")}"
                    project."${bg.getTaskName("exportMaterializedViews")}".mustRunAfter project."${bg.getTaskName("exportViews")}"
                }

                if (project.extensions.db.enableMaterializedView) {
                    // With enableMaterializedView true, exportMaterializedViews joins export and
                    // exportProcedures is ordered after it.
                    project."${bg.getTaskName("export")}".dependsOn project."${bg.getTaskName("exportMaterializedViews")}"
                    project."${bg.getTaskName("exportProcedures")}".mustRunAfter project."${bg.getTaskName("exportMaterializedViews")}"
                }

                if (project.extensions.db.enableProcedure) {
                    // With enableProcedure true, exportProcedures joins export and exportTriggers
                    // is ordered after it.
                    project."${bg.getTaskName("export")}".dependsOn project."${bg.getTaskName("exportProcedures")}"
                    project."${bg.getTaskName("exportTriggers")}".mustRunAfter project."${bg.getTaskName("exportProcedures")}"
                }

                if (project.extensions.db.enableTrigger) {
                    // With enableTrigger true, exportTriggers joins export and exportFunctions is
                    // ordered after it, which keeps functions at the end of the chain.
                    project."${bg.getTaskName("export")}".dependsOn project."${bg.getTaskName("exportTriggers")}"
                    project."${bg.getTaskName("exportFunctions")}".mustRunAfter project."${bg.getTaskName("exportTriggers")}"
                }

                if (project.extensions.db.enableFunction) {
                    // Functions are the end of the chain, so this flag only adds the dependency.
                    // There is no later export task to order after exportFunctions.
                    project."${bg.getTaskName("export")}".dependsOn project."${bg.getTaskName("exportFunctions")}"
                }
            }
        }
    }
}
