package com.atlassian.confluence.util.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Stand-in for Confluence's VelocityUtils, which no registry here serves: builds the host's Velocity engine
 * once, with the class and file loaders in resource.loader, and hands back that same engine afterwards.
 */
public class VelocityUtils
{
    private static VelocityEngine velocityEngine;

    public static synchronized VelocityEngine getVelocityEngine() throws Exception
    {
        if (velocityEngine == null) {
            VelocityEngine ve = new VelocityEngine();
            ve.setProperty(RuntimeConstants.RESOURCE_LOADER, "class, file");
            ve.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            ve.setProperty(RuntimeConstants.RESOURCE_MANAGER_CACHE_CLASS, ConfluenceVelocityResourceCache.class.getName());
            ve.init();
            velocityEngine = ve;
        }
        return velocityEngine;
    }
}
