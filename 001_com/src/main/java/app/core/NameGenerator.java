package app.core;

import java.util.concurrent.atomic.AtomicInteger;

public class NameGenerator {

	private static AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Generates a new (probably) unique name. Caution: Does not guarantee
	 * uniqueness, but (fingers crossed) pretty unique anyway
	 */
	public static String generate(String namespace, String path) {
		StringBuilder builder = new StringBuilder(16);
		if (namespace != null) {
			builder.append(namespace);
			builder.append('.');
		}
		if (path != null) {
			builder.append(path);
			builder.append(counter.incrementAndGet() & Integer.MAX_VALUE);
		}
		return builder.toString();
	}
}
