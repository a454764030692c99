package com.atlassian.confluence.util.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.resource.ResourceCacheImpl;

/**
 * Stand-in for Confluence's Velocity resource cache, which no registry here serves: Velocity creates it
 * from resource.manager.cache.class, and getInstance gives it once Velocity has initialised it.
 */
public class ConfluenceVelocityResourceCache extends ResourceCacheImpl
{
    private static volatile ConfluenceVelocityResourceCache instance;

    /**
     * @return the cache of the running engine, or null before Velocity is loaded
     */
    public static ConfluenceVelocityResourceCache getInstance()
    {
        return instance;
    }

    @Override
    public void initialize(RuntimeServices rs)
    {
        super.initialize(rs);
        instance = this;
    }
}
