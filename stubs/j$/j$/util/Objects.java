// Stand-in of the desugaring library's j$.util.Objects, which no package serves under this name: hands on to java.util.
package j$.util;

public final class Objects {
  public static <T> T requireNonNull(T obj) {
    return java.util.Objects.requireNonNull(obj);
  }
}
