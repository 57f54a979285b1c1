package app.config;

@Deprecated
public interface ResultsApi {

    /**
     * Declares no members beyond those it extends.
     */
    interface ConfigurationsResult extends c.b.a.b.c.a.k {

    }
}
