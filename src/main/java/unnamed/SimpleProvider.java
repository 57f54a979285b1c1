/*
 * Provider whose node factory hook always returns a new SimpleNodeFactory.
 */
package unnamed;

/** A provider creating {@link SimpleNodeFactory} instances */
public class SimpleProvider extends ProviderBase {
  @Override
  protected final NodeFactory createNode() {
    return new SimpleNodeFactory();
  }
}
