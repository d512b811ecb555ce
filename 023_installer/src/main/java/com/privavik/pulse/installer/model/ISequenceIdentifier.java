package com.privavik.pulse.installer.model;

/**
 * Represents the target sequence to be executed in the usual context processing
 * flow
 */
public interface ISequenceIdentifier {
    /**
     * A single shared instance that marks a return to the parent sequence.
     */
    public static ISequenceIdentifier RETURN_TO_PARENT = new SpecialIdentifier("return_to_parent");

    public String getSequence();
}
