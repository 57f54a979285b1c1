package app.patch.core;

/**
 *
 * PatchLogSink
 *
 * This interface is used by all GTOPatchComponent.
 *
 */
public interface PatchLogSink
{
}
