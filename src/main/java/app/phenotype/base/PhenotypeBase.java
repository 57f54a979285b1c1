/*
 * Empty abstract base class that PhenotypeSetup extends; it declares no members or state.
 */
package app.phenotype.base;

public abstract class PhenotypeBase {

}
