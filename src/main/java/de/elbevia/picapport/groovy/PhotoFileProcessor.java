/*
 * Base for add-ons that process photo files, with start, per-file and stop hooks that do nothing
 * by default and an auto-exec config that is null unless overridden.
 */
package de.elbevia.picapport.groovy;

import java.util.Map;

public abstract class PhotoFileProcessor implements IPicApportGroovyAddon {

    public void start(IAddonContext addonContext, IAddonExecutionContext executionContext) {
    }

    public void processPhotoFile(IAddonContext addonContext
            , IAddonExecutionContext executionContext, IAddonFileToProcess fileToProcess) {
    }

    public void stop(IAddonContext addonContext, IAddonExecutionContext executionContext) {
    }

    public Map getAutoexecConfig(IAddonContext addonContext) {
        return null;
    }

}
