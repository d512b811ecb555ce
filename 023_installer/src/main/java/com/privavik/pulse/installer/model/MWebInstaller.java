/*
 * Holds a web installer's name together with its platform settings.
 */
package com.privavik.pulse.installer.model;

public class MWebInstaller
{
    private String   name;
    private MPlatforms platforms;

    public String getName()
    {
        return this.name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public MPlatforms getPlatforms()
    {
        return this.platforms;
    }

    public void setPlatforms(final MPlatforms platforms)
    {
        this.platforms = platforms;
    }
}
