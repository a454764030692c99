package com.atlassian.plugin;

/**
 * Stand-in for the Atlassian plugin API's ModuleDescriptor, which no registry here serves.
 */
public interface ModuleDescriptor<T>
{
}
