package de.elbevia.picapport.groovy;

import de.elbevia.picapport.selectionprocessors.RequestStatus;

import java.util.LinkedHashMap;

/**
 * Serves as a map for addon data and as the addon's execution context. It holds the result
 * generator and a show-results flag, and forwards progress queries and termination or sidebar
 * signals to a RequestStatus. setRequestStatus must be called before any method that reads the
 * status, or that method throws a NullPointerException.
 */
public class AddonExecutionContext extends LinkedHashMap implements IAddonExecutionContext {

  private final PhotoFileProcessorResultGenerator photoFileProcessorResultGenerator;
  private boolean showResults = false;
  private RequestStatus requestStatus = null;

  public AddonExecutionContext(final PhotoFileProcessorResultGenerator photoFileProcessorResultGenerator) {
    this.photoFileProcessorResultGenerator = photoFileProcessorResultGenerator;
  }

  @Override
  public PhotoFileProcessorResultGenerator getPhotoFileProcessorResultGenerator() {
    return photoFileProcessorResultGenerator;
  }

  @Override
  public AddonExecutionContext setShowResults(boolean show) {
    this.showResults = show;
    return this;
  }

  @Override
  public boolean getShowResults() {
    return this.showResults;
  }

  public void setRequestStatus(RequestStatus requestStatus) {
    this.requestStatus = requestStatus;
  }

  @Override
  public int getNumFilesToProcess() {
    return requestStatus.getNumSelectedItems();
  }

  @Override
  public int getCurrentIndex() {
    return requestStatus.getNumProcessedItems();
  }

  /**
   * Treats the processed count as a zero-based index. Example: with 5 selected and 4 processed,
   * index 4 equals 5 - 1, so the result is true.
   */
  @Override
  public boolean isLastFileToProcess() {
    return getCurrentIndex() == (getNumFilesToProcess() - 1);
  }

  @Override
  public void signalTermination() {
    requestStatus.requestNormalTermination();
  }

  @Override
  public void notifySidebarUpdateRequired() {
    requestStatus.notifySidebarUpdateRequired();
  }

}
