import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client's text, looked up by key. Each key always yields the same String instance, so
 * callers may compare the result with ==. Keys listed in strings.txt get their value from there;
 * every other key yields "#" followed by the key.
 */
public class StringTable {

	public static final StringTable instance = new StringTable();

	private final ConcurrentHashMap<Integer, String> values = new ConcurrentHashMap<Integer, String>();

	private StringTable() {
		try (InputStream in = StringTable.class.getResourceAsStream("/strings.txt")) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while((line = reader.readLine()) != null) {
				int split = line.indexOf('=');
				if(split > 0) {
					values.put(Integer.parseInt(line.substring(0, split).trim()), line.substring(split + 1));
				}
			}
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public final String get(int key) {
		return values.computeIfAbsent(key, k -> "#" + k);
	}
}
