/*
 * Plain mutable properties with defaults for a task group name, source and build paths, switches
 * per database object type, and connection settings; nothing here reads or checks them.
 */
package com.syneria.db.gradle

import groovy.util.logging.Slf4j

@Slf4j
class DbPluginExtension {

    String taskGroup = 'Checkmate DB'

    String sourceBase = 'src/main'
    String buildDir = 'build/tmp'
    String buildBase = 'db'

    /**
     * Each switch is a boxed Boolean, so it can also be null.
     */
    Boolean enableTable = true
    Boolean enableView = true
    Boolean enableSequence = true
    Boolean enableMaterializedView = true
    Boolean enableProcedure = true
    Boolean enableTrigger = true
    Boolean enableFunction = true
    Boolean enableImportExecution = true

    String dbSoftware = "oracle"

    String connectionType = "basic"
    /**
     * Unlike the other settings, userName and password have no default and stay null unless
     * assigned.
     */
    String userName
    String password
    String configurationFile = "/wallet.zip"
    String host = "localhost"
    String port = "1521"
    String service = "xe"
    String schema = "dev"


}
