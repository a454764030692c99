package com.normevio.confluencedelegator.api;

/**
 * Portal to the host's Plugin API.
 */
public interface PluginPortal
{
    /**
     * @param moduleKey complete key of a plugin module
     * @return the web-item style class of that module, or null if it has none
     */
    String getClassForPluginModule(String moduleKey);
}
