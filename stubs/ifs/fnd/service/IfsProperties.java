// Stand-in for the IFS foundation framework (ifs.fnd.service), which cannot be had: not IFS code.
package ifs.fnd.service;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The IFS properties: a snapshot of name=value text that apply() replaces as a whole.
 */
public final class IfsProperties {

    private static volatile IfsProperties snapshot = new IfsProperties("");

    private final String image;
    private final Properties properties = new Properties();

    private IfsProperties(String image) {
        this.image = image == null ? "" : image;
        try {
            properties.load(new StringReader(this.image));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void apply(String image) {
        snapshot = new IfsProperties(image);
    }

    public static IfsProperties getSnapshot() {
        return snapshot;
    }

    public String getImageProperties() {
        return image;
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }
}
