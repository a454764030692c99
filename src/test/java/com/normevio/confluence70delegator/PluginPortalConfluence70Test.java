/*
 * Checks getClassForPluginModule against an accessor backed by a map, with four cases: a web item
 * with a style class, an absent key, a web item with an empty style class, and a descriptor that
 * is not a web item. Only the first case gives a class, and the other three must give null.
 */
package com.normevio.confluence70delegator;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.web.descriptors.SimpleWebItemModuleDescriptor;
import com.normevio.confluencedelegator.api.PluginPortal;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class PluginPortalConfluence70Test
{
    @Test
    public void getClassForPluginModuleReadsOnlyAWebItemsNonEmptyStyleClass()
    {
        Map<String, ModuleDescriptor<?>> modules = new HashMap<>();
        modules.put("p:item", new SimpleWebItemModuleDescriptor("aui-icon"));
        modules.put("p:empty", new SimpleWebItemModuleDescriptor(""));
        // This anonymous descriptor does not implement WebItemModuleDescriptor, so it offers no
        // style class to read.
        modules.put("p:other", new ModuleDescriptor<Object>() {});
        // The map's get method acts as the accessor's single method, and an unknown key gives
        // null.
        PluginPortal portal = new PluginPortalConfluence70(modules::get);

        assertEquals("aui-icon", portal.getClassForPluginModule("p:item"));
        assertNull(portal.getClassForPluginModule("p:missing"));
        assertNull(portal.getClassForPluginModule("p:empty"));
        assertNull(portal.getClassForPluginModule("p:other"));
    }
}
