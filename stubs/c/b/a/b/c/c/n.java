// Stand-in for Play services' Objects helper (com.google.android.gms.common.internal.Objects under
// its obfuscated name c.b.a.b.c.c.n, not served as a jar): equality and a toString builder.
package c.b.a.b.c.c;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class n {
  private n() {}

  public static boolean a(Object a, Object b) {
    return Objects.equals(a, b);
  }

  public static final class ToStringHelper {
    private final Object instance;
    private final List<String> fields = new ArrayList<>();

    public ToStringHelper(Object instance, Object unused) {
      this.instance = instance;
    }

    public ToStringHelper a(String name, Object value) {
      fields.add(name + "=" + value);
      return this;
    }

    @Override
    public String toString() {
      return instance.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
    }
  }
}
