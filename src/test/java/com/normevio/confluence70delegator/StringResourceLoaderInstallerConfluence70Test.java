/*
 * Tests the installer against the engine from VelocityUtils, which is built once and shared by
 * every test. tearDown removes the loader after each test, so each test starts from the plain
 * "class", "file" list. Loaders are counted by reading VelocityEngine's private runtime field
 * through reflection and passing it to ResourceLoaderManipulator. The cases are a repeated
 * install, removal, isInstalled on an engine that lacks the loader, and an install given a null or
 * uninitialised engine.
 */
package com.normevio.confluence70delegator;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.normevio.confluence70delegator.util.ResourceLoaderManipulator;
import com.normevio.confluencedelegator.api.StringResourceLoaderInstaller;
import com.normevio.confluencedelegator.api.VelocityDelegator;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class StringResourceLoaderInstallerConfluence70Test
{
    private VelocityDelegator velocityDelegator;
    private StringResourceLoaderInstaller installer;
    private VelocityEngine engine;

    @Before
    public void setUp() throws Exception
    {
        velocityDelegator = new VelocityDelegatorConfluence70();
        installer = new StringResourceLoaderInstallerConfluence70(velocityDelegator);
        // VelocityUtils returns the same engine on every call, so anything one test installs would
        // reach the next test unless tearDown undoes it.
        engine = VelocityUtils.getVelocityEngine();
    }

    @After
    public void tearDown()
    {
        // This runs even when an assertion fails, so a failing test still leaves the shared engine
        // without the loader.
        installer.removeVelocityResourceLoaderUsingThreadLocal();
    }

    private static List<ResourceLoader> loaders(VelocityEngine ve) throws Exception
    {
        // VelocityEngine keeps its RuntimeInstance in the private field "ri", so the field needs
        // setAccessible, and a different field name would throw NoSuchFieldException.
        Field riField = VelocityEngine.class.getDeclaredField("ri");
        riField.setAccessible(true);
        return new ResourceLoaderManipulator((RuntimeInstance) riField.get(ve)).get();
    }

    /**
     * Only getVelocityEngine is overridden, so the installer receives the given engine while the
     * rest of the delegator keeps its normal behaviour.
     */
    private static StringResourceLoaderInstaller installerHandingOut(final VelocityEngine ve) throws Exception
    {
        return new StringResourceLoaderInstallerConfluence70(new VelocityDelegatorConfluence70() {
            @Override
            public VelocityEngine getVelocityEngine()
            {
                return ve;
            }
        });
    }

    /**
     * Rendering goes through the shared engine, so whether a name resolves depends on which
     * loaders are installed at that moment.
     */
    private String render(String name) throws Exception
    {
        StringWriter out = new StringWriter();
        engine.getTemplate(name).merge(new VelocityContext(), out);
        return out.toString();
    }

    @Test
    public void installRendersStringTemplatesAndPutsLockpointFirstOnce() throws Exception
    {
        int loadersBefore = loaders(engine).size();

        assertTrue(installer.installVelocityResourceLoaderUsingThreadLocal());
        // The template sets $n to 6 * 7 = 42 and then writes "n=" followed by $n, so "n=42" shows
        // that the string loader served it.
        StringResourceLoader.getRepository().putStringResource("installed", "#set($n = 6 * 7)n=$n");
        assertEquals("n=42", render("installed"));
        assertTrue(installer.isInstalled(engine));
        assertEquals(Arrays.asList(StringResourceLoaderInstallerConfluence70.LP_RESOURCE_LOADER, "class", "file"),
                engine.getProperty("resource.loader"));

        // A second install still returns true, but the loader count stays at loadersBefore + 1
        // instead of + 2, and the name appears first only once.
        assertTrue(installer.installVelocityResourceLoaderUsingThreadLocal());
        assertEquals(loadersBefore + 1, loaders(engine).size());
        assertEquals(Arrays.asList(StringResourceLoaderInstallerConfluence70.LP_RESOURCE_LOADER, "class", "file"),
                engine.getProperty("resource.loader"));
    }

    @Test
    public void removeTakesLoaderAndNameOut() throws Exception
    {
        int loadersBefore = loaders(engine).size();
        installer.installVelocityResourceLoaderUsingThreadLocal();

        installer.removeVelocityResourceLoaderUsingThreadLocal();

        assertFalse(installer.isInstalled(engine));
        // The count returns to the value taken before the install, so removal takes out exactly
        // the one loader that was added.
        assertEquals(loadersBefore, loaders(engine).size());
        assertEquals(Arrays.asList("class", "file"), engine.getProperty("resource.loader"));
        StringResourceLoader.getRepository().putStringResource("removed", "text");
        // With the string loader gone, getTemplate throws ResourceNotFoundException, and reaching
        // fail means some loader still served the template.
        try {
            render("removed");
            fail("a string template rendered after the loader was removed");
        } catch (ResourceNotFoundException expected) {
        }
    }

    @Test
    public void isInstalledIsFalseOnAnEngineWithoutTheLoader() throws Exception
    {
        // This fresh engine starts with default settings and never gets the loader.
        VelocityEngine other = new VelocityEngine();
        other.init();

        assertFalse(installer.isInstalled(other));
        // Nothing is installed in this test, and earlier tests removed their loader in tearDown.
        assertFalse(installer.isInstalled(engine));
    }

    @Test
    public void velocityIsLoadedAndTheRunningEngineHandedOut() throws Exception
    {
        assertTrue(installer.isVelocityLoaded());
        // assertSame requires the exact engine built by VelocityUtils, not just an equal one.
        assertSame(engine, velocityDelegator.getVelocityEngine());
    }

    @Test
    public void installWithoutAWorkingEngineFailsAndChangesNothing() throws Exception
    {
        int loadersBefore = loaders(engine).size();

        // A null engine and an uninitialised engine must both make the install return false.
        assertFalse(installerHandingOut(null).installVelocityResourceLoaderUsingThreadLocal());
        assertFalse(installerHandingOut(new VelocityEngine()).installVelocityResourceLoaderUsingThreadLocal());

        // Neither failed install may change the shared engine's state, loader count or
        // resource.loader list.
        assertFalse(installer.isInstalled(engine));
        assertEquals(loadersBefore, loaders(engine).size());
        assertEquals(Arrays.asList("class", "file"), engine.getProperty("resource.loader"));
    }
}
