package host;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs the pilot build: the resource apk whose manifest package has the suffix .pilot. */
public class PilotRunner extends RobolectricTestRunner {
    public PilotRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.putAll(super.getBuildSystemApiProperties());
        properties.setProperty("android_resource_apk", "target/resources-pilot.apk");
        return properties;
    }
}
