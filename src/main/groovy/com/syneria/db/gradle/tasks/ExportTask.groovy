/*
 * Shared parent for this package's export tasks; it adds only a logger to what InstanceTask
 * supplies.
 */
package com.syneria.db.gradle.tasks

import groovy.util.logging.Slf4j

/**
 Generic class for most Export tasks.
 */
@Slf4j
class ExportTask extends InstanceTask {

}
