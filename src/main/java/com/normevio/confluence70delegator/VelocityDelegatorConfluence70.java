package com.normevio.confluence70delegator;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.normevio.confluencedelegator.api.VelocityDelegator;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepositoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link VelocityDelegator} for Confluence 7.0
 */
public class VelocityDelegatorConfluence70 implements VelocityDelegator
{

    private static final Logger log = LoggerFactory.getLogger(VelocityDelegatorConfluence70.class);

    public static final String LP_RESOURCE_LOADER = "lockpoint";
    /**
     * Gives keys such as lockpoint.resource.loader.class, tied to the lockpoint name the installer
     * puts first in resource.loader.
     */
    public static final String LP_RL_PREFIX = LP_RESOURCE_LOADER + ".resource.loader";
    public static final String LP_RL_DESC_VALUE = "Lockpoint StringResource Loader";
    public static final String LP_RL_DESC = LP_RL_PREFIX + ".description";
    public static final String LP_RL_CLASS = LP_RL_PREFIX + ".class";
    public static final String LP_RL_REPCLASS = LP_RL_PREFIX + ".repository.class";

    private ExtendedProperties ep;

    public VelocityDelegatorConfluence70()
        throws Exception
    {
        // Built once; the engine and every loader installed through this delegator get this same
        // ExtendedProperties object.
        ep = new ExtendedProperties();
        ep.setProperty(LP_RL_DESC, LP_RL_DESC_VALUE);
        ep.setProperty(LP_RL_CLASS, StringResourceLoader.class.getName());
        ep.setProperty(LP_RL_REPCLASS, StringResourceRepositoryImpl.class.getName());
        ep.setProperty("cache", true);
    }

    /**
     * Applies properties from our list to the resource loader
     * @param ri Runtime instance
     * @param rl Resource loader which we will apply properties to
     */
    @Override
    public void applyPropertiesToResourceLoader(RuntimeInstance ri, ResourceLoader rl) throws Exception
    {
        // Initiate and inerhit properties
        rl.commonInit(ri, ep);

        // Run the custom properties through the RL
        rl.init(ep);
    }


    /**
     * Applies properties from our list to the Velocity Engine
     * @param ve VelocityEngine which we will apply properties to
     */
    @Override
    public void applyPropertiesToVelocityEngine(VelocityEngine ve) throws Exception
    {
        // Passes the shared lockpoint properties, including the loader class and repository class,
        // to the engine.
        ve.setExtendedProperties(ep);
    }

    /**
     * Returns running Velocity Engine
     * @return the Velocity Engine, or null if it is not available
     */
    @Override
    public VelocityEngine getVelocityEngine()
    {
        try {
        // Any exception is turned into null, which the installer treats as an unavailable engine:
        // it logs a warning and does nothing.
        return VelocityUtils.getVelocityEngine();
        } catch (Exception e) {
            return null;
        }
    }

}
