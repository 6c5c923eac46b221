/*
 * Builds a set of reconcile scripts for an Oracle schema. It loads the source SQL files into a
 * scratch build schema and compares that schema with the target. Objects already in the target
 * whose type is alterable get a generated ALTER script in the build directory; every other object
 * has its source file copied there, and tables also bring their index and constraint files. The
 * build schema is then dropped, and when import execution is enabled the build directory's scripts
 * run against the target. On any exception the build schema is dropped and the connection closed
 * before the error is rethrown.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase
import groovy.util.logging.Slf4j
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

@Slf4j
public class ImportDirTask extends ImportTask {

    /**
     * Order matters here: tables load before their indexes and constraints, and the same order
     * drives the final execution pass.
     */
    @Internal
    def objectFullList = ["table" ,"index", "constraint", "ref-constraint", "sequence", "view",
                          "materialized-view", "trigger", "function", "procedure", ]

    /**
     * These are the types compared between the two schemas; index and constraint types are not
     * listed, so they reach the build directory only alongside a new table.
     */
    @Internal
    def objectList = ["table", "sequence", "view", "materialized-view", "trigger", "function", "procedure"]

    /**
     * These types get a generated ALTER when the object already exists, and their build files are
     * later run statement by statement.
     */
    @Internal
    def objectAlterList = ["table", "sequence", "materialized-view"]

    @TaskAction
    def taskAction() {

        def db = new OracleDatabase(instance)

        instance.connect()

        try {

            // Create the ${buildSchema} user
            db.createSchema(buildSchema)

            db.createSchema(schema)

            db.alterSession(buildSchema)

            // import full files for all object types into the build schema

            objectFullList.each {

                getImportFiles(sourceBase.canonicalPath, schema, it).each {
                    db.importSqlFile(it as String)
                }
            }

            // For these object types, determine the diff between the two schemas
            objectList.each { objectType ->

                log.info("${objectType.toUpperCase()}:")

                def buildObjects = db.getObjects(buildSchema, objectType)

                log.info("Source objects: ${buildObjects.toString()}")

                def targetObjects = db.getObjects(schema, objectType)

                log.info("Target objects: ${targetObjects.toString()}")

                buildObjects.each { objectName ->

                    // Generate an ALTER and place in the build directory
                    if(targetObjects.contains(objectName) && objectAlterList.contains(objectType)) {
                        db.generateAlterObject(buildDir.canonicalPath, objectName, objectType, buildSchema, schema)
                    }
                    else {
                        // If object is not in the existing schema, copy in all the object files,
                        // from any subfolder, staged by file name
                        ant.copy(todir: "${buildDir}/${schema}/${objectType}", overwrite: true, flatten: true) {
                            fileset(dir: "${sourceBase}/${schema}/${objectType}", includes: "**/${objectName.toString().toLowerCase()}.sql")
                        }

                        // If it's a table, pull over the applicable fk, index, and constraint files
                        if (objectType == "table") {
                            ["index", "constraint", "ref-constraint"].each { tableObjectType ->
                                ant.copy(todir: "${buildDir}/${schema}/${tableObjectType}") {
                                    fileset(dir: "${sourceBase}/${schema}/${tableObjectType}", erroronmissingdir: false) {
                                        include(name: "**/${objectName.toLowerCase()}@*.sql")
                                    }
                                }
                            }
                        }
                    }
                }
            }


            db.alterSession(schema)

            // The build schema is dropped after the session returns to the target schema, so only
            // the target remains for the execution pass below.
            db.deleteBuildSchema(buildSchema)

            // This will import the generated reconcile scripts
            if (enableImportExecution) {

                objectFullList.each { objectType ->

                    getImportFiles(buildDir.canonicalPath, schema, objectType).each { fileName ->

                        if (objectAlterList.contains(objectType)) {
                            // For alterable types the file is split on semicolons and each piece
                            // is passed to importSql separately, rather than importing the whole
                            // file.
                            fileName.text.split(';').each {
                                db.importSql(it)
                            }
                        }
                        else {
                            db.importSqlFile(fileName as String)
                        }


                    }
                }
            }

            // Always close the database connection
            instance.close()



        } catch (Exception e) {
            // In case of an error, we at least want to drop the build schema so that it is refreshed next run.
            db.deleteBuildSchema(buildSchema)

            // Always close the database connection
            instance.close()

            // Then throw up the stack
            throw e
        }
    }

}
