/*
 * Drives Groovy's own class loader entirely through reflection, so the Groovy classes are resolved
 * only from the class loader passed to the constructor. The constructor builds a compiler
 * configuration with UTF-8 source encoding and a Groovy loader whose parent is that class loader.
 * createInstance then compiles a script file and instantiates it, and addClasspath widens where
 * the loader looks.
 */
package de.elbevia.picapport.groovy;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Wraps a groovy.lang.GroovyClassLoader that is accessed via reflection.
 */
public final class GroovyClassLoader {

    // //////////////////////////////////////////////////////////////////////
    // Private fields ------------------------------------------------------
    private final Object classLoaderInstance;
    /**
     * Looked up once so each createInstance call reuses the same reflective handle.
     */
    private final Method parseClassMethod;

    public GroovyClassLoader(ClassLoader picApportClassLoader)
            throws Exception {
        Class compilerConfigClass = picApportClassLoader.loadClass(
                "org.codehaus.groovy.control.CompilerConfiguration");
        Object compilerConfigInstance = compilerConfigClass.newInstance();
        final Method compilerConfigSetSourceEncoding = compilerConfigClass.getMethod(
                "setSourceEncoding", String.class);
        compilerConfigSetSourceEncoding.invoke(compilerConfigInstance, "UTF-8");

        Class classLoaderClass = picApportClassLoader.loadClass(
                "groovy.lang.GroovyClassLoader");
        // The given loader becomes the parent, so compiled scripts can use the classes it can
        // load.
        this.classLoaderInstance = classLoaderClass.getConstructor(
                ClassLoader.class, compilerConfigClass)
                .newInstance(picApportClassLoader, compilerConfigInstance);

        this.parseClassMethod = classLoaderClass.getMethod("parseClass",
                File.class);
    }

    public final Object createInstance(File groovyFile) throws Exception {
        // parseClass compiles the file into a class; newInstance then needs an accessible
        // no-argument constructor, and any compile or construction failure propagates to the
        // caller.
        final Object clazz = this.parseClassMethod.invoke(classLoaderInstance,
                groovyFile);

        return ((java.lang.Class) clazz).newInstance();
    }

    public void addClasspath(File path) throws Exception {
        this.classLoaderInstance.getClass()
                .getMethod("addClasspath", String.class)
                .invoke(classLoaderInstance, new String[]{path
                    .getAbsolutePath()});
    }

}
