/*
 * Contract exposing a single string identifier through getOnIdentifier.
 */
package com.privavik.pulse.installer.model;

public interface IOnIdentifier {
    public String getOnIdentifier();
}
