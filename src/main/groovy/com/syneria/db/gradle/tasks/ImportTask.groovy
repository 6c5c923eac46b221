/*
 * Imports Oracle schema objects from .sql source trees laid out as base/schema/objectType, staging
 * scripts under the build directory before any are run. Two helpers locate the files: one returns
 * the File objects, and the other reduces them to sorted upper-case object names. The replace path
 * copies each source file to the build area and, when execution is enabled, runs each staged
 * script whole. The alter path compiles source into a scratch build schema and compares its
 * objects with the target schema to stage either alter output or plain copies. It then drops the
 * scratch schema and runs the alter output statement by statement and the copies whole.
 */
package com.syneria.db.gradle.tasks

import com.syneria.db.OracleDatabase
import groovy.util.logging.Slf4j

/**
 * Task to import Oracle DB objects into schemas from source files.
 *
 */
@Slf4j
class ImportTask extends InstanceTask {

    /**
     *  Find all source files (*.sql) for a specific schema/objectType
     *  SRC = $directory / $schema / $objectType
     * @param directory
     * @param schema
     * @param objectType
     */
    List getImportFiles(String directory, String schema, String objectType) {

        // Source folders are looked up in lower case, so a schema of HR and a type of PACKAGE
        // resolve to $directory/hr/package.
        schema = schema.toLowerCase()
        objectType = objectType.toLowerCase()

        def result = new LinkedList()

        // add all *.sql files to the list.
        result.addAll(project.fileTree(dir:"$directory/$schema/$objectType", include:"**/*.sql").toList())

		// return the result
		return result
    }

    /**
     *  Find all file names (*.sql) for a specific schema/objectType
     *  SRC = $directory / $schema / $objectType
     * @param directory
     * @param schema
     * @param objectType
     */
    List getImportFileNames(String directory, String schema, String objectType) {

        schema = schema.toLowerCase()
        objectType = objectType.toLowerCase()

        def files = new LinkedList()
        // Names are the text before the first dot, upper-cased, so emp_pkg.sql and
        // emp_pkg.body.sql both give EMP_PKG; the list is sorted before it is returned.
        def result = new LinkedList()

        // add all *.sql files to the list.
        files.addAll(project.fileTree(dir:"$directory/$schema/$objectType", include:"**/*.sql").toList())

        // now that we have all of the files, strip the suffix and make the name uppercase
        files.each { result.add(it.name.tokenize( '.' ).first().toUpperCase())}

		// return the result
		return result.sort()

    }

	/**
	* Build database objects using create or replace syntax.  This is quite simple, but does not require
	* us to match the state of database object with source code. It simply runs the create or replace script
	* for every defined object in the source code.
	* @param objectType
	* @return
	*/
    def importReplaceObject(String objectType) {

        // make sure we connect
        def db = new OracleDatabase(instance)
        // The connection is opened before the try, so a failure to connect propagates without
        // reaching the close in the catch.
        instance.connect()

        try {
            // make sure the target schema exist
            db.createSchema(schema)

            // alter the session to use the target schema
            db.alterSession(schema)

            // doing objects of type...
            log.info("${objectType.toUpperCase()}:")

            // get the list of source objects from the source directory
            def buildObjects = getImportFileNames(sourceBase.canonicalPath, schema, objectType)
            log.info("Source objects: " + buildObjects.toString())

            // get the list of target objects from the oracle database
            def targetObjects = db.getObjects(schema, objectType)
            log.info("Target objects: " + targetObjects.toString())

            // now copy out each and every source file we want to execute to the build directory
            // Every *.sql file under $sourceBase/$schema/$objectType, in any subfolder and with
            // files such as emp_pkg.body.sql, is staged by its file name in
            // $buildDir/$schema/$objectType and overwrites any earlier staged copy, so each run
            // stages the current source.
            ant.copy(todir: "$buildDir/$schema/$objectType", overwrite: true, flatten: true) {
                fileset(dir: "$sourceBase/$schema/$objectType", includes: "**/*.sql", erroronmissingdir: false)
            }

            // check to see if we are suppose to actually execute anything
            if( enableImportExecution ) {
                // do any necessary object execution here
                // create or replace is an executatble SQL command.
                getImportFiles(buildDir.canonicalPath, schema, objectType).each { db.importSqlFile(it as String) }
            }

            // make sure we close out the instance
            instance.close()
        }
        catch(Exception e) {
            // Closes the instance on any failure, then rethrows the original exception so the task
            // still fails.
            instance.close()
            throw e
        }

    } // end importReplaceObject

	/**
	 * Alter a database object, e.g. package, type, view
	 * @param objectType
	 * @return
	 */
	def importAlterObject(String objectType) {
		
		// make sure we connect
		def db = new OracleDatabase(instance)
		instance.connect()
		
		try {
			
			// make sure the build and target schemas exist
			db.createSchema(buildSchema)
			// The build schema is a scratch area that holds compiled source for comparison, while
			// the target schema is the reference whose existing objects decide between alter and
			// copy.
			db.createSchema(schema)
			
			// alter the session to use the build schema
			db.alterSession(buildSchema)
			
			// First, install the source SQL code in the BUILD schema
			// For Alter, don't install in target schema as that is our reference schema
            getImportFiles(sourceBase.canonicalPath, schema, objectType).each { db.importSqlFile(it as String) }

			// doing objects of type...
			log.info("${objectType.toUpperCase()}:")
					
			// get the list of objects installed in the bld schema
			def buildObjects = db.getObjects(buildSchema, objectType)
			// From here, object names come from what is present in the build schema rather than
			// from file names.
			log.info("Source objects: " + buildObjects.toString())
					
			// get the list of target objects from the target Schema
			def targetObjects = db.getObjects(schema, objectType)
			log.info("Target objects: " + targetObjects.toString())

            // generate an alter script or copy the source file to the build directory for each object
            buildObjects.each {

                // if the build object exists in the target schema
                if ( targetObjects.contains(it) ) {
                    // Objects that already exist in the target are passed to generateAlterObject
                    // together with the build directory and both schema names.
                    db.generateAlterObject(buildDir.canonicalPath, it, objectType, buildSchema, schema)
                }

                else {
                    // Objects absent from the target have their source scripts staged unchanged,
                    // found by the lower-cased object name in any subfolder (name.sql, name.*.sql)
                    // and staged by file name where an alter script for the object would go.
                    def name = it.toString().toLowerCase()
                    ant.copy(todir: "$buildDir/$schema/$objectType", overwrite: true, flatten: true) {
                        fileset(dir: "$sourceBase/$schema/$objectType", includes: "**/${name}.sql, **/${name}.*.sql")
                    }
                }

            }

            // alter the session back to the target schema
            db.alterSession(schema)

            // delete out objects from the build schema
            db.deleteBuildSchema(buildSchema)

			// any imports to be executed?
			if (enableImportExecution) {
                // do any necessary object execution here

                // use splitter to break up alter statements
                // Must ";"-terminated alter statements
                getImportFiles(buildDir.canonicalPath, schema, objectType).each {
                    if (targetObjects.contains(it.name.tokenize('.').first().toUpperCase())) {
                        // Splitting on ';' turns 'ALTER A; ALTER B;' into 'ALTER A' and ' ALTER B',
                        // with trailing empty pieces dropped, and each piece is run as its own
                        // statement.
                        it.text.split(';').each { db.importSql( it ) }
                    }
                    else {
                        // A staged source script of a new object runs whole, as it ran in the
                        // build schema, so PL/SQL keeps its inner semicolons.
                        db.importSqlFile(it as String)
                    }
                }

            }

			// make sure we close out the instance
			instance.close()
		}
		catch(Exception e) {
            // On failure, the scratch build schema is removed first while the connection is still
            // open, and only then is the instance closed and the exception rethrown.
            db.deleteBuildSchema(buildSchema)
			instance.close()
			throw e
		}

	} // end importAlterObject
	
} // end of class
