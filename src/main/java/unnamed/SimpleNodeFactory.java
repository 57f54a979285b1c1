/*
 * Node factory that passes null to its parent constructor and whose decode always returns null.
 */
package unnamed;

/** A basic implementation of the {@link NodeFactory} */
final class SimpleNodeFactory extends NodeFactory {
  public SimpleNodeFactory() {
    super(null);
  }

  @Override
  public final EuiccUtils decode(final Node node, final int count) {
    node.getClass().getName().hashCode();
    return null;
  }
}
