package de.elbevia.picapport.groovy;

import java.util.Map;

/**
 * <BR> Interface for groovy scripts resp. PhotoFileProcessor(s), provides
 * informations and support methods when processing groovy-scripts for one
 * photoFile
 *
 */
public interface IAddonExecutionContext extends Map
{

    /**
     * Groovy script has to obtain an result generator before creating any
     * results
     *
     * @return
     */
    public PhotoFileProcessorResultGenerator getPhotoFileProcessorResultGenerator();

    /**
     * Sidebar: Show front page of results
     *
     * @param showResult
     */
    public IAddonExecutionContext setShowResults( boolean showResult );

    /**
     * Get show result flag
     *
     * @return
     */
    public boolean getShowResults();

    /**
     * Get the total number of files to be processed
     *
     * @return
     */
    public int getNumFilesToProcess();

    /**
     * Get the number of the current file
     *
     * @return
     */
    public int getCurrentIndex();

    /**
     * true if this is the last file to process
     *
     * @return
     */
    public boolean isLastFileToProcess();

    /**
     * Signal the calling program to stop processing all additional files
     *
     */
    public void signalTermination();

    /**
     * Signal st to update the sidebar
     */
    public void notifySidebarUpdateRequired();
}
