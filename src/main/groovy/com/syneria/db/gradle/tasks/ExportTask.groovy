/*
 * Shared parent for this package's export tasks; it adds only a logger to what InstanceTask
 * supplies.
 */
package com.syneria.db.gradle.tasks

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 Generic class for most Export tasks.
 */
class ExportTask extends InstanceTask {

    private static final transient Logger log = LoggerFactory.getLogger(ExportTask.name)

}
