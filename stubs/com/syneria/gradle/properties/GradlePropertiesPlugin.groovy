/*
 * Stand-in for the maker's separate 'com.syneria.gradle-properties' plugin (stubs/, tests and
 * example only). It adds the project.pluginProps object whose setParameters(project, 'db') copies
 * each project property named db.<setting> (gradle.properties or -P) onto that setting of the
 * 'db' extension, e.g. db.userName onto db.userName.
 */
package com.syneria.gradle.properties

import org.gradle.api.Plugin
import org.gradle.api.Project

class GradlePropertiesPlugin implements Plugin<Project> {

    void apply(Project project) {
        project.extensions.add('pluginProps', new PluginProperties())
    }

    static class PluginProperties {

        void setParameters(Project project, String extensionName) {
            def extension = project.extensions.getByName(extensionName)
            extension.metaClass.properties.findAll { it instanceof MetaBeanProperty && it.setter }.each { setting ->
                String key = "${extensionName}.${setting.name}"
                if (project.hasProperty(key)) {
                    def value = project.property(key)
                    setting.setProperty(extension, setting.type == Boolean ? value.toString().toBoolean() : value)
                }
            }
        }
    }
}
