package ninja.sesame.app.models;

/**
 * A package name with an optional class name; a null class name matches any class.
 */
public class PackageClass {
    public String packageName;
    public String className;

    public PackageClass(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    public boolean match(String packageName, String className) {
        return this.packageName.equals(packageName)
                && (this.className == null || this.className.equals(className));
    }
}
