package com.valravan.videorecording.screen.recorder.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

class BuildProp {
    private final Properties properties = new Properties();
    private static BuildProp instance;

    /**
     * Construct and Load the system properties from build.prop in the
     * system build path.
     <BR>
     */
    private BuildProp()  {
        // Any load failure is rethrown unchanged from the constructor, so getInstance propagates
        // it and leaves instance null.
        try {
            properties.load(
                new FileInputStream(
                    new File(Environment.getRootDirectory(),"build.prop")
                )
            );
        } catch ( Exception e ) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Retrieve a system property.
     <BR>
     * @param key A String of the key to lookup in the properties
     <BR>
     * @return A String with the value from the properties
     */
    public String getProperty( String key ) {
        return properties.getProperty(key);
    }

    /**
     * Retrieve a system property.
     <BR>
     * @param key A String of the key to lookup in the properties
     * @param defaultValue A String with a default value to return in case of no match
     <BR>
     * @return A String with the value from the properties
     */
    public String getProperty(String key, String defaultValue ) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Retrieve a singleton instance of this class.
     <BR>
     * @return A BuildProp object
     */
    public static BuildProp getInstance() throws IOException {
        // Double-checked locking; the field is not volatile, so other threads are not guaranteed
        // to see a fully built instance.
        if ( instance == null ) {
            synchronized ( BuildProp.class ) {
                if ( instance == null ) {
                    instance = new BuildProp();
                }
            }
        }
        return instance;
    }

    // rethrows the exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
