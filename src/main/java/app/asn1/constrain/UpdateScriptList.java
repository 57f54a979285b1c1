/*
 * Adapts an UpdateScripts into a list of its scripts as ASN.1 elements, so SequenceValue can
 * encode them in order.
 */
package app.asn1.constrain;

import app.asn1.types.Asn1Element;

import java.util.LinkedList;

public class UpdateScriptList extends LinkedList<Asn1Element> {

    public final UpdateScripts scripts;

    public UpdateScriptList(UpdateScripts scripts) {
        super();
        this.scripts = scripts;
        super.addAll(UpdateScripts.getScripts(this.scripts));
    }
}
