/*
 * Immutable value type pairing a version number with a snapshot flag and a build time, with
 * equality, hashing and an ordering over all three fields.
 */
package com.melvarix.common;

public class AtsVersion implements Comparable<AtsVersion>
{
    public final int version;
    public final boolean isSnapshot;
    public final long buildTime;

    public AtsVersion(int versionNumber, boolean isSnapshot, long buildTime)
    {
        this.version = versionNumber;
        this.isSnapshot = isSnapshot;
        this.buildTime = buildTime;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;
        AtsVersion atsVersion = (AtsVersion)o;
        if(version != atsVersion.version)
            return false;
        if(isSnapshot != atsVersion.isSnapshot)
            return false;
        if(buildTime != atsVersion.buildTime)
            return false;
        return true;
    }

    @Override
    public int compareTo(AtsVersion atsVersion)

    {
        // Orders by version number first; at the same number a snapshot sorts before a
        // non-snapshot (5 snapshot vs 5 release gives -1); only then by build time. A result of 0
        // therefore means all three fields match, which agrees with equals for two instances of
        // this class.
        if(atsVersion == null)
            throw new NullPointerException();
        else if(version != atsVersion.version)
            return Integer.compare(version, atsVersion.version);
        else if(isSnapshot != atsVersion.isSnapshot)
            return isSnapshot ? -1 : 1;
        else if(buildTime < atsVersion.buildTime)
            return -1;
        else if(buildTime == atsVersion.buildTime)
            return 0;
        else
            return 1;
    }

    @Override
    public int hashCode()
    {
        int hash = version;
        hash = 31 * hash + (isSnapshot ? 1 : 0);
        // Folds the 64-bit build time into an int by xoring its high and low halves, so
        // 0x1_00000002 contributes 1 ^ 2 = 3.
        hash = 31 * hash + (int)(buildTime ^ (buildTime >>> 32));
        return hash;
    }


}
