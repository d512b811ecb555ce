/*
 * Identifies a sequence by a key only, for cases that have no real sequence. Asking it for a
 * sequence always throws.
 */
package com.privavik.pulse.installer.model;

class SpecialIdentifier implements ISequenceIdentifier
{
    private final String key;

    SpecialIdentifier(String key)
    {
        this.key = key;
    }

    /**
     * Throws unconditionally, so callers must tell special identifiers apart before asking for a
     * sequence.
     */
    public String getSequence()
    {
        throw new IllegalStateException(
                "getSequence() cannot be called on special identifiers");
    }

    @Override
    public String toString()
    {
        return "[key: " + key + "]";
    }
}
