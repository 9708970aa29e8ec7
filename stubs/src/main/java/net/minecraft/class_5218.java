// Stand-in for Minecraft's WorldSavePath (class_5218): not the real class; only the members this mod calls.
package net.minecraft;

public class class_5218 {
    /** ROOT: the world's save folder itself. */
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** getRelativePath */
    public String method_27423() {
        return relativePath;
    }
}
