package com.syneria.db

import groovy.util.logging.Slf4j

import java.sql.SQLException

/**
 * An API for accessing Oracle-based databases. Extends the CommonDatabase class.
 */
@Slf4j
public class OracleDatabase extends CommonDatabase {

    def objectTypes = ['table', 'constraint', 'ref-constraint', 'index', 'sequence', 'view', 'materialized-view', 'trigger', 'function', 'procedure']

    OracleDatabase(Instance instance) {
        this.instance = instance
        project = instance.project
    }

    /**
     * Returns a list of schemas contained inside the database.
     * @return Returns a list of schemas.
     */
    public def getSchemas() {

        def rows = instance.sql.rows( """select username 
                                             from all_users 
                                             group by username""")

        // If nothing is returned, simply return.
        if (rows == null) {
            log.info("No schemas found in the database.")
            return
        }

        def result = new LinkedList()

        rows.each { line ->

            result.add(line.username.toString().toUpperCase())
        }

        return result
    }

    /**
     * Returns the owners of the objects visible to the connection.
     * @return Returns a list of object owners.
     */
    public def getObjectOwners() {

        def rows = instance.sql.rows( """select owner
                                             from all_objects
                                             group by owner
                                             order by owner""")

        def result = new LinkedList()

        rows.each { line ->
            result.add(line.owner.toString())
        }

        return result
    }

    /**
     * Returns the column names of a table, ordered by column ID.
     * @param schema The schema the table belongs to.
     * @param table The name of the table.
     * @return Returns a list of columns from a table ordered by the column ID.
     */
    public def getColumns(String schema, String table) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()
        table = table.toUpperCase()

        def rows = instance.sql.rows( """select column_name 
                                             from all_tab_columns
                                             where owner = ? and table_name = ?
                                             order by column_id""", schema, table)

        // If nothing is returned, simply return.
        if (rows == null) {
            log.info("No columns found in the schema: ${schema} table: ${table} .")
            return
        }

        def result = new LinkedList()

        rows.each { line ->
            result.add(line.column_name.toString())
        }

        return result
    }

    public def metadataOrderColumns(String table, String columns) {

        // Workaround for case-sensitivity.
        table = table.toUpperCase()
        columns = columns.toUpperCase()

        // Convert input to a list.
        LinkedList colList = columns.split(",")

        log.info("Target list: ${colList}")

        if (colList == null){
            log.info("Error: Target list must be in format: [col1,col2,col3,col4,col5]")
            return
        }

        // Skip the first entry of the list.
        colList.remove(0)

        // Make all columns invisible.
        colList.each { column ->
            instance.sql.execute("alter table " + table + " modify " + column.toString() + " invisible")
        }

        // Make all columns visible again, in list order.
        colList.each { column ->
            instance.sql.execute("alter table " + table + " modify " + column.toString() + " visible")
        }

        log.info("Alter table order columns executed successfully.")
    }

    /**
     * Returns a list of objects of a specified type contained inside the schema.
     * @param schema The schema to which we are getting objects.
     * @param objectType The type of the objects we are getting. Must be a valid type.
     * @return Returns a list of objects of the specified type contained inside the schema.
     */
    public def getObjects(String schema, String objectType) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def result = new LinkedList()

        def rows = null

        switch (objectType) {
            // Tables, excluding the ones backing materialized views.
            case 'table':

                rows = instance.sql.rows( """select object_name
                                                 from all_objects
                                                 where owner = ? and object_type = 'TABLE'
                                                 minus
                                                 select object_name
                                                 from all_objects
                                                 where owner = ? and object_type = 'MATERIALIZED VIEW'""", schema, schema)

                break

            case 'constraint':

                rows = instance.sql.rows( """select table_name ||'@'|| constraint_name as object_name 
                                                 from all_constraints 
                                                 where owner = ? and constraint_type in ('C', 'P', 'U') and constraint_name not like 'SYS_%'""", schema)

                break

            case 'ref-constraint':

                rows = instance.sql.rows( """select table_name ||'@'|| constraint_name as object_name 
                                                 from all_constraints
                                                 where owner = ? and constraint_type = 'R' and constraint_name not like 'SYS_%'""", schema)

                break

            case 'index':

                rows = instance.sql.rows( """select table_name ||'@'|| index_name as object_name
                                                 from all_indexes
                                                 where owner = ? and index_name not like 'SYS_%'""", schema)

                break

            case 'sequence':

                rows = instance.sql.rows( """select object_name
                                                 from all_objects
                                                 where owner = ? and object_type = 'SEQUENCE' and object_name not like 'ISEQ\$\$_%'""", schema)

                break

            case 'view':

                rows = instance.sql.rows( """select object_name
                                                 from all_objects
                                                 where owner = ? and object_type = 'VIEW'""", schema)

                break

            case 'materialized-view':

                rows = instance.sql.rows( """select object_name
                                                 from all_objects
                                                 where owner = ? and object_type = 'MATERIALIZED VIEW'""", schema)

                break

            case 'trigger':

                rows = instance.sql.rows( """select object_name
                                                 from all_objects
                                                 where owner = ? and object_type = 'TRIGGER'""", schema)

                break

            case 'function':

                rows = instance.sql.rows( """select object_name
                                                 from all_objects
                                                 where owner = ? and object_type = 'FUNCTION'""", schema)

                break

            case 'procedure':

                rows = instance.sql.rows( """select object_name
                                                 from all_objects
                                                 where owner = ? and object_type = 'PROCEDURE'""", schema)

                break
        }

        // If nothing is returned, simply return.
        if (rows == null) {
            log.info("No objects of type: ${objectType} found in the schema: ${schema}.")
            return
        }

        rows.each { line ->
            result.add(line.object_name.toString())
        }

        result
    }

    /**
     * Retrieves the DDL of the specified object.
     * @param schema The schema to which the objects belong.
     * @param objectType The type of the objects.
     * @param objectName The name of the object we want the retrieve the DDL for.
     */
    public def getObjectDdl(String schema, String objectType, String objectName) {

        assert objectTypes.contains(objectType)

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()
        objectType = objectType.toUpperCase().replace('-', '_')
        objectName = objectName.toUpperCase()

        def row = instance.sql.firstRow( """select dbms_metadata.get_ddl(?, ?, ?) as object_ddl 
                                                 from dual""", [objectType, objectName, schema])

        def result = row.object_ddl.asciiStream.text.toString()

        // Remove any object ownership (references to SCHEMA).
        result = result.replaceAll("(?im)(${schema}\\.|\"${schema}\"\\.|^/\$)", "")

        return result
    }


    /**
     * Generic function to export an object of any type from the Oracle database to the source folder.
     * @param objectName The name of the object.
     * @param sourceBase The folder to export the object to.
     * @param objectType The type of the object.
     * @param schema The schema of the object.
     */
    public def exportObject(String sourceBase, String objectName, String objectType, String schema) {

        File exportFile = new File(OracleDatabase.getExportObjectPath(sourceBase, schema, objectType, objectName))

        exportFile.write(getObjectDdl(schema, objectType, objectName))

        log.info("Create: ${exportFile}")
    }

    /**
     * Export all tables found inside the specified schema. Tables of materialized views are not exported.
     */
    public def exportTables(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def tables = getObjects(schema, 'table')

        tables.each { table ->
            exportObject(sourceBase, table.toString(), 'table', schema)
        }
    }

    /**
     * Export all constraints found inside the specified schema.
     */
    public def exportConstraints(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def constraints = getObjects(schema, 'constraint')

        constraints.each { constraint ->

            File exportFile = new File(OracleDatabase.getExportObjectPath(sourceBase, schema, 'constraint', constraint.toString()))

            // instead of using constraint we use index 1 because the result is TABLE_NAME@CONSTRAINT_NAME and we only want the CONSTRAINT_NAME
            exportFile.write(getObjectDdl(schema, 'constraint', constraint.toString().split("@")[1]))

            log.info("Create: ${exportFile}")
        }
    }

    /**
     * Export all referential constraints found inside the specified schema.
     */
    public def exportRefConstraints(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def constraints = getObjects(schema, 'ref-constraint')

        constraints.each { constraint ->

            File exportFile = new File(OracleDatabase.getExportObjectPath(sourceBase, schema, 'ref-constraint', constraint.toString()))

            // instead of using constraint we use index 1 because the result is TABLE_NAME@CONSTRAINT_NAME and we only want the CONSTRAINT_NAME
            exportFile.write(getObjectDdl(schema, 'ref-constraint', constraint.toString().split("@")[1]))

            log.info("Create: ${exportFile}")
        }
    }

    /**
     * Export all indexes found inside the specified schema.
     */
    public def exportIndexes(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def indexes = getObjects(schema, 'index')

        indexes.each { index ->
            File exportFile = new File(OracleDatabase.getExportObjectPath(sourceBase, schema, 'index', index.toString()))

            // instead of using index we use element 1 because the result is TABLE_NAME@INDEX_NAME and we only want the INDEX_NAME
            exportFile.write(getObjectDdl(schema, 'index', index.toString().split("@")[1]))

            log.info("Create: ${exportFile}")
        }
    }

    /**
     * Export all sequences found inside the specified schema.
     */
    public def exportSequences(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def sequences = getObjects(schema, 'sequence')

        sequences.each { sequence ->
            exportObject(sourceBase, sequence.toString(), 'sequence', schema)
        }
    }

    /**
     * Export all views found inside the specified schema.
     */
    public def exportViews(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def views = getObjects(schema, 'view')

        views.each { view ->
            exportObject(sourceBase, view.toString(), 'view', schema)
        }
    }

    /**
     * Export all materialized views found inside the specified schema.
     */
    public def exportMaterializedViews(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def materializedViews = getObjects(schema, 'materialized-view')

        materializedViews.each { materializedView ->
            exportObject(sourceBase, materializedView.toString(), 'materialized-view', schema)
        }
    }

    /**
     * Export all triggers found inside the specified schema.
     */
    public def exportTriggers(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def triggers = getObjects(schema, 'trigger')

        triggers.each { trigger ->
            exportObject(sourceBase, trigger.toString(), 'trigger', schema)
        }
    }

    /**
     * Export all functions found inside the specified schema.
     */
    public def exportFunctions(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def functions = getObjects(schema, 'function')

        functions.each { function ->
            exportObject(sourceBase, function.toString(), 'function', schema)
        }
    }

    /**
     * Export all procedures found inside the specified schema.
     */
    public def exportProcedures(String sourceBase, String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        def procedures = getObjects(schema, 'procedure')

        procedures.each { procedure ->
            exportObject(sourceBase, procedure.toString(), 'procedure', schema)
        }
    }

    /**
     * Switches the current schema of this SQL session and configures the DBMS_METADATA package for it.
     * @param schema The name of the schema to which we need to change into.
     */
    public def alterSession (String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        log.info("Alter session to schema: ${schema}.")

        instance.sql.execute("alter session set current_schema =  " + quoteIdentifier(schema))

        // Set export configurations.
        setSchemaConfigs(schema)
    }

    /**
     * Set the schema configurations for the DBMS_METADATA.set_transform_param during this SQL session.
     * @param schema The name of the schema to which we need to apply the configurations.
     */
    public def setSchemaConfigs (String schema) {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        // Leave storage, tablespace and constraint clauses out of the generated DDL.
        instance.sql.execute(
                """ BEGIN
                                        DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'SQLTERMINATOR', true);
                                        DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'PRETTY', true);
                                        DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'SEGMENT_ATTRIBUTES', false);
                                        DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'STORAGE', false);
                                        DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'TABLESPACE', false);
                                        DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'CONSTRAINTS', false);
                                        DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'REF_CONSTRAINTS', false);
                                     END;"""
        )

        log.info("Schema: ${schema} configured.")
    }

    /**
     * Utility function to create a new schema inside the Oracle database.
     * @param schema The name of the schema.
     * @param password The default password for the schema. Defaults to Checkmate123.
     */
    public def createSchema(String schema, String password = "Checkmate123") {

        // Workaround for case-sensitivity.
        schema = schema.toUpperCase()

        // First check if the schema exists.
        if (getSchemas().contains(schema)) {
            log.info("Found target schema: ${schema}.")
            return
        }

        instance.sql.execute("create user " + quoteIdentifier(schema) + " identified by " + quoteIdentifier(password))

        instance.sql.execute(
                "grant create session, create table, create view, create sequence, create procedure, create trigger, unlimited tablespace to " + quoteIdentifier(schema))

        log.info("Schema: ${schema} created successfully.")
    }

    public def deleteBuildSchema(String buildSchema = "build") {

        // Workaround for case sensitivity.
        buildSchema = buildSchema.toUpperCase()

        // Drop BUILD schema if it exists.
        try {
            instance.sql.execute("drop user " + quoteIdentifier(buildSchema) + " cascade")
        } catch (SQLException ignored) {
        }

        log.info("Build schema ${buildSchema} successfully deleted.")

    }

    /**
     * Wraps a name in double quotes so it is passed to Oracle as a single quoted identifier.
     * @param name The identifier or password to quote.
     * @return The quoted name.
     */
    private static String quoteIdentifier(String name) {
        if (name == null || name.isEmpty() || name.contains('"') || name.contains('\u0000')) {
            throw new IllegalArgumentException("Invalid Oracle identifier: ${name}")
        }
        return '"' + name + '"'
    }

    /**
     * Imports the contents of a SQL file.
     * @param filePath The file path of the SQL file we want to import.
     */
    public def importSqlFile(String filePath){
        def file = new File(filePath)
        def sql = file.text

        // If there's no changes we return null
        if (sql.contains("-- No changes detected in target object."))
        {
            return
        }

        // PL/SQL objects keep their semicolons; semicolons are stripped from any other statement.
        if (sql.contains("TRIGGER") || sql.contains("PROCEDURE") || sql.contains("FUNCTION"))
        {
            instance.sql.execute(sql)

        }
        else {
            instance.sql.execute(sql.replaceAll(";", ""))
        }

        log.info("Execute: ${sql}")
    }

    /**
     * Executes the given SQL.
     * @param sql The SQL we want to import.
     */
    public def importSql(String sql){

        // If there's no changes we return null
        if (sql.contains("-- No changes detected in target object."))
        {
            return
        }

        instance.sql.execute(sql)

        log.info("Execute: ${sql}")
    }

    /**
     * Generate an alter script.
     * @param buildDir The build directory of the project.
     * @param objectName The name of the object.
     * @param objectType The type of the object.
     * @param buildSchema The temporary schema that will contain the objects changes.
     * @param targetSchema The schema we want to update.
     */
    public def generateAlterObject (String buildDir, String objectName, String objectType, String buildSchema, String targetSchema) {

        // Workaround for case-sensitivity.
        buildSchema = buildSchema.toUpperCase()
        targetSchema = targetSchema.toUpperCase()

        objectName = objectName.toUpperCase()
        objectType = objectType.toUpperCase().replace('-', '_')

        def rows = instance.sql.rows ("""select dbms_metadata_diff.compare_alter(?,?,?,?,?) || ';' as object_ddl_alter from dual""", objectType, objectName, objectName, targetSchema, buildSchema)

        // If nothing is returned, simply return.
        if (rows == null) {
            log.info("No alter statement generated with this parameters.")
            return
        }

        rows.each { row ->
            def result = row.object_ddl_alter.asciiStream.text.toString()
            result = result.replaceAll("(?im)(${buildSchema}\\.|\"${buildSchema}\"\\.|${targetSchema}\\.|\"${targetSchema}\"\\.|^/\$)", "")
            result = result.replaceAll("\n {2}", ";\n")

            File exportFile = new File(OracleDatabase.getExportObjectPath(buildDir, targetSchema, objectType.replace('_', '-'), objectName))
            if (result != ";") {
                exportFile.write(result)

            }
            else
            {
                exportFile.write("-- No changes detected in target object.")
            }

            log.info("Create: ${exportFile}")
        }
    }
}
