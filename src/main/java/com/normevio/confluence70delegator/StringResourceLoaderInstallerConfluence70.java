package com.normevio.confluence70delegator;

import com.atlassian.confluence.util.velocity.ConfluenceVelocityResourceCache;
import com.normevio.confluence70delegator.util.ResourceLoaderManipulator;
import com.normevio.confluencedelegator.api.StringResourceLoaderInstaller;
import com.normevio.confluencedelegator.api.VelocityDelegator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.runtime.resource.loader.ResourceLoaderFactory;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StringResourceLoaderInstaller} for Confluence 7.0
 */
public class StringResourceLoaderInstallerConfluence70 implements StringResourceLoaderInstaller
{

    private final VelocityDelegator velocityDelegator;

    private static final Logger log = LoggerFactory.getLogger(StringResourceLoaderInstallerConfluence70.class);

    public static final String LP_RESOURCE_LOADER = "lockpoint";

    @Inject
    public StringResourceLoaderInstallerConfluence70(final VelocityDelegator velocityDelegator)
    {
        this.velocityDelegator = velocityDelegator;
    }

    private RuntimeInstance getVelocityRuntimeInstance(VelocityEngine ve) throws NoSuchFieldException, IllegalAccessException {
        // Get runtime instance from ve
        Field riField = ve.getClass().getDeclaredField("ri");
        riField.setAccessible(true);
        return (RuntimeInstance)riField.get(ve);
    }

    private ResourceLoaderManipulator getResourceLoaderManipulator(VelocityEngine ve) throws Exception {
        // A fresh manipulator is built on every get or set, so the resource manager is looked up
        // again from the current runtime each time.
        return new ResourceLoaderManipulator(this.getVelocityRuntimeInstance(ve));
    }

    private List<ResourceLoader> getResourceLoaderList(VelocityEngine ve) throws Exception {
        return this.getResourceLoaderManipulator(ve).get();
    }

    private void setResourceLoaderList(VelocityEngine ve, List<ResourceLoader> newLoaders) throws Exception {
        this.getResourceLoaderManipulator(ve).set(newLoaders);
    }

    public boolean installVelocityResourceLoaderUsingThreadLocal() {
        VelocityEngine ve = velocityDelegator.getVelocityEngine();
        if (ve == null) {
            log.warn("Could not install SRL - VE not available");
            return false;
        }
        return this.installVelocityResourceLoader(ve);
    }

    public void removeVelocityResourceLoaderUsingThreadLocal() {
        VelocityEngine ve = velocityDelegator.getVelocityEngine();
        if (ve == null) {
            log.warn("Could not remove SRL - VE not available");
            return;
        }
        this.removeVelocityResourceLoader(ve);
    }

    /**
     * Installs the resource loader in Velocity
     * @param ve {@link VelocityEngine} which we'll install this in
     * @return false when installing failed; the error is logged
     */
    public synchronized boolean installVelocityResourceLoader(VelocityEngine ve) {
        // The runtime loader list is changed before the configuration; if the second step throws,
        // the list keeps the new loader while resource.loader does not gain the name.
        try {
            RuntimeInstance ri = this.getVelocityRuntimeInstance(ve);

            // Install resource loader in immediate runtime
            this.installVelocityResourceLoaderInImmediateRuntime(ve, ri);

            // Make sure VelocityEngine has the resource loader in its configuration
            this.installVelocityResourceLoaderInVelocityConfig(ve);
            return true;
        } catch (Throwable t) {
            log.error("Error installing Lockpoint RL", t);
            return false;
        }
    }

    public boolean isInstalled(VelocityEngine ve) {
        try {
            List<ResourceLoader> resourceLoaders = new ArrayList<>(this.getResourceLoaderList(ve));

            // Only the first loader is checked, and by class name; an empty list throws, which the
            // catch turns into false.
            if (!resourceLoaders.get(0).getClass().getName().equals(StringResourceLoader.class.getName()))
                return false;

            return true;

        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Removes the resource loader from Velocity
     * @param ve {@link VelocityEngine} from which we'll remove this
     */
    private synchronized void removeVelocityResourceLoader(VelocityEngine ve) {
        try {
            // Remove from immediate runtime
            this.removeVelocityResourceLoaderFromImmediateRuntime(ve);

            // Remove from VE instance
            this.removeVelocityResourceLoaderFromVelocityConfig(ve);
        } catch (Throwable t) {
            log.error("Error removing Lockpoint SRL", t);
        }
    }

    /**
     * Installs the resource loader insode the resource loader list
     * @param ve Velocity Engine instance which we'll use to install this in
     * @param ri Velocity Engine runtime instance
     * @throws Exception
     */
    private void installVelocityResourceLoaderInImmediateRuntime(VelocityEngine ve, RuntimeInstance ri) throws Exception {
        // The live list is copied and the whole copy swapped in, so the runtime's own list is
        // never changed in place.
        List<ResourceLoader> resourceLoaders = new ArrayList<>(this.getResourceLoaderList(ve));

        // Ensure that we don't install our own resource loader twice
        if (!resourceLoaders.get(0).getClass().getName().equals(StringResourceLoader.class.getName())) {
            // Get our resource loader
            ResourceLoader srl = ResourceLoaderFactory.getLoader(ri, StringResourceLoader.class.getName());
            // commonInit and init run with the lockpoint properties before the loader is put in
            // the list.
            velocityDelegator.applyPropertiesToResourceLoader(ri, srl);
            srl.setCachingOn(true);

            // Add to list
            resourceLoaders.add(0, srl);

            // Put back in
            this.setResourceLoaderList(ve, resourceLoaders);
        }
    }

    /**
     * Removes the resource loader from the resource loader list
     * @param ve {@link VelocityEngine} from which we'll remove this
     * @throws Exception
     */
    private void removeVelocityResourceLoaderFromImmediateRuntime(VelocityEngine ve) throws Exception {
        boolean removed = false;
        List<ResourceLoader> resourceLoaders = new ArrayList<>(this.getResourceLoaderList(ve));

        // Strips every leading StringResourceLoader, not just one; the list is written back only
        // if something was removed.
        while ((resourceLoaders.size() > 0) && (resourceLoaders.get(0).getClass().getName().equals(StringResourceLoader.class.getName()))) {
            resourceLoaders.remove(0);
            removed = true;
        }

        // Put back in
        if (removed)
            this.setResourceLoaderList(ve, resourceLoaders);
    }

    /**
     * Installs the resource loader into the Velocity configuration instance
     * @param ve {@link VelocityEngine} which we'll install this in
     */
    private void installVelocityResourceLoaderInVelocityConfig(VelocityEngine ve) throws Exception {
        Vector<String> oldResourceLoader = (Vector<String>) ve.getProperty("resource.loader");

        // resource.loader must be a non-empty Vector here, otherwise this throws and the caller
        // logs the error.
        if (!oldResourceLoader.get(0).equals(LP_RESOURCE_LOADER)) {
            // The lockpoint.resource.loader keys are set on the engine before the lockpoint name
            // is put first in resource.loader.
            velocityDelegator.applyPropertiesToVelocityEngine(ve);

            Vector<String> newResourceLoader = new Vector<String>(oldResourceLoader);
            newResourceLoader.add(0, LP_RESOURCE_LOADER);

            this.setRuntimeInstanceResourceLoader(ve, newResourceLoader);
        }
    }

    private void setRuntimeInstanceResourceLoader(VelocityEngine ve, Vector<String> newResourceLoader) throws Exception {
        // Get RuntimeInstance -> Configuration, put in the new Vector
        RuntimeInstance ri = this.getVelocityRuntimeInstance(ve);

        // getDeclaredField only looks at the runtime's exact class, so a subclass of
        // RuntimeInstance would fail here.
        Field configurationField = ri.getClass().getDeclaredField("configuration");
        configurationField.setAccessible(true);

        Object configuration = configurationField.get(ri);

        // Set the property!
        Method method = configuration.getClass().getMethod("setProperty", String.class, Object.class);

        // Written directly into the runtime's configuration object, so resource.loader in that
        // configuration now lists lockpoint first.
        method.invoke(configuration, "resource.loader", newResourceLoader);
    }

    /**
     * Removes the resource loader from the Velocity configuration instance
     * @param ve {@link VelocityEngine} which we'll remove this from
     */
    private void removeVelocityResourceLoaderFromVelocityConfig(VelocityEngine ve) throws Exception {
        Vector<String> oldResourceLoader = (Vector<String>) ve.getProperty("resource.loader");

        Vector<String> newResourceLoader = new Vector<String>(oldResourceLoader);

        // Drops every leading lockpoint entry, which undoes repeated installs together.
        while ((newResourceLoader.size() > 0) && (newResourceLoader.get(0).equals(LP_RESOURCE_LOADER))) {
            newResourceLoader.remove(0);
        }

        // Written back even when nothing was stripped.
        this.setRuntimeInstanceResourceLoader(ve, newResourceLoader);
    }

    /**
     * Checks whether Velocity is loaded by checking for the Confluence Velocity resource cache instance
     * @return boolean indicating whether Velocity is loaded
     */
    public boolean isVelocityLoaded()
    {
        return ConfluenceVelocityResourceCache.getInstance() != null;
    }
}
