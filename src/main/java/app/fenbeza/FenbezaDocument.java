package app.fenbeza;

import java.util.List;

import app.talvato.LogDelegate;

/**
 *
 * FenbezaDocument
 *
 * This class represents a complete patch.
 *
 */
public class FenbezaDocument
{
    /**
     * All four fields start null and are assigned by FenbezaParser.parse. The getters return
     * these same list objects, so changes made through them change the document.
     */
    public Placeholder header = null;
    public List<DataSource> scripts = null;
    public List<ManifestItem> manifests = null;
    public List<AuditItem> auditScripts = null;

    public FenbezaDocument(LogDelegate logger)
    {
    }

    /**
     *
     * This function returns the list look-alike AuditItem(audit script entries).
     *
     * @return Returns the list look-alike AuditItem(audit script entries).
     */
    public List<AuditItem> getAuditScripts()
    {
        return this.auditScripts;
    }

    /**
     *
     * This function returns the list look-alike DataSource(script entries).
     *
     * @return Returns the list look-alike DataSource(script entries).
     */
    public List<DataSource> getScripts()
    {
        return this.scripts;
    }

    public List<ManifestItem> getManifests()
    {
        return this.manifests;
    }
}
