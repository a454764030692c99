package com.normevio.confluencedelegator.api;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Hands out the host's running Velocity engine and applies the delegator's resource loader properties.
 */
public interface VelocityDelegator
{
    void applyPropertiesToResourceLoader(RuntimeInstance ri, ResourceLoader rl) throws Exception;

    void applyPropertiesToVelocityEngine(VelocityEngine ve) throws Exception;

    /**
     * @return the running Velocity engine, or null if it is not available
     */
    VelocityEngine getVelocityEngine();
}
