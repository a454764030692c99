package com.atlassian.plugin.web.descriptors;

/**
 * Stand-in for a web item the host would load from a plugin: a public class that implements
 * {@link WebItemModuleDescriptor} directly and holds its style class.
 */
public class SimpleWebItemModuleDescriptor implements WebItemModuleDescriptor
{
    private final String styleClass;

    public SimpleWebItemModuleDescriptor(String styleClass)
    {
        this.styleClass = styleClass;
    }

    @Override
    public String getStyleClass()
    {
        return styleClass;
    }
}
