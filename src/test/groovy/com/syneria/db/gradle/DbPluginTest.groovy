/*
 * Exercises the 'com.syneria.db' plugin end to end. Each test builds a Project through project(),
 * which sets db.* extra properties, applies the plugin, runs an optional build-script closure and
 * fires afterEvaluate. It then calls run() to execute one task's actions. Assertions read back the
 * log messages captured into logged, files written under projectDir, or the database itself
 * through database(), which opens its own JDBC connection as system. seeded() loads SEED first
 * when a test needs the DEV schema's objects.
 */
package com.syneria.db.gradle

import com.syneria.db.CommonDatabase
import com.syneria.db.Instance
import groovy.sql.Sql
import java.sql.Driver
import java.sql.SQLException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.internal.UncheckedException
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import org.slf4j.LoggerFactory

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

/**
 * Applies the plugin by its id to a real Project, as Gradle does, and runs its tasks against the
 * Oracle stand-in from stubs/, each test with a database of its own.
 */
class DbPluginTest {

    /**
     * Creates user DEV and switches the session schema so that every later unqualified object
     * lands in DEV. emp_seq starts at 10 with a step of 2, which
     * importSequencesAltersAnExistingSequenceFromSource relies on. The view's "id / 2 AS half"
     * column is what exportObject is checked against.
     */
    static final List<String> SEED = [
            'create user "DEV" identified by "pw"',
            'alter session set current_schema = "DEV"',
            'create table dept (id number(10) primary key, name varchar2(30) not null, constraint dept_name_uq unique (name))',
            'create table emp (id number(10), dept_id number(10), hired date default sysdate, constraint emp_pk primary key (id), constraint emp_dept_fk foreign key (dept_id) references dept(id))',
            'create index emp_hired_ix on emp (hired)',
            'create sequence emp_seq start with 10 increment by 2',
            'create view emp_v as select id, hired, id / 2 as half from emp',
            'create materialized view dept_mv as select id, name from dept',
            'create trigger emp_trg before insert on emp for each row\nbegin\n  :new.hired := sysdate;\nend;',
            'create function twice(n number) return number is\nbegin\n  return n * 2;\nend;',
            'create procedure noop is\nbegin\n  null;\nend;',
    ]

    /**
     * JUnit injects a fresh directory into each field for each test instance, so no data or
     * project files carry over between tests.
     */
    @TempDir
    File dataDir

    @TempDir
    File projectDir

    /**
     * Every LogEvent message from every project() call in the current test is appended here, in
     * order.
     */
    List<String> logged = []

    @BeforeEach
    void standIn() {
        // System properties are JVM-wide, so this is reset before every test to this test's own
        // dataDir.
        System.setProperty('oracle.standin.dir', dataDir.path)
    }

    /**
     * The caller's properties are added after the userName and password defaults, so they override
     * them. Each key is prefixed, e.g. port becomes db.port.
     */
    Project project(Map<String, String> properties = [:], Closure buildScript = {}) {
        Project project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        def logging = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        logging.level = LogLevel.INFO
        // The slf4j logger context is global, so each project() call replaces the listener; events
        // that are not LogEvents are ignored.
        logging.outputEventListener = { if (it instanceof LogEvent) logged << it.message } as OutputEventListener
        ([userName: 'system', password: 'oracle'] + properties).each { key, value ->
            project.extensions.extraProperties.set("db.${key}".toString(), value)
        }
        // The extra properties must already exist when the plugin is applied, so the plugin and
        // its afterEvaluate work can read them.
        project.apply plugin: 'com.syneria.db'
        // The closure runs with the project as delegate, so db.* in it reaches the 'db' extension,
        // as in a build.gradle.
        project.with(buildScript)
        // ProjectBuilder never evaluates the project, so afterEvaluate is fired by hand; tasks
        // that depend on configuration exist only after this step.
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        project
    }

    /**
     * Runs only the task's own actions, not its dependsOn tasks. Each option is set as a task
     * property before the actions run.
     */
    static void run(Project project, String taskName, Map options = [:]) {
        def task = project.tasks.getByName(taskName)
        options.each { name, value -> task."${name}" = value }
        try {
            task.actions.each { it.execute(task) }
        } catch (UncheckedException e) {
            // The UncheckedException is unwrapped so that tests can use assertThrows(SQLException)
            // and read its errorCode.
            throw e.cause
        }
    }

    /**
     * Returns whatever the closure returns. The connection is closed even when the work throws.
     */
    static <T> T database(Closure<T> work) {
        def driver = Class.forName('oracle.jdbc.OracleDriver').newInstance() as Driver
        def sql = new Sql(driver.connect('jdbc:oracle:thin:@localhost:1521/xe', [user: 'system', password: 'oracle'] as Properties))
        try {
            work(sql)
        } finally {
            sql.close()
        }
    }

    /**
     * Returns the same project so it can wrap project() inline, as in seeded(project()).
     */
    static Project seeded(Project project) {
        database { Sql sql -> SEED.each { sql.execute(it) } }
        project
    }

    /**
     * Returns the names of DEV's objects of the given object_type, sorted by name.
     */
    static List<String> objects(String type) {
        database { Sql sql ->
            sql.rows("select object_name from all_objects where owner = 'DEV' and object_type = ? order by 1", type)*.object_name
        }
    }

    /**
     * Returns the names in column_id order, so tests can check both the presence and the position
     * of a column.
     */
    static List<String> columns(String table) {
        database { Sql sql ->
            sql.rows("select column_name from all_tab_columns where owner = 'DEV' and table_name = ? order by column_id", table)*.column_name
        }
    }

    /**
     * Creates the parent folders but not the file, so callers can assign .text directly. The 'dev'
     * folder is the lowercased schema.
     */
    File source(String path) {
        new File(projectDir, "src/main/dev/${path}").tap { parentFile.mkdirs() }
    }

    /** Exports the seeded tables, then adds a column to EMP's source and a new table LOC. */
    Project changedTables() {
        def project = seeded(project())
        run(project, 'exportTables')
        // String.replace changes nothing if the exported text lacks the exact '"HIRED" DATE'
        // fragment. Later assertions on NOTE would then fail.
        source('table/emp.sql').text = source('table/emp.sql').text.replace('"HIRED" DATE', '"NOTE" VARCHAR2(40) DEFAULT \'x\', "HIRED" DATE')
        source('table/loc.sql').text = 'CREATE TABLE "LOC" ("ID" NUMBER(5,0));'
        project
    }

    @Test
    void testConnectionConnectsAndRefusesAWrongPassword() {
        run(project(), 'testConnection')

        def error = assertThrows(SQLException) { run(project(password: 'wrong'), 'testConnection') }
        // 1017 is Oracle's error code for an invalid username or password.
        assertEquals(1017, error.errorCode)
    }

    @Test
    void waitForConnectionRetriesWhileUnreachableAndFailsAtOnceOnOtherErrors() {
        def unreachable = project(port: '1522')
        // After 500 ms the port property is set to 1522, the port this project asks for, and the
        // task is expected to keep retrying until then.
        def listener = Thread.start { sleep(500); System.setProperty('oracle.standin.port', '1522') }
        try {
            run(unreachable, 'waitForConnection')
        } finally {
            listener.join()
            // Clearing the property keeps the port change out of later tests in the same JVM.
            System.clearProperty('oracle.standin.port')
        }
        assertTrue(logged.contains('Database connection successful.'))

        def error = assertThrows(SQLException) { run(project(password: 'wrong'), 'waitForConnection') }
        assertEquals(1017, error.errorCode)
    }

    @Test
    void getSchemasLogsTheUsers() {
        run(seeded(project()), 'getSchemas')
        assertTrue(logged.contains('Schemas: [DEV, SYSTEM]'), logged.toString())
    }

    @Test
    void getObjectOwnersLogsTheOwners() {
        run(seeded(project()), 'getObjectOwners')
        assertTrue(logged.any { it.startsWith('Schemas: [') && it.contains('DEV') }, logged.toString())
    }

    @Test
    void getTablesLogsTheTablesButNotMaterializedViews() {
        run(seeded(project()), 'getTables')
        // The expected message is matched exactly, trailing space included. DEPT_MV must be
        // absent, although objects('TABLE') lists it elsewhere.
        assertTrue(logged.contains('Tables: [DEPT, EMP] '), logged.toString())
    }

    @Test
    void getColumnsLogsTheColumnsOfTheTable() {
        run(seeded(project()), 'getColumns', [table: 'emp'])
        // The table is named in lowercase; the logged columns are the uppercase dictionary names
        // in column order.
        assertTrue(logged.contains('Columns: [ID, DEPT_ID, HIRED]'), logged.toString())
    }

    @Test
    void metadataOrderColumnsPutsTheColumnsAfterTheFirstInListOrder() {
        // colList 'id,hired,dept_id' moves HIRED before DEPT_ID, giving ID, HIRED, DEPT_ID by
        // column_id.
        run(seeded(project()), 'metadataOrderColumns', [table: 'emp', colList: 'id,hired,dept_id'])
        assertEquals(['ID', 'HIRED', 'DEPT_ID'], columns('EMP'))
    }

    @Test
    void exportObjectWritesOneObjectUnderTheGivenSourceDir() {
        // sourceDir 'db' takes the place of src/main, so the view lands at db/dev/view/emp_v.sql.
        run(seeded(project()), 'exportObject', [sourceDir: 'db', objectType: 'view', objectName: 'EMP_V'])
        def ddl = new File(projectDir, 'db/dev/view/emp_v.sql').text
        assertTrue(ddl.contains('VIEW "EMP_V"') && ddl.contains('"ID" / 2 AS "HALF"'), ddl)
    }

    @Test
    void exportTablesWritesTablesIndexesAndConstraints() {
        run(seeded(project()), 'exportTables')
        // Indexes and constraints are named table@name, and foreign keys go under ref-constraint
        // rather than constraint.
        ['table/dept.sql', 'table/emp.sql', 'index/emp@emp_hired_ix.sql', 'constraint/dept@dept_name_uq.sql',
         'constraint/emp@emp_pk.sql', 'ref-constraint/emp@emp_dept_fk.sql'].each {
            assertTrue(source(it).exists(), it)
        }
        assertFalse(source('table/dept_mv.sql').exists())
        assertTrue(source('table/emp.sql').text.contains('CREATE TABLE "EMP"'))
    }

    @ParameterizedTest
    @CsvSource(['exportViews, view/emp_v.sql, VIEW "EMP_V"',
            'exportMaterializedViews, materialized-view/dept_mv.sql, MATERIALIZED VIEW "DEPT_MV"',
            'exportTriggers, trigger/emp_trg.sql, TRIGGER "EMP_TRG"',
            'exportFunctions, function/twice.sql, FUNCTION "TWICE"',
            'exportProcedures, procedure/noop.sql, PROCEDURE "NOOP"',
            'exportSequences, sequence/emp_seq.sql, SEQUENCE "EMP_SEQ"'])
    void exportTaskWritesTheSchemasObjectsOfItsType(String task, String file, String ddl) {
        run(seeded(project()), task)
        assertTrue(source(file).text.contains(ddl), source(file).text)
    }

    @Test
    void exportDependsOnTheEnabledExportTasksOnly() {
        // With view and trigger export disabled, the five remaining export tasks are compared as a
        // name-sorted list.
        def export = project([:]) { db.enableView = false; db.enableTrigger = false }.tasks.getByName('export')
        assertEquals(['exportFunctions', 'exportMaterializedViews', 'exportProcedures', 'exportSequences', 'exportTables'],
                export.taskDependencies.getDependencies(export)*.name.sort())
    }

    @Test
    void importCreatesNewObjectsAndAltersAnExistingTable() {
        def project = changedTables()
        // LOC_V selects from the new table LOC, and REGION sits in a subfolder. The import is
        // expected to handle both.
        source('view/loc_v.sql').text = 'CREATE OR REPLACE FORCE VIEW "LOC_V" AS SELECT "ID" FROM "LOC";'
        source('table/geo/region.sql').text = 'CREATE TABLE "REGION" ("ID" NUMBER(5,0));'

        run(project, 'import')

        assertEquals(['DEPT', 'DEPT_MV', 'EMP', 'LOC', 'REGION'], objects('TABLE'))
        assertEquals(['EMP_V', 'LOC_V'], objects('VIEW'))
        assertTrue(columns('EMP').contains('NOTE'))
        // No user named BUILD... may be left behind once import has finished.
        assertEquals([], database { Sql sql -> sql.rows("select username from all_users where username like 'BUILD%'") })
    }

    @Test
    void importTablesStagesAnAlterForAChangedTableAndCreatesANewOne() {
        def project = changedTables()
        source('index/loc@loc_ix.sql').text = 'CREATE INDEX "LOC_IX" ON "LOC" ("ID");'
        source('table/geo/region.sql').text = 'CREATE TABLE "REGION" ("ID" NUMBER(5,0));'

        run(project, 'importTables')

        // importTables is expected to write one staged script per source file under
        // build/tmp/<schema>, even for tables with no changes.
        def staged = new File(projectDir, 'build/tmp/dev')
        assertTrue(new File(staged, 'table/emp.sql').text.contains('ADD ("NOTE" VARCHAR2(40) DEFAULT \'x\')'))
        assertTrue(new File(staged, 'table/dept.sql').text.contains('-- No changes detected in target object.'))
        assertTrue(new File(staged, 'index/loc@loc_ix.sql').exists())
        assertTrue(columns('EMP').contains('NOTE'))
        assertEquals(['ID'], columns('LOC'))
        assertEquals(['ID'], columns('REGION'))
    }

    @Test
    void importSequencesAltersAnExistingSequenceFromSource() {
        def project = seeded(project())
        run(project, 'exportSequences')
        source('sequence/emp_seq.sql').text = source('sequence/emp_seq.sql').text.replace('INCREMENT BY 2', 'INCREMENT BY 5')

        run(project, 'importSequences')

        assertTrue(new File(projectDir, 'build/tmp/dev/sequence/emp_seq.sql').text.contains('INCREMENT BY 5'))
        // The first nextval gives the start value 10; the second adds the new increment of 5,
        // giving 15 rather than the seeded 12.
        assertEquals([10, 15], database { Sql sql -> (1..2).collect { sql.firstRow('select dev.emp_seq.nextval n from dual').n as int } })
    }

    @ParameterizedTest
    @CsvSource(delimiterString = '|', value = [
            'importViews | view | EMP_V2 | CREATE OR REPLACE FORCE VIEW "EMP_V2" AS SELECT "ID" FROM "EMP";',
            'importTriggers | trigger | EMP_TRG2 | CREATE OR REPLACE TRIGGER "EMP_TRG2" BEFORE INSERT ON "EMP" FOR EACH ROW BEGIN :new.hired := sysdate; END;',
            'importFunctions | function | THRICE | CREATE OR REPLACE FUNCTION "THRICE"(n number) RETURN number IS BEGIN RETURN n * 3; END;',
            'importProcedures | procedure | NOOP2 | CREATE OR REPLACE PROCEDURE "NOOP2" IS BEGIN NULL; END;'])
    void importTaskCreatesOrReplacesTheObjectsOfItsTypeFromSource(String task, String type, String name, String ddl) {
        def project = seeded(project())
        // The file name is the lowercased object name, e.g. THRICE goes to function/thrice.sql.
        source("${type}/${name.toLowerCase()}.sql").text = ddl

        run(project, task)

        assertTrue(objects(type.toUpperCase()).contains(name))
    }

    @Test
    void importReplaceRunsTheFilesOfSubfolders() {
        def project = seeded(project())
        source('function/math/thrice.sql').text = 'CREATE OR REPLACE FUNCTION "THRICE"(n number) RETURN number IS BEGIN RETURN n * 3; END;'

        run(project, 'importFunctions')

        assertTrue(objects('FUNCTION').contains('THRICE'))
    }

    @Test
    void importAlterRunsTheScriptOfANewPlSqlObjectWhole() {
        def project = seeded(project())
        source('trigger/emp_trg2.sql').text = 'CREATE OR REPLACE TRIGGER "EMP_TRG2" BEFORE INSERT ON "EMP" FOR EACH ROW\nBEGIN\n  :new.hired := sysdate;\nEND;'

        // Calls the task's importAlterObject method directly with another type, bypassing its
        // actions. The multi-line trigger body must run as one statement.
        project.tasks.getByName('importSequences').importAlterObject('trigger')

        assertTrue(objects('TRIGGER').contains('EMP_TRG2'))
    }

    @Test
    void importMaterializedViewsToleratesAnExistingOne() {
        def project = seeded(project())
        run(project, 'exportMaterializedViews')

        // DEPT_MV already exists when its exported DDL is imported again; the task must not fail,
        // and exactly one DEPT_MV must remain.
        run(project, 'importMaterializedViews')

        assertEquals(['DEPT_MV'], objects('MATERIALIZED VIEW'))
    }

    @Test
    void aSecondBuildGroupGetsItsOwnTasks() {
        // The 'qa' group's tasks carry the qa prefix, e.g. testConnection becomes
        // qaTestConnection.
        def project = project([:]) { db.buildGroups.create('qa') }
        def export = project.tasks.getByName('qaExport')
        assertTrue(export.taskDependencies.getDependencies(export)*.name.contains('qaExportTables'))
        run(project, 'qaTestConnection')
        assertTrue(logged.contains('Database connection successful.'))
    }

    @Test
    void cloudWalletConnectsThroughTheUnzippedWallet() {
        def wallet = new File(projectDir, 'wallet.zip')
        wallet.withOutputStream { out ->
            new ZipOutputStream(out).withCloseable { it.putNextEntry(new ZipEntry('tnsnames.ora')); it.write('xe = ()'.bytes) }
        }
        def walletDir = new File(projectDir, 'wallet').canonicalPath

        run(project(connectionType: 'cloud-wallet', configurationFile: wallet.path), 'testConnection')

        assertTrue(logged.contains("JDBC URL: jdbc:oracle:thin:@xe?TNS_ADMIN=${walletDir}".toString()), logged.toString())
        // The wallet is expected to be unzipped into projectDir/wallet and removed again once the
        // task ends.
        assertFalse(new File(walletDir).exists())
    }

    @Test
    void projectPropertiesOverrideTheBuildScriptsSettings() {
        run(seeded(project(schema: 'dev') { db.schema = 'hr' }), 'getTables')
        // The build script sets schema 'hr' and the property sets 'dev'; the logged DEV shows that
        // the property won and was uppercased.
        assertTrue(logged.contains('Schema: DEV'), logged.toString())
    }

    @Test
    void settingsOutsideTheSupportedValuesStopTheConfiguration() {
        [dbSoftware: 'Oracle', connectionType: 'ldap'].each { setting, value ->
            assertTrue(assertThrows(Exception) { project([(setting): value]) }.cause instanceof AssertionError)
        }

        run(project(dbSoftware: 'snowflake'), 'testConnection')
        // 'snowflake' passes configuration, but testConnection only logs that there is no sql
        // instance.
        assertTrue(logged.contains('Null sql instance.'))
    }

    @Test
    void anUnsupportedConnectionTypeIsRefusedOnConnect() {
        // Building Instance directly skips the configuration check, so connect() itself must
        // refuse 'ldap'.
        def instance = new Instance(project(), 'oracle', 'ldap', 'localhost', '1521', null, 'xe', 'system', 'oracle')
        assertEquals('connectionType: ldap not supported.', assertThrows(Exception) { instance.connect() }.message)
    }

    @Test
    void importPathsAndFilesAreChecked() {
        def sqlFile = new File(projectDir, 'a.sql')
        sqlFile.text = 'select 1 from dual'
        def textFile = new File(projectDir, 'a.txt')
        // An empty .txt file must be refused, so verifyImportFile is expected to check the
        // extension.
        textFile.text = ''
        def missing = new File(projectDir, 'missing')

        CommonDatabase.verifyImportPath(projectDir)
        CommonDatabase.verifyImportFile(sqlFile)
        [{ CommonDatabase.verifyImportPath(missing) }, { CommonDatabase.verifyImportPath(sqlFile) },
         { CommonDatabase.verifyImportFile(missing) }, { CommonDatabase.verifyImportFile(projectDir) },
         { CommonDatabase.verifyImportFile(textFile) }].each { assertThrows(Exception, it) }
        // No project is built in this test, so projectDir holds only a.sql and a.txt, and only the
        // .sql file is returned.
        assertEquals([sqlFile], CommonDatabase.getFilesByExt(projectDir, 'sql'))
        // Schema and type are lowercased and the dot in A.B becomes an underscore, giving
        // hr/table/a_b.sql; the call also creates hr/table.
        assertEquals(new File(projectDir, 'hr/table/a_b.sql').canonicalPath,
                CommonDatabase.getExportObjectPath(projectDir.path, 'HR', 'TABLE', 'A.B'))
        assertTrue(new File(projectDir, 'hr/table').isDirectory())
    }
}
