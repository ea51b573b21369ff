/*
 * Static helpers for request paths and origins. normalize reduces a slash-separated path to
 * canonical form, or returns null when the path would leave the root. The two origin methods check
 * an Origin value or compare it with the request's scheme, host and port.
 */
package de.elbevia.picapport.server.servlet.webdav;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class RequestUtil {

	
  private RequestUtil(){};
  

  
  public static String normalize(String path)
  {
    return(normalize(path, true));
  }


  public static String normalize(String path, boolean replaceBackslash) {
    if (path == null)
      return null;
    String normalized = path;
    if (replaceBackslash && normalized.indexOf('\\') >= 0)
      normalized = normalized.replace('\\', '/');
    if (!normalized.startsWith("/"))
      normalized = "/" + normalized;
    boolean addedTrailingSlash = false;
    // A trailing "." or ".." gets a slash so the loops below, which match only between two
    // slashes, can remove it. That slash is dropped again at the end.
    if (normalized.endsWith("/.") || normalized.endsWith("/..")) {
      normalized = normalized + "/";
      addedTrailingSlash = true;
    }

    while (true) {
      int index = normalized.indexOf("//");
      if (index < 0) break;
      // Duplicate slashes go first so the dot segments are found. "/a/./b/../c//d" becomes
      // "/a/./b/../c/d", then "/a/b/../c/d", then "/a/c/d". A "/../" at index 0 returns null.
      normalized = normalized.substring(0, index) + normalized.substring(index + 1);
    }

    while (true) {
      int index = normalized.indexOf("/./");
      if (index < 0) break;
      normalized = normalized.substring(0, index) + normalized.substring(index + 2);
    }

    while (true) {
      int index = normalized.indexOf("/../");
      if (index < 0) break;
      if (index == 0) return (null);
      int index2 = normalized.lastIndexOf('/', index - 1);
      normalized = normalized.substring(0, index2) + normalized.substring(index + 3);
    }
    if (normalized.length() > 1 && addedTrailingSlash)
      normalized = normalized.substring(0, normalized.length() - 1);
    return (normalized);
  }
	
  public static boolean isSameOrigin(HttpServletRequest req, String origin) {
    StringBuilder target = new StringBuilder();
    String scheme = req.getScheme();
    if (scheme == null) {
      return false;
    }
    scheme = scheme.toLowerCase(Locale.ENGLISH);
    target.append(scheme);
    target.append("://");
    String host = req.getServerName();
    if (host == null) {
      return false;
    }
    target.append(host);
    int port = req.getServerPort();
    if (target.length() != origin.length()) {
      target.append(':');
      target.append(port);
    } else if ("http".equals(scheme) || "ws".equals(scheme)) {
      if (port != 80) {
        target.append(':');
        target.append(port);
      }
    } else if ("https".equals(scheme) || "wss".equals(scheme)) {
      if (port != 443) {
        target.append(':');
        target.append(port);
      }
    }
    return origin.equals(target.toString());
  }

  public static boolean isValidOrigin(String origin) {
    if (origin.contains("%")) {
      return false;
    }

    if ("null".equals(origin)) {
      return true;
    }

    if (origin.startsWith("file://")) {
      return true;
    } else {
      URI originUri;
      try {
        originUri = new URI(origin);
      } catch (URISyntaxException e) {
        return false;
      }
      return originUri.getScheme() != null;
    }
  }

}
