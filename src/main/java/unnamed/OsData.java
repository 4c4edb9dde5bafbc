/*
 * Immutable value holding an OS release, a code name and a rooted flag, with a null release or
 * code name rejected at construction.
 */
package unnamed;

public final class OsData extends SessionData.OsInfo {
    public final String osRelease;
    public final String osCodeName;
    public final boolean isRooted;

    public OsData(String osRelease, String osCodeName, boolean isRooted) {
        if (osRelease == null) {
            ErrorUtils.throwNullPointer("Null osRelease");
            // Reached only if the helper returns; throwing null still raises a
            // NullPointerException.
            throw null;
        } else {
            this.osRelease = osRelease;
            if (osCodeName == null) {
                ErrorUtils.throwNullPointer("Null osCodeName");
                throw null;
            } else {
                this.osCodeName = osCodeName;
                this.isRooted = isRooted;
            }
        }
    }

    @Override
    public boolean isRooted() {
        return this.isRooted;
    }

    @Override
    public String getOsCodeName() {
        return this.osCodeName;
    }

    @Override
    public String getOsRelease() {
        return this.osRelease;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            // Compares through the OsInfo getters, so it can equal any other OsInfo implementation
            // with the same three values.
            if (o instanceof SessionData.OsInfo) {
                SessionData.OsInfo that = (SessionData.OsInfo)o;
                if (this.osRelease.equals(that.getOsRelease()) && this.osCodeName.equals(that.getOsCodeName()) && this.isRooted == that.isRooted()) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields by xor and multiplication with 1000003; the flag adds 1231 for true and
        // 1237 for false, the same values Boolean.hashCode uses.
        return ((this.osRelease.hashCode() ^ 1000003) * 1000003 ^ this.osCodeName.hashCode()) * 1000003 ^ (this.isRooted ? 1231 : 1237);
    }

    @Override
    public String toString() {
        String release = this.osRelease;
        return "OsData{osRelease=" + release + ", osCodeName=" + this.osCodeName + ", isRooted=" + this.isRooted + "}";
    }
}
