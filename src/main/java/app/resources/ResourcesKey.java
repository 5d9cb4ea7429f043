/*
 * Value key that pairs a Resources object with an optional Theme, for use in hash-based maps.
 */
package app.resources;

import android.content.res.Resources;

import java.util.Objects;

public final class ResourcesKey {
    
    public final Resources resources;
    
    public final Resources.Theme theme;
    
    public ResourcesKey(Resources resources, Resources.Theme theme) {
        this.resources = resources;
        this.theme = theme;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // This needs an exact class match, not instanceof. This object's resources must be
        // non-null or the call throws, while theme may be null on either side.
        if (obj != null && ResourcesKey.class == obj.getClass()) {
            ResourcesKey resourcesKey = (ResourcesKey) obj;
            return this.resources.equals(resourcesKey.resources) &&
                Objects.equals(this.theme, resourcesKey.theme);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(this.resources, this.theme);
    }
}
