package com.atlassian.plugin;

/**
 * Stand-in for the Atlassian plugin API's PluginAccessor, which no registry here serves; the host hands one in.
 */
public interface PluginAccessor
{
    /**
     * @param completeKey the module's complete key
     * @return the module's descriptor, or null if there is none under that key
     */
    ModuleDescriptor<?> getPluginModule(String completeKey);
}
