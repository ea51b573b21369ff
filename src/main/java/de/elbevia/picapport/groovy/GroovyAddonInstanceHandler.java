/*
 * Holds one loaded Groovy addon together with its source file and reloads it when the file
 * changes. getAddonInstance compares the file's modification time with the one recorded at
 * construction or at the last reload. On a change it re-parses the file through the shared
 * GroovyClassLoader, then runInit calls the new instance's init with the context set through
 * setGroovyAddonContext. The metadata map returned by init supplies the version, the i18n lookups
 * and the function descriptor's data.
 */
package de.elbevia.picapport.groovy;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import net.brarara.util.GenLog;

/**
 * Class provides the infrastructure for handling groovy addons.
 */
public final class GroovyAddonInstanceHandler {

    // //////////////////////////////////////////////////////////////////////
    // Private fields ------------------------------------------------------
    private final File groovyFile;

    /**
     * Class loader used to (re)load the addon
     */
    private final GroovyClassLoader groovyClassLoader;

    /**
     * The current addon instance
     */
    private IPicApportGroovyAddon currentAddonInstance;

    /**
     * Last modification time of the groovy file when it was loaded.
     */
    private long lastModified;

    /**
     * Metadata returned by init procedure of addon
     */
    private Map addonMeta = null;

    private String version = "@NA";
    private GroovyAddonContext groovyAddonContext = null;
    private FunctionDescriptor functionDescriptor = null;

    // //////////////////////////////////////////////////////////////////////
    // Constructors
    public GroovyAddonInstanceHandler(File groovyFile,
            IPicApportGroovyAddon currentAddonInstance,
            GroovyClassLoader groovyClassLoader) {
        super();
        this.groovyFile = groovyFile;
        // Taking the timestamp here makes the passed-in instance count as current, so only a later
        // change to the file triggers a reload.
        this.lastModified = groovyFile.lastModified();
        this.groovyClassLoader = groovyClassLoader;
        this.currentAddonInstance = currentAddonInstance;
    }

    // //////////////////////////////////////////////////////////////////////
    // Protected and internal methods------------------------------------------
    protected final synchronized IPicApportGroovyAddon getAddonInstance(
            boolean reloadIfChanged) {
        try {
            long lm = groovyFile.lastModified();
            // Any difference, not only a newer time, triggers a reload, so swapping in an older
            // copy of the file reloads as well.
            if (reloadIfChanged && (lastModified != lm)) {
                Object newInstance = this.groovyClassLoader.createInstance(
                        groovyFile);
                // Only the direct superclasses are compared: the new script may change its own
                // class but must extend the same base as the running instance, otherwise the
                // reload is rejected and the old instance stays.
                if (!(currentAddonInstance.getClass()
                        .getSuperclass()
                        .equals(newInstance.getClass().getSuperclass()))) {
                    throw new RuntimeException("Cannot change superclass of "
                            + groovyFile.getAbsolutePath() + " during runtime.");
                }
                // Load new functionality.
                this.currentAddonInstance = (IPicApportGroovyAddon) newInstance;
                // New functionality has been loaded, run its init method.
                runInit();
                // Recorded only after init succeeds, so if parsing, the superclass check or init
                // throws, the next call tries the reload again; an init failure comes after the
                // swap, so the new instance is already current by then.
                lastModified = lm;
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage(
                            "GroovyAddonInstanceHandler.getAddonInstance: Addon reloaded: "
                                    + this.groovyFile.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so the caller still gets an instance back,
            // either the previous one or the newly swapped one.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError(
                        "GroovyAddonInstanceHandler.getAddonInstance", ex);
            }
        }

        return currentAddonInstance;
    }

    protected void setGroovyAddonContext(GroovyAddonContext ctx) {
        this.groovyAddonContext = ctx;
    }

    /**
     * Process the addon and store its metadata in the descriptor of the
     * defining addon file.
     */
    protected final void runInit() {
        // addonMeta is replaced by whatever init returns, including null, and that value is passed
        // on to the descriptor.
        addonMeta = this.currentAddonInstance.init(groovyAddonContext);
        if (null != functionDescriptor) {
            functionDescriptor.updateMap(addonMeta);
        }
        if ((null != addonMeta) && addonMeta.containsKey("version")) {
            version = addonMeta.get("version").toString();
        }

        // Photo processors register their auto-execution settings under the context's addon name
        // on every init, reloads included.
        if (this.currentAddonInstance instanceof PhotoFileProcessor) {
            PhotoFileProcessor currentAddon = (PhotoFileProcessor) this.currentAddonInstance;
            AddonAutoExecutionManager.getInstance().setAutoExecConfig(
                    groovyAddonContext.getAddonName(),
                    currentAddon.getAutoexecConfig(groovyAddonContext));
        }

    }

    /**
     * Set the function descriptor containing meta data for an extended feature.
     */
    public void setFunctionDescriptor(FunctionDescriptor fd) {
        this.functionDescriptor = fd;
        // Pushes metadata from an earlier init, so the descriptor receives it whether it is set
        // before or after runInit.
        this.functionDescriptor.updateMap(addonMeta);
    }

    public String i18n(String key) {
        try {
            // A missing "i18n" map or missing metadata throws here and ends in the catch with the
            // fallback text.
            Map i18nProps = (Map) addonMeta.get("i18n");
            Object descrLocal = i18nProps.get(key);
            // Example: with default language "de" and key "title", "de.title" wins over plain
            // "title"; if neither exists the result is "@NA:title".
            Object descr = i18nProps.get(
                    Locale.getDefault().getLanguage() + "." + key);
            return (null != descr)
                    ? descr.toString() : (null != descrLocal)
                            ? descrLocal.toString()
                            : "@NA:" + key;
        } catch (Exception ex) {
            GenLog.dumpException(ex);
            return "@NA:" + key;
        }
    }

    public Map getMetadata() {
        return addonMeta;
    }

    public String getVersion() {
        return version;
    }

}
