/*
 * Reads and replaces a Velocity runtime's resource loader list by reflection. The constructor
 * locates the runtime's resourceManager object and its resourceLoaders field once; get returns the
 * list object stored in that field, not a copy, and set stores a replacement list in its place.
 */
package com.normevio.confluence70delegator.util;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class ResourceLoaderManipulator
{

    private final Object resourceManager;
    private Field rlsField;

    public ResourceLoaderManipulator(RuntimeInstance ri) throws Exception
    {
        // Get resource manager
        Field rmField = ri.getClass().getDeclaredField("resourceManager");
        rmField.setAccessible(true);
        this.resourceManager = rmField.get(ri);

        // The resourceLoaders field may sit on the grandparent class or on the class itself
        // So, we check both possibilities
        Class<?> rmClass = this.resourceManager.getClass();
        try {
            // Tries the grandparent class first. Any failure there falls back to the class's own
            // field, and if that lookup fails too, the constructor throws.
            rlsField = rmClass.getSuperclass().getSuperclass().getDeclaredField("resourceLoaders");
        } catch (Throwable t) {
            rlsField = rmClass.getDeclaredField("resourceLoaders");
        }

        rlsField.setAccessible(true);
    }

    public List<ResourceLoader> get() throws IllegalAccessException
    {
        return (List<ResourceLoader>)rlsField.get(this.resourceManager);
    }

    public void set(List<ResourceLoader> newLoaders) throws IllegalArgumentException, IllegalAccessException
    {
        // The new list replaces the old one outright.
        rlsField.set(this.resourceManager, newLoaders);
    }
}
