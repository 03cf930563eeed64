/*
 * Splits a URL string into public fields: scheme, optional user and password, host and port, path
 * segments, query pairs and fragment. parseUrl requires "://", then peels parts off the rest in a
 * fixed order: fragment after '#', query after '?', path after the first '/', and credentials
 * before '@'. What remains is the host, with an optional port. parseUrl2 does the same peeling for
 * a string with no scheme. Fields persist between calls, so a part missing from the input keeps
 * its earlier value.
 */
package com.cyviria.ppcore;

public class Url {

  /**
   * One query pair; Value stays null when the pair has no '='.
   */
  public class Query {
    public String Name;
    public String Value;
  };

  public int      Port;
  public String   Host;
  public String   Proto;
  public String   User;
  public String   Pass;
  public String   Comment;
  public String[] PathList;
  public Query[]  QueryList;

  /**
   * Start with empty arrays so callers can loop over PathList and QueryList before any parse.
   */
  public Url() {
    PathList = new String[0];
    QueryList = new Query[0];
  }

  public void parseAuth(String auth) {
    String[] part;
    // Limit 2 splits at the first colon only, so a password may contain colons; with no colon,
    // Pass is left unchanged.
    part = auth.split(":", 2);

    User = part[0];
    if (part.length > 1) {
      Pass = part[1];
    }
  }

  public void parseHost(String host) {
    String[] part = host.split(":");

    Host = part[0];
    if (part.length > 1) {
      // Any port up to 65535 fits. Without a colon, Port keeps its earlier value, which is 0 on a
      // new Url.
      Port = Integer.parseInt(part[1]);
    }
  }

  public void parsePath(String path) {
    // Text after the first '/', e.g. "a/b" gives ["a","b"]; String.split drops trailing empty
    // segments.
    PathList = path.split("/");
  }

  public void parseQuery(String query) {
    // E.g. "x=1&y" gives two entries, the second with a null Value.
    String[] parts = query.split("&");
    QueryList = new Query[parts.length];
    for (int i=0; i<parts.length; i++) {
      // Only the first '=' splits, so the value keeps any later ones.
      String[] part = parts[i].split("=", 2);
      Query q = new Query();
      QueryList[i] = q;
      q.Name = part[0];
      if (part.length > 1) {
        q.Value = part[1];
      }
    }
  }

  public boolean parseUrl(String url) {
    int p1;

    // Without "://" no field is changed and false is returned.
    p1 = url.indexOf("://");
    if (p1 == -1) {
      return false;
    }
    Proto = url.substring(0, p1);
    String url2 = url.substring(p1+3);

    // The fragment is cut first so that a '?' or '/' inside it is not taken as a query or path.
    p1 = url2.indexOf("#");
    if (p1 != -1) {
      Comment = url2.substring(p1+1);
      url2 = url2.substring(0,p1);
    }

    p1 = url2.indexOf("?");
    if (p1 != -1) {
      parseQuery(url2.substring(p1+1));
      url2 = url2.substring(0,p1);
    }

    p1 = url2.indexOf("/");
    if (p1 != -1) {
      parsePath(url2.substring(p1+1));
      url2 = url2.substring(0,p1);
    }

    // Credentials come before '@', host and port after it
    p1 = url2.indexOf("@");
    if (p1 != -1) {
      parseAuth(url2.substring(0,p1));
      url2 = url2.substring(p1+1);
    }

    parseHost(url2);

    return true;
  }

  /**
   * Text before the first '/' is discarded, and Proto, Host, Port, User and Pass are never
   * touched.
   */
  public void parseUrl2(String url) {
    int p1;

    p1 = url.indexOf("#");
    if (p1 != -1) {
      Comment = url.substring(p1+1);
      url = url.substring(0,p1);
    }

    p1 = url.indexOf("?");
    if (p1 != -1) {
      parseQuery(url.substring(p1+1));
      url = url.substring(0,p1);
    }

    p1 = url.indexOf("/");
    if (p1 != -1) {
      parsePath(url.substring(p1+1));
      url = url.substring(0,p1);
    }

  }
}
