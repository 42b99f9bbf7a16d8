import com.prinerel.orion.config.local.LocalConfig;

/**
 * An application reading its configuration through LocalConfig. Its own keys are in the
 * application.properties beside this file, which must be on the classpath.
 */
public class Example {

	public static void main(String[] args) {
		LocalConfig config = LocalConfig.getInstance();
		System.out.println("environment: " + config.getEnvironment());
		System.out.println("runMode: " + config.getRunMode());
		System.out.println("applicationName: " + config.getAppName());
		System.out.println("greeting: " + config.getProperty("greeting"));
		System.out.println("pool.size: " + config.getProperty("pool.size", "4"));
		System.out.println("timeout.ms: " + config.getProperty("timeout.ms", "3000"));
	}
}
