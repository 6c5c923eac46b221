package com.syneria.db.gradle.containers

/**
 * A named build group of the 'db' extension. Each group gets its own set of tasks: the 'default'
 * group keeps the plain task names, any other group prefixes them with its name.
 */
class BuildGroupContainer {

    final String name

    BuildGroupContainer(String name) {
        this.name = name
    }

    /**
     * E.g. 'testConnection' stays 'testConnection' in the 'default' group and becomes
     * 'qaTestConnection' in the 'qa' group.
     */
    String getTaskName(String baseName) {
        name == 'default' ? baseName : "${name}${baseName.capitalize()}"
    }
}
