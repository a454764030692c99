package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;

/**
 * Stand-in for the Atlassian plugin API's WebItemModuleDescriptor, which no registry here serves.
 */
public interface WebItemModuleDescriptor extends ModuleDescriptor<Void>
{
    String getStyleClass();
}
