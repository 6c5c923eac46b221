/*
 * Static helpers that manage the SQL files of database export and import: one builds and creates
 * the lowercased export path for a database object, two check that an import directory or SQL file
 * exists and has the right kind, and two list a directory's files by extension and pull a file's
 * extension. The import-file check uses the extension helper.
 */
package com.syneria.db

import org.gradle.api.Project

/*
    This class provides for common File Methods.
 */
class CommonDatabase {

    Instance instance
    Project project
    String sourceBase

    /*
        Static helper method to get the complete export path for an object. This method will create
        the object directory if it does not exist.
     */
    static def getExportObjectPath(String sourceBase, String schema, String objectType, String objectName) {

        schema = schema.toLowerCase()
        objectType = objectType.toLowerCase()
        // Dots in the object name become underscores, so only the appended .sql reads as an
        // extension; e.g. schema HR, type TABLE, name A.B gives sourceBase/hr/table/a_b.sql.
        objectName = objectName.toLowerCase().replaceAll("\\.", "_")

        def exportDir = "${sourceBase}/${schema}/${objectType}"
        if ( ! new File(exportDir).exists() ) {
            new File(exportDir).mkdirs()
        }

        // The canonical path resolves a relative sourceBase against the working directory.
        return new File("${exportDir}/${objectName}.sql").getCanonicalPath()

    }

    static def verifyImportPath(File importPath) {

        if ( ! importPath.exists() )
            throw new Exception("Import Path '${importPath.path}' does not exist.")
        else if ( ! importPath.isDirectory() )
            throw new Exception("Import Path '${importPath.path}' is not a directory.")

    }

    static def verifyImportFile(File importFilePath) {

        if ( ! importFilePath.exists() )
            throw new Exception("Import File Path '${importFilePath.path}' does not exist.")
        else if ( importFilePath.isDirectory() )
            throw new Exception("Import File Path '${importFilePath.path}' is not a file path.")
        else if ( getFileExt(importFilePath.name) != "sql" )
            throw new Exception("'${importFilePath.path}' is not a SQL file.")

    }


    static def getFilesByExt(File fileDir, String fileExt) {

        // Each File is matched by its string path, and ==~ must match that whole path, so only
        // paths ending in a dot plus fileExt pass; the result is sorted by path.
        fileDir.listFiles([accept: { file -> file ==~ /.*?\.${fileExt}/ }] as FileFilter).toList().sort()

    }

    static def getFileExt(String file) {

        // A name with no dot returns the whole name; an empty name gives no tokens, so last()
        // throws.
        file.tokenize('.').last()

    }


}
