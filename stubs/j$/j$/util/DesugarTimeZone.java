// Stand-in of the desugaring library's j$.util.DesugarTimeZone, which no package serves under this name: hands on to java.util.
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {
  public static TimeZone getTimeZone(String id) {
    return TimeZone.getTimeZone(id);
  }
}
