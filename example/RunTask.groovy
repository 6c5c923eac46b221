/*
 * The start: Gradle itself can't run here, so this does Gradle's part and no more. It makes a real
 * Gradle Project with ProjectBuilder in the given project directory, reads that directory's
 * gradle.properties into the project properties, applies the plugin by its id, evaluates the
 * project (its build.gradle, when there is one, then the afterEvaluate actions), then runs the
 * named task as Gradle would: its dependsOn tasks first, honouring mustRunAfter among the
 * scheduled tasks, each task's actions in turn, with `--option value` arguments set on the task's
 * @Option properties. `--info` shows info logging, as in Gradle.
 *
 * Usage: RunTask <projectDir> <taskName> [--info] [--option value ...]
 */
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.logging.LogLevel
import org.gradle.api.tasks.options.Option
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testfixtures.internal.ProjectBuilderImpl
import org.slf4j.LoggerFactory

List<String> arguments = args as List
if (arguments.size() < 2) {
    System.err.println('Usage: RunTask <projectDir> <taskName> [--info] [--option value ...]')
    System.exit(2)
}
if (arguments.remove('--info')) {
    def logging = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
    logging.outputEventListener.configure(LogLevel.INFO)
    logging.level = LogLevel.INFO
}
File projectDir = new File(arguments[0]).canonicalFile
Project project = ProjectBuilder.builder().withProjectDir(projectDir).build()

File propertiesFile = new File(projectDir, 'gradle.properties')
if (propertiesFile.exists()) {
    Properties properties = new Properties()
    propertiesFile.withInputStream { properties.load(it) }
    properties.each { key, value -> project.extensions.extraProperties.set(key as String, value) }
}

project.apply plugin: 'com.syneria.db'
try {
    File buildScript = new File(projectDir, 'build.gradle')
    if (buildScript.exists()) {
        project.apply from: buildScript
    }
    project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)

    Task requested = project.tasks.getByName(arguments[1])
    arguments.drop(2).collate(2).each { option, value ->
        String name = option.replaceFirst('^--', '')
        def field = (requested.class.superclass.declaredFields + requested.class.superclass.superclass.declaredFields)
                .find { it.getAnnotation(Option)?.option() == name }
        if (field == null) {
            throw new IllegalArgumentException("Unknown command-line option '--${name}' for task '${requested.name}'.")
        }
        requested."${field.name}" = value
    }

    // the scheduled tasks: the requested one and all it depends on
    Set<Task> scheduled = new LinkedHashSet<>()
    Closure schedule
    schedule = { Task task ->
        if (scheduled.add(task)) {
            task.taskDependencies.getDependencies(task).each(schedule)
        }
    }
    schedule(requested)

    // run each task after its dependencies and after the scheduled tasks it must run after
    Set<Task> done = new LinkedHashSet<>()
    Closure run
    run = { Task task ->
        if (done.add(task)) {
            def before = task.taskDependencies.getDependencies(task) + task.mustRunAfter.getDependencies(task).findAll { it in scheduled }
            before.sort { it.name }.each(run)
            println "> Task :${task.name}"
            task.actions.each { it.execute(task) }
        }
    }
    run(requested)
} finally {
    // the build script's compilation leaves Gradle's worker threads running: stop them as Gradle does
    ProjectBuilderImpl.stop(project)
    ProjectBuilderImpl.globalServices.close()
}
