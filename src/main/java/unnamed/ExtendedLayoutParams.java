/*
 * Layout parameters that carry span, visibility, header-row and footer-row flags, plus column and
 * span indices. The annotated fields appear in view debugging output.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.view.ViewGroup;

public final class ExtendedLayoutParams extends LayoutParamsBase {
    public boolean fullSpan;

    @ViewDebug.ExportedProperty
    public boolean hidden;

    @ViewDebug.ExportedProperty
    public boolean isFooterRow;

    @ViewDebug.ExportedProperty
    public boolean isHeaderRow;

    @ViewDebug.ExportedProperty
    public int columnIndex;

    @ViewDebug.ExportedProperty
    public int spanIndex;

    public ExtendedLayoutParams() {
        super(-2);
        this.hidden = false;
    }

    /**
     * Only hidden is copied; the other flags and indices start at their defaults.
     */
    public ExtendedLayoutParams(ExtendedLayoutParams p) {
        super((ViewGroup.LayoutParams) p);
        this.hidden = p.hidden;
    }

    public ExtendedLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    /**
     * Builds from any ViewGroup.LayoutParams; hidden and the other added fields start at their
     * defaults.
     */
    public ExtendedLayoutParams(ViewGroup.LayoutParams source) {
        super(source, 0);
    }
}
