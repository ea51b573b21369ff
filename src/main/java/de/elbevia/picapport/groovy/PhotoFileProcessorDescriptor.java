/*
 * Wraps one add-on context together with a FunctionDescriptor built from it, and exposes the
 * add-on name as its ID and the context's instance cast to PhotoFileProcessor.
 */
package de.elbevia.picapport.groovy;

public class PhotoFileProcessorDescriptor {

    private final GroovyAddonContext groovyAddonContext;
    private final FunctionDescriptor functionDescriptor;

    public PhotoFileProcessorDescriptor(GroovyAddonContext groovyAddonContext) {
        super();
        if (groovyAddonContext == null) {
            throw new NullPointerException("groovyAddonContext");
        }
        this.groovyAddonContext = groovyAddonContext;
        functionDescriptor = new FunctionDescriptor(groovyAddonContext);
    }

// -------------------------------------------------------------------------

    public String getID() {
        // The add-on name is the key that PhotoFileProcessorManager stores this descriptor under.
        return groovyAddonContext.getAddonName();
    }// -------------------------------------------------------------------------

    public PhotoFileProcessor getPhotoFileProcessor(boolean reloadFile) {
        // The cast fails with ClassCastException if the add-on instance is not a
        // PhotoFileProcessor; reloadFile is passed on unchanged.
        return (PhotoFileProcessor) groovyAddonContext.getGroovyAddonInstance(reloadFile);
    }

// -------------------------------------------------------------------------

    public GroovyAddonContext getGroovyAddonContext() {
        return groovyAddonContext;
    }

    public FunctionDescriptor getFunctionDescriptor() {
        return functionDescriptor;
    }// -------------------------------------------------------------------------

}
