/*
 * Imports Oracle table definitions by loading every source script into a scratch build schema and
 * comparing its table names with those already in the target schema. Existing tables get a
 * generated ALTER script in the build directory, while new tables have their CREATE script and
 * matching index and constraint scripts copied there. The scratch schema is then dropped, and the
 * build scripts can be run against the target.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase

import groovy.util.logging.Slf4j

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

@Slf4j
class ImportTablesTask extends ImportTask {

    @Internal
    def objectType = 'table'

    @Internal
    def objectList = ['table', 'index', 'constraint', 'ref-constraint']

    @TaskAction
    def taskAction() {

        def db = new OracleDatabase(instance)

        // connect to the database
        instance.connect()

        try {

            db.createSchema(buildSchema)
            db.createSchema(schema)

            // alter the session to work in the build schema
            db.alterSession(buildSchema)

            // build the build schema
            objectList.each {
                getImportFiles(sourceBase.canonicalPath, schema, it).each {
                    db.importSqlFile(it as String)
                }
            }


            // retrieve lists of objects
            log.info("${objectType.toUpperCase()}:")
            def buildObjects = db.getObjects(buildSchema, objectType)
            log.info("Source objects: ${buildObjects.toString()}")
            // Names from the build schema are matched against this list to choose between ALTER
            // and CREATE.
            def targetObjects = db.getObjects(schema, objectType)
            log.info("Target objects: ${targetObjects.toString()}")

            buildObjects.each { objectName ->
                // For each table in the database Schema, build an ALTER script; otherwise, build a CREATE script.
                if (targetObjects.contains(objectName)) {
                    // The ALTER script is derived from the difference between the build copy and
                    // the live table.
                    db.generateAlterObject(buildDir.canonicalPath, objectName, objectType, buildSchema, schema)
                }
                // otherwise generate a set of CREATE scripts
                else {

                    // The table's script may sit in a subfolder; it is staged by its file name.
                    ant.copy(todir: "${buildDir}/${schema}/${objectType}", overwrite: true, flatten: true) {
                        fileset(dir: "${sourceBase}/${schema}/${objectType}", includes: "**/${objectName.toString().toLowerCase()}.sql")
                    }

                    // Copy any indexes, constraints, or ref-constraints
                    ['index', 'constraint', 'ref-constraint'].each { objectType ->
                        ant.copy(todir: "${buildDir}/${schema}/${objectType}") {
                            fileset(dir: "${sourceBase}/${schema}/${objectType}", erroronmissingdir: false) {
                                // Dependent scripts are tied to a table by a filename prefix, so
                                // for table ORDERS any file matching orders@*.sql is copied.
                                include(name: "**/${objectName.toLowerCase()}@*.sql")
                            }
                        }
                    }
                }
            }

            // The session moves back to the target schema before the build schema is dropped.
            db.alterSession(schema)

            // drop the build schema
            db.deleteBuildSchema(buildSchema)

            // import the build scripts to the runtime schema
            if (enableImportExecution) {
                objectList.each { objectType ->
                    getImportFiles(buildDir.canonicalPath, schema, objectType).each { fileName ->
                        fileName.text.split(';').each { db.importSql(it) }
                    }
                }
            }

            // perform cleanup tasks
            instance.close()
        }
        catch (Exception e) {
            // The scratch schema is dropped and the connection closed before the original
            // exception is rethrown.
            db.deleteBuildSchema(buildSchema)
            instance.close()
            throw e
        }

    }

}
