/*
 * A plain stand-in for the device's dex loading (dalvik.system.BaseDexClassLoader, which
 * DexClassLoader reaches), registered for every test and the start command by `shadows=` in
 * src/test/resources/robolectric.properties. Robolectric cannot load dex, so `<name>.dex` is served
 * from the jars D8 compiled it from (target/rv/<name>-jars/*.jar), with the given parent as their
 * parent. Like a bare .dex on a device it has no resources of its own: the classes it loads see only
 * the parent's.
 */
package com.fennono;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class DexLoaderStandIn {
    private ClassLoader jars;

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted)
            throws MalformedURLException {
        File[] files = new File("target/rv", new File(dexPath).getName().replaceFirst("\\.dex$", "-jars"))
                .listFiles((dir, name) -> name.endsWith(".jar"));
        URL[] urls = new URL[files.length];
        for (int i = 0; i < files.length; i++) urls[i] = files[i].toURI().toURL();
        jars = new URLClassLoader(urls, parent) {
            @Override public URL findResource(String name) { return null; }
            @Override public Enumeration<URL> findResources(String name) { return Collections.emptyEnumeration(); }
        };
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException { return jars.loadClass(name); }

    @Implementation
    protected URL findResource(String name) { return null; }

    @Implementation
    protected Enumeration<URL> findResources(String name) { return Collections.emptyEnumeration(); }
}
