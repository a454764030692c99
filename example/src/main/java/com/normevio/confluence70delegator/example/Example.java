/*
 * Runs the host's side of one session in order: it builds the delegator, installer and Velocity
 * engine, installs the string loader, renders the first argument as template text, looks up a
 * style class for each remaining key, then removes the loader. Between steps it prints the
 * installer's checks and the engine's resource.loader list, so a run shows that list before and
 * after removal. The render step depends on the install step having run first. Each remaining
 * argument is either KEY or KEY=STYLECLASS, and only the second form puts a web item in the lookup
 * map.
 */
package com.normevio.confluence70delegator.example;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.descriptors.SimpleWebItemModuleDescriptor;
import com.normevio.confluence70delegator.PluginPortalConfluence70;
import com.normevio.confluence70delegator.StringResourceLoaderInstallerConfluence70;
import com.normevio.confluence70delegator.VelocityDelegatorConfluence70;
import com.normevio.confluencedelegator.api.PluginPortal;
import com.normevio.confluencedelegator.api.StringResourceLoaderInstaller;
import com.normevio.confluencedelegator.api.VelocityDelegator;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;

/**
 * Does the host's part: creates the delegator's classes as the host's injector would, and runs each job.
 * Arguments: TEMPLATE [KEY=STYLECLASS | KEY]...
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // args[0] is the template text, so a run with no arguments stops here before it is read.
        if (args.length == 0) {
            System.err.println("usage: Example TEMPLATE [KEY=STYLECLASS | KEY]...");
            System.exit(1);
        }

        VelocityDelegator velocityDelegator = new VelocityDelegatorConfluence70();
        StringResourceLoaderInstaller installer = new StringResourceLoaderInstallerConfluence70(velocityDelegator);
        // The engine is fetched once and the same object is checked after install and again after
        // removal.
        VelocityEngine engine = velocityDelegator.getVelocityEngine();
        System.out.println("isVelocityLoaded: " + installer.isVelocityLoaded());

        System.out.println("install: " + installer.installVelocityResourceLoaderUsingThreadLocal());
        System.out.println("isInstalled: " + installer.isInstalled(engine));
        System.out.println("resource.loader: " + engine.getProperty("resource.loader"));

        // The template is stored under the name "example" in the repository that
        // StringResourceLoader reads, so getTemplate can find it only while that loader is in the
        // engine.
        StringResourceLoader.getRepository().putStringResource("example", args[0]);
        StringWriter rendered = new StringWriter();
        engine.getTemplate("example").merge(new VelocityContext(), rendered);
        System.out.println("rendered: " + rendered);

        Map<String, ModuleDescriptor<?>> webItems = new HashMap<>();
        // Every key is kept in argument order, including keys given without a style class, so
        // those keys still get looked up and print null.
        String[] keys = new String[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 splits only at the first '=': "a=b=c" gives key "a" and style class
            // "b=c", while plain "a" gives one element and adds no descriptor.
            String[] keyAndStyleClass = args[i].split("=", 2);
            keys[i - 1] = keyAndStyleClass[0];
            if (keyAndStyleClass.length == 2)
                webItems.put(keyAndStyleClass[0], new SimpleWebItemModuleDescriptor(keyAndStyleClass[1]));
        }
        // The map lookup serves as the accessor's only method, so a key with no descriptor gives
        // null.
        PluginAccessor pluginAccessor = webItems::get;
        PluginPortal pluginPortal = new PluginPortalConfluence70(pluginAccessor);
        for (String key : keys)
            System.out.println(key + " -> " + pluginPortal.getClassForPluginModule(key));

        // The loader is removed only after the portal lookups, and the prints that follow show the
        // engine's state after removal.
        installer.removeVelocityResourceLoaderUsingThreadLocal();
        System.out.println("isInstalled: " + installer.isInstalled(engine));
        System.out.println("resource.loader: " + engine.getProperty("resource.loader"));
    }
}
