/*
 * A base class for addon context lists: add ignores null, add and clear synchronize on this
 * object, and hasAddons reads the volatile list without locking.
 */
package de.elbevia.picapport.groovy;

import java.util.ArrayList;
import java.util.List;

public abstract class AddonList {

  protected volatile List<GroovyAddonContext> addonList = new ArrayList<>();

  public synchronized void clear() {
    addonList.clear();
  }

  public synchronized void add(GroovyAddonContext addon) {
    if (null != addon) {
      addonList.add(addon);
    }
  }

  public boolean hasAddons() {
    return !addonList.isEmpty();
  }

}
