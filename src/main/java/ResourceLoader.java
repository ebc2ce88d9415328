import java.io.InputStream;

/**
 * Opens resources from the application jar.
 */
final class ResourceLoader {
	static InputStream open(String name) {
		return ResourceLoader.class.getResourceAsStream(name);
	}
}
