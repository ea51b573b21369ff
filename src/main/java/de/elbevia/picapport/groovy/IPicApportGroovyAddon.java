/*
 * Common type for Groovy script objects that are registered as add-ons.
 */
package de.elbevia.picapport.groovy;

import java.util.Map;

public interface IPicApportGroovyAddon
{

    public Map init( IAddonContext ctx );
}
