package com.normevio.confluence70delegator;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.normevio.confluencedelegator.api.PluginPortal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Our portal to Plugin API.
 */
public class PluginPortalConfluence70 implements PluginPortal {

    private final PluginAccessor pluginAccessor;
    // Pre-9.0: com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor
    private static final String PRE_90_WEBITEMMODULEDESCRIPTOR_CLASS = "com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor";

    public PluginPortalConfluence70(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public String getClassForPluginModule(final String moduleKey)
    {
        // A missing module key yields null, the same result as a module with no usable style
        // class.
        ModuleDescriptor<?> moduleDescriptor = pluginAccessor.getPluginModule(moduleKey);

        if (moduleDescriptor == null)
            return null;

        // Only interfaces declared directly on the descriptor's own class are checked; one
        // inherited from a superclass is not seen.
        Class<?>[] ifaces = moduleDescriptor.getClass().getInterfaces();

        // This part is tricky - we're trying to get the getStyleClass() method from the class that implements
        // WebItemModuleDescriptor.
        // We do this through reflection so that we don't depend on WebItemModuleDescriptor at compile time.
        for (Class<?> iface : ifaces) {
            try {
                // Look for WebItemModuleDescritor
                if (!PRE_90_WEBITEMMODULEDESCRIPTOR_CLASS.equals(iface.getName())) {
                    continue;
                }

                // If we get there - we have it implemented.
                // Now, we try to retrieve the style class.
                Method getStyleClassMethod = moduleDescriptor.getClass().getMethod("getStyleClass");
                // An exception thrown inside getStyleClass arrives as InvocationTargetException
                // and is swallowed below.
                String styleClass = (String)getStyleClassMethod.invoke(moduleDescriptor);
                // An empty style class counts as none, so the loop moves on and can end by
                // returning null.
                if (styleClass == null || styleClass.isEmpty()) {
                    continue;
                }
                return styleClass;
            } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {
                // We allow failure here because we want to try all interfaces and maybe one of them has the method
            }
        }

        // No style class :(
        return null;
    }
}
