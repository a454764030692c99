package com.normevio.confluencedelegator.api;

import org.apache.velocity.app.VelocityEngine;

/**
 * Installs a Velocity StringResourceLoader first in the host's running Velocity engine, and removes it again.
 */
public interface StringResourceLoaderInstaller
{
    boolean installVelocityResourceLoaderUsingThreadLocal();

    void removeVelocityResourceLoaderUsingThreadLocal();

    boolean installVelocityResourceLoader(VelocityEngine ve);

    boolean isInstalled(VelocityEngine ve);

    boolean isVelocityLoaded();
}
